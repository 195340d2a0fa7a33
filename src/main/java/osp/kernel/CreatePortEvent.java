/*
 * Asks the port module to create a port, but only while the current task has a current thread, and
 * then releases the event queue's engine lock. The estimate and status methods return 0 and
 * onEvent does nothing.
 */
package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.memory.MemoryManager;
import osp.port.Port;
import io.request.Iorb;
import osp.utilities.SimulationObject;
import osp.utilities.Log;

/**
   Creates a port when the current task has a running thread.
*/
class CreatePortEvent extends SimulationObject
   implements EventHandler
{

  /**
	Handles the occurrence of the CreatePortEvent.
  */
  public void fire()
  {
  
    Log.debug(this, "Create port event");

    Iorb tcb = null;
    try {
      // Any null in the page table, task or thread chain is swallowed here and leaves tcb null,
      // which skips port creation.
      tcb = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
    }
    catch(NullPointerException ex) {}

    if(tcb != null){
      // The flag is cleared before Port.create() runs, so any value it holds afterwards was set
      // during this call.
      PortParameters.portCreated = false;
      Port.create();
    }

    // Released whether or not a port was created.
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
