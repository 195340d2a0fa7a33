package osp.memory;

import osp.tasks.DiskRequest;
import osp.utilities.DebugFlags;
import osp.utilities.Log;
import osp.kernel.PageTable;

public class FrameTable extends PageTable
{
	public FrameTable(DiskRequest task)
	{
		super(task);
		
		// One Page per entry, 2^pageAddressBits in total, e.g. 4 bits give 16 pages.
		int npages = (int)Math.pow(2,MemoryManager.getPageAddressBits());
		pages = new Page[npages];
		for (int i=0; i<npages; ++i)
		{
			pages[i] = new Page(this,i);
		}
	}
	
	
	/**
	 * Frees the hardware frames allocated to the task.
	 */
	public void freeDyingTaskFrames()
	{
		/* destroy entries for this task */
		DiskRequest dying = getTask();
		Page page;
		DiskRequest pageTask;

		// Every hardware frame is scanned. Frames with no page yield a null task and do not match
		// the dying task.
		for(int i=0; i<MemoryManager.getFrameCount(); ++i)
		{
			page = MemoryManager.getFrame(i).getPage();
			pageTask = page == null ? null : page.getTask();

			if (pageTask == dying)
			{
				Log.debug(this, "Dying task " + dying + " frees " + MemoryManager.getFrame(i));

				if(DebugFlags.freeFrameFlag.isEnabled())
					DebugFlags.freeFrameFlag.report("Should set frame as free, but won't");
				else
				{
					MemoryManager.getFrame(i).setPage(null);
					// A frame still under I/O keeps its dirty flag, which the disk interrupt
					// leaves as it is for a dead task; findFreeFrame cleans it when it is taken.
					if (MemoryManager.getFrame(i).getLockCount() == 0)
						MemoryManager.getFrame(i).setDirty(false);
				}
				
				// This check runs even when freeFrameFlag kept the page in the frame.
				if(MemoryManager.getFrame(i).getReservedBy() == dying)
				{
					if(DebugFlags.unreserveFlag.isEnabled())
						DebugFlags.unreserveFlag.report("Should unreserve frame, but won't");
					else
						MemoryManager.getFrame(i).unreserve(dying);
				}
			}
		}
	} /* freeDyingTaskFrames */

} /* class FrameTable */
