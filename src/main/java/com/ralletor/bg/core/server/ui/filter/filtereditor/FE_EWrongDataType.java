/*
 * Checked exception that pairs the superclass message with a name returned by GetName.
 */
package com.ralletor.bg.core.server.ui.filter.filtereditor;

public class FE_EWrongDataType extends Exception
{
    String iName;

    public FE_EWrongDataType(String aMessage, String aName)
    {
        super(aMessage);
        iName = aName;
    }

    public String GetName()
    {
        return iName;
    }
}
