/*
 * Drives the run screen: a sentinel-headed list of CounterRow counters, a start button and a
 * status label. update reads every counter from the store, redraws its bar and marks the run done
 * near the end of simulated time. reset zeroes the counters, and showResult ends the run and
 * reports the exit status. setButtons must be called before reset or showResult.
 */
package osp.ui;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JLabel;

import osp.kernel.EventQueue;
import osp.utilities.SimulationParameters;

public class RunController
{
    CounterRow   rows;
    FormElement  startButton;
    FormElement  statusLabel;
	
    RunController()
    {
        rows = new CounterRow();
    }
    
    /**
     * Appends after the last row. The returned peer is the null that ended the walk.
     */
    public CounterRow addRow(CounterRow row)
    {
        CounterRow item = this.rows;
        CounterRow peer = this.rows.next;
        
while_true:
        while (true)
        {
            if (null == peer) break while_true;
        
            while (null != peer)
            {
                item = peer;
                peer = peer.next;
            }
            peer = item.next;
        }
        item.next = row;
        return peer;
    }
    
    public void setButtons(FormElement startBtn, FormElement lbl)
    {
        startButton = startBtn;
        statusLabel = lbl;
    }
    
    public CounterRow findRow(String name)
    {
        // Skips the unnamed sentinel and returns the first row with a matching name, or null.
        for (CounterRow iter = rows.next; iter != null; iter = iter.next)
        {
            if (iter.name.equals(name))
                return iter;
        }
        return null;
    }
    
    public void reset()
    {
        // Each row is zeroed in the store and redrawn. The start button then reads "Start" again
        // and is enabled.
        for (CounterRow iter = rows.next; iter != null; iter = iter.next)
        {
            iter.reset();
            iter.refresh();
        }
        
        ((JButton) startButton.getComponent()).setText("Start");
        ((JButton) startButton.getComponent()).setEnabled(true);
    }
    
    public void showResult()
    {
        JLabel lbl = (JLabel) statusLabel.getComponent();
        Gui.state = Gui.STATE_DONE;
        ((JButton) startButton.getComponent()).setEnabled(false);
        // Status values other than these four leave the label unchanged, and the button stays
        // disabled in every case.
        switch (SimulationParameters.exitStatus)
        {
            case 100 :
                lbl.setForeground(new Color(255, 55, 155));
                lbl.setText("Simulation ended successfully!");
                break;

            case 200 :
                lbl.setForeground(new Color(255, 0, 0));
                lbl.setText("Simulation ended with an error. Please see the log file.");
                break;

            case 300 :
                lbl.setForeground(new Color(255, 77, 0));
                lbl.setText("Simulation ended, but warnings were issued. Please see the log file.");
                break;
                
            case 400 :
                lbl.setForeground(new Color(255, 0, 77));
                lbl.setText("Simulation ended due to a failed consistency check. Please see the log file.");
                break;
                
            default :
        }
    }
    
    public void update()
    {
        for (CounterRow iter = rows.next; iter != null; iter = iter.next)
        {
            iter.readCount();
            iter.refresh();
        }
        
        EventQueue clock = SimulationParameters.eventQueue;
        // The run counts as done once the clock is within 50 of the end: with a length of 1000,
        // time 950 is enough.
        if (clock.getTime() >= SimulationParameters.simulationLength - 50)
        {
            Gui.state = Gui.STATE_DONE;
        }
        
        Gui.elements.content.getComponent().repaint();
    }
}
