/*
 * Opens the configurator tool dialog for the current Pilot frame and, when a panel name is given,
 * asks the hosted configure plugin to show that panel. The frame is found among all open AWT
 * frames, and a visible one is preferred over a hidden one.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IManager;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TPilotPlugin;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolDialog;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolHandler;

import java.awt.Frame;
import java.awt.Window;

/**
 * Configure manager implementation for PILOT
 */
public class PL_TConfigureManager implements CFS_IManager {

    public void openConfig(Window aOwnerWin, String aPanelName, String aGroupName, Object aKey) {
        PL_TFrame frame = getFrame();
        // Without a frame there is no frame context to pass to the tool, so the request is dropped
        // with no dialog and no error.
        if (frame == null) {
            return;
        }
        // open the configurator tool and select the requested panel
        PL_TToolDialog dialog = PL_TToolHandler.GetInstance().toolselected(aOwnerWin, Loc.translate("p.m.CONFIGURE"), CFS_TPilotPlugin.class.getName(), "f_configure_16", null,
                frame.GetFrameContext());

        // The dialog can be null, and with no panel name the configurator just opens on its
        // default view.
        if (dialog!=null && aPanelName != null) {
            CFS_TPilotPlugin plugin = (CFS_TPilotPlugin) dialog.getPlugin();
            plugin.selectConfigPanel(aPanelName, aGroupName, aKey);
        }
    }



    /**
     * Two passes are made so that a visible frame is taken first; the second pass falls back to
     * the first hidden one, and null means no frame exists at all.
     */
    private PL_TFrame getFrame() {
        // find a visible frame
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible() && frame instanceof PL_TFrame) {
                return (PL_TFrame) frame;
            }
        }
        // find a frame
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof PL_TFrame) {
                return (PL_TFrame) frame;
            }
        }
        return null;
    }
}
