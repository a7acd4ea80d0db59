/*
 * Holds one ink's screen settings, parsed by ParseInkInfo from a RIP Hashtable and exported by
 * toHashtable. The "Dot" string chooses the type, family and spot shape, while "UsedAng" and
 * "UsedLPI" give the angle and lineature. For "m" and "mf" dots, the dot size is also derived from
 * the LPI. Numeric fields start at -1, meaning "unset".
 */
package com.ralletor.bg.core.expose.Frip2JDF.task;

import java.util.Hashtable;
import java.util.Observer;

/**
 * Stores the screen information of one ink, as parsed from the ink info
 * delivered by the RIP.
 */
class ScreenInfo
{
  public static final String sTypeAM = "AM";
  public static final String sTypeFM = "FM";
  public static final String sTypeHybrid = "HybridAM-FM";
  public static final String sFamConventional = "Conventional";
  public static final String sFamStochastic = "Stochastic";
  public static final String sFamGroovy = "Groovy";
  public static final String sFamSamba = "Samba";

  private String iType;
  private String iFamily;
  private double iAngle = -1;
  private double iLineature = -1;
  private String iDotShape;
  private double iDotSize = -1;

  /**
   * Example: 142 lpi gives 5680 / 142 = 40.0; because this is double division, an lpi of 0 yields
   * Infinity rather than an exception.
   */
  static double calculateDotSizeForMonet(double lpi)
  {
    // dot size for the Monet driver, inversely proportional to the lineature
    return 5680.0 / lpi;
  }

  void setScreenType(String t)
  {
    iType = t;
  }

  String getScreenType()
  {
    return iType;
  }

  void setScreenFamily(String f)
  {
    iFamily = f;
  }

  String getScreenFamily()
  {
    return iFamily;
  }

  void setScreenAngle(double a)
  {
    iAngle = a;
  }

  double getScreenAngle()
  {
    return iAngle;
  }

  void setScreenLineature(double l)
  {
    iLineature = l;
  }

  double getScreenLineature()
  {
    return iLineature;
  }

  void setScreenDotShape(String s)
  {
    iDotShape = s;
  }

  String getScreenDotShape()
  {
    return iDotShape;
  }

  void setScreenDotSize(double d)
  {
    iDotSize = d;
  }

  double getScreenDotSize()
  {
    return iDotSize;
  }

  /**
   * Returns the screen values that have been set, keyed by their JDF names.
   */
  Hashtable toHashtable()
  {
    Hashtable scrinfo = new Hashtable(5);
    if (iType != null) {
      scrinfo.put("Type", iType);
    }
    if (iFamily != null) {
      scrinfo.put("Family", iFamily);
    }
    if (iDotShape != null) {
      scrinfo.put("Spot", iDotShape);
    }
    // Values of -1 or below are treated as unset and omitted, while 0 is kept; an angle of 0 is
    // exported.
    if (iAngle > -1) {
      scrinfo.put("Angle", new Double(iAngle));
    }
    if (iLineature > -1) {
      scrinfo.put("Frequency", new Double(iLineature));
    }
    if (iDotSize > -1) {
      scrinfo.put("DotSize", new Double(iDotSize));
    }
    return scrinfo;
  }

  /**
   * parse a hashtable containing the screen info gotten from the rip
   */
  void ParseInkInfo(Hashtable inki, Observer ob)
  {
    // Without a "Dot" entry, nothing is set and all fields keep their defaults.
    String inki_dot = (String) inki.get("Dot");
    if (inki_dot != null) {
      // Matching is on the lowercased string: a "cs" prefix gives hybrid Samba, exactly "m" or
      // "mf" gives FM stochastic, and anything else gives AM conventional.
      if (inki_dot.toLowerCase().startsWith("cs")) {
        setScreenType(sTypeHybrid);
        setScreenFamily(sFamSamba);
      } else if (inki_dot.toLowerCase().equals("m") || inki_dot.toLowerCase().equals("mf")) {
        setScreenType(sTypeFM);
        setScreenFamily(sFamStochastic);
      } else { 
        setScreenType(sTypeAM); 
        setScreenFamily(sFamConventional); 
      }
      
      // Only the family is overridden and the type stays AM; for example, "gvy120" becomes AM,
      // Groovy.
      if (inki_dot.toLowerCase().startsWith("gvy")) {
        setScreenFamily(sFamGroovy);
      }
      
      // Only these FM dots with an LPI get a dot size; the others keep -1, so toHashtable leaves
      // out DotSize.
      if (inki_dot.toLowerCase().equals("m") || inki_dot.toLowerCase().equals("mf")) {
        Double lpi = (Double) inki.get("UsedLPI");
        if (lpi != null) {
          setScreenDotSize(calculateDotSizeForMonet(lpi.doubleValue()));
        }
      }
      
      Double ang = (Double) inki.get("UsedAng");
      if (ang != null) {
        setScreenAngle(ang.doubleValue());
      }
      Double lpi = (Double) inki.get("UsedLPI");
      if (lpi != null) {
        setScreenLineature(lpi.doubleValue());
      }
      // The raw Dot string, in its original case, becomes the dot shape that is exported as
      // "Spot".
      setScreenDotShape(inki_dot);
    }
  }

}
