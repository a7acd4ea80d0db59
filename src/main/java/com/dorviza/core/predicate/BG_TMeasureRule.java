/*
 * Tests a measured value against one measure or, for BETWEEN, against two. evaluate() first turns
 * the value into a Measure, taking a plain number as given in the rule's unit, rejects values
 * whose unit cannot be converted to that unit, and then compares the converted numbers with the
 * operator. Both stream forms store each measure as a number followed by a unit symbol, and
 * toMeasure builds the measure back from that pair.
 */
package com.dorviza.core.predicate;

import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.measure.UnitFormatSymbols;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/**
 * Compares a measured value with a measure, or with a range for BETWEEN (both ends included).
 * Values are converted to the unit of the rule's measure before comparing; a value of another
 * dimension does not match. A plain number counts as a value in the unit of the rule's measure.
 */
public class BG_TMeasureRule extends BG_IRule
{
  /**
   * The editors index their operator lists by ordinal, so the order must stay.
   */
  public enum Operator
  {
    EQUALS,
    LESS_THAN,
    GREATER_THAN,
    BETWEEN
  }

  /** Relative difference under which two values count as equal. */
  private static final double EPSILON = 1e-9;

  private Operator mOperator;
  /**
   * Every comparison is made in the unit of this measure; it is null until one is entered.
   */
  private Measure mMeasure;
  /**
   * Used only by BETWEEN, as the other end of the range.
   */
  private Measure mEndMeasure;

  /**
   * The default rule: EQUALS without a measure, which cannot be evaluated until one is entered.
   */
  public BG_TMeasureRule()
  {
    this(Operator.EQUALS, null);
  }

  public BG_TMeasureRule(Operator operator, Measure measure)
  {
    this(operator, measure, null);
  }

  public BG_TMeasureRule(Operator operator, Measure measure, Measure endMeasure)
  {
    mOperator = operator;
    mMeasure = measure;
    mEndMeasure = endMeasure;
  }

  public Operator getOperator()
  {
    return mOperator;
  }

  public Measure getMeasure()
  {
    return mMeasure;
  }

  public Measure getEndMeasure()
  {
    return mEndMeasure;
  }

  public BG_TMeasureRule withOperator(Operator operator)
  {
    return operator == mOperator ? this : new BG_TMeasureRule(operator, mMeasure, mEndMeasure);
  }

  public BG_TMeasureRule withMeasure(Measure measure)
  {
    // Always builds a new rule, unlike withOperator, which returns this when the operator is
    // unchanged.
    return new BG_TMeasureRule(mOperator, measure, mEndMeasure);
  }

  public BG_TMeasureRule withEndMeasure(Measure endMeasure)
  {
    return new BG_TMeasureRule(mOperator, mMeasure, endMeasure);
  }

  @Override
  public boolean canEvaluate()
  {
    if (mMeasure == null)
    {
      return false;
    }
    // BETWEEN also needs an end convertible to the unit of the first measure, so that evaluate()
    // can convert it without failing.
    return mOperator != Operator.BETWEEN || (mEndMeasure != null && mEndMeasure.canConvert(mMeasure.getUnit()));
  }

  @Override
  public boolean evaluate(Object object)
  {
    if (!canEvaluate())
    {
      throw new BG_TCannotEvaluateException();
    }
    Measure value;
    if (object instanceof Measure)
    {
      value = (Measure) object;
    }
    else if (object instanceof Number)
    {
      // A number carries no unit, so it is taken as already in the rule's unit: the value 3 tested
      // against a rule of 5 becomes 3 of that unit.
      value = new Measure(((Number) object).doubleValue(), mMeasure.getUnit());
    }
    else
    {
      // Any other type, null included, does not match.
      return false;
    }
    if (!value.canConvert(mMeasure.getUnit()))
    {
      return false;
    }
    double v = value.convert(mMeasure.getUnit()).getValue();
    double m = mMeasure.getValue();
    switch (mOperator)
    {
      case EQUALS:
        // Relative tolerance: with v = 1 and m = 1.0000000005, the difference 5e-10 stays under
        // 1e-9 times 1.0000000005, so the two count as equal; two zeros are equal as well.
        return Math.abs(v - m) <= EPSILON * Math.max(Math.abs(v), Math.abs(m));
      case LESS_THAN:
        return v < m;
      case GREATER_THAN:
        return v > m;
      case BETWEEN:
        double e = mEndMeasure.convert(mMeasure.getUnit()).getValue();
        // The ends may come in either order: BETWEEN 10 and 2 covers 2 to 10, both included, so 5
        // matches.
        return v >= Math.min(m, e) && v <= Math.max(m, e);
      default:
        return false;
    }
  }

  @Override
  public void BG_Pack(BG_IOutputStream outputStream) throws IOException
  {
    // Operator, then value and unit symbol of each measure (nulls for a missing one).
    outputStream.WriteObject(mOperator.name());
    writeMeasure(outputStream, mMeasure);
    writeMeasure(outputStream, mEndMeasure);
  }

  private static void writeMeasure(BG_IOutputStream outputStream, Measure measure) throws IOException
  {
    // The value is written as a Double, or null for a missing measure.
    outputStream.WriteObject(measure == null ? null : Double.valueOf(measure.getValue()));
    // The unit goes out as its symbol from the UCUM symbol table, and toMeasure reads it back with
    // Unit.valueOf, so the two must agree.
    outputStream.WriteObject(measure == null ? null : symbol(measure));
  }

  @Override
  public void BG_UnPack(BG_IInputStream inputStream) throws IOException
  {
    mOperator = Operator.valueOf((String) inputStream.ReadObject());
    // Arguments are evaluated left to right, so the value is read before the symbol, matching the
    // write order.
    mMeasure = toMeasure(inputStream.ReadObject(), inputStream.ReadObject());
    mEndMeasure = toMeasure(inputStream.ReadObject(), inputStream.ReadObject());
  }

  @Override
  public void BG_WriteTo(PrintWriter printWriter) throws IOException
  {
    BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(printWriter);
    stream.WriteObject(mOperator.name(), false);
    stream.WriteObject(mMeasure == null ? null : Double.valueOf(mMeasure.getValue()), false);
    stream.WriteObject(mMeasure == null ? null : symbol(mMeasure), false);
    stream.WriteObject(mEndMeasure == null ? null : Double.valueOf(mEndMeasure.getValue()), false);
    stream.WriteObject(mEndMeasure == null ? null : symbol(mEndMeasure), false);
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer streamTokenizer) throws IOException, BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(streamTokenizer);
    mOperator = Operator.valueOf((String) stream.ReadObject());
    mMeasure = toMeasure(stream.ReadObject(), stream.ReadObject());
    mEndMeasure = toMeasure(stream.ReadObject(), stream.ReadObject());
  }

  private static String symbol(Measure measure)
  {
    return UnitFormatSymbols.getUCUMInstance().getSymbol(measure.getUnit());
  }

  /**
   * A null value means no measure, whatever the symbol; a null or empty symbol gives a Unit made
   * by its no-argument constructor.
   */
  private static Measure toMeasure(Object value, Object symbol) throws IOException
  {
    if (value == null)
    {
      return null;
    }
    try
    {
      Unit unit = symbol == null || "".equals(symbol) ? new Unit() : Unit.valueOf((String) symbol);
      return new Measure(((Number) value).doubleValue(), unit);
    }
    catch (IllegalArgumentException e)
    {
      // An unreadable symbol surfaces as an IOException, like the other failures of reading the
      // stream.
      throw new IOException("BG_TMeasureRule: " + e.getMessage(), e);
    }
  }

  @Override
  public String toString()
  {
    if (mOperator == Operator.BETWEEN)
    {
      // A missing measure shows as null.
      return mOperator + " " + mMeasure + " AND " + mEndMeasure;
    }
    return mOperator + " " + mMeasure;
  }
}
