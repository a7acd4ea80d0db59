package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModelIMP;

/**
 * Options model of an imposition proofed on a FlexRip approval proofer (IMP2GRS): the GRS model
 * of the proofer (FRPApproval_TExpOptionsModel, which FRPApproval_TExpIMPOptionsPanel reads back
 * from GetGRSModel) with the IMP2GRS model beside it. The device is a proof device.
 */
public class FRPApproval_TExpIMPOptionsModel extends TGC_TDeviceOutputOptionsModelIMP
{
	public FRPApproval_TExpIMPOptionsModel()
	{
		super(new FRPApproval_TExpOptionsModel(), false);
	}

	/** Public parameters are supported. */
	public boolean getAllowPublicParameters()
	{
		return true;
	}
}
