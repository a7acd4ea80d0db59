/*
 * Event announcing a changed ProductUsage, stored under "productusage" so AbstractEvent.toString
 * can pack it, with the usage id beside it.
 */
package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;

import java.util.Hashtable;

public class ProductUsageModified extends AbstractEvent
{
    public ProductUsage element;

    public ProductUsageModified()
    {
    }

    public ProductUsageModified(ProductUsage aProductUsage)
    {
        this.element = aProductUsage;
    }

    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        if (element != null)
            lEvent.put("productusage",element);
        // A usage still without an id makes this put throw NullPointerException, since Hashtable
        // rejects null values.
        if (element != null)
            lEvent.put("ID", element.getId());
        return lEvent;
    }

    protected void parseDict(Hashtable aDict)
    {
        element = (ProductUsage)aDict.get("productusage");
    }
}
