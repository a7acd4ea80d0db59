/*
 * Routing attribute whose rules are string rules and which carries a field key, "job" by default,
 * saved as a "field" child inside the filter element. Case sensitivity is kept on the rules
 * themselves: it is read from the first rule, applied to every string rule and copied into each
 * new rule.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteJobFieldAttribute extends WFR_TRouteAttribute 
{
	private String 	mFieldKey;

	public WFR_TRouteJobFieldAttribute()
	{
		super();
		mFieldKey = "job";		
		
		initAfterConstruction();
	}

	public boolean getCaseSensitiveCompare() {
		if ((getRulesCount() > 0) && (getRule(0) instanceof WFR_TRouteStringRule))
		{
			return ((WFR_TRouteStringRule)getRule(0)).getCaseSensitive();
		}
		return false;
	}
	
	/**
	 * The trailing unmatched rule is skipped by the instanceof check.
	 */
	public void setCaseSensitiveCompare(boolean inSet)
	{
		WFR_TRouteRule rule;
		for (int i = 0; i < getRulesCount(); i++) 
		{
			rule = getRule(i);
			if (rule instanceof WFR_TRouteStringRule)
				((WFR_TRouteStringRule)rule).setCaseSensitive(inSet);
		}
	}

	public String getFieldKey() { 
		return mFieldKey; 
	}
	public void setFieldKey(String inKey) { 
		mFieldKey = inKey; 
	}

	public String getID() { 
		return "BS_TJobFieldRouter"; 
	}

	public String getName() {
		return Loc.translate("route.att.jobfield");
	}

	public WFR_TRouteRule getNewRule() 
	{
		WFR_TRouteStringRule rule;
		// During initAfterConstruction the rule list is still empty, so the first rule keeps the
		// string rule's own default.
		rule = new WFR_TRouteStringRule(this);
		
		//take over the case sensitivity of the first rule, if there is one
		if ((getRulesCount() > 0) && (getRule(0) instanceof WFR_TRouteStringRule))
			rule.setCaseSensitive(((WFR_TRouteStringRule)getRule(0)).getCaseSensitive());

		return rule;
	}
	
	
	public Element toXML(Element inParent)
	{
		Element parent = super.toXML(inParent);
		
		Element child = new Element("field");
		child.setText(mFieldKey);
		parent.addContent(child);
		
		return parent;
	}
	
	public void fromXML(Element e) throws DataConversionException
	{
		super.fromXML(e);
		
		// A missing filter or field element leaves the key empty rather than "job".
		mFieldKey = new String();
		Element parent = e.getChild("filter");
		if (parent!=null) {
			Element child = parent.getChild("field");
			if (child!=null) 
				mFieldKey = child.getText();
		}	
	}
}
