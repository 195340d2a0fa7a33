package osp.kernel;

import java.util.Enumeration;
import io.device.DeviceIorb;
import io.device.DeviceQueue;
import osp.hardware.DeviceConfig;
import osp.filesys.OpenFile;
import osp.memory.Page;
import io.request.Iorb;
import osp.sim.ParameterFileException;
import osp.utilities.Log;
import osp.sim.SimulationException;
import osp.utilities.SimulationParameters;
import osp.utilities.WaitQueue;

/**
 * A simulated device.  The class keeps the static list of all devices and,
 * for each device, its own copy of the enqueued <tt>IORB</tt>s, which is
 * used to check the queue kept by the device queue implementation.
 */
public class Device extends osp.utilities.SimulationObject {
    // -------------------------------------------------
    // Static (class) variables
    private static DeviceQueue[] devices;
    /**
     * Must be set by loadConfiguration() or setDeviceCount() before createDevices(); zero yields
     * an empty device list.
     */
    private static int deviceCount = 0;

    // -------------------------------------------------
    // Member variables

	/**
	 * The IORBs enqueued to this device, as tracked by OSP.
	 */
    WaitQueue iorbQueue = new WaitQueue();

    protected WaitQueue enqueuedIorbs; // The IORB queue of the device queue implementation

    private boolean busy = false;

    private int deviceNumber;
    private int numberOfBlocks;

    public static int geometry[][];



	public static final int MAX_DEVICES = 20;

	public static final int SECTOR_SIZE = 512;



	public static final int PLATTERS_INDEX = 0;
	public static final int TRACKS_INDEX = 1;
	public static final int SECTORS_INDEX = 2;
	public static final int REVOLUTIONS_INDEX = 3;
	public static final int SEEK_INDEX = 4;


    double lastServiceTime = 0.0;
    int    requestCount    = 0;
    int    readCount       = 0;
    int    writeCount      = 0;


    // -------------------------------------------------
    // Constructor
    public Device( int deviceNumber_, int numberOfBlocks_)
    {
		super();
		busy = false; // Redundant initialization
		deviceNumber = deviceNumber_; // Device identifier
		numberOfBlocks = numberOfBlocks_;
    }

    // -------------------------------------------------
    // Creates the devices and resets the IORB and device queue state.
    public static void initialize()
    {
		// A creation failure is only logged, and the IORB id counter and device queues are reset
		// anyway.
		try {
			Device.createDevices();
			}
		catch (SimulationException se) {
			osp.utilities.Log.error( "osp.IFLModules.Device", se.getDescription());
		}

		IORB.resetIdCounter();
		DeviceQueue.resetAll();
    }

    // -------------------------------------------------
    /*
        Creates and fills in the "devices" list.
    */
	public static final void createDevices()
    throws SimulationException
    {
		// Reads geometry rows 0 to deviceCount-1, so loadConfiguration() must run first, and
		// deviceCount may not exceed MAX_DEVICES (20), the number of geometry rows.
		devices = new DeviceQueue[deviceCount];

		for (int i = 0; i < deviceCount; i++) {
			devices[i] = new DeviceConfig( i, geometry[i][PLATTERS_INDEX],
									       geometry[i][TRACKS_INDEX],
			  						       geometry[i][SECTORS_INDEX],
			  						       SECTOR_SIZE,
			                               geometry[i][REVOLUTIONS_INDEX],
			                               geometry[i][SEEK_INDEX]);
		}
    }

    // -------------------------------------------------
    public final double getLastServiceTime()
    {
		return lastServiceTime;
    }

    public static final void setDevice(int deviceIndex, DeviceQueue device)
    {
		devices[deviceIndex] = device;
    }

    public static final void setDevices(DeviceQueue[] deviceQueues)
    {
		devices = deviceQueues;
    }

    /**
     * Returns a reference to a device by its index.
     * @param deviceIndex the index of the device.
     * @return the device at the given index.
     */
    public static final DeviceQueue getDevice( int deviceIndex)
    {
		return devices[deviceIndex];
    }

    /**
     * Returns the number of devices.
     * @return the number of devices.
     */
    public static final int getDeviceCount()
    {
		return deviceCount;
    }

    /**
     * Sets the number of devices to the given value.
     * @param value the number of devices to set.
     */
    public static final void setDeviceCount( int value)
    {
		deviceCount = value;
    }

    /**
     * Returns the number of blocks of the device.
     * @return the number of blocks of the device.
     */
    public final int getNumberOfBlocks()
    {
		return numberOfBlocks;
    }

    public final boolean isBusy()
    {
		return busy;
    }

    public final void setBusy( boolean flag)
    {
		// Setting the flag to its current value is logged as an error, but the assignment below
		// still runs and leaves the state unchanged.
		if (flag == busy)
		{
			Log.error(this, "Trying to set the busy flag for " + this + " to " + flag
					+ "\n\t\t  but the device is already "
					+ (busy ? "busy" : "idle"));
		}
		busy = flag;
    }

    /**
     * Returns the ID of the device.
     * @return the ID of the device.
     */
    public final int getDeviceNumber() {
		return deviceNumber;
    }
	
	public static final void loadConfiguration()
	throws ParameterFileException
	{
		deviceCount = SimulationParameters.configReader.getInt( "Devices",
														    "NumberOfDevices", 1, 5);
		// Columns follow PLATTERS_INDEX through SEEK_INDEX (0 to 4), which createDevices() relies
		// on.
		geometry = new int[Device.MAX_DEVICES][5];

		// Row 0 is always filled, even when deviceCount is zero; the loop below starts at 1, so no
		// "Disk0" keys are ever read.
		geometry[0][PLATTERS_INDEX] = 2; // Device 0 has a fixed geometry
		geometry[0][TRACKS_INDEX] = 128;
		geometry[0][SECTORS_INDEX] = 12;
		geometry[0][REVOLUTIONS_INDEX] = 10;
		geometry[0][SEEK_INDEX] = 15;

		for (int i = 1; i < deviceCount; i++) {
			geometry[i][PLATTERS_INDEX] = SimulationParameters.configReader.getInt(
									"Devices", "Disk" + i + "NumberOfPlatters");
			geometry[i][TRACKS_INDEX] = SimulationParameters.configReader.getInt(
									"Devices", "Disk" + i + "TracksPerPlatter");
			geometry[i][SECTORS_INDEX] = SimulationParameters.configReader.getInt(
									"Devices", "Disk" + i + "SectorsPerTrack");
			geometry[i][REVOLUTIONS_INDEX] = SimulationParameters.configReader.getInt(
									"Devices", "Disk" + i + "RevolutionsPerTick");
			geometry[i][SEEK_INDEX] = SimulationParameters.configReader.getInt(
									"Devices", "Disk" + i + "SeekTimePerCylinder");
		}
	} // Device.loadConfiguration()


	public final void startIO( DeviceIorb iorb)
	{
		// A busy device schedules nothing; the IORB is left untouched.
		if (isBusy())
		{
			Log.error( this, "Attempt to start I/O on a busy " + this);
			return;
		}

		int blockNumber    = iorb.getDiskBlock();
		int cylinderNumber = ((DeviceConfig)this).cylinderOf(blockNumber);
		// The current cylinder is the head position divided by the cylinder size.
		int currentCylinderNumber = ((DeviceConfig)this).headPosition() /
									((DeviceConfig)this).cylinderSize();

		int seekDistance = Math.abs(cylinderNumber - currentCylinderNumber);

		// Every I/O costs two seek units plus one per cylinder crossed; with seek time 15 and a
		// move from cylinder 3 to 7, this is 15 * (2 + 4) = 90 ticks.
		int servicingTicks = ((DeviceConfig)this).getSeekTimePerCylinder() * (2 + seekDistance);

		Log.debug(this,
				   "Starting I/O for IORB " + iorb.getId() +
				   ", which will take " + servicingTicks + " ticks" +
				   "\n\t  " + iorb);

		// The wait state is set before the killed-thread check, so it stays set even when no I/O
		// is started.
		iorb.setWaitState( servicingTicks);

		Iorb ioRequestor = iorb.getThread();
		try {
			// Status 22 marks a killed thread; a null task shows up as the NullPointerException
			// caught below.
			if (ioRequestor.getStatus() == 22) // killed thread
			{
				Log.error( this, "Attempt to start " + iorb +
								 " for a killed thread");
				return;
			}
		} catch ( NullPointerException npe) {
			Log.error( this, "Attempt to start " + iorb +
							  " that has no creator thread");
			return;
		}

		// The busy flag belongs to the device the IORB names, which may differ from this one; it
		// is set before the interrupt is scheduled.
		devices[iorb.getDeviceId()].setBusy( true);
		iorb.setQueued( true);

		if (iorb.getDeviceId() == 0) {
			((PageTableEntry)iorb.getPage()).setIorb(iorb);
		}


		((DeviceConfig)this).moveHead(cylinderNumber);


		// The completion interrupt fires after the same number of ticks as the wait state set
		// above.
		DiskInterruptEvent.schedule( iorb, servicingTicks);
	} // end method startIO()


    /**
     * Enqueues the IORB through the device queue implementation and checks
     * the result.  Returns 100 on success and 101 on failure; a thread
     * status of 22 marks a killed thread.
     */
    public final int enqueueIORB2( DeviceIorb iorb)
    {
    	// After termination, an exit or stop request returns failure (101); otherwise the whole
    	// JVM exits here.
    	if (SimulationParameters.isFinished())
    	{
			if (SimulationParameters.embedded ||
				SimulationParameters.interactive)
			{
				return 101;
			}
			else
			System.exit(0);
    	}

    	iorb.getThread().getTask();
    	Page page  = iorb.getPage();
    	Iorb thread = iorb.getThread();

	    Log.debug(this, "Enqueueing " + iorb);
	    Log.debug(this, "Current real thread: " +
 			           ((ThreadCB)thread).getRealThreadName());
		osp.kernel.OpenFile.ioStarted = false;

	    // A duplicate is rejected before the device queue implementation sees it, so no counts
	    // change.
	    if (enqueuedIorbs.contains(iorb))
	    {
		    Log.error(this, "Duplicate attempt to enqueue " + iorb +
							  ": This IORB is already enqueued to " + this);
		    return 101;
	    }


	    // A page already being swapped in by another thread is only logged; the enqueue still goes
	    // ahead.
	    if (((PageTableEntry)page).getEffectiveThread() != null &&
			((PageTableEntry)page).getEffectiveThread() != thread &&
			((PageTableEntry)page).getIorb() != null)
	    {
		    Log.error(this, "Attempt to enqueue " + iorb +
							 " to swap in " + page +
							 "\n\t  which is being swapped in by (another) " +
					         ((PageTableEntry)page).getEffectiveThread() +
					         "\n\t\t" + thread.pendingReference);
	    }

	    ((KernelThread)Thread.currentThread()).pendingIorb = iorb;
	    osp.kernel.OpenFile.checkIorbConsistency(iorb);

	    ((IORB)iorb).startTime = eventQueue.getTime();

	    Log.debug(this, thread + " requests to enqueue " + iorb);
	    Log.debug(this, "IORB's real thread: " +
				               ((ThreadCB)thread).getRealThreadName());

	    // A device mismatch is only logged, and the IORB is still enqueued on this device.
	    if (iorb.getDeviceId() != deviceNumber) {
		    Log.error(this, "Attempt to enqueue an IORB for device " +
						      iorb.getDeviceId() + " on another device " +
						      deviceNumber );
		  }

		// Both values are captured before enqueueIorb(), which may change the busy flag; the
		// mirror check below compares them with the state after the call.
		boolean isBusy = busy;
		boolean effectiveThreadSwappingIn = !page.isValid() &&
			(page.getFrame() == null || !page.getFrame().isReserved());


	    int enqueueResult = ((DeviceQueue)this).enqueueIorb( iorb);

    	// A refused IORB no longer keeps its file open; an enqueued one does until it is done.
    	if (enqueueResult != 100) iorb.getFile().openRefs--;

		// check: Cylinder calculation
    	int expectedCylinderNumber = ((DeviceConfig)this).cylinderOf(iorb.getDiskBlock());
		// On success, the IORB result must equal the cylinder of its disk block.
		if (enqueueResult == 100 &&
			iorb.getResult() != expectedCylinderNumber)
		{
			Log.error(this, "After do_enqueueIORB: Wrong cylinder number " +
					        iorb.getResult() + " in \n\t  " + iorb +
		                    "\n\t  Should be: " + expectedCylinderNumber +
		                    "\n\t  Forgot to set (or miscalculated) the cylinder in do_enqueueIORB()?");
		}

		if (thread.getStatus() != 22) {
			Log.debug(this, "After enqueueing " + iorb +
							  ":\n\t  Incrementing IORB count for " + iorb.getFile() +
							  " iorbCount = " + iorb.getFile().getIorbCount() +
							  ", the OSP value = " + iorb.getFile().ospIorbCount);
		} else { // Enqueue I/O of a dead thread
 			if (enqueuedIorbs.contains(iorb)) {
				Log.error(this, "Attempt to enqueue an IORB of a dead thread:" +
								  "\n\t" + iorb);
 			}
			if (enqueueResult == 100) {
				Log.error(this, "EnqueueIORB(" + iorb +
								  ") returned SUCCESS, although " +
								  thread + " was killed");
			}
			Log.debug(this, "Ignoring request to enqueue IORB of a dead thread:\n\t  " + iorb);

			if (((ThreadCB)thread).getRealThread() != null) {
				ResumeThreadEvent.postResume( thread);
			}
		}


		// ospIorbCount counts successful enqueues and must always match the file's own IORB count.
		if (enqueueResult == 100)
			iorb.getFile().ospIorbCount++;

		if (iorb.getFile().getIorbCount() > iorb.getFile().ospIorbCount &&
			thread.getStatus() == 22)
		{
			Log.error(this, "After do_enqueue(" + iorb +
							  "):\n\tStudent's IORB count for " + iorb.getFile()
							  + " is higher than OSP's."
							  + "\n\tLikely cause: " +
							  "incremented IORB count even though " +
							  "the thread associated with that IORB is dead");
		}

		if (iorb.getFile().getIorbCount() != iorb.getFile().ospIorbCount)
		{
			Log.error(this, "After do_enqueue(" + iorb +
							  "):\n\t  Discrepancy in the IORB counts for " +
							  iorb.getFile() + ".\n\t  The student module reports: "
							  + iorb.getFile().getIorbCount() + "; the OSP value: " +
							  iorb.getFile().ospIorbCount);
		}


		// The IORB enters the mirror queue only if it is left waiting: the device was busy before
		// the call, or, for a swap-in, is still busy and the IORB was not started. IORBs of killed
		// threads are never mirrored.
		if ( thread.getStatus() != 22 &&
		     enqueueResult == 100 &&
			 (!effectiveThreadSwappingIn && isBusy ||
			   effectiveThreadSwappingIn && busy && !((IORB)iorb).isQueued()) )
		{
			iorbQueue.add(iorb);
		}

		// A successful enqueue that leaves the device idle means I/O was never started.
		if (!busy && (!iorbQueue.isEmpty() ||
			  enqueueResult == 100))
		{
			Log.warn(this, "Device " + iorb.getDeviceId() + " is idle: " +
					       "Should have started I/O after " +
						   "enqueueing " + iorb);

			logQueue();
		}

		Log.debug(this, "Leaving enqueueIORB(" + iorb + ")");
		return enqueueResult;
    } // end method enqueueIORB2()

    /**
     * Cancels all the I/O requests for the <i>ioRequestor</i> thread.
     * @param ioRequestor a reference to the thread that requested the I/O.
     */
    public final void cancelPendingIO( Iorb ioRequestor)
	{
		Log.debug(this, "Purging IORBs on " + this +
										" for " + ioRequestor);

		((DeviceQueue)this).purgeIorbs(ioRequestor);

		// With an empty mirror queue, the size comparison below is skipped.
		if (iorbQueue.isEmpty()) return;

		Enumeration iorbs = iorbQueue.enumerate(iorbQueue.first());

		while (iorbs.hasMoreElements())
		{
			DeviceIorb iorb = (DeviceIorb)(iorbs.nextElement());

			if (iorb.getThread() == ioRequestor)
			{
				OpenFile file = iorb.getFile();

				iorbQueue.remove(iorb);

				// Each purged IORB undoes the increment made for it in enqueueIORB2().
				file.ospIorbCount--;
				file.openRefs--;

				Log.debug(this, "While purging IORBs for " + ioRequestor +
								    ".\n\t  Decrementing iorbCount of " +
								    file + ": iorbCount = " + file.getIorbCount()
								    + ", the OSP value = " + file.ospIorbCount);

				// Once the last IORB of a file with a pending close is gone, that close must
				// already have been reissued.
				if (file.ospIorbCount == 0 && file.closePending && !((osp.kernel.OpenFile)file).closed)
				{
					Log.error(this, "After canceling " + iorb +
						              " for " + ioRequestor + ":" +
				                      "\n\t  " +
				                      "Failed to re-issue a pending close()" +
				                      " for " + file);
				}
			}
		}

		// After purging, the mirror and the implementation queue must hold the same number of
		// IORBs.
		if (iorbQueue.size() != enqueuedIorbs.size())
		{
			logQueue();
			Log.error(this, "After do_cancelPendingIO(" + ioRequestor + "): "
							+ "Discrepancy in the IORB queues for device " +
							deviceNumber + this +
							": OSP IORB Queue: \n" + describeQueue());
		}
    } // end method cancelPendingIO()


    /**
     * Removes the next IORB from the queue of IORBs and returns a reference to it.
     * @return a reference to the next IORB or null if the queue is empty.
     */
    public final DeviceIorb dequeueIORB()
    {
		DeviceIorb iorb = ((DeviceQueue)this).dequeueIorb();

		if ( iorb == null)
		{
			// A null result is accepted only when the mirror queue is empty too.
			if (iorbQueue.isEmpty())
				return null;
			logQueue();
			Log.error(this, "do_dequeueIORB() returns null, " +
							  "but the queue of " + this +
							  " is not empty");
			return null;
		}

		if ( enqueuedIorbs == null )
		{
			Log.error(this, "You didn't initialize the IORB for " + this);
		}

		if ( enqueuedIorbs.contains( iorb))
		{
			Log.error(this, "Failure to remove " + iorb + " from the IORB queue");
		}

		// The dequeued IORB must be one that enqueueIORB2() placed in the mirror queue.
		if ( !iorbQueue.contains( iorb))
		{
			Log.error(this, iorb + " is not a valid IORB");
		}

		iorbQueue.remove(iorb);

		return iorb;
    } // end dequeueIORB()

    public final void logQueue()
    {
		Log.debug(this, this + ": OSP IORB Queue: \n" +
										describeQueue());
    }

    /**
     * Returns a string containing the description of the queue.
     * @return a string containing the description of the queue.
     */
    public final String describeQueue()
    {
		StringBuffer buffer = new StringBuffer("");
		Enumeration iorbs = iorbQueue.enumerate(iorbQueue.first());

		while (iorbs != null && iorbs.hasMoreElements())
		{
			DeviceIorb iorb = (DeviceIorb)(iorbs.nextElement());
			buffer.append("\t\t" + iorb + "\n");
		}

		return buffer.toString();
    }

    /**
     * Returns a string containing the name and the ID of the device.
     * @return a string containing the name and the ID of the device.
     */
    @Override
    public String toString()
    {
		return "Device(" + deviceNumber + ")";
    }
} // end class Device
