/*
 * Compares a numeric value against one or two configured bounds using a chosen operator, and
 * derives a display name for the rule's output from them. Only RN_BETWEEN uses the second bound,
 * so only then is that bound written to XML; reading back copies the first bound into the second
 * when it is missing. valueComplies expects a Double and treats any other type as not complying.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.text.DecimalFormat;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteNumericRule extends WFR_TRouteRule
{
	public enum Operators {
		RN_EQUAL,
		RN_LESS_OR_EQUAL,
		RN_LESS,
		RN_GREATER_OR_EQUAL,
		RN_GREATER,
		RN_BETWEEN,
		RN_NOT_EQUAL
	}

	private Operators mOperator = Operators.RN_EQUAL;
	private double mValue1 = 0f;
	private double mValue2 = 0f;

	public WFR_TRouteNumericRule(WFR_TRouteAttribute aAttribute)
	{
		super(aAttribute);
		// Runs after the field initializers, so the default output name is built from the
		// initialized operator and values.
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

	public void setValue1(double aValue)
	{
		mValue1 = aValue;
	}

	public double getValue1()
	{
		return mValue1;
	}

	public void setValue2(double aValue)
	{
		mValue2 = aValue;
	}

	public double getValue2()
	{
		return mValue2;
	}

	@Override
	public String getDefaultOutputName()
	{
		switch(mOperator)
		{
		case RN_EQUAL:
			return formatNumber(mValue1);
		case RN_LESS_OR_EQUAL:
			return String.format("<= %s", formatNumber(mValue1)); //$NON-NLS-1$
		case RN_LESS:
			return String.format("< %s",formatNumber(mValue1)); //$NON-NLS-1$
		case RN_GREATER_OR_EQUAL:
			return String.format(">= %s", formatNumber(mValue1)); //$NON-NLS-1$
		case RN_GREATER:
			return String.format("> %s", formatNumber(mValue1)); //$NON-NLS-1$
		case RN_BETWEEN:
			// For example, bounds 10 and 20 give the name "10 >< 20".
			return String.format("%s >< %s", formatNumber(mValue1), formatNumber(mValue2)); //$NON-NLS-1$
		case RN_NOT_EQUAL:
			return String.format(Loc.translate("<> %s"), formatNumber(mValue1)); //$NON-NLS-1$
		default:
			return super.getDefaultOutputName();
		}
	}

	@Override
	public Element toXML(Element aParent)
	{
		// Builds a fresh numericrule element holding op and value_1, plus value_2 when the
		// operator uses it. The base call adds the output element to it before it is returned.
		Element lElement = new Element("numericrule"); //$NON-NLS-1$
		Element lOperator = new Element("op"); //$NON-NLS-1$
		lOperator.setText(mOperator.name());
		lElement.addContent(lOperator);
		Element lFirstValue = new Element("value_1"); //$NON-NLS-1$
		lFirstValue.setText(Double.toString(mValue1));
		lElement.addContent(lFirstValue);

		if(mOperator == Operators.RN_BETWEEN)
		{
			Element lSecondValue = new Element("value_2"); //$NON-NLS-1$
			lSecondValue.setText(Double.toString(mValue2));
			lElement.addContent(lSecondValue);
		}
		
		return super.toXML(lElement);
	}
	
	@Override
	@SuppressWarnings("boxing")
	public void fromXML(Element aParent) throws DataConversionException
	{
		super.fromXML(aParent);
		mOperator = Operators.RN_EQUAL;
		Element lOperator = aParent.getChild("op"); //$NON-NLS-1$
		if(lOperator != null)
			mOperator = Operators.valueOf(lOperator.getTextNormalize());
		
		mValue1 = 0f;
		Element lFirstValue = aParent.getChild("value_1"); //$NON-NLS-1$
		if(lFirstValue != null)
			mValue1 = Double.parseDouble(lFirstValue.getText());
		
		// Defaulting to the first bound keeps a reloaded rule that isn't RN_BETWEEN with its two
		// bounds equal, rather than leaving the second at zero.
		mValue2 = mValue1;
		Element lSecondValue = aParent.getChild("value_2"); //$NON-NLS-1$
		if(lSecondValue != null)
			mValue2 = Double.parseDouble(lSecondValue.getText());
	}
	
	@Override
	public boolean valueComplies(Object aValue)
	{
		Double lDoubleValue = 0.0;
		try
		{
			lDoubleValue = (Double)aValue;
		}
		catch(ClassCastException lCCE)
		{
			return false;
		}

		switch(mOperator)
		{
		case RN_EQUAL:
			return lDoubleValue == mValue1;
		case RN_LESS_OR_EQUAL:
			return lDoubleValue <= mValue1;
		case RN_LESS:
			return lDoubleValue < mValue1;
		case RN_GREATER_OR_EQUAL:
			return lDoubleValue >= mValue1;
		case RN_GREATER:
			return lDoubleValue > mValue1;
		case RN_BETWEEN:
			// Both bounds are inclusive: with 10 and 20, both 10 and 20 comply, and 20.5 does not.
			return lDoubleValue >= mValue1 && lDoubleValue <= mValue2;
		case RN_NOT_EQUAL:
			return lDoubleValue != mValue1;
		default:
			return false;
		}
	}
	
	private String formatNumber(double aValue)
	{
		// The pattern groups digits in threes, keeps at least one integer digit and shows up to
		// two decimals, using the default locale's symbols. For example, 1234567.891 formats as
		// "1,234,567.89" and 0.5 as "0.5".
		StringBuffer lFormat = new StringBuffer("###,###,###,##0.##"); //$NON-NLS-1$
		return new DecimalFormat(lFormat.toString()).format(aValue);
	}
}
