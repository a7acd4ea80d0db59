/*
 * Returns magnitudes unchanged, and since this is its own inverse, inverse returns this same
 * instance.
 */
package com.ralletor.bg.pack.ui.components;

// null conversion (multiply by 1)

public class IdentityConversion extends UnitConversion {
  public double convert(double premagnitude) {
    return premagnitude;
  }
  public UnitConversion inverse() {
    return this;
  }
}
