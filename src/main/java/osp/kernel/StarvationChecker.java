/*
 * Acts as a periodic event that, on each firing, scans every thread in ThreadCB.threads and
 * reports those that have not been scheduled for more than 15000 ticks. A thread's idle time is
 * the current time minus the latest of its last dispatch, suspend and resume times. The object on
 * top of the thread's call stack (peekWaitOn()) decides how it is reported: as an error, a
 * warning, or a debug line, each with its own threshold. The EventHandler methods return fixed
 * values and do no work.
 */
package osp.kernel;

public class StarvationChecker extends osp.events.PeriodicEvent implements osp.events.EventHandler
{
    public StarvationChecker(long interval)
    {
        super(interval);
        // Registers this object as the callback of its own periodic event, so fire() runs once per
        // interval.
        addCallback(this, "Starvation Checker Callback");
    }

    public void fire()
    {
        checkStarvation();
        // The engine lock is released only after the whole scan, so the event engine waits until
        // the check is complete.
        eventQueue.engineLock.release();
    }

    public void checkStarvation()
    {
        for (int i = 0; i < ThreadCB.threads.size(); i++)
        {
            ThreadCB thread = (ThreadCB) ThreadCB.threads.elementAt(i);
            // For example, dispatch 1000, suspend 4000 and resume 2500 give 4000. At time 20000
            // the idle time is 16000, which is reported.
            long lastScheduledTime =
                Math.max(thread.lastDispatchTime,
                        Math.max(thread.suspendTime, thread.resumeTime));
            long threadIdleTime = eventQueue.getTime() - lastScheduledTime;

            // Only threads idle for more than 15000 ticks are reported
            if (threadIdleTime > 15000L)
            {
                if (!thread.callStack.empty() && thread.peekWaitOn() instanceof SystemEvent)
                    osp.utilities.Log.error(this, thread + " has been waiting on " + thread.peekWaitOn()
                            + " for over " + 15000
                            + " ticks.\n\t  This can happen only if you failed to invoke notifyThreads"
                            + "\n\t  on completion or abort of read(), write(), send(), or receive()");

                // A slow port wait is only logged at debug level, never as a warning.
                if (!thread.callStack.empty() && thread.peekWaitOn() instanceof PortParameters)
                {
                    osp.utilities.Log.debug(this, "<<Slow Port>> " + thread
                            + " has been in the waiting queue to " + thread.peekWaitOn()
                            + " for over " + 15000 + " ticks");
                }
                else if (!thread.callStack.empty() && thread.peekWaitOn() instanceof IORB)
                {
                    // The threshold is twice the device's getLastServiceTime() plus 15000. For
                    // example, a service time of 4000 gives 23000 ticks.
                    if (threadIdleTime > 2.0
                            * Device.getDevice(
                                ((IORB) thread.peekWaitOn()).getDeviceId())
                            .getLastServiceTime() + 15000.0)
                        osp.utilities.Log.warn(this, thread + " has been in a device queue for "
                                + threadIdleTime + " ticks:\n\t  more than twice the "
                                + "average for this device\n\t  It is waiting for "
                                + thread.peekWaitOn());
                }
                else if (!thread.callStack.empty() && thread.peekWaitOn() instanceof ResourceRequestBlock)
                {
                    ResourceRequestBlock rrb = (ResourceRequestBlock) thread.peekWaitOn();

                    // The threshold is 1.5 times averageHoldTime plus 15000. For example, a hold
                    // time of 10000 gives 30000 ticks.
                    if (threadIdleTime > 1.5
                            * ResourceParameters.averageHoldTime
                            + 15000.0)
                        osp.utilities.Log.debug(this, "<<Delayed RRB>> " + thread
                                + " has been in the waiting queue to " + thread.peekWaitOn()
                                + " for over " + threadIdleTime + " ticks");
                }
                else
                {
                    // The message says "in the ready queue" when the call stack is empty;
                    // otherwise it names the object on top of the stack.
                    osp.utilities.Log.warn(this, thread + " has been inactive for over "
                            + 15000
                            + " ticks\n\t  It seems to be "
                            + (!thread.callStack.empty()
                                ? "waiting for " + thread.peekWaitOn()
                                : "in the ready queue"));
                }
            }
        }
    }

    public double estimateCost(osp.events.SchedulableEvent event, long time, String name)
    {
        return 1.0;
    }

    public void onEvent(osp.events.SchedulableEvent event, long time, String name)
    {
    }

    public int checkStatus(osp.events.SchedulableEvent event, long time, String name)
    {
        return 1;
    }
}
