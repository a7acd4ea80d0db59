package com.ralletor.bg.pack.ui.components;

/**
 * A conversion function between two units.
 */
public abstract class UnitConversion {
	/**
	 * The table derives reverse and composed conversions from inverse(), so inverse().convert must
	 * undo convert.
	 */
	public abstract double convert(double from);
	public abstract UnitConversion inverse();
}
