/*
 * Matches a two-number value against two stored bounds using one of six operators, allowing a
 * tolerance of 0.1 on each comparison and also trying the value's numbers in swapped order. The
 * owning attribute goes to the base rule. The operator and bounds are then set through the setters
 * or by fromXML. toXML and fromXML store the operator by enum name and the bounds as decimal text,
 * and getDefaultOutputName builds a label from the same state.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.text.DecimalFormat;
import java.util.Vector;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteDimensionRule extends WFR_TRouteRule {
	
	public enum Operators {
		RN_EQUAL,
		RN_LESS_OR_EQUAL,
		RN_LESS,
		RN_GREATER_OR_EQUAL,
		RN_GREATER,
		RN_NOT_EQUAL
	};
		
	/**
	 * The first bound is compared with the value's first number and the second bound with its
	 * second, or crosswise when the swapped order is tried.
	 */
	private Operators 	mOperator;
	private double 		mValue1;
	private double 		mValue2;
	
	public WFR_TRouteDimensionRule(WFR_TRouteAttribute inComplex)
	{
		super(inComplex);

		mOperator = Operators.RN_EQUAL;
		mValue1 = mValue2 = 0.0;
		
		initAfterConstruction();
	}

	public void setOperator(Operators inOperator) { 
		mOperator = inOperator; 
	}
	public Operators getOperator() { 
		return mOperator; 
	}
	
	public void setValue1(double inValue) { 
		mValue1 = inValue; 
	}
	public double getValue1() { 
		return mValue1; 
	}
	
	public void setValue2(double inValue) { 
		mValue2 = inValue; 
	}
	public double getValue2() { 
		return mValue2; 
	}

	/**
	 * Puts the operator symbol in front of both bounds, each formatted by formatNumber;
	 * RN_LESS_OR_EQUAL with 210 and 297 gives "<= 210 x 297", and RN_EQUAL gets no symbol.
	 */
	public String getDefaultOutputName()
	{
		String name;
		
		switch (mOperator)
		{
		case RN_EQUAL:
			name = String.format("%s x %s", formatNumber(mValue1), formatNumber(mValue2)); break;
		case RN_LESS_OR_EQUAL:
			name = String.format("<= %s x %s", formatNumber(mValue1), formatNumber(mValue2)); break;
		case RN_LESS:
			name = String.format("< %s x %s", formatNumber(mValue1), formatNumber(mValue2)); break;
		case RN_GREATER_OR_EQUAL:
			name = String.format(">= %s x %s", formatNumber(mValue1), formatNumber(mValue2)); break;
		case RN_GREATER:
			name = String.format("> %s x %s", formatNumber(mValue1), formatNumber(mValue2)); break;
		case RN_NOT_EQUAL:
			name = String.format(Loc.translate("<> %s x %s"), formatNumber(mValue1), formatNumber(mValue2)); break;
		default:
			name = super.getDefaultOutputName();
		}
		
		return name;
	}
	
	public Element toXML(Element inParent)
	{
		// The element name ends in "rule", which lets WFR_TRouteAttribute.fromXML recreate this
		// rule through getNewRule.
		Element e = new Element("dimensionrule");
		
		Element child = new Element("op");
		child.setText(mOperator.name());
		e.addContent(child);
		
		child = new Element("value_1");
		child.setText(Double.toString(mValue1));
		e.addContent(child);

		child = new Element("value_2");
		child.setText(Double.toString(mValue2));
		e.addContent(child);

		return super.toXML(e);
	}
	
	public void fromXML(Element e) throws DataConversionException
	{
		super.fromXML(e);
		
		// A missing op child falls back to RN_EQUAL, and an unknown name makes valueOf throw
		// IllegalArgumentException.
		mOperator = Operators.RN_EQUAL;
		Element child = e.getChild("op");
		if (child!=null) 
			mOperator = Operators.valueOf(child.getTextNormalize());
		
		mValue1 = 0.0;
		child = e.getChild("value_1");
		if (child!=null) 
			mValue1 = Double.parseDouble(child.getText());

		// A missing value_2 copies value_1, so a single saved bound reads back as two equal
		// bounds; malformed text makes parseDouble throw NumberFormatException.
		mValue2 = mValue1;
		child = e.getChild("value_2");
		if (child!=null) 
			mValue2 = Double.parseDouble(child.getText());
	}
	
	private final static double EPSILON = 0.1;
	
	/**
	 * Check if this rule matches a dimension value.
	 * @param inValue a Vector with 2 double values (which are automatically 'boxed' to Double instances).
	 * @return true if the rule matches a dimension value
	 */
	@SuppressWarnings("unchecked")
	public boolean valueComplies(Object inValue)
	{
		double val1;
		double val2;
		Vector<Double> v;

		try
		{
			// The cast checks only that the value is a Vector; its first two elements are read as
			// Double afterwards, outside this catch.
			v = (Vector<Double>)inValue;
		}
		catch(ClassCastException e)
		{
			return false; //wrong (non reconcilable) type of inValue
		}
		val1 = v.get(0).doubleValue();
		val2 = v.get(1).doubleValue();
		
		switch (mOperator)
		{
			case RN_EQUAL:
			case RN_NOT_EQUAL:
				boolean equal = false;

				// Equality holds in either orientation: a rule of 210 x 297 matches (297.05, 210)
				// through the second check, since both differences are at most 0.1.
				if (Math.abs(mValue1 - val1) <= EPSILON && Math.abs(mValue2 - val2) <= EPSILON)
					equal = true;
				
				if (Math.abs(mValue1 - val2) <= EPSILON && Math.abs(mValue2 - val1) <= EPSILON)
					equal = true;

				return mOperator.equals(Operators.RN_EQUAL) ? equal : !equal;
				
			case RN_LESS_OR_EQUAL:
				if (val1 <= mValue1 + EPSILON && val2 <= mValue2 + EPSILON)
					return true;
				
				if (val2 <= mValue1 + EPSILON && val1 <= mValue2 + EPSILON)
					return true;
				
				return false;
				
			case RN_LESS:
				// Both numbers must be within their bounds, and at least one must be below its
				// bound by more than 0.1: with 210 x 297, the value (200, 297) passes the first
				// check, while (210, 297) fails all four; RN_GREATER mirrors this.
				if (val1 < mValue1 - EPSILON && val2 <= mValue2 + EPSILON)
					return true;
				
				if (val1 <= mValue1 + EPSILON && val2 < mValue2 - EPSILON)
					return true;
				
				if (val2 < mValue1 - EPSILON && val1 <= mValue2 + EPSILON)
					return true;
				
				if (val2 <= mValue1 + EPSILON && val1 < mValue2 - EPSILON)
					return true;

				return false;
				
			case RN_GREATER_OR_EQUAL:
				if (val1 >= mValue1 - EPSILON && val2 >= mValue2 - EPSILON)
					return true;
				
				if (val2 >= mValue1 - EPSILON && val1 >= mValue2 - EPSILON)
					return true;
				
				return false;
				
			case RN_GREATER:
				if (val1 >= mValue1 - EPSILON && val2 > mValue2 + EPSILON)
					return true;
				
				if (val1 > mValue1 + EPSILON && val2 >= mValue2 - EPSILON)
					return true;
				
				if (val2 >= mValue1 - EPSILON && val1 > mValue2 + EPSILON)
					return true;
				
				if (val2 > mValue1 + EPSILON && val1 >= mValue2 - EPSILON)
					return true;

				return false;
				
			default:break;
		}

		return false;
	}

	/**
	 * Groups thousands and keeps up to two decimals with the default locale's symbols, so 1234.567
	 * becomes "1,234.57" in an English locale and 0.0 becomes "0".
	 */
	private String formatNumber(double value)
	{
		StringBuffer buffer = new StringBuffer();
		String res = null;

		buffer.append("###,###,###,##0.##");

		DecimalFormat df = new DecimalFormat(buffer.toString());

		res = df.format(value);

		return res;
	}
}
