/*
 * Receives events from the hotfolder watcher and acts on their type. For new-file events, it turns
 * the hotfolder and file paths into canonical BG_TURLs and hands them to HF_TMain.NewFilesArrived.
 * If that fails, it sends an alert and moves the files into an "error" subfolder of the hotfolder.
 * Exception events are logged, and for a move failure each affected file is listed.
 */
package com.ralletor.bg.core.server.hotfolders.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.hf.HF_EWDMoveException;
import com.ralletor.bg.core.server.utl.hf.HF_IEventListener;
import com.ralletor.bg.core.server.utl.hf.HF_TEvent;

import java.io.File;

import org.apache.log4j.Logger;

class HF_TListener implements HF_IEventListener
{
    private static Logger sLogger = Logger.getLogger(HF_TListener.class);
    private HF_TMain iHFMain;

    HF_TListener(HF_TMain main)
    {
        iHFMain = main;
    }

    public void HandleHFEvent(HF_TEvent aEvent)
    {
        String msg;
        // Any type other than 1 or 2 falls through both branches and is ignored.
        byte type = aEvent.GetType();
        // 1: new files arrived, 2: exception in the hotfolder
        if (type == 1)
        {
            DoInput(aEvent.GetHotFolder(), aEvent.GetFiles());
        }
        else if (type == 2)
        {
            Exception x = aEvent.GetException();
            if (x != null)
            {
                msg = "Problem in HF " + aEvent.GetHotFolder() + " : " + x.getMessage();
                sLogger.error(msg);
                if (sLogger.isDebugEnabled()) sLogger.error("", x);
                // For a failed move to the work folder, each file of the event is logged with its
                // target, so the stranded files can be found.
                if (x instanceof HF_EWDMoveException)
                {
                    File[] files = aEvent.GetFiles();
                    for (int i = 0; files != null && i < files.length; i++)
                    {
                        msg = "Problem while moving " + files[i] + "  to " + aEvent.GetWorkFolder();
                        sLogger.error(msg);
                    }

                }
            }
        }
    }//HandleHFEvent

    //here we get a couple of new files => we should send them to the server
    private void DoInput(File aHotFolder, File[] aFiles)
    {
        // A null file list does nothing: no alert is sent and nothing is moved.
        if (aFiles != null)
        {
            String msg;
            String id = null;
            BG_TURL[] inputurls = null;

            try
            {
                // getCanonicalPath can throw IOException, which is caught below like a failure in
                // NewFilesArrived and sends the whole batch to the error folder.
                BG_TURL hotfolder = BG_TURL.LocalToBG_TURL(aHotFolder.getCanonicalPath());

                inputurls = new BG_TURL[aFiles.length];

                for (int i = 0; i < aFiles.length; i++)
                {
                    inputurls[i] = BG_TURL.LocalToBG_TURL(aFiles[i].getCanonicalPath());
                }

                iHFMain.NewFilesArrived(hotfolder, inputurls);

            }
            catch (Exception e)
            {
                // Any failure treats every file of the batch as unprocessed, even if conversion
                // had already succeeded for some of them.
                sLogger.error("Problem while processing files for HF:" + aHotFolder, e);
                //Send redalert
                SendRedAlert("Problem while processing incoming (" + aFiles.length + ") files on HotFolder " + aHotFolder + " . (Check the subfolder <error>)", e);
                //Move to the error folder
                WhenErrorOnFilesArrived(aHotFolder, aFiles);
            }
        }
    }//DoInput

    //Send a red alert when a hotfolder has some problems
    private void SendRedAlert(String aMessage, Exception aException)
    {
        iHFMain.SendAlert("HotFolder server", "HotFolder: problem processing new incoming file", null, aMessage, null, aException);
    }

    private void WhenErrorOnFilesArrived(File aHotFolder, File[] aFiles)
    {
        try
        {
            // Files go to a subfolder named "error" directly under the hotfolder, the place the
            // alert text tells the user to check.
            File errf = new File(aHotFolder, "error");
            if (!errf.exists())
            {
                errf.mkdirs();
            }
            // Checked again because mkdirs may fail; in that case the files are left where they
            // are and nothing is logged.
            if (errf.exists())
            {
                File newFile;
                for (int i = 0; i < aFiles.length; i++)
                {
                    newFile = MoveFile2Folder(aFiles[i], errf);
                    if (newFile != null)
                    {
                        sLogger.error("Moved unprocessed file to " + newFile);
                    }
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Moves a file into a folder and returns its new location, or null if it could not be placed
     * there. It tries a rename first, then deletes an existing target and renames again, and
     * finally falls back to a copy.
     */
    private static File MoveFile2Folder(File aFile, File aToFolder)
    {
        File newFile = null;
        if (!aToFolder.exists())
        {
            aToFolder.mkdirs();
        }

        File tofile = new File(aToFolder, aFile.getName());

        boolean done = aFile.renameTo(tofile);

        if (!done)
        {
            // A rename can fail because a file of the same name is already in the folder, so that
            // file is deleted and the rename tried once more.
            if (tofile.exists())
            {
                boolean deleted = tofile.delete();
                if (deleted)
                {
                    done = aFile.renameTo(tofile);
                    if (done)
                    {
                        newFile = tofile;
                    }
                }
            }

            if (!done)
            {
                // BG_TUtils.CopyFile reports success by returning null, and any other value is its
                // error text. For example, if both renames fail and the copy succeeds, the target
                // in the error folder is returned.
                String err = BG_TUtils.CopyFile(aFile, tofile, false);
                if (err == null)
                {
                    done = true;
                    newFile = tofile;
                }
                else
                {
                    sLogger.error("Problem moving " + aFile + " to " + aToFolder + " : " + err);
                }
            }
        }
        else
        {
            newFile = tofile;
        }
        return newFile;

    }//MoveFile2Folder
}
