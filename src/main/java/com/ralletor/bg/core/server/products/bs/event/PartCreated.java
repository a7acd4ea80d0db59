/*
 * Event announcing a new Part, stored under "part" with its ID next to it.
 */
package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.bs.entity.Part;

import java.util.Hashtable;

public class PartCreated extends AbstractEvent
{
    public Part element;

    public PartCreated()
    {
    }

    public PartCreated(Part aPart)
    {
        this.element = aPart;
    }

    @Override
    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        if (element != null)
            lEvent.put("part",element);
        if (element != null)
            lEvent.put("ID", element.getId());
        return lEvent;
    }

    /**
     * The key must match the one toDict writes; a missing entry leaves element null.
     */
    protected void parseDict(Hashtable aDict)
    {
        element = (Part)aDict.get("part");
    }
}
