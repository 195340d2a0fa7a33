/*
 * Checks, after a thread is killed, that a task left with no threads has been marked killed, and
 * otherwise adds threads when there are too few of them. post() enqueues the event with zero
 * delay. When it later fires, fire() logs an error and stops if the thread count is zero and the
 * task's killed flag is false. Otherwise it schedules a thread creation when the expected thread
 * count is at most 70% of the average. Every path through fire() releases the event queue's engine
 * lock.
 */
package osp.kernel;

import osp.utilities.SimulationParameters;

/**
 * Checks a killed thread's task: a task left without threads must have been
 * terminated.
 */
class CheckKilledThreadEvent extends SimulationParameters
        implements osp.events.EventHandler {
    ThreadCB thread;

    public CheckKilledThreadEvent(ThreadCB thread) {
        this.thread = thread;
    }

    public void fire() {
        osp.utilities.Log.debug(this, "Check killed thread event: " + thread);
        // The task is read through the killed thread, so this checks the task as it stands when
        // the event fires, not when it was posted.
        if (thread.getTask().getThreadCount() == 0 &&
                !thread.getTask().killed) {
            osp.utilities.Log.error(thread, "After killing " + thread + ": " +
                    thread.getTask() + " remained without threads, but wasn't terminated");
            // The lock must be released before the early return, or it would stay held on the
            // error path.
            eventQueue.engineLock.release();
            return;
        }
        // Create a new thread when there are too few of them.
        if (
                ThreadCB.threadCounter.getExpectation() <=
                        ThreadCB.averageThreads.getValue() * 0.7)
            ThreadCreateEvent.scheduleCreate(100);
        // With an average of 10 threads the threshold is 7.0, so an expectation of 7 schedules a
        // create and 8 does not. Either way the lock is released here.
        eventQueue.engineLock.release();
    }

    public static final void post(ThreadCB thread) {
        CheckKilledThreadEvent ce =
                new CheckKilledThreadEvent(thread);
        // Zero delay means the check is queued to run without waiting.
        eventQueue.enqueue(ce, "Check killed " + thread, 0L);
        osp.utilities.Log.debug(thread, "Putting " + ce + " on the event queue");
    }

    public String toString() {
        return "CheckKilledThreadEvent(" + thread + ")";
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
