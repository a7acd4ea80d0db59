package com.ralletor.bg.pack.ui.components;

/**
 * A physical property that is measurable or otherwise applicable. Used to
 * model various types of range constraints and quantized controls.
 */
public abstract class Quantity {
	public abstract Unit getUnit();
	public abstract double getMagnitude();
	/**
	 * Equal when the units share a name and the magnitudes are exactly equal. An object that is
	 * not a Quantity compares unequal.
	 */
	@Override public boolean equals(Object o) {
		try {
			Quantity b = (Quantity) o;
			return b.getUnit().equals(getUnit()) && b.getMagnitude() == getMagnitude();
		} catch (ClassCastException e) {
			return false;
		}
	}
	/** Returns the quantity as a canonically formatted string. */
	public abstract String getCanonicalForm();
	public final String toString() {
		return getCanonicalForm();
	}
}
