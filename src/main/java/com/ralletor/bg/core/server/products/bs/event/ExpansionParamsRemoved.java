/*
 * Removal event that carries three ID strings instead of the removed entity, under the keys ID,
 * ProductUsageID and ProductPartID.
 */
package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

public class ExpansionParamsRemoved extends AbstractEvent
{
    public String id;
    public String iProductUsageID;
    public String iProductPartID;


    public ExpansionParamsRemoved()
    {
    }

    public ExpansionParamsRemoved(String aId, String aProductUsageID, String aProductPartID)
    {
        id = aId;
        iProductUsageID = aProductUsageID;
        iProductPartID = aProductPartID;
    }

    /**
     * All three keys are written unconditionally, so each ID must be non-null; Hashtable.put
     * throws NullPointerException on a null value.
     */
    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        lEvent.put("ID", id);
        lEvent.put("ProductUsageID", iProductUsageID);
        lEvent.put("ProductPartID", iProductPartID);
        return lEvent;
    }

    protected void parseDict(Hashtable aDict)
    {
        id = (String)aDict.get("ID");
        iProductUsageID = (String)aDict.get("ProductUsageID");
        iProductPartID = (String)aDict.get("ProductPartID");
    }
}
