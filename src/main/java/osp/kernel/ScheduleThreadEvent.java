/*
 * When fired, starts a ReferThread for the current thread if that thread has no real thread and
 * memory frames are neither all locked nor all reserved. In that case fire returns without
 * releasing the engine lock. Otherwise the lock is released, including when looking up the current
 * thread throws.
 */
package osp.kernel;

import osp.kernel.Event;
import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import io.request.Iorb;
import osp.memory.MemoryManager;

class ScheduleThreadEvent extends Event
    implements EventHandler
{
    public void fire() { 
        Iorb t = null;
        try {
            t = (MemoryManager.getCurrentPageTable().getTask()).getCurrentThread();
        } catch(Exception e){
            // Any exception during the lookup, not only a null pointer, ends the event here.
            eventQueue.engineLock.release();
            return;
        }
        
        if(t!=null && ((ThreadCB)t).getRealThread()==null
				   && !osp.kernel.MemoryManager.allFramesLocked()
				   && !osp.kernel.MemoryManager.allFramesReserved()) {
            // The address comes from the local access pattern when that is enabled, otherwise
            // uniformly from the address space.
            int address = (osp.kernel.MemoryManager.useLocalAccessPattern
							  ? osp.kernel.MemoryManager.nextLocalAddress(t)
							  : Event.random.uniform(osp.kernel.MemoryManager.addressSpace,0));
            
            ReferThread runThread
			= new ReferThread(address,21,t);
            ((ThreadCB)t).setRealThread(runThread);
            runThread.start();
            
            return;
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
