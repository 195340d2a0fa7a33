/*
 * While the current task has a current thread, picks a random path, makes sure it ends with a
 * slash and passes it to FileSys.deleteFile. The engine lock is released afterwards in both cases.
 * The other handler methods return 0 or do nothing.
 */
package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import io.request.Iorb;
import osp.utilities.SimulationObject;
import osp.utilities.Log;

/**
 * Deletes a randomly picked directory.
 */
class DeleteDirectoryEvent extends SimulationObject
  implements EventHandler
{
    /**
     * Handles the occurrence of the DeleteDirectoryEvent.
     */
    public void fire(){

        Iorb tcb = null;

        try {
            // A null anywhere in the chain is caught and leaves tcb null, so nothing is deleted.
            tcb = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
        }
        catch(NullPointerException ex) {}

        if(tcb != null){
                String dirName = FileSys.
                    randomPath(0.9);
                // Appends a slash when it is missing, so "a/b" becomes "a/b/" while "a/b/" is
                // passed unchanged.
                if(!dirName.endsWith("/")){
                    dirName = new String(dirName + "/");
                }
                Log.debug(this, 
                    "Delete directory event occurs");
                FileSys.deleteFile(dirName);
            
        }
        // Released whether or not a deletion was attempted.
        eventQueue.engineLock.release();
    }
    
    public double estimateCost(SchedulableEvent simulation, long currentTime, String name){

        return 0;
    }

    public void onEvent(SchedulableEvent simulation, long eventTime, String eventID){
        
    }

    public int checkStatus(SchedulableEvent simulation, long eventTime, String eventID){
        return 0;
    }

}
