package osp.events;

/**
 * What the engine calls when an event comes due. fire() gives the engine lock back before it
 * returns, or starts a KernelThread that takes the lock over.
 */
public interface EventHandler
{
	void fire();

	double estimateCost(SchedulableEvent event, long time, String name);

	void onEvent(SchedulableEvent event, long time, String name);

	int checkStatus(SchedulableEvent event, long time, String name);
}
