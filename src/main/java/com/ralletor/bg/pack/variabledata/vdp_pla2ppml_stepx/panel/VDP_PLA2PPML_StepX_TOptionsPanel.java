/*
 * Options panel backed by a default options model and laid out with a GridBagLayout; it adds no
 * components, and its update and launch overrides do nothing.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml_stepx.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.GridBagLayout;

public class VDP_PLA2PPML_StepX_TOptionsPanel extends TGF_TAbstractOptionsPanel {

    public VDP_PLA2PPML_StepX_TOptionsPanel() throws Exception{
        super(new TGF_TDefaultOptionsModel());
        setLayout(new GridBagLayout());
    }

    @Override
    public void update() {

    }

    @Override
    public void launch() {

    }
}
