/*
 * String keys under which the VDP step's options are stored and read; the CSV dialog implements
 * this interface so it can use them unqualified. In that dialog the seven CSV keys index its own
 * hashtable, and update fills in defaults for them. loadOptions copies them one by one from the
 * caller's options, and saveOptions copies them back only after OK.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

public interface VDP_PLA2PPML_IOptionNames
{
	public static final String sXML = "XML";

	public static final String sLabelOrder = "LabelOrder";

	public static final String sParamsVersion = "VDP_PARAMS_VERSION";

	public static final String sIgnoreGrids = "VDP_IGNORE_GRIDS";

	public static final String sGrids = "VDP_GRIDS";

	public static final String sVariableGrid = "VDP_VARIABLE_GRID";

	public static final String sStaticCount = "VDP_STATIC_COUNT";

	public static final String sFileType = "VDP_FILE_TYPE";

	public static final String sXMLFileSpec = "VDP_XMLFileSpec";

	public static final String sCSVFileName = "VDP_CSV_FILE_NAME";

	/**
	 * Holds an encoding name; when it is unset the dialog fills in "UTF-8", its only listed
	 * choice.
	 */
	public static final String sCSVEncoding = "VDP_CSV_ENCODING";

	/**
	 * An empty string selects automatic separator detection and is the default the dialog fills
	 * in.
	 */
	public static final String sCSVSeparator = "VDP_CSV_SEPARATOR";

	/**
	 * Holds a BG_TUInt32; unset counts as 1. Any nonzero value disables the names-file controls
	 * keyed by the three entries below, and zero enables them.
	 */
	public static final String sCSVUseFirstLine = "VDP_CSV_USE_FIRST_LINE";

	public static final String sCSVFileName2 = "VDP_CSV_FILE_NAME2";

	public static final String sCSVEncoding2 = "VDP_CSV_ENCODING2";

	public static final String sCSVSeparator2 = "VDP_CSV_SEPARATOR2";

	public static final String sCSVFileIdx2 = "VDP_CSV_FILE_IDX2";

	public static final String sBlockType = "VDP_BLOCK_TYPE";

	public static final String sBlockSize = "VDP_BLOCK_SIZE";

	public static final String sBlockUnits = "VDP_BLOCK_UNITS";

	public static final String sFillOrder = "VDP_ORDER";

	public static final String sOrderType = "VDP_ORDER_TYPE";

	public static final String sOrderStart = "VDP_ORDER_START";

	public static final String sOrderDir = "VDP_ORDER_DIRECTION";

	public static final String sOrderZigZag = "VDP_ORDER_ZIGZAG";

	public static final String sOrderEmpty1up = "VDP_ORDER_EMPTY_1UPS";

	public static final String sOrderUnit = "VDP_ORDER_UNIT";

	public static final String sGapSize = "VDP_GAP_SIZE";

	public static final String sGapUnits = "VDP_GAP_UNITS";

	public static final String sGapAtStart = "VDP_GAP_AT_START";

	public static final String sGapAtEnd = "VDP_GAP_AT_END";

	public static final String sGapBetween = "VDP_GAP_BETWEEN";

	public static final String sImageMarkPath = "VDP_ImageMarkPath";
}
