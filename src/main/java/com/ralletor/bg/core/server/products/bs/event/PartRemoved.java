package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

public class PartRemoved extends AbstractEvent
{
    public String id;

    public PartRemoved()
    {
    }

    public PartRemoved(String aPartID)
    {
        id = aPartID;
    }

    @Override
    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        lEvent.put("ID", id);
        return lEvent;
    }

    protected void parseDict(Hashtable aDict)
    {
        id = (String)aDict.get("ID");
    }
}
