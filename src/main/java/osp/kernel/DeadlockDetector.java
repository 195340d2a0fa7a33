/*
 * Periodic deadlock check: each firing asks Resource to recover from deadlock, then releases the
 * event queue's engine lock. The constructor registers the object as its own callback, and the
 * other handler methods return fixed values.
 */
package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.events.PeriodicEvent;
import osp.resource.Resource;
import osp.utilities.SimulationParameters;

class DeadlockDetector extends PeriodicEvent implements EventHandler {
   public DeadlockDetector(long interval) {
      super(interval);
      this.addCallback(this, "deadlock detection Callback");
   }

   public void fire() {
      this.checkDeadlock();
      // Released only after recovery returns, so the engine lock is held for the whole check.
      SimulationParameters.eventQueue.engineLock.release();
   }

   public void checkDeadlock() {
      Resource.recoverDeadlock();
   }

   public double estimateCost(SchedulableEvent context, long time, String name) {
      return 1.0D;
   }

   public void onEvent(SchedulableEvent context, long time, String name) {
   }

   public int checkStatus(SchedulableEvent context, long time, String name) {
      return 1;
   }
}
