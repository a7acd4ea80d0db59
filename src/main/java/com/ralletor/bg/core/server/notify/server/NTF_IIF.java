package com.ralletor.bg.core.server.notify.server;

interface NTF_IIF
{

   // Methods & Properties names

   static final String sServerName = "JNotify";
   /**
    * The values here are the literal strings and ids exchanged with callers, so changing a value
    * breaks callers still sending the old one.
    */
   static final String sMeth="M";
   static final String sP1="P1";
   static final String sP2="P2";
   static final String sP3="P3";
   static final String sP4="P4";
   static final String sP5="P5";
   // Methods names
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
   static final String sFetchTemplate = "FetchTempl" ;
   static final String sAddTemplate = "AddTempl" ; 
   static final String sMdfTemplate = "MdfTempl" ; 
   static final String sDelTemplate = "DelTempl" ; 
   static final String sListTemplates = "ListTemplates" ; 
   
   static final String sProduceXML="PrXML";
   static final String sVfyUploadOverWrite="VUOW";
   static final String sZipTickets="ZipT";
   
   static final String sImportUploadFolder="IUF";
   static final String sDeleteFile="DF";
   
   // ----------------------------------------------------------------------------
   //                      Resource handling
   // ----------------------------------------------------------------------------
   static final String sRscList="RSCList";
   static final String sRscSave="RSCSave";
   static final String sRscLoad="RSCLoad";
   static final String sRscDel="RSCDel";
   static final String sRscExists="RSCExists";
   
   // Property names
   
   static final Integer sUploadFiles=5 ; // list of files to be uploaded
   static final Integer sDownloadFiles=6 ; 
   static final Integer sUploadFtpFiles=35 ; // list of files to be uploaded via ftp
   
   
   
   // Event notification constants
   static final String sEvFileUpl = "FileUploaded";

   // for upload & download & removal

   static final String sDestination= "dest";
   static final String sSource= "src";
   static final String sFileName = "file";
   static final String sFileLength = "len";
   static final String sDelFile = "delfil"; // delete source file after download/upload

   // only for ftp upload & download & removal
   static final String sFtpBackup = "bu";  // Backup if any of the files being uploaded is already present in the destination
   
   // user and access constants
   static final String sUserId = "uid";
   static final String sCommand = "cmd";

   // ptomp stuff
   static final String sCmdUpload="upl"; // upload
   static final String sCmdDownload="downl"; // download
   static final String sCmdStop="stp";

   // ftp stuff
   static final String sCmdMkdir="md"; // make dir
   static final String sCmdFtpConnect="ftpcon";
   static final String sCmdFtpGet="ftpget";
   static final String sCmdFtpDir="ftpdir";

   // dir listing stuff
   static final String sInclFiles="inclf"; // include files in selection

   /**
    * Fields of an interface are implicitly public static final, but this interface is
    * package-private, so only this package can use them.
    */
   static final String sDownLoadDone = "DOWNLOAD_DONE";
   
   /**
    * The leading dot is included, so the extension is appended directly to a base name.
    */
   static final String sDefTemplateExt = ".tmpl";

   // Params stored in 'S' (Server) Configuration Service
   
   static final String sPropJMFListeners="jmflisteners" ;
   static final String sPropVelocity="veloprops" ;
   
   
   // EMail templates handling
   static final String sTHTemplAdded = "ta";
   static final String sTHTemplDeleted= "td";
   static final String sTHTemplModified="tm" ;
   
   
   /**
    * These are Velocity engine property keys, so their text must match Velocity's own names rather
    * than local naming.
    */
   static final String sVelLoadPath = "file.resource.loader.path";
   static final String sVelEncoding = "input.encoding";
}
