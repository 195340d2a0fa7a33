package osp.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import osp.SimulationRun;
import osp.events.EventHandler;
import osp.kernel.EventQueue;
import osp.kernel.FileSys;
import osp.kernel.MemoryManager;
import osp.kernel.PortParameters;
import osp.kernel.ResourceParameters;
import osp.kernel.ThreadCB;
import osp.tasks.DiskRequest;
import osp.utilities.SimulationParameters;

class PortTest
{
	private static void portsOnly() throws Exception
	{
		SimulationRun.load();
		MemoryManager.memEventPercentage = 0;
		FileSys.fileSysEventPercentage = 0;
		ResourceParameters.resourceEventPercentage = 0;
	}

	@Test
	void portEventsRunToTheEndAndEveryOperationHappens() throws Exception
	{
		portsOnly();
		String log = SimulationRun.start(1);
		assertEquals("", SimulationRun.faults(log));
		assertEquals(100, SimulationParameters.exitStatus);
		assertTrue(PortParameters.portCreateCount > 0 && PortParameters.portDestroyCount > 0);
		assertTrue(PortParameters.portSendCount > 0 && PortParameters.portReceiveCount > 0);
	}

	/**
	 * Runs only the given kernel events, one a tick from tick 1, on a queue of their own: the
	 * first creates a task, the second a second thread in it, the third a port of that task.
	 * Returns the log; the task is the current one at the end.
	 */
	private static String scenario(String... events) throws Exception
	{
		SimulationParameters.moduleOutputFlag = true;
		SimulationRun.prepare(5);
		SimulationParameters.eventQueue = new EventQueue();
		SimulationParameters.simulationLength = 200;
		for (int i = 0; i < events.length; i++)
		{
			Constructor<?> c = Class.forName("osp.kernel." + events[i]).getDeclaredConstructor();
			c.setAccessible(true);
			SimulationParameters.eventQueue.enqueue((EventHandler)c.newInstance(), events[i], i + 1);
		}
		SimulationParameters.run();
		return SimulationRun.log.toString();
	}

	/**
	 * The port's buffer is empty, nobody waits on it, and no thread of its task is left waiting.
	 */
	private static void assertSettled(Port port, String log)
	{
		assertEquals("", SimulationRun.faults(log));
		assertEquals(100, SimulationParameters.exitStatus);
		assertTrue(port.isBufferEmpty());
		assertEquals(0, port.getWaitingThreadCount());
		Vector threads = port.getTask().getThreads();
		assertEquals(2, threads.size());
		for (Object t : threads)
			assertTrue(((ThreadCB)t).getStatus() < 30, t + " still waits");
	}

	private static Port thePort()
	{
		DiskRequest task = MemoryManager.getCurrentTask().getTask();
		assertEquals(1, task.getPortCount());
		return (Port)task.getPorts().elementAt(0);
	}

	@Test
	void aMessageLargerThanTheBufferIsRefusedAndItsSenderGoesOn() throws Exception
	{
		portsOnly();
		PortParameters.portBufferLength = 1;
		PortParameters.meanMessageLength = 50;
		String log = scenario("CreateTaskEvent", "ThreadCreateEvent", "CreatePortEvent",
				"DispatchNewThreadEvent");
		assertEquals(1, PortParameters.portSendCount);
		assertSettled(thePort(), log);
		assertTrue(log.contains(" is bigger than port buffer size 1"));
	}

	@Test
	void aReceiverBlockedOnAnEmptyPortWakesWhenAMessageArrives() throws Exception
	{
		portsOnly();
		PortParameters.portBufferLength = 10;
		PortParameters.meanMessageLength = 2;
		String log = scenario("CreateTaskEvent", "ThreadCreateEvent", "CreatePortEvent",
				"StartThreadEvent", "DispatchNewThreadEvent");
		assertEquals(1, PortParameters.portReceiveCount);
		assertEquals(1, PortParameters.portSendCount);
		assertSettled(thePort(), log);
		assertTrue(log.contains("port's buffer is empty; suspending thread"));
	}
}
