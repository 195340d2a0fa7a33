/*
 * Stores a recurring event's callbacks with their names at matching indices and leaves the delay
 * between firings to subclasses.
 */
package osp.events;

import java.util.ArrayList;

import osp.utilities.SimulationObject;

/**
 * A recurring event: each time it comes due, the engine fires each of its callbacks, then queues
 * the event again after nextDelay() ticks.
 */
public abstract class SchedulableEvent extends SimulationObject
{
	/**
	 * callbacks and names are parallel lists: addCallback appends to both, so index i in one
	 * belongs to index i in the other.
	 */
	private final ArrayList<EventHandler> callbacks = new ArrayList<EventHandler>();
	private final ArrayList<String> names = new ArrayList<String>();

	public void addCallback(EventHandler handler, String name)
	{
		callbacks.add(handler);
		names.add(name);
	}

	public int getCallbackCount()
	{
		return callbacks.size();
	}

	public EventHandler getCallback(int i)
	{
		return callbacks.get(i);
	}

	public String getCallbackName(int i)
	{
		return names.get(i);
	}

	/**
	 * EventQueue calls this once when the event is added and again each time it comes due.
	 */
	public abstract long nextDelay();
}
