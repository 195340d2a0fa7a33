/*
 * Schedules the threads of DiskRequest tasks on one CPU: each public operation changes a thread's
 * status and its place in readyQueue, then calls runDispatcher. Status 20 marks a ready thread, 21
 * the running one, 22 a killed one, and 30 and up the levels of waiting. doDispatch finds the
 * running thread through the current page table's task, so leaveCpu and doDispatch change the
 * task's current thread and MemoryManager's page table together.
 */
package io.request;

import osp.kernel.Device;
import osp.kernel.ThreadCB;
import osp.memory.MemoryManager;
import osp.tasks.DiskRequest;
import osp.utilities.WaitQueue;

/**
 * The thread module: creates, kills, suspends, resumes and dispatches threads. Ready threads
 * wait in one first-in first-out queue; dispatching takes the running thread off the CPU and
 * gives it to the thread at the head of that queue.
 */
public class Iorb extends ThreadCB
{
	private static WaitQueue readyQueue = new WaitQueue();

	public static void init()
	{
		readyQueue = new WaitQueue();
	}

	/**
	 * Creates a thread for the task, or returns null when the task has as many threads as it may
	 * have.
	 */
	public static Iorb doCreate(DiskRequest task)
	{
		// The test is >=, so with a limit of 3 a task that already has 3 threads gets null.
		if (task == null || task.getThreadCount() >= maxThreadsPerTask)
		{
			runDispatcher();
			return null;
		}
		Iorb thread = new Iorb();
		thread.setTask(task);
		thread.setPriority(task.getPriority());
		task.addThread(thread);
		thread.setStatus(20);
		readyQueue.add(thread);
		runDispatcher();
		return thread;
	}

	/**
	 * Kills this thread: it leaves the CPU or the ready queue, its pending I/O is cancelled on
	 * every device, it gives up its resources, and its task is killed when it was the last thread.
	 */
	public void doKill()
	{
		DiskRequest task = getTask();
		if (getStatus() == 21)
			leaveCpu(task);
		readyQueue.remove(this);
		setStatus(22);
		for (int i = 0; i < Device.getDeviceCount(); i++)
			Device.getDevice(i).cancelPendingIO(this);
		osp.resource.Resource.releaseAllBy(this);
		task.removeThread(this);
		if (task.getThreadCount() == 0 && !task.isAboutToBeKilled())
			task.kill2();
		runDispatcher();
	}

	/**
	 * A running thread starts waiting and leaves the CPU; a waiting one waits one level deeper.
	 */
	public void doSuspend(osp.kernel.Event event)
	{
		// Depth counts nested suspends: a running thread suspended twice goes to 30, then 31,
		// while a ready thread (20) is left as it is.
		if (getStatus() == 21)
		{
			leaveCpu(getTask());
			setStatus(30);
		}
		else if (getStatus() >= 30)
			setStatus(getStatus() + 1);
		runDispatcher();
	}

	/**
	 * A thread at the first waiting level becomes ready; a deeper one goes up one level.
	 */
	public void doResume()
	{
		// Only 30 returns to the ready queue, so a thread at 31 needs two resumes before it can be
		// dispatched.
		if (getStatus() == 30)
		{
			setStatus(20);
			readyQueue.add(this);
		}
		else if (getStatus() > 30)
			setStatus(getStatus() - 1);
		runDispatcher();
	}

	/**
	 * Gives the CPU to the thread at the head of the ready queue, putting the running thread back
	 * at the tail. With no ready thread the running one keeps the CPU; with neither, the CPU is
	 * idle and 101 is returned.
	 */
	public static int doDispatch()
	{
		Iorb running = null;
		if (MemoryManager.getCurrentPageTable() != null)
			running = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
		Iorb next = (Iorb)readyQueue.poll();
		// Entries whose status is no longer 20 are dropped here, not put back.
		while (next != null && next.getStatus() != 20)
			next = (Iorb)readyQueue.poll();
		if (next == null)
		{
			if (running != null)
				return 100;
			MemoryManager.setCurrentPageTable(null);
			return 101;
		}
		// The preempted thread goes to the tail as ready, so ready threads take turns in first-in
		// first-out order.
		if (running != null)
		{
			leaveCpu(running.getTask());
			running.setStatus(20);
			readyQueue.add(running);
		}
		next.getTask().setCurrentThread(next);
		MemoryManager.setCurrentPageTable(next.getTask().getPageTable());
		next.setStatus(21);
		return 100;
	}

	private static void leaveCpu(DiskRequest task)
	{
		task.setCurrentThread(null);
		// The page table is cleared only when it belongs to this task, so another task's page
		// table stays current.
		if (MemoryManager.getCurrentPageTable() != null && MemoryManager.getCurrentPageTable().getTask() == task)
			MemoryManager.setCurrentPageTable(null);
	}
}
