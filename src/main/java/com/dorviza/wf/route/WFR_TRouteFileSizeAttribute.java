/*
 * Provides a routing attribute that matches on file size through numeric rules and carries an
 * entire-collection flag, saved in XML as TRUE/FALSE text next to the base class's content and
 * read back from the filter child.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteFileSizeAttribute extends WFR_TRouteAttribute
{
    private boolean mEntireCollection = false;

    public WFR_TRouteFileSizeAttribute()
    {
        initAfterConstruction();
    }

    public boolean getEntireCollection()
    {
        return mEntireCollection;
    }

    public void setEntireCollection(boolean entireCollection)
    {
        mEntireCollection = entireCollection;
    }

    public String getID()
    {
        return "BS_TFileSizeRouter";
    }

    public String getName()
    {
        return Loc.translate("route.att.filesize");
    }

    public WFR_TRouteRule getNewRule()
    {
        // Every rule this attribute creates is numeric, in contrast to the file name attribute's
        // string rules.
        return new WFR_TRouteNumericRule(this);
    }

    public Element toXML(Element parent)
    {
        parent = super.toXML(parent);
        Element entire_elem = new Element("entirecollection");
        // Uppercase text matches the exact comparison in fromXML.
        entire_elem.setText(mEntireCollection ? "TRUE" : "FALSE");
        parent.addContent(entire_elem);
        return parent;
    }

    public void fromXML(Element xmlData)throws DataConversionException
    {
        super.fromXML(xmlData);
        // Reset before parsing so that absent elements or any text other than exactly TRUE (such
        // as "true") leave the flag false.
        mEntireCollection = false;
        Element filter_elem = xmlData.getChild("filter");
        if (filter_elem != null) {
            Element entire_elem = filter_elem.getChild("entirecollection");
            if (entire_elem != null) {
                String incl = entire_elem.getTextNormalize();
                if (incl.equals("TRUE")) {
                    mEntireCollection = true;
                }
            }
        }
    }
}
