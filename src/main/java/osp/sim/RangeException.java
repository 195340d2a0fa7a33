/*
 * Parameter-file fault for a number outside its inclusive bounds, which it keeps as min and max
 * beside the message.
 */
package osp.sim;

public class RangeException extends ParameterFileException
{
	public long min;
	public long max;

	public RangeException(String section, String parameter, long min, long max)
	{
		super(section, parameter, "Parameter " + parameter + " in section " + section
				+ " must lie between " + min + " and " + max);
		this.min = min;
		this.max = max;
	}
}
