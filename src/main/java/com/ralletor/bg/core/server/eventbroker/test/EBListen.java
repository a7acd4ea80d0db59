/*
 * Command-line tool that subscribes to EventBroker events and echoes them to standard output until
 * a line of input is entered. main parses switches into a server name, credentials, key/value
 * filters and exclusion lists. It builds one TEvHandler that counts events and prints those not
 * excluded, and attaches it to an EB_TListener. When a user is given, authentication is installed
 * and the tunnel property is set before that listener is made, optionally after a second,
 * count-only listener. After input ends, the listener is stopped and the counters are printed.
 */
package com.ralletor.bg.core.server.eventbroker.test;

import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TPasswordAuthenticator;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Test program that listens to EventBroker events and dumps them to the console.
 */
class EBListen {

    /**
     * Verbosity levels for -verbose: a full dump of each event, its type only, or no output at
     * all; TEvHandler compares its mode string against these values.
     */
    private static final String sVerboseAll = "2";
    private static final String sVerboseRestricted = "1";
    private static final String sVerboseNone = "0";

    /**
     * default verbose mode: full output
     */
    public static void main(String argv[]) {
        // parse the arguments in a single pass
        argv = PropertyCatcher.CatchProperties(argv);
        BGM_TClient.SetClientIdentification("EBListen_j2");

        // The server defaults to the BG_SERVER environment variable, and -host overrides it.
        String bgserver = System.getenv("BG_SERVER");
        String us = null;
        char psw[] = null;
        Vector<String> swAndVals = new Vector<String>(20);
        Vector<String> swAndKeys = new Vector<String>(20);
        // Set by -noload; it adds the Load/HeartBeat exclusions and skips the SystemLoad filter
        // below.
        boolean nosystemload = false; // aka "noload"
        boolean bNonTunneled = false;
        int ind = 0;
        String lVerboseMode = sVerboseAll;

        Hashtable<String,Object> lfilter = new Hashtable<String,Object>(4);


        for (;;) {
            if (ind >= argv.length) {
                break;
            }

            // Each switch that takes a value checks for it first; PrintUsage exits the process, so
            // a missing value never reaches argv[ind++]. Any unrecognized switch likewise prints
            // usage and exits.
            String s = argv[ind++];
            if ("-help".equals(s)) {
                PrintUsage();
                continue;
            }

            if ("-verbose".equals(s)) {
                if (ind >= argv.length) {
                    PrintUsage();
                }
                lVerboseMode = argv[ind++];
                continue;
            }

            if ("-host".equals(s)) {
                if (ind >= argv.length) {
                    PrintUsage();
                }
                bgserver = argv[ind++];
                continue;
            }

            if ("-user".equals(s)) {
                if (ind >= argv.length) {
                    PrintUsage();
                }
                us = argv[ind++];
                continue;
            }

            if ("-pw".equals(s)) {
                if (ind >= argv.length) {
                    PrintUsage();
                }
                psw = argv[ind++].toCharArray();
                continue;
            }

            // -ek and -ev may be repeated, and each occurrence adds one entry to its exclusion
            // list.
            if ("-ek".equals(s)) {
                if (ind >= argv.length) {
                    PrintUsage();
                }
                swAndKeys.addElement(argv[ind++]);
                continue;
            }

            if (s.compareTo("-ev") == 0) {
                if (ind >= argv.length) {
                    PrintUsage();
                }
                swAndVals.addElement(argv[ind++]);
                continue;
            }

            if ("-noload".equals(s)) {
                nosystemload = true;
                continue;
            }

            if ("-nontunneled".equals(s)) {
                bNonTunneled = true;
                continue;
            }

            if ("-k".equals(s)) {
                if ((ind + 1) >= argv.length) {
                    PrintUsage();
                }
                // Arguments are evaluated left to right, so -k Type Alert stores key Type with
                // value Alert; repeating a key overwrites its earlier value.
                lfilter.put(argv[ind++], argv[ind++]);
                continue;
            }

            PrintUsage();
        }


        if (nosystemload) {
            // Hides from the printout any event that has a Load key or any value equal to
            // HeartBeat.
            swAndKeys.addElement("Load");
            swAndVals.addElement("HeartBeat");
        }

        // TEvHandler takes arrays, so the collected exclusions are copied out of the vectors.
        String[] laFltKeys = new String[swAndKeys.size()];
        swAndKeys.copyInto(laFltKeys);

        String[] laFltVals = new String[swAndVals.size()];
        swAndVals.copyInto(laFltVals);

        TEvHandler lHndlr = new TEvHandler(lVerboseMode, laFltKeys, laFltVals);
        TEvHandler lHndlrNontunneled = null;

        EB_TListener l = null;
        Hashtable msgload = null;

        try {
            Console console = System.console();
            System.out.println("Contacting host "+bgserver);

            if (us != null) {
            	System.out.println("tunneled...");
                // Prompts for the password only when -pw was not given.
                if (psw == null) {
                    System.out.print("Give password for user " + us + " on " + bgserver + " : ");
                    psw = console.readPassword();
                }

                // Credentials are installed before any listener is constructed.
                BGM_TAuthenticator.setInstance(new BGM_TPasswordAuthenticator(bgserver, us, psw));

                if (!nosystemload) {
                    msgload = new Hashtable<String,Object>();
                    msgload.put("Type", "SystemLoad");
                }

                if (bNonTunneled) {
                    // Built before bgm.usetunnel is set, while the main listener below is built
                    // after it; its handler runs in mode 0, so it only counts events.
                    EB_TListener lNontunneled = new EB_TListener(bgserver);

                    lHndlrNontunneled = new TEvHandler("0", laFltKeys, laFltVals);
                    lNontunneled.SetHandler(lHndlrNontunneled);

                    lNontunneled.AddFilter(lfilter);
                }
                // This property is set only on the -user path.
                System.setProperty("bgm.usetunnel", "1");
            }

            l = new EB_TListener(bgserver);
            l.SetHandler(lHndlr);

            // The -k filter is added even when empty; on the -user path without -noload, a second
            // filter for Type SystemLoad is added as well.
            l.AddFilter(lfilter);

            if (msgload != null) {
                l.AddFilter(msgload);
            }

            l.setConnectionMonitoringEnabled(true);

            // reset the stats
            if (null != lHndlrNontunneled) {
            	// Clears what the non-tunneled handler counted while the main listener was being
            	// set up, so both totals start at about the same moment.
            	lHndlrNontunneled.reset();
            }

            // wait until user want break
            if (console != null) {
            	// Blocks until a line is read; when no console exists, as with redirected input,
            	// it reads from System.in instead.
            	console.readLine();
            }
            else {
            	BufferedReader iIn = new BufferedReader(new InputStreamReader(System.in));
            	iIn.readLine();
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        } finally {
            // Runs on both the normal and the exception path, so the main listener is stopped
            // before the totals are read.
            if (l != null) {
                l.Stop();
            }
        }

        System.out.println("***********");
        System.out.println("Events received: " + lHndlr.iEventsReceived);
        if (lHndlr.iExceptions > 0)
            System.out.println("Problems streaming events (to console): " + lHndlr.iExceptions);
        System.out.println("***********");

        if (null != lHndlrNontunneled) {
            // the non-tunneled count is also shown without the "EndedForNotify" operations

            System.out.println("Events received (non-tunneled): " + lHndlrNontunneled.iEventsReceived);
            // For example, 10 events of which 3 had an Operation starting with EndedForNotify
            // prints 7.
            System.out.println("  corrected for EndedForNotify: " + (lHndlrNontunneled.iEventsReceived - lHndlrNontunneled.iOpEndedForNotify));
            System.out.println("***********");
        }

        // Ends the JVM with status 1, which also ends any threads still held by the non-tunneled
        // listener.
        System.exit(1);
    }

    /**
     * Always terminates with status 0 after printing, so callers never continue past it.
     */
    private static void PrintUsage() {
            System.out.println("Usage:  [options]");
            System.out.println("options:           ");
            System.out.println("     -host hostname");
            System.out.println("     -user usr -pw pw  : tunneled");
            System.out.println("     -nontunneled      : also start an instance non-tunneled");
            System.out.println("     -noload");
            System.out.println("     -verbose 0|1|2    :  no output, limited or full output");
            System.out.println("     -ek <key>         : exclude key");
            System.out.println("     -ev <val>         : exclude value");
            System.out.println("     -k  <key> <value> : key=value");
            System.out.println("     -help");

        System.exit(0);
    }


    /**
     * Counts every event it receives and, unless it is in count-only mode or the event is
     * excluded, prints the event.
     */
    private static class TEvHandler implements EB_IHandler {

        // stuff a human readable object stream somewhere to dump the event to the screen
        BG_THumanReadableOutputStream iCons;

        String iVerbose;
        String[] iExclKeys;
        /**
         * Exclusion keys are matched against event keys, and exclusion values against event
         * values.
         */
        Object[] iExclVals;

        /**
         * iEventsReceived counts every event, including excluded ones; iOpEndedForNotify is
         * updated only in count-only mode; iExceptions counts failed writes.
         */
        long iEventsReceived;
        long iOpEndedForNotify;
        long iExceptions;

        TEvHandler(String aVerbose, String[] aFltKeys, Object[] aFltVal)
        {
            iVerbose = aVerbose;
            // Any verbose value other than 2 or 1, such as 0 or 3, leaves iCons null, which
            // HandleEvent treats as count-only.
            if (sVerboseAll.equals(iVerbose) || sVerboseRestricted.equals(iVerbose)) {
                iCons = new BG_THumanReadableOutputStream(System.out);
            }

            iExclKeys = aFltKeys;
            iExclVals = aFltVal;
        }


        void reset() {
            iEventsReceived = 0;
            iOpEndedForNotify = 0;
            iExceptions = 0;
        }

        public void HandleEvent(Hashtable aEvent) {
            iEventsReceived++;
            String ename;

            if (null == iCons) {
                ename = (String) aEvent.get("Operation");
                // startsWith also counts operations whose name merely begins with EndedForNotify.
                if ((null != ename) && (ename.startsWith("EndedForNotify"))) {
                    iOpEndedForNotify++;
                }
                return;
            }

            boolean lupdcons = true;

            // Both loops stop at the first match; Hashtable.contains tests values, not keys, so
            // -ev HeartBeat hides an event with any entry whose value is HeartBeat.
            for (int j = 0; j < iExclKeys.length && lupdcons; j++) {
                if (aEvent.containsKey(iExclKeys[j])) {
                    lupdcons = false;
                }
            }
            for (int j = 0; j < iExclVals.length && lupdcons; j++) {
                if (aEvent.contains(iExclVals[j])) {
                    lupdcons = false;
                }
            }

            if (lupdcons) {
                try {
                    if (sVerboseAll.equals(iVerbose)) {
                        iCons.WriteObject(aEvent);
                    } else {
                        // Mode 1 prints only Type, falling back to Operation and then to
                        // undefined.
                        Object etype = aEvent.get("Type");
                        if (etype == null)
                            etype = aEvent.get("Operation");
                        if (etype == null)
                            etype = "undefined";
                        System.out.println(etype);
                    }
                } catch (Exception e) {
                    iExceptions++;
                    e.printStackTrace();
                }
                // A blank separator follows every shown event, even when writing it failed.
                System.out.println();
            }
        }
    }
}
