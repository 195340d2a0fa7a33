/*
 * Builds and drives the simulator's main window. main passes control to open on the Swing event
 * thread, which resets the shared static state, builds a tree of FormElements and then loads the
 * parameter file. The tree is built through ScreenManager's cursor: enter descends and ascend
 * climbs back. Each setting is a Parameter appended to parameterList and bound to its control.
 * Counter rows get scales that are postfix expressions over those Parameters, so the settings are
 * built before fillCounters. The engine thread reaches the window only through runEnded, which
 * queues its work back onto the event thread.
 */
package osp.ui;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import osp.sim.MessageLog;
import osp.utilities.SimulationParameters;

/**
 * The main window of the simulator and the program's entry point. The static members hold the
 * window's state for the listeners; the one instance, elements, holds the window's own parts.
 */
public class Gui
{
    /**
     * Run states kept in state; open resets it to STATE_READY.
     */
    public static final int STATE_READY   = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED  = 2;
    public static final int STATE_DONE    = 3;

    /**
     * Shared with the listeners, which reach the window only through these statics; open assigns
     * every one of them afresh.
     */
    public static int                state = STATE_READY;
    /** Nonzero while a run holds the window: loading, saving, disks and Quit are refused. */
    public static int                busyCount = 0;
    public static ScreenManager      screens;
    public static ParameterList      parameterList;
    public static RunController      view;
    public static InterfaceVariables store;
    public static Gui                elements;

    /* component type code that FormElement leaves to ScreenManager */
    static final int BUTTON    = 5;

    /* operator codes of Parameter.evaluate */
    static final int MUL = 2;
    static final int DIV = 3;

    /**
     * The JFrame element, root of the tree that build makes.
     */
    FormElement frame;
    /**
     * Grid-bag panel filling the frame; the buttons, status, counters and settings are all placed
     * under it.
     */
    FormElement content;
    /**
     * The Pause button; every ControlListener of the button row is given it, and its own listener
     * is also given Quit.
     */
    FormElement mainButton;
    /**
     * Combo box that picks a disk; the Remove button is its first child until build moves it to
     * the devices panel.
     */
    FormElement diskSelector;
    /**
     * The TYPE_DISK parameter whose list holds a Parameter built from each disk setting.
     */
    Parameter   disk;
    /**
     * Panel of counter rows, left empty by buildCounters and filled by fillCounters.
     */
    FormElement counters;
    /**
     * Grid row for the next caption and control in the panel being built; section resets it to 0,
     * and each control, shown value and counter moves it on by one.
     */
    private int row;

    /* the settings that the counters' scales read */
    private Parameter   length, ticks, threadLife, threads, tasks;
    /**
     * These and the fields beside them are set by buildSettings and read by fillCounters to build
     * the counter scales.
     */
    private Parameter   memoryEvents, reads, writes;
    private Parameter   fileEvents, files, dirs, portEvents, resourceEvents, acquires, releases;
    private Parameter[] fileOps, portOps;

    /**
     * Starts the program: builds the main window, loads the parameter file named by the first
     * argument, or else the shipped one, and shows the window.
     */
    public static void main(String[] args) throws Exception
    {
        // Marks the run as interactive before any window exists.
        SimulationParameters.interactive = true;
        final String file = args.length > 0 ? args[0] : SimulationParameters.configFile;
        // invokeAndWait builds and shows the window on the Swing event thread and holds main until
        // that is done, so the main thread touches no Swing part.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                open(file);
            }
        });
    }

    static void open(String file)
    {
        // Resets the shared state, so the listeners never see a state or busy count left from
        // earlier.
        state = STATE_READY;
        busyCount = 0;
        screens = new ScreenManager();
        parameterList = new ParameterList();
        view = new RunController();
        store = new InterfaceVariables();
        elements = new Gui();
        elements.build();
        screens.activate(elements.frame.name);

        // The file loads after the whole tree is built and activated, so its values have
        // parameters and controls to land in.
        parameterList.load(file);
        /* without the devices of a loaded file there are no settings to show */
        boolean loaded = osp.kernel.Device.geometry != null;
        // updateAll and showDisk run only when the file brought devices; otherwise the controls
        // keep their initial state.
        if (loaded)
            parameterList.updateAll();
        ((JFrame) elements.frame.getComponent()).pack();
        screens.showScreen(elements.frame, true);
        elements.mainButton.getComponent().setEnabled(false);
        if (loaded)
            elements.showDisk();
    }

    /**
     * Called by the engine thread when a run is over: the counters are refreshed a last time and
     * the status shows how the run ended.
     */
    public static void runEnded()
    {
        // invokeLater returns at once, so the engine thread does not wait; the refresh runs on the
        // event thread, where Swing parts may be touched.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                view.update();
                view.showResult();
                elements.updateButton(elements.mainButton, false);
                // The count never goes below 0, so an end without a matching raise leaves it at 0.
                if (busyCount > 0)
                    --busyCount;
            }
        });
    }

    /**
     * Puts the main button in its running state, which opens the log and prepares the run, or
     * disables it once a run is over.
     */
    void updateButton(FormElement button, boolean running)
    {
        // With running false only the button is disabled; its listeners are left as they are.
        JButton b = (JButton) button.getComponent();
        if (!running)
        {
            b.setEnabled(false);
            return;
        }
        // With running true, each ControlListener that carries pauseCommand is toggled; the Pause
        // button built here has one.
        for (ActionListener l : b.getActionListeners())
        {
            if (l instanceof ControlListener
                && ((ControlListener) l).command == ControlListener.pauseCommand)
                ((ControlListener) l).togglePause();
        }
    }

    /**
     * The settings of the selected disk; disk 0, the swap device, has a fixed geometry and cannot
     * be removed.
     */
    void showDisk()
    {
        // Starts after head and calls resetAll on every disk setting in disk.list, the five from
        // NumberOfPlatters to SeekTimePerCylinder.
        for (Parameter p = disk.list.head.next; p != null; p = p.next)
            p.resetAll();
        // diskIndex 0 is the swap disk, so editing and the controls after the selector are turned
        // off for it and back on for any other disk.
        parameterList.setEditable(diskSelector, InterfaceVariables.diskIndex != 0);
        screens.setControlsEnabled(diskSelector, InterfaceVariables.diskIndex != 0);
    }

    /* ====================== building the window ====================== */

    private void build()
    {
        frame = new FormElement(new JFrame("Operating-system simulator"), "main",
                                "Operating-system simulator",
                                1000, 640, FormElement.FRAME, 0);
        /* the base of the percentage sizes of the panels below */
        frame.setSize(frame.gridX, frame.gridY);
        ((JFrame) frame.getComponent()).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The frame is added under the root and then made the cursor, so content becomes its
        // child.
        screens.addChild(frame);
        screens.setCursor(frame);
        // Content fills 100 by 100 percent of the frame; markReady comes only after the size and
        // binding are set.
        ScalingPanel panel = new ScalingPanel();
        content = enter(new FormElement(panel, "content", "content", 0, 0,
                                        FormElement.PANEL, FormElement.GRID_BAG));
        panel.setPercentSize(100, 100);
        panel.bindElement(content);
        panel.markReady();

        /* ScreenManager.setControlsEnabled reaches every control after the disk selector in
           the tree, so the buttons come first and the disk selector last. */
        buildButtons();
        buildStatus();
        buildCounters();
        buildSettings();
        fillCounters();

        // The tree is unlinked only after every part exists, and before the Remove button is
        // moved.
        screens.unlinkAll();
        /* a combo box takes no children, so the Remove button joins the devices panel here */
        FormElement remove = diskSelector.firstChild;
        diskSelector.parent.addChild(remove);

        // Start and Status are looked up by the names given in buildButtons and buildStatus, so
        // renaming either breaks this lookup.
        view.setButtons(screens.findByName("Start"), screens.findByName("Status"));
    }

    private FormElement add(FormElement e)
    {
        // Every element gets the same grid options; callers override them afterwards where needed,
        // as the button row, status label and boxes do.
        e.setLayoutOptions(1, 1, -1, -1, -1, -1);
        screens.addChild(e);
        return e;
    }

    private FormElement enter(FormElement e)
    {
        // add leaves the cursor where it was; enter also moves it onto e, so later elements become
        // e's children until ascend or setCursor moves it again.
        add(e);
        screens.setCursor(e);
        return e;
    }

    /** A root pane sized as a percentage of the element it sits in, filled by its one child. */
    private FormElement box(String name, int x, int y, int width, int height)
    {
        // Width and height are percentages, e.g. the message box is 96 by 17 and the counter box
        // 42 by 72.
        FormElement e = enter(new FormElement(new ScaledRootPane(width, height), name, name, x, y,
                                              FormElement.ROOT_PANE, 0));
        ((ScaledRootPane) e.getComponent()).bind(e);
        return e;
    }

    private FormElement button(String name, String text, int x, int y, int command,
                               boolean syncFirst)
    {
        // x and y place the button in its parent: the six row buttons all pass 0, 0, while Add
        // disk and Remove disk pass columns 2 and 3.
        FormElement b = add(new FormElement(new JButton(text), name, text, x, y, BUTTON, 0));
        // Each button gets its own ControlListener, which listener() finds again later.
        ControlListener l = new ControlListener(command);
        ((JButton) b.getComponent()).addActionListener(l);
        if (syncFirst)
        {
            /* registered last, so Swing notifies it first: the edits reach the settings before
               the command runs */
            ((JButton) b.getComponent()).addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    parameterList.syncAll();
                }
            });
        }
        return b;
    }

    private ControlListener listener(FormElement button)
    {
        // Returns the first ControlListener on the button, or null when there is none; every
        // button made by button() has exactly one, so buildButtons and buildDevices never get
        // null.
        for (ActionListener l : ((JButton) button.getComponent()).getActionListeners())
        {
            if (l instanceof ControlListener)
                return (ControlListener) l;
        }
        return null;
    }

    private void buildButtons()
    {
        // The button row sits at y 3 of content, below the status label at 1 and the message box
        // at 2.
        FormElement panel = enter(new FormElement(new JPanel(), "buttons", "buttons", 0, 3,
                                                  FormElement.PANEL, 1));
        panel.setLayoutOptions(2, 1, -1, -1, -1, GridBagConstraints.CENTER);

        FormElement[] buttons = {
            button("Open", "Open", 0, 0, ControlListener.openCommand, false),
            button("Save", "Save", 0, 0, ControlListener.saveCommand, true),
            button("Start", "Start", 0, 0, ControlListener.startCommand, false),
            button("Pause", "Pause", 0, 0, ControlListener.pauseCommand, false),
            button("Stop", "Stop", 0, 0, ControlListener.stopCommand, false),
            button("Quit", "Quit", 0, 0, ControlListener.exitCommand, false) };
        // Pause, index 3, is the main button; Quit, index 5, is handed to Pause's listener.
        mainButton = buttons[3];
        // Every listener of the row, Pause's own included, is given the main button.
        for (FormElement b : buttons)
            listener(b).setMainButton(mainButton);
        listener(mainButton).setQuitButton(buttons[5]);
        // Back on content for the status row.
        screens.ascend();
    }

    private void buildStatus()
    {
        /* Start shows the title of the status label */
        JLabel status = new JLabel("Ready");
        // The name "Status" is what build looks up; the longer text is the title, not what the
        // label first shows.
        FormElement label = add(new FormElement(status, "Status",
                                                "Simulation in progress ...", 0, 1,
                                                FormElement.LABEL, 0));
        label.setLayoutOptions(2, 1, -1, -1, -1, -1);

        // Box at y 2 that holds a scroll pane, which in turn holds the read-only, word-wrapping
        // text area named Messages.
        box("MessageBox", 0, 2, 96, 17).setLayoutOptions(2, 1, -1, -1,
                                                       GridBagConstraints.HORIZONTAL, -1);
        enter(new FormElement(new JScrollPane(), "MessageScroll", "Messages", 0, 0,
                              FormElement.SCROLL_PANE, 0));
        JTextArea area = new JTextArea(5, 70);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        add(new FormElement(area, "Messages", "Messages", 0, 0, FormElement.TEXT_AREA, 0));
        // Two ascends climb out of the scroll pane and the box, back to content.
        screens.ascend();
        screens.ascend();
    }

    /* ------------------------------ settings ------------------------------ */

    private FormElement section(FormElement tabs, String title)
    {
        // The cursor goes to the tab pane first, so each section becomes a new tab beside the
        // others rather than nesting in the previous one; row restarts at 0 for its panel.
        screens.setCursor(tabs);
        row = 0;
        return enter(new FormElement(new JPanel(), "Section" + title, title, 0, 0,
                                     FormElement.PANEL, FormElement.GRID_BAG));
    }

    private Parameter parameter(int type, String section, String key, int min, int max)
    {
        // The key serves as name and display name until choice overrides the latter; appending to
        // parameterList keeps the settings in the order they are made.
        Parameter p = new Parameter(type, key, key);
        p.setSection(section);
        p.setDisplayName(key);
        p.setRange(min, max);
        parameterList.append(p);
        return p;
    }

    private FormElement caption(String key, String text)
    {
        // Caption in column 0 of the current row, named key + "Label".
        return add(new FormElement(new JLabel(text), key + "Label", text, 0, row,
                                   FormElement.LABEL, 0));
    }

    private FormElement control(Parameter p, java.awt.Component c, int type, String text)
    {
        // Caption in column 0 and control in column 1 of the same row; bind links the element to
        // the Parameter and appendNode links back.
        caption(p.key, text);
        FormElement e = add(new FormElement(c, p.key, text, 1, row, type, 0));
        e.bind(p);
        p.appendNode(e);
        ElementListener l = new ElementListener(ElementListener.ACTION_VALIDATE, e);
        // A combo box takes the ACTION_VALIDATE ElementListener as its own ActionListener; every
        // other control gets it through registerActionListener.
        if (type == FormElement.COMBO_BOX)
            ((JComboBox) c).addActionListener(l);
        else
            e.registerActionListener(l);
        ++row;
        return e;
    }

    private Parameter number(String section, String key, int min, int max)
    {
        Parameter p = parameter(Parameter.TYPE_INT, section, key, min, max);
        control(p, new JTextField(10), FormElement.TEXT_FIELD, key);
        return p;
    }

    private Parameter flag(String section, String key)
    {
        Parameter p = parameter(Parameter.TYPE_BOOL, section, key, 0, 1);
        control(p, new JCheckBox(), FormElement.CHECK_BOX, key);
        return p;
    }

    private Parameter text(String section, String key)
    {
        Parameter p = parameter(Parameter.TYPE_STRING, section, key, 0, 0);
        control(p, new JTextField(10), FormElement.TEXT_FIELD, key);
        return p;
    }

    private Parameter choice(String section, String key, String text, String[] items)
    {
        // The range runs over the item indexes, e.g. the five page sizes give 0 to 4.
        Parameter p = parameter(Parameter.TYPE_INT, section, key, 0, items.length - 1);
        p.setDisplayName(text);
        control(p, new JComboBox<String>(items), FormElement.COMBO_BOX, text);
        return p;
    }

    /** A value the window shows but does not edit. */
    private Parameter shown(String section, String key, int min, int max)
    {
        // Unlike control, no listener is attached and the value sits in a JLabel, so the user
        // cannot edit it.
        Parameter p = parameter(Parameter.TYPE_INT, section, key, min, max);
        caption(key, key);
        FormElement e = add(new FormElement(new JLabel(), key, key, 1, row, FormElement.LABEL, 0));
        e.bind(p);
        p.appendNode(e);
        ++row;
        return p;
    }

    private void buildSettings()
    {
        // Upper bound for settings that have no limit of their own.
        final int max = Integer.MAX_VALUE;

        // The cursor is set on content, so the tab pane sits there whatever element the cursor was
        // left on.
        screens.setCursor(content);
        FormElement tabs = enter(new FormElement(new JTabbedPane(), "Settings", "Settings", 0, 0,
                                                 FormElement.TABBED_PANE, 0));
        tabs.setLayoutOptions(1, 1, -1, -1, GridBagConstraints.BOTH,
                              GridBagConstraints.NORTHWEST);

        section(tabs, "General");
        length = number("General", "SimulationLength", 1, max);
        ticks = number("General", "AverageTicksBetweenEvents", 1, max);
        // Snapshots run from 1 to 1000; the flags below range over 0 and 1.
        number("General", "NumberOfSnapshots", 1, 1000);
        flag("General", "SimulationOutputFlag");
        flag("General", "ModuleOutputFlag");
        flag("General", "DbgOutputFlag");
        text("General", "LogFile");
        // Each module's share of events is a percentage from 0 to 100; fillCounters reads these
        // four.
        memoryEvents = number("General", "MemoryEventPercentage", 0, 100);
        fileEvents = number("General", "FileSysEventPercentage", 0, 100);
        portEvents = number("General", "PortEventPercentage", 0, 100);
        resourceEvents = number("General", "ResourceEventPercentage", 0, 100);

        section(tabs, "Threads");
        threadLife = number("Threads", "ThreadLifeExpectancy", 1, max);
        threads = number("Threads", "AverageNumberOfThreads", 1, max);
        number("Threads", "MaxThreadsPerTask", 1, max);

        section(tabs, "Tasks");
        // MaxTasks is kept only as the parameter that setMaxParamRange gives AverageNumberOfTasks.
        Parameter maxTasks = number("Tasks", "MaxTasks", 1, 100);
        tasks = number("Tasks", "AverageNumberOfTasks", 1, 100);
        tasks.setMaxParamRange(1, maxTasks);
        /* not editable, but passes its value on like the others, which recomputes it from the
           thread and task settings above */
        JTextField taskLife = new JTextField(10);
        taskLife.setEditable(false);
        control(parameter(Parameter.TYPE_INT, "Tasks", "#TaskLifeExpectancy", 1, max), taskLife,
                FormElement.TEXT_FIELD, "TaskLifeExpectancy");

        section(tabs, "Memory");
        reads = number("Memory", "MemoryReadPercentage", 0, 100);
        writes = number("Memory", "MemoryWritePercentage", 0, 100);
        flag("Memory", "UseLocalAccessPattern");
        choice("Memory", "#PageAddressBitsSel", "Page size", new String[] {
            "256 bytes", "512 bytes", "1024 bytes", "2048 bytes", "4096 bytes" });
        // Shown only, with range 4 to 8, the same five values as the page-size choice above it.
        shown("Memory", "PageAddressBits", 4, 8);
        number("Memory", "FramesOfPhysicalMemory", 1, max);

        section(tabs, "FileSys");
        files = number("FileSys", "FilesEventPercentage", 0, 100);
        dirs = number("FileSys", "DirsEventPercentage", 0, 100);
        // Ten file operations; fileOps keeps them in this order, and fillCounters matches its ten
        // counter names to them by index.
        String[] fileKeys = { "CreateFile", "DeleteFile", "OpenFile", "CloseFile", "ReadFile",
                              "WriteFile", "LinkFile", "CreateDir", "DeleteDir", "ListDir" };
        fileOps = new Parameter[fileKeys.length];
        for (int i = 0; i < fileKeys.length; i++)
            fileOps[i] = number("FileSys", fileKeys[i] + "Percentage", 0, 100);

        section(tabs, "Ports");
        // Keys become PortCreatePercentage through PortReceivePercentage, in the order
        // fillCounters uses.
        String[] portKeys = { "Create", "Destroy", "Send", "Receive" };
        portOps = new Parameter[portKeys.length];
        for (int i = 0; i < portKeys.length; i++)
            portOps[i] = number("Ports", "Port" + portKeys[i] + "Percentage", 0, 100);
        number("Ports", "MaxPortsPerTask", 1, max);
        Parameter message = number("Ports", "MeanMessageLength", 1, max);
        // PortBufferLength is created inside this call, after MeanMessageLength, and serves as the
        // parameter of its setMaxParamRange.
        message.setMaxParamRange(1, number("Ports", "PortBufferLength", 1, max));

        section(tabs, "Resources");
        acquires = number("Resources", "ResourceAcquirePercentage", 0, 100);
        releases = number("Resources", "ResourceReleasePercentage", 0, 100);
        // At least 2 instances per resource; every other count here starts at 1.
        number("Resources", "MaxResourceInstance", 2, max);
        number("Resources", "ResourceTableSize", 1, max);
        choice("Resources", "DeadlockMethod", "Deadlock method",
               new String[] { "Avoidance", "Detection" });
        number("Resources", "DetectionInterval", 1, max);

        // Devices come last, so their tab is the last and the disk selector is the last control in
        // the tree, as build's ordering comment needs.
        buildDevices(tabs);
    }

    private void buildDevices(FormElement tabs)
    {
        FormElement panel = section(tabs, "Devices");
        // Row 0 is kept for the Add button, the selector and the Remove button, placed afterwards;
        // NumberOfDevices and the disk settings start at row 1.
        row = 1;
        shown("Devices", "NumberOfDevices", 1, 5);

        // disk is not made by parameter(), so it joins parameterList only further down, after the
        // disk settings.
        disk = new Parameter(Parameter.TYPE_DISK, "#DiskSelector", "#DiskSelector");
        disk.setDisplayName("Disk");
        disk.list = new ParameterList();
        String[] keys = { "NumberOfPlatters", "TracksPerPlatter", "SectorsPerTrack",
                          "RevolutionsPerTick", "SeekTimePerCylinder" };
        // Upper bounds of the five disk settings, matched to keys by index; each lower bound is 1.
        int[] maxima = { 16, 4096, 256, 1000, 1000 };
        for (int i = 0; i < keys.length; i++)
        {
            // Keys such as "Disk?NumberOfPlatters"; each is appended to parameterList and gets its
            // own control.
            Parameter p = parameter(Parameter.TYPE_INT, "Devices", "Disk?" + keys[i], 1,
                                    maxima[i]);
            control(p, new JTextField(10), FormElement.TEXT_FIELD, keys[i]);
            // A Parameter built from p goes on disk.list, the list that showDisk walks.
            disk.list.append(new Parameter(p));
        }
        /* after the disk settings, so Save writes each disk's settings in [Devices] */
        parameterList.append(disk);

        // Back to row 0 for the Add button, selector caption and selector.
        row = 0;
        FormElement add = button("AddDisk", "Add disk", 2, 0, ControlListener.addDiskCommand,
                                 false);
        listener(add).setDeviceSelector(disk);

        caption("#DiskSelector", "Disk");
        JComboBox<String> combo = new JComboBox<String>();
        // The only item at first is disk 0.
        combo.addItem("Disk 0 (swap)");
        diskSelector = add(new FormElement(combo, "#DiskSelector", "Disk", 1, 0,
                                           FormElement.COMBO_BOX, 0));
        diskSelector.bind(disk);
        disk.appendNode(diskSelector);
        /* registered first, so Swing notifies it after the ElementListener has chosen the disk */
        combo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showDisk();
            }
        });
        combo.addActionListener(new ElementListener(ElementListener.ACTION_COMBO, diskSelector));

        // Remove is built with the selector as the cursor, so it becomes the selector's child
        // until build moves it.
        screens.setCursor(diskSelector);
        FormElement remove = button("RemoveDisk", "Remove disk", 3, 0,
                                    ControlListener.removeDiskCommand, false);
        listener(remove).setDeviceSelector(disk);
        screens.setCursor(panel);
    }

    /* ------------------------------ counters ------------------------------ */

    private static Parameter constant(int value)
    {
        // A TYPE_RESULT holding a fixed number loaded from its decimal text, e.g. constant(100)
        // for the percentage divisors.
        Parameter p = new Parameter(Parameter.TYPE_RESULT, null, null);
        p.load(Integer.toString(value));
        return p;
    }

    private static Parameter operator(int code)
    {
        // A TYPE_OPERATOR loaded the same way from its code, MUL or DIV.
        Parameter p = new Parameter(Parameter.TYPE_OPERATOR, null, null);
        p.load(Integer.toString(code));
        return p;
    }

    /**
     * The postfix expression numerator[0] / denominator[0] * numerator[1] / denominator[1] ...,
     * which divides after each factor, so that no step leaves the int range that
     * Parameter.evaluate keeps; the denominator has no more factors than the numerator.
     * Parameter.evaluate applies an operator as (later operand) op (earlier operand), so the
     * divisors are pushed first, the last one lowest.
     */
    static Parameter ratio(Parameter[] numerator, Parameter[] denominator)
    {
        // Slots for every operand and operator: 2n + 2d - 1, e.g. {length, threads} over
        // {threadLife} needs 5, stacked as threadLife, length, DIV, threads, MUL.
        Parameter e = new Parameter(Parameter.TYPE_EXPRESSION, null, null);
        e.allocOperands(2 * numerator.length + 2 * denominator.length - 1);
        for (int i = denominator.length - 1; i >= 0; i--)
            e.pushOperand(denominator[i]);
        e.pushOperand(numerator[0]);
        // After each factor comes a DIV while divisors remain, then the next factor and a MUL; {a,
        // b, c} over {d, e} stacks e, d, a, DIV, b, MUL, DIV, c, MUL, which is ((a / d) * b / e) *
        // c.
        for (int i = 0; i < numerator.length; i++)
        {
            if (i < denominator.length)
                e.pushOperand(operator(DIV));
            if (i + 1 < numerator.length)
            {
                e.pushOperand(numerator[i + 1]);
                e.pushOperand(operator(MUL));
            }
        }
        return e;
    }

    /**
     * Expected number of events of one kind: one event of a module every ticks * 100 / percentage
     * ticks, which is of this kind by the given percentages.
     */
    private Parameter expected(Parameter moduleEvents, Parameter... percentages)
    {
        // Two slots beyond the percentages, for the run length and the module's percentage over
        // ticks and 100.
        Parameter[] numerator = new Parameter[2 + percentages.length];
        Parameter[] denominator = new Parameter[2 + percentages.length];
        // For example, length 10000, ticks 10, module 50 and kind 40 give 10000 / 10 = 1000, * 50
        // = 50000, / 100 = 500, * 40 = 20000, / 100 = 200.
        numerator[0] = length;
        numerator[1] = moduleEvents;
        denominator[0] = ticks;
        denominator[1] = constant(100);
        for (int i = 0; i < percentages.length; i++)
        {
            numerator[2 + i] = percentages[i];
            denominator[2 + i] = constant(100);
        }
        return ratio(numerator, denominator);
    }

    private void counter(String key, Parameter scale)
    {
        // Caption in column 0, progress bar in column 1 stretched across, and value label in
        // column 2 starting at "0"; the row is handed to view together with its scale.
        CounterRow r = new CounterRow(key);
        caption(key, key);
        FormElement bar = add(new FormElement(new JProgressBar(), key, key, 1, row,
                                              FormElement.PROGRESS_BAR, 0));
        bar.setLayoutOptions(-1, -1, -1, -1, GridBagConstraints.HORIZONTAL, -1);
        FormElement value = add(new FormElement(new JLabel("0"), key + "Value", key, 2, row,
                                                FormElement.LABEL, 0));
        r.setCells(scale, bar, value);
        view.addRow(r);
        ++row;
    }

    private void buildCounters()
    {
        // Box at column 1, row 0 of content, 42 by 72 percent, beside the settings tabs at column
        // 0.
        box("CounterBox", 1, 0, 42, 72).setLayoutOptions(1, 1, -1, -1, GridBagConstraints.BOTH,
                                                       -1);
        enter(new FormElement(new JScrollPane(), "CounterScroll", "Counters", 0, 0,
                              FormElement.SCROLL_PANE, 0));
        counters = enter(new FormElement(new JPanel(), "Counters", "Counters", 0, 0,
                                         FormElement.PANEL, FormElement.GRID_BAG));
        // Three ascends climb out of the panel, scroll pane and box, back to content; the panel
        // stays empty until fillCounters.
        screens.ascend();
        screens.ascend();
        screens.ascend();
    }

    /**
     * One row per counter, filled in once the settings that the scales read exist; the rows still
     * come before the settings in the tree.
     */
    private void fillCounters()
    {
        screens.setCursor(counters);
        row = 0;
        // CurrentTime scales to length / 1, the whole run.
        counter("CurrentTime", ratio(new Parameter[] { length }, new Parameter[] { constant(1) }));
        // Thread creations and kills scale to length / threadLife * threads, e.g. 1000 / 50 * 4 =
        // 80.
        counter("CountThreadCreate", ratio(new Parameter[] { length, threads },
                                           new Parameter[] { threadLife }));
        counter("CountThreadKill", ratio(new Parameter[] { length, threads },
                                         new Parameter[] { threadLife }));
        /* a task lives about as long as its threads, one after the other */
        counter("CountTaskCreate", ratio(new Parameter[] { length, tasks, tasks },
                                         new Parameter[] { threadLife, threads }));
        // Both task counters scale to length / threadLife * tasks / threads * tasks, e.g. 1000 /
        // 50 = 20, * 2 = 40, / 4 = 10, * 2 = 20.
        counter("CountTaskKill", ratio(new Parameter[] { length, tasks, tasks },
                                       new Parameter[] { threadLife, threads }));
        counter("CountMemoryRead", expected(memoryEvents, reads));
        counter("CountMemoryWrite", expected(memoryEvents, writes));
        // The swap counters have no percentage of their own, so their scale is every memory event.
        counter("CountSwapIns", expected(memoryEvents));
        counter("CountSwapOuts", expected(memoryEvents));
        String[] fileCounts = { "CountFileCreate", "CountFileDelete", "CountFileOpen",
                                "CountFileClose", "CountFileRead", "CountFileWrite",
                                "CountFileLink", "CountDirCreate", "CountDirDelete",
                                "CountDirList" };
        // Indexes 0 to 6 are file operations weighted by FilesEventPercentage and 7 to 9 directory
        // operations weighted by DirsEventPercentage, e.g. index 7, CountDirCreate, uses dirs and
        // CreateDirPercentage.
        for (int i = 0; i < fileCounts.length; i++)
            counter(fileCounts[i], expected(fileEvents, i < 7 ? files : dirs, fileOps[i]));
        String[] portCounts = { "PortCreateCount", "PortDestroyCount", "PortSendCount",
                                "PortReceiveCount" };
        // Port counters match portOps by index, from PortCreateCount with PortCreatePercentage to
        // PortReceiveCount with PortReceivePercentage.
        for (int i = 0; i < portCounts.length; i++)
            counter(portCounts[i], expected(portEvents, portOps[i]));
        counter("ResourceAcquireCount", expected(resourceEvents, acquires));
        counter("ResourceReleaseCount", expected(resourceEvents, releases));
    }
}
