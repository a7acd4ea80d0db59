/*
 * Shared string constants for the element server. They cover RPC message keys, method codes, event
 * operation names and event field keys. As interface fields they are implicitly public static
 * final. ELM_IPlugIn builds direct RPC tables from the type and parameter keys, and
 * ELM_TElmUsageHandler reads operation and id keys from events and compares operations by equals.
 * Changing a value therefore changes which entries the shown code writes and matches.
 */
package com.ralletor.bg.core.server.elm;

public interface ELM_IIF
{
	/**
	 * The same literal appears inside sCFSKeyPlugIns, which is not built from this constant, so
	 * the two must be changed together.
	 */
	String sServerName = "ElemServer";
	String sElemTyp = "elm";
	String sAllElemTypes = "_ALL_";//to be used inMSFilter, when a misc data srvc class wants to register for misc data of all types from a particular elem
	String sTypeKey = "Type";
	/**
	 * HandleEvent reads the operation from this key and ignores events that lack it.
	 */
	String sOpKey = "Operation";
	/**
	 * Usage events carry the element id under this key, and job deletion events are read from it.
	 */
	String sID = "ID";
	String sTemplID = "TemplID";//TemplID=templatename
	/**
	 * Added to usage-started events only when a user is given.
	 */
	String sUsr = "Usr";
	//ELEMENT-USAGE-TRACKING-BEGIN
	String sUsageStarted = "UsageStarted";
	/**
	 * Operation name for events sent by UnUseElem. Unlike the start event, these carry no user and
	 * go only to outside listeners, not internal ones.
	 */
	String sUsageStopped = "UsageStopped";
	
	//ELEMENT-USAGE-TRACKING-END
	
	String sBridgeEvent = "BE";
	/**
	 * Internal event operation on which the usage handler releases every "job" usage.
	 */
	String sShutdowned = "SHDED";
	
	String sJobCreated = "JobCreated";
	String sPrepareForJobDeletion = "PrepareJobDeletion";
	/**
	 * On this operation the usage handler removes usage rows for the job whose id is under sID.
	 */
	String sJobDeleted = "JobDeleted";
	String sJobUpdated = "JobUpdated";
	String sJobResurrection = "Resurrection";
	String sJobDataUpd = "data";//not exactly jobdataupd
	String sTemplApplied = "TemplApplied";
	String sTicketDeleted = "TicketDeleted";
	String sTicketRenamed = "TicketRenamed";
	String sTicketNewName = "NewName";
	String sFavoriteTicketsChanged = "FavTicketsChanged";
	String sJobParamAdded = "JobParamAdded";
	String sJobParamDeleted = "JobParamDeleted";
	String sJobParamUpdated = "JobParamUpdated";
	String sJobParams = "JobParams";
	String sJobParam = "JobParam";
	String sJobParamID = "JobParamID";
	String sJobParamValue = "JobParamValue";
    String sNewFolderCreated = "NewFC";
	String sExistingFolderDeleted = "ExistingFD";
    String sJobInksDeleted = "JobInksDeleted";
    String sJobInksSet = "JobInksSet";
	String sJobOrderId = "orderid";
	String sJobSubOrderId = "suborderid";
    String sJobName = "name";
    String sJobURL = "JobURL";
	/**
	 * Slash-separated path that repeats the server name literally.
	 */
	String sCFSKeyPlugIns = "Servers/ElemServer/PlugIns";
	/**
	 * Direct RPC tables put the method code under this key and its arguments under P1 onward in
	 * order, with the target type under sElemTypKey.
	 */
	String sMeth = "M";         //method
	String sP1 = "P1";         //parameter 1
	String sP2 = "P2";         //parameter 2
	String sP3 = "P3";         //parameter 3
	String sP4 = "P4";         //parameter 4
	/**
	 * Serves as the target-type key in direct RPC tables and as the type entry in usage events.
	 */
	String sElemTypKey = "ElemType";
	String sDropTables = "droptables";
	String sStopIt = "stopit";
	String sShutdown = "shutdown";
	String sPrepareShutdown = "PrepareShutdown";
	String sUndoPrepareShutdown = "UndoPrepareShutdown";
	String sSanityCheck = "SanityCheck";
	String sHelp = "Help";
	String sDebug = "debug";
	String sConnectionDropped = "CD";
	String sRestoreCriticalData = "RestoreCriticalData";
	String sSaveCriticalData = "SaveCriticalData";
	String sEUse = "use";
	String sEUnUse = "unuse";
	String sEWhoUses = "whouses";
	String sEUsed = "used";
	String sETicLRU = "TLRU";
	String sETicUsed = "TU";
	String sETicFav = "TF";
	String sERemTicFav = "RTF";
	String sEReplTicFav = "MTF";
	String sESwapTicFav = "STF";
	String sEAddTicFav = "ATF";
	String sECopTicFavUsr = "CTFUsr";
	String sMiscSettingPreFix = "miscsettingp";
    String sMiscSettingKey = "miscsettingk";
    String sMSPrefixes = "miscprefixes";
	String sMSList = "misclist";
	String sMSStore = "miscstore";
	String sMSRetrieve = "miscretr";
	String sMSRemove = "miscrem";
	String sMSTransfer = "misctrf";//to transfer from one job to another
	String sScriptEval = "sceval";
	String sScopeSN = "ScopeSN";//scope smartnotes
	String sScopeSNOrderBy = "orderby";
	String sScopeSNSelJobURL = "ScopeSNSelJobURL";
	String sScopeSNScript = "ScopeSNScript";
	String sConditionalSN = "Conditional";//conditional SmartNotes
    short sElmUseColUsrLen = 80;
	String sEvTyp = "ev";//msgtype
	String sGetNextEvent = "GNE";//eventmethod
	String sEVRegister = "ER";//eventmethod
}
