/*
 * Declares an options model for the digital color preflight panel that allows public parameters.
 */
package com.ralletor.bg.pack.lwbrix_addons.convertcolor.colorpreflightdigital.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class ColorPreflightDigital_TOptionsModel extends TGF_TDefaultOptionsModel {
	
	@Override
	public boolean getAllowPublicParameters() {
		return true;
	}
}
