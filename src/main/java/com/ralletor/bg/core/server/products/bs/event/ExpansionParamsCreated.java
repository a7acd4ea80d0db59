/*
 * Event announcing a new ExpansionParams entity, turned into a dictionary and back for transport.
 */
package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.bs.entity.ExpansionParams;

import java.util.Hashtable;

public class ExpansionParamsCreated extends AbstractEvent
{
    public ExpansionParams iExpansionParams;

    public ExpansionParamsCreated()
    {
    }

    public ExpansionParamsCreated(ExpansionParams aExpansionParams)
    {
        iExpansionParams = aExpansionParams;
    }

    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        // Both entries are skipped when no entity is set, since Hashtable rejects null values;
        // parseDict never reads the ID entry back.
        if (iExpansionParams != null)
            lEvent.put("ExpansionParams",iExpansionParams);
        if (iExpansionParams != null)
            lEvent.put("ID", iExpansionParams.getId());
        return lEvent;
    }

    protected void parseDict(Hashtable aDict)
    {
        iExpansionParams = (ExpansionParams)aDict.get("ExpansionParams");
    }
}
