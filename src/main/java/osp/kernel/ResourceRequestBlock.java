/*
 * A request by one thread for a number of instances of one resource, with a sequential id and a
 * granted count. grant() snapshots the resource's available and allocated counts, performs the
 * grant through ResourceRequest.doGrant() and checks that both counts moved by exactly the
 * requested amount. It then notifies the resource through onGrant() and checks that the thread is
 * no longer waiting. Each mismatch is logged, not thrown.
 */
package osp.kernel;

import osp.resource.Resource;
import osp.resource.ResourceRequest;
import io.request.Iorb;
import osp.utilities.Log;

public class ResourceRequestBlock extends Event {
   private Iorb thread;
   private Resource resource;
   private int requested;
   private int granted;
   private int id = 0;
   /**
    * Shared by all blocks: ids start at 0 and rise by one per block, and init() does not reset the
    * counter.
    */
   private static int nextId = 0;

   public static void init() {
   }

   public ResourceRequestBlock(Iorb thread, Resource resource, int requested) {
      this.thread = thread;
      this.resource = resource;
      this.id = nextId++;
      this.requested = requested;
      // granted changes only through setGranted(); grant() does not update it.
      this.granted = 0;
   }

   public final void grant() {
      Iorb thread = this.getThread();
      int available = this.getResource().getAvailable();
      int allocated = this.getResource().getAllocated(thread);
      ((ResourceRequest)this).doGrant();
      int newAvailable = this.getResource().getAvailable();
      int newAllocated = this.getResource().getAllocated(thread);
      // For example, with 5 available and 2 requested, 3 must remain available, and a thread that
      // held 1 must then hold 3.
      int expectedAvailable = available - this.getRequested();
      if (newAvailable != expectedAvailable) {
         Log.error(this, "After granting of " + this + ": The new number of available instances of " + this.getResource() + " should be " + expectedAvailable);
      }

      int expectedAllocated = allocated + this.getRequested();
      if (newAllocated != expectedAllocated) {
         Log.error(this, "After granting of " + this + " to " + thread + ": The new number of instances of " + this.getResource() + " allocated to " + thread + " should be " + expectedAllocated);
      }

      this.getResource().onGrant((ResourceRequest)this);
      // statuses from 30 upwards are waiting states
      if (thread.getStatus() >= 30) {
         Log.error(this, "After granting of " + this + " to " + thread + ": The thread should not be waiting");
      }

      Log.debug(this, "Leaving grant(" + this + "," + thread + ")");
   }

   public final int getGranted() {
      return this.granted;
   }

   public final void setGranted(int granted) {
      this.granted = granted;
   }

   public final int getId() {
      return this.id;
   }

   public final int getRequested() {
      return this.requested;
   }

   public final Iorb getThread() {
      return this.thread;
   }

   public final Resource getResource() {
      return this.resource;
   }

   public String toString() {
      return "RRB(Id(" + this.id + ")," + this.thread + ",Resource(" + this.resource.getId() + ")," + "Requested(" + this.requested + "))";
   }
}
