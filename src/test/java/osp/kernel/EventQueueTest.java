/*
 * Checks that stopping the simulation from a kernel thread's first log write ends the run before
 * its length is reached and leaves no fault lines in the log.
 */
package osp.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import osp.SimulationRun;
import osp.utilities.SimulationParameters;

class EventQueueTest
{
	@Test
	void aStopInTheMiddleOfASystemCallLeavesNoErrorLine() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(1);
		/* the first line a real thread writes is in the middle of its system call */
		SimulationParameters.logWriter = new StringWriter()
		{
			public void write(String s)
			{
				// Only writes made on a KernelThread stop the run, so the engine's own writes
				// before the first system call go through untouched.
				if (Thread.currentThread() instanceof KernelThread)
					SimulationParameters.stopSimulation();
				super.write(s);
			}
		};
		SimulationParameters.run();
		// A clock short of simulationLength shows that the stop took effect mid-run rather than at
		// the natural end.
		assertTrue(SimulationParameters.eventQueue.getTime() < SimulationParameters.simulationLength);
		assertEquals("", SimulationRun.faults(SimulationParameters.logWriter.toString()));
	}
}
