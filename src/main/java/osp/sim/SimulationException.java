/*
 * Checked fault whose description, returned by getDescription, is the same text as its exception
 * message.
 */
package osp.sim;

/**
 * A fault of the simulation that is shown to the user by its description.
 */
public class SimulationException extends Exception
{
	private final String description;

	public SimulationException(String description)
	{
		super(description);
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}
}
