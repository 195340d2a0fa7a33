/*
 * When the current task has a current thread that has no real thread yet, asks PortParameters for
 * a port of that task. If a port is found, a new PortThread for it becomes the thread's real
 * thread, the receive counter is raised and the PortThread is started. In that case fire returns
 * without releasing the engine lock. Otherwise the lock is released at the end. The other handler
 * methods return 0 or do nothing.
 */
package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.memory.MemoryManager;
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
      // A null page table or task is caught and leaves thread null, which skips port selection.
      try {
          task = MemoryManager.getCurrentPageTable().getTask();
          thread = task.getCurrentThread();
      }
      catch(NullPointerException ex) {}

      // A thread that already has a real thread is not given another one by this event.
      if (thread != null
          && thread.getRealThread() == null)
      {
          Port port;
          // When the draw is 1, any live port is chosen; otherwise a busy one is preferred.
          if(SimulationObject.random.uniformInt(70, 1) == 1){
              port = PortParameters.choosePort
                  (task, false);
          }
          else{
              port = PortParameters.choosePort
                  (task, true);
          }
          // When no port is found, nothing is started and control falls through to the lock
          // release.
          if(port != null){
              PortThread mt = new PortThread(port);
              
              thread.setRealThread(mt);
              
              PortParameters.portReceiveCount++;
              mt.start();
              return;
          }
      }
      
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
