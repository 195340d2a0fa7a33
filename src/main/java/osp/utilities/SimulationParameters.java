package osp.utilities;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import osp.kernel.EventQueue;
import osp.sim.ConfigReader;
import osp.sim.ParameterFileException;
import osp.sim.SimulationException;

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
	public static int exitStatus = 100;
	public static int simulationLength = 10000;
	public static int averageTicksBetweenEvents = 50;
	public static int numberOfSnapshots = 10;
	public static boolean embedded = false;
	public static boolean interactive = false;
	public static RandomSource random = new RandomSource(System.nanoTime());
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
	 * Reads the whole configuration from configReader.
	 */
	public static void readParameters() throws ParameterFileException, SimulationException
	{
		simulationLength = configReader.getInt("General", "SimulationLength", 1, Integer.MAX_VALUE);
		averageTicksBetweenEvents = configReader.getInt("General", "AverageTicksBetweenEvents", 1,
				Integer.MAX_VALUE);
		numberOfSnapshots = configReader.getInt("General", "NumberOfSnapshots", 1, 1000);
		simulationOutputFlag = configReader.getBoolean("General", "SimulationOutputFlag");
		moduleOutputFlag = configReader.getBoolean("General", "ModuleOutputFlag");
		dbgOutputFlag = configReader.getBoolean("General", "DbgOutputFlag");
		logFile = configReader.getString("General", "LogFile");
	}

	/**
	 * Sets every module up for a new run and registers its events.
	 */
	public static void prepareRun()
	{
		exitStatus = 100;
		eventQueue = new EventQueue();
	}

	/**
	 * Runs the simulation to its end on the calling thread.
	 */
	public static void run()
	{
		engineThread = Thread.currentThread();
		eventQueue.run(simulationLength);
		eventQueue.stop();
		try
		{
			if (logWriter != null)
				logWriter.flush();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Starts a run on a thread of its own.
	 */
	public static void startSimulation()
	{
		Thread t = new Thread(SimulationParameters::run, "EngineThread");
		t.start();
	}

	public static void stopSimulation()
	{
		eventQueue.stop();
		eventQueue.setPaused(false);
	}

	/**
	 * Opens the log as the run's settings ask.
	 */
	public static void openLog() throws IOException
	{
		logWriter = logInMemory ? new java.io.StringWriter() : new FileWriter(logFile);
	}
}
