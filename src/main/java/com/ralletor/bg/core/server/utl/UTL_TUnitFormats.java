package com.ralletor.bg.core.server.utl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Number formats for showing and reading values in a given unit, with a number of decimals that
 * fits the unit: a value in inch needs more decimals than the same value in mm, a resolution in
 * ppi none. The formats use the default locale's decimal separator and no grouping. Each call of
 * formatForUnit returns a new format, which the caller may change.
 */
public final class UTL_TUnitFormats
{
  /**
   * Resolutions per inch: whole numbers with up to 2 decimals.
   */
  public static final DecimalFormat PPIFormat = NewFormat(2);

  private UTL_TUnitFormats()
  {
  }

  /**
   * @param aUnit a unit name as known by UTL_TUnits; an unknown or null unit gets 3 decimals
   */
  public static DecimalFormat formatForUnit(String aUnit)
  {
    String lUnit=(aUnit==null) ? "" : aUnit.trim().toLowerCase();
    int lDecimals;
    if (lUnit.equals("mm") || lUnit.equals("point") || lUnit.equals("pt") || lUnit.equals("mil"))
      lDecimals=2;
    else if (lUnit.equals("cm") || lUnit.equals("pica"))
      lDecimals=3;
    else if (lUnit.equals("inch") || lUnit.equals("in") || lUnit.equals("m"))
      lDecimals=4;
    else if (lUnit.equals("ppi") || lUnit.equals("dpi") || lUnit.equals("lpi"))
      lDecimals=2;
    else if (lUnit.equals("ppmm") || lUnit.equals("dpmm") || lUnit.equals("lpmm")
             || lUnit.equals("ppcm") || lUnit.equals("dpcm") || lUnit.equals("lpcm"))
      lDecimals=3;
    else
      lDecimals=3;
    return NewFormat(lDecimals);
  }

  private static DecimalFormat NewFormat(int aMaxDecimals)
  {
    DecimalFormat lFormat=new DecimalFormat("0", DecimalFormatSymbols.getInstance());
    lFormat.setGroupingUsed(false);
    lFormat.setMinimumFractionDigits(0);
    lFormat.setMaximumFractionDigits(aMaxDecimals);
    return lFormat;
  }
}
