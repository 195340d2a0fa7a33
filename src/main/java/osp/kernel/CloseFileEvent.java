/*
 * When fired, looks up the current thread through the current page table's task. If there is one,
 * it gets a file from OpenFile.findOrCreateOpenFile(0d) and closes it with close2, unless that
 * file still has open references. Every path ends by releasing the event queue's engine lock. The
 * three scheduler callbacks return zero or do nothing.
 */
package osp.kernel;

import osp.utilities.Log;
import osp.kernel.Event;
import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import io.request.Iorb;
import osp.memory.MemoryManager;

class CloseFileEvent extends Event
    implements EventHandler
{
    
    public void fire() {
        OpenFile of;
        Iorb thread;
        
        thread = null;
        
        try {
            // A null anywhere along the page table, task and thread chain is caught and treated as
            // no current thread, so the event goes straight to the lock release.
            thread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
        } catch(NullPointerException e) { thread = null; }
        
        if (thread!=null) {
            of  =  OpenFile.findOrCreateOpenFile(0d);
            if (of!=null) {
                // openRefs above zero means the file is still referenced, so it is left open.
                if(of.openRefs> 0 ) {
                    Log.debug(this,"Close file event: protected file - ignoring");
				}
                else {
                    Log.debug(this,"Close file event occurs for "+of);
                    of.close2();
				}
			}
            else
                Log.debug(this,"Close file event: no open files -- ignoring");
		}
        
        // Releases the exclusive lock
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
