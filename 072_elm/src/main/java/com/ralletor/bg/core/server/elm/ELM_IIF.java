/*
 * String constants shared by the element server's clients. ELM_TProxy and ELM_TDBCFG pass
 * sServerName to BGM_TClient to reach the server. A request is a Hashtable: the value under
 * sElemTypKey selects the handler type, such as sElemTyp; the value under sMeth names the
 * operation, such as sEUse or sMSStore; and up to four arguments go under sP1 to sP4. The
 * remaining constants are further key names and value strings.
 */
package com.ralletor.bg.core.server.elm;

public interface ELM_IIF
{
  /**
   * ELM_TProxy passes this with a host to BGM_TClient, and ELM_TDBCFG uses it as its default
   * server name, so both reach the same service.
   */
  public static final String sServerName = "ElemServer";

  /**
   * ELM_TProxy puts this under sElemTypKey for its use, ticket, misc setting and script requests;
   * its view file requests use "pyr" instead.
   */
  public static final String sElemTyp = "elm";

  public static final String sAllElemTypes = "_ALL_";

  public static final String sTypeKey = "Type";

  public static final String sOpKey = "Operation";

  public static final String sID = "ID";

  public static final String sTemplID = "TemplID";

  public static final String sUsr = "Usr";

  public static final String sUsageStarted = "UsageStarted";

  public static final String sUsageStopped = "UsageStopped";

  public static final String sBridgeEvent = "BE";

  public static final String sShutdowned = "SHDED";

  public static final String sJobCreated = "JobCreated";

  public static final String sPrepareForJobDeletion = "PrepareJobDeletion";

  public static final String sJobDeleted = "JobDeleted";

  public static final String sJobUpdated = "JobUpdated";

  public static final String sJobResurrection = "Resurrection";

  public static final String sJobDataUpd = "data";

  public static final String sTemplApplied = "TemplApplied";

  public static final String sTicketDeleted = "TicketDeleted";

  public static final String sTicketRenamed = "TicketRenamed";

  public static final String sTicketNewName = "NewName";

  public static final String sFavoriteTicketsChanged = "FavTicketsChanged";

  public static final String sJobParamAdded = "JobParamAdded";

  public static final String sJobParamDeleted = "JobParamDeleted";

  public static final String sJobParamUpdated = "JobParamUpdated";

  public static final String sJobParams = "JobParams";

  public static final String sJobParam = "JobParam";

  public static final String sJobParamID = "JobParamID";

  public static final String sJobParamValue = "JobParamValue";

  public static final String sNewFolderCreated = "NewFC";

  public static final String sExistingFolderDeleted = "ExistingFD";

  public static final String sJobInksDeleted = "JobInksDeleted";

  public static final String sJobInksSet = "JobInksSet";

  public static final String sJobOrderId = "orderid";

  public static final String sJobSubOrderId = "suborderid";

  public static final String sJobName = "name";

  public static final String sJobURL = "JobURL";

  /**
   * The second path segment equals sServerName.
   */
  public static final String sCFSKeyPlugIns = "Servers/ElemServer/PlugIns";

  /**
   * Key of the request table that holds the operation name.
   */
  public static final String sMeth = "M";

  /**
   * sP1 to sP4 hold positional arguments. MakeRPC leaves a key out when its argument is null, so
   * the receiver sees a missing key rather than a null value.
   */
  public static final String sP1 = "P1";

  public static final String sP2 = "P2";

  public static final String sP3 = "P3";

  public static final String sP4 = "P4";

  /**
   * Key of the request table that selects the handler type. ELM_TDBCFG sets it to "job" for its
   * "cdj" request.
   */
  public static final String sElemTypKey = "ElemType";

  public static final String sDropTables = "droptables";

  /**
   * ELM_TDBCFG passes sStopIt and sSanityCheck to RestartServer when its sync button is pressed.
   */
  public static final String sStopIt = "stopit";

  public static final String sShutdown = "shutdown";

  public static final String sPrepareShutdown = "PrepareShutdown";

  public static final String sUndoPrepareShutdown = "UndoPrepareShutdown";

  public static final String sSanityCheck = "SanityCheck";

  public static final String sHelp = "Help";

  public static final String sDebug = "debug";

  public static final String sConnectionDropped = "CD";

  public static final String sRestoreCriticalData = "RestoreCriticalData";

  public static final String sSaveCriticalData = "SaveCriticalData";

  /**
   * Operation names sent by UseElem, UnUseElem, WhoUsesElem and UsedElem.
   */
  public static final String sEUse = "use";

  public static final String sEUnUse = "unuse";

  public static final String sEWhoUses = "whouses";

  public static final String sEUsed = "used";

  /**
   * Operation names for the recently used and favorite ticket calls in ELM_TProxy. Each is sent
   * with the user as the first argument, except sECopTicFavUsr, which takes a source and a
   * destination user.
   */
  public static final String sETicLRU = "TLRU";

  public static final String sETicUsed = "TU";

  public static final String sETicFav = "TF";

  public static final String sERemTicFav = "RTF";

  public static final String sEReplTicFav = "MTF";

  public static final String sESwapTicFav = "STF";

  public static final String sEAddTicFav = "ATF";

  public static final String sECopTicFavUsr = "CTFUsr";

  public static final String sMiscSettingPreFix = "miscsettingp";

  public static final String sMiscSettingKey = "miscsettingk";

  public static final String sMSPrefixes = "miscprefixes";

  /**
   * Misc setting operations. ELM_TProxy rejects a null or empty prefix before sending sMSList,
   * sMSStore, sMSRetrieve or sMSRemove.
   */
  public static final String sMSList = "misclist";

  public static final String sMSStore = "miscstore";

  public static final String sMSRetrieve = "miscretr";

  public static final String sMSRemove = "miscrem";

  public static final String sMSTransfer = "misctrf";

  public static final String sScriptEval = "sceval";

  public static final String sScopeSN = "ScopeSN";

  public static final String sScopeSNOrderBy = "orderby";

  /**
   * Built by concatenation, so the value is "ScopeSNSelJobURL". Changing sScopeSN also changes
   * this constant and sScopeSNScript.
   */
  public static final String sScopeSNSelJobURL = sScopeSN + "SelJobURL";

  public static final String sScopeSNScript = sScopeSN + "Script";

  public static final short sElmUseColUsrLen = 80;

  // Events node
  public static final String sEvTyp="ev";

  public static final String sGetNextEvent="GNE";

  public static final String sEVRegister="ER";
}
