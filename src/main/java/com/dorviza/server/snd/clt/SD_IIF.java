/*
 * Gathers string keys, operation and event names, table and column names, and a few unit and
 * ranking constants into one interface. Every field of an interface is implicitly public, static
 * and final, so the fields declared without final are constants too. Each column name array is
 * paired with short index constants whose values equal each name's position in the array. A lookup
 * such as sSnDStockCols[sSnDStockColWidth] therefore yields "Width". One value, lstsubstrnosize,
 * is held by two constants.
 */
package com.dorviza.server.snd.clt;

public interface SD_IIF
{
    /**
     * sP1 to sP5 give five numbered keys, so any use of these keys can carry at most five numbered
     * values next to the sMeth entry.
     */
    public static final String sMeth                    =         "M";
    public static final String sP1                      =         "P1";
    public static final String sP2                      =         "P2";
    public static final String sP3                      =         "P3";
    public static final String sP4                      =         "P4";
    public static final String sP5                      =         "P5";
    
    /**
     * Values are compared as Java strings, so case matters: SnD and Operation must be matched
     * exactly as written.
     */
    public static final String sSDEventType							=  "SnD";
    public static final String sOpKey                               =  "Operation";

    /**
     * sSnDJobIds (sndjids) and sSnDJobsIds further down (ids) are different keys despite
     * near-identical constant names; mixing them up sends data under the wrong key.
     */
    public static final String sSnDJobId                            =  "sndjid";
    public static final String sSnDJobIds                           =  "sndjids";
    public static final String sSnDJobInst                          =  "sndinst";
    public static final String sSnDJobLst                           =  "sndjoblst";
    public static final String sSnDJobCreated                       =  "sndjcre";
    public static final String sSnDJobDeleted                       =  "sndjdel";
    /**
     * forUpd is the only mixed-case value in this group, so it does not match forupd.
     */
    public static final String sSnDForUpdate                        =  "forUpd";
    public static final String sSnDJobUpdated                       =  "sndjupd";
    public static final String sSnDJobsOnHoldChanged                =  "onholdch"; 
    public static final String sSnDJobsForceOut                     =  "forceout";    
    public static final String sSnDJobsRejected                     =  "rejected";
    public static final String sSnDJobsNested                       =  "nested";
    public static final String sSnDJobsResized                      =  "resized";
    /**
     * Two keys grouped per substrate, one for ids and one for sizes.
     */
    public static final String sSnDJobsIdsPerSubstr                 =  "idsPerSubstr";
    public static final String sSnDJobsSizesPerSubstr				=  "sizesPerSubstr";
    public static final String sSnDNestResult                       =  "NestResult";
    public static final String sSnDTaskID							=  "TaskId";
    public static final String sSnDJobsIds							=  "ids";
    public static final String sSnDJobsUpdatedForSubstrate			=  "substrjobsupdated";
    /**
     * The DDA variant has its own value, nsupddda, separate from nsupd.
     */
    public static final String sSnDNestingSettingCreated            =  "nscre";
    public static final String sSnDNestingSettingUpdated            =  "nsupd";
    public static final String sSnDNestingSettingUpdatedDDA         =  "nsupddda";
    public static final String sSnDNestingSettingDeleted            =  "nsdel";
    public static final String sSnDNestingSettingInst               =  "nsinst";
    /**
     * Stock entry keys use the se prefix, while stock operation names further down use seins,
     * sedel and seupd, which differ from secreated, sedeleted and seupdated.
     */
    public static final String sSnDStockEntryCreated                =  "secreated";
    public static final String sSnDStockEntryUpdated                =  "seupdated";
    public static final String sSnDStockEntryDeleted                =  "sedeleted";
    public static final String sSnDStockEntryInst					=  "seinst";
	public static final String sSnDStockEntryIds					=  "seids";

    /**
     * Interrupted and stopped have distinct values, so they are two separate events.
     */
    public static final String sSnDNestingStarted                   =  "neststart";
    public static final String sSnDNestingLocked                    =  "nestlock";
    public static final String sSnDNestingStopped                   =  "neststop";
    public static final String sSnDNestingInterrupted				=  "nestinterrupted";    
    public static final String sSnDSystemStartup                    =  "SystemStartup";
    public static final String sSnDManNestRequested                 =  "mnr";
    public static final String sSnDNestSelRequested                 =  "nsr";
    public static final String sSnDJobsResizeRequested              =  "jrr";
    /**
     * These two values differ by a single letter: sndjfinok and sndjfinnok.
     */
    public static final String sSnDJobsFinishedQ0					=  "sndjfinok";
    public static final String sSnDJobsFinishedCanceled				=  "sndjfinnok";
    /**
     * Sheet keys: sp for any sheet, finalsp for final and tempsp for non-final ones; the nfs keys
     * cover the non-final sheet group.
     */
    public static final String sSnDSheetProduced					=  "sp";
    public static final String sSnDFinalSheetProduced				=  "finalsp";
	public static final String sSnDNonFinalSheetProduced			=  "tempsp";
	public static final String sSnDNonFinalSheetInst				=  "nfsinst";
	public static final String sSnDNonFinalSheetAdded				=  "nfsadded";
	public static final String sSnDNonFinalSheetRemoved				=  "nfsremoved";
	public static final String sSnDNonFinalSheetForcedOut			=  "nfsforcedout";
	public static final String sSnDNonFinalSheetKeepFiles			=  "nfskeepfiles";

    /**
     * Same value as sListSubstratesWithoutStockEntries, so a receiver cannot tell which of the two
     * constants produced it.
     */
    public static final String sSnDSubstratesWithoutStockEntries    = "lstsubstrnosize";

    /**
     * sAnySize is a word, while sPlano and sRoto are single letters; P differs from the key P1
     * only by its length, so comparisons must use the whole string.
     */
    public static final String sAnySize                             =        "ANYSIZE";
    public static final String sPlano                               =         "P";
    public static final String sRoto                                =         "R";

    public static final String sDropTables                          =        "droptables";
    public static final String sDropHis                             =        "drophis";
    
    /**
     * One column info name per table defined below: jobs, stock entries and nesting settings.
     */
    public static final String sSnDJobsColInfo                      =        "sdjcoli";
    public static final String sSnDStockEntriesColInfo              =        "sdsecoli";
    public static final String sSnDNestingSettingsColInfo           =        "sdnscoli";

    /**
     * Job update, insert and delete names share the sd prefix; sSnDRInsert (sdinsreq) is a
     * separate insert name.
     */
    public static final String sSnDJUpdate                          =        "sdupd";

    public static final String sSnDJInsert                          =        "sdins";

    public static final String sSnDJDelete                          =        "sddel";

    public static final String sSnDRInsert                          =        "sdinsreq";

    /**
     * Job query names use the sdjq prefix with o, c, g, f and a suffixes; get and all also have a
     * variant whose value appends cpp.
     */
    public static final String sSnDJQueryStart                      =        "sdjqo";

    public static final String sSnDJQueryClose                      =        "sdjqc";

    public static final String sSnDJQueryGet                        =        "sdjqg";
    public static final String sSnDJQueryFind                       =        "sdjqf";

    public static final String sSnDJQueryGetcpp                     =        "sdjqgcpp";

    public static final String sSnDJQueryAll                        =        "sdjqa";

    public static final String sSnDJQueryAllcpp                     =        "sdjqacpp";

    public static final String sSnDJobInfo                          =        "sdji";

    /**
     * Substrate listing names all start with lst.
     */
    public static final String sListActiveSubstrates                =        "lstactsubstr";
    public static final String sListKnownSubstrates                 =        "lstknownsubstr";
    public static final String sListBusySubstrates                  =        "lstbusysubstr";
    public static final String sHoldEntries                         =        "sdjhold";
    public static final String sForceOutJobs                        =        "sdjfo";

    /**
     * The nesting settings operation values end in 1 (nsupd1, nsget1, nsdel1), which keeps them
     * apart from the nesting setting event values nsupd and nsdel above.
     */
    public static final String sSnDNSList                           =        "lstns";

    public static final String sSnDNSInsert                         =        "nsins";

    public static final String sSnDNSUpdate1                        =        "nsupd1";

    public static final String sSnDNSFetch1                         =        "nsget1";

    public static final String sSnDNSDelete1                        =        "nsdel1";

    public static final String sSnDHisDelete                        =        "hisdel";

    public static final String sPauseSubstr                         =        "ps";

    /**
     * Stock query names follow the job query pattern with a stockq prefix, but there is no find;
     * get and all again have cpp variants.
     */
    public static final String sStockQueryStart                     =        "stockqo";
    
    public static final String sStockQueryClose                     =        "stockqc";

    public static final String sStockQueryGet                       =        "stockqg";
    
    public static final String sStockQueryGetcpp                    =        "stockqgcpp";

    public static final String sStockQueryAll                       =        "stockqall";
    
    public static final String sStockQueryAllcpp                    =        "stockqallcpp";

    /**
     * Insert has a cpp variant; delete and update do not.
     */
    public static final String sStockEntryInsert                    =        "seins";

    public static final String sStockEntryInsertcpp                 =        "seinscpp";
    
    public static final String sStockEntryDelete                    =        "sedel";

    public static final String sStockEntryUpdate                    =        "seupd";

    public static final String sNest                                =        "nest";
 
    public static final String sReconsiderSubstr                    =        "reconsider";

    public static final String sReconsider2Substr                   =        "reconsider2";

    public static final String sRunningNestersOnHost                =        "rnoh";

    /**
     * Names sharing the mn prefix: register, unregister, free, nest start, nest stop and nested.
     */
    public static final String sMNRegister                          =        "mnreg";

    public static final String sMNUnRegister                        =        "mnunreg";

    public static final String sMNFree                              =        "mnfree";

    public static final String sMNNestStart                         =        "mnnstart";

    public static final String sMNNestStop                          =        "mnnstop";

    public static final String sMNNested			            =        "mnnested";
    
    public static final String sGetNonFinalNestedLayout             =        "getlastnonfinal";

    public static final String sDownloadPreview                     =        "dp";
    
    public static final String sNestSelection                       =        "nestselection";
    
    public static final String sResizeJobs                          =        "rzjobs";

    /**
     * The value is m2q.
     */
    public static final String sMove2Queue                   			=        "m2q";
    
	/**
	 * The PP variants have values of their own and do not clash with sListKnownSubstrates.
	 */
	public static final String sListKnownSubstratesPP				=		 "lstknownsubstrpp";
	public static final String sListKnownSubstrateStockEntriesPP	=		 "lstknownsubstrstockpp";
	public static final String sListSubstratesWithoutOutputTicket   =    	 "lstsubstrnotic";
	public static final String sListSubstratesWithoutStockEntries   =        "lstsubstrnosize";
	
	public static final String	sListNESubstratesWithJobs           =    "lstnesubstrwjobs";			

    /**
     * The jobs table has 27 column names, numbered 0 to 26 in the trailing comments. The array
     * reference is constant, but its elements can still be assigned.
     */
    public static final String sSnDJobsTable                        =        "SnDJobs";
    public static final String sSnDJobsCols[]                       = 
    { 
        "Id", // 0
        "Substrate", // 1
        "FileName", // 2
        "Folder", // 3
        "SubmitDate", // 4
        "DueDate", // 5
        "CustomerId", // 6
        "SubstrateSize", // 7
        "Scale", // 8
        "Quantity", // 9
        "QuantityRemaining", // 10
        "Contents", // 11
        "GroupingKey1", // 12
        "GroupingKey2", // 13
        "GroupingKey3", // 14
        "GroupingKey4", // 15
        "OnHold", // 16
        "ForceOut", // 17
        "DueDateAlarm", // 18
        "Rejected", // 19
        "State", // 20
        "ExtId", // 21
        "PageNr", // 22
        "PageCount", // 23
        "Rotation", // 24
        "JID", // 25
        "RejectedArgs" //26
    };

    /**
     * Each index equals the column's position in sSnDJobsCols; for example,
     * sSnDJobsColRejectedArgs = 26 selects RejectedArgs, the last entry. When a column is
     * appended, add an index equal to the new array length minus one. Inserting a name mid-array
     * shifts every later index.
     */
    public static short sSnDJobsColId                               =   0;
    public static short sSnDJobsColSubstrate                        =   1;
    public static short sSnDJobsColFileName                         =   2;
    public static short sSnDJobsColFolder                           =   3;
    public static short sSnDJobsColSubmitDate                       =   4;
    public static short sSnDJobsColDueDate                          =   5;
    public static short sSnDJobsColCustomerId                       =   6;
    public static short sSnDJobsColSubstrateSize                    =   7;
    public static short sSnDJobsColScale                            =   8;
    public static short sSnDJobsColQuantity                         =   9;
    public static short sSnDJobsColQuantityRemaining                =   10;
    public static short sSnDJobsColContents                         =   11;
    public static short sSnDJobsColGroupingKey1                     =   12;
    public static short sSnDJobsColGroupingKey2                     =   13;
    public static short sSnDJobsColGroupingKey3                     =   14;
    public static short sSnDJobsColGroupingKey4                     =   15;
    public static short sSnDJobsColOnHold                           =   16;
    public static short sSnDJobsColForceOut                         =   17;
    public static short sSnDJobsColDueDateAlarm                     =   18;
    public static short sSnDJobsColRejected                         =   19;
    public static short sSnDJobsColState                            =   20;
    public static short sSnDJobsColExtId                            =   21;
    public static short sSnDJobsColPageNr                           =   22;
    public static short sSnDJobsColPageCount                        =   23;
    public static short sSnDJobsColRotation                         =   24;
    public static short sSnDJobsColJID                              =   25;
    public static short sSnDJobsColRejectedArgs                     =   26;    

    /**
     * Nine names, at positions 0 to 8.
     */
    public static final String sSnDNestingSettingsTable             =        "SnDNestingSettings";
    public static final String[] sSnDNestingSettingsCols            = 
    {
        "Id",
        "Substrate",
        "CreationDate",
        "Name",
        "Options",
        "OutputTicket",
        "DueDateAlarm",
        "Paused",
        "Type"
    };

    /**
     * Indices into sSnDNestingSettingsCols; for example, sSnDNestingSettingsColType = 8 selects
     * Type, the last of the nine names.
     */
    public static short sSnDNestingSettingsColId                    =   0;
    public static short sSnDNestingSettingsColSubstrate             =   1;
    public static short sSnDNestingSettingsColCreationDate          =   2;
    public static short sSnDNestingSettingsColName                  =   3;
    public static short sSnDNestingSettingsColOptions               =   4;
    public static short sSnDNestingSettingsColOutputTicket          =   5;
    public static short sSnDNestingSettingsColDueDateAlarm          =   6;
    public static short sSnDNestingSettingsColPaused                =   7;
    public static short sSnDNestingSettingsColType                  =   8;    

    /**
     * Seventeen names, at positions 0 to 16; Ranking at 16 has no trailing index comment but
     * matches sSnDStockColRanking.
     */
    public static final String sSnDStockTable                       =        "SnDStock";
    public static final String[] sSnDStockCols                      = 
    {
        "Id",                       // 0
        "Substrate",                // 1
        "Name",                     // 2
        "Type",                     // 3
        "CreationDate",             // 4
        "InStock",                  // 5
        "Height",                   // 6
        "Width",                    // 7
        "MarginTop",                // 8
        "MarginBottom",             // 9
        "MarginLeft",               // 10
        "MarginRight",              // 11
        "Ris",                      // 12
        "HeightMin",                // 13
        "HeightMax",                 // 14
        "Material",                 // 15
        "Ranking"
    };

    /**
     * Indices into sSnDStockCols; for example, sSnDStockColHeightMax = 14 selects HeightMax and
     * sSnDStockColMaterial = 15 selects Material.
     */
    public static short sSnDStockColId                              =    0;
    public static short sSnDStockColSubstrate                       =    1;
    public static short sSnDStockColName                            =    2;
    public static short sSnDStockColType                            =    3;
    public static short sSnDStockColCreationDate                    =    4;
    public static short sSnDStockColInStock                         =    5;
    public static short sSnDStockColHeight                          =    6;
    public static short sSnDStockColWidth                           =    7;
    public static short sSnDStockColMarginTop                       =    8;
    public static short sSnDStockColMarginBottom                    =    9;
    public static short sSnDStockColMarginLeft                      =   10;
    public static short sSnDStockColMarginRight                     =   11;
    public static short sSnDStockColRis                             =   12;
    public static short sSnDStockColHeightMin                       =   13;
    public static short sSnDStockColHeightMax                       =   14;
    public static short sSnDStockColMaterial                        =   15;
    public static short sSnDStockColRanking                       	=   16;

    /**
     * Factor of square millimetres per square metre: an area of 2,500,000 divided by 1e6 gives
     * 2.5.
     */
    public static double sSqMM2SqM                                  =    1e6;
    
    /**
     * Dividing a roll length in these units by 1000 gives metres; for example, 1500 units gives
     * 1.5.
     */
    public static int   sRollUnitsIn1Meter                          = 1000;

    /**
     * Ranking values are kept as strings; as single digits they sort the same way as text and as
     * numbers: 1, then 5, then 9.
     */
    public static String sRankingLow                                =  "1";
    public static String sRankingStandard                           =  "5";
    public static String sRankingHigh                               =  "9";
}
