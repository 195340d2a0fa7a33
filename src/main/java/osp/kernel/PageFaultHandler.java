/*
 * Checks a pagefault handled by osp.memory.PageFaultHandler.handlePageFault3 against an expected
 * outcome. handleInterrupt copies the faulting thread, reference type and page from Dispatcher
 * into fields and passes them to handlePageFault2. That method validates the page and thread,
 * registers the thread as the page's validating thread, records a pending reference and works out
 * the return code it expects. It then runs handlePageFault3 with inPagefault set and logs any
 * mismatch in return code, thread status, frame choice or reservation. On its success path it
 * marks the page loaded, snapshots each frame's page via recordLastPages, clears what this call
 * set up and returns 100.
 */
package osp.kernel;

import osp.interrupts.Dispatcher;
import osp.interrupts.InterruptHandler;
import osp.memory.Frame;
import osp.memory.Page;
import io.request.Iorb;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;

public class PageFaultHandler extends osp.utilities.SimulationObject implements InterruptHandler {
    /**
     * The null and -1 defaults double as the "not specified" markers that handleInterrupt checks
     * after reading the interrupt vector.
     */
    protected Iorb thread = null;
    protected int referenceType = -1;
    protected Page page = null;

    public final void handleInterrupt() {
        thread = Dispatcher.getInterruptThread();
        referenceType = Dispatcher.getInterruptReferenceType();
        page = Dispatcher.getInterruptPage();

        if (thread == null) {
            Log.error("osp.IFLModules.PageFaultHandler", "Thread to be interrupted not specified in the interrupt vector");
        }

        if (referenceType == -1) {
            Log.error("osp.IFLModules.PageFaultHandler", "ReferenceType parameter not specified in the interrupt vector");
        }

        if (page == null) {
            Log.error("osp.IFLModules.PageFaultHandler", "Page number parameter not specified in the interrupt vector");
        }

        // Called even when a parameter was missing, since the checks above only log; the return
        // code is discarded.
        handlePageFault2(thread, referenceType, page);
    }

    public static final int handlePageFault2(Iorb thread, int referenceType, Page page) {
        // Once the simulation is finished, embedded or interactive runs get 101 and any other run
        // exits the JVM.
        if (SimulationParameters.isFinished()) {
            if (SimulationParameters.embedded || SimulationParameters.interactive) {
                return 101;
            } else {
                System.exit(0);
            }
        }

        Log.debug("osp.IFLModules.PageFaultHandler", "Pagefault handler entered for: " + page + "," + referenceTypeName(referenceType) + "," + thread);

        // inPagefault is set only around the handlePageFault3 call below, so finding it already
        // true means this thread re-entered the handler.
        if (thread.inPagefault) {
            Log.error("osp.IFLModules.PageFaultHandler", thread + " is already inside the pagefault handler: " + "Nested pagefaults don't make sense");
        }

        int ret;
        int referenceAdded = 0;
        // Taken before the handler runs, so the frame-choice warning below can tell whether free
        // frames existed before this fault.
        int freeCount = MemoryManager.getFreeUnreservedCount();

        if (!page.pagefaultNeeded) {
            Log.error("osp.IFLModules.PageFaultHandler", "Pagefault happened for " + page + "," + referenceTypeName(referenceType) + "," + thread + "\n\t  but wasn't expected");
            return 101;
        }

        // Per the message, a page expecting a fault from lock() accepts only reference type 23.
        if (page.pagefaultExpected && referenceType != 23) {
            Log.error("osp.IFLModules.PageFaultHandler", "After lock(" + page + "): When locking, memory reference type" + " must be MemoryLock");
            return 101;
        }

        // If another thread whose status is not 22 is already validating the page, this is logged
        // as a duplicate fault and this thread is not registered; otherwise this thread becomes
        // the validating thread.
        if (((PageTableEntry) page).getEffectiveThread() != null && ((PageTableEntry) page).getEffectiveThread().getStatus() != 22) {
            Log.error("osp.IFLModules.PageFaultHandler", "Duplicate pagefault: " + page + "\n\t  has already been pagefaulted by " + thread + ", and is being swapped in");
        } else {
            ((PageTableEntry) page).setValidatingThreadInternal(thread);
        }

        // referenceAdded records that this call created thread.pendingReference, so only this call
        // clears it later. A reference that already existed is left alone.
        if (thread.pendingReference == null) {
            referenceAdded = 1;
            thread.pendingReference = new MmuReference(page, referenceType, thread);
        }

        if (page.pagefaultHappened) {
            Log.error("osp.IFLModules.PageFaultHandler", "The previous call to lock() for " + page + " did not finish: the thread was probably killed");
        }

        int expectedReturn = 100;
        String error = null;

        // The expected return starts at 100 and becomes 102 when all frames are locked or
        // reserved. Below, it is overridden by 101 for a dead thread and then by 103 when another
        // live thread is validating the page, so the last rule that applies wins.
        if (MemoryManager.allFramesLockedOrReserved()) {
            expectedReturn = 102;
            error = "insufficient OSP memory to satisfy the pagefault";
        }

        if (thread.getTask() != page.getTask()) {
            Log.error("osp.IFLModules.PageFaultHandler", "Request to handle pagefault for " + page + " and " + thread + ", which belong to different tasks");
            return 101;
        }

        // Mark the thread as being inside the pagefault handler while the student's code runs
        thread.inPagefault = true;

        // Run student's code:
        ret = osp.memory.PageFaultHandler.handlePageFault3(thread, referenceType, page);

        thread.inPagefault = false;

        MemoryManager.checkFrameConsistency();

        // A successful pagefault must leave the thread resumed
        if (ret == 100 && thread.getStatus() != 20 && thread.getStatus() != 30 && thread.getStatus() != 22) {
            Log.error("osp.IFLModules.PageFaultHandler", thread + " hasn't been resumed after pagefault\n\t  " + "Possible reason:\n\t\t " + "- Swap in wasn't done or didn't finish for " + page + "\n\t  - Forgot to signal the appropriate " + "SystemEvent object after pagefault");
            return 101;
        }

        Log.debug("osp.IFLModules.PageFaultHandler", "Student's page fault code returns" + " for " + page + ", " + thread + " with return code " + returnCodeName(ret));

        page.pagefaultHappened = true;

        // pendingReference is non-null here, because the block above creates one when it is
        // absent.
        thread.pendingReference.faultHappened = true;

        // Status 22 is what this code treats as a dead thread. It must get 101, and a reference this
        // call created is dropped.
        if (thread.getStatus() == 22) {
            Log.debug("osp.IFLModules.PageFaultHandler", thread + " is dead -- do_handlePageFault " + "should return FAILURE");

            if (referenceAdded != 0) {
                thread.pendingReference = null;
            }

            expectedReturn = 101;
            error = "thread that faulted on " + page + " has died";
        }

        // Make sure that a page is being swaped in exactly once for each page fault
        if (((PageTableEntry) page).getEffectiveThread() != thread && ((PageTableEntry) page).getEffectiveThread() != null && ((PageTableEntry) page).getEffectiveThread().getStatus() != 22) {
            expectedReturn = 103;
            error = page + " is being swaped in for another thread: " + ((PageTableEntry) page).getEffectiveThread();
        }

        // A mismatch is only logged; the path taken below depends on ret, not on expectedReturn.
        if (ret != expectedReturn) {
            Log.error("osp.IFLModules.PageFaultHandler", "The pagefault handler " + "do_handlePageFault()" + " returned " + returnCodeName(ret) + " when " + returnCodeName(expectedReturn) + " was expected " + (error != null ? " because " + error : ""));
        }

        ((PageTableEntry) page).checkValidity(((PageTableEntry) page).getCurrentValidatingThread() == null, "After pagefault");

        // The engine lock is acquired here, and no path of this method releases it.
        SimulationParameters.eventQueue.engineLock.acquire();

        // Any ret other than 102 or 101, including 103, takes this path and returns 100; the frame
        // checks run only when both ret and the expected code are 100.
        if (ret != 102 && ret != 101) {
            if (ret == 100 && expectedReturn == 100) {
                Log.debug("osp.IFLModules.PageFaultHandler", "Making the IFL copy of " + page + " valid");

                ((PageTableEntry) page).setLoaded(true);

                // Tasks whose getStatus() is 1 are exempt from the validity check.
                if (!page.isValid() && page.getTask().getStatus() != 1) {
                    Log.error("osp.IFLModules.PageFaultHandler", page + " should have become valid after pagefault" + " (for " + thread + ")");
                }

                Frame frame = page.getFrame();

                // The frame must be the same object the machine frame table holds at its number,
                // not a separate object with that number.
                if (frame != null && osp.memory.MemoryManager.getFrame(frame.getFrameNumber()) != frame) {
                    Log.error("osp.IFLModules.PageFaultHandler", "After do_handlePageFault(): The object " + frame + " assigned to " + page + " is not a frame from the machine frame table" + "\n\t  If you created a new frame object " + "during pagefault --- then it makes no sense");
                }

                // lastPage holds the page the frame had at the previous successful fault. Example:
                // if frame 3 held page A, free frames existed before this fault, and frame 3 now
                // holds page B, this warning reports that a frame that was not free was chosen.
                if (frame != null && frame.lastPage != page && frame.lastPage != null && freeCount > 0) {
                    Log.warn("osp.IFLModules.PageFaultHandler", frame + " selected to satisfy pagefault on " + page + " wasn't free,\n\t" + "(it was holding " + frame.lastPage + ")\n\t  but free frames were available " + "before the pagefault");
                }

                // Snapshots every frame's page now, so the check above compares against this state
                // on the next fault.
                recordLastPages();

                // Problem if a reserver hasn't unreserved upon successful return
                if (frame != null && frame.getReservedBy() != null && frame.reservingThread == thread) {
                    Log.error("osp.IFLModules.PageFaultHandler", frame + " wasn't unreserved by " + thread + " after a pagefault on " + page);
                    return 101;
                }
            }

            // Clears the validating thread only when it is this thread, so another thread's
            // registration is left in place.
            if (((PageTableEntry) page).getEffectiveThread() == thread) {
                ((PageTableEntry) page).setValidatingThreadInternal(null);
            }

            if (referenceAdded != 0) {
                thread.pendingReference = null;
            }
            Log.debug("osp.IFLModules.PageFaultHandler", "Leaving handlePageFault(" + thread + "," + referenceTypeName(referenceType) + "," + page + ")");
            return 100;
        }

        // On 101 or 102 the page must not have become valid; ret is returned unchanged.
        if (page.isValid()) {
            Log.error("osp.IFLModules.PageFaultHandler", page + " remained valid, " + "although pagefault handling failed");
        }
        return ret;
    }

    /**
     * Walks frames 0 to getFrameCount()-1 and copies each frame's current page into its lastPage.
     */
    private static void recordLastPages() {
        for (int i = 0; i < osp.memory.MemoryManager.getFrameCount(); i++) {
            osp.memory.MemoryManager.getFrame(i).lastPage = osp.memory.MemoryManager.getFrame(i).getPage();
        }
    }
}
