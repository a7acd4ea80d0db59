package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.Ink;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflow;

import java.text.Normalizer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to represent all job parameters needed for the verification strip.
 */
public class VerificationInputJobParameters
{
	/** Name of the job which can be used as file name */
	private String iJobFileName;
		
	/** The colors of the job */
	private Vector<Ink> iJobInkSet;
	
	/** The colors of the proofing system */
	private Vector<Ink> iProoferInkSet;
	
	/** Should the strip be color adapted to the recalibration profile? */
	private boolean iApplyCMS;
	
	/** Is a color strategy used to create the color bars */
	private boolean iColorStrategyIsUsed;
	
	/** The color strategy which is used to create the color bars (only if iColorStrategyIsUsed = true!) */
	private String iColorStrategy;
	
	/** The source profile which is used to create the color bars (only if iColorStrategyIsUsed = false!) */
	private String iSourceProfile;
	
	/** The destination profile which is used to create the color bars (only if iColorStrategyIsUsed = false!) */
	private String iDestinationProfile;
	
	/** The rendering intent which is used to create the color bars (only if iColorStrategyIsUsed = false!) */
	private String iRenderingIntent;
	
	/** The recalibration profile needed for transforming the color bars and CMS */
	private String iRecalibrationProfile;
		
	// ----------------------------------------------------------------
	// Constructor - Color strategy
	// ----------------------------------------------------------------
	public VerificationInputJobParameters(String aJobName, Vector<Hashtable<String, Object>> aJobInks, Hashtable<String, Vector<String>> aOutputInks, String aColorStrategy, 
													       		  boolean aApplyCMS, String aRecalibrationProfile)
	{
		//create the standard input job parameters
		this(aJobName, aJobInks, aOutputInks, aApplyCMS, aRecalibrationProfile);
		
		//set the specific parameters
		iColorStrategyIsUsed = true;
		// In this form the source, destination and intent fields stay null. Check
		// isColorStrategyUsed before reading them.
		iColorStrategy = aColorStrategy;
	}

	// ----------------------------------------------------------------
	// Constructor - Source/destination profile and rendering intent
	// ----------------------------------------------------------------
	public VerificationInputJobParameters(String aJobName, Vector<Hashtable<String, Object>> aJobInks, Hashtable<String, Vector<String>> aOutputInks, String aSourceProfile, String aDestinationProfile,
																					    String aRenderingIntent, boolean aApplyCMS, String aRecalibrationProfile)
	{
		//create the standard input job parameters
		this(aJobName, aJobInks, aOutputInks, aApplyCMS, aRecalibrationProfile);
		
		//set the specific parameters
		iColorStrategyIsUsed = false;
		// In this form the color strategy is set to an empty string rather than left null.
		iSourceProfile = aSourceProfile;
		iDestinationProfile = aDestinationProfile;
		iRenderingIntent = aRenderingIntent;
		
		//no color strategy used
		iColorStrategy = "";		
	}
	
	// ----------------------------------------------------------------
	// Access methods
	// ----------------------------------------------------------------
	public String getJobFileName()
	{
		// '%' is replaced by '_' at construction, e.g. "Job%1" gives "Job_1". The name is
		// ASCII-only only after normalizeForGenChart.
		return(iJobFileName);
	}
	
	public boolean getApplyCMS()
	{
		return(iApplyCMS);
	}
	
	public boolean isColorStrategyUsed()
	{
		return(iColorStrategyIsUsed);
	}
	
	public String getColorStrategy()
	{
		return(iColorStrategy);		
	}
	
	public String getSourceProfile()
	{
		return(iSourceProfile);
	}
	
	public String getDestinationProfile()
	{
		return(iDestinationProfile);
	}
	
	public String getRenderingIntent()
	{
		return(iRenderingIntent);
	}
	
	public String getRecalibrationProfile()
	{
		return(iRecalibrationProfile);
	}

	public int getNumberOfOutputInks()
	{
		// Counts the proofer inks, not the job inks.
		return(iProoferInkSet.size());
	}
		
	public Vector<Ink> getJobInks()
	{
		// Returns the stored Vector itself, so changes made by the caller affect these parameters.
		return(iJobInkSet);
	}
	
	public void normalizeForGenChart()
	{
		// NFD splits an accented letter into its base letter plus combining marks, so removing
		// non-ASCII keeps the base letter: "Café" becomes "Cafe". Characters with no ASCII base
		// are dropped entirely, so a fully non-ASCII name ends up empty.
		iJobFileName = Normalizer.normalize(iJobFileName, Normalizer.Form.NFD);
		iJobFileName =  iJobFileName.replaceAll("[^\\p{ASCII}]", "");
	}
	
	// ----------------------------------------------------------------
	// Helper methods - Private
	// ----------------------------------------------------------------
	private static Vector<Ink> convertToInkList(Vector<Hashtable<String, Object>> aJobInkSet)
	{
		// Each ink map supplies colorBookEntry, colorBook and colorType; a missing entry is passed
		// on as null. The order follows the job ink list.
		Vector<Ink> lInks = new  Vector<Ink>();
		
		//build the fixed list of inks
		for (int i = 0; i < aJobInkSet.size(); i++)
		{
			//get the ink information
			Hashtable lInkInfo = aJobInkSet.get(i);
			
			//add the ink to the ink list
			lInks.add(new Ink((String)lInkInfo.get("colorBookEntry"), (String)lInkInfo.get("colorBook"), (String)lInkInfo.get("colorType")));				
		}
		
		return(lInks);		
	}
	
	
	private static Vector<Ink> convertToInkList(Hashtable<String, Vector<String>> aOutputInkSet)
	{
		// INKNAMES must be present and BOOKNAMES must have at least as many entries, otherwise
		// this throws. Book names are paired with ink names by index.
		Vector<Ink> lProofInkSet = new  Vector<Ink>();
		
		Vector<String> lInkNames = aOutputInkSet.get(ProofWorkflow.INKNAMES);
		Vector<String> lBookNames = aOutputInkSet.get(ProofWorkflow.BOOKNAMES);
		for(int i = 0 ; i < lInkNames.size() ; i++)
		{
			//add the ink to the list of proofer inks
			lProofInkSet.add(new Ink(lInkNames.get(i), lBookNames.get(i)));
		}	
		
		return(lProofInkSet);		
	}

	// ----------------------------------------------------------------
	// Helper method for creating the object - Private
	// ----------------------------------------------------------------
	private VerificationInputJobParameters(String aJobName, Vector<Hashtable<String, Object>> aJobInks, Hashtable<String, Vector<String>> aOutputInks, boolean aApplyCMS, String aRecalibrationProfile)
	{
		//generate a job name which can be used as file name
		//replace all '%' characters by '_'
		iJobFileName = aJobName.replaceAll("%", "_");
		
		//convert the job inks
		iJobInkSet   = convertToInkList(aJobInks);
		
		//convert the proof inks
		iProoferInkSet = convertToInkList(aOutputInks);
		
		//store the CMS flag and the recalibration profile
		iApplyCMS = aApplyCMS;
		iRecalibrationProfile = aRecalibrationProfile;
	}
}
