package osp.kernel;

import osp.events.PriorityEvent;
import osp.events.Schedulable;
import osp.events.Simulation;
import io.request.Iorb;
import osp.utilities.EventBase;
import osp.utilities.Trace;

/**
   A daemon starts a new thread running its page handler each time
   its event is pulled off the event queue.
*/
public class Daemon extends EventBase
   implements Schedulable
{

  String name;
  PageHandler handler;
  int priority;
  /**
	Handles the occurrence of this daemon's event.
  */
  public void fire()
  {
    // Each firing creates a new daemon thread and a new Java thread to run the handler.
    Trace.print(this, this + " pulled off the event queue");

    // create thread
    Iorb tcb = ThreadCB.createDaemonThread();

    // create real thread
    DaemonThread it = new DaemonThread(tcb, handler);
    ((ThreadCB)tcb).setRealThread(it);
    Trace.print(this, "Starting new Java thread for " +
                     "daemon " + tcb);
    it.start();
  }

  /**
   * All fields are set before the event is registered, so the first firing sees them.
   */
  public static void create(String name, PageHandler handler,
                            int priority){
      Daemon d = new Daemon();
      d.name = name;
      d.handler = handler;
      d.priority = priority;

      // The daemon runs through a PriorityEvent at the given priority.
      PriorityEvent bb = new PriorityEvent(priority);
      bb.register(d, name);
      EventBase.scheduler.addPriorityEvent(bb, name);

      Trace.print("osp.IFLModules.Daemon",
                   "Created " + d);
  }
  
  @Override
  public String toString(){
    return "Daemon(" + name + "," + priority + ")";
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
