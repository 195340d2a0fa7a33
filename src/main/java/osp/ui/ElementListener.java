package osp.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;

/**
   Listener for a form element. It reacts to a new selection in a
   combo box and validates the value of a bound element.
*/

public class ElementListener implements ActionListener, FocusListener
{
    FormElement owner;
    
    /**
     * ACTION_COMBO reacts to a new drop-down selection. ACTION_VALIDATE compares the owner with
     * its binding. Focus events are accepted but ignored.
     */
    public static final int ACTION_COMBO    = 1;
    public static final int ACTION_VALIDATE = 2;
    
    private int mode = 0;

    /**
       Default (and only) constructor initiates the listener with a
       mode and a reference to an owning element.
       @param mode based on the ACTION constants
       @param owner the form element that this listener works on
    */
    
    ElementListener(int mode, FormElement owner)
    {
        this.mode = mode;
        this.owner = owner;
    }
    
    
    /**
       Processes an action event according to the mode.
       @param e not used
    */
    
    public void actionPerformed(ActionEvent e)
    {
        JComboBox choices;
        
        // The owner's component must be a JComboBox in ACTION_COMBO mode, or the cast fails.
        switch(mode)
        {
            case ACTION_COMBO: /* new selection in drop-down */
                choices = (JComboBox)(owner.getComponent());
                
                // Picking the entry that is already selected causes no rebuild or repaint.
                if (choices.getSelectedIndex() == InterfaceVariables.diskIndex)
                    break;
                
                InterfaceVariables.diskIndex = choices.getSelectedIndex();
                
                /* disable certain controls if disk setting is zero */
                if (InterfaceVariables.diskIndex == 0)
                    Gui.screens.setControlsEnabled(owner, false);
                else
                    Gui.screens.setControlsEnabled(owner, true);
                
                // The frame is shown first; the active window is repainted afterwards so the
                // changed enabled states become visible.
                Gui.screens.showFrame();
                
                /* make sure the buttons and controls are repainted */
                Gui.screens.active.getComponent().repaint();
                    
                break;
            case ACTION_VALIDATE:
                // Refreshes and repaints only when the component's value differs from the bound
                // text.
                if (owner.matchesBinding() == false)
                {
                    Gui.screens.refreshAll();
                    /* make sure the buttons and controls are repainted */
                    Gui.screens.active.getComponent().repaint();
                }
        } /* switch mode */
    } /* actionPerformed */

    
    /* ========================================================== */

    public void focusGained(FocusEvent e)
    {
    }
    
    
    /* ========================================================== */
    
    public void focusLost(FocusEvent e)
    {
    } /* focusLost */
    
    
} /* ElementListener */

/* end-of-ElementListener.java */
