package osp.kernel;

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
	 * Picks one page at random among the valid pages (or among the invalid ones); null when there
	 * is no such page.
	 */
	public final Page pickPage(boolean valid)
	{
		int count = 0;
		for (int i = 0; i < pages.length; i++)
			if (pages[i].isValid() == valid)
				count++;

		if (count == 0)
			return null;

		int pick = random.uniform(count, 0);
		for (int i = 0; i < pages.length; i++)
			if (pages[i].isValid() == valid && pick-- == 0)
				return pages[i];

		return null;
	}
}
