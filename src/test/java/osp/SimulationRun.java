/*
 * Runs the simulator embedded, in the order load, optional setting changes, then prepare or start.
 * load reads osp.params. prepare installs a seeded RandomSource and a fresh in-memory log before
 * prepareRun, and start also runs to the end and returns the log text. faults cuts that text down
 * to the lines that break a clean run.
 */
package osp;

import java.io.StringWriter;

import osp.sim.ConfigReader;
import osp.utilities.RandomSource;
import osp.utilities.SimulationParameters;

/**
 * Runs the simulator embedded, as a test embeds it: the shipped parameter file, then the test's
 * own settings, a fixed seed, and the log kept in memory.
 */
public final class SimulationRun
{
	/**
	 * Replaced on every prepare, so it holds only the latest run's lines.
	 */
	public static StringWriter log;

	/**
	 * Reads osp.params into the modules' settings; the test may change them before start().
	 */
	public static void load() throws Exception
	{
		// Set before reading so the modules' settings are loaded for a non-interactive run;
		// prepareRun then schedules no GUI snapshots.
		SimulationParameters.embedded = true;
		SimulationParameters.interactive = false;
		SimulationParameters.configReader = new ConfigReader("osp.params");
		SimulationParameters.readParameters();
	}

	/**
	 * Sets the modules up with the given seed, as the start of a run does, without running.
	 */
	public static void prepare(long seed)
	{
		SimulationParameters.random = new RandomSource(seed);
		log = new StringWriter();
		SimulationParameters.logWriter = log;
		SimulationParameters.prepareRun();
	}

	/**
	 * Runs to the end and returns the log.
	 */
	public static String start(long seed)
	{
		prepare(seed);
		SimulationParameters.run();
		return log.toString();
	}

	/**
	 * The error, warning and failed-check lines of the log.
	 */
	public static String faults(String log)
	{
		StringBuilder b = new StringBuilder();
		// Keeps a line when it contains the level text Log.write puts after the time, with the
		// spaces around it included.
		for (String line : log.split("\n"))
			if (line.contains(" ERROR: ") || line.contains(" WARNING: ") || line.contains(" FAILED CHECK: "))
				b.append(line).append('\n');
		return b.toString();
	}
}
