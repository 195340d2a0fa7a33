package osp.kernel;

import osp.kernel.Event;
import io.request.Iorb;

public class DaemonThread extends KernelThread
{
    Iorb thread;
    
    PageHandler handler;
	
    public DaemonThread(Iorb thread,PageHandler handler)
	{
        super("DaemonThread");
        
        this.thread = thread;
        this.handler=handler;
        
	}
    @Override
    public void run()
    {
        // Takes over the engine lock. Once handling ends, the daemon is killed and the
        // thread finishes, releasing the lock.
        Event.eventQueue.engineLock.acquire();
        handler.handle(thread);
        ((ThreadCB)thread).killDaemon();
        finish(this);
	} // run method
    
}
