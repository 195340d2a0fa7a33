/*
 * Holds one mutable double that callers set and read back, with no range check or rounding.
 */
package osp.util;

/**
 * A real-valued quantity of the simulation, such as the average number of threads.
 */
public class Gauge
{
	private double value;

	public Gauge(double value)
	{
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}
}
