package osp.memory;

import io.request.Iorb;
import osp.interrupts.Dispatcher;
import osp.utilities.DebugFlags;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;

public class MemoryManager extends osp.kernel.MemoryManager
{

	/**
	 * Equal to 2 to the power (address bits - page bits), e.g. 16 and 4 give 4096.
	 */
	private static int pageSize;

	public static void initFrames()
    {
		// All frames exist before the swap-out daemon starts.
		for (int i=0; i<getFrameCount(); i++)
            setFrame(i, new Frame(i));

		pageSize = (int)Math.pow(2,getAddressSpaceBits()-getPageAddressBits());

		PageFaultHandler.startSwapoutDaemon();
    } /* initFrames */
	

	public static Page referencePage(int address, int referenceType, Iorb thread)
    {
	// The address is divided by 2^(address bits - page bits). With 16 and 4 bits, address 8200
	// gives entry 2.
	int pageNumber = address / (int)Math.pow(2,getAddressSpaceBits()-getPageAddressBits());

	Page page = getCurrentPageTable().pages[pageNumber];

	// Taken before blocking, so a page validated while this thread waited does not count as this
	// thread's first fault.
	boolean first_pagefault = !page.isValid() && page.getValidatingThread() == null;

        Log.debug("osp.Memory.MMU", "Referencing main memory address "+address+", "+page+", "+referenceTypeName(referenceType));        

        {

	    /* If the page is busy with validation or prepaging, then block thread
	       on the page. We don't need to process faults for pages that are being loaded.
	    */
	    if ( page.getValidatingThread() != null || page.prepaging ) {
	       if (page.getValidatingThread() == thread)
			Log.warn ("osp.Memory.MMU","Something wrong: " + page + " is referenced again by " + thread + " that previously caused pagefault and before the page fault finished");
	       Log.debug ("osp.Memory.MMU",thread + " has requested " + page + ", which is being brought in by (another) " + page.getValidatingThread()
			+"\n\t  Suspending "+thread+" on "+page+" until the page fault is finished");
	       
	       // Returns after waiting. Frame bits are updated only if the page became valid and the
	       // thread's own reference type is not 22.
	       thread.suspend2(page);
		   
	       if (page.isValid() && thread.getStatus() != 22) {
	          if (referenceType == 22) {page.getFrame().setDirty(true);}
	          page.getFrame().setReferenced(true);
            }
		   	
		   Log.debug ("osp.Memory.MMU",page + " valid=" + page.isValid());
	       return page;
            }

	    /* Pagefault generated if page isn't valid, but the thread hasn't been marked as
	       "validating" yet.
	       However, DebugFlags.missingFaultFlag.isEnabled() may prevent the generation
	       of a pagefault, even if it is appropriate. And
	       DebugFlags.validFaultFlag.isEnabled() may cause a page fault, even though
	       page is already valid.
	    */
	    boolean pagefault = (first_pagefault && !DebugFlags.missingFaultFlag.isEnabled()) 
					|| DebugFlags.validFaultFlag.isEnabled();
	    // The dispatcher receives page, reference type and thread before the scheduler is set, in
	    // that order.
	    if ( pagefault ) {
	       
	       // Should only reach this code if the Page is
	       // invalid, but that isn't always true when the above debug flag is set...
	       if (page.isValid())
		   DebugFlags.validFaultFlag.report(page + " is valid, yet page fault is generated");
	       
	       Log.debug ("osp.Memory.MMU",page + " is invalid");
	       
	       if(DebugFlags.nullPageFlag.isEnabled())
		   {
			   DebugFlags.nullPageFlag.report("Setting null page for interrupt");
			   Dispatcher.setPage(null);
            }
	       else
		   {
			   Dispatcher.setPage(page);
			   Log.debug("osp.Memory.MMU", "Preparing for pagefault: "+page+","+thread);
            }
	       
	       if (DebugFlags.noneReferenceTypeFlag.isEnabled())
		   {
			   DebugFlags.noneReferenceTypeFlag.report("Setting NONE for reference type");
			   Dispatcher.setReferenceType(-1);
            }
	       else
		   Dispatcher.setReferenceType(referenceType);
			
	       if (DebugFlags.nullThreadFlag.isEnabled()) {
		   		DebugFlags.nullThreadFlag.report("Setting null thread for interrupt");
				Dispatcher.setThread(null);
            }
	       else
		   Dispatcher.setThread(thread);
	       Dispatcher.raisePageFault();
	       
	       // When the simulation stops this returns null, so callers must handle a null page. It
	       // exits instead unless embedded or interactive is set.
	       if (SimulationParameters.isFinished()) {
		   if (!SimulationParameters.embedded && !SimulationParameters.interactive)
		      System.exit(0);
		   
		   return null;
		   }

            }
            else
            {
                if (!page.isValid()) {
                    DebugFlags.missingFaultFlag.report("Page fault expected, but wasn't generated");
                }
		
        Log.debug ("osp.Memory.MMU",page + " is in memory");

            }

            // Update the frame bits of a valid page
            if (page.isValid())
            {
				// Frame bits are touched only for a page that is valid at this point, whether or
				// not a fault was raised.
				if (pagefault)
					Log.debug ("osp.Memory.MMU",page + " is still valid after pagefault");
				if (DebugFlags.referencedBitFlag.isEnabled())
				{
					DebugFlags.referencedBitFlag.report("Setting referenced bit FALSE instead of TRUE");
					page.getFrame().setReferenced(false);
				}
				else
					page.getFrame().setReferenced(true);
				// For reference type 22 this flag check comes first, so dirtyOnReadFlag is not
				// reported for that type.
				if (DebugFlags.dirtyOnWriteFlag.isEnabled()
						&& referenceType == 22)
				{
					DebugFlags.dirtyOnWriteFlag.report("Not setting frame dirty on write");
				}
				else if(referenceType == 22 || DebugFlags.dirtyOnReadFlag.isEnabled())
				{
					if (referenceType != 22)
						DebugFlags.dirtyOnReadFlag.report("Setting frame dirty on read");

					page.getFrame().setDirty(true);
				}
            }
	    
	    Log.debug ("osp.Memory.MMU","Leaving do_refer()");
            return page;

        }
    }

	public static void onInit () {}
	public static void onShutdown () {}

}
