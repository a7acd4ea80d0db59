/*
 * Tests a string value against one configured text operator, and supplies a display name for the
 * output that the rule routes matching items to. Its settings are the operator, the comparison
 * text and a case-sensitivity flag. toXML and fromXML round-trip all three as child elements next
 * to the output element written by the base class. valueComplies folds case by uppercasing both
 * sides for the plain text operators, while the two regex operators pass a case flag to Pattern
 * instead.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteStringRule extends WFR_TRouteRule
{
	public enum Operators {
		RS_IS_EMPTY,
		RS_IS_EQUAL,
		RS_IS_NOT_EQUAL,
		RS_CONTAINS,
		RS_DOES_NOT_CONTAIN,
		RS_MATCHES,
		RS_DOES_NOT_MATCH,
		RS_BEGINS_WITH,
		RS_ENDS_WITH
	}
	
	protected Operators mOperator = Operators.RS_CONTAINS;
	protected String mValue = ""; //$NON-NLS-1$
	protected boolean mIsCaseSensitive = false;
	
	public WFR_TRouteStringRule(WFR_TRouteAttribute aAttribute)
	{
		super(aAttribute);
		// Called here rather than in the base constructor because getDefaultOutputName reads
		// mOperator and mValue, which are only initialized after super returns.
		initAfterConstruction();
	}

	public void setOperator(Operators aOperator)
	{
		mOperator = aOperator;
	}
	
	public Operators getOperator()
	{
		return mOperator;
	}
	
	public void setValue(String aValue)
	{
		mValue = aValue;
	}

	public String getValue()
	{
		return mValue;
	}

	public void setCaseSensitive(boolean aValue)
	{
		mIsCaseSensitive = aValue;
	}

	public boolean getCaseSensitive()
	{
		return mIsCaseSensitive;
	}

	@Override
	public String getDefaultOutputName()
	{
		// For the positive operators the name is the comparison text itself. For the negated ones
		// it is the translated "not" pattern with the text inserted. An empty text falls back to a
		// generic match or no-match label.
		switch(mOperator)
		{
		case RS_IS_EMPTY:
			return Loc.translate("route.outputs.empty"); //$NON-NLS-1$
		case RS_IS_EQUAL:
		case RS_CONTAINS:
		case RS_MATCHES:
		case RS_BEGINS_WITH:
		case RS_ENDS_WITH:
			if (mValue.length() == 0)
				return Loc.translate("route.outputs.match"); //$NON-NLS-1$
			return mValue;
		case RS_IS_NOT_EQUAL:
		case RS_DOES_NOT_CONTAIN:
		case RS_DOES_NOT_MATCH:
			if (mValue.length() == 0)
				return Loc.translate("route.outputs.nomatch"); //$NON-NLS-1$
			return String.format(Loc.translate("route.outputs.not"), mValue); //$NON-NLS-1$
		default:
			return super.getDefaultOutputName();
		}
	}

	@Override
	public Element toXML(Element aParent)
	{
		if (aParent == null)
			aParent = new Element("stringrule"); //$NON-NLS-1$

		Element lElement = aParent;
		Element lOperator = new Element("op"); //$NON-NLS-1$
		lOperator.setText(mOperator.name());
		lElement.addContent(lOperator);
		Element lCaseSensitive = new Element("casesensitive"); //$NON-NLS-1$		
		lCaseSensitive.setText(mIsCaseSensitive ? "TRUE" : "FALSE"); //$NON-NLS-1$ //$NON-NLS-2$
		lElement.addContent(lCaseSensitive);

		// The value element is left out for RS_IS_EMPTY, since that operator ignores the text;
		// fromXML then restores the text as empty.
		if(mOperator != Operators.RS_IS_EMPTY)
		{
			Element lNewValue = new Element("value"); //$NON-NLS-1$
			lNewValue.setText(mValue);
			lElement.addContent(lNewValue);
		}
		
		return super.toXML(lElement);
	}
	
	@Override
	public void fromXML(Element aParent) throws DataConversionException
	{
		super.fromXML(aParent);
		// A missing op element yields RS_IS_EMPTY here, not the RS_CONTAINS the field starts with.
		mOperator = Operators.RS_IS_EMPTY;
		Element lOperator = aParent.getChild("op"); //$NON-NLS-1$
		if(lOperator != null)
			mOperator = Operators.valueOf(lOperator.getTextNormalize());
		
		mValue = ""; //$NON-NLS-1$
		Element lValue = aParent.getChild("value"); //$NON-NLS-1$
		if(lValue != null)
			mValue = lValue.getText();

		mIsCaseSensitive = false;
		Element lCaseSensitive = aParent.getChild("casesensitive"); //$NON-NLS-1$
		if(lCaseSensitive != null && lCaseSensitive.getTextNormalize().equals("TRUE")) //$NON-NLS-1$
			mIsCaseSensitive = true;
	}
	
	
	@Override
	public boolean valueComplies(Object aValue)
	{
		String lStringValue = ""; //$NON-NLS-1$
		if (aValue == null)
			return false;
		// Both null and non-String input count as not complying rather than throwing.
		try
		{
			lStringValue = (String)aValue;
		}
		catch(ClassCastException lCCE)
		{
			return false;
		}

		// Regular expressions handle case sensitivity through their flags
		String lCompareValue = mValue;
		switch(mOperator)
		{
		case RS_MATCHES:
		case RS_IS_EMPTY:
		case RS_DOES_NOT_MATCH:
			break;
		default:
			// For example, with "contains ab" and no case sensitivity, "xAbY" becomes "XABY" and
			// "ab" becomes "AB", so the test succeeds.
			if (!mIsCaseSensitive)
			{
				lCompareValue = lCompareValue.toUpperCase();
				lStringValue = lStringValue.toUpperCase();
			}
		}

		switch(mOperator)
		{
		case RS_IS_EMPTY:
			return lStringValue.isEmpty();
		case RS_IS_EQUAL:
			return lStringValue.equals(lCompareValue);
		case RS_CONTAINS:
			return lStringValue.indexOf(lCompareValue) >= 0;
		case RS_MATCHES:
		{
			// matches() needs the whole string to fit, so the pattern "ab" doesn't match "xaby".
			// Without case sensitivity, both CASE_INSENSITIVE and UNICODE_CASE apply, because |
			// binds tighter than ?:.
			Pattern lPattern = Pattern.compile(lCompareValue, mIsCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			Matcher lMatcher = lPattern.matcher(lStringValue);
			return lMatcher.matches();
		}
		case RS_BEGINS_WITH:
			return lStringValue.startsWith(lCompareValue);
		case RS_ENDS_WITH:
			return lStringValue.endsWith(lCompareValue);
		case RS_IS_NOT_EQUAL:
			return !lStringValue.equals(lCompareValue);
		case RS_DOES_NOT_CONTAIN:
			return !(lStringValue.indexOf(lCompareValue) >= 0);
		case RS_DOES_NOT_MATCH:
			Pattern lPattern = Pattern.compile(lCompareValue, mIsCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			Matcher lMatcher = lPattern.matcher(lStringValue);
			return !lMatcher.matches();
		default:
			return false;
		}
	}
}
