/*
 * A catch-all rule that accepts every value. It serializes as an "unmatched" element, and its
 * default output name is the localized error label.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteUnmatchedRule extends WFR_TRouteRule
{
    public WFR_TRouteUnmatchedRule(WFR_TRouteAttribute attrib)
    {
        super(attrib);
        initAfterConstruction();
    }
    
    public Element toXML(Element element)
    {
        return super.toXML(new Element("unmatched")); 
    }
    
    public void fromXML(Element element) throws DataConversionException
    {     
        super.fromXML(element); 
    }
    
    /**
     * Accepts any value, including null, without inspecting it.
     */
    public boolean valueComplies(Object valueo)
    {
        return true; 
    }

    protected String getDefaultOutputName()
    {
        return Loc.translate("route.outputs.error");
    }

}
