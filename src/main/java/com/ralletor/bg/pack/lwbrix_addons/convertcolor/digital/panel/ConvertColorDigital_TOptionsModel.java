package com.ralletor.bg.pack.lwbrix_addons.convertcolor.digital.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

/**
 * Options model for this panel; it changes the default only by always allowing public parameters.
 */
public class ConvertColorDigital_TOptionsModel extends TGF_TDefaultOptionsModel{
           
    //Informs the model that public parameters are allowed
    public boolean getAllowPublicParameters() {
        return true;
    }

}
