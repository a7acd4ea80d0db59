/*
 * Holds the string constants the printing-conditions server shares: message key names, operation
 * names, the column names of a printing condition and of each of its print units, and the key
 * names of the metadata map. Each PC_IData method name has a matching operation string here, with
 * the two getPrintingConditions overloads sharing one.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv;

public interface PC_IServer {
    //* message keys
    public static final String sMeth = "M";
    /**
     * Four numbered keys match the largest argument count in PC_IData, which is the four taken by
     * the paged getPrintingConditions.
     */
    public static final String sP1 = "P1";
    public static final String sP2 = "P2";
    public static final String sP3 = "P3";
    public static final String sP4 = "P4";
    
    //* strings that are not parameters
    public static final String sAddPrintingCondition = "AddPrintingCondition";
    public static final String sExport = "Export";
    public static final String sGetPrintingCondition = "GetPrintingCondition";
    public static final String sGetPrintingConditions = "GetPrintingConditions";
    public static final String sGetKeyProperties = "GetKeyProperties";
    public static final String sGetKeyValues = "GetKeyValues";
    public static final String sIsLockedPrintingCondition = "IsLockedPrintingCondition";
    public static final String sIsValidPrintingConditionName = "IsValidPrintingConditionName";
    public static final String sLockPrintingCondition = "LockPrintingCondition";
    public static final String sModifyPrintingCondition = "ModifyPrintingCondition";
    public static final String sRemovePrintingCondition = "RemovePrintingCondition";
    public static final String sShutdown = "Shutdown";
    public static final String sUnlockPrintingCondition = "UnlockPrintingCondition";
    
    //* strings that are parameters
    public static final String sPrintingConditionId = "Printing_Condition_ID";
    
    /**
     * Column names of the Printing_Condition record. PC_TDataDB.getPrintingCondition reads any
     * requested id found here from the condition row, and it checks this list before
     * sPrintingUnitKeys.
     */
    public static final String sPrintingConditionKeys[] = {
        "Printing_Condition_Name",
        "Printing_Condition_CreationDate",
        "Printing_Condition_Description",
        "Printing_Condition_CompletenessState",
        "PlateCheck_Name",
        "PrintCheck_Name",
        "Customer_Code",
        "Application",
        "Curve_Set",
        "Print_Unit",
        "Target_Substrate",
        "Tolerance_Substrate",
        "HouseStandard_DesiredPrintingCondition",
        "Ink_Set_Name",
        "PlateMaking_Resolution",
        "PlateMaking_Imaging_PixelBoostParam",
        "PlateMaking_UVExposure_Description",
        "PlateMaking_UVExposure_XPSParam1",
        "PlateMaking_UVExposure_XPSParam2",
        "PlateMaking_UVExposure_XPSParam3",
        "PlateMaking_Imaging_Device",
        "PlateMaking_Imaging_OpticsBeams",
        "PlateMaking_Imaging_OpticsType",
        "PlateMaking_UVExposure_Type",
        "PlateMaking_PlateThickness",
        "PlateMaking_PlateHardness",
        "PlateMaking_PlateDeveloper",
        "PlateMaking_PlateType",
        "Press_Consumable_Name",
        "Press_Consumable_Thickness",
        "Press_Consumable_Material",
        "Press_Consumable_Opacity",
        "Press_Brand",
        "Press_PrintingSpeed",
        "Press_SizeRepeatLength",
        "Press_SizeWidth",
        "Press_AniloxToPlateImpression",
        "Press_PlateToSubstrateImpression",
        "Press_SizeCategory",
        "Press_Type" };
    
    /**
     * Column names of one print-unit record. A requested id found here, and not in the list above,
     * is read from every print unit linked to the condition; ids in neither list are dropped from
     * the selection.
     */
    public static final String sPrintingUnitKeys[] = {
         "Anilox_Brand",
         "Anilox_Type",
         "Anilox_LineScreen",
         "Anilox_AngleOfCells",
         "Anilox_CellVolume",
         "Ink_Name",
         "Ink_Brand",
         "Ink_Type",
         "Ink_Viscosity",
         "Ink_Order_Number",
         "Screen",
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
    
    // Keynames
    public static final String sType = "Type";
    /**
     * Together with sType above, these are the keys of the map built by
     * PC_TDataDB.getKeyProperties: the type as text, then the mandatory and fixed flags.
     */
    public static final String sMandatory = "Mandatory";
    public static final String sFixed = "Fixed";
}
