/*
 * Holds one mutable long that callers overwrite, step by one, or read back through getExpectation.
 */
package osp.util;

/**
 * An integer quantity of the simulation: a count that goes up and down, or a configured
 * expectation such as a life expectancy in ticks.
 */
public class Counter
{
	private long count;

	public Counter(long count)
	{
		this.count = count;
	}

	public long getExpectation()
	{
		return count;
	}

	public void setValue(long count)
	{
		this.count = count;
	}

	public void increment()
	{
		count++;
	}

	public void decrement()
	{
		count--;
	}
}
