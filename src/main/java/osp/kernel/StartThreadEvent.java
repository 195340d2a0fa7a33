package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.memory.MMU;
import osp.port.Port;
import osp.tasks.DiskRequest;
import osp.utilities.SimulationObject;

class StartThreadEvent extends SimulationObject
  implements EventHandler
{

  /**
	Handles the occurrence of the StartThreadEvent.
  */
  public void fire()
  {
      
      ThreadCB thread = null;
      DiskRequest task = null;
      try {
          task = MMU.getPageTable().getTask();
          thread = task.getCurrentThread();
      }
      catch(NullPointerException ex) {}

      // Only a current thread that has no Java thread yet is started.
      if (thread != null
          && thread.getRealThread() == null)
      {
          Port port;
          // When the draw is 1, findPort is used; otherwise choosePort.
          if(SimulationObject.random.nextInt(70, 1) == 1){
              port = PortParameters.findPort
                  (task, false);
          }
          else{
              port = PortParameters.choosePort
                  (task, true);
          }
          if(port != null){
              PortThread mt = new PortThread(port);
              
              thread.setRealThread(mt);
              
              mt.start();
              // After a port thread starts, this returns without scheduling the next event.
              return;
          }
      }
      
      // Reached when no thread or no port was found.
      scheduler.eventGenerator.scheduleNext();
       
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
