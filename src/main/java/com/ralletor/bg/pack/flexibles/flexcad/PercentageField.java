package com.ralletor.bg.pack.flexibles.flexcad;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/*
 *	.................................................................................
 *
 *	A text field that shows a fraction from 0 to 1 as a percentage ("50%") and can be
 *	edited but also validates the input. A percentage outside 0..100 is set back to
 *	0 or 100; the % sign may be left out.
 *
 *	.................................................................................
 */
@SuppressWarnings("serial")
class PercentageField extends FormattedField {
	/**
	 * default_value is the fraction shown at first, e.g. 1.0 shows "100%".
	 */
	public PercentageField(int columns, double default_value) {
		super(columns);

		iValue = default_value;
		updateText();
	}

	/**
	 * sets the fraction without validation and without telling the change listener */
	void setPercentage(double value) {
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
		// 0.505 → "50.5%"
		return iFormat.format(iValue * 100.0) + "%";
	}

	@Override
	boolean parse(boolean validate) {
		try {
			String text = getText().trim();
			if (text.endsWith("%")) {
				text = text.substring(0, text.length() - 1).trim();
			}
			double value = Double.parseDouble(text) / 100.0;
			if (validate) {
				if (value < 0.0) {
					value = 0.0;
				} else if (value > 1.0) {
					value = 1.0;
				}
				setPercentage(value);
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
	private static DecimalFormat iFormat = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
}
