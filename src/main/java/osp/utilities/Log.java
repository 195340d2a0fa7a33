/*
 * Writes timestamped lines and keeps SimulationParameters.exitStatus at the worst outcome seen,
 * where 100 means clean. Each line reads "time level source: message", with the time taken from
 * the event queue. Debug lines pass only through the output flags, while warn, error and check
 * always write.
 */
package osp.utilities;

import java.io.IOException;

/**
 * The simulation log. Messages go to SimulationParameters.logWriter: errors and warnings always,
 * debug messages as the output flags ask (SimulationOutputFlag for the simulator's own messages,
 * ModuleOutputFlag for the modules', DbgOutputFlag for all). An error sets exitStatus to 200, a
 * warning to 300 unless it is already worse, a failed check to 400.
 */
public class Log
{
	public static void debug(Object source, String message)
	{
		if (SimulationParameters.dbgOutputFlag
				|| (isModule(source) ? SimulationParameters.moduleOutputFlag
						: SimulationParameters.simulationOutputFlag))
			write("", source, message);
	}

	public static void warn(Object source, String message)
	{
		// Only a clean 100 becomes 300, so a warning never hides an earlier error or failed check.
		if (SimulationParameters.exitStatus == 100)
			SimulationParameters.exitStatus = 300;
		write("WARNING: ", source, message);
	}

	public static void error(Object source, String message)
	{
		// A 400 is kept so a failed check is never downgraded; a 100 or an earlier 300 becomes
		// 200.
		if (SimulationParameters.exitStatus != 400)
			SimulationParameters.exitStatus = 200;
		write("ERROR: ", source, message);
	}

	public static void check(boolean condition, Object source, String message)
	{
		if (condition)
			return;
		SimulationParameters.exitStatus = 400;
		write("FAILED CHECK: ", source, message);
	}

	private static boolean isModule(Object source)
	{
		// A String or null source counts as simulator output. Any other object counts as a module
		// unless its class lies in osp.kernel or osp.utilities.
		if (source == null || source instanceof String)
			return false;
		String name = source.getClass().getName();
		return !name.startsWith("osp.kernel.") && !name.startsWith("osp.utilities.");
	}

	private static synchronized void write(String level, Object source, String message)
	{
		String who = source instanceof String || source == null ? String.valueOf(source)
				: source.getClass().getName();
		long time = SimulationParameters.eventQueue == null ? 0
				: SimulationParameters.eventQueue.getTime();
		String line = time + " " + level + who + ": " + message + "\n";
		// Without a writer, only lines with a non-empty level (warning, error, failed check) reach
		// stderr; debug lines are dropped.
		if (SimulationParameters.logWriter == null)
		{
			if (level.length() > 0)
				System.err.print(line);
			return;
		}
		try
		{
			SimulationParameters.logWriter.write(line);
		}
		catch (IOException e)
		{
			System.err.print(line);
		}
	}
}
