/*
 * Removal event carrying only an id string under ID, which must be non-null because toDict puts it
 * into a Hashtable unguarded.
 */
package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

public class ProductRemoved extends AbstractEvent
{
    public String id;

    public ProductRemoved()
    {
    }

    public ProductRemoved(String aProductId)
    {
        id = aProductId;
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
