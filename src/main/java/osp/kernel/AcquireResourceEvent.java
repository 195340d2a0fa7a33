/*
 * Simulates a resource-acquisition event: it finds the thread of the current page table's task,
 * picks one resource from FrameTable at random, decides how many units to ask for within that
 * thread's maximum claim on it, and calls request on the resource. A thread with no recorded
 * claim, or with a zero claim on this resource, first gets a new random claim. fire releases the
 * event queue's engine lock at the end, whether or not a request was made.
 */
package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.memory.MemoryManager;
import osp.resource.Resource;
import osp.resource.ResourceTable;
import io.request.Iorb;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;

class AcquireResourceEvent extends SimulationParameters implements EventHandler {

  /** Called when an acquire resource event happens.
    * Picks a random resource and requests a random amount of it for the current thread.
   **/
  public void fire() { 

     Iorb currentThread = null;

     try
     {
      // Any null link in this chain throws NullPointerException, which leaves currentThread null,
      // so the event makes no request.
      currentThread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
     }
     catch (NullPointerException e)
     {}

     if(currentThread != null)
     {
       int resourceCount = FrameTable.getResourceCount();
       Resource chosenResource = FrameTable.getResource(Math.round(random.uniformInt(resourceCount -1, 0)));
	
       int capacity = chosenResource.getTotal();
       // Example: with capacity 10 and a draw of 9, maxClaim = 1 + ceil(6.3) = 8; the two checks
       // below keep it at most capacity and at least 1.
       int maxClaim = 1 + (int)Math.ceil(0.7*random.uniformInt(capacity -1, 0));

       if(maxClaim > capacity)
           maxClaim = capacity - 1;

       if(maxClaim <= 0)
           maxClaim = 1;

       int requestAmount = 0;

       if(!ResourceParameters.claims.containsKey(currentThread))
       {
          chosenResource.setClaim(currentThread, maxClaim);
          requestAmount   = random.uniformInt(maxClaim -1, 0) + 1;
       }
       else
       { 


           if(chosenResource.getMaxClaim(currentThread) == 0)
           {
            chosenResource.setClaim(currentThread, maxClaim);
            requestAmount   = random.uniformInt(maxClaim -1, 0) + 1;
           }
           else
           {
               requestAmount   = random.uniformInt(chosenResource.getMaxClaim(currentThread) -1, 0) + 1;
           }
       }
      
       if(requestAmount <=0)
         requestAmount = 1;
        
       if(requestAmount > chosenResource.getMaxClaim(currentThread))
       {
         Log.warn("osp.IFLModules.ResourceCB", "request(" + currentThread + "," + chosenResource + "," + requestAmount + ") exceed the maxClaim(" + chosenResource.getMaxClaim(currentThread) + ")");
         requestAmount = chosenResource.getMaxClaim(currentThread);
       }


      Log.debug(this, "Acquire Resource Event occurs");
      ResourceParameters.resourceAcquireCount++;
      chosenResource.request(requestAmount);
      
     }

     // Reached on both paths, so the lock is released even when no current thread was found.
     SimulationParameters.eventQueue.engineLock.release(); 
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
