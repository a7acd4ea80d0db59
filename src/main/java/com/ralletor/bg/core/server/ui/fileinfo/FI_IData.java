package com.ralletor.bg.core.server.ui.fileinfo;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.awt.print.PageFormat;
import java.util.Hashtable;

import javax.swing.Icon;

/**
 *
 * Data object retrieved by loadBGData.
 *
 */

public abstract class FI_IData {

  static {
    // Static initializers run in text order, so this registers the database before the unit arrays
    // below call Loc.translate.
    Loc.addDatabase ("fileinfo");
  }

  /**
   * Constants.
   */

  public static int IOB_cDPT;

  public static int IOB_cMM;

  public static int IOB_cCM;

  public static int IOB_cInch;

  public static int IOB_cMil;

  public static int NrOfUnits;


  static {
    // These values index the parallel unit arrays below, and NrOfUnits equals their length. A new
    // unit needs an entry in every array.
    IOB_cDPT = 0; // desktop points (72 DPI)
    IOB_cMM = 1;
    IOB_cCM = 2;
    IOB_cInch = 3;
    IOB_cMil = 4;
    NrOfUnits = 5;
  }


  /**
   * Units per inch for each unit index: 72 points, 25.4 mm, 2.54 cm, 1 inch, 1000 mil.
   */
  public static double [] IOB_TUnit2Inch = {72.0, 25.4, 2.54, 1.0, 1000.0};

  /**
   * Same strings as the preferred distance units listed in FI_IDelegate, in unit-index order.
   */
  public static String [] IOB_TMUnits     = {"Pixel", "MM",   "CM",   "Inch", "Mil"};

  public static String [] IOB_TLocMUnits  = {Loc.translate ("fi.dim.pixel"), Loc.translate ("fi.dim.mm"),   Loc.translate ("fi.dim.cm"),   Loc.translate ("fi.dim.inch"), Loc.translate ("fi.dim.mil")};

  public static String [] IOB_TLocMUnitsPerPix = {"pixels", Loc.translate ("fi.res.ppmm"), Loc.translate ("fi.res.ppcm"), Loc.translate ("fi.res.ppi"), Loc.translate ("fi.res.ppmil")};


  // -- Attributes ----------------------------------------------

  private IconRetrieverListener iListener = null;


  // -- Operations ----------------------------------------------


  /**
   * Return the host name of the machine where a bgclient belongs to this
   * footprint is running. Returns null if this could not be retrieved.
   *
   * @return The host name (without slash) or null if this could not be
   *         resolved.
   */
  public String getHost () {
    return iHost;
  }


  /**
   * @return The plugin data provider.
   */
  public FI_IDataProvider getDataProvider () {
    return iDataProvider;
  }


  /**
   * Returns the number of icons that can be displayed in the fileinfo dialog.
   * In practice 1 for page formats (thumbnail), n for layout (advanced
   * preflight)
   */
  public abstract int getIconCount ();


  /**
   * Gets the primary Icon used for QuickView. If not available,
   * <code>null</code> may be returned.
   */
  public abstract Icon getIcon (int index);


  /**
   * Gets a label for a limited amount of icons.
   */
  public abstract String getIconLabel (int index);


  /**
   * @return The info-object. The structure consists of
   *         Hashtables, Lists (Vector) and basic types as String, Integer and
   *         Float (see BG_T* objects).
   */
  public abstract Object getInfo ();


  /**
   * @return A name which is used for presentation purposes, like 'Impose PDF
   *         File' or 'PDF Layout File'
   */
  public abstract String getType ();


  /**
   * Override if this data can be printed.
   */
  public boolean PrintEnabled () {
    return false;
  }


  public String GetXSL_FOStyleSheet () {
    return null; // overwrite, get from jar resources ("description.xsl")
  }


  /**
   * Generate a stream of XML which contains background info and preview data
   * like overview bitmap, ...
   *
   * @param pf
   *            [IN] The page format definition to print on
   * @param tabs
   *            [IN] The tabs from the FileInfo dialog.
   * @return The overview XML Stream
   */
  public String GetXMLStreamForPrint (PageFormat pf, FI_ITab [] tabs) {
    return null;
  }


  public abstract String getMacName ();


  /**
   * @return Whether the info object represents just some data of a remote media
   *         server.
   */
  public boolean IsProxy () {
    return false;
  }


  /**
   * @return Indication if the file is a production file.
   */
  public boolean IsProductionFile () {
    return false;
  }


  /**
   * @return The data of the production file (resources, pages, ...)
   * @throws Exception
   */
  public FI_IData getProductionFileData () throws Exception {
    return null;
  }


  /**
   * @return The URL of the production file. Used to prevent self-references.
   */
  public BG_TURL getProductionFileURL () {
    return null;
  }


  /**
   * @return Indication whether the (PDF) file currently being loaded is also
   *         able to produce meta-data in XMP format.
   */
  public boolean XMPEnabled () {
    return false;
  }


  public void StopIconRetriever () {
  }


  public interface IconRetrieverListener {
    public void IconRetrieved (int size);

    public void NoIconFound (int size);

  }


  /**
   * Only one listener is kept; adding replaces any earlier one.
   */
  public void addIconRetrieverListener (IconRetrieverListener listener) {
    iListener = listener;
  }


  /**
   * Clears the listener whichever one is passed.
   */
  public void removeIconRetrieveListener (IconRetrieverListener listener) {
    iListener = null;
  }


  /**
   * Both fire methods do nothing when no listener is registered.
   */
  public void fireIconRetrieved (int size) {
    if (iListener != null) iListener.IconRetrieved (size);
  }


  public void fireNoIconFound (int size) {
    if (iListener != null) iListener.NoIconFound (size);
  }


  public BG_TURL getFileURL () {
    return null;
  }


  /**
   * This is the host name of this (media server) client. It is set during intialization by the plugin provider.
   */
  protected String iHost;

  /**
   * This is the plugin data provider.
   */
  protected FI_IDataProvider iDataProvider;


  /**
   * Created on first use and keyed by colorModel + "/" + inkName. Fallback results are stored too,
   * so the provider is asked at most once per pair.
   */
  private Hashtable <String, String> iTranslatedInkNames = null;

  /**
   * Translate the given <strong>ink name</strong> (e.g. a color space name, a SPOT color name, ...) for the given color model.
   *
   * @param inColorModel [in] The color model to which the <code>inInkName</code> belongs (e.g. "DeviceRGB", "Opaque varnish", ...)
   * @param inInkName The (untranslated) name of the color to translate
   * @return The translated name, or <code>inInkName</code> if no translation is available
   */
  public String translateInkName (String inColorModel, String inInkName) {

    // On the first call the cache is only created, since an empty table can hold no hit.
    if (iTranslatedInkNames == null) {
      iTranslatedInkNames = new Hashtable <String, String> ();
    } else {
      String result = iTranslatedInkNames.get (inColorModel + "/" + inInkName);

      if (result != null) {
        return result;
      }
    }

    // Checked after the cache lookup, so names already cached are still returned when no provider
    // is set.
    if (iDataProvider == null) {
      throw new IllegalStateException ("Data provider not set");
    }

    String result = null;

    // Translate our standard color names
    if ("process".equalsIgnoreCase (inColorModel)) {
      if ("C".equals (inInkName)) {
        result = Loc.translate ("fi.ink.cyan");
      } else if ("K".equals (inInkName)) {
        result = Loc.translate ("fi.ink.black");
      } else if ("Y".equals (inInkName)) {
        result = Loc.translate ("fi.ink.yellow");
      } else if ("M".equals (inInkName)) {
        result = Loc.translate ("fi.ink.magenta");
      }
    }

    // Let provider try to translate the color name
    if (result == null) {
      // Any provider failure, including Errors, is printed and treated as no translation.
      try {
        result = iDataProvider.translateInkName (inColorModel, inInkName);
      } catch (Throwable theThrowable) {
        theThrowable.printStackTrace ();
      }
    }

    if (result == null) {
      result = inInkName;
    }

    // The untranslated fallback is cached as well, so a failing provider is not retried for this
    // pair.
    iTranslatedInkNames.put (inColorModel + "/" + inInkName, result);

    return result;
  }


  // ------------------------------------------------------------------------------


  public static boolean isLinkUpToDate (BG_TURL inURL,
                                        FI_IDataProvider inDataProvider,
                                        Hashtable <String, String> inCheckStamp) throws Exception {

    // Absent stamp entries reach checkStamp as null, and provider exceptions propagate to the
    // caller.
    return inDataProvider.checkStamp (inURL.ToURI (),
                                      inCheckStamp.get ("FileSize"),
                                      inCheckStamp.get ("ModificationTime"),
                                      inCheckStamp.get ("MD5Hash"));
  }


  // ------------------------------------------------------------------------------


  public static String fileType (BG_TURL inURL, FI_IDataProvider inDataProvider) {

    String theResult = null;

    try {
      // For http(s) URLs the provider is never asked and "?" is returned. Any exception yields
      // null.
      if (inURL.GetProtocol ().startsWith ("http")) { // can't be sure!
        return "?";
      }

      theResult = inDataProvider.fileType (inURL.ToURI ());
    } catch (Exception theException) {
      theException.printStackTrace ();
    }

    return theResult;
  }


  // ------------------------------------------------------------------------------


  public static boolean fileExists (BG_TURL inURL, FI_IDataProvider inDataProvider) {

    boolean theResult = false;

    try {
      // http(s) URLs and exceptions both give false.
      if (inURL.GetProtocol ().startsWith ("http")) // can't be sure
        return false;

      theResult = inDataProvider.fileExists (inURL.ToURI ());
    } catch (Exception theException) {
      theException.printStackTrace ();
    }

    return theResult;
  }


  // ------------------------------------------------------------------------------


  public static double IOB_Res2Res (double In, int From, int To) {
    // Resolution is per unit, so it scales opposite to size. For example, 300 per inch to per MM
    // gives 300 * (1.0 / 25.4) ≈ 11.81. Both unit indices must be 0..4.
    if (From == To) return In;

    return In * (IOB_TUnit2Inch [From] / IOB_TUnit2Inch [To]);
  }


  // ------------------------------------------------------------------------------


  public static double IOB_Size2Size (double In, int From, int To) {
    // For example, 2 Inch to MM gives 2 * (25.4 / 1.0) = 50.8. Both unit indices must be 0..4.
    if (From == To) return In;

    return In * (IOB_TUnit2Inch [To] / IOB_TUnit2Inch [From]);
  }


  // -- Helper functions ----------------------------------------------


  public static double getDouble (Hashtable inColInfoObj, String inParName, double inDefault) {
    Object theValueObj = inColInfoObj.get (inParName);

    // Only a Double is read. A missing key, Float or Integer yields the default.
    if (!(theValueObj instanceof Double)) {
      return inDefault;
    }

    return ((Double) theValueObj).doubleValue ();
  }


  public static int getInt (Hashtable inColInfoObj, String inParName, int inDefault) {
    Object theValueObj = inColInfoObj.get (inParName);

    // The BG_T unsigned types are checked first, then Integer, then any Number. A Double 2.9
    // becomes 2 through intValue truncation. Anything else, or a missing key, yields the default.
    if (theValueObj instanceof BG_TUInt32) {
      return ((BG_TUInt32) theValueObj).intValue ();
    } else if (theValueObj instanceof BG_TUInt16) {
      return ((BG_TUInt16) theValueObj).intValue ();
    } else if (theValueObj instanceof Integer) {
      return ((Integer) theValueObj).intValue ();
    } else if (theValueObj instanceof Number) {
      return ((Number) theValueObj).intValue ();
    }

    return inDefault;
  }



  // ----------------------------------------------------------------------

}
