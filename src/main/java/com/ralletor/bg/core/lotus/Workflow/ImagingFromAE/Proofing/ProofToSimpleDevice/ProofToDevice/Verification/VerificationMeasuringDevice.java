package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;

/**
 * Class to represent the measuring device to be used during verification
 */
public class VerificationMeasuringDevice
{
	/** The device to be used during verification */
	private String iDeviceType;

	/** The reference to the ProofServer */
	private ProofServer iProofServer;

	/** The constructor of the verification device */
	public VerificationMeasuringDevice(String aDeviceType, ProofServer aProofServer)
	{
		//store the device type
		iDeviceType = aDeviceType;
		
		//store the reference to the ProofServer
		iProofServer = aProofServer;
	}

	/** Get the type of verification device */
	public String getType()
	{
		return(iDeviceType);
	}
	
	/** Is this an inline verification device? */
	public boolean isInline()
	{
		// The inline subclass overrides this to return true. The factory picks that subclass when
		// the proof server reports an inline device.
		return(false);
	}
	
	/** Get the number of the measuring device */
	public int getDeviceNumber()
	{
		// These queries go to the proof server on every call, keyed by the device type string.
		return(iProofServer.getDeviceNumber(iDeviceType));
	}
	
	/** Get the minimal number of patches */
	public int getMinimalNumberOfPatches()
	{
		return(iProofServer.getMinimalNumberOfPatches(iDeviceType));
	}

	/** Does the strip need borders ? */
	public boolean needsBorders()
	{
		return(iProofServer.deviceNeedsBorders(iDeviceType));
	}
	
	/** Get the ech-header. Method will return null for the default verification device */
	public String getECHHeader()
	{
		// Always null here; only the inline subclass holds a header.
		return(null);
	}
}
