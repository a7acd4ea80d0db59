package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOutputPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Output tab of the recording rip panel: the configuration group on the left, the basic group
 * (resolution) beside it, fillers taking the spare space.
 */
class FRPB_TRipOutputPanel extends FRPGen_TRipOutputPanel implements FRPB_IOutputPanel {

    private static final long serialVersionUID = 1L;

    private FRPB_TBasicGroup iBasicGroup;

    FRPB_TRipOutputPanel(FRPB_TRipOptionsModel aOptionsModel) {
        super(aOptionsModel);

        iBasicGroup = new FRPB_TBasicGroup(aOptionsModel);
        // The recording rip model has no beams.
        iBasicGroup.setVisibleBeams(false);

        setOpaque(false);
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        layout.setConstraints(iConfigurationGroup, constraints);
        add(iConfigurationGroup);

        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iBasicGroup, constraints);
        add(iBasicGroup);

        constraints.gridx = 2;
        constraints.weightx = 10.0;
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        layout.setConstraints(filler, constraints);
        add(filler);

        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weighty = 10.0;
        JPanel filler2 = new JPanel();
        filler2.setOpaque(false);
        layout.setConstraints(filler2, constraints);
        add(filler2);

        TGFS_TDBG.Type(2, " FRPB_TRipOutputPanel: Construction done.");
    }

    @Override
    public void launch() {
        // The beams row is hidden, so there is no "Speed" choice to write back.
    }

    @Override
    public void update() throws TGC_EFripInfoException {
        TGFS_TDBG.Type(2, " FRPB_TRipOutputPanel: Update started.");
        super.update();

        final String currentDevice = iOptionsModel.getDevice();
        // Without a device the basic group keeps its previous state.
        if (currentDevice == null) {
            return;
        }
        iBasicGroup.update(currentDevice);
        TGFS_TDBG.Type(2, " FRPB_TRipOutputPanel: Update done.");
    }

}
