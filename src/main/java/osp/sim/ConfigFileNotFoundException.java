/*
 * Parameter-file fault naming only the file, with null section and parameter.
 */
package osp.sim;

public class ConfigFileNotFoundException extends ParameterFileException
{
	public ConfigFileNotFoundException(String file)
	{
		super(null, null, "Configuration file " + file + " was not found");
	}
}
