package osp.kernel;

import osp.events.PeriodicEvent;
import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import io.request.Iorb;
import osp.utilities.SimulationObject;
import osp.utilities.Log;

/**
   A daemon starts a new thread running its page handler each time
   its event is pulled off the event queue.
*/
public class Daemon extends SimulationObject
   implements EventHandler
{

  String name;
  PageHandler handler;
  int interval;
  /**
	Handles the occurrence of this daemon's event.
  */
  public void fire()
  {
    // Each firing creates a new daemon thread and a new Java thread to run the handler.
    Log.debug(this, this + " pulled off the event queue");

    // create thread
    Iorb tcb = ThreadCB.createDaemonThread2();

    // create real thread
    DaemonThread realThread = new DaemonThread(tcb, handler);
    ((ThreadCB)tcb).setRealThread(realThread);
    Log.debug(this, "Starting new Java thread for " +
                     "daemon " + tcb);
    realThread.start();
  }

  /**
   * All fields are set before the event is registered, so the first firing sees them.
   */
  public static void create(String name, PageHandler handler,
                            int interval){
      Daemon d = new Daemon();
      d.name = name;
      d.handler = handler;
      d.interval = interval;

      // The daemon runs through a PeriodicEvent every interval ticks.
      PeriodicEvent event = new PeriodicEvent(interval);
      event.addCallback(d, name);
      SimulationObject.eventQueue.addEvent(event, name);

      Log.debug("osp.IFLModules.Daemon",
                   "Created " + d);
  }
  
  @Override
  public String toString(){
    return "Daemon(" + name + "," + interval + ")";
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
