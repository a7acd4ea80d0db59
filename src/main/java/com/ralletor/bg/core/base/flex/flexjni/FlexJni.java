/*
 * Exposes native flex functions to Java through static wrappers. Each public method first calls
 * LoadLibrary, so the native libraries are loaded before any native call, then passes its
 * arguments to the matching private native method. The load state lives in a static flag, and a
 * lock on the class guards it.
 */
package com.ralletor.bg.core.base.flex.flexjni;

public class FlexJni {
	/**
	 * Set once loading has been tried. It is read first without the lock and then checked again
	 * under it, so concurrent first callers load only once.
	 */
	private static boolean sDLLLoaded = false;

	private FlexJni()
	{

	}
	
	public static long flex_init()
	{
		LoadLibrary();
		return nflex_init();
	}

	public static long flex_initEx(int i)
	{
		LoadLibrary();
		return nflex_initEx(i);
	}
	
	public static void flex_exit()
	{
		LoadLibrary();
		nflex_exit();
	}
	
	public static int flex_info(String value)
	{
		LoadLibrary();
		return nflex_info(value);
	}
	
	public static int flex_numberlicenses(String value)
	{
		LoadLibrary();
		return nflex_numberlicenses(value);
	}
	
	public static void flex_alloc(String value)
	{
		LoadLibrary();
		nflex_alloc(value);
	}
	
	public static void flex_free(String value)
	{
		LoadLibrary();
		nflex_free(value);
	}
	
	public static void flex_set_location(String value)
	{
		LoadLibrary();
		nflex_set_location(value);
	}

	/**
	 * When free is true and a value came back, nflex_free is called with the vendor string, not
	 * with the returned value.
	 */
	public static String flex_vendorstring(String vendor, boolean free) {
		LoadLibrary();
		String sValue = nflex_vendorstring(vendor);
		if (free && sValue != null) {
			nflex_free(vendor);
		}
		return sValue;
	}
	
	private static void LoadLibrary() {
		if (sDLLLoaded) {
			return;
		}
		synchronized (FlexJni.class) {
			if (sDLLLoaded) {
				return;
			}
			
			try {
				// A failure here is only printed, so flexjni is still loaded next.
				System.loadLibrary("flex");
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Loading is attempted only once, even if it fails
			try {
				System.loadLibrary("flexjni");
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			} finally {
				sDLLLoaded = true;
			}
		}
	}

	private static native long nflex_init();
	private static native long nflex_initEx(int i);
	private static native void nflex_exit();
	private static native int nflex_info(String sResponse);
	private static native int nflex_numberlicenses(String sResponse);
	private static native int nflex_alloc(String sResponse);
	private static native int nflex_free(String sResponse);
	private static native void nflex_set_location(String sResponse);
	private static native String nflex_vendorstring(String sResponse);
}
