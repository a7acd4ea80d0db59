package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

/**
 * Used to represent an attribute that makes a routing decision based on the layer name.
 */
public class WFR_TRouteLayerNameAttribute extends WFR_TRouteAttribute
{
	/**
	 * Constructor, calls initAfterConstruction.
	 */
	public WFR_TRouteLayerNameAttribute()
	{
		super();
		initAfterConstruction();
	}
	/**
	 * Gets the case sensitiviness of the string rules accepted by the attribute.
	 * @return true if compare needs to be done caseSensitive.
	 */
	public boolean getCaseSensitiveCompare()
	{
		// Only the first rule is consulted; with no rules the result is false.
		if (getRulesCount() > 0 && getRule(0) instanceof WFR_TRouteStringRule)
			return ((WFR_TRouteStringRule)getRule(0)).getCaseSensitive();
		else
			return false;
	}
	/**
	 * Modifies the case sensitiviness of all string rules accepted by the attribute.
	 */
	public void setCaseSensitiveCompare(boolean caseSensitiveCompare)
	{
		// Rules that are not string rules are left unchanged.
		int i, ruleCount = getRulesCount();
		for (i = 0; i < ruleCount; i ++)
		{
			WFR_TRouteRule rule = getRule(i);
			if (rule instanceof WFR_TRouteStringRule)
				((WFR_TRouteStringRule)rule).setCaseSensitive(caseSensitiveCompare);
		}
	}
	/**
	 * Gets the ID of this attribute.
	 * @return "BS_TLayerNameRouter"
	 */
	@Override
	public String getID()
	{
		return "BS_TLayerNameRouter";
	}
	/**
	 * Gets a user displayable name for the attribute.
	 * @return the translated attribute name.
	 */
	@Override
	public String getName()
	{
		return Loc.translate("route.att.layername");
	}
	/**
	 * Gets a new WFR_TRouteStringListRule rule.
	 * @return WFR_TRouteStringListRule.
	 */
	@Override
	public WFR_TRouteRule getNewRule()
	{
		WFR_TRouteStringListRule rule = new WFR_TRouteStringListRule(this);
		// The new rule inherits the first rule's case sensitivity so all rules compare alike. The
		// first rule keeps its own default.
		if (getRulesCount() > 0 && getRule(0) instanceof WFR_TRouteStringListRule)
			rule.setCaseSensitive(((WFR_TRouteStringListRule)getRule(0)).getCaseSensitive());
		return rule;
	}
}
