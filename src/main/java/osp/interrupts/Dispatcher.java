/*
 * Holds the interrupt's context in static fields that the handlers read back through the getters.
 * raisePageFault uses whatever thread, page and reference type the caller set beforehand, while
 * raiseDiskInterrupt fills the context from the finished IORB itself. One handler of each kind is
 * made when the class loads and is reused for every interrupt.
 */
package osp.interrupts;

import io.request.Iorb;
import osp.kernel.IORB;
import osp.memory.Page;

/**
 * The interrupt vector: what the interrupt is about, and raising it, which runs its handler.
 */
public class Dispatcher
{
	private static Iorb thread;
	private static Page page;
	/**
	 * Holds -1 until setReferenceType is first called.
	 */
	private static int referenceType = -1;
	private static IORB iorb;
	private static InterruptHandler pageFaultHandler = new osp.memory.PageFaultHandler();
	private static InterruptHandler diskInterruptHandler = new io.device.InterruptHandler();

	public static Iorb getInterruptThread()
	{
		return thread;
	}

	public static void setThread(Iorb t)
	{
		thread = t;
	}

	public static Page getInterruptPage()
	{
		return page;
	}

	public static void setPage(Page p)
	{
		page = p;
	}

	public static int getInterruptReferenceType()
	{
		return referenceType;
	}

	public static void setReferenceType(int type)
	{
		referenceType = type;
	}

	public static IORB getInterruptIorb()
	{
		return iorb;
	}

	/**
	 * Raises the page-fault interrupt for the page, reference type and thread set before.
	 */
	public static void raisePageFault()
	{
		pageFaultHandler.handleInterrupt();
	}

	/**
	 * Raises the disk interrupt for a finished IORB.
	 */
	public static void raiseDiskInterrupt(IORB finished)
	{
		// The IORB and its thread are stored before the handler runs, so the handler finds them
		// through the getters.
		iorb = finished;
		thread = finished.getThread();
		diskInterruptHandler.handleInterrupt();
	}
}
