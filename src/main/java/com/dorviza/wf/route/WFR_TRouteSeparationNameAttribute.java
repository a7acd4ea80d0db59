/*
 * A routing attribute for separation names whose new rules are string list rules. Case sensitivity
 * is read from the first rule but written to every string rule, so rules created through
 * getNewRule, which copy the first rule's setting, stay consistent with the existing ones.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

public class WFR_TRouteSeparationNameAttribute extends WFR_TRouteAttribute
{
    public WFR_TRouteSeparationNameAttribute()
    {
        initAfterConstruction(); 
    }
    
    /**
     * Returns false when there are no rules or when the first rule is not a string rule.
     */
    public boolean getCaseSensitiveCompare()
    {
        boolean retval = false; 
    
        if (getRulesCount() > 0)
        {
            WFR_TRouteRule rule = getRule(0);
            if (rule instanceof WFR_TRouteStringRule)
            {
                retval = ((WFR_TRouteStringRule) rule).getCaseSensitive();
            }
        }    
        return retval; 
    }
    
    /**
     * String list rules subclass WFR_TRouteStringRule, so they match this check and receive the
     * setting too.
     */
    public void setCaseSensitiveCompare(boolean val)
    {
        for (int i = 0; i < getRulesCount(); i++)
        {
            WFR_TRouteRule rule = getRule(i); 
            if (rule instanceof WFR_TRouteStringRule)
            {
                ((WFR_TRouteStringRule) rule).setCaseSensitive(val);
            }
        }    
    }
 
    public String getID()
    {
        return "BS_TSeparationNameRouter";
    }

    public String getName()
    {
        return Loc.translate("route.att.sepname");
    }
    
    /**
     * Only a first rule that is itself a list rule passes on its case sensitivity; otherwise the
     * new rule keeps its own default.
     */
    public WFR_TRouteRule getNewRule()
    {                                                                                                                                                
        WFR_TRouteStringListRule retval = new WFR_TRouteStringListRule(this);
        if (getRulesCount() > 0)
        {
            WFR_TRouteRule firstRule = getRule(0);
            if (firstRule instanceof WFR_TRouteStringListRule)
            {
                retval.setCaseSensitive(((WFR_TRouteStringListRule) firstRule).getCaseSensitive());
            }
        } 
        return retval;        
    }
}
