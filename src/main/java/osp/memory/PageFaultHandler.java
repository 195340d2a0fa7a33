package osp.memory;

import osp.kernel.Daemon;
import osp.kernel.PageTable;
import osp.kernel.SystemEvent;
import osp.tasks.DiskRequest;
import io.request.Iorb;
import osp.utilities.DebugFlags;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;

/**

    The page fault handler is responsible for handling a PageFault
     event.  If a swap in/out is required, appropriate IO requests
     are sent to the device driver and the faulting thread/task
    suspended until the swap is completed.

    A pagefault cannot generate another pagefault, so a frame is reserved at the beginning of pagefault handling and unreserved only at pagefault return.

**/
public class PageFaultHandler extends osp.kernel.PageFaultHandler
{

	/**
        This method handles a page fault.

        It must check and return if the page is valid,
        otherwise it must swap in the page and set the valid bit.

	@OSPProject Memory

        @param thread the thread that caused the page fault
        @param referenceType the type of page reference
             that caused the page fault.
        @param page the page that was faulted on.

        @return SUCCESS if the page fault has been resolved
                by this method; FAILURE otherwise. 
    **/
    public static int handlePageFault3(Iorb thread, int referenceType, Page page)
    {
	Log.debug("osp.Memory.PageFaultHandler","Entering do_handlePageFault(): " + 
		    thread + "," +
		    referenceTypeName(referenceType) + "," + page + "; validating thread=" + 
		    (page.getValidatingThread() == null? thread :page.getValidatingThread()));
        DiskRequest task; 
        // frame chosen for the faulting page
        Frame frame;
        if (page.isValid()) {
            Log.warn("osp.Memory.PageFaultHandler", "Unnecessary pagefault: " + page + " is valid");
	    page.notifyThreads2();
	    Log.debug("osp.Memory.PageFaultHandler","Leaving do_handlePageFault(" + page + "): FAILURE");
	    Iorb.runDispatcher();
            return 101; 
        }
	SystemEvent pfe = null;
        pfe = new SystemEvent("PageFault");
        // From here the faulting thread waits on this event. The exits below that call
        // pfe.notifyThreads2() release it; the finished-simulation return just after does not.
        thread.suspend2(pfe);
        
	if (SimulationParameters.isFinished()) {
	    if (SimulationParameters.interactive  || SimulationParameters.embedded)
		return 101;
	    else 
		System.exit(0);
	}

        task = page.getTask();
        // When every frame is locked or reserved, the fault is abandoned and 102 is returned,
        // logged as NotEnoughMemory.
        if (((frame = findFreeFrame()) == null)) {
            // failure
	    Log.debug("osp.Memory.PageFaultHandler","Not enough free OSP memory. " + thread + " -- aborting page fault");
	    page.notifyThreads2();
	    Log.debug("osp.Memory.PageFaultHandler","Leaving do_handlePageFault(" + page + "): " +  "NotEnoughMemory");
	    pfe.notifyThreads2();
	    Iorb.runDispatcher();
	    return 102; 
        }

	if (DebugFlags.skipFrameReservation.isEnabled()) {
	    DebugFlags.skipFrameReservation.report("Should have reserved the frame " + frame + " but didn't");
	} else {
	    Log.debug("osp.Memory.PageFaultHandler", thread + " is reserving " + frame);
            // The frame is reserved before any swap I/O, because the thread can be suspended
            // during that I/O. findFreeFrame and prepage skip reserved frames, so neither another
            // fault nor prepaging can take this frame in the meantime.
            frame.reserve(thread.getTask()); //reserve it
	}
 
	// While the validating thread is set, lock3 in other threads suspends on this page instead of
	// raising a second fault for it.
	page.setValidatingThread(thread);
	Page victim=null;

	if (frame.getPage() != null) {
	    victim = frame.getPage();
	    // swap out the candidate if dirty
	    if (frame.isDirty()) {
		Log.debug("osp.Memory.PageFaultHandler", victim + " is chosen for eviction");
		
		// Only a dirty victim is written back. A clean victim is dropped without I/O.
		swapOut(frame,thread);
		// Swap-out can suspend the thread, and the thread may be terminated meanwhile. Thread
		// status is therefore rechecked after every swap I/O.
		if (thread.getStatus() == 22) {
		    Log.debug("osp.Memory.PageFaultHandler",  thread + " terminated before pagefault finished " +
				"-- aborting page fault");
		    page.setValidatingThread(null);
		    page.notifyThreads2();
		    Log.debug("osp.Memory.PageFaultHandler","Leaving do_handlePageFault(" + page + "): FAILURE");
		    pfe.notifyThreads2();
		    Iorb.runDispatcher();
		    return 101;
		}
		// After the write-back, the frame content matches its swap copy.
		frame.setDirty(false);
	    }
	    Log.check(victim.getFrame() == frame,
		"osp.Memory.PageFaultHandler",
		"WrongVictimFrame ");
	    // invalidate the victim page and validating status of the frame

	    frame.setReferenced(false);
	    // Unmap the victim before the frame is refilled, so later references to the victim fault
	    // again.
	    victim.setValid2(false);
	    victim.setFrame(null);
	    // The frame's page link is cleared only when the victim's task status differs from 1.
	    if (victim.getTask().getStatus() != 1) { 
		Log.check(frame.getPage() == victim,
		    "osp.Memory.PageFaultHandler",
		    "WrongVictimPage ");
		frame.setPage(null); // set faulted page of the frame to null
	    }
	}
	
	// abort if the thread was terminated during swap out
	if (thread.getStatus() == 22) { // terminated in swap out 
	    Log.debug("osp.Memory.PageFaultHandler",  thread + " terminated before pagefault finished " +
			"-- aborting page fault");
	    page.notifyThreads2();
	    Log.debug("osp.Memory.PageFaultHandler","Leaving do_handlePageFault(" + page + "): FAILURE");
	    // Undo the page's link to the validating thread and frame before waking waiters, so they
	    // see an invalid page that is no longer in transit.
	    page.setValidatingThread(null);
	    page.setFrame(null); 
	    pfe.notifyThreads2();
	    Iorb.runDispatcher();
	    return 101;
	}
	// swap in the page
	page.setFrame(frame);// set the validating frame of the page
	swapIn(thread,page);
	if (thread.getStatus() == 22) { // terminated in swap in 
	    // Clear the frame only when it still holds a page of this thread's task.
	    if (frame.getPage() != null && frame.getPage().getTask()==thread.getTask()) {
		frame.setPage(null); //remove the victim
	    }
	    Log.debug("osp.Memory.PageFaultHandler", thread + " terminated before pagefault finished " +
			"-- aborting page fault");
	    Log.debug("osp.Memory.PageFaultHandler", osp.stats.Statistics.summary.toString());
	    page.notifyThreads2();
	    Log.debug("osp.Memory.PageFaultHandler","Leaving do_handlePageFault(" + page + "): FAILURE");
	    page.setValidatingThread(null);
	    page.setFrame(null); 
	    pfe.notifyThreads2();
	    Iorb.runDispatcher();
	    return 101; 
	}

        //Update table
	frame.setPage(page);// set the faulted page of the frame
        page.setValid2(true);
	// Frame-to-page and page-to-frame links must agree in both directions.
	Log.check(frame.getPage() == page,
	    "osp.Memory.PageFaultHandler",
	    "WrongPage ");
	Log.check(page.getFrame() == frame,
	    "osp.Memory.PageFaultHandler",  
	    "WrongFrame ");
	// prepage may issue its own swap I/O and suspend the thread again, so termination is checked
	// once more afterwards.
	prepage(thread);
	if (thread.getStatus() == 22) { 
	    pfe.notifyThreads2();
	    if(thread.getTask().getStatus() != 1){
		frame.setPage(null); //set faulted page to null
		frame.setReferenced(false);
	    }
	    // The faulted page, though already read in, is invalidated again when the thread died
	    // during prepaging.
	    page.setValid2(false);
	    page.setFrame(null);
	    page.setValidatingThread(null);
	    page.notifyThreads2();
	    Iorb.runDispatcher();
	    return 101;
	}
	//clear
	Log.debug("osp.Memory.PageFaultHandler","Unreserving frame " + frame);
	// Unreserve only when this task still holds the reservation. With skipFrameReservation on, the
	// frame was never reserved.
	if (frame.getReservedBy() == task)
	    frame.unreserve(task);
	
	// Clear the validating thread before notifying, so woken lock3 callers find the page valid and
	// no longer in transit.
	page.setValidatingThread(null); 
	Log.debug("osp.Memory.PageFaultHandler","Notifying threads that pagefault for " + page + " is finished");
        page.notifyThreads2();
	Log.debug("osp.Memory.PageFaultHandler","Leaving do_handlePageFault(" + page + "): SUCCESS"); 
	// The faulting thread is released last, after the page tables are consistent.
	pfe.notifyThreads2();
  	Iorb.runDispatcher();
        return 100;
    }


    /** Starts the swapout daemon which will continually look for dirty pages to swap out.
    **/
   public static void  startSwapoutDaemon() {
      Daemon.create("Swapout daemon",  new PageRequestHandler(), 10000);
   }
   
    /**
    Find a frame for the faulting page: first a free frame, then a clean one,
    then any frame that is neither locked nor reserved.
    @OSPProject Memory*/

    private static Frame findFreeFrame()
    {   
	// Passes run from cheapest to costliest victim. A frame returned by pass 2 or 3 may still hold
	// a page, which the caller evicts; pass 3 may return a dirty frame that needs a swap-out.

	Log.debug("osp.Memory.PageFaultHandler","Looking for free frame");
	//------------------------
	// test stub for pagefaults where no frame is available
	// the handler should return NOT_ENOUGH_MEMORY
	//------------------------
	if (DebugFlags.bogusFrame.isEnabled()) {
	    DebugFlags.bogusFrame.report("Returning bogus frame");
	    // Test path only: hands back a frame that is not in the frame table.
	    return new Frame(13);
	}
           
        //1. find a free frame that is not locked or reserved
	for (int i = 0; i < MemoryManager.getFrameCount(); i++) {
	    Frame frame = MemoryManager.getFrame(i);
	    // Test path only: returns a free frame that the real check below would reject.
	    if (DebugFlags.lockedFreeFrame.isEnabled() && frame.getPage() == null
		&& (frame.getLockCount() != 0 || frame.isReserved())) {
		DebugFlags.lockedFreeFrame.report("Returning free frame " + frame
			    + " that is locked or reserved. " + "Should cause an error");
		return frame;
	    }
	    if (frame.getPage() == null && frame.getLockCount() == 0 
		&& !frame.isReserved()) {
		Log.debug("osp.Memory.PageFaultHandler","Found free " + frame 
			    + ", which is unlocked, not reserved, and " + (frame.isDirty()? "dirty" : "clean"));
		frame.setDirty(false);
		return frame;
	    }
	}
	
	// 2. find a clean frame and return
	Log.debug("osp.Memory.PageFaultHandler","No free frames, looking for clean frame");
	for (int i = 0; i < MemoryManager.getFrameCount(); i++) {
	    Frame frame = MemoryManager.getFrame(i);
	    if (!frame.isDirty() && frame.getLockCount() == 0
		&& !frame.isReserved()) {
		Log.debug("osp.Memory.PageFaultHandler","Found clean " + frame + ", which is unlocked and not reserved");
		return frame;
	    }
	}
	
	// 3. find a frame that is not locked and return the frame
	Log.debug("osp.Memory.PageFaultHandler","No free and clean frames - looking for a page to evict");
	for (int i = 0; i < MemoryManager.getFrameCount(); i++) {
	    Frame frame = MemoryManager.getFrame(i);
	    if (!frame.isReserved() && frame.getLockCount() == 0 ) {
	         Log.debug("osp.Memory.PageFaultHandler","Found " + frame + ", which is unlocked and not reserved");
		return frame;
	    }
	}
	
	Log.debug("osp.Memory.PageFaultHandler","All frames are either locked or reserved");
	// Test path only: returns frame 0 even though it is locked or reserved.
	if (DebugFlags.frameZeroInsteadOfNull.isEnabled()) {
	    DebugFlags.frameZeroInsteadOfNull.report("No frame is available for replacement, but returns frame 0 instead of null anyway");
	    return MemoryManager.getFrame(0);   
	}
	else return null;
	
    }
    
    private static void swapIn(Iorb thread, Page referredpage)
    {
	DiskRequest task = referredpage.getTask();
	// issue the disk request
	Log.debug("osp.Memory.PageFaultHandler","Swapping in " + referredpage + " for "+ thread);     
	// The thread is passed as the requester. Callers recheck its status because it may be
	// terminated during the read.
	task.getSwapFile().read2(referredpage.getPageNumber(), referredpage, thread);
	Log.debug("osp.Memory.PageFaultHandler","Swap-in completes for " + thread + ", " +  referredpage);
        return;
    }


    private static void swapOut(Frame frame, Iorb thread)
    {
	Page victim = frame.getPage();
	// Preconditions: the frame holds a page, the page has an owner task, and the page is valid.
	if (victim == null) Log.error("osp.Memory.PageFaultHandler","Page is null in frame " + frame.getFrameNumber()); 

	DiskRequest task = victim.getTask(); 
	if (task == null) Log.error("osp.Memory.PageFaultHandler", "Owner task == null in " + victim);
	if (!victim.isValid()) Log.error("osp.Memory.PageFaultHandler", "Trying to swap out invalid page " + victim);
		
	Log.debug("osp.Memory.PageFaultHandler","Swapping out " + victim + " for thread " + thread);
	task.getSwapFile().write2(victim.getPageNumber(), victim, thread);
	Log.debug("osp.Memory.PageFaultHandler","Swap out of victim " + victim + " completes");
	return;      
    }

    private static Frame findDirtyFrame()
    {   
    
	Log.debug("osp.Memory.PageFaultHandler","Test: Looking for dirty frame");
 
       
        //1. find a dirty frame that is not locked or reserved
	for (int i = 0; i < MemoryManager.getFrameCount(); i++) {
	    Frame frame = MemoryManager.getFrame(i);
	    if (frame.isDirty() && frame.getLockCount() == 0 
		&& !frame.isReserved() && frame.getPage() != null) {
		Log.debug("osp.Memory.PageFaultHandler","Found dirty "
			    + frame + ", which is unlocked and not reserved");
		return frame;
	    }
	}
	
	return null;
    }


    private static Frame findUnreservedFreeFrame()
    {   
    
	Log.debug("osp.Memory.PageFaultHandler","Test: Looking for free frame");
 
       
        //1. find a free frame that is not locked or reserved
	for (int i = 0; i < MemoryManager.getFrameCount(); i++) {
	    Frame frame = MemoryManager.getFrame(i);
	    if (frame.getPage() == null && frame.getLockCount() == 0 
		&& !frame.isReserved()) {
		Log.debug("osp.Memory.PageFaultHandler","Found free "
			    + frame + ", which is unlocked and not reserved");
		return frame;
	    }
	}
	
	return null;
    }

    private static void prepage(Iorb thread)
    {
	if (SimulationParameters.isFinished()) {
	    if (SimulationParameters.interactive  || SimulationParameters.embedded)
		return;
	    else 
		System.exit(0);
	}

	// Looks for invalid pages. The scan returns the first non-busy invalid page of the task's
	// table.
	boolean prepageValid = false;
	//get the pageTable of the job
	PageTable jobPageTable = thread.getTask().getPageTable(); 
	// find an invalid page to bring in ahead of time
	Page candidate; //the next page in the page table
	candidate = 
	    findPageCandidate(prepageValid, jobPageTable);
	
	// Skip a candidate that is valid, already being brought in by a fault, or already being
	// prepaged.
	if (candidate == null || candidate.isValid()
	    || candidate.getValidatingThread() != null || candidate.prepaging){
	    return;
	}

	Log.debug("osp.Memory.PageFaultHandler","Prepaging " + candidate + " for " + thread);


        Frame frame; 
        //get a free frame for swap in
	if( ((frame = findFreeFrame()) == null)) {
	    Log.debug("osp.Memory.PageFaultHandler","Can't find frame to prepage into");
	    return;
	}
	else {
	    // we have a free frame
	    candidate.setValidatingThread(thread);
	    candidate.prepaging = true;
	}
	    
	// Reserved for the same reason as in the fault path: swap I/O below can suspend the thread.
	frame.reserve(thread.getTask());
	if (frame.getPage() != null) {
	    Page victim = frame.getPage();//victim page
	    //if the frame is dirty, do swap out
	    if (frame.isDirty()) {
		swapOut(frame, thread);
		if (thread.getStatus() == 22) { // terminated while prepaging
		    candidate.notifyThreads2();
		    candidate.setValidatingThread(null);
		    candidate.prepaging = false;
		    return;
		}
		frame.setDirty(false);
	    }
	    frame.setReferenced(false);
	    victim.setValid2(false);
	    victim.setFrame(null);
	    frame.setPage(null); // set faulted page of the frame to null
	}
	candidate.setFrame(frame);
	swapIn(thread,candidate);
	if (thread.getStatus() == 22) { // terminated in swap in
	    // Clear the frame only when it still holds a page of this thread's task.
	    if (frame.getPage() != null && frame.getPage().getTask()==thread.getTask()) {
		frame.setPage(null); // remove the victim
	    }
	    candidate.setValidatingThread(null);
	    candidate.setFrame(null); 
	    candidate.prepaging = false;
	    candidate.notifyThreads2();
	    return;
	}
        //Update table
	frame.setPage(candidate);
        // A freshly read page matches its swap copy.
        frame.setDirty(false);
	candidate.setValid2(true);
	// unreserve only if the frame is still reserved for this task
	if (frame.getReservedBy() == candidate.getTask()) {
	    frame.unreserve(candidate.getTask());
	}
	candidate.prepaging = false;
	candidate.setValidatingThread(null);
	// Wake threads that suspended in lock3 while the page was being prepaged.
	candidate.notifyThreads2();
	return;
    }


    static void cleanDirtyPage(Iorb thread)
    {
	// Writes back one dirty, unlocked, unreserved frame. The page stays mapped; only the dirty bit
	// is cleared.
	Frame frame = findDirtyFrame();
	// write a dirty, unlocked and unreserved frame back to the swap file
	if (frame != null) {
	    DiskRequest task = frame.getPage().getTask(); 
	    Log.debug("osp.Memory.PageFaultHandler",thread + "is proactively cleaning up page " + frame.getPage());
	    task.getSwapFile().write2(frame.getPage().getPageNumber(), frame.getPage(),thread);
	    frame.setDirty(false);
	}
    }
   

    private static Page findPageCandidate(boolean predicate, PageTable pageTable) {
	// The table holds 2^bits entries; for example, 4 address bits give 16 pages.
	int size = (int)Math.pow(2,MemoryManager.getPageAddressBits());

	for (int i = 0; i < size; i++) {
	    Page page = pageTable.pages[i];
	    if (!page.isBusy()) {
		// When predicate is true, only valid pages whose frame is unlocked qualify. When it is
		// false, any non-busy invalid page qualifies.
		if (
		    (predicate && page.isValid()) ||
		    (!predicate && !page.isValid())
		    ) {
		    if (page.isValid()) {
			Frame frame = page.getFrame();
			if (frame.getLockCount() == 0) { 
			    // we found a good page.
			    return page;
			}
		    } else {
			return page; // we found the page
		    }
		}
	    }
	}

	return null;
    }
    
}
