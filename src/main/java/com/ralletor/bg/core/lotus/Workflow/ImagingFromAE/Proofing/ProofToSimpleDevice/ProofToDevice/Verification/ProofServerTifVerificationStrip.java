/*
 * Produces a rippable verification strip file for a proof server with no format conversion.
 * getFile copies the local strip file into the working directory, wraps it into a PDF and rips
 * that. A step that returns null raises an ImagingException with a step-specific key, and
 * finalize() is called on every exit.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflowManager;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

import java.io.File;

public class ProofServerTifVerificationStrip extends ProofServerVerificationStrip {


	public ProofServerTifVerificationStrip(VerificationInputJobParameters verificationInputJobParameters,
										   ProofServer proofServer, VerificationMeasuringDevice iMeasuringDevice,
										   String strPSPath, ProofWorkflowManager proofWorkflowManager, CMSUtils cmsUtils,
										   BG_TURL strFWPath, String reportReferenceData, Double stripTilingVal) throws Exception {
		super(verificationInputJobParameters, proofServer, iMeasuringDevice, strPSPath, proofWorkflowManager, cmsUtils, strFWPath, reportReferenceData, stripTilingVal);
	}


	/**
	 * subPage and pagesPerSheet are not read; the result is the ripped file's path as a string.
	 */
	@Override
	public String getFile(int subPage, int pagesPerSheet, TW_TTask inTask) throws Exception {
		BG_TURL fileToRip = null;
		try {

			fileToRip = copyLocalFileToWorkingDir();
			if( fileToRip == null )
				throw new ImagingException("Imaging.Verification.CouldNotCopyLocalFile");

			fileToRip = wrapFileIntoPDF(fileToRip, inTask);
			if( fileToRip == null )
				throw new ImagingException("Imaging.Verification.CouldNotWrapIntoPDF");
			File rippedFile = ripWrappedFile(fileToRip, inTask);
			if( rippedFile == null )
				throw new ImagingException("Imaging.Verification.CouldNotRipWrappedFile");
			return rippedFile.toString();
		} finally {
			finalize();
		}
	}


	/**
	 * Always returns false and sets none of the verification or reference fields, unlike the strip
	 * types that build a chart here.
	 */
	@Override
	public boolean setReference(String reportReferenceData, String referenceName) {
		return false;
	}
}
