/*
 * Keeps the inherited default options behaviour and changes one setting: public parameters are
 * allowed.
 */
package com.ralletor.bg.pack.lwbrix_addons.convertcolor.reseparate.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class ReseparateCMYK_TOptionsModel extends TGF_TDefaultOptionsModel {

    /**
     * Returns true unconditionally, whatever the inherited default would report.
     */
    @Override
    public boolean getAllowPublicParameters() {
        return true;
    }

}
