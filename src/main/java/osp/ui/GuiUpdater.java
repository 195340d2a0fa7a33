package osp.ui;

import javax.swing.SwingUtilities;

import osp.utilities.Log;
import osp.utilities.SimulationParameters;

public class GuiUpdater extends SimulationParameters {
    /**
     * Runs Gui.view.update on the Swing event thread and blocks until it finishes. Must not be
     * called from that thread, because invokeAndWait rejects it.
     */
    public static void updateGui () {
        try {
            Thread t = new Thread (new Runnable () {
                public void run () {
                    Gui.view.update ();
                }
            });
            t.setPriority(Thread.MAX_PRIORITY);
            SwingUtilities.invokeAndWait (t);
        } catch (Exception e) {
            Log.error ("osp.GUI.Gui", "Caught exception " + e.toString() + " while updating the GUI");
        }
    }
}
