package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import javax.swing.JPanel;

/**
 * Panel representing the output-section in Rip Settings Panel
 */
public class FRPGen_TRipOutputPanel extends JPanel {


    /** to satisfy Serializable */
    private static final long serialVersionUID = 1L;

    protected FRPGen_TRipOutputPanel(FRPGen_TRipOptionsModel model) {
        // Registers the FRPGen database itself, so it does not depend on the options panel.
        Loc.addDatabase("FRPGen");
        iOptionsModel = model;
        iConfigurationGroup = new FRPGen_TConfigurationGroup(model);
        TGFS_TDBG.Type(2, " FRPGen_RipOutputPanel: Construction done.");
    }

    /** Updates the output panel */
    public void update() throws TGC_EFripInfoException {
        //update rip option source-icon
        TGFS_TDBG.Type(2, " FRPGen_RipOutputPanel: Update started.");
        // The icon is refreshed before the master check, so it is set even when update returns
        // early.
        iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iOptionsModel.getTicketInfo().get("Name"));

        if (iOptionsModel.getCurrMasterName() == null) {
            // No master selected, so do not update yet. The GUI
            // will be left disabled.
            return;
        }

        iConfigurationGroup.update();
        // Runs after every update, so the configuration group always ends in its resubmit state.
        iConfigurationGroup.disableForResubmitPanel();
        TGFS_TDBG.Type(2, " FRPGen_RipOutputPanel: Update done.");

    }

    /** Stub for launching; presently nothing needed
     */
    public void launch() {
    }

    // Members
    protected FRPGen_TRipOptionsModel iOptionsModel;

    protected TGC_TOptionSource iDispatcherIcon;
    protected FRPGen_TConfigurationGroup iConfigurationGroup;

}
