/*
 * Sets up log4j 2 and then sends everything printed to System.out and System.err into a single
 * log4j logger. initialize first fills in the log.file and log4j.configurationFile system
 * properties, then creates the logger, and only then replaces the standard streams. The properties
 * must be set before the first LogManager.getLogger call, because log4j reads them when its
 * logging context is first created.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sets up logging to redirect System.out and System.err to log4j 2
 *
 */
public class PL_TLogger {

    /**
     * This stays null until initializeLog4j runs; the redirect passes it into both streams, so the
     * two steps must run in this order.
     */
    private static Logger sLogger = null;


    /**
     * Initialize logging system.
     * This method should be called on the main thread as early as possible.
     */
    public static void initialize() {
        initializeLog4j();
        redirectStdOutToLog4j();
        // The standard streams are already redirected here, so this line is written to the log at
        // INFO level.
        System.out.println("Logging to: " + System.getProperty("log.file"));
    }

    private static void initializeLog4j() {
        // set log.file property
        if( System.getProperty("log.file") == null) {
            // A log.file value given on the command line is kept; the per-OS default is only set
            // when the property is absent.
            if (BG_TSystem.MAC_OS_X) {
                System.setProperty("log.file", System.getProperty("user.home") + "/Library/Logs/ExampleVendor/Automation Engine Pilot.log");
            } else {
                System.setProperty("log.file", System.getProperty("java.io.tmpdir") + File.separator + "Automation Engine Pilot.log");
            }
        }

        // Set configurationFile property. Here is a list of modes in sequence:
        // - value taken from log4j.configurationFile JVM parameter. Overrules everything that follows.
        // - a log4j_pilot2.xml file somewhere in these paths:
        //      - <user home>/ExampleVendor/log4j_pilot2.xml
        //      - <root>/com_win/log4j_pilot2.xml
        //      - from the classpath com_win/log4j_pilot2.xml
        try {
            String configurationFile = System.getProperty("log4j.configurationFile");
            if (configurationFile != null) {
                // use as it is given, good practice is to use a file URL though
                if (!configurationFile.startsWith("file:")) {
                    // A plain path is turned into an absolute file URI, so a relative path such as
                    // conf/log.xml is resolved against the working directory.
                    configurationFile = new File(configurationFile).toURI().toASCIIString();
                }
            } else {
                String log4jFilename = "log4j_pilot2.xml";
                File configurationFileFoundAt = new File(System.getProperty("user.home"), "ExampleVendor" + File.separator + log4jFilename);
                // The search stops at the first hit: the user home folder, then the installation
                // root, then the class loader of PL_TApplication, then the system class loader.
                if (configurationFileFoundAt.exists()) {
                    configurationFile = configurationFileFoundAt.toURI().toASCIIString();
                } else {
                    configurationFileFoundAt = new File(BG_TUtils.CalcRoot(null), "com_win" + File.separator + log4jFilename);
                    if (configurationFileFoundAt.exists()) {
                        configurationFile = configurationFileFoundAt.toURI().toASCIIString();
                    } else {
                        URL configurationUrl = PL_TApplication.class.getClassLoader().getResource("com_win/" + log4jFilename);
                        if (configurationUrl != null) {
                            // toURI can throw URISyntaxException, which the catch below reports.
                            configurationFile = configurationUrl.toURI().toASCIIString();
                        } else {
                            configurationUrl = ClassLoader.getSystemResource("com_win/" + log4jFilename);
                            if (configurationUrl != null) {
                                configurationFile = configurationUrl.toURI().toASCIIString();
                            }
                        }

                    }
                }
            }
            // If nothing is found the property stays unset and log4j uses its own default
            // configuration.
            if (configurationFile != null) {
                Properties props = System.getProperties();
                props.put("log4j.configurationFile", configurationFile);
                props.put("log4j.ignoreTCL", "true");
            }
        } catch (Exception x) {
            // Streams are not redirected yet, so this goes to the real console.
            System.out.println("Problem initializing log4j:" + x.getMessage());
        }

        sLogger = LogManager.getLogger(PL_TLogger.class);
    }


    private static void redirectStdOutToLog4j() {
        // Both streams share the same logger and differ only in level, so stderr output shows up
        // at ERROR in the same log.
        final PrintStream out= new LogPrintStream(sLogger, Level.INFO);
        final PrintStream err= new LogPrintStream(sLogger, Level.ERROR);
        System.setOut(out);
        System.setErr(err);

        // issue a data message
        String configurationFile = System.getProperty("log4j.configurationFile");
        if (configurationFile != null) {
            System.out.println("log4j using: " + configurationFile);
        }

        // issue a info message
        System.out.println("System.out and System.err are redirected to log4j");
    }


    private PL_TLogger() {
        // no instance
    }


    /**
     * println(String) and println(Object) go straight to the logger as one event; every other
     * write reaches LogOutputStream byte by byte.
     */
    private static class LogPrintStream extends PrintStream {
        private Logger mLogger= null;
        private Level  mLevel = null;

        public LogPrintStream(Logger aLogger, Level aLevel) {
            super(new LogOutputStream(aLogger, aLevel));
            mLogger= aLogger;
            mLevel = aLevel;
        }

        @Override
        public void println(Object aObject) {
            mLogger.log(mLevel, aObject);
        }

        @Override
        public void println(String aString) {
            mLogger.log(mLevel, aString);
        }
    }


    /**
     * Bytes are gathered until the buffer ends with the platform line separator. With "\r\n",
     * "abc\r" stays buffered; the next "\n" gives "abc\r\n", the two separator chars are stripped
     * and "abc" is logged.
     */
    private static class LogOutputStream extends OutputStream {
        private Logger mLogger = null;
        private Level  mLevel  = null;
        private String mBuffer = "";
        private String mLineSeparator= System.getProperty("line.separator");

        public LogOutputStream(Logger aLogger, Level aLevel) {
            mLogger = aLogger;
            mLevel = aLevel;
        }

        @Override
        public void write(int aX) {
            byte[] ba= new byte[1];
            ba[0]= ((byte)(aX & 0xff));
            mBuffer= mBuffer + new String(ba);
            if (mBuffer.endsWith(mLineSeparator)) {
                mBuffer= mBuffer.substring(0, mBuffer.length() - mLineSeparator.length());
                flush();
            }
        }

        /**
         * A flush called from outside logs the buffer as it stands, even when it is empty, and
         * then resets it.
         */
        @Override
        public void flush() {
            mLogger.log(mLevel, mBuffer);
            mBuffer = "";
        }
    }
}
