/*
 * fire clears the creating flags of ProcessState and ThreadCB, asks DiskRequest to create a task
 * and releases the engine lock. scheduleOneShot enqueues a new instance of this event to fire
 * after the given delay. The remaining handler methods return 0 or do nothing.
 */
package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.tasks.DiskRequest;
import osp.utilities.SimulationObject;
import osp.utilities.Log;

class CreateTaskEvent extends SimulationObject
   implements EventHandler
{
  /**
   * Handles the occurrence of the CreateTaskEvent.
   */
  public void fire()
  {
    Log.debug(this, "Create task event occurs");
	// Both flags are cleared before createTask runs.
	ProcessState.creating = false;
	ThreadCB.creating = false;
	DiskRequest.createTask();
	eventQueue.engineLock.release();
  }
  
  static void scheduleOneShot(int delay){
      CreateTaskEvent cte = 
      new CreateTaskEvent();
      
      eventQueue.enqueue(cte, "One-shot task create event", delay);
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
