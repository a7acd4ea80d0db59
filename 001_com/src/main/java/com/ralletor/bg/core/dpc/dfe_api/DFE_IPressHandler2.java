/*
 * Extends the press handler contract with many String key constants, three color license values
 * and three methods: one returns per-print-run maps, one creates a device capabilities provider,
 * and one returns a ticket's parameters. The section comments below group the keys. The interface
 * ties no constant to a specific method or map, so callers must match keys by their exact,
 * case-sensitive string values.
 */
package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Map;

/**
 * An implementation must also supply every DFE_IPressHandler method. Code holding a
 * DFE_IPressHandler reference reaches the members here only after an instanceof check and a cast.
 */
public interface DFE_IPressHandler2 extends DFE_IPressHandler
{
	/**
	 * Lookups compare the string values, not the constant names. Renaming a constant leaves
	 * lookups unchanged, but changing its string makes entries stored under the old string
	 * unreachable.
	 */
	public static final String sAuthorKey=				"author";
	public static final String sPriorityKey=				"priority";
	public static final String sSubstrateKey=			"substrate";
	public static final String sCopiesKey=				"copies";
	public static final String sFinishingMarksKey=		"finishingMarks";
	public static final String sCommentKey=				"comment";

	/**
	 * Several step-and-repeat settings come as a Selection key paired with a value key, such as
	 * repeatAreaWidthSelection with repeatAreaWidth.
	 */
	public static final String sStepAndRepeatActiveKey=	"stepAndRepeatActive";
	public static final String sRepeatAreaWidthSelectionKey= "repeatAreaWidthSelection";
	public static final String sRepeatAreaWidthKey=		"repeatAreaWidth";
	public static final String sRepeatAreaLengthSelectionKey= "repeatAreaLengthSelection";
	public static final String sRepeatAreaLengthKey=		"repeatAreaLength";
	/**
	 * The margins are numbered, not named by side, and nothing here says which side margin1 to
	 * margin4 refers to.
	 */
	public static final String sMargin1SelectionKey= "margin1Selection";
	public static final String sMargin1ValueKey= "margin1Value";
	public static final String sMargin2SelectionKey= "margin2Selection";
	public static final String sMargin2ValueKey= "margin2Value";
	public static final String sMargin3SelectionKey= "margin3Selection";
	public static final String sMargin3ValueKey= "margin3Value";
	public static final String sMargin4SelectionKey= "margin4Selection";
	public static final String sMargin4ValueKey= "margin4Value";
	public static final String sRepeatCellTrimBoxKey=		"repeatCellTrimBox";
	public static final String sRepeatCellOrientationKey=	"repeatCellOrientation";
	public static final String sRepeatHorizontalSelectionKey= "repeatHorizontalSelection";
	public static final String sRepeatHorizontalKey=		"repeatHorizontal";
	public static final String sRepeatVerticalSelectionKey= "repeatVerticalSelection";
	public static final String sRepeatVerticalKey=		"repeatVertical";
	public static final String sGapVerticalKey=			"gapVertical";
	public static final String sGapHorizontalKey=		"gapHorizontal";
	public static final String sClippingMaskActiveKey=	"clippingMaskActive";
	public static final String sWidthBleedKey=			"widthBleed";

	public static final String sRipVerticalScalingKey=	"ripVerticalScaling";
	public static final String sRipHorizontalScalingKey=	"ripHorizontalScaling";
	public static final String sRotationKey=				"rotation";
	public static final String sMirrorKey=				"mirror";
	public static final String sInkSetKey=				"inkSet";
	public static final String sUseCMSKey=				"useCMS";
	public static final String sColorStrategyKey=		"colorStrategy";
	public static final String sOutputChannelsKey=		"outputChannels";
	public static final String sChannelActiveKey=		"channelActive";
	public static final String sOutputInkBookKey=		"outputInkBook";
	public static final String sOutputInkNameKey=		"outputInkName";
	
	// CWFS related data keys
	public static final String sCwfsJobServer=				"cwfsJobServer";
	public static final String sCwfsJobId=					"cwfsJobId";
	public static final String sCwfsJobOrderId=				"cwfsJobOrderId";
	public static final String sCwfsJobSubOrderId=			"cwfsJobSubOrderId";
	public static final String sCwfsJobName=				"cwfsJobName";
	public static final String sCwfsJobDescription=			"cwfsJobDescription";
	public static final String sCwfsJobDueDate=				"cwfsJobDueDate";
	public static final String sCwfsJobProjectId=			"cwfsJobProjectId";
	public static final String sCwfsJobCategory=			"cwfsJobCategory";
	public static final String sCwfsJobCustomerId=			"cwfsJobCustomerId";
	public static final String sCwfsJobCustomerName=		"cwfsJobCustomerName";
	public static final String sCwfsJobCustomerJobReference= "cwfsJobCustomerJobReference";
	public static final String sCwfsJobCustomerServiceRepresentative= "cwfsJobCustomerServiceRepresentative";
	public static final String sCwfsJobCustomerEmail=			"cwfsJobCustomerEmail";
	
	// VDP Options
	public static final String sVdpOptions=				"vdpOptions";
	
	// printrun info
	public static final String sPressId=								"pressId";
	public static final String sLocked=								"locked";
	/**
	 * These are singular file spec keys. DFE_IPressHandler3 adds the plural keys
	 * originalFrontFileSpecs and originalBackFileSpecs, which are different strings and so
	 * separate entries.
	 */
	public static final String sOriginalFrontFileSpec=				"originalFrontFileSpec";
	public static final String sOriginalBackFileSpec=				"originalBackFileSpec";
	
	// press properties
	public static final String sPressMinRepeatLengthKey=	"pressMinimumRepeatLength";
	/**
	 * The constant names abbreviate Min and Max while the strings spell out Minimum and Maximum,
	 * so search stored data by the string.
	 */
	public static final String sPressMaxRepeatLengthKey=	"pressMaximumRepeatLength";
	public static final String sPressMaxImageWidthKey=		"pressMaximumImageWidth"; // in mm
	/**
	 * The strings colorlicense and cmylicense are all lowercase and do not match their constant
	 * names, unlike the camelCase keys around them.
	 */
	public static final String sPressColorLicenseKey=		"colorlicense";
	public static final String sPressEPMLicenseKey=			"cmylicense";
	public static final String sPressSecurePrintingLicenseKey= "securePrintingLicense";
	public static final String sPressStatusKey=				"pressStatus";
	 
	/**
	 * These three constants have no Key suffix and hold plain lowercase words rather than key
	 * names.
	 */
	public static final String sPressColorLicense_NOCMS=		"none";
	public static final String sPressColorLicense_CMYK=		"cmyk";
	public static final String sPressColorLicense_MC=		"multicolor";
	
	/**
	 * The wildcard lets callers read each inner map as Map<String, Object> but stops them from
	 * putting new inner maps into the outer one. Failures surface as a checked Exception the
	 * caller must handle.
	 */
	public Map<String, ? extends Map<String, Object>> getPrintRunInfos() throws Exception;
	
	/**
	 * The return type is the base DFE_IDevCapsProvider, so reaching methods added in
	 * DFE_IDevCapsProvider2 to 4 needs an instanceof check. No checked exception is declared.
	 */
	public DFE_IDevCapsProvider createDevCapsProvider();
	
	/**
	 * Takes a ticket id, such as those returned by getDefaultTicketID or getSortedTicketIDs, and
	 * may throw a checked Exception.
	 */
	public Map<String, Object> getTicketParameters( String ticketid ) throws Exception;
}
