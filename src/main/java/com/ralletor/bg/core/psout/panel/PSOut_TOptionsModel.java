package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TOptionsModel;
import com.ralletor.bg.core.psout.ppd.Ppd_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The PSOut_TOptionsModel class is the model in Model View Controller pattern.
 * The model keeps the task options in hashtables.
 * Accessors for individual options are provided.
 * <p> 
 * <br>
 * <br>Constructors:
 * <br>
 * The default constructor of this class is:
 *  <br>{@link PSOut_TOptionsModel#PSOut_TOptionsModel}
 * <br>
 * A constructor using the base-formatname of the option template as argument, is for example:
 *  <br>{@link PSOut_TOptionsModel#PSOut_TOptionsModel(String)}
 * <br>
 * <br>
 * For more information see the specific method or constructor.
 * <br>
 */


public class PSOut_TOptionsModel extends APDL_TOptionsModel 
implements TGC_IMarksOptionsModel
{
  /**
   * Stays null when the ppd server connection fails in initPSOutModel. Every later proxy call then
   * throws and is caught, giving null results.
   */
  private Ppd_TProxy iPpd_TProxy;
  /**
   * Loaded lazily by getPPDOption or replaced by setPrinter. Once loaded, it is not reloaded when
   * ppdname changes.
   */
  private Hashtable iPpdOptions = null;
  private Hashtable iPpdUIOptions = null;
  private Hashtable iPpdJCLUIOptions = null;

  private Hashtable iDeviceOptions = null;
  private Hashtable iJCLDeviceOptions = null;
  /**
   * Names registered as device-specific, which getOptionClass uses to route them to the device
   * tables.
   */
  private Hashtable iDeviceOptionsList;
  private Hashtable iJCLDeviceOptionsList;
  private Hashtable iLanguageVersion;
  private Hashtable iLanguageEncoding;

  /** Set when the ticket contains a Boolean option "HideTechs".
   */
  protected boolean iIsHideTechsOptionFromTicket = false;

  /**
   *  Default constructor.
   */
  public PSOut_TOptionsModel()
  {
    this("PS");
  }

  /**
   *  Constructor using the base-formatname of the option template as argument.
   */
  public PSOut_TOptionsModel(String aBaseformat)
  {
    super(aBaseformat);
    initPSOutModel();
  }

  public boolean getAllowPublicParameters()
  {
    return true;
  }

  private void initPSOutModel()
  {
    try
    {
      iPpd_TProxy = new Ppd_TProxy(iServer);
    }
    catch (Exception e)
    {
      // Tell everybody the bad news
      System.out.println("PSOut: An error occurred while connecting to the ppd-server");
      e.printStackTrace();
    }

    // Keep a record of device-specific options so than when
    // the current device changes those values can be reset
    iDeviceOptionsList = new Hashtable();
    iJCLDeviceOptionsList = new Hashtable();

    iLanguageVersion = new Hashtable();
    iLanguageEncoding = new Hashtable();

    // Maps language names to ppd encoding names, which iLanguageEncoding then maps to charsets.
    iLanguageVersion.put("Chinese", "None");
	iLanguageVersion.put("Turkish", "");
    iLanguageVersion.put("Russian", "None");

    iLanguageVersion.put("English", "IsoLatin1");
    iLanguageVersion.put("Danish", "IsoLatin1");
    iLanguageVersion.put("Dutch", "IsoLatin1");
    iLanguageVersion.put("Finnish", "IsoLatin1");
    iLanguageVersion.put("French", "IsoLatin1");
    iLanguageVersion.put("German", "IsoLatin1");
    iLanguageVersion.put("Italian", "IsoLatin1");
    iLanguageVersion.put("Norwegian", "IsoLatin1");
    iLanguageVersion.put("Portuguese", "IsoLatin1");
    iLanguageVersion.put("Spanish", "IsoLatin1");
    iLanguageVersion.put("Swedish", "IsoLatin1");
    iLanguageVersion.put("Japanese", "JIS83-RKSJ");

    // maps ppd language encodings to Java charset names
    iLanguageEncoding.put("None", "ISO8859_1");
    // An empty encoding name gets the same charset as "None", so an empty value still decodes.
    iLanguageEncoding.put("", "ISO8859_1");
    iLanguageEncoding.put("IsoLatin1", "ISO8859_1");
    iLanguageEncoding.put("IsoLatin2", "ISO8859_2");
    iLanguageEncoding.put("IsoLatin3", "ISO8859_3");
    iLanguageEncoding.put("IsoLatin4", "ISO8859_4");
    iLanguageEncoding.put("IsoLatin5", "ISO8859_5");
    iLanguageEncoding.put("IsoLatin6", "ISO8859_6");
    iLanguageEncoding.put("IsoLatin7", "ISO8859_7");
    iLanguageEncoding.put("IsoLatin8", "ISO8859_8");
    iLanguageEncoding.put("IsoLatin9", "ISO8859_9");
    iLanguageEncoding.put("IsoLatin10", "ISO8859_15_FDIS");
    iLanguageEncoding.put("WindowsANSI", "Cp1252");
    iLanguageEncoding.put("JIS83-RKSJ", "SJIS");
    iLanguageEncoding.put("MacStandard", "MacRoman");
  }

  /**
   * Declaration of the option names for which the model will ensure that their owners (observers)
   * are notified on their value changes.
   */
  public void setFireEvents()
  {
    super.setFireEvents();
    // Make sure the controller knows when printer changes
    setFireEvent("printer", true);
    setFireEvent("paper", true);
    // PSOut_TMVController acts only on "printer" and "outputtype".
    setFireEvent("outputtype", true);
    setFireEvent("emulsionup", true);

    setFireEvent("image", true);
    setFireEvent("mediawidth", true);
    setFireEvent("accountformediawidth", true);
    setFireEvent("imagelpi", true);
    setFireEvent("data", true);
    setFireEvent("bitmaplpi", true);
    setFireEvent("compression", true);
    setFireEvent("devicecolorprofile", true);
    setFireEvent("Tiling", true);
    setFireEvent("ScaleStrategy", true);
  }

  /**
   * Performs the final actions needed as a result of a change in model data.
   */
  public void update()
  {
    try
    {
      super.update();

      // ensure that the device-specific options always exist
      if (getPsOutOptions() != null)
      {
        // Creates and stores the device tables on the first update. Before that both fields are
        // null, and getOptionClass and resetDeviceSpecificOptions have no table to use.
        iDeviceOptions = (Hashtable)getPsOutOptions().get("deviceoptions");
        if (iDeviceOptions == null)
        {
          iDeviceOptions = new Hashtable();
          getPsOutOptions().put("deviceoptions", iDeviceOptions);
        }
        iJCLDeviceOptions = (Hashtable)getPsOutOptions().get("jcldeviceoptions");
        if (iJCLDeviceOptions == null)
        {
          iJCLDeviceOptions = new Hashtable();
          getPsOutOptions().put("jcldeviceoptions", iJCLDeviceOptions);
        }
      }

      // disable option change events notifications as "update" is in
      // essence a rebuild of the model
      setFireEventsEnabled(false);

      registerPSOptions();
      registerResolverOptions();
      registerGROOptions();
      registerWorkaroundOptions();

      // register or keep real value (from ticket)
      Object currentHideTechsValue = iOptions.get("HideTechs");
      // Checked before registerOption so that a Boolean already present in the ticket is
      // recognised. The flag is never reset to false here.
      if ((currentHideTechsValue != null) && (currentHideTechsValue instanceof Boolean))
  	  {
  	    iIsHideTechsOptionFromTicket = true;
	  }
      registerOption(iOptionsList, "HideTechs", true);

      setFireEventsEnabled(true);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  } // update

  /**
   * Performs the final actions needed when the job is sent the engine.
   */
  public void launch()
  {
    super.launch();
    setResolverOptimiseForExternalFiles();
  }

  /**
   * Determine the option class of an option.
   * <br>
   * @param aName the name the option to get.
   * @return Hashtable the optionClass the option belongs to.
   */
  public Hashtable getOptionClass(String aName)
  {
    // Names unknown to every table default to the device options. The result is null only when the
    // parent returns null and update() has not yet created the device table.
    Hashtable returnValue = super.getOptionClass(aName);

    if (returnValue != null)
    {
      return returnValue;
    }
    else if (iJCLDeviceOptionsList.containsKey(aName))
    {
      return iJCLDeviceOptions;
    }
    else if (iDeviceOptionsList.containsKey(aName))
    {
      return iDeviceOptions;
    }
    else
    {
      return iDeviceOptions;
    }
  }

  /**
   * Set the value of an option into intended optionsclass.
   * <br>
   * @param aOptions optionsClass the option belongs to.
   * @param aName the name of the option to set.
   * @param aValue the value the option needs to be set to.
   * @param aFireEvent shows whether an event should be fired or not.
   * @return Object
   */
  public Object setOption(Hashtable aOptions, String aName, Object aValue, boolean aFireEvent)
  {
    Object returnValue = null;
    if (aOptions == null || aName == null)
    {
      return returnValue;
    }

    // A null value skips both the deviceoptions mirror and the tiling recompute.
    if (aValue != null)
    {
      // Jcl name and corresponding device name are both changed in setOption.
      // If options belonging to jcldeviceoptions are set, also the options
      // with the corresponding names in deviceoptions have to be set.
      if (aOptions == iJCLDeviceOptions)
      {
        // Only the JCL table's previous value is returned; the mirror write into deviceoptions
        // uses the same name and fire flag.
        returnValue = super.setOption(aOptions, aName, aValue, aFireEvent);
        if (iDeviceOptions != null)
        {
          super.setOption(iDeviceOptions, aName, aValue, aFireEvent);
        }
      }
      else
      {
        returnValue = super.setOption(aOptions, aName, aValue, aFireEvent);
      }

      // if the tiling option changes than the OutputResolver option -tiling should change it's value
      if (aName.equals("Tiling") || aName.equals("Overlap"))
      {
        setTiling();
      }
    }
    else
    {
      returnValue = super.setOption(aOptions, aName, aValue, aFireEvent);
    }
    return returnValue;
  }

  /**
   * Resets the current values for device-specific settings
   */
  void resetDeviceSpecificOptions()
  {
    // Clears the table in place so every holder of this reference sees it empty. Needs update() to
    // have run first, or iDeviceOptions is null.
    iDeviceOptions.clear();
    getPsOutOptions().put("deviceoptions", iDeviceOptions);
  }

  /**
   * <p><code>registerPSOptions()</code> registers the data options for the model.
   * <br>
   * <br>
   * <li>Registers the <code>subsamplebitmaps</code> and <code>subsamplecontones</code> options.
   * <br>
   * <li>The method also registers options for the paper settings, e.g. the <code>accountformediawidth
   * </code> option.
   * <br>
   * <li><code>paperwidth</code> and <code>paperheight</code> are registered as paper size,
   * <code>imagablewidth</code> and <code>imagableheight</code> as imageable area size.
   *
   */
  public void registerPSOptions()
  {
    super.registerPSOptions();
    registerOption(iPSOptionsList, "subsamplebitmaps", false);
    registerOption(iPSOptionsList, "subsamplecontones", false);
    registerOption(iPSOptionsList, "rollfeddevicesenabled", true);
    registerOption(iPSOptionsList, "accountformediawidth", true);
    registerOption(iPSOptionsList, "mediawidth", new BG_TUInt32(0L));
    registerOption(iPSOptionsList, "extragap", new BG_TUInt32(0L));
    registerOption(iPSOptionsList, "cachexfileoptimise", new BG_TUInt32(0L));
    registerOption(iPSOptionsList, "directoryxfileoptimise", BG_TAnyNull.sInstance);
    // register paper and imageable area size as options
    registerOption(iPSOptionsList, "paperwidth", 210d);
    registerOption(iPSOptionsList, "paperheight", 297d);
    // The imageable area defaults equal the paper size, so no margin is assumed by default.
    registerOption(iPSOptionsList, "imagablewidth", 210d);
    registerOption(iPSOptionsList, "imagableheight", 297d);
    registerOption(iPSOptionsList, "hidetraplayer", false);
  }

  /**
   * <p><code>registerDeviceSpecificOption(String aName, Object aValue)</code> registers an
   * option as device-specific.
   */

  void registerDeviceSpecificOption(String aName, Object aValue)
  {
    registerOption(iDeviceOptionsList, aName, aValue);
  }

  void registerJCLDeviceSpecificOption(String aName, Object aValue)
  {
    registerOption(iJCLDeviceOptionsList, aName, aValue);
  }

  /**
   * <p><code>registerWorkaroundOptions()</code> registers the workaround options
   * Return value: void
   */
  protected void registerWorkaroundOptions()
  {
    // Each workaround option is a Vector of a type tag followed by a default value.
    Vector lFalseVector = new Vector(2);
    lFalseVector.addElement("toggle");
    lFalseVector.addElement(Boolean.valueOf(false));

    // Each option gets its own clone, so changing one option's vector leaves the others alone; the
    // shared elements are immutable.
    registerOption(iWorkaroundOptionsList, "nohair", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "notabular", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "mapspot2cmyk", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "noprocess", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "ignorevarnishes", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "contourizetext", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "overruleppd", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "disablepathclipping", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "allowtechnical", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "limitfilenamesize", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "splitpages", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "usecvc", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "multi", lFalseVector.clone());
    registerOption(iWorkaroundOptionsList, "forceblackoverprint", lFalseVector.clone());

    Vector lTrueVector = new Vector(2);
    lTrueVector.addElement("toggle");
    lTrueVector.addElement(Boolean.valueOf(true));

    registerOption(iWorkaroundOptionsList, "resolveblackoverprint", lTrueVector.clone());
    registerOption(iWorkaroundOptionsList, "smartxfileoptimise", lTrueVector.clone());
    // The default follows getOption_xfileoptimise() at the time of registration.
    registerOption(iWorkaroundOptionsList, "xfileoptimise",
                   getOption_xfileoptimise() ? lTrueVector.clone() : lFalseVector.clone());

    Vector lDefaultDeviationVector = new Vector(2);
    lDefaultDeviationVector.addElement("numeric");
    lDefaultDeviationVector.addElement(0.02);
    registerOption(iWorkaroundOptionsList, "resocurvedeviation", lDefaultDeviationVector.clone());

    Vector lPantoneSuffixVector = new Vector(2);
    lPantoneSuffixVector.addElement("string");
    lPantoneSuffixVector.addElement("");
    registerOption(iWorkaroundOptionsList, "pantonesuffix", lPantoneSuffixVector.clone());
  } // registerWorkaroundOptions

  /**
   * Retrieves the list of device types this plug-in supports
   */
  Hashtable getDeviceTypes()
  {
    Hashtable lResult = null;

    try
    {
      // Returns null when the proxy is missing or the call fails.
      lResult = iPpd_TProxy.ppds();
    }
    catch (Exception e)
    {
      System.out.println("PSOut: An error occurred while retrieving ppd's from the ppd-server");
      e.printStackTrace();
    }

    return lResult;
  }

  Hashtable getDeviceTypeUrls()
  {
    Hashtable lResult = null;

    try
    {
      lResult = iPpd_TProxy.ppdurls();
    }
    catch (Exception e)
    {
      System.out.println("PSOut: An error occurred while retrieving ppd's from the ppd-server");
      e.printStackTrace();
    }

    return lResult;
  }

  /**
   * getPPDUIOptions
   * @return Hashtable containing the ppd's UI options
   */
  Hashtable getPPDUIOptions()
  {
    if (iPpdUIOptions == null)
    {
      return null;
    }
    return (Hashtable) iPpdUIOptions.get("UIOptions");
  }

  /**
   * getPPDJCLUIOptions
   * @return Hashtable containing the ppd's JCLUI options
   */
  Hashtable getPPDJCLUIOptions()
  {
    if (iPpdJCLUIOptions == null)
    {
      return null;
    }
    return (Hashtable) iPpdJCLUIOptions.get("JCLUIOptions");
  }

  /**
   *  Returns the requested ppd option, retrieving the ppd options of the current printer
   *  when they are not loaded yet.
   */
  public Object getPPDOption(String aName)
  {
    try
    {
      // The first access loads the ppd named by the current ppdname and ppdtype options. A null
      // name or a failed load leaves iPpdOptions null; the NullPointerException is caught and null
      // is returned.
      if (iPpdOptions != null)
      {
        return iPpdOptions.get(aName);
      }
      else
      {
        getPPDOptions( (String) getOption("ppdname"), (String) getOption("ppdtype"));
        return iPpdOptions.get(aName);
      }
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * PSOut_TOptionsModel implements TGC_IMarksOptionsModel interface.
   */
  public Object setMarksOption(String aName, Object aValue)
  {
    return setOption(aName, aValue);
  }

  /**
   * PSOut_TOptionsModel implements TGC_IMarksOptionsModel interface.
   */
  public Object getMarksOption(String aName)
  {
    return getOption(aName);
  }

  /**
   * <code>setTiling</code> sets the value of the <code>Overlap</code> option into the
   * <code>tiling</code> option of the server according to the value of <code>Tiling</code>.
   * Only when tiling is active the <code>Overlap</code> value will be set into the model,
   * otherwise a nil value is set.
   *
   * @return the result of setting the <code>tiling</code> option
   */
  private Object setTiling()
  {
    Object lTiling = BG_TAnyNull.sInstance;
    // Overlap is passed on only when Tiling is non-nil and true; otherwise "tiling" is set to nil.
    if ( ! isOptionNil("Tiling") && ( (Boolean) getOption("Tiling")))
    {
      // tiling is active => transfer the overlap value
      lTiling = getOption("Overlap");
    }
    return super.setOption("tiling", lTiling);
  }

  /**
   * Sets the cache size used for optimising external files.
   */
  private void setResolverOptimiseForExternalFiles()
  {
    Object anOptimValue;
    // Applied at launch, replacing the default of 0 registered for cachexfileoptimise.
    anOptimValue = new BG_TUInt32(10000L);
    setOption("cachexfileoptimise", anOptimValue);
  }

  /**
   * Retrieves the ppd options for the given printer name and ppd type and sets the
   * <code>ppdname</code>, <code>ppdtype</code> and <code>printer</code> options.
   * @param aName the name of a printer
   * @param aType the ppd type of a printer
   * Return value: void
   */
  void setPrinter(String aName, String aType)
  {
    // Ppd data is loaded before "printer" is set because that change fires an event whose handler
    // reads path limits from iPpdOptions. If loading failed and iPpdOptions is null, the get below
    // throws.
    getPPDOptions(aName, aType);
    setOption("ppdname", aName);
    setOption("ppdtype", aType);
    setOption("printer", iPpdOptions.get("ppd"));
  }

  public void setPrinter(String aPPDName)
  {
    getPPDOptions(aPPDName);
    setOption("ppdname", iPpdOptions.get("NickName"));
    // This form always uses ppd type "winnt" and takes the display name from the ppd's NickName.
    setOption("ppdtype", "winnt");
    setOption("printer", aPPDName);
  }

  private void getPPDOptions(String aPPDName)
  {
    try
    {
      iPpdUIOptions = iPpd_TProxy.ppdUIInfo(aPPDName);
      iPpdOptions = iPpd_TProxy.ppdInfo(aPPDName);

      // JCL UI options are fetched only when the ppd defines JCLBegin; otherwise the previously
      // loaded JCL data stays.
      if (iPpdOptions.get("JCLBegin") != null)
      {
        iPpdJCLUIOptions = iPpd_TProxy.ppdJCLUIInfo(aPPDName);
      }
    }
    catch (Exception e)
    {
      System.out.println("PSOut: An error occurred while retrieving ppd");
      e.printStackTrace();
    }
  }

  /**
   * Retrieves the ppd options for name and type, nothing is retrieved when name is null
   */
  private void getPPDOptions(String aPPDName, String aPPDType)
  {
    try
    {
      // A null name leaves all previously loaded ppd data in place.
      if (aPPDName != null)
      {
        iPpdUIOptions = iPpd_TProxy.ppdUIInfo(aPPDName, aPPDType);
      }
      if (aPPDName != null)
      {
        iPpdOptions = iPpd_TProxy.ppdInfo(aPPDName, aPPDType);
      }

      if ( (aPPDName != null) && ( (iPpdOptions != null) && (iPpdOptions.get("JCLBegin") != null)))
      {
        iPpdJCLUIOptions = iPpd_TProxy.ppdJCLUIInfo(aPPDName, aPPDType);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Removes all sequences <code>&lt;xx&gt;</code> from the string and replaces them with the
   * characters represented by the hex value (e.g. <code>&lt;41&gt;</code> -> A).
   * <br>
   * @param aSrc the string to convert. Normally a page name or description.
   */

  String TranslateFromHex(String aSrc)
  {
    // The output never exceeds the input length, since each four-character escape yields one byte.
    // Example: "<41>B" gives bytes 0x41, 0x42 and decodes to "AB".
    byte[] scratch = new byte[aSrc.length()];
    int dout = 0;
    for (int i = 0; i < aSrc.length(); i++)
    {
      char c = aSrc.charAt(i);
      if (c == '<')
      {
        if (i + 2 <= aSrc.length())
        {
          try
          {
            // The two characters after '<' are read as hex. A short or non-hex sequence throws,
            // and the input is returned unchanged.
            String lSubString = aSrc.substring(i + 1, i + 3);
            c = (char) Integer.valueOf(lSubString, 16).intValue();
            scratch[dout++] = (byte) (c & 0xff);
            // Together with the loop increment this skips the two digits and the following
            // character, which is assumed to be '>' and is not checked.
            i += 3;
          }
          catch (Exception ex)
          {
            return aSrc;
          }
        }
        else
        {
          return aSrc;
        }
      }
      else
      {
        // Other characters keep only their low byte and are decoded with the ppd charset chosen
        // below.
        scratch[dout++] = (byte) (c & 0xff);
      }
    }

    String encoding = (String) getPPDOption("LanguageEncoding");
    String version = (String) getPPDOption("LanguageVersion");

    // LanguageEncoding wins; LanguageVersion is consulted only when no LanguageEncoding exists.
    // A version is first mapped through iLanguageVersion to an encoding name, and anything unmapped
    // falls back to ISO8859_1.
    if (encoding != null)
    {
      encoding = (String) iLanguageEncoding.get(encoding);
    }
    else if (version != null && iLanguageVersion.get(version) != null)
    {
      encoding = (String) iLanguageEncoding.get(iLanguageVersion.get(version));
    }

    if (encoding == null)
    {
      encoding = (String) iLanguageEncoding.get("None");
    }

    try
    {
      // An unknown charset name throws, and the raw input is returned.
      return new String(scratch, 0, dout, encoding);
    }
    catch (Exception ex)
    {
      return aSrc;
    }
  }

  String TranslateFromHex(byte[] aSrc, int aSrcLength)
  {
    byte[] scratch = new byte[aSrcLength];
    int dout = 0;
    for (int i = 0; i < aSrcLength; i++)
    {
      // Casting a negative byte to char sign-extends; the & 0xff below restores the byte value.
      char c = (char) aSrc[i];
      if (c == '<')
      {
        if (i + 2 <= aSrcLength)
        {
          try
          {
            c = (char) Integer.valueOf(new String(aSrc, i + 1, 2), 16).intValue();
            scratch[dout++] = (byte) (c & 0xff);
            i += 3;
          }
          catch (Exception ex)
          {
            // This fallback decodes the whole array with the platform default charset.
            return new String(aSrc);
          }
        }
        else
        {
          return new String(aSrc);
        }
      }
      else
      {
        scratch[dout++] = (byte) (c & 0xff);
      }
    }

    String encoding = (String) getPPDOption("LanguageEncoding");
    String version = (String) getPPDOption("LanguageVersion");

    if (encoding != null)
    {
      encoding = (String) iLanguageEncoding.get(encoding);
    }
    else if (version != null && iLanguageVersion.get(version) != null)
    {
      encoding = (String) iLanguageEncoding.get(iLanguageVersion.get(version));
    }

    if (encoding == null)
    {
      encoding = (String) iLanguageEncoding.get("None");
    }

    try
    {
      return new String(scratch, 0, dout, encoding);
    }
    catch (Exception ex)
    {
      return new String(aSrc);
    }

  }

  public void mergeOptions(Hashtable aOptions)
  {
    Object lKey;
    Object lOptionClass;
    if (aOptions == null || aOptions.isEmpty())
    {
      return;
    }
    Enumeration lKeys = aOptions.keys();
    while (lKeys.hasMoreElements())
    {
      lKey = lKeys.nextElement();
      // Each key is copied only when its option class already holds it, so new keys are dropped. A
      // null class stops the merge at once, skipping the remaining keys and update().
      lOptionClass = getOptionClass((String) lKey);
      if (lOptionClass == null)
      {
        return;
      }
      if (((Hashtable) lOptionClass).containsKey(lKey))
      {
        ((Hashtable) lOptionClass).put(lKey, aOptions.get(lKey));
      }
    }
    // Rebuild after merging so that registered defaults and device tables are in place.
    update();
  }

  /** Overriden by actual implementation to provide right
   * values depending on implementation option list.
   */
  public T_TName getMarksTemplates()
  {
    return createTemplateNames("batchbrix.marks");
  }

} // PSOut_TOptionsModel
