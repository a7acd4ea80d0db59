package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/**
 * This provides a means to set/get the VDP step parameters.
 */
public interface VDP_PLA2PPML_IOptions extends TGF_IOptions
{
	///////////////////////////////////////////////////////////////
	//
	// Public Methods
	//
	///////////////////////////////////////////////////////////////

	/**
	 * Gets the specified parameter, setting a default value if it is not already set.
	 * @param aOption the parameter identifier.
	 * @param aDefault the value to set and return if the parameter is not set.
	 * @return        the specified parameter.
	 */
	public Object getOptionDefault(String aOption, Object aDefault);
}
