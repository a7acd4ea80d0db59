package com.ralletor.bg.core.server.templatenames;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Formats values with a C printf format, as the "Format" of a template name
 * ("%05d", "%-10s", "%.2f", "%x"...). The format is parsed once by the
 * constructor; sprintf formats an array of arguments with it.
 * <p>
 * A conversion is %[argument$][flags][width][.precision][length]conversion with
 * <ul>
 * <li>flags: '-' left justify, '+' always a sign, ' ' a space for positive numbers,
 * '0' pad numbers with zeros, '#' alternate form, '\'' group thousands;</li>
 * <li>width and precision: a number or '*' (taken from the arguments);</li>
 * <li>length: hh, h, l, ll, L, q, j, z, t; accepted and ignored, except that they give the
 * size of a negative value shown unsigned;</li>
 * <li>conversion: d i (signed decimal), u (unsigned decimal), o x X (unsigned octal and hexadecimal),
 * e E f F g G a A (floating point), c (character), s S (string), % (a percent sign).</li>
 * </ul>
 * Integer conversions take any Number (a floating point value is truncated) or a Character,
 * floating point conversions take any Number, %c takes a Character, a Number (the character code)
 * or a one-character String, %s takes any object. A value that does not fit its conversion, or a
 * missing argument, throws IllegalArgumentException, so a caller can try again with a converted value.
 * The decimal point is always '.'.
 */
public class T_TPrintfFormat {

  /**
   * Creates the formatter of a printf format.
   *
   * @param aFormat the format
   * @throws IllegalArgumentException if a conversion of the format is not valid
   */
  public T_TPrintfFormat(String aFormat) throws IllegalArgumentException {
    if (aFormat == null) {
      throw new IllegalArgumentException("null format");
    }
    iFormat = aFormat;
    iParts = parse(aFormat);
  }

  /**
   * Returns the format given to the constructor.
   */
  public String getFormat() {
    return iFormat;
  }

  /**
   * Formats the arguments. Arguments left over are ignored.
   *
   * @param aArgs the arguments, in the order of the conversions; null for none
   * @return the formatted string
   * @throws IllegalArgumentException if an argument is missing or does not fit its conversion
   */
  public String sprintf(Object[] aArgs) throws IllegalArgumentException {
    if (aArgs == null) {
      aArgs = new Object[0];
    }
    StringBuilder lOut = new StringBuilder(iFormat.length() + 16);
    int lNext = 0;
    for (Object lPart : iParts) {
      if (lPart instanceof String) {
        lOut.append((String) lPart);
        continue;
      }
      TSpec lSpec = (TSpec) lPart;
      if (lSpec.iConversion == '%') {
        lOut.append('%');
        continue;
      }
      int lWidth = lSpec.iWidth;
      boolean lLeft = lSpec.iLeft;
      if (lSpec.iWidthFromArg) {
        lWidth = intArg(aArgs, lNext++);
        if (lWidth < 0) {
          lLeft = true;
          lWidth = -lWidth;
        }
      }
      int lPrecision = lSpec.iPrecision;
      if (lSpec.iPrecisionFromArg) {
        lPrecision = intArg(aArgs, lNext++);
        if (lPrecision < 0) {
          lPrecision = -1;
        }
      }
      Object lValue;
      if (lSpec.iArgIndex > 0) {
        lValue = arg(aArgs, lSpec.iArgIndex - 1);
      } else {
        lValue = arg(aArgs, lNext++);
      }
      String lText = convert(lSpec, lPrecision, lValue);
      pad(lOut, lText, lWidth, lLeft, lSpec.iZero && !lLeft && lSpec.isNumeric() && lPrecisionAllowsZero(lSpec, lPrecision), lValue);
    }
    return lOut.toString();
  }

  /**
   * Formats one argument.
   */
  public String sprintf(Object aArg) throws IllegalArgumentException {
    return sprintf(new Object[] { aArg });
  }

  public String toString() {
    return iFormat;
  }

  // ---------------------------------------------------------------- parsing

  private static List<Object> parse(String aFormat) {
    List<Object> lParts = new ArrayList<Object>();
    StringBuilder lLiteral = new StringBuilder();
    int lLength = aFormat.length();
    int i = 0;
    while (i < lLength) {
      char c = aFormat.charAt(i);
      if (c != '%') {
        lLiteral.append(c);
        i++;
        continue;
      }
      if (lLiteral.length() > 0) {
        lParts.add(lLiteral.toString());
        lLiteral.setLength(0);
      }
      TSpec lSpec = new TSpec();
      int lStart = i;
      i++;
      // argument index: digits followed by '$'
      int j = i;
      while (j < lLength && Character.isDigit(aFormat.charAt(j))) {
        j++;
      }
      if (j > i && j < lLength && aFormat.charAt(j) == '$' && aFormat.charAt(i) != '0') {
        lSpec.iArgIndex = Integer.parseInt(aFormat.substring(i, j));
        i = j + 1;
      }
      // flags
      boolean lFlags = true;
      while (lFlags && i < lLength) {
        switch (aFormat.charAt(i)) {
          case '-':
            lSpec.iLeft = true;
            break;
          case '+':
            lSpec.iPlus = true;
            break;
          case ' ':
            lSpec.iSpace = true;
            break;
          case '0':
            lSpec.iZero = true;
            break;
          case '#':
            lSpec.iAlternate = true;
            break;
          case '\'':
            lSpec.iGroup = true;
            break;
          default:
            lFlags = false;
            continue;
        }
        i++;
      }
      // width
      if (i < lLength && aFormat.charAt(i) == '*') {
        lSpec.iWidthFromArg = true;
        i++;
      } else {
        j = i;
        while (j < lLength && Character.isDigit(aFormat.charAt(j))) {
          j++;
        }
        if (j > i) {
          lSpec.iWidth = Integer.parseInt(aFormat.substring(i, j));
          i = j;
        }
      }
      // precision
      if (i < lLength && aFormat.charAt(i) == '.') {
        i++;
        if (i < lLength && aFormat.charAt(i) == '*') {
          lSpec.iPrecisionFromArg = true;
          i++;
        } else {
          j = i;
          while (j < lLength && Character.isDigit(aFormat.charAt(j))) {
            j++;
          }
          lSpec.iPrecision = (j > i) ? Integer.parseInt(aFormat.substring(i, j)) : 0;
          i = j;
        }
      }
      // length modifier
      while (i < lLength && "hlLqjzt".indexOf(aFormat.charAt(i)) >= 0) {
        char m = aFormat.charAt(i);
        if (m == 'h') {
          lSpec.iBits = (lSpec.iBits == 16) ? 8 : 16;
        } else if (m == 'l' || m == 'L' || m == 'q' || m == 'j') {
          lSpec.iBits = 64;
        }
        i++;
      }
      if (i >= lLength) {
        throw new IllegalArgumentException("incomplete conversion \"" + aFormat.substring(lStart) + "\" in format \"" + aFormat + "\"");
      }
      char lConversion = aFormat.charAt(i);
      if ("diuoxXeEfFgGaAcsS%".indexOf(lConversion) < 0) {
        throw new IllegalArgumentException("unknown conversion '" + lConversion + "' in format \"" + aFormat + "\"");
      }
      lSpec.iConversion = lConversion;
      i++;
      lParts.add(lSpec);
    }
    if (lLiteral.length() > 0) {
      lParts.add(lLiteral.toString());
    }
    return lParts;
  }

  // ---------------------------------------------------------------- formatting

  private static Object arg(Object[] aArgs, int aIndex) {
    if (aIndex >= aArgs.length) {
      throw new IllegalArgumentException("missing argument " + (aIndex + 1));
    }
    return aArgs[aIndex];
  }

  private static int intArg(Object[] aArgs, int aIndex) {
    Object lValue = arg(aArgs, aIndex);
    if (!(lValue instanceof Number)) {
      throw new IllegalArgumentException("'*' needs a number, not " + describe(lValue));
    }
    return ((Number) lValue).intValue();
  }

  private static String describe(Object aValue) {
    return (aValue == null) ? "null" : aValue.getClass().getName();
  }

  /**
   * With a precision, the zero flag is ignored by integer conversions.
   */
  private static boolean lPrecisionAllowsZero(TSpec aSpec, int aPrecision) {
    return !(aSpec.isInteger() && aPrecision >= 0);
  }

  private static String convert(TSpec aSpec, int aPrecision, Object aValue) {
    switch (aSpec.iConversion) {
      case 'd':
      case 'i':
      case 'u':
      case 'o':
      case 'x':
      case 'X':
        return formatInteger(aSpec, aPrecision, toBigInteger(aValue), bits(aSpec, aValue));
      case 'e':
      case 'E':
      case 'f':
      case 'F':
      case 'g':
      case 'G':
      case 'a':
      case 'A':
        if (!(aValue instanceof Number)) {
          throw new IllegalArgumentException("%" + aSpec.iConversion + " needs a number, not " + describe(aValue));
        }
        return formatFloat(aSpec, aPrecision, (Number) aValue);
      case 'c':
        return formatChar(aValue);
      case 's':
      case 'S':
      default: {
        String lText = String.valueOf(aValue);
        if (aPrecision >= 0 && aPrecision < lText.length()) {
          lText = lText.substring(0, aPrecision);
        }
        return (aSpec.iConversion == 'S') ? lText.toUpperCase() : lText;
      }
    }
  }

  private static BigInteger toBigInteger(Object aValue) {
    if (aValue instanceof BigInteger) {
      return (BigInteger) aValue;
    }
    if (aValue instanceof BigDecimal) {
      return ((BigDecimal) aValue).toBigInteger();
    }
    if (aValue instanceof Double || aValue instanceof Float) {
      double d = ((Number) aValue).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        throw new IllegalArgumentException("an integer conversion can not show " + d);
      }
      return new BigDecimal(d).toBigInteger();
    }
    if (aValue instanceof Number) {
      return BigInteger.valueOf(((Number) aValue).longValue());
    }
    if (aValue instanceof Character) {
      return BigInteger.valueOf(((Character) aValue).charValue());
    }
    throw new IllegalArgumentException("an integer conversion needs a number, not " + describe(aValue));
  }

  /**
   * The size of a negative value shown unsigned: the length modifier, else the size of the boxed type.
   */
  private static int bits(TSpec aSpec, Object aValue) {
    if (aSpec.iBits > 0) {
      return aSpec.iBits;
    }
    if (aValue instanceof Long || aValue instanceof BigInteger || aValue instanceof BigDecimal) {
      return 64;
    }
    if (aValue instanceof Short) {
      return 16;
    }
    if (aValue instanceof Byte) {
      return 8;
    }
    return 32;
  }

  private static String formatInteger(TSpec aSpec, int aPrecision, BigInteger aValue, int aBits) {
    char c = aSpec.iConversion;
    boolean lSigned = (c == 'd' || c == 'i');
    if (!lSigned && aValue.signum() < 0) {
      aValue = aValue.add(BigInteger.ONE.shiftLeft(aBits));
    }
    int lRadix = (c == 'o') ? 8 : ((c == 'x' || c == 'X') ? 16 : 10);
    String lDigits = aValue.abs().toString(lRadix);
    if (c == 'X') {
      lDigits = lDigits.toUpperCase();
    }
    if (aPrecision == 0 && aValue.signum() == 0) {
      lDigits = "";
    }
    if (aSpec.iGroup && lRadix == 10) {
      lDigits = group(lDigits);
    }
    StringBuilder lBuf = new StringBuilder();
    if (aPrecision > lDigits.length()) {
      for (int i = lDigits.length(); i < aPrecision; i++) {
        lBuf.append('0');
      }
    }
    lBuf.append(lDigits);
    if (aSpec.iAlternate) {
      if (c == 'o' && (lBuf.length() == 0 || lBuf.charAt(0) != '0')) {
        lBuf.insert(0, '0');
      } else if ((c == 'x' || c == 'X') && aValue.signum() != 0) {
        lBuf.insert(0, (c == 'x') ? "0x" : "0X");
      }
    }
    if (lSigned) {
      lBuf.insert(0, sign(aSpec, aValue.signum() < 0));
    }
    return lBuf.toString();
  }

  private static String group(String aDigits) {
    StringBuilder lBuf = new StringBuilder(aDigits.length() + aDigits.length() / 3);
    int lFirst = aDigits.length() % 3;
    for (int i = 0; i < aDigits.length(); i++) {
      if (i > 0 && (i - lFirst) % 3 == 0) {
        lBuf.append(',');
      }
      lBuf.append(aDigits.charAt(i));
    }
    return lBuf.toString();
  }

  private static String sign(TSpec aSpec, boolean aNegative) {
    if (aNegative) {
      return "-";
    }
    if (aSpec.iPlus) {
      return "+";
    }
    if (aSpec.iSpace) {
      return " ";
    }
    return "";
  }

  private static String formatFloat(TSpec aSpec, int aPrecision, Number aValue) {
    char c = aSpec.iConversion;
    boolean lUpper = Character.isUpperCase(c);
    double d = aValue.doubleValue();
    if (Double.isNaN(d)) {
      return sign(aSpec, false) + (lUpper ? "NAN" : "nan");
    }
    boolean lNegative = (d < 0) || (d == 0 && 1 / d < 0);
    if (Double.isInfinite(d)) {
      return sign(aSpec, lNegative) + (lUpper ? "INF" : "inf");
    }
    BigDecimal lAbs = (aValue instanceof BigDecimal) ? ((BigDecimal) aValue).abs() : new BigDecimal(Math.abs(d));
    String lBody;
    switch (Character.toLowerCase(c)) {
      case 'f':
        lBody = fixed(lAbs, (aPrecision < 0) ? 6 : aPrecision, aSpec.iAlternate);
        if (aSpec.iGroup) {
          int lDot = lBody.indexOf('.');
          lBody = (lDot < 0) ? group(lBody) : group(lBody.substring(0, lDot)) + lBody.substring(lDot);
        }
        break;
      case 'e':
        lBody = exponent(lAbs, (aPrecision < 0) ? 6 : aPrecision, aSpec.iAlternate);
        break;
      case 'g':
        lBody = general(lAbs, (aPrecision < 0) ? 6 : ((aPrecision == 0) ? 1 : aPrecision), aSpec.iAlternate);
        break;
      default: // 'a'
        lBody = hex(Math.abs(d), aPrecision);
        break;
    }
    if (lUpper) {
      lBody = lBody.toUpperCase();
    }
    return sign(aSpec, lNegative) + lBody;
  }

  private static String fixed(BigDecimal aAbs, int aPrecision, boolean aAlternate) {
    String lText = aAbs.setScale(aPrecision, RoundingMode.HALF_EVEN).toPlainString();
    if (aPrecision == 0 && aAlternate) {
      lText += ".";
    }
    return lText;
  }

  /**
   * The decimal exponent of the value rounded to aDigits significant digits.
   */
  private static int decimalExponent(BigDecimal aRounded) {
    return aRounded.precision() - aRounded.scale() - 1;
  }

  private static String exponent(BigDecimal aAbs, int aPrecision, boolean aAlternate) {
    String lDigits;
    int lExponent;
    if (aAbs.signum() == 0) {
      StringBuilder lZeros = new StringBuilder("0");
      for (int i = 0; i < aPrecision; i++) {
        lZeros.append('0');
      }
      lDigits = lZeros.toString();
      lExponent = 0;
    } else {
      BigDecimal lRounded = aAbs.round(new MathContext(aPrecision + 1, RoundingMode.HALF_EVEN));
      lExponent = decimalExponent(lRounded);
      lDigits = lRounded.unscaledValue().toString();
      // the unscaled value may hold fewer digits (e.g. 1E+2) or trailing zeros
      StringBuilder lBuf = new StringBuilder(lDigits);
      while (lBuf.length() < aPrecision + 1) {
        lBuf.append('0');
      }
      lBuf.setLength(aPrecision + 1);
      lDigits = lBuf.toString();
    }
    StringBuilder lOut = new StringBuilder();
    lOut.append(lDigits.charAt(0));
    if (aPrecision > 0 || aAlternate) {
      lOut.append('.');
    }
    lOut.append(lDigits, 1, lDigits.length());
    lOut.append('e');
    lOut.append(lExponent < 0 ? '-' : '+');
    int lAbsExponent = Math.abs(lExponent);
    if (lAbsExponent < 10) {
      lOut.append('0');
    }
    lOut.append(lAbsExponent);
    return lOut.toString();
  }

  private static String general(BigDecimal aAbs, int aPrecision, boolean aAlternate) {
    int lExponent = 0;
    if (aAbs.signum() != 0) {
      lExponent = decimalExponent(aAbs.round(new MathContext(aPrecision, RoundingMode.HALF_EVEN)));
    }
    String lText;
    if (lExponent < aPrecision && lExponent >= -4) {
      lText = fixed(aAbs, aPrecision - 1 - lExponent, aAlternate);
    } else {
      lText = exponent(aAbs, aPrecision - 1, aAlternate);
    }
    if (!aAlternate) {
      int lE = lText.indexOf('e');
      String lMantissa = (lE < 0) ? lText : lText.substring(0, lE);
      String lTail = (lE < 0) ? "" : lText.substring(lE);
      if (lMantissa.indexOf('.') >= 0) {
        int lEnd = lMantissa.length();
        while (lMantissa.charAt(lEnd - 1) == '0') {
          lEnd--;
        }
        if (lMantissa.charAt(lEnd - 1) == '.') {
          lEnd--;
        }
        lMantissa = lMantissa.substring(0, lEnd);
      }
      lText = lMantissa + lTail;
    }
    return lText;
  }

  private static String hex(double aAbs, int aPrecision) {
    String lFormat = (aPrecision >= 0) ? "%." + aPrecision + "a" : "%a";
    return String.format(java.util.Locale.ROOT, lFormat, Double.valueOf(aAbs));
  }

  private static String formatChar(Object aValue) {
    if (aValue instanceof Character) {
      return aValue.toString();
    }
    if (aValue instanceof Number) {
      return new String(Character.toChars(((Number) aValue).intValue()));
    }
    if (aValue instanceof String && ((String) aValue).length() == 1) {
      return (String) aValue;
    }
    throw new IllegalArgumentException("%c needs a character, not " + describe(aValue));
  }

  /**
   * Appends the text padded to the width: spaces on the left, on the right when left justified,
   * or zeros after the sign and the 0x prefix of a number.
   */
  private static void pad(StringBuilder aOut, String aText, int aWidth, boolean aLeft, boolean aZero, Object aValue) {
    int lMissing = aWidth - aText.length();
    if (lMissing <= 0) {
      aOut.append(aText);
      return;
    }
    if (aLeft) {
      aOut.append(aText);
      appendRepeated(aOut, ' ', lMissing);
      return;
    }
    if (aZero && isFinite(aValue)) {
      int lPrefix = 0;
      if (aText.length() > 0 && "+- ".indexOf(aText.charAt(0)) >= 0) {
        lPrefix = 1;
      }
      if (aText.length() > lPrefix + 1 && aText.charAt(lPrefix) == '0'
          && (aText.charAt(lPrefix + 1) == 'x' || aText.charAt(lPrefix + 1) == 'X')) {
        lPrefix += 2;
      }
      aOut.append(aText, 0, lPrefix);
      appendRepeated(aOut, '0', lMissing);
      aOut.append(aText, lPrefix, aText.length());
      return;
    }
    appendRepeated(aOut, ' ', lMissing);
    aOut.append(aText);
  }

  private static boolean isFinite(Object aValue) {
    if (aValue instanceof Double || aValue instanceof Float) {
      double d = ((Number) aValue).doubleValue();
      return !Double.isNaN(d) && !Double.isInfinite(d);
    }
    return true;
  }

  private static void appendRepeated(StringBuilder aOut, char aChar, int aCount) {
    for (int i = 0; i < aCount; i++) {
      aOut.append(aChar);
    }
  }

  /**
   * One conversion of the format.
   */
  private static class TSpec {
    int iArgIndex = 0;
    boolean iLeft;
    boolean iPlus;
    boolean iSpace;
    boolean iZero;
    boolean iAlternate;
    boolean iGroup;
    int iWidth = 0;
    boolean iWidthFromArg;
    int iPrecision = -1;
    boolean iPrecisionFromArg;
    int iBits = 0;
    char iConversion;

    boolean isInteger() {
      return "diuoxX".indexOf(iConversion) >= 0;
    }

    boolean isNumeric() {
      return "diuoxXeEfFgGaA".indexOf(iConversion) >= 0;
    }
  }

  private final String iFormat;
  private final List<Object> iParts;
}
