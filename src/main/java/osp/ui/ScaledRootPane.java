/*
 * A root pane whose preferred size is a percentage of its parent form element's stored size,
 * recomputed on every size query. bind must come first, since parent is null until then.
 */
package osp.ui;

import java.awt.Dimension;

import javax.swing.JRootPane;

public class ScaledRootPane extends JRootPane
{
    int         widthPct;
    int         heightPct;
    FormElement parent;
    FormElement node;
    
    public ScaledRootPane(int width, int height)
    {
        widthPct  = width;
        heightPct = height;
        parent    = null;
    }
    
    public void bind(FormElement target)
    {
        parent = target.parent;
        node   = target;
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        // Integer arithmetic truncates: a parent 801 wide at 50 percent gives 400. The result is
        // also written into node's width and height.
        node.width  = parent.width  * widthPct  / 100;
        node.height = parent.height * heightPct / 100;
        return new Dimension(node.width, node.height);
    }
}
