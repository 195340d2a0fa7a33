/*
 * Handles one random resource-release event for the current thread, and always hands the engine
 * lock back, even when the release throws.
 */
package osp.kernel;

import osp.events.EventHandler;
import io.request.Iorb;
import osp.resource.Resource;
import osp.utilities.Log;
import osp.utilities.SimulationObject;

/**
 * The resource release event: the current thread gives back some instances of a resource it
 * holds, picked at random.
 */
class ReleaseResourceEvent extends SimulationObject implements EventHandler
{
	public void fire()
	{
		try
		{
			Iorb thread = null;
			try
			{
				// A null anywhere along this chain, such as no page table or no task, leaves
				// thread null, and the event then does nothing.
				thread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
			}
			catch (NullPointerException e)
			{
			}
			int count = FrameTable.getResourceCount();
			if (thread != null && count > 0)
			{
				// The scan starts at a random index and wraps around: with 4 resources and start 2
				// it checks 2, 3, 0 and 1, then releases from the first resource the thread holds.
				int start = random.uniform(count, 0);
				for (int k = 0; k < count; k++)
				{
					Resource resource = FrameTable.getResource((start + k) % count);
					int held = resource.getAllocated(thread);
					if (held > 0)
					{
						Log.debug(this, "Release Resource Event occurs");
						ResourceParameters.resourceReleaseCount++;
						((ResourceParameters)resource).onRelease(thread);
						resource.release(random.uniformInt(held, 1));
						break;
					}
				}
			}
		}
		finally
		{
			eventQueue.engineLock.release();
		}
	}
}
