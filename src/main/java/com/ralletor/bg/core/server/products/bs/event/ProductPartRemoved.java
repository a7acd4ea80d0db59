/*
 * Removal event carrying two strings, id and partId, instead of entities.
 */
package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

public class ProductPartRemoved extends AbstractEvent
{
    public String id;
    public String partId;

    public ProductPartRemoved()
    {
    }

    public ProductPartRemoved(String aProductId, String aPartId)
    {
        id = aProductId;
        partId = aPartId;
    }

    @Override
    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        lEvent.put("ID", id);
        // The key "ProductPart ID" contains a space and must match parseDict exactly; both values
        // must be non-null for the Hashtable.
        lEvent.put("ProductPart ID",partId);
        return lEvent;
    }

    protected void parseDict(Hashtable aDict)
    {
        id = (String)aDict.get("ID");
        partId = (String)aDict.get("ProductPart ID");
    }
}
