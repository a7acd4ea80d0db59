package com.ralletor.bg.print.expose.fripbi.panel;

import com.ralletor.bg.core.expose.fripbi.panel.FRPBI_TExpOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModelIMP;

/**
 * Options model of an imposition exposed through FlexRip/BI (IMP2GRS): the GRS model of the
 * output (FRPBI_TExpOptionsModel, which FRPBII_TOptionsPanel reads back from GetGRSModel) with
 * the IMP2GRS model beside it.
 */
public class FRPBII_TOptionsModel extends TGC_TDeviceOutputOptionsModelIMP
{
	public FRPBII_TOptionsModel()
	{
		super(new FRPBI_TExpOptionsModel());
	}

	/** Public parameters are supported. */
	public boolean getAllowPublicParameters()
	{
		return true;
	}
}
