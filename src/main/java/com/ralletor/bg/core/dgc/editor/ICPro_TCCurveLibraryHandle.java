/*
 * Opens a native curve library session through the JNI reader and keeps its numeric identifier.
 * The resource-listing, root-directory and last-error calls all forward that identifier. Dispose
 * or finalization closes the session and resets the identifier to 0. The class also defines bit
 * flags for resource types, which callers pass to ListOfResources, and integer result codes.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TCurveReader;

public class ICPro_TCCurveLibraryHandle {
	/**
	 * 0 means no library is open. Both constructors leave it at 0 when initialisation returns 0,
	 * and Dispose and finalize skip the exit call while it is 0.
	 */
	protected long iCCurveLibraryID = 0;

	/**
	   * Constructor, initialise the CCurveLib.
	   */
	public ICPro_TCCurveLibraryHandle() {
		long lLibraryID = CCurveJni_TCurveReader.InitCCurveLib();
		// If initialisation returns 0 the field stays 0, and every later forwarding call passes 0
		// to the native side.
		if (lLibraryID == 0) return;
	    	iCCurveLibraryID = lLibraryID;
	} //TCCurveLibraryHandle

	public ICPro_TCCurveLibraryHandle(String root_dir) {
		long lLibraryID = CCurveJni_TCurveReader.InitCCurveLibRoot(root_dir);
		// Unlike the default constructor, a failed open is reported on standard output together
		// with the directory that was given.
		if (lLibraryID == 0) {
			System.out.println("Could not access the dgc dir: " + root_dir);
			return;
		}
	    	iCCurveLibraryID = lLibraryID;
	} //TCCurveLibraryHandle

	public String[] ListOfResources(int resourcetype) {
		return CCurveJni_TCurveReader.ListOfResources(iCCurveLibraryID, resourcetype);
	}

	public String GetRootDir() {
		return CCurveJni_TCurveReader.GetRootDir(iCCurveLibraryID);
	}

    	public int GetLastError() {
	    	return CCurveJni_TCurveReader.GetLastError(iCCurveLibraryID);
	} //GetLastError

	public long GetLibraryID() {
	    	return iCCurveLibraryID;
	}

	public void Dispose() {
	    	// Resetting to 0 after the exit makes a second Dispose, and the later finalize, skip
	    	// the exit call, so each handle exits its library at most once.
	    	if (iCCurveLibraryID!=0 ) {
	    		CCurveJni_TCurveReader.ExitCCurveLib(iCCurveLibraryID);
	        	iCCurveLibraryID = 0;
	    	}
	} //Dispose

    	protected void finalize() throws Throwable {
		if (iCCurveLibraryID!=0 ) {
	    		CCurveJni_TCurveReader.ExitCCurveLib(iCCurveLibraryID);
	        	iCCurveLibraryID = 0;
	    	}
    	} //finalize

	/*
	 * information types of ccurves
	 * these values can be used to have list of resources
	 */
	public static final int CCURVE_OLD_DGC				=1;
	/**
	 * Each single type is a distinct power of two, so types can be ORed together into one
	 * resourcetype mask.
	 */
	public static final int CCURVE_IC_DGC 				=2;
	public static final int CCURVE_SCR_DGC				=4;
	public static final int CCURVE_DGC_STRATEGY			=8;
	public static final int CCURVE_REF_DGC				=16;
	public static final int CCURVE_PRESSSYNC_DGC			=32;
	public static final int CCURVE_PRESSSYNC_STRAT			=64;
	public static final int CCURVE_TED				=128;

	/**
	 * Combined masks: ALL_DGC 3 = OLD 1 | IC 2; ALL_STRAT 140 = SCR 4 | STRATEGY 8 | TED 128;
	 * ALL_PRESSSYNC 96 = 32 | 64; COMP_TYPE 111 = 1|2|4|8|32|64, every single type except REF 16
	 * and TED 128.
	 */
	public static final int CCURVE_ALL_DGC				=3;
	public static final int CCURVE_ALL_STRAT			=140;
	public static final int CCURVE_ALL_PRESSSYNC			=96;
	public static final int CCURVE_COMP_TYPE			=111;
	public final static int CCURVE_REF_TYPE				=CCURVE_REF_DGC;

	//return values from function calculations

	public static final int CCURVE_OK				=0;
	/**
	 * Result codes: 0 is success and each error is a distinct negative value, grouped in ranges.
	 */
	public static final int CCURVE_ERR_UNSPECIFIED			=-1;

	public static final int CCURVE_ERR_NO_BG_DATA_DGC_DEFINED	=-10;
	public static final int CCURVE_ERR_DGCDIR_NOT_ACCESIBLE		=-11;
	public static final int CCURVE_ERR_REFDGCDIR_NOT_ACCESIBLE	=-12;
	public static final int CCURVE_ERR_RESOURCE_NOT_FOUND		=-50;
	public static final int CCURVE_ERR_REF_RESOURCE_NOT_FOUND	=-51;
	public static final int CCURVE_ERR_DGC_RESOURCES_NOT_FOUND	=-52;
	public static final int CCURVE_ERR_INVALID_PRESSSYNCCURVE	=-57;
	public static final int CCURVE_ERR_MINOR_VERSION_NR_TOO_HIGH   =-54;
	public static final int CCURVE_ERR_MAJOR_VERSION_NR_TOO_HIGH   =-55;

	public static final int CCURVE_ERR_INK_ALREADY_EXISTS_ON_CURRENT_LEVEL =-200;
	public static final int CCURVE_ERR_DOT_ALREADY_EXISTS_ON_CURRENT_LEVEL =-201;
	public static final int CCURVE_ERR_LPI_ALREADY_EXISTS_ON_CURRENT_LEVEL =-202;
	public static final int CCURVE_ERR_ANGLE_ALREADY_EXISTS_ON_CURRENT_LEVEL =-203;
	public static final int CCURVE_ERR_OTHER_INKS_CANNOT_BE_DELETED_YET =-204;
	public static final int CCURVE_ERR_OTHER_DOTSHAPES_CANNOT_BE_DELETED_YET =-205;

	public static final int CCURVE_ERR_COULD_NOT_CREATE_ARCHIVE =-250;
	public static final int CCURVE_ERR_COULD_NOT_OPEN_ARCHIVE =-251;
	public static final int CCURVE_ERR_NO_VALID_ARCHIVE =-252;

}
