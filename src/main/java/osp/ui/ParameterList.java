/*
 * Holds the settings as a singly linked list behind a sentinel head, and moves them between the
 * form, Gui.store and configuration files. syncAll copies form controls into the parameters,
 * validate checks them, and updateAll shows them again. save writes them out grouped by section,
 * and load reads a configuration file through SimulationParameters and then creates the devices.
 */
package osp.ui;

import java.io.FileWriter;

import osp.sim.ConfigFileNotFoundException;
import osp.sim.ConfigReader;
import osp.sim.IllegalValueException;
import osp.sim.MessageLog;
import osp.sim.MissingParameterException;
import osp.sim.ParameterFileException;
import osp.sim.RangeException;
import osp.sim.SimulationException;
import osp.utilities.SimulationParameters;
import osp.kernel.Device;

class ParameterList
{
    Parameter  head;
    int        total;
    
    ParameterList()
    {
        // The head sentinel has no key or name, so every walk starts at head.next.
        head = new Parameter();
    }

    /**
     * Appends param after the last element. The returned peer is the null that ended the walk.
     */
    public Parameter append(Parameter param)
    {
        Parameter item = head;
        Parameter peer = head.next;

        while (true)
        {
            if (null == peer)
                break;

            while (null != peer)
            {
                item = peer;
                peer = peer.next;
            }
            peer = item.next;
        }
        item.next = param;
        return peer;
    }

    /**
     * Returns the first match by paramName, or null.
     */
    public Parameter findParameter(String name)
    {
        for (Parameter iter = head.next; iter != null; iter = iter.next)
        {
            if (iter.paramName.equals(name))
                return iter;
        }
        return null;
    }

    // stops at the first disk parameter that owns the given root
    public void setEditable(FormElement root, boolean editable)
    {
        Parameter iter = head.next;
        // Because of ||, setFieldsEditable runs only for disk parameters, and a true result ends
        // the loop.
        while ((null != iter)
               && ((iter.type != Parameter.TYPE_DISK) || !iter.setFieldsEditable(root, editable)))
        {
            iter = iter.next;
        }
    }

    public Parameter updateAll()
    {
        for (Parameter iter = head.next; iter != null; iter = iter.next)
        {
            // Non-disk parameters call resetAll on their nodes; disk parameters instead rebuild
            // their combo box from the device count.
            if (iter.type != Parameter.TYPE_DISK)
                iter.resetAll();
            else
                iter.refresh();
        }
        return null;
    }

    public void save(String fileName)
    {
        try (FileWriter fw = new FileWriter(fileName))
        {
            String secName  = null;
            
            for (Parameter iter = head.next; iter != null; iter = iter.next)
            {
                if (iter.section != null)
                {
                    // A header is written whenever the section differs from the previous
                    // parameter's. Sections A, A, B give two headers, but A, B, A give three.
                    if (!iter.section.equals(secName))
                    {
                        secName = iter.section;
                        fw.write("\n[" + secName + "]\n");
                    }

                    if (null != iter.key)
                    {
                        // Keys starting with '#' are not written. The others are refreshed first,
                        // so the file gets the store's current value.
                        if (iter.key.charAt(0) != '#')
                        {
                            iter.refresh();
                            iter.save(fw);
                        }
                    }
                }
                else
                {
                    // A disk parameter without a section still writes its per-disk lines, under
                    // whichever header was written last.
                    if (iter.type == Parameter.TYPE_DISK)
                        iter.save(fw);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including failing to open the file, is reported by this one message;
            // try-with-resources closes the writer.
            MessageLog.print("Configuration file " + fileName + " could not be written.");
        }
    }

    public void load(String configFile)
    {
        try
        {
            SimulationParameters.configFile = new String(configFile);
            SimulationParameters.configReader =
                new ConfigReader(SimulationParameters.configFile);
            // readParameters runs before createDevices, so a failed read skips device creation and
            // leaves one message in the log.
            SimulationParameters.readParameters();
            Device.createDevices();
        }
        catch (ConfigFileNotFoundException nfx)
        {
            MessageLog.print("Configuration file " + SimulationParameters.configFile 
                           + " was not found.");
        }
        catch (MissingParameterException mpx)
        {
            MessageLog.print("Parameter \"" + mpx.parameter
                           + "\" not found in section \"" + mpx.section
                           + "\" of the parameter file.");
        }
        catch (IllegalValueException iex)
        {
            MessageLog.print("Parameter \"" + iex.parameter
                           + "\" in section \"" + iex.section
                           + "\" of the parameter file has an illegal value.");
        }
        catch (RangeException orx)
        {
            MessageLog.print("Value of parameter \"" + orx.parameter
                           + "\" in section \"" + orx.section
                           + "\" of the parameter file must lie between " 
                           + orx.min + " and " + orx.max + ".");
        }
        catch (SimulationException ex)
        {
            MessageLog.print(ex.getDescription());
        }
        catch (ParameterFileException pfx)
        {
            MessageLog.print("Unidentified error encountered while processing "
                           + "the parameter file.");
        }
    }
    

    /**
     * Copies every control into its parameter. Returns the last integer parameter whose control
     * holds no number, which kept its earlier value and left its message in the log, or null.
     */
    public Parameter syncAll()
    {
        Parameter failed = null;
        for (Parameter iter = head.next; iter != null; iter = iter.next)
        {
            iter.refreshAll();
            try
            {
                // Only integer parameters are parsed again. When several fail, the last one is
                // returned.
                if (iter.type == Parameter.TYPE_INT)
                    Integer.parseInt(iter.text);
            }
            catch (NumberFormatException nfx)
            {
                failed = iter;
            }
        }
        return failed;
    }

    /**
     * Copies the controls into their parameters first; a control that holds no number fails the
     * check and its message stays. Otherwise clears the log, then checks every parameter and
     * reports each invalid one instead of stopping at the first. The reported bounds are the min
     * and max fields, which isValid has just refreshed when they come from other parameters.
     */
    public boolean validate()
    {
        boolean     isValid = true;
        Parameter   param = head.next;
        
        if (syncAll() != null)
            return false;
        MessageLog.clear();
        for (; param != null; param = param.next)
        {
            if (!param.isValid())
            {
                MessageLog.print("Parameter \"" + param.displayName + "\" must be an integer between " 
                               + param.min + " and " + param.max + ".\n");
                isValid = false;
            }            
        }
        if (isValid) return true;
        else         return false;
    }
    
    public void sumValues()
    {
        Parameter   param = head.next;
        total = 0;
        // Active-count parameters use this total: values 2, 0 and 3 give 5. Each parameter is
        // refreshed first, so the sum follows the store.
        for (; param != null; param = param.next)
        {
            param.refresh();
            total += param.value;
        }
    }
}
