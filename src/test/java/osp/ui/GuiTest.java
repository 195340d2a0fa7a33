/*
 * Drives the Swing main window built from osp.params. It covers values shown from the file, saving
 * and reopening, parameter checks on Start, derived parameters and counter scales, adding and
 * removing disks, text-area lookup per screen, and a full run with a pause. Every touch of a
 * component goes through the event thread and waits for it to finish. After each test the static
 * GUI and simulation settings are reset so tests do not affect one another.
 */
package osp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import osp.kernel.Device;
import osp.kernel.ProcessState;
import osp.kernel.ThreadCB;
import osp.sim.MessageLog;
import osp.utilities.RandomSource;
import osp.utilities.SimulationParameters;

/** The main window, built from the shipped file; needs a display. */
class GuiTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void open() throws Exception
	{
		// Tests are skipped without a display; otherwise the window is built on the event thread
		// before each test.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		edt(() -> Gui.open("osp.params"));
	}

	@AfterEach
	void close() throws Exception
	{
		// Static flags and message areas are reset and the frame is disposed, so no window or
		// setting carries into the next test.
		SimulationParameters.interactive = false;
		SimulationParameters.logInMemory = false;
		SimulationParameters.configFile = "osp.params";
		MessageLog.activeTextArea = null;
		MessageLog.screenTextArea = null;
		if (Gui.elements != null)
			edt(() -> ((JFrame) Gui.elements.frame.getComponent()).dispose());
	}

	private static <T> T edt(Callable<T> c) throws Exception
	{
		// The callable runs on the event thread. get returns its value or rethrows its failure
		// wrapped in an ExecutionException.
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	private static void edt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	private static Component get(String name)
	{
		// Controls are looked up by name among the GUI's screens.
		return Gui.screens.findByName(name).getComponent();
	}

	/** What a control shows, written as the parameter file writes it. */
	private static String shown(String name) throws Exception
	{
		return edt(() -> {
			Component c = get(name);
			if (c instanceof JTextField)
				return ((JTextField) c).getText();
			if (c instanceof JLabel)
				return ((JLabel) c).getText();
			if (c instanceof JCheckBox)
				return ((JCheckBox) c).isSelected() ? "1" : "0";
			// Any other control is taken to be a combo box and shown as its selected index.
			return Integer.toString(((JComboBox<?>) c).getSelectedIndex());
		});
	}

	private static void type(String name, String text) throws Exception
	{
		edt(() -> ((JTextField) get(name)).setText(text));
	}

	private static void press(String name) throws Exception
	{
		// doClick(0) presses the button with no visible press delay.
		edt(() -> ((AbstractButton) get(name)).doClick(0));
	}

	private static void selectDisk(int disk) throws Exception
	{
		edt(() -> ((JComboBox<?>) get("#DiskSelector")).setSelectedIndex(disk));
	}

	private static JFileChooser chooser(Container c)
	{
		// The search goes depth first for the first JFileChooser in the component tree.
		for (Component child : c.getComponents())
		{
			if (child instanceof JFileChooser)
				return (JFileChooser) child;
			if (child instanceof Container && chooser((Container) child) != null)
				return chooser((Container) child);
		}
		return null;
	}

	/** Presses Open or Save and picks the file in the dialog that comes up. */
	private static void choose(String button, File file) throws Exception
	{
		// The click is posted without waiting, since the dialog it opens may keep that call from
		// returning until a file is chosen.
		SwingUtilities.invokeLater(() -> ((AbstractButton) get(button)).doClick(0));
		JFileChooser dialog = null;
		// The loop polls every 10 ms, up to 1000 times (about 10 seconds), for a showing window
		// that contains a file chooser.
		for (int i = 0; dialog == null; i++)
		{
			assertTrue(i < 1000, "no file dialog");
			Thread.sleep(10);
			dialog = edt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && chooser(w) != null)
						return chooser(w);
				return null;
			});
		}
		JFileChooser d = dialog;
		edt(() -> {
			d.setSelectedFile(file);
			d.approveSelection();
		});
		// An empty task on the event thread waits until the work queued by approving the dialog
		// has run.
		edt(() -> {});
	}

	@Test
	void eachFieldShowsItsValueFromTheShippedFile() throws Exception
	{
		for (String line : Files.readAllLines(Path.of("osp.params")))
		{
			// A line such as "MaxThreadsPerTask 7" splits into key and value. A blank line trims
			// to "" and splits to a single empty key, which is skipped.
			String[] pair = line.trim().split("\\s+");
			// Section headers in brackets and blank lines carry no value to compare.
			if (pair[0].startsWith("[") || pair[0].isEmpty())
				continue;
			String key = pair[0];
			// Disk keys name their disk by the digit after "Disk". Disk2TracksPerPlatter, for
			// example, selects disk 2 and reads the shared Disk?TracksPerPlatter control.
			if (key.matches("Disk\\d.*"))
			{
				selectDisk(key.charAt(4) - '0');
				key = "Disk?" + key.substring(5);
			}
			assertEquals(pair[1], shown(key), key);
		}
		assertEquals("Ready", shown("Status"));
	}

	@Test
	void saveThenOpenBringsBackAnEditedValue() throws Exception
	{
		File file = dir.resolve("edited.params").toFile();
		type("MaxThreadsPerTask", "7");
		choose("Save", file);
		// The saved file holds the edited value on a line of its own.
		assertTrue(Files.readString(file.toPath()).contains("\nMaxThreadsPerTask 7\n"));

		type("MaxThreadsPerTask", "5");
		// postActionEvent applies the field as Enter would, so the static value becomes 5 before
		// opening the file brings back 7.
		edt(() -> ((JTextField) get("MaxThreadsPerTask")).postActionEvent());
		assertEquals(5, ThreadCB.maxThreadsPerTask);
		choose("Open", file);
		assertEquals(7, ThreadCB.maxThreadsPerTask);
		assertEquals("7", shown("MaxThreadsPerTask"));
		// Opening the file must write no messages.
		assertEquals("", MessageLog.activeTextArea.getText());
	}

	@Test
	void startRefusesAnOutOfRangeValueAndNamesIt() throws Exception
	{
		type("MemoryEventPercentage", "150");
		press("Start");
		assertEquals("Parameter \"MemoryEventPercentage\" must be an integer between 0 and 100.\n",
					 MessageLog.activeTextArea.getText());
		// A refused Start leaves the GUI ready and not busy, with Pause still disabled.
		assertEquals(Gui.STATE_READY, Gui.state);
		assertEquals(0, Gui.busyCount);
		assertEquals("Ready", shown("Status"));
		assertFalse(edt(() -> get("Pause").isEnabled()));
	}

	@Test
	void startRefusesANonNumberAndKeepsItsMessage() throws Exception
	{
		type("SimulationLength", "abc");
		press("Start");
		assertEquals("Parameter \"SimulationLength\" in section \"General\" is given illegal value.\n"
					 + "***Previous value restored.\n", MessageLog.activeTextArea.getText());
		assertEquals(0, Gui.busyCount);
	}

	@Test
	void taskLifeFollowsAnEditedThreadLife() throws Exception
	{
		type("ThreadLifeExpectancy", "300");
		edt(() -> ((JTextField) get("ThreadLifeExpectancy")).postActionEvent());
		/* 300 ticks for each of 8 / 3 threads, rounded up */
		assertEquals(900, ProcessState.taskLifeExpectancy.getExpectation());
		assertEquals("900", shown("#TaskLifeExpectancy"));
	}

	@Test
	void counterScalesHoldForALongRun() throws Exception
	{
		type("SimulationLength", "100000000");
		edt(() -> ((JTextField) get("SimulationLength")).postActionEvent());
		// Updating the view recomputes the progress-bar maxima.
		edt(() -> Gui.view.update());
		/* 100000000 / 50 ticks * 30% memory events * 60% reads */
		assertEquals(360000, ((JProgressBar) get("CountMemoryRead")).getMaximum());
		/* 100000000 / 50 ticks * 20% file system events * 70% file events * 15% creations */
		assertEquals(42000, ((JProgressBar) get("CountFileCreate")).getMaximum());
	}

	@Test
	void addAndRemoveDiskChangeTheDisksButNotTheSwapDevice() throws Exception
	{
		JComboBox<?> disks = (JComboBox<?>) get("#DiskSelector");
		// Adding a disk makes 4 devices and selects the new one, index 3, which shows 1 track per
		// platter.
		press("AddDisk");
		assertEquals(4, disks.getItemCount());
		assertEquals(4, Device.getDeviceCount());
		assertEquals("4", shown("NumberOfDevices"));
		assertEquals(3, disks.getSelectedIndex());
		assertEquals("1", shown("Disk?TracksPerPlatter"));

		// Removing disk 1 moves the old disk 2 down, so index 1 now shows 128 tracks and index 2
		// shows the added 1-track disk.
		selectDisk(1);
		press("RemoveDisk");
		assertEquals(3, disks.getItemCount());
		assertEquals(3, Device.getDeviceCount());
		assertEquals("3", shown("NumberOfDevices"));
		selectDisk(1);
		assertEquals("128", shown("Disk?TracksPerPlatter"));
		selectDisk(2);
		assertEquals("1", shown("Disk?TracksPerPlatter"));

		selectDisk(0);
		// With disk 0, the swap device, selected, RemoveDisk is disabled. Calling its listener
		// directly still refuses and logs the reason.
		assertFalse(edt(() -> get("RemoveDisk").isEnabled()));
		edt(() -> ((AbstractButton) get("RemoveDisk")).getActionListeners()[0].actionPerformed(null));
		assertEquals(3, disks.getItemCount());
		assertEquals(3, Device.getDeviceCount());
		assertEquals("Can't delete swap device\n", MessageLog.activeTextArea.getText());
	}

	/** A new top-level screen, which takes the children added next. */
	private static FormElement screen(ScreenManager screens, String name)
	{
		FormElement screen = new FormElement(new JFrame(name), name, name, 200, 100,
											 FormElement.FRAME, 0);
		// The cursor goes to the root so the screen becomes a top-level child, then onto the
		// screen so later addChild calls land inside it.
		screens.setCursor(screens.root);
		screens.addChild(screen);
		screens.setCursor(screen);
		return screen;
	}

	@Test
	void aScreenFindsOnlyItsOwnTextArea() throws Exception
	{
		ScreenManager screens = new ScreenManager();
		FormElement plain = screen(screens, "Plain");
		screens.addChild(new FormElement(new JButton("Go"), "Go", "Go", 0, 0, Gui.BUTTON, 0));
		FormElement log = screen(screens, "Log");
		JTextArea area = new JTextArea();
		screens.addChild(new FormElement(area, "Messages", "Messages", 0, 0, FormElement.TEXT_AREA, 0));
		FormElement empty = screen(screens, "Empty");
		try
		{
			edt(() -> {
				// Only the Log screen has a text area. Activating Plain and showing Empty leave
				// both message areas null.
				assertSame(area, screens.findTextArea(log));
				assertNull(screens.findTextArea(plain));
				screens.activate("Plain");
				assertNull(MessageLog.activeTextArea);
				assertNull(screens.findTextArea(empty));
				screens.showScreen(empty, true);
				assertNull(MessageLog.screenTextArea);
			});
		}
		finally
		{
			// The three test frames are disposed even if an assertion fails.
			for (FormElement e : new FormElement[] {plain, log, empty})
				edt(() -> ((JFrame) e.getComponent()).dispose());
		}
	}

	@Test
	void startRunsToTheEndWithAPauseOnTheWay() throws Exception
	{
		SimulationParameters.interactive = true;
		SimulationParameters.logInMemory = true;
		// A fixed seed makes the run the same every time.
		SimulationParameters.random = new RandomSource(1);
		/* the engine cannot pass its first snapshot while this holds the window's thread */
		edt(() -> {
			((AbstractButton) get("Start")).doClick(0);
			((AbstractButton) get("Pause")).doClick(0);
		});
		assertEquals(" Simulation suspended ", shown("Status"));
		// While paused, the clock must not move over 200 ms.
		long held = SimulationParameters.eventQueue.getTime();
		Thread.sleep(200);
		assertEquals(held, SimulationParameters.eventQueue.getTime());
		press("Pause");
		assertEquals("Simulation in progress ...", shown("Status"));
		// The loop polls every 10 ms, up to 6000 times (about a minute), for the end of the run.
		for (int i = 0; !shown("Status").startsWith("Simulation ended"); i++)
		{
			assertTrue(i < 6000, "the run does not end");
			Thread.sleep(10);
		}
		assertEquals("Simulation ended successfully!", shown("Status"));
		assertEquals(100, SimulationParameters.exitStatus);
		assertEquals("50000", shown("CurrentTimeValue"));
		// Nonzero thread, file and resource counters show that each kind of event took place
		// during the run.
		assertTrue(Integer.parseInt(shown("CountThreadCreateValue")) > 0);
		assertTrue(Integer.parseInt(shown("CountFileCreateValue")) > 0);
		assertTrue(Integer.parseInt(shown("ResourceAcquireCountValue")) > 0);
		// Start stays disabled once the run has ended.
		assertFalse(edt(() -> get("Start").isEnabled()));
	}

	@Test
	void startRefusesALogThatCannotBeOpenedAndKeepsItsMessage() throws Exception
	{
		// The log path lies in a directory that does not exist, so the log cannot be opened.
		type("LogFile", dir.resolve("missing/x.log").toString());
		press("Start");
		assertEquals("Cannot open log for writing.\n", MessageLog.activeTextArea.getText());
		assertEquals("Ready", shown("Status"));
		assertEquals(0, Gui.busyCount);
	}
}
