/*
 * Holds the fixed key strings and codes used by the notify server code in this package. This
 * covers a server name, a method key and five numbered parameter keys, command names, upload and
 * download request keys, template-list action codes and Velocity settings keys. The interface is
 * package-private, so only code in this package can refer to it by name.
 */
package com.ralletor.bg.core.server.notify.server;

interface NTF_IIF
{

  static final String sServerName = "JNotify";
  static final String sMeth = "M";
  static final String sP1 = "P1";
  static final String sP2 = "P2";
  static final String sP3 = "P3";
  static final String sP4 = "P4";
  static final String sP5 = "P5";
  static final String sTestEMail = "TestEMail";
  static final String sSendEMail = "SendEMail";
  static final String sReconfigure = "Reconfigure";
  static final String sReconfigAH = "ReconfigAH";
  static final String sXMPXPath = "XMPXPath";
  static final String sXMPFetch = "XMPFetch";
  static final String sXPath = "XPath";
  static final String sStopIt = "stopit";
  static final String sHelp = "Help";
  static final String sMakeConnection = "MakeConnectionWith";
  static final String sFetchTemplate = "FetchTempl";
  static final String sAddTemplate = "AddTempl";
  static final String sMdfTemplate = "MdfTempl";
  static final String sDelTemplate = "DelTempl";
  static final String sListTemplates = "ListTemplates";
  static final String sProduceXML = "PrXML";
  static final String sVfyUploadOverWrite = "VUOW";
  static final String sZipTickets = "ZipT";
  static final String sImportUploadFolder = "IUF";
  static final String sDeleteFile = "DF";
  /**
   * These five carry an explicit public modifier, but every interface field is public, static and
   * final anyway. The package-private interface still limits who can reach them.
   */
  public static final String sRscList = "RSCList";
  public static final String sRscSave = "RSCSave";
  public static final String sRscLoad = "RSCLoad";
  public static final String sRscDel = "RSCDel";
  public static final String sRscExists = "RSCExists";
  
  /**
   * These codes are separate Integer objects made with new Integer, so == against another Integer
   * compares identity rather than value; compare them with equals.
   */
  static final Integer sUploadFiles = new Integer(5);
  static final Integer sDownloadFiles = new Integer(6);   
  static final Integer sUploadFtpFiles = new Integer(35);   
  static final String sEvFileUpl = "FileUploaded";
  static final String sDestination = "dest";
  static final String sSource = "src";
  static final String sFileName = "file";
  static final String sFileLength = "len";
  static final String sDelFile = "delfil";
  static final String sFtpBackup = "bu";
  static final String sUserId = "uid";
  static final String sCommand = "cmd";
  static final String sCmdUpload = "upl";
  static final String sCmdDownload = "downl";
  static final String sCmdStop = "stp";
  static final String sCmdMkdir = "md";
  static final String sCmdFtpConnect = "ftpcon";
  static final String sCmdFtpGet = "ftpget";
  static final String sCmdFtpDir = "ftpdir";
  static final String sInclFiles = "inclf";
  
  static final String sDownLoadDone = "DOWNLOAD_DONE";
  /*
   * Default file extension for templates and texts.
   */
  static final String  sDefTemplateExt =".tmpl";
  
  // BGF debug properties.
  static final String sPropJMFListeners			= "jmflisteners";
  static final String sPropVelocity					= "veloprops";


  // Template list handler actions
  static final String sTHTemplAdded			= "ta";
  static final String sTHTemplDeleted			= "td";
  static final String sTHTemplModified			= "tm";

  // Velocity
  static final String sVelLoadPath = "file.resource.loader.path";
  static final String sVelEncoding = "input.encoding";
  
}
