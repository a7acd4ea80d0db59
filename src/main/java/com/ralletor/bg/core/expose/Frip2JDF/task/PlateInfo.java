/*
 * Holds the ink, color, bitmap, resolution, size and screen data of one plate, read from a Vector
 * of Hashtables delivered by the RIP. ParseInksInfo runs first: it makes a ScreenInfo from each
 * entry with a "Dot" key, and it takes the ink names and any complete RGB or CMYK set from the
 * first entry only. EnrichInksInfo then fills the gaps. It asks the CMS proxy for color sets that
 * are still null and, for "designer" inks, applies the InkSimulation values. Progress messages and
 * caught exceptions go to the Observer through update(null, ...) instead of reaching the caller.
 */
package com.ralletor.bg.core.expose.Frip2JDF.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

final class PlateInfo
{
  private String iInkGroupName;

  private String iInkName;

  private double[] iRGBValues;

  private double[] iCMYKValues;

  private BG_TURL iBitMapFile;

  private String iIdOnPlate;

  /**
   * Resolution, height and width start at -1, meaning "not set"; getDimension treats any
   * non-positive width or height as unset.
   */
  private double iResolution = -1;

  private double iHeight = -1;

  private double iWidth = -1;

  /**
   * Created lazily by addScreenInfo, so it stays null when no entry had a "Dot" key; callers of
   * getScreenInfo must handle null.
   */
  private ArrayList iSreenInfo;

  String getInkGroupName()
  {
    return iInkGroupName;
  }

  String getInkName()
  {
    return iInkName;
  }

  double[] getRGBValues()
  {
    return iRGBValues;
  }

  double[] getCMYKValues()
  {
    return iCMYKValues;
  }

  private void setInkGroupName(String igname)
  {
    iInkGroupName = igname;
  }

  private void setInkName(String inkname)
  {
    iInkName = inkname;
  }

  /**
   * Once allocated, the array is reused, so a later call (from CMS or ink simulation) overwrites
   * the values in place, and any array already returned by getRGBValues sees the change.
   */
  private void setRGBValues(double r, double g, double b)
  {
    if (iRGBValues == null) {
      iRGBValues = new double[3];
    }
    iRGBValues[0] = r;
    iRGBValues[1] = g;
    iRGBValues[2] = b;
  }

  private void setCMYKValues(double c, double m, double y, double k)
  {
    if (iCMYKValues == null) {
      iCMYKValues = new double[4];
    }
    iCMYKValues[0] = c;
    iCMYKValues[1] = m;
    iCMYKValues[2] = y;
    iCMYKValues[3] = k;
  }

  void setBitMap(BG_TURL bmfile)
  {
    iBitMapFile = bmfile;
  }

  BG_TURL getBitMap()
  {
    return iBitMapFile;
  }

  void setIdOnPlate(String ioplate)
  {
    iIdOnPlate = ioplate;
  }

  String getIdOnPlate()
  {
    return iIdOnPlate;
  }

  void setResolution(double res)
  {
    iResolution = res;
  }

  double getResolution()
  {
    return iResolution;
  }

  void setDimension(double w, double h)
  {
    iWidth = w;
    iHeight = h;
  }

  /**
   * Returns {width, height} only when both are positive; for example, setDimension(210, 0) or the
   * defaults of -1 give null.
   */
  double[] getDimension()
  {
    double[] dim = null;
    if (iWidth > 0 && iHeight > 0) {
      dim = new double[2];
      dim[0] = iWidth;
      dim[1] = iHeight;
    }
    return dim;
  }

  ArrayList getScreenInfo()
  {
    return iSreenInfo;
  }

  /**
   * This one is used when pure conversion of RIP-info to JDF info is needed 
   * plus retrieving InkGroup and InkName.
   * No additional CMS-phoning
   */
  void ParseInksInfo(Vector rinks, Observer ob)
  {
    // A null vector leaves the plate untouched, screen info included.
    if (rinks != null) {
      //screens should be parsed independent of inks:
      //printersmarks have screen info but no ink info
      ParseScreenInfo(rinks, ob);

      // Only the first entry supplies the ink identity and colors; later entries contribute
      // screens only.
      if (rinks.size() > 0) {
        Hashtable inki = (Hashtable) rinks.elementAt(0);
        setInkGroupName((String) inki.get("Group"));
        setInkName((String) inki.get("Name"));
        Double r = (Double) inki.get("R");
        Double g = (Double) inki.get("G");
        Double b = (Double) inki.get("B");
        // All three components must be present; a partial set leaves RGB null so that
        // FillWithCMSInfo can request it later.
        if (r != null && g != null && b != null) {
          setRGBValues(r.doubleValue(), g.doubleValue(), b.doubleValue());
        }
        Double c = (Double) inki.get("C");
        Double m = (Double) inki.get("M");
        Double y = (Double) inki.get("Y");
        Double k = (Double) inki.get("K");
        if (c != null && m != null && y != null && k != null) {
          setCMYKValues(c.doubleValue(), m.doubleValue(), y.doubleValue(),
              k.doubleValue());
        }
      }
    }
  }

  /**
   * parse screen info from each entry of the vector that has a Dot entry
   * no CMS phoning
   */
  private void ParseScreenInfo(Vector inkscreeninfos, Observer ob)
  {
    for (int si = 0; si < inkscreeninfos.size(); si++) {
      Hashtable inki = (Hashtable) inkscreeninfos.elementAt(si);
      if (inki.get("Dot") != null) {
        ScreenInfo scrinki = new ScreenInfo();
        scrinki.ParseInkInfo(inki, ob);
        addScreenInfo(scrinki);
      }
    }
  }

  private void addScreenInfo(ScreenInfo scrinki)
  {
    if (iSreenInfo == null) {
      iSreenInfo = new ArrayList(4);
    }
    iSreenInfo.add(scrinki);
  }

  /**
   * this one enriches missing info with values read from CMS
   */
  void EnrichInksInfo(Vector rinks, Observer ob, CMS_TProxy cmsproxy)
  {
    // A null vector skips all enrichment, even when the names were already set by ParseInksInfo.
    if (rinks != null) {
      // Each step has its own try, so a CMS failure still lets the ink simulation run; the
      // exception itself is passed to the observer as the update argument.
      try {
        FillWithCMSInfo(ob, cmsproxy);
      } catch (Exception e) {
        ob.update(null, e);
      }
      if (rinks.size() > 0) {
        Hashtable inki = (Hashtable) rinks.elementAt(0);
        try {
          FillWithSimu(inki, ob, cmsproxy);
        } catch (Exception e) {
          ob.update(null, e);
        }
      }
    }
  }

  /**
   * this one enriches missing info with values read from CMS
   */
  private void FillWithCMSInfo(Observer ob, CMS_TProxy cmsproxy) throws Exception
  {
    if (cmsproxy == null) {
      return;
    }
    // The lookup needs both names, and it only requests color sets that are still null, so values
    // parsed from the RIP are kept.
    if (getInkName() != null && getInkGroupName() != null) {
      Vector inkinfo = null;
      if (iRGBValues == null) {
        ob.update(null, "Consulting CMS for rgb for:" + getInkName() + " "
            + getInkGroupName());
        inkinfo = cmsproxy.GetPreviewForInk(getInkName(), getInkGroupName(),
            "calibrator");
        // A reply with fewer than three values counts as a failure and leaves RGB null.
        if (inkinfo != null && inkinfo.size() >= 3) {
          setRGBValues(((Double) inkinfo.elementAt(0)).doubleValue(),
              ((Double) inkinfo.elementAt(1)).doubleValue(),
              ((Double) inkinfo.elementAt(2)).doubleValue());
        } else {
          ob.update(null, "cms-server returned(1) null for " + getInkName()
              + " " + getInkGroupName() + " " + "calibrator");
        }
      }
      if (iCMYKValues == null) {
        ob.update(null, "Consulting CMS for cmyk for:" + getInkName() + " "
            + getInkGroupName());
        // CMYK is requested under "crom_offs", while RGB uses "calibrator".
        inkinfo = cmsproxy.GetPreviewForInk(getInkName(), getInkGroupName(),
            "crom_offs");
        if (inkinfo != null && inkinfo.size() >= 4) {
          setCMYKValues(((Double) inkinfo.elementAt(0)).doubleValue(),
              ((Double) inkinfo.elementAt(1)).doubleValue(),
              ((Double) inkinfo.elementAt(2)).doubleValue(),
              ((Double) inkinfo.elementAt(3)).doubleValue());
        } else {
          ob.update(null, "cms-server returned(2) null for " + getInkName()
              + " " + getInkGroupName() + " " + "crom_offs");
        }
      }
    } else {
      if (getInkName() == null) {
        ob.update(null, "Incomplete ink info:no ink name");
      }
      if (getInkGroupName() == null) {
        ob.update(null, "Incomplete ink info:no ink group name");
      }
    }
  }

  private void FillWithSimu(Hashtable inki, Observer ob, CMS_TProxy cmsproxy)
      throws Exception
  {
    // Case-insensitive match; a null group name fails equalsIgnoreCase and falls through to the
    // skip message.
    if ("designer".equalsIgnoreCase(getInkGroupName())) {
      Vector simu = (Vector) inki.get("InkSimulation");
      if (simu != null) {
        // Element 0 holds the name, so a size of 5 means CMYK in elements 1 to 4. A size of 4, or
        // more than 5, is read as RGB in elements 1 to 3.
        if (simu.size() == 5) { //4cmyk+name
          //c,m,y,k
          Double c = (Double) simu.elementAt(1);
          Double m = (Double) simu.elementAt(2);
          Double y = (Double) simu.elementAt(3);
          Double k = (Double) simu.elementAt(4);
          // Simulation values overwrite whatever the RIP or CMS supplied. Because FillWithCMSInfo
          // runs first, its lookup results are replaced here for designer inks.
          setCMYKValues(c.doubleValue(), m.doubleValue(), y.doubleValue(),
              k.doubleValue());
          if (cmsproxy != null) {
            // The converted RGB replaces the existing RGB, so both color spaces describe the
            // simulated color; without a proxy, RGB keeps its earlier value.
            Vector rgbvals = cmsproxy.ConvertCMYK2RGB(c.doubleValue(),
                m.doubleValue(), y.doubleValue(), k.doubleValue());
            if (rgbvals != null && rgbvals.size() >= 3) {
              Double r = (Double) rgbvals.elementAt(0);
              Double g = (Double) rgbvals.elementAt(1);
              Double b = (Double) rgbvals.elementAt(2);
              setRGBValues(r.doubleValue(), g.doubleValue(), b.doubleValue());
            } else {
              ob.update(null, "Problem ConvertCMYK2RGB for " + getInkName()
                  + " " + getInkGroupName());
            }
          }
        } else if (simu.size() >= 4) { //3rgb+name
          //r,g,b
          Double r = (Double) simu.elementAt(1);
          Double g = (Double) simu.elementAt(2);
          Double b = (Double) simu.elementAt(3);
          setRGBValues(r.doubleValue(), g.doubleValue(), b.doubleValue());
          if (cmsproxy != null) {
            // This mirrors the CMYK branch: the converted CMYK overwrites any earlier CMYK, and a
            // reply with fewer than four values leaves it unchanged.
            Vector cmykvals = cmsproxy.ConvertRGB2CMYK(r.doubleValue(), g
                .doubleValue(), b.doubleValue());
            if (cmykvals != null && cmykvals.size() >= 4) {
              Double ch = (Double) cmykvals.elementAt(0);
              Double m = (Double) cmykvals.elementAt(1);
              Double yh = (Double) cmykvals.elementAt(2);
              Double k = (Double) cmykvals.elementAt(3);
              setCMYKValues(ch.doubleValue(), m.doubleValue(), yh.doubleValue(),
                  k.doubleValue());
            } else {
              ob.update(null, "Problem ConvertRGB2CMYK for " + getInkName()
                  + " " + getInkGroupName());
            }
          }
        } else {
          // Reached for simulation vectors with fewer than four elements; no color is changed.
          ob.update(null, "Unexpected inksimulation info for " + getInkName()
              + " " + getInkGroupName());
        }
      } else {
        ob.update(null, "No InkSimulation info found for " + getInkName() + " "
            + getInkGroupName());
      }
    } else {
      ob.update(null, "Skipping ink simulation for non-Designer ink:"
          + getInkName() + " " + getInkGroupName());
    }
  }
  
}
