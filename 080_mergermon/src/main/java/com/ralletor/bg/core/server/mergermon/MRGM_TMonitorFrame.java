/*
 * Opens the merger monitor as a standalone window around an MRGM_TMonitor panel. The constructor
 * loads the title and icon, places the panel, calls its init, builds menus from it, packs the
 * frame and only then calls start. OnQuit stops the kernel and fires a forced time-to-quit. The
 * panel answers that by sending WINDOW_CLOSING to this frame, and DISPOSE_ON_CLOSE turns that into
 * dispose, which frees the menus and the content.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TMonitorKernel;
import com.ralletor.bg.core.server.ui.general.BG_TApplet;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * This class implements the frame to run the Merger monitor.
 */
public class MRGM_TMonitorFrame extends JFrame {
    /**
     * Shared by every frame. The first constructor fills these, so later frames reuse the
     * translated title and the loaded icon.
     */
    static String sTitle = null;
    static Image sIcon = null;

    private MRGM_TMonitor iMainPanel;

    /**
     * Creates the frame and the main panel.
     */
    MRGM_TMonitorFrame() {
        if (sTitle == null) {
            sTitle = Loc.translate("mergermon.title.MERGERMONITOR");
        }// if
        if (sIcon == null) {
            // Set icon of frame.
            sIcon = new BG_TImageIcon("f_mergermonitor_16").getImage();
        }// if
        setTitle(sTitle);
        setIconImage(sIcon);

        // Create the panel that will be contained in the frame.
        iMainPanel = new MRGM_TMonitor();

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add("Center", iMainPanel);

        // The panel is initialized after it is added to the content pane and before the menus are
        // built from it.
        iMainPanel.init();

        // On Mac 9 the AWT MenuBar path is taken, and there no help/about menu is added.
        if (!BG_TUtils.RunningOnMac9()) {
            JMenu[] menus = MRGM_TAction.CreateJMenus(iMainPanel);
            JMenuBar menubar = new JMenuBar();
            for (int i = 0; i < menus.length; i++) {
                menubar.add(menus[i]);
            }// for

            setJMenuBar(menubar);
            BG_TApplet.AddHelpAboutMenu(this, menubar, sTitle);
        } else {
            Menu[] menus = MRGM_TAction.CreateMenus(iMainPanel);
            MenuBar menubar = new MenuBar();
            for (int i = 0; i < menus.length; i++) {
                menubar.add(menus[i]);
            }// for

            setMenuBar(menubar);
        }// else

        // Pack sizes the frame from the panel's preferred sizes.
        pack();
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        iMainPanel.start();

        BG_TAppletFrame.CallMacLinkMethod("Register", this);
    }// MRGM_TMonitorFrame

    public void About() {
        MRGM_TApplet.DoAbout(this);
    }// About

    public void OnQuit() {
        // The kernel is stopped before listeners are told to quit.
        MRGM_TMonitorKernel.GetInstance().StopOnUsrRequest();

        MRGM_TTimeToQuitSupport.GetInstance().fireTimeToQuit(
                true /* force quit */);
    }// OnQuit

    public void dispose() {
        JMenuBar menubar = getJMenuBar();
        // The menu bar is detached from the frame before it is freed.
        if (menubar != null) {
            setJMenuBar(null);
            BG_TFree.BGFree(menubar);
        }// if
        BG_TFree.BGFree(getContentPane());
        iMainPanel = null;

        BG_TAppletFrame.CallMacLinkMethod("UnRegister", this);
        super.dispose();
        System.out.println("TMonitorFrame disposed...");
    }// dispose
}// MRGM_TMonitorFrame
