/*
 * Maps x to multiplier*x + offset, and builds once an inverse whose own inverse points back to
 * this instance.
 */
package com.ralletor.bg.pack.ui.components;

/** Multiply by a constant coefficient and add a constant offset. */
public class LinearConversion extends UnitConversion {
  private double multiplier;
  private double offset;
  
  private void init(double multiplier_, double offset_) {
    multiplier = multiplier_;
    offset = offset_;
    
    // The inverse subtracts the offset and then divides: with multiplier 1.8 and offset 32, 212
    // maps back to 100.
    inverse = new UnitConversion() {
      public double convert(double postconversion) {
        return (postconversion - offset)/multiplier;
      }
      
      public UnitConversion inverse() {
        return LinearConversion.this;
      }
    };
  }
  
  public LinearConversion(double multiplier_) {
    init(multiplier_, 0);
  }
  
  public LinearConversion(double multiplier_, double offset_) {
    init(multiplier_, offset_);
  }
  
  public double convert(double premagnitude) {
    return multiplier*premagnitude + offset;
  }
  
  private UnitConversion inverse;
  public UnitConversion inverse() {
    return inverse;
  }
}
