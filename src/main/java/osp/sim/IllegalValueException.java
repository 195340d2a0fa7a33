/*
 * Parameter-file fault for a value that cannot be parsed as the type asked for, naming its section
 * and key.
 */
package osp.sim;

public class IllegalValueException extends ParameterFileException
{
	public IllegalValueException(String section, String parameter)
	{
		super(section, parameter, "Parameter " + parameter + " in section " + section + " has an illegal value");
	}
}
