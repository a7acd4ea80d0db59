package com.ralletor.bg.pack.ui.components;

import java.util.Enumeration;

/** A field that contains a quantity. */
public class QuantityField extends FormattedField<Quantity> {
	private UnitConversionTable iConversions;

	public QuantityField(Quantity q, UnitConversionTable conversions) {
		super(q);
		this.iConversions = conversions;
	}

	/**
	 * @param columns
	 *            Columns.
	 * @param defaultQnt
	 *            Value as a default quantity when parsing failed.
	 */
	public QuantityField(int columns, Quantity defaultQnt,
		UnitConversionTable conversions) {
		super(columns, defaultQnt);
		this.iConversions = conversions;
	}

	public Quantity parseText() {
		String text = getText();

		/** Use registered units to parse quantity */
		Enumeration<Unit> units = iConversions.getUnits();
		// Each registered unit tries the text in turn and the first non-null result wins. The
		// units come in HashMap key order, so no order among them is defined.
		while (units.hasMoreElements()) {
			Quantity q = units.nextElement().parse(text);
			if (q != null)
				return q;
		}

		// A bare number such as "5" takes the unit of the last good value.
		try {
			Double val = Double.valueOf(text);
			Quantity canonical = getLastGoodValue()
				.getUnit().quantity(val.doubleValue());
			return canonical;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Sets the internal value, converted to the current internal unit unless
	 * forRunningCode is set.
	 */
	public void setInternalQuantity(Quantity q, boolean forRunningCode) {
		// Unless forRunningCode is set, q is converted to the unit of the current internal value
		// before it is stored.
		if (!forRunningCode)
			q = iConversions.convert(q, getInternalValue().getUnit());
		setInternalValue(q);
	}

	/** Updates the field's contents from the supplied quantity */
	public void setQuantity(Quantity q, boolean forRunningCode,
		boolean forHumans) {
		setInternalQuantity(q, forRunningCode);
		// When forHumans is false, the displayed quantity is converted to the unit of the last
		// good value.
		if (!forHumans)
			q = iConversions.convert(q, getLastGoodValue().getUnit());
		setLastGoodValue(q);
		setText(q.getCanonicalForm());
	}

	/**
	 * Verifies the text contained in this QuantityField. Will not modify anything
	 * if the field is in an error state.
	 */
	@Override
	public Quantity commitAndGetValue() {
		Quantity q = parseText();
		// Text, last good value and internal value change only when the text parses and meets the
		// constraints. Otherwise the previous internal value is returned.
		if (q != null && satisfiesConstraints(q)) {
			// Sync text content with value representation (canonical form)
			setText(q.getCanonicalForm());
			setLastGoodValue(q);
			setInternalQuantity(q, false);
		}
		return getInternalValue();
	}
}
