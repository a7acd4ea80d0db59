/*
 * CMS_TProxy wraps one BGM_TClient aimed at the service named by sBGCMSServer at a caller-given
 * location, and gives each remote operation a typed Java method. Almost every method forwards its
 * arguments to iCms.RPC under a fixed operation name and casts the reply to the declared return
 * type; CancelConnection is the one method that calls the client directly instead. Several methods
 * first pack their parameters into Vectors, and the server reads these by position, so element
 * order is part of the contract. A few list methods turn a BG_TAnyNull reply into a Java null. The
 * constant groups give numeric codes for match kinds, layout types, transformation types, colour
 * difference formulas and ink-set statuses.
 */
package com.ralletor.bg.core.color.cms.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Hashtable;
import java.util.Vector;

/**
 ** This class is used to encapsulate the calls to the BGCMS server.
 **/

public class CMS_TProxy{

  /**
   * Match codes: the all-match value -1 sits just below the specific codes 0 through 5, which
   * follow the inline labels.
   */
  public static final int TCMS_ALL_MATCH           = -1;
  public static final int TCMS_SAPP_MATCH          = 0;   //Spotcolor approve
  public static final int TCMS_COL_MATCH           = 1;   //Colorimetric
  public static final int TCMS_ICC_PERC_MATCH      = 2;   //ICC Perceptual
  public static final int TCMS_ICC_RELA_MATCH      = 3;   //ICC Relative Colorimetric
  public static final int TCMS_ICC_SATU_MATCH      = 4;   //ICC Saturation
  public static final int TCMS_ICC_ABSO_MATCH      = 5;   //ICC Absolute Colorimetric

  /**
   * These are Integer rather than int, filled by autoboxing the literals, so they can go straight
   * to boxed parameters; compare them with equals rather than ==, because == on Integer objects
   * compares references.
   */
  public  static final Integer LayoutType_Unknown          = -1;
  public  static final Integer LayoutType_Overprints          = 0;
  public  static final Integer LayoutType_OverprintsOld       = 1;
  public  static final Integer LayoutType_Check               = 2;
  public  static final Integer LayoutType_InkProfilingLW      = 3;
  public  static final Integer LayoutType_InkProfiling        = 4;
  public  static final Integer LayoutType_Gradation           = 5;

  /**
   * Verification and Reference go on with the same numbering at 6 and 7, so the layout codes run
   * without a gap from -1 to 7.
   */
  public  static final Integer LayoutType_Verification         = 6;
  public  static final Integer LayoutType_Reference            = 7;

  /**
   * Transformation type codes; 0 (All) sits below the specific kinds 1 through 4.
   */
  public  static final Integer ColTransfType_All            = 0;
  public  static final Integer ColTransfType_Classic        = 1;
  public  static final Integer ColTransfType_Equinox        = 2;
  public  static final Integer ColTransfType_Digital        = 3;
  public  static final Integer ColTransfType_Proof	        = 4;


	/**
	 * Codes for colour difference formulas, numbered 0 through 4 in the order the names are
	 * listed.
	 */
	public static final int CIELabDE = 0;
	public static final int DE94     = 1;
	public static final int DE2000   = 2;
	public static final int CMC11    = 3;
	public static final int CMC21    = 4;

	//the status for the findBestInkSetForStrategy method
	public static final int FindBestInkSetStatus_Unknown = -1;
	/**
	 * Valid is 0; the other outcomes take 1 through 8, and Unknown stays at -1.
	 */
	public static final int FindBestInkSetStatus_IsValid = 0;
	public static final int FindBestInkSetStatus_IsProcessInk = 1;
	public static final int FindBestInkSetStatus_IsRefinedInkWithLab = 2;
	public static final int FindBestInkSetStatus_IsRefinedInkWithoutLab = 3;
	public static final int FindBestInkSetStatus_HasCustomValues = 4;
	public static final int FindBestInkSetStatus_WillNotBeProofed = 5;
	public static final int FindBestInkSetStatus_IsExtraOutput = 6;
	public static final int FindBestInkSetStatus_ConversionTable = 7;
	public static final int FindBestInkSetStatus_UnregisteredInk = 8;
	//----------------------------------------------------------

	private static final String sBGCMSServer = "BGCMS";

	/**
	 * Every call goes through this one client. Both constructors assign it, so it is not null
	 * after construction, and nothing in this class replaces it later.
	 */
	private BGM_TClient iCms = null;

	/**
	 * Delegates with aStart set to true, which takes the branch that hands the location to the
	 * client's constructor.
	 */
	public CMS_TProxy (String aCMSServerLocation) throws Exception {
		this(aCMSServerLocation,true);
	}

	/**
	 * With aStart true, the location and service name go to the two-argument BGM_TClient
	 * constructor. Otherwise a default client is built and gets the same pair through
	 * SetConnectionAddress. Any exception from either path reaches the caller.
	 */
	public CMS_TProxy(String aCMSServerLocation, boolean aStart) throws Exception {
		if (aStart) {
			iCms =new BGM_TClient(aCMSServerLocation, sBGCMSServer);
		}
		else {
			iCms =new BGM_TClient();
			iCms.SetConnectionAddress(aCMSServerLocation, sBGCMSServer);
		}
	}

	
	public Vector<String> ProcessLinksForProduct( String aProductId ) throws Exception 
	{
		// The cast to Vector<String> is unchecked: only the Vector type is checked here, and a
		// wrong element type surfaces later as a ClassCastException when an element is read.
		return (Vector<String>) iCms.RPC("ProcessLinksForProduct", aProductId);
	}
	
	/**
	 ** CMS!
	 */
	public Vector ColorStrategies() throws Exception{
		// The reply comes back as a raw Vector; its element types are set by the server, not by
		// this method.
		return (Vector)iCms.RPC("ColorStrategies");
	}

	/**
	 ** CMS!
	 */
	public Vector<String> ColorStrategiesForType(BG_TUInt32 aType) throws Exception{
		return (Vector<String>)iCms.RPC("ColorStrategiesForType", aType);
	}

	/**
	 ** CMS!
	 */
	public Vector ColorStrategiesForDestinationProcess(String aDestinationProcess) throws Exception{
		return (Vector)iCms.RPC("ColorStrategiesForDestinationProcess",aDestinationProcess);
	}

	/**
	 ** CMS!
	 */
	public Vector ColorStrategiesForNrOutputInks(BG_TUInt32 aNrPrintingInks) throws Exception{
		return (Vector)iCms.RPC("ColorStrategiesForNrOutputInks",aNrPrintingInks);
	}


	/**
	 ** CMS!
	 */
	public Vector ColorStrategiesExt(String aProofSource, BG_TUInt32  aType , BG_TUInt32 aNrPrintingInks) throws Exception{
		// Arguments are sent one by one in this order; the server reads them by position, so
		// reordering them changes their meaning.
		return (Vector)iCms.RPC("ColorStrategiesExt", aProofSource, aType, aNrPrintingInks);
	}


	/**
	 ** CMS!
	 */
	public Vector ColorStrategiesExt2(String aProofSource,String aPaper , BG_TUInt32  aType, BG_TUInt32 aNrPrintingInks) throws Exception{
		// Same as ColorStrategiesExt, but with the paper name inserted as the second argument.
		return (Vector)iCms.RPC("ColorStrategiesExt2", aProofSource, aPaper, aType, aNrPrintingInks);
	}

	/**
	 ** CMS!
	 */
	public Vector ColorStrategiesExt3(String aProofSource,String aPaper, BG_TUInt32 aTransformationType, Boolean aProoferIsTwoSided, BG_TUInt32 aNrPrintingInks) throws Exception{
		// The two-sided flag travels as a Boolean between the transformation type and the ink
		// count.
		return (Vector)iCms.RPC("ColorStrategiesExt3", aProofSource,aPaper, aTransformationType,aProoferIsTwoSided, aNrPrintingInks);
	}

	/**
	 ** CMS!
	 */
	public Vector ColorStrategiesExt4(String aProofSource,String aPaper, BG_TUInt32 aTransformationType, Boolean aProoferIsTwoSided, BG_TUInt32 aNrPrintingInks, BG_TUInt32 aExtraOutputInk) throws Exception{
		// Unlike the earlier variants, the six values are packed into one Vector in a fixed order:
		// proof source, paper, transformation type, two-sided flag, printing ink count, extra
		// output ink. The server reads them by index.
		Vector aDataIn = new Vector();
		aDataIn.add(aProofSource);
		aDataIn.add(aPaper);
		aDataIn.add(aTransformationType);
		aDataIn.add(aProoferIsTwoSided);
		aDataIn.add(aNrPrintingInks);
		aDataIn.add(aExtraOutputInk);

		return (Vector)iCms.RPC("ColorStrategiesExt4", aDataIn);
	}

	/**
	 ** CMS!
	 */
	public Vector<String> PrintProcesses() throws Exception{
		return (Vector<String>)iCms.RPC("PrintProcesses");
	}

	public Vector<String> MonitorProcesses() throws Exception{
		return (Vector<String>)iCms.RPC("MonitorProcesses");
	}


	public Vector<String> ScannerProcesses() throws Exception{
		return (Vector<String>)iCms.RPC("ScannerProcesses");
	}

	/**
	 ** CMS!
	 */
	public Vector GetConvertionTableProcesses(BG_TUInt32  aConvertionTableType, String aSourceProcess) throws Exception{
		return (Vector)iCms.RPC("GetConvertionTableProcesses", aConvertionTableType, aSourceProcess);
	}


	/**
	 ** CMS!
	 */
	public Vector GetConvertionTableNames(BG_TUInt32 aConvertionTableType, String aSourceProcess) throws Exception{
		return (Vector)iCms.RPC("GetConvertionTableNames", aConvertionTableType, aSourceProcess);
	}


	/**
	 ** CMS!
	 */
	public Vector GetListOfAllProoferProfiles() throws Exception{
		return (Vector)iCms.RPC("GetListOfAllProoferProfiles");
	}


	/**
	 ** ProfileGen
	 */
	public Vector GetListOfProfiles(String aSourceProcess, BG_TUInt32  aTransformationCode, BG_TUInt32 aNrSpots, BG_TUInt32 aGCRCode, Vector aSavedInks, Vector aSavedValues, BG_TUInt32 aBPC, String aProfileName, String aDirectory) throws Exception{
		// Strings and numeric codes go in separate vectors, and the order inside them differs from
		// the parameter order. For example, aProfileName is the eighth parameter but the second
		// string, and aBPC is the seventh parameter but the fourth code, after transformation,
		// spot count and GCR.
		Vector aProfileDataIn  = new Vector(3);

		aProfileDataIn.addElement(aSourceProcess);
		aProfileDataIn.addElement(aProfileName);
		aProfileDataIn.addElement(aDirectory);

		Vector aProfileDataOut   = new Vector(4);

		aProfileDataOut.addElement(aTransformationCode);
		aProfileDataOut.addElement(aNrSpots);
		aProfileDataOut.addElement(aGCRCode);
		aProfileDataOut.addElement(aBPC);

		// The saved ink names and values travel as their own arguments after the two packed
		// vectors.
		return (Vector)iCms.RPC("GetListOfProfiles", aProfileDataIn, aProfileDataOut, aSavedInks, aSavedValues);
	}


	/**
	 ** ProfileGen
	 */
	public Vector<String> GetListOfDestinationProfiles(String aSourceProcess, BG_TUInt32  aTransformationCode, BG_TUInt32 aNrSpots, BG_TUInt32 aGCRCode, Vector aSavedInks, Vector aSavedValues, BG_TUInt32 aBPC, String aProfileName, String aDirectory, String aDestinationProcess) throws Exception{
		// Packs the same two vectors in the same order as GetListOfProfiles, so changes to one
		// layout have to be mirrored in the other.
		Vector aProfileDataIn  = new Vector(3);

		aProfileDataIn.addElement(aSourceProcess);
		aProfileDataIn.addElement(aProfileName);
		aProfileDataIn.addElement(aDirectory);

		Vector aProfileDataOut   = new Vector(4);

		aProfileDataOut.addElement(aTransformationCode);
		aProfileDataOut.addElement(aNrSpots);
		aProfileDataOut.addElement(aGCRCode);
		aProfileDataOut.addElement(aBPC);

		// The destination process is appended as a fifth argument after the saved inks and values.
		return (Vector<String>)iCms.RPC("GetListOfDestinationProfiles", aProfileDataIn, aProfileDataOut, aSavedInks, aSavedValues, aDestinationProcess);
	}



	/**
	 ** CMS!
	 */
	public Vector GetListOfProcessLinks(String aSource, String aDestination, String aLayout, String aIntent, String aApproxLink, BG_TUInt32 aBPC, String aDirectory) throws Exception {
		// The six strings are packed in this order: source, destination, layout, intent,
		// approximate link, directory. aDirectory is the last parameter but goes in the sixth
		// slot, and aBPC is sent separately as the second argument.
		Vector aNewVect = new Vector(6);
		aNewVect.addElement(aSource);
		aNewVect.addElement(aDestination);
		aNewVect.addElement(aLayout);
		aNewVect.addElement(aIntent);
		aNewVect.addElement(aApproxLink);
		aNewVect.addElement(aDirectory);
		return (Vector)iCms.RPC("GetListOfProcessLinks", aNewVect, aBPC);
	}


	/**
	 ** CMS!
	 */
	public Vector GetListOfLayouts(Integer aOverprint, BG_TUInt32 aTransformCode) throws Exception{
		// The Integer and the transformation code are sent as two separate arguments.
		return (Vector)iCms.RPC("GetListOfLayouts", aOverprint, aTransformCode);
	}


	/**
	 ** CMS!
	 */
	public Vector GetListOfInkLimitsForInks(Vector aInkNames, Vector aInkValues, BG_TUInt32 aLimitCode) throws Exception{
		// Names and values are separate parallel vectors, with the limit code sent last.
		return (Vector)iCms.RPC("GetListOfInkLimitsForInks", aInkNames, aInkValues, aLimitCode);
	}


	/**
	 ** CMS!
	 */
	public Vector GetListOfVerificationPresets() throws Exception{
		return (Vector)iCms.RPC("GetListOfVerificationPresets");
	}


	/**
	 ** CMS!
	 */
	public Hashtable GetVerificationPresetTolerances(String aPreset) throws Exception{
		// The reply is a raw Hashtable whose keys and values are set by the server.
		return  (Hashtable)iCms.RPC("GetVerificationPresetTolerances", aPreset);
	}

	/**
	 ** CMS!
	 */
	public BG_TUInt32  GetVerificationPresetDifferenceFunction(String aPreset) throws Exception{
		return  (BG_TUInt32 )iCms.RPC("GetVerificationPresetDifferenceFunction", aPreset);
	}


	/**
	 ** CMS!
	 */
	public String GetVerificationPresetCheckStrip(String aPreset) throws Exception{
		return (String)iCms.RPC("GetVerificationPresetCheckStrip", aPreset);
	}

	/**
	 ** CMS!
	 */
	public Integer  GetVerificationPresetApplyCMS(String aPreset) throws Exception{
		return (Integer)iCms.RPC("GetVerificationPresetApplyCMS", aPreset);
	}

	/**
	 ** CMS!
	 */
	public String  GetVerificationPresetReference(String aPreset) throws Exception{
		return (String)iCms.RPC("GetVerificationPresetReference", aPreset);
	}


	/**
	 ** CMS!
	 */
	public Vector GetListOfInkLimitsForInks(Vector aInkNames, Vector aInkValues) throws Exception{
		// Convenience overload that sends a limit code of 0, built as a new BG_TUInt32.
		return GetListOfInkLimitsForInks(aInkNames, aInkValues, new BG_TUInt32(0L));
	}


	/**
	 ** CMS!
	 */
	public Vector<String> GetBGCMSMatchNames() throws Exception{
		return (Vector<String>)iCms.RPC("GetBGCMSMatchNames");
	}


	/**
	 ** CMS!
	 */
	public Vector<Integer> GetBGCMSMatches() throws Exception{
		// The cast to Vector<Integer> is unchecked, like the other generic casts here.
		return (Vector<Integer>)iCms.RPC("GetBGCMSMatches");
	}
	

	/**
	 ** CMS!
	 */
	public Vector<String> GetICCMatchNames() throws Exception{
		return (Vector<String>)iCms.RPC("GetICCMatchNames");
	}


	/**
	 ** CMS!
	 */
	public Vector<Integer> GetICCMatches() throws Exception{
		return (Vector<Integer>)iCms.RPC("GetICCMatches");
	}


	/**
	 ** CMS!
	 */
	public String GetICCProcessPath(String name) throws Exception{
		return (String)iCms.RPC("GetICCProcessPath", name);
	}


	/**
	 ** CMS!
	 */
	public String GetCachedICCProcessPath(String name) throws Exception{
		return (String)iCms.RPC("GetCachedICCProcessPath", name);
	}


	/**
	 ** CMS!
	 */
	public Integer IsICCProcess(String name) throws Exception{
		return (Integer)iCms.RPC("IsICCProcess", name);
	}


	/**
	 ** CMS!
	 */
	public Integer GetBPres(String name) throws Exception{
		return (Integer)iCms.RPC("GetBPres", name);
	}




	/**
	 ** CMS!
	 */
	public Vector Link2SrcDst(String aLink, String aDirectory) throws Exception{
		// Sends the link name and directory; the reply comes back as a raw Vector.
		return (Vector)iCms.RPC("Link2SrcDst", aLink, aDirectory);
	}


	/**
	 ** CMS!
	 */
	public Vector SrcDst2Procl(String aSrc, String aDst, String aDirectory) throws Exception{
		return (Vector)iCms.RPC("SrcDst2Procl", aSrc, aDst, aDirectory);
	}


	/**
	 ** CMS!
	 */
	public String TIDB_BGNameToGUINameOfInk(String aInk, String aProcess) throws Exception{
		return (String)iCms.RPC("TIDB_BGNameToGUINameOfInk", aInk, aProcess);
	}

	/**
	 ** CMS!
	 */
	public Vector<String> TIDB_BGNameToGUINameOfInks(Vector<Hashtable<String,Object>> aInkSet) throws Exception {
		// Each element of the ink set is a Hashtable, and the whole vector is sent as one
		// argument.
		return (Vector<String>)iCms.RPC("TIDB_BGNameToGUINameOfInks",aInkSet);
	}

	/**
	 ** CMS!
	 */
	public String TIDB_GUINameToBGNameOfInk(String aInk, String aProcess) throws Exception {
		return (String)iCms.RPC("TIDB_GUINameToBGNameOfInk", aInk, aProcess);
	}


	/**
	 ** CMS!
	 */
	public Vector TIDB_PSNameToEGNameOfInk(String aInk, String aProcess) throws Exception {
		return (Vector)iCms.RPC("TIDB_PSNameToEGNameOfInk", aInk, aProcess);
	}


	/**
	 ** CMS!
	 */
	public Boolean TIDB_InkExists(String aInk, String aProcess) throws Exception{
		return (Boolean)iCms.RPC("TIDB_InkExists", aInk, aProcess);
	}


	/**
	 ** CMS!
	 */
	public Vector GetListOfInks(String aProfileName) throws Exception {
		return (Vector)iCms.RPC("GetListOfInks", aProfileName);
	}


	/**
	 ** CMS!
	 */
	public Vector GetPreviewForInk(String aInk, String aProcess, String aPageName) throws Exception{
		return (Vector)iCms.RPC("GetPreviewForInk", aInk, aProcess, aPageName);
	}


	/**
	 ** CMS!
	 */
	public Vector GetListOfBooks() throws Exception {
		Object aObject = iCms.RPC("GetListOfBooks");
		// The server's null marker is recognised by an exact class match against BG_TAnyNull and
		// returned as Java null, so callers have to check for null before using the list.
		if(aObject.getClass() != BG_TAnyNull.class){
			return (Vector)aObject;
		}else{
			return null;
		}
	}
	/**
	 ** CMS!
	 */
	public Hashtable<String,Object> GetListOfBooksEx() throws Exception {
		// Unlike GetListOfBooks, this reply is cast directly, without the BG_TAnyNull check.
		return (Hashtable)iCms.RPC("GetListOfBooksEx");
	}
	
	/**
	 ** CMS!
	 */
	public Vector<String> GetListOfCustBooks() throws Exception{
		Object aObject = iCms.RPC("GetListOfCustBooks");
		// Same null mapping as GetListOfBooks: an exact BG_TAnyNull reply gives null; anything
		// else is cast to Vector<String>.
		if(aObject.getClass() != BG_TAnyNull.class){
			return (Vector<String>)aObject;
		}else{
			return null;
		}	}
	/**
	 ** CMS!
	 */
	public Vector<Hashtable<String,Object>> GetListOfDependentStandards() throws Exception{
		Object aObject = iCms.RPC("GetListOfDependentStandards");
		// Same null mapping; otherwise each element is expected to be a Hashtable, though the cast
		// does not check this.
		if(aObject.getClass() != BG_TAnyNull.class){
			return (Vector<Hashtable<String,Object>>)aObject;
		}else{
			return null;
		}	}

	/**
	 ** CMS!
	 */
	public Vector ExtractInkNameFromFile(Vector aInkVec) throws Exception{
		Object aObject = iCms.RPC("ExtractInkNameFromFile", aInkVec);
		// Same BG_TAnyNull-to-null mapping as the book lists.
		if(aObject.getClass() != BG_TAnyNull.class){
			return (Vector)aObject;
		}else{
			return null;
		}
	}


	/**
	 ** CMS!
	 */
	public String BGNameToGUINameOfBook(String aBookName) throws Exception {
		return (String)iCms.RPC("BGNameToGUINameOfBook", aBookName);
	}


	/**
	 ** CMS!
	 */
	public Vector<String> BGNameToGUINameOfBooks(Vector<String> aBooks) throws Exception {
		return (Vector<String>)iCms.RPC("BGNameToGUINameOfBooks", aBooks);
	}

	/**
	 ** CMS!
	 */
	public String GUINameToBGNameOfBook(String aBookName) throws Exception {
		return (String)iCms.RPC("GUINameToBGNameOfBook", aBookName);
	}


	/**
	 ** CMS!
	 */
	public String LongInkNameToShortInkName(String aLongInkName, String aStandard) throws Exception {
		return (String)iCms.RPC("LongInkNameToShortInkName", aLongInkName, aStandard);
	}


	/**
	 ** CMS!
	 */
	public String ShortInkNameToLongInkName(String aShortInkName, String aStandard) throws Exception {
		return (String)iCms.RPC("ShortInkNameToLongInkName", aShortInkName, aStandard);
	}


	/**
	 ** CMS!
	 */
	public void RefreshCMSData() throws Exception {
		// Any reply is discarded; only a thrown exception tells the caller about failure.
		iCms.RPC("RefreshCMSData");
	}


	/**
	 ** CMS!
	 */
	public void CancelConnection() {
		// Goes to the client directly rather than through RPC, and declares no checked exception,
		// so callers need no try block.
		iCms.CancelConnection();
	}

	/**
	 ** CMS!
	 */
	public BG_TUInt32 GetNrofInksForStrategy( String aCustomerChoice) throws Exception {
		return (BG_TUInt32)iCms.RPC("GetNrofInksForStrategy", aCustomerChoice);
	}

	/**
	 ** CMS!
	 */
	public Vector GetOutputInksForStrategy( String aCustomerChoice) throws Exception {
		return (Vector)iCms.RPC("GetOutputInksForStrategy", aCustomerChoice);
	}


	/**
	 ** CMS!
	 */
	public Vector GetOutputInksForStrategyExt(String aCustomerChoice, Vector  aPreviousInk) throws Exception {
		// Sends an empty Vector as the limits, so this overload and the three-argument one reach
		// the same remote operation.
		return GetOutputInksForStrategyExt(aCustomerChoice, aPreviousInk, new Vector());
	}
	
	
	/**
	 ** CMS!
	 */
	public Vector GetOutputInksForStrategyExt(String aCustomerChoice, Vector  aPreviousInk, Vector  aLimits) throws Exception {
		return (Vector)iCms.RPC("GetOutputInksForStrategyExt", aCustomerChoice, aPreviousInk, aLimits);
	}

	/**
	 ** CMS!
	 */
	public Vector GetOutputInfoForStrategy( String aCustomerChoice) throws Exception {
		return (Vector) iCms.RPC("GetOutputInfoForStrategy", aCustomerChoice);
	}

	/**
	 ** CMS!
	 */
	public Vector GetColoredWhiteForStrategy( String aCustomerChoice) throws Exception {
		return (Vector)iCms.RPC("GetColoredWhiteForStrategy", aCustomerChoice);
	}

	/**
	 ** CMS!
	 */
	public Boolean StrategyUsesBackgroundSimulation(String aStrategy) throws Exception{
		return (Boolean)iCms.RPC("StrategyUsesBackgroundSimulation",aStrategy);
	}

	/**
	 ** CMS!
	 */
	public Integer GetCMSVersionForStrategy(String aStrategy) throws Exception{
		return (Integer)iCms.RPC("GetCMSVersionForStrategy", aStrategy);
	}

	/**
	 ** CMS!
	 */
	public Vector GetSwitchedOffInksForStrategy(String aStrategy) throws Exception{
		return (Vector)iCms.RPC("GetSwitchedOffInksForStrategy", aStrategy);
		}
	
	/**
	 ** CMS!
	 */
	public BG_TUInt32  GetColorStrategySupportsInkSet(String aCustomerChoice, Vector aSpotNames, Vector aSpotValues ) throws Exception {
		return (BG_TUInt32)iCms.RPC("GetColorStrategySupportsInkSet", aCustomerChoice, aSpotNames, aSpotValues);
	}

	/**
	 ** CMS!
	 */
	public Hashtable FindBestInkSetForStrategy(Hashtable aParams) throws Exception{
		// The parameter table is placed in an explicit Object array with just that one element;
		// the reply is a Hashtable.
		return (Hashtable)iCms.RPC("FindBestInkSetForStrategy", new Object[]{ aParams });
	}


	/**
	 ** CMS!
	 */
	public BG_TUInt32 ConvertCgatsThroughStrategy(String aStrategy,String in, String out,  String aPageName, BG_TUInt32 aExtraTints, BG_TUInt32 aIs2Sided) throws Exception{
		// Uses an empty string as the emulation intent and puts the strategy name in the emulation
		// slot, so both methods reach the same remote operation.
		String aFilter = "";
		return ConvertCgatsThroughStrategyWithEmulation(aStrategy,aFilter,in, out, aPageName, aExtraTints,aIs2Sided);
	}


	/**
	 ** CMS!
	 */
	public BG_TUInt32 ConvertCgatsThroughStrategyWithEmulation(String aEmulation,String aEmulationIntent,String in, String out,  String aPageName, BG_TUInt32 aExtraTints, BG_TUInt32 aIs2Sided) throws Exception{
		// Strings go in as emulation, emulation intent, input, output, page name; the two codes go
		// in a second vector as extra tints, then the two-sided flag.
		Vector aDataIn = new Vector();
		aDataIn.addElement(aEmulation);
		aDataIn.addElement(aEmulationIntent);
		aDataIn.addElement(in);
		aDataIn.addElement(out);
		aDataIn.addElement(aPageName);
		Vector aDataOut = new Vector();
		aDataOut.addElement(aExtraTints);
		aDataOut.addElement(aIs2Sided);
		// The remote name is ConvertCgatsThroughStrategy even though the method has an emulation
		// suffix.
		return (BG_TUInt32)iCms.RPC("ConvertCgatsThroughStrategy",aDataIn, aDataOut);
	}


	/**
	 ** CMS!
	 */
		public BG_TUInt32 ConvertCgatsProfileToProfile(String in, String sourcePrint, String sourceIntent, BG_TUInt32 aPaperType, String aPageName, String destProfile, String destIntent, BG_TUInt32 aExtraTints, BG_TUInt32 aIs2Sided) throws Exception{
		// aPaperType is the fourth parameter but is packed first in the numeric vector, before
		// extra tints and the two-sided flag. The six strings keep their parameter order, with
		// aPageName moved before the destination profile.
		Vector aDataIn = new Vector(6);
		aDataIn.addElement(in);
		aDataIn.addElement(sourcePrint);
		aDataIn.addElement(sourceIntent);
		aDataIn.addElement(aPageName);
		aDataIn.addElement(destProfile);
		aDataIn.addElement(destIntent);
		Vector aDataOut   = new Vector(3);
		aDataOut.addElement(aPaperType);
		aDataOut.addElement(aExtraTints);
		aDataOut.addElement(aIs2Sided);
		return (BG_TUInt32)iCms.RPC("ConvertCgatsProfileToProfile", aDataIn, aDataOut);
	}



	/**
	 ** CMS!
	 */
	public BG_TUInt32 CgatsNewSpot(String aCgatsFileName, Vector  aInkValues, Vector  aInkNames, Vector  aLayoutList) throws Exception {
		// Values are packed before names, the reverse of the name-then-value order used by
		// GetListOfInkLimitsForInks. The layout list is sent as a separate third argument.
		Vector aData = new Vector( 2 );
		aData.addElement( aInkValues );
		aData.addElement( aInkNames );

		return (BG_TUInt32)iCms.RPC("CgatsNewSpot", aCgatsFileName, aData, aLayoutList);
	}


	/**
	 ** CMS!
	 */
		public BG_TUInt32 CgatsNewFromLayout(String aCgatsFileName, String aLayoutPath) throws Exception{
		return (BG_TUInt32)iCms.RPC("CgatsNewFromLayout", aCgatsFileName, aLayoutPath);
	}

	/**
	 ** CMS!
	 */
	public BG_TUInt32 CgatsNewFromLayoutForEquinox(String aCgatsFileName, String aLayoutPath, String aGCRPath) throws Exception{
		return (BG_TUInt32)iCms.RPC("CgatsNewFromLayoutForEquinox", aCgatsFileName, aLayoutPath, aGCRPath);
	}

	/**
	 ** CMS!
	 */
	public BG_TUInt32 CgatsAddLayoutInfo(String aCgatsFileName, String aLayoutPath, BG_TUInt32 aDstSideCode, BG_TUInt32 aBPC, BG_TUInt32 aMeasurementType, BG_TUInt32 aSpotMatching, BG_TUInt32 extraInk) throws Exception{
		// The file and layout path form the first vector; the five codes form the second, in the
		// order side, BPC, measurement type, spot matching, extra ink.
		Vector aDataIn = new Vector( 2 );
		Vector aDataOut = new Vector( 5 );

		aDataIn.addElement( aCgatsFileName );
		aDataIn.addElement( aLayoutPath );

		aDataOut.addElement( aDstSideCode );
		aDataOut.addElement( aBPC );
		aDataOut.addElement( aMeasurementType );
		aDataOut.addElement( aSpotMatching );
		aDataOut.addElement( extraInk );

		return (BG_TUInt32)iCms.RPC("CgatsAddLayoutInfo", aDataIn, aDataOut);
	}


	/**
	 ** CMS!
	 */
	public BG_TUInt32 CgatsMerge(String aCgatsDestination, String aCgatsOrigin, String aOutput) throws Exception {
		// All three paths travel in one Vector as destination, origin, output, and that vector is
		// the only argument.
		Vector aDataIn = new Vector( 3 );
		aDataIn.addElement( aCgatsDestination );
		aDataIn.addElement( aCgatsOrigin );
		aDataIn.addElement( aOutput );

		return (BG_TUInt32)iCms.RPC("CgatsMerge", aDataIn );
	}


	/**
	 ** CMS!
	 */
	public Boolean ProcRefinementExists(String aProofSourceProcess) throws Exception{
		return (Boolean)iCms.RPC("ProcRefinementExists", aProofSourceProcess);
	}

	/**
	 ** LayoutTool
	 */
	public String TCMS_MatchId2MatchName(Integer aMatchId) throws Exception{
		// Uses toString instead of a cast, so a reply of any type becomes a String.
		return iCms.RPC("TCMS_MatchId2MatchName", aMatchId).toString();
	}

	/**
	 ** LayoutTool
	 */
	public Integer TCMS_MatchName2MatchId(String aMatchName)throws Exception{
		return (Integer)iCms.RPC("TCMS_MatchName2MatchId", aMatchName);
	}

	public String StripFileName( String aInputFileName, String aSep, String aEnd)throws Exception{
		// Like TCMS_MatchId2MatchName, the reply is turned into text with toString rather than
		// cast.
		return iCms.RPC("StripFileName", aInputFileName,aSep,aEnd).toString();
	}

	/**
	 ** LayoutTool
	 */


	public Vector ConvertRGB2CMYK(Double aRed, Double aGreen, Double aBlue )throws Exception{
		// Each channel is sent as a separate Double; the CMYK result comes back as a raw Vector.
		Vector aRet = (Vector)iCms.RPC("ConvertRGB2CMYK", aRed, aGreen, aBlue  );
		return aRet;
	}

	/**
	 ** LayoutTool
	 */
	public Vector ConvertCMYK2RGB(Double aC, Double aM, Double aY, Double aK )throws Exception{
        Vector aRet = (Vector)iCms.RPC("ConvertCMYK2RGB", aC, aM, aY, aK  );
		return aRet;
	}

	/**
	 ** CMS!
	 */
	public Vector InkFindStandard(String aInput) throws Exception {
		// Sends an empty result string through the two-argument overload.
		return InkFindStandard(aInput,"");
	  }

	/**
	 ** CMS!
	 */
	public Vector InkFindStandard(String aInput, String aResult) throws Exception {
		// A null aResult is replaced by an empty string before sending, so the server never
		// receives null in that position.
		if(aResult==null){aResult="";}
		return (Vector)iCms.RPC("InkFindStandard", aInput, aResult );
	  }


	/**
	 ** CMS!
	 */
	public BG_TUInt32 InkCanBeVerified(String aInk, String aStandard, String aProcess ) throws Exception {
		// Null standard and process are both sent as empty strings; aInk is not checked and is
		// passed on as given.
		if(aStandard==null){aStandard="";}
		if(aProcess==null){aProcess="";}
		return (BG_TUInt32)iCms.RPC("InkCanBeVerified", aInk, aStandard, aProcess );
    }


	/**
	 ** CMS!
	 */
	public Vector InkGetCMYKEquivalent(String aInk, String aStandard) throws Exception {
		// Like InkCanBeVerified, a null standard becomes an empty string before the call.
		if(aStandard==null){aStandard="";}
		return(Vector)iCms.RPC("InkGetCMYKEquivalent", aInk, aStandard );
    }


	/**
	 ** CMS!
	 */
	public Vector GetOutputInksForProfile(String aProfileName) throws Exception{
		return (Vector)iCms.RPC("GetOutputInksForProfile", aProfileName);
	}

	/**
	 ** CMS!
	 */
	public BG_TUInt32 GetNrOfInksForProfile(String aProfileName ) throws Exception{
	  return (BG_TUInt32)iCms.RPC("GetNrOfInksForProfile", aProfileName);
	}

	/**
	 ** CMS!
	 */
	public Boolean IsEquinoxProfile(String aProfileName) throws Exception{
		// The reply is cast to Boolean, unlike IsICCProcess and IsPantoneBook, which return
		// Integer.
		return (Boolean)iCms.RPC("IsEquinoxProfile", aProfileName);
	  }


	/**
	 ** CMS!
	 */
	public Boolean InkIsInProfile(String aInk, String aStandard, String aProfileName ) throws Exception{
	  return (Boolean)iCms.RPC("InkIsInProfile", aInk, aStandard, aProfileName);
	}


	/**
	 ** BGProfileFactory
	 */
	public String GetRoot()throws Exception{
		// toString turns whatever the server returns into the root as text.
		return iCms.RPC("GetRoot").toString();
	}


	/**
	 ** PANTONE STUFF
	 */
	public Vector GetPantoneInfo(String aPantoneBookName)throws Exception{
		return (Vector)iCms.RPC("GetPantoneInfo", aPantoneBookName);
	}


	/**
	 ** PANTONE STUFF
	 */
	public Integer IsPantoneBook(String aBookName)throws Exception{
		// Returns an Integer from the server rather than a Boolean.
		return (Integer)iCms.RPC("IsPantoneBook", aBookName);
	}

	
	/**
	 ** PANTONE STUFF
	 */
	public Integer IsPantoneLIVEBook(String aBookName)throws Exception{
		return (Integer)iCms.RPC("IsPantoneLIVEBook", aBookName);
	}

	/**
	 ** PANTONE STUFF
	 */
	public Boolean GetPantoneLIVEClientLicense() throws Exception{
		return (Boolean)iCms.RPC("GetPantoneLIVEClientLicense");
	}


	/**
	 ** PANTONE STUFF
	 */
	public Vector PantoneLIVEMapToDependentStandard(String aPantoneName, String aDependantStandard) throws Exception{
    // Both names are forwarded unchanged, without the null-to-empty substitution used by the ink
    // methods above.
    return(Vector)iCms.RPC("PantoneLIVEMapToDependentStandard", aPantoneName, aDependantStandard);
	}

	/**
	 ** BGProfileFactory
	 */
	public String EncodeIllegalCharacters(String aProfileName)throws Exception{
		// The profile name is sent unchanged, and the server returns the encoded string.
		return (String)iCms.RPC("EncodeIllegalCharacters", aProfileName);
	}

}
