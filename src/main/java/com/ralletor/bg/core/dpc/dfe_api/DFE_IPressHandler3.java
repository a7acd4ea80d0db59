/*
 * Widens DFE_IPressHandler2 with option key strings for lead-in and lead-out sheets, die cut inks,
 * step-and-repeat templates and grids, variable data input, data and workflow types, and an
 * internal state. It also adds overloads that take an extra or changed argument compared with
 * their base versions. Overloads add to the base methods rather than replace them, so
 * implementations must still provide the base versions.
 */
package com.ralletor.bg.core.dpc.dfe_api;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * API for variable data (optional)
 */
public interface DFE_IPressHandler3 extends DFE_IPressHandler2
{
	/**
	 * Lead-in and lead-out each get a do key and a numberOf sheets key. The interface fixes no
	 * value type for either.
	 */
	public static final String sDoLeadInKey=				"doLeadIn";
	public static final String sDoLeadOutKey=				"doLeadOut";
	public static final String sNumberOfLeadInSheetsKey=	"numberOfLeadInSheets";
	public static final String sNumberOfLeadOutSheetsKey=	"numberOfLeadOutSheets";
	public static final String sDieCutInputInkNameKey=		"dieCutInputInkName";
	public static final String sDieCutInputInkBookKey=		"dieCutInputInkBook";
	public static final String sDieCutPrintInkKey=			"dieCutPrintInk";
	
	public static final String sStepAndRepeatTemplateNameKey =	"stepAndRepeatTemplateName";
	/**
	 * The grid sub-keys drop the grid prefix in their strings; for example, sGridFillingModeKey is
	 * fillingMode. Lookups must use the unprefixed string.
	 */
	public static final String sGridsKey=					"grids";
	public static final String sGridOneUpIndexKey= "oneUpIndex";
	public static final String sGridFillingBlockSizeKey= "fillingBlockSize";
	public static final String sGridFillingBlockUnitKey= "fillingBlockUnit";
	public static final String sGridFillingModeKey= "fillingMode";
	public static final String sGridFillingStartDirectionKey= "fillingStartDirection";
	public static final String sGridFillingStartPointKey= "fillingStartPoint";
	public static final String sGridFillingGapSizeKey= "fillingGapSize";
	public static final String sGridFillingGapUnitKey= "fillingGapUnit";
	public static final String sGridFillingGapsActivatedKey= "fillingGapsActivated";
	
	// **************************************************************************
	// Variable Data
	// **************************************************************************
	public static final String sVariableDataKey=			"variableData";
	public static final String sVariableDataDbTypeKey= 	"variableDataDbType";
	public static final String sVariableDataSimpleNrRecordsKey= 	"variableDataSimpleNrRecords";
	public static final String sVariableDataCSVFileNameKey= 	"variableDataCSVFileName";
	public static final String sVariableDataCSVEncodingKey = 	"variableDataCSVEncoding";
	public static final String sVariableDataCSVSeparatorKey = 	"variableDataCSVSeparator";
	public static final String sVariableDataCSVUseHeaderKey = 	"variableDataCSVUseHeader";
	public static final String sVariableDataCSVHeaderNameKey = 	"variableDataCSVHeaderName";
	public static final String sVariableDataImageMarkPathKey = 	"variableDataImageMarkPath";
	
	public static final String sTumbleKey= "tumble";
	public static final String sReinsertionMarksKey="reinsertionMarks";
	
	/**
	 * dataType and workflowType are keys. The four constants after them have no Key suffix and
	 * hold the strings static, variable, classicWorkflow and dynamicWorkflow.
	 */
	public static final String sDataTypeKey=			"dataType";
	public static final String sWorkflowTypeKey=		"workflowType";
	public static final String sStatic=					"static";
	public static final String sVariable=				"variable";
	public static final String sClassicWorkflow=		"classicWorkflow";
	public static final String sDynamicWorkflow=		"dynamicWorkflow";
	/**
	 * These are the plural counterparts of DFE_IPressHandler2's originalFrontFileSpec and
	 * originalBackFileSpec. Because the strings differ, both can appear as separate entries in one
	 * map.
	 */
	public static final String sOriginalFrontFileSpecs=	"originalFrontFileSpecs";
	public static final String sOriginalBackFileSpecs=	"originalBackFileSpecs";
	
	/**
	 * This key is separate from DFE_IPressHandler's sCurrentStateKey, whose string is
	 * currentState.
	 */
	public static final String sCurrentInternalStateKey=	"currentInternalState";
	
	public static final String sUseImagingEngineKey=		"useImagingEngine";
	
	/**
	 * Overloads the no-argument getDefaultTicketID, and Java picks the version by argument count.
	 * This one takes a print run name and declares no checked exception.
	 */
	public String getDefaultTicketID( String printRunName );

	/**
	 * returns the parameters of all tickets
	 * @return the parameters of all "internal" tickets
	 * @throws Exception
	 */
	public Map<String, ? extends Map<String, Object>> getTicketInfos() throws Exception;
	
	/**
	 * returns the list of all available parameters for all the print runs, this method extended the method getAllPrintRunInfos()
	 * @return the list of all available parameters
	 * @throws Exception
	 */
	public Map<String, ? extends Map<String, Object>> getPrintRunInfosExt() throws Exception;

	
	/**
	 * returns the print run options which can by supported by CWFS
	 */
	public Vector<String> getPrintRunOptionsToSupportByCWFS(String internalstate);
	
	/**
	 * Overloads the four-argument createPrintRun. Two File arrays replace the single one, and a
	 * print run options name takes the place of the ticket id. Both versions must be implemented.
	 */
	public String createPrintRun( String inPrintRunName, File[] inFile1s, File[] inFile2s, String inPrintRunOptionsName, Hashtable<String, Object> inOptions ) throws Exception;
}
