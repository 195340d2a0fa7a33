package osp.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
   This class is a part of the User Interface sub-system. It implements
   functionality needed by any object that is a part of the simulator
   form. Forms consists of UI elements in a hierarchy with a frame at
   its root.
*/

class FormElement
{
    /* Components, LAYOUT */
    public static final int    FRAME             = 1;
    /**
     * Component type codes. Every switch below casts the component according to this code, so the
     * code must match the real Swing class or a ClassCastException follows. Codes that no switch
     * handles get no setup and are ignored by addChild.
     */
    public static final int    PANEL             = 2;
    public static final int    TABBED_PANE       = 3;
    public static final int    SCROLL_PANE       = 13;
    public static final int    ROOT_PANE         = 14;
    public static final int    GRID_BAG          = 5;
    public static final int    UNIMPLEMENTED_SIX = 6;
    public static final int    LABEL             = 7;
    public static final int    CHECK_BOX         = 8;
    public static final int    TEXT_AREA         = 9;
    public static final int    TEXT_FIELD        = 10;
    public static final int    PROGRESS_BAR      = 11;
    public static final int    COMBO_BOX         = 12;
    
    /* binding kinds */
    public static final int   MODE_READ         = 1; /* allows reading */
    public static final int   MODE_WRITE        = 2; /* allows writing */
    public static final int   MODE_READ_WRITE   = 3; /* allows both reading and writing */
    /**
     * KIND_FOUR and KIND_FIVE are handled neither by sendValue nor by refreshView, so an element
     * in these modes never reads from or writes to its binding.
     */
    public static final int   KIND_FOUR         = 4;
    public static final int   KIND_FIVE         = 5;
    /* binding states */
    public static final int STATE_IDLE       = 0;
    public static final int STATE_RUNNING    = 1;
    public static final int STATE_DONE       = 2;
    public static final int STATE_FAILED     = 3;

    /* linking */
    public FormElement nextSibling   = null;
    public FormElement firstChild    = null;
    public FormElement parent = null;
    public FormElement peer   = null;
    
    /**
     * Stays null until bind() is called. matchesBinding dereferences it whenever the component
     * yields a value, so bind() must come first for labels, check boxes, text fields, progress
     * bars and combo boxes.
     */
    public Parameter binding = null;
    /**
     * 0 matches no binding kind, so sendValue and refreshView do nothing until bind() sets a mode.
     */
    public int bindingMode = 0;
    
    public int layoutType = 0;
    public int componentType = 0;
    
    /**
     * For labels this is replaced by the label's own foreground at construction. refreshView
     * restores it when the bound value lies within min..max.
     */
    public Color normalColor = Color.red;

    public String name  = "default";
    public String title = "default";
    
    /**
     * Also reused as the initial frame size, the tabbed pane location and the rows and columns of
     * a grid layout.
     */
    public int gridX = 0; /* location of component in grid/parent container */
    public int gridY = 0;
    
    /* creation helpers */
    public int gridHeight = 0;
    public int gridWidth  = 0;
    /**
     * Passed to GridBagConstraints.ipadx in addChild.
     */
    public int padX       = 10;
    public int padY       = 0;
    public int fill       = GridBagConstraints.NONE;
    public int anchor     = GridBagConstraints.WEST;
    
    /**
     * Written by setSize and by ScalingPanel, which also reads the parent's values as the base
     * for percentage sizes.
     */
    public int width  = 0;
    public int height = 0;

    /** java Swing component(s) */
    private Component component  = null;
    private LayoutManager layout = null;
    /**
     * Only created for GRID_BAG layouts. One instance is reused for every child added to this
     * element.
     */
    private GridBagConstraints constraints = null;
    

    /**
       Default constructor does nothing.
    */
    
    FormElement()
    {
    }
    
    /** 
        Allows creation of an element and initial assignment of values.
        @param component existing Swing element to use
        @param name an identifier
        @param title displayed name
        @param gridX x-coordinate or width
        @param gridY y-coordinate or height
        @param componentType the type of Swing component to create
        @param layoutType the type of layout mechanism to use
    */
    
    FormElement(Component component,
                String    name, String title,
                int gridX,      int gridY,
                int componentType,
                int layoutType)
    {
        // name and title must be non-null, because new String(null) throws a NullPointerException.
        this.component = component;
        
        this.name  = new String(name);
        this.title = new String(title);
        
        this.gridX = gridX;
        this.gridY = gridY;
        
        this.componentType = componentType;
        this.layoutType = layoutType;
        
        // Must run last, because it reads componentType, layoutType, gridX and gridY.
        initComponent();
    }
    
    
    /** 
        Layout options determine Grid Bag parameters.
       Negative parameters are ignored.
        @param gridWidth width in grid cells
        @param gridHeight height in grid cells
        @param padX padding
        @param padY padding
        @param fill fill behavior (NONE, BOTH, VERTICAL, etc.)
        @param anchor anchor for fill
    */
    
    public void setLayoutOptions(int gridWidth, int gridHeight,
                                 int padX, int padY,
                                 int fill, int anchor)
    {
        // A negative argument keeps the current value. A gridWidth or gridHeight of 0 is stored,
        // but addChild treats it as unset.
        if (gridWidth  >= 0) this.gridWidth  = gridWidth;
        if (gridHeight >= 0) this.gridHeight = gridHeight;
        
        if (padX   >= 0) this.padX   = padX;
        if (padY   >= 0) this.padY   = padY;
        if (fill   >= 0) this.fill   = fill;
        if (anchor >= 0) this.anchor = anchor;
    } /* setLayoutOptions */
    
    
    /** 
       Normally an element derives its size from the layout
       manager. However, to ensure correct placement we may need to set
       size.
       @param width
       @param height
    */
    
    public void setSize(int width, int height)
    {
        // Only stores the size. Nothing here applies it to the Swing component.
        this.width  = width;
        this.height = height;
    } /* setSize */
    
    
    /** Initializes member variables specific to the component type. */
    
    private void initComponent()
    {
        // Only FRAME and PANEL get a layout manager; for other types layoutType is ignored. For a
        // frame gridX and gridY give the size, e.g. 800 and 600.
        switch(componentType)
        {
            case FRAME:
                JFrame jf = (JFrame)component;
                jf.setSize(gridX, gridY); /* initial */
                jf.setResizable(true);
                createLayout();
                break;
            case PANEL:
                createLayout();
                break;
                case TABBED_PANE:
                    ((JTabbedPane)component).setLocation(gridX, gridY);
                break;
                case LABEL:
                    normalColor = ((JLabel)component).getForeground();
                break;
        } /* switch componentType */
    } /* initComponent */

    
    /** Instantiates and activates a new Layout object. */
    
    private void createLayout()
    {
        FlowLayout  scheme          = null;
        GridLayout  gridLayout      = null;
        Container   topLevel        = null;  /* content pane of the frame */
        JPanel      container       = null;  /* panel */
        
        // A frame's layout goes on its content pane, which is also where addChild puts a frame's
        // children.
        if (componentType == FRAME)
        topLevel  = ((JFrame)component).getContentPane();
        if (componentType == PANEL)
        container = (JPanel)component;

        // An unrecognised layoutType leaves layout and constraints null. A PANEL must be built
        // with GRID_BAG before addChild uses the grid bag path.
        switch(layoutType)
        {
            case GRID_BAG:

                GridBagLayout gridBag;
                
                gridBag     = new GridBagLayout();
                constraints = new GridBagConstraints();
                
                this.layout = gridBag;
                
                /* apply layout */
                if (componentType == PANEL) container.setLayout(gridBag);
                if (componentType == FRAME) topLevel.setLayout(gridBag);
                break;
            case 2: /* grid layout */
                // Rows come first, then columns: gridX 3 and gridY 2 give 3 rows of 2. Both zero
                // makes GridLayout throw an IllegalArgumentException.
                gridLayout = new GridLayout(gridX, gridY);
                layout     = gridLayout;
                if (componentType == PANEL) container.setLayout(gridLayout);
                if (componentType == FRAME) topLevel.setLayout(gridLayout);
                break;
            case 1: /* flow layout */
                scheme = new FlowLayout();
                this.layout = scheme;
                
                if (componentType == PANEL) container.setLayout(scheme);
                if (componentType == FRAME) topLevel.setLayout(scheme);
                break;
        } /* switch layout type */
    } /* createLayout */
    
    
    /** 
        Add another FormElement as a child to this element.
        In a panel with a grid bag layout the child's layout options
        are applied.
        @param child the FormElement to add
    */
    
    public void addChild(FormElement child)
    {
        // The child is added to the container that matches this element's type. For any other type
        // the child is silently not added.
        switch(componentType)
        {
            case FRAME:
                ((JFrame)component).getContentPane().add(child.component);
                break;
            case PANEL:
                switch(layoutType)
                {
                    // setConstraints stores a copy, so the shared constraints object can be
                    // overwritten for the next child.
                    case GRID_BAG:

                        constraints.fill      = child.fill;
                        constraints.anchor    = child.anchor;
                        constraints.ipadx     = child.padX;
                        constraints.ipady     = child.padY;
                        constraints.gridx     = child.gridX;
                        constraints.gridy     = child.gridY;
                        // Zero or negative keeps whatever the previous child left in the shared
                        // constraints.
                        if (child.gridHeight > 0)
                            constraints.gridheight = child.gridHeight;
                        if (child.gridWidth > 0)
                            constraints.gridwidth = child.gridWidth;

                        /* apply to layout */
                        ((GridBagLayout)layout).setConstraints(child.component, constraints);
                        break;
                } /* switch layout type */
                ((JPanel)component).add(child.component);
                break;
                // The child's title becomes the tab label.
                case TABBED_PANE:
                    ((JTabbedPane)component).addTab(child.title, child.component);
                break;
                case SCROLL_PANE:
                    ((JScrollPane)component).getViewport().add(child.component);
                break;
                case ROOT_PANE:
                    ((JRootPane)component).getContentPane().add(child.component);
                break;
        } /* switch componenttype */
    } /* addChild, onto container */
    
    
    /** 
       Establish a binding between this element and a Parameter object.
       The binding mode follows from the component type.
       @param binding is the parameter that provides the values
    */
    
    /* --- binding: Parameter ------------------------- */
    
    public void bind(Parameter binding)
    {
        // Component types not listed keep the previous bindingMode, which is 0 unless set before.
        this.binding = binding;
        
        switch(componentType)
        {
            case PROGRESS_BAR:
            case LABEL:
                // Display-only types are read-only: refreshView updates them, but sendValue never
                // forwards their value.
                bindingMode = FormElement.MODE_READ;
                break;
            case CHECK_BOX:
            case TEXT_FIELD:
            case COMBO_BOX:
                bindingMode = FormElement.MODE_READ_WRITE;
                break;
        } /* switch componentType */
    }  /* bind */
    
    
    /* ==================== */
    
    /** 
        Compares the value of the component with the text of the
        bound Parameter.
        @return true if they are equal (string comparison) or the
        component has no value
    */
    
    public boolean matchesBinding()
    {
        // Values are encoded as text for comparison with binding.text. A check box gives "1" or
        // "0", and a combo box gives its selected index, e.g. "2", or "-1" with no selection.
        // Other types give null and always count as matching.
        String v = null;

        switch(componentType)
        {
            case LABEL:
                v = ((JLabel)component).getText();
                break;
            case CHECK_BOX:
                v = ((JCheckBox)component).isSelected() ?
                    new String("1") :
                    new String("0");
                break;
            case TEXT_FIELD:
                v =((JTextField)component).getText();
                break;
            case PROGRESS_BAR:
                v = Integer.toString(((JProgressBar)component).getValue());
                break;
            case COMBO_BOX:
                v = Integer.toString(((JComboBox)component).getSelectedIndex());
                break;
        } /* switch type */

        if (v != null && v.equals(binding.text) == false)
            return false;
        else
            return true;
    } /* matchesBinding */
    
    
    /* ==================== */

    /** 
        Reads the form element's value and forwards it to the binding. 
   */
    
    public void readComponentValue()
    {
        // Uses the same encoding as matchesBinding. A value from a read-only element is produced
        // but then dropped by sendValue.
        String v = null;

        switch(componentType)
        {
            case LABEL:
                v = ((JLabel)component).getText();
                break;
            case CHECK_BOX:
                v = ((JCheckBox)component).isSelected() ?
                    new String("1") :
                    new String("0");
                break;
            case TEXT_FIELD:
                v =((JTextField)component).getText();
                break;
            case PROGRESS_BAR:
                v = Integer.toString(((JProgressBar)component).getValue());
                break;
            case COMBO_BOX:
                v = Integer.toString(((JComboBox)component).getSelectedIndex());
                break;
        } /* switch type */
        if (v != null)
            FormElement.this.sendValue(v);
    } /* readComponentValue */
    
    
    /* ==================== */
    
    /**
       Passes the string v to the binding if the binding mode allows writing.
       @param v is the string
    */
    
    private void sendValue(String v)
    {
        // Only writable modes forward the value; for any other mode the value is discarded.
        switch(bindingMode)
        {
            case FormElement.MODE_WRITE:
            case FormElement.MODE_READ_WRITE:
                binding.load(v);
                break;
        } /* switch bindingMode */
    } /* sendValue */
    
    
    /* ==================== */
    
    /** Copies a parameter value to the UI element. */
    
    public void refreshView()
    {
        boolean valid = true;

        // refresh() runs before the fields are read, so the view shows the current parameter
        // state. For non-readable modes the view is left untouched.
        switch(bindingMode)
        {
            case MODE_READ:
            case MODE_READ_WRITE:
                binding.refresh();
                break;
            default:
                valid = false;
        } /* switch bindingMode */
        if (valid == true)
        {
            switch(componentType)
            {
                case PROGRESS_BAR:  /* set progress */
                    ((JProgressBar)component).setValue(binding.value);
                    break;
                case LABEL:         /* set text content */
                    Color textColor = normalColor;
                    
                    // Below min shows green, above max shows red, and within range uses the saved
                    // normal colour.
                    if (binding.value < binding.min)
                        textColor = new Color(0, 150, 0);
                    else if (binding.value > binding.max)
                        textColor = Color.RED;
                    
                    ((JLabel)component).setForeground(textColor);
                    
                    /* highlight numbers outside given range */
                    ((JLabel)component).setText(binding.text);
                    break;
                case CHECK_BOX:     /* set check state */
                    ((JCheckBox)component).setSelected(binding.flag);
                    break;
                case TEXT_FIELD:    /* set field content */
                    ((JTextField)component).setText(binding.text);
                    break;
                case COMBO_BOX:
                    ((JComboBox)component).setSelectedIndex(binding.value);
                    break;
            } /* switch componentType */
        }
    } /* refreshView */

    
    /**
       Registers the listener with a component. 
       @param listener is an ActionListener
    */
   
    public void registerActionListener(ElementListener listener)
    {
        // Only check boxes and text fields receive listeners; calls for other types have no
        // effect.
        switch(componentType)
        {
            case CHECK_BOX:
                ((JCheckBox)component).addActionListener(listener);
                break;
            case TEXT_FIELD:
                ((JTextField)component).addActionListener(listener);
                break;
        } /* switch componentType */
    } /* registerActionListener */
    
    
    /** 
      Registers the listener with a component.
      @param listener is a FocusListener.
    */
    
    public void registerFocusListener(ElementListener listener)
    {
        switch(componentType)
        {
            case CHECK_BOX:
                ((JCheckBox)component).addFocusListener(listener);
                break;
            case TEXT_FIELD:
                ((JTextField)component).addFocusListener(listener);
                break;
        } /* switch componentType */
    } /* registerFocusListener */

    
    /**
       Returns the Swing component of this element.
    */
    
    public Component getComponent()
    {
        return component;
    } /* getComponent */
    
    
} /* class FormElement */


/* end-of-FormElement.java */
