package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TMonitorKernel;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * DCPilot plug-in for the merger monitor.
 * 
 */
public class MRGM_TPilotPlugin extends PL_IPlugin {

    static {
        // Add localization database.
        Loc.addDatabase("mergermon");
    }// static init

    /** The merger monitor as a panel. */
    private MRGM_TMonitor iMainPanel;

    /**
     * This is stored by init and not read by the methods here.
     */
    private PL_IFrameContext iFrameContext;

    @Override
    public void show() {
        if (iMainPanel != null) {
            iMainPanel.start();
        }// if
    }// show

    @Override
    public void hide() {
        // Nothing yet.
    }// hide

    @Override
    public JPanel getPanel() {
        // The panel and kernel connection are created lazily, on first request only.
        if (iMainPanel == null) {
            // Create, start kernel and display a default message if it
            // failed to start.

            MRGM_TMonitorKernel kernel = MRGM_TMonitorKernel.GetInstance();

            // Assumes that any host-client connection has been made before I
            // entered here.
            kernel.SetHost(Finder.getHost());

            // Set our time-to-quit handler before the activation.
            kernel.SetTimeToQuitHandler(MRGM_TPilotPluginTTQHandler
                    .GetInstance());

            // Connect with server.
            try {
                kernel.Activate();
            } catch (Exception e) {
                // A failed activation is only printed. The panel built below then shows the "No
                // Connection." placeholder because the kernel is inactive.
                e.printStackTrace();
            }// catch

            // Create visual monitor, display dummy monitor if connection failed
            // and as plug-in.
            iMainPanel = new MRGM_TMonitor();
            // true makes TimeToQuit show the placeholder instead of closing the DCPilot frame.
            iMainPanel.init(true /* as plugin */);
        }// if

        return iMainPanel;
    }// getPanel

    @Override
    public void init(PL_IFrameContext aContext) {
        // Install the time-to-quit handler.
        MRGM_ITTQHandler
                .RegisterInstance(MRGM_TPilotPluginTTQHandler.GetInstance());

        iFrameContext = aContext;
    }// init

    @Override
    public void destroy() {
        System.out.println("MRGM_TPilotPlugIn:destroy");

        JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(
                javax.swing.JFrame.class, iMainPanel);

        if (frame != null) {
            // The enclosing frame's whole root pane is freed, so menus and panels hosted there are
            // released too.
            BG_TFree.BGFree(frame.getRootPane());
        } else if (iMainPanel != null) {
            // No frame found. Use weak approach.
            BG_TFree.BGFree(iMainPanel.getParent());
        }// else

        iMainPanel = null;

        // Helpers and actions are cleared before the kernel is stopped. The singletons are
        // unregistered last so that a later getPanel builds them afresh.
        MRGM_TUtils.UnInitialize();
        MRGM_TBaseAction.ClearAll();

        // Just in case.
        MRGM_TMonitorKernel adapter = MRGM_TMonitorKernel.GetInstance_();

        if (adapter != null) {
            // Request kernel to shutdown.
            adapter.StopOnUsrRequest();
        }// if

        MRGM_ITTQHandler.UnRegisterInstance();
        MRGM_TPilotPluginTTQHandler.UnRegisterInstance();
        MRGM_TTimeToQuitSupport.UnRegisterInstance();
    }// destroy

    @Override
    public JMenu[] getToolMenus() {
        // A new menu set is built on each call.
        return CreateJMenus();
    }// getToolMenus

    private static JMenu[] CreateJMenus() {
        JMenu fileMenu = new JMenu(Loc.translate("mergermon.menu.file"));
        JMenu menu = new JMenu(Loc.translate("mergermon.menu.server"));
        fileMenu.add(menu);
        menu.add(MRGM_TBaseAction.Get(2));

        JMenu viewMenu = new JMenu(Loc.translate("mergermon.menu.view"));
        JRadioButtonMenuItem[] items = MRGM_TUtils.CreateUnitRadioButtons();
        for (int i = 0; i < items.length; i++) {
            viewMenu.add(items[i]);
        }// for

        JMenu[] menus = new JMenu[2];
        menus[0] = fileMenu;
        menus[1] = viewMenu;
        return menus;
    }// CreateJMenus
}// MRGM_TPilotPlugin
