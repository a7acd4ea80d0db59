/*
 * Stores task options in the Hashtable returned by getOptions(), read and written by
 * slash-separated paths through StructuredData. setOption writes a value and fires a property
 * change with the previous value. update fills in missing or blank options directly in the table
 * without firing events. checkEmptyValue lets subclasses refuse a launch when a String option is
 * empty.
 */
package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class VDPOptionsModel extends TGF_TAbstractOptionsModel
{
    public void update()
    {
        // This is the live option table: the writes below go straight into it and fire no property
        // change, unlike setOption.
        Hashtable structuredData = getOptions();

        // Database Use header file option
        Object defaultValue = getOption("Database/UseHeaderFile");

        if (defaultValue instanceof Boolean)
        {
            try
            {
                // A Boolean stored under this key is replaced by its text form, for example
                // Boolean.TRUE becomes "TRUE". Values that are already strings are left alone.
                StructuredData.setValueAt(structuredData, "Database/UseHeaderFile", Boolean.TRUE.equals(defaultValue) == true ? "TRUE" : "FALSE");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Database Field Separator option
        String defaultFieldSeparatorValue = (String)getOption("Database/Separator");

        // Only an empty string is replaced by "auto"; an absent option stays null.
        if (defaultFieldSeparatorValue != null && defaultFieldSeparatorValue.isEmpty())
        {
            try
            {
                StructuredData.setValueAt(structuredData, "Database/Separator", "auto");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Set empty font directory option, if it does not exist
        if (!structuredData.containsKey("FontsFolder"))
        {
            try
            {
                // Added only when the key is missing; an existing value, even an empty one, is
                // kept.
                StructuredData.setValueAt(structuredData, "FontsFolder", "");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Set default for new options
        if (!structuredData.containsKey("SBFMode"))
        {
            try
            {
                // Stored as the string "false", not as a Boolean.
                StructuredData.setValueAt(structuredData, "SBFMode", "false");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public Object setOption(String name, Object value)
    {
        try
        {
            Hashtable structuredData = getOptions();
            // setValueAt returns the value it replaced; that value becomes the event's old value
            // and also the method's result.
            Object oldValue = StructuredData.setValueAt(structuredData, name, value);

            firePropertyChange(name, oldValue, value);

            return oldValue;
        }
        catch (Exception e)
        {
            // On failure no event is fired and null is returned, which is indistinguishable from
            // replacing a null value.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getOption(String name)
    {
        return StructuredData.getValueAt(getOptions(), name);
    }

    public boolean getAllowPublicParameters()
    {
        return true;
    }

    /**
     * Throws only for an empty String; a missing option or a non-String value passes without
     * error.
     */
    protected void checkEmptyValue(String id, String message) throws TGFS_ELaunchException
    {
        Object value = getOption(id);
        if (value instanceof String)
        {
            String stringValue = (String)value;
            if (stringValue.isEmpty())
            {
                throw new TGFS_ELaunchException(message);
            }
        }
    }

}
