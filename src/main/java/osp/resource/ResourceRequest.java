package osp.resource;

import osp.kernel.ResourceRequestBlock;
import io.request.Iorb;
import osp.utilities.Log;

/**
   A request for resources.
*/
public class ResourceRequest extends ResourceRequestBlock {

    /**
       Create a request by thread <tt>t</tt> for <tt>amount</tt>
       instances of the resource <tt>r</tt>.
     */
    public ResourceRequest(Iorb t, Resource r, int amount) {
        super(t, r, amount);
    }

    /**
       Grant the resources to the thread. The resource's available
       count drops and the thread's allocation grows by the requested
       amount.
    */
    public void doGrant() {
        Log.debug(this, "Entering do_grant("+this+")");
        Iorb thread = getThread();
        Resource r = getResource();
        // Both new values are computed before either setter runs, so each uses the old counts;
        // e.g. 5 available, 1 held and 3 requested leave 2 available and 4 held.
        int av = r.getAvailable() - getRequested();
        int newalloc = r.getAllocated(thread) + getRequested();
        Log.debug(this,r+": Allocated set to "+newalloc+"; Available set to "+av);
        r.setAvailable(av);
        r.setAllocated(thread, newalloc);
        setGranted(2); // granted
        notifyThreads2(); // ResourceRequestBlock method
    }
}
