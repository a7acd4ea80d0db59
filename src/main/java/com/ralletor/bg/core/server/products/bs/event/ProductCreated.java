/*
 * Event announcing a new Product, stored under "product" with its ID under ID; parseDict restores
 * only the product.
 */
package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.bs.entity.Product;

import java.util.Hashtable;

public class ProductCreated extends AbstractEvent
{
    public Product element;

    public ProductCreated()
    {
    }

    public ProductCreated(Product aProduct)
    {
        this.element = aProduct;
    }

    @Override
    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        // Guarded because Hashtable refuses null values, so an event without a product yields only
        // Type and Operation.
        if (element != null)
            lEvent.put("product",element);
        if (element != null)
            lEvent.put("ID", element.getId());
        return lEvent;
    }

    protected void parseDict(Hashtable aDict)
    {
        element = (Product)aDict.get("product");
    }
}
