package osp.kernel;

import osp.memory.Page;
import osp.kernel.ThreadCB;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;

public class ReadFileEvent extends KernelThread
{
	ThreadCB task;

	public ReadFileEvent(ThreadCB ioOperation)
	{
		super("ReadFileThread");
		this.task = ioOperation;
	}

	@Override
	public void run()
	{
		SimulationParameters.eventQueue.engineLock.acquire();
		osp.stats.Statistics.readFile.recordOccurrence();
		// The argument is true about 90% of the time.
		Page page = MemoryManager.tryGetPage((SimulationParameters.random.nextDouble() <= 0.90));
		// A swap-in needs a frame that is not locked or reserved, so the event is dropped.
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
				long filesize = f.getInode().getBlockCount();
				// The start byte is drawn uniformly between 0 and the file size.
				int startByte = (int) SimulationParameters.random.uniformLong(filesize, 0);
				Log.debug(this, "Read file event occurs");
				f.read2(startByte, page, (io.request.Iorb)task);
			}
		}
		// Runs on every path, including discarded events.
		finish(this);
	}
}
