package com.dorviza.core.measure;

/**
 * A value with its unit, such as 12.5 mm. Measures are immutable: conversion and arithmetic give
 * new measures.
 */
public final class Measure implements Comparable<Measure>
{
  private final double mValue;
  private final Unit mUnit;

  /**
   * A null unit stands for the scalar unit.
   */
  public Measure(double value, Unit unit)
  {
    mValue = value;
    mUnit = unit != null ? unit : new Unit();
  }

  public double getValue()
  {
    return mValue;
  }

  public Unit getUnit()
  {
    return mUnit;
  }

  public boolean canConvert(Unit unit)
  {
    return mUnit.canConvert(unit);
  }

  /**
   * The same quantity expressed in the given unit: 1 inch converts to 25.4 mm.
   *
   * @throws IllegalArgumentException when the units measure different dimensions.
   */
  public Measure convert(Unit unit)
  {
    if (mUnit.equals(unit))
    {
      return this;
    }
    if (!mUnit.canConvert(unit))
    {
      throw new IllegalArgumentException("cannot convert " + mUnit + " to " + unit);
    }
    return new Measure(mValue * mUnit.getFactor(unit), unit);
  }

  /**
   * The sum, in the unit of this measure.
   *
   * @throws IllegalArgumentException when the units measure different dimensions.
   */
  public Measure add(Measure measure)
  {
    return new Measure(mValue + measure.convert(mUnit).mValue, mUnit);
  }

  /**
   * The difference, in the unit of this measure.
   *
   * @throws IllegalArgumentException when the units measure different dimensions.
   */
  public Measure subtract(Measure measure)
  {
    return new Measure(mValue - measure.convert(mUnit).mValue, mUnit);
  }

  /**
   * The product of values and of units: 2 mm times 3 mm gives 6 mm2, 2 times 3 mm gives 6 mm.
   */
  public Measure multiply(Measure measure)
  {
    return new Measure(mValue * measure.mValue, mUnit.multiply(measure.mUnit));
  }

  /**
   * The quotient of values and of units. Dividing by a measure of the same dimension in another
   * unit first converts it, so 1 inch / 1 mm gives 25.4.
   */
  public Measure divide(Measure measure)
  {
    if (!mUnit.isScalar() && mUnit.canConvert(measure.mUnit))
    {
      return new Measure(mValue / measure.convert(mUnit).mValue, new Unit());
    }
    return new Measure(mValue / measure.mValue, mUnit.divide(measure.mUnit));
  }

  Measure negate()
  {
    return new Measure(-mValue, mUnit);
  }

  /**
   * Orders measures of the same dimension by size, whatever their units.
   *
   * @throws IllegalArgumentException when the units measure different dimensions.
   */
  @Override
  public int compareTo(Measure measure)
  {
    return Double.compare(mValue, measure.convert(mUnit).mValue);
  }

  @Override
  public boolean equals(Object object)
  {
    if (this == object)
    {
      return true;
    }
    if (!(object instanceof Measure))
    {
      return false;
    }
    Measure measure = (Measure) object;
    return Double.compare(mValue, measure.mValue) == 0 && mUnit.equals(measure.mUnit);
  }

  @Override
  public int hashCode()
  {
    return Double.hashCode(mValue) * 31 + mUnit.hashCode();
  }

  /**
   * The value followed by the UCUM symbol of the unit, for example "12.5 mm"; scalars print as the
   * value alone.
   */
  @Override
  public String toString()
  {
    if (mUnit.isScalar())
    {
      return String.valueOf(mValue);
    }
    return mValue + " " + mUnit;
  }
}
