package com.ralletor.bg.core.server.ui.general;

/**
 * Provides general system information for better distinction and customization.
 */
public class BG_TSystem {

    /**
     * Indicates whether this application is running on Mac OS X.
     */
    public static final boolean MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
    
    /** 
     * Indicates whether this application is running on Mac OS Tiger.
     */
    public static final boolean TIGER = MAC_OS_X && (System.getProperty("os.version").startsWith("10.4"));
    
    /**
    Indicates whether this application is running on Mac OS Leopard.
    */
    public static final boolean LEOPARD = MAC_OS_X && (System.getProperty("os.version").startsWith("10.5"));
    
    /**
    Indicates whether this application is running on Mac OS Snow Leopard.
    */
    public static final boolean SNOW_LEOPARD = MAC_OS_X && (System.getProperty("os.version").startsWith("10.6"));
    
    /**
    Indicates whether this application is running on Mac OS Lion.
    */
    public static final boolean LION = MAC_OS_X && (System.getProperty("os.version").startsWith("10.7"));
    
    /**
     * Indicates whether this application is running on Mac OS Mountain Lion.
     */
    public static final boolean MOUNTAIN_LION = MAC_OS_X && (System.getProperty("os.version").startsWith("10.8"));
    
    /**
    Indicates whether this application is running on Mac OS Mavericks.
    */
    public static final boolean MAVERICKS = MAC_OS_X && (System.getProperty("os.version").startsWith("10.9"));
    
    /**
     * Indicates whether this application is running on Mac OS Yosemite.
     */
    public static final boolean YOSEMITE = MAC_OS_X && (System.getProperty("os.version").startsWith("10.10"));
    
    /**
     * Indicates whether this application is running on Mac OS El Capitan.
     */
    public static final boolean EL_CAPITAN = MAC_OS_X && (System.getProperty("os.version").startsWith("10.11"));
    
    /**
     * Indicates whether this application is running on macOS Sierra.
     */
    public static final boolean SIERRA = MAC_OS_X && (System.getProperty("os.version").startsWith("10.12"));
    
    /**
    Indicates whether this application is running in Windows.
    */
    public static final boolean WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");
    
    /**
     * Indicates whether this application is running in Windows 7.
     */
    public static final boolean WINDOWS_7 = WINDOWS && (System.getProperty("os.version").startsWith("6.1"));
    
    /**
     * Indicates whether this application is running in Windows 8.
     */
    public static final boolean WINDOWS_8 = WINDOWS && (System.getProperty("os.version").startsWith("6.2"));
    
    /**
     * Indicates whether this application is running in on a 64 bit system.
     */
    public static final boolean ARCH_64 = System.getProperty("os.arch").contains("64");
    
    /**
	Indicates the compositing method used.
	*/
	public static boolean QUARTZ_RENDERING = useQuartz();
	
	/**
	This constant is used to selectively apply a Windows 7 look and feel to Windows systems.
	This does not include the Mac OS X look and feel.
	*/
	private static final String BG_PROPERTIES_PILOT_LAF = "win7";
	
    /**
     * These are prefix checks on the 1.x version scheme, so versions such as 11.0.2 match neither
     * flag.
     */
    public static final boolean JRE6 = System.getProperty("java.version").startsWith("1.6.");
    public static final boolean JRE8 = System.getProperty("java.version").startsWith("1.8.");

	/**
	This method is used to selectively apply a Windows 7 look and feel to Windows systems.
	This does not include the Mac OS X look and feel.
	
	@return <code>true</code> if the 'win7' look and feel should be used.
	<code>false</code> if the native (if available) should be used.
	*/
	public static boolean useWindows7LookAndFeel() {
		
		// The constant always equals "win7", so this returns true on every platform except Mac OS
		// X.
		if (BG_TSystem.MAC_OS_X) {
			
			// ... for Mac X, do not try to use Windows 7
			return false;
		
		} else {
			
			// ... for any other platform, try to use Windows 7
			return BG_PROPERTIES_PILOT_LAF.equals("win7");	
		}
	}
    
    /**
	Determines whether Quartz rendering is used.
	*/
	private static boolean useQuartz() {

		// useQuartz reads MAC_OS_X, which must stay declared above QUARTZ_RENDERING. Otherwise the
		// static initializer would read false.
		try {
			return MAC_OS_X && (System.getProperty("java.version").startsWith("1.6.") || System.getProperty("java.version").startsWith("1.5.")) 
					&& "true".equals(System.getProperty("apple.awt.graphics.UseQuartz"));
		}
		
		// ... intercept any error
		catch (final Throwable throwable) {
			// Any failure while reading the properties, for example a SecurityException, yields
			// false.
			throwable.printStackTrace();
			return false;
		}
	}
}
