package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_IOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import java.util.Vector;

/**
 * Options model of the FlexRip/B recorder tasks (expose and rip), as the basic group
 * (FRPB_TBasicGroup) sees it: the merge options and the recorder's optics and number of beams.
 */
public interface FRPB_IOptionsModel extends FRPGen_IOptionsModel
{
	/**
	 * Returns an option of the merge part of the ticket.
	 */
	public Object getMergeOption(String aMergeOption);

	/**
	 * Sets an option of the merge part of the ticket.
	 * 
	 * @return the previous value
	 */
	public Object setMergeOption(String aMergeOption, Object value);

	/**
	 * The public parameters model of the merge part.
	 */
	public TGFS_TPublicParametersModel getMergePublicParametersModel();

	/**
	 * The optics of the recorder ("100", "300", ...), or null when unknown.
	 */
	public String getOptics();

	/**
	 * The number of beams of the recorder at the current configuration and resolution, or null.
	 */
	public Integer getBeams();

	/**
	 * The choices of the "Speed" option: "Default" followed by the numbers of beams the optics
	 * allow.
	 */
	public Vector getBeamsVector();

	/**
	 * Reads the number of beams again from the device.
	 */
	public void updateBeams();
}
