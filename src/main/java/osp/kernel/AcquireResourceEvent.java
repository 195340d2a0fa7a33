package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.memory.MMU;
import osp.resource.ResourceCB;
import osp.resource.ResourceTable;
import io.request.Iorb;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;

class AcquireResourceEvent extends SimulationParameters implements EventHandler {

  /** Called when an acquire resource event happens.
    * Picks a random resource and requests a random amount of it for the current thread.
   **/
  public void execute() { 

     Iorb currentThread = null;
     Object insertedThread = null;

     // A null anywhere in the chain leaves currentThread null. Then no request is made, but the
     // scheduler still advances.
     try
     {
      currentThread = MMU.getCurrentTask().getMemory().getIorb();
     }
     catch (NullPointerException e)
     {}

     if(currentThread != null)
     {
       int resourceCount = ResourceTable.getResourceCount();
       ResourceCB chosenResource = FrameTable.getFrame(Math.round(rng.randomInt(resourceCount -1, 0)));
	
       int capacity = chosenResource.getCapacity();
       // For example, capacity 10 and a draw of 9 gives 1 + ceil(6.3) = 8.
       int maxClaim = 1 + (int)Math.ceil(0.7*rng.randomInt(capacity -1, 0));

       // This clamp runs before the <= 0 check, so a capacity of 1 that yields 0 here is raised
       // back to 1.
       if(maxClaim > capacity)
           maxClaim = capacity - 1;

       if(maxClaim <= 0)
           maxClaim = 1;

       int requestAmount = 0;

       // A new claim is set when the thread has no claims at all or none on this resource.
       // Otherwise the request is drawn from the existing claim.
       if(!ResourceParameters.claims.containsKey(currentThread))
       {
          ((ResourceParameters) chosenResource).setClaim(currentThread, maxClaim);
          requestAmount   = rng.randomInt(maxClaim -1, 0) + 1;
       }
       else
       { 


           if(chosenResource.getClaim(currentThread) == 0)
           {
            ((ResourceParameters) chosenResource).setClaim(currentThread, maxClaim);
            requestAmount   = rng.randomInt(maxClaim -1, 0) + 1;
           }
           else
           {
               requestAmount   = rng.randomInt(chosenResource.getClaim(currentThread) -1, 0) + 1;
           }
       }
      
       if(requestAmount <=0)
         requestAmount = 1;
        
       // The request is capped at the thread's claim on this resource.
       if(requestAmount > chosenResource.getClaim(currentThread))
       {
         Log.warn("osp.IFLModules.ResourceCB", "request(" + currentThread + "," + chosenResource + "," + requestAmount + ") exceed the maxClaim(" + chosenResource.getClaim(currentThread) + ")");
         requestAmount = chosenResource.getClaim(currentThread);
       }


      Log.debug(this, "Acquire Resource Event occurs");
      chosenResource.request(requestAmount);
      
     }

     // Runs whether or not a request was made.
     SimulationParameters.scheduler.processNext(); 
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
