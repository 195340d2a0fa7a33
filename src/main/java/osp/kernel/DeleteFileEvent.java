/*
 * When fired with a current thread present, takes a path from FileSys.randomPath(0.9d), strips one
 * trailing slash and deletes that path with FileSys.deleteFile. Without a current thread it
 * deletes nothing. The engine lock is released in both cases.
 */
package osp.kernel;

import osp.utilities.Log;
import osp.kernel.Event;
import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import io.request.Iorb;
import osp.memory.MemoryManager;

class DeleteFileEvent extends Event
    implements EventHandler
{
    
    public void fire() { 
        Iorb thread;
        
        thread  =  null;
        
        try {
            thread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
        } catch(NullPointerException e) { thread = null; }
        
        if (thread!=null) {
            String path = FileSys.randomPath(0.9d);
            // For example, "/a/b/" becomes "/a/b" before deletion.
            if (path.endsWith("/")) {
                path  =  path.substring(0,path.length()-1);
			}
            Log.debug(this,"Delete file event occurs");
            FileSys.deleteFile(path);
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
