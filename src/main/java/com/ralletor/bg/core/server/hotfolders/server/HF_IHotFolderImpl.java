package com.ralletor.bg.core.server.hotfolders.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

/**
 * Only NewFilesArrived may throw a checked exception. Implementations of translate,
 * AcceptInjection and Destroy must handle their own failures.
 */
public interface HF_IHotFolderImpl
{
    /**
     * This is the main API  to process new files in the hotfolder
     *
     * @param hotFolder      this is the directory local to the server in which the new files arrived
     * @param inputUrls      this is the list of new arrived files. This is the location where they are in the current
     *                       work directory (local to the server)
     * @param config         this is the configuration of the hotfolder
     */
    void NewFilesArrived(BG_TURL hotFolder, BG_TURL inputUrls[], Hashtable config) throws Exception;

    /**
     * This method is triggered in order to make the translation of the config data
     * into the configdata for the container that we want to deliver onto
     * In principle it just adds 1 field (workingdir) so that the container can move the newly arrived
     * files to the destination folder
     *
     * @param ht                original information about the BG_TURL's that are installed in the plug-in.
     * @param destinationLabel  this is the destination of the translation
     * @param destinationStyle  this is the style of the translation
     * @return the translated config info
     */
    Hashtable translate(Hashtable ht, BG_TURL destinationLabel, BG_TURL destinationStyle);

    /**
     * Here we "inject" new operations from outside (a sub-class can react on new triggers based upon those operations)
     *
     * @param iType      Type of trigger that is injected
     * @param operations Parameters of this trigger. When this is a string ,
     *                   then it contains combination of operations to do, where the different operations are separated by ;
     *                   An operation itself has the syntax Key1:Value1;Key2:Value2 and so on
     */
    void AcceptInjection(String iType, Object operations);

    /**
     * Called when the hot folder reference is deleted from the config server.
     */
    void Destroy();
}
