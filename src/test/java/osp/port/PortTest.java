/*
 * Tests message ports. It runs a whole simulation with only port events, then small scripted
 * scenarios: a message too large for the buffer, a receiver woken by a later send, and a sender
 * waiting for room that is killed directly or through its task. Each scenario builds named kernel
 * events by reflection onto a fresh queue, runs it, and checks the port and the task's threads
 * afterwards.
 */
package osp.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Stack;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import io.request.Iorb;
import osp.SimulationRun;
import osp.events.EventHandler;
import osp.kernel.Event;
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
		// Zeroing memory, file and resource events leaves ports, threads and tasks as the only
		// activity.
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
		return scenario(null, events);
	}

	/**
	 * As above, and then the given handler, if any, one tick after the last event.
	 */
	private static String scenario(EventHandler then, String... events) throws Exception
	{
		SimulationParameters.moduleOutputFlag = true;
		// Each scenario runs with seed 5, so the random choices the events make are the same on
		// every run.
		SimulationRun.prepare(5);
		// A fresh queue of 200 ticks holds only the scripted events.
		SimulationParameters.eventQueue = new EventQueue();
		SimulationParameters.simulationLength = 200;
		for (int i = 0; i < events.length; i++)
		{
			// Each name is a class in osp.kernel. It is built through its no-argument constructor,
			// made accessible in case it is not public.
			Constructor<?> c = Class.forName("osp.kernel." + events[i]).getDeclaredConstructor();
			c.setAccessible(true);
			// The i-th event goes at i + 1: three events go at 1, 2 and 3, and a then-handler goes
			// at 4.
			SimulationParameters.eventQueue.enqueue((EventHandler)c.newInstance(), events[i], i + 1);
		}
		if (then != null)
			SimulationParameters.eventQueue.enqueue(then, "then", events.length + 1);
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
		// Every scenario makes exactly two threads: the task's first and the one the
		// thread-creation event adds.
		assertEquals(2, threads.size());
		for (Object t : threads)
			assertTrue(((ThreadCB)t).getStatus() < 30, t + " still waits");
	}

	private static Port thePort()
	{
		// The current task is the scenario's task, and it must own exactly one port.
		DiskRequest task = MemoryManager.getCurrentPageTable().getTask();
		assertEquals(1, task.getPortCount());
		return (Port)task.getPorts().elementAt(0);
	}

	@Test
	void aMessageLargerThanTheBufferIsRefusedAndItsSenderGoesOn() throws Exception
	{
		portsOnly();
		// A 1-unit buffer and messages of mean length 50 make the single send too large, so it is
		// refused while the sender carries on.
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
		// A buffer of 10 with messages of mean length 2 leaves room. One thread tries to receive
		// before any message exists, suspends, and is woken by the send.
		PortParameters.portBufferLength = 10;
		PortParameters.meanMessageLength = 2;
		String log = scenario("CreateTaskEvent", "ThreadCreateEvent", "CreatePortEvent",
				"StartThreadEvent", "DispatchNewThreadEvent");
		assertEquals(1, PortParameters.portReceiveCount);
		assertEquals(1, PortParameters.portSendCount);
		assertSettled(thePort(), log);
		assertTrue(log.contains("port's buffer is empty; suspending thread"));
	}

	/**
	 * Two sends of which the second finds no room and waits, then the given kill; returns the
	 * thread that waited, whose send event must have let it go.
	 */
	private static Iorb killWaitingSender(boolean wholeTask) throws Exception
	{
		portsOnly();
		// A buffer of 2 and messages of mean length 1 leave room for the first send but, in this
		// seeded run, not the second.
		PortParameters.portBufferLength = 2;
		PortParameters.meanMessageLength = 1;
		Iorb[] sender = new Iorb[1];
		String log = scenario(() -> {
			Port port = thePort();
			// The waiting sender is fetched before the kill so the test can inspect it afterwards.
			sender[0] = port.getFirstWaitingThread();
			if (wholeTask)
				port.getTask().kill2();
			else
				sender[0].kill2();
			// The handler gives the engine lock back so the run can go on.
			SimulationParameters.eventQueue.engineLock.release();
		}, "CreateTaskEvent", "ThreadCreateEvent", "CreatePortEvent", "DispatchNewThreadEvent",
				"DispatchNewThreadEvent");
		assertEquals(2, PortParameters.portSendCount);
		assertTrue(log.contains("doesn't fit in port buffer"));
		assertEquals(22, sender[0].getStatus());
		assertEquals("", SimulationRun.faults(log));
		// The private call stack holds the thread's PortSend system event at its bottom. After the
		// kill, that event must have no waiting thread left.
		Field callStack = ThreadCB.class.getDeclaredField("callStack");
		callStack.setAccessible(true);
		Event send = (Event)((Stack)callStack.get(sender[0])).firstElement();
		assertEquals("SystemEvent(PortSend)", send.toString());
		assertEquals(0, send.getWaitingThreadCount());
		return sender[0];
	}

	@Test
	void aSenderKilledWhileWaitingForRoomIsLetGoByItsSendEvent() throws Exception
	{
		Iorb sender = killWaitingSender(false);
		// Killing only the sender leaves its task alive at status 0. Killing the task sets status
		// 1.
		assertEquals(0, sender.getTask().getStatus());
	}

	@Test
	void aSenderWhoseTaskIsKilledWhileItWaitsForRoomIsLetGoByItsSendEvent() throws Exception
	{
		Iorb sender = killWaitingSender(true);
		assertEquals(1, sender.getTask().getStatus());
	}
}
