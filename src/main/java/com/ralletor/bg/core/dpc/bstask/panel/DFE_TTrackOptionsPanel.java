/*
 * Options panel backed by an empty default options model; it has no controls, and update does
 * nothing.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class DFE_TTrackOptionsPanel extends TGF_TAbstractOptionsPanel {

    public DFE_TTrackOptionsPanel() {
        super(new TGF_TDefaultOptionsModel());
    }

    public void update() {
    }
}
