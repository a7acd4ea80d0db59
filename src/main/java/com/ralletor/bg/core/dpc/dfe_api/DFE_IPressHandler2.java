/*
 * Extends the press handler contract with string constants that name entries in attribute maps. It
 * also adds methods that fetch print run information, create a device capabilities provider and
 * read the parameters of a ticket. The constants fall into job attributes, step-and-repeat layout,
 * margins, scaling and colour, framework job metadata, other metadata and press info entries.
 * RepeatWidthValidator reads sPressMaxImageWidthKey from the map returned by getPressInfo.
 */
package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Map;

public interface DFE_IPressHandler2 extends DFE_IPressHandler
{
    // Some common keys for widely used attributes

    public static final String sAuthorKey = "author";
    public static final String sPriorityKey = "priority";
    public static final String sSubstrateKey = "substrate";
    public static final String sCopiesKey = "copies";
    public static final String sFinishingMarksKey = "finishingMarks";
    public static final String sCommentKey = "comment";

    /**
     * The repeat area width and the repeat area length each have a selection key and a value key.
     */
    public static final String sStepAndRepeatActiveKey = "stepAndRepeatActive";
    public static final String sRepeatAreaWidthSelectionKey = "repeatAreaWidthSelection";
    public static final String sRepeatAreaWidthKey = "repeatAreaWidth";
    public static final String sRepeatAreaLengthSelectionKey = "repeatAreaLengthSelection";
    public static final String sRepeatAreaLengthKey = "repeatAreaLength";

    /**
     * Each of the four numbered margins has its own selection key and value key.
     */
    public static final String sMargin1SelectionKey = "margin1Selection";
    public static final String sMargin1ValueKey = "margin1Value";
    public static final String sMargin2SelectionKey = "margin2Selection";
    public static final String sMargin2ValueKey = "margin2Value";
    public static final String sMargin3SelectionKey = "margin3Selection";
    public static final String sMargin3ValueKey = "margin3Value";
    public static final String sMargin4SelectionKey = "margin4Selection";
    public static final String sMargin4ValueKey = "margin4Value";

    /**
     * The repeat cell keys cover trim box and orientation. The horizontal and vertical repeat
     * counts each pair a selection key with a value key, and two further keys give the gaps.
     */
    public static final String sRepeatCellTrimBoxKey = "repeatCellTrimBox";
    public static final String sRepeatCellOrientationKey = "repeatCellOrientation";
    public static final String sRepeatHorizontalSelectionKey = "repeatHorizontalSelection";
    public static final String sRepeatHorizontalKey = "repeatHorizontal";
    public static final String sRepeatVerticalSelectionKey = "repeatVerticalSelection";
    public static final String sRepeatVerticalKey = "repeatVertical";
    public static final String sGapVerticalKey = "gapVertical";
    public static final String sGapHorizontalKey = "gapHorizontal";

    public static final String sClippingMaskActiveKey = "clippingMaskActive";
    public static final String sWidthBleedKey = "widthBleed";

    /**
     * These keys hold the separate vertical and horizontal scaling, the rotation and the mirror
     * setting.
     */
    public static final String sRipVerticalScalingKey = "ripVerticalScaling";
    public static final String sRipHorizontalScalingKey = "ripHorizontalScaling";
    public static final String sRotationKey = "rotation";
    public static final String sMirrorKey = "mirror";

    public static final String sInkSetKey = "inkSet";
    public static final String sUseCMSKey = "useCMS";
    public static final String sColorStrategyKey = "colorStrategy";

    // framework meta data parameters

    public static final String sCwfsJobServer = "cwfsJobServer";
    public static final String sCwfsJobId = "cwfsJobId";
    public static final String sCwfsJobOrderId = "cwfsJobOrderId";
    public static final String sCwfsJobSubOrderId = "cwfsJobSubOrderId";
    public static final String sCwfsJobName = "cwfsJobName";
    public static final String sCwfsJobDescription = "cwfsJobDescription";
    public static final String sCwfsJobDueDate = "cwfsJobDueDate";
    public static final String sCwfsJobProjectId = "cwfsJobProjectId";
    public static final String sCwfsJobCategory = "cwfsJobCategory";
    public static final String sCwfsJobCustomerId = "cwfsJobCustomerId";
    public static final String sCwfsJobCustomerName = "cwfsJobCustomerName";
    public static final String sCwfsJobCustomerJobReference = "cwfsJobCustomerJobReference";
    public static final String sCwfsJobCustomerServiceRepresentative = "cwfsJobCustomerServiceRepresentative";
    public static final String sCwfsJobCustomerEmail = "cwfsJobCustomerEmail";
    
    /**
     * This key stands alone after the framework job keys, which all share the cwfsJob prefix.
     */
    public static final String sVdpOptions = "vdpOptions";

    // other meta data

    public static final String sPressId = "pressId";

    /**
     * These keys hold the locked flag and the file specs kept for the front and back sides.
     */
    public static final String sLocked = "locked";
    public static final String sOriginalFrontFileSpec = "originalFrontFileSpec";
    public static final String sOriginalBackFileSpec = "originalBackFileSpec";

    // Keys to a pressInfo Map

    public static final String sPressMinRepeatLengthKey = "pressMinimumRepeatLength";
    /**
     * Together with the minimum repeat length key, these keys look up entries in the map from
     * getPressInfo. RepeatWidthValidator casts the maximum image width entry to Number.
     */
    public static final String sPressMaxRepeatLengthKey = "pressMaximumRepeatLength";
    public static final String sPressMaxImageWidthKey = "pressMaximumImageWidth";
    public static final String sPressVDPLicenseKey = "vdplicense";
    public static final String sPressColorLicenseKey = "colorlicense";
    public static final String sPressStatusKey = "pressStatus";
    
    /**
     * These constants are values rather than keys. Their names share the sPressColorLicense prefix
     * of the colour license key.
     */
    public static final String sPressColorLicense_NOCMS = "none";
    public static final String sPressColorLicense_CMYK = "cmyk";
    public static final String sPressColorLicense_MC = "multicolor";
    
    
    
    /**
     * Returns a map from string keys to attribute maps. Since it declares the broad Exception,
     * callers must catch or rethrow it.
     */
    public Map<String,? extends Map<String,Object>> getPrintRunInfos()
    throws Exception; 
    
    
    /**
     * RepeatWidthValidator needs a provider of this type, set through setDevCapsProvider, before
     * it can look up substrates.
     */
    public DFE_IDevCapsProvider createDevCapsProvider();
    
    /**
     * Looks up a parameter map by ticket ID. It also declares the broad checked Exception.
     */
    public Map<String,Object> getTicketParameters(String ticketId)
    throws Exception;
}
