/*
 * Options panel tied to PUB_TApprovalOptionsModel, whose OKToLaunch always throws; update does
 * nothing.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

public class PUB_TApprovalOptionsPanel extends TGF_TAbstractOptionsPanel {
    public PUB_TApprovalOptionsPanel() {
        super(new PUB_TApprovalOptionsModel());
    }

    public void update() {
    }
}
