/*
 * TIFF variant of the device output options model, built around an existing expose options model
 * that is passed to its superclass.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModelTIFF;

/**
 * TIFF options model
 */
public class FRPGen_TExpTIFFOptionsModel extends TGC_TDeviceOutputOptionsModelTIFF {
	
	public FRPGen_TExpTIFFOptionsModel(FRPGen_TExpOptionsModel aGRSOptionsModel) {
		super(aGRSOptionsModel);
	}

}
