/*
 * Sizes the panel as a percentage of its parent form element's size; once markReady is called,
 * getPreferredSize computes that size and writes it into the bound element's width and height.
 */
package osp.ui;

import java.awt.Dimension;

import javax.swing.JPanel;

public class ScalingPanel extends JPanel
{
    int widthPercent;
    int heightPercent;
    FormElement parent;
    FormElement element;
    boolean ready = false;
    
    
    public void setPercentSize(int widthPercent, int heightPercent)
    {
        this.widthPercent  = widthPercent;
        this.heightPercent = heightPercent;
        
        // Clearing parent means bindElement must be called after this, or the ready size
        // calculation has no parent.
        parent = null;
    } /* setPercentSize */
    
    
    public void markReady()
    {
        ready = true;
    } /* markReady */
    
    
    public void bindElement(FormElement element)
    {
        this.parent = element.parent;
        this.element = element;
    } /* bindElement */
    
    
    @Override
    public Dimension getPreferredSize()
    {
        if (ready)
        {
            // Multiplying before dividing keeps integer precision: a parent width of 640 at 25
            // percent gives 160.
            element.width  = parent.width  * widthPercent  / 100;
            element.height = parent.height * heightPercent / 100;
            
            return new Dimension(element.width, element.height);
        } /* ready */
        else
            return super.getPreferredSize();
    } /* getPreferredSize */
    
    
} /* class ScalingPanel */

/* end-of-ScalingPanel.java */
