/*
 * Static helpers that front a native library, a license class loaded by reflection, and a few JVM
 * properties, plus the parsing of aeresource URIs into local files. Native wrappers first call
 * LoadDLL, then catch exceptions, print them and return a sentinel value instead of throwing.
 * Build number, product tree name, host name and the Mac check are computed once and cached in
 * static fields. An aeresource URI is split into a type and a path. The type picks a root folder,
 * either from a built-in share or from the table filled by registerResourceRoot, and the path is
 * resolved under that root.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * This class contains utility methods.
 */

public abstract class BG_TUtils
{
// Members:
    private static boolean  sDLLLoaded = false;
    /**
     * Mac detection cache: -1 means not yet checked. RunningOnMac sets it to 0 or 2, and the other
     * Mac checks read it.
     */
    private static short    sMacState = -1;
    /**
     * Cached local host name; stays null until a lookup in HostName succeeds.
     */
    private static String   sHostName;

    /**
     * Filled once by BuildNumber under sBuildNumberLock. After a native failure it holds the
     * placeholder, so the native call is not retried.
     */
    private static String           sBuildNumber;
    private static final Object     sBuildNumberLock = new Object();

    private static String           sProductTreeName;
    private static final Object     sProductTreeNameLock = new Object();

    /**
     * Looked up by name through reflection on every Flex call, so the class only has to be present
     * at run time.
     */
    private static final String     sFlexJniClass = "com.ralletor.bg.core.base.flex.flexjni.FlexJni";
    /**
     * Serializes every flex_init, query and flex_exit sequence, so two threads never interleave
     * one caller's init and exit with another's.
     */
    private static final Object     sFlexJniLock = new Object();

// Construction:
    /**
     * Private constructor to prevent us from being instantiated.
     */
    private BG_TUtils()
    {
    }

// Methods:
    /**
     * Returns the current process ID.
     */
    public static int  ProcessID()
    {
        LoadDLL();
        // Stays -1 when the native call throws an Exception.
        int processID = -1;

        try
        {
            processID = nProcessID();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return processID;
    }

    private static native int  nProcessID();

    /**
     * Copies a file natively; returns the native result or the error message.
     */
    public static String  CopyFile(File from, File to, boolean overwrite)
    {
        LoadDLL();
        String result = null;

        try
        {
            // Both paths are canonicalized first, so relative paths resolve against the working
            // directory; an IOException from getCanonicalPath is reported the same way as a native
            // failure.
            result = nCopyFile(from.getCanonicalPath(), to.getCanonicalPath(), overwrite);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // The exception text takes the place of the native result. toString is used when the
            // exception has no message, so the result is non-null after any caught exception.
            result = e.getMessage();
            if (result == null)
            {
                result = e.toString();
            }
        }

        return result;
    }

    /**
     * Copies a file natively; returns the native result or the error message.
     */
    public static String  CopyFile(String from, String to, boolean overwrite)
    {
        LoadDLL();
        String result = null;

        try
        {
            // Unlike the File overload, the strings reach the native side unchanged, without
            // canonicalization.
            result = nCopyFile(from, to, overwrite);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = e.getMessage();
            if (result == null)
            {
                result = e.toString();
            }
        }

        return result;
    }

    private static native String  nCopyFile(String from, String to, boolean overwritefiles);

    /**
     * Raises signal 21 to request a thread dump from the Java VM.
     */
    private static void  DumpThreads()
    {
        LoadDLL();

        try
        {
            nRaise(21 /* = SIGBREAK. Note that this one only works with Windows. */);
        }
        catch(Exception e)
        {
               e.printStackTrace();
        }
    }

    private static native void  nRaise(int sig);

    /**
     * Returns the product build number.
     */
    public static String  BuildNumber()
    {
        // Double-checked lazy init. The unsynchronized test skips the lock once a value is cached,
        // and the second test under the lock stops two threads that both saw null from calling the
        // native side twice.
        if (sBuildNumber == null)
        {
            synchronized(sBuildNumberLock)
            {
                if (sBuildNumber == null)
                {
                    LoadDLL();

                    try
                    {
                        sBuildNumber = nBuildNumber();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        // The placeholder is cached on failure, so later calls return it at once
                        // instead of retrying.
                        sBuildNumber = "?.?";
                    }
                }
            }
        }

        return sBuildNumber;
    }

    private static native String  nBuildNumber();

    /**
     * Returns the product tree name.
     */
    public static String  ProductTreeName()
    {
        // Lazily cached in the same way as BuildNumber; on failure the placeholder "?" is cached.
        if (sProductTreeName == null)
        {
            synchronized(sProductTreeNameLock)
            {
                if (sProductTreeName == null)
                {
                    LoadDLL();

                    try
                    {
                        sProductTreeName = nProductTreeName();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        sProductTreeName = "?";
                    }
                }
            }
        }

        return sProductTreeName;
    }

    private static native String  nProductTreeName();

    /**
     * Returns TRUE if you have at least one available license, FALSE otherwise.
     */
    public static boolean  FlexInfo(String featurename)
    {
        // Stays -1 when anything in the reflective sequence throws, so a missing class or a failed
        // call reads as no license. Only a flex_info result of 0 gives true.
        int result = -1;
        synchronized(sFlexJniLock)
        {
            try
            {
                {
                    // flex_init, the query and flex_exit are invoked as static methods, so the
                    // Class object passed to invoke is ignored as the receiver.
                    java.lang.Class<?>    c = java.lang.Class.forName(sFlexJniClass);
                    Method      m = c.getMethod("flex_init");

                    m.invoke(c);
                    m = c.getMethod("flex_info", new java.lang.Class[] { String.class });
                    result = ((Integer)m.invoke(c, new Object[] { featurename })).intValue();
                    m = c.getMethod("flex_exit");
                    m.invoke(c);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return result == 0; /* returns true if we have a license */
        }
    }

    /**
     * Returns the number of available licenses for the given feature.
     */
    public static int  FlexNumber(String featurename)
    {
        return doFlexNumber("flex_numberlicenses", featurename);
    }

    /**
     * Like BG_TUtils.FlexNumber(), but queries flex_numberlicensesex.
     */
    public static int  FlexNumberEx(String featurename)
    {
        return doFlexNumber("flex_numberlicensesex", featurename);
    }

    /**
     * Calls the given FlexJni counting method for the feature.
     */
    private static int  doFlexNumber(String methodname, String featurename)
    {
        // Stays 0 when the reflective sequence throws, which cannot be told apart from a real
        // count of zero.
        int result = 0;
        synchronized(sFlexJniLock)
        {
            try
            {
                {
                    Class<?>    c = java.lang.Class.forName(sFlexJniClass);
                    Method      m = c.getMethod("flex_init");

                    m.invoke(c);
                    // The counting method is chosen by name. It must be a public static method
                    // taking one String and returning an int, or the lookup or the cast throws and
                    // 0 is returned.
                    m = c.getMethod(methodname, new java.lang.Class[] { String.class });
                    result = ((Integer)m.invoke(c, new Object[] { featurename })).intValue();
                    m = c.getMethod("flex_exit");
                    m.invoke(c);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Returns the vendor string of the license for the given feature.
     */
    public static String  FlexVendorString(String featurename)
    {
        // Stays null when the class, a method or a call fails.
        String result = null;
        synchronized(sFlexJniLock)
        {
            try
            {
                {
                    java.lang.Class<?>    c = java.lang.Class.forName(sFlexJniClass);
                    Method      m = c.getMethod("flex_init");

                    m.invoke(c);
                    // flex_vendorstring takes a second boolean argument, and TRUE is always passed
                    // here.
                    m = c.getMethod("flex_vendorstring", new java.lang.Class[] { String.class, boolean.class });
                    result = (String)m.invoke(c, new Object[] { featurename, Boolean.TRUE });
                    m = c.getMethod("flex_exit");
                    m.invoke(c);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
    * Creates a random UUID String.
    */
    public static String  UniqueID()
    {
        // A random version 4 UUID in its standard 36-character form of hex digits and hyphens.
        return UUID.randomUUID().toString();
    }

    /**
     * Attempts System.loadLibrary once per process. The flag is set in finally, so after a
     * failure, which is logged together with all system properties, later calls return at once and
     * the load is not retried. The unsynchronized test lets every call after the first skip the
     * class lock.
     */
    static void  LoadDLL()
    {
        if (sDLLLoaded)
        {
            return;
        }
        synchronized(BG_TUtils.class)
        {
            if (!sDLLLoaded)
            {
                try
                {
                    {
                        System.loadLibrary("bgtypesjbltin");
                    }
                }
                catch(Throwable e)
                {
                    PrintSystemProperties(System.err);
                    e.printStackTrace();
                }
                finally
                {
                    sDLLLoaded = true;
                }
            }
        }
    }

    /**
     * Prints every system property as a "key   :   value" line between a header and a separator
     * line, in the order the Properties enumeration yields, not sorted.
     */
    public static void  PrintSystemProperties(PrintStream out)
    {
        out.println("System properties:");
        Properties  props = System.getProperties();
        Enumeration  keys = props.keys();

        while (keys.hasMoreElements())
        {
            Object  key = keys.nextElement();
            Object  value = props.get(key);

            out.print(key.toString());
            out.print("   :   ");
            out.println(value.toString());
        }
        out.println("==================");
    }

    /**
     * Classifies os.name on the first call: a name starting with "mac os x", in any case, gives
     * state 2 and anything else gives 0. The version line is printed only on that first call and
     * only on a Mac.
     */
    public static synchronized boolean  RunningOnMac()
    {
        if (sMacState < 0)
        {
            String hostOS = System.getProperty("os.name");

            if (hostOS.toLowerCase().startsWith("mac os x"))
            {
                sMacState = 2;
            }
            else
            {
                sMacState = 0;
            }
            if (sMacState > 0)
            {
                // java.vm.version is preferred, then java.version, then "??", so the log line
                // never prints null.
                String javaVers = System.getProperty("java.vm.version");

                if (javaVers == null)
                {
                    javaVers = System.getProperty("java.version");
                }
                if (javaVers == null)
                {
                    javaVers = "??";
                }
                System.out.println("Running on Mac OS " + ((sMacState < 2) ? "classic" : "X") + " java version:" + javaVers);
            }
        }

        return sMacState > 0;
    }

    public static synchronized boolean  RunningOnMac9()
    {
        if (sMacState < 0)
        {
            RunningOnMac();
        }
        return sMacState == 1;
    }

    /**
     * Calling RunningOnMac from here works because both methods lock the same class monitor, which
     * is reentrant.
     */
    public static synchronized boolean  RunningOnMacX()
    {
        if (sMacState < 0)
        {
            RunningOnMac();
        }
        return sMacState >= 2;
    }

    /**
     * Decides from version strings whether the JVM is 1.2 or later. For "1.8" the character at
     * index 2 is 8, which is greater than 1, so the result is true. For "17" substring(2, 3)
     * throws and the exception is ignored; parsing the whole string then gives 17 >= 11, so the
     * result is true.
     */
    private static boolean  IsJava2()
    {
        boolean result = false;

        /*
         * Try java.specification.version first: a minor
         * digit above 1 (as in "1.2") means Java 2 or better.
         */
        String  spec_version = System.getProperty("java.specification.version");

        if (spec_version != null)
        {
            try
            {
                result = Integer.parseInt(spec_version.substring(2, 3)) > 1;
            }
            catch(Exception e)
            {
            }
        }
        try
        {
            /* Newer releases report a plain major version such as "11" */
            if (!result && spec_version != null && Integer.parseInt(spec_version) >= 11)
            {
                result = true;
            }
        }
            catch(Exception e)
        {
        }
        /*
         * Otherwise fall back to java.vm.version.
         */
        String vm_version = System.getProperty("java.vm.version");
        // java.vm.version is tried only when both checks on the specification version failed or
        // that property is missing, using the same character at index 2.
        if (!result && vm_version != null)
        {
            try
            {
                result = Integer.parseInt(vm_version.substring(2, 3)) > 1;
            }
            catch(Exception e)
            {
            }
        }

        return result;
    }

    /**
     * Finds the installation root from a class path entry. The bg.cp property, when set, is used
     * directly as that entry. Otherwise the first java.class.path entry is taken when matchpattern
     * is null or IsJava2 is true; failing that, the first entry containing matchpattern is used. A
     * directory yields its parent and a file yields its grandparent, so /opt/app/lib/core.jar
     * gives /opt/app and /opt/app/classes gives /opt/app. Returns null when no entry matches or a
     * step throws.
     */
    public static String  CalcRoot(String matchpattern)
    {
        String cproot = System.getProperty("bg.cp");

        String root = null;

        boolean found = false;

        if (cproot == null)
        {
            cproot = System.getProperty("java.class.path");

            StringTokenizer tok = new StringTokenizer(cproot, System.getProperty("path.separator"));

            boolean javaGreaterThan1_1 = IsJava2();


            while (!found && tok.hasMoreTokens())
            {
                cproot = tok.nextToken();
                if (matchpattern == null)
                {
                    found = true;
                    break;
                }
                // On any JVM that is 1.2 or later the pattern is not consulted, so the first class
                // path entry is always taken.
                if (javaGreaterThan1_1)
                {
                    found = true;
                    break;
                }
                if (cproot.lastIndexOf(matchpattern) != -1)
                {
                    found = true;
                    break;
                }
            }
        }
        else
        {
            found = true;
        }

        if (found)
        {
            try
            {
                File cpfile = new File(cproot);

                try
                {
                    // Canonicalizing resolves a relative entry such as lib/core.jar against the
                    // working directory, so the parent lookups below see real directories. On
                    // failure the raw path is kept.
                    cpfile = new File(cpfile.getCanonicalPath());

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                if (cpfile.isDirectory())
                {
                    root = cpfile.getParent();
                }
                else
                {
                    File libdir = new File(cpfile.getParent());

                    root = libdir.getParent();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return root;
    }

    /**
    * Returns the hostname
    */
    public static String  HostName()
    {
        // The field is read once into a local, so the value tested for null is the one returned.
        // Failures are not cached, and the next call retries the lookup.
        String result = sHostName;
        if (result == null)
        {
            try
            {
                sHostName = InetAddress.getLocalHost().getHostName();
                result = sHostName;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static final short FILE_ATTRIBUTE_READONLY = 5;
    public static final short FILE_ATTRIBUTE_HIDDEN = 6;

    /**
     * Returns false when canonicalizing the path or the native call throws. The attribute code,
     * such as FILE_ATTRIBUTE_HIDDEN, is passed to the native side unchanged.
     */
    public static boolean  SetFileAttribute(File filename, short attribute, boolean enabled)
    {
        LoadDLL();
        boolean result = false;

        try
        {
            result = nSetFileAttribute(filename.getCanonicalPath(), attribute, enabled);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    private static native boolean  nSetFileAttribute(String filename, short attribute, boolean enabled);

    /**
     * Returns -2 without any native call when dest does not exist, and -1 when an exception is
     * caught. Otherwise it returns the native result: nCreateDirectoryEx when src does not exist
     * yet, nApplyAttributes when it does.
     */
    public static int  CreateDirectoryEx(File src, File dest)
    {
        LoadDLL();
        int result = -1;

        try
        {
            if (dest.exists())
            {
                String srcfilename = src.getCanonicalPath();
                String destfilename = dest.getCanonicalPath();

                if (!src.exists())
                {
                    result = nCreateDirectoryEx(srcfilename, destfilename);
                }
                else
                {
                    result = nApplyAttributes(srcfilename, destfilename);
                }
            }
            else
            {
                result = -2;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    private static native int  nCreateDirectoryEx(String src, String dest);
    private static native int  nApplyAttributes(String src, String dest);

    /**
     * Percent-encodes every character outside the kept set as the UTF-8 bytes of that char in
     * lowercase hex, so a space becomes %20 and é becomes %c3%a9. '%' is not in the kept set, so
     * a%20b becomes a%2520b. Null comes back as null, and the same String instance is returned
     * when nothing needed encoding.
     */
    public static String  EncodeRFC2396(String url)
    {
        if (url == null)
        {
            return url;
        }
        StringBuilder   sb = new StringBuilder(url.length() + 20);
        boolean encoded = false;
        char character = ' ';
        char[] buf = new char[1];

        for (int i = 0; i < url.length(); i++)
        {
            character = url.charAt(i);
            if (((character >= '0') && (character <= '9')) || ((character >= 'a') && (character <= 'z')) || ((character >= 'A') && (character <= 'Z')) || (character == '!') || (character == '-') || (character == '_') || (character == '.') || (character == '~') || (character == '*') || (character == '\'') || (character == '(') || (character == ')') || (character == ',') || (character == ';') || (character == ':') || (character == '$') || (character == '&') || (character == '+') || (character == '=') || (character == '?') || (character == '/') || (character == '[') || (character == ']') || (character == '@'))
            {
                sb.append(character);
            }
            else
            {
                encoded = true;
                try
                {
                    buf[0] = character;
                    byte[] utf8 = new String(buf).getBytes(StandardCharsets.UTF_8);

                    // TODO: is this conform RFC 2396?
                    for (int j = 0; j < utf8.length; j++)
                    {
                        sb.append('%');
                        sb.append(Integer.toHexString(utf8[j] & 255));
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return encoded ? sb.toString() : url;
    }

    /**
     * Gets the input stream of the given resource and prints the given logprefix.
     */
    public static InputStream  GetResource(ClassLoader cl, String resname, String logprefix) throws Exception
    {
        // Looks the resource up through cl, falling back to the system class loader when cl is
        // null or does not find it, and returns null when neither finds it. A non-null logprefix
        // is printed followed by the resolved URL. Exceptions from opening the connection reach
        // the caller, who must close the returned stream.
        InputStream iresource = null;
        URL resurl = null;

        if (cl == null)
        {
            resurl = ClassLoader.getSystemResource(resname);
        }
        else
        {
            resurl = cl.getResource(resname);
            if (resurl == null)
            {
                resurl = ClassLoader.getSystemResource(resname);
            }
        }
        if (resurl != null)
        {
            if (logprefix != null)
            {
                System.out.println(logprefix + resurl);
            }
            URLConnection urlconnection = resurl.openConnection();

            iresource = urlconnection.getInputStream();
        }

        return iresource;
    }

    /**
     * An Exception result is returned as it is. Anything else, including a Throwable that is not
     * an Exception, is wrapped in BG_TPartialResultException together with the throwables found
     * inside it, or null when none are found.
     */
    public static Exception toResultException(Object result)
    {
        if(result instanceof Exception)
        {
            return (Exception)result;
        }
        else
        {
            List<Throwable> exceptions = getExceptionsFromPartialResult(result);
            return new BG_TPartialResultException(result, exceptions);
        }
    }

    /**
     * Walks the result recursively: a Throwable gives a one-element list, a Map is searched
     * through its values, a Collection through each element, and any other object gives null. For
     * example, a map {a=IOException, b=["ok", IllegalStateException]} yields [IOException,
     * IllegalStateException], in the map's iteration order.
     */
    private static List<Throwable> getExceptionsFromPartialResult(Object result)
    {
        List<Throwable> rc = null;
        if(result instanceof Throwable)
        {
            // singletonList is immutable, which is why the Collection branch collects into its own
            // ArrayList instead of adding to a child's list.
            rc = Collections.singletonList((Throwable)result);
        }
        else if(result instanceof Map)
        {
            Map<?,?> map = (Map<?,?>)result;
            rc = getExceptionsFromPartialResult(map.values());
        }
        else if(result instanceof Collection)
        {
            Collection<?> col = (Collection<?>)result;
            for(Object o : col)
            {
                List<Throwable> throwables = getExceptionsFromPartialResult(o);
                if(throwables != null)
                {
                    if(rc == null)
                    {
                        rc = new ArrayList<Throwable>();
                    }
                    rc.addAll(throwables);
                }
            }
        }
        return rc;
    }

    //////////////////////// AEResource URI protocol ///////////////

    public static final String sAEResourceProtocol = "aeresource";
    public static final String sAEResourceTypeLog = "logging";
    public static final String sAEResourceTypeLogBGMD = "loggingbgmd";
    public static final String sAEResourceTypeWFReport = "wfreports";
    public static final String sAEResourceTypeTmpFolder = "tmpfolder";

    public static String  createAEResourceURI(String hostname, String typedir, String filename)
    {
        StringBuilder sb = new StringBuilder(80);

        sb.append(sAEResourceProtocol);
        sb.append("://");
        sb.append(hostname != null ? hostname : HostName());
        sb.append("/");
        sb.append(typedir);
        sb.append("/");
        sb.append(filename);

        return sb.toString();
    }

    public static String  getTypeFromAEResourceURI(String uri)
    {
        int ditem = uri.indexOf('/', sAEResourceProtocol.length() + 3 + 1); // 3 = ://

        if (ditem < 0)
        {
            return null;
        }
        String result = null;
        int ditem1 = uri.indexOf('/', ditem + 1);

        if (ditem1 > ditem)
        {
            result = uri.substring(ditem + 1, ditem1);
        }
        else
        {
            int qitem1 = uri.indexOf('?', ditem + 1);

            if (qitem1 > ditem)
            {
                result = uri.substring(ditem + 1, qitem1);
            }
            else
            {
                result = uri.substring(ditem + 1);
            }
        }

        return result;
    }

    public static String  getPathFromAEResourceURI(String uri)
    {
        int ditem = uri.indexOf('/', sAEResourceProtocol.length() + 3 + 1); // 3 = ://

        if (ditem < 0)
        {
            return null;
        }
        ditem = uri.indexOf('/', ditem + 1);
        if (ditem < 0)
        {
            return null;
        }
        int ditem1 = uri.indexOf('?', ditem + 1);

        if (ditem1 > ditem)
        {
            return uri.substring(ditem + 1, ditem1);
        }
        else
        {
            return uri.substring(ditem + 1);
        }
    }

    /**
     * aeresource URLs are resolved through the resource roots; any other protocol uses the local
     * name BG_TURL gives for it.
     */
    public static File  URL2File(BG_TURL url) throws Exception
    {
        File result = null;

        if (sAEResourceProtocol.equals(url.GetProtocol()))
        {
            result = AEResource2File(url.toString2());
        }
        else
        {
            result = new File(url.LocalName());
        }

        return result;
    }

    /**
     * The type picks the root. logging, loggingbgmd and wfreports share the logging share: logging
     * uses its tasks subfolder, wfreports its wfreports subfolder, and loggingbgmd the share
     * itself. tmpfolder uses the temp share, and any other type must have been registered in
     * sResourceRoots, or an Exception is thrown.
     */
    public static File  AEResource2File(String resourceuri) throws Exception
    {
        String resourcetype = getTypeFromAEResourceURI(resourceuri);
        String resourcefile = getPathFromAEResourceURI(resourceuri);
        File rootdir = null;

        if (sAEResourceTypeLog.equals(resourcetype) || sAEResourceTypeLogBGMD.equals(resourcetype) || sAEResourceTypeWFReport.equals(resourcetype))
        {
            rootdir = Share2File("AutomationEngineLogging", "LOGGING");
            if (sAEResourceTypeWFReport.equals(resourcetype))
            {
                rootdir = new File(rootdir, "wfreports");
            }
            else if (sAEResourceTypeLog.equals(resourcetype))
            {
                rootdir = new File(rootdir, "tasks");
            }
        }
        else if (sAEResourceTypeTmpFolder.equals(resourcetype))
        {
            rootdir = Share2File("AutomationEngineTmpFolder", "Tmp");
        }
        else
        {
            BG_TURL turl = sResourceRoots.get(resourcetype);

            if (turl == null)
            {
                // Only registered resource roots are supported besides the built-in types.
                throw new Exception("Unsupported resource type: " + resourcetype);
            }
            rootdir = new File(turl.LocalName());
        }

        File result = new File(rootdir, resourcefile);

        if (!result.getAbsoluteFile().toPath().normalize().startsWith(rootdir.getAbsoluteFile().toPath().normalize()))
        {
            throw new Exception("Resource path outside of resource root: " + resourceuri);
        }

        return result;
    }

    /**
     * Prefers the share \\host\sharename on this machine, converted by BG_TURL.LocalToBG_TURL. An
     * exception from LocalToBG_TURL propagates, but a failure of LocalName or a missing share
     * falls back to DATAROOT/subdir.
     */
    private static File  Share2File(String sharename, String subdir) throws Exception
    {
        File result = null;

        // Try to access the network share first
        BG_TURL turl = BG_TURL.LocalToBG_TURL("\\\\" + HostName() + "\\" + sharename);

        try
        {
            result = new File(turl.LocalName());
        }
        catch(Exception e)
        {
        }
        if (result == null || !result.exists())
        {
            // If the share cannot be found, fall back to the local folder under DATAROOT.
            File dataroot = new File(System.getenv("DATAROOT"));

            result = new File(dataroot, subdir);
        }

        return result;
    }

    /**
     * Callback for registerDefaultResourceRoots that maps a key such as bg_data_fonts to the root
     * directory for that type.
     */
    public interface TResourceRootLocator
    {
        BG_TURL  GetRootDirectory(String registryKey) throws Exception;
    }
    /**
     * Hashtable synchronizes each call and rejects null keys and values, which is why
     * registerResourceRoot turns a null root into a removal.
     */
    private static Map<String, BG_TURL> sResourceRoots = new Hashtable<String, BG_TURL>(8);

    public static void  registerResourceRoot(String type, BG_TURL turl)
    {
        if (turl == null)
        {
            sResourceRoots.remove(type);
        }
        else
        {
            sResourceRoots.put(type, turl);
        }
    }

    /**
     * Asks the locator for the root of each of the seven built-in types under the key
     * bg_data_<type>, and a null answer unregisters that type. An exception from the locator stops
     * the loop and leaves the earlier types registered.
     */
    public static void  registerDefaultResourceRoots(TResourceRootLocator locator) throws Exception
    {
        List<String> resourcetypes = new ArrayList<String>(5);

        resourcetypes.add("cms");
        resourcetypes.add("custom");
        resourcetypes.add("dgc");
        resourcetypes.add("fonts");
        resourcetypes.add("ipldata");
        resourcetypes.add("marks");
        resourcetypes.add("screens");

        for (String type : resourcetypes)
        {
            registerResourceRoot(type, locator.GetRootDirectory("bg_data_" + type));
        }
    }
}
