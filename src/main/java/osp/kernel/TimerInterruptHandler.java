/*
 * Handles each timer interrupt: it enables dispatching so the running thread can be preempted,
 * fires the IORB flusher, updates a statistics counter and then releases the engine lock.
 */
package osp.kernel;

import osp.utilities.SimulationParameters;
import osp.events.SchedulableEvent;
import osp.events.EventHandler;

class TimerInterruptHandler extends SimulationParameters implements EventHandler
{
    private final TimerInterruptEvent flusher = new io.request.IorbFlusher();

    public void fire()
    {
        osp.utilities.Log.debug(this, "Timer interrupt event");
        ThreadCB.setDispatchEnabled(this, "Timer interrupt", true, "the running thread may be preempted");
        // The flusher runs after dispatching is enabled, so any work it triggers can lead to a
        // thread switch.
        flusher.fire();

        osp.stats.Statistics.count(2);

        eventQueue.engineLock.release();
    }

    public double estimateCost(SchedulableEvent event, long time, String message)
    {
        return 0.0;
    }

    public void onEvent(SchedulableEvent event, long time, String message)
    {
    }

    public int checkStatus(SchedulableEvent event, long time, String message)
    {
        return 0;
    }
}
