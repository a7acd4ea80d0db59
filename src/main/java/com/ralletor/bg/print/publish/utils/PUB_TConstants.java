/*
 * Holds shared setting keys, approval status values and integer codes for publishing and approval.
 * It has only static fields and no methods, so other code uses it purely by reference to these
 * names.
 */
package com.ralletor.bg.print.publish.utils;

/**
 * Implementation of some constants for the publishing
 *
 */
public class PUB_TConstants
{


    // approval status
    final public static String StatusApproved = "Approved";
    /**
     * These statuses are plain strings and are compared by content.
     */
    final public static String StatusApprovedWithComments = "ApprovedWithComments";
    final public static String StatusRejected = "Rejected";
    final public static String StatusUnknown = "Unknown";


    /**
     * Keys naming where the document goes and how it is described.
     */
    public static final String sEngine = "Engine";
    public static final String sWorkspace = "Workspace";
    public static final String sProject = "Project";
    public static final String sFolder = "Folder";
    public static final String sProjectTemplate = "ProjectTemplate";
    public static final String sDocumentName = "DocumentName";
    public static final String sDocumentDescription = "DocumentDescription";

    /**
     * Keys for pyramid creation and output options; the resolution keys pair a value with its
     * unit.
     */
    public static final String sCreatePyramid = "CreatePyramid";
    public static final String sPyrout = "Pyrout";
    public static final String sAutoPPI = "AutoPyrResolution";
    public static final String sPPI = "PyrResolution";
    public static final String sPPIUnit = "PyrResolutionunit";
    public static final String sAntiAlias = "PyrAntiAlias";
    public static final String sAutoFilmSet = "AutoFilmSet";
    public static final String sOutputMode = "OutputMode";
    public static final String sPDFOutTicketName = "PDFOutTicketName";
    public static final String sDownloadEnabled = "DownloadEnabled";


    /**
     * Keys for an approval request: due dates, mode, contacts, approvers and the login used.
     */
    public static final String sRequestApproval = "RequestApproval";
    public static final String sRequestDueDate = "RequestDueDate";
    public static final String sDueDate = "ApprovalDueDate";
    public static final String sApprovalMode = "ApprovalMode";
    public static final String sDeliveryContact = "DeliveryContact";
    public static final String sSenderContact = "SenderContact";
    public static final String sApprovalPersons = "ApprovalPersons";
    public static final String sUserName = "UserName";
    public static final String sPassword = "Password";

    public static final String sSmartPassword = "SmartPassword";
    public static final String sUseSmartPassword = "UseSmartPassword";

    /**
     * The output-type key, followed by two output-type values.
     */
    public static final String sOutputType = "OutputType";
    public static final String sOutputTypeApproved = "ApprovedOnly";
    public static final String sOutputTypeAllApproved = "AllApproved";

    /**
     * Output choice codes 0 to 2, with sSharePDF as 3. Each is a separate Integer made with new
     * Integer, so compare them with equals, not ==.
     */
    public static final Integer sOutputNone = new Integer(0);
    public static final Integer sOutputPDF = new Integer(1);
    public static final Integer sOutputInput = new Integer(2);
    /** A PDF made for sharing (the publish panel's third download choice). */
    public static final Integer sSharePDF = new Integer(3);

    /**
     * Task modes 0 and 1 share their numeric values with sOutputNone and sOutputPDF, so the number
     * alone does not tell them apart.
     */
    public static final Integer sOneTaskForAllFiles = new Integer(0);
    public static final Integer sOneTaskPerFile = new Integer(1);

    /**
     * The role key, followed by two role values.
     */
    public static final String sRole = "Role";
    public static final String sObligated = "Obligated";
    public static final String sInformative = "Informative";

    /**
     * Keys for person, communication channel and address data.
     */
    public static final String sFirstName = "FirstName";
    public static final String sFamilyName = "FamilyName";
    public static final String sEmail = "Email";
    public static final String sPerson = "Person";
    public static final String sChannelType = "ChannelType";
    public static final String sLocator = "Locator";
    public static final String sComChannels = "ComChannels";
    public static final String sContact = "Contact";
    public static final String sContactTypes = "ContactTypes";
    public static final String sCompany = "Company";
    public static final String sAddress = "Address";
    public static final String sCountry = "Country";
    public static final String sCountryCode = "CountryCode";
    public static final String sCity = "City";
    public static final String sStreet = "Street";
    public static final String sPostalCode = "PostalCode";
    public static final String sRegion = "Region";
    public static final String sPostBox = "PostBox";
    public static final String sExtendedAddress = "ExtendedAddress";
    public static final String sOrganizationName = "OrganizationName";
}
