/*
 * Static helpers for a server. One group wraps native methods from the library that LoadDLL loads
 * once: process id, file copy, file attributes, directory creation, build number and product tree
 * name. Other groups call a licensing class by reflection, detect the Mac runtime, work out an
 * install root from the class path, percent-encode strings, open resources and turn partial
 * results into exceptions. Each native wrapper calls LoadDLL first, then catches any Throwable,
 * prints its stack trace and returns a fallback value. Build number, product tree name and Mac
 * state are cached in static fields after their first lookup.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 *  helper struct with static members without constructor
 */

public abstract class BG_TUtils
{
	/**
	 * LoadDLL sets this to true even when loading fails, so the load is tried at most once; later
	 * native calls then throw, and their wrappers catch it.
	 */
	private static boolean sDLLLoaded = false;
	/**
	 * -1 means not yet probed; RunningOnMac sets 0 for no Mac, 1 for classic Mac OS and 2 for Mac
	 * OS X.
	 */
	private static short sMacState = -1;
	private static String sBuildNumber = null;
	private static final Object sBuildNumberLock = new Object();
	private static String sProductTreeName = null;
	private static final Object sProductTreeNameLock = new Object();
	/**
	 * Loaded by name through reflection in the Flex methods, so this class has no compile-time
	 * dependency on it.
	 */
	private static final String sFlexJniClass = "com.ralletor.bg.core.base.flex.flexjni.FlexJni";
	private static final Object sFlexJniLock = new Object();
	
	/**
	 * Passed unchanged to nSetFileAttribute; the native code interprets them.
	 */
	public final static short FILE_ATTRIBUTE_READONLY = 5;
	public final static short FILE_ATTRIBUTE_HIDDEN = 6;

	// prohibit creation of instances
	private BG_TUtils() {}
	
	public static int ProcessID()
	{
		// The library must be loaded before any native method runs, or the call throws an
		// UnsatisfiedLinkError that the catch below would turn into -1.
		LoadDLL();
		
		int res = -1;
		try
		{
			res = nProcessID();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		return res;
	}
	
	private static native int nProcessID();

	
	/**
	 * Returns whatever nCopyFile returns, or the failure text if anything throws, including an
	 * IOException from getCanonicalPath; the native side receives canonical absolute paths.
	 */
	public static String CopyFile(File src, File dst, boolean overwrite)
	{
		LoadDLL();

		String res = null;
		try
		{
			res = nCopyFile(src.getCanonicalPath(), dst.getCanonicalPath(), overwrite);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			res = t.getMessage()!=null ? t.getMessage() : t.toString();  // Throwable.getMessage() may return null in rare cases
		}
		
		return res;
	}

	/**
	 * Unlike the File overload, this passes the strings to native code without canonicalizing
	 * them.
	 */
	public static String CopyFile(String src, String dst, boolean overwrite)
	{
		LoadDLL();

		String res = null;
		try
		{
			res = nCopyFile(src, dst, overwrite);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			res = t.getMessage()!=null ? t.getMessage() : t.toString();  // Throwable.getMessage() may return null in rare cases
		}
		
		return res;
	}

	private static native String nCopyFile(String src, String dst, boolean overwrite);
	
	
	private static void DumpThreads()
	{
		LoadDLL();
		
		try
		{
			nRaise(21);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	private static native void nRaise(int signum);

	
	/**
	 * Double-checked lazy init: the outer test skips locking once the value is set, and the inner
	 * test stops two threads from both calling native code. On failure "?.?" is cached, so the
	 * native call is never retried.
	 */
	public static String BuildNumber()
	{
		if(sBuildNumber == null)
		{
			synchronized(sBuildNumberLock)
			{
				if(sBuildNumber == null)
				{
					LoadDLL();
					
					try
					{
						sBuildNumber = nBuildNumber();
					}
					catch(Throwable t)
					{
						t.printStackTrace();
						sBuildNumber = "?.?";
					}
				}
			}
		}
		
		return sBuildNumber;
	}
	
	private static native String nBuildNumber();


	/**
	 * Same lazy pattern as BuildNumber, with "?" cached on failure.
	 */
	public static String ProductTreeName()
	{
		if(sProductTreeName == null)
		{
			synchronized(sProductTreeNameLock)
			{
				if(sProductTreeName == null)
				{
					LoadDLL();
					
					try
					{
						sProductTreeName = nProductTreeName();
					}
					catch(Throwable t)
					{
						t.printStackTrace();
						sProductTreeName = "?";
					}
				}
			}
		}
		
		return sProductTreeName;
	}
	
	private static native String nProductTreeName();
	
	
	/**
	 * Each call loads the class and runs flex_init, the query and then flex_exit, all under
	 * sFlexJniLock, so calls from different threads do not interleave. It returns true only when
	 * flex_info returns 0; a missing class or method or any exception leaves -1 and gives false.
	 */
	public static boolean FlexInfo(String featureName)
	{
		int flexRes = -1;
		
		synchronized(sFlexJniLock)
		{
			try
			{
				Class flexClass = Class.forName(sFlexJniClass);
					
				Method flexInitMethod = flexClass.getMethod("flex_init");
				flexInitMethod.invoke(flexClass);
				
				Method flexInfoMethod = flexClass.getMethod("flex_info", new Class[] {String.class});
				flexRes = ((Integer)(flexInfoMethod.invoke(flexClass, new Object[] {featureName}))).intValue();
	
				Method flexExitMethod = flexClass.getMethod("flex_exit");
				flexExitMethod.invoke(flexClass);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
	
		return flexRes == 0;
	}

	/**
	 * Any failure returns 0, the same value as a feature with no licenses.
	 */
	public static int FlexNumber(String featureName)
	{
		int number = 0;

		synchronized(sFlexJniLock)
		{
			try
			{
				Class flexClass = Class.forName(sFlexJniClass);
					
				Method flexInitMethod = flexClass.getMethod("flex_init");
				flexInitMethod.invoke(flexClass);
					
				Method flexNumberLicensesMethod = flexClass.getMethod("flex_numberlicenses", new Class[] {String.class});
				number = ((Integer)(flexNumberLicensesMethod.invoke(flexClass, new Object[] {featureName}))).intValue();
	
				Method flexExitMethod = flexClass.getMethod("flex_exit");
				flexExitMethod.invoke(flexClass);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
		
		return number;
	}
	
	/**
	 * Passes true as the second argument of flex_vendorstring; returns null on any failure.
	 */
	public static String FlexVendorString(String featureName)
	{
		String vendorString = null;
		
		synchronized(sFlexJniLock)
		{
			try
			{
				Class flexClass = Class.forName(sFlexJniClass);
					
				Method flexInitMethod = flexClass.getMethod("flex_init");
				flexInitMethod.invoke(flexClass);
					
				Method flexVendorStringMethod = flexClass.getMethod("flex_vendorstring", new Class[] {String.class, boolean.class});
				vendorString = (String)(flexVendorStringMethod.invoke(flexClass, new Object[] {featureName, true}));
	
				Method flexExitMethod = flexClass.getMethod("flex_exit");
				flexExitMethod.invoke(flexClass);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}

		return vendorString;
	}

	
	public static String UniqueID()
	{
		return UUID.randomUUID().toString();
	}
	
	
	/**
	 * Fast path without a lock, then a second check under the class lock. If loading fails, all
	 * system properties are printed to stderr first, so the library search settings appear next to
	 * the error.
	 */
	static void LoadDLL()
	{
		if(sDLLLoaded)
			return;

		synchronized(BG_TUtils.class)
		{
			if(!sDLLLoaded)
			{
				try
				{
					System.loadLibrary("bgtypesjbltin");
				}
				catch(Throwable t)
				{
					PrintSystemProperties(System.err);
					t.printStackTrace();
				}
				finally
				{
					sDLLLoaded = true;
				}
			}
		}
	}
	
	/**
	 * Prints each property as "key   :   value" on its own line, between a header line and a
	 * separator line.
	 */
	public static void PrintSystemProperties(PrintStream ps)
	{
		ps.println("System properties:");
		
		Properties sysProps = System.getProperties();
		for(Enumeration e = sysProps.keys(); e.hasMoreElements(); /**/)
		{
			Object key = e.nextElement();
			Object val = sysProps.get(key);
			ps.print(key.toString());
			ps.print("   :   ");
			ps.println(val.toString());
		}
		
		ps.println("==================");
	}
	
	/**
	 * Probes classes found only in Apple runtimes: finding the first one sets 2 (OS X), and only
	 * if that fails is the older one tried, setting 1. A failed probe sets 0. Class.forName never
	 * returns null, so a successful lookup always sets the state. The result is computed once, and
	 * the version line is printed only on that first run.
	 */
	public static synchronized boolean RunningOnMac()
	{
		if(sMacState < 0)
		{
			// test for Mac OS X
			try
			{
				if(Class.forName("com.apple.eawt.ApplicationEvent") != null)
					sMacState = 2;
			}
			catch(Throwable t)
			{
				sMacState = 0;
			}

			if(sMacState < 2)
			{
				// test for Mac OS 9
				try
				{
					if(Class.forName("com.apple.mrj.MRJApplicationUtils") != null)
						sMacState = 1;
				}
				catch(Throwable t)
				{
					sMacState = 0;
				}
			}
			
			if(sMacState > 0)
			{
				String version = System.getProperty("java.vm.version");
				if(version == null)
					version = System.getProperty("java.version");
				if(version == null)
					version = "??";

				System.out.println("Running on Mac OS " + (sMacState < 2 ? "classic" : "X") + " java version:" + version);
			}
		}
		
		return sMacState > 0;
	}
	
	/**
	 * Synchronized on the class like RunningOnMac, so the nested call re-enters the same lock.
	 */
	public static synchronized boolean RunningOnMac9()
	{
		if(sMacState < 0)
			RunningOnMac();

		return sMacState == 1;
	}

	public static synchronized boolean RunningOnMacX()
	{
		if(sMacState < 0)
			RunningOnMac();
			
		return sMacState >= 2;
	}

	
	/**
	 * Parses the single character at index 2 of the version, so "1.4" gives 4 and counts as Java
	 * 2. Shorter or non-numeric strings throw inside the try and leave false; java.vm.version is
	 * checked only when the first property did not give true.
	 */
	private static boolean IsJava2()
	{
		boolean IsJava2 = false;
		
		String version = System.getProperty("java.specification.version");
		if(version != null)
		{
			try
			{
				int majorVersion = Integer.parseInt(version.substring(2,3));
				if(majorVersion > 1)
					IsJava2 = true;
			}
			catch(Throwable t)
			{
			}
		}

		version = System.getProperty("java.vm.version");
		if(!IsJava2 && version != null)
		{
			try
			{
				int majorVersion = Integer.parseInt(version.substring(2,3));
				if(majorVersion > 1)
					IsJava2 = true;
			}
			catch(Throwable t)
			{
			}
		}

		return IsJava2;
	}
	
	/**
	 * The bg.cp property wins when it is set. Otherwise the first class path entry is taken when
	 * module is null or IsJava2 is true, and else the first entry whose text contains module. A
	 * directory entry yields its parent and a file entry its grandparent, e.g.
	 * /opt/app/lib/core.jar gives /opt/app. The result is null if nothing matches, or if a parent
	 * is missing, because new File(null) throws and the outer catch leaves root unset.
	 */
	public static String CalcRoot(String module)
	{
		String root = null;
		String candidate = null;
		boolean found = false;

		// Use the bg.cp entry, if the property is set
		candidate = System.getProperty("bg.cp");
		if(candidate != null)
			found = true;

		if(!found)
		{
			// Search each element of java.class.path
			String classpath = System.getProperty("java.class.path");
			StringTokenizer st = new StringTokenizer(classpath, System.getProperty("path.separator"));
			
			boolean isJava2Or3 = IsJava2();
			
			while(!found && st.hasMoreTokens()) 
			{ 
				candidate = st.nextToken();
				if(module == null)
				{
					found = true;
				}
				else
				{
					// with Java 2 or 3 we just pick the first entry
					if(isJava2Or3)
						found = true;
					else if(candidate.lastIndexOf(module) != -1)
						found = true;
				}
			}
		}

		if(found)
		{
			try
			{
				File file = new File(candidate);
				try
				{
					// If canonicalization fails, the path as given is kept.
					file = new File(file.getCanonicalPath());
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
				
				// if the entry is a directory we return its parent,
				// if it's a file we return the parent of its parent directory
				if(file.isDirectory())
					root = file.getParent();
				else
				{
					root = (new File(file.getParent())).getParent();
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}

		return root;
	}

	
	/**
	 * Null if the local host name cannot be resolved.
	 */
	public static String HostName()
	{
		String res = null;
		try
		{
			res = InetAddress.getLocalHost().getHostName();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		return res;
	}
	
	
	public static boolean SetFileAttribute(File file, short attribute, boolean set)
	{
		LoadDLL();
		
		boolean res = false;
		try
		{
			// Returns false when canonicalization or the native call throws.
			res = nSetFileAttribute(file.getCanonicalPath(), attribute, set);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return res;
	}

	private static native boolean nSetFileAttribute(String name, short attribute, boolean set);


	/**
	 * Returns -2 when newPath does not exist and -1 when anything throws; otherwise the native
	 * result. nCreateDirectoryEx is used when origPath is missing and nApplyAttributes when it
	 * exists, and both receive canonical paths.
	 */
	public static int CreateDirectoryEx(File origPath, File newPath)
	{
		LoadDLL();

		int res = -1;
		try
		{
			if(newPath.exists())
			{
				String orig = origPath.getCanonicalPath();
				String npath = newPath.getCanonicalPath();
				
				if(!origPath.exists())
					res = nCreateDirectoryEx(orig, npath);
				else
					res = nApplyAttributes(orig, npath);
			}
			else
				res = -2;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return res;
	}
	
	private static native int nCreateDirectoryEx(String orig, String npath);
	private static native int nApplyAttributes(String orig, String npath);

	
	/**
	 * Characters in the listed set pass through unchanged. Every other char is encoded as UTF-8,
	 * and each byte is written as % plus two lowercase hex digits, e.g. space gives %20 and 'é'
	 * gives %c3%a9.
	 */
	public static String EncodeRFC2396(String str)
	{
		if(str == null)
			return null;

		// The extra 20 leaves room for a few escapes before the buffer must grow.
		StringBuffer buf = new StringBuffer(str.length()+20);
		boolean escaped = false;

		char [] wraper = new char[1];
		
		for(int i=0; i<str.length(); i++)
		{
			char c = str.charAt(i);
			if( (c>='0' && c<='9') || (c>='a' && c<='z') || (c>='A' && c<='Z') ||
				c=='!' || c=='-' || c=='_' || c=='.' || c=='~' ||
				c=='*' || c=='\'' || c=='(' || c==')' || c==',' ||
				c==';' || c==':' || c=='$' || c=='&' || c=='+' ||
				c=='=' || c=='?' || c=='/' || c=='[' || c==']' || c=='@')
			{
				buf.append(c);
			}
			else
			{
				escaped = true;
				byte [] bytes = null;
				try
				{
					wraper[0] = c;
					bytes = (new String(wraper)).getBytes("UTF8");
					for(int j=0; j<bytes.length; j++)
					{
						buf.append('%');
						// escapes always take two hex digits
						if(((int)bytes[j] & 0xFF) < 0x10)
							buf.append('0');
						// Masking with 0xFF maps the signed byte to 0..255, so a byte above 0x7F
						// prints as two digits rather than ffffffxx.
						buf.append(Integer.toHexString((int)bytes[j] & 0xFF));
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// if there was no conversion done, return the input string
		return escaped ? buf.toString() : str;
	}

	/**
	 * A null loader searches only the system loader; otherwise the system loader is tried when the
	 * given one finds nothing. Returns null when the resource is not found, while I/O errors from
	 * opening it reach the caller, who must close the returned stream.
	 */
	public static InputStream GetResource(ClassLoader loader, String resourceName, String traceMsg) throws Exception
	{
		InputStream strm = null;

		URL url = null;
		if(loader == null)
			url = ClassLoader.getSystemResource(resourceName);
		else
		{
			url = loader.getResource(resourceName);
			// fall back to the system class loader if the given loader does not find the resource
			if(url == null)
				url = ClassLoader.getSystemResource(resourceName);
		}

		if(url != null) 
		{
			if(traceMsg != null)
				System.out.println(traceMsg + url);

			// create a stream on the resource
			java.net.URLConnection conn = url.openConnection();
			strm = conn.getInputStream();
		}
		
		return strm;
	}
	
	
	/**
	 * This method returns an Exception instance representing the partialResult object returned by partial result supporting calls
	 */
	public static Exception toResultException(Object partialResult)
	{
		// An Exception is returned as is. Anything else, null included, is wrapped together with
		// the throwables found inside it, a list that is null when none are found.
		Exception exc = null;
		if(partialResult instanceof Exception)
			exc = (Exception)partialResult;
		else
		{
			// create the exception object from the partialResult
			List<Throwable> detailedExceptions = getExceptionsFromPartialResult(partialResult);
			exc = new BG_TPartialResultException(partialResult, detailedExceptions);
		}
		return exc;
	}
	
	/**
	 * this method iterates through the given partialResult object and collects contained throwables, if any
	 */
	private static List<Throwable> getExceptionsFromPartialResult(Object partialResult)
	{
		// Recursive walk: a Throwable yields a one-element list, a Map is searched through its
		// values and a Collection through each element, nested ones included. Anything else yields
		// null, so callers test for null rather than for an empty list. Example: ["ok", {k: e1},
		// [e2]] gives [e1, e2].
		List<Throwable> exceptionList = null;
		
		if(partialResult instanceof Throwable)
			// simple case
			exceptionList = Collections.singletonList((Throwable)partialResult);
		else if(partialResult instanceof Map)
			// delegate to collection case
			exceptionList = getExceptionsFromPartialResult(((Map<?, ?>)partialResult).values());
		else if(partialResult instanceof Collection)
		{
			for(Object o : (Collection)partialResult)
			{
				List<Throwable> excFromO = getExceptionsFromPartialResult(o);
				if(excFromO != null)
				{
					// Created lazily so the result stays null when no element holds a throwable.
					// It is a fresh ArrayList because the singleton lists returned by the
					// recursion cannot be added to.
					if(exceptionList == null)
						exceptionList = new ArrayList<Throwable>();
					exceptionList.addAll(excFromO);
				}
			}
		}
		
		return exceptionList;
	}
}
