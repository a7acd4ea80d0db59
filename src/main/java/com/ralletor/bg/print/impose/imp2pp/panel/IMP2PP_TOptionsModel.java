package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TOutputOptionsModelIMP;

/**
 * Options model of the imposer panel (IMP2PP_TOptionsPanel): the imposition options of the
 * ticket (sheets, layers, impose proof, tiling, as in the IMP2GRS model) with the cutting and
 * binding options beside them. Every option change is fired as a property change, which the
 * panel listens to; distance preferences are read through GetPreference.
 */
public class IMP2PP_TOptionsModel extends TGC_TOutputOptionsModelIMP.IMP2GRSModel
{
	public IMP2PP_TOptionsModel()
	{
		super();
	}

	/**
	 * The imposer's options may be published as public parameters.
	 */
	public boolean getAllowPublicParameters()
	{
		return true;
	}
}
