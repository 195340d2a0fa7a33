/*
 * Records one memory reference made by a thread: its address, reference type, and the page and
 * frame it touches. It can be built from a raw address or from a page. The frame is read once at
 * construction and is not refreshed later.
 */
package osp.kernel;

import osp.memory.Frame;
import osp.memory.Page;
import io.request.Iorb;

public class MmuReference extends osp.utilities.SimulationObject
{
	private int address;
	private Frame frame       = null;
    Page      page            = null;
    int       refType;
    Iorb thread;
    boolean   faultExpected    = false;
	boolean   faultHappened    = false;


	MmuReference(int address_, int refType_, Iorb thread_)
	{
		address  = address_;
		refType  = refType_;
		thread   = thread_;

	    // Page size is 2^(address bits − page bits); with 16 and 4 that is 4096, so address 8200
	    // falls on page 2.
	    int pageNumber = address / (int)Math.pow(2, (MemoryManager.getAddressSpaceBits() - MemoryManager.getPageAddressBits()));

	    page = thread.getTask().getPageTable().pages[pageNumber];

	    frame = page.getFrame();

	}

	MmuReference(Page page_, int refType_, Iorb thread_)
	{
		refType  = refType_;
		thread   = thread_;

		page = page_;

		frame = page.getFrame();

		// The address stored is the first byte of the page, e.g. page 2 with 4096-byte pages gives
		// 8192.
		address = page_.getPageNumber() * (int)Math.pow(2, (MemoryManager.getAddressSpaceBits() - MemoryManager.getPageAddressBits()));


	}

	@Override
	public String toString()
	{
		return new String("MMU.refer(Address(" + address + ")," +
		                        referenceTypeName(refType) + "," +
		                        thread + ")" +
				          "\n\t  [" + page + "," + frame +
				          ",ValidFlag(OSP)=" + page.isLoaded() +
				          ",ValidFlag(Student)=" + page.isValid() +
				          ",ValidatingThread=" +
				          page.getValidatingThread() + "]");
	}
}
