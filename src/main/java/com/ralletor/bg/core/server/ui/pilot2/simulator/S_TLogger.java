package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.pilot2.PL_TApplication;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S_TLogger
{
    private static Logger sLogger;

    /**
     * The order matters. The log4j properties must be set before the first logger is created, and
     * the redirect needs that logger.
     */
    public static void initialize(String aName)
    {
        initializeLog4j(aName);
        redirectStdOutToLog4j();

        // This already goes through the redirected System.out, so it ends up in the log.
        System.out.println("Logging to: " + System.getProperty("log.file"));
    }

    /**
     * Configures the log4j logging
     * @param aName optional name that is added to the log file name
     */
    private static void initializeLog4j(String aName)
    {
        // For example, aName "A" gives "Automation Engine Pilot Simulator (A).log".
        final String lLogFile = aName != null ? "Automation Engine Pilot Simulator (" + aName + ").log" : "Automation Engine Pilot Simulator.log";
        String lLog4jcfgUrl = null;

        // A log.file property that is already set is kept as is.
        if (System.getProperty("log.file") == null)
        {
            if (BG_TSystem.MAC_OS_X)
            {
                System.setProperty("log.file", System.getProperty("user.home") + "/Library/Logs/Esko/" + lLogFile);
            }
            else
            {
                System.setProperty("log.file", System.getProperty("java.io.tmpdir") + File.separator + lLogFile);
            }
        }

        try
        {
            // If log4j.configurationFile is set, then use it to reconfigure log4j2
            String lConfigFullFile = System.getProperty("log4j.configurationFile");

            // The lookup order is: the explicit property, then [userhome]/Esko, then
            // [root]/com_win, then the classpath, then the system classloader. If none is found,
            // the properties are left untouched and log4j uses its own defaults.
            if (lConfigFullFile != null)
            {
                // If log4j.configurationFile does not start with "file:",
                // then convert it to a file URI
                if (!lConfigFullFile.startsWith("file:"))
                    lConfigFullFile = new File(lConfigFullFile).toURI().toASCIIString();
                // A plain path becomes a file URI here, e.g. "/tmp/x.xml" becomes
                // "file:/tmp/x.xml".
                lLog4jcfgUrl = lConfigFullFile;
            }
            else
            {
                String lConfig = "log4j_virtualpilot2.xml";
                File lConfigFileInUserHome = new File(new File(System.getProperty("user.home"), "Esko"), lConfig);
                if (lConfigFileInUserHome.exists())
                {
                    // Ok, try [userhome]/Esko/log4j_virtualpilot2.xml
                    lLog4jcfgUrl = lConfigFileInUserHome.toURI().toASCIIString();

                }
                else
                {
                    // Try [root]/com_win/log4j_virtualpilot2.xml
                    File lFile = new File(BG_TUtils.CalcRoot(null), "com_win");
                    lFile = new File(lFile, lConfig);
                    if (lFile.exists())
                    {
                        lLog4jcfgUrl = lFile.toURI().toASCIIString();
                    }
                    else
                    {
                        // Next, try com_win/log4j_virtualpilot2.xml from the classpath
                        URL lURL = PL_TApplication.class.getClassLoader().getResource("com_win/" + lConfig);
                        if (lURL != null)
                        {
                            lLog4jcfgUrl = lURL.toURI().toASCIIString();
                        }
                        else
                        {
                            // Finally, try com_win/log4j_virtualpilot2.xml from the system classloader
                            lURL = ClassLoader.getSystemResource("com_win/" + lConfig);
                            if (lURL != null)
                            {
                                lLog4jcfgUrl = lURL.toURI().toASCIIString();
                            }
                        }
                    }
                }
            }

            if (lLog4jcfgUrl != null)
            {
                Properties lProperties = System.getProperties();
                lProperties.put("log4j.configurationFile", lLog4jcfgUrl);
                // Makes log4j ignore the thread context class loader when it loads classes.
                lProperties.put("log4j.ignoreTCL", "true");
            }

        }
        catch (Exception e)
        {
            System.out.println("Problem initializing log4j:" + e.getMessage());
        }

        // The logger is created only after the properties above are set, so its configuration
        // takes them into account.
        sLogger = LogManager.getLogger(S_TLogger.class);
    }

    /**
     * Redirects the output from stdout and stderr to the Log4j logger.
     * The normal output is logged with the INFO level and the error output streams are logged with the ERROR level
     */
    private static void redirectStdOutToLog4j()
    {
        // Both streams log through the same logger and differ only in level.
        LogPrintStream lLogPs = new LogPrintStream(sLogger, Level.INFO);
        LogPrintStream lErrPs = new LogPrintStream(sLogger, Level.ERROR);
        System.setOut(lLogPs);
        System.setErr(lErrPs);

        // Log the log4j configuration file that is used
        String lConfigFullFile = System.getProperty("log4j.configurationFile");
        if (lConfigFullFile != null)
        {
            System.out.println("log4j using: " + lConfigFullFile);
        }
        System.out.println("System.out and System.err are redirected to log4j logger");
    }

    private S_TLogger()
    {
        // Private constructor
    }

    /**
     * Helper class which is used to redirect the standard out and standard error of the simulator to Log4j2
     */
    private static class LogPrintStream extends PrintStream
    {
        private Logger mLogger;
        private Level mLevel;

        public LogPrintStream(Logger aLogger, Level aLevel)
        {
            super(new LogOutputStream(aLogger, aLevel));
            mLogger = aLogger;
            mLevel = aLevel;
        }

        /**
         * These println overloads send the whole value as one log event. Other print calls go byte
         * by byte through LogOutputStream.
         */
        @Override
        public void println(Object aObj)
        {
            mLogger.log(mLevel, aObj);
        }

        @Override
        public void println(String aObj)
        {
            mLogger.log(mLevel, aObj);
        }
    }

    /**
     * Helper class which is used to redirect the standard out and standard error of the simulator to Log4j2.
     * This class buffers one line at a time and prints this as a whole to Log4j
     */
    private static class LogOutputStream extends OutputStream
    {
        private Logger mLogger;
        private Level mLevel;
        private String mBuffer = "";
        private String mLineSeparator = System.getProperty("line.separator");

        public LogOutputStream(Logger aLogger, Level aLevel)
        {
            mLogger = aLogger;
            mLevel = aLevel;
        }

        /**
         * A line is logged only once the buffer ends with the platform line separator, e.g. "\r\n"
         * on Windows. Text without a trailing separator stays buffered until flush() is called.
         */
        @Override
        public void write(int aB)
        {
            // Process a character of the line
            byte[] bytes = new byte[1];
            bytes[0] = (byte) (aB & 0xff);
            mBuffer += new String(bytes);
            if (mBuffer.endsWith(mLineSeparator))
            {
                // We have a full line, remove the line separator
                mBuffer = mBuffer.substring(0, mBuffer.length() - mLineSeparator.length());
                flush();
            }
        }

        /**
         * Logs whatever is buffered, even a partial or empty line, and then clears the buffer.
         */
        @Override
        public void flush()
        {
            // Send the buffer to Log4j
            mLogger.log(mLevel, mBuffer);
            mBuffer = "";
        }
    }

}
