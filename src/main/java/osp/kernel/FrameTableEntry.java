package osp.kernel;

import osp.memory.Frame;
import osp.memory.Page;
import osp.tasks.DiskRequest;

/**
 * A frame of physical memory. It keeps the resident page, the dirty and
 * referenced flags, the lock count and the task that reserved the frame, and
 * reports inconsistent use of them.
 */
public class FrameTableEntry extends osp.utilities.SimulationObject {
    /**
     * Whether the frame has been referenced.
     */
    private boolean referenced;
    /**
     * Dirty flag kept by the simulator. setDirty() compares it with the
     * dirty flag.
     */
    private boolean ospDirty = false;
    /**
     * The number of this frame in the frame table.
     */
    private int frameNumber;
    /**
     * The dirty flag of the frame.
     */
    private boolean dirty;
    /**
     * The number of times the frame is currently locked.
     */
    private int lockCount = 0;
    /**
     * The task that reserved this frame, or <tt>null</tt>.
     */
    private DiskRequest reservedBy;
    /**
     * The page resident in this frame, or <tt>null</tt>.
     */
    private Page page;
    /**
     * Last page that resided in this frame.
     */
    protected PageTableEntry lastPage;
    private int lastPageId;
    private int pageId;
    /**
     * StartProcessEvent skips a frame whose count is nonzero, even when the frame is not reserved.
     */
    protected int ospLockCount = 0;
    /**
     * The thread that reserved this frame, if the reservation was made from
     * a kernel thread.
     */
    protected ThreadCB reservingThread = null;

    /**
     * Every frame starts clean, unreferenced, unreserved and with no page; -1 marks that no page
     * id has been seen yet.
     */
    public FrameTableEntry(int frameNumber) {

        if (!initialized)
            osp.utilities.Log.error(this, "Illegal invocation of the constructor FrameTableEntry():\n\t  The frame table has already been initialized");
        referenced = false;
        dirty = false;
        ospDirty = false;
        reservedBy = null;
        page = null;
        lastPage = null;
        lastPageId = -1;
        pageId = -1;
        this.frameNumber = frameNumber;
    }

    /**
     * Whether no page resides in this frame.
     */
    final boolean isFree() {
        // A frame counts as free whenever it holds no page, whether or not it is reserved or
        // locked.
        return page == null;
    }

    /**
     * Is the frame reserved for a task?
     */
    public final boolean isReserved() {
        return reservedBy != null;
    }

    /**
     * Get the Task that has reserved this frame or <tt>null</tt>.
     * @return the DiskRequest that reserved this frame. Returns
     * <tt>null</tt> if the frame is not reserved.
     */
    public final DiskRequest getReservedBy() {
        return reservedBy;
    }

    /**
     * Reserve the frame for the given task. Null or terminated tasks,
     * repeated reservations and reservations of a locked frame are
     * reported.
     */
    public final void reserve(DiskRequest task) {
        if (task == null)
            osp.utilities.Log.error(this, "Null task is trying to reserve "
                    + this);
        if (task.getStatus() == 1) {
            osp.utilities.Log.error(this, "Terminated task is trying to reserve "
                    + this);
        }
        // Don't allow repeated resevations
        if (task == reservedBy) {
            osp.utilities.Log.error(this, task + " is trying to reserve " + this +
                    ", but " + task + " has already reserved this frame");
            return;
        }
        // Don't allow reserving a frame reserved by a different task.
        if (reservedBy != null) {
            osp.utilities.Log.error(this, task + " is trying to reserve " +
                    this + " but this frame is already reserved by " +
                    reservedBy);
        }
        osp.utilities.Log.debug(this, task + " is reserving " + (isFree() ? "free " : "nonfree ") + this);

        // Remember the reserving kernel thread and let it point to this frame.
        try {
            // Any thread that is not a kernel thread makes the cast fail, and the catch leaves no
            // recorded thread. The lock report below then names the task instead.
            reservingThread = ((KernelThread) Thread.currentThread()).owner;
            // The thread's reservedFrame field points back at this frame until unreserve() clears it.
            reservingThread.reservedFrame = (Frame)this;
        }
        catch (Exception ex) {
            reservingThread = null;
        }

        // Are we trying to reserve a frame that already holds a locked page?
        if (getLockCount() > 0) {
            osp.utilities.Log.error
                    (this, (reservingThread != null ? reservingThread.toString() : task.toString())
                            + " is trying to reserve a frame that holds a locked " + page);
            // A locked frame keeps its previous reservedBy, because the return skips the
            // assignment below.
            return;
        }
        // A reservation by a different task is reported but not refused, so the new task replaces
        // the old one.
        reservedBy = task;
    }

    /**
     * Unreserve this frame for the task. Null tasks, unreserving a frame
     * the task has not reserved and unreserving before the frame holds a
     * valid page are reported.
     */
    public final void unreserve(DiskRequest task) {
        if (task == null)
            osp.utilities.Log.error(this, "Null task passed to setUnreserved() for "
                    + this);
        if (reservedBy == null)
            osp.utilities.Log.error(this, task + " tries to unreserve unreserved "
                    + this);
        // A task other than the holder leaves the reservation and the recorded thread untouched.
        if (task != reservedBy) {
            osp.utilities.Log.error(this,task + " tries to unreserve "
                    + this + ", which is reserved by "
                    + reservedBy);
            return;
        }

        // The valid-page check is skipped when no kernel thread made the reservation, when that
        // thread was killed, or when the frame holds no page.
        if (
                reservingThread != null &&
                        !reservingThread.killed &&
                        getPage() != null &&
                        !getPage().isValid()) {
            osp.utilities.Log.error(this,task +
                    " tries to unreserve "
                    + this + " before the frame is loaded with a valid page");
        }

        osp.utilities.Log.debug(this, task + " is unreserving " + this);

        // Unreserving also drops the link from the reserving thread back to this frame.
        reservedBy = null;
        if (reservingThread != null)
            reservingThread.reservedFrame = null;
        reservingThread = null;
    }

    /**
     * Was the frame referenced?
     */
    public final boolean isReferenced() {
        return referenced;
    }

    /**
     * Set the frame as being referenced or not. Setting it referenced is
     * reported unless the frame holds a valid page.
     */
    public final void setReferenced(boolean ref) {
        // The flag is stored before the check, so a reference to an invalid page is reported but
        // still recorded.
        referenced = ref;
        osp.utilities.Log.debug(this, "Setting " + this + (ref ? " " : " not ") +
                "referenced");
        if (ref && (page == null || !page.isValid()))
            osp.utilities.Log.
                    error(this, "Setting the reference flag for " + this + ", but the frame doesn't hold a valid page");
    }

    /**
     * Get the frame number.
     */
    public final int getFrameNumber() {
        return frameNumber;
    }

    /**
     * Is the frame dirty?
     */
    public final boolean isDirty() {
        return dirty;
    }

    /**
     * Set the dirty flag. Setting a free frame dirty is reported, and so is
     * a clean flag that disagrees with the simulator's one.
     *
     * @param dirty whether the frame becomes dirty or not.
     */
    public final void setDirty(boolean dirty) {
        if (dirty && isFree())
            osp.utilities.Log.error(this, "Setting free " + this + " dirty makes no sense");
        this.dirty = dirty;
        osp.utilities.Log.debug(this, this + " becomes " + (dirty ? "dirty" : "clean"));
        // Only clearing the flag is compared with the simulator's flag. A free frame and a killed
        // owner's page are exempt.
        if (!dirty &&
                this.dirty != ospDirty &&
                page != null &&
                !page.getTask().killed)
            osp.utilities.Log.error
                    (this, "Discrepancy in the dirty " +
                            "flag for " + this +
                            ": Student value = " + this.dirty +
                            "; OSP value = " + ospDirty +
                            "\n\t  Possible reasons:" +
                            "\n\t\t - failed to swap out the frame's page" +
                            "\n\t\t - used nonblocking write() to swap out the page" +
                            "\n\t\t - failed to mark " +
                            this +
                            " as clean after a swapout" +
                            "\n\t\t - failed to mark " +
                            this +
                            " as dirty after a memory reference");
    }

    /**
     * Get the dirty flag kept by the simulator.
     */
    final boolean isOspDirty() {
        return ospDirty;
    }

    /**
     * Set the dirty flag kept by the simulator.
     */
    final void setOspDirty(boolean ospDirty) {
        this.ospDirty = ospDirty;
    }

    /**
     * Get the Task that owns the page currently resident in this frame or
     * <tt>null</tt> if the frame is free.
     */
    DiskRequest getTask() {
        if (page == null)
            return null;
        return page.getTask();
    }

    /**
     * Put the page into this frame, or free the frame if the page is
     * <tt>null</tt>. Replacing a page that still claims to reside here, or
     * whose frame is still locked or dirty, is reported.
     */
    public final void setPage(Page page) {
        // Setting the page that is already resident does nothing and is not traced.
        if (this.page == page)
            return;
        osp.utilities.Log.debug(this, "Setting page of " + this + " to " + page);
        Thread thr = Thread.currentThread();
        // Only refer threads are checked for a status 1 task releasing or replacing another task's
        // page. That case returns without changing the frame.
        if (thr instanceof ReferThread) {
            DiskRequest task = (((ReferThread) thr).thread).getTask();
            // A terminated task may not touch a frame owned by another task.
            if (task.getStatus() == 1 && this.page != null &&
                    this.page.getTask() != task) {
                osp.utilities.Log.error(this, "Dead " + task + " attempts to " +
                        (page == null ? "release " : "set ") + this + ", which is owned by " + this.page.getTask());
                return;
            }
        }
        if (page != null && this.page != null && this.page.getFrame() != null)
            osp.utilities.Log.error
                    (this, "Attempt to put " + page +
                            " in " +
                            this + " but " +
                            this.page +
                            ", which\n\t  previously was in " + this +
                            ", still claims that it resides in " + this);
        // Replacing the page of a locked frame?
        if (getLockCount() > 0 && lastPage != null) {
            // Pages whose task has status 1 are exempt from both the lock check and the dirty
            // check.
            if (lastPage.getTask().getStatus() != 1)
                osp.utilities.Log.
                        error
                                (this, "Attempt to replace the page resident in " + this + " to " +
                                        page + " while " +
                                        this + " is still locked and holds " +
                                        lastPage);
        }
        // Replacing the page of a dirty frame?
        if (lastPage != null && lastPage.getTask().getStatus() !=
                1 && isDirty())
            osp.utilities.Log.error
                    (this, "Attempt to replace the page resident in " + this + " to " + page +
                            " while " + this
                            + " is still dirty and holds " + lastPage);
        // The page is set even after the reports above; only the terminated-task case returns
        // early.
        this.page = page;
        // lastPage keeps the previous page after the frame is freed with null, so the lock and
        // dirty checks can still see its task.
        if (page != null)
            lastPage = page;
    }

    /**
     * Get the page that resides in this frame.
     */
    public final Page getPage() {
        return page;
    }

    /**
     * Find out how many times a frame has been locked.
     */
    public final int getLockCount() {
        return lockCount;
    }

    /**
     * Increment the lock count by one.
     */
    public final void incrementLockCount() {
        // The count rises before the check, so a lock on a free frame is reported and still
        // counted.
        lockCount++;
        if (page == null)
            osp.utilities.Log.error(this, "In incrementLockCount(" + this +
                    "): " + " Invalid operation for frames that hold no pages");
    }

    /**
     * Decrement the lock count by one.
     */
    public final void decrementLockCount() {
        lockCount--;
        // A negative count is reported but kept as it is.
        if (lockCount < 0)
            osp.utilities.Log.error(this, "Decrementing the lock count for " +
                    this + " to a negative value");
        // On a free frame, a report needs a last page whose task does not have status 1. A frame
        // that never held a page is not reported.
        if (page == null && lastPage != null) {
            if (lastPage.getTask().getStatus() != 1)
                osp.utilities.Log.error(this,"Decrementing the lock count for a free " +
                        this);
        }
    }

    /**
     * While false, creating a frame table entry is reported as illegal.
     */
    static boolean initialized = true;

    public String toString() {
        return "Frame(" + getFrameNumber() + ")";
    }
}
