/*
 * Defines a closed set of named on/off switches, each a shared static singleton that starts
 * disabled. A switch is read with isEnabled and changed with setEnabled, and report writes a debug
 * line tagged with the switch's name. Because the constants are static, a switch stays on for the
 * rest of the JVM, across runs and tests, until setEnabled(false) is called. This is why the tests
 * that turn one on clear it again in a finally block.
 */
package osp.utilities;

/**
 * Fault flags: each one, when a test turns it on, makes a module take a deliberately wrong path so
 * that the checking layer can be seen to report it. All are off in a normal run.
 */
public class DebugFlags
{
	/**
	 * Used only by report; each constant passes its own field name, so the logged text matches the
	 * identifier a reader searches for.
	 */
	private final String name;
	/**
	 * Left uninitialised on purpose of the language default: a boolean field starts false, so
	 * every switch is off until setEnabled(true).
	 */
	private boolean enabled;

	/**
	 * Private, so the constants below are the only instances that can exist; code holds and checks
	 * these singletons rather than making new switches.
	 */
	private DebugFlags(String name)
	{
		this.name = name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Goes through Log.debug with a String source, which Log treats as simulator output, not
	 * module output. The line therefore appears only when SimulationOutputFlag or DbgOutputFlag is
	 * on, and it never changes exitStatus.
	 */
	public void report(String message)
	{
		Log.debug("osp.utilities.DebugFlags", "Fault flag " + name + ": " + message);
	}

	/**
	 * Every constant passes a string equal to its field name. A new switch needs a line in the
	 * same form here, since the private constructor allows no other place to create one.
	 */
	public static final DebugFlags acceptNullMessage = new DebugFlags("acceptNullMessage");
	public static final DebugFlags allowNonOwnerReceive = new DebugFlags("allowNonOwnerReceive");
	public static final DebugFlags allowOversizedMessage = new DebugFlags("allowOversizedMessage");
	public static final DebugFlags bogusDequeueFault = new DebugFlags("bogusDequeueFault");
	public static final DebugFlags bogusFrame = new DebugFlags("bogusFrame");
	public static final DebugFlags closeIgnoresPendingIo = new DebugFlags("closeIgnoresPendingIo");
	public static final DebugFlags closeReturnsFailure = new DebugFlags("closeReturnsFailure");
	public static final DebugFlags closeUnopenedFile = new DebugFlags("closeUnopenedFile");
	public static final DebugFlags createReturnsFailure = new DebugFlags("createReturnsFailure");
	public static final DebugFlags dirtyOnReadFlag = new DebugFlags("dirtyOnReadFlag");
	public static final DebugFlags dirtyOnWriteFlag = new DebugFlags("dirtyOnWriteFlag");
	public static final DebugFlags emptyDequeueFault = new DebugFlags("emptyDequeueFault");
	public static final DebugFlags frameZeroInsteadOfNull = new DebugFlags("frameZeroInsteadOfNull");
	public static final DebugFlags freeFrameFlag = new DebugFlags("freeFrameFlag");
	public static final DebugFlags idleStartFault = new DebugFlags("idleStartFault");
	public static final DebugFlags ignorePortLimit = new DebugFlags("ignorePortLimit");
	public static final DebugFlags invalidateLockedPage = new DebugFlags("invalidateLockedPage");
	public static final DebugFlags lockedFreeFrame = new DebugFlags("lockedFreeFrame");
	public static final DebugFlags missingFaultFlag = new DebugFlags("missingFaultFlag");
	public static final DebugFlags missingPagefault = new DebugFlags("missingPagefault");
	public static final DebugFlags noneReferenceTypeFlag = new DebugFlags("noneReferenceTypeFlag");
	public static final DebugFlags nullPageFlag = new DebugFlags("nullPageFlag");
	public static final DebugFlags nullThreadFlag = new DebugFlags("nullThreadFlag");
	public static final DebugFlags openMissingFile = new DebugFlags("openMissingFile");
	public static final DebugFlags openReturnsNull = new DebugFlags("openReturnsNull");
	public static final DebugFlags peekDequeueFault = new DebugFlags("peekDequeueFault");
	public static final DebugFlags purgeExtraFault = new DebugFlags("purgeExtraFault");
	public static final DebugFlags purgeKeepFault = new DebugFlags("purgeKeepFault");
	public static final DebugFlags readBlockOutOfRange = new DebugFlags("readBlockOutOfRange");
	public static final DebugFlags readNullFile = new DebugFlags("readNullFile");
	public static final DebugFlags readNullPage = new DebugFlags("readNullPage");
	public static final DebugFlags readReturnsFailure = new DebugFlags("readReturnsFailure");
	public static final DebugFlags readSkipEnqueue = new DebugFlags("readSkipEnqueue");
	public static final DebugFlags readUnopenedFile = new DebugFlags("readUnopenedFile");
	public static final DebugFlags receiveFromDeadPort = new DebugFlags("receiveFromDeadPort");
	public static final DebugFlags receiveReturnsNull = new DebugFlags("receiveReturnsNull");
	/**
	 * CheckingLayerTest turns this one on and expects the log to say a reference "was not marked
	 * as referenced", while the thread's later references still go ahead.
	 */
	public static final DebugFlags referencedBitFlag = new DebugFlags("referencedBitFlag");
	public static final DebugFlags returnBogusMessage = new DebugFlags("returnBogusMessage");
	public static final DebugFlags sendReturnsFailure = new DebugFlags("sendReturnsFailure");
	public static final DebugFlags sendToDeadPortSucceeds = new DebugFlags("sendToDeadPortSucceeds");
	public static final DebugFlags skipAddPortToTask = new DebugFlags("skipAddPortToTask");
	public static final DebugFlags skipClosePending = new DebugFlags("skipClosePending");
	public static final DebugFlags skipDestroy = new DebugFlags("skipDestroy");
	public static final DebugFlags skipFrameReservation = new DebugFlags("skipFrameReservation");
	public static final DebugFlags skipGlobalTableInsert = new DebugFlags("skipGlobalTableInsert");
	public static final DebugFlags skipGlobalTableRemove = new DebugFlags("skipGlobalTableRemove");
	public static final DebugFlags skipInodeTableRemove = new DebugFlags("skipInodeTableRemove");
	public static final DebugFlags skipOpenCountDecrement = new DebugFlags("skipOpenCountDecrement");
	public static final DebugFlags skipOpenCountIncrement = new DebugFlags("skipOpenCountIncrement");
	public static final DebugFlags skipRemovePortFromTask = new DebugFlags("skipRemovePortFromTask");
	public static final DebugFlags skipSetPortOwner = new DebugFlags("skipSetPortOwner");
	public static final DebugFlags skipTaskTableInsert = new DebugFlags("skipTaskTableInsert");
	public static final DebugFlags skipUnlockCount = new DebugFlags("skipUnlockCount");
	public static final DebugFlags spuriousPagefault = new DebugFlags("spuriousPagefault");
	public static final DebugFlags unreserveFlag = new DebugFlags("unreserveFlag");
	public static final DebugFlags validFaultFlag = new DebugFlags("validFaultFlag");
	public static final DebugFlags writeBlockOutOfRange = new DebugFlags("writeBlockOutOfRange");
	public static final DebugFlags writeNoSpace = new DebugFlags("writeNoSpace");
	public static final DebugFlags writeNullFile = new DebugFlags("writeNullFile");
	public static final DebugFlags writeNullPage = new DebugFlags("writeNullPage");
	public static final DebugFlags writeReturnsFailure = new DebugFlags("writeReturnsFailure");
	public static final DebugFlags writeSkipEnqueue = new DebugFlags("writeSkipEnqueue");
	public static final DebugFlags writeUnopenedFile = new DebugFlags("writeUnopenedFile");
}
