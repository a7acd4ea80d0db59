package com.ralletor.bg.core.server.elm;

/**
 * ELM_IIF - Element Server Interface.
 *           This interface contains the names of the supported methods (operations in
 *           terms of string constants) and the keys of all other data used in a RPC issued
 *           to the element server.
 */
public interface ELM_IIF
{

  // Basics
  // The (unique) name of the element server
  // (used as bridged element 'elm' address, 'elm://'):
  public static final java.lang.String sServerName = "ElemServer";

  // The implemented element type:
  public static final java.lang.String sElemTyp = "elm";
  // The pseudo element type to be interpreted by element server as 'all element types':
  public static final java.lang.String sAllElemTypes = "_ALL_";

  // IP.key-strings:
  // The key-string for the IP.element type <String> field:
  public static final java.lang.String sTypeKey = "Type";
  // The key-string for the IP.operation <String> field:
  public static final java.lang.String sOpKey = "Operation";
  // The key-string for the IP.ID <String> field:
  public static final java.lang.String sID = "ID";
  // The key-string for the IP.element instance <String> field:
  public static final java.lang.String sInstance = "Instance";
  // The key-string for the IP.element template ID <String> field:
  public static final java.lang.String sTemplID = "TemplID";
  // The key-string for the IP.user id <String> field:
  public static final java.lang.String sUsr = "Usr";

  // The key-string for the date the usage was started
  public static final java.lang.String sUsageStarted    = "UsageStarted";
  // The key-string for the date the usage was stopped
  public static final java.lang.String sUsageStopped   = "UsageStopped";
  /**
   * The key-string under which a bridge event is carried.
   */
  public static final java.lang.String sBridgeEvent    = "BE";

  /**
   * The operation-value for 'shut down' notifications. Its value differs from sShutdown, so the
   * notification and the shutdown request cannot be confused.
   */
  public static final java.lang.String sShutdowned    = "SHDED";

  // The key-string and operation-value for 'job added' messages:
  public static final java.lang.String sJobCreated = "JobCreated";
  /**
   * The operation-value for 'prepare job deletion' messages. It pairs with sJobDeleted.
   */
  public static final java.lang.String sPrepareForJobDeletion = "PrepareJobDeletion";

  // The key-string and operation-value for 'job deleted' messages:
  public static final java.lang.String sJobDeleted = "JobDeleted";
  /**
   * The operation-value for 'job updated' messages. sJobResurrection or sJobDataUpd tells which
   * kind of update it is.
   */
  public static final java.lang.String sJobUpdated = "JobUpdated";
  // The value used with sJobUpdated to indicate a resurrected job
  public static final java.lang.String sJobResurrection = "Resurrection";
  // The value used with sJobUpdated to indicate a job data update:
  public static final java.lang.String sJobDataUpd = "data";

  // The key-string and operation-value for 'templ applied to job' messages:
  public static final java.lang.String sTemplApplied = "TemplApplied";

  // The operation-value for 'ticket deleted' messages:
  public static final java.lang.String sTicketDeleted   = "TicketDeleted";

  /**
   * The operation-value for 'ticket renamed' messages. The new name travels under the
   * sTicketNewName key.
   */
  public static final java.lang.String sTicketRenamed   = "TicketRenamed";
  public static final java.lang.String sTicketNewName   = "NewName";

    /**
     * The operation-value for 'favorite tickets changed' messages.
     */
    public static final java.lang.String sFavoriteTicketsChanged = "FavTicketsChanged";

  // The operation-value for 'job parameters added' messages:
  public static final java.lang.String sJobParamAdded = "JobParamAdded";
  // The operation-value for 'job parameters deleted' messages:
  public static final java.lang.String sJobParamDeleted = "JobParamDeleted";
  // The operation-value for 'job parameter updated' messages:
  public static final java.lang.String sJobParamUpdated = "JobParamUpdated";
  // The key-string for the parameters in a sJobParamAdded message:
  public static final java.lang.String sJobParams = "JobParams";
  // The key-string for the parameter in a sJobParamUpdated message:
  public static final java.lang.String sJobParam = "JobParam";
  // The key-string for the parameter ID in a sJobParamUpdated message:
  public static final java.lang.String sJobParamID = "JobParamID";
  // The key-string for the parameter value in a sJobParamUpdated message:
  public static final java.lang.String sJobParamValue = "JobParamValue";

  // The operation-value for 'new folder created' messages:
  public static final java.lang.String sNewFolderCreated = "NewFC";
  // The operation-value for 'existing folder deleted' messages:
  public static final java.lang.String sExistingFolderDeleted = "ExistingFD";

  // The operation-values for job ink messages:
  public static final java.lang.String sJobInksDeleted = "JobInksDeleted";
  /**
   * The counterpart of sJobInksDeleted.
   */
  public static final java.lang.String sJobInksSet = "JobInksSet";

  // The key-strings for job data:
  public static final java.lang.String sJobOrderId = "orderid";
  /**
   * These job data keys are lower case like sJobOrderId. Lookups are exact string matches, so the
   * case must be kept.
   */
  public static final java.lang.String sJobSubOrderId = "suborderid";
  public static final java.lang.String sJobName = "name";

  // The key-string for the job file urls
  public static final java.lang.String sJobURL = "JobURL";
  
  /**
   * The configuration key of the element server's plug-ins. sServerName appears in it as a path
   * segment, so renaming the server means changing this path too.
   */
  public static final java.lang.String sCFSKeyPlugIns = "Servers/ElemServer/PlugIns";

  // Server commands
  // The key-string for the operation/method name/id:
  public static final java.lang.String sMeth = "M";
  // The key-string for the first parameter:
  public static final java.lang.String sP1 = "P1";
  // The key-string for the second parameter:
  public static final java.lang.String sP2 = "P2";
  // The key-string for the third parameter:
  public static final java.lang.String sP3 = "P3";
  // The key-string for the fourth parameter:
  public static final java.lang.String sP4 = "P4";

  // The supported methods:

  // The key-string for the element type of a RPC:
  public static final java.lang.String sElemTypKey = "ElemType";
  // (see sElemTyp)

  // The method name for 'drop tables' requests:
  public static final java.lang.String sDropTables = "droptables";
  /**
   * Method names of server control commands. Like the element methods below, they are sent as the
   * operation under sMeth.
   */
  public static final java.lang.String sStopIt = "stopit";
  public static final java.lang.String sShutdown = "shutdown";
  public static final java.lang.String sPrepareShutdown = "PrepareShutdown";
  public static final java.lang.String sUndoPrepareShutdown = "UndoPrepareShutdown";
  public static final java.lang.String sSanityCheck = "SanityCheck";
  public static final java.lang.String sHelp = "Help";
  public static final java.lang.String sDebug = "debug";
  /**
   * Operations are dispatched by exact string, so even short codes like this one must stay unique
   * among all method names.
   */
  public static final java.lang.String sConnectionDropped = "CD";

  /**
   * Method names for saving and restoring critical data.
   */
  public static final java.lang.String sRestoreCriticalData  = "RestoreCriticalData";
  public static final java.lang.String sSaveCriticalData     = "SaveCriticalData";

  /**
   * Element usage methods, sent by ELM_TProxy.UseElem, UnUseElem, WhoUsesElem and UsedElem.
   */
  public static final java.lang.String sEUse = "use";
  public static final java.lang.String sEUnUse = "unuse";
  public static final java.lang.String sEWhoUses = "whouses";
  public static final java.lang.String sEUsed = "used";
  /**
   * Ticket methods used by GetTicRecentlyUsed, MarkTicUsed and GetTicFavorites.
   */
  public static final java.lang.String sETicLRU = "TLRU";
  public static final java.lang.String sETicUsed = "TU";
  public static final java.lang.String sETicFav = "TF";

  /**
   * Favorite ticket edits: remove, replace, swap, add, set the whole list and copy to another
   * user. See the matching ELM_TProxy methods.
   */
  public static final java.lang.String sERemTicFav = "RTF";
  // Rename group of favorite tickets.
  public static final java.lang.String sERenTicFavGroup = "RTFG";
  public static final java.lang.String sEReplTicFav = "MTF";
  public static final java.lang.String sESwapTicFav = "STF";
  public static final java.lang.String sEAddTicFav = "ATF";
  public static final java.lang.String sESetTicFav = "SETTF";
  public static final java.lang.String sECopTicFavUsr = "CTFUsr";

  /**
   * ELM_TProxy does not use the first two names; it passes prefix and key by position as P1 and
   * P2. The others are the misc-setting methods.
   */
  public static final java.lang.String sMiscSettingPreFix = "miscsettingp";
  public static final java.lang.String sMiscSettingKey = "miscsettingk";
  public static final java.lang.String sMSPrefixes = "miscprefixes";
  public static final java.lang.String sMSList = "misclist";
  public static final java.lang.String sMSStore = "miscstore";
  public static final java.lang.String sMSRetrieve = "miscretr";
  public static final java.lang.String sMSRemove = "miscrem";
  public static final java.lang.String sMSTransfer = "misctrf";

  /**
   * EvaluateScript sends sScriptEval with scope and script as P1 and P2. The following names are
   * scope-related keys.
   */
  public static final java.lang.String sScriptEval = "sceval";
  public static final java.lang.String sScopeSN = "ScopeSN";
  public static final java.lang.String sScopeSNOrderBy = "orderby";
  public static final java.lang.String sScopeSNSelJobURL = "ScopeSNSelJobURL";
  public static final java.lang.String sScopeSNScript = "ScopeSNScript";
  public static final java.lang.String sConditionalSN = "Conditional";

  // Correspond to length of usr column in the Elem_Use table in the database.
  // This value should be changed simultaneously with that column length in the DB
  // to assure successful usage of the class.
  public static final short sElmUseColUsrLen = 80;

  /**
   * sEvTyp is a second element type next to sElemTyp. The two names below are its method names.
   */
  public static final java.lang.String sEvTyp = "ev";
  public static final java.lang.String sGetNextEvent = "GNE";
    public static final java.lang.String sEVRegister = "ER";

} // ELM_IIF
