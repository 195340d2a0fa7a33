/*
 * Simulates a file read as a kernel thread: under the engine lock it records the event, picks a
 * page and an open file, and reads a random block of that file into the page for the stored
 * thread. The event is discarded when no page can be swapped in or no file is open.
 */
package osp.kernel;

import osp.memory.Page;
import osp.kernel.ThreadCB;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;

public class ReadFileEvent extends KernelThread
{
	ThreadCB thread;

	public ReadFileEvent(ThreadCB thread)
	{
		super("ReadFileThread");
		this.thread = thread;
	}

	@Override
	public void run()
	{
		SimulationParameters.eventQueue.engineLock.acquire();
		osp.stats.Statistics.readFile.recordOccurrence();
		Page page = MemoryManager.tryGetPage((SimulationParameters.random.nextDouble() <= 0.90));
		// The event is skipped only when the page is invalid and every frame is locked or
		// reserved; a valid page always goes on to the file lookup.
		if (!page.isValid() && MemoryManager.allFramesLockedOrReserved())
		{
			Log.debug(this, "All frames are locked or reserved: no swap-in is possible -- discarding event");
		}
		else
		{
			OpenFile f = OpenFile.findOrCreateOpenFile(.90);
			if (f == null)
			{
				Log.debug(this, "Read file event: no open files -- discarding event");
			}
			else
			{
				long blockCount = f.getInode().getBlockCount();
				// The block number is drawn uniformly between 0 and the file's block count.
				int blockNumber = (int) SimulationParameters.random.uniformLong(blockCount, 0);
				Log.debug(this, "Read file event occurs");
				f.read2(blockNumber, page, (io.request.Iorb)thread);
			}
		}
		// Reached on every path, including both discard branches.
		finish(this);
	}
}
