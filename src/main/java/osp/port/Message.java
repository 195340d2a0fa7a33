package osp.port;

/**
	A message that can be sent through a port.
*/
public class Message extends osp.kernel.Message
{
	/**
		Creates a message of the given size.
	*/

	public Message(int size)
	{
		// Size handling is left to osp.kernel.Message.
		super(size);
	}

}
