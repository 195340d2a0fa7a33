/*
 * Gives the same delay every time it is asked.
 */
package osp.events;

/**
 * A recurring event that comes due every interval ticks.
 */
public class PeriodicEvent extends SchedulableEvent
{
	private final long interval;

	public PeriodicEvent(long interval)
	{
		// Clamped to at least 1, so the event never re-queues itself at the tick it fires on.
		this.interval = Math.max(1, interval);
	}

	@Override
	public long nextDelay()
	{
		return interval;
	}
}
