package osp.kernel;

import osp.memory.MemoryManager;
import osp.port.Port;
import osp.tasks.DiskRequest;
import io.request.Iorb;
import osp.utilities.SimulationParameters;

/**
 * Destroy port event. Destroys a port of the running task, if there is one.
 */
class DestroyPortEvent extends SimulationParameters
        implements osp.events.EventHandler {
    /**
     * Fire event: destroy a port of the running task.
     */
    public void fire() {
        osp.utilities.Log.debug(this, "Destroy port event");
        Iorb thread = null;
        DiskRequest task = null;
        // A missing active context or task throws NullPointerException. thread then stays null and
        // no port is destroyed.
        try {
            task = MemoryManager.getCurrentPageTable().
                getTask();
            thread = task.getCurrentThread();
        }
        catch (NullPointerException ex) {
        }
        if (thread != null) {
            Port port = PortParameters.choosePort(task, false);
            // A task with no selectable port is left as it is.
            if (port == null)
                ;
            else
                port.destroy2();
        }
        // The monitor is released on every path, whether or not a port was destroyed.
        eventQueue.engineLock.release();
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
                           String comment) {
        return 0;
    }
}
