/*
 * Event announcing a changed ExpansionParams entity, carried under the same "ExpansionParams" key
 * as the creation event.
 */
package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.bs.entity.ExpansionParams;

import java.util.Hashtable;

public class ExpansionParamsModified extends AbstractEvent
{
    public ExpansionParams element;

    public ExpansionParamsModified()
    {
    }

    public ExpansionParamsModified(ExpansionParams aExpansionParams)
    {
        this.element = aExpansionParams;
    }

    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        if (element != null)
            lEvent.put("ExpansionParams",element);
        if (element != null)
            lEvent.put("ID", element.getId());
        return lEvent;
    }

    /**
     * Restores only the entity, not the ID entry; EventFactory calls this after the no-argument
     * constructor.
     */
    protected void parseDict(Hashtable aDict)
    {
        element = (ExpansionParams)aDict.get("ExpansionParams");
    }
}
