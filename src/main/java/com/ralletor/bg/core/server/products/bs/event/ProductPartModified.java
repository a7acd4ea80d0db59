/*
 * Event announcing a changed ProductPart, using the same "productpart" key as the creation event,
 * so only Operation distinguishes them.
 */
package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.bs.entity.ProductPart;

import java.util.Hashtable;

public class ProductPartModified extends AbstractEvent
{
    public ProductPart element;

    public ProductPartModified()
    {
    }

    public ProductPartModified(ProductPart aProductPart)
    {
        this.element = aProductPart;
    }

    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        if (element != null)
            lEvent.put("productpart",element);
        if (element != null)
            lEvent.put("ID", element.getId());
        return lEvent;
    }

    /**
     * Restores only the part; EventFactory calls this on an instance made with the no-argument
     * constructor.
     */
    protected void parseDict(Hashtable aDict)
    {
        element = (ProductPart)aDict.get("productpart");
    }
}
