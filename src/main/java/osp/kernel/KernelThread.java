/*
 * Runs one OSP system call on its own Java thread and keeps the engine lock in step with it:
 * start() reports the thread before it runs, interrupt() reports one wake-up per wait, and
 * finish() or the uncaught-exception handler hands the lock back.
 */
package osp.kernel;

import osp.memory.Page;
import osp.utilities.SimulationParameters;

/**
 * A real Java thread that carries out one system call for an OSP thread. It takes the engine lock
 * over when it starts and gives it back with finish().
 */
public class KernelThread extends Thread
{
	ThreadCB owner;
	private boolean suspended = false;
	private boolean interrupted = false;
	private boolean finished = false;
	boolean tookOver = false;
	boolean woken = false;
	Object pendingIorb;
	IORBData iorbData;

	public KernelThread(String name)
	{
		super(name);
		// A daemon thread, so a thread left waiting does not keep the JVM alive.
		setDaemon(true);
		setUncaughtExceptionHandler((t, x) -> {
			osp.utilities.Log.error(t.getName(), "System call failed: " + x);
			// Releasing here stops a system call that throws from leaving the engine waiting for a
			// finish() that never comes.
			SimulationParameters.eventQueue.engineLock.release();
		});
	}

	@Override
	public synchronized void start()
	{
		SimulationParameters.eventQueue.engineLock.threadStarted();
		super.start();
	}

	/**
	 * Wakes the thread out of its wait; it takes the engine lock before the next event fires.
	 */
	@Override
	public void interrupt()
	{
		// The woken flag stops a second interrupt() during the same wait from reporting another
		// wake-up.
		if (getState() == Thread.State.WAITING && !woken)
		{
			woken = true;
			SimulationParameters.eventQueue.engineLock.threadWoken();
		}
		super.interrupt();
	}

	/**
	 * True once the thread has finished its system call.
	 */
	public final boolean inKernel()
	{
		return finished;
	}

	final void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	final void setInterrupted(boolean interrupted)
	{
		this.interrupted = interrupted;
	}

	final boolean isRunnable()
	{
		return !interrupted;
	}

	/**
	 * Records the IORB that a read or write of the open file should enqueue, so that
	 * OpenFile.checkIorbConsistency() can compare the IORB with it.
	 */
	final void expectIorb(Page page, osp.filesys.OpenFile openFile, io.request.Iorb thread,
			int blockNumber, int ioType, int deviceId)
	{
		iorbData = new IORBData(page, openFile, thread, blockNumber, ioType, deviceId);
	}

	/**
	 * Ends the system call: the OSP thread has no real thread any more, and the engine goes on.
	 */
	protected final void finish(KernelThread t)
	{
		t.finished = true;
		// Cleared only while the owner's real thread is still t, so an owner that has already been
		// given another KernelThread keeps it.
		if (t.owner != null && t.owner.getRealThread() == t)
			t.owner.setRealThread(null);
		SimulationParameters.eventQueue.engineLock.release();
	}
}
