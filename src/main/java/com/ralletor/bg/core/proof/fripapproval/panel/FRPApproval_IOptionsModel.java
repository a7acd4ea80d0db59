package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_IOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Options model of the FlexRip approval proofer tasks (expose and rip), as the basic group and
 * the output panels see it: merge options, the proofer's optics and beams, and the proof device
 * the output goes to. The rip model answers null or false where it has no device.
 */
public interface FRPApproval_IOptionsModel extends FRPGen_IOptionsModel
{
	public Object getMergeOption(String aName);

	public Object setMergeOption(String aName, Object aValue);

	public TGFS_TPublicParametersModel getMergePublicParametersModel();

	/** Whether the device merges separations. */
	public boolean mergingEnabled();

	/** The optics of the proofer, or null. */
	public String getOptics();

	/** The number of beams at the current configuration, or null. */
	public Integer getBeams();

	/** The choices of the "Speed" option. */
	public Vector getBeamsVector();

	/** Reads the number of beams again from the device. */
	public void updateBeams();

	/** Device information of the current configuration. */
	public Hashtable getInfoForConfig() throws TGC_EFripInfoException;

	/** Device information of the given configuration. */
	public Hashtable getInfoForConfig(String aConfig) throws TGC_EFripInfoException;

	/** Node of the proof device. */
	public String getProofNodeName() throws Exception;

	/** Name of the proof device. */
	public String getProofDeviceName() throws Exception;
}
