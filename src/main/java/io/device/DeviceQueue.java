package io.device;

import java.util.Enumeration;

import osp.filesys.OpenFile;
import osp.hardware.DeviceConfig;
import osp.kernel.Device;
import osp.memory.MemoryManager;
import osp.memory.Page;
import io.request.Iorb;
import osp.utilities.DebugFlags;
import osp.utilities.Log;
import osp.utilities.WaitQueue;

/**
 * Per-device IORB queue. An idle device starts a request at once, and a busy one holds it in
 * enqueuedIorbs until dequeueIorb hands it out.
 */
public class DeviceQueue extends Device
{
    /* Setting it to 'true' makes dumpQueue() print the IORB queue. */
    public static boolean traceEnabled = false;
    
    public DeviceQueue(int deviceID, int blockCount)
    {
        // Initialize essential variables
        super(deviceID, blockCount);
        enqueuedIorbs = new WaitQueue();
    }
    
    public static void resetAll()
    {
    }

    /* ============================== Methods ============================== */
    
    /**
     * This method starts an IORB on an idle device or enqueues it at the
     * tail of the IORB queue.
     *
     * @param iorb IORB to enqueue
     * @return Status of the request.
     */
    
    public int enqueueIorb(DeviceIorb iorb)
    {
        Log.debug(this, "Entering do_enqueueIORB for " + iorb + "\n\tLocking "
            + iorb.getPage());

        Log.check(iorb != null, this, "Null IORB passed to do_enqueueIORB()");

        // Get the associated thread
        Iorb thread = iorb.getThread();
        
        // Lock the page; give up if that does not succeed
        if (iorb.getPage().lock2(iorb) != 100)
        {
            return 101;
        }
        // Status 22 means the thread was killed
        if (thread.getStatus() != 22)
        {
            // The count is raised only after the page lock succeeded and only for a live thread.
            // Completion and purging each lower it once, so a pending close waits until it is back
            // at zero.
            iorb.getFile().incrementIorbCount();
        }

        // Derive the result from the block number and the device geometry
        int blocksPerTrack = ((DeviceConfig)this).getBytesPerSector() * ((DeviceConfig)this).getSectorsPerTrack()
            / (int) Math.pow(2, MemoryManager.getAddressSpaceBits() -
            MemoryManager.getPageAddressBits());

        // Example: 512-byte sectors, 32 per track and an exponent of 12 give blocksPerTrack = 16384
        // / 4096 = 4. With 2 platters, block 37 yields 37 / 8 = 4. If a track holds fewer bytes
        // than the power of two, blocksPerTrack is 0 and this division throws.
        iorb.setResult((iorb.getDiskBlock()) / (((DeviceConfig)this).getNumberOfPlatters() * blocksPerTrack));

        // If the physical disk is not busy
        if (!isBusy())
        {
            // With idleStartFault enabled, an idle device is left unstarted and 101 is returned.
            if (DebugFlags.idleStartFault.isEnabled())
            {
                DebugFlags.idleStartFault.report(
                    "Device idle -- should be started, but won't");
                return 101;
            }
            else
            {
                // If the thread hasn't been killed
                if (thread.getStatus() != 22)
                {
                    // Start the IORB on this device
                    Log.debug(this, "Device " + iorb.getDeviceId() + " is idle -- starting " + iorb);
                    // A killed thread's IORB is neither started nor queued on either path, and gets
                    // 101.
                    startIO(iorb);
                    return 100;
                }
                else
                {
                    Log.debug(this, thread + " was killed; discarding " + iorb);
                    return 101;
                }
            }
        }

        // Since the current device is busy, add the IORB to its queue.
        Log.debug(this, "Device " + iorb.getDeviceId() +
            " is busy -- enqueuing " + iorb);
        // Queued IORBs wait here until the interrupt handler dequeues and starts them.
        if (thread.getStatus() != 22)
        {
            enqueuedIorbs.add(iorb);
        }
        if (thread.getStatus() != 22)
        {
            return 100;
        }
        else
        {
            return 101;
        }
    }


    /**
     * This method dequeues an IORB when the disk has finished with its
     * prior request and no longer has a current IORB.
     *
     * @return IORB dequeued or null if the queue was empty
     */
    public DeviceIorb dequeueIorb()
    {
        // An empty queue yields null, so callers must test for null before starting I/O. The fault
        // flags below return a placeholder or leave the head queued; only the final branch removes
        // and returns the real head.
        if (enqueuedIorbs.isEmpty())
        {
            if (DebugFlags.emptyDequeueFault.isEnabled())
            {
                DebugFlags.emptyDequeueFault.report(
                    "Returning a bogus IORB when queue is empty");
                return new DeviceIorb(null, null, 0, 0, 0,
                    null);
            }
            else
            {
                Log.debug(this, this + " has no pending IORBs to dequeue");

                // Return null since no disk requests have been queued
                return null;
            }
        }
        else if (DebugFlags.peekDequeueFault.isEnabled())
        {
            DebugFlags.peekDequeueFault.report(
                "Returning IORB queue head, but not dequeuing it");
            return (DeviceIorb) enqueuedIorbs.first();
        }
        else if (DebugFlags.bogusDequeueFault.isEnabled())
        {
            DebugFlags.bogusDequeueFault.report(
                "Returning bogus IORB");
            // Remove one element
            enqueuedIorbs.poll();

            // Return a bogus IORB
            return new DeviceIorb(null, null, 0, 0, 0,
                null);
        }
        else
        {
            Log.debug(this, "Dequeuing " + enqueuedIorbs.
                first());
            // Remove and return the head of the IORB queue.
            return (DeviceIorb) enqueuedIorbs.poll();
        }
    }

    /**
     * Use this method to clean up IORBs on queues for terminated threads.
     *
     * @param thread thread whose IORBs are removed from the queue
     */
    public void purgeIorbs(Iorb thread)
    {
        Log.debug(this, "Purging IORBs for " + thread + " on " + this);

        if (enqueuedIorbs.isEmpty())
        {
            Log.debug(this, "The IORB queue on " + this + " is empty");
        }
        else
        {
            // Every IORB of the given thread is purged, not just the first. Each removal unlocks its
            // page and lowers its file's count, undoing what enqueueIorb did.
            Enumeration waiters = enqueuedIorbs.enumerate(
                enqueuedIorbs.first());

            // Look for any IORBs of the given thread.
            boolean foundAndRemovedIt = false;

            while (waiters.hasMoreElements())
            {
                DeviceIorb iorb = (DeviceIorb) waiters.nextElement();
                boolean deleteThis = (iorb.getThread() == thread);
                // An IORB is expected to have at most one waiter; more only logs a warning.
                if (iorb.getWaitingThreads().size() > 1)
                {
                    Log.warn(this, "Something wrong: the waiting queue to " +
                        iorb + " has more than one IORB");
                }
                boolean foolMe = false;
                // Fault injection: treat an IORB of another thread as one to purge
                if (DebugFlags.purgeExtraFault.isEnabled() && !deleteThis)
                {
                    foolMe = true;
                    deleteThis = true;
                }
                if (deleteThis)
                {
                    if (foolMe)
                    {
                        DebugFlags.purgeExtraFault.report(
                            "Shouldn't remove IORB, but does anyway");
                    }

                    // Found it
                    foundAndRemovedIt = true;
                    iorb.getThread().getTask();

                    Page pageBeingRead = iorb.getPage();
                    OpenFile file = iorb.getFile();

                    pageBeingRead.unlock2();

                    Log.debug(this, "Purging " + iorb);
                    file.decrementIorbCount();
                    if (DebugFlags.purgeKeepFault.isEnabled())
                    {
                        DebugFlags.purgeKeepFault.report(
                            "Should remove IORB from queue, but doesn't");
                    }
                    else
                    {
                        //Want this off the queue.
                        enqueuedIorbs.remove(iorb);
                    }

                    // file Close() stuff
                    if (file.closePending &&
                        file.getIorbCount() == 0)
                    {
                        // The pending close is re-run only once the file's last outstanding IORB
                        // is gone.
                        Log.debug(this, "Re-issuing pending close() for " + file);
                        file.close2();
                    }
                }
            }
            if (!foundAndRemovedIt)
            {
                // Finding no match is not treated as an error.
                Log.debug(this, "No pending IORBs found on " + this + " for " + thread);
            }
        }
    }

    private void dumpQueue()
    {
        // Printing happens only when traceEnabled is set.
        if (!traceEnabled)
        {
            return;
        }
        System.out.print(this + " Student IORB Queue: ");
        Enumeration waiters = enqueuedIorbs.enumerate(
            enqueuedIorbs.first());
        while (waiters != null && waiters.hasMoreElements())
        {
            DeviceIorb iorb = (DeviceIorb) waiters.nextElement();
            System.out.print(iorb.getId() + " ");
        }
        System.out.println();
    }

    public static void initStatics() { }

    public static void releaseStatics() { }
};
