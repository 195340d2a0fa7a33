/*
 * Holds the simulator's global static state and runs the simulation in three ordered steps.
 * readParameters loads configReader's settings into the modules. prepareRun resets every module
 * and builds a fresh event queue holding their events. run drives that queue to simulationLength
 * on the calling thread; startSimulation does the same on a new thread, and stopSimulation ends it
 * from outside. Log, the modules and the tests all read and write these fields directly, so one
 * run's values stay until the next prepareRun resets them.
 */
package osp.utilities;

import java.io.IOException;
import java.io.Writer;

import io.device.DeviceQueue;
import osp.events.EventHandler;
import osp.events.PeriodicEvent;
import osp.kernel.Device;
import osp.kernel.EventQueue;
import osp.kernel.FileSys;
import osp.kernel.MemoryManager;
import osp.kernel.PortParameters;
import osp.kernel.ProcessState;
import osp.kernel.ResourceParameters;
import osp.kernel.ThreadCB;
import osp.sim.ConfigReader;
import osp.sim.ParameterFileException;
import osp.sim.SimulationException;
import osp.stats.Statistics;

/**
 * The global state of the simulator: its configuration, its output, the random source and the
 * event engine, with the start-up and the stop of a run.
 */
public class SimulationParameters
{
	public static String configFile = "osp.params";
	public static ConfigReader configReader;
	public static String workingDir = System.getProperty("user.dir");
	public static String logFile = "osp.log";
	public static boolean logInMemory = false;
	public static Writer logWriter;
	public static boolean simulationOutputFlag = true;
	public static boolean moduleOutputFlag = false;
	public static boolean dbgOutputFlag = false;
	/**
	 * 100 means clean; Log raises it to 300, 200 or 400, and prepareRun sets it back to 100.
	 */
	public static int exitStatus = 100;
	public static int simulationLength = 10000;
	public static int averageTicksBetweenEvents = 50;
	public static int numberOfSnapshots = 10;
	public static boolean embedded = false;
	public static boolean interactive = false;
	/**
	 * Seeded from the clock, so runs do not repeat unless a caller installs a fixed-seed
	 * RandomSource, as SimulationRun.prepare does.
	 */
	public static RandomSource random = new RandomSource(System.nanoTime());
	/**
	 * Replaced by prepareRun, so code must read this field again rather than keep an earlier
	 * queue.
	 */
	public static EventQueue eventQueue = new EventQueue();
	public static Thread engineThread;
	public static Thread simulationThread;

	/**
	 * The run is over: simulated time has passed its length, or it was stopped.
	 */
	public static boolean isFinished()
	{
		return eventQueue.isStopped();
	}

	/**
	 * Reads the whole configuration from configReader: the general settings, then each module's.
	 */
	public static void readParameters() throws ParameterFileException, SimulationException
	{
		// getInt enforces at least 1 tick and 1 tick between events, and 1 to 1000 snapshots. The
		// snapshot minimum keeps simulationLength / numberOfSnapshots in prepareRun from dividing
		// by zero.
		simulationLength = configReader.getInt("General", "SimulationLength", 1, Integer.MAX_VALUE);
		averageTicksBetweenEvents = configReader.getInt("General", "AverageTicksBetweenEvents", 1,
				Integer.MAX_VALUE);
		numberOfSnapshots = configReader.getInt("General", "NumberOfSnapshots", 1, 1000);
		simulationOutputFlag = configReader.getBoolean("General", "SimulationOutputFlag");
		moduleOutputFlag = configReader.getBoolean("General", "ModuleOutputFlag");
		dbgOutputFlag = configReader.getBoolean("General", "DbgOutputFlag");
		logFile = configReader.getString("General", "LogFile");
		ThreadCB.loadConfig();
		ProcessState.loadConfig();
		MemoryManager.loadConfig();
		Device.loadConfiguration();
		FileSys.loadConfig();
		PortParameters.loadConfig();
		ResourceParameters.loadConfig();
	}

	/**
	 * Sets every module up for a new run from the current settings and registers its events.
	 */
	public static void prepareRun()
	{
		exitStatus = 100;
		eventQueue = new EventQueue();
		Statistics.reset();
		ThreadCB.reset();
		ProcessState.reset();
		Device.initialize();
		DeviceQueue.initStatics();
		FileSys.init();
		MemoryManager.init();
		osp.memory.MemoryManager.onInit();
		ResourceParameters.init();
		PortParameters.init();
		ProcessState.createDaemonTask();

		// Registration comes only after every module is initialised, and it all goes onto the
		// eventQueue created at the top of this method.
		ThreadCB.registerEvents();
		ProcessState.registerEvents();
		MemoryManager.createEventDistributor();
		FileSys.createEventDistributor();
		PortParameters.createEventDistributor();
		ResourceParameters.createEventDistributor();
		ThreadCB.registerTimer();
		if (interactive)
		{
			// The period is the integer quotient: a length of 10000 with 10 snapshots refreshes
			// every 1000 ticks, and a length of 5 with 10 gives a period of 0.
			PeriodicEvent snapshots = new PeriodicEvent(simulationLength / numberOfSnapshots);
			snapshots.addCallback(new Snapshot(), "GUI Snapshot");
			eventQueue.addEvent(snapshots, "GUI Snapshots");
		}
	}

	/**
	 * Refreshes the window during a run.
	 */
	private static class Snapshot extends SimulationObject implements EventHandler
	{
		public void fire()
		{
			osp.ui.GuiUpdater.updateGui();
			eventQueue.engineLock.release();
		}
	}

	/**
	 * Runs the simulation to its end on the calling thread.
	 */
	public static void run()
	{
		engineThread = Thread.currentThread();
		eventQueue.run(simulationLength);
		// The queue is stopped even when it returned by reaching its length, so isFinished reports
		// true after any finished run.
		eventQueue.stop();
		try
		{
			if (logWriter != null)
				logWriter.flush();
		}
		catch (IOException e)
		{
		}
		if (interactive)
			osp.ui.Gui.runEnded();
	}

	/**
	 * Starts a run on a thread of its own.
	 */
	public static void startSimulation()
	{
		new Thread(SimulationParameters::run, "EngineThread").start();
	}

	public static void stopSimulation()
	{
		eventQueue.stop();
		eventQueue.setPaused(false);
	}

}
