/*
 * Options model for the recording rip binary, built on the generic rip options model.
 * getMergeOption returns its argument and setMergeOption returns the given value without storing
 * it. The merge parameters model is the inherited public parameters model, while the optics and
 * beams accessors return null and updateBeams does nothing.
 */
package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import java.util.Vector;

/**
 * This class is a container for handling the options of the Recording Rip binary.
 */
public class FRPB_TRipOptionsModel extends FRPGen_TRipOptionsModel 
										implements FRPB_IOptionsModel
{
	
	public FRPB_TRipOptionsModel()
	{
		super() ;
		TGFS_TDBG.Type(2,
						" FRPB_TRipOptionsModel: Construction done.") ;
	}

	/**
	 * @see com.ralletor.bg.core.expose.fripb.panel.FRPB_IOptionsModel#getMergeOption(java.lang.String)
	 */
	public Object getMergeOption(String aMergeOption) 
	{
		// Returns the option name it was given, not a stored value.
		return aMergeOption ;
	}

	/**
	 * @see com.ralletor.bg.core.expose.fripb.panel.FRPB_IOptionsModel#setMergeOption(java.lang.String, java.lang.Object)
	 */
	public Object setMergeOption(String aMergeOption, Object value) 
	{
		// Nothing is stored, so a later getMergeOption does not see this value.
		return value;
	}

	/**
	 * @see com.ralletor.bg.core.expose.fripb.panel.FRPB_IOptionsModel#getMergePublicParametersModel()
	 */
	public TGFS_TPublicParametersModel getMergePublicParametersModel() 
	{
		return getPublicParametersModel() ;
	}

	/**
	 * @see com.ralletor.bg.core.expose.fripb.panel.FRPB_IOptionsModel#getOptics()
	 */
	public String getOptics() {
	
		return null;
	}

	public Integer getBeams() {
		return null;
	}

	@Override
	public Vector getBeamsVector() {
		
		return null;
	}

	public void updateBeams() 
	{
		
	}
}
