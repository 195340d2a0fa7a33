package osp.kernel;

import osp.utilities.SimulationParameters;

/**
 * Event that dispatches a thread. At most one such event is pending at a
 * time.
 */
public class DispatchThreadEvent
        extends SimulationParameters implements osp.events.EventHandler {
    /**
     * This stays true from post() until the event fires or clearPending() runs. While it is true,
     * further posts are dropped.
     */
    private static boolean pending = false;

    static final void clearPending() {
        pending = false;
    }

    /**
     * Clears the pending flag and dispatches a thread.
     */
    public void fire() {
        osp.utilities.Log.debug(this, this + " pulled off the event queue");
        // The flag is cleared before dispatching, so a post() made during dispatch2() schedules a
        // new event instead of being dropped.
        pending = false;
        ThreadCB.dispatch2();
    }

    /**
     * Put a new event on the event queue, unless one is already pending.
     */
    public static final void post() {
        if (pending)
            return;
        pending = true;
        DispatchThreadEvent dte = new DispatchThreadEvent();
        eventQueue.enqueue(dte, "Dispatch thread event", 0L);
        osp.utilities.Log.debug("osp.IFLModules.DispatchThreadEvent",
                "Putting " + dte + " on the event queue");
    }

    /**
     * Is an event on the event queue?
     */
    public static final boolean isPending() {
        return pending;
    }

    public String toString() {
        return "DispatchThreadEvent";
    }

    /**
     * Returns 0.
     */
    public double estimateCost(osp.events.SchedulableEvent schedulableEvent,
                               long now, String cause) {
        return 0;
    }

    /**
     * Does nothing.
     */
    public void onEvent(osp.events.SchedulableEvent schedulableEvent, long now,
                        String cause) {
    }

    /**
     * Returns 0.
     */
    public int checkStatus(osp.events.SchedulableEvent schedulableEvent, long now,
                           String cause) {
        return 0;
    }
}
