/*
 * Checked exception that passes its message to Exception and keeps a name that callers read back
 * through GetName.
 */
package com.ralletor.bg.core.server.ui.filter.filtereditor;

public class FE_EMissingModel extends Exception
{
    String iName    = null;
    String iMessage;


    public FE_EMissingModel(String aMessage, String aName)
    {
        super(aMessage);
        iName = aName;
    }

    public String GetName()
    {
        return iName;
    }

    public String GetMessage()
    {
        return iMessage;
    }
}
