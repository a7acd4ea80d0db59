/*
 * Checked exception that carries a message and a name, both stored in fields and read back through
 * GetMessage and GetName.
 */
package com.ralletor.bg.core.server.ui.filter.filtereditor;

public class FE_ECouldNotSave extends java.lang.Exception
{
    String iName  = null;
    String iMessage;

    public FE_ECouldNotSave(String aMessage, String aName)
    {
        super(aMessage);
        iMessage = aMessage;
        iName    = aName;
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
