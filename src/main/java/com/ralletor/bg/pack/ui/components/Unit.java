package com.ralletor.bg.pack.ui.components;

/**
 * A unit of measurement with a presentation that may be converted to
 * other units. An air temperature could be in Kelvin, Celsius, or
 * Fahrenheit. Time could be in various combinations of hours, minutes,
 * and seconds.
 */
public abstract class Unit {
	/**
	 * Parse a string as a quantity. Only applies for the current
	 * unit. Returns null on failure.
	 */
	public abstract Quantity parse(String s);

	/** Implicitly sets the unit of the quantity. */
	public abstract Quantity quantity(double q);

	/** The name of this unit, used for hashing. */
	public abstract String getName();

	/**
	 * hashCode and equals depend on getName alone, so units with the same name are one key in the
	 * conversion table's maps.
	 */
	public final int hashCode() {
		return ("Unit:" + getName()).hashCode();
	}

	/** The name of this unit is used for the comparison. */
	public boolean equals(Object o) {
		try {
			Unit b = (Unit) o;
			return getName().equals(b.getName());
		} catch (ClassCastException e) {
			return false;
		}
	}

	/** The name of this unit is returned. */
	public final String toString() {
		return getName();
	}
}
