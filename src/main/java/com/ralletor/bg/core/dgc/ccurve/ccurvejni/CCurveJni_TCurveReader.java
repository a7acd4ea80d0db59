/*
 * Loads a fixed list of native libraries, ending with ccurvejni, once per class loader when the
 * class is initialized. It also declares the library-level and curve-reader natives, plus the
 * curve-type flags, error codes and cloud edit status values that the wrapper subclasses share. A
 * failed load is printed and skipped, so class initialization completes even when a library is
 * absent. Natives keep no Java-side state: each call passes in the long values it works on.
 * Reading the int constants does not run the static block, because they are compile-time constants
 * and are inlined at their use sites.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

/**
 *
 * Base JNI class of the CCurve library
 *
 * Loads the native ccurvejni library and its dependencies
 * 
 */

public class CCurveJni_TCurveReader
{
    // static stuff to load libraries
    static
    {
	    // log current dir, and java lib path for trouble shooting purposes
        System.out.println("Working dir: " + System.getProperty("user.dir"));
        // System.loadLibrary maps each name to a platform file and searches this path for it, e.g.
        // CDL becomes CDL.dll on Windows or libCDL.so on Linux, so the printed value shows where
        // every lookup below went.
        System.out.println("Java library path: " + System.getProperty("java.library.path"));

        // load ccurve library and dependencies
        System.out.println("Loading ccurvejni lib and its dependencies");
        
		// Each load has its own try block catching Throwable, so an UnsatisfiedLinkError or
		// SecurityException for one library is printed and the remaining loads still run; without
		// this, one missing library would abort class initialization with
		// ExceptionInInitializerError.
		try {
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
		// try the zlib variants in turn until one loads
		boolean zlibdloaded = false;		
		// Failure of zlibd1 is swallowed without output, and zlibdloaded gates the later attempts,
		// so only the first name that loads is used, e.g. if zlibd1 is absent and zlib1 loads,
		// zlib is never tried.
		try {
			System.loadLibrary("zlibd1");
			zlibdloaded = true;
		} catch (Throwable t) { }
		if (!zlibdloaded) {
			try {
				System.loadLibrary("zlib1");
				zlibdloaded=true;
			} catch (Throwable t) { }
		}
		if (!zlibdloaded) {
			try {
				System.loadLibrary("zlib");
				zlibdloaded=true;
			} catch (Throwable t) {
				// Only this last fallback prints its error, so a trace appears only when none of
				// the three zlib names loaded.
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
			// Native methods of this class and its subclasses resolve only against libraries
			// loaded by this point; if none of them provides a method, calling it throws
			// UnsatisfiedLinkError at that first call rather than here.
			System.loadLibrary("ccurvejni");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
        // Printed even when some loads above failed, so it marks the end of the attempt, not
        // success.
        System.out.println("Loading done");
    }

    /**
     * Curve-type values are distinct powers of two from 1 to 128, so they can be combined with
     * bitwise OR, as the composite values below are.
     */
    static public final int CCURVE_OLD_DGC = 1;
    static public final int CCURVE_IC_DGC = 2;
    static public final int CCURVE_SCR_DGC = 4;
    static public final int CCURVE_DGC_STRATEGY = 8;
    static public final int CCURVE_REF_DGC = 16;
    static public final int CCURVE_PRESSSYNC_DGC = 32;
    static public final int CCURVE_PRESSSYNC_STRAT = 64;
    static public final int CCURVE_TED = 128;
    
    /**
     * 3 is OLD_DGC | IC_DGC, i.e. 1 + 2.
     */
    static public final int CCURVE_ALL_DGC = 3;
    /**
     * 140 is TED | DGC_STRATEGY | SCR_DGC, i.e. 128 + 8 + 4, written as a literal, so it does not
     * follow later changes to those flags.
     */
    static public final int CCURVE_ALL_STRAT = 140;
    /**
     * Evaluates to 32 | 64 = 96.
     */
    static public final int CCURVE_ALL_PRESSSYNC = (CCURVE_PRESSSYNC_DGC | CCURVE_PRESSSYNC_STRAT);
    /**
     * 111 = 1 + 2 + 4 + 8 + 32 + 64, every flag except REF_DGC (16) and TED (128).
     */
    static public final int CCURVE_COMP_TYPE = 111;
    
    static public final int CCURVE_REF_TYPE = CCURVE_REF_DGC;
    
    // error values
    static public final int CCURVE_OK               = 0;
	/**
	 * Zero means success and every error is negative, grouped in ranges: -1, -10 to -12, -50 to
	 * -57, -100, -200 to -205 and -250 to -252; gaps such as -53 and -56 have no constant.
	 */
	static public final int CCURVE_ERR_UNSPECIFIED  = -1;
	static public final int CCURVE_ERR_NO_BG_DATA_DGC_DEFINED              = -10;
    static public final int CCURVE_ERR_DGCDIR_NOT_ACCESIBLE                = -11;
    static public final int CCURVE_ERR_REFDGCDIR_NOT_ACCESIBLE             = -12;
    static public final int CCURVE_ERR_RESOURCE_NOT_FOUND                  = -50;
    static public final int CCURVE_ERR_REF_RESOURCE_NOT_FOUND              = -51;
    static public final int CCURVE_ERR_DGC_RESOURCES_NOT_FOUND             = -52;
    static public final int CCURVE_ERR_MINOR_VERSION_NR_TOO_HIGH           = -54;
    static public final int CCURVE_ERR_MAJOR_VERSION_NR_TOO_HIGH           = -55;
    static public final int CCURVE_ERR_INVALID_PRESSSYNCCURVE              = -57;
    static public final int CCURVE_ERR_NOT_SUPPORTED                       = -100;
    static public final int CCURVE_ERR_INK_ALREADY_EXISTS_ON_CURRENT_LEVEL             = -200;
    static public final int CCURVE_ERR_DOT_ALREADY_EXISTS_ON_CURRENT_LEVEL             = -201;
    static public final int CCURVE_ERR_LPI_ALREADY_EXISTS_ON_CURRENT_LEVEL             = -202;
    static public final int CCURVE_ERR_ANGLE_ALREADY_EXISTS_ON_CURRENT_LEVEL           = -203;
    static public final int CCURVE_ERR_OTHER_INKS_CANNOT_BE_DELETED_YET                = -204;
    static public final int CCURVE_ERR_OTHER_DOTSHAPES_CANNOT_BE_DELETED_YET           = -205;
    static public final int CCURVE_ERR_COULD_NOT_CREATE_ARCHIVE            = -250;
    static public final int CCURVE_ERR_COULD_NOT_OPEN_ARCHIVE              = -251;
    static public final int CCURVE_ERR_NO_VALID_ARCHIVE                    = -252;

    /**
     * These status values are consecutive, 0 to 2, not bit flags, so a status is a single value
     * rather than an OR of several.
     */
    static public final int CCURVE_CLOUD_EDIT_STATUS_NOT_CLOUD = 0;
    static public final int CCURVE_CLOUD_EDIT_STATUS_EDITABLE  = 1;
    static public final int CCURVE_CLOUD_EDIT_STATUS_READONLY  = 2;

    // Library methods
    
    // Initializes the library wrapper. 
    public native static long InitCCurveLib();
    
    // Initializes the library wrapper, needs the path of the 'root' (bundle) folder  
    public native static long InitCCurveLibRoot(String path);
    
    // Closes the library wrapper and the underlying C library.
    public native static void ExitCCurveLib(long ccurveLib);

    public native static String[] ListOfResources(long ccurveLib, int inFilter);

    public native static String GetRootDir(long ccurveLib);

    // Get the error of the last operation
    public native static int GetLastError(long ccurveLib);

    public native static int SetPressSyncSupport(long ccurveLib, int inMaxSupportedMajorVersion);

    // CurveReader methods
    public native static long InitCCurveResource(long ccurveLib, String path);

    public native static void KillCCurveResource(long ccurveLib, long curver);

    public native static int Upgrade(long ccurveLib, long curver);

    /**
     * The three compensation natives take the same ink, dot, lpi, width, height and angle
     * arguments after the two longs, so one lookup context can be passed unchanged to all three.
     */
    public native static double[] GetCompensationTable(long ccurveLib, long curver, int tableSize, String ink, String dot, String lpi, double width, double height, int angle);

    public native static double GetCompensationValue(long ccurveLib, long curver, double value, String ink, String dot, String lpi, double width, double height, int angle);

    public native static String GetCompensationName(long ccurveLib, long curver, String ink, String dot, String lpi, double width, double height, int angle);

    public native static int GetCurveType(long ccurveLib, long curver);

    public native static String GetName(long ccurveLib, long id);

    public native static boolean NeedsSaving(long ccurveLib, long id);

    public native static int SaveAs(long ccurveLib, long id, String path);

    public native static String CCurveStrategySetDGCNode(long ccurveLib, long curver, String dgcNode, String ink, String halftone, String lpi);

    public native static String CCurveStrategySetPSCurveSetNode(long ccurveLib, long curver, String dgcNode, String ink, String shapeFile, String lpi);

    public native static int IsCloudResourceCanBeSaved(long ccurveLib, String path, int cloudEdit, String cloudUser, String cloudGroup);
}
