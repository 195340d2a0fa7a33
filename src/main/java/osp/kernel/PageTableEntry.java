package osp.kernel;

import io.device.DeviceIorb;
import osp.memory.Frame;
import osp.memory.Page;
import osp.tasks.DiskRequest;
import io.request.Iorb;

/**
 * Page-table entry that also holds the kernel's own bookkeeping used to cross-check the paging
 * code: pagefault flags, validating thread, associated IORB, loaded state and resident frame.
 */
public class PageTableEntry extends Event
{
    /**
    Creates the entry for the given page number of a page table.
    @param pageTable is the page table that contains this page
    table entry
    @param pageNumber is this pageTable entry's page number
    */
    public PageTableEntry(PageTable pageTable, int pageNumber)
    {
        // Consistency checks
        if (pageTable == null)
            osp.utilities.Log.error(this, "In PageTableEntry() constructor: Null page table "
                    + "passed as a parameter");
        if (pageTable.pages == null)
            osp.utilities.Log.error(this, "In PageTableEntry() constructor: Uninitialized page "
                    + "table passed as a parameter\n\t\t  " + "(PageTable.pages == null)");

        // pageNumber must be inside pages' bounds. A slot may be filled only once, so an existing
        // entry is reported rather than silently replaced.
        if (pageTable.pages[pageNumber] != null)
            osp.utilities.Log.error(this, "Attempt to override " + pageTable.pages[pageNumber] + " of "
                    + pageTable);

        // osp-specific flags
        pagefaultNeeded = false;

        pagefaultExpected = false;

        pagefaultHappened = false;

        // Initialization
        this.pageNumber = pageNumber;
        // A new entry has no frame, is invalid and has no IORB. loaded is also false, so
        // setValid2(true) must wait for setFrame() and for the page to be marked loaded.
        frame = null;
        valid = false;

        iorb = null;

        this.pageTable = pageTable;
    }

    private FrameTableEntry frame = null;

    /**
     * Mirrors frame on every setFrame() and is cleared when the page is marked unloaded; it is
     * kept only for consistency checks.
     */
    private FrameTableEntry residentFrame = null;

    private int pageNumber = -1;

    private boolean valid = false;

    /**
     * Set true by the disk interrupt handler when a swap-in completes. Cleared by setValid2(false)
     * when the frame is clean.
     */
    private boolean loaded = false;

    // osp-specific flags
    protected boolean pagefaultNeeded = false;

    /**
     * Set by lock2() when the page is invalid and no live thread is swapping it in. After lock3()
     * it is compared with pagefaultHappened.
     */
    protected boolean pagefaultExpected = false;

    protected boolean pagefaultHappened = false;

    protected boolean swappedIn = false;

    protected boolean swappedOut = false;

    /**
       The thread that is swapping this page in, if any.
    */
    private Iorb validatingThread = null;

    /**
     * Lets getEffectiveThread() and getCurrentValidatingThread() fall back to the previous thread
     * once validatingThread is cleared.
     */
    private Iorb lastValidatingThread = null; // Previous validating thread

    private DeviceIorb iorb       = null;

    private PageTable pageTable   = null;

    /**
    Sets the frame of this page. This method does not
    set the valid flag; that is done by setValid2().
    @param frame is the frame that
    is to be associated with this page
    */
    public final void setFrame(Frame frame)
    {
        // In interactive or embedded mode, return without touching the frame; otherwise the JVM
        // exits here.
        if (osp.utilities.SimulationParameters.isFinished())
        {
            if (osp.utilities.SimulationParameters.interactive || osp.utilities.SimulationParameters.embedded)
                return;
            else
                System.exit(0);
        }

        osp.utilities.Log.debug(this, "Setting frame of " + this + " to " + frame);

        // a loaded page of a live task must not get another frame
        if (isLoaded() && getTask().getStatus() != 1)
            osp.utilities.Log.error(this, "Attempt to reset frame of a valid " + this + " to " + frame);

        // A valid page cannot move straight to another frame. It must be invalidated and its frame
        // set to null first.
        if (getFrame() != null &&
                frame != null && isValid())
            osp.utilities.Log.error(this, "Attempt to put " + this + " in " + frame
                    + " when it is already in " + getFrame() + "\n\t  You must have forgotten to "
                    + "set this page's frame to null the last time the page became invalid");

        // do not allow to allocate a dirty frame to this page
        if (frame != null && frame.isDirty())
            osp.utilities.Log.error(this, "Attempt to allocate dirty frame " + frame + " to page " + this);

        // impose restrictions only if we are removing a page from
        // a frame which is still locked
        if (frame == null && getFrame() != null
                && getTask().getStatus() != 1
                && getFrame().getLockCount() > 0)
            osp.utilities.Log.error(this, "Attempt to remove " + this + " from " + getFrame()
                    + " when the frame is still locked");

        // Stored only after all checks, so the checks above see the old frame through getFrame().
        this.frame = frame;

        // Only a non-null frame gets the back link; setting null leaves the old frame's page
        // untouched.
        if (frame != null)
            this.frame.setPage((Page) this);

        // For consistency checks
        setResidentFrame(frame);
    }

    final void setResidentFrame(FrameTableEntry residentFrame)
    {
        this.residentFrame = residentFrame;
    }

    /**
       Sets whether this page has been swapped in, i.e. assigned to
       a frame
       @param loaded defines if the page is to be marked as loaded or unloaded
    */
    final void setLoaded(boolean loaded)
    {
        this.loaded = loaded;

        // Unloading forgets the resident frame; loading keeps the one recorded by setFrame().
        if (!loaded)
            setResidentFrame(null);
    }

    /**
       Checks if the page has been swapped in. setValid2() uses it to
       check that the page is not made valid before it is swapped in.
       @return {@code true} if page is swapped in
    */
    public final boolean isLoaded()
    {
        return loaded;
    }

    /**
    @return the frame assigned to this page entry
    */
    public final Frame getFrame()
    {
        return (Frame) frame;
    }

    /**
    @return the task of this page
    */
    public final DiskRequest getTask()
    {
        return pageTable.getTask();
    }

    /**
    @return the page number of this page
    */
    public final int getPageNumber()
    {
        return pageNumber;
    }

    /**
     * Page 3 of a task named A gives "3:A"; with no task it gives "null:3".
     */
    public final String describeLocation()
    {
        if (getTask() == null)
            return "null:" + pageNumber;
        else
            return pageNumber + ":" + getTask().getId();
    }

    /**
    @return true if the page is valid, false otherwise.
    */
    public final boolean isValid()
    {
        return valid;
    }

    /**
    Makes this page valid or invalid, checking the page and its
    frame for consistency first.
    @param valid indicates if the page is valid
    */
    public final void setValid2(boolean valid)
    {
        FrameTableEntry f = getFrame();

        if (osp.utilities.SimulationParameters.isFinished())
        {
            if (osp.utilities.SimulationParameters.interactive || osp.utilities.SimulationParameters.embedded)
                return;
            else
                System.exit(0);
        }

        // Perform sanity checks with respect to the Page and its FrameTableEntry
        if (!valid && f != null && f.isDirty()
                && getTask().getStatus() != 1)
            osp.utilities.Log.error(this, "Attempt to invalidate " + this + " whose frame is marked dirty");

        if (valid)
            osp.utilities.Log.debug(this, this + " becomes valid");
        else
            osp.utilities.Log.debug(this, this + " becomes invalid");

        // Order rule: setFrame() before setValid2(true). When invalidating, setValid2(false) must
        // come before setFrame(null), except for a task with status 1.
        if (valid && f == null)
            osp.utilities.Log.error(this, "Setting page " + this + " valid before setting the page's frame");

        if (!valid && f == null && getTask().getStatus() != 1)
            osp.utilities.Log.error(this, "Invalidating " + this + " after this page's frame has been set"
                    + " to null" + "\n\t  A page's frame can be set to null only "
                    + "AFTER the page has been made invalid");

        if (valid && f.isFree())
            osp.utilities.Log.error(this, "Setting page " + this + " valid but its " + f + " is marked free");

        // The frame's reference flag must be cleared before a page of a task whose status is not 1
        // is made invalid.
        if (!valid && f != null && f.isReferenced() && getTask().getStatus() != 1)
            osp.utilities.Log.error(this, "Setting " + this + " invalid before the reference flag "
                    + "of the page's frame is cleared");

        // Having passed the checks, finally mark the page valid/invalid
        this.valid = valid;

        // The checks from here on run after the flag is stored, so the page keeps the new value
        // even when they report.
        if (valid && f.isOspDirty())
            osp.utilities.Log.error(this, this + " was swapped into a dirty " + f);

        // Valid requires isLoaded(), which becomes true only after the swap-in's disk interrupt. A
        // swap-in that has not completed yet trips this check.
        if (valid && !isLoaded())
            osp.utilities.Log.error(this, "Setting " + this + " valid in an inconsistent manner:\n\t  "
                    + "Perhaps setValid() is called before " + this
                    + " has been swapped in\n\t  " + "or used nonblocking read() to swap in " + this);

        // An invalidated page in a clean frame is no longer loaded
        if (!valid && getFrame() != null
                && !getFrame().isDirty())
        {
            // A page invalidated in a dirty frame stays loaded.
            setLoaded(false);
        }
    }

    /**
       checkValidity - reports a page that is invalid yet still has a frame
       @param assertFailing enables the report
       @param message is the message displayed upon assertion failure
       @return true if assertion is satisfied
    */
    boolean checkValidity(boolean assertFailing, String message)
    {
        // Reports only when assertFailing is set and an invalid page of a task whose status is not
        // 1 still has a frame. Every other case returns true.
        if (!isValid()
                && getFrame() != null && getTask().getStatus() != 1)
        {
            if (assertFailing)
            {
                osp.utilities.Log.error(this, message + ": " + this + " is marked invalid, yet "
                        + "claims to be residing in " + getFrame());
                return false;

            }
        }

        return true;
    }

    // Internal method. You normally shouldn't invoke it directly
    final void setValidatingThreadInternal(Iorb validatingThread)
    {
        // With a live (status not 22) thread already set, a new non-null thread must be the same
        // one, and it is remembered as the last thread.
        if (this.validatingThread != null && this.validatingThread.getStatus() != 22
                && validatingThread != null)
        {
            // A live validating thread is already set
            if (this.validatingThread != null
                    && this.validatingThread.getStatus() != 22
                    && validatingThread != null
                    && this.validatingThread != validatingThread)
                osp.utilities.Log.error(this, "Validating thread for " + this + " is "
                        + this.validatingThread + " while it should be " + validatingThread);

            this.lastValidatingThread = this.validatingThread;
        }
        else
        {
            if (validatingThread == null)
            {
                // Clearing needs a current or previous thread whose noRealThread flag can be
                // reset.
                osp.utilities.Log.check(this.validatingThread != null || this.lastValidatingThread != null, this,
                        "ValidatingThreadBug");

                if (this.validatingThread == null)
                    this.lastValidatingThread.noRealThread = false;
                else
                    this.validatingThread.noRealThread = false;
            }
            else
                validatingThread.noRealThread = true;

            osp.utilities.Log.debug(this, "Validating thread for " + this + " is now " + validatingThread);

            this.lastValidatingThread = validatingThread;

            // In this method validatingThread is only ever written to null.
            if (validatingThread == null)
                this.validatingThread = validatingThread;
        }
    }

    /**
    Sets the thread responsible for swapping in this page.
    @param validatingThread is the thread that swaps this page in
    */
    public final void setValidatingThread(Iorb validatingThread)
    {
        osp.utilities.Log.debug(this, "Setting validating thread for " + this + " to " + validatingThread);

        // A live validating thread can only be set again to itself. A dead (status 22) one, or a
        // null argument, is simply overwritten.
        if (this.validatingThread != null && this.validatingThread.getStatus() != 22
                && validatingThread != null)
        {
            // A live validating thread is already set
            if (validatingThread != this.validatingThread)
                osp.utilities.Log.error(this, "Setting validating thread for " + this + " to "
                        + validatingThread + " while it should be " + this.validatingThread);
        }
        else
            this.validatingThread = validatingThread;
    }

    /**
     * Returns the live validating thread, or lastValidatingThread when none is set or the set one
     * is dead.
     */
    final Iorb getEffectiveThread()
    {
        Iorb thread = getValidatingThread();

        if (thread == null)
            return lastValidatingThread;
        else if (thread.getStatus() == 22)
            return null;
        else
            return thread;
    }

    /**
     * Unlike getValidatingThread(), this ignores thread status and can return a dead thread.
     */
    final Iorb getCurrentValidatingThread()
    {
        if (validatingThread == null)
            return lastValidatingThread;
        else
            return validatingThread;
    }

    /**
    @return the validating thread of this page or null if there is none
    or if that thread has been killed
    */
    public final Iorb getValidatingThread()
    {
        if (validatingThread == null)
            return null;

        if (validatingThread.getStatus() != 22)
            return validatingThread;
        else
            return null;
    }

    /**
       Associates this page with an IORB.
       @param iorb is the IORB that does the I/O for this page, or null
       to remove the association
    */
    void setIorb(DeviceIorb iorb)
    {
        // Rules: a new IORB's task must not be dead. An IORB whose task is alive cannot be
        // replaced. The association may be cleared only after the IORB is marked finished or its
        // task is dead.
        if (iorb != null
                && iorb.getThread().getStatus() == 22)
            osp.utilities.Log.error(this, "Attempt to associate " + this + " with " + iorb
                    + " whose creator thread is dead");

        if (iorb != null && this.iorb != null
                && this.iorb.getThread().getStatus() != 22)
            osp.utilities.Log.error(this, "Attempt to set IORB for " + this
                    + " which is already associated with an IORB" + "\n\t Previous: " + this.iorb
                    + "\n\t New:      " + iorb);

        if (iorb == null && this.iorb != null
                && !this.iorb.finished
                && this.iorb.getThread().getStatus() != 22)
            osp.utilities.Log.error(this, "Attempt to nullify IORB for " + this + "\n\t  when " + this.iorb
                    + " hasn't finished and its creator " + this.iorb.getThread()
                    + " is alive ");

        osp.utilities.Log.debug(this, "Setting the IORB of " + this + " to " + iorb);

        this.iorb = iorb;
    }

    DeviceIorb getIorb()
    {
        return iorb;
    }

    /**
    Locks this page on behalf of the given IORB and checks the result
    of the page's own lock3().
    @param request is the IORB for which the page is locked
    @return 100 if the lock succeeded, 101 otherwise
    */
    public final int lock2(DeviceIorb request)
    {
        if (osp.utilities.SimulationParameters.isFinished())
        {
            if (osp.utilities.SimulationParameters.interactive || osp.utilities.SimulationParameters.embedded)
                return 101;
            else
                System.exit(0);
        }

        osp.utilities.Log.debug(this, "Entering lock(" + this + "," + request + ")");

        Iorb thread = request.getThread();

        // Locking is rejected once ioStarted is set.
        if (OpenFile.ioStarted)
        {
            osp.utilities.Log.error(this, "In lock(" + this + "," + request + "):\n\t"
                    + "  Trying to lock outside of do_enqueueIORB()?");

            return 101;
        }

        if (thread == null)
        {
            osp.utilities.Log.error(this, "Trying to lock " + this + " on behalf of a null thread");
            return 101;
        }

        if (getTask().getStatus() == 1)
        {
            osp.utilities.Log.error(this, "Attempt to lock " + this + " but the page's task is dead."
                    + "\n\t  Possible cause: attempt to use lock() "
                    + "in do_read() or do_write()\n\t  " + "without checking for the page's task status");

            return 101;
        }

        // No new pagefault is needed while a live thread is already swapping this page in.
        if (!valid // page invalid
                && (getEffectiveThread() == null
                    || getEffectiveThread().getStatus() == 22))
        {
            osp.utilities.Log.debug(this, "Pagefault is needed for " + this);
            pagefaultNeeded = true;

            // a pagefault is expected unless the IORB is for device 0
            pagefaultExpected = (request.getDeviceId() != 0);
        }

        if (osp.utilities.SimulationParameters.isFinished())
        {
            if (osp.utilities.SimulationParameters.interactive || osp.utilities.SimulationParameters.embedded)
                return 101;
            else
                System.exit(0);
        }

        int result;
        result = ((Page) this).lock3(request);

        // Callers see only 100 or 101; any other lock3() result becomes 101.
        if (result != 100)
            result = 101;

        // Quit if the current thread has been killed
        if (((KernelThread) Thread.currentThread()).owner.getStatus()
                == 22)
        {
            // A killed thread leaves no pagefault flags behind for the next lock.
            pagefaultNeeded = false;
            pagefaultExpected = false;
            pagefaultHappened = false;

            osp.utilities.Log.debug(this, "Leaving lock(" + this + ")");
            return result;
        }

        // Skipped while the frame is reserved. The XOR reports both an unexpected pagefault and a
        // missing expected one.
        if ((!isFrameReserved()) && (pagefaultExpected ^ pagefaultHappened))
            osp.utilities.Log.error(this, (pagefaultHappened ? "Pagefault" : "No pagefault")
                    + " happened in do_lock(" + this + "), but was"
                    + (pagefaultExpected ? "" : " not") + " expected");

        // A successful lock of an invalid page must leave the page with a reserved frame.
        if (result == 100  && !valid
                && !isFrameReserved())
            osp.utilities.Log.error(this, "Failed to set the frame for " + this
                    + "\n\t before swapping it in; or failed to reserve " + "this page's frame");

        if (result == 100  && !valid
                && getEffectiveThread() == null
                && request.getDeviceId() != 0)
            osp.utilities.Log.error(this, "After do_lock(" + this + "," + request
                    + "): The page is still invalid");

        Frame frame = getFrame();

        if (valid
                && frame == null)
            osp.utilities.Log.error(this, "After do_lock(): " + this + "doesn't have an associated frame");
        else if (frame != null)
        {
            // ospLockCount is the kernel's own lock count. It is raised whatever lock3() returned,
            // and must then equal getLockCount().
            frame.ospLockCount++;
        }

        if (frame != null && frame.getLockCount() != frame.ospLockCount)
            osp.utilities.Log.error(this, "After do_lock(" + this + "): Discrepancy in lock counts."
                    + "\n\t" + "Student's module lock count: " + frame.getLockCount()
                    + " OSP count: " + frame.ospLockCount);

        // Clear the flags
        if (!isFrameReserved())
        {
            // Cleared only when no frame is reserved; with a reserved frame the flags carry over.
            pagefaultNeeded = false;
            pagefaultExpected = false;
            pagefaultHappened = false;
        }

        osp.utilities.Log.debug(this, "Leaving lock(" + this + "," + request + ")");
        return (result);
    }

    /**
    Releases the lock on the frame assigned to
    this page.
    */
    public final void unlock2()
    {
        Frame frame = getFrame();
        if (frame == null)
            osp.utilities.Log.error(this, "Attempt to unlock " + this
                    + ", which doesn't have an associated frame");

        // Decremented before unlock3() so that both counts should match again afterwards.
        frame.ospLockCount--;
        osp.utilities.Log.debug(this, "Unlocking " + this + ". New lock count: " + frame.ospLockCount);
        ((Page) this).unlock3();

        if (frame.getLockCount() != frame.ospLockCount)
            osp.utilities.Log.error(this, "After unlock(" + this + "): Discrepancy in lock counts."
                    + "\n\t" + "Student's module lock count: " + frame.getLockCount() + " OSP count: "
                    + frame.ospLockCount);
    }

    /**
       @return true if this page has a frame and that frame is reserved
    */
    public final boolean isFrameReserved()
    {
        if (frame == null)
            return false;
        else
            return frame.isReserved();
    }

    @Override
    public final  String toString()
    {
        // For example "Page(3:A/7)", or "Page(3:A/null)" with no frame.
        return "Page(" + describeLocation() + "/"
                + (frame == null ? "null" : String.valueOf(frame.getFrameNumber()))
                + ")";
    }
}
