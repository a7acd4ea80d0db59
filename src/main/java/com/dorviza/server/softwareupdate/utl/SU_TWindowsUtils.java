package com.dorviza.server.softwareupdate.utl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * String values of the Windows registry, read and written through the system's reg.exe. The root
 * key is given by its Windows handle (0x80000002 / -2147483646 is HKEY_LOCAL_MACHINE). Elsewhere
 * than on Windows there is no registry: reading answers null, writing throws.
 */
public final class SU_TWindowsUtils
{
    /**
     * Bounds the wait for reg to exit, counted from when its output has been read to the end.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private SU_TWindowsUtils()
    {
    }

    /**
     * @return the value, or null when the key or value does not exist or there is no registry
     */
    public static String readStringValueFromRegistry(int inRootKey, String inKeyPath, String inValueName)
        throws Exception
    {
        // Unlike writing, reading off Windows is not an error: callers get the same null as for a
        // missing value.
        if (!isWindows())
        {
            return null;
        }
        ArrayList<String> lines = new ArrayList<String>();
        // For example, root 0x80000002, path "Software\App" and name "Dir" run "reg query
        // HKLM\Software\App /v Dir"; a missing key or value makes reg exit nonzero.
        int exitCode = reg(lines, "query", rootName(inRootKey) + "\\" + inKeyPath, "/v", inValueName);
        if (exitCode != 0)
        {
            return null;
        }
        // a value line reads "    <name>    REG_SZ    <data>"
        for (String line : lines)
        {
            String trimmed = line.trim();
            // The name is matched case-insensitively as a prefix; a longer name such as "DirX"
            // leaves "X ..." as the rest, which does not start with "REG_", so that line is
            // skipped.
            if (!trimmed.regionMatches(true, 0, inValueName, 0, inValueName.length()))
            {
                continue;
            }
            String rest = trimmed.substring(inValueName.length()).trim();
            if (rest.startsWith("REG_"))
            {
                // Four spaces separate the type from the data: "REG_SZ    C:\App" gives "C:\App".
                // Without that gap the value has no data, so "" is returned; trimming also drops
                // the data's own leading and trailing blanks.
                int blank = rest.indexOf("    ");
                return blank < 0 ? "" : rest.substring(blank).trim();
            }
        }
        return null;
    }

    public static void writeStringValueToRegistry(int inRootKey, String inKeyPath, String inValueName, String inValue)
        throws Exception
    {
        if (!isWindows())
        {
            throw new UnsupportedOperationException("There is no Windows registry on " + System.getProperty("os.name"));
        }
        ArrayList<String> lines = new ArrayList<String>();
        // "/f" overwrites an existing value without a prompt, and a null value is stored as an
        // empty string.
        int exitCode = reg(lines, "add", rootName(inRootKey) + "\\" + inKeyPath, "/v", inValueName, "/t", "REG_SZ",
            "/d", inValue != null ? inValue : "", "/f");
        if (exitCode != 0)
        {
            // Because stderr is merged into the output, reg's error text ends up in this message.
            throw new Exception("Writing " + inKeyPath + "\\" + inValueName + " to the registry failed: " + lines);
        }
    }

    private static boolean isWindows()
    {
        // The "" default makes a missing os.name count as not Windows.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    private static String rootName(int inRootKey)
    {
        // The cases are the predefined root handles as signed ints; any other handle throws before
        // reg is run.
        switch (inRootKey)
        {
            case 0x80000000:
                return "HKCR";
            case 0x80000001:
                return "HKCU";
            case 0x80000002:
                return "HKLM";
            case 0x80000003:
                return "HKU";
            case 0x80000005:
                return "HKCC";
            default:
                throw new IllegalArgumentException("Unknown registry root key 0x" + Integer.toHexString(inRootKey));
        }
    }

    /** Runs reg.exe with the arguments; its output lines go to outLines. */
    private static int reg(ArrayList<String> outLines, String... inArguments) throws Exception
    {
        String[] command = new String[inArguments.length + 1];
        command[0] = "reg";
        System.arraycopy(inArguments, 0, command, 1, inArguments.length);
        // Merging stderr into stdout means one stream is read, and reg's error messages are
        // collected in outLines.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                outLines.add(line);
            }
        }
        finally
        {
            reader.close();
        }
        // The process is killed and an exception thrown on timeout, so exitValue is only called
        // once the process has ended.
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS))
        {
            process.destroy();
            throw new Exception("reg " + inArguments[0] + " did not end within " + TIMEOUT_SECONDS + " s");
        }
        return process.exitValue();
    }
}
