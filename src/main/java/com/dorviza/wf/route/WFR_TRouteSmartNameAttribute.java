/*
 * A routing attribute on a named value, held in mSmartName, whose rules compare either as strings
 * or as numbers. The treatAsNumeric flag decides which rule type getNewRule builds, and changing
 * the flag discards all outputs and rules so that the two kinds are never mixed. The XML adds
 * "smartname" and "treatnumeric" children to the parent's output, and fromXML looks for both under
 * a "filter" child.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteSmartNameAttribute extends WFR_TRouteAttribute
{
    /**
     * Starts empty, and fromXML resets it to empty when no "smartname" child is found.
     */
    private String mSmartName = new String();
    private boolean mTreatAsNumeric = false; 

    public WFR_TRouteSmartNameAttribute()
    {
        initAfterConstruction(); 
    }

    public boolean getCaseSensitiveCompare()
    {
        boolean retval = false;

        if (getRulesCount() > 0)
        {
            WFR_TRouteRule firstRule = getRule(0);
            if (firstRule instanceof WFR_TRouteStringRule)
            {
                retval = ((WFR_TRouteStringRule) firstRule).getCaseSensitive();
            }
        }
        return retval;
    }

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
    
    public String getSmartName() 
    {
        return mSmartName; 
    }
    
    public void setSmartName(String val)
    {
        mSmartName = val; 
    }
    
    
    public boolean treatAsNumeric()
    {
        return mTreatAsNumeric; 
    }
    
    public void setTreatAsNumeric(boolean val)
    {
        // Acts only on a real change. Both outputs and rules are cleared and the constructor's
        // initialization is rerun, so rules of the old type do not survive the switch.
        if (val != mTreatAsNumeric)
        {
            mTreatAsNumeric = val; 
            mOutputs.clear(); 
            mRules.clear();
            initAfterConstruction(); 
        }
    }
 
    public String getID()
    {
        return "BS_TSmartNameRouter";
    }

    public String getName()
    {
        return Loc.translate("route.att.smartname");
    }
    
    /**
     * Numeric rules carry no case setting. A new string rule copies case sensitivity from the
     * first rule when that rule is a string rule.
     */
    public WFR_TRouteRule getNewRule()
    {
        WFR_TRouteRule retval;
        if (mTreatAsNumeric)
        {
            retval = new WFR_TRouteNumericRule(this);
        }
        else
        {
            retval = new WFR_TRouteStringRule(this);
            if (getRulesCount() > 0)
            {
                WFR_TRouteRule firstRule = getRule(0);
                if (firstRule instanceof WFR_TRouteStringRule)
                {
                    ((WFR_TRouteStringRule) retval).setCaseSensitive(((WFR_TRouteStringRule) firstRule).getCaseSensitive());
                }
            }
        }
        
        return retval;        
    }


    public Element toXML(Element element)
    {
        Element retval = super.toXML(element);
        
        Element smartname = new Element("smartname");
        smartname.setText(mSmartName);
        retval.addContent(smartname);
        
        Element treatnumeric = new Element("treatnumeric");
        // Written in exact upper case because fromXML treats only the text "TRUE" as true; "true"
        // or any other text reads back as false.
        if (mTreatAsNumeric)
        {
            treatnumeric.setText("TRUE");
        }
        else
        {
            treatnumeric.setText("FALSE");
        }
        retval.addContent(treatnumeric);
                        
        return retval;
    }
    
    public void fromXML(Element element) throws DataConversionException
    {     
        // The mode is restored before the parent's fromXML runs, so the parent's loading sees the
        // stored mode rather than the previous one.
        mTreatAsNumeric = false;
        
        Element filter = element.getChild("filter");
        if (filter != null)
        {
            Element treatas = filter.getChild("treatnumeric");
            if (treatas != null)
            {
                if (treatas.getText().equals("TRUE"))
                {
                    mTreatAsNumeric = true;
                }
            }
        }
         
        super.fromXML(element);
        
        // Resetting first means a missing "filter" or "smartname" child gives an empty name
        // instead of keeping the old one.
        mSmartName = new String();
        if (filter != null)
        {
            Element smartname = filter.getChild("smartname");
            if (smartname != null)
            {
                mSmartName = smartname.getText();
            }
        }
    }
}
