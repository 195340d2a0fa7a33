/*
 * Declares name-keyed getters and setters for boolean, int and string values; only setInt may
 * throw a SimulationException, so only an int setting can be rejected.
 */
package osp.engine;

import osp.sim.SimulationException;

/**
 * Access by name to the settings and counters that the user interface shows and edits.
 */
public abstract class VariableProvider
{
	public abstract boolean getBoolean(String name);

	public abstract int getInt(String name);

	public abstract String getString(String name);

	public abstract void setBoolean(String name, boolean value);

	public abstract void setInt(String name, int value) throws SimulationException;

	public abstract void setString(String name, String value);
}
