/*
 * Guards the simulation with a flag, an owner thread and two counters, all changed under the
 * object's monitor with notifyAll so that waiters re-check. pendingStarts counts real threads that
 * were started but have not yet run, and pendingWakeups counts those woken out of turn. The
 * engine's lock() waits until the wakeups are used up, and awaitRelease keeps waiting while a
 * start could still take over. acquire recognizes the engine's hold by the owner name
 * "EngineThread".
 */
package osp.kernel;

/**
 * The lock that lets exactly one Java thread run the simulation at a time. The engine locks it
 * before it fires an event and waits until it is released; a real thread takes it over at its
 * start, and whoever wakes a blocked real thread hands it over with setOwner().
 */
public class EngineLock
{
	private boolean locked = false;
	private Thread owner = null;
	private int pendingStarts = 0;
	private int pendingWakeups = 0;
	public String ownerName = "";

	synchronized void lock() throws InterruptedException
	{
		while (locked || pendingWakeups > 0)
			wait();
		locked = true;
		owner = Thread.currentThread();
		ownerName = "EngineThread";
	}

	synchronized void threadStarted()
	{
		pendingStarts++;
	}

	/**
	 * A blocked real thread was woken out of turn (it is being killed): it runs before the engine
	 * takes the next event.
	 */
	synchronized void threadWoken()
	{
		pendingWakeups++;
	}

	/**
	 * Takes the lock for the calling thread: at a real thread's start it takes over the lock that
	 * the engine holds for it; a thread the lock was handed to keeps it; any other waits until the
	 * lock is free.
	 */
	public synchronized void acquire()
	{
		Thread me = Thread.currentThread();
		// A KernelThread that has not taken over yet takes the lock without waiting, using up one
		// pending start, when a start is pending and the engine holds the lock.
		if (owner != me && me instanceof KernelThread && !((KernelThread)me).tookOver
				&& pendingStarts > 0 && "EngineThread".equals(ownerName))
			pendingStarts--;
		else
			while (locked && owner != me)
			{
				try
				{
					wait();
				}
				catch (InterruptedException x)
				{
					// Interrupted while waiting, the thread returns without the lock.
					return;
				}
			}
		if (me instanceof KernelThread)
		{
			((KernelThread)me).tookOver = true;
			// A woken thread clears its mark and lowers pendingWakeups, which lets the engine's
			// lock() go on.
			if (((KernelThread)me).woken)
			{
				((KernelThread)me).woken = false;
				pendingWakeups--;
			}
		}
		locked = true;
		setOwner(me);
	}

	public synchronized void release()
	{
		locked = false;
		owner = null;
		ownerName = "";
		notifyAll();
	}

	public synchronized void setOwner(Thread t)
	{
		owner = t;
		// Handing the lock over keeps it set and changes only the owner; the new owner's acquire
		// then leaves its wait loop, because owner is itself.
		ownerName = t == null ? "" : t.getName();
		notifyAll();
	}

	public synchronized boolean isLocked()
	{
		return locked;
	}

	/**
	 * Waits, on the engine thread, until the event just fired gives the lock back. A lock that
	 * nobody can give back any more (the engine still owns it and no started thread is coming to
	 * take it over, or its owner has died) counts as released.
	 */
	synchronized void awaitRelease(Thread engine) throws InterruptedException
	{
		while (locked)
		{
			// Polls every 20 ms because a thread's death sends no notification. A lock still held
			// by the engine with no start pending, or held by a dead thread, is released here.
			if ((owner == engine && pendingStarts == 0) || (owner != null && !owner.isAlive()))
			{
				release();
				break;
			}
			wait(20);
		}
	}

	public synchronized String describe()
	{
		return "engineLock(" + (locked ? "locked by " + ownerName : "unlocked") + ")";
	}
}
