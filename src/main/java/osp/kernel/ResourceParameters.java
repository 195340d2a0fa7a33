/*
 * Tracks one resource's instance counts per thread, plus the static configuration, counters and
 * claims table used by the resource events and deadlock handling. Allocations and grant times are
 * kept in per-resource tables keyed by thread. onGrant() records when a grant happens, and
 * onRelease() folds the time since then into a running average. loadConfig() must run before
 * init() and createEventDistributor(): it sets the table size that init() fills, and the
 * percentages and deadlock method that the distributor reads.
 */
package osp.kernel;

import java.util.Hashtable;

import osp.events.CallbackDistributor;
import osp.events.PeriodicEvent;
import io.request.Iorb;
import osp.resource.Resource;
import osp.resource.ResourceRequest;
import osp.sim.ParameterFileException;
import osp.utilities.Log;
import osp.utilities.SimulationObject;

/**
 * The checking layer of the resource module: a resource's id, total, available and allocated
 * instance counts, the threads' maximum claims, the resource configuration and counters, and the
 * events that acquire and release resources.
 */
public class ResourceParameters extends SimulationObject
{
	public static int resourceAcquireCount = 0;
	public static int resourceReleaseCount = 0;
	public static int resourceEventPercentage;
	public static int resourceAcquirePercentage;
	public static int resourceReleasePercentage;
	public static int maxResourceInstance;
	// 0: every request passes the safety check; 1: deadlocks are detected and recovered from
	public static int deadlockMethod;
	public static int detectionInterval;
	// Mean number of ticks from a grant to the release of instances of that resource
	public static double averageHoldTime = 0;
	/**
	 * The number of releases averaged into averageHoldTime so far.
	 */
	private static long holdCount = 0;

	// For each thread that has claimed any resource: its maximum claim per resource
	public static Hashtable<Iorb, Hashtable<ResourceParameters, Integer>> claims =
		new Hashtable<Iorb, Hashtable<ResourceParameters, Integer>>();

	private static int nextId = 0;

	private final int id;
	private final int total;
	private int available;
	/**
	 * Only threads that hold at least one instance have an entry; setting a count of 0 removes it.
	 */
	private final Hashtable<Iorb, Integer> allocated = new Hashtable<Iorb, Integer>();
	private final Hashtable<Iorb, Long> grantTimes = new Hashtable<Iorb, Long>();

	/**
	 * A resource with total instances, all available. Ids follow creation order, so a resource's
	 * id is its position in the resource table.
	 */
	public ResourceParameters(int total)
	{
		this.id = nextId++;
		this.total = total;
		this.available = total;
	}

	public final int getId()
	{
		return id;
	}

	public final int getTotal()
	{
		return total;
	}

	public final int getAvailable()
	{
		return available;
	}

	public final void setAvailable(int n)
	{
		available = n;
	}

	public final int getAllocated(Iorb thread)
	{
		// A null thread and a thread with no entry both read as 0 instances.
		if (thread == null)
			return 0;
		Integer n = allocated.get(thread);
		return n == null ? 0 : n.intValue();
	}

	public final void setAllocated(Iorb thread, int n)
	{
		if (thread == null)
			return;
		if (n == 0)
		{
			// Dropping to 0 also forgets the grant time, so a later onRelease() for this thread
			// adds nothing to the average.
			allocated.remove(thread);
			grantTimes.remove(thread);
		}
		else
			allocated.put(thread, n);
	}

	public final int getMaxClaim(Iorb thread)
	{
		if (thread == null)
			return 0;
		// A thread that has claimed nothing, or nothing of this resource, has a claim of 0.
		Hashtable<ResourceParameters, Integer> c = claims.get(thread);
		if (c == null)
			return 0;
		Integer n = c.get(this);
		return n == null ? 0 : n.intValue();
	}

	public final void setClaim(Iorb thread, int maxClaim)
	{
		// Creates the thread's claim table on first use; a second claim on the same resource
		// replaces the first.
		Hashtable<ResourceParameters, Integer> c = claims.get(thread);
		if (c == null)
		{
			c = new Hashtable<ResourceParameters, Integer>();
			claims.put(thread, c);
		}
		c.put(this, maxClaim);
	}

	public static int getDeadlockMethod()
	{
		return deadlockMethod;
	}

	/**
	 * Called by grant() once the counts are checked: the thread holds these instances from now.
	 */
	public final void onGrant(ResourceRequest rrb)
	{
		// A later grant to the same thread overwrites this time, so the hold measured at release
		// starts from the most recent grant.
		grantTimes.put(rrb.getThread(), eventQueue.getTime());
		Log.debug(this, rrb + " granted at " + eventQueue.getTime());
	}

	/**
	 * Adds the time since the thread's last grant of this resource to the average hold time.
	 */
	final void onRelease(Iorb thread)
	{
		Long since = grantTimes.get(thread);
		// A release with no recorded grant is left out of the average.
		if (since == null)
			return;
		long held = eventQueue.getTime() - since.longValue();
		// A running mean: with an average of 10 over 2 holds and a new hold of 40 ticks, it
		// becomes (20 + 40) / 3 = 20.
		averageHoldTime = (averageHoldTime * holdCount + held) / (holdCount + 1);
		holdCount++;
	}

	/**
	 * The first resource in the table of which the thread holds instances, or null.
	 */
	public static Resource findHeldResource(Iorb thread)
	{
		for (int i = 0; i < FrameTable.getResourceCount(); i++)
		{
			Resource r = FrameTable.getResource(i);
			// Scans in table order, so the held resource with the lowest id is returned; null
			// entries are skipped.
			if (r != null && r.getAllocated(thread) > 0)
				return r;
		}
		return null;
	}

	@Override
	public String toString()
	{
		return "Resource(" + id + ")";
	}

	/**
	 * Reads the resource parameters. ResourceTableSize becomes the size of the resource table.
	 */
	public static void loadConfig() throws ParameterFileException
	{
		resourceEventPercentage = configReader.getInt("General", "ResourceEventPercentage", 0, 100);
		resourceAcquirePercentage = configReader.getInt("Resources", "ResourceAcquirePercentage", 0, 100);
		resourceReleasePercentage = configReader.getInt("Resources", "ResourceReleasePercentage", 0, 100);
		maxResourceInstance = configReader.getInt("Resources", "MaxResourceInstance", 2, Integer.MAX_VALUE);
		FrameTable.setResourceCount(configReader.getInt("Resources", "ResourceTableSize", 1, Integer.MAX_VALUE));
		deadlockMethod = configReader.getInt("Resources", "DeadlockMethod", 0, 1);
		detectionInterval = configReader.getInt("Resources", "DetectionInterval", 1, Integer.MAX_VALUE);
	}

	/**
	 * Sets the resources up for a run: clears the counters and claims, fills the resource table
	 * with resources of 1 to MaxResourceInstance-1 instances, and initializes the module.
	 */
	public static void init()
	{
		resourceAcquireCount = 0;
		resourceReleaseCount = 0;
		averageHoldTime = 0;
		holdCount = 0;
		claims.clear();
		// nextId is reset before allocateResources(), so each run's new resources get ids from 0
		// that match their table positions.
		nextId = 0;
		FrameTable.allocateResources();
		Resource.init();
		ResourceRequestBlock.init();
	}

	/**
	 * Registers the resource events: ResourceEventPercentage of the events acquire or release
	 * resources, split by ResourceAcquirePercentage and ResourceReleasePercentage; with deadlock
	 * method 1, deadlock detection every DetectionInterval ticks.
	 */
	public static void createEventDistributor()
	{
		// With ResourceEventPercentage 0 no acquire or release event is registered, but deadlock
		// detection below is still added when method 1 is set.
		if (resourceEventPercentage != 0)
		{
			// The same interval rule as for ports: 50 average ticks and 20 percent give 5000 / 20
			// = 250.
			PeriodicEvent event = new PeriodicEvent(averageTicksBetweenEvents * 100 / resourceEventPercentage);
			CallbackDistributor distributor = new CallbackDistributor();
			distributor.addCallback(resourceAcquirePercentage, new AcquireResourceEvent(), "Resource Acquire Callback");
			distributor.addCallback(resourceReleasePercentage, new ReleaseResourceEvent(), "Resource Release Callback");
			event.addCallback(distributor, "Resource Event Distributor");
			eventQueue.addEvent(event, "Resource Event");
		}
		if (deadlockMethod == 1)
			eventQueue.addEvent(new DeadlockDetector(detectionInterval), "Deadlock Detection");
	}
}
