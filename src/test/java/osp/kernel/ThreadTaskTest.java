/*
 * Tests how threads and tasks are created and killed: a whole run with only thread and task
 * events, killing the threads of a task one by one, releasing a frame held by a thread killed in a
 * page fault, and the limits on tasks and threads. Each test loads the parameters and prepares the
 * simulation with a seed. Before every creation call it clears the static creation flags, as a
 * creation event does.
 */
package osp.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import io.request.Iorb;
import osp.SimulationRun;
import osp.tasks.DiskRequest;
import osp.utilities.SimulationParameters;

class ThreadTaskTest
{
	@Test
	void threadsAndTasksLiveAndDieInARunToTheEnd() throws Exception
	{
		SimulationRun.load();
		// Zeroing the memory, file, port and resource percentages leaves only thread and task
		// events in the run.
		MemoryManager.memEventPercentage = 0;
		FileSys.fileSysEventPercentage = 0;
		PortParameters.portEventPercentage = 0;
		ResourceParameters.resourceEventPercentage = 0;
		SimulationParameters.simulationLength = 12345;
		String log = SimulationRun.start(1);
		assertEquals("", SimulationRun.faults(log));
		// Status 100 is a successful end, and the clock must stop exactly at simulationLength.
		assertEquals(100, SimulationParameters.exitStatus);
		assertTrue(SimulationParameters.isFinished());
		assertEquals(SimulationParameters.simulationLength, SimulationParameters.eventQueue.getTime());
		assertTrue(ThreadCB.createdCount > 0 && ThreadCB.killedCount > 0);
		assertTrue(ProcessState.taskCreateCount > 0 && ProcessState.taskKillCount > 0);
		assertTrue(log.contains("Dispatching Thread("));
	}

	static DiskRequest newTask()
	{
		// Both flags are cleared before creating, and the test fails at once if the task is
		// refused.
		ProcessState.creating = false;
		ThreadCB.creating = false;
		DiskRequest task = DiskRequest.createTask();
		assertNotNull(task);
		return task;
	}

	@Test
	void killingTheLastThreadKillsItsTask() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(2);
		DiskRequest task = newTask();
		// The task's first thread may not be current yet, so the first entry of its thread list is
		// used instead.
		Iorb first = task.getCurrentThread() != null ? task.getCurrentThread()
				: (Iorb)task.getThreads().elementAt(0);
		// The flag is cleared before every createThread call, as a thread-creation event would
		// clear it.
		ThreadCB.creating = false;
		Iorb second = ThreadCB.createThread(task);
		assertNotNull(second);

		// Killing one of two threads leaves the task alive at status 0. Only killing the last
		// thread kills the task, which sets status 1 and the killed flag.
		first.kill2();
		assertEquals(0, task.getStatus());
		assertFalse(task.killed);
		second.kill2();
		assertEquals(1, task.getStatus());
		assertTrue(task.killed);
		assertEquals(2, ThreadCB.killedCount);
		assertEquals(1, ProcessState.taskKillCount);
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}

	@Test
	void aThreadKilledInAPageFaultReleasesTheFrameItWasFillingForThePage() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(4);
		DiskRequest task = newTask();
		Iorb thread = (Iorb)task.getThreads().elementAt(0);
		ThreadCB.creating = false;
		assertNotNull(ThreadCB.createThread(task));
		// This stages a fault in progress: page 1 is being validated by the thread into frame 0,
		// and that frame is the thread's reserved frame.
		osp.memory.Page page = task.getPageTable().pages[1];
		osp.memory.Frame frame = MemoryManager.getFrame(0);
		page.setValidatingThread(thread);
		page.setFrame(frame);
		((ThreadCB)thread).reservedFrame = frame;
		// The kill must unlink the frame and the page in both directions.
		thread.kill2();
		assertNull(frame.getPage());
		assertNull(page.getFrame());
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}

	@Test
	void aTaskPastTheRoomOnTheSwapDeviceIsRefused() throws Exception
	{
		SimulationRun.load();
		// The task limit is raised to 100 so that room on the swap device, not maxTasks, is what
		// stops creation.
		ProcessState.maxTasks = 100;
		SimulationRun.prepare(5);
		// Tasks are created until one is refused, and both flags are cleared before each try.
		do
		{
			ProcessState.creating = false;
			ThreadCB.creating = false;
		}
		while (DiskRequest.createTask() != null);
		// Disk 0 holds 1536 blocks of 1 KiB: 24 swap files of 64 KiB.
		assertEquals(24, ProcessState.taskCreateCount);
		// Each task starts with exactly one thread, so 24 tasks give 24 threads.
		assertEquals(24, ThreadCB.createdCount);
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
		assertEquals(100, SimulationParameters.exitStatus);
	}

	@Test
	void aThreadPastMaxThreadsPerTaskIsRefused() throws Exception
	{
		SimulationRun.load();
		// At 2 threads a task, the first thread plus one more fills the task, so the next request
		// is refused.
		ThreadCB.maxThreadsPerTask = 2;
		SimulationRun.prepare(3);
		DiskRequest task = newTask();
		ThreadCB.creating = false;
		assertNotNull(ThreadCB.createThread(task));
		ThreadCB.creating = false;
		assertNull(ThreadCB.createThread(task));
		assertEquals(2, task.getThreadCount());
		assertEquals(2, ThreadCB.createdCount);
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}
}
