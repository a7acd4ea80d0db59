/*
 * Starts the merger monitor as a console prompt, as a standalone window, or as an applet hosted in
 * a page. main reads options, may copy missing system properties from a configuration-server tree,
 * sets up the kernel singleton and registers the application time-to-quit handler, then runs
 * either the prompt or a frame that wraps a new applet instance. init, which runs in both the
 * frame and browser cases, adds the localization database, sets up and activates the kernel if
 * main did not, and adds the monitor panel. It then places the menus on the frame or on the
 * applet, depending on the platform. start, stop and destroy pass on to that panel or free it.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TMonitorKernel;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TApplet;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TWelcomeWindow;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.net.InetAddress;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

//  ---------------------------------------------------------------------------
//
//  MRGM_TApplet class.
//
//  Mergermon Applet.
//
//  ---------------------------------------------------------------------------

public class MRGM_TApplet extends BG_TApplet {

    //  Main method.

    public static void main(String[] pArgs) {

        // Options are taken from what PropertyCatcher.CatchProperties returns, not from the raw
        // arguments.
        String   lPropArgs[]  = PropertyCatcher.CatchProperties(pArgs);
        boolean  lCUI         = false;
        boolean  lStartServer = false;
        String   lServerName  = null;
        String   lHost        = null;
        String   lParam;

        for(int j = 0; j < lPropArgs.length; j++) {   
            lParam = lPropArgs[j];
            if (lParam.startsWith("--servername")) {
                // Skips "--servername=" (12 characters plus '='):
                // "--servername=tasks.expose.merge_0" gives "tasks.expose.merge_0". Without '='
                // the first character of the value is lost.
                lServerName = lParam.substring(13);
            } else if (lParam.startsWith("--host")) {
                // Skips the 7 characters of "--host=": "--host=srv1" gives "srv1".
                lHost = lParam.substring(7);
            } else if (lParam.startsWith("--startup")) {
                lStartServer = true;
            } else if (lParam.startsWith("--cui")) {
                lCUI = true;
            } else if (lParam.startsWith("--help")) {
                // PrintUsage ends the process, so options after --help are never read.
                MRGM_TApplet.PrintUsage();
            }
        }

        if (lHost != null) {
            try {
                // The tree path is Applications/MergerMonitor/<local host name>/Properties/, or
                // .../localhost/... when the local name cannot be found.
                String lCFSPath = "Applications/MergerMonitor/"; 
                try {
                    lCFSPath += InetAddress.getLocalHost().getHostName();
                } catch(Exception e) {
                    lCFSPath += "localhost";
                }
                lCFSPath += "/Properties/";
                System.out.println("Contacting cfs server on " + lHost + " for " + lCFSPath);
                CFS_TProxy lCFSProxy = new CFS_TProxy(lHost);
                Object     lResult   = lCFSProxy.Get(lCFSPath);
                if (lResult != null && lResult instanceof BG_TTree) {
                    Properties lProperties     = System.getProperties();
                    BG_TTree   lPropertiesTree = (BG_TTree) lResult;
                    String[]   lChildrenNames  = lPropertiesTree.GetChildrenList();
                    for(int i = 0; i < lChildrenNames.length; i++) {
                        String lChildPropName  = lChildrenNames[i];
                        // Properties that are already set keep their value; an entry is copied
                        // only to fill a gap, and only when its data is a non-empty String.
                        if (!lProperties.containsKey(lChildPropName)) {
                            Object   lData         = lPropertiesTree.GetChild(lChildPropName).GetData();
                            if (lData != null && lData instanceof String && ((String)lData).length() > 0) {
                                System.out.println("Using cfs entry " + lChildPropName + " value :" +lData);
                                lProperties.put(lChildPropName, lData);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the configuration server is printed, and startup goes
                // on with the current properties.
                e.printStackTrace();
            }
        }

        //  Prepare the scene.

        MRGM_TMonitorFrameMgr.GetMgr().addActiveWindowsListener(MRGM_TTimeToQuitSupport.GetInstance());
        // Before this line the time-to-quit support was added as a listener to the window count.
        // Every kernel option is set before the prompt or frame activates the kernel.
        MRGM_TMonitorKernel      lKernel;
        lKernel = MRGM_TMonitorKernel.GetInstance();
        if (lServerName != null) {
            lKernel.SetMergerServerName(lServerName);
        }
        if (lHost != null) {
            lKernel.SetHost(lHost);
        }
        if (lStartServer) {
            lKernel.SetStartupServer(true);
        }
        // The same handler is also registered as the singleton that the Start and Stop actions
        // reach through GetTheInstance, so it must be in place before either action can run.
        lKernel.SetTimeToQuitHandler(MRGM_TApplicationTTQHandler.GetInstance());
        MRGM_ITTQHandler.RegisterInstance(MRGM_TApplicationTTQHandler.GetInstance());
        if (lCUI) {
            LaunchPrompt();
        } else {
            LaunchFrame(lPropArgs);
        }

    }

    /**
     * Activates the kernel and ends the process with status 1 if that throws, then runs the text
     * prompt.
     */
    static void LaunchPrompt() {

        MRGM_TCommandPrompt  lShell;


        //  Launch the server.

        try {
            MRGM_TMonitorKernel.GetInstance().Activate();
        } catch (Exception Exc) {
            Exc.printStackTrace();
            System.exit(1);
        }

        //  Set up & launch command prompt.

        lShell = new MRGM_TCommandPrompt();
        MRGM_TMonitorKernel.GetInstance().SetCUI();

        //  Make sure that whenever the time for doom comes we are notified.

        MRGM_TTimeToQuitSupport.GetInstance().addTimeToQuitListener(lShell);
        Thread  lST;
        // A daemon thread does not keep the JVM alive; the main thread is the one that waits for
        // quitting.
        lST = new Thread(lShell, "CMDPrompt");
        lST.setDaemon(true);
        lST.start();

        //  Everything is launched. Time to wait for our doom.

        lShell.WaitUntilTimeToQuit();
        System.out.println("shell.WaitUntilTimeToQuit returned.");
        // After the shell returns, every time-to-quit listener is told, with true.
        MRGM_TTimeToQuitSupport.GetInstance().fireTimeToQuit(true);

    }

    /**
     * Hosts a new applet instance in its own frame. Closing disposes only that window. The frame
     * manager adds this window to its count and listens to its events.
     */
    static void LaunchFrame(String[] pArgs) {

        BG_TAppletFrame  lFrame;

        //  Set up & launch the frame.

        lFrame = new BG_TAppletFrame("mergermon.title.MERGERMONITOR", new MRGM_TApplet(), pArgs, "f_mergermonitor_16");
        lFrame.Show();
        lFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        MRGM_TMonitorFrameMgr.GetMgr().IncrementActiveWindowCount();
        lFrame.addWindowListener(MRGM_TMonitorFrameMgr.GetMgr());

    }

    public static void PrintUsage() {
        System.out.println("Running Merger Monitor as application:");
        System.out.println("Usage: <options>");
        System.out.println("Possible options:");
        System.out.println("--servername=xxx   f.i tasks.expose.merge_0");
        System.out.println("--host=xxx  ");
        System.out.println("--startup         will try to start merger if not up");
        System.out.println("--cui             if you want old prompt-driven if");
        System.out.println("--help");
        // Exits with status 0 after printing, even when other options were given.
        System.exit(0);
    }

    //  Data.

    private static final String sPARAM_BGColor = "bgcolor";
    private static final String sPARAM_Debug   = "MRGM_DEBUG";

    private String           iBGColor    = null;
    private int              iDebug      = 0;
    private MRGM_TMonitor    iMainPanel;

    //  Life cycle.

    public void init() {

        Loc.addDatabase("mergermon");

        //  Start.

        try {
            // Any exception here leaves the default background in place.
            iBGColor = getParameter(sPARAM_BGColor); setBackgroundColor();
        } catch (Exception Exc) {}

        MRGM_TMonitorKernel      lKernel;
        // GetInstance_ can return null, as the checks below show. A null kernel means main did not
        // set it up, so this is the hosted-applet path and the kernel is built from applet
        // parameters.
        lKernel = MRGM_TMonitorKernel.GetInstance_();
        // If Host name is known, set it for reading and saving properties:
        try {
            if (lKernel != null) {
                if (lKernel.GetHost() != null) setServerHost(lKernel.GetHost());
            }
        } catch (Throwable e) { }

        initializeCommunication();
        BG_TWelcomeWindow lSplashDoc;  
        lSplashDoc = CreateAboutWin(null);
        lSplashDoc.setVisible(true);
        if (lKernel == null) {
            lKernel = MRGM_TMonitorKernel.GetInstance();
            try {
                lKernel.SetTimeToQuitHandler(MRGM_TApplicationTTQHandler.GetInstance());
                MRGM_ITTQHandler.RegisterInstance(MRGM_TApplicationTTQHandler.GetInstance());
                String   lParam;
                lParam = getParameter("--servername");
                if (lParam != null) lKernel.SetMergerServerName(lParam);
                lParam = getParameter("--host");
                if (lParam != null) lKernel.SetHost(lParam);
                // Only the presence of "--startup" counts; its value is ignored.
                lParam = getParameter("--startup");
                if (lParam != null) lKernel.SetStartupServer(true);
            } catch (Exception Exc) {}
        }
        try {
            // If no host was given, the kernel uses the applet's own server host.
            if (lKernel.GetHost() == null) lKernel.SetHost(getServerHost());
        } catch (Exception Exc) {}

        try {
            // An activation failure is printed, and the panel and menus are still built.
            lKernel.Activate();
        } catch (Exception Exc) {
            Exc.printStackTrace();
        }
					
        iMainPanel = new MRGM_TMonitor();
        iMainPanel.init();
        this.getContentPane().add("Center", iMainPanel);

        //  For Mac, the menu needs to be on the Frame.
        //  But when it is hosted on a browser, it should be on the
        //  Applet itself.

        if (!isApplet() && BG_TUtils.RunningOnMac9()) {
            // Standalone on Mac 9 the menus are AWT ones on the Frame; if no JFrame ancestor is
            // found, no menu bar is set.
            Menu[]     lMenus   = MRGM_TAction.CreateMenus(this);
            MenuBar    lMB      = new MenuBar();
            for(int i = 0; i < lMenus.length ; i++) {
                lMB.add(lMenus[i]);
            }
            Frame      lFrame;
            lFrame = (Frame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
            if (lFrame != null) {
                lFrame.setMenuBar(lMB);
            }
        } else {
            JMenu[]    lMenus     = MRGM_TAction.CreateJMenus(this);
            JMenuBar   lMB        = new JMenuBar();
            for(int i = 0; i < lMenus.length ; i++) {
                lMB.add(lMenus[i]);
            }
            JFrame  lFrame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
            // Standalone on Mac X with a frame, the Swing bar goes on the frame; in every other
            // case it goes on the applet itself.
            if (!isApplet() && BG_TUtils.RunningOnMacX() &&
                lFrame != null) {
                lFrame.setJMenuBar(lMB);
            } else {
                setJMenuBar(lMB);
            }
            // lFrame may be null here, for example in a browser.
            AddHelpAboutMenu(lFrame, lMB, Loc.translate("mergermon.title.MERGERMONITOR"));
        }

        // The splash stays visible until the panel and menus are built.
        lSplashDoc.setVisible(false);

    }

    public void start() {
        if (iMainPanel != null) iMainPanel.start();
    }

    public void stop() {
        if (iMainPanel != null) iMainPanel.stop();
    }

    public void destroy() {
        // Dropping iMainPanel makes later start and stop calls do nothing.
        BG_TFree.BGFree(this.getContentPane());
        iMainPanel    = null;
    }

    // Applet info.

    public String getAppletInfo() {  
        String lMLN = "\r\n";
        return "Name: MRGM_TApplet" + lMLN +
            "Author: JDX" + lMLN +
            "Merger Monitor";
    }

    public String[][] getParameterInfo() {
        return new String[][] 
            {new String[] { sPARAM_BGColor, "String", "Background Color" },
             new String[] { sPARAM_Debug,   "int",    "Generate debug output" }
            }; 
    }

    private void getDebugParameter() {
        String lDebugPar = getParameter(sPARAM_Debug);
        if (lDebugPar == null) return;
        try {
            // A non-numeric value shows an error and leaves iDebug at 0.
            iDebug = Integer.valueOf(lDebugPar).intValue();
        } catch (NumberFormatException exc) { 
            exc.printStackTrace();
            Msg.error(this, "tgf.message.INVALID_APPLET_PARAMETER", new Object[] {sPARAM_Debug, lDebugPar});
        }
    }

    private void setBackgroundColor() {
        if (iBGColor == null) return;
        try {
            // The value is read as hexadecimal RGB: "FF8000" gives 0xFF8000, that is red 255,
            // green 128, blue 0.
            this.setBackground(new Color(Integer.valueOf(iBGColor, 16).intValue()));
        } catch (NumberFormatException exc) {
            exc.printStackTrace();
            Msg.error(this, "tgf.message.INVALID_APPLET_PARAMETER", new Object[] {sPARAM_BGColor, iBGColor});
        }
    }
	
    private static BG_TWelcomeWindow CreateAboutWin(Frame pFrame) {

        BG_TImageIcon     lIcon;
        BG_TWelcomeWindow lWelcomeWindow;

        lIcon          = new BG_TImageIcon("backstage_merger_history");
        lWelcomeWindow = new BG_TWelcomeWindow(pFrame, Loc.translate("mergermon.title.MERGERMONITOR"), getVersion(), lIcon);
        return lWelcomeWindow;

    }

    public void About() {
        // The Frame ancestor may be null, and it is passed to DoAbout as it is.
        DoAbout((Frame) SwingUtilities.getAncestorOfClass(Frame.class, this));
    }

    public static void DoAbout(Frame pFrame) {
        BG_TWelcomeWindow   lAboutWin;
        lAboutWin  = CreateAboutWin(pFrame);
        lAboutWin.SetExitOnClick();
        lAboutWin.setVisible(true, false);
    }

    private static String getVersion() {
        // Gives the translated caption followed by " 2.0".
        return Loc.translate("applications.caption.Version") + " " + "2.0";
    }

	

    //  Static initialization.

    static {
        try {
            // Runs once, when the class is loaded and so before main. It sets MRGM_TMonitorFrame
            // as the frame class that the frame manager uses for the windows it launches.
            MRGM_TMonitorFrameMgr.GetMgr().SetJFrameClass(com.ralletor.bg.core.server.mergermon.MRGM_TMonitorFrame.class);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
