package osp.kernel;

import osp.memory.MemoryManager;
import io.request.Iorb;
import osp.utilities.SimulationParameters;

/**
 * Lists a random directory.
 */
class ListDirectoryEvent extends SimulationParameters
        implements osp.events.EventHandler {
    /**
     * Fire event: list a random directory if a task is running.
     */
    public void fire() {
        Iorb thread = null;
        try {
            // A missing active context or task throws NullPointerException and leaves thread null.
            thread = MemoryManager.getCurrentPageTable().
                    getTask().getCurrentThread();
        }
        catch (NullPointerException ex) {
        }
        // No running process? Then, skip the event.
        if (thread != null) {
            String path = FileSys.randomPath(0.9);
            // The listed path always ends in a slash; one is appended when randomPath() returned
            // none.
            if (!path.endsWith("/")) path = new String(path + "/");
            osp.utilities.Log.debug(this, "List directory event occurs");
            FileSys.listDirectory(path);
        }
        // The monitor is released on every path, whether or not a directory was listed.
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
