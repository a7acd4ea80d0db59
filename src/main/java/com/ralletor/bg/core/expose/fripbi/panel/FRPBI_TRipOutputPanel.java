/*
 * Lays out the rip output options page and keeps its merging controls in step with the submit
 * behaviour choice. The constructor builds a basic group and a merging group over the same options
 * model, then arranges them with the inherited configuration group and two filler panels in one
 * GridBagLayout. update() refreshes the inherited state, then both groups for the current device,
 * and then enables or disables merging from the submit behaviour code.
 */
package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOutputPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Both groups are built from the options model held in the inherited iOptionsModel field, so they
 * read and write the same option values.
 */
class FRPBI_TRipOutputPanel extends FRPGen_TRipOutputPanel implements FRPBI_IOutputPanel {

    private static final long serialVersionUID = 1L;

    private FRPBI_TBasicGroup iBasicGroup;
    private FRPBI_TMergingGroup iMergingGroup;

    FRPBI_TRipOutputPanel(FRPBI_IOptionsModel aOptionsModel) {
        // The model is cast to the rip options model both here and below, so any other
        // FRPBI_IOptionsModel fails with a ClassCastException.
        super((FRPBI_TRipOptionsModel) aOptionsModel);

        iOptionsModel = (FRPBI_TRipOptionsModel) aOptionsModel;

        iBasicGroup = new FRPBI_TBasicGroup((FRPBI_TRipOptionsModel) iOptionsModel);
        iMergingGroup = new FRPBI_TMergingGroup((FRPBI_TRipOptionsModel) iOptionsModel);      

        iBasicGroup.setVisibleBeams(false);

        JPanel panel = this;

        panel.setOpaque(false);
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        // The configuration group spans two rows in column 0, beside the basic group at (1,0) and
        // the merging group at (1,1).
        constraints.gridheight = 2;

        layout.setConstraints(iConfigurationGroup, constraints);
        panel.add(iConfigurationGroup);

        constraints.gridx = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iBasicGroup, constraints);
        panel.add(iBasicGroup);
        
        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iMergingGroup, constraints);
        panel.add(iMergingGroup);

        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // The first filler takes weightx 10, so it absorbs the extra width instead of the groups.
        constraints.weightx = 10.0;
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        layout.setConstraints(filler, constraints);
        panel.add(filler);

        constraints.gridy = 2;
        constraints.fill = GridBagConstraints.VERTICAL;
        // The second filler sits at row 2 with weighty 10, so it takes the spare height and keeps
        // the groups pinned to the top.
        constraints.weighty = 10.0;
        JPanel filler2 = new JPanel();
        filler2.setOpaque(false);
        layout.setConstraints(filler2, constraints);
        panel.add(filler2);     

        TGFS_TDBG.Type(2, " FRPBI_TRipOutputPanel: Construction done.");
    }

    @Override
    public void launch() {
    }

    @Override
    public void update() throws TGC_EFripInfoException {
        TGFS_TDBG.Type(2, " FRPBI_TRipOutputPanel: Update started.");
        super.update();

        final String currentDevice = iOptionsModel.getDevice();
        // With no device selected, neither group is refreshed and merging keeps its previous
        // enabled state.
        if (currentDevice == null) {
            return;
        }
        iBasicGroup.update(currentDevice);
        iMergingGroup.update(currentDevice);
        
        // Merging is not available for submit behaviours "0", "1" and "3"
        Object value = iBasicGroup.iSubmitBehPanel.getSelectedItem();
        // The combo holds display strings, so the selection is mapped back to its model code; for
        // example, display "X" stored under key "3" gives code "3", which disables merging, and no
        // selection gives null, which enables it.
        String code = value == null ? null : iBasicGroup.iSubmitBehPanel.getValueFromModel(value);
        if ("0".equals(code)
                || "1".equals(code)
                || "3".equals(code)) {
            iMergingGroup.setEnabled(false);
        } else {
            iMergingGroup.setEnabled(true);
        }

        TGFS_TDBG.Type(2, " FRPBI_TRipOutputPanel: Update done.");
    }

}
