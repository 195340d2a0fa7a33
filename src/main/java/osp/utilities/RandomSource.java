/*
 * Wraps a seeded java.util.Random, so a fixed seed replays the same draws. Every bounded method
 * takes the upper bound first and returns lo when the range is empty.
 */
package osp.utilities;

import java.util.Random;

/**
 * The simulation's random numbers. Bounds are given high first, as the callers write them.
 */
public class RandomSource
{
	private final Random random;

	public RandomSource(long seed)
	{
		random = new Random(seed);
	}

	/**
	 * An int from lo up to, but not including, hi; lo when the range is empty.
	 */
	public int uniform(int hi, int lo)
	{
		return hi <= lo ? lo : lo + random.nextInt(hi - lo);
	}

	/**
	 * An int from lo to hi, both included; lo when the range is empty.
	 */
	public int uniformInt(int hi, int lo)
	{
		// Adding one makes hi inclusive. For example, uniformInt(3, 1) calls uniform(4, 1), which
		// returns 1 + nextInt(3), that is 1, 2 or 3.
		return uniform(hi + 1, lo);
	}

	/**
	 * A long from lo up to, but not including, hi; lo when the range is empty.
	 */
	public long uniformLong(long hi, long lo)
	{
		// The double draw is scaled and truncated, so the offset stays below hi - lo;
		// uniformLong(10, 0) yields 0 through 9.
		return hi <= lo ? lo : lo + (long)(random.nextDouble() * (hi - lo));
	}

	/**
	 * A double from 0 up to, but not including, 1.
	 */
	public double nextDouble()
	{
		return random.nextDouble();
	}
}
