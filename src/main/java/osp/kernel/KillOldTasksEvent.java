package osp.kernel;

import osp.events.Schedulable;
import osp.events.Simulation;
import osp.memory.MMU;
import io.request.Iorb;
import osp.utilities.EventBase;
import osp.utilities.Trace;

/**
   Kills old tasks when the current task has a running thread.
*/
class KillOldTasksEvent extends EventBase
   implements Schedulable
{

  /**
	Handles the occurrence of the KillOldTasksEvent.
  */
  public void fire()
  {
    Trace.print(this, "Kill old tasks event");

    Iorb tcb = null;
    try {
      tcb = MMU.getPageTable().getTask().getCurrentThread();
    }
    catch(NullPointerException ex) {}

    // Tasks are killed only when the current task has a current thread.
    if(tcb != null){
      TaskControl.killOldTasks();
    }

    // Always scheduled, so the event chain continues.
    scheduler.eventGenerator.scheduleNext();

  }
  
    public double estimateCost(Simulation simulation, long currentTime, String name){

      return 0;
    }

    public void onEvent(Simulation simulation, long eventTime, String eventID){
        
    }

    public int checkStatus(Simulation simulation, long eventTime, String eventID){
        return 0;
    }

}
