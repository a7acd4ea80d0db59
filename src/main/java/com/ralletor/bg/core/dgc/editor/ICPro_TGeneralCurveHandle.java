/*
 * Wraps a curve resource held in the native curve library. It passes the library ID and its own
 * resource ID to the JNI reader for every query, compensation lookup and save. The constructor
 * that takes a file name opens the resource. Dispose or finalization releases it once and sets the
 * ID back to 0, the value meaning no resource is held.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TCurveReader;

public class ICPro_TGeneralCurveHandle {
	public static final String scDgcExt = "dgc";
	public static final String scScrDgcExt = "scrdgc";
	public static final String scICProExt = "icpro";
	public static final String scPSExt = "prsync";
        public static final String scTEDExt = "ted";

    /**
     * Type codes compared with GetCurveType results; for example, the feedback panel treats scDgc
     * as a DGC curve.
     */
    public static final int
		scDgc = 1,
		scScrDgc = 3,
		scICPro = 5,
		scPS = 6,
                scTED = 10;

    protected ICPro_TCCurveLibraryHandle iLibHandle;
    /**
     * Stays 0 with the library-only constructor and returns to 0 after release.
     */
    protected long iCurveResourceID = 0;

    public ICPro_TGeneralCurveHandle(ICPro_TCCurveLibraryHandle pCCurveLibraryHandle, String pAbsoluteCurveName) 
    {
    	iLibHandle = pCCurveLibraryHandle;
    	
        iCurveResourceID = CCurveJni_TCurveReader.InitCCurveResource(iLibHandle.GetLibraryID(), pAbsoluteCurveName);
    }
    public ICPro_TGeneralCurveHandle(ICPro_TCCurveLibraryHandle pCCurveLibraryHandle) 
    {
    	iLibHandle = pCCurveLibraryHandle;
   
    }
	
	
    /** Releases memory in the CCURVE library used by this dgc.
    */
    public void Dispose() {
        // The zero check plus reset mean that a second Dispose, or a later finalize, does not
        // release the resource again.
        if (iCurveResourceID != 0) {
            CCurveJni_TCurveReader.KillCCurveResource(iLibHandle.GetLibraryID(),
                    iCurveResourceID);
            iCurveResourceID = 0;
        }
    }

    /** Releases memory in the CCURVE library used by this dgc.
    */
    protected void finalize() throws Throwable
    {
    	if (iCurveResourceID != 0)
    	{
    		CCurveJni_TCurveReader.KillCCurveResource(iLibHandle.GetLibraryID(),
    				iCurveResourceID);
    		iCurveResourceID = 0;
    	}
    }                

    public void Upgrade()
    {
		 CCurveJni_TCurveReader.Upgrade(iLibHandle.GetLibraryID(), iCurveResourceID);
    }
        
    
    /**
     * Like the other forwarding methods, this passes both IDs first and hands every argument to
     * the native call unchanged, so results depend on a resource having been opened.
     */
    public  double[]  GetCompensationTable(
        int pCC,
        String pMachineRequested,
        String pMaterialRequested,
        String pPaperRequested,
        double pScalePercent,
        double pCompensationStrength,
        int pMaxEntries)
    {
        return CCurveJni_TCurveReader.GetCompensationTable(iLibHandle.GetLibraryID(),
                iCurveResourceID, pCC,
                pMachineRequested, pMaterialRequested, pPaperRequested,
                pScalePercent, pCompensationStrength, pMaxEntries);
    }

    public  double  GetCompensationValue(
            double pIn,
            String pMachineRequested,
            String pMaterialRequested,
            String pPaperRequested,
            double pScalePercent,
            double pCompensationStrength,
            int pMaxEntries) 
    {
        return CCurveJni_TCurveReader.GetCompensationValue(iLibHandle.GetLibraryID(),
                iCurveResourceID, pIn,
                pMachineRequested, pMaterialRequested, pPaperRequested,
                pScalePercent, pCompensationStrength, pMaxEntries);
    }
    
     public String GetCompensationName(String pMachineRequested, String pMaterialRequested, String pPaperRequested,
			double pScalePercent, double pCompensationStrength, int pMaxEntries)
    {
    	return CCurveJni_TCurveReader.GetCompensationName(iLibHandle.GetLibraryID(),
                iCurveResourceID,
                pMachineRequested, pMaterialRequested, pPaperRequested,
                pScalePercent, pCompensationStrength, pMaxEntries);
    }

	/**
	 * Read from the library handle on each call rather than cached.
	 */
	public long GetCCurveLibraryID()
	{
		return iLibHandle.GetLibraryID();
	}
	public long GetResourceID()
	{
		return iCurveResourceID;
	}
    public  int  GetCurveType() 
    {
        return CCurveJni_TCurveReader.GetCurveType(iLibHandle.GetLibraryID(), iCurveResourceID);
    }

  	public String GetName() 
  	{
  		return CCurveJni_TCurveReader.GetName(iLibHandle.GetLibraryID(), iCurveResourceID);
  	}
  	public boolean NeedsSaving() 
  	{
  		return CCurveJni_TCurveReader.NeedsSaving(iLibHandle.GetLibraryID(), iCurveResourceID);
  	}
  	public int SaveAs(String pFileName) 
  	{
  		return CCurveJni_TCurveReader.SaveAs(iLibHandle.GetLibraryID(), iCurveResourceID, pFileName);
  	}
	/**
	 * Here the annotation is always empty and SetAnnotation ignores its argument; neither method
	 * throws in this class.
	 */
	public String GetAnnotation() throws Exception
    {
		return "";
    }
	public void SetAnnotation(String pAnnotation) throws Exception
    {
		
    }
}
