/*
 * Holds a fraction clamped to the range 0 to 1 and shows it as a percentage with at most two
 * decimals and a trailing "%". parseText strips the sign, divides by 100 and stores the result
 * through setFraction, which also rewrites the text.
 */
package com.ralletor.bg.pack.ui.components;

import java.text.DecimalFormat;

/** A field containing a percentage. */
public class PercentageField extends FormattedField<Double> {
	private static DecimalFormat iFormat = new DecimalFormat("0.##");

	/**
	 * @param columns Columns.
	 * @param defaultFrac Value as a fraction [0 - 1]
	 */
	public PercentageField(int columns, double defaultFrac) {
		super(columns, new Double(clamp(defaultFrac)));
	}

	public void setFraction(double frac) {
		final Double d = new Double(clamp(frac));
		setText(iFormat.format(d * 100) + "%");
		setInternalValue(d);
	}

	/**
	 * @return Fraction [0 - 1]
	 */
	public double getFraction() {
		return getInternalValue().doubleValue();
	}

	@Override
	public Double parseText() {
		String str = getText().trim();
		if (str.endsWith("%"))
			str = str.substring(0, str.length() - 1);
		try {
			// Input "150%" becomes 1.5, which is clamped to 1 and shown as "100%"; text that does
			// not parse returns null and leaves the value unchanged.
			setFraction(Double.parseDouble(str) / 100.0);
			return getInternalValue();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void setText(String t) {
		String str = t.trim();
		if (!str.endsWith("%"))
			str += "%";
		super.setText(str);
	}

	private static double clamp(double in) {
		return Math.max(0, Math.min(1, in));
	}
}
