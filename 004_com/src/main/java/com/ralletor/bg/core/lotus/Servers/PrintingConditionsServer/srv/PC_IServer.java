/*
 * Defines, as string constants, the vocabulary shared with the printing-conditions server: RPC
 * method names, the id key and the property keys for conditions and their print units. The proxy
 * classes pass these names to BGM_TClient.RPC and use the same strings to read the Hashtable
 * replies. Interface fields are implicitly public, static and final, so the modifiers written here
 * add nothing.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv;

public interface PC_IServer {
	final public static String sMeth = "M";
	final public static String sP1 = "P1";
	final public static String sP2 = "P2";
	final public static String sP3 = "P3";
	final public static String sP4 = "P4";
	final public static String sP5 = "P5";
	final public static String sAddPrintingCondition = "AddPrintingCondition";
	final public static String sExport = "Export";
	/**
	 * Method names are sent as the first RPC argument. The proxies shown call only
	 * GetPrintingCondition and GetPrintingConditions.
	 */
	final public static String sGetPrintingCondition = "GetPrintingCondition";
	final public static String sGetPrintingConditions = "GetPrintingConditions";
	final public static String sGetKeyProperties = "GetKeyProperties";
	final public static String sGetKeyValues = "GetKeyValues";
	final public static String sIsLockedPrintingCondition = "IsLockedPrintingCondition";
	final public static String sIsValidPrintingConditionName = "IsValidPrintingConditionName";
	final public static String sLockPrintingCondition = "LockPrintingCondition";
	final public static String sModifyPrintingCondition = "ModifyPrintingCondition";
	final public static String sRemovePrintingCondition = "RemovePrintingCondition";
	final public static String sShutdown = "Shutdown";
	final public static String sUnlockPrintingCondition = "UnlockPrintingCondition";

	/**
	 * Kept outside the key array. getPrintingConditions requests and reads it alongside the name
	 * and status keys.
	 */
	final public static String sPrintingConditionId = "Printing_Condition_ID";
	/**
	 * Callers address these keys by position: index 0 is the name, 4 the completeness state, 9 the
	 * curve set, 10 the print unit, 14 the ink set and 15 the resolution. Inserting or reordering
	 * entries silently changes what callers request.
	 */
	final public static String sPrintingConditionKeys[] = { "Printing_Condition_Name", "Printing_Condition_Version",
			"Printing_Condition_CreationDate", "Printing_Condition_Description", "Printing_Condition_CompletenessState",
			"PlateCheck_Name", "PrintCheck_Name",
			"Customer_Code", "Application", "Curve_Set_Name", "Print_Unit", "Target_Substrate", "Tolerance_Substrate",
			"HouseStandard_DesiredPrintingCondition", "Ink_Set_Name", "PlateMaking_Resolution",
			"PlateMaking_Imaging_PixelBoostParam", "PlateMaking_UVExposure_Description", "PlateMaking_UVExposure_XPSParam1",
			"PlateMaking_UVExposure_XPSParam2", "PlateMaking_UVExposure_XPSParam3", "PlateMaking_Imaging_Device", "PlateMaking_Imaging_OpticsBeams",
			"PlateMaking_Imaging_OpticsType", "PlateMaking_UVExposure_Type", "PlateMaking_PlateThickness", "PlateMaking_PlateHardness",
			"PlateMaking_PlateRelief", "PlateMaking_PlateDeveloper", "PlateMaking_PlateType", "Press_Consumable_Name",
			"Press_Consumable_Thickness", "Press_Consumable_Material", "Press_Consumable_Opacity", "Press_Brand", "Press_PrintingSpeed",
			"Press_SizeRepeatLength", "Press_SizeWidth", "Press_AniloxToPlateImpression", "Press_PlateToSubstrateImpression", "Press_SizeCategory",
			"Press_Type" };
	
	/**
	 * Keys inside each print-unit table, also addressed by position: 5 is the ink name, 10 the
	 * screen name, 11 the screen angle and 12 the screen ruling.
	 */
	final public static String sPrintingUnitKeys[] = {"Anilox_Brand",
		"Anilox_Type",
		"Anilox_LineScreen",
		"Anilox_AngleOfCells",
		"Anilox_CellVolume",
		"Ink_Name",
		"Ink_Brand",
		"Ink_Type",
		"Ink_Viscosity",
		"Ink_Order_Number",
		"Screen_Name",	
		"Screen_Angle",
		"Screen_Ruling",
		"Screen_Type",
		"Tape_Brand",
		"Tape_Hardness",
		"ColorDifference_InkSolid",
		"ToneResponseDifference_Mindot",
		"ToneResponseDifference_25proc",
		"ToneResponseDifference_50proc",
		"ToneResponseDifference_75proc",
		"ToneResponse_Metric",
		"ToneResponse_DesiredCurve",
		"ColorDifference_Formula"};
	
	final public static String sType = "Type";
	
	final public static String sMandatory = "Mandatory";
	final public static String sFixed = "Fixed";
	

}
