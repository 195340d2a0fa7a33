/*
 * Only fire() must be written; the three default methods take an event, a time and a name, do
 * nothing, and return 0 where they return a value.
 */
package osp.events;

/**
 * What the engine calls when an event comes due. fire() gives the engine lock back before it
 * returns, or starts a KernelThread that takes the lock over.
 */
public interface EventHandler
{
	void fire();

	default double estimateCost(SchedulableEvent event, long time, String name)
	{
		return 0;
	}

	/**
	 * EventQueue.run calls this with a null event just before fire().
	 */
	default void onEvent(SchedulableEvent event, long time, String name)
	{
	}

	default int checkStatus(SchedulableEvent event, long time, String name)
	{
		return 0;
	}
}
