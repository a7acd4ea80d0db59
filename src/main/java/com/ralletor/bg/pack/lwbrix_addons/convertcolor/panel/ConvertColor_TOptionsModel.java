package com.ralletor.bg.pack.lwbrix_addons.convertcolor.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

/**
 * Option model for the convert color function.
 */
public class ConvertColor_TOptionsModel extends TGF_TDefaultOptionsModel {
	
	/**
	 * gives back if for the specific model, POD public parameters are possible or not.
	 * @return boolean tells if public parameters are supported or not.
	 */
	public boolean getAllowPublicParameters() {
		// Always true, so this model always allows POD public parameters.
		return true;
	}
}
