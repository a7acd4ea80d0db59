/*
 * Provides a routing attribute that matches on file names through string rules and adds a flag for
 * including the extension in the comparison, saved as TRUE/FALSE text in XML. Case sensitivity
 * lives on the rules rather than on the attribute: the setter pushes it to every string rule, new
 * rules copy rule 0, and the getter reads rule 0 only, so the rules are kept alike.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteFileNameAttribute extends WFR_TRouteAttribute
{
    private boolean mIncludeExtensionInComparison = false;

    public WFR_TRouteFileNameAttribute()
    {
        initAfterConstruction();
    }

    public boolean getCaseSensitiveCompare()
    {
        // With no rules, or a first rule that is not a string rule, this reports false
        // (case-insensitive).
        if (getRulesCount() > 0) {
            if (getRule(0) instanceof WFR_TRouteStringRule) {
                return ((WFR_TRouteStringRule) getRule(0)).getCaseSensitive();
            }
        }
        return false;
    }

    public void setCaseSensitiveCompare(boolean case_sensitive)
    {
        // Non-string rules are skipped; with no rules nothing changes, so the getter keeps
        // returning false.
        for (int i = 0; i < getRulesCount(); i++) {
            WFR_TRouteRule rule = getRule(i);
            if (rule instanceof WFR_TRouteStringRule) {
                ((WFR_TRouteStringRule) rule).setCaseSensitive(case_sensitive);
            }
        }
    }

    public boolean getIncludeExtension()
    {
        return mIncludeExtensionInComparison;
    }

    public void setIncludeExtension(boolean includeExtension)
    {
        mIncludeExtensionInComparison = includeExtension;
    }

    public String getID()
    {
        return "BS_TFileNameRouter";
    }

    public String getName()
    {
        return Loc.translate("route.att.filename");
    }

    public WFR_TRouteRule getNewRule()
    {
        WFR_TRouteStringRule newRule = new WFR_TRouteStringRule(this);
        // new rule copies the case sensitive setting of the first rule
        if (this.getRulesCount() > 0) {
            // Without rules the new rule keeps its own default case setting.
            if (this.getRule(0) instanceof WFR_TRouteStringRule)
                newRule.setCaseSensitive(((WFR_TRouteStringRule) this.getRule(0)).getCaseSensitive());
        }
        return newRule;
    }

    public Element toXML(Element parent)
    {
        // The base class writes its content first, and the flag element is appended to whatever
        // element it returns.
        parent = super.toXML(parent);
        Element incl_ext_elem = new Element("includeextension");
        // Uppercase TRUE/FALSE is the exact form fromXML tests for.
        incl_ext_elem.setText(mIncludeExtensionInComparison ? "TRUE" : "FALSE");
        parent.addContent(incl_ext_elem);
        return parent;
    }

    public void fromXML(Element xmlData) throws DataConversionException
    {
        super.fromXML(xmlData);
        // Reset first so that a missing filter or includeextension element, or any text other than
        // exactly TRUE after whitespace normalisation (for example "true"), yields false instead
        // of an earlier value.
        mIncludeExtensionInComparison = false;
        Element filter_elem = xmlData.getChild("filter");
        if (filter_elem != null) {
            Element incl_ext_elem = filter_elem.getChild("includeextension");
            if (incl_ext_elem != null) {
                String incl = incl_ext_elem.getTextNormalize();
                if (incl.equals("TRUE")) {
                    mIncludeExtensionInComparison = true;
                }
            }
        }
    }
}
