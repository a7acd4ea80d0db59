/*
 * Extends the generic rip options panel with this package's options model and adds an Output tab
 * holding an output panel built on the same model. update() and launch() run the superclass step
 * first and the output panel's step second. Failures are reported or printed instead of being
 * passed to the caller.
 */
package com.ralletor.bg.core.expose.frip_dcs.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FRPDCS_TRipOptionsPanel extends FRPGen_TRipOptionsPanel {
	private static final long serialVersionUID = 1L;

    /**
     * Reference to the cached panel for the Output Tabpage.
     */
    private FRPDCS_TRipOutputPanel iOutputPanel;

    /**
     * Constructor for the FRPDCS_TRipOptionsPanel object.
     */
    public FRPDCS_TRipOptionsPanel() {
        super(new FRPDCS_TRipOptionsModel());
        // These databases are registered before the tab title below is translated.
        Loc.addDatabase("FRPGen");
        Loc.addDatabase("FRPDCS");
        Loc.addDatabase("tgc");

        // getModel returns the model handed to super, so this cast matches.
        final FRPDCS_TRipOptionsModel aModel = (FRPDCS_TRipOptionsModel) getModel();

        iOutputPanel = new FRPDCS_TRipOutputPanel(aModel);
        final JPanel baseOutputPanel = new JPanel(new BorderLayout());
        // The empty border leaves a 5-pixel margin around the output panel.
        baseOutputPanel.setBorder(new EmptyBorder(5,5,5,5));
        baseOutputPanel.setOpaque(false);
        baseOutputPanel.add("Center", iOutputPanel);

        iTabGroup.addTab(Loc.translate("tgc.tab.output"), baseOutputPanel);
        TGFS_TDBG.Type(2, " FRPDCS_TRipOptionsPanel: Construction done.");
    }

    /**
     * Updates the panel. Calls updates on the sub-panels
     * and catches exceptions.
     */
    public void update() {
        TGFS_TDBG.Type(2, " FRPDCS_TRipOptionsPanel: Update started.");
        // If super.update() throws, the output panel is not updated. A stopped dispatcher is
        // reported with its node and info port, an info error with its key and reason, and any
        // other Throwable with its text.
        try {
            super.update();
            iOutputPanel.update();
        } catch (final TGC_EDispatcherNotRunning aEx) {
            aEx.printStackTrace();
            Msg.error(this, aEx.getMnemonic(), aEx.getDispatcherNode(), aEx.getInfoPort());
        } catch (final TGC_EFripInfoException aEx) {
            aEx.printStackTrace();
            Msg.error(this, aEx.getMnemonic(), aEx.getKey(), aEx.getReason());
        } catch (final Throwable aT) {
            aT.printStackTrace();
            Msg.error(this, "FRPDCS_TRipOptionsPanel.update:"+aT.toString());
        }
        TGFS_TDBG.Type(2, " FRPDCS_TRipOptionsPanel: Update done.");
    }

    /**
     * Launches the panel.
     */
    public void launch() {
        // A failure here is only printed; no message is shown to the user.
        try {
            super.launch();
            iOutputPanel.launch();
        } catch (final Exception aEx) {
            aEx.printStackTrace();
        }
    }
}
