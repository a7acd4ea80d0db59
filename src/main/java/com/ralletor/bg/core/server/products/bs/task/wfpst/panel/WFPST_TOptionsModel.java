/*
 * Holds the panel's options in the inherited map, reads and writes them by name, allows public
 * parameters and disables the output section.
 */
package com.ralletor.bg.core.server.products.bs.task.wfpst.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

public class WFPST_TOptionsModel extends TGF_TAbstractOptionsModel {
    static final String sStatus = "StatusValue";

    public boolean getAllowPublicParameters() {
        return true;
    }
    
    public boolean IsOutputSectionDisabled() {
        return true;
    }
    
    public Object getOption(String name) {
        return getOptions().get(name);
    }
    
    public Object setOption(String name, Object value) {
        return getOptions().put(name, value);
    }
    
    public void update() {
        // A missing status becomes an empty string, so later reads return a non-null value.
        if (getOption(WFPST_TOptionsModel.sStatus) == null) {
            setOption(WFPST_TOptionsModel.sStatus, "");
        }
    }
}
