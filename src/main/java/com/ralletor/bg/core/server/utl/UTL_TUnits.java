package com.ralletor.bg.core.server.utl;

import java.util.HashMap;

/**
 * Converts values between the unit names used in tickets and in the user's preferences:
 * <ul>
 * <li>distances: "mm", "cm", "m", "inch" (also "in"), "mil", "point" (also "pt"), "pica";
 * <li>resolutions (per distance): "ppmm", "ppcm", "ppi", "dpmm", "dpcm", "dpi";
 * <li>rulings: "lpmm", "lpcm", "lpi".
 * </ul>
 * Unit names are not case sensitive. A value can only be converted within one group; a value
 * whose units are unknown or of different groups is returned unchanged.
 */
public final class UTL_TUnits
{
  private static final int sDistance = 0;
  private static final int sResolution = 1;
  private static final int sRuling = 2;

  /**
   * Per unit: its group and its size in the group's base unit (mm for distances, "per mm" for
   * resolutions and rulings).
   */
  private static final HashMap<String, double[]> sUnits = new HashMap<String, double[]>();

  static
  {
    Add(sDistance, 1.0, "mm");
    Add(sDistance, 10.0, "cm");
    Add(sDistance, 1000.0, "m");
    Add(sDistance, 25.4, "inch", "in");
    Add(sDistance, 0.0254, "mil");
    Add(sDistance, 25.4/72.0, "point", "pt");
    Add(sDistance, 25.4/6.0, "pica");

    Add(sResolution, 1.0, "ppmm", "dpmm");
    Add(sResolution, 0.1, "ppcm", "dpcm");
    Add(sResolution, 1.0/25.4, "ppi", "dpi");

    Add(sRuling, 1.0, "lpmm");
    Add(sRuling, 0.1, "lpcm");
    Add(sRuling, 1.0/25.4, "lpi");
  }

  private UTL_TUnits()
  {
  }

  private static void Add(int aGroup, double aFactor, String... aNames)
  {
    for (String lName : aNames)
      sUnits.put(lName, new double[] { aGroup, aFactor });
  }

  private static double[] Lookup(String aUnit)
  {
    return (aUnit==null) ? null : sUnits.get(aUnit.trim().toLowerCase());
  }

  /**
   * @return true when aUnit is one of the unit names above
   */
  public static boolean isKnownUnit(String aUnit)
  {
    return Lookup(aUnit)!=null;
  }

  /**
   * Converts aValue from aFromUnit to aToUnit, e.g. 25.4 "mm" gives 1 "inch" and 300 "ppi" gives
   * 11.81 "ppmm".
   */
  public static double convertValue(double aValue, String aFromUnit, String aToUnit)
  {
    double[] lFrom=Lookup(aFromUnit);
    double[] lTo=Lookup(aToUnit);
    if (lFrom==null || lTo==null || lFrom[0]!=lTo[0])
      return aValue;
    if (lFrom[1]==lTo[1])
      return aValue;
    return aValue*lFrom[1]/lTo[1];
  }

  /**
   * Converts a distance (or any value, see convertValue) from aFromUnit to aToUnit.
   */
  public static double convertUnitValue(double aValue, String aFromUnit, String aToUnit)
  {
    return convertValue(aValue, aFromUnit, aToUnit);
  }

  /**
   * Converts a resolution or ruling, e.g. pixels per inch to pixels per millimeter.
   */
  public static double convertPixelValue(double aValue, String aFromUnit, String aToUnit)
  {
    return convertValue(aValue, aFromUnit, aToUnit);
  }
}
