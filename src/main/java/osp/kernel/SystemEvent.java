/*
 * An event identified only by a text description.
 */
package osp.kernel;

public class SystemEvent extends Event
{
	private String description = "Unknown";
	public SystemEvent(String description_)
	{
		super();
		description = description_;
	}

	static SystemEvent create(ThreadCB thread, String description)
	{
		SystemEvent event = new SystemEvent(description);

		// The thread is suspended on the new event before the event is returned to the caller.
		thread.suspend2(event);

		return event;
	}

	@Override
	public String toString()
	{
		return "SystemEvent(" + description + ")";
	}

} // end class SystemEvent
