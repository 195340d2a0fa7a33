/*
 * Keeps objects in insertion order in a list, with every method synchronized on the queue itself.
 * Items join at the tail and poll takes from the head. Duplicates are allowed, and remove deletes
 * only the first equal item.
 */
package osp.utilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * A first-in first-out queue of simulated objects, such as the threads waiting on an event.
 */
public class WaitQueue
{
	private final ArrayList<Object> items = new ArrayList<Object>();

	public synchronized void add(Object item)
	{
		items.add(item);
	}

	public synchronized boolean remove(Object item)
	{
		return items.remove(item);
	}

	public synchronized boolean contains(Object item)
	{
		return items.contains(item);
	}

	public synchronized Object first()
	{
		// Returns null for an empty queue, so a null item stored in the queue looks the same as
		// emptiness.
		return items.isEmpty() ? null : items.get(0);
	}

	public synchronized Object poll()
	{
		return items.isEmpty() ? null : items.remove(0);
	}

	/**
	 * Enumerates a copy from the given item to the tail (the whole queue when the item is not in
	 * it), so the queue may change while the caller walks it.
	 */
	public synchronized Enumeration<Object> enumerate(Object from)
	{
		// indexOf gives -1 for an absent item and max turns that into 0. For example, for [a, b,
		// c], enumerate(b) yields b and c, while enumerate(x) yields a, b and c.
		int start = Math.max(0, items.indexOf(from));
		final Iterator<Object> it = new ArrayList<Object>(items.subList(start, items.size())).iterator();
		return new Enumeration<Object>()
		{
			public boolean hasMoreElements()
			{
				return it.hasNext();
			}

			public Object nextElement()
			{
				return it.next();
			}
		};
	}

	public synchronized boolean isEmpty()
	{
		return items.isEmpty();
	}

	public synchronized int size()
	{
		return items.size();
	}

	@Override
	public synchronized String toString()
	{
		return items.toString();
	}
}
