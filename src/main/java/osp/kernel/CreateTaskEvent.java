package osp.kernel;

import osp.events.Schedulable;
import osp.events.Simulation;
import osp.tasks.DiskRequest;
import osp.utilities.EventBase;
import osp.utilities.Trace;

class CreateTaskEvent extends EventBase
   implements Schedulable
{
  /**
   * Handles the occurrence of the CreateTaskEvent.
   */
  public void fire()
  {
    Trace.print(this, "Create task event occurs");
	// Both creating flags are cleared before the task is created.
	TaskControl.creating = false;
	ThreadCB.creating = false;
	DiskRequest.createTask();
	// Scheduling the next event keeps the event chain going.
	scheduler.eventGenerator.scheduleNext();
  }
  
  /**
   * A one-shot event still schedules the next generated event when it fires.
   */
  static void scheduleOneShot(int time){
      CreateTaskEvent cte = 
      new CreateTaskEvent();
      
      scheduler.addEvent(cte, "One-shot task create event", time);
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
