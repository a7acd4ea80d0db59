package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModelIMP;

/**
 * Options model of an imposition exposed on a FlexRip/B recorder (IMP2GRS): the GRS model of the
 * recorder (FRPB_TExpOptionsModel, which FRPB_TExpIMPOptionsPanel reads back from GetGRSModel)
 * with the IMP2GRS model beside it.
 */
public class FRPB_TExpIMPOptionsModel extends TGC_TDeviceOutputOptionsModelIMP
{
	public FRPB_TExpIMPOptionsModel()
	{
		super(new FRPB_TExpOptionsModel());
	}

	/** Public parameters are supported. */
	public boolean getAllowPublicParameters()
	{
		return true;
	}
}
