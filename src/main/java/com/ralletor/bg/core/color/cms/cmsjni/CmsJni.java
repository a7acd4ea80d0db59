/*
 * Loads a list of native libraries once, when the class is first initialized, then exposes static
 * native entry points for a color management engine: startup and shutdown, listing ink books and
 * their inks, querying inks, and converting book and ink names. Inks are passed around as long
 * handles, which come from TIDB_ListInks, TIDB_GetInk or TIDB_GetInkFromBGName and are given back
 * to the TInk_ methods. Every load failure is printed and skipped, so a failed load never stops
 * class initialization here. A library that did not load only shows up later, typically as an
 * UnsatisfiedLinkError when a native method is first called.
 */
package com.ralletor.bg.core.color.cms.cmsjni;

public class CmsJni {
  public static int TCMS_SAPP_MATCH = 0;
  public static int TCMS_DONT_KMAP = 0;

  static {
    // Printing the working directory and java.library.path before loading shows where
    // System.loadLibrary looked when a library cannot be found.
    System.out.println("Working dir: " + System.getProperty("user.dir"));
    System.out.println("Java library path: " + System.getProperty("java.library.path"));
    System.out.println("Loading cmsjni lib and its dependencies");
    try {
      // Each library has its own try block so that one failure does not stop the rest, and the
      // list runs from dependencies first down to cmsjni last.
      System.loadLibrary("UTF8FS");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("CDL");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("boost_nowide");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("RDB");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("REUSE");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("boost_filesystem");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("ExtraBoostFileSystem");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("XercesC");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("CCurve");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    // Try the zlib library names in turn until one loads
    boolean bZLibLoaded = false;
    try {
      // Failures of the first two zlib names are ignored silently, since a later name may still
      // succeed; only a failure of the last name, zlib, is printed.
      System.loadLibrary("zlibd1");
      bZLibLoaded = true;
    } catch (Throwable t) {
    }
    if (!bZLibLoaded) {
      try {
        System.loadLibrary("zlib1");
        bZLibLoaded = true;
      } catch (Throwable t) {
      }
    }
    if (!bZLibLoaded) {
      try {
        System.loadLibrary("zlib");
        bZLibLoaded = true;
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    try {
      System.loadLibrary("boost_thread");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("KernelCMS");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("AESLib");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("CMSSupport");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("ICC");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("DGCCMS");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("Logging");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("icudt75");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("icuuc");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("icuin");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("WebSocketServerFramework");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("CMSCloudSupport");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("CMSInkLimit");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      System.loadLibrary("CMS");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      // cmsjni is loaded last, after everything it may link against, and is the library expected
      // to provide the native methods declared below.
      System.loadLibrary("cmsjni");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    System.out.println("Loading done");
  }

  /**
   * Declared to throw the checked Cms_TInitializationException, so callers must handle a failed
   * start of the native engine.
   */
  public static native int TCMS_Init() throws Cms_TInitializationException;

  public static native int TCMS_End();

  public static native String[] TIDB_ListInkBooks();

  /**
   * Returns handles for the inks of the named book, and a name from TIDB_ListInkBooks can be
   * passed here.
   */
  public static native long[] TIDB_ListInks(String theInkBook);

  public static native long TIDB_GetInk(
      String theInkBookBgName, String theInkBgName);

  public static native long TIDB_GetInkFromBGName(
      String theInkBookBgName, String theInkBgName);

  /**
   * Takes a handle obtained from the listing or lookup methods above.
   */
  public static native int TInk_Kill(long ink);

  public static native String TInk_GetName(long ink);

  public static native String TInk_GetBGName(long ink);

  public static native String TInk_GetBGBook(long ink);

  public static native double[] TInk_GetValue(
      long ink, String theDataSpace, int nChannelsDesired, int theULen);

  public static native String TIDB_GUINameToBGNameOfBook(String theFriendlyBookName);

  public static native String TIDB_GUINameToBGNameOfInk(
      String theFriendlyBookName, String theFriendlyInkName);

  public static native String TIDB_BGNameToGUINameOfBook(String theBGBookName);

  public static native String TIDB_BGNameToGUINameOfInk(
      String theBGBookName, String theBGInkName);

  public static native String TIDB_Shrt2Cn(String theShortName, String theLang);
}
