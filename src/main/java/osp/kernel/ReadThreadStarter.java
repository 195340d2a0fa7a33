/*
 * Starts a read for the current thread. fire() takes the thread of the task whose page table is
 * installed, wraps it in a ReadFileEvent, attaches that to the thread and starts it as a Java
 * thread. Only when there is no current thread does fire() release the engine lock itself.
 */
package osp.kernel;

import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import io.request.Iorb;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;

class ReadThreadStarter extends SimulationParameters implements EventHandler {
   public void fire() {
      Iorb thread = null;
      // A null page table or task ends here with a caught exception, and a null thread is simply
      // assigned, so all three leave thread null.
      try {
         thread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
      } catch (NullPointerException ignored) {
         // no current task or no current thread
      }

      if (thread == null) {
         eventQueue.engineLock.release();
      } else {
         ReadFileEvent readThread = new ReadFileEvent(thread);
         ((ThreadCB)thread).setRealThread(readThread);
         Log.debug(this, "Starting new Java thread for read(): " + readThread.getName() + " (OSP thread " + thread + ")");
         readThread.start();
      }

   }

   public double estimateCost(SchedulableEvent event, long time, String name) {
      return 0.0D;
   }

   public void onEvent(SchedulableEvent event, long time, String name) {
   }

   public int checkStatus(SchedulableEvent event, long time, String name) {
      return 0;
   }
}
