/*
 * File output variant of the output options model, whose ticket upgrade step passes itself to the
 * inherited fixOldOutputNames.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

public class TGC_TFileOutputOptionsModelIMP extends TGC_TOutputOptionsModelIMP {

    public TGC_TFileOutputOptionsModelIMP() {
    }

    public TGC_TFileOutputOptionsModelIMP(TGF_TAbstractOptionsModel aOptionsModel) {
        super(aOptionsModel);
    }

    protected void upgradeTicket() {
        fixOldOutputNames(this);
    }
}
