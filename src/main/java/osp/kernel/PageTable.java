/*
 * Holds a task's pages and picks one at random for simulated events: it counts the eligible pages,
 * then walks to the chosen one.
 */
package osp.kernel;

import io.request.Iorb;
import osp.memory.Page;
import osp.tasks.DiskRequest;

/**
 * The page table of a task: one page per page number, 2^PageAddressBits in all.
 */
public class PageTable extends osp.utilities.SimulationObject
{
	public Page[] pages;

	private DiskRequest task;

	public PageTable(DiskRequest task)
	{
		this.task = task;
	}

	public final DiskRequest getTask()
	{
		return task;
	}

	/**
	 * Picks one page at random among the valid pages (or among the invalid ones) that no live
	 * thread is swapping in or out, since I/O into a page in transit is refused; null when there
	 * is no such page. A valid page in a reserved frame is a victim about to be swapped out.
	 */
	public final Page pickPage(boolean valid)
	{
		int count = 0;
		for (int i = 0; i < pages.length; i++)
			if (isPickable(pages[i], valid))
				count++;

		if (count == 0)
			return null;

		// The next loop returns the pick-th eligible page in index order, counting from 0: with
		// eligible pages at 2, 5 and 9 and pick 1, it returns pages[5].
		int pick = random.uniform(count, 0);
		for (int i = 0; i < pages.length; i++)
			if (isPickable(pages[i], valid) && pick-- == 0)
				return pages[i];

		return null;
	}

	private static boolean isPickable(Page page, boolean valid)
	{
		if (page.isValid() != valid || page.getValidatingThread() != null
				|| valid && page.getFrame().isReserved())
			return false;
		// Every page must be a PageTableEntry or the cast throws; an invalid page also needs no
		// effective thread, or one with status 22.
		Iorb thread = ((PageTableEntry)page).getEffectiveThread();
		return valid || thread == null || thread.getStatus() == 22;
	}
}
