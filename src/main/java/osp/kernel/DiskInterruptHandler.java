/*
 * Finishes a disk I/O request when its interrupt arrives: it takes the IORB and its thread from
 * the dispatcher, marks the IORB finished and updates the kernel's own dirty flag for the frame.
 * It then enables dispatching and calls handleInterrupt2(), the handler whose work is being
 * checked. After that call it compares the kernel's bookkeeping (dirty flag, IORB count, waiting
 * threads, reference flag, pending close, loaded flag) with the module's state and logs each
 * mismatch. The kernel-side values must be set before handleInterrupt2() runs, because the checks
 * after it depend on them.
 */
package osp.kernel;

import io.device.DeviceIorb;
import io.device.DeviceQueue;
import osp.filesys.OpenFile;
import osp.memory.Frame;
import osp.memory.Page;
import io.request.Iorb;

public class DiskInterruptHandler extends osp.utilities.SimulationObject implements osp.interrupts.InterruptHandler
{
    public void handleInterrupt()
    {
        // Get the IORB that has invoked the disk interrupt and the corresponding thread
        DeviceIorb iorb = (DeviceIorb) osp.interrupts.Dispatcher.getInterruptIorb();
        // A missing IORB is logged and the handler returns before any state is touched or the
        // handler under test is called.
        if (iorb == null)
        {
            osp.utilities.Log.error(this, "Disk interrupt occurs, but the IORB field is null");
            return;
        }

        Iorb thread = osp.interrupts.Dispatcher.getInterruptThread();
        Page page = iorb.getPage();
        OpenFile file = iorb.getFile();
        // Read before handleInterrupt2() runs, because that call may perform the deferred close;
        // the check near the end needs the value as it was at interrupt time.
        boolean closePendingAtInterrupt = file.closePending;

        // The I/O of this IORB is over
        iorb.finished = true;

        osp.utilities.Log.check(page != null, this, "Null page in " + iorb);
        // setIorb(null) accepts this only because finished was set just above.
        if (iorb.getDeviceId() == 0)
            ((PageTableEntry) page).setIorb(null);

        // A null frame is tolerated only when the thread has status 22, which the code later logs
        // as "killed during I/O". In any other case the handler logs an error and returns without
        // calling handleInterrupt2() or adjusting any counts.
        Frame frame = page.getFrame();
        if (frame == null && thread.getStatus() != 22)
        {
            osp.utilities.Log.error(this, page + " has null frame assigned to it:\n\t  "
                    + "Possible causes:\n\t\t"
                    + "- A victim page's frame has been nullified before " + "the end of the I/O\n\t\t"
                    + "  (possibly when the page's task was killed - an "
                    + "incorrect action in this context)\n\t\t"
                    + "- A page being swapped-in wasn't assigned to a "
                    + "frame before the start of I/O\n\t\t"
                    + "  (didn't lock the page or lock() failed)");

            return;
        }

        osp.utilities.Log.debug(this, "Disk interrupt for " + iorb);

        // A write (33) on device 0 is a swap-out
        boolean driverSwapOut = iorb.getDeviceId() == 0
            && iorb.getOperation() == 33;

        // Dispatching is enabled before the handler runs so that it may switch to a new thread.
        ThreadCB.setDispatchEnabled(this, "Before do_handleInterrupt()", true,
                "should allow to dispatch a new thread after disk interrupt");

        // This is only a warning, raised when a swap-out wrote a frame the kernel tracks as clean,
        // unless the page's task sets allowCleanSwapOut.
        if (driverSwapOut && frame != null
                && !((FrameTableEntry) frame).isOspDirty()
                        && !page.getTask().allowCleanSwapOut)
            osp.utilities.Log.warn(this, "Unnecessarily swapped out " + page + " out of a clean " + frame);

        // I/O on device 0 leaves the frame clean
        if (iorb.getDeviceId() == 0 && frame != null
                && thread.getTask().getStatus() != 1)
        {
            ((FrameTableEntry) frame).setOspDirty(false);

            // This kernel-side flag is what the swap-out check after handleInterrupt2() compares
            // with frame.isDirty().
            osp.utilities.Log.debug(this, frame + ": IFL thinks it is now clean");
        }

        // A read (34) from another device leaves the frame dirty
        if (iorb.getDeviceId() != 0 && frame != null
                && iorb.getOperation() == 34
                && thread.getTask().getStatus() != 1)
        {
            ((FrameTableEntry) frame).setOspDirty(true);

            osp.utilities.Log.debug(this, frame + ": IFL thinks it is now dirty");
        }

        ((io.device.InterruptHandler) this).handleInterrupt2();

        // A device must not stay idle while its IORB queue is not empty
        Device device = DeviceQueue.getDevice(iorb.getDeviceId());
        // Runs after the handler, so a device left idle while its queue still holds IORBs means
        // the next request was not started.
        if (!device.iorbQueue.isEmpty() && !device.isBusy())
        {
            osp.utilities.Log.warn(this,
                    "After do_handleInterrupt(" + iorb + "): Device " + iorb.getDeviceId()
                    + " is idle, but its IORB queue isn't empty");

            // Dumps the queue contents to help diagnose the idle device.
            device.logQueue();
        }

        // This check applies only to swap-outs, where the kernel expects a clean frame. For
        // example, a kernel "clean" against a module "dirty" is reported as a discrepancy.
        if (frame != null && driverSwapOut
                && ((FrameTableEntry) frame).isOspDirty() != frame.isDirty())
            osp.utilities.Log.error(this,
                    "After do_handleInterrupt(" + iorb + "): Discrepancy in "
                    + "the status of " + frame
                    + " after swapout:\n\t  OSP says `"
                    + (((FrameTableEntry) frame).isOspDirty() ? "dirty" : "clean")
                    + "'; student module says `" + (frame.isDirty() ? "dirty" : "clean") + "'");

        /**
           If a thread is still waiting on this IORB, the threads were not notified
           */
        if (iorb.getWaitingThreadCount() > 0)
            osp.utilities.Log.error(this, "After disk interrupt on " + iorb + " the IORB's queue of waiting threads "
                    + "is not empty:\n\t"
                    + iorb.describeWaitingThreads() + "\n\t  Forgot to notify threads?");

        // When the creating thread was killed during I/O, a resume event is posted only if the
        // thread still has a real thread behind it.
        if (thread.getStatus() == 22)
        {
            osp.utilities.Log.debug(this, thread + " that created " + iorb + " was killed during I/O");

            if (((ThreadCB) thread).getRealThread() != null)
                ResumeThreadEvent.postResume(thread);
        }

        // ospIorbCount is the kernel's count of outstanding IORBs for the file, decremented once
        // per interrupt. It must equal getIorbCount().
        file.ospIorbCount--;
        // The open-reference count drops together with the kernel IORB count, once per finished
        // IORB.
        file.openRefs--;

        osp.utilities.Log.debug(this,
                "After handling disk interrupt for " + iorb + ":\n\t  Decrementing IORB count for " + file
                + " iorbCount = " + file.getIorbCount() + ", the OSP value = " + file.ospIorbCount);

        // For example, with 3 outstanding IORBs the kernel value becomes 2 here, so getIorbCount()
        // must also report 2 after the handler has run.
        if (file.ospIorbCount != file.getIorbCount())
            osp.utilities.Log.error(this,
                    "After do_handleInterrupt() on completion of\n\t"
                        + iorb + "\n\t  Discrepancy in IORB counts for "
                        + file + "\n\t  " + "The student module reports: "
                        + file.getIorbCount() + "; the OSP value: "
                        + file.ospIorbCount
                        + "\n\t  Likely causes: failed to decrement the counter or previously incremented\n\t"
                        + "it in do_enqueueIORB() on an IORB associated with a dead thread");

        // A read on a device other than 0 for a task without status 1 must leave the frame marked
        // dirty.
        if (iorb.getDeviceId() != 0
                && thread.getTask().getStatus() != 1
                && iorb.getOperation() == 34
                && !frame.isDirty())
            osp.utilities.Log.error(this, "After disk interrupt on " + iorb
                    + ":\n\t  Failed to set dirty flag on " + frame);

        // For any device other than 0, when the thread was not killed, the handler must have set
        // the frame's reference flag.
        if (thread.getStatus() != 22
                && !frame.isReferenced()
                && iorb.getDeviceId() != 0)
            osp.utilities.Log.error(this, "After disk interrupt on " + iorb
                    + ":\n\t  Failed to set the reference flag for " + frame);

        // When the file's last IORB finishes and closePending was set at interrupt time, the
        // deferred close must already have happened.
        if (file.ospIorbCount == 0 && closePendingAtInterrupt && !((osp.kernel.OpenFile)file).closed)
            osp.utilities.Log.error(this, "After the disk interrupt for " + iorb + ":\n\t  "
                    + "Failed to re-issue pending close() for " + file);

        // A completed swap-in marks the page as loaded
        if (thread.getStatus() != 22
                && iorb.getOperation() == 34
                && iorb.getDeviceId() == 0)
            ((PageTableEntry) page).setLoaded(true);

        // The per-device read and write counters below are updated after every check, including
        // those that logged errors.
        osp.utilities.Log.debug(this, "Leaving handleInterrupt()");

        // Operation 34 is counted as a read; every other operation is counted as a write on the
        // same device.
        if (iorb.getOperation() == 34)
            ++((Device) DeviceQueue.getDevice(iorb.getDeviceId())).readCount;
        else
            ++((Device) DeviceQueue.getDevice(iorb.getDeviceId())).writeCount;
    }
}
