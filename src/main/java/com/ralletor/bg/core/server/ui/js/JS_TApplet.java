/*
 * Standalone job-selector applet: main reads the "-s <port>" option, builds a handler that will
 * connect to that port, and hosts the applet in a frame. init registers the "CJ" action on the
 * handler and starts its thread, and start then blocks until that thread ends, so the applet lives
 * exactly as long as one socket session.
 */
package com.ralletor.bg.core.server.ui.js;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TApplet;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import javax.swing.JFrame;

public class JS_TApplet extends BG_TApplet {
    private JS_THandler iHandler;

    public static void main(String[] args) {
        // Options are scanned in the array PropertyCatcher returns, not in the raw arguments.
        args = PropertyCatcher.CatchProperties(args);
        System.out.println("JS_TApplet:args:" + args.length);
        for (int i = 0; i < args.length; i++) {
            System.out.println("arg " + i + ":" + args[i]);
        }
        int tPort = 0;
        // The index advances inside the loop; unknown options are skipped, a later "-s" overrides
        // an earlier one, and the port stays 0 without it.
        for (int i = 0; i < args.length; ) {
            String tOption = args[i++];
            if (tOption.compareTo("-s") == 0) {
                // PrintUsage exits the process, so args[i] is never read past the end.
                if (i >= args.length) {
                    PrintUsage();
                }
                try {
                    tPort = Integer.parseInt(args[i]);
                } catch (Throwable e) {
                    PrintUsage();
                }
                i++;
            }
        }

        JS_TApplet tApplet = new JS_TApplet();
        // init and start both use iHandler, which the constructor leaves null, so it is set here.
        tApplet.iHandler = new JS_THandler(tPort);
        (new BG_TAppletFrame("", tApplet, new String[]{}, null)).Show();
    }

    private static void PrintUsage() {
        System.out.println("Usage: <options>");
        System.out.println("options:");
        System.out.println("-s <port>");
        System.exit(0);
    }

    private JS_TApplet() {
    }

    public void init() {
        initializeCommunication();

        iHandler.RegisterAction(new JS_TAction("CJ"));
        iHandler.Start();
    }

    public void start() {
        ((JFrame) BGUtilities.FrameForComponent(this)).getRootPane().putClientProperty("NV", Boolean.TRUE);
        Loc.addDatabase("pilot2");
        // Returns only once the handler's run loop has finished.
        iHandler.WaitUntilFinished();
    }

    public void stop() {
    }

    public void destroy() {
    }

    /**
     * Gets applet information.
     *
     * @return A string representing applet information.
     */
    public String getAppletInfo() {
        return "Name: JS_TApplet\r\n" + "Author: ABC\r\n" + "Job Selector";
    }
}
