package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

/**
 * class is holding info from a proof workflow
 * 
 *
 */
public class ProofWorkflow {

	public enum WorkflowType {
		Normal,
		Internal,
		HasCMS,
		NoOutputDevice,
		Verification
	}
	
	public enum ScaleType {
		Not,
		ByPercent,	//needs Vscale & HScale
		FitSize,
		FitWidth
	}
	
	private String iWorkflowName = null;
	private WorkflowType iWorkflowType;
	
	private int iMediaWidth = 0;
	private int iMediaHeight = 0;
    private String iProfile = null;
    private String iRecalibration = null;

    // a nesting workflow does not support inline devices
	private boolean iIsNestingWorkflow = false;
	private boolean iIsWhiteInkSupportAvailable = false;
	//support old inline devices
	private boolean iSupportsOldInlineDevices = true;
	// extra white/clear ink support
	private boolean iSupportsWHITE_INK = false,
	                iSupportsWHITE_INK2 = false,
	                iSupportsCLEAR_INK = false,
	                iSupportsCLEAR_INK2 = false,
	                iSupportsCLEAR_INK3 = false;
		
	/**
	 * margins class to hold the margins used
	 */
	public static class Margins{
    	/**
    	 * The values are unboxed into double fields, so passing null for any argument throws
    	 * NullPointerException.
    	 */
    	public Margins(Double aHorizontalJob, Double aVerticalJob,
			   Double aLeftDevice, Double aTopDevice, Double aRightDevice, Double aBottomDevice){
    		iHorizontalJob = aHorizontalJob;
    		iVerticalJob = aVerticalJob;
    		iLeftDevice = aLeftDevice;
    		iTopDevice = aTopDevice;
    		iRightDevice = aRightDevice;
    		iBottomDevice = aBottomDevice;
    	}
		public double iHorizontalJob;
    	public double iVerticalJob;
    	public double iLeftDevice;
    	public double iTopDevice;
    	public double iRightDevice;
    	public double iBottomDevice;	
    }
	private Margins iMargins;
    
	public static String INKNAMES = "InkNames";
	public static String BOOKNAMES = "BookNames";
	
    /**
     * Mirror, reading and rotate are held as text, so callers pass strings such as "true" rather
     * than booleans or numbers.
     */
    private String iMirror =  "false";   //no mirroring
    private String iReading =  "false";  //no reading inversion
    private String iRotate =  "0";  //no rotation needed
    private String iCopies =  "1";  //single copy
    private ScaleType iScaleType =  ScaleType.Not;
    /**
     * For example, 50.0 here and in iHScale gives half size in both directions.
     */
    private Double iVScale =  100.0;  //for ByPercent 100 is 100%
    private Double iHScale =  100.0;  //for ByPercent 100 is 100%
    /**
     * Expected to hold INKNAMES and BOOKNAMES vectors that correspond by index.
     * isSupportedSetOfOutputInks reads it without a null check.
     */
    private Hashtable<String,Vector<String>> iSupportedInks;
    private Double iResolution =  600.0;
    private Vector<BG_TURL> iFograV2References = null;
    private Vector<BG_TURL> iFograV3References = null;

    
    /**
     * constructor
     * @param aWorkflowName - the name of the workflow
     * @param aWorkflowType - the type of the workflow
     */
    public ProofWorkflow(String aWorkflowName, WorkflowType aWorkflowType){
    	iWorkflowName = aWorkflowName;
    	iWorkflowType = aWorkflowType;
    }
    
    /**
     * returns the workflowname
     * @return - the workflowname
     */
    public String getWorkflowName(){
    	return iWorkflowName;
    }
    
    /**
     * returns the workflow type
     * @return - the workflow type 
     */
    public WorkflowType getWorkflowType(){
    	return iWorkflowType;
    }
    
    /**
     * set the profile to use
     * @param aProfile - the profile used
     */
    public void setProfile(String aProfile){
    	iProfile = aProfile;
    }
    
    /**
     * get the profile used
     * @return - the profile
     */
    public String getProfile(){
    	return iProfile;
    }
    
    /**
     * set the recalibration
     * @param aRecalibration - the recalibration
     */
    public void setRecalibration(String aRecalibration){
    	iRecalibration = aRecalibration;
    }
    
    /**
     * get the recalibration
     * @return - the recalibration
     */
    public String getRecalibration(){
    	return iRecalibration;
    }
    
    /**
     * set the mediasizes
     * @param aMediaWidth - the width
     * @param aMediaHeight - the height
     */
    public void setMediaSizes(int aMediaWidth, int aMediaHeight){
    	iMediaWidth = aMediaWidth;
    	iMediaHeight = aMediaHeight;
    }
    
    /**
     * get the mediawidth
     * @return - the width
     */
    public int getMediaWidth(){
    	return iMediaWidth;
    }
    
    /**
     * get the mediaheight
     * @return - the height
     */
    public int getMediaHeight(){
    	return iMediaHeight;
    }
    
    /**
	 * to set the device margins and job margins
	 * @param margins - instance of Margins
	 */
	public void setMargins(Margins margins){
    	this.iMargins = margins;	
    }
	
	/**
	 * Get the object of Margins
	 * @return Instance of Margins
	 */
	public Margins getMargins(){
		return iMargins;
	}
    
	/**
	 * Set whether inversion of imge is required or not
	 * @param aMirror - tru or false string
	 */
	public void setMirror(String aMirror){
		iMirror = aMirror;
	}
	
	/**
	 * Get whether inversion of imge is required or not
	 * @return aMirror - tru or false string
	 */
	public String getMirror(){
		return iMirror;
	}
	
	/**
	 * Set the inversion of the reading direction
	 * @param aReading - string contains if reading direction be inverted or not
	 */
	public void setReading(String aReading){
		iReading = aReading;
	}
	
	/**
	 * Get the inversion of the reading direction
	 * @return aReading - string contains if reading direction be inverted or not
	 */
	public String getReading(){
		return iReading;
	}
	
	public void setResolution(Double aResolution){
		iResolution = aResolution;
	}
	
	public Double getResolution(){
		return iResolution;
	}
	
	/**
	 * Set the rotation that is required
	 * @param aRotate - rotation value
	 */
	public void setRotate(String aRotate){
		iRotate = aRotate;
	}
	
	/**
	 * Get the rotation that is required
	 * @return aRotate - rotation value
	 */
	public String getRotate(){
		return iRotate;
	}
	
	/**
	 * set the number of copies
	 * @param aCopies - the copies
	 */
	public void setCopies(String aCopies){
		iCopies = aCopies;
	}
	
	/**
	 * get the number of copies
	 * @return - the numbers
	 */
	public String getCopies(){
		return iCopies;
	}

	/**
	 * set the scale type
	 * @param aScaleType - the scale type
	 */
	public void setScaleType(ScaleType aScaleType){
		iScaleType = aScaleType;
	}
	
	/**
	 * get the scale type
	 * @return - the scale type
	 */
	public ScaleType getScaleType(){
		return iScaleType;
	}
		
	/**
	 * set the vertical scale in case ByPercent is selected
	 * @param aVScale - Double
	 */
	public void setVScale(Double aVScale){
		iVScale = aVScale;
	}

	public Double getVScale(){
		return iVScale;
	}
	
	/**
	 * set the horizontal scale in case ByPercent is selected
	 * @param aHScale - Double
	 */
	public void setHScale(Double aHScale){
		iHScale = aHScale;
	}
	
	public Double getHScale(){
		return iHScale;
	}
    
    public void setSupportedInks(Hashtable<String,Vector<String>> aSupportedInks) {
    	iSupportedInks = aSupportedInks;
    }

    public Hashtable<String,Vector<String>> getSupportedInks() {
    	return iSupportedInks;
    }

    /**
     * @param aFograV2References the iFograV2References to set
     */
    public void setFograV2References(Vector<BG_TURL> aFograV2References) {
    	iFograV2References = aFograV2References;
    }

    /**
     * @return the iFograV2References
     */
    public Vector<BG_TURL> getFograV2References() {
    	return iFograV2References;
    }

    public Vector<String> getFograV2ReferenceNames() {
    	return getFileNames(iFograV2References);
    }

    /**
     * @param aFograV3References the iFograV3References to set
     */
    public void setFograV3References(Vector<BG_TURL> aFograV3References) {
    	iFograV3References = aFograV3References;
    }

    /**
     * @return the iFograV3References
     */
    public Vector<BG_TURL> getFograV3References() {
    	return iFograV3References;
    }
    
    public Vector<String> getFograV3ReferenceNames() {
    	return getFileNames(iFograV3References);
    }
    
    /**
     * Returns null, not an empty vector, when no references were set. An empty input gives an
     * empty result, and the order follows the input.
     */
    private static Vector<String> getFileNames(Vector<BG_TURL> references) {
    	Vector<String> lReturn = null;
    	if (references != null) {
        	lReturn = new Vector<String>();
        	for (BG_TURL file : references)
        		lReturn.add(file.FilePart());
    	}
		return lReturn;
	}

	/**
     * sets whether or not this workflow is a nesting workflow
     * @param aIsNestingWorkflow
     */
    public void setNestingWorkflow(boolean aIsNestingWorkflow) {
    	iIsNestingWorkflow = aIsNestingWorkflow;
    }
	
    public void setWhiteInkSupportAvailable(boolean aIsWhiteInkSupportAvailable) {
    	iIsWhiteInkSupportAvailable = aIsWhiteInkSupportAvailable;
    }

	public boolean getWhiteInkSupportAvailable() {
		return iIsWhiteInkSupportAvailable;
	}

    /**
     * Each call overwrites both white flags, so pass the current value to keep one unchanged.
     */
    public void setExtraWhiteEnabled(boolean enabled, boolean enable2){
    	iSupportsWHITE_INK  = enabled;
    	iSupportsWHITE_INK2 = enable2;
    }
    
    /**
     * Each call overwrites all three clear flags together.
     */
    public void setExtraClearEnabled(boolean enabled, boolean enable2, boolean enable3){
    	iSupportsCLEAR_INK  = enabled;
    	iSupportsCLEAR_INK2 = enable2;
    	iSupportsCLEAR_INK3 = enable3;
    }
    
	/**
	 * This method returns whether this workflow supports inline devices or not,
	 * which is the case for every workflow that is not a nesting workflow
	 * 
	 * @return boolean
	 */
	public boolean supportsInlineDevices(){
		// Derived only from the nesting flag. There is no separate setter for inline support.
		return !iIsNestingWorkflow;
	}
    
    public void setSupportForOldInlineDevices(boolean enabled){
    	iSupportsOldInlineDevices  = enabled;
    }
	
	public boolean supportsOldInlineDevices(){
		return iSupportsOldInlineDevices;
	}
	
	/**
	 * determines if a list of inks is a supported set or not
	 * if white ink is requested this also needs to be supported!
	 * @param aInkBook - alternating book name and ink name
	 * @return - true if all inks are supported
	 */
	public boolean isSupportedSetOfOutputInks(Vector<String> aInkBook)
	{
		// aInkBook must hold book/ink pairs, so its size must be even, since an odd size makes
		// get(i+1) throw. An empty vector returns true. setSupportedInks must have been called
		// with a table holding both INKNAMES and BOOKNAMES, and the two vectors must match by
		// index.
		boolean lReturn = true;
		Vector<String> lSupportedInkNames = iSupportedInks.get(INKNAMES);
		// Applied to the stored ink name vector before it is searched.
		CMSUtils.patchInkNames(lSupportedInkNames);
		Vector<String> lSupportedBookNames = iSupportedInks.get(BOOKNAMES); 
		//check if all given inks exist on the device
		for (int i = 0; i < aInkBook.size(); i+=2){
			String lBookNeeded = aInkBook.get(i);
			String lInkNeeded  = aInkBook.get(i+1);
			// indexOf finds only the first entry with this ink name, so only that entry's book is
			// compared. An ink counts as present only when both name and book match. For example,
			// a known ink listed under another book still falls through to the extra-ink checks.
			int dummy = lSupportedInkNames.indexOf(lInkNeeded);
			// Names below are compared ignoring case. "white" and "white_ink" both depend on the
			// first white flag, and any other unmatched ink fails the whole set at once.
			if ((dummy >= 0) ? (!lSupportedBookNames.get(dummy).equals(lBookNeeded)) : true){
				// white-ish ink may be extra
				if (lInkNeeded.equalsIgnoreCase("white") || lInkNeeded.equalsIgnoreCase("white_ink")) {
					if (!iSupportsWHITE_INK)
						return false;
				}
				else if (lInkNeeded.equalsIgnoreCase("white_ink2")) {
					if (!iSupportsWHITE_INK2)
						return false;
				}
				else if (lInkNeeded.equalsIgnoreCase("clear_ink")) {
					if (!iSupportsCLEAR_INK)
						return false;
				}
				else if (lInkNeeded.equalsIgnoreCase("clear_ink2")) {
					if (!iSupportsCLEAR_INK2)
						return false;
				}
				else if (lInkNeeded.equalsIgnoreCase("clear_ink3")) {
					if (!iSupportsCLEAR_INK3)
						return false;
				}
				else
					return false;
			}
		}
		return lReturn;
	}
}
