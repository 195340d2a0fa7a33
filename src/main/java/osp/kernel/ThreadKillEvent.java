package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.utilities.SimulationParameters;
import osp.utilities.Log;

/**
 * Kills old threads each time it fires, then hands control to the scheduler.
 */
class ThreadKillEvent extends SimulationParameters implements EventHandler {
  

  /** Called when a thread kill event happens.  Prints a message, kills old threads.
   **/
  public void fire() {

     Log.debug(this, "Thread kill event occurs");
     ThreadCB.killOldThreads2();

     // Runs after the kills, so the next event sees the thread table without them.
     eventQueue.engineLock.release(); 
  }


  /** Used when estimating cost.
    * This particular event has no cost.
    * @return cost in time to execute this event
   **/
  public double estimateCost( SchedulableEvent se, long interarrivalTime, String mapKey ) { return 0; }


  
  public void onEvent( SchedulableEvent se, long currentTick, String mapKey ) {
  }
  
  
 
  
  /** Only implemented because this class implments EventHandler.
    * @return 0.
   **/
  public int checkStatus( SchedulableEvent se, long tick, String mapKey ) { return 0; }

} // end of class
