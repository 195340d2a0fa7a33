package osp.kernel;

import osp.kernel.Event;
import io.request.Iorb;

public class DaemonThread extends KernelThread
{
    Iorb task;
    
    PageHandler dispatcher;
	
    public DaemonThread(Iorb task,PageHandler dispatcher)
	{
        super("DaemonThread");
        
        this.task = task;
        this.dispatcher=dispatcher;
        
	}
    @Override
    public void run()
    {
        // Takes over the engine lock. Once handling ends, the daemon is killed and the
        // thread finishes, releasing the lock.
        Event.eventQueue.engineLock.acquire();
        dispatcher.handle(task);
        ((ThreadCB)task).killDaemon();
        finish(this);
	} // run method
    
}
