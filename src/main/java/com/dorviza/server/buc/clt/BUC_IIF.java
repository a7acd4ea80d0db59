/*
 * Shared constants for the upload connector: protocol codes, method and event names, option
 * values, and the table and column names of the points, authorization, site and application
 * authorization tables. Interface fields are implicitly public, static and final, so classes can
 * use them without an instance. Each column-name array is paired with short constants that give
 * each column's position in that array, and code that handles a row indexes the array with them.
 * BUC_TAppAuth sizes its field-length table from sAppAuthsCols and reads it with the sAppAuthsCol
 * constants.
 */
package com.dorviza.server.buc.clt;

/**
 ** Constant interface used by the upload connector.
 */

public interface BUC_IIF
{
    //
    // Protocol
    //

    //
    // Method
    static final String
    sMeth       = "M";
    /**
     * These parameter keys share a short naming pattern with sMeth above; only their string values
     * are given here.
     */
    static final String
    sP1         = "P1";
    static final String
    sP2         = "P2";
    static final String
    sP3         = "P3";
    static final String
    sP4         = "P4";

    /**
     * BUC_TAppAuth.getAuthorizationUrl builds a URL only for M365, O4B, GMAIL and GDv3; any other
     * protocol string, including null, ends in UnsupportedOperationException.
     */
    static final String
    sProtMail       = "MAIL";
    static final String
    sProtGMail      = "GMAIL";
    /**
     * For M365 and O4B, getAuthorizationUrl needs a non-null tenant, which it puts into the tenant
     * placeholder of the sign-in endpoint. It also adds response_mode=query and
     * prompt=select_account to the URL.
     */
    static final String
    sProtMail365    = "M365";
    static final String
    sProtFtp        = "FTP";
    static final String
    sProtSFtp       = "SFTP";
    static final String
    sProtPollDB     = "POLLDB";
    static final String
    sProtHotFolder  = "FOLDER";
    static final String
    sProtHTTPPost   = "H_POST";
    static final String
    sProtGoogleDrive= "GDRIVE";
    /**
     * For GMAIL and GDv3, getAuthorizationUrl uses the Google endpoint, adds access_type=offline
     * and prompt=consent, and falls back to the default redirect URI when none is given.
     */
    static final String
    sProtGDrivev3   = "GDv3";
    static final String
    sProtOneDrive   = "ODRIVE";
    static final String
    sProtOneDrive4B = "O4B";
    static final String
    sProtBox        = "BOX";
    static final String
    sProtS3         = "S3";
    static final String
    sProtDropBox    = "DRPBOX";
    static final String
    sProtSAP        = "SAP";
    static final String
    sProtEskoCloud  = "ECLOUD";
    static final String
    sProtAgentFolder= "AGTFOL";
    static final String
    sProtScheduled  = "SCHED";


    /**
     * These mail protocol names are lower case, unlike the upper-case protocol codes above.
     */
    static final String
    sPop3   = "pop3";
    static final String
    sImap   = "imap";

    /**
     * The authentication method is a char, not a String. Appending it to "Mp0" still gives a
     * compile-time constant, so sOpt1MailDefault is "Mp0b" when basic authentication is the
     * default.
     */
    static final char
    sAuthenticationBasic    = 'b';
    static final char
    sAuthenticationOAuth    = 'o';
    //
    // AcType
    static final String
    sAcJob  = "J";
    /**
     * Action type codes have different lengths: one letter for job and folder, two letters for HF.
     */
    static final String
    sAcFold = "F";
    static final String
    sAcHF   = "HF";
    //
    //  Extra Job action
    static final String
    sAc2None        = "Non";
    static final String
    sAc2JDF         = "JDF";
    static final String
    sAc2LaunchWF    = "LWF";
    /**
     * Priorities are kept as the strings "1" to "3", not as numbers.
     */
    static final String
    sAc2PrioLow     = "1";
    static final String
    sAc2PrioNorm    = "2";
    static final String
    sAc2PrioHigh    = "3";
    //
    //Technology
    static final String
    sRFC    = "rfc";
    static final String
    sIDoc   = "idoc";
    //
    //Operation
    static final String
    sSRFC   = "srfc";
    static final String
    sTRFC   = "trfc";
    //
    // Event names.
    static final String
    sBUCEventType       = "BUC";
    /**
     * Keys and operation names for BUC events. The Created/Deleted/Change style names are values
     * stored under sOpKey, and the id/inst keys identify the point, auth or site involved.
     */
    static final String
    sOpKey              = "Operation";
    static final String
    sPointId            = "pointid";
    static final String
    sPointInst          = "pointinst";
    static final String
    sPCreated           = "PCreated";
    static final String
    sPDeleted           = "PDeleted";
    static final String
    sPChange            = "PChange";
    static final String
    sPScanStarted       = "PScanStarted";
    static final String
    sPScanStopped       = "PScanStopped";
    static final String
    sAuthId             = "authid";
    static final String
    sAuthInst           = "authinst";
    static final String
    sACreated           = "ACreated";
    static final String
    sAUpdated           = "AUpdated";
    static final String
    sADeleted           = "ADeleted";
    static final String
    sAppAuthId          = "appauthid";
    static final String
    sAppAuthCreated     = "AppAuthCreated";
    static final String
    sAppAuthDeleted     = "AppAuthDeleted";
    static final String
    sAppAuthUpdated     = "AppAuthUpdated";
    static final String
    sSiteId             = "siteid";
    static final String
    sSiteInst           = "siteinst";
    static final String
    sSCreated           = "SCreated";
    static final String
    sSDeleted           = "SDeleted";
    static final String
    sDropTables         = "droptables";
    //
    // Methods.
    static final String
    sPointsColInfo      = "pcoli";
    /**
     * Query codes follow one pattern per entity: a letter for the entity (p, a, s), then q, then
     * o, c, g or a for start, close, get and all. For example, sSQueryGet is "sqg".
     */
    static final String
    sPQueryStart        = "pqo";
    static final String
    sPQueryClose        = "pqc";
    static final String
    sPQueryGet          = "pqg";
    static final String
    sPQueryAll          = "pqa";
    static final String
    sPointsInfo         = "pi";
    //
    static final String
    sPCreate            = "cp";
    /**
     * Create, update and delete codes put the operation letter first, so "cp", "up" and "dp" are
     * for points, and "ca", "ua" and "da" are for auths.
     */
    static final String
    sPUpdate            = "up";
    static final String
    sPDelete            = "dp";
    static final String
    sPActivate          = "ap";
    static final String
    sPPollNow           = "pollp";
    static final String
    sPListNames         = "plistn";
    static final String
    sListSubFoldPoints  = "lstsfpn";
    static final String
    sFetchWAPP          = "fwapp";
    //
    static final String
    sUplpAuthColInfo    = "acoli";
    static final String
    sACreate            = "ca";
    static final String
    sAUpdate            = "ua";
    static final String
    sADelete            = "da";
    static final String
    sAQueryStart        = "aqo";
    static final String
    sAQueryClose        = "aqc";
    static final String
    sAQueryGet          = "aqg";
    static final String
    sAQueryAll          = "aqa";
    static final String
    sGetAuthCtx         = "gac";
    static final String
    sFreeAuthCtx        = "fac";
    static final String
    sValidateAuthCode   = "vac";
    //
    static final String
    sAppAuthsColInfo     = "appacoli";
    static final String
    sAppAuthCreate       = "cappa";
    static final String
    sAppAuthUpdate       = "uappa";
    static final String
    sAppAuthDelete       = "dappa";
    static final String
    sAppAuthsList        = "lappa";
    static final String
    sValidateAppAuth     = "vappa";
    //
    static final String
    sUplSitesColInfo     = "scoli";
    static final String
    sSCreate             = "cs";
    static final String
    sSUpdate             = "us";
    static final String
    sSDelete             = "ds";
    static final String
    sSQueryStart         = "sqo";
    static final String
    sSQueryClose         = "sqc";
    static final String
    sSQueryGet           = "sqg";
    static final String
    sSQueryAll           = "sqa";
    static final String
    sValidateSite        = "vs";
    //
    static final String
    sListAWSRegions         = "lawsregions";
    static final String
    sListS3Buckets          = "ls3buckets";
    //
    // Options 1 field for FTP.
    static final int
    sOpt1FtpFileTrf     = 1;
    static final int
    sOpt1FtpPassive     = 2;
    static final int
    sOpt1FtpSecure      = 3;
    static final int
    sOpt1FtpUTF8        = 4;
    static final int
    sOpt1FtpStrictReplyParsing = 5;         // Force strict FTP reply parsing of FTP commands.
    //
    // Options 4 word Ftps.
    static final String
    sOpt4FtpsProtocol       = "protocol";
    static final String
    sOpt4FtpsImpliciet      = "impliciet";  // Implicit security.
    static final String
    sOpt4FtpsTrust          = "trust";
    static final String
    sOpt4FtpsReuseSession   = "reuseSession"; // Re-uses or not the SSL session.
    //
    // Default Opt1 for FTP.
    static final String
    sOpt1FtpDefault         = "FI0001";
    //
    // Options for IMAP/POP3
    static final int
    sOpt1MailInc        = 1;                // Include sub folder.
    static final int
    sOpt1MailSecure     = 2;
    static final int
    sOpt1MailAuthMeth   = 3;
    //
    // Default Opt1 for mail, basic authentication.
    static final String
    sOpt1MailDefault    = "Mp0" + sAuthenticationBasic;
    //
    // Options for PollDB
    static final int
    sOpt1PollDBUpdate       = 1;            // Ook de geuploade files opslaan?
    /**
     * The PollDB default Opt1 string is two characters long.
     */
    static final String
    sOpt1PollDBDefault      = "D0";
    //
    //
    static final String
    sAccessPointsTable  = "UploadPoints";

    /**
     * The 26 column names must stay in the order given by the sAccessPointsCol constants, from 0
     * (Id) to 25 (Synctimeout). Inserting a name anywhere but the end shifts every later index.
     */
    static final String[]
    sAccessPointsCols =
    {
        "Id",
        "Name",
        "Active",
        "CreationDate",
        "Protocol",
        "Host_",
        "User_",
        "Password_",
        "Opt1",
        "Opt2",
        "CustomerId",
        "AcType",
        "AcDest",
        "AcDest2",
        "Opt3",
        "Opt4",
        "Description",
        "Ac2Type",
        "Ac2Dest",
        "Ac2Prio",
        "Ac2User",
        "IdleTimes",
        "PollInterval",
        "KeepInput",
        "Sync",
        "Synctimeout"
    };

    static final short
    sAccessPointsColId                  = 0;
    static final short
    sAccessPointsColName                = 1;
    static final short
    sAccessPointsColActive              = 2;
    static final short
    sAccessPointsColCreationDate        = 3;
    /**
     * Index 4 is the "Protocol" column even though the constant calls it Type.
     */
    static final short
    sAccessPointsColType                = 4;
    /**
     * The column names Host_, User_ and Password_ end in an underscore, but their index constants
     * drop it.
     */
    static final short
    sAccessPointsColHost                = 5;
    static final short
    sAccessPointsColUser                = 6;
    static final short
    sAccessPointsColPassword            = 7;
    static final short
    sAccessPointsColOpt1                = 8;

    static final short
    sAccessPointsColOpt2                = 9;
    /**
     * Index 10 is the "CustomerId" column.
     */
    static final short
    sAccessPointsColCustomer            = 10;
    static final short
    sAccessPointsColAcType              = 11;
    static final short
    sAccessPointsColAcDest              = 12;

    static final short
    sAccessPointsColAcDest2             = 13;
    static final short
    sAccessPointsColOpt3                = 14;
    static final short
    sAccessPointsColOpt4                = 15;
    static final short
    sAccessPointsColDescription         = 16;
    static final short
    sAccessPointsColAc2Type             = 17;
    static final short
    sAccessPointsColAc2Dest             = 18;
    static final short
    sAccessPointsColAc2Prio             = 19;
    static final short
    sAccessPointsColAc2User             = 20;
    static final short
    sAccessPointsColIdleTimes           = 21;
    static final short
    sAccessPointsColPollInterval        = 22;
    static final short
    sAccessPointsColKeepInput           = 23;       // Input niet verwijderen.
    static final short
    sAccessPointsColSync                = 24;       // Handshake nodig?
    static final short
    sAccessPointsColSyncTimeout         = 25;       // Timeout for the handshake.

    //
    //
    static final String
    sUplpAuthTable  = "uplpauth";

    /**
     * Unlike the other tables, this array has no Id column. Name is at index 0, and there are 6
     * columns, indexed 0 to 5.
     */
    static final String[]
    sUplpAuthCols =
    {
        "Name",
        "Protocol",
        "Description",
        "User_",
        "CreationDate",
        "TokenData"
    };

    static final short
    sUplpAuthColName            = 0;
    static final short
    sUplpAuthColProtocol        = 1;
    static final short
    sUplpAuthColDescription     = 2;
    static final short
    sUplpAuthColUser            = 3;
    static final short
    sUplpAuthColCreationDate    = 4;
    /**
     * TokenData is the last column, at index 5.
     */
    static final short
    sUplpAuthColTokenData       = 5;
    //
    //
    static final String
    sUplSitesTable  = "uplsites";

    /**
     * Fifteen site columns, indexed 0 to 14 by the sUplSiteCol constants below.
     */
    static final String[]
    sUplSiteCols =
    {
        "Id",
        "Protocol",
        "Name",
        "Description",
        "CreationDate",
        "Host_",
        "User_",
        "Password_",
        "PrivKey",
        "PassPhrase",
        "PubKey",
        "KnownHosts",
        "KeyDesc",
        "PrivKeyCLOB",
        "PubKeyCLOB"
    };

    static final short
    sUplSiteColId               = 0;
    static final short
    sUplSiteColProtocol         = 1;
    static final short
    sUplSiteColName             = 2;
    static final short
    sUplSiteColDescription      = 3;
    static final short
    sUplSiteColCreationDate     = 4;
    static final short
    sUplSiteColHost             = 5;
    static final short
    sUplSiteColUser             = 6;
    static final short
    sUplSiteColPassword         = 7;
    static final short
    sUplSiteColPrivKey          = 8;
    static final short
    sUplSiteColPassPhrase       = 9;
    static final short
    sUplSiteColPubKey           = 10;
    static final short
    sUplSiteColKnownHosts       = 11;
    static final short
    sUplSiteColKeyDesc          = 12;
    /**
     * The CLOB key columns sit at indexes 13 and 14, separate from PrivKey (8) and PubKey (10).
     */
    static final short
    sUplSiteColPrivKeyCLOB      = 13;
    static final short
    sUplSiteColPubKeyCLOB       = 14;
    //
    //
    static final String
    sAppAuthsTable  = "appauths";

    /**
     * BUC_TAppAuth allocates its length table with this array's length, so it has 11 slots, each
     * set to -1 (no maximum). An array passed to BUC_TAppAuth.SetLengths must follow the same
     * index order.
     */
    static final String[]
    sAppAuthsCols =
    {
        "Id",
        "Name",
        "Protocol",
        "Description",
        "CreationDate",
        "User_",
        "ClientId",
        "ClientSecret",
        "RefreshToken",
        "Tenant",
        "Att1"
    };

    /**
     * BUC_TAppAuth setters look up sLengths at these indexes. CheckLength throws when a value's
     * length is at least the limit, so a limit of 36 rejects a 36-character value and accepts 35.
     */
    static final short
    sAppAuthsColId                  = 0;
    static final short
    sAppAuthsColName                = 1;
    static final short
    sAppAuthsColProtocol            = 2;
    static final short
    sAppAuthsColDescription         = 3;
    static final short
    sAppAuthsColCreationDate        = 4;
    static final short
    sAppAuthsColUser                = 5;
    static final short
    sAppAuthsColClientId            = 6;
    static final short
    sAppAuthsColClientSecret        = 7;
    static final short
    sAppAuthsColRefreshToken        = 8;
    /**
     * setTenant checks the tenant against sLengths[9] before marking the tenant column dirty.
     */
    static final short
    sAppAuthsColTenant              = 9;
    /**
     * Att1 is unpacked only from version 2 data; version 1 data leaves it unset. It is index 10,
     * the last column.
     */
    static final short
    sAppAuthsColAtt1                = 10;
}   // End interface BUC_IIF.
