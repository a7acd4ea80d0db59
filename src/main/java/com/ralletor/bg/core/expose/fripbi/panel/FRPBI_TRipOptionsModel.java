package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import java.util.Vector;

/**
 * Merge options are pass-throughs here. getMergeOption returns the name, and setMergeOption
 * returns the value without storing it.
 */
public class FRPBI_TRipOptionsModel extends FRPGen_TRipOptionsModel implements
		FRPBI_IOptionsModel
	{

	
	public FRPBI_TRipOptionsModel() 
	{
		
		TGFS_TDBG.Type(2," FRPBI_TRipOptionsModel: Construction done.");
		
	}

	
	
	/**
	 * This model doesn't support merge option
	 * 
	 * @param iOptionName
	 *            ignored here
	 * @return the given option name
	 */

	public Object getMergeOption(String iOptionName) 
	{
		return iOptionName;
	}

		
	/*
	 * This model doesn't support merge option.
	 * 
	 * @param iOptionName ignored here
	 * 
	 * @param iOptionValue ignored here
	 * 
	 * @return the same value than <code>iOptionValue</code>
	 */

	public Object setMergeOption(String iOptionName, Object iOptionValue) 
	{
		return iOptionValue;
	}

	
	
	/**
	 * Returns the printer model to use for these options.
	 * 
	 * @return the printer model
	 */

	public TGFS_TPublicParametersModel getMergePublicParametersModel() 
	{
		// Merge parameters share the same public parameters model as the rip options.
		return getPublicParametersModel();
	}
	
	/**
	 * This model has no beams: the vector, count and optics are null, so callers must handle null.
	 */
	public Vector getBeamsVector()
	{
		// no beams in this model
		return null;
	}
	
	public Integer getBeams()
	{
		// no beams in this model
		return null;
	}
	
	public String getOptics()
	{
		return null;
	}
	
	public void updateBeams()
	{
		
	}
}
