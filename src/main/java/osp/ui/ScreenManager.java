/*
 * Manages the interface's screens as a tree of FormElement nodes and switches between them. The
 * tree is built by moving cursor with setCursor and ascend and attaching nodes with addChild.
 * Screens are then found by name and shown with showScreen. That hides the previous frame,
 * disables its buttons and combo boxes, enables the new screen's, and routes MessageLog output to
 * its text area. The search methods share one iterative depth-first walk: descend through
 * firstChild, move on through nextSibling, then climb through parent.
 */
package osp.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import osp.sim.MessageLog;

/**
 * Holds a tree of FormElement nodes under a root that has no component. A node's first child is
 * its firstChild, and further children follow through nextSibling; every child keeps a parent
 * link. cursor is where addChild attaches, and active is the screen last shown or activated.
 */
class ScreenManager
{
    FormElement   root;
    FormElement   cursor;
    FormElement   active;
    
    ScreenManager()
    {
        root   = new FormElement();
        cursor = root;
        active = null;
    }
    
    public FormElement activate(String name)
    {
        // Records the named node as active and points MessageLog.activeTextArea at its first text
        // area.
        active = findByName(name);
        MessageLog.activeTextArea = findTextArea(active);
        return active;
    }
    
    // walks the subtree below the screen depth-first
    public void setControlsEnabled(FormElement screen, boolean status)
    {
        FormElement child = screen.firstChild;
        // node starts at the screen, so the climb has a starting point when the screen has no
        // children.
        FormElement node  = screen;
        
while_true:
        while (true)
        {
            // This breaks once the last descent has no further sibling. node still holds the last
            // node visited, and the climb below starts there.
            if (null == child) break while_true;

            while (null != child)
            {
                // component type 5: button
                if (Gui.BUTTON == child.componentType)
                {
                    JButton btn = (JButton) child.getComponent();
                    btn.setEnabled(status);
                }

                // component type 12: combo box
                if (FormElement.COMBO_BOX == child.componentType)
                {
                    JComboBox cb = (JComboBox) child.getComponent();
                    cb.setEnabled(status);
                }
                // node keeps the deepest node reached, so the next sibling and the climb both
                // start from it.
                node  = child;
                child = child.firstChild;
            }
            child = node.nextSibling;
        }
        
outer_while:
        while (true) 
        {
            // Unlike findTextArea's, this climb ends only at root, so it also reaches nodes that
            // follow the screen in the tree.
            node = node.parent;
            if (node == root) break;
        
            // After climbing one level, the walk resumes at that node's next sibling, because its
            // own children were already visited.
            child = node.nextSibling;
            
            inner_while:
            while (true)
            {
                if (null == child) break;
                    
                while (null != child)
                {
                    if (Gui.BUTTON == child.componentType)
                    {
                        JButton btn = (JButton) child.getComponent();
                        btn.setEnabled(status);
                    }
                        
                    if (FormElement.COMBO_BOX == child.componentType)
                    {
                        JComboBox cb = (JComboBox) child.getComponent();
                        cb.setEnabled(status);
                    }
                    node  = child;
                    child = child.firstChild;
                } 
                child = node.nextSibling;
             } // inner_while  
        } // outer_while  
    }
    
    /**
     * Returns the first type-9 component below the screen, in setControlsEnabled's order, or null
     * when there is none.
     */
    public JTextArea findTextArea(FormElement screen)
    {
        FormElement child = screen.firstChild;
        FormElement node  = child;
        // Without this check node would be null when the climb begins, and a screen with no
        // children holds no text area.
        if (null == child) return null;
        
while_true:
        while (true)
        {
            if (null == child) break while_true;

            while (null != child)
            {
                // component type 9: text area
                if (FormElement.TEXT_AREA == child.componentType)
                {
                    return (JTextArea) child.getComponent();
                }
                node  = child;
                child = child.firstChild;
            }       
            child = node.nextSibling;
        }
        
outer_while:
        while (true) 
        {
            node = node.parent;
            // This climb ends at the screen, so only the screen's own subtree is searched.
            if (node == screen) break;
        
            child = node.nextSibling;
            
inner_while:
            while (true)
            {
                if (null == child) break;
                    
                while (null != child)
                {
                    if (FormElement.TEXT_AREA == child.componentType)    
                    {
                        return (JTextArea) child.getComponent();
                    }
                    node  = child;
                    child = child.firstChild;
                } 
                child = node.nextSibling;
             } // inner_while
        } // outer_while
        return null;
    }
        
    public FormElement setCursor(FormElement screen)
    {
        // Returns the previous cursor so the caller can restore it after building a subtree.
        FormElement old = cursor;
        cursor = screen;
        return old;
    }
     
    public FormElement ascend()
    {
        // Moves the attachment point up one level once a subtree is finished.
        cursor = cursor.parent;
        return cursor;
    }
                
    /**
     * Appends child as the last child of cursor. An empty child list takes it as firstChild;
     * otherwise the nextSibling chain is walked to its end. Returns cursor, not child.
     */
    public FormElement addChild(FormElement child)
    {
        FormElement peer = cursor.firstChild;
        if (peer != null)
        {
            FormElement lastPeer = peer;
            while (lastPeer.nextSibling != null)
                lastPeer = lastPeer.nextSibling;
            lastPeer.nextSibling = child;     
        }
        else
            cursor.firstChild = child;
        child.parent = cursor;
        return cursor;
    }
    
    public FormElement findByName(String name)
    {
        // Searches the whole tree in preorder and returns the first node whose name matches, or
        // null.
        FormElement child = root.firstChild;
        FormElement node  = child;
            
while_true:
        while (true)
        {
            if (null == child) break while_true;

            while (null != child)
            {
                if (true == child.name.equals(name))
                    return child;
                    
                node  = child;
                child = child.firstChild;
            }
            child = node.nextSibling;
        }
                   
outer_while:
        while (true) 
        {
            node = node.parent;
            if (node == root) break;
        
            child = node.nextSibling;
                
            inner_while:
            while (true)
            {
                if (null == child) break;
                    
                while (null != child)
                {
                    if (true == child.name.equals(name))
                        return child;
                            
                    node  = child;
                    child = child.firstChild;
                } 
                child = node.nextSibling;
            } // inner_while 
        } // outer_while
        
        return null;
    }
        
    public void dumpNames()
    {
        // i is a depth counter. It rises when the walk enters a node's children and falls on each
        // climb, so a top-level node A with child B prints "0 A" and then "1 B".
        int i = 0;
        
        FormElement child = root.firstChild;
        FormElement node  = child;
        
while_true:
        while (true)
        {
            if (null == child) break while_true;

            while (null != child)
            {
                System.out.println(">> " + Integer.toString(i) + " " + child.name);
                node  = child;
                child = child.firstChild;
                if (null != child) ++i;
            }
            child = node.nextSibling;
        }
            
outer_while:
        while (true) 
        {
            node = node.parent;
            if (node == root) break;
            
            // node is now one level higher, so the depth drops before its siblings are printed.
            --i;
            child = node.nextSibling;
            
inner_while:
            while (true)
            {
                if (null == child) break;
                    
                while (null != child)
                {
                    System.out.println(">> " + Integer.toString(i) + " " + child.name);
                    node  = child;
                    child = child.firstChild;
                    if (null != child) ++i;
                } 
                child = node.nextSibling;
             } // inner_while
        } // outer_while    
    }
    
    public void showFrame()
    {
        // Frame.NORMAL and setState are looked up by reflection. Any failure there is ignored, and
        // the frame is still made visible.
        JFrame frame = (JFrame) active.getComponent();
                
        if (null != frame)
        {
            try
            {
                Field    fld  = frame.getClass().getField("NORMAL");
                Method   meth = frame.getClass().getMethod("setState", int.class);
                Integer  num  = new Integer(fld.getInt(frame));
                meth.invoke(frame, num);
            }
            catch (Exception ex) {}
            
            frame.setVisible(true);
        }
    }

    public FormElement findParent(FormElement screen)
    {
        // Climbs parent links from the screen to the ancestor directly below root, or returns null
        // when the chain ends first.
        FormElement child = screen.parent;
        
while_true:
        while (true)
        {
            if (null == child) break while_true;

            if (child.parent == root)
                return child;
                
            child = child.parent;
        }    
        return null;
    }
    
    public void showScreen(FormElement screen, boolean topLevel)
    {
        // A top-level screen opens beside the current frame instead of hiding it.
        if ((active != null) && (topLevel != true))
	{
	    JFrame frame = (JFrame) active.getComponent();
	    frame.setVisible(false);
        }
        
        if (active != null)
            setControlsEnabled(active, false);
            
        // active must change before setControlsEnabled and showFrame, which both work on it; the
        // old screen's controls are switched off first.
        active = screen;
        setControlsEnabled(active, true);

        MessageLog.screenTextArea = findTextArea(active);
        showFrame();
    }
    
    public void unlinkAll()
    {
        FormElement child;
        FormElement parent; 
        FormElement node;
        
        // Walks the tree in the same order and passes each node below the top level to its
        // parent's own addChild; top-level nodes are skipped.
        FormElement root = this.root;

        child = root.firstChild;
        node  = child;
        
while_true:
        while (true)
        {
            if (null == child) break while_true;

            while (null != child)
            {
                parent = child.parent;
                if (parent != root)
                    parent.addChild(child);
                node  = child;
                child = child.firstChild;
            }
            child = node.nextSibling;
        }
 
outer_while:
        while (true) 
        {
            node = node.parent;
            if (node == root) break;
        
            child = node.nextSibling;
            
inner_while:
            while (true)
            {
                if (null == child) break;
                    
                while (null != child)
                {
                    parent = child.parent;
                    if (parent != root)
                        parent.addChild(child);
                    node  = child;
                    child = child.firstChild;
                } 
                child = node.nextSibling;
             } // inner_while
        } // outer_while   
    }

    /**
     * Copies the value of every control into its setting, then shows every setting again, so a
     * rejected value gives way to the one kept and values derived from others follow.
     */
    public void refreshAll()
    {
        // syncAll must run before updateAll, so the controls are read before they are written
        // again.
        Gui.parameterList.syncAll();
        Gui.parameterList.updateAll();
    }
}
