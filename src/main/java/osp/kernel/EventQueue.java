/*
 * Keeps one priority queue of Entry records, ordered by time, rank and sequence number, and a
 * clock that jumps to each entry's time as the entry is taken. A recurring event's entry carries
 * no handler: taking it queues the event's callbacks as one-shot entries at the same time and
 * re-queues the event, and run skips the entry itself. run holds the engine lock around each fire
 * and then waits until it is given back, so a handler never runs alongside the engine.
 */
package osp.kernel;

import java.util.PriorityQueue;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.utilities.Log;

/**
 * The event engine: a time-ordered queue of one-shot events and recurring ones, and the
 * simulated clock. One engine thread runs it; events due at the same tick fire in the order they
 * were queued, except that a resumed real thread goes on with its system call before any other
 * event of its tick.
 */
public class EventQueue
{
	private static class Entry implements Comparable<Entry>
	{
		final long time;
		final int rank;
		final long seq;
		final EventHandler handler;
		final SchedulableEvent recurring;
		final String name;

		Entry(long time, long seq, EventHandler handler, SchedulableEvent recurring, String name)
		{
			this.time = time;
			// Rank 0 puts a ResumeThreadEvent ahead of the other entries of its tick: at time 5, a
			// resume queued with seq 7 fires before an ordinary entry with seq 3.
			this.rank = handler instanceof ResumeThreadEvent ? 0 : 1;
			this.seq = seq;
			this.handler = handler;
			this.recurring = recurring;
			this.name = name;
		}

		public int compareTo(Entry o)
		{
			if (time != o.time)
				return time < o.time ? -1 : 1;
			if (rank != o.rank)
				return rank - o.rank;
			// seq only grows, so entries with equal time and rank fire first in, first out.
			return Long.compare(seq, o.seq);
		}
	}

	public final EngineLock engineLock = new EngineLock();
	private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
	private long time = 0;
	private long seq = 0;
	private boolean paused = false;
	private boolean stopped = false;
	private boolean stopRequested = false;

	public synchronized long getTime()
	{
		return time;
	}

	public synchronized void setTime(long time)
	{
		this.time = time;
	}

	/**
	 * Queues a one-shot event delay ticks from now.
	 */
	public synchronized void enqueue(EventHandler handler, String name, long delay)
	{
		// A negative delay is clamped to 0, so no event is queued in the past.
		queue.add(new Entry(time + Math.max(0, delay), seq++, handler, null, name));
	}

	/**
	 * Queues a recurring event; it first comes due after one of its own delays.
	 */
	public synchronized void addEvent(SchedulableEvent event, String name)
	{
		queue.add(new Entry(time + event.nextDelay(), seq++, null, event, name));
	}

	public synchronized void setPaused(boolean paused)
	{
		this.paused = paused;
		notifyAll();
	}

	public synchronized boolean isStopped()
	{
		return stopped;
	}

	public synchronized void stop()
	{
		stopRequested = true;
		notifyAll();
	}

	/**
	 * Takes the next event due no later than the end, waiting while paused; null once the run is
	 * over.
	 */
	private synchronized Entry next(long end) throws InterruptedException
	{
		while (paused && !stopRequested)
			wait();
		Entry e = queue.peek();
		if (stopRequested || e == null || e.time > end)
		{
			// Running out of events or passing the end moves the clock to the end, while a stop
			// leaves it at the last event's time.
			if (!stopRequested)
				time = end;
			stopped = true;
			return null;
		}
		queue.poll();
		time = e.time;
		if (e.recurring != null)
		{
			// The callbacks get new sequence numbers, so they fire after the entries already
			// queued for this tick, in the order they were added.
			for (int i = 0; i < e.recurring.getCallbackCount(); i++)
				queue.add(new Entry(time, seq++, e.recurring.getCallback(i), null,
						e.recurring.getCallbackName(i)));
			queue.add(new Entry(time + e.recurring.nextDelay(), seq++, null, e.recurring, e.name));
		}
		return e;
	}

	/**
	 * Runs events on the calling thread until simulated time passes the end or stop() is called.
	 */
	public void run(long end)
	{
		Thread engine = Thread.currentThread();
		try
		{
			Entry e;
			while ((e = next(end)) != null)
			{
				// A recurring entry has no handler; its callbacks were queued in next().
				if (e.handler == null)
					continue;
				Log.debug("osp.kernel.EventQueue", "Firing " + e.name);
				// The lock is taken before the handler runs. The handler, or a thread it starts,
				// must release it, and awaitRelease waits for that.
				engineLock.lock();
				try
				{
					e.handler.onEvent(null, e.time, e.name);
					e.handler.fire();
				}
				catch (RuntimeException x)
				{
					Log.error("osp.kernel.EventQueue", e.name + " failed: " + x);
					// A handler that threw cannot give the lock back, so it is released here
					// before the wait.
					engineLock.release();
				}
				engineLock.awaitRelease(engine);
			}
		}
		catch (InterruptedException x)
		{
			// An interrupt of the engine thread marks the run stopped, as a stop request would.
			stop();
		}
	}
}
