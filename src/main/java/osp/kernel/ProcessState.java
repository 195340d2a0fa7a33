/*
 * Checks the task module from the kernel side. createTask() and kill2() call
 * DiskRequest.doCreate() and doKill(), then log an error for each result that breaks the expected
 * state. A static list of live tasks and a set of counters track creations and kills. The static
 * creating flag gates the constructor: a task object is built only while the flag is false, as
 * createDaemonTask() arranges, and each construction sets it back to true. Each task also keeps
 * its thread list, its current thread and a CPU timer, which killOldTasks() compares with the task
 * life expectancy.
 */
package osp.kernel;

import java.util.Vector;

import io.request.Iorb;
import osp.sim.ParameterFileException;
import osp.tasks.DiskRequest;
import osp.util.Counter;
import osp.util.Gauge;
import osp.utilities.Log;
import osp.utilities.SimulationObject;

/**
 * The task checking layer: the task system calls, which check what the task module did, and the
 * task counters. Status 0 is a live task, 1 a killed one.
 */
public class ProcessState extends SimulationObject
{
	// While true, the constructor refuses to create a new task
	static boolean creating = true;
	public static DiskRequest daemonTask;
	public static int maxTasks;
	public static int taskCreateCount = 0;
	public static int taskKillCount = 0;
	public static Gauge averageTasks = new Gauge(0.);
	public static Counter taskLifeExpectancy = new Counter(0);
	private static Counter taskCounter = new Counter(0);
	/**
	 * Holds only tasks that createTask() has accepted. The daemon task is never added, so it is
	 * not counted and killOldTasks() never kills it.
	 */
	private static Vector tasks = new Vector();
	private static int idCounter = 0;

	protected Vector threadList = new Vector();
	protected boolean killed = false;
	protected boolean aboutToBeKilled = false;
	private int taskId;
	private int priority = 1;
	private int status = 0;
	private Iorb currentThread = null;
	/**
	 * -1 marks a stopped timer; cpuTime holds only the time from completed runs.
	 */
	private long cpuStartTime = -1;
	private long cpuTime = 0;

	/**
	 * Construction is allowed only while creating is false, and sets it back to true, as for
	 * threads.
	 */
	public ProcessState()
	{
		// A refused construction returns with taskId left at 0 and creating unchanged.
		if (creating)
		{
			Log.error("osp.IFLModules.TaskCB", "Illegal attempt to create a new task");
			return;
		}
		taskId = idCounter++;
		creating = true;
	}

	public static void reset()
	{
		tasks = new Vector();
		idCounter = 0;
		taskCreateCount = 0;
		taskKillCount = 0;
		taskCounter = new Counter(0);
		daemonTask = null;
		creating = true;
	}

	public static void loadConfig() throws ParameterFileException
	{
		maxTasks = configReader.getInt("Tasks", "MaxTasks", 1, 100);
		averageTasks = new Gauge(configReader.getInt("Tasks", "AverageNumberOfTasks", 1, 100));
		// The thread life expectancy times the rounded-up threads per task, rounded up: an
		// expectation of 1000 ticks with 10 average threads and 3 average tasks gives 1000 *
		// ceil(3.33) = 4000.
		taskLifeExpectancy = new Counter((long)Math.ceil(ThreadCB.lifeExpectancy.getExpectation()
				* Math.ceil(ThreadCB.averageThreads.getValue() / averageTasks.getValue())));
	}

	/**
	 * Tasks arrive at random to keep about AverageNumberOfTasks alive; old tasks are killed
	 * periodically.
	 */
	public static void registerEvents()
	{
		osp.events.RandomEvent arrivals = new osp.events.RandomEvent(averageTasks,
				taskLifeExpectancy, taskCounter);
		arrivals.addCallback(new CreateTaskEvent(), "Task Creation Callback");
		eventQueue.addEvent(arrivals, "Task Creation");
		osp.events.PeriodicEvent killer = new osp.events.PeriodicEvent(4 * averageTicksBetweenEvents);
		killer.addCallback(new KillOldTasksEvent(), "Kill Old Tasks Callback");
		eventQueue.addEvent(killer, "Kill Old Tasks");
		// Schedules one initial creation per average task, so tasks are created at the start
		// instead of only through random arrivals.
		for (int i = 0; i < averageTasks.getValue(); i++)
			CreateTaskEvent.scheduleOneShot(i);
	}

	/**
	 * The daemon task owns the daemon threads; it has no threads of its own at first and is not
	 * counted among the tasks.
	 */
	public static void createDaemonTask()
	{
		creating = false;
		daemonTask = new DiskRequest();
	}

	/**
	 * Creates a task through the module's doCreate() and checks it: a new live task with the next
	 * id, a page table, a swap file and one thread. Fails, as expected, once MaxTasks are alive or
	 * when the swap device has no room for another swap file.
	 */
	public static DiskRequest createTask()
	{
		// At the limit no task is made, and creating is set to true so the constructor stays
		// locked.
		if (tasks.size() >= maxTasks)
		{
			Log.debug("osp.IFLModules.TaskCB", "Too many tasks (" + tasks.size() + "): no task created");
			creating = true;
			return null;
		}
		// Read before doCreate() because constructing the task advances idCounter; the new task
		// must carry this value.
		int assignedId = idCounter;
		// Measured before doCreate() can use any blocks: whether enough free blocks remain for a
		// swap file covering the whole address space. It only decides whether a null result is
		// logged as an error or as an expected failure.
		boolean swapRoom = FileSys.blocksFor(1 << MemoryManager.getAddressSpaceBits())
				<= Inode.getFreeBlockCount(0);
		DiskRequest task = DiskRequest.doCreate();
		if (task == null)
		{
			if (swapRoom)
				Log.error("osp.IFLModules.TaskCB", "do_create() failed to create a task");
			else
				Log.debug("osp.IFLModules.TaskCB", "No room for a swap file: no task created");
			return null;
		}
		if (task.getId() != assignedId)
			Log.error("osp.IFLModules.TaskCB", "do_create() returned " + task + " with ID "
					+ task.getId() + "; should have been: " + assignedId);
		if (task.getStatus() != 0)
			Log.error("osp.IFLModules.TaskCB", "New " + task + " is not live");
		if (task.getPageTable() == null || task.getPageTable().getTask() != task)
			Log.error("osp.IFLModules.TaskCB", "New " + task + " has no page table of its own");
		if (task.getSwapFile() == null)
			Log.error("osp.IFLModules.TaskCB", "New " + task + " has no open swap file");
		if (task.getThreadCount() != 1)
			Log.error("osp.IFLModules.TaskCB", "New " + task + " has " + task.getThreadCount()
					+ " threads; should have 1");
		// Any task that gets this far is listed and counted, even when the checks above logged
		// errors.
		tasks.addElement(task);
		taskCreateCount++;
		taskCounter.increment();
		task.verify("After do_create(" + task + ")");
		Log.debug("osp.IFLModules.TaskCB", "Created " + task);
		return task;
	}

	/**
	 * Kills the task through the module's doKill() and checks that it is dead, without threads or
	 * a current thread, and no longer the current task.
	 */
	public final void kill2()
	{
		if (status == 1)
		{
			Log.error(this, "Attempt to kill dead " + this);
			return;
		}
		Log.debug(this, "Entering kill(" + this + ")");
		// Set before doKill() so the module can tell, through isAboutToBeKilled(), that the kill
		// is under way.
		aboutToBeKilled = true;
		((DiskRequest)this).doKill();
		if (status != 1)
			Log.error(this, "After do_kill(" + this + "): the task's status is not TaskTerm");
		if (getThreadCount() != 0)
			Log.error(this, "After do_kill(" + this + "): the task still has threads " + threadList);
		if (currentThread != null)
			Log.error(this, "After do_kill(" + this + "): the task's current thread is not null");
		if (MemoryManager.getCurrentPageTable() != null && MemoryManager.getCurrentPageTable().getTask() == this)
			Log.error(this, "After do_kill(" + this + "): the page-table register still points at the task");
		killed = true;
		// Only a task found in the list is counted, so killing the daemon task leaves the kill
		// count and the counter unchanged.
		if (tasks.removeElement(this))
		{
			taskKillCount++;
			taskCounter.decrement();
		}
		Log.debug(this, "Killed " + this);
	}

	/**
	 * Kills the tasks that have used up their CPU allowance.
	 */
	static void killOldTasks()
	{
		// Iterates over a copy because kill2() removes each killed task from tasks.
		Vector old = new Vector(tasks);
		for (int i = 0; i < old.size(); i++)
		{
			DiskRequest task = (DiskRequest)old.elementAt(i);
			// Only live tasks are considered, and a task whose timer is running is measured up to
			// the current time.
			if (task.getStatus() == 0 && task.getCpuTime() >= taskLifeExpectancy.getExpectation())
				task.kill2();
		}
	}

	/**
	 * Checks that every thread of the task belongs to it and that its current thread is one of
	 * them.
	 */
	protected final void verify(String where)
	{
		for (int i = 0; i < threadList.size(); i++)
		{
			ThreadCB t = (ThreadCB)threadList.elementAt(i);
			if (t.getTask() != this)
				Log.error(this, where + ": " + t + " is in the thread list of " + this
						+ " but belongs to " + t.getTask());
			if (t.getStatus() == 22)
				Log.error(this, where + ": killed " + t + " is still in the thread list of " + this);
		}
		if (currentThread != null && !threadList.contains(currentThread))
			Log.error(this, where + ": the current " + currentThread + " of " + this
					+ " is not one of its threads");
	}

	void startCpuTimer()
	{
		cpuStartTime = eventQueue.getTime();
	}

	void stopCpuTimer()
	{
		// Stopping a timer that is already stopped adds nothing, so a second stop does not count
		// the same time twice.
		if (cpuStartTime != -1)
			cpuTime += eventQueue.getTime() - cpuStartTime;
		cpuStartTime = -1;
	}

	public final long getCpuTime()
	{
		// A running timer adds the current span: cpuTime 50, start 100 and now 130 give 80.
		return cpuStartTime == -1 ? cpuTime : cpuTime + eventQueue.getTime() - cpuStartTime;
	}

	public final int getId()
	{
		return taskId;
	}

	public final int getPriority()
	{
		return priority;
	}

	public final int getStatus()
	{
		return status;
	}

	public final void setStatus(int status)
	{
		this.status = status;
	}

	public final Iorb getCurrentThread()
	{
		return currentThread;
	}

	public final void setCurrentThread(Iorb thread)
	{
		currentThread = thread;
	}

	public final int getThreadCount()
	{
		return threadList.size();
	}

	public final boolean hasThread(ThreadCB thread)
	{
		return threadList.contains(thread);
	}

	public final void addThread(Iorb thread)
	{
		threadList.addElement(thread);
	}

	public final void removeThread(Iorb thread)
	{
		threadList.removeElement(thread);
	}

	public final Vector getThreads()
	{
		// Returns a copy, so callers can change it without touching the task's own list.
		return new Vector(threadList);
	}

	public final boolean isAboutToBeKilled()
	{
		return aboutToBeKilled;
	}

	@Override
	public String toString()
	{
		return "Task(" + taskId + ")";
	}

	/**
	 * Whether a swap-out of a clean page of this task is expected, so the disk interrupt does not
	 * warn about it.
	 */
	protected boolean allowCleanSwapOut = false;
}
