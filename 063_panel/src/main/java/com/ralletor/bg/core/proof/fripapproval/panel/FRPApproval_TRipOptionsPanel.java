/*
 * Builds the approval rip options panel on the generic options panel, backed by an approval
 * options model, and adds an output tab whose panel shares that model. update and launch each run
 * the inherited behaviour first and then the output panel's. update shows failures to the user as
 * error messages instead of letting them propagate.
 */
package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FRPApproval_TRipOptionsPanel extends FRPGen_TRipOptionsPanel {
    public FRPApproval_TRipOptionsPanel() {
        super(new FRPApproval_TRipOptionsModel());

        // The localization databases are loaded before the tab title is translated below.
        Loc.addDatabase("FRPApproval");
        Loc.addDatabase("tgc");

        FRPApproval_TRipOptionsModel m =
                (FRPApproval_TRipOptionsModel) getModel();
        // Assigns the inherited iOutputPanel field, which update and launch rely on afterwards.
        iOutputPanel = new FRPApproval_TRipOutputPanel(m);

        JPanel outputTab = new JPanel(new BorderLayout());
        outputTab.setBorder(new EmptyBorder(5, 5, 5, 5));
        outputTab.add("Center", iOutputPanel);

        iTabGroup.addTab(Loc.translate("tgc.tab.output"), outputTab);

        TGFS_TDBG.Type(2, " FRPApproval_TRipOptionsPanel: Construction done.");
    }

    @Override
    public void update() {
        TGFS_TDBG.Type(2, " FRPApproval_TRipOptionsPanel: Update started.");

        // A failure in super.update() skips the output panel update; the specific exception types
        // are caught first so their key, reason or dispatcher details reach the message.
        try {
            super.update();
            iOutputPanel.update();
        } catch (TGC_EDispatcherNotRunning e) {
            e.printStackTrace();
            Msg.error(this, e.getMnemonic(), e.getDispatcherNode(), e.getInfoPort());
        } catch (TGC_EFripInfoException e) {
            e.printStackTrace();
            Msg.error(this, e.getMnemonic(), e.getKey(), e.getReason());
        } catch (Throwable e) {
            e.printStackTrace();
            Msg.error(this, "FRPApproval_TRipOptionsPanel.update:" + e.toString());
        }
        TGFS_TDBG.Type(2, " FRPApproval_TRipOptionsPanel: Update done.");
    }

    @Override
    public void launch() {
        // A failure in super.launch() skips launching the output panel, and the exception is only
        // printed.
        try {
            super.launch();
            iOutputPanel.launch();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
