/*
 * While the current task has a current thread, asks ProcessState to kill old tasks, then releases
 * the event queue's engine lock. The estimate and status methods return 0 and onEvent does
 * nothing.
 */
package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import io.request.Iorb;
import osp.utilities.SimulationObject;
import osp.utilities.Log;

/**
   Kills old tasks when the current task has a running thread.
*/
class KillOldTasksEvent extends SimulationObject
   implements EventHandler
{

  /**
	Handles the occurrence of the KillOldTasksEvent.
  */
  public void fire()
  {
    Log.debug(this, "Kill old tasks event");

    Iorb tcb = null;
    try {
      // Any null in the page table, task or thread chain is caught and leaves tcb null, so no
      // tasks are killed.
      tcb = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
    }
    catch(NullPointerException ex) {}

    if(tcb != null){
      ProcessState.killOldTasks();
    }

    // Released whether or not tasks were killed.
    eventQueue.engineLock.release();

  }
  
    public double estimateCost(SchedulableEvent event, long currentTime, String name){

      return 0;
    }

    public void onEvent(SchedulableEvent event, long eventTime, String eventID){
        
    }

    public int checkStatus(SchedulableEvent event, long eventTime, String eventID){
        return 0;
    }

}
