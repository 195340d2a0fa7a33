/*
 * Carries one device IORB from scheduling to firing: schedule enqueues a new event holding the
 * IORB, and fire hands that IORB to the dispatcher as a disk interrupt and then releases the
 * engine lock. The other handler methods return 0 or do nothing.
 */
package osp.kernel;

import io.device.DeviceIorb;
import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.utilities.SimulationObject;

class DiskInterruptEvent extends SimulationObject
   implements EventHandler
{
	/**
	 * Set once by the constructor and passed to the dispatcher when the event fires.
	 */
	private DeviceIorb iorb;
	
	public DiskInterruptEvent(DeviceIorb iorb){
		this.iorb = iorb;
	}
  public void fire()
  {
    // The interrupt is raised before the engine lock is released.
    osp.interrupts.Dispatcher.raiseDiskInterrupt(iorb);
    eventQueue.engineLock.release();
  }

  /**
   * The time is passed unchanged to eventQueue.enqueue().
   */
  public static final void schedule(DeviceIorb iorb, int time){
      eventQueue.enqueue(new DiskInterruptEvent(iorb), "Disk interrupt", time);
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
