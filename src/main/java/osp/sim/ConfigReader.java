/*
 * Reads the whole parameter file once, in the constructor, into a map keyed by section and key.
 * The getters then look up single values when asked, and parse and check them. A missing,
 * unparsable or out-of-range value raises a ParameterFileException subclass that names the section
 * and key.
 */
package osp.sim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a parameter file of "[Section]" headers, each followed by "key value" lines, as
 * ParameterList.save writes it. Blank lines and lines starting with '#' or ';' are skipped.
 */
public class ConfigReader
{
	/**
	 * Each entry is keyed by section + "/" + key, e.g. "Memory/FramesOfPhysicalMemory"; a later
	 * line with the same pair replaces the earlier value.
	 */
	private final HashMap<String, String> values = new HashMap<String, String>();

	public ConfigReader(String file) throws ConfigFileNotFoundException
	{
		// Lines before the first header are stored under a key with nothing before the slash.
		String section = "";
		try (BufferedReader in = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#") || line.startsWith(";"))
					continue;
				if (line.startsWith("[") && line.endsWith("]"))
				{
					section = line.substring(1, line.length() - 1).trim();
					continue;
				}
				// Splits at the first run of whitespace, so "LogFile my log" stores "my log" under
				// LogFile; a key alone on its line stores an empty value.
				String[] pair = line.split("\\s+", 2);
				values.put(section + "/" + pair[0], pair.length > 1 ? pair[1].trim() : "");
			}
		}
		catch (IOException e)
		{
			// Any read failure becomes this exception, not only a file that is missing.
			throw new ConfigFileNotFoundException(file);
		}
	}

	public String getString(String section, String key) throws MissingParameterException
	{
		String value = values.get(section + "/" + key);
		if (value == null)
			throw new MissingParameterException(section, key);
		return value;
	}

	public int getInt(String section, String key) throws ParameterFileException
	{
		try
		{
			// A MissingParameterException from getString passes through unchanged; only a parse
			// failure is turned into IllegalValueException.
			return Integer.parseInt(getString(section, key));
		}
		catch (NumberFormatException e)
		{
			throw new IllegalValueException(section, key);
		}
	}

	public int getInt(String section, String key, int min, int max) throws ParameterFileException
	{
		int value = getInt(section, key);
		// Both bounds are inclusive: with 1 and 100, a value of 100 passes and 0 throws
		// RangeException.
		if (value < min || value > max)
			throw new RangeException(section, key, min, max);
		return value;
	}

	public double getDouble(String section, String key) throws ParameterFileException
	{
		try
		{
			return Double.parseDouble(getString(section, key));
		}
		catch (NumberFormatException e)
		{
			throw new IllegalValueException(section, key);
		}
	}

	/**
	 * A number counts as true unless it is 0, as Parameter.load reads a check box; "true" and
	 * "false" are accepted too.
	 */
	public boolean getBoolean(String section, String key) throws ParameterFileException
	{
		String value = getString(section, key);
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		try
		{
			// For example "2" gives true, "0" gives false, and "yes" throws IllegalValueException.
			return Integer.parseInt(value) != 0;
		}
		catch (NumberFormatException e)
		{
			throw new IllegalValueException(section, key);
		}
	}
}
