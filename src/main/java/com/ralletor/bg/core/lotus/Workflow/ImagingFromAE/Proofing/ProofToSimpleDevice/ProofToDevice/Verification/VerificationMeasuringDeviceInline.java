package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;

/**
 * Class to represent the inline measuring device to be used during verification
 */
public class VerificationMeasuringDeviceInline extends VerificationMeasuringDevice
{
	/** The ECH header */
	private String iECHHeader;

	/** The constructor of the measuring device */
	public VerificationMeasuringDeviceInline(String aDeviceType, ProofServer aProofServer, String aECHHeader)
	{
		//create the base
		super(aDeviceType, aProofServer);
		
		//store the ech header
		iECHHeader = aECHHeader;
	}
	
	/** Is this an inline verification device? */
	public boolean isInline()
	{
		return(true);
	}

	/** Get the ech-header */
	public String getECHHeader()
	{
		// Returns the header the proof server gave for this device and strip type at creation. It
		// is not fetched again.
		return(iECHHeader);
	}
}
