/*
 * Keeps the state of one simulated port, along with the statistics and scheduling for the random
 * port events. setStatus() counts creations and destructions from status changes. The message
 * buffer is first in, first out: appendMessage() adds to it and removeFirstMessage() takes from
 * it. choosePort() picks the target port for an event. loadConfig() must run before
 * createEventDistributor(), which reads the percentages, and init() resets the counters and id
 * numbering for each run.
 */
package osp.kernel;

import java.util.LinkedList;
import java.util.Vector;

import osp.events.CallbackDistributor;
import osp.events.PeriodicEvent;
import osp.port.Message;
import osp.port.Port;
import osp.sim.ParameterFileException;
import osp.tasks.DiskRequest;

/**
 * The port checking layer: a port's status, owner task, message buffer and waiting threads, the
 * port limits and event percentages from the configuration, and the port operation counters.
 * Status 10 is a live port, 11 a destroyed one.
 */
public class PortParameters extends Event
{
	public static int portEventPercentage;
	public static int portCreatePercentage;
	public static int portDestroyPercentage;
	public static int portSendPercentage;
	public static int portReceivePercentage;
	public static int maxPortsPerTask;
	public static int portBufferLength;
	public static int meanMessageLength;
	public static int portCreateCount = 0;
	public static int portDestroyCount = 0;
	public static int portSendCount = 0;
	public static int portReceiveCount = 0;
	// True once a port has become alive since CreatePortEvent last cleared it
	public static boolean portCreated = false;
	/**
	 * Static, so port ids are unique among all ports of a run; only init() sets it back to 0.
	 */
	private static int idCounter = 0;

	private final int portId;
	// Read directly by Event.notifyThreads2()
	int state = -1;
	private DiskRequest task = null;
	private final LinkedList<Message> messages = new LinkedList<Message>();

	public PortParameters()
	{
		super();
		portId = idCounter++;
	}

	/**
	 * PortEventPercentage is read from "General", the rest from "Ports".
	 */
	public static void loadConfig() throws ParameterFileException
	{
		portEventPercentage = configReader.getInt("General", "PortEventPercentage", 0, 100);
		portCreatePercentage = configReader.getInt("Ports", "PortCreatePercentage", 0, 100);
		portDestroyPercentage = configReader.getInt("Ports", "PortDestroyPercentage", 0, 100);
		portSendPercentage = configReader.getInt("Ports", "PortSendPercentage", 0, 100);
		portReceivePercentage = configReader.getInt("Ports", "PortReceivePercentage", 0, 100);
		maxPortsPerTask = configReader.getInt("Ports", "MaxPortsPerTask", 1, Integer.MAX_VALUE);
		portBufferLength = configReader.getInt("Ports", "PortBufferLength", 1, Integer.MAX_VALUE);
		meanMessageLength = configReader.getInt("Ports", "MeanMessageLength", 1, Integer.MAX_VALUE);
	}

	/**
	 * Clears the counters for a new run and initializes the port module.
	 */
	public static void init()
	{
		portCreateCount = 0;
		portDestroyCount = 0;
		portSendCount = 0;
		portReceiveCount = 0;
		portCreated = false;
		// Resetting idCounter gives the first port of each run id 0.
		idCounter = 0;
		Port.initialize();
	}

	/**
	 * Nothing is scheduled when PortEventPercentage is 0. Each firing runs one of create, destroy,
	 * send and receive, weighted by their percentages.
	 */
	public static void createEventDistributor()
	{
		if (portEventPercentage != 0)
		{
			// The interval grows as the percentage falls, and the division is integer division: 50
			// average ticks and 25 percent give 5000 / 25 = 200, while 30 percent gives 166.
			PeriodicEvent event = new PeriodicEvent(averageTicksBetweenEvents * 100 / portEventPercentage);
			CallbackDistributor distributor = new CallbackDistributor();
			distributor.addCallback(portCreatePercentage, new CreatePortEvent(), "Port Create Callback");
			distributor.addCallback(portDestroyPercentage, new DestroyPortEvent(), "Port Destroy Callback");
			distributor.addCallback(portSendPercentage, new DispatchNewThreadEvent(), "Port Send Callback");
			distributor.addCallback(portReceivePercentage, new StartThreadEvent(), "Port Receive Callback");
			event.addCallback(distributor, "Port Event Distributor");
			eventQueue.addEvent(event, "Port Event");
		}
	}

	/**
	 * Picks one of the task's live ports at random, or null if it has none. With preferBusy set, a
	 * port that holds messages or has threads waiting on it is taken when there is one.
	 */
	public static Port choosePort(DiskRequest task, boolean preferBusy)
	{
		if (task == null)
			return null;
		Vector ports = task.getPorts();
		Vector live = new Vector();
		Vector busy = new Vector();
		for (int i = 0; i < ports.size(); i++)
		{
			Port port = (Port)ports.elementAt(i);
			// Ports with any status other than 10 are skipped, so a destroyed port is never
			// returned.
			if (port.getStatus() != 10)
				continue;
			live.addElement(port);
			if (!port.isBufferEmpty() || port.getWaitingThreadCount() > 0)
				busy.addElement(port);
		}
		// When preferBusy is set but no live port is busy, the choice falls back to all live ports
		// instead of returning null.
		if (preferBusy && busy.size() > 0)
			live = busy;
		if (live.size() == 0)
			return null;
		return (Port)live.elementAt(random.uniform(live.size(), 0));
	}

	/**
	 * A message length between 1 and twice MeanMessageLength, so its mean is about
	 * MeanMessageLength.
	 */
	public static int messageLength()
	{
		return random.uniformInt(2 * meanMessageLength, 1);
	}

	public final int getStatus()
	{
		return state;
	}

	/**
	 * A port that becomes alive counts as created and one that goes from alive to destroyed
	 * counts as destroyed.
	 */
	public final void setStatus(int status)
	{
		// state starts at -1, so a port's first move to 10 counts as a creation. Setting 10 again
		// on a live port counts nothing. 11 is counted only for a port that was live, so
		// destroying the same port twice counts once.
		if (status == 10 && state != 10)
		{
			// Nothing here clears portCreated except init(); it stays true until some other code
			// clears it.
			portCreated = true;
			portCreateCount++;
		}
		else if (status == 11 && state == 10)
			portDestroyCount++;
		state = status;
	}

	public final DiskRequest getTask()
	{
		return task;
	}

	public final void setTask(DiskRequest task)
	{
		this.task = task;
	}

	protected final void appendMessage(Message message)
	{
		// Messages are added at the tail and taken from the head, so they are received in the
		// order they were sent.
		messages.addLast(message);
	}

	/**
	 * Returns null when the buffer is empty.
	 */
	protected final Message removeFirstMessage()
	{
		return messages.pollFirst();
	}

	public final boolean isBufferEmpty()
	{
		return messages.isEmpty();
	}

	@Override
	public String toString()
	{
		return "Port(" + portId + ")";
	}
}
