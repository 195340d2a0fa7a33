/*
 * Keeps one event counter for display. The count is read from Gui.store under the row's key, and
 * refresh draws it into a progress bar and a label scaled by a Parameter. Rows link through next
 * behind an unnamed sentinel.
 */
package osp.ui;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JToolTip;

import osp.sim.MessageLog;
import osp.sim.SimulationException;

class CounterRow
{
    FormElement[]   cells;
    int             count;
    String          text;
    CounterRow      next;
    Parameter       scale;
    String          key;
    String          name;
    
    int             min;
    /**
     * Both bounds default to 0, so until setRange is called only a count of 0 is in range.
     */
    int             max;
    
    CounterRow()
    {
        min  = 0;
        max  = 0;
        key  = null;
        name = null;
        next = null;
    }
    
    CounterRow(String name)
    {
        min   = 0;
        max   = 0;
        this.name = name;
        key   = name;
        next  = null;
    }
    
    public void setRange(int min, int max)
    {
        this.min = min;
        this.max = max;
    }
    
    /**
     * Both ends are inclusive: with min 1 and max 5, counts 1 and 5 pass and 6 fails.
     */
    public boolean inRange()
    {
        if ((count >= min) && 
            (count <= max))
            return true;
        else
            return false;
    }
    
    public void setCells(Parameter scale, FormElement bar, FormElement label)
    {
        this.scale = scale;
        cells      = new FormElement[2];
        cells[0]   = bar;
        cells[1]   = label;
    }
    
    public void readCount()
    {
        count = Gui.store.getInt(key);
        text  = Integer.toString(count);
    }
    
    public void reset()
    {
        count  = 0; 
        text   = Integer.toString(count);
        try
        {
            // A store failure is logged, not thrown, and the row still shows 0 locally.
            Gui.store.setInt(key, 0);
        }
        catch(SimulationException ex)
        {
            MessageLog.print(ex.getDescription());
        }
    }
    
    /**
     * Needs setCells first, since cells and scale are null until then. A count above the evaluated
     * maximum shows as a full bar. With maximum 200 and count 37 the tooltip reads "bar scale: 0
     * to 200; 37 events total".
     */
    public void refresh()
    {
        JProgressBar bar = (JProgressBar) cells[0].getComponent();
        JLabel       lbl = (JLabel)       cells[1].getComponent();
        bar.setMaximum(scale.evaluate());
        bar.setValue(count);
        lbl.setText(text);
        bar.setToolTipText("bar scale: 0 to " + bar.getMaximum() + "; " 
                         + count + " events total");   
        JToolTip tip = bar.createToolTip();                
        tip.paintImmediately(tip.getVisibleRect());
    }
}
