/*
 * Turns the integer codes the simulator uses into readable names for log and display text. It
 * covers thread status, memory references, return codes and I/O operations. Unknown values come
 * back as Unknown(n) or ?n instead of failing. Subclasses also inherit unqualified access to the
 * SimulationParameters statics.
 */
package osp.utilities;

/**
 * The base of simulated objects: the names of the code numbers they report.
 */
public class SimulationObject extends SimulationParameters
{
	/**
	 * A thread status: 20 ready, 21 running, 22 killed, 30 and up waiting.
	 */
	public static String statusName(int status)
	{
		switch (status)
		{
			case 20:
				return "ThreadReady";
			case 21:
				return "ThreadRunning";
			case 22:
				return "ThreadKill";
			// Any status above 30 is shown by its offset, so 32 gives ThreadWaiting(2). Values
			// below 20, and from 23 to 29, give Unknown.
			default:
				if (status == 30)
					return "ThreadWaiting";
				if (status > 30)
					return "ThreadWaiting(" + (status - 30) + ")";
				return "Unknown(" + status + ")";
		}
	}

	public static String shortStatusName(int status)
	{
		switch (status)
		{
			case 20:
				return "rdy";
			case 21:
				return "run";
			case 22:
				return "kill";
			default:
				// The short form treats 30 like the rest, so 30 gives wait0 and 33 gives wait3,
				// where statusName prints plain ThreadWaiting for 30. Anything below 20 or from 23
				// to 29 gives ?n.
				if (status >= 30)
					return "wait" + (status - 30);
				return "?" + status;
		}
	}

	/**
	 * A memory reference: 21 read, 22 write, 23 lock.
	 */
	public static String referenceTypeName(int type)
	{
		switch (type)
		{
			case 21:
				return "MemoryRead";
			case 22:
				return "MemoryWrite";
			case 23:
				return "MemoryLock";
			default:
				return "Unknown(" + type + ")";
		}
	}

	/**
	 * A result: 100 success, 101 failure, 102 not enough memory, 103 page busy.
	 */
	public static String returnCodeName(int code)
	{
		switch (code)
		{
			case 100:
				return "SUCCESS";
			case 101:
				return "FAILURE";
			case 102:
				return "NotEnoughMemory";
			case 103:
				return "PageBusy";
			default:
				return "Unknown(" + code + ")";
		}
	}

	/**
	 * An I/O operation: 33 write, 34 read.
	 */
	public static String ioTypeName(int type)
	{
		switch (type)
		{
			case 33:
				return "FileWrite";
			case 34:
				return "FileRead";
			default:
				return "Unknown(" + type + ")";
		}
	}
}
