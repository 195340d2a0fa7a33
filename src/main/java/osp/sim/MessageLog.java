/*
 * Static sink for messages. print appends each one to activeTextArea when it is set, else to
 * screenTextArea.
 */
package osp.sim;

import javax.swing.JTextArea;

/**
 * The message area of the main window. Without a window, messages go to standard error.
 */
public class MessageLog
{
	public static JTextArea activeTextArea;
	public static JTextArea screenTextArea;

	private static JTextArea area()
	{
		return activeTextArea != null ? activeTextArea : screenTextArea;
	}

	public static void print(String message)
	{
		JTextArea area = area();
		// Messages go to standard error only when neither area is set; otherwise a newline is
		// added only when missing, so each message ends its own line.
		if (area == null)
			System.err.println(message);
		else
			area.append(message.endsWith("\n") ? message : message + "\n");
	}

	public static void clear()
	{
		JTextArea area = area();
		if (area != null)
			area.setText("");
	}
}
