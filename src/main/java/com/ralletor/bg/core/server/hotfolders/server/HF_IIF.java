/*
 * Holds the shared string constants of the hotfolder server: operation names, reply and event
 * words, and keys for message and configuration Hashtables. Any class that implements this
 * interface can use them without qualification. The values are the literal strings put into or
 * looked up in maps, so changing one changes every message built with it.
 */
package com.ralletor.bg.core.server.hotfolders.server;

public interface HF_IIF
{
    /**
     * Short keys whose values are just the strings shown; nothing in this interface gives them
     * further meaning.
     */
    String sMeth = "M";
    String sP1 = "P1";
    String sP2 = "P2";
    String sP3 = "P3";
    String sP4 = "P4";
    String sP5 = "P5";

    String sStopIt = "stopit";

    String sOpSubHotFolders = "GetHotSubFolders";
    String sOpSubHotFoldersLimitedInfo = "GetHotSubFoldersLimitedInfo";
    String sOpSubHotFoldersAllInfo = "GetHotSubFoldersAllInfo";
    String sOpListSubHotFolders = "ListHotSubFolders";
    String sOpAddHotFolder = "AddHotFolder";
    String sOpGetHotFolder = "GetHotFolder";
    String sOpGetHotFoldersFull = "GetHotFoldersFull";
    String sOpGetHotFoldersSimple = "GetHotFoldersSimple";
    String sOpHotFolders = "HotFolders";
    String sOpRemHotFolder = "RemoveHotFolder";
    String sOpIsHotFolder = "IsHotFolder";
    String sOpGetConfig = "GetConfig";
    String sOpSetConfig = "SetConfig";
    String sOpAdd2Config = "Add2Config";
    String sOpCopyConfig = "CopyConfig";
    /**
     * Several operation names are short codes instead of spelled-out words (this one, and SPI, CR,
     * GFDB, CHF, GTC, STC, GHFC), so a search by value must use the code.
     */
    String sOpRestore12HotFolder = "RS12";
    String sOpStoreCriticalData = "StoreCriticalData";
    String sOpReStoreCriticalData = "ReStoreCriticalData";
    String sOpDisable = "Disable";
    String sOpEnable = "Enable";
    String sOpDisableAll = "DisableAll";
    String sOpEnableAll = "EnableAll";
    String sOpDisableHF = "DisableHF";
    String sOpEnableHF = "EnableHF";
    String sOpRestoreHotfolders = "RestoreHF";
    String sOpStoreHotfolders = "StoreHF";
    String sOpSetPollInterval = "SPI";
    String sOpContainerRelocated = "CR";
    String sHelp = "Help";

    String sOpGetFullDB = "GFDB";
    String sCopyHF = "CHF";
    String sOpGetTranslatedConfig = "GTC";
    String sOpSetTranslatedConfig = "STC";
    String sGetHotFoldersCount = "GHFC";
    int sInitialSize = 500;
    String sTypeDefault = "Task";
    String sOp = "Operation";
    /**
     * Same value as sKeyID, so both constants address the same Hashtable entry.
     */
    String sID = "ID";
    /**
     * Differs from sKeyType only in case; Hashtable keys are case-sensitive, so "Type" and "type"
     * are separate entries.
     */
    String sType = "Type";
    String sServerName = "Hotfolders";
    String sConfig = "Config";
    String sDisabled = "Disabled";
    String sEnabled = "Enabled";
    String sAdded = "HFAdded";
    String sRemoved = "HFRemoved";
    String sUpdated = "HFUpdated";


    /**
     * The key that the translate description in HF_IHotFolderImpl says is added so the container
     * can move newly arrived files.
     */
    String sKeyWorkingDir = "workingdir";

    String sKeyExecuter = "executer";
    String sKeyType = "type";
    String sKeyConfig = "config";
    String sKeyElement = "element";
    String sKeyID = "ID";
    String sKeyEnabled = "enabled";
    String sKeyAllFileTypes = "allfiletypes";
    String sKeyWFBased = "wfbased";
    String sKeyActions = "actions";
    String sKeyUser = "User";
    String sPriority = "Priority";
    String sPollInterval = "PollInterval";
    String sIdleTimes = "IdleTimes";
    String sIdleTimesFrom = "From";
    String sIdleTimesTo = "To";
}
