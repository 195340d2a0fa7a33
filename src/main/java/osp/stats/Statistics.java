/*
 * Global run statistics held in static fields. count tallies integer keys in a sorted map, and
 * readFile and writeFile each count occurred and discarded events. summary prints all three and
 * reads the current fields each time it is printed.
 */
package osp.stats;

import java.util.TreeMap;

/**
 * Run statistics: counts kept by number (the timer ticks, the I/O requests served per priority)
 * and the occurrences of the file events.
 */
public class Statistics
{
	public static class EventCount
	{
		private final String name;
		private int occurred = 0;
		private int discarded = 0;

		EventCount(String name)
		{
			this.name = name;
		}

		public void recordOccurrence()
		{
			occurred++;
		}

		public void recordDiscarded()
		{
			discarded++;
		}

		@Override
		public String toString()
		{
			return name + ": " + occurred + " occurred, " + discarded + " discarded";
		}
	}

	/**
	 * Tally per key, sorted so that summary lists the keys in ascending order.
	 */
	private static final TreeMap<Integer, Integer> counts = new TreeMap<Integer, Integer>();
	public static EventCount readFile = new EventCount("read file");
	public static EventCount writeFile = new EventCount("write file");
	public static final Object summary = new Object()
	{
		@Override
		public String toString()
		{
			return "Statistics(counts " + counts + "; " + readFile + "; " + writeFile + ")";
		}
	};

	public static synchronized void count(int key)
	{
		// A new key starts at 1; each later call for it adds 1.
		counts.merge(key, 1, Integer::sum);
	}

	public static synchronized void reset()
	{
		// Fresh EventCount objects are swapped in rather than zeroed, so a reference taken to an
		// old one keeps its counts.
		counts.clear();
		readFile = new EventCount("read file");
		writeFile = new EventCount("write file");
	}
}
