/*
 * Holds the key names, status strings and output codes for the publish code as static final
 * fields. It has no methods, so the class serves only as a shared place for these values.
 */
package com.ralletor.bg.print.publish.utils;

public class PUB_TConstants
{
  // Statut Rejeté/Approuvé
  public static final String StatusApproved = "Approved";
  public static final String StatusApprovedWithComments =
      "ApprovedWithComments";
  public static final String StatusRejected = "Rejected";
  public static final String StatusUnknown = "Unknown";
  public static final String sEngine = "Engine";
  /**
   * Note the case: this value is Workspace, while ConfigClass uses WorkSpace for its own flag key.
   */
  public static final String sWorkspace = "Workspace";
  public static final String sProject = "Project";
  public static final String sFolder = "Folder";
  public static final String sProjectTemplate = "ProjectTemplate";
  public static final String sDocumentName = "DocumentName";
  public static final String sDocumentDescription = "DocumentDescription";
  public static final String sUploadDocumentAnnotations =
      "UploadDocumentAnnotations";
  public static final String sCreatePyramid = "CreatePyramid";
  public static final String sPyrout = "Pyrout";
  public static final String sAutoPPI = "AutoPyrResolution";
  /**
   * The constant names say PPI, but the stored key text is AutoPyrResolution and PyrResolution.
   */
  public static final String sPPI = "PyrResolution";
  /**
   * The value ends in a lowercase unit, unlike the camel case of the constant name.
   */
  public static final String sPPIUnit = "PyrResolutionunit";
  public static final String sAntiAlias = "PyrAntiAlias";
  public static final String sAutoFilmSet = "AutoFilmSet";
  public static final String sOutputMode = "OutputMode";
  public static final String sPDFOutTicketName = "PDFOutTicketName";
  public static final String sDownloadEnabled = "DownloadEnabled";
  public static final String sRequestApproval = "RequestApproval";
  public static final String sRequestDueDate = "RequestDueDate";
  /**
   * The value ApprovalDueDate is the same text that ConfigClass uses as its due-date flag key.
   */
  public static final String sDueDate = "ApprovalDueDate";
  public static final String sApprovalMode = "ApprovalMode";
  public static final String sDeliveryContact = "DeliveryContact";
  public static final String sSenderContact = "SenderContact";
  public static final String sApprovalPersons = "ApprovalPersons";
  public static final String sUserName = "UserName";
  public static final String sPassword = "Password";
  public static final String sSmartPassword = "SmartPassword";
  public static final String sUseSmartPassword = "UseSmartPassword";
  public static final String sOutputType = "OutputType";
  /**
   * The two values below are ApprovedOnly and AllApproved, both text values that go with the
   * OutputType key.
   */
  public static final String sOutputTypeApproved = "ApprovedOnly";
  public static final String sOutputTypeAllApproved = "AllApproved";
  /**
   * These three are boxed Integer codes 0, 1 and 2, not string keys, so compare them with equals
   * or unbox them rather than relying on == between Integer objects.
   */
  public static final Integer sOutputNone = 0;
  public static final Integer sOutputPDF = 1;
  public static final Integer sOutputInput = 2;
  public static final String sDocumentVersionID = "DocumentVersionID";
  public static final String sAnnotationsReportSpec = "AnnotationsReportSpec";
  /**
   * This is a default value for the AnnotationsReportSpec key, not a key name; keep its
   * angle-bracket text exactly as written.
   */
  public static final String sDefaultAnnotationsReportSpec =
      "<fileurl/>/< file/>.html";
  public static final String sDocumentAttributes = "DocumentAttributes";
  public static final String sDocumentAttributeName = "DocumentAttributeName";
  public static final String sDocumentAttributeValue = "DocumentAttributeValue";

}
