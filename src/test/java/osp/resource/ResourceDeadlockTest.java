/*
 * Tests resource acquisition and the two deadlock methods. Method 1 detects a cycle of waits and
 * recovers by killing a thread. Method 0, avoidance, keeps an unsafe request waiting until it
 * becomes safe. Each scripted test creates one-thread tasks, switches between their threads with a
 * timer-style dispatch, and issues requests as the current thread.
 */
package osp.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import io.request.Iorb;
import osp.SimulationRun;
import osp.kernel.DispatchThreadEvent;
import osp.kernel.FileSys;
import osp.kernel.FrameTable;
import osp.kernel.MemoryManager;
import osp.kernel.PortParameters;
import osp.kernel.ResourceKernelCalls;
import osp.kernel.ResourceParameters;
import osp.kernel.ThreadCB;
import osp.tasks.DiskRequest;
import osp.utilities.SimulationParameters;

class ResourceDeadlockTest
{
	@ParameterizedTest
	@ValueSource(ints = {0, 1})
	void resourcesAreAcquiredAndReleasedInARunToTheEnd(int method) throws Exception
	{
		SimulationRun.load();
		MemoryManager.memEventPercentage = 0;
		FileSys.fileSysEventPercentage = 0;
		PortParameters.portEventPercentage = 0;
		// The run is repeated for both deadlock methods, 0 and 1.
		ResourceParameters.deadlockMethod = method;
		String log = SimulationRun.start(5);
		assertEquals("", SimulationRun.faults(log));
		assertEquals(100, SimulationParameters.exitStatus);
		assertTrue(ResourceParameters.resourceAcquireCount > 0);
		assertTrue(ResourceParameters.resourceReleaseCount > 0);
	}

	private static Iorb newThread()
	{
		// Each call creates a new task and returns its only thread.
		DiskRequest task = ResourceKernelCalls.createTask();
		assertNotNull(task);
		return (Iorb)task.getThreads().elementAt(0);
	}

	/** A timer interrupt's dispatch: the running thread goes back to the ready queue. */
	private static Iorb dispatch()
	{
		// Dispatch is enabled as for a timer preemption. One dispatch event is fired, and the
		// current thread of the current task is returned.
		ThreadCB.setDispatchEnabled("test", "Timer interrupt", true, "preempt");
		new DispatchThreadEvent().fire();
		return osp.memory.MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
	}

	private static String faults()
	{
		return SimulationRun.faults(SimulationRun.log.toString());
	}

	@Test
	void aCycleOfWaitsIsFoundAndRecoveryKillsOneAndGrantsTheOther() throws Exception
	{
		SimulationRun.load();
		ResourceParameters.deadlockMethod = 1;
		ResourceParameters.maxResourceInstance = 2;
		FrameTable.setResourceCount(2);
		SimulationRun.prepare(7);
		Resource r0 = FrameTable.getResource(0), r1 = FrameTable.getResource(1);
		// With these settings each of the two resources has a single instance.
		assertEquals(1, r0.getTotal());
		assertEquals(1, r1.getTotal());
		Iorb a = newThread(), b = newThread();

		assertEquals(a, dispatch());
		// A granted value of 2 means the request was met. A value of 1 means it waits, and the
		// requesting thread's status becomes 30.
		assertEquals(2, r0.request(1).getGranted());
		assertEquals(b, dispatch());
		assertEquals(2, r1.request(1).getGranted());
		ResourceRequest bWaits = r0.request(1);
		assertEquals(1, bWaits.getGranted());
		assertEquals(30, b.getStatus());
		assertEquals(a, dispatch());
		// b waits for r0, which a holds, but a waits for nothing, so there is no cycle yet.
		assertNull(Resource.findDeadlocked());
		ResourceRequest aWaits = r1.request(1);
		assertEquals(30, a.getStatus());

		// Now a waits for r1, which b holds, and b waits for r0, which a holds: a cycle of two.
		Vector found = Resource.findDeadlocked();
		assertNotNull(found);
		assertEquals(2, found.size());
		assertTrue(found.contains(a) && found.contains(b));

		// Recovery returns the same set and kills its first thread (status 22). The freed unit
		// goes to the survivor, whose pending request is granted and which is ready again (status
		// 20).
		assertEquals(found, Resource.recoverDeadlock());
		Iorb killed = (Iorb)found.get(0);
		Iorb survivor = killed == a ? b : a;
		ResourceRequest granted = survivor == a ? aWaits : bWaits;
		assertEquals(22, killed.getStatus());
		assertEquals(20, survivor.getStatus());
		assertEquals(2, granted.getGranted());
		assertEquals(1, r0.getAllocated(survivor));
		assertEquals(1, r1.getAllocated(survivor));
		// Both single instances now belong to the survivor, so nothing is available.
		assertEquals(0, r0.getAvailable());
		assertEquals(0, r1.getAvailable());
		assertNull(Resource.findDeadlocked());
		assertEquals("", faults());
	}

	@Test
	void underAvoidanceAnUnsafeRequestWaitsUntilItIsSafe() throws Exception
	{
		SimulationRun.load();
		ResourceParameters.deadlockMethod = 0;
		FrameTable.setResourceCount(1);
		SimulationRun.prepare(7);
		Resource r = FrameTable.getResource(0);
		int total = r.getTotal();
		// At least 2 instances are needed for a safe first grant followed by an unsafe second one.
		assertTrue(total >= 2);
		Iorb a = newThread(), b = newThread();
		r.setClaim(a, total);
		r.setClaim(b, total);

		assertEquals(a, dispatch());
		assertEquals(2, r.request(1).getGranted());
		assertEquals(b, dispatch());
		// After a holds 1, granting b 1 would leave total − 2 free while each thread may still
		// need total − 1. With a total of 3, that is 1 free against 2 needed, so the state is
		// unsafe and b waits.
		ResourceRequest unsafe = r.request(1);
		assertEquals(1, unsafe.getGranted());
		assertEquals(30, b.getStatus());
		assertEquals(0, r.getAllocated(b));
		assertEquals(1, r.getAllocated(a));
		assertEquals(total - 1, r.getAvailable());

		assertEquals(a, dispatch());
		// Once a returns its unit, all are free, so b's request is safe and granted. b then holds
		// 1 and total − 1 remain.
		r.release(1);
		assertEquals(2, unsafe.getGranted());
		assertEquals(20, b.getStatus());
		assertEquals(1, r.getAllocated(b));
		assertEquals(total - 1, r.getAvailable());
		assertEquals("", faults());
	}
}
