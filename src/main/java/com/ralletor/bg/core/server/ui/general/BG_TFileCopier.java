/*
 * Copies server-side files and folders into a destination folder on a background Swing worker and
 * delivers the URLs of the copied files through a CompletableFuture. copyFilesAsync first checks
 * the "files.manage" permission and asks the user to confirm any overwrites the notification proxy
 * reports; if either is refused, it returns null instead of a future. The worker then queries
 * basic info for each requested URL, expands folders recursively into a flat list of
 * file/destination-folder pairs while creating the matching folders, and copies the files one at a
 * time through a file-server proxy. Missing files and per-file failures are shown as error dialogs
 * on the event thread and then skipped. The panel's cancel sets a flag that is checked before each
 * file, so stopping yields the files copied so far.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Window;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Keeps the owner window used as parent for dialogs and the host used to open a new file-server
 * connection for each copy run.
 */
public class BG_TFileCopier {

    private String iHost;
    private Window iOwner;

    public BG_TFileCopier(Window aOwner, String aHost) {
        iOwner = aOwner;
        iHost = aHost;
    }

    /**
     * Callers must check for null, which means the permission check or the user's confirmation
     * refused the copy. Otherwise the future is completed from done() with the destination URLs of
     * the files that copied, or completed exceptionally if the background work threw.
     */
    public CompletableFuture<List<BG_TURL>> copyFilesAsync(final BG_TURL[] aFiles, final BG_TURL aDestination) {
        if (!BG_TPerm.UAR("files.manage")) {
            BG_EUARException.Msg(iOwner, new BG_EUARException("files.manage"));
            return null;
        }

        if (!isCopyAllowedByUser(iOwner, aFiles, aDestination)) return null;

        final CompletableFuture<List<BG_TURL>> result = new CompletableFuture<List<BG_TURL>>();

        CopyFilesPanel panel = new CopyFilesPanel();
        CopyFilesWorker worker = new CopyFilesWorker(panel, aFiles, aDestination, result);
        // The panel gets the worker before the work starts, so its cancel() can reach the worker
        // through getSwingWorker().
        panel.setSwingWorker(worker);
        worker.execute();

        // The worker is already running when the activity is requested, so copying does not wait
        // for the panel to appear.
        panel.requestAddActivity(iOwner);

        return result;
    }

    /**
     * Only the top-level file names are checked for overwrites, not the contents of folders. If
     * the proxy reports nothing, the copy is allowed without asking.
     */
    private boolean isCopyAllowedByUser(Window aWindow, final BG_TURL[] aFiles, final BG_TURL aDestination) {
        try {
            NTF_TProxy n = BG_TResourceContainer.getInstance().getResource(NTF_TProxy.class);
            List<String> files = new ArrayList<String>(aFiles.length);
            for (BG_TURL file : aFiles) {
                files.add(file.FileName());
            }
            Vector affMimics = n.VerifyOverwrite(aDestination, files);
            if (affMimics != null && affMimics.size() > 0) {
                // Any answer other than 2 from Msg.yesc lets the copy go ahead, and 2 aborts it.
                int answer = 2;
                // A single file gets a message naming it, and several files get a generic plural
                // message.
                if (files.size() == 1) {
                    answer = Msg.yesc(aWindow, Loc.translate("applications.message.replacewithcopy", files.get(0)),
                            Loc.translate("applications.info.replacewithcopy"),
                            Loc.translate("applications.caption.REPLACE"));
                }
                else {
                    answer = Msg.yesc(aWindow, Loc.translate("applications.message.replacewithcopies"),
                            Loc.translate("applications.info.replacewithcopies"),
                            Loc.translate("applications.caption.REPLACE"));
                }
                if (answer != 2) return true; else return false;
            }
        }
        catch (Exception e) {
            // Any failure while checking, such as a missing proxy resource, is shown as a copy
            // failure and blocks the copy.
            e.printStackTrace();
            Msg.err(aWindow, Loc.translate("applications.message.copyfailed"), Loc.translate("applications.info.copyfailed"));
            return false;
        }
        return true;
    }

    /**
     * Runs the copy off the event thread. iStopped is the only state it shares with the panel:
     * cancel() sets it and the copy loop reads it.
     */
    private class CopyFilesWorker extends SwingWorker<List<BG_TURL>, Void> {

        private BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> iActivityPanel;
        private BG_TURL[] iFiles;
        private BG_TURL iDestination;
        private CompletableFuture<List<BG_TURL>> iResult;
        private boolean iStopped = false;

        public CopyFilesWorker(BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> aPanel, BG_TURL[] aFiles,
                BG_TURL aDestination, CompletableFuture<List<BG_TURL>> aResult) {
            super();
            iActivityPanel = aPanel;
            iFiles = aFiles;
            iDestination = aDestination;
            iResult = aResult;
        }

        /**
         * Does not interrupt a copy already in progress; the flag takes effect before the next
         * file.
         */
        public void stop() {
            iStopped = true;
        }

        @Override
        protected List<BG_TURL> doInBackground() throws Exception {
            List<BG_TURL> filesCopied = new ArrayList<BG_TURL>();

            // The finally block cancels this connection whether the run finishes, stops early or
            // throws.
            FS_TProxy fs = new FS_TProxy(iHost);
            try {
                // Expansion finishes before any copying starts, so destination folders exist even
                // if the user stops before the first file.
                List<CopyFileInfo> files = getFilesToCopy(iFiles, iDestination, fs);

                // The total is summed once so that progress can be shown as copied out of total.
                long totalBytes = 0;
                for (CopyFileInfo i : files) {
                    totalBytes += i.getFileInfo().GetSize();
                }

                DecimalFormat f = new DecimalFormat("0.0");
                long copiedBytes = 0;
                for (int i = 0; i < files.size(); i++) {
                    CopyFileInfo fileToCopy = files.get(i);
                        BG_TFileInfo fileInfo = fileToCopy.getFileInfo();
                        long size = (long) fileInfo.GetSize();
                        final BG_TURL source = fileInfo.GetURL();
                        BG_TURL destination = fileToCopy.getDestinationFolder().Child(source.FileName());

                        // The count includes the current file. With 5 files the first message
                        // reports 5 and the last reports 1, which selects the singular text.
                        int remainingCount = files.size() - i;
                        // Bytes are shown as megabytes with one decimal, so 3670016 bytes divided
                        // by 1048576 gives "3.5".
                        String copiedMB = f.format(copiedBytes / Math.pow(1024, 2));
                        String totalMB = f.format(totalBytes / Math.pow(1024, 2));
                        String message;
                        if (remainingCount == 1) {
                            message = Loc.translate("applications.copy.copying1file");
                        }
                        else {
                            message = Loc.translate("applications.copy.copyingxfiles", remainingCount);
                        }
                        firePropertyChange("message", "", message);
                        firePropertyChange("stage", "", Loc.translate("applications.copy.copyingfile", source.FileName()));
                        firePropertyChange("progressInfo", "", Loc.translate("applications.copy.copyprogress", copiedMB, totalMB));

                        // The flag is checked after the progress events. A stopped run returns the
                        // files finished so far, and done() completes the future normally with
                        // that partial list.
                        if (iStopped) return filesCopied;

                        try {
                            // A false return is turned into an exception, so both kinds of failure
                            // go through the same reporting path and the loop continues.
                            if (fs.CopyTheFileEx(fileInfo.GetURL(), destination, false)) {
                                filesCopied.add(destination);
                            }
                            else {
                                throw new RuntimeException("Copy failed");
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // invokeAndWait holds the worker until the Runnable has run on the
                            // event thread. The panel is added to the activity window first, so
                            // getWindowAncestor can find a parent for the dialog.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    String fileName = source.FileName();
                                    BG_TActivityWindow.addActivity(iOwner, iActivityPanel);
                                    Msg.err(SwingUtilities.getWindowAncestor(iActivityPanel),
                                            Loc.translate("applications.message.couldnotcopyfile", fileName),
                                            Loc.translate("applications.info.couldnotcopyfile"));
                                }
                            });
                        }
                    // Failed files are counted too, so the progress figure moves past a failure
                    // instead of stalling.
                    copiedBytes += size;
                }
            }
            finally {
                if (fs != null) fs.CancelConnection();
            }
            return filesCopied;
        }

        @Override
        protected void done() {
            try {
                // get() rethrows any exception from doInBackground wrapped in an
                // ExecutionException, and that becomes the future's exceptional completion.
                List<BG_TURL> fileList = get();
                iResult.complete(fileList);
            } catch (Exception ex) {
                ex.printStackTrace();
                iResult.completeExceptionally(ex);
            }
        }

        /** Queries the fileserver based either on the explicitly specified files (in aFiles) or on
         * folders within which are added ALL files at the top level and in all sub-folders.
         */
        private List<CopyFileInfo> getFilesToCopy(BG_TURL[] aFiles, BG_TURL aDestinationFolder, FS_TProxy fs) throws Exception {
            // getFileInfo has already dropped sources it could not find, so top can be shorter
            // than aFiles.
            List<BG_TFileInfo> top = getFileInfo(aFiles, fs);

            ArrayList<CopyFileInfo> files = new ArrayList<CopyFileInfo>(aFiles.length);

            for (BG_TFileInfo i : top) {
                addFilesToCopy(files, i, aDestinationFolder, fs);
            }
            return files;
        }

        /** Gets BasicInfo for the given files; missing files are reported and skipped
         */
        private List<BG_TFileInfo> getFileInfo(final BG_TURL[] aFiles, final FS_TProxy fs) throws Exception {
            List<BG_TFileInfo> res = new ArrayList<BG_TFileInfo>(aFiles.length);

            // One server query asks only for the BasicInfo path of every URL. The response maps
            // each URL to a table keyed by the requested path.
            Hashtable paths = new Hashtable();
            paths.put("BasicInfo", BG_TAnyNull.sInstance);
            Hashtable response = fs.Query(new Vector(Arrays.asList(aFiles)), paths, false);

            for (final BG_TURL file : aFiles) {
                Hashtable fileInfo = (Hashtable)response.get(file);
                if (fileInfo != null) {
                    BG_TFileInfo i = (BG_TFileInfo)fileInfo.get("BasicInfo");
                    res.add(i);
                }
                else {
                    System.out.println("Copying " + file + " failed. Could not get BasicInfo.");
                    // The worker waits while the missing-file error is shown and then goes on with
                    // the remaining URLs.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            BG_TActivityWindow.addActivity(iOwner, iActivityPanel);
                            Msg.err(SwingUtilities.getWindowAncestor(iActivityPanel),
                                    Loc.translate("applications.message.couldnotcopyfile", file.FileName()),
                                    Loc.translate("applications.info.fileismissing"));
                        }
                    });
                }
            }
            return res;
        }

        /** Adds files to be copied to aAddTo; folders are created at the destination
         * and their children are added recursively
         */
        private void addFilesToCopy(List<CopyFileInfo> aAddTo, BG_TFileInfo aFileInfo, BG_TURL aFileDestination, FS_TProxy aFileServer) throws Exception {
            // type 0: folder
            if (aFileInfo.GetType() == 0) {
                // Children go under a subfolder of the same name. For example, copying /a/docs
                // into /b sends /a/docs/x.txt to /b/docs/x.txt.
                BG_TURL folderDestination = aFileDestination.Child(aFileInfo.GetURL().FileName());
                try {
                    // Folder creation happens during expansion. Any failure other than "already
                    // exists" is only printed, so the recursion continues.
                    aFileServer.CreateFolder(aFileDestination, aFileInfo.GetURL().FileName(), aFileInfo.GetURL());
                } catch(BG_EException ex) {
                    // folder already exists: expected, not reported
                    boolean expectedException = false;
                    // "Already exists" is recognised by the exception's subclass name together
                    // with a substring of the server's message text.
                    if ("FS_ECouldNotCreateFolder".equals(ex.GetSubClassName())){
                        String msg = ex.GetMessage();
                        if(msg!=null) {
                            if(msg.contains("Cannot create a file when that file already exists")) {
                                expectedException = true;
                            }
                        }
                    }
                    if(!expectedException) {
                        // report unexpected exception
                        ex.printStackTrace();
                    }
                }
                // Each child recurses with folderDestination as its target, so nested folders are
                // mapped one level at a time.
                List<BG_TFileInfo> children = aFileServer.Children(aFileInfo.GetURL(), "*", "*", false, 0, false, true).toVector();
                for (BG_TFileInfo i : children) {
                    addFilesToCopy(aAddTo, i, folderDestination, aFileServer);
                }
            }
            else {
                // A non-folder entry keeps its destination folder; the file name is appended with
                // Child when the file is copied.
                aAddTo.add(new CopyFileInfo(aFileInfo, aFileDestination));
            }
        }
    }

    /**
     * Pairs a source file's info with the folder it is copied into. The target URL is built later
     * from the source's file name.
     */
    private static class CopyFileInfo {
        private BG_TFileInfo iFileInfo;
        private BG_TURL iDestinationFolder;

        public CopyFileInfo(BG_TFileInfo aFileInfo, BG_TURL aDestinationFolder) {
            iFileInfo = aFileInfo;
            iDestinationFolder = aDestinationFolder;
        }

        public BG_TFileInfo getFileInfo() {
            return iFileInfo;
        }

        public BG_TURL getDestinationFolder() {
            return iDestinationFolder;
        }
    }

    /**
     * The panel starts in an indeterminate "preparing" state because the file count and sizes are
     * unknown until expansion finishes.
     */
    private class CopyFilesPanel extends BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> {

        public CopyFilesPanel() {
            this.setMessage(Loc.translate("applications.message.preparing"));
            this.setStage(Loc.translate("applications.stage.preparingcopy"));
            getProgressBar().setIndeterminate(true);
        }

        /**
         * Casts the attached worker, so setSwingWorker must have been given a CopyFilesWorker.
         * This override only sets the stop flag, so the worker returns normally and done()
         * delivers the partial list.
         */
        @Override
        public void cancel() {
            ((CopyFilesWorker)getSwingWorker()).stop();
        }
    }
}
