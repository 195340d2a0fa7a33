/*
 * Calls the checking layer's wrapper methods directly on prepared simulations, each with its own
 * seed. Each case pins down one edge: a resume without a suspend, old threads killed across tasks,
 * the killed-thread check, a reference spoiled by a fault switch, invalidating a page of a killed
 * task, a lock that finds every frame locked, and a write that must keep its file open. Calls that
 * can block run on a KernelThread owned by the simulated thread, so the test can watch them reach
 * WAITING.
 */
package osp.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import io.request.Iorb;
import osp.SimulationRun;
import osp.memory.Frame;
import osp.memory.Page;
import osp.tasks.DiskRequest;
import osp.utilities.DebugFlags;
import osp.utilities.SimulationParameters;

class CheckingLayerTest
{
	/**
	 * Takes element 0 of the task's thread list, so the task must hold at least one thread.
	 */
	private static Iorb firstThread(DiskRequest task)
	{
		return (Iorb)task.getThreads().elementAt(0);
	}

	/** Puts the page of the task into the frame, swapped in and valid. */
	private static Page pageInFrame(DiskRequest task, int pageNumber, int frameNumber)
	{
		// Links page and frame in both directions and marks the page loaded and valid, so later
		// code finds a resident page and takes no fault for it.
		Page page = task.getPageTable().pages[pageNumber];
		Frame frame = MemoryManager.getFrame(frameNumber);
		frame.setPage(page);
		page.setFrame(frame);
		((PageTableEntry)page).setLoaded(true);
		page.setValid2(true);
		return page;
	}

	/** Runs the call on a real thread of the OSP thread, as a system call runs, until it ends or waits. */
	private static KernelThread systemCall(Iorb thread, Runnable call) throws Exception
	{
		KernelThread kt = new KernelThread("call")
		{
			@Override
			public void run()
			{
				call.run();
			}
		};
		// The Java thread and the simulated thread are linked both ways before start, so code
		// inside call runs as that simulated thread.
		kt.owner = thread;
		((ThreadCB)thread).setRealThread(kt);
		kt.start();
		// Polls every 10 ms for at most 500 rounds, about five seconds, and stops early once the
		// call has ended or blocked in WAITING.
		for (int i = 0; i < 500 && kt.isAlive() && kt.getState() != Thread.State.WAITING; i++)
			Thread.sleep(10);
		return kt;
	}

	@Test
	void aThreadThatNeverWaitedIsReportedWhenResumedAndResumedWithoutARealThread() throws Exception
	{
		SimulationRun.load();
		SimulationParameters.simulationLength = 2000;
		SimulationRun.prepare(2);
		Iorb thread = firstThread(ThreadTaskTest.newTask());
		thread.resume2();
		// A resume with no suspend before it only logs a complaint; the run that follows must
		// still reach its full 2000 ticks.
		assertTrue(SimulationRun.log.toString().contains("but suspend(" + thread + ") has never been called before"));
		ResumeThreadEvent.postResume(thread);
		SimulationParameters.run();
		assertEquals(2000, SimulationParameters.eventQueue.getTime());
	}

	@Test
	void oldThreadsSideBySideAreAllKilled() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(3);
		for (int i = 0; i < 2; i++)
		{
			DiskRequest task = ThreadTaskTest.newTask();
			ThreadCB.creating = false;
			ThreadCB.createThread(task);
		}
		// Each newTask brings one thread and each createThread adds another, so two tasks hold 4.
		assertEquals(4, ThreadCB.countActiveThreads());
		// A life expectancy of 0 makes every thread old, so killOldThreads2 kills all four threads
		// and both tasks end with them.
		ThreadCB.lifeExpectancy.setValue(0);
		ThreadCB.killOldThreads2();
		assertEquals(0, ThreadCB.countActiveThreads());
		assertEquals(2, ProcessState.taskKillCount);
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}

	@Test
	void theCheckOfAKilledThreadGivesTheEngineBackAndAddsThreadsOnlyWhenTooFew() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(4);
		DiskRequest task = ThreadTaskTest.newTask();
		Iorb thread = firstThread(task);
		SimulationParameters.eventQueue.setTime(1000);
		// Setting the counter to the average means there are not too few threads, so no
		// ThreadCreateEvent may be logged. At 0, the next fire must add one.
		ThreadCB.threadCounter.setValue((long)ThreadCB.averageThreads.getValue());
		new CheckKilledThreadEvent(thread).fire();
		assertFalse(SimulationRun.log.toString().contains("Putting ThreadCreateEvent"));
		ThreadCB.threadCounter.setValue(0);
		new CheckKilledThreadEvent(thread).fire();
		assertTrue(SimulationRun.log.toString().contains("Putting ThreadCreateEvent"));

		// With the list emptied, the check must report a task left without threads and must
		// release the engine lock it finds held.
		task.threadList.removeAllElements();
		SimulationParameters.eventQueue.engineLock.lock();
		new CheckKilledThreadEvent(thread).fire();
		assertTrue(SimulationRun.log.toString().contains("remained without threads, but wasn't terminated"));
		assertFalse(SimulationParameters.eventQueue.engineLock.isLocked());
	}

	@Test
	void aReferenceThatFailsItsCheckDoesNotHoldUpTheThreadsNextReferences() throws Exception
	{
		SimulationRun.load();
		FileSys.fileSysEventPercentage = 0;
		// The switch is static and outlives this test, so the finally turns it off again for the
		// tests that follow.
		DebugFlags.referencedBitFlag.setEnabled(true);
		try
		{
			String log = SimulationRun.start(1);
			assertTrue(log.contains("was not marked as referenced"));
			// The absence of "is not yet finished" shows the failed reference did not stall the
			// thread's later references.
			assertFalse(log.contains("is not yet finished"));
		}
		finally
		{
			DebugFlags.referencedBitFlag.setEnabled(false);
		}
	}

	@Test
	void aPageOfAKilledTaskIsInvalidatedWithoutAFrame() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(5);
		DiskRequest task = ThreadTaskTest.newTask();
		task.kill2();
		// Invalidating a page of a killed task must log no fault even though the page never had a
		// frame.
		task.getPageTable().pages[1].setValid2(false);
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}

	@Test
	void aLockThatFindsEveryFrameLockedFailsWithoutAFrame() throws Exception
	{
		SimulationRun.load();
		// With only two frames, both filled by pages 2 and 3 and locked below, the lock of page 1
		// finds no frame to use.
		MemoryManager.setFrameCount(2);
		SimulationRun.prepare(6);
		DiskRequest task = ThreadTaskTest.newTask();
		Iorb thread = firstThread(task);
		Page page = task.getPageTable().pages[1];
		for (int i = 0; i < 2; i++)
		{
			pageInFrame(task, 2 + i, i);
			// Both lock counts are raised so each frame reads as locked whichever count the code
			// checks.
			MemoryManager.getFrame(i).incrementLockCount();
			MemoryManager.getFrame(i).ospLockCount++;
		}
		ThreadCB.dispatch2();
		int[] result = {0};
		KernelThread kt = systemCall(thread, () -> result[0] = page.lock2(
				new io.device.DeviceIorb(thread, page, 0, 1, 34, task.getSwapFile())));
		kt.join(5000);
		// 101 is FAILURE in returnCodeName.
		assertEquals(101, result[0]);
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}

	@Test
	void anEnqueuedIorbKeepsItsFileFromTheCloseEventUntilItIsDone() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(7);
		DiskRequest task = ThreadTaskTest.newTask();
		Iorb thread = firstThread(task);
		Page page = pageInFrame(task, 3, 0);
		ThreadCB.dispatch2();
		FileSys.createFile("/etc/f", 1024);
		OpenFile of = OpenFile.openFile("/etc/f", task);
		// The write blocks in WAITING with its IORB queued. The open file must count that IORB and
		// still hold one reference, so the file is not released while the I/O is pending.
		KernelThread kt = systemCall(thread, () -> of.write2(0, page, thread));
		assertEquals(Thread.State.WAITING, kt.getState());
		assertEquals(1, of.getIorbCount());
		assertEquals(1, of.openRefs);
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}
}
