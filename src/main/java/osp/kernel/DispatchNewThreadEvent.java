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
     * Once a PortThread is started this returns without releasing the engine lock. A missing
     * thread, an existing real thread or a failed port open all fall through to the release.
     */
    public void fire() { 
        ThreadCB lt = null;
        DiskRequest of = null;
        
        try {
            of = MemoryManager.getCurrentTask().getTask();
            lt = of.getCurrentThread();
        } catch(NullPointerException e){ lt = null; }
        
        if (lt!=null && lt.getRealThread()==null) {
            Message m =
			new Message(PortParameters.messageLength());
            Port p = PortParameters.choosePort(of,true);
            if (p!=null) {
                PortThread wft = new PortThread(p,m);
                lt.setRealThread(wft);
                PortParameters.portSendCount++;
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
