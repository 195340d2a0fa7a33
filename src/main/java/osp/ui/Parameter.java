/*
 * Holds one configuration setting, tied to a key in Gui.store and to a chain of form nodes. load
 * parses text from a control or a file into value, flag or the store, depending on type. refresh
 * reads the store back into text, save writes "key text" lines, and isValid checks integers
 * against fixed bounds or bounds taken from other parameters. Parameters link through next into a
 * ParameterList, and an expression parameter holds an operand array that evaluate runs as a
 * postfix stack.
 */
package osp.ui;

import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import io.device.DeviceQueue;
import osp.sim.MessageLog;
import osp.sim.SimulationException;

class Parameter
{    
    /**
     * Type codes are compared only with == and switch, never combined as bits.
     */
    public static final int TYPE_BOOL         = 0x0001;
    public static final int TYPE_INT          = 0x0002;
    public static final int TYPE_STRING       = 0x0003;
    public static final int TYPE_DISK         = 0x0004;
    public static final int TYPE_ACTIVE_COUNT = 0x0080;
    public static final int TYPE_OPERATOR     = 0x0005;
    public static final int TYPE_EXPRESSION   = 0x0006;
    public static final int TYPE_RESULT       = 0x0007;

    public String    displayName = null;
    /**
     * nodes is an empty header. The setting's form elements hang off it through peer, so every
     * walk starts at nodes.peer.
     */
    FormElement      nodes;
    ParameterList    list = null;
    int              value;
    boolean          flag;
    String           text;
    String           section;
    /**
     * operands doubles as the working stack during evaluate. operandCount is its fill level and
     * operandCapacity its length.
     */
    private Parameter[] operands;
    private int         operandCount = 0;
    private int         operandCapacity = 0;
    Parameter        next;
    
    String           key;
    String           paramName;
    int              type;
    
    /**
     * When a flag is set, isValid takes that bound from minParam or maxParam instead of from the
     * min or max field.
     */
    boolean            hasMinParam = false;
    boolean            hasMaxParam = false;
    int                min = 0;
    int                max = 0;
    Parameter          minParam;
    Parameter          maxParam;
    
    Parameter()
    {
        nodes     = new FormElement();
        type      = 0;
        key       = null; 
        paramName = null;
        next      = null;
    }
    
    /**
     * Shares the source's nodes chain instead of building a new one, and leaves list, section,
     * value and the range at their defaults.
     */
    Parameter(Parameter param)
    {
        nodes     = param.nodes;
        type      = param.type;
        key       = param.key;
        paramName = param.paramName;
        next      = null;
        displayName   = param.displayName;
    }
    
    Parameter(int type, String name, String key)
    {
        nodes     = new FormElement();
        this.type = type;
        this.key  = key;
        paramName = name;
        next      = null;
    }
    
    public void setRange(int min, int max)
    {
        hasMinParam = false;
        hasMaxParam = false;
        this.min = min;
        this.max = max;
    }
    
    /**
     * Each range setter sets both flags, so a later call fully replaces the earlier mode.
     */
    public void setMinParamRange(Parameter paramMin, int max)
    {
        hasMinParam = true;
        hasMaxParam = false;
        this.minParam = paramMin;
        this.max = max;
    }
    
    public void setMaxParamRange(int min, Parameter paramMax)
    {
        hasMinParam = false;
        hasMaxParam = true;
        this.min = min;
        this.maxParam = paramMax;
    }
    
    /**
     * Leaves the min and max fields untouched; isValid overwrites them from the two parameters.
     */
    public void setParamRange(Parameter paramMin, Parameter paramMax)
    {
        hasMinParam = true;
        hasMaxParam = true;
        this.minParam = paramMin;
        this.maxParam = paramMax;
    }
    
    public void setDisplayName(String name)
    {
        displayName = name;
    }
    
    /**
     * Only integer and active-count types are checked, and every other type is valid. With min 1
     * and max 10, a value of 12 fails at the upper bound. A parameter-supplied bound is read again
     * through that parameter's refresh on each call.
     */
    public boolean isValid()
    {
        if (type == TYPE_INT || type == TYPE_ACTIVE_COUNT)
        {
            if (hasMinParam)
                min = minParam.refresh();

            if (value < min)
                return false;

            if (hasMaxParam)
                max = maxParam.refresh();

            if (value > max)
                return false;          
        }
        return true;
    }
    
    /**
     * With 0 or fewer, no new array is made.
     */
    public void allocOperands(int operands)
    {
        operandCapacity = operands;
        if (operands > 0)
        {
            this.operands = new Parameter[operands];
        }
    }
    
    /**
     * Pushes beyond the capacity are dropped silently, and popOperand returns null when the stack
     * is empty.
     */
    public void pushOperand(Parameter operand)
    {
        if (operandCapacity > operandCount)
        {
            operands[operandCount++] = operand;
        }
    }
    
    public Parameter popOperand()
    {
        if (operandCount > 0)
        {
            return operands[--operandCount];
        }
        else
            return null;
    }
    
    /**
     * Walks to the last node of the peer chain and links node after it. The returned peer is the
     * null that ended the walk.
     */
    public FormElement appendNode(FormElement node)
    {
        FormElement item = this.nodes;
        FormElement peer = this.nodes.peer;
        
while_true:
        while (true)
        {
            if (null == peer) break while_true;

            while (null != peer)
            {
                item = peer;
                peer = peer.peer;
            }
            peer = item.peer;
        }
        item.peer = node;
        return peer;
    }
    
    public void save(FileWriter out) throws IOException
    {
        // Because of the finally block, diskIndex gets its earlier value back even if a write
        // throws.
        int savedDiskIndex = InterfaceVariables.diskIndex;
        try
        {
            switch (type)
            {
                case TYPE_DISK :
                    
                    int    marker;
                    String prolog;
                    String epilog;
                    String newKey;
                    
                    marker = 0;
                    
                    if (list == null) break;
                    
                    int diskCount = DeviceQueue.getDeviceCount();
                    int i;
                    
                    // writes one entry per disk for every key holding a '?' placeholder
                    for (i = 1; i < diskCount; ++i)
                    {
                        // Disk indexes run from 1 to getDeviceCount() - 1. For a key "size?" with
                        // i = 2, the first '?' is replaced, giving "size2".
                        for (Parameter iter = list.head.next; iter != null; iter = iter.next)
                        {
                            marker = iter.key.indexOf('?', 0);
                            if (-1 != marker)
                            {
                                prolog  = iter.key.substring(0, marker);
                                epilog  = iter.key.substring(marker + 1,
                                                             iter.key.length());
                                newKey = new String(prolog + Integer.toString(i) + epilog);

                                // Each refresh runs with diskIndex set to the disk whose line is
                                // being written.
                                InterfaceVariables.diskIndex = i;             
                                iter.refresh();
                                out.write(newKey + " " + iter.text + "\n");
                            }
                        }
                    }                                
                    InterfaceVariables.diskIndex = savedDiskIndex;
                    break;
                    
                default :
                    
                    // Keys holding '?' are written only by the disk parameter, once per disk.
                    if (key.indexOf('?', 0) == -1)
                    {
                        out.write(key + " " + text + "\n");
                    }
                    break;
           }
        }
        finally
        {
            InterfaceVariables.diskIndex = savedDiskIndex;
        }
    }
    
    public void load(String data)
    {
        // text takes the new string before parsing. After a NumberFormatException, text still
        // holds the rejected input, while value and the store keep their earlier contents; syncAll
        // parses text again to find this.
        text = new String(data);
        
        try
        {
            switch (type)
            {
                case TYPE_BOOL :
                    
                    value = Integer.parseInt(text);
                    // Any nonzero number means true: "0" gives false and "2" gives true.
                    if (value == 0)
                        flag = false;
                    else
                        flag = true;
                  
                    Gui.store.setBoolean(key, flag);
                    break;

                case TYPE_INT :
                    value = Integer.parseInt(text);

                    // A store rejection is logged here and never reaches the outer handler; value
                    // already holds the parsed number.
                    try
                    {
                        Gui.store.setInt(key, value);
                    }
                    catch (SimulationException ex)
                    {
                        MessageLog.print(ex.getDescription());     
                    }
                    break;

                case TYPE_STRING :
                    Gui.store.setString(key, text);
                    break;

                case TYPE_OPERATOR :
                    value = Integer.parseInt(text);
                    break;

                case TYPE_RESULT :
                    value = Integer.parseInt(text);
                    break;

                case TYPE_EXPRESSION :
                    break;

                default :
            }
        }     
        catch (NumberFormatException nfx)
        {
            MessageLog.clear();
            MessageLog.print("Parameter \"" + key + "\" in section \"" 
                   + section + "\" is given illegal value.\n"
                   + "***Previous value restored.\n");
        }      
    }
    
    /**
     * Returns value, which only the integer and active-count branches update. For other types it
     * keeps whatever was last set.
     */
    public int refresh()
    {
        switch (type)
        {
            case TYPE_BOOL :           
                flag = Gui.store.getBoolean(key);
                if (flag == true)
                    text = new String("1");
                else
                    text = new String("0");
                break;

            case TYPE_INT :
                value = Gui.store.getInt(key);
                text  = Integer.toString(value);
                break;

            case TYPE_STRING :
                text = Gui.store.getString(key);
                break;

            case TYPE_DISK :
                JComboBox cb = (JComboBox) nodes.peer.getComponent();
                int       diskCount = DeviceQueue.getDeviceCount();
                int       currItemCount = cb.getItemCount();
                // Rebuilds the combo box only when its entry count differs from the device count.
                // Entry 0 stays and is selected first. The other entries are removed from the end
                // so indexes stay valid, then "Disk 1" up to "Disk n-1" are added. With 3 devices
                // and 5 entries, entries 4 to 1 go and two are added, leaving 3.
                if (diskCount != currItemCount)
                {
                    int c; 
                    cb.setSelectedIndex(0);
                    for (c = currItemCount - 1; c >= 1; --c)
                        cb.removeItemAt(c);
                    for (c = 1; c < diskCount; ++c)
                        cb.addItem("Disk " + c);

                    cb.repaint();
                }
		break;

            case TYPE_ACTIVE_COUNT :
                if (list != null)
                {
                    // sumValues refreshes each parameter of list and totals their value fields.
                    list.sumValues();
                    value = list.total;
                    text  = Integer.toString(value);
                }
                break;
        }
        return value;
    }
    
    // evaluates the operands as a postfix expression
    public int evaluate()
    {
        Parameter currentOperand = null;
        Parameter operand        = null;
        
        int i = 0;
	Parameter[] stack;
        float operand1 = 0;
        float operand2 = 0;
        float result   = 0;
        int   oper     = 0;
        
        switch (type)
        {
            // Plain types return their stored value without reading the store.
            case Parameter.TYPE_INT :
            case Parameter.TYPE_DISK :
            case Parameter.TYPE_RESULT :
            case Parameter.TYPE_OPERATOR :
                
                break;
                
            case Parameter.TYPE_EXPRESSION :
                 
                i = 0;
                // The operand array is copied aside because pushes during evaluation overwrite its
                // slots. It is restored at the end so the expression can be evaluated again.
                stack = new Parameter[operandCapacity];
                for (i = 0; i < operandCapacity; ++i)
                    stack[i] = operands[i];
                
                // Resetting the count turns operands into an empty stack.
                operandCount = 0;
                
                i = 0;
                while (i < operandCapacity)
                {
                    currentOperand = stack[i];                
                    // An operator pops two entries: operand1 is the most recently pushed and
                    // operand2 the one below it. Each popped entry is evaluated, so a nested
                    // expression is computed first.
                    if (currentOperand.type == TYPE_OPERATOR)
                    {
                        oper    = currentOperand.value;
                        operand = popOperand();
                        operand1 = (float) operand.evaluate();
                         
                        operand  = popOperand();
                        operand2 = (float) operand.evaluate();
 
			switch (oper)
			{
                            // Code 0 adds and code 1 subtracts; the codes held in Gui.MUL and
                            // Gui.DIV multiply and divide.
                            case 0 :
                                result   = operand1 + operand2;
                                break;

                            case 1 :
                                result   = operand1 - operand2;
                                break;

                            case Gui.MUL :
                                result   = operand1 * operand2;
                                break;
                                
                            case Gui.DIV :
                                result   = operand1 / operand2;
                                break;

                            default :
                        }
                        // The result is truncated toward zero (7.9 becomes 7) and stored in a new
                        // TYPE_RESULT parameter through load. Its value then feeds later
                        // operators.
                        currentOperand = new Parameter(TYPE_RESULT, null, null);    
                        pushOperand(currentOperand);
                        currentOperand.load(Integer.toString((int) result));
                    }
                    else
                        pushOperand(currentOperand);
                    
                    ++i;
                }
                
                // The final value comes from the last entry processed. When the array ends with an
                // operator, this is that operator's result.
                value   = currentOperand.evaluate();
		for (i = 0; i < operandCapacity; ++i)
		    operands[i] = stack[i];
                break;
                
            default :
        }
       return value; 
    }
  
    /**
     * Returns the first node in the peer chain whose name matches, or null.
     */
    public FormElement findNode(String name)
    {
        for (FormElement iter = this.nodes.peer; iter != null; iter = iter.peer)
        {
            if (iter.name.equals(name))
                return iter;
        }
        return null;
    }
    
    public void setSection(String id)
    {
        section = id;
    }
    
    public FormElement resetAll()
    {
        // Calls refreshView on every node after the header; the return value is always null.
        for (FormElement node = this.nodes.peer; node != null; node = node.peer)
        {
            node.refreshView();
        }
        return null;
    }
    
    public FormElement refreshAll()
    {  
        for (FormElement node = nodes.peer; node != null; node = node.peer)
        {
            node.readComponentValue();
        }
        return null;
    }
    
    /**
     * Acts only when this parameter's first node is root. It then sets the flag on every parameter
     * of list, treating each one's first node as a JTextField. The boolean tells
     * ParameterList.setEditable whether to stop searching.
     */
    public boolean setFieldsEditable(FormElement root, boolean editable)
    {
        if (nodes.peer != root)
            return false;
        
        JTextField     fld;
         
        for (Parameter param = list.head.next; param != null; param = param.next)
        {
            fld = (JTextField) param.nodes.peer.getComponent();
            fld.setEditable(editable);
        }
        return true;
    }
}
