/*
 * When the current page table's task has a current thread, picks a random path, normalizes it as a
 * directory path and creates it through FileSys.createFile with size 50000, then releases the
 * event queue's engine lock. The other EventHandler methods return 0 or do nothing.
 */
package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import io.request.Iorb;
import osp.utilities.SimulationObject;
import osp.utilities.Log;

class CreateDirEvent extends SimulationObject
   implements EventHandler
{

  /**
   * Handles the occurrence of the <tt>CreateDirEvent</tt>.
   */
  public void fire()
  {
    Iorb tcb = null;
    // A null anywhere in the page table, task or thread chain is caught here and leaves tcb null,
    // so the directory is not created.
    try {
      tcb = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
    }
    catch(NullPointerException ex) {}

    if(tcb != null){
        String dirName = FileSys.normalizeDirPath(FileSys.randomPath(0.1));
        Log.debug(this, 
                "Create dir event occurs");
        // strictSwapNames is true only for the duration of this createFile call and is cleared
        // right after.
        FileSys.strictSwapNames = true;
        FileSys.createFile(dirName, 50000);
        FileSys.strictSwapNames = false;
    }
    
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
