/*
 * Default options model for the demo task, overridden only so the output section is never reported
 * as disabled.
 */
package com.ralletor.bg.core.server.ui.tgf.test;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class DemoTaskOptionsModel extends TGF_TDefaultOptionsModel {
    @Override
    public boolean IsOutputSectionDisabled() {
        return false;
    }


}
