/*
 * Draws each delay from an exponential distribution whose mean is lifeExpectancy over average,
 * halved while the count is below average.
 */
package osp.events;

import osp.util.Counter;
import osp.util.Gauge;

/**
 * A recurring event with random, exponentially distributed inter-arrival times, used to create
 * threads: to keep about average threads alive when each lives lifeExpectancy ticks, one is due
 * every lifeExpectancy/average ticks, and twice as often while fewer than average are alive.
 */
public class RandomEvent extends SchedulableEvent
{
	private final Gauge average;
	private final Counter lifeExpectancy;
	private final Counter count;

	public RandomEvent(Gauge average, Counter lifeExpectancy, Counter count)
	{
		this.average = average;
		this.lifeExpectancy = lifeExpectancy;
		this.count = count;
	}

	@Override
	public long nextDelay()
	{
		// Math.max keeps an average below 1 from dividing by zero; expectation 1000 and average 10
		// give a mean of 100, or 50 while count is below 10.
		double mean = lifeExpectancy.getExpectation() / Math.max(1.0, average.getValue());
		if (count.getExpectation() < average.getValue())
			mean /= 2;
		// 1 - nextDouble() lies in (0, 1], so the logarithm is at most 0 and the delay at least 1;
		// with mean 100 and a draw of 0.5 it is 1 + 69 = 70.
		return 1 + (long)(-mean * Math.log(1.0 - random.nextDouble()));
	}
}
