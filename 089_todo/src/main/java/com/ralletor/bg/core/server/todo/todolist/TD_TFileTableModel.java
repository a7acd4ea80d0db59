package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TViewLabel;

import java.awt.Window;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for the table that is shown in the todo panel to display the
 * files of the todo. The information of these files is retrieved in
 * background.
 */
public class TD_TFileTableModel extends AbstractTableModel {
    public static final int sColumnCount = 3;

    public static final short sFileCol = 0;
    public static final short sViewCol = 1;
    public static final short sFolderCol = 2;

    /** The list of files */
    private Vector<BG_TURL> mFiles;
    /** The view labels for the files */
    private HashMap<BG_TURL, PL_TViewLabel> mViewLabels;
    /** The gathered file types (retrieved using the file server) */
    private HashMap<BG_TURL, String> mFileTypes;
    /** The viewer handler for viewing the files */
    private FS_IViewerHandler mViewerHandler;
    /** The ProxyProvider */
    private PL_TProxyProvider mProxyProvider;

    /** The current file info retriever worker */
    private FileInfoRetriever mFileInfoRetriever;

    /**
     * Creates a new instance.
     *
     * @param proxyProvider
     *            The proxy provider.
     */
    public TD_TFileTableModel(PL_TProxyProvider proxyProvider) {
        mProxyProvider = proxyProvider;
        mFiles = new Vector<BG_TURL>();
        mFileTypes = new HashMap<BG_TURL, String>();
    }

    /**
     * Sets the viewer handler.
     *
     * @param viewerHandler
     *            The new viewer handler.
     */
    public void setViewerHandler(FS_IViewerHandler viewerHandler) {
        mViewerHandler = viewerHandler;
    }

    /**
     * Sets the list of files for this table model.
     *
     * @param pFiles
     *            The new list of files.
     */
    public void setFiles(Vector<BG_TURL> pFiles) {
        // Passing the same Vector instance again does nothing, so in-place edits to the current
        // list are not picked up and no new retrieval starts.
        if (mFiles == pFiles) {
            return;
        }
        mFiles = pFiles;
        // Server file types from the previous list are dropped, so getFileType falls back to the
        // extension until the new worker reports.
        mFileTypes.clear();
        if (mViewLabels == null) {
            mViewLabels = new HashMap<BG_TURL, PL_TViewLabel>();
        } else {
            mViewLabels.clear();
        }
        // cancel(true) interrupts the previous worker, which stops at its Thread.interrupted
        // checks.
        if (mFileInfoRetriever != null) {
            mFileInfoRetriever.cancel(true);
        }
        // A null list shows zero rows and leaves mViewLabels empty; no worker is started.
        if (mFiles == null) {
            this.fireTableDataChanged();
            return;
        }
        // One label per URL; a duplicate URL keeps only the last label. Labels start disabled and
        // are enabled only once the worker publishes a view state that makes them viewable.
        for (BG_TURL url : mFiles) {
            PL_TViewLabel viewLabel = new PL_TViewLabel();
            viewLabel.setAutoUpdate(false);
            viewLabel.setViewerHandler(mViewerHandler);
            viewLabel.setFSProxy(Finder.getFileServer());
            viewLabel.setUrl(url);
            viewLabel.setEnabled(false);
            mViewLabels.put(url, viewLabel);
        }
        this.fireTableDataChanged();
        // The worker copies the list, so changes to the model's Vector after this point do not
        // affect the running retrieval.
        mFileInfoRetriever = new FileInfoRetriever(mFiles);
        mFileInfoRetriever.execute();
    }

    /**
     * Returns a file for a given row of this table model.
     *
     * @param rowIndex
     *            The row.
     *
     * @return File file.
     */
    public BG_TURL getFile(int rowIndex) {
        // Index must be below getRowCount(); with a null list there are no valid rows.
        return mFiles.get(rowIndex);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return sColumnCount;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        if (mFiles == null) {
            return 0;
        }
        return mFiles.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Every column gets the URL itself.
        return mFiles.get(rowIndex);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Returns whether a file is viewable, as reported by its view label.
     *
     * @param pFile
     *            The file to check.
     *
     * @return <code>true</code> if the file is viewable.
     */
    public boolean isViewable(BG_TURL pFile) {
        // pFile must belong to the current list. For any other file get returns null and this call
        // throws NullPointerException.
        return (mViewLabels.get(pFile)).isViewable();
    }

    /**
     * Returns the view label for a given file.
     *
     * @param pFile
     *            The file.
     *
     * @return PL_TViewLabel The view label.
     */
    public PL_TViewLabel getViewLabel(BG_TURL pFile) {
        return mViewLabels.get(pFile);
    }

    /**
     * Performs viewing of a single file
     *
     * @param pFile
     *            The file to view.
     * @param pCaller
     *            The caller component.
     */
    public void viewFile(BG_TURL pFile, JComponent pCaller) {
        // Silently does nothing for unknown or not viewable files.
        if (mViewLabels.get(pFile) == null
                || mViewLabels.get(pFile).isViewable() == false) {
            return;
        }
        // Busy is switched on before the blocking info query and switched off in finally, so it
        // also ends when View throws.
        Window window = (Window) BGUtilities.WOAForComponent(pCaller);
        BGUtilities.setGlobalBusyOn(window);
        // This query runs on the calling thread; on failure the array holds a single null.
        BG_TFileInfo[] fileInfo = {retrieveFileInfo(pFile)};
        try {
            mViewerHandler.View(window, fileInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            BGUtilities.setGlobalBusyOff(window);
        }
        return;
    }

    /**
     * Returns the file type for a file url.
     *
     * @param pUrl
     *            The file url.
     *
     * @return String The file type.
     */
    public String getFileType(BG_TURL pUrl) {
        // A type reported by the file server wins. Otherwise the extension is used without its
        // leading dot and upper-cased, e.g. ".pdf" gives "PDF"; no extension gives "".
        String type = mFileTypes.get(pUrl);
        if (type == null) {
            String string = pUrl.Extension();
            if (string == null) {
                return "";
            }
            if (string.startsWith(".")) {
                string = string.substring(1);
            }
            return string.toUpperCase();
        } else {
            return type;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int pColumn) {
        switch (pColumn) {
        case sFileCol:
            return Loc.translate("todo.column.file");
        case sViewCol:
            return Loc.translate("todo.column.view");
        case sFolderCol:
            // The folder column has an empty header.
            return "";
        default:
            return super.getColumnName(pColumn);
        }
    }

    /**
     * Returns null for a null URL or when the query fails in any way; errors are only printed.
     */
    private BG_TFileInfo retrieveFileInfo(BG_TURL pUrl) {
        BG_TFileInfo result = null;
        if (pUrl == null) {
            return result;
        }
        try {
            Hashtable ht = new Hashtable(2);
            ht.put("Info", BG_TAnyNull.sInstance);
            ht = mProxyProvider.GetFileServerProxy().Query(pUrl, ht);
            result = (BG_TFileInfo) ht.get("Info");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    /**
     * This worker acquires the file info, and publishes it continuously.
     */
    private class FileInfoRetriever extends
            SwingWorker<Void, Hashtable<String, Object>> {

        /** A copy of the list of files to process */
        private Vector<BG_TURL> mFiles;

        /**
         * Constructor.
         *
         * @param pFiles
         *            The list of files to process.
         */
        public FileInfoRetriever(Vector<BG_TURL> pFiles) {
            mFiles = new Vector<BG_TURL>(pFiles);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.SwingWorker#doInBackground()
         */
        protected Void doInBackground() throws Exception {
            // Only one instance of this SW is running at a time on the model
            synchronized (TD_TFileTableModel.this) {
                // URL to BG_TFileInfo, filled only for files whose query returned info; the
                // verification loop reads it.
                Hashtable fileInfo = new Hashtable();
                // First, acquire the file info
                try {
                    Hashtable querykeys = new Hashtable(2);
                    querykeys.put("Info", BG_TAnyNull.sInstance);
                    // An interruption from cancel(true) is honoured here before the batch query
                    // and before each verification, not during them.
                    if (Thread.interrupted()) {
                        return null;
                    }
                    // One batch query covers all files; the result maps each URL to its own table
                    // of queried keys.
                    Hashtable fileinfos =
                            mProxyProvider.GetFileServerProxy().Query(mFiles,
                                    querykeys, false);
                    for (Iterator iter = fileinfos.entrySet().iterator(); iter
                            .hasNext();) {
                        Entry entry = (Entry) iter.next();
                        BG_TURL url = (BG_TURL) entry.getKey();
                        BG_TFileInfo info =
                                (BG_TFileInfo) ((Hashtable) entry.getValue())
                                        .get("Info");
                        // Files without info are left out here and are therefore never verified,
                        // so their labels stay disabled.
                        if (info != null) {
                            fileInfo.put(url, info);
                        }
                    }
                    // Publish
                    Hashtable<String, Object> updateKeyMap =
                            new Hashtable<String, Object>();
                    // The whole nested result is published; process pulls "Info" out of each URL's
                    // table.
                    updateKeyMap.put("Info", fileinfos);
                    this.publish(updateKeyMap);
                } catch (Throwable t) {
                    // If the batch query fails, fileInfo stays empty and no view states are
                    // published.
                    t.printStackTrace();
                }

                // Then get the view state
                for (BG_TURL url : mFiles) {
                    BG_TFileInfo info =
                            (BG_TFileInfo) fileInfo.get(url);
                    if (info == null) {
                        continue;
                    }
                    // Fill an updateKeyMap for the publishing
                    Hashtable<String, Object> updateKeyMap =
                            new Hashtable<String, Object>();
                    // And verify the files
                    if (mViewerHandler.IsViewable(info)) {
                        if (Thread.interrupted()) {
                            return null;
                        }
                        Byte yesno = mViewerHandler.VerifyViewFiles(url);
                        Hashtable ht = new Hashtable();
                        ht.put(url, yesno);
                        updateKeyMap.put("ViewState", ht);
                    } else {// no need for verify checking when it's not viewable
                        Hashtable ht = new Hashtable();
                        // -2 marks a file as not viewable without asking the viewer handler to
                        // verify it.
                        ht.put(url, (byte) -2);
                        updateKeyMap.put("ViewState", ht);
                    }
                    // Publish
                    this.publish(updateKeyMap);
                } // end for
                return null;
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.SwingWorker#process(java.util.List)
         */
        protected void process(List<Hashtable<String, Object>> chunks) {
            // Runs on the event dispatch thread, possibly with several published chunks merged
            // into one call.
            for (Hashtable<String, Object> ht : chunks) {
                // Update the info we receive
                Hashtable gottenFileInfo =
                        (Hashtable) ht.get("Info");
                if (gottenFileInfo != null) {
                    Entry entry;
                    for (Iterator iter =
                            gottenFileInfo.entrySet().iterator(); iter
                            .hasNext();) {
                        entry = (Entry) iter.next();
                        BG_TURL url = (BG_TURL) entry.getKey();
                        Hashtable value = (Hashtable) entry.getValue();
                        if (value != null) {
                            BG_TFileInfo info =
                                    (BG_TFileInfo) value.get("Info");
                            if (info != null) {
                                // Overrides the extension-based type returned by getFileType.
                                mFileTypes.put(url, info.GetFileType());
                                // and set the info on the viewlabels
                                PL_TViewLabel label = mViewLabels.get(url);
                                if (label != null) {
                                    label.setFileInfo(info);
                                }
                            }
                        }
                    }
                }
                // Update the viewstate on the viewlabels
                Hashtable<BG_TURL, Byte> viewStateMap =
                        (Hashtable<BG_TURL, Byte>) ht
                                .get("ViewState");
                if (viewStateMap != null) {
                    for (Iterator iter =
                            viewStateMap.entrySet().iterator(); iter
                            .hasNext();) {
                        Entry<BG_TURL, Byte> entry =
                                (Entry<BG_TURL, Byte>) iter.next();
                        BG_TURL url = entry.getKey();
                        Byte viewstate = entry.getValue();
                        PL_TViewLabel label = mViewLabels.get(url);
                        if (label != null) {
                            label.setViewState(viewstate);
                            // enable the label if it is viewable
                            label.setEnabled(label.isViewable());
                        }
                    }
                }
            }// end for over the chunks
            // and fire changes for the whole table
            TD_TFileTableModel.this.fireTableDataChanged();
        }
    }

}
