/*
 * Adapts the configuration editor's main panel to the pilot plugin host. init must run before
 * getPanel, because getPanel reads the frame context's proxy provider when it builds the panel,
 * and it builds one only for administrators. show and hide start and stop that panel, and destroy
 * frees the Swing hierarchy around it so a later getPanel builds a fresh one.
 */
package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CFS_TPilotPlugin extends PL_IPlugin {
    //-Attributes 
    private CFS_TMainPanel iMainPanel;
    private PL_IFrameContext iFrameContext;

    static {
        // Runs once when the class loads, so the editor's translated texts are available before
        // any panel is built.
        Loc.addDatabase("cfsedt");
    }

    public void show() {
        if (iMainPanel != null) {
            iMainPanel.start();
        }
    }

    public void hide() {
        if (iMainPanel != null) {
            iMainPanel.stop();
        }
    }

    public JPanel getPanel() {
        if (iMainPanel == null) {
            // For a non-administrator no panel is built; ApplOnlyForAdmin is called instead, and
            // if that call returns, the method returns null.
            if (BG_TPerm.IsAdministrator()) {
                iMainPanel = new CFS_TMainPanel();
                iMainPanel.setReusable(true);
                iMainPanel.setProxyProvider(iFrameContext.GetProxyProvider());
                iMainPanel.initialize();
            } else {
                BG_EUARException.ApplOnlyForAdmin(null);
            }
        }
        return iMainPanel;
    }

    public void init(PL_IFrameContext aFrameContext) {
        iFrameContext = aFrameContext;

    }

    public void destroy() {
        if (iMainPanel != null) {
            // Frees from the frame's root pane when the panel sits inside a JFrame, otherwise from
            // the panel's direct parent container.
            JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, iMainPanel);
            if (frame != null) {
                BG_TFree.BGFree(frame.getRootPane());
            } else {
                BG_TFree.BGFree(iMainPanel.getParent());
            }
        }
        // With the field cleared, show, hide and getToolMenus do nothing, and the next getPanel
        // builds a new panel.
        iMainPanel = null;
    }

    public JMenu[] getToolMenus() {
        return iMainPanel != null ? iMainPanel.getMenus(true) : null;
    }

    public boolean usePanelBorder() {
        return false;
    }

    public Dimension getDialogSize() {
        return new Dimension(900, 650);
    }

    public void selectConfigPanel(String name, String plugIn, Object properties) {
        iMainPanel.selectConfigPanel(name, plugIn, properties);
    }
}
