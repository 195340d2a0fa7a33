/*
 * Tests paging and disk I/O. It covers whole runs under memory pressure, how pickPage and
 * PageFaultHandler.findFreeFrame choose frames, what a killed thread or task leaves in frames and
 * among page waiters, and how a disk queues an IORB and computes its cylinder. Package-private or
 * private state is reached through reflection: the creation flags, findFreeFrame,
 * ThreadCB.setRealThread and KernelThread's owner field. The scenario tests put their own events
 * on a fresh EventQueue, and each handler that finishes its work releases the queue's engineLock.
 */
package osp.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import io.device.DeviceIorb;
import io.device.DeviceQueue;
import io.request.Iorb;
import osp.SimulationRun;
import osp.events.EventHandler;
import osp.hardware.DeviceConfig;
import osp.kernel.Device;
import osp.kernel.EventQueue;
import osp.kernel.FileSys;
import osp.kernel.KernelThread;
import osp.kernel.OpenFile;
import osp.kernel.PortParameters;
import osp.kernel.ProcessState;
import osp.kernel.ReferThread;
import osp.kernel.ResourceParameters;
import osp.kernel.ThreadCB;
import osp.tasks.DiskRequest;
import osp.utilities.DebugFlags;
import osp.utilities.SimulationParameters;

class MemoryDiskTest
{
	/** Loads osp.params with only thread, task and memory events, and 4 frames for 64-page tasks. */
	private static void loadMemoryOnly() throws Exception
	{
		SimulationRun.load();
		FileSys.fileSysEventPercentage = 0;
		PortParameters.portEventPercentage = 0;
		ResourceParameters.resourceEventPercentage = 0;
		MemoryManager.setFrameCount(4);
	}

	@Test
	void memoryUnderPressureRunsToTheEndWithFaultsAndSwapping() throws Exception
	{
		// 4 frames for 16-page tasks, with file I/O into the pages: over these seeds threads and
		// tasks are killed in the middle of faults and swap-outs.
		for (long seed = 1; seed <= 10; seed++)
		{
			SimulationRun.load();
			MemoryManager.setFrameCount(4);
			MemoryManager.pageAddressBits = 4;
			MemoryManager.memEventPercentage = 80;
			FileSys.fileSysEventPercentage = 30;
			String log = SimulationRun.start(seed);
			// The seed is part of the failure message so a failing run can be identified and rerun
			// alone.
			assertEquals("", SimulationRun.faults(log), "seed " + seed);
			assertEquals(100, SimulationParameters.exitStatus);
			assertTrue(log.contains("Pagefault handler entered for: "));
		}
		assertTrue(MemoryManager.readCount > 0 && MemoryManager.writeCount > 0);
		assertTrue(OpenFile.localReadCount > 0, "swap-ins");
		assertTrue(OpenFile.localWriteCount > 0, "swap-outs");
	}

	@Test
	void aValidPageInAFrameChosenAsAVictimIsNoIoBuffer() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(6);
		DiskRequest task = newTask();
		Page page = task.getPageTable().pages[3];
		Frame frame = MemoryManager.getFrame(0);
		page.setFrame(frame);
		page.setValid2(true);
		// A valid page in an unreserved frame is what pickPage(true) picks. Once the frame is
		// reserved for the task, no page qualifies and the result is null.
		assertSame(page, task.getPageTable().pickPage(true));
		frame.reserve(task);
		assertNull(task.getPageTable().pickPage(true));
	}

	@Test
	void aFaultFlagIsReportedByTheChecks() throws Exception
	{
		loadMemoryOnly();
		// With the dirty-on-write check forced to fail, the run must end with status 200 and write
		// the check's message.
		DebugFlags.dirtyOnWriteFlag.setEnabled(true);
		try
		{
			String log = SimulationRun.start(1);
			assertEquals(200, SimulationParameters.exitStatus);
			assertTrue(log.contains("was not set dirty after MemoryWrite"));
		}
		finally
		{
			// The flag is static, so it is switched off in finally to keep it from leaking into
			// later tests.
			DebugFlags.dirtyOnWriteFlag.setEnabled(false);
		}
	}

	/** Creates a task as a task-creation event does (its creation flags are package-private). */
	private static DiskRequest newTask() throws Exception
	{
		// Each class's static creating field is cleared through reflection before the task is
		// created.
		for (Class<?> c : new Class<?>[] {ProcessState.class, ThreadCB.class})
		{
			Field creating = c.getDeclaredField("creating");
			creating.setAccessible(true);
			creating.setBoolean(null, false);
		}
		return DiskRequest.createTask();
	}

	/** Creates another thread in the task as a thread-creation event does. */
	private static Iorb newThread(DiskRequest task) throws Exception
	{
		// Only the thread flag is cleared here, which is enough for adding a thread to an existing
		// task.
		Field creating = ThreadCB.class.getDeclaredField("creating");
		creating.setAccessible(true);
		creating.setBoolean(null, false);
		return ThreadCB.createThread(task);
	}

	@Test
	void aFaultTakesAFreeThenACleanThenADirtyFrameNeverALockedOrReservedOne() throws Exception
	{
		SimulationRun.load();
		MemoryManager.setFrameCount(9);
		SimulationRun.prepare(4);
		// Frames 0-1 free, 2-3 clean, 4-5 dirty, each one locked and one reserved; then a dirty 6,
		// a clean 7 and a free 8, so each pass must skip the locked and reserved ones before them.
		DiskRequest task = newTask();
		Page[] pages = task.getPageTable().pages;
		Frame[] f = new Frame[9];
		for (int i = 0; i < 9; i++)
		{
			f[i] = MemoryManager.getFrame(i);
			// Frames 2 to 7 get pages 2 to 7. Frames 0, 1 and 8 hold no page, which is what makes
			// them free.
			if (i >= 2 && i < 8)
				f[i].setPage(pages[i]);
		}
		f[0].incrementLockCount();
		f[1].reserve(task);
		f[2].incrementLockCount();
		f[3].reserve(task);
		for (int i : new int[] {4, 5, 6})
			f[i].setDirty(true);
		f[4].incrementLockCount();
		f[5].reserve(task);
		Method find = PageFaultHandler.class.getDeclaredMethod("findFreeFrame");
		find.setAccessible(true);

		// Free pass: frame 0 is locked and frame 1 is reserved, so frame 8 is chosen.
		// findFreeFrame is static, hence invoke(null).
		assertSame(f[8], find.invoke(null));
		// With frame 8 now dirty there is no free frame. The clean pass skips 2 (locked) and 3
		// (reserved) and chooses 7.
		f[8].setPage(pages[8]);
		f[8].setDirty(true);
		assertSame(f[7], find.invoke(null));
		// With 7 dirty as well, the dirty pass skips 4 (locked) and 5 (reserved) and chooses 6.
		f[7].setDirty(true);
		assertSame(f[6], find.invoke(null));
		// Now every frame is locked or reserved (0, 2, 4, 6, 7, 8 locked; 1, 3, 5 reserved), so
		// the result is null.
		for (int i : new int[] {6, 7, 8})
			f[i].incrementLockCount();
		assertNull(find.invoke(null));
	}

	@Test
	void aTaskKilledUnderASwapOutLeavesItsFrameDirtyUntilAFaultTakesTheFrame() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(7);
		DiskRequest task = newTask();
		Frame frame = MemoryManager.getFrame(0);
		task.getPageTable().pages[2].setFrame(frame);
		frame.setDirty(true);
		// The lock of the swap-out's IORB, which the disk interrupt takes off again.
		frame.incrementLockCount();
		// The kill takes the dying task's page out of the frame, but the dirty bit stays set while
		// the lock is still held.
		task.kill2();
		assertNull(frame.getPage());
		assertTrue(frame.isDirty());
		// Once the lock comes off, findFreeFrame takes the pageless frame and clears its dirty
		// bit.
		frame.decrementLockCount();
		Method find = PageFaultHandler.class.getDeclaredMethod("findFreeFrame");
		find.setAccessible(true);
		assertSame(frame, find.invoke(null));
		assertFalse(frame.isDirty());
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}

	/**
	 * A handler that starts the current thread's reference to the first address of the given page,
	 * as a memory event does.
	 */
	private static EventHandler refer(int pageNumber)
	{
		return () -> {
			Iorb thread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
			// The address is the page number shifted past the offset bits, which number the
			// address-space bits minus the page-address bits. For example, 10 and 4 bits would put
			// page 1 at 1 << 6 = 64.
			ReferThread refer = new ReferThread(pageNumber << (MemoryManager.getAddressSpaceBits()
					- MemoryManager.getPageAddressBits()), 21, thread);
			try
			{
				// The ReferThread is bound as the thread's real thread through the private
				// setRealThread before it is started.
				Method set = ThreadCB.class.getDeclaredMethod("setRealThread", KernelThread.class);
				set.setAccessible(true);
				set.invoke(thread, refer);
			}
			catch (ReflectiveOperationException x)
			{
				// The reflection failure is wrapped in an unchecked exception, as the other
				// handlers here do, so the handler body throws no checked exception.
				throw new IllegalStateException(x);
			}
			refer.start();
		};
	}

	@Test
	void aThreadWaitingForAPageWakesWhenTheFaultingThreadIsKilledWhilePrepaging() throws Exception
	{
		loadMemoryOnly();
		// With 8 frames there is room for both page 1 and the prepaged page 0.
		MemoryManager.setFrameCount(8);
		SimulationRun.prepare(5);
		// A fresh queue means only the events enqueued below run, within 3000 ticks.
		SimulationParameters.eventQueue = new EventQueue();
		SimulationParameters.simulationLength = 3000;
		// One-element arrays let the handlers store the task and threads for the checks after the
		// run.
		DiskRequest[] task = new DiskRequest[1];
		Iorb[] threads = new Iorb[2];
		EventQueue events = SimulationParameters.eventQueue;
		events.enqueue(() -> {
			try
			{
				task[0] = newTask();
				threads[1] = newThread(task[0]);
			}
			catch (Exception x)
			{
				throw new IllegalStateException(x);
			}
			// The task's first thread is the first entry of its thread list. The second thread was
			// created just above.
			threads[0] = (Iorb)task[0].getThreads().elementAt(0);
			// The handler releases the queue's engine lock when its work is done, as every handler
			// here does.
			events.engineLock.release();
		}, "create", 1);
		// The first thread faults on page 1 and, once it is in, prepages page 0; the second one
		// waits for page 1 meanwhile. The first one is killed while page 0 is read in.
		events.enqueue(refer(1), "refer by the first thread", 2);
		events.enqueue(refer(1), "refer by the second thread", 3);
		EventHandler[] kill = new EventHandler[1];
		// The kill polls: if page 0 is not yet being prepaged, it requeues itself to try again.
		// The kill therefore lands while page 0 is being read in.
		kill[0] = () -> {
			if (task[0].getPageTable().pages[0].prepaging)
				threads[0].kill2();
			else
				events.enqueue(kill[0], "kill when prepaging", 1);
			events.engineLock.release();
		};
		events.enqueue(kill[0], "kill when prepaging", 4);
		SimulationParameters.run();

		Page page = task[0].getPageTable().pages[1];
		// Status 22 is a killed thread. Page 1 is left invalid with no waiters, and the second
		// thread is no longer waiting (its status is below 30).
		assertEquals(22, threads[0].getStatus());
		assertFalse(page.isValid());
		assertEquals(0, page.getWaitingThreadCount());
		assertTrue(threads[1].getStatus() < 30, threads[1] + " still waits");
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}

	@Test
	void aDyingTaskReleasesAFrameItReservedThatHoldsItsPage() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(7);
		DiskRequest task = newTask();
		Frame frame = MemoryManager.getFrame(0);
		task.getPageTable().pages[2].setFrame(frame);
		// The frame both holds the task's page and is reserved by the task. Killing the task must
		// clear both.
		frame.reserve(task);
		task.kill2();
		assertNull(frame.getPage());
		assertFalse(frame.isReserved());
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}

	/**
	 * Runs the call to its end on a real thread owned by the OSP thread, as lock2() in enqueueIorb
	 * needs.
	 */
	private static void asSystemCall(Iorb thread, Runnable call) throws Exception
	{
		KernelThread kt = new KernelThread("enqueue")
		{
			@Override
			public void run()
			{
				call.run();
			}
		};
		// The private owner field makes the kernel thread belong to the given OSP thread.
		Field owner = KernelThread.class.getDeclaredField("owner");
		owner.setAccessible(true);
		owner.set(kt, thread);
		kt.start();
		// join waits at most 5 seconds. If the call hangs, the test goes on and fails on its
		// asserts.
		kt.join(5000);
	}

	@Test
	void enqueueIorbSetsTheCylinderOfTheBlock() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(5);
		DeviceConfig d0 = (DeviceConfig)Device.getDevice(0), d2 = (DeviceConfig)Device.getDevice(2);
		// 1024-byte blocks: disk 0 has 2 platters of 6 blocks a track, disk 2 has 4 of 16.
		assertEquals(0, d0.cylinderOf(11));
		assertEquals(1, d0.cylinderOf(12));
		assertEquals(1, d2.cylinderOf(127));
		assertEquals(2, d2.cylinderOf(128));

		DiskRequest task = newTask();
		Iorb thread = (Iorb)task.getThreads().elementAt(0);
		Page page = task.getPageTable().pages[3];
		Frame frame = MemoryManager.getFrame(0);
		frame.setPage(page);
		page.setFrame(frame);
		page.setValid2(true);
		// The third argument is the block and the fourth is the device. Block 71 on disk 0 is
		// cylinder 71 / 12 = 5, and block 127 on disk 2 is cylinder 1, which getResult returns
		// after queuing.
		DeviceIorb[] iorbs = {new DeviceIorb(thread, page, 71, 0, 34, task.getSwapFile()),
				new DeviceIorb(thread, page, 127, 2, 34, task.getSwapFile())};
		int[] results = new int[2];
		asSystemCall(thread, () -> {
			results[0] = d0.enqueueIorb(iorbs[0]);
			results[1] = d2.enqueueIorb(iorbs[1]);
		});
		// Both requests are accepted with 100, in contrast to the 101 returned for a killed thread
		// below.
		assertEquals(100, results[0]);
		assertEquals(100, results[1]);
		assertEquals(5, iorbs[0].getResult());
		assertEquals(1, iorbs[1].getResult());
	}

	@Test
	void enqueueIorbOfAKilledThreadLeavesItsPageUnlockedOnAnIdleAndABusyDevice() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(5);
		DiskRequest task = newTask();
		Iorb thread = (Iorb)task.getThreads().elementAt(0);
		// A second thread keeps the task alive, at status 0, after the first thread is killed.
		newThread(task);
		Page page = task.getPageTable().pages[3];
		Frame frame = MemoryManager.getFrame(0);
		page.setFrame(frame);
		page.setValid2(true);
		thread.kill2();
		assertEquals(0, task.getStatus());
		DeviceQueue d0 = (DeviceQueue)Device.getDevice(0);
		int[] results = new int[2];
		asSystemCall(thread, () -> {
			results[0] = d0.enqueueIorb(new DeviceIorb(thread, page, 71, 0, 34, task.getSwapFile()));
			// The second request is made while the device is busy, so both the idle and the busy
			// path are tried for the killed thread.
			d0.setBusy(true);
			results[1] = d0.enqueueIorb(new DeviceIorb(thread, page, 72, 0, 34, task.getSwapFile()));
		});
		assertEquals(101, results[0]);
		assertEquals(101, results[1]);
		// Neither refused request leaves a lock on the page's frame, and no lock-count discrepancy
		// is logged.
		assertEquals(0, frame.getLockCount());
		assertFalse(SimulationRun.log.toString().contains("Discrepancy in lock counts"));
	}
}
