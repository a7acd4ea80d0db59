/*
 * Event for a status change of a Part, optionally carrying a list of ProductParts; unlike
 * PartModified it has no FileChanged flag.
 */
package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;

import java.util.Hashtable;
import java.util.List;

public class PartStatusModified extends AbstractEvent
{
    public Part element;
    public List<ProductPart> productparts;

    public PartStatusModified()
    {
    }

    public PartStatusModified(Part aPart)
    {
        this.element = aPart;
    }

    public void setProductParts(List<ProductPart> productparts){
        this.productparts = productparts;
    }

    @Override
    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        if (element != null)
            lEvent.put("part",element);
        if (element != null)
            lEvent.put("ID", element.getId());
        // The list is left out when unset, and parseDict then reads null for it.
        if (productparts != null)
            lEvent.put("productparts", productparts);
        return lEvent;
    }

    protected void parseDict(Hashtable aDict)
    {
        element = (Part)aDict.get("part");
        productparts = (List<ProductPart>)aDict.get("productparts");
    }

    @Override
    public String toString()
    {
        List<ProductPart> lParts = productparts; // product parts are left out of the string form
        // Clearing the field before calling the base toString makes toDict skip the list, so the
        // list's own string form is not included; the old value is put back afterwards.
        productparts = null;
        String lResult = super.toString();
        productparts = lParts;
        return lResult;
    }
}
