package osp.kernel;

import osp.resource.Resource;
import osp.utilities.SimulationObject;
import osp.utilities.SimulationParameters;

public class FrameTable extends SimulationObject
{
	private static int frameCount;

	private static Resource[] frames;

	static void allocateFrames()
	{
		// setFrameCount must come first; the array is sized from whatever count is set now.
		frames = new Resource[frameCount];
		for (int i = 0; i < frameCount; i++)
		{
			// Drawn between 1 and ResourceLimits.maxUnits - 1.
			int chance = SimulationParameters.random.uniformInt(ResourceParameters.maxResourceInstance - 1, 1);
			frames[i] = new Resource(chance);
		}
	}

	public final static Resource getFrame(int i)
	{
		// i must be below getFrameCount().
		return frames[i];
	}

	public final static int getFrameCount()
	{
		return frameCount;
	}

	public final static void setFrameCount(int fc)
	{
		frameCount = fc;
	}
}
