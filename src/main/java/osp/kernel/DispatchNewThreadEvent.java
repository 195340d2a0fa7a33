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
        ThreadCB thread = null;
        DiskRequest task = null;
        
        try {
            task = MemoryManager.getCurrentPageTable().getTask();
            thread = task.getCurrentThread();
        } catch(NullPointerException e){ thread = null; }
        
        if (thread!=null && thread.getRealThread()==null) {
            Message message =
			new Message(PortParameters.messageLength());
            Port port = PortParameters.choosePort(task,true);
            if (port!=null) {
                PortThread portThread = new PortThread(port,message);
                thread.setRealThread(portThread);
                PortParameters.portSendCount++;
                portThread.start();
                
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
