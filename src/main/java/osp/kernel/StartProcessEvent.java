package osp.kernel;

import osp.memory.MemoryManager;
import io.request.Iorb;
import osp.utilities.SimulationParameters;

/**
 * Starts a refer thread for the running thread when it has none and a frame
 * that is neither reserved nor counted as reserved is available. Otherwise
 * the event is skipped.
 */
class StartProcessEvent extends SimulationParameters implements
        osp.events.EventHandler {
    public void fire() {
        Iorb thread = null;
        // Any exception here, such as no active context, releases the monitor and skips the event.
        try {
            thread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
        }
        catch (Exception ex) {
            // skip if no running thread.
            eventQueue.engineLock.release();
            return;
        }
        // Only a thread without a refer thread gets one, and only while the frame table is neither
        // blocked nor paused.
        if (thread != null &&
                (((ThreadCB) thread).getRealThread() == null) && !osp.kernel.MemoryManager.allFramesLocked() && !osp.kernel.MemoryManager.allFramesReserved()) {
            // The search stops at the first frame that is unreserved and has a zero ospLockCount.
            // j equals the frame count if no frame qualifies.
            int j = 0;
            // look for an unreserved frame
            while (!(
                    j >= osp.kernel.MemoryManager.getFrameCount() ||
                            !osp.kernel.MemoryManager.getFrame(j).isReserved() && osp.kernel.MemoryManager.getFrame(j).ospLockCount == 0
            ))
                j++;
            // no free frames available
            if (j >= osp.kernel.MemoryManager.getFrameCount()) {
                eventQueue.engineLock.release();
                return;
            }
            // choose the address the thread refers to
            int address = osp.kernel.MemoryManager.useLocalAccessPattern ?
                    osp.kernel.MemoryManager.nextLocalAddress(thread) :
                    SimulationParameters.random.uniform(osp.kernel.MemoryManager.addressSpace, 0);
            // The refer thread is bound to the thread before it starts, so a later event finds it
            // and skips this thread.
            ReferThread refThread =
                    new ReferThread(address, 22, thread);
            ((ThreadCB) thread).setRealThread(refThread);
            // This is the only path that does not release the monitor here.
            refThread.start();
        }
        else
            eventQueue.engineLock.release();
    }

    /**
     * Returns 0.
     */
    public double estimateCost(osp.events.SchedulableEvent schedulableEvent,
                               long now,
                               String cause) {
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
