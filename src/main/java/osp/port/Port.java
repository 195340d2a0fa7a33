package osp.port;

import io.request.Iorb;
import osp.kernel.PortParameters;
import osp.kernel.SystemEvent;
import osp.memory.MemoryManager;
import osp.tasks.DiskRequest;
import osp.kernel.ThreadCB;
import osp.utilities.DebugFlags;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;

/**
	A communication channel through which threads of the owning task
	exchange messages. Senders wait while the buffer has no room for
	their message and receivers wait while the buffer is empty.
	<p>
	Status values: 10 means the port is alive, 11 means it is dead.
	Result codes: 100 means success, 101 means failure.
*/

public class Port extends PortParameters {

	// Number of bytes currently held in the port's buffer
	private int bufferUsed;

	/**
		Port-wide initialization. Nothing needs to be set up.
	*/
	public static void initialize() {


	}

	/**
		Port-wide cleanup. Nothing needs to be released.
	*/
	public static void shutdown() {

	}

	/**
	 * Intentionally does nothing.
	 */
	public static void warmUp() { }

	/**
		Creates a new port owned by the current task.
		<p>
		Returns null if the task already has the maximum number of ports
		or the port cannot be added to the task.
	*/
	public static Port create() {
		// The port object is built before the limit checks, so a rejected create still uses one
		// instance, which is then dropped.
		Port	newPort = new Port();
		Log.debug("osp.Ports.PortCB", "Creating new " + newPort);
		DiskRequest 		task = MemoryManager.getCurrentPageTable().getTask();
		// At the limit, creation fails unless ignorePortLimit is set; with it set, the port is
		// still created past maxPortsPerTask.
		if (task.getPortCount() >= maxPortsPerTask)
		{
			if (!DebugFlags.ignorePortLimit.isEnabled())
			{
				Log.debug("osp.Ports.PortCB", "In do_create(" + newPort + "): " + task + " has reached maximum number of ports allowed");
				return null;
			}
			DebugFlags.ignorePortLimit.report(" Max number of ports reached. Should return FAILURE, but didn't");
		}

		// With skipAddPortToTask set, the task never lists this port, but it can still get the
		// task as owner below.
		if (DebugFlags.skipAddPortToTask.isEnabled()) // Don't add port to task
		{
			DebugFlags.skipAddPortToTask.report("Not adding port to task");
		}
		else if (task.addPort(newPort) == 101)
		{
			Log.debug("osp.Ports.PortCB", "In do_create(" + newPort + "): Adding port to task failed");
			return null;
		}
		// The buffer starts empty before the port is marked alive, so waiters never see a live
		// port with stale byte counts.
		newPort.bufferUsed = 0;
		if (DebugFlags.skipSetPortOwner.isEnabled()) // Don't set port's owner
		{
			DebugFlags.skipSetPortOwner.report("Not setting port owner");
		}
		else
		{
			newPort.setTask(task);
		}
		newPort.setStatus(10); // alive
		if (DebugFlags.createReturnsFailure.isEnabled())
		{
			DebugFlags.createReturnsFailure.report("Returning FAILURE when SUCCESS expected");
			return null;
		}


		return newPort;
	}

	/**
		Destroys the port: marks it dead, wakes the threads waiting on it
		and detaches it from its owner task.
	*/
	 public void destroy2() {
		// With skipDestroy set, the port stays alive and attached, and its waiters are not woken.
		if (DebugFlags.skipDestroy.isEnabled()) // Don't destroy
		{
			DebugFlags.skipDestroy.report("Returning without destroying port");
			return;
		}
		Log.debug(this, "Destroying " + this);
		bufferUsed = 0;
		// Waiters are woken first, since notifying a destroyed port is an error; the port is marked
		// dead before they run, and the send and receive loops exit because getStatus() is not 10.
		notifyThreads2();
		setStatus(11); // dead
		if (DebugFlags.skipRemovePortFromTask.isEnabled()) // Don't remove port from task
		{
			DebugFlags.skipRemovePortFromTask.report("Not removing port from owner task");
		}
		else if (getTask().removePort(this) == 101)
		{
			Log.debug(this, "In destroy(" + this + "): Can't remove port from task");
		}
		// Must come after removePort, which reads the owner through getTask().
		setTask(null);
	}

	/**
		Sends a message through this port.
		<p>
		The current thread waits while the message does not fit into the
		remaining buffer space. Returns 100 on success and 101 on failure.
	*/


	public int send(Message message)
	{

		ThreadCB thread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
			Log.debug(this, thread + " is sending "  + message + " to " + this);
		// Check to see if message is null
		if (message == null)
		{
			if (DebugFlags.acceptNullMessage.isEnabled())
			{
				DebugFlags.acceptNullMessage.report(" Message is null. Should return FAILURE, but returns SUCCESS");
				return 100;
			}
			Log.debug(this, thread + " tried to send null message to " + this);
			return 101;
		}

		else
		{
			// Check for a message that is bigger than the whole buffer
			if (message.getLength() > portBufferLength)
			{
				// With this flag set, the wait loop below can never end while the port lives,
				// because even an empty buffer is too small.
				if (DebugFlags.allowOversizedMessage.isEnabled()) // If debug set, then
				{
					DebugFlags.allowOversizedMessage.report("Message is bigger than buffer. Should return FAILURE, but didn't");
				}
				else
				{
					Log.debug(this, "In do_send(" + thread + "," + this + "): " + message + " is bigger than port buffer size " + portBufferLength);
					return 101;
				}
			}

			// Event signalled once the send is finished
			SystemEvent event = new SystemEvent("PortSend");
			// Callers wait on this event until the send ends; it is notified on the success path
			// and when the port or the thread is dead.
			thread.suspend2(event);

			// Wait until the message fits into the buffer or the port dies
			while (((bufferUsed + message.getLength()) > portBufferLength) && getStatus() == 10)
			{
				// Status 22 is treated as a dead thread; it is taken off this port's waiters and
				// the send fails.
				if (thread.getStatus() == 22)
				{
					removeWaitingThread((Iorb)thread);
					Log.debug(this, "In do_send(" + thread + "," + this + "): Thread is dead");
					event.notifyThreads2();
					return 101;
				}

				Log.debug(this, "In do_send(" + thread + "," + this + "): " + message + " doesn't fit in port buffer; bytes used: " + bufferUsed
					+ "; total buffer size " + portBufferLength);
				// notifyThreads2 wakes every waiter, so the fit test is repeated. With a buffer of
				// 100, 70 bytes used and a 40-byte message, 110 > 100 waits; after 30 bytes are
				// received, 80 fits.
				thread.suspend2(this);
				// Stop waiting when the simulation is shutting down
				if (SimulationParameters.isFinished())
				{
					// Embedded or interactive runs fail the send instead of ending the JVM.
					if (SimulationParameters.embedded || SimulationParameters.interactive)
					{
						return 101;
					}
					System.exit(0);
				}
			}

			// handle problems with dead threads
			if (thread.getStatus() == 22)
			{
				removeWaitingThread((Iorb)thread);
				Log.debug(this, "In do_send(" + thread + "," + this + "): Thread is dead");
				event.notifyThreads2();
				return 101;
			}
			else if (getStatus() != 10) // handle issues with port
			{
				if (DebugFlags.sendToDeadPortSucceeds.isEnabled()) // Trick case--Port is dead, but send returns SUCCESS
				{
					DebugFlags.sendToDeadPortSucceeds.report("Port is dead. Should return FAILURE, but returns SUCCESS");
					return 100;
				}
				Log.debug(this, "In do_send(" + thread + "," + this + "): Port is dead");
				event.notifyThreads2();
				return 101;
			}

			// Store the message in the buffer
			appendMessage(message);


			// Wake receivers that were waiting on an empty buffer
			if (bufferUsed == 0)
				notifyThreads2();

			// Account for the bytes the message occupies
			bufferUsed += message.getLength();


			// Debugging screening
			if (DebugFlags.sendReturnsFailure.isEnabled()) // Return failure when success expected
			{
				DebugFlags.sendReturnsFailure.report("Returning FAILURE when SUCCESS expected");
				return 101;
			}
			event.notifyThreads2();
			return 100;
		}

	}

	/**
		Receives a message through this port.
		<p>
		Only the owner task may receive. The current thread waits while the
		buffer is empty. Returns null if the thread or the port dies.
	*/

	public Message receive()
	{
		ThreadCB thread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
		Log.debug(this, thread + " is receiving from " + this);

		// Only the owner task may receive
		if (getTask() != MemoryManager.getCurrentPageTable().getTask())
		{
			if (DebugFlags.allowNonOwnerReceive.isEnabled()) // Port not owned
				DebugFlags.allowNonOwnerReceive.report("Current task is not port owner. Should return null, but won't");
			else
			{
				Log.debug(this, "In do_receive(" + thread + "," + this + "): Current task is not owner");
				return null;
			}
		}

		SystemEvent event = new SystemEvent("PortReceive");
		thread.suspend2(event);


		// Wait while the port is alive and its buffer is empty
		while ((getStatus() == 10) && isBufferEmpty())
		{
			// Thread was killed while waiting
			if (thread.getStatus() == 22)
			{
				removeWaitingThread((Iorb)thread);
				event.notifyThreads2();
				return null;
			}
			else
			{
				Log.debug(this, "In do_receive(" + thread + "," + this + "): port's buffer is empty; suspending thread");
				thread.suspend2(this);

				// Stop waiting when the simulation is shutting down
				if (SimulationParameters.isFinished())
				{
					if (SimulationParameters.embedded || SimulationParameters.interactive)
					{
					return null;
					}
					System.exit(0);
				}
			}
		}

		// Dead-thread check after the loop; it takes priority over a dead port.
		if (thread.getStatus() == 22)
		{
			removeWaitingThread((Iorb)thread);
			Log.debug(this, "In do_receive(" + thread + "," + this + "): Thread is dead");
			event.notifyThreads2();

			return null;
		}


		// Catch for closed ports
		if (getStatus() != 10)
		{
			// With this flag set, a message is taken even from a dead port, whose buffer destroy2
			// had reset.
			if (DebugFlags.receiveFromDeadPort.isEnabled()) // Trick case: port is dead, but receive returns a message
			{
				DebugFlags.receiveFromDeadPort.report("Port is dead. Should return null, but won't");
			}
			else
			{
				event.notifyThreads2();
				return null;
			}
		}

		// Take the first message from the buffer
		Message msg = removeFirstMessage();


		// The count goes down by exactly what send added for this message. When it reaches 0, the
		// next send wakes receivers waiting on an empty buffer.
		bufferUsed = bufferUsed - msg.getLength(); // track buffer bytes


		// All waiters wake; a sender still retests whether its message fits.
		notifyThreads2(); // Wake senders waiting for room



		if (DebugFlags.returnBogusMessage.isEnabled()) //Return bogus message
		{
			DebugFlags.returnBogusMessage.report("Returning bogus message");
			return new Message(5);
		}

		if (DebugFlags.receiveReturnsNull.isEnabled()) //Return null, success expected
		{
			DebugFlags.receiveReturnsNull.report("Returning null when success expected");
			return null;
		}
		event.notifyThreads2();

		return msg;
	}
}
