/*
 * Computes platform flags once, in the static initializer, from the os.name, os.version, os.arch
 * and java.version system properties. There is one flag for each listed macOS and Windows release,
 * plus flags for a 64-bit architecture, Quartz rendering and the Java version. Before any flag is
 * set, updateMacOsVersion may overwrite os.version, so every macOS release flag reads the
 * corrected value. The class holds only static state and its private constructor prevents
 * instances.
 */
package com.ralletor.bg.core.server.ui.general;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BG_TSystem
{

    /**
     * True when os.name starts with "mac os x", ignoring case; every macOS release flag below also
     * requires it.
     */
    public static final boolean MAC_OS_X;
    public static final boolean TIGER;
    public static final boolean LEOPARD;
    public static final boolean SNOW_LEOPARD;
    public static final boolean LION;
    public static final boolean MOUNTAIN_LION;
    public static final boolean MAVERICKS;
    public static final boolean YOSEMITE;
    public static final boolean EL_CAPITAN;
    public static final boolean SIERRA;
    public static final boolean HIGH_SIERRA;
    public static final boolean MOJAVE;
    public static final boolean CATALINA;
    public static final boolean BIG_SUR;
    public static final boolean MONTEREY;
    public static final boolean VENTURA;
    public static final boolean SONOMA;
    public static final boolean SEQUOIA;
    public static final boolean WINDOWS;
    public static final boolean WINDOWS_7;
    public static final boolean WINDOWS_8;
    public static final boolean WINDOWS_10;
    public static final boolean ARCH_64;
    public static final boolean QUARTZ_RENDERING;

    /**
     * Fixed look-and-feel choice, compared in useWindows7LookAndFeel.
     */
    private static final String BG_PROPERTIES_PILOT_LAF = "win7"; 

    public static final boolean JRE6;
    public static final boolean JRE7;
    public static final boolean JRE8;
    public static final boolean JRE9;
    
    static
    {
        // Must run before the flags are computed, because it may rewrite os.version. For example,
        // a Mac reporting "10.16" whose sw_vers prints "12.1" then sets MONTEREY instead of
        // BIG_SUR.
        updateMacOsVersion();

        MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
        // Each release flag is a prefix test on os.version, so "10.4.11" sets TIGER and "10.14.6"
        // sets MOJAVE but not TIGER.
        TIGER = MAC_OS_X && System.getProperty("os.version").startsWith("10.4");
        LEOPARD = MAC_OS_X && System.getProperty("os.version").startsWith("10.5");
        SNOW_LEOPARD = MAC_OS_X && System.getProperty("os.version").startsWith("10.6");
        LION = MAC_OS_X && System.getProperty("os.version").startsWith("10.7");
        MOUNTAIN_LION = MAC_OS_X && System.getProperty("os.version").startsWith("10.8");
        MAVERICKS = MAC_OS_X && System.getProperty("os.version").startsWith("10.9");
        YOSEMITE = MAC_OS_X && System.getProperty("os.version").startsWith("10.10");
        EL_CAPITAN = MAC_OS_X && System.getProperty("os.version").startsWith("10.11");
        SIERRA = MAC_OS_X && System.getProperty("os.version").startsWith("10.12");
        HIGH_SIERRA = MAC_OS_X && System.getProperty("os.version").startsWith("10.13");
        MOJAVE = MAC_OS_X && System.getProperty("os.version").startsWith("10.14");
        CATALINA = MAC_OS_X && System.getProperty("os.version").startsWith("10.15");
        // Accepts both the "10.16" compatibility number and the "11" product number.
        BIG_SUR = MAC_OS_X && (System.getProperty("os.version").startsWith("10.16") || System.getProperty("os.version").startsWith("11"));
        MONTEREY = MAC_OS_X && System.getProperty("os.version").startsWith("12");
        VENTURA = MAC_OS_X && System.getProperty("os.version").startsWith("13");
        SONOMA = MAC_OS_X && System.getProperty("os.version").startsWith("14");
        SEQUOIA = MAC_OS_X && System.getProperty("os.version").startsWith("15");

        WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");
        // Windows flags test the NT version: "6.1" for WINDOWS_7, "6.2" for WINDOWS_8 and "10."
        // for WINDOWS_10. Any other number leaves all three false.
        WINDOWS_7 = WINDOWS && System.getProperty("os.version").startsWith("6.1");
        WINDOWS_8 = WINDOWS && System.getProperty("os.version").startsWith("6.2");
        WINDOWS_10 = WINDOWS && System.getProperty("os.version").startsWith("10.");
        
        // Substring test, so any architecture name containing "64", such as "amd64" or "aarch64",
        // counts.
        ARCH_64 = System.getProperty("os.arch").contains("64");
        
        QUARTZ_RENDERING = useQuartz();

        // Versions 1.6 to 1.8 use the "1.x." form, so each is tested with its trailing dot.
        JRE6 = System.getProperty("java.version").startsWith("1.6.");
        JRE7 = System.getProperty("java.version").startsWith("1.7.");
        JRE8 = System.getProperty("java.version").startsWith("1.8.");
        // Only a leading "9" matches, so Java versions such as 11 or 17 set none of the four JRE
        // flags.
        JRE9 = System.getProperty("java.version").startsWith("9");
    }

    /**
     * Returns false on macOS. Elsewhere it compares the fixed constant with "win7", which matches,
     * so the result is true.
     */
    public static boolean useWindows7LookAndFeel()
    {
        // Explicit for Mac: No "skin" (different LaF returns false as well)
        if (MAC_OS_X) return false;

        return BG_PROPERTIES_PILOT_LAF.equals("win7");
    }

    private static boolean useQuartz()
    {
        try
        {
            // True only on macOS with a 1.5 or 1.6 Java and the apple.awt.graphics.UseQuartz
            // property set to exactly "true". Any exception yields false.
            return MAC_OS_X && (System.getProperty("java.version").startsWith("1.6.") || System.getProperty("java.version").startsWith("1.5."))
                && "true".equals(System.getProperty("apple.awt.graphics.UseQuartz"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    // Macs reporting the compatibility version "10.16" get their real product version from sw_vers
    private static void updateMacOsVersion()
    {
        try
        {
            // Runs sw_vers only when os.version starts with "10.16"; otherwise the reported
            // version is left as it is.
            if (System.getProperty("os.name").toLowerCase().startsWith("mac os x") && System.getProperty("os.version").startsWith("10.16"))
            {
                List<String> args = new ArrayList<String>();
                args.add("sw_vers");
                args.add("-productVersion");
                Process sw_vers_process = new ProcessBuilder(args).start();
                try (InputStream inputStream = sw_vers_process.getInputStream())
                {
                    String version = null;
                    // The \A delimiter makes next() return the whole output as a single token.
                    try (Scanner s = new Scanner(inputStream).useDelimiter("\\A"))
                    {
                        if (s.hasNext()) version = s.next();
                    }
                    // Output starting with "Usage" is not treated as a version, so os.version is
                    // kept. Otherwise newlines are stripped before the value is stored.
                    if (version != null && !version.startsWith("Usage"))
                    {
                        System.setProperty("os.version", version.replace("\n",""));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure to start or read the process leaves os.version unchanged and only prints
            // the trace.
            e.printStackTrace();
        }
    }

    private BG_TSystem()
    {
    }

}
