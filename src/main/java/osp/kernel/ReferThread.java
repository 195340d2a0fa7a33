package osp.kernel;

import io.request.Iorb;
import osp.utilities.SimulationParameters;

public class ReferThread extends KernelThread
{
	private int address;
	private int refType;
	private int retryCount;
	protected Iorb thread;



	public ReferThread(int address_, int refType_, Iorb thread_)
	{
		super("ReferThread");

		address = address_;
		refType = refType_;
		thread  = thread_;
	}


	@Override
	public void run()
	{
		// The thread takes over the engine lock before the reference is handled, and finishes
		// afterwards.
		SimulationParameters.eventQueue.engineLock.acquire();

		MemoryManager.handleReference(address, refType, thread);

		finish(this);
	}
}
