/*
 * Gathers the string keys, tag values, event names, command codes, query templates and column
 * layout used across the cloud mapper as compile-time constants, grouped under banner comments by
 * purpose. It declares no methods, so a class that implements it sees every name unqualified. Two
 * ints cap the job order id and job name lengths, the second defined as the first. The column
 * array and index shorts at the end fix the layout that CM_TApprovalEntry sizes its length limits
 * by.
 */
package com.dorviza.server.cloud.map.clt;

public interface CM_IIF 
{
    /////////////////////////////////////////////////////////////
    //
    //  The domain, server name  
    // 
    
    // Domain
    public static final String sEskoCloud   = "EskoCloud";
    /**
     * Holds the same text as sCMEventType further down; they are separate constants, so changing
     * one leaves the other as it is.
     */
    public static final String sServerName  = "CloudMapper";
   
    // Name of the equipment
    public static final String sEquipmAEE = "EquipmentForAEE";

    // All names regex
    public static final String sAllNames = "regex:.*";
   
    
    ///////////////////////////////////////////////////////////////
    //
    //  Tags
    // 
    
    //  Tags for upload source types.
    public static final String sSourceTypeUploadPoint  = "UploadPoint";
    public static final String sSourceTypeECTodo       = "ec.todo";
    public static final String sSourceTypeS2WF         = "s2.wf";
    
    //  Flag line for S2 equipment 
    public static final String sAE2S2ConnectTag = "AE2S2-CONNECT";
    
    // Meth, P1, P2, P3 tags
    public static final String sMeth = "M";
    public static final String sP1   = "P1";
    public static final String sP2   = "P2";
    public static final String sP3   = "P3";
    
    
    /**
     * Job type codes are the single distinct letters S, N and J; a new type needs a letter not yet
     * used, since the codes differ only by that one character.
     */
    public static final String sJobTypeSharing      = "S";
    public static final String sJobTypeNearlined    = "N";
    public static final String sJobTypeS2           = "J";
    
    //  Placeholder for an encoded comma
    public static final String sEncodedComma = "@comma@";

    /////////////////////////////////////////////////////////////////
    //
    //  Local AE variables
    //
    public static final String sDomain                      = "Domain";
    /**
     * Begins with the full text of sOrganization, so a startsWith test on sOrganization also
     * matches this key; compare whole strings to tell the two apart.
     */
    public static final String sOrganizationReadableName    = "Organization.readableName";
    public static final String sOrganization                = "Organization";
    public static final String sRepoId = "repoId";
    public static final String sLocation                    = "Location";
    public static final String sDefaultSASite = "DefaultSASite";
    
    // Nearline settings
    public static final String sNearlineEnabled = "nearline.enabled";
    /**
     * The nearline and product storage keys follow a dotted form with an .enabled key and a .site
     * key; cloud centric has only the .enabled key.
     */
    public static final String sNearlineSite    = "nearline.site";
    
    // Product Storage settings
    public static final String sProductStorageEnabled   = "product.storage.enabled";
    public static final String sProductStorageSite      = "product.storage.site";
    
    // Cloud Centric settings
    public static final String sCloudCentricEnabled     = "cloud.centric.enabled";
    /**
     * Not in the dotted form above: a single capitalised word with no .enabled or .site part.
     */
    public static final String sCloudCentric            = "CloudCentric";
    
    // the connection status of this server to the cloud
    public static final String sConnected   = "connected";
    public static final String sConnectFailure   = "connectfailure";
    public static final String sConfigured  = "configured";
     
    // are we secure ?
    public static final String sSecure = "secure";

    public static final String sSecurityStrict = "SecurityStrict";
    
    //////////////////////////////////////////////////////////////////
    //
    //  Equipm variables
    //
    public static final String sCertificate = "Certificate";
    public static final String sOperator = "Operator";
    public static final String sInvited = "Invited";
    public static final String sFileType = "FileType";
    
    //////////////////////////////////////////////////////////////////
    //
    //  Variable tab states in equipments
    //
    public static final String sTabBSProduct           = "BSProduct-";
    /**
     * Each tab prefix ends in a hyphen, which keeps one from being a prefix of another: BSProduct-
     * does not begin BSProductPart-, whereas BSProduct without the hyphen would.
     */
    public static final String sTabBSProductPart       = "BSProductPart-";
    public static final String sTabBSPart              = "BSPart-";
    public static final String sTabAEProd              = "AEProd-";
    public static final String sTabAEJob               = "AEJob-";
    public static final String sTabAETicket            = "AETicket-";
    public static final String sTabAESN                = "AESN-";
    /**
     * No trailing hyphen, unlike the tab prefixes above.
     */
    public static final String sParts                  = "Parts";
    
    
    //////////////////////////////////////////////////////////////////
    //
    //  External cloud dataset manipulations
    //
    public static final String sECString   = "ec_s";
    /**
     * The query templates below name fields such as ec_s@type and ec_s@equipmentType, that is the
     * sECString text, an @ and an attribute name.
     */
    public static final String sECText     = "ec_t";
    public static final String sECInteger  = "ec_i";
    
    public static final String sImpTicPreflight = "PF";
    public static final String sImpTicImport    = "IMP";
    public static final String sImpTicClean     = "CL";

    
    public static final String sReport              = "REPORT";
    public static final String sS2User              = "s2usr";
    /**
     * These two tags are all lower-case, while the later download tags capitalise their last word,
     * as in downlCompleted; compare with matching case.
     */
    public static final String sDownloadStarted     = "downlstarted";
    public static final String sDownloadSkipped     = "downlskipped";
    
    public static final String sDownloadCompleted           = "downlCompleted";
    public static final String sDownloadDeletedAfterSuccess = "downlDeleted";
    public static final String sDownloadFailed              = "downlFailed";
    public static final String sDownloadNodeMap             = "downlNodeMap";   
    public static final String sDownloadPartMap             = "downlPartMap";  
    
    /**
     * Same casing mix as the download tags: uplstarted and the redirect and progress tags are
     * lower-case, while uplCompleted has a capital C.
     */
    public static final String sUploadStarted               = "uplstarted";
    public static final String sUploadSkipped               = "uplskipped";
    public static final String sUploadRedirected            = "uplredirected";
    public static final String sUploadRedirectionDone       = "uplredirectiondone";
    public static final String sUploadProgress              = "uplprogress";
    public static final String sUploadCompleted             = "uplCompleted";
    /**
     * chown-failed begins with chown, so a startsWith test on sOwnerChanged matches both tags.
     */
    public static final String sOwnerChanged                = "chown";
    public static final String sOwnerChangeFailed           = "chown-failed";

    /**
     * Two folder tags begin with uplFolder, but this one begins with uplCreate, so a prefix test
     * on uplFolder misses the create step.
     */
    public static final String sUploadCreateFolder          = "uplCreateFolder";
    public static final String sUploadFolderCreated         = "uplFolderCreated";
    public static final String sUploadFolderFailed          = "uplFolderFailed";
    public static final String sUploadFailed                = "uplFailed";
    
    /**
     * The parentheses in this text would be read as a group if it were used unescaped in a regular
     * expression.
     */
    public static final String sUploadContentS3Started      = "uplContent(S3)Started";
    public static final String sUploadContentFailed         = "uplContentFailed";
    public static final String sUploadContentSucceeded      = "uplContentSucceeded";
    
    /**
     * Begins with the text of sUploadCompleted, so a startsWith test on uplCompleted also matches
     * part completions.
     */
    public static final String sPartUploadCompleted         = "uplCompleted-Part";
    
    /**
     * Each of the five error tags ends in -notfound or -failure, so a suffix test on those two
     * endings picks out all of them.
     */
    public static final String sErrLocalFolderNF            = "localFolder-notfound";
    public static final String sErrLocalFileNF              = "localFile-notfound";
    public static final String sErrSetLocalModDate          = "set-localmodification-failure";
    public static final String sErrWebSocketConnectFailure  = "websocket-connection-failure";
    public static final String sErrS3Upload                 = "S3-upload-failure";
    
    public static final String sNodeCreation        = "nodecreation";
    
    /**
     * sErrPreviewCreation is sPreviewCreation plus -failure, so a prefix test on the first also
     * catches the second.
     */
    public static final String sPreviewCreation     = "preview-creation";
    public static final String sErrPreviewCreation  = "preview-creation-failure";
    
    public static final String sCustomerMapping = "customer-mapping";
   
    /**
     * Both tags end in -localdatabase and differ only in imported versus updated.
     */
    public static final String sProductImported         = "product-imported-localdatabase";
    public static final String sProductUpdated          = "product-updated-localdatabase";
 
    /**
     * The three download tags share the product-download stem and end in started, Completed or
     * Failed, with that mixed casing.
     */
    public static final String sProductDownloadStarted  = "product-downloadstarted";
    public static final String sProductDownloadCompleted= "product-downloadCompleted";
    public static final String sProductDownloadFailed   = "product-downloadFailed";
    
    /**
     * Hyphenated between every word, while the next constant has no hyphen at all.
     */
    public static final String sProductDataZoneDownloadStarted = "product-datazone-download-started";
    public static final String sProductPartFilesMove = "productparturlsmove";
    public static final String sProductUploadStarted    = "product-uploadstarted";
    public static final String sProductUploadCompleted  = "product-downloadCompleted";
    public static final String sProductUploadFailed     = "product-downloadFailed";
    public static final String sProductPartOutsideDatazone = "productpart-outside-datazone";
    
    /**
     * Camel-case words with no hyphen, unlike most tags above.
     */
    public static final String sTicketUploadStarted         = "TicketUploadStarted";
    public static final String sTicketUploadCompleted       = "TicketUploadCompleted";
    
    // the approval mode, either by email or by folder
    public static final String sApprovalModeEMail   = "email";
    public static final String sApprovalModeFolder  = "folder";
    
    public static final String sListUploadedFiles = "ListUploadedFiles";
    
    // workflow instance
    public static final String sS2WFInstance = "S2WFInst";

    //
    // cloud event message property
    // 
    public static final String sCMEventType = "CloudMapper";
    public static final String sOpKey       = "Operation";
    
    // operation for cloud to server
    public static final String sLocalJobMoved2EC    = "LJobMoved2EC";
    public static final String sLocalJobMoving2EC   = "LJobMoving2EC";
    public static final String sLocalJobMove2ECFailure = "LJobMove2ECF";
    /**
     * These codes differ in case as well as letters: NLSCh has a capital C where PSSch and CSSch
     * have a lower-case c, so comparisons must respect case.
     */
    public static final String sNLSettingsChanged   = "NLSCh";
    public static final String sProductStorageSettingsChanged   = "PSSch";
    public static final String sCloudCentricSettingsChanged     = "CSSch";
    
    //   
    // server to cloud event operation
    //
    public static final String sAEHeartBeat         = "AE-HeartBeat";
    public static final String sS2WFFinished        = "WorkflowFinished";
    
    //////////////////////////////////////////////////////////////
    //
    //  Extra cloud event messages
    //
    public static final String sCloudEvent      = "CloudEvent";
    public static final String sPayloadType     = "payloadType";
    public static final String sPath            = "path";
    /**
     * Holds domain while sDomain holds Domain; the values differ only in the case of the first
     * letter, and the trailing underscore keeps the Java names apart.
     */
    public static final String sDomain_         = "domain";
    
    //
    //  EventHandlerProxy events
    //
    public static final String sWhengetCurrentUserInfoInitialized    = "WhengetCurrentUserInfoInitialized";
    /**
     * Each event name from here to sWhenSignedOut equals its constant name without the leading s,
     * for example sSystemStartup holds SystemStartup.
     */
    public static final String sWhengetCurrentUserInfoFailed         = "WhengetCurrentUserInfoFailed";
    public static final String sSystemStartup                        = "SystemStartup";
    
    // AccessibleRepositoryDescriptors failure
    public static final String sWhenFetchingAccessibleSitesFailed    = "WhenFetchingAccessibleSitesFailed";
    public static final String sWhenRestartSuggested                 = "WhenRestartSuggested";
    
    // end of scan path task
    public static final String sScanPathOnTaskFinished               = "ScanPathOnTaskFinished";
    
    // local repos and site changed
    public static final String sReconsiderSites                      = "ReconsiderSites";
    public static final String sWhenSignedOut                        = "WhenSignedOut";
    
    
    ///////////////////////////////////////////////////////////////
    //
    //  Max lengths of the cloud JobOrderId and JobName
    //
    public static final int sMxLenJobOrderId = 138; 
    
    // Same as jobOrderId
    public static final int sMxLenJobName = sMxLenJobOrderId; 
    //
    ///////////////////////////////////////////////
    //
    //  Command names
    //
    
    public static final String sSetSettings                 = "setsettings";
    /**
     * Every command code from here to sGetS2Product is distinct, yet several are prefixes of
     * others, so codes must be compared whole, never with startsWith.
     */
    public static final String sFetchSAUris                 = "fsauris";
    
    public static final String sLink2Equipment              = "lnkequipm";
    public static final String sResetEquipment              = "resetequipm";
    
    /**
     * fi is also the first two letters of finfo, the sFetchNodeFullInfo code, so only an exact
     * comparison tells them apart.
     */
    public static final String sFetchInfo                   = "fi";
    public static final String sFetchLocations              = "fls";
    public static final String sFetchRemoteHeartBeats       = "frhbs";
    
    /**
     * qslc2cc and qscc2lc hold the same two parts with the halves around the 2 swapped.
     */
    public static final String sQSLocal2CloudCustomers      = "qslc2cc";
    
    public static final String sQSCloud2LocalCustomers      = "qscc2lc";
    
    public static final String sReprefixNearlinedJobs       = "rpnljs";
    /**
     * sc is also the start of scanecap, the sScanECPoint code.
     */
    public static final String sSyncCustomers1              = "sc";

    public static final String sQSLocal2CloudProducts       = "qslp2cp";
    
    public static final String sSearch                      = "search";
    
    public static final String sFetchPreviewForParts        = "fpfps";
    public static final String sFetchJobIcon                = "fjicon";
    
    
    
    public static final String sDownloadProdFromCloud   = "dp2ae";
    
    public static final String sRemoveProductFromCloud   = "recprod";
    
    public static final String sCopyJobFromCloud        = "cj2ae";
    
    public static final String sUnnearlineJobFromCloud  = "unnlj2ae";
    
    public static final String sNearlineJobToCloud      = "nlj2c";
    
    public static final String sRemoveJobFromCloud      = "recj";
    public static final String sUploadCust2Cloud        = "uc2c";
    
    public static final String sImportCustomerFromCloud = "impc2ae";
    
    /**
     * uc2c, uj2c, ut2c, nlj2c and sn2c end in 2c, while dp2ae, cj2ae, df2ae and the imp codes end
     * in 2ae.
     */
    public static final String sUploadJob2Cloud         = "uj2c";
    
    public static final String sUnshareJobs             = "unsharejobs";
    public static final String sDownloadFilesFromCloud      = "df2ae";
    /**
     * df2aelwf begins with the whole df2ae code, so the two need an exact match.
     */
    public static final String sDownloadLaunchWF            = "df2aelwf";
    
    // scan ECPoints
    public static final String sScanECPoint                 = "scanecap";
    
    public static final String sSyncJobs                = "syncjobs";

    public static final String sRemoveRepoNodeViaNodeId = "rrnvid";
    
    public static final String sRemoveRepoNodeViaPath = "rrnvpath";
    /**
     * rrnvpath plus a trailing capital L; only an exact, case-sensitive comparison separates the
     * two.
     */
    public static final String sRemoveRepoNodeViaPathL = "rrnvpathL";
    
    /**
     * The only command code that contains a hyphen.
     */
    public static final String sTSRemoveCustomer           = "ts-removecustomer";
    
    // upload ticket 2 the cloud
    public static final String sUploadTicket2Cloud  = "ut2c";
    
    /**
     * impc2ae, impt2ae and impsn2ae share the imp...2ae pattern and differ only in their middle
     * letters.
     */
    public static final String sImportTicketFromCloud  = "impt2ae";
    
    // remove a ticket from the cloud
    public static final String sRemoveTicketFromCloud  = "remcltic";
    
    public static final String sPushTicket = "pushtic";
    
    public static final String sEncryptionRoundTrip = "encryptionRoundTrip";
    
    public static final String sListUsers = "listUsers";
    
    
    //
    //  List all cloud sites or local repos (not shuttle) or shuttle sites
    //
    public static final String sListAllSites            = "listAllSites";
    /**
     * Both shuttle variants begin with the listAllSites code, so a prefix test on it would match
     * all three.
     */
    public static final String sListAllSitesNS          = "listAllSitesNotShuttle";
    public static final String sListAllSitesShuttle     = "listAllSitesShuttle";
    
    // 
    //  Start the approval cycle 
    //
    public static final String sStartApprovalCycle = "sac";
    
    //
    //  Local list jobs start, stop and get
    //
    public static final String sListJobsStart  = "ljstart";
    /**
     * The three list-jobs codes share the lj stem and differ only after it.
     */
    public static final String sListJobsStop   = "ljstop";
    public static final String sListJobsGet    = "ljget";
    public static final String sFetchNodeFullInfo  = "finfo";
    public static final String sFetchNodeAnnotations  = "fannot";
    
    public static final String sCountMatchingEntries  = "cme";
    
    //
    //  Upload serial numbers to cloud
    //
    public static final String sUploadSN2Cloud = "sn2c";
    
    //
    //  Imports remoteSN 2 local AESNs
    //
    public static final String sImportSNFromCloud = "impsn2ae";
    
    //
    //  Remove All Local AESNs from the cloud
    //
    public static final String sCleanSNCloud = "clnsn";
    
    //
    //  Remove All Local AETickets from the cloud
    //
    public static final String sCleanTicCloud = "clntic";
    
	//
	// Re-attempt to upload a previous unsuccessful ticket upload
	//
	public static final String sForceTicketUpload = "forceTicketUpload";
	
	//
    //  Re-attempt to download a previous unsuccessful ticket download
    //
    public static final String sForceTicketDownload = "forceTicketDownload";
    
    //
    //  Get S2 product
    //
    public static final String sGetS2Product  = "getS2Prod";
    
    ///////////////////////////////////////////////////////////////
    //
    //  Outer results / inner parameters
    //
    public static final String sProducts = "products";
    public static final String sJobs = "jobs";
    public static final String sCustomers = "customers";
    public static final String sTickets = "tickets";
    
    public static final String sURI = "uri";            // the node uri
    
    public static final String sESQ = "esq";
    
    public static final String sID = "id";
    
    //////////////////////////////////////////////////////////////
    //
    // ElasticSearchQueries
    //
    public static final String sSizeAll = "\"ALL\"";
    
    public static final String sESQOnNodeId = "{ \"query\" : { \"bool\": { \"filter\": [ { \"term\" : {\"nodeId\" : {\"value\" : \"@value@\"}}}]}}}";
    public static final String sESQOnParentNodeId = "{ \"from\" : @from@, \"size\" : @size@, \"query\" : { \"bool\": { \"filter\": [ { \"term\" : {\"parentNodeId\" : {\"value\" : \"@value@\"}}}]}}}";
    
    //
    //  Folders whose path starts with the given value, sorted by path
    //
    public static final String sESQPathDescendantsOfTypeFolder = 
        "{ \"from\" : @from@, \"size\" : @size@, \"query\" : " + 
        "{ " +
        " \"bool\": { \"must\": [ " +
        "{ \"prefix\": { \"path\": { \"value\": \"@value@\" } } }, " +
        "{ \"match\": { \"ec_s@type\": \"FOLDER\" } }" + 
        " ] }" +
        "}" + 
        " , \"sort\" : { \"path\" : { \"order\" : \"asc\" }}" +
        "}";
    
    public static final String sESQAllAutomationEngines = 
        "{ \"from\": @from@, \"size\" : @size@, " + 
         "\"query\" : { " + 
         "\"bool\": { " + 
         "\"filter\": [ " + 
         "{ \"term\" : {\"ec_s@equipmentType\" : {\"value\" : \"Automation Engine\"}}} " +   
         "]  " + 
         "} " + 
         "} " + 
         "}";
    
    //////////////////////////////////////////////////////////////
    //
    //  Approval entry table cols
    //
    public static final String[] sApprovalEntryCols           = 
    {
        "Id",
        "Created",
        "Domain",
        "Path",
        "LocalUrl",
        "TaskId" // 6
    };
    
    // approval entry column indexes

    public static final short sApprovalEntryColId            = 0;
    /**
     * Each index is the position of that name in sApprovalEntryCols, Id at 0 through TaskId at 5;
     * CM_TApprovalEntry reads its length limits at 2, 3 and 5 for Domain, Path and TaskId, so
     * reordering the array means renumbering here too.
     */
    public static final short sApprovalEntryColCreated       = 1;
    public static final short sApprovalEntryColDomain        = 2;
    public static final short sApprovalEntryColPath          = 3;
    public static final short sApprovalEntryColLocalUrl      = 4;
    public static final short sApprovalEntryColTaskId        = 5;
    
}
