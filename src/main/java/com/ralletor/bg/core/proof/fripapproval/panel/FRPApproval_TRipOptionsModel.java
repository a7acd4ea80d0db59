package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides a rip options model for a FRPApproval_TRipOptionsPanel.
 */
public class FRPApproval_TRipOptionsModel
	extends FRPGen_TRipOptionsModel
	implements FRPApproval_IOptionsModel
{
	private final TGF_IOptions iMergeModel;
	private final TGFS_TPublicParametersModelAdapter iMergePublicParametersModel;
/**
 *	Construction.
 */
public FRPApproval_TRipOptionsModel()
{
	TGFS_TDBG.Type(2, " FRPApproval_TRipOptionsModel: Construction done.");
	// MergeModel reads iMergePublicParametersModel only when called, so creating it before the
	// adapter is assigned works as long as nothing calls it during construction.
	iMergeModel = new MergeModel();
	// The adapter wraps the base public parameters model with the path given here; only MergeModel
	// exposes it.
	iMergePublicParametersModel =
		new TGFS_TPublicParametersModelAdapter(getPublicParametersModel(),
			"SequenceTickets[2]");
}
/**
 *	Returns the given name unchanged.
 */
public Object getMergeOption(String pName)
{
	return pName;
}
/**
 *	Returns the given value unchanged.
 */
public Object setMergeOption(String pName, Object pValue)
{
	return pValue;
}
/**
 *	Returns the model for handling the options for merging two pages.
 */
public TGF_IOptions getMergeModel()
{
	return iMergeModel;
}
/**
 *	Returns the public parameters model for merging two pages.
 */
public TGFS_TPublicParametersModel getMergePublicParametersModel()
{
	// This returns the adapter, the same adapted view that getMergeModel() exposes.
	return iMergePublicParametersModel;
}
/**
 *	Method not implemented.
 */	
public Integer getBeams()
{
	return null;
}
/**
 *	Method not implemented.
 */	
public Vector getBeamsVector()
{
	return null;
}
/**
 *	Method not implemented.
 */	
public Hashtable getInfoForConfig(String pConfig)
{
	return null;
}
/**
 *	Method not implemented.
 */	
public Hashtable getInfoForConfig()
{
	return null;
}
/**
 *	Method not implemented.
 */	
public String getOptics()
{
	return null;
}
/**
 *	Method not implemented.
 */	
public String getProofNodeName()
{
	return null;
}
/**
 *	Method not implemented.
 */	
public String getProofDeviceName()
{
	return null;
}
/**
 *	Method not implemented.
 */	
public boolean mergingEnabled()
{
	return false;
}
/**
 *	Method not implemented.
 */
public void updateBeams()
{
}
/**
 *	Provides the merge additional options tab.	
 */
private class MergeModel
	implements TGF_IOptions
{
	/** 
	 * Returns the option for name.
	 */
	public Object getOption(String pName)
	{
		// The outer-class qualifier is needed, because an unqualified call would resolve to this
		// method and recurse. Merge options therefore share the main option store.
		return FRPApproval_TRipOptionsModel.this.getOption(pName);
	}
	/**
	 * Returns the MergePublicParametersModel.
	 */
	public TGFS_TPublicParametersModel getPublicParametersModel()
	{
		return iMergePublicParametersModel;
	}
	/** 
	 * Sets the option name with value.
	 */
	public Object setOption(String pName, Object pValue)
	{
		return FRPApproval_TRipOptionsModel.this.setOption(pName, pValue);
	}
}
}
