package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Map;

/**
 * Interface fields are implicitly public static final, so these keys are compile-time constants
 * copied into every class that uses them. Changing a value needs both host and plugin rebuilt.
 * Callers of getPrintRunInfos can read the inner maps as Map<String, Object>, but the wildcard
 * blocks putting entries into the outer map except null.
 */
public interface DFE_IPressHandler2 extends DFE_IPressHandler
{
   /**
    * Constant names and their string values do not always match; sPressEPMLicenseKey holds
    * "cmylicense". Always look values up through the constant, never by guessing the text. Keys
    * are case-sensitive exact strings, so "pressId" and "pressID" would name different entries.
    */
   public final String sAuthorKey = "author";
   /** Priority key */
   public final String sPriorityKey = "priority";
   /** Substrate ID key */
   public final String sSubstrateKey = "substrate";
   
   /** Copies key */
   public final String sCopiesKey = "copies";
   /** Finishing marks key */
   public final String sFinishingMarksKey = "finishingMarks"; 
   /** Comment key */
   public final String sCommentKey = "comment";
   /** Step and repeat active key */
   public final String sStepAndRepeatActiveKey = "stepAndRepeatActive";
   /** Repeat area width selection key */
   public final String sRepeatAreaWidthSelectionKey = "repeatAreaWidthSelection";
   /** Repeat area width key */
   public final String sRepeatAreaWidthKey = "repeatAreaWidth";
   /** Repeat area length selection key */
   public final String sRepeatAreaLengthSelectionKey = "repeatAreaLengthSelection";
   /** Repeat area length key */
   public final String sRepeatAreaLengthKey = "repeatAreaLength";
   /** Margin 1 Selection key */
   public final String sMargin1SelectionKey = "margin1Selection";
   /** Margin 1 Value key */
   public final String sMargin1ValueKey = "margin1Value";
   /** Margin 2 Selection key */
   public final String sMargin2SelectionKey = "margin2Selection";
   /** Margin 2 Value key */
   public final String sMargin2ValueKey = "margin2Value";
   /** Margin 3 Selection key */
   public final String sMargin3SelectionKey = "margin3Selection";
   /** Margin 3 Value key */
   public final String sMargin3ValueKey = "margin3Value";
   /** Margin 4 Selection key */
   public final String sMargin4SelectionKey = "margin4Selection";
   /** Margin 4 value key */
   public final String sMargin4ValueKey = "margin4Value";
   /** Repeat cell trim box key */
   public final String sRepeatCellTrimBoxKey = "repeatCellTrimBox";
   /** Repeat cell orientation key */
   public final String sRepeatCellOrientationKey = "repeatCellOrientation";
   /** Repeat horizontal selection key */
   public final String sRepeatHorizontalSelectionKey = "repeatHorizontalSelection";
   /** Repeat Horizontal key */
   public final String sRepeatHorizontalKey = "repeatHorizontal";
   /** Repeat vertical selection key */
   public final String sRepeatVerticalSelectionKey = "repeatVerticalSelection";
   /** Repeat vertical key */
   public final String sRepeatVerticalKey = "repeatVertical";
   /** Vertical gap key */
   public final String sGapVerticalKey = "gapVertical";
   /** Horizontal gap key */
   public final String sGapHorizontalKey = "gapHorizontal";
   /** Clipping mask active key */
   public final String sClippingMaskActiveKey = "clippingMaskActive";
   /** Width of bleed key */
   public final String sWidthBleedKey = "widthBleed";
   /** RIP Vertical Scaling key */
   public final String sRipVerticalScalingKey = "ripVerticalScaling";
   /** RIP Horizontal Scaling key */
   public final String sRipHorizontalScalingKey = "ripHorizontalScaling";
   /** Rotation key */
   public final String sRotationKey = "rotation";
   /** Mirror key */
   public final String sMirrorKey = "mirror";
   /** Ink set key */
   public final String sInkSetKey = "inkSet";
   /** UseCMS key */
   public final String sUseCMSKey = "useCMS";
   /** Color Strategy key */
   public final String sColorStrategyKey = "colorStrategy";
   /** Output Channels key */
   public final String sOutputChannelsKey = "outputChannels";
   /** OutputChannel Active key */
   public final String sChannelActiveKey = "channelActive";
   /** OutputChannel Book Name key */
   public final String sOutputInkBookKey = "outputInkBook";
   /** OutputChannel Ink Name key */
   public final String sOutputInkNameKey = "outputInkName";
   /** Job Server Id key */
   public final String sCwfsJobServer = "cwfsJobServer";
   /** Job Id Key */
   public final String sCwfsJobId = "cwfsJobId";
   /** Job OrderId */
   public final String sCwfsJobOrderId = "cwfsJobOrderId";
   /** Job Sub Order Id*/
   public final String sCwfsJobSubOrderId = "cwfsJobSubOrderId";   
   /** Job Name */
   public final String sCwfsJobName = "cwfsJobName";
   /** Job Description*/
   public final String sCwfsJobDescription = "cwfsJobDescription";   
   /** Job DueDate*/
   public final String sCwfsJobDueDate = "cwfsJobDueDate";   
   /** Job ProjectId*/
   public final String sCwfsJobProjectId = "cwfsJobProjectId";   
   /** Job Category*/
   public final String sCwfsJobCategory = "cwfsJobCategory";   
   /** Job CustomerId*/
   public final String sCwfsJobCustomerId = "cwfsJobCustomerId";   
   /** Job CustomerName */
   public final String sCwfsJobCustomerName = "cwfsJobCustomerName";
   /** Job CustomerJobReference */
   public final String sCwfsJobCustomerJobReference = "cwfsJobCustomerJobReference";
   /** Job CustomerServiceRepresentative */
   public final String sCwfsJobCustomerServiceRepresentative = "cwfsJobCustomerServiceRepresentative";
   /** Job CustomerEmail */
   public final String sCwfsJobCustomerEmail = "cwfsJobCustomerEmail";
   /** VDP options key */
   public final String sVdpOptions = "vdpOptions";
   /** Press ID key*/
   public final String sPressId = "pressId";
   
   /** Locked Job Key */
   public final String sLocked = "locked";
   
   /** Original Front filename */
   public final String sOriginalFrontFileSpec = "originalFrontFileSpec";
   /** Original Back filename */
   public final String sOriginalBackFileSpec = "originalBackFileSpec";

   /** Minimum Repeat Length */
   public final String sPressMinRepeatLengthKey = "pressMinimumRepeatLength";
   /** Maximum Repeat Length */
   public final String sPressMaxRepeatLengthKey = "pressMaximumRepeatLength";
   /** Max Image Width */
   public final String sPressMaxImageWidthKey = "pressMaximumImageWidth";
   /** Press has VDP license */
   public final String sPressVDPLicenseKey = "vdplicense";
   /** Press has COLOR license */
   public final String sPressColorLicenseKey = "colorlicense";
   /** Press has EPM license */
   public final String sPressEPMLicenseKey = "cmylicense";
   /** Press has Secure printing license */
   public final String sPressSecurePrintingLicenseKey = "securePrintingLicense";
   /** Press Status Key */
   public final String sPressStatusKey = "pressStatus";
   
   /** Values for Press Color License */
   public final String sPressColorLicense_NOCMS = "none";
   /**
    * With sPressColorLicense_NOCMS, these are the values defined for sPressColorLicenseKey.
    * Compare them with equals, not ==, because values coming back from a plugin or a map need not
    * be the same String instances.
    */
   public final String sPressColorLicense_CMYK = "cmyk";
   public final String sPressColorLicense_MC = "multicolor";
   
   /** Return a map of current print runs
    * @throws Exception
    */
   public Map<String, ? extends Map<String, Object>> getPrintRunInfos() throws Exception;
   
   /**
    * Construct dev caps provider for this driver
    */
   public DFE_IDevCapsProvider createDevCapsProvider();
   
   /** This method asks for the parameters of the given ticket.
    * 
    * @return returns expected map with ticket parameters.
    * @throws Exception
    */
   public Map<String, Object> getTicketParameters(String aTicketId) throws Exception;
   
}
