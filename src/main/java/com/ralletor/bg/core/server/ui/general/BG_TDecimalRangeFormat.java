package com.ralletor.bg.core.server.ui.general;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;

/**
 * A decimal format that accepts both , and . as decimal separator, independently from the locale,
 * and clamps parsed values to an optional minimum and maximum. If you set a minimum value of 0 and
 * a maximum value of 100, then parsing 150 will give you 100 and parsing -50 will give you 0.
 */
public class BG_TDecimalRangeFormat extends DecimalFormat {

  /**
   * The minimum value, or <code>null</code> for none.
   */
  private Number mMinimum;

  /**
   * The maximum value, or <code>null</code> for none.
   */
  private Number mMaximum;

  /**
   * Symbols with the alternate decimal separator. Whenever we're parsing an input we first try the
   * standard symbols, then these. Output is always created with the standard symbols.
   */
  private DecimalFormatSymbols mAlternateFormatSymbols;

  /**
   * Constructs a <code>BG_TDecimalRangeFormat</code> using the default format for the default
   * locale.
   */
  public BG_TDecimalRangeFormat() {
    super();

    // Without grouping, the other separator cannot be read as a thousands separator.
    setGroupingUsed(false);

    // getDecimalFormatSymbols returns a copy, so changing it leaves this format's own symbols
    // untouched.
    mAlternateFormatSymbols = getDecimalFormatSymbols();

    if (mAlternateFormatSymbols.getDecimalSeparator() == '.') {
      mAlternateFormatSymbols.setDecimalSeparator(',');
    } else {
      mAlternateFormatSymbols.setDecimalSeparator('.');
    }
  }

  public void setMinimumValue(Number pMinimum) {
    mMinimum = pMinimum;
  }

  public void setMaximumValue(Number pMaximum) {
    mMaximum = pMaximum;
  }

  public Number getMinimumValue() {
    return mMinimum;
  }

  public Number getMaximumValue() {
    return mMaximum;
  }

  @Override
  public Number parse(String pText, ParsePosition pParsePosition) {
    int lStartIndex = pParsePosition.getIndex();
    Number lNumber1 = super.parse(pText, pParsePosition);
    int lStopIndex1 = pParsePosition.getIndex();
    int lErrorIndex = pParsePosition.getErrorIndex();

    // The second pass starts at the same index as the first.
    pParsePosition.setIndex(lStartIndex);

    DecimalFormatSymbols lFormatSymbols = getDecimalFormatSymbols();
    setDecimalFormatSymbols(mAlternateFormatSymbols);

    Number lNumber2 = super.parse(pText, pParsePosition);
    int lStopIndex2 = pParsePosition.getIndex();
    // Restored at once, so formatting always uses the standard symbols.
    setDecimalFormatSymbols(lFormatSymbols);

    // Keep the standard result unless the alternate one is the only one or has the longer match
    if ((lNumber1 != null) && ((lNumber2 == null) || (lStopIndex2 <= lStopIndex1))) {
      pParsePosition.setIndex(lStopIndex1);
      pParsePosition.setErrorIndex(lErrorIndex);
    } else {
      // With ',' as the standard separator, "1.5" stops at index 1 giving 1 in the first pass and
      // at index 3 giving 1.5 in the second, so the second wins.
      lNumber1 = lNumber2;
    }

    // Clamp values at maximum or minimum
    if (lNumber1 != null) {
      // Compared as doubles; the bound object itself is returned, so its type may differ from the
      // parsed one. If the minimum exceeds the maximum, the maximum wins.
      if ((mMinimum != null) && (lNumber1.doubleValue() < mMinimum.doubleValue())) {
        lNumber1 = mMinimum;
      }

      if ((mMaximum != null) && (lNumber1.doubleValue() > mMaximum.doubleValue())) {
        lNumber1 = mMaximum;
      }
    }

    return lNumber1;
  }

}
