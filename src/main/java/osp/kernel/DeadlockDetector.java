package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import osp.events.PeriodicEvent;
import osp.resource.Resource;
import osp.utilities.SimulationParameters;

/**
 * Timer event that registers itself as its own callback, so each firing runs deadlock detection.
 */
class DeadlockDetector extends PeriodicEvent implements EventHandler {
   public DeadlockDetector(long interval) {
      super(interval);
      this.addCallback(this, "deadlock detection Callback");
   }

   /**
    * Detection runs first; the dispatcher is resumed only after it returns.
    */
   public void execute() {
      this.checkDeadlock();
      SimulationParameters.eventEngine.dispatcher.resume();
   }

   public void checkDeadlock() {
      Resource.detectDeadlock();
   }

   public double getWeight(SchedulableEvent context, long time, String name) {
      return 1.0D;
   }

   public void prepare(SchedulableEvent context, long time, String name) {
   }

   public int getPriority(SchedulableEvent context, long time, String name) {
      return 1;
   }
}
