package com.ralletor.bg.core.server.Localization;

import com.ralletor.bg.core.server.appl.EG_ILocResourceLoader;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Localization of user texts, based on property resource bundles per locale. <P>
 * <TABLE BORDER="1">
 * <TR><TD><B>TopLevel Terminology</B></TD>
 * <TR><TD><B>Database</B></TD><TD>Property-based key / value list with a name (yesno_en_us)</TD></TR>
 * <TR><TD><B>Key</B></TD><TD>name of an item (OKCANCEL) in the context of a Database</TD></TR>
 * <TR><TD><B>String</B></TD><TD>Actual user text 'OK', 'Cancel'</TD></TR>
 * <TR><TD> - </TD></TR>
 * </TABLE>
 */
public final class Loc {

  private static final String sApplicationsProperties = "applications";
  private static final String sOverruleExt = "_s";
  private static boolean sUseOverruleExt = false;

  private static boolean sIsLocLoaderSet = false;
  // Loader to access the resourcebundle.
  private static EG_ILocResourceLoader sLocLoader = null;

  /**
   * Head of a linked list of loaded databases per locale.
   */
  private static Hashtable<Locale, TDatabaseList> sDatabases = new Hashtable<>(5);
  /**
   * Every database name requested per locale, whether or not it loaded.
   */
  private static Hashtable<Locale, Vector<String>> sNames = new Hashtable<>(5);
  /**
   * Maps a key prefix to the lower-case name of the database where such a key was last found.
   */
  private static Hashtable<String, String> sPrefixMap = new Hashtable<>();
  
  // Property list holding the context props, if any.
  private static Properties sBGProperties = null;

  static int sDebugLevel = 0;
  private static boolean sLocalizationEnabled = true;
  private static boolean sDoMissingLocalizationLogging = false;
  private static boolean sDoWrongPrefixLogging = false;

  // Constructors
  // ----------------------------------------------------------------------------------------
  static {
    try {
      // Any positive system property "loc.uoe" enables the "_s" overrule bundles.
      int uoeVal = Integer.getInteger("loc.uoe", 0);
      if (uoeVal > 0) {
        sUseOverruleExt = true;
      }
    } catch (Throwable aExc) {
    }
    
    try {
      // Only the exact value "1" enables each kind of logging.
      sDoMissingLocalizationLogging = "1".equals(System.getProperty("loc.missingkeylogging"));
      sDoWrongPrefixLogging         = "1".equals(System.getProperty("loc.wrongprefixlogging"));
    } catch (Throwable aExc) {
    }
    
    Properties contextProps = getContextProperties();
    if (contextProps != null) {
      String DebugLevelS = contextProps.getProperty("loc.debug", "0");
      try {
        sDebugLevel = Integer.valueOf(DebugLevelS);
      } catch (Throwable aExc) {
        aExc.printStackTrace();
        sDebugLevel = 0;
      }
    }
  }

  private Loc() {
  }

  /**
   * Should be called at startup, to supply the context properties.
   * They may change the default locale and are used to locate the localization files.
   * @param aProps 
   */
  public static void SetContextProperties(Properties aProps) {
    sBGProperties = aProps;
    
    try {
      String uiLanguage = (String)aProps.get("user.language");
      if (uiLanguage != null) {
        // Country falls back from "user.region" to "user.country", then to the current default
        // locale's country.
        String uiCountry = (String)aProps.get("user.region");
        if (uiCountry == null) {
          uiCountry = (String)aProps.get("user.country");
        }
        if (uiCountry == null) {
          uiCountry = Locale.getDefault().getCountry();
        }
        if (uiCountry == null) {
          uiCountry = "";
        }
        String uiVariant = (String)aProps.get("user.variant");
        if (uiVariant == null) {
          uiVariant = Locale.getDefault().getVariant();
        }
        if (uiVariant == null) {
          uiVariant = "";
        }
        
        // This changes the default locale for the whole JVM, so every later call without an
        // explicit locale uses it.
        Locale locale = new Locale(uiLanguage, uiCountry, uiVariant);
        Locale.setDefault(locale);
        System.out.println("Changed locale to " + locale);
      }
    } catch (Exception aExc) {
      aExc.printStackTrace();
    }
    
    // This can only switch overrule bundles on, never off.
    if ("1".equals(aProps.get("loc.uoe"))) {
      sUseOverruleExt = true;
    }
  }
  
  private static Properties getContextProperties() {
    return sBGProperties;
  }

  /**
   * Initialize the locLoader, depending on several options.<p>
   * E.g. use DEV (context) property "dev.dat.locale", a "META-INF/services/eg_loc" declaration,
   * or the "bg.client.root" (context) property.
   */
  private static final synchronized void setupLocLoader() {
    if (sIsLocLoaderSet) {
      return;
    }
    // The flag is set before any work, so a failed setup is not retried and sLocLoader stays null,
    // after which no database is ever loaded.
    sIsLocLoaderSet = true;
    String path2service = null;
    Properties lProps = null;

    // Use a different translation dir in dev situation, defined by DEV property "dev.dat.locale"
    Properties contextProps = getContextProperties();
    if (contextProps != null) {
      String devRoot = contextProps.getProperty("dev.dat.locale");
      if (devRoot != null) {
        path2service = "com.ralletor.bg.core.server.appl.EG_TFileLocLoader";
        lProps = new Properties();
        lProps.setProperty("root", devRoot);
      }
    }
    
    // If not, the resources should come from jar(s), using "meta-inf declaration".
    if (path2service == null) {
      try {
        String aClassName = "META-INF/services/eg_loc";
        InputStream is;
        ClassLoader cl = Loc.class.getClassLoader();
        if (cl == null) {
          is = ClassLoader.getSystemResourceAsStream(aClassName);
        } else {
          is = cl.getResourceAsStream(aClassName);
        }

        if (is != null) {
          lProps = new Properties();
          lProps.load(is);
          is.close();
          path2service = lProps.getProperty("class");

          // check if available
          try {
            // If the declared class cannot be loaded, lProps is cleared so the file-loader
            // fallback below is used instead.
            Class.forName(path2service);
          } catch (Throwable e) {
            lProps = null;
          }
        }
      } catch (Throwable aExc) {
        aExc.printStackTrace();
      }
    }
    
    if (lProps == null) {
      
      // Reaching this fallback requires SetContextProperties to have been called; the root comes
      // from "dev.dat.locale", else "bg.client.root" plus "/dat/locale".
      Properties fallbackProps = getContextProperties();
      
      String rootPath = fallbackProps.getProperty("dev.dat.locale");
      if (rootPath == null) {
        
        // try to get the root from the client root dir
        rootPath = fallbackProps.getProperty("bg.client.root");
        if (rootPath != null) {
          rootPath += "/dat/locale";
        }
      }
      path2service = "com.ralletor.bg.core.server.appl.EG_TFileLocLoader";
      lProps = new Properties();
      lProps.setProperty("root", rootPath);
    }
    
    {
      System.out.println("Loc:locLoading:");
      System.out.println("-- listing properties --");
      for (Object key : lProps.keySet()) {
        System.out.println(key + ":" + lProps.get(key));
      }
    }
    
    // Try to get the interface.
    try {
      Class<?> locLoader = Class.forName(path2service);
      sLocLoader = (EG_ILocResourceLoader) locLoader.getDeclaredConstructor().newInstance();
      sLocLoader.SetProperties(lProps);
        System.out.println("  instantiated :" + sLocLoader.getClass().getName());
    } catch (
            Throwable aExc) {
      aExc.printStackTrace();
    }
  }

  /**
   * @param aLocale
   */
  private static void initialize(Locale aLocale) {

    // Check if the keys are already found.
    Vector<String> nameList = sNames.get(aLocale);
    if (nameList != null) {
      return;
    }

    // Initialize the filenames.
    nameList = new Vector<>(30);
    nameList.addElement(sApplicationsProperties);
    // The name is recorded before loading, so a failed load of "applications" is not retried for
    // this locale.
    sNames.put(aLocale, nameList);
    loadDatabase(sApplicationsProperties, aLocale);
  }

  
  private static Object loadDatabase(String aName, Locale aLocale) {
    PropertyResourceBundle bundle = null;

    debug(1, "Loading " + aName);
    // ------------------
    // Add bundle to list
    // ------------------
    if (!sIsLocLoaderSet) {
          // Check if the LocLoader is already set. 
      setupLocLoader();
    }

        // Check if the LocLoader can be used.
    if (sLocLoader != null) {
      try {
        bundle = sLocLoader.CreateLocalizationData(aLocale, aName);

            // Load the overrule localization.
        PropertyResourceBundle bundleO = null;
        if (sUseOverruleExt) {
          try {
            // A missing overrule bundle is ignored and leaves bundleO null.
            bundleO = sLocLoader.CreateLocalizationData(aLocale, aName + sOverruleExt);
          } catch (Throwable aExc) {
          }
        }

        TDatabaseList list = sDatabases.get(aLocale);
        if (list == null) {
          list = new TDatabaseList(aName, bundle, bundleO);
          sDatabases.put(aLocale, list);
        } else
          list.insert(aName, bundle, bundleO);
      } catch (Exception aExc) {
        // A failed base bundle leaves the name registered in sNames but adds no list entry.
        debug(0, "Could not find properties file " + aName);
        // Stack traces are printed only at debug level 5 or higher.
        if (sDebugLevel >= 5) {
          aExc.printStackTrace();
        }
      }
    }
    return bundle;
  }

  /**
   * Enables or disables localization. When disabled, translate returns the key unchanged.
   *
   * @param aLocalizationEnabled
   */
  public static void setLocalizationEnabled(boolean aLocalizationEnabled) {
    sLocalizationEnabled = aLocalizationEnabled;
  }

  // add
  // ----------------------------------------------------------------------------------------
  /**
   * add PropertyResourceBundle
   *
   * @param aName
   */
  public static synchronized void addDatabase(String aName) {
    addDatabase(Locale.getDefault(), aName);
  }

  /**
   * Adds the database with the given name for the given locale.
   *
   * @param aLocale
   * @param aName
   */
  public static synchronized void addDatabase(Locale aLocale, String aName) {
    addDatabaseEx(aLocale, aName);
  }

  /**
   * Adds the database with the given name for the given locale.
   *
   * @param aLocale
   * @param aName
   * @return the loaded bundle, or null if already added or not loaded.
   */
  public static synchronized PropertyResourceBundle addDatabaseEx(Locale aLocale, String aName) {
    Object bundle = null;
    try {
      initialize(aLocale);

      Vector<String> nameList = sNames.get(aLocale);
      // A name already requested for this locale is not loaded again, even if its earlier load
      // failed. The check is case-sensitive, although list names are lower-cased.
      if (nameList.contains(aName)) {
        return null;
      }
      nameList.addElement(aName);

      bundle = loadDatabase(aName, aLocale);
    } catch (Throwable aExc) {
    }

    // Null for a duplicate name, a missing loader, a failed load, or any other error.
    return (bundle instanceof PropertyResourceBundle) ? (PropertyResourceBundle) bundle : null;
  }

  // translate
  // ----------------------------------------------------------------------------------------
  /**
   * translate() Translates a user-ready string to the localized version available
   * in the properties file for the default language
   *
   * @param aKeyValue
   * @return
   */
  public static String translate(String aKeyValue) {
    return translate(Locale.getDefault(), aKeyValue);
  }

  /**
   * Returns the translated value to the given key name from the given language
   * properties file. When the key wasn't found, return the key name,
   * when an exception was thrown return the unaltered key name value.
   *
   * @param aLocale     Desired Locale.
   * @param aKeyValue   Item name (t.i. a key in the language-depending properties file)
   */
  public static String translate(Locale aLocale, String aKeyValue) {
    if (!sLocalizationEnabled) {
      return aKeyValue;
    }
    
    // Only reached while localization is enabled; when it is disabled, a null key is returned as
    // null.
    if (aKeyValue == null) {
      return "";
    }

    // The prefix is the text before the first dot: "yesno.OK" gives "yesno", while "OK", "a." and
    // ".b" give "", which never matches a database name.
    String key    = getPrefix(aKeyValue);
    String rawKey = sPrefixMap.get(key);
    if (rawKey == null) {
      rawKey = key;
    }
    
    String value = getTranslation(aKeyValue, rawKey, aLocale);
    if (value != null) {
      return value;
    } else {
      value = aKeyValue;
    }

    try {
      initialize(aLocale);
    
      TDatabaseList list = sDatabases.get(aLocale);
      while (null != list) {
        Object b = list.getBundle();
        try {
          // The overrule bundle is consulted only after the base bundle has the key, so a key
          // present only in the "_s" overrule database is never found.
          value = ((PropertyResourceBundle) b).getString(aKeyValue);
          Object bO = list.getBundleO();
          if (bO != null) {
            try {
              value = ((PropertyResourceBundle) bO).getString(aKeyValue);
            } catch (MissingResourceException aExc) {
            }
          }
          break;
        } catch (MissingResourceException aExc) {
          list = list.next();
        }
      }

      if (list != null) {
        // Printed whenever the key is found by the full scan, including keys with no prefix.
        if (sDoWrongPrefixLogging) {
          System.err.println("Wrong prefix for lookup string: \"" + aKeyValue + "\"");
        }
        // Remembers which database held a key with this prefix, so later keys with the same prefix
        // go straight to it; a later hit in another database overwrites this entry.
        sPrefixMap.put(key, list.getName());
      } else {
        if (sDoMissingLocalizationLogging) {
          System.err.println("Missing translation for: \"" + aKeyValue + "\"");
        }
      }
    } catch (Throwable aExc) {
    }
    return value;
  }
  
  
  public static String getTranslation(String aKeyValue, String aKeyPrefix) {
    Locale l = Locale.getDefault();
    // Unlike the three-argument form, this loads the default locale first; for a locale never
    // initialized, the other form returns null.
    initialize(l);
    return getTranslation(aKeyValue, aKeyPrefix, l);
  }
  
  public static String getTranslation(String aKeyValue, String aKeyPrefix, Locale aLocale) {
    TDatabaseList list = sDatabases.get(aLocale);
		// List names are stored in lower case, so the prefix must be lowered to match; a null
		// prefix is not accepted.
		aKeyPrefix = aKeyPrefix.toLowerCase();
    String value = null;
    while (null != list) {
      if (!list.getName().equals(aKeyPrefix)) {
        list = list.next();
        continue;
      }
      Object b = list.getBundle();
      try {
        value = ((PropertyResourceBundle) b).getString(aKeyValue);
        Object bO = list.getBundleO();
        if (bO != null) {
          try {
            value = ((PropertyResourceBundle) bO).getString(aKeyValue);
          } catch (MissingResourceException aExc) {
          }
        }
        break;
      } catch (MissingResourceException aExc) {
        // Only the first database with this name is searched; a miss there ends the lookup with
        // null.
        break;
      }
    }
    return value;
  }

  /**
   * Extension of {@link #translate(Locale, String)}, putting an Object array of parameters in
   * the user-ready string.
   *
   * @param aKeyValue
   * @param arguments
   * @return the translation of aKeyValue in the default language with arguments substituted.
   */
  public static String translate(String aKeyValue, Object arguments[]) {
    String s = translate(aKeyValue);
    // With null or empty arguments, the text is returned without MessageFormat processing.
    if (arguments != null && arguments.length > 0) {
      s = substArgs(s, arguments);
    }
    return s;
  }

  /**
   * Extension of {@link #translate(Locale, String)}, putting an Object array of parameters in
   * the user-ready string with an explicit locale.
   *
   * @param aLocale
   * @param aKeyValue
   * @param arguments
   * @return the translation of aKeyValue in the provided locale.
   */
  public static String translate(Locale aLocale, String aKeyValue, Object arguments[]) {
    String s = translate(aLocale, aKeyValue);
    if (arguments != null && arguments.length > 0) {
      s = substArgs(s, arguments);
    }
    return s;
  }

  private static String substArgs(String aKeyValue, Object arguments[]) {
    String s = aKeyValue;
    try {
      // Apostrophes are doubled so they print literally instead of opening a MessageFormat quote:
      // "don't {0}" with "x" gives "don't x" rather than "dont {0}". As a side effect, quotes
      // cannot escape braces in texts.
      s = MessageFormat.format(aKeyValue.replaceAll("'", "''"), arguments);
    } catch (Throwable aExc) {
      aExc.printStackTrace();
      // On a malformed pattern the translated text is returned without substitution.
      s = aKeyValue;
    }
    return s;
  }

  /**
   * Extends {@link #translate(Locale, String)}, putting an Vector of parameters in
   * the user-ready string.
   *
   * @param aKeyValue
   * @param aArgs
   * @return the translation of aKeyValue in the default language with arguments substituted.
   */
  public static String translateV(String aKeyValue, Vector aArgs) {
    Object a[] = null;
    String s = null;
    if (aArgs == null) {
      s = translate(aKeyValue);
    } else {
      a = new Object[aArgs.size()];
      aArgs.copyInto(a);
      s = translate(aKeyValue, a);
    }
    return s;
  }

  /**
   * Extends {@link #translate(Locale, String)}, putting an Object parameter in
   * the user-ready string.
   *
   * @param aKeyValue
   * @param arg
   * @return the translation of aKeyValue in the default language with the argument substituted.
   */
  public static String translate(String aKeyValue, Object arg) {
    Object a[] = new Object[1];
    // A null argument still yields a one-element array, so "{0}" is replaced by "null".
    a[0] = arg;
    return translate(aKeyValue, a);
  }

  /**
   * Extends {@link #translate(Locale, String)}, putting 2 Object parameters in
   * the user-ready string.
   *
   * @param aKeyValue
   * @param arg1
   * @param arg2
   * @return the translation of aKeyValue in the default language with the arguments substituted.
   */
  public static String translate(String aKeyValue, Object arg1, Object arg2) {
    Object a[] = new Object[2];
    a[0] = arg1;
    a[1] = arg2;
    return translate(aKeyValue, a);
  }

  /**
   *
   * @param Day
   * @param Month
   * @param Year
   * @return string containing short date in default Locale.
   */
  public static String shortDate(int Day, int Month, int Year) {
    Calendar cal = Calendar.getInstance();
    // Month is zero-based as in Calendar, so 0 is January; with lenient Calendar, Day 32 of month
    // 0 rolls over to February 1.
    cal.set(Year, Month, Day);

    DateFormat styled = DateFormat.getDateInstance(DateFormat.SHORT);
    styled.setTimeZone(TimeZone.getDefault());
    String outDate = styled.format(cal.getTime());
    return outDate;
  }

  /**
   * @param Day
   * @param Month
   * @param Year
   * @return string containing long date in default Locale.
   */
  public static String longDate(int Day, int Month, int Year) {
    Calendar cal = Calendar.getInstance();
    cal.set(Year, Month, Day);

    DateFormat styled = DateFormat.getDateInstance(DateFormat.LONG);
    styled.setTimeZone(TimeZone.getDefault());
    String outDate = styled.format(cal.getTime());
    return outDate;
  }

  /**
   * @param hour, 0 .. 23
   * @param minute, 0 .. 59
   * @param second
   * @return short time string (depending on locale)
   */
  public static String shortTime(int hour, int minute, int second) {
    Calendar cal = Calendar.getInstance();
    // Hour is taken as 0 to 23; the milliseconds of the current time are kept.
    cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.HOUR), hour, minute, second);

    DateFormat styled = DateFormat.getTimeInstance(DateFormat.SHORT);
    styled.setTimeZone(TimeZone.getDefault());
    String outDate = styled.format(cal.getTime());
    return outDate;
  }

  /**
   * @param hour
   * @param minute
   * @param second
   * @return long time string (depending on locale)
   */
  public static String longTime(int hour, int minute, int second) {
    Calendar cal = Calendar.getInstance();
    cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.HOUR), hour, minute, second);

    DateFormat styled = DateFormat.getTimeInstance(DateFormat.LONG);
    styled.setTimeZone(TimeZone.getDefault());
    String outDate = styled.format(cal.getTime());
    return outDate;
  }

  /**
   * translate(double aValue) Displays a number appropriate for the locale, using the appropriate delimiters.
   *
   * @param aValue The number to display
   * @return The formatted value
   */
  public static String translate(double aValue) {
    NumberFormat nf = NumberFormat.getInstance();
    return nf.format(aValue);
  }

  /**
   * translate(long aValue) Displays a number appropriate for the locale, using the appropriate delimiters.
   *
   * @param aValue The number to display
   * @return The formatted value
   */
  public static String translate(long aValue) {
    NumberFormat nf = NumberFormat.getInstance();
    return nf.format(aValue);
  }

  /**
   * translate(Number aValue) Displays a number appropriate for the
   * locale, using the appropriate delimiters.
   *
   * @param aValue The number to display
   * @return The formatted value
   */
  public static String translate(Number aValue) {
    NumberFormat nf = NumberFormat.getInstance();
    return nf.format(aValue);
  }

  /**
   * backTranslate(String aValue) Translates a String value with number to Number with everything according to default
   * locale.
   *
   * @param aValue The string to parse
   * @return The parsed number, or null if parsing failed
   */
  public static Number backTranslate(String aValue) {
    Number res = null;
    NumberFormat nf = NumberFormat.getInstance();
    try {
      // Parsing stops at the first character that does not fit: "12abc" gives 12. Null input, or
      // input with no leading number, returns null.
      res = nf.parse(aValue);
    } catch (Exception aExc) {
      debug(10, "Loc "
              + "-- Exception while parsing number " + aValue);
    }
    return res;
  }

  /**
   * Gets the "real" name of the Resource that defines the translation of translate call with the given key
   * of the given language
   *
   * @param aKey
   * @return
   */
  public static String getResourceName(String aKey) {
    return getResourceName(Locale.getDefault(), aKey);
  }

  /**
   * Gets the "real" name of the Resource that defines the translation of translate call with the given key
   * of the given language
   *
   * @param aLocale The Locale of the resource bundle to search in
   * @param aKey
   * @return
   */
  public static String getResourceName(Locale aLocale, String aKey) {
    if (aKey == null) {
      return null;
    }
    String resourceName = null;
    try {
      initialize(aLocale);

      // This repeats the full scan of translate but ignores the prefix map.
      TDatabaseList list = sDatabases.get(aLocale);
      while (null != list) {
        PropertyResourceBundle b = (PropertyResourceBundle) list.getBundle();
        try {
          b.getString(aKey);
          resourceName = getResourceName(list, b);
          PropertyResourceBundle bO = (PropertyResourceBundle) list.getBundleO();
          if (bO != null) {
            try {
              bO.getString(aKey);
              resourceName = getResourceName(list, bO);
            } catch (MissingResourceException aExc) {
            }
          }
          break;
        } catch (MissingResourceException aExc) {
          list = list.next();
        }
      }
    } catch (Throwable aExc) {
    }
    return resourceName;
  }

  private static String getResourceName(TDatabaseList aList, PropertyResourceBundle aBundle) {
    String ret = aList.getName();
    Locale locale = aBundle.getLocale();
    // A root bundle has an empty locale, and then only the database name is returned, e.g. "yesno"
    // rather than "yesno_en_US".
    if (locale != null) {
      String locString = locale.toString();
      if (locString != null && !locString.isEmpty()) {
        ret = ret + "_" + locString;
      }
    }
    return ret;
  }

  private static class TDatabaseList {

    private Object iBundle;
    private Object iBundleO; // Overrule Bundle.
    private String iName;
    private TDatabaseList iNext;

    TDatabaseList(String aName, Object aBundle, Object aBundleO) {
      iNext = null;
      iBundle = aBundle;
      iBundleO = aBundleO;
      iName = aName.toLowerCase();
    }

    Object getBundle() {
      return iBundle;
    }

    Object getBundleO() {
      return iBundleO;
    }

    String getName() {
      return iName;
    }

    TDatabaseList next() {
      return iNext;
    }

    /**
     * The head node stays first; the new node is linked in right after it.
     */
    void insert(String aName, Object aBundle, Object aBundleO) {
      TDatabaseList next = new TDatabaseList(aName, aBundle, aBundleO);
      next.iNext = iNext;
      iNext = next;
    }
  }

  private static String getPrefix(String aKeyValue) {
    String[] prefixes = aKeyValue.split("\\.");
    if (prefixes.length < 2) {
      return "";
    }
    return prefixes[0];
  }
  
  
  static void debug(int aLevel, String aMessage) {
    // Higher levels are more verbose; at the default 0, only level-0 messages such as a missing
    // properties file are printed.
    if (aLevel <= sDebugLevel) {
      System.out.println("Loc" + " - " + aLevel + " - " + aMessage);
    }
  }

}
