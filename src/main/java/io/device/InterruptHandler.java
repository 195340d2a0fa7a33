package io.device;

import osp.tasks.DiskRequest;
import osp.filesys.OpenFile;
import osp.kernel.DiskInterruptHandler;
import osp.memory.Frame;
import osp.memory.Page;
import io.request.Iorb;
import osp.utilities.Log;

public class InterruptHandler extends DiskInterruptHandler
{

    /**
     * Handles the interrupt raised when a disk I/O operation finishes.
     * <p>
     * The dispatcher provides the IORB that was being processed and the
     * current task. The page and the open file are released, the frame is
     * updated and the next queued IORB of the device is started.
     */

    public void handleInterrupt2()
    {
        Log.debug(this, "Entering do_handleInterrupt()");
        DeviceIorb currIorb = (DeviceIorb) osp.interrupts.Dispatcher.getInterruptIorb();
        Iorb thread = osp.interrupts.Dispatcher.getInterruptThread();
        DiskRequest task = thread.getTask();
        Page pageBeingRead = currIorb.getPage();
        Frame frameBeingRead = pageBeingRead.getFrame();

        Log.debug(this, "Disk I/O for " + currIorb + " completes");


        //Perform file close stuff
        OpenFile file = currIorb.getFile();
        // Mirrors the increment in enqueueIorb; the pending close runs once the count reaches
        // zero.
        file.decrementIorbCount();
        if (file.getIorbCount() == 0 &&
            file.closePending)
        {
            Log.debug(this, "Re-issuing pending close() for " + file);
            file.close2();
        }

        // The page is unlocked before the killed-task checks, so it is released even when the
        // handler returns early.
        pageBeingRead.unlock2();

        // Sanity check; status 22 means the thread was killed
        if (thread.getStatus() != 22 && frameBeingRead == null)
        {
            Log.error(this, "In disk interrupt handler on "
                + currIorb + ": "
                + pageBeingRead + " has null frame, but "
                + thread + " is alive -- something wrong");
            // Returning here leaves the IORB uncompleted and the device's next request unstarted.
            return;
        }

        // Successful completion means that the frame is now valid
        if (thread.getStatus() != 22 && currIorb.getDeviceId() != 0)
        {
            // Device 0 never marks the frame valid; it only clears the dirty flag below.
            frameBeingRead.setReferenced(true);
        }

        // Task status 1 means the task was killed
        if (currIorb.getDeviceId() != 0 &&
            currIorb.getOperation() == 34 &&
            task.getStatus() != 1)
        {
            frameBeingRead.setDirty(true);
        }

        // On device 0 a finished transfer leaves the frame clean, unless its task was killed.
        if (currIorb.getDeviceId() == 0)
        {
            if (thread.getTask().getStatus() != 1)
            {
                frameBeingRead.setDirty(false);
            }
        }

        // Unreserve the frame held for a killed task
        if (task.getStatus() == 1)
        {
            // The frame may be null for a killed task; the resulting NullPointerException is
            // absorbed.
            try
            {
                if (frameBeingRead.getReservedBy() == task)
                {
                    frameBeingRead.unreserve(task);
                }
                Log.debug(this, "Unreserving " + frameBeingRead + " of killed " + task);
            }
            catch (NullPointerException e)
            {
                // frame is gone; nothing to unreserve
            }
        }

        // Mark the IORB as completed
        currIorb.complete();
        // Try to start another request from the IORB queue
        DeviceIorb nextIorb = DeviceQueue.getDevice(currIorb.getDeviceId()).dequeueIORB();
        // The next IORB is taken before the device is marked idle, then started on the same
        // device.
        DeviceQueue.getDevice(currIorb.getDeviceId()).setBusy(false);

        // If the queue is not empty, need to start the next IORB
        if (nextIorb != null)
        {
            DeviceQueue.getDevice(currIorb.getDeviceId()).startIO(nextIorb);
        }

        Iorb.runDispatcher();

        Log.debug(this, "Leaving do_handleInterrupt()");
    }
}
