/*
 * Base class for anything a thread can wait on. It keeps a queue of waiting threads that callers
 * add to and remove from, and notifyThreads2 drains that queue to resume the waiters. Threads with
 * status 22 are dropped without being resumed, and a waiter whose call stack is topped by a
 * different event stops the drain. Each event also gets a sequential id, which the fallback string
 * form uses.
 */
package osp.kernel;

import io.request.Iorb;
import osp.utilities.Log;
import osp.utilities.WaitQueue;

public class Event extends osp.utilities.SimulationObject {
    protected WaitQueue waitingThreads = new WaitQueue();

    static int eventCount = 0;
    /**
     * The initializer runs before the constructor body increments eventCount, so the first event
     * gets id 0, the next 1, and so on.
     */
    private int eventId = eventCount;

    public Event() {
		super();
		eventCount++;
    }

	@Override
	public String toString() {
		if (this instanceof IORB)
			return ((IORB)this).toString();

		if (this instanceof PortParameters)
			return ((PortParameters)this).toString();

		if (this instanceof PageTableEntry)
			return ((PageTableEntry)this).toString();

		return "Event(" + eventId + ")";
	}
	
	/**
	 * A duplicate only logs an error: the thread is still added a second time, and the method
	 * always returns true.
	 */
	public boolean addWaitingThread(Iorb thread) {
		if (waitingThreads.contains(thread))
		{
			Log.error(this, "Attempt to enqueue " + thread +
							  " to " + this +
							  ", but the thread has already been enqueued " +
							  "to this event");
		}
		waitingThreads.add(thread);
		return true;
	}
	
	public void removeWaitingThread(Iorb thread) {
		waitingThreads.remove(thread);
	}
	
	public WaitQueue getWaitingThreads() {
		return waitingThreads;
	}
	
	public Iorb getFirstWaitingThread() {
		return (Iorb)(waitingThreads.first());
	}
	
	public boolean hasWaitingThread(Iorb thread) {
		return waitingThreads.contains(thread);
	}
	
	public int getWaitingThreadCount() {
		return waitingThreads.size();
	}
	
	public String describeWaitingThreads() {
		return waitingThreads.toString();
	}
	
	public void notifyThreads2() {
		Iorb thread = null;

		Log.debug(this, "Event " + this + " occurs, notifying threads");

		// SystemEvent instances leave dispatching as it is; every other event turns it back on
		// before resuming threads.
		if (!(this instanceof SystemEvent)) {
			ThreadCB.setDispatchEnabled( this, "In notifyThreads()", true,
						     			 "allow dispatching after resume()");
		}

		if (this instanceof PortParameters &&
			((PortParameters)this).state != 10) {
			Log.error(this, "Attempt to notify threads waiting for a " +
							  "destroyed port " + this);
		}

		if (this instanceof ResourceRequestBlock &&
			(((ResourceRequestBlock)this).getGranted() != 2))
		{
			Log.error(this, "Attempt to notify a thread waiting for " +
					        this + ", which has not yet been granted");
		}

		// poll removes each thread as it is taken, so the queue ends empty unless the loop returns
		// early.
		while ((thread = (Iorb)(waitingThreads.poll())) != null) {
			if ( thread.getStatus() != 22 ) { // skip killed threads
				// A thread must be resumed only by the event on top of its call stack; on a
				// mismatch, every thread still in the queue stays there.
				if (this != thread.callStack.peek()) {
					Log.error(this, "Resuming " + thread + " after " + this +
					  " out of order: " + "\n\t  " + thread +
					  " is currently waiting on " + thread.callStack.peek());
					return;
				}
				Log.debug(this, "Resuming " + thread + " after " + this);

				thread.resume2();
			}

		} // while
   	} // notifyThreads2()

} // end class Event
