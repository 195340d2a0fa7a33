package osp.kernel;

import osp.memory.MemoryManager;
import io.request.Iorb;
import osp.utilities.SimulationParameters;

/**
 * Opens a random file for the running task.
 */
class OpenFileEvent extends SimulationParameters implements osp.events.EventHandler {
    /**
     * Fire event: open a random file.
     */
    public void fire() {
        Iorb thread = null;
        // A missing active context or task throws NullPointerException and leaves thread null.
        try {
            thread = MemoryManager.getCurrentPageTable().
                    getTask().getCurrentThread();
        }
        catch (NullPointerException ex) {
        }
        // No running process? Then, skip the event.
        if (thread != null) {
            // The trailing slash is trimmed before the path is opened for the running task.
            String path = FileSys.trimTrailingSlash
                    (FileSys.randomPath(0.9));
            osp.utilities.Log.debug(this, "Open file event occurs for file " + path);
            OpenFile.openFile(path,
                    MemoryManager.getCurrentPageTable().getTask());
        }
        // The monitor is released on every path, whether or not a file was opened.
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
