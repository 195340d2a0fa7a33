/*
 * Base of the parameter-file faults; subclasses build the message and leave section and parameter
 * public for the caller, and either may be null.
 */
package osp.sim;

/**
 * A fault in the parameter file: what every module's loadConfig throws.
 */
public class ParameterFileException extends Exception
{
	public String parameter;
	public String section;

	public ParameterFileException(String section, String parameter, String message)
	{
		super(message);
		this.section = section;
		this.parameter = parameter;
	}
}
