/*
 * Shows the files directly inside one cloud folder as a lazily paged, sortable Swing table, and
 * offers actions to open the selected files in a viewer or download them to the local downloads
 * folder. The caller sets the folder's node id and path (plus an optional filter), then calls
 * refresh. The model's scroll data provider then builds a JSON search query from the node id, the
 * selected sort header and the filter, and fetches each page through the cloud proxy. Cloud events
 * received from the event broker are matched against the root path to refresh the table or drop
 * one row, always on the Swing event thread. Call dispose when the table is discarded so the model
 * stops receiving events.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TFileIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSizeFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TURLDownloader;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableUtilities;
import com.dorviza.server.cloud.map.clt.CM_TFolderEntry;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

public class FS_TCloudTable extends BG_TTable {
    static {
        // Registers a CloudEvent type filter with the shared event listener once, when the class
        // is loaded, so that events of that type are delivered to the handlers each model instance
        // adds; a failure is only printed.
        try {
            Hashtable<String, String> lFilter = new Hashtable<String, String>();
            lFilter.put("Type", "CloudEvent");
            BG_TEBListener.GetInstance().AddFilter(lFilter);
        } catch (Exception lException) {
            lException.printStackTrace();
        }
    }

    /**
     * Model column indices, not view positions; the renderers, the header names and the sort
     * attribute mapping all switch on these values.
     */
    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_MODIFIED = 1;
    public static final int COLUMN_OPERATOR = 2;
    public static final int COLUMN_LOCATION = 3;
    public static final int COLUMN_FILE_SIZE = 4;
    public static final int COLUMN_FILE_MODIFIED = 5;
    /**
     * Number of model columns, passed to the model as its column count.
     */
    public static final int COLUMN_COUNT = 6;

    /**
     * Node id of the folder being listed; while it is null every page request returns an empty
     * page.
     */
    private String mRootNodeId;
    /**
     * Path of the folder being listed, compared against event paths to decide whether a change
     * concerns this table.
     */
    private String mRootPath;

    /**
     * Optional extra query clause added to the search; null means no extra filtering.
     */
    private FS_ICloudFilter mFilter;

    private ColumnSelector mColumnSelector;
    private ViewFilesAction mViewFilesAction;
    private SaveToDownloadsFolderAction mSaveToDownloadsFolderAction;

    /**
     * Builds every column once and registers it with the column selector, but leaves only Name,
     * Size and Date visible at first; the rest can be shown from the header popup menu.
     */
    public FS_TCloudTable() {
        putClientProperty("paintInactiveSelectionBackground", true);

        this.getTableHeader().setReorderingAllowed(true);

        // set the model
        CloudFilesModel model = new CloudFilesModel();

        // Turned off before setModel so the table does not generate default columns; all columns
        // are created by hand below.
        this.setAutoCreateColumnsFromModel(false);
        this.setModel(model);
        TableColumn[] lColumns = new TableColumn[model.getColumnCount()];
        // The array starts empty and is filled slot by slot through setTableColumn inside the
        // loop.
        this.mColumnSelector = new ColumnSelector(this, lColumns);

        // set columns, renderers and sizes.
        DefaultRenderer lRenderer = new DefaultRenderer();
        for (short lColumn = 0; lColumn < model.getColumnCount(); lColumn++) {
            // Columns the selector reports as not showable get no TableColumn, so their slot in
            // the selector stays unset.
            if (!this.mColumnSelector.isColumnShowable(lColumn)) {
                continue;
            }

            int lDefaultColumnWidth = this.getDefaultColumnWidth(lColumn);
            TableColumn lTableColumn = new TableColumn(lColumn, lDefaultColumnWidth, lRenderer, null);
            // The identifier is the boxed short model index, so lookups by identifier must use a
            // Short rather than an Integer.
            lTableColumn.setIdentifier(lColumn);

            // override certain renderers
            switch (lColumn) {
            case COLUMN_NAME:
                lTableColumn.setCellRenderer(new FileNameRenderer());
                break;

            case COLUMN_FILE_SIZE:
                lTableColumn.setCellRenderer(new FileSizeRenderer());
                this.setColumnHeaderAlignment(lColumn, SwingConstants.RIGHT);
                break;
            }

            // Each column is briefly added and then removed, so after the loop the table shows no
            // columns and the selector alone holds them.
            this.addColumn(lTableColumn);
            this.mColumnSelector.setTableColumn(lColumn, lTableColumn);
            this.removeColumn(lTableColumn);
        }

        // column selection popup
        BG_TColumnSelectionPopupMenu lPopupMenu = new BG_TColumnSelectionPopupMenu(this.mColumnSelector);
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(this.getTableHeader(), lPopupMenu);

        // Default visible columns, in this order: name, file size, file modification date.
        this.addColumn(this.mColumnSelector.getTableColumn(COLUMN_NAME));
        this.addColumn(this.mColumnSelector.getTableColumn(COLUMN_FILE_SIZE));
        this.addColumn(this.mColumnSelector.getTableColumn(COLUMN_FILE_MODIFIED));

        // Makes Name the initial sort column, which getPage reads when it builds the sort clause.
        this.selectColumnHeader(COLUMN_NAME);

        this.mViewFilesAction = new ViewFilesAction();
        this.mSaveToDownloadsFolderAction = new SaveToDownloadsFolderAction();
        this.getActionMap().put("viewFiles", this.mViewFilesAction);
        this.getActionMap().put("saveToDownloadsFolder", this.mSaveToDownloadsFolderAction);

        // This handler is attached after the initial header selection, so that selection does not
        // start a refresh; the later call to updateEnabledState disables both actions because no
        // row is selected yet.
        this.addPropertyChangeListener(new HeaderSelectionHandler());
        this.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        this.getModel().addTableModelListener(new TableModelHandler());

        // set enabled state of the actions.
        this.updateEnabledState();
    }

    /**
     * Only stores the value; the table content changes after the next refresh.
     */
    public void setRootNodeId(String pRootNodeId) {
        this.mRootNodeId = pRootNodeId;
    }

    /**
     * Only stores the value; it affects how later cloud events are matched, not the current rows.
     */
    public void setRootPath(String pRootPath) {
        this.mRootPath = pRootPath;
    }

    /**
     * Only stores the filter; it is applied on the next page request after a refresh.
     */
    public void setFilter(FS_ICloudFilter pFilter) {
        this.mFilter = pFilter;
    }

    /**
     * Asks the scroll model to reload its pages and then clears the selection, because the row
     * indices of the old selection no longer refer to the same entries.
     */
    public void refresh() {
        @SuppressWarnings("unchecked")
        BG_TScrollTableModel<CM_TFolderEntry> lModel = (BG_TScrollTableModel<CM_TFolderEntry>) this.getModel();
        lModel.refresh();
        this.clearSelection();
    }

    /**
     * Removes the model's event broker handler; without this the listener keeps a reference to the
     * model and keeps scheduling refreshes for a table that is no longer shown.
     */
    public void dispose() {
        ((CloudFilesModel) this.getModel()).dispose();
    }

    /**
     * Widths in pixels: Name 250, both date columns 100, every other column 50 (for example File
     * size and Operator).
     */
    private int getDefaultColumnWidth(int pColumn) {
        int lRet = 50;
        switch (pColumn) {
        case COLUMN_NAME:
            lRet = 250;
            break;

        case COLUMN_MODIFIED:
        case COLUMN_FILE_MODIFIED:
            lRet = 100;
            break;
        }
        return lRet;
    }

    /**
     * The cloud proxy is looked up from the shared resource container on each call rather than
     * stored.
     */
    private CM_TProxy getCloudProxy() throws Exception {
        return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
    }

    /**
     * Recomputes the enabled state of both actions; it is called from the constructor and whenever
     * the selection or the model changes.
     */
    private void updateEnabledState() {
        int lSelectedRowCount = this.getSelectedRowCount();

        // disable view if none of the selected files are viewable.
        boolean lHasViewableFile = false;
        // Uses only entries already held in the model's cache; View is enabled as soon as one of
        // them passes the viewable check.
        List<CM_TFolderEntry> lEntries = BG_TScrollTableUtilities.getSelectedCachedElements(this);
        for (CM_TFolderEntry lEntry : lEntries) {
            if (FS_TCloudUtilities.isViewable(lEntry)) {
                lHasViewableFile = true;
                break;
            }
        }
        // Save is enabled for any selection, whether or not the selected files are viewable.
        this.mViewFilesAction.setEnabled(lHasViewableFile);

        // save to downloads folder
        this.mSaveToDownloadsFolderAction.setEnabled(lSelectedRowCount > 0);
    }

    /**
     * Opens the selected files through the viewer handler taken from the resource container,
     * passing their full cloud paths.
     */
    private class ViewFilesAction extends AbstractAction {
        public ViewFilesAction() {
            this.putValue(Action.NAME, Loc.translate("p.m.VIEWER"));
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            try {
                // Reads the selected entries from the table; with nothing selected the action does
                // nothing.
                List<CM_TFolderEntry> lEntries = BG_TScrollTableUtilities.getSelectedElements(FS_TCloudTable.this);
                if (lEntries.isEmpty()) {
                    return;
                }

                // Keeps the selection order, so paths reach the viewer in the same order as the
                // selected rows.
                List<String> lPaths = new ArrayList<String>(lEntries.size());
                for (CM_TFolderEntry lEntry : lEntries) {
                    String lPath = lEntry.getFullPath();
                    lPaths.add(lPath);
                }

                // Any failure, including a missing viewer handler, is only printed, and nothing is
                // opened.
                FS_IViewerHandler lViewerHandler = BG_TResourceContainer.getInstance().getResource(
                        FS_IViewerHandler.class);
                lViewerHandler.ViewInBrowser(lPaths);
            } catch (Exception lException) {
                lException.printStackTrace();
            }
        }
    }

    /**
     * Downloads the selected files asynchronously into the user's downloads folder using one
     * content URL per entry.
     */
    private class SaveToDownloadsFolderAction extends AbstractAction {
        public SaveToDownloadsFolderAction() {
            this.putValue(Action.NAME, Loc.translate("applications.menuitem.SAVE_TO_DOWNLOADS_FOLDER")); // $NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            try {
                List<CM_TFolderEntry> lEntries = BG_TScrollTableUtilities.getSelectedElements(FS_TCloudTable.this);
                if (lEntries.isEmpty()) {
                    return;
                }

                // The destination comes from a shared utility and is not chosen by the user.
                File lFolderDestination = BGUtilities.getDownloadsFolder();

                // Running total of the selected entries' sizes, handed to the downloader together
                // with the URL list.
                int lFileSize = 0;
                List<URL> lUrls = new ArrayList<URL>(lEntries.size());
                for (CM_TFolderEntry lEntry : lEntries) {
                    lFileSize += lEntry.getFileSize();

                    // If building any URL fails, the exception leaves the loop and no download
                    // starts for any of the entries.
                    URL lUrl = this.getUrl(lEntry);
                    lUrls.add(lUrl);
                }

                // The enclosing window is passed so the downloader can attach its UI to it; it is
                // null if the table is not shown in a window.
                Window lWindow = SwingUtilities.getWindowAncestor(FS_TCloudTable.this);

                BG_TURLDownloader lDownloader = new BG_TURLDownloader(lWindow);
                lDownloader.setDestinationFolder(lFolderDestination);
                lDownloader.downloadUrlsAsync(lUrls, lFileSize);
            } catch (Exception lException) {
                lException.printStackTrace();
            }
        }

        private URL getUrl(CM_TFolderEntry pEntry) throws Exception {
            String lPath = pEntry.getFullPath();
            String lHost = BG_TResourceContainer.getInstance().GetHost();

            String lUrl = null;
            // Read on every call, so a change to the system property applies to the next download.
            String lUseTunnel = System.getProperty("bgm.usetunnel"); // $NON-NLS-1$

            // Only the exact value 1 selects HTTPS on the default port; an unset property or any
            // other value uses plain HTTP on port 38560.
            if ("1".equals(lUseTunnel)) { // $NON-NLS-1$
                lUrl = "https://" + lHost + "/CM/CONTENT/v0/" + lPath; // $NON-NLS-1$ //$NON-NLS-2$
            } else {
                lUrl = "http://" + lHost + ":38560/CM/CONTENT/v0/" + lPath; // $NON-NLS-1$ //$NON-NLS-2$
            }

            // A host or path that does not form a valid URL makes this throw, which the action
            // catches and prints.
            return new URL(lUrl);
        }
    }

    /**
     * Right-aligned size column; the model supplies the whole folder entry as the cell value, and
     * this renderer turns it into formatted text.
     */
    private class FileSizeRenderer extends BG_TDefaultTableCellRenderer {
        private BG_TSizeFormatter mSizeFormatter;

        public FileSizeRenderer() {
            this.setHorizontalAlignment(SwingConstants.RIGHT);

            this.mSizeFormatter = new BG_TSizeFormatter();
        }

        @Override
        public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected,
                boolean pHasFocus, int pRow, int pColumn) {
            // A null value is passed on unchanged so the cell renders empty.
            if (pValue != null) {
                CM_TFolderEntry lEntry = (CM_TFolderEntry) pValue;
                pValue = this.formatFileSize(lEntry.getFileSize());
            }

            return super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
        }

        /**
         * Negative sizes are shown as two dashes; zero and positive sizes go through the shared
         * size formatter.
         */
        private String formatFileSize(long pFileSize) {
            String lRet = ""; // $NON-NLS-1$

            if (pFileSize < 0) {
                lRet = "--"; // $NON-NLS-1$
            } else {
                lRet = this.mSizeFormatter.getString(Long.valueOf(pFileSize));
            }
            return lRet;
        }
    }

    /**
     * Shows the entry name with an icon chosen by the text after the last dot.
     */
    private class FileNameRenderer extends BG_TDefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected,
                boolean pHasFocus, int pRow, int pColumn) {
            Component lComponent = null;
            // The cell value is the folder entry itself, not its name.
            if (pValue != null) {
                CM_TFolderEntry lEntry = (CM_TFolderEntry) pValue;
                String lFileName = lEntry.getName();

                lComponent = super.getTableCellRendererComponent(pTable, lFileName, pIsSelected, pHasFocus, pRow,
                        pColumn);

                // The icon is set only when the base renderer returns a label.
                if (lComponent instanceof JLabel) {
                    String lExtension = this.getFileNameExtension(lFileName);
                    Icon lIcon = BG_TFileIconProvider.getIcon(lExtension);
                    ((JLabel) lComponent).setIcon(lIcon);
                }
            } else {
                // The icon is cleared on empty cells because the same renderer component is reused
                // for every row and would otherwise keep the previous row's icon.
                lComponent = super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
                if (lComponent instanceof JLabel) {
                    ((JLabel) lComponent).setIcon(null);
                }
            }

            return lComponent;
        }

        /**
         * Returns the text after the last dot, or an empty string when there is no dot. For
         * example report.tar.gz gives gz, .profile gives profile, README gives an empty string,
         * and a name ending in a dot also gives an empty string.
         */
        private String getFileNameExtension(String pFileName) {
            String lExtension = ""; // $NON-NLS-1$
            int lPosition = pFileName.lastIndexOf("."); // $NON-NLS-1$
            if (lPosition >= 0) {
                lExtension = pFileName.substring(lPosition + 1, pFileName.length());
            }
            return lExtension;
        }
    }

    /**
     * Fallback renderer for every column; it picks the entry attribute by model column and formats
     * dates with the table date format.
     */
    private class DefaultRenderer extends BG_TDefaultTableCellRenderer {
        private DateFormat mDateFormat;

        public DefaultRenderer() {
            this.mDateFormat = BG_TDateFormats.getTableInstance();
        }

        @Override
        public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected,
                boolean pHasFocus, int pRow, int pColumn) {
            // The view index is converted to a model index because columns can be reordered or
            // hidden, so view position 1 need not be the Modified column.
            pValue = this.getColumnValue(pTable, pValue, pIsSelected, pHasFocus, pRow,
                    FS_TCloudTable.this.convertColumnIndexToModel(pColumn));

            Component lRet = super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);

            return lRet;
        }

        /**
         * Maps the entry to the attribute of the given model column; any other index leaves the
         * entry object as the value.
         */
        private Object getColumnValue(JTable jTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow,
                int pColumn) {
            if (pValue != null) {
                CM_TFolderEntry lEntry = (CM_TFolderEntry) pValue;

                if (pColumn == COLUMN_NAME) {
                    pValue = lEntry.getName();
                } else if (pColumn == COLUMN_MODIFIED) {
                    pValue = lEntry.getModified();
                } else if (pColumn == COLUMN_OPERATOR) {
                    pValue = lEntry.getOperator();
                } else if (pColumn == COLUMN_LOCATION) {
                    pValue = lEntry.getLocation();
                } else if (pColumn == COLUMN_FILE_SIZE) {
                    pValue = lEntry.getFileSize();
                } else if (pColumn == COLUMN_FILE_MODIFIED) {
                    pValue = lEntry.getFileModificationDate();
                }
            }

            // Every Date value, whatever column it comes from, is formatted here; any other type
            // is passed to the base renderer unchanged.
            if (pValue instanceof Date) {
                pValue = this.mDateFormat.format((Date) pValue);
            }
            return pValue;
        }
    }

    /**
     * Lazily paged model whose rows are folder entries fetched through the scroll data provider;
     * it also listens for cloud events and updates itself on the event thread.
     */
    private class CloudFilesModel extends BG_TScrollTableModel<CM_TFolderEntry> {
        private EventBrokerHandler mEventBrokerHandler;

        public CloudFilesModel() {
            // The provider must be set before the model loads its first page.
            this.setScrollDataProvider(new ScrollDataProvider());
            this.setColumnCount(COLUMN_COUNT);

            // Registered for the lifetime of the model and removed only by dispose; a registration
            // failure is printed and the table then simply ignores cloud events.
            this.mEventBrokerHandler = new EventBrokerHandler();
            try {
                BG_TEBListener.GetInstance().AddEBListener(this.mEventBrokerHandler);
            } catch (Exception lException) {
                lException.printStackTrace();
            }
        }

        /**
         * Localized header titles per model column; an index outside the known columns gets an
         * empty title.
         */
        @Override
        public String getColumnName(int pColumn) {
            String lName = ""; // $NON-NLS-1$
            switch (pColumn) {
            case COLUMN_NAME:
                lName = Loc.translate("applications.caption.Name"); // $NON-NLS-1$
                break;

            case COLUMN_MODIFIED:
                lName = Loc.translate("applications.caption.Modified"); // $NON-NLS-1$
                break;

            case COLUMN_OPERATOR:
                lName = Loc.translate("applications.caption.ModifiedBy"); // $NON-NLS-1$
                break;

            case COLUMN_LOCATION:
                lName = Loc.translate("applications.caption.ModifiedFrom"); // $NON-NLS-1$
                break;

            case COLUMN_FILE_SIZE:
                lName = Loc.translate("applications.caption.Size"); // $NON-NLS-1$
                break;

            case COLUMN_FILE_MODIFIED:
                lName = Loc.translate("applications.caption.Date"); // $NON-NLS-1$
                break;
            }

            return lName;
        }

        /**
         * Calling this more than once just repeats the removal; any failure is printed.
         */
        public void dispose() {
            try {
                BG_TEBListener.GetInstance().RemoveEBListener(this.mEventBrokerHandler);
            } catch (Exception lException) {
                lException.printStackTrace();
            }
        }

        /**
         * @param pNodeId
         * @return The row at which the element with given pNodeId is located.
         *         <code>-1</code> is returned if it is not present.
         */
        private int getRowForNodeId(String pNodeId) {
            // Scans only the rows currently cached; rows not yet loaded are null and are skipped,
            // so an entry on an unloaded page reports -1.
            for (int lRow = 0; lRow < this.getRowCount(); lRow++) {
                CM_TFolderEntry lEntry = this.getCachedElementAt(lRow);
                if (lEntry != null && pNodeId.equals(lEntry.getNodeId())) {
                    return lRow;
                }
            }
            return -1;
        }

        /**
         * Handles broker events, which need not arrive on the Swing thread, so every model change
         * is posted with invokeLater.
         */
        private class EventBrokerHandler implements EB_IHandler {
            @Override
            public void HandleEvent(Hashtable<?, ?> pEvent) {
                // Events of any other type are ignored, even if the same broker listener delivers
                // them.
                if (!"CloudEvent".equals(pEvent.get("Type"))) { // $NON-NLS-1$ //$NON-NLS-2$
                    return;
                }

                Object lPayloadType = pEvent.get("payloadType");
                // A child added to the listed folder, identified by a path equal to the root path,
                // reloads the whole table.
                if ("ChildAdded".equals(lPayloadType)) { // $NON-NLS-1$
                    String lPath = (String) pEvent.get("path"); // $NON-NLS-1$

                    // Both paths must be set; until setRootPath is called every event is ignored.
                    if (lPath != null && mRootPath != null && lPath.equals(mRootPath)) {
                        try {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    CloudFilesModel.this.refresh();
                                }
                            });
                        } catch (Exception lException) {
                            lException.printStackTrace();
                        }
                    }
                } else if ("Removed".equals(lPayloadType)) {
                    String lPath = (String) pEvent.get("path"); // $NON-NLS-1$

                    // to check if a child entry was removed
                    if (lPath != null && mRootPath != null && lPath.startsWith(mRootPath)) {
                        // The remainder after the root prefix identifies a direct child when its
                        // only slash is its first character. With root /a, the path /a/f.txt
                        // leaves /f.txt whose last slash is at 0, so it qualifies; /a/sub/f.txt
                        // leaves /sub/f.txt whose last slash is at 4, so it is ignored.
                        String lChild = lPath.substring(mRootPath.length());
                        if (lChild.lastIndexOf("/") == 0) {
                            // The event carries the changed node as JSON text under the CloudEvent
                            // key; the node id is read from it.
                            String lJSONData = (String) pEvent.get("CloudEvent"); // $NON-NLS-1$

                            JsonReader lReader = Json.createReader(new StringReader(lJSONData));

                            try {
                                // Parsing runs inside the try, so malformed JSON is printed and no
                                // update is scheduled.
                                final String lNodeId = lReader.readObject().getString("nodeId", null);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the row is cached, only that row is removed;
                                        // otherwise the model cannot locate it and falls back to a
                                        // full reload.
                                        int lRow = CloudFilesModel.this.getRowForNodeId(lNodeId);
                                        if (lRow == -1) {
                                            CloudFilesModel.this.refresh();
                                        } else {
                                            CloudFilesModel.this.removeRow(lRow);
                                        }
                                    }
                                });
                            } catch (Exception lException) {
                                lException.printStackTrace();
                            }
                        }
                    }
                } else if ("ContentSet".equals(lPayloadType)) {
                    String lPath = (String) pEvent.get("path"); // $NON-NLS-1$

                    // check if the content in current folder is modified
                    if (lPath != null && mRootPath != null && lPath.startsWith(mRootPath)) {
                        try {
                            // The remainder is what follows the root path; for a root of /a and an
                            // event path of /a/f.txt it is /f.txt.
                            String lChild = lPath.substring(mRootPath.length());
                            // A refresh happens only when the remainder holds no slash after its
                            // first character: the root itself or a file directly inside it.
                            // Changes in files deeper below the root are ignored here.
                            int lPos = lChild.lastIndexOf("/");

                            if (lPos <= 0) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        CloudFilesModel.this.refresh();
                                    }
                                });
                            }
                        } catch (Exception lException) {
                            lException.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the action enabled states in step with the selection.
     */
    private class ListSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent pEvent) {
            FS_TCloudTable.this.updateEnabledState();
        }
    }

    /**
     * Keeps the action enabled states in step with the model, for example after a page load or a
     * removed row, since the selected entries may have changed.
     */
    private class TableModelHandler implements TableModelListener {
        @Override
        public void tableChanged(TableModelEvent pEvent) {
            FS_TCloudTable.this.updateEnabledState();
        }
    }

    /**
     * Reloads the data when the sort column or sort order changes, because sorting is done by the
     * server query and not on the client.
     */
    private class HeaderSelectionHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent pEvent) {
            if (pEvent.getPropertyName().equals("selectedColumnHeader") || pEvent.getPropertyName().equals("sortOrder")) {
                // Any open cell edit is stopped first, so the edit is not applied to a row that
                // holds a different entry after the reload.
                if (FS_TCloudTable.this.isEditing()) {
                    FS_TCloudTable.this.getCellEditor().stopCellEditing();
                }
                FS_TCloudTable.this.refresh();
            }
        }
    }

    /**
     * Column selector bound to this table; it adds no behaviour to the base selector.
     */
    private class ColumnSelector extends BG_TDefaultColumnSelector {
        public ColumnSelector(JTable pTable, TableColumn[] pColumns) {
            super(pTable, pColumns);
        }
    }

    /**
     * Builds a search request for one page of entries and runs it through the cloud proxy.
     */
    private class ScrollDataProvider implements BG_IScrollDataProvider<CM_TFolderEntry> {
        @Override
        public BG_TScrollPage<CM_TFolderEntry> getPage(int pOffset, int pSize) {
            // in case we do not have a root, we return an empty list
            if (FS_TCloudTable.this.mRootNodeId == null) {
                // Empty page with a total of 0 at the requested offset, so the model shows no rows
                // and does not request more.
                return new BG_TScrollPage<CM_TFolderEntry>(0, pOffset, new ArrayList<CM_TFolderEntry>());
            }

            try {
                JsonArray lSortData = null;
                // A negative value means no sort header is selected, and the request then carries
                // no sort clause.
                int lColumn = FS_TCloudTable.this.getSelectedColumnHeader();
                if (lColumn >= 0) {
                    String lName = this.getAttributeName(lColumn);
                    if (lName != null) {
                        // Any sort order other than ascending, including none, is sent as desc.
                        boolean lAscending = BG_TTable.SortOrder.ASCENDING.equals(FS_TCloudTable.this
                                .getSortOrder(lColumn));
                        // The sort clause is an array with one object mapping the attribute to its
                        // direction, for example [{"name.norm":"asc"}].
                        lSortData = Json.createArrayBuilder()
                                .add(Json.createObjectBuilder().add(lName, lAscending ? "asc" : "desc")).build(); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    }
                }

                // The filter clause, if any, is added to the must list below, so it narrows the
                // results together with the other conditions.
                JsonObject lFilterData = null;
                if (FS_TCloudTable.this.mFilter != null) {
                    lFilterData = FS_TCloudTable.this.mFilter.createQueryClause();
                }

                // Every clause in this list must match: the parent node term, the exclusion of
                // folders and hidden entries, and the optional filter.
                JsonArrayBuilder lArrayBuilder = Json.createArrayBuilder();

                // add the parentNodeId term
                lArrayBuilder.add(Json.createObjectBuilder().add("term",
                        Json.createObjectBuilder().add("parentNodeId", FS_TCloudTable.this.mRootNodeId)));

                // exclude folders and hidden entries
                lArrayBuilder
                        .add(Json
                                .createObjectBuilder()
                                .add("bool",
                                        Json.createObjectBuilder()
                                                .add("must_not",
                                                        Json.createArrayBuilder()
                                                                .add(Json.createObjectBuilder().add(
                                                                        "term",
                                                                        Json.createObjectBuilder().add("ec_s@type", "FOLDER"))) // $NON-NLS-1$ //$NON-NLS-2$
                                                                .add(Json.createObjectBuilder().add(
                                                                        "term",
                                                                        Json.createObjectBuilder().add("ec_id@aspects", //$NON-NLS-1$
                                                                                "Folder"))) // $NON-NLS-1$
                                                                .add(Json.createObjectBuilder().add(
                                                                        "term",
                                                                        Json.createObjectBuilder().add("ec_id@aspects",//$NON-NLS-1$
                                                                                "Hidden"))))));// $NON-NLS-1$
                if (lFilterData != null) {
                    lArrayBuilder.add(lFilterData);
                }

                // Resulting query shape: {"bool":{"must":[parent term, exclusion bool, filter if
                // present]}}.
                JsonObject lQueryData = Json.createObjectBuilder()
                        .add("bool", Json.createObjectBuilder().add("must", lArrayBuilder)).build(); //$NON-NLS-1$//$NON-NLS-2$

                // Paging goes to the server as from and size; an offset of 100 with a size of 50
                // asks for entries 100 to 149 of the sorted result.
                JsonObjectBuilder lDataBuilder = Json.createObjectBuilder().add("from", pOffset).add("size", pSize) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        .add("query", lQueryData);
                if (lSortData != null) {
                    lDataBuilder.add("sort", lSortData);
                }
                String lData = lDataBuilder.build().toString();
                ArrayList<CM_TFolderEntry> lContent = new ArrayList<CM_TFolderEntry>();
                // The proxy fills the list with the page's entries and returns the total number of
                // matches, which the page uses as the full row count.
                int lCount = FS_TCloudTable.this.getCloudProxy().ListFolderInCloud(lContent, lData);
                List<CM_TFolderEntry> lEntries = new ArrayList<CM_TFolderEntry>(lContent);
                return new BG_TScrollPage<CM_TFolderEntry>(lCount, pOffset, lEntries);
            } catch (Exception lException) {
                // Any failure, including a missing proxy, is rethrown unchecked, so the scroll
                // model sees it as a runtime exception rather than as an empty page.
                throw new RuntimeException(lException);
            }
        }

        /**
         * Maps a model column to the server attribute used for sorting; an index outside the known
         * columns gives null, which means no sort clause is sent.
         */
        private String getAttributeName(int pColumn) {
            String lName = null;
            switch (pColumn) {
            case COLUMN_NAME:
                lName = "name.norm"; // $NON-NLS-1$
                break;

            case COLUMN_MODIFIED:
                lName = "modificationDate"; // $NON-NLS-1$
                break;

            case COLUMN_OPERATOR:
                lName = "ec_s@Operator.norm"; // $NON-NLS-1$
                break;

            case COLUMN_LOCATION:
                lName = "ec_s@Location.norm"; // $NON-NLS-1$
                break;

            case COLUMN_FILE_SIZE:
                lName = "contentLength-S3-content"; // $NON-NLS-1$
                break;

            case COLUMN_FILE_MODIFIED:
                lName = "ec_da@latestContentModificationDate"; // $NON-NLS-1$
                break;
            }

            return lName;
        }
    }
}
