package osp.memory;

import io.device.DeviceIorb;
import osp.kernel.PageTable;
import osp.kernel.PageTableEntry;
import io.request.Iorb;
import osp.utilities.DebugFlags;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;

/**

    The Page class represents the content of a single page
    of memory. Pages are grouped inside page tables.
    @OSPProject Memory

**/
public class Page extends PageTableEntry
{

    // flag to determine if a page is in prepaging, this prevents prepaging starting off a prepaged page
    boolean prepaging = false;

    /**
        The constructor. Must call the superclass constructor too.
	
        @OSPProject Memory
    **/
    public Page(PageTable ownerTable, int pageNumber) 
    {
        super(ownerTable, pageNumber);
    }

    /**
	Locks the thread's page to a frame.  This method must
	check if the page is valid, and if not, it should perform
	all the necessary steps to swap in the page, 
	must lock the page to its frame (only page that caused the page fault is locked).

	@OSPProject Memory

	@return SUCCESS is successful; FAILURE if an error occurs.
    **/
    public int lock3(DeviceIorb iorb) 
    {
	Log.debug(this, "Entering do_lock(" + this + 
		    "," + iorb + ")");
        int ret = 100;
	Iorb thread = iorb.getThread(); 
	// A thread killed before it locks gets no lock.
	if (thread.getStatus() == 22) {
	    return 101;
	}
	// The page is in transit, either through a page fault or through prepaging.
	if ( getValidatingThread() != null || prepaging) {
	    if (getValidatingThread() != thread) {
		Log.debug(this, thread + " has requested " + this + " which is " +
			    "being brought in by (another) " + getValidatingThread() + "\n\t" + 
			    "  Suspending " + thread + " on " + this + 
			    " until the page fault is finished");
		
		// Another thread is bringing the page in. This thread waits on the page and locks it only
		// if the page ended up valid.
		thread.suspend2(this);
		if (SimulationParameters.isFinished()) {
		    if (SimulationParameters.interactive  || SimulationParameters.embedded)
			return 101;
		    else 
			System.exit(0);
		}

		// A thread terminated while waiting gets no lock.
		if (thread.getStatus() == 22) {
		    return 101;
		}
		if (isValid()) {
		    lockFrame();
		    return 100;
		}
		else return 101;
	    } else {
		// This thread is already the one validating the page, so a second fault is not raised and
		// the frame is locked directly.
		Log.debug(this, "Locking " + this + " by " + thread +
			    "\n\t" + "  This thread has already caused " + this + " to " +
			    "pagefault" + "\n\t" + "  No need to create a pagefault again -- " +
			    "returning immediately");
		
                Log.debug(this, "Leaving do_lock(" + this + "," + iorb + ")");
		//must lock the frame also
		lockFrame();
		return 100;
	    }   
	}	
	//check if a pagefault is expected
	boolean shouldPagefault = !isValid() && 
	    getValidatingThread() == null && iorb.getDeviceId() != 0 ;

	if (shouldPagefault && DebugFlags.missingPagefault.isEnabled()) {
	    DebugFlags.missingPagefault.report("Pagefault expected, but isn't generated");
	    return 101;
	}

	// The spuriousPagefault flag forces a fault for testing even when none is due.
	boolean pageFaultGenerated = (shouldPagefault 
				      || DebugFlags.spuriousPagefault.isEnabled());
	if (pageFaultGenerated) {
	    if ( isValid() || isBusy()) { 
		DebugFlags.spuriousPagefault.report("Pagefault not expected, but is generated");
	    }

	    Log.debug(this, "In do_lock(" + this + "," + iorb + "): Before pagefault handler");
	
	    ret = PageFaultHandler.handlePageFault2(thread, 23, this);
	    Log.debug(this, "In do_lock(" + this + "): After pagefault handler\n\t" + 
			"The page is now " + (isValid()? "locked" : "unlocked"));
	    // After a successful fault by a live thread, the page must be valid.
	    Log.check(isValid() || ret != 100 || thread.getStatus() == 22,
		this, 
		"LockedPageInvalid");
	    if (DebugFlags.invalidateLockedPage.isEnabled()) {
		DebugFlags.invalidateLockedPage.report("Making locked page invalid");
		setValid2(false);
	    }
	}
	Log.debug(this,"Leaving do_lock(" + this + ")");
	// The frame is locked only on success. Any other result, including 102, is returned as 101.
	if (ret == 100)lockFrame();
	return ret ==100 ? ret: 101;
    }

    /** This method unlocks a thread's page.
	
	@OSPProject Memory

    **/
    public void unlock3() 
    {
	if (DebugFlags.skipUnlockCount.isEnabled()) {
	    DebugFlags.skipUnlockCount.report("Not updating lock count");
	    return;
	}
	
	Frame frame = getFrame();
	if (frame == null) Log.error(this, "In do_unlock(): " + this + " has no frame");
	// Each successful lock3 increments the frame's lock count and each unlock3 decrements it. A
	// negative count is logged as an error.
	frame.decrementLockCount();		
	if(frame.getLockCount() < 0) Log.error(this,"Lock count < 0");
	return;
    }

    /**
     * Locks the frame of this page by incrementing its lock count.
     */
    private void lockFrame() {
	Frame frame = getFrame();
	if (frame == null) Log.error(this, "Something wrong: " + this + " is in pagefault but doesn't have a frame");  
	// A nonzero lock count makes findFreeFrame skip this frame, so it cannot be evicted while
	// locked.
	frame.incrementLockCount();
	return;
	
    }

    /**
     * Whether the page is being brought in, by a pagefault or by prepaging.
     */
    boolean isBusy() {
	return getValidatingThread() != null || prepaging;
    }
}
