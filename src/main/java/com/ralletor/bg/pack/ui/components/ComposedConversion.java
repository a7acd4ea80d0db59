package com.ralletor.bg.pack.ui.components;

/** One conversion followed by another: first, then second. */
public class ComposedConversion extends UnitConversion {
  private final UnitConversion first;
  private final UnitConversion second;

  public ComposedConversion(UnitConversion first_, UnitConversion second_) {
    first = first_;
    second = second_;
  }

  public double convert(double premagnitude) {
    return second.convert(first.convert(premagnitude));
  }

  /** Undoes second, then first. */
  public UnitConversion inverse() {
    return new ComposedConversion(second.inverse(), first.inverse());
  }
}
