package com.ralletor.bg.pack.flexibles.flexcad;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/*
 *	.................................................................................
 *
 *	A text field that shows a value and can be edited but also validates the input.
 *	If the edited value is out of range, the value is set back to the min or max
 *	value.
 *
 *	.................................................................................
 */
@SuppressWarnings("serial")
class DecimalField extends FormattedField {
	/**
	 * The default value is stored as given and is not clamped to min..max.
	 */
	public DecimalField(int columns, double min, double max, double default_value) {
		super(columns);

		iValue = default_value;
		iMinVal = min;
		iMaxVal = max;
	}
	
	/** 
	 * sets the decimal value without validation */
	void setDecimalValue(double value) {
		// Values set here may lie outside min..max.
		iValue = value;
		updateText();
	}
	
/*
 	.....................................................................................................................
	Formatted field implementation
	.....................................................................................................................
*/
 	@Override
	protected String format() {
		// Always two decimals, for example 3.14159 → "3.14".
		return iFormat.format(iValue);
	}
 	
	@Override
	boolean parse(boolean validate) {
		try {
			// Without validate this only checks that the text parses. With validate it clamps and
			// rewrites the text, for example "12.5" with max 10 becomes "10.00". Text that does
			// not parse returns false and is left unchanged.
			double value = Double.parseDouble(getText());
			if (validate) {
				if (value < iMinVal) {
					value = iMinVal;
				} else if (value > iMaxVal) {
					value = iMaxVal;
				}
				setDecimalValue(value);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/*
	 * 	.................................................................................
	 * 
	 * 	Instance variables
	 * 
	 * 	.................................................................................
	 */
	private static DecimalFormat iFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
	private double iMinVal;
	private double iMaxVal;
}
