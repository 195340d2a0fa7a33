/*
 * Parameter-file fault for a section and key pair that no line of the file set.
 */
package osp.sim;

public class MissingParameterException extends ParameterFileException
{
	public MissingParameterException(String section, String parameter)
	{
		super(section, parameter, "Parameter " + parameter + " not found in section " + section);
	}
}
