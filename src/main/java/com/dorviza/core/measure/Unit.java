package com.dorviza.core.measure;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * A unit of measurement: a product of powers of the base units (metre, gram, second, radian, byte,
 * pixel and line) times a scale factor. The scale is kept exactly, as a fraction times a power of
 * pi, so that units built in different ways (for example mm times mm and the square millimetre)
 * are equal and can serve as hash keys.
 * <p>
 * The unit made by the no-argument constructor is the scalar unit: no dimension, scale 1. A unit
 * can convert to another unit of the same dimension, whatever their scales.
 */
public final class Unit
{
  private static final int LENGTH = 0;
  private static final int MASS = 1;
  private static final int TIME = 2;
  private static final int ANGLE = 3;
  private static final int DATA = 4;
  private static final int PIXEL = 5;
  private static final int LINE = 6;
  private static final int DIMENSIONS = 7;

  /**
   * Base unit names in dimension order, used by toString for units without a symbol.
   */
  private static final String[] BASE_NAMES = { "m", "g", "s", "rad", "By", "{px}", "{line}" };

  private static final Unit METER = base(LENGTH);
  private static final Unit GRAM = base(MASS);
  private static final Unit SECOND = base(TIME);
  private static final Unit RADIAN = base(ANGLE);
  private static final Unit BYTE = base(DATA);
  private static final Unit PIXEL_UNIT = base(PIXEL);
  private static final Unit LINE_UNIT = base(LINE);

  private static final Unit MICROMETER = METER.scale(1, 1000000);
  private static final Unit MILLIMETER = METER.scale(1, 1000);
  private static final Unit CENTIMETER = METER.scale(1, 100);
  private static final Unit DECIMETER = METER.scale(1, 10);
  private static final Unit INCH = METER.scale(254, 10000);
  /** The desktop publishing point, 1/72 inch. */
  private static final Unit POINT = INCH.scale(1, 72);
  private static final Unit MIL = INCH.scale(1, 1000);
  /** The traditional printer's point, 0.013837 inch. */
  private static final Unit PICA_POINT = INCH.scale(13837, 1000000);
  /** The desktop publishing pica, 12 points. */
  private static final Unit PICA = POINT.scale(12, 1);
  /** The Didot point, 1/864 of the French foot of 0.3248 m. */
  private static final Unit DIDOT_POINT = METER.scale(3248, 10000 * 864);
  /** The Japanese typesetting unit, a quarter millimetre. */
  private static final Unit Q = MILLIMETER.scale(1, 4);
  /**
   * The typesetting unit offered beside Q. It has the same size, so it converts and parses as Q;
   * symbol tables keep the first symbol registered for a unit when formatting.
   */
  private static final Unit BAI = Q;

  private static final Unit MILLISECOND = SECOND.scale(1, 1000);
  private static final Unit MINUTE = SECOND.scale(60, 1);
  private static final Unit HOUR = MINUTE.scale(60, 1);
  private static final Unit DAY = HOUR.scale(24, 1);
  private static final Unit WEEK = DAY.scale(7, 1);

  private static final Unit DEGREE = new Unit(RADIAN.mExponents, BigInteger.ONE, BigInteger.valueOf(180), 1);

  private static final Unit KILOBYTE = BYTE.scale(1024, 1);
  private static final Unit MEGABYTE = KILOBYTE.scale(1024, 1);
  private static final Unit GIGABYTE = MEGABYTE.scale(1024, 1);
  private static final Unit TERABYTE = GIGABYTE.scale(1024, 1);
  private static final Unit KILOBYTE_PER_SECOND = KILOBYTE.divide(SECOND);

  private static final Unit SCALAR = new Unit();
  private static final Unit PERCENTAGE = SCALAR.scale(1, 100);

  private static final Unit PIXELS_PER_INCH = PIXEL_UNIT.divide(INCH);
  private static final Unit PIXELS_PER_MILLIMETER = PIXEL_UNIT.divide(MILLIMETER);
  private static final Unit PIXELS_PER_CENTIMETER = PIXEL_UNIT.divide(CENTIMETER);
  private static final Unit LINES_PER_INCH = LINE_UNIT.divide(INCH);
  private static final Unit LINES_PER_MILLIMETER = LINE_UNIT.divide(MILLIMETER);
  private static final Unit LINES_PER_CENTIMETER = LINE_UNIT.divide(CENTIMETER);

  /** The joule, kg m2 / s2, written in grams. */
  private static final Unit JOULE = GRAM.multiply(METER).multiply(METER).divide(SECOND).divide(SECOND).scale(1000, 1);
  private static final Unit WATT = JOULE.divide(SECOND);

  private final int[] mExponents;
  private final BigInteger mNumerator;
  private final BigInteger mDenominator;
  private final int mPiExponent;

  /**
   * Creates the scalar unit.
   */
  public Unit()
  {
    this(new int[DIMENSIONS], BigInteger.ONE, BigInteger.ONE, 0);
  }

  private Unit(int[] exponents, BigInteger numerator, BigInteger denominator, int piExponent)
  {
    BigInteger gcd = numerator.gcd(denominator);
    mExponents = exponents;
    mNumerator = numerator.divide(gcd);
    mDenominator = denominator.divide(gcd);
    mPiExponent = piExponent;
  }

  private static Unit base(int dimension)
  {
    int[] exponents = new int[DIMENSIONS];
    exponents[dimension] = 1;
    return new Unit(exponents, BigInteger.ONE, BigInteger.ONE, 0);
  }

  private Unit scale(long numerator, long denominator)
  {
    return new Unit(mExponents, mNumerator.multiply(BigInteger.valueOf(numerator)),
        mDenominator.multiply(BigInteger.valueOf(denominator)), mPiExponent);
  }

  public static Unit getMicrometerUnit()
  {
    return MICROMETER;
  }

  public static Unit getMillimeterUnit()
  {
    return MILLIMETER;
  }

  public static Unit getCentimeterUnit()
  {
    return CENTIMETER;
  }

  public static Unit getDecimeterUnit()
  {
    return DECIMETER;
  }

  public static Unit getMeterUnit()
  {
    return METER;
  }

  public static Unit getInchUnit()
  {
    return INCH;
  }

  public static Unit getPointUnit()
  {
    return POINT;
  }

  public static Unit getMilUnit()
  {
    return MIL;
  }

  public static Unit getPicaPointUnit()
  {
    return PICA_POINT;
  }

  public static Unit getPicaUnit()
  {
    return PICA;
  }

  public static Unit getDidotPointUnit()
  {
    return DIDOT_POINT;
  }

  public static Unit getQUnit()
  {
    return Q;
  }

  public static Unit getBaiUnit()
  {
    return BAI;
  }

  public static Unit getSquareMillimeterUnit()
  {
    return MILLIMETER.multiply(MILLIMETER);
  }

  public static Unit getSquareCentimeterUnit()
  {
    return CENTIMETER.multiply(CENTIMETER);
  }

  public static Unit getSquareMeterUnit()
  {
    return METER.multiply(METER);
  }

  public static Unit getSquareInchUnit()
  {
    return INCH.multiply(INCH);
  }

  public static Unit getMillisecondUnit()
  {
    return MILLISECOND;
  }

  public static Unit getSecondUnit()
  {
    return SECOND;
  }

  public static Unit getMinuteUnit()
  {
    return MINUTE;
  }

  public static Unit getHourUnit()
  {
    return HOUR;
  }

  public static Unit getDayUnit()
  {
    return DAY;
  }

  public static Unit getWeekUnit()
  {
    return WEEK;
  }

  public static Unit getRadianUnit()
  {
    return RADIAN;
  }

  public static Unit getDegreeUnit()
  {
    return DEGREE;
  }

  public static Unit getByteUnit()
  {
    return BYTE;
  }

  public static Unit getKilobyteUnit()
  {
    return KILOBYTE;
  }

  public static Unit getMegabyteUnit()
  {
    return MEGABYTE;
  }

  public static Unit getGigabyteUnit()
  {
    return GIGABYTE;
  }

  public static Unit getTerabyteUnit()
  {
    return TERABYTE;
  }

  public static Unit getKilobytePerSecondUnit()
  {
    return KILOBYTE_PER_SECOND;
  }

  public static Unit getPercentageUnit()
  {
    return PERCENTAGE;
  }

  public static Unit getPixelUnit()
  {
    return PIXEL_UNIT;
  }

  public static Unit getPixelsPerInchUnit()
  {
    return PIXELS_PER_INCH;
  }

  public static Unit getPixelsPerMillimeterUnit()
  {
    return PIXELS_PER_MILLIMETER;
  }

  public static Unit getPixelsPerCentimeterUnit()
  {
    return PIXELS_PER_CENTIMETER;
  }

  public static Unit getLinesPerInchUnit()
  {
    return LINES_PER_INCH;
  }

  public static Unit getLinesPerMillimeterUnit()
  {
    return LINES_PER_MILLIMETER;
  }

  public static Unit getLinesPerCentimeterUnit()
  {
    return LINES_PER_CENTIMETER;
  }

  public static Unit getGramUnit()
  {
    return GRAM;
  }

  public static Unit getGramPerSquareMillimeterUnit()
  {
    return GRAM.divide(getSquareMillimeterUnit());
  }

  public static Unit getGramPerSquareMeterUnit()
  {
    return GRAM.divide(getSquareMeterUnit());
  }

  public static Unit getJouleUnit()
  {
    return JOULE;
  }

  public static Unit getJoulePerSquareCentimeterUnit()
  {
    return JOULE.divide(getSquareCentimeterUnit());
  }

  public static Unit getWattUnit()
  {
    return WATT;
  }

  /**
   * Reads a unit from its UCUM symbol, as UnitFormatSymbols.getUCUMInstance() writes it, for
   * example "mm", "[in_i]" or "KiBy".
   *
   * @throws IllegalArgumentException when the text names no known unit.
   */
  public static Unit valueOf(String symbol)
  {
    if (symbol == null)
    {
      throw new IllegalArgumentException("no unit symbol");
    }
    Unit unit = UnitFormatSymbols.getUCUMInstance().getUnit(symbol.trim());
    if (unit == null)
    {
      throw new IllegalArgumentException("unknown unit: " + symbol);
    }
    return unit;
  }

  public Unit multiply(Unit unit)
  {
    int[] exponents = new int[DIMENSIONS];
    for (int i = 0; i < DIMENSIONS; ++i)
    {
      exponents[i] = mExponents[i] + unit.mExponents[i];
    }
    return new Unit(exponents, mNumerator.multiply(unit.mNumerator), mDenominator.multiply(unit.mDenominator),
        mPiExponent + unit.mPiExponent);
  }

  public Unit divide(Unit unit)
  {
    int[] exponents = new int[DIMENSIONS];
    for (int i = 0; i < DIMENSIONS; ++i)
    {
      exponents[i] = mExponents[i] - unit.mExponents[i];
    }
    return new Unit(exponents, mNumerator.multiply(unit.mDenominator), mDenominator.multiply(unit.mNumerator),
        mPiExponent - unit.mPiExponent);
  }

  /**
   * True when both units measure the same dimension, for example inch and millimetre.
   */
  public boolean canConvert(Unit unit)
  {
    return unit != null && Arrays.equals(mExponents, unit.mExponents);
  }

  /**
   * The size of this unit in base units: 0.001 for the millimetre, 0.0254 for the inch.
   */
  public double getScale()
  {
    return factor(mNumerator, mDenominator, mPiExponent);
  }

  /**
   * True only for the unit without dimension and with scale 1; the percentage is not scalar.
   */
  public boolean isScalar()
  {
    return equals(SCALAR);
  }

  /**
   * The number to multiply a value in this unit with to get it in the given unit, computed from the
   * exact scales.
   */
  double getFactor(Unit unit)
  {
    return factor(mNumerator.multiply(unit.mDenominator), mDenominator.multiply(unit.mNumerator),
        mPiExponent - unit.mPiExponent);
  }

  private static double factor(BigInteger numerator, BigInteger denominator, int piExponent)
  {
    double result = new java.math.BigDecimal(numerator).divide(new java.math.BigDecimal(denominator),
        java.math.MathContext.DECIMAL64).doubleValue();
    if (piExponent != 0)
    {
      result *= Math.pow(Math.PI, piExponent);
    }
    return result;
  }

  @Override
  public boolean equals(Object object)
  {
    if (this == object)
    {
      return true;
    }
    if (!(object instanceof Unit))
    {
      return false;
    }
    Unit unit = (Unit) object;
    return mPiExponent == unit.mPiExponent && Arrays.equals(mExponents, unit.mExponents)
        && mNumerator.equals(unit.mNumerator) && mDenominator.equals(unit.mDenominator);
  }

  @Override
  public int hashCode()
  {
    return ((Arrays.hashCode(mExponents) * 31 + mNumerator.hashCode()) * 31 + mDenominator.hashCode()) * 31
        + mPiExponent;
  }

  /**
   * The UCUM symbol when the unit has one; otherwise the scale followed by the base units, such as
   * "0.0254*m2/s".
   */
  @Override
  public String toString()
  {
    String symbol = UnitFormatSymbols.getUCUMInstance().findSymbol(this);
    if (symbol != null)
    {
      return symbol;
    }
    StringBuilder sb = new StringBuilder();
    if (!mNumerator.equals(BigInteger.ONE) || !mDenominator.equals(BigInteger.ONE) || mPiExponent != 0)
    {
      sb.append(getScale()).append('*');
    }
    StringBuilder below = new StringBuilder();
    for (int i = 0; i < DIMENSIONS; ++i)
    {
      int exponent = mExponents[i];
      if (exponent > 0)
      {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '*')
        {
          sb.append('.');
        }
        sb.append(BASE_NAMES[i]);
        if (exponent != 1)
        {
          sb.append(exponent);
        }
      }
      else if (exponent < 0)
      {
        below.append('/').append(BASE_NAMES[i]);
        if (exponent != -1)
        {
          below.append(-exponent);
        }
      }
    }
    if (sb.length() == 0 || sb.charAt(sb.length() - 1) == '*')
    {
      sb.append('1');
    }
    return sb.append(below).toString();
  }
}
