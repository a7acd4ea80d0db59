/*
 * Same arrangement for the TIFF options model: the base class gets the merge model, and chain
 * inputs are read from the original model.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDefaultInkSelection;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModelTIFF;

public class FRPGen_TDefaultInkSelectionTIFF extends TGC_TDefaultInkSelection
{
	/**
	 * Kept so getChainInputs can read from it.
	 */
	private TGC_TDeviceOutputOptionsModelTIFF iOriginalModel;

	public FRPGen_TDefaultInkSelectionTIFF(TGC_TDeviceOutputOptionsModelTIFF aDeviceOutputOptionsModel,
							 			   String aDeviceUUID,
							 			   String aTitle,
							 			   String aCaption)
	{
		super(aDeviceOutputOptionsModel.getMergeModel(), aDeviceUUID, aTitle, aCaption);
		iOriginalModel = aDeviceOutputOptionsModel;
	}

	public BG_TFileInfo[] getChainInputs()
	{
		return iOriginalModel.getChainInputs();
	}

}
