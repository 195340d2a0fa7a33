package osp.resource;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import osp.kernel.ResourceParameters;
import osp.memory.MemoryManager;
import io.request.Iorb;
import osp.utilities.Log;

/**
    A resource with a number of instances that threads acquire and
    release through resource requests. With deadlock method 0 every
    request passes a safety check (deadlock avoidance); with method 1
    a request is granted whenever enough instances are available and
    deadlocks are detected and recovered from later.

    Granted states of a request: 0 denied, 1 suspended, 2 granted.
    Thread status 22 marks a killed thread.
*/
public class Resource extends ResourceParameters {

    // Constructor and initialization -----------------------------
    // An integer indicating the number of resources in the system
    private static int resourceCount = 0;

    // threads that own a rrb, with their corresponding request
    private static Hashtable owners = new Hashtable();

    // A sentinel dummy object
    private static ResourceRequest sentinel = new ResourceRequest(null, null, 0);

    /**
       Constructor: returns a new resource with a given number of
       instances.
    */
    public Resource(int total) {
        super(total);
    }

    /**
       Class initialization routine
    */
    public static void init() {
        // Read once here. Every loop over ResourceTable below runs from 0 to resourceCount − 1, so
        // init() has to run after the table is filled.
        resourceCount = ResourceTable.getResourceCount();
        owners.clear();
    }

    /**
       This method is called when the current thread requests
       <tt>amount</tt> instances of this resource. Returns the
       request, or null if the thread would hold more than the total.
    */
    public ResourceRequest request(int amount) {
        Iorb requestingThread = null;

        ResourceRequest rrb = null;

        // Get a reference to the current thread - to who this request
        // belongs.
        try {
            // The thread
            requestingThread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
        } catch(NullPointerException e) {}

        Log.debug(this, requestingThread+" is acquiring "+amount+" instances of "+this);

        // if requested and already have the resource exceed total of
        // instances, ignore this request
        if(amount + getAllocated(requestingThread) > getTotal()) {
            Log.debug(this, requestingThread + " requests " + amount + " instances of " + this + " and holds " + getAllocated(requestingThread) + " instances. This exceeds the total of " + getTotal() + " for this resource. Ignoring this request");

            return null;
        }

        // if owners does not contain requestingThread, add it to
        // owners
        if(!owners.containsKey(requestingThread)) {
            // The sentinel is built with a null thread and amount 0. findGrantable skips it, and
            // findDeadlocked reads it as no pending request. The entry still puts the thread among
            // the owners keys that detection and the safety check walk.
            owners.put(requestingThread, sentinel);
        }

        // create a rrb
        rrb = new ResourceRequest(requestingThread, this, amount);

        // deadlock avoidance
        if(getDeadlockMethod() == 0) {
            // avoidDeadlock sets the granted state itself and may already have suspended the
            // thread. Only state 2 still needs grant2() here.
            int granted = avoidDeadlock(rrb);

            // the request is safe: grant it
            if(granted == 2) {
                // grant this resource to the thread
                rrb.grant();
            }

            // if the rrb is suspended and not in the owners, then add
            // it with its requesting thread to the owners
            if(rrb.getGranted() == 1 &&
                    !owners.containsValue(rrb)) {
                // The thread now maps to its waiting request instead of the sentinel, so
                // findGrantable finds it again after a release.
                owners.put(requestingThread, rrb);
            }
        }

        // deadlock detection
        if(getDeadlockMethod() == 1) {
            // if requested <= available, grant
            if(amount <= getAvailable()) {
                // With detection, enough available instances is the only test. No safety check is
                // made, and any deadlock this causes is left to findDeadlocked.
                rrb.grant();
            } else {
                // requested > available: suspend the requesting thread
                // on this rrb
                if(requestingThread.getStatus() != 30) {
                    // For a thread whose status is 30 the request is neither marked 1 nor
                    // suspended, but it is still entered in owners below.
                    Log.debug(this, rrb + " can't be granted -- blocking " + requestingThread);

                    rrb.setGranted(1);

                    // The state is set before suspend() so it already reads 1 while the thread
                    // waits.
                    requestingThread.suspend2(rrb);
                }

                // record the waiting rrb in the owners table
                if(!owners.containsValue(rrb)) {
                    owners.put(requestingThread, rrb);
                }
            }
        }

        // For a deadlock method other than 0 or 1 neither branch runs, and the request is returned
        // as created.
        Log.debug(this, "Leaving do_acquire() and returning " + rrb);

        // return rrb
        return rrb;
    }

    /**
       Kill the deadlocked threads one after another until no deadlock
       is left, then grant every request that has become grantable.
    */
    public static void deadlockRecover2(Vector deadlocked) {
        Log.debug("osp.Resources.ResourceCB", "Entering deadlockRecover()");

        boolean firstKill = true;

        // Threads are killed in vector order, and detection reruns after each kill. The loop stops
        // as soon as no deadlock remains, so at most deadlockedSize threads die.
        int deadlockedSize = deadlocked.size();

        for(int i = 0; i < deadlockedSize; i++) {
            Iorb deadlockedThread = (Iorb) deadlocked.get(i);

            if(firstKill == true) {
                Log.debug("osp.Resources.ResourceCB", "Killing " + deadlockedThread + " to recover from a deadlock");

                // kill this thread
                deadlockedThread.kill2();
            }

            // stop once all deadlocks are broken, otherwise keep
            // killing
            Vector deadlockedAgain = findDeadlocked();
            if(deadlockedAgain == null) {
                break;
            }

            // kill another deadlocked thread.
            firstKill = true;
        }

        // free all runnable thread waiting for acquiring resource
        ResourceRequest grantableRRB;
        // Each granted request has its owners entry reset to the sentinel, which takes it out of
        // findGrantable's search; the loop ends when nothing grantable is left.
        while((grantableRRB = findGrantable()) != null) {
            // grant all of them following the order they are found
            grantableRRB.grant();

            // the thread no longer waits: point its owners entry to
            // the sentinel
            owners.put(grantableRRB.getThread(), sentinel);
        }
    }

    /**
       Checks all waiting threads for deadlocks, which are then
       resolved. This method calls <tt>deadlockRecover2()</tt> in order
       to recover from the deadlock. if no deadlock is found, return
       null.
    */
    public static Vector recoverDeadlock() {
        // The returned vector lists the threads found before recovery, not only the ones killed.
        Vector deadlocked = findDeadlocked();

        if(deadlocked != null) {
            deadlockRecover2(deadlocked);
            return deadlocked;
        }

        return null;
    }

    /**
       Find all the deadlocked threads. Returns null if there are
       none.
    */
    public static Vector findDeadlocked() {
        int i, j;
        int requested = 0;

        Enumeration allThreadsKey;
        Iorb owner;

        // initialize Work vector (the available resources of size
        // resourceCount)
        int av[] = new int[resourceCount];
        // av is the Work vector, indexed by table position. It is later indexed with
        // getResource().getId(), so a resource id must equal its position in ResourceTable.
        for(i = 0; i < resourceCount; i++) {
            av[i] = ResourceTable.getResource(i).getAvailable();
        }

        // main funciton
        Log.debug("osp.Resources.ResourceCB", "Entering Deadlock Detection Algorithm");

        // a table contains all threads that are involved in deadlock
        // detection algorithm, with boolean indicator indicating if
        // they are possibly deadlocked or not
        Hashtable deadlockChecker = new Hashtable();

        // go onto the owners hashtable and load all threads in
        // there. For these threads, set their boolean indicator to
        // false first
        allThreadsKey = owners.keys();
        // Threads holding no instances start unmarked and are never reported. Threads holding any
        // instance of any resource start marked as possibly deadlocked.
        while(allThreadsKey.hasMoreElements()) {
            // thread to be loaded to the deadlockChecker table
            owner = (Iorb) allThreadsKey.nextElement();

            // a thread starts as not deadlocked: step 1
            deadlockChecker.put(owner, new Boolean(false));

            // if this thread has some resources allocated, it is
            // possibly deadlocked: step 3
            for(i = 0; i < resourceCount; i++) {
                if(ResourceTable.getResource(i).getAllocated(owner) != 0) {
                    deadlockChecker.put(owner, new Boolean(true));
                    break;
                }
            }
        }

        // finding unfinished processes: step 2
        boolean changed;

        // steps 5 and 6
        do {
            // changed starts with false
            changed = false;

            allThreadsKey = owners.keys();

            // go over all threads in this do-while loop, if
            // allThreadsKey has more element to be processed
            while(allThreadsKey.hasMoreElements()) {
                owner = (Iorb) allThreadsKey.nextElement();

                // canGrant flag indicating if this thread can be
                // granted its requested resources
                boolean canGrant = false;

                // only threads still marked as possibly deadlocked are
                // processed
                if(((Boolean) deadlockChecker.get(owner)).booleanValue()) {
                    // assume that the request can be satisfied
                    canGrant = true;

                    // find how much this owner of RRB requests
                    requested = ((ResourceRequest) owners.get(owner)).getRequested();

                    // a nonzero request can only be granted if it does
                    // not exceed av
                    if(requested != 0) {
                        // Only the single pending request is compared, against the Work entry of
                        // its own resource; a sentinel entry asks for 0 and always passes. E.g. a
                        // request for 3 with 2 in Work keeps the thread marked.
                        if(requested > av[((ResourceRequest) owners.get(owner)).getResource().getId()]) {
                            // not be able to grant, continue others
                            // step 5
                            canGrant = false;
                        }
                    }

                    // step 6: Work = Work + Allocated
                    if(canGrant) {
                        // update available resources because now we
                        // have one possibly deadlocked thread less
                        for(j = 0; j < resourceCount; j++) {
                            // A thread that can finish returns everything it holds to Work, which
                            // may let threads skipped earlier in this pass finish.
                            av[j] += ResourceTable.getResource(j).getAllocated(owner);
                        }
                        // step 3: reset indicator to false, not
                        // deadlocked, not anymore possibly deadlocked
                        deadlockChecker.put(owner, new Boolean(false));

                        // Another full pass follows whenever a thread was cleared. Each thread is
                        // cleared at most once, so the loop ends after at most one pass more than
                        // the number of threads.
                        changed = true;
                    }
                }
            }
        } while(changed);

        // step 7: all processes with possibly-deadlocked indicator
        // true are in deadlock
        // declare vector that will return the deadlock threads.
        Vector deadlocked = new Vector();

        // build a message listing all deadlocked threads
        StringBuffer message = new StringBuffer("");

        message.append("List of deadlocked threads:\n\t");

        allThreadsKey = deadlockChecker.keys();

        while(allThreadsKey.hasMoreElements()) {
            owner = (Iorb) allThreadsKey.nextElement();

            if(((Boolean) deadlockChecker.get(owner)).booleanValue()) {
                message.append(owner + ",");

                // add the thread to the deadlocked vector that will be
                // returned
                deadlocked.addElement(owner);
            }
        }

        // no deadlocked thread?
        if(deadlocked.isEmpty()) {
            // Callers test for null, not for an empty vector.
            return null;
        } else {
            Log.debug("osp.Resources.ResourceCB", message.toString());

            return deadlocked;
        }
    }

    /**
       Deadlock avoidance: decides whether a request is denied (0),
       suspended (1) or granted (2), sets its granted state and
       suspends the requesting thread where needed.
    */
    int avoidDeadlock(ResourceRequest rrb) {
        // the requesting Thread
        Iorb requestingThread = rrb.getThread();

        // the requested amount of resources
        int requested = rrb.getRequested();

        // the sharable resources
        Resource sharable = rrb.getResource();

        Log.debug(this, "Entering deadlock avoidance algorithm");

        // if the requested + allocated_already > the thread's maximum,
        // deny
        if(sharable.getAllocated(requestingThread) + requested >
                sharable.getMaxClaim(requestingThread)) {
            // E.g. holding 2 with a maximum claim of 4, a request for 3 is denied. The thread is
            // not suspended and its owners entry is left as it is.
            Log.debug(this, rrb + " denied: Alloc+Req > Max");
            rrb.setGranted(0);

            // retursn deined
            return 0;
        }

        // if request > available, then wait for resource, and don't
        // make duplicate rrb in owners if rrb already in owners
        if(requested > sharable.getAvailable()) {
            // A thread whose status is 30, or a request already in state 1, is not suspended
            // again. Either way the request ends in state 1 and 1 is returned.
            if(requestingThread.getStatus() != 30
                    && rrb.getGranted() != 1) {
                // add this rrb to the owners table
                if(!owners.containsValue(rrb)) {
                    owners.put(requestingThread, rrb);
                }

                Log.debug(this, rrb + " is suspended");
                requestingThread.suspend2(rrb);
            }
            rrb.setGranted(1);
            Log.debug(this, "In do_acquire(): Suspending " + rrb);

            // returns suspend
            return 1;
        }

        // if the state stays safe, grant resource
        if(isSafeState(rrb)) {
            // isSafeState alters the counts while it checks but restores them before returning.
            Log.debug(this, rrb + " is safe -- granting");
            rrb.setGranted(2);

            return 2;
        }

        // unsafe, suspend the rrb
        Log.debug(this, rrb + "is unsafe -- suspending");

        // Unlike the insufficient-available branch, this one also skips killed threads (status
        // 22).
        if((requestingThread.getStatus() != 30)
                && (requestingThread.getStatus() != 22)
                && (rrb.getGranted() != 1)) {
            if(!owners.containsValue(rrb)) {
                owners.put(requestingThread, rrb);
            }

            Log.debug(this, "Suspending the requesting " + requestingThread);

            requestingThread.suspend2(rrb);
        }

        rrb.setGranted(1);

        // returns suspend
        return 1;
    }

    /**
       This function pre-allocates the requested instances to the
       thread and then checks whether all threads in the owners table
       can still finish. The pre-allocation and the available counts
       are restored before returning.

       If there are some unfinished processes, then the system is in
       unsafe state, and there may be deadlock.
    */
    static boolean isSafeState(ResourceRequest rrb) {
        // the thread, the resoruce and the requested amount get from
        // rrb
        Iorb thread = rrb.getThread();
        Resource resource = rrb.getResource();
        int requested = rrb.getRequested();

        // thread's allocated resources
        int allocated = resource.getAllocated(thread);

        // if request > available, no need going further, just
        // suspends it
        if(requested > resource.getAvailable()) {
            // Too few instances available means unsafe without running the full check.
            return false;
        }

        Enumeration allThreadsKey;
        Iorb owner;

        // initialize Work vector (the available resources of size n)
        int tmpAvail[] = new int[resourceCount];

        for(int i = 0; i < resourceCount; i++) {
            // Snapshot of every available count. The counts are restored from it at the end,
            // because the check below writes into the live resources.
            tmpAvail[i] = ResourceTable.getResource(i).getAvailable();
        }

        // we have to pre-allocate all the requested resources to check
        // if it is grantable or not use routine without creating
        // copies of all resources
        resource.setAllocated(thread, allocated + requested);
        // The request is pre-allocated in place; e.g. 4 available, 1 held and 2 requested read as
        // 2 available and 3 held during the check.
        resource.setAvailable(tmpAvail[resource.getId()] - requested);

        // stores a group of unique thread
        Vector remainingThreads = new Vector();

        // go onto the owners hashtable and to get an enumeration
        // iterator for it
        allThreadsKey = owners.keys();
        // Keys are copied into a vector, so finished threads can be removed without changing
        // owners.
        while(allThreadsKey.hasMoreElements()) {
            // get the current thread by the corresponding key
            owner = (Iorb) allThreadsKey.nextElement();

            // add this thread to the vector
            remainingThreads.addElement(owner);
        }

        // finding unfinished processes: step 2
        boolean changed = true;

        // find if there are enough resource to be granted, we don't
        // necessarily "pre-grant" it because we don't know for sure
        // it is granted if there are unfinished threads here
        while(changed) {
            // Each pass looks for the first thread whose remaining need, maximum claim minus
            // allocation, fits the current available count of every resource.
            boolean canGrant = true;

            owner = null;

            // canGrant flag indicating if this thread can be granted
            // its requested resources
            for(int i = 0; i < remainingThreads.size(); i++) {
                // assume that the thread can finish
                canGrant = true;

                // grant the next process
                owner = (Iorb) remainingThreads.get(i);

                // all process finished
                if(remainingThreads.isEmpty()) {
                    // undo the pre-allocation
                    resource.setAllocated(thread, allocated);
                    resource.setAvailable(tmpAvail[resource.getId()]);

                    Log.debug("osp.Resources.ResourceCB", rrb + " is safe -- will be granted");

                    return true;
                }

                // the thread can finish only if its remaining need
                // fits the available instances of every resource
                for(int j = 0; j < resourceCount; j++) {
                    Resource tmpResource =
                        ResourceTable.getResource(j);

                    if((tmpResource.getMaxClaim(owner) -
                            tmpResource.getAllocated(owner)) >
                            tmpResource.getAvailable()) {
                        // not all resources are less than or equal
                        // to its max request, go to next thread step
                        // 5
                        canGrant = false;
                    }
                }

                // grant the process if all resources can be granted
                // to it
                if(canGrant) {
                    break;
                }
            }

            // step 6: Work = Work + Allocated
            if(canGrant) {
                for(int j = 0; j < resourceCount; j++) {
                    Resource tmpResource =
                        ResourceTable.getResource(j);

                    // The finished thread's allocations go back into the live available counts,
                    // which is why every count is restored from tmpAvail afterwards.
                    tmpResource.setAvailable(tmpResource.getAvailable() + tmpResource.getAllocated(owner));
                }
                // this thread can finish
                remainingThreads.remove(owner);

                // all process finished, then true
                if(remainingThreads.isEmpty()) {
                    break;
                }
            } else {
                // No thread could finish in this pass. Any thread left in remainingThreads makes the
                // state unsafe.
                changed = false;
            }
        }

        // release the resource and returns the available resource
        // given the initial available resource vector
        resource.setAllocated(thread, allocated);

        // Every resource gets its snapshot value back, which also undoes the pre-allocation's
        // effect on available.
        for(int i = 0; i < resourceCount; i++) {
            Resource tmpResource = ResourceTable.getResource(i);

            tmpResource.setAvailable(tmpAvail[i]);
        }

        // all threads can finish
        if(remainingThreads.isEmpty()) {
            // true if no deadlock
            return true;
        } else {
            // not safe state - possible deadlock
            return false;
        }
    }

    /**
       Releases all resources held by a thread and grants the requests
       that become grantable.
    */
    public static void releaseAllBy(Iorb thr) {
        // check if thr is in the owners queue, return if false;
        if(!owners.containsKey(thr)) {
            // Only threads with an owners entry are released; request() adds one before any
            // request object is created.
            Log.debug("osp.Resources.ResourceCB", thr + " doesn't own any resources");

            return;
        };

        // go through updating each resource
        for(int i = 0; i < resourceCount; i++) {
            Resource resource = ResourceTable.getResource(i);

            // get amount allocated to this thread
            if(resource.getAllocated(thr) != 0) {
                Log.debug("osp.Resources.ResourceCB", thr + " releases " + resource.getAllocated(thr) + " instances of " + resource);

                // return it back to the available count
                resource.setAvailable(resource.getAvailable() + resource.getAllocated(thr));
            }

            // set allocated to 0
            resource.setAllocated(thr, 0);
        }

        // and remove txhis thread from the owners list
        owners.remove(thr);

        // grant all runnable RRB
        ResourceRequest grantableRRB;
        // Every request found gets its entry reset to the sentinel, granted or not, so the same
        // request is not returned again.
        while((grantableRRB = findGrantable()) != null) {
            // don't grant it, if this is one of other killed ones or
            // is a killed one
            if(grantableRRB.getThread().getStatus() != 22
                    && grantableRRB.getThread() != thr) {
                grantableRRB.grant();

                owners.put(grantableRRB.getThread(), sentinel);

                Log.debug("osp.Resources.ResourceCB", grantableRRB + " was granted after the killed " + thr + " released its resources");
            }

            // point the thread's owners entry to the sentinel
            owners.put(grantableRRB.getThread(), sentinel);
        }
    }

    // Public methods ---------------------------------------------

    /**
       This method is called when a thread no longer needs a resource
       (or part of it). <tt>amount</tt> is the amount to release; more
       than the allocated amount is cut down to the allocated amount.
    */
    public void release(int amount) {
        Iorb requestingThread = null;

        ResourceRequest rrb = null;

        // get a reference to the current thread - to who this request
        // belongs.
        try {
            // the thread
            requestingThread = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
        } catch(NullPointerException e) { }

        Log.debug(this, requestingThread + " releases " + amount + " instances of " + this);

        // Releasing more than allocated
        int allocated = getAllocated(requestingThread);

        if(amount > allocated) {
            Log.debug(this, requestingThread + " trying to release " + amount + " instances of " + this + " but it has only " + allocated);

            // E.g. holding 2 and releasing 5 releases 2.
            amount = allocated;
        }

        // set the allocated to something else after release
        setAllocated(requestingThread, allocated - amount);

        // increase the available amount
        setAvailable(getAvailable() + amount);

        // grant all runnable RRB
        ResourceRequest grantableRRB = null;

        // The allocation and available counts are updated first, so waiting requests are tested
        // against the freed instances.
        while((grantableRRB = findGrantable()) != null) {
            // don't grant it, if it is a killed one
            if(grantableRRB.getThread().getStatus() != 22) {
                grantableRRB.grant();

                owners.put(grantableRRB.getThread(), sentinel);

                Log.debug(this, grantableRRB + " was granted");
            }

            // point the thread's owners entry to the sentinel
            owners.put(grantableRRB.getThread(), sentinel);
        }

        Log.debug(this, "Leaving do_release()");
    }

    /**
       Returns the first waiting request in the owners table that can
       be granted, or null if there is none.
    */
    public static ResourceRequest findGrantable() {
        if(!owners.isEmpty()) {
            // Values are copied to an array before the scan. Hashtable order is unspecified, so
            // which waiting request is found first is not fixed.
            Object[] requests = owners.values().toArray();

            for(int i = 0; i < requests.length; i++) {
                ResourceRequest rrb = (ResourceRequest) requests[i];

                // if this is just a place holder - sentinel
                if(rrb.getThread() == null) {

                    continue;
                }

                // deadlock avoidance: grantable if the state stays safe
                if(getDeadlockMethod() == 0) {
                    if(isSafeState(rrb)) {
                        Log.debug("osp.Resources.ResourceCB", "In do_release(): Found RRB to grant: " + rrb);
                        // With avoidance the state is set to 2 here, before the caller's grant2().
                        // With detection it is left to the caller.
                        rrb.setGranted(2);

                        return rrb;
                    }
                }

                // deadlock detection: grantable if enough is available
                if(getDeadlockMethod() == 1) {
                    if(rrb.getRequested() >
                            rrb.getResource().getAvailable()) {

                        continue;
                    }

                    Log.debug("osp.Resources.ResourceCB", "Found RRB to grant: " + rrb);

                    return rrb;
                }
            }
        }

        Log.debug("osp.Resources.ResourceCB", "No grantable RRBs found");

        return null;
    }

    // nothing to do
    public static void prepare() { }

    // nothing to do
    public static void teardown() { }

}
