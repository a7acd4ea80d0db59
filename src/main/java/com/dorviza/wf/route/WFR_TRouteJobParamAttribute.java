package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Used to represent an attribute that makes a routing decision based on a job parameter.
 */
public class WFR_TRouteJobParamAttribute extends WFR_TRouteAttribute
{
	private String mParameterKey = new String();	//	Parameter of the job to compare
	private boolean mTreatAsNumeric = false;		//	If true the parameter will be treated as numeric during routing
	/**
	 * Constructor, calls initAfterConstruction.
	 */
	public WFR_TRouteJobParamAttribute()
	{
		super();
		initAfterConstruction();
	}
	/**
	 * Gets the case sensitiviness of the string rules accepted by the attribute.
	 * @return true if param compare needs to be done caseSensitive.
	 */
	public boolean getCaseSensitiveCompare()
	{
		// Only the first rule is consulted. With no rules, or a numeric first rule, the result is
		// false.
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
		// Non-string rules are skipped, so in numeric mode this changes nothing.
		int i, ruleCount = getRulesCount();
		for (i = 0; i < ruleCount; i ++)
		{
			WFR_TRouteRule rule = getRule(i);
			if (rule instanceof WFR_TRouteStringRule)
				((WFR_TRouteStringRule)rule).setCaseSensitive(caseSensitiveCompare);
		}
	}
	/**
	 * Gets if the param data must always be treated as numbers for all numeric rules.
	 * @return true if param data must be treated as numbers.
	 */
	public boolean treatAsNumeric()
	{
		return mTreatAsNumeric;
	}
	/**
	 * Sets the param data to be treated as numbers for all numeric rules.
	 * When the setting changes, all outputs and rules are cleared and the attribute is reinitialized.
	 * @param treatAsNumeric if true the data will be trated as numbers.
	 */
	public void setTreatAsNumeric(boolean treatAsNumeric)
	{
		// Switching modes changes the rule class getNewRule creates. Existing rules and outputs
		// are therefore dropped and the defaults rebuilt. Setting the current value again keeps
		// them.
		if (treatAsNumeric != mTreatAsNumeric)
		{
			mTreatAsNumeric = treatAsNumeric;
			mOutputs.clear();
			mRules.clear();
			initAfterConstruction();
		}
	}
	/**
	 * Gets the job parameter that the attribute depends on.
	 * @return the parameter key.
	 */
	public String getParameterKey()
	{
		return mParameterKey;
	}
	/**
	 * Sets the job parameter that the attribute depneds on.
	 * @param key parameter key.
	 */
	public void setParameterKey(String key)
	{
		mParameterKey = key;
	}
	/**
	 * Gets the ID of this attribute.
	 * @return "BS_TJobParamRouter"
	 */
	@Override
	public String getID()
	{
		return "BS_TJobParamRouter";
	}
	/**
	 * Gets a user displayable name for the attribute.
	 * @return the translated attribute name.
	 */
	@Override
	public String getName()
	{
		return Loc.translate("route.att.jobparam");
	}
	/**
	 * Gets a new WFR_TRouteRule object of the propper class for this attribute.
	 * @return WFR_TRouteStringRule or WFR_TRouteNumericRule depending on whether the parameter value is treated as string or number.
	 */
	@Override
	public WFR_TRouteRule getNewRule()
	{
		if (mTreatAsNumeric)
			return new WFR_TRouteNumericRule(this);
		else
		{
			WFR_TRouteStringRule rule = new WFR_TRouteStringRule(this);
			// A new string rule copies the case sensitivity of the first rule so all string rules
			// compare alike.
			if (getRulesCount() > 0 && getRule(0) instanceof WFR_TRouteStringRule)
				rule.setCaseSensitive(((WFR_TRouteStringRule)getRule(0)).getCaseSensitive());
			return rule;
		}
	}
	/**
	 * Serializes the attribute and it's base members to the passed XML element.
	 * @param filter Element to receive the serialization
	 */
	@Override
	public Element toXML(Element filter)
	{
		filter = super.toXML(filter);

		// fromXML reads "parameter" and "treatnumeric" back from a child named "filter" of the
		// element it is given.
		Element elem = new Element("parameter");
		elem.setText(mParameterKey);
		filter.addContent(elem);

		elem = new Element("treatnumeric");
		elem.setText(mTreatAsNumeric?"TRUE":"FALSE");
		filter.addContent(elem);

		return filter;
	}
	/**
	 * Deserializes the attribute and it's base members from the passed XML element.
	 * @param filter Element given by the client to get filter data from.
	 */
	@Override
	public void fromXML(Element filter) throws DataConversionException
	{
		// Reset so that a missing "treatnumeric" element, or any text other than "TRUE", loads as
		// string comparison.
		mTreatAsNumeric = false;
		Element child = filter.getChild("filter");	//	Read before super.fromXML so the new rules match the numeric setting
		if (child != null)
		{
			Element elem = child.getChild("treatnumeric");
			if (elem != null)
			{
				// getText is not trimmed, so " TRUE" or "true" stay false.
				if (elem.getText().equals("TRUE"))
				{
					mTreatAsNumeric = true;
				}
			}
		}
		super.fromXML(filter);
		// Cleared so a missing "parameter" element yields an empty key instead of the previous
		// one.
		mParameterKey = new String();
		if (child != null)
		{
			Element elem = child.getChild("parameter");
			if (elem != null)
				mParameterKey = elem.getText();
		}
	}
}
