/*
 * Tests ParameterList's save and load against the shipped osp.params file without opening a
 * window. Each test points MessageLog at a private text area so errors can be read back as text.
 * restore resets that static log target, the config file name and the selected disk index after
 * each test. shippedList rebuilds the settings from the file's keys. The round-trip test edits
 * values through Gui.store, saves to a temporary directory and loads the result back, while the
 * other tests check the failure messages.
 */
package osp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import osp.kernel.Device;
import osp.kernel.ThreadCB;
import osp.sim.ConfigReader;
import osp.sim.MessageLog;
import osp.utilities.SimulationParameters;

/** Saving and loading the parameter file, without a window. */
class ParameterListTest
{
	/**
	 * JUnit gives each test a fresh directory, so written and corrupted files never touch the
	 * shipped one.
	 */
	@TempDir
	Path dir;

	private final JTextArea messages = new JTextArea();

	@AfterEach
	void restore()
	{
		MessageLog.activeTextArea = null;
		SimulationParameters.configFile = "osp.params";
		InterfaceVariables.diskIndex = 0;
	}

	/** The window's list of settings, one per key of the shipped file, the disks' in one entry. */
	private static ParameterList shippedList() throws Exception
	{
		ParameterList list = new ParameterList();
		// One TYPE_DISK parameter stands for every disk; only Disk1 keys feed its nested list, and
		// the other DiskN keys are skipped.
		Parameter disk = new Parameter(Parameter.TYPE_DISK, "#DiskSelector", "#DiskSelector");
		disk.list = new ParameterList();
		String section = null;
		for (String line : Files.readAllLines(Path.of("osp.params")))
		{
			// The first whitespace-separated token: "[Tasks]" gives section Tasks, and a blank
			// line gives an empty key that is ignored.
			String key = line.trim().split("\\s+")[0];
			if (key.startsWith("["))
				section = key.substring(1, key.length() - 1);
			else if (key.startsWith("Disk1"))
			{
				// An empty nested list means this is the first Disk1 key, so the disk entry is
				// appended to the outer list exactly once.
				if (disk.list.head.next == null)
					list.append(disk);
				// substring(5) drops "Disk1", so Disk1SectorsPerTrack becomes
				// Disk?SectorsPerTrack.
				disk.list.append(new Parameter(Parameter.TYPE_INT, "Disk?" + key.substring(5),
											   "Disk?" + key.substring(5)));
			}
			else if (!key.isEmpty() && !key.startsWith("Disk"))
			{
				// Keys ending in Flag and UseLocalAccessPattern are booleans, LogFile is a string,
				// and every other key is an int.
				int type = key.endsWith("Flag") || key.equals("UseLocalAccessPattern")
						? Parameter.TYPE_BOOL
						: key.equals("LogFile") ? Parameter.TYPE_STRING : Parameter.TYPE_INT;
				Parameter p = new Parameter(type, key, key);
				p.setSection(section);
				list.append(p);
			}
		}
		return list;
	}

	@Test
	void loadReadsBackWhatSaveWrote() throws Exception
	{
		MessageLog.activeTextArea = messages;
		Gui.store = new InterfaceVariables();
		ParameterList list = shippedList();
		list.load("osp.params");
		/* the window reads the page size before the page bits */
		Gui.store.getInt("#PageAddressBitsSel");
		Gui.store.setInt("MaxThreadsPerTask", 7);
		// The disk index picks which disk a Disk? key writes to; it is reset to 0 before saving.
		InterfaceVariables.diskIndex = 2;
		Gui.store.setInt("Disk?SectorsPerTrack", 48);
		InterfaceVariables.diskIndex = 0;
		String saved = dir.resolve("saved.params").toString();
		list.save(saved);

		// Reloading the shipped file first shows the later value 7 comes from the saved file, not
		// from leftover state.
		list.load("osp.params");
		assertEquals(4, ThreadCB.maxThreadsPerTask);
		list.load(saved);
		// An empty log means the saved file loaded without a single error.
		assertEquals("", messages.getText());
		assertEquals(7, ThreadCB.maxThreadsPerTask);
		assertEquals(48, Device.geometry[2][2]);

		ConfigReader shipped = new ConfigReader("osp.params");
		ConfigReader written = new ConfigReader(saved);
		String section = null;
		// Every key except the two edited ones must save back with its shipped text.
		for (String line : Files.readAllLines(Path.of("osp.params")))
		{
			String key = line.trim().split("\\s+")[0];
			if (key.startsWith("["))
				section = key.substring(1, key.length() - 1);
			else if (!key.isEmpty() && !key.equals("MaxThreadsPerTask")
					 && !key.equals("Disk2SectorsPerTrack"))
				assertEquals(shipped.getString(section, key), written.getString(section, key), key);
		}
	}

	@Test
	void aSaveThatCannotWriteSaysSoAndKeepsTheSelectedDisk() throws Exception
	{
		MessageLog.activeTextArea = messages;
		Gui.store = new InterfaceVariables();
		ParameterList list = shippedList();
		list.load("osp.params");
		// The missing parent directory makes the write fail.
		String missing = dir.resolve("missing/saved.params").toString();
		list.save(missing);
		assertEquals("Configuration file " + missing + " could not be written.\n", messages.getText());

		// A writer that is already closed makes the disk entry's save throw, yet the selected disk
		// must still be 2 afterwards.
		FileWriter closed = new FileWriter(dir.resolve("closed.params").toFile());
		closed.close();
		InterfaceVariables.diskIndex = 2;
		assertThrows(IOException.class, () -> list.findParameter("#DiskSelector").save(closed));
		assertEquals(2, InterfaceVariables.diskIndex);
	}

	private String loadWith(String from, String to) throws Exception
	{
		String text = Files.readString(Path.of("osp.params"));
		// This guard fails the test if the snippet is absent, since replace would otherwise
		// silently change nothing.
		assertTrue(text.contains(from));
		Path file = dir.resolve("bad.params");
		Files.writeString(file, text.replace(from, to));
		messages.setText("");
		new ParameterList().load(file.toString());
		return messages.getText();
	}

	@Test
	void eachBadFileHasItsOwnMessage() throws Exception
	{
		MessageLog.activeTextArea = messages;
		new ParameterList().load(dir.resolve("none.params").toString());
		assertEquals("Configuration file " + dir.resolve("none.params") + " was not found.\n",
					 messages.getText());
		assertEquals("Parameter \"MaxTasks\" not found in section \"Tasks\" of the parameter file.\n",
					 loadWith("MaxTasks 6", ""));
		// "12x" does not parse as a number.
		assertEquals("Parameter \"Disk2TracksPerPlatter\" in section \"Devices\" of the parameter "
					 + "file has an illegal value.\n",
					 loadWith("Disk2TracksPerPlatter 128", "Disk2TracksPerPlatter 12x"));
		assertEquals("Value of parameter \"NumberOfSnapshots\" in section \"General\" of the "
					 + "parameter file must lie between 1 and 1000.\n",
					 loadWith("NumberOfSnapshots 10", "NumberOfSnapshots 1001"));
		assertEquals("Value of parameter \"NumberOfDevices\" in section \"Devices\" of the "
					 + "parameter file must lie between 1 and 5.\n",
					 loadWith("NumberOfDevices 3", "NumberOfDevices 6"));
	}
}
