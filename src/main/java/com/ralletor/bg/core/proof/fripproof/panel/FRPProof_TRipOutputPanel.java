/*
 * Lays out a Swing output panel that puts the inherited configuration group in the top-left cell
 * of a GridBagLayout, with empty filler panels taking the spare width and height so the group
 * stays pinned there. The update override runs the superclass update first and logs completion
 * only when the options model has a current master name.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOutputPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

class FRPProof_TRipOutputPanel extends FRPGen_TRipOutputPanel {

    FRPProof_TRipOutputPanel(final FRPGen_TRipOptionsModel iOptionsModel) {
        super(iOptionsModel);
        this.iOptionsModel = iOptionsModel;

        // Grouping items together
        final JPanel myPanel = this;

        final GridBagLayout myPanelLayout = new GridBagLayout();
        myPanel.setLayout(myPanelLayout);

        final GridBagConstraints aConstraints = new GridBagConstraints();
        aConstraints.gridx = 0;
        aConstraints.gridy = 0;
        // setConstraints stores a copy of the constraints, so the same object can be changed and
        // reused for the components that follow.
        myPanelLayout.setConstraints(iConfigurationGroup, aConstraints);
        myPanel.add(iConfigurationGroup);

        // Column 2 with weightx 1.0 takes all extra width, which keeps the configuration group
        // pushed to the left.
        aConstraints.gridx = 2;
        aConstraints.weightx = 1.0;
        aConstraints.fill = GridBagConstraints.HORIZONTAL;

        // Add right part in panel for filling empty space
        final JPanel rightPanel = new JPanel();
        myPanelLayout.setConstraints(rightPanel, aConstraints);
        myPanel.add(rightPanel);

        // Add bottom part in panel for filling empty space
        aConstraints.gridy = 2;
        // Column 2 and weightx 1.0 carry over from the right filler, and weighty 1.0 takes all
        // extra height, which keeps the content pushed to the top.
        aConstraints.weighty = 1.0;
        aConstraints.fill = GridBagConstraints.VERTICAL;

        final JPanel bottomPanel = new JPanel();
        myPanelLayout.setConstraints(bottomPanel, aConstraints);
        myPanel.add(bottomPanel);

        TGFS_TDBG.Type(2, " FRPProof_TRipOutputPanel: Construction done.");
    }

    @Override
    public void update() throws TGC_EFripInfoException {
        TGFS_TDBG.Type(2, " FRPProof_TRipOutputPanel: Update started.");

        super.update();
        // With no current master name, the method returns after the superclass update without
        // logging completion.
        if (iOptionsModel.getCurrMasterName() == null) {
            return;
        }

        TGFS_TDBG.Type(2, " FRPProof_TRipOutputPanel: Update done.");
    }

    public void launch() {
        // Nothing to do
    }
}
