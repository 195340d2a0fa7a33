package osp.kernel;

import osp.resource.Resource;
import osp.utilities.SimulationObject;
import osp.utilities.SimulationParameters;

public class FrameTable extends SimulationObject
{
	private static int resourceCount;

	private static Resource[] resources;

	static void allocateResources()
	{
		// setResourceCount must come first; the array is sized from whatever count is set now.
		resources = new Resource[resourceCount];
		for (int i = 0; i < resourceCount; i++)
		{
			// Drawn between 1 and ResourceParameters.maxResourceInstance - 1.
			int instances = SimulationParameters.random.uniformInt(ResourceParameters.maxResourceInstance - 1, 1);
			resources[i] = new Resource(instances);
		}
	}

	public final static Resource getResource(int i)
	{
		// i must be below getResourceCount().
		return resources[i];
	}

	public final static int getResourceCount()
	{
		return resourceCount;
	}

	public final static void setResourceCount(int count)
	{
		resourceCount = count;
	}
}
