package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

import java.util.Hashtable;

/**
 * Interface which forces all verification strips to implement at least the methods in the interface.<br/>
 * <br/>
 * It is the responsibility of the verification strip to create the required color bars in a specific layout.<br/>
 * <br/>The strip can represent the standard EskoStrips and all strips created in the ProofServer.<br/>
 *
 */
public interface VerificationStrip
{
	/** The verify workflow, each with its verify value */
	public enum VerifyWorkflow
	{		
		Manually(0),
		/**
		 * IT8 and Automatic share the value 4, so getValue cannot tell them apart. Compare the
		 * constants themselves when the difference matters.
		 */
		IT8(4),
		Automatic(4);
		
		private final int iVerifyValue;
				
		private VerifyWorkflow(int aVerifyValue)
		{
			iVerifyValue = aVerifyValue;
		}
		
		public int getValue()
		{
			return iVerifyValue;
		}
	}

	/** Get the strip type */
	public String getStripType();

	/** Get the final file name of the strip */
	public String getFile(int aPagesToSkip, int aLinesToSkip, TW_TTask aTask) throws Exception;

	/** Get the strip related verification parameters used in the calibration */
	public Hashtable<String, Object> getVerificationParameters() throws ImagingException;

	/** Get the strip related layout parameters */
	public Hashtable<String, Integer> getLayoutParameters();
	
	/** The finalize method on the verification strip */
	public void finalize();
	
	/** Method which will create the reference */
	public boolean createReference(boolean overrideStripAsReference);
	
	public boolean setReference(String aReferenceFile, String aReference);
}
