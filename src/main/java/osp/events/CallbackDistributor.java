/*
 * Holds handlers and their weights as parallel lists, with total kept as the sum of the weights,
 * and picks one handler per firing by subtracting weights from a random number.
 */
package osp.events;

import java.util.ArrayList;

import osp.utilities.SimulationObject;

/**
 * A callback that, each time it fires, fires one of its own callbacks, picked at random in
 * proportion to their weights.
 */
public class CallbackDistributor extends SimulationObject implements EventHandler
{
	private final ArrayList<EventHandler> handlers = new ArrayList<EventHandler>();
	private final ArrayList<Integer> weights = new ArrayList<Integer>();
	private int total = 0;

	public void addCallback(int weight, EventHandler handler, String name)
	{
		// A weight of zero or below is dropped, so a percentage set to 0 never fires.
		if (weight <= 0)
			return;
		handlers.add(handler);
		weights.add(weight);
		total += weight;
	}

	public void fire()
	{
		// With no callbacks the engine lock must still be given back, as every fire() has to.
		if (total == 0)
		{
			eventQueue.engineLock.release();
			return;
		}
		int pick = random.uniform(total, 0);
		// With weights 30 and 70 and a pick of 45: 45 - 30 = 15, then 15 - 70 = -55 < 0, so the
		// second callback fires.
		for (int i = 0; i < handlers.size(); i++)
		{
			pick -= weights.get(i);
			if (pick < 0)
			{
				handlers.get(i).fire();
				return;
			}
		}
	}
}
