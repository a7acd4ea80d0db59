package com.ralletor.bg.core.expose.frip_dcs.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_IOptionsModel;

import java.util.Hashtable;

/**
 * Options model of the FlexRip DCS tasks (expose and rip), as the previews panel
 * (FRPDCS_TPreviewspanel) and the output panels see it.
 */
public interface FRPDCS_IOptionsModel extends FRPGen_IOptionsModel
{
	/**
	 * The preview options as stored in the ticket: "RGBPreview", "RGBResolution", "CMYKPreview"
	 * and "CMYKResolution".
	 */
	public Hashtable getPreviewOptions();

	/**
	 * Whether the device merges separations; the plate size is then asked.
	 */
	public boolean mergingEnabled();
}
