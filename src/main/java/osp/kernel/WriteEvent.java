/*
 * Fires a simulated file write by finding the current thread of the task that owns the current
 * page table and starting a new WriteFileThread bound to it. With no thread, it records a
 * discarded write and releases the engine lock itself. The other handler methods do nothing and
 * report zero cost and status.
 */
package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.memory.MemoryManager;
import osp.kernel.ThreadCB;
import osp.utilities.SimulationParameters;
import osp.utilities.Log;

class WriteEvent extends SimulationParameters implements EventHandler
{
	public void fire()
	{
		ThreadCB thread = null;
		try
		{
			thread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
		}
		catch (NullPointerException e)
		{
			// No current task: treated like a missing thread below
		}
		if (thread == null)
		{
			osp.stats.Statistics.writeFile.recordDiscarded();
			// Only this discard path releases the engine lock here; the path that starts the
			// thread does not.
			eventQueue.engineLock.release();
			return;
		}
		WriteFileThread f = new WriteFileThread((io.request.Iorb)thread);
		thread.setRealThread(f);		// wire up real thread to cb
		Log.debug(this, "Starting new Java thread for " +
			"write(): " + f.getName() + " (OSP " +
			"thread " + thread + ")");
		f.start();
	}

	public double estimateCost(SchedulableEvent self, long when, String name)
	{
		return 0.0;
	}
	public void onEvent(SchedulableEvent self, long when, String name)
	{
	}
	public int checkStatus(SchedulableEvent self, long when, String name)
	{
		return 0;
	}

}
