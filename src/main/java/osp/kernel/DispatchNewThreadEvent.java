package osp.kernel;

import osp.kernel.Event;
import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.memory.MemoryManager;
import osp.port.Port;
import osp.port.Message;
import osp.tasks.DiskRequest;

class DispatchNewThreadEvent extends Event
    implements EventHandler
{
    /**
     * Once a WriteFileThread is started this returns without releasing the engine lock. A missing
     * thread, an existing real thread or a failed port open all fall through to the release.
     */
    public void fire() { 
        ThreadCB lt = null;
        DiskRequest of = null;
        
        try {
            of = MemoryManager.getCurrentTask().getDiskRequest();
            lt = of.getThread();
        } catch(NullPointerException e){ lt = null; }
        
        if (lt!=null && lt.getRealThread()==null) {
            Message m =
			new Message(PortManager.messageLength());
            Port p = PortManager.openPort(of,true);
            if (p!=null) {
                WriteFileThread wft = new WriteFileThread(p,m);
                lt.setRealThread(wft);
                wft.start();
                
                return;
			}
		}
        eventQueue.engineLock.release();
	}
    
    public double estimateCost(SchedulableEvent event, long currentTime, String caller) {
        return 0d;
	}
    
    public int checkStatus(SchedulableEvent event, long currentTime, String caller) {
        return 0;
	}
    
    public void onEvent(SchedulableEvent event, long currentTime, String caller) {
    }
}
