package osp.kernel;

import osp.memory.MemoryManager;
import io.request.Iorb;
import osp.utilities.SimulationParameters;

/**
 * Creates a file with a random path and size.
 */
class CreateFileEvent extends SimulationParameters implements
        osp.events.EventHandler {
    /**
     * Fire event: create a random file if a task is running.
     */
    public void fire() {
        Iorb thread = null;
        try {
            thread = MemoryManager.getCurrentPageTable().
                    getTask().getCurrentThread();
        }
        catch (NullPointerException ex) {
        }
        // No running process? Then, skip the event.
        if (thread != null) {
            String path = FileSys.trimTrailingSlash
                    (FileSys.randomPath(0.1));
            osp.utilities.Log.debug(this, "Create file event occurs");
            // The size is a whole multiple of 2 raised to the number of address bits. With 8
            // address bits, sizes are multiples of 256.
            int size = SimulationParameters.random.uniform(2, 0) * (int)
                    Math.pow(2.0, MemoryManager.getPageAddressBits());
            // Strict swap naming holds only for this one call and is turned off again right after
            // it.
            FileSys.strictSwapNames = true;
            FileSys.createFile(path, size);
            FileSys.strictSwapNames = false;
        }
        // The monitor is released on every path, whether or not a file was created.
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
