/*
 * Shows the files under a root folder on a host as a sortable table. The table gets its rows and
 * its selection model from an FS_TDataModel that it creates, and it passes most root, selection,
 * filter and listener calls straight to that model. Move, copy, duplicate and upload requests run
 * asynchronously through the file-operation helpers. When a request finishes, its callback
 * switches to the event thread and fires an UndoableEditEvent carrying an edit that can reverse or
 * repeat the operation. Inner handlers add type-to-search on the name column, a hand cursor over
 * viewable cells, re-sorting when the header selection changes, and the name dialog used for
 * duplication.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAttributedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TFileCopier;
import com.ralletor.bg.core.server.ui.general.BG_TFileDeleter;
import com.ralletor.bg.core.server.ui.general.BG_TFileDuplicator;
import com.ralletor.bg.core.server.ui.general.BG_TFileMover;
import com.ralletor.bg.core.server.ui.general.BG_TFileUploader;
import com.ralletor.bg.core.server.ui.general.BG_TKeyboardSearchHandler;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.core.predicate.BG_IPredicate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Row selection and the model's selection are one shared selection model, so selecting rows in the
 * table and selecting nodes through the model change the same state.
 */
class FS_TFileSelector extends BG_TTable implements BG_IFreeable {
    private FS_TDataModel iModel;
    /**
     * The view column is taken out of the column model during construction and kept here, so that
     * SetViewerHandler can put it back later.
     */
    private TableColumn iColVw;
    /**
     * Written only by the static initializer, which runs at class load before any constructor or
     * SetViewerHandler call reads it.
     */
    private static boolean sViewColEnabled = false;

    FS_TFileSelector(String aHost, BG_TURL aURL) {
        super(new FS_TDataModel(aHost, aURL));
        // Binding F2 to "nop" keeps JTable from starting a cell edit on it.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, false), "nop");

        iModel = ((FS_TDataModel) this.getModel());
        // The model gets a reference back to this table before anything else is configured.
        iModel.setFileSelector(this);
        // The model's selection model is installed before the selection mode is set, so
        // MULTIPLE_INTERVAL_SELECTION applies to the shared model and not to the default one.
        setSelectionModel(iModel.getSelectionModel());
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setCellSelectionEnabled(false);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        setAutoCreateColumnsFromModel(true);
        putClientProperty("paintInactiveSelectionBackground", true);

        getTableHeader().setReorderingAllowed(false);

        // Column widths come from sample strings measured in the table's current font. The name
        // column is 1.5 times the sum of the type, size and date widths. For example, widths of
        // 60, 45 and 110 give round(215 * 1.5) = round(322.5) = 323 pixels.
        FontMetrics fontMetrics = getFontMetrics(getFont());
        int typeWidth = fontMetrics.stringWidth("FolderMMM");
        int sizeWidth = fontMetrics.stringWidth("999MMB");
        int dateWidth = fontMetrics.stringWidth("MM/MM/MM MM:MM MM");
        int nameWidth = (int) Math.round((typeWidth + sizeWidth + dateWidth) * 1.5D);
        int viewWidth = fontMetrics.stringWidth("WWWWWWWWW");

        TableColumn column = getColumnModel().getColumn(0);

        column.setCellRenderer(new FS_TNodeRenderer());
        column.setPreferredWidth(nameWidth);

        column = getColumnModel().getColumn(1);

        BG_TDefaultTableCellRenderer renderer = new BG_TDefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        column.setCellRenderer(renderer);
        column.setPreferredWidth(typeWidth);

        column = getColumnModel().getColumn(2);

        renderer = new BG_TDefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        column.setCellRenderer(renderer);
        column.setPreferredWidth(sizeWidth);

        // Column 2's cells are right-aligned above, and its header gets the same alignment.
        setColumnHeaderAlignment(2, SwingConstants.RIGHT);

        column = getColumnModel().getColumn(3);

        renderer = new BG_TDefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        column.setCellRenderer(renderer);
        column.setPreferredWidth(100);
        column.setPreferredWidth(dateWidth);

        this.iColVw = getColumnModel().getColumn(4);
        this.iColVw.setCellRenderer(new ViewColumnButtonRenderer());
        this.iColVw.setPreferredWidth(50);
        this.iColVw.setPreferredWidth(viewWidth);

        // The view column cannot be sorted, so header sorting never uses model column 4.
        setSortable(4, false);

        // The column leaves the view but keeps model index 4. MouseMotionHandler tests model
        // indexes, so it still finds this column after SetViewerHandler moves it to view position
        // 1.
        removeColumn(this.iColVw);

        addMouseMotionListener(new MouseMotionHandler());
        addPropertyChangeListener(new HeaderSelectionHandler());
        // V combined with the platform menu shortcut key, so the menu-shortcut paste combination
        // triggers the TransferHandler paste action.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                TransferHandler.getPasteAction().getValue("Name"));
        // The action is registered under the same name that the key binding above maps to, so the
        // shortcut finds the TransferHandler paste action.
        getActionMap().put(TransferHandler.getPasteAction().getValue("Name"), TransferHandler.getPasteAction());
        addKeyListener(new KeyboardSearchHandler());
        // HeaderSelectionHandler is already registered at this point, so any selectedColumnHeader
        // change that this call fires makes the model sort by column 0.
        selectColumnHeader(0);
    }

    void addUndoableEditListener(UndoableEditListener aListener) {
        // Undo listeners are kept in the component's own listener list, which is the list that
        // fireUndoableEditEvent walks.
        this.listenerList.add(UndoableEditListener.class, aListener);
    }

    void removeUndoableEditListener(UndoableEditListener aListener) {
        this.listenerList.remove(UndoableEditListener.class, aListener);
    }

    /**
     * Only the model is released; the table's listeners and columns stay in place.
     */
    public void BGFree() {
        if (this.iModel != null) {
            this.iModel.BGFree();
        }
    }

    /**
     * The model always receives the handler. The view column is shown only when the view-column
     * property is on and a non-null handler is given. It is appended as the fifth visible column,
     * then moved to view position 1, right after the name column.
     */
    void SetViewerHandler(FS_IViewerHandler aViewerHandler) {
        if (this.iModel != null) {
            this.iModel.setViewerHandler(aViewerHandler);
        }

        if ((sViewColEnabled) && (aViewerHandler != null)) {
            addColumn(this.iColVw);
            moveColumn(4, 1);
        }
    }

    /**
     * This returns true only inside a JViewport whose height is greater than the table's preferred
     * height. In that case the table is stretched to fill the viewport rather than stopping below
     * its last row.
     */
    public boolean getScrollableTracksViewportHeight() {
        Container parent = getParent();

        if (!(parent instanceof JViewport)) {
            return false;
        }

        return getPreferredSize().height < parent.getHeight();
    }

    void setRoot(BG_TURL aURL) {
        this.iModel.setRoot(aURL);
    }

    void setRoot(FS_TNode aNode) {
        this.iModel.setRoot(aNode);
    }

    FS_TNode getRoot() {
        return this.iModel.getRoot();
    }

    FS_TNode getFetchingRoot() {
        return this.iModel.getFetchingRoot();
    }

    void SetTrueTyping(boolean aTrueTyping) {
        this.iModel.setTrueTyping(aTrueTyping);
    }

    boolean isTrueTyping() {
        return this.iModel.isTrueTyping();
    }

    /**
     * For rows whose node is not a leaf, this finds where the expand toggle is drawn. Leaf rows,
     * null nodes and points outside every column get the normal result back unchanged.
     */
    public int columnAtPoint(Point aPoint) {
        int column = super.columnAtPoint(aPoint);

        if (column == -1) {
            return column;
        }

        FS_TNode node = nodeAt(aPoint.x, aPoint.y);

        if ((node == null) || (node.isLeaf())) {
            return column;
        }

        TableColumnModel columnModel = getColumnModel();
        TableColumn tableColumn = columnModel.getColumn(column);
        // Each tree level below the first moves the toggle 20 pixels to the right.
        int offset = 20 * (node.getDepth() - 1);
        int leftColumn = column;

        // The widths and margins of every visible column to the left of the hit column are added,
        // so offset is measured from the table's left edge.
        while (leftColumn-- > 0) {
            offset += columnModel.getColumn(leftColumn).getWidth() + columnModel.getColumnMargin();
        }

        // A click on the expand toggle of a folder row reports no column, so it is not treated as
        // a click in the name cell. The toggle sits 4 to 12 pixels right of offset. For example, at
        // depth 3 in the first column, offset is 40 and the toggle spans x = 44..52.
        if ((tableColumn.getModelIndex() == 0) && (aPoint.x >= offset + 4) && (aPoint.x <= offset + 12)) {
            return -1;
        }
        return column;
    }

    FS_TNode nodeAt(Point aPoint) {
        // rowAtPoint gives -1 for a point below the last row, and that value is passed to the
        // model unchanged.
        return this.iModel.getNodeAt(rowAtPoint(aPoint));
    }

    FS_TNode nodeAt(int aX, int aY) {
        return nodeAt(new Point(aX, aY));
    }

    void refresh() {
        this.iModel.refresh();
    }

    void updateNodes() {
        this.iModel.updateNodes();
    }

    /**
     * Files that already sit directly in the current root are left out, because moving them there
     * would do nothing. A file whose Parent() throws is skipped silently. A file with no parent is
     * kept.
     */
    void MoveFiles(BG_TURL[] aFiles) {
        FS_TNode root = this.iModel.getRoot();

        if (root == null) {
            return;
        }

        BG_TURL rootURL = root.getURL();
        List filesToMove = new ArrayList(aFiles.length);

        for (BG_TURL file : aFiles)
            try {
                BG_TURL parent = file.Parent();

                if ((parent == null) || (!rootURL.equals(parent)))
                    filesToMove.add(file);
            } catch (Exception e) {
            }
        // When every file was filtered out, nothing is moved and nothing is signalled.
        if (filesToMove.isEmpty()) {
            return;
        }
        BG_TURL[] files = new BG_TURL[filesToMove.size()];
        filesToMove.toArray(files);

        BG_TFileMover mover = new BG_TFileMover(BGUtilities.WindowForComponent(this), this.iModel.getHost());

        // The completion callback receives the requested files, the destination and the mover's
        // result list; filesMoved then moves the work back to the event thread.
        mover.moveFilesAsync(files, rootURL).thenAcceptAsync(moved -> filesMoved(files, rootURL, moved));
    }

    /**
     * This needs the "files.manage" permission; without it, a message is shown and nothing is
     * duplicated. Each file gets its own modal name dialog and its own duplicator.
     */
    void DuplicateFiles(BG_TURL[] aFiles) {
        Window window = SwingUtilities.getWindowAncestor(this);

        if (!BG_TPerm.UAR("files.manage")) {
            BG_EUARException.Msg(window, new BG_EUARException("files.manage"));
            return;
        }

        for (BG_TURL file : aFiles) {
            DuplicateFileDialog dialog = new DuplicateFileDialog(window, file);

            // The dialog is modal, so this call blocks until the user confirms or cancels.
            dialog.setVisible(true);

            String newName = dialog.getFileName();

            // Cancelling ends the whole loop. Files already confirmed have been started, and the
            // later files are not offered.
            if (newName == null) {
                return;
            }
            BG_TFileDuplicator duplicator = new BG_TFileDuplicator(window, this.iModel.getHost());

            duplicator.duplicateFileAsync(file, newName).thenAcceptAsync(duplicated -> filesDuplicated(file, newName, duplicated));
        }
    }

    /**
     * When every file already lives in the root, pasting them there becomes a duplicate with a
     * name dialog for each file. Otherwise the files are copied into the root. An empty array
     * counts as all in root, so it reaches DuplicateFiles, which still checks the permission.
     */
    void CopyFiles(BG_TURL[] aFiles) {
        FS_TNode root = this.iModel.getRoot();

        if (root == null) {
            return;
        }

        BG_TURL rootURL = root.getURL();

        boolean allInRoot = true;
        try {
            for (BG_TURL file : aFiles) {
                if (!rootURL.equals(file.Parent())) {
                    allInRoot = false;
                    break;
                }
            }
        } catch (Exception e) {
            // If a parent lookup fails, the copy path is taken instead of the duplicate path.
            allInRoot = false;
        }

        if (allInRoot) {
            DuplicateFiles(aFiles);
        } else {
            BG_TFileCopier copier = new BG_TFileCopier(BGUtilities.WindowForComponent(this), this.iModel.getHost());

            copier.copyFilesAsync(aFiles, rootURL).thenAcceptAsync(copied -> filesCopied(aFiles, rootURL, copied));
        }
    }

    /**
     * Local files whose parent folder is already the current root are removed before uploading, so
     * a folder is not uploaded into itself. The user hears a beep when any file is removed or when
     * nothing is left to upload.
     */
    void UploadFiles(File[] aFiles) {
        FS_TNode root = this.iModel.getRoot();

        if (root == null) {
            return;
        }

        File[] filesToUpload = null;
        try {
            BG_TURL rootURL = root.getURL();
            // The root's URI path is compared case-insensitively with each local file's parent URI
            // path.
            String rootPath = rootURL.ToURI().getPath();

            if (aFiles != null) {
                ArrayList kept = new ArrayList(aFiles.length);

                for (int i = 0; i < aFiles.length; i++) {
                    File parentFolder = aFiles[i].getParentFile();
                    String parentPath = parentFolder.toURI().getPath();
                    // File.toURI ends directory URIs with a slash when the directory exists. The
                    // slash is removed before comparing, so "/Share/Docs/" becomes "/Share/Docs".
                    if (parentPath.endsWith("/")) {
                        parentPath = parentPath.substring(0, parentPath.length() - 1);
                    }
                    if (!parentPath.equalsIgnoreCase(rootPath)) {
                        try {
                            // A second test maps the local folder path to a BG_TURL and compares
                            // it with the root URL. If the mapping throws, the file is kept.
                            BG_TURL parentURL = BG_TURL.LocalToBG_TURL(parentFolder.getPath());
                            if ((parentURL != null) && (rootURL.equals(parentURL))) {
                                continue;
                            }
                        } catch (Exception e) {
                        }
                        kept.add(aFiles[i]);
                    }
                }
                if (!kept.isEmpty()) {
                    filesToUpload = new File[kept.size()];
                    kept.toArray(filesToUpload);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the filtering itself fails, every given file is uploaded unfiltered.
            filesToUpload = aFiles;
        }

        boolean beep = false;

        if (filesToUpload != null) {
            // The lengths differ when at least one file was dropped as being already in the root,
            // so the user is alerted even though the rest are uploaded.
            if (aFiles.length != filesToUpload.length) {
                beep = true;
            }
            BG_TURL destination = root.getURL();
            // Copied into a local variable so the lambda below can capture it.
            File[] files = filesToUpload;
            BG_TFileUploader uploader = new BG_TFileUploader(BGUtilities.WindowForComponent(this),
                    this.iModel.getHost());

            uploader.setDestinationFolder(destination);
            uploader.setCloseWhenDone(true);
            // filesUploaded records every file that was sent, and it does not read the uploader's
            // result.
            uploader.uploadFilesAsync(files).thenAcceptAsync(result -> filesUploaded(files, destination));
        } else {
            // This branch is reached when aFiles is null or when every file was filtered out.
            beep = true;
        }

        if (beep) {
            System.out.println("Preventing Uploading Files on itself.");
            Toolkit.getDefaultToolkit().beep();
        }
    }

    void setPredicate(BG_IPredicate aPredicate) {
        this.iModel.setPredicate(aPredicate);
    }

    boolean getSelectedOnly() {
        return this.iModel.getSelectedOnly();
    }

    void setSelectedOnly(boolean aSelectedOnly) {
        this.iModel.setSelectedOnly(aSelectedOnly);
    }

    Vector<FS_TNode> getSelectedNodes() {
        return this.iModel.getSelectedNodes();
    }

    Vector<FS_TNode> getSelectedNodes(boolean aUpdateTypes) {
        return this.iModel.getSelectedNodes(aUpdateTypes);
    }

    void select(FS_TNode aNode) {
        this.iModel.select(aNode);
    }

    void deselect(FS_TNode aNode) {
        this.iModel.deselect(aNode);
    }

    void select(Vector<FS_TNode> aNodes) {
        this.iModel.select(aNodes);
    }

    void deselect(Vector<FS_TNode> aNodes) {
        this.iModel.deselect(aNodes);
    }

    void selectByURL(BG_TURL aURL) {
        this.iModel.selectByURL(aURL);
    }

    void deselectByURL(BG_TURL aURL) {
        this.iModel.deselectByURL(aURL);
    }

    void selectByURL(Vector<BG_TURL> aURLs) {
        this.iModel.selectByURL(aURLs);
    }

    void deselectByURL(Vector<BG_TURL> aURLs) {
        this.iModel.deselectByURL(aURLs);
    }

    void selectByInfo(BG_TFileInfo aInfo) {
        this.iModel.selectByInfo(aInfo);
    }

    void deselectByInfo(BG_TFileInfo aInfo) {
        this.iModel.deselectByInfo(aInfo);
    }

    void selectByInfo(Vector<BG_TFileInfo> aInfos) {
        this.iModel.selectByInfo(aInfos);
    }

    void deselectByInfo(Vector<BG_TFileInfo> aInfos) {
        this.iModel.deselectByInfo(aInfos);
    }

    void addListener(FS_IListener aListener) {
        this.iModel.addListener(aListener);
    }

    void removeListener(FS_IListener aListener) {
        this.iModel.removeListener(aListener);
    }

    public void addScrollPageListener(BG_IScrollPageListener<FS_TNode> aListener) {
        this.iModel.addScrollPageListener(aListener);
    }

    public void removeScrollPageListener(BG_IScrollPageListener<FS_TNode> aListener) {
        this.iModel.removeScrollPageListener(aListener);
    }

    /**
     * Replaces the selection with the rows whose node URL appears in aURLs, and returns those
     * nodes in row order. Consecutive matching rows are merged into one interval, and all changes
     * happen inside a valueIsAdjusting block, so listeners see one final change. An empty array
     * just clears the selection and returns an empty list.
     */
    public synchronized List<FS_TNode> setSelection(BG_TURL[] aURLs) {
        Vector nodes = this.iModel.getNodes();
        ArrayList selected = new ArrayList();

        getSelectionModel().setValueIsAdjusting(true);
        try {
            clearSelection();

            int runStart = -1;
            int runEnd = -1;
            // A set makes each row's lookup a hash check, and duplicate URLs in the input collapse
            // into one entry.
            HashSet urls = new HashSet(Arrays.asList(aURLs));
            int row = 0;

            for (int rowCount = nodes.size(); row < rowCount; row++) {
                FS_TNode node = (FS_TNode) nodes.get(row);

                if (urls.contains(node.getURL())) {
                    selected.add(node);

                    // For example, if rows 2, 3, 4 and 7 match, rows 3 and 4 extend the run 2..4.
                    // Row 7 breaks the run, so 2..4 is selected and a new run starts at 7.
                    if (runStart == -1) {
                        runEnd = row;
                        runStart = row;
                    } else if (row == runEnd + 1) {
                        runEnd = row;
                    } else {
                        getSelectionModel().addSelectionInterval(runStart, runEnd);

                        runEnd = row;
                        runStart = row;
                    }
                }
            }
            // The last run is never closed inside the loop, so it is added here; in the example
            // above this selects 7..7.
            if (runStart != -1) {
                getSelectionModel().addSelectionInterval(runStart, runEnd);
                runStart = -1;
                runEnd = -1;
            }
        } finally {
            getSelectionModel().setValueIsAdjusting(false);
        }

        return selected;
    }

    /**
     * The model selects the node for the URL. If a node is found, the lowest selected row is
     * scrolled into view, and the node is returned.
     */
    FS_TNode SelectByURL(BG_TURL aURL) {
        FS_TNode node = this.iModel.selectByURL2(aURL);

        if (node != null) {
            int[] selectedRows = getSelectedRows();
            if (selectedRows.length >= 1) {
                ensureRowIsVisible(selectedRows[0], true);
            }
        }
        return node;
    }

    /**
     * The list holds class and listener in pairs, and it is walked from the end. The most recently
     * added undo listener is therefore notified first.
     */
    protected void fireUndoableEditEvent(UndoableEditEvent aEvent) {
        Object[] listeners = this.listenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2)
            if (listeners[i] == UndoableEditListener.class)
                ((UndoableEditListener) listeners[(i + 1)]).undoableEditHappened(aEvent);
    }

    // Listener callback methods
    private void filesCopied(final BG_TURL[] inFiles, final BG_TURL inDestinationFolder, List<BG_TURL> copied) {
        // The async completion runs off the event thread, so the undo event is fired later on the
        // event thread. The edit records the requested files and the destination, not the copier's
        // result list.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                CopyFilesEdit edit = new CopyFilesEdit(inFiles, inDestinationFolder);
                final UndoableEditEvent event = new UndoableEditEvent(FS_TFileSelector.this, edit);
                fireUndoableEditEvent(event);
            }
        });
    }

    private void filesDuplicated(final BG_TURL inFile, final String inName, List<BG_TURL> duplicated) {
        // The edit records the source URL and the confirmed new name; the duplicator's result list
        // is not used.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DuplicateFileEdit edit = new DuplicateFileEdit(inFile, inName);
                final UndoableEditEvent event = new UndoableEditEvent(FS_TFileSelector.this, edit);
                fireUndoableEditEvent(event);
            }
        });
    }

    private void filesMoved(final BG_TURL[] inFiles, final BG_TURL inDestinationFolder, List<BG_TURL> moved) {
        // The moved list is copied into a Vector before switching threads. Then the view is
        // refreshed, the moved URLs are selected, the first of them is scrolled into view, and the
        // undo event is fired.
        final Vector<BG_TURL> files = new Vector<BG_TURL>(moved);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                FS_TFileSelector.this.refresh();
                FS_TFileSelector.this.clearSelection();
                FS_TFileSelector.this.selectByURL(files);
                int selRow = FS_TFileSelector.this.getSelectedRow();
                FS_TFileSelector.this.ensureRowIsVisible(selRow, true);
                // The edit records the requested files, not the list the mover reported as moved.
                MoveFilesEdit edit = new MoveFilesEdit(inFiles, inDestinationFolder);
                final UndoableEditEvent event = new UndoableEditEvent(FS_TFileSelector.this, edit);
                fireUndoableEditEvent(event);
            }

        });
    }

    private void filesUploaded(final File[] inFiles, final BG_TURL inDestinationFolder) {
        // The edit keeps the local files and the destination folder so that undo can rebuild each
        // uploaded file's URL from its name.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                UploadFilesEdit edit = new UploadFilesEdit(inFiles, inDestinationFolder);
                final UndoableEditEvent event = new UndoableEditEvent(FS_TFileSelector.this, edit);
                fireUndoableEditEvent(event);
            }
        });
    }

    /**
     * A basic search handler for the file selector.
     */
    private class KeyboardSearchHandler extends BG_TKeyboardSearchHandler {
        /**
         * Only the name column is searched. In either sort direction, the chosen row holds the
         * smallest name that is not less than the typed text, compared without case. For example,
         * with "alpha", "beta", "gamma" and search "c", ascending order scans from the top and
         * picks row 2. Descending order, "gamma", "beta", "alpha", scans from the bottom and picks
         * row 0. Both are "gamma".
         */
        @Override
        protected boolean handleKeyboardSearch(String inSearch) {
            int rowCount = getRowCount();
            if (rowCount == 0) {
                return false;
            }
            int selectedCol = getSelectedColumnHeader();
            if (selectedCol != 0) {
                /*
                 * We currently only handle searching when the search column
                 * "Name" is selected.
                 */
                return false;
            }
            FS_TDataModel model = iModel;
            Comparator<String> comp = String.CASE_INSENSITIVE_ORDER;
            // Any sort order other than DESCENDING is treated as ascending.
            boolean ascending = !getSortOrder(getSelectedColumnHeader()).equals(SortOrder.DESCENDING);

            int row = -1;
            if (ascending) {
                for (int i = 0; i < rowCount; i++) {
                    int cmp = comp.compare(model.getNodeAt(i).getMacName(), inSearch);
                    if (cmp >= 0) {
                        row = i;
                        break;
                    }
                }
            } else {
                for (int i = rowCount - 1; i >= 0; i--) {
                    int cmp = comp.compare(model.getNodeAt(i).getMacName(), inSearch);
                    if (cmp >= 0) {
                        row = i;
                        break;
                    }
                }

            }
            // When every name sorts before the search text, the row with the largest name is
            // chosen. That is the last row when ascending and the first row when descending.
            if (row < 0) {
                if (ascending) {
                    row = getRowCount() - 1;
                } else {
                    row = 0;
                }
            }

            ensureRowIsVisible(row);
            getSelectionModel().setSelectionInterval(row, row);
            return true;
        }
    }

    /**
     * The mouse motion handler updates the cursor when it hovers over a col/row
     * that has viewable content / the view button.
     */
    private class MouseMotionHandler implements MouseMotionListener {
        /**
         * Both start at -1, so the first mouse move over any cell always evaluates the cursor.
         */
        private int iPrevCol = -1;
        private int iPrevRow = -1;

        public void mouseDragged(MouseEvent aEvent) {
        }

        public void mouseMoved(MouseEvent aEvent) {
            int column = GetCol(aEvent);

            int row = rowAtPoint(aEvent.getPoint());

            // Nothing is recomputed while the pointer stays inside the same cell.
            if ((column == this.iPrevCol) && (row == this.iPrevRow)) {
                return;
            }
            // The cursor changes only when the hand state of the previous cell differs from the
            // new one.
            boolean wasHand = CalcCurs(this.iPrevCol, this.iPrevRow, aEvent);
            boolean isHand = CalcCurs(column, row, aEvent);

            if (wasHand != isHand) {
                SetHandCursor(isHand, aEvent);
            }
            this.iPrevCol = column;
            this.iPrevRow = row;
        }

        private boolean CalcCurs(int aColumn, int aRow, MouseEvent aEvent) {
            // Only cells in model column 4, the view column, can show the hand, and only when
            // their row's node can start a view.
            if (aColumn != 4) {
                return false;
            }
            boolean viewable = false;
            FS_TNode node = iModel.getNodeAt(aRow);
            if (node != null) {
                viewable = node.isViewStartable(null);
            }
            return viewable;
        }

        private int GetCol(MouseEvent aEvent) {
            int column = FS_TFileSelector.this.columnAtPoint(aEvent.getPoint());

            // Uses this table's columnAtPoint, which gives -1 over a folder's expand toggle. A
            // negative index is passed through unchanged and never equals 4.
            return FS_TFileSelector.this.convertColumnIndexToModel(column);
        }

        private void SetHandCursor(boolean aHand, MouseEvent aEvent) {
            // A null cursor makes the table use its parent's cursor again.
            if (aHand)
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            else
                setCursor(null);
        }
    }

    /**
     * The header selection handler updates the table model if the column header
     * selection changes.
     */
    private class HeaderSelectionHandler implements PropertyChangeListener {
        /**
         * When the selected header or its sort order changes, the model is sorted by the selected
         * header column. The flag passed to sortBy is true whenever that column's order is
         * anything other than ASCENDING.
         */
        public void propertyChange(PropertyChangeEvent aEvent) {
            if ((!aEvent.getPropertyName().equals("selectedColumnHeader"))
                    && (!aEvent.getPropertyName().equals("sortOrder")))
                return;
            int column = getSelectedColumnHeader();

            // The busy indicator is switched on before sorting and off after it, on this table.
            BGUtilities.setGlobalBusyOn(FS_TFileSelector.this);
            iModel.sortBy(column, !getSortOrder(column).equals(SortOrder.ASCENDING));
            BGUtilities.setGlobalBusyOff(FS_TFileSelector.this);
        }
    }

    /**
     * The dialog needed to select a new name for the duplication.
     */
    @SuppressWarnings("serial")
    private class DuplicateFileDialog extends BG_TOptionDialog {
        /**
         * The field starts with the current file name, and Yes stays disabled until the text
         * differs from that name. mFileName stays null unless yes() accepts a name, so closing or
         * cancelling the dialog makes DuplicateFiles stop.
         */
        private BG_TTextField mName;
        private String mFileName;
        private BG_TURL mFile;

        public DuplicateFileDialog(Window inOwner, BG_TURL inFile) {
            super(inOwner);
            setModal(true);
            setTitle(Loc.translate("applications.title.DUPLICATE"));
            mFile = inFile;

            mName = new BG_TTextField(30);

            BG_TParameterGroup group = new BG_TParameterGroup(true);
            BG_TParameterContainer paramContainer = new BG_TParameterContainer(group, mName, new JLabel(
                    Loc.translate("applications.lab.NAME")), 1);
            setContent(new BG_TTitledContainer(Loc.translate("applications.label.DUPLICATE_FILE", inFile.FileName()), paramContainer));
            getYesButton().setText(Loc.translate("applications.caption.DUPLICATE"));
            getYesButton().setEnabled(false);
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            String name = inFile.FileName();
            mName.setText(name);
            pack();
            // A null argument centres the dialog on the screen.
            setLocationRelativeTo(null);
            // The packed size becomes the minimum, so the dialog cannot be made smaller than its
            // layout.
            setMinimumSize(getPreferredSize());
            // Queued so it runs once the modal dialog is showing. It focuses the field and selects
            // the text before the last dot. For "report.final.pdf", that is characters 0 to 12,
            // "report.final".
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    mName.requestFocusInWindow();
                    int dotIdx = mName.getText().lastIndexOf('.');
                    if (dotIdx >= 0) {
                        mName.select(0, dotIdx);
                    }
                }
            });
            // The listener is added after the initial text is set, so setting that text does not
            // re-enable the Yes button disabled above.
            mName.getDocument().addDocumentListener(new DocumentHandler());
        }

        /**
         * If BG_TFileDuplicator rejects the name, the dialog stays open and mFileName keeps its
         * previous value.
         */
        public void yes() {
            String name = mName.getText();
            if (!BG_TFileDuplicator.isDuplicateAllowedByUser(this, mFile, name)) {
                return;
            }
            mFileName = name;
            super.yes();
        }

        public String getFileName() {
            return mFileName;
        }

        /**
         * Dis/Enables the OK button when a new name was specified.
         */
        private class DocumentHandler implements DocumentListener {
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            public void removeUpdate(DocumentEvent e) {
                update();
            }

            public void changedUpdate(DocumentEvent e) {
                update();
            }

            private void update() {
                String oldName = mFile.FileName();
                String newName = mName.getText();
                // The comparison is case-sensitive, so a name that differs only in letter case
                // also enables Yes.
                getYesButton().setEnabled(!oldName.equals(newName));
            }
        }
    }

    /**
     * Provide the correct formatted string for the "view" column.
     */
    private static class ViewColumnAttributedStringProvider {
        /**
         * Translated once, when the class is initialised, and shared by every renderer.
         */
        private static final String VIEW = Loc.translate("applications.cap.VIEW");
        private static final String PREPARED = Loc.translate("applications.cap.PREPARED");
        private static final String NEED_VIEW_DATA = Loc.translate("applications.cap.NEED_VIEW_DATA");

        public AttributedString getAttributedString(Object inViewData, Color inColor) {
            // Unknown or not-viewable data shows a plain "-", and so does any value not matched
            // below.
            if ((FS_TNode.VIEWEABLE_UNKNOWN.equals(inViewData)) || (FS_TNode.VIEWABLE_NOT.equals(inViewData))) {
                return new AttributedString("-");
            }

            if (FS_TNode.VIEWABLE_VF_UNKNOWN.equals(inViewData)) {
                return new AttributedString(VIEW);
            }

            if (FS_TNode.VIEWABLE_VF_OK.equals(inViewData)) {
                AttributedString as = new AttributedString(VIEW + " (" + PREPARED + ")");

                // With QUARTZ_RENDERING a normal underline is used; otherwise the one-pixel
                // input-method underline is used.
                if (BG_TSystem.QUARTZ_RENDERING) {
                    // Only the first VIEW.length() characters get the underline and colour, so the
                    // "(PREPARED)" part stays plain.
                    as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, VIEW.length());
                } else {
                    as.addAttribute(TextAttribute.INPUT_METHOD_UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, 0,
                            VIEW.length());
                }
                if (inColor != null) {
                    as.addAttribute(TextAttribute.FOREGROUND, inColor, 0, VIEW.length());
                }

                return as;
            }

            if (FS_TNode.VIEWABLE_VF_NONE.equals(inViewData)) {
                AttributedString as = new AttributedString(VIEW);
                if (BG_TSystem.QUARTZ_RENDERING) {
                    as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, VIEW.length());
                } else {
                    as.addAttribute(TextAttribute.INPUT_METHOD_UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, 0,
                            VIEW.length());
                }

                if (inColor != null) {
                    as.addAttribute(TextAttribute.FOREGROUND, inColor, 0, VIEW.length());
                }
                return as;
            }

            if (FS_TNode.VIEWABLE_VF_OUTDATED.equals(inViewData)) {
                AttributedString as = new AttributedString("- (" + PREPARED + ")");
                // The strike starts at 3 because "- (" is three characters. For PREPARED =
                // "ready", the text "- (ready)" is struck through from 3 to 8, covering only
                // "ready".
                as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, 3, 3 + PREPARED.length());
                return as;
            }

            if (FS_TNode.VIEWABLE_VF_NEED_VIEW_DATA.equals(inViewData)) {
                AttributedString as = new AttributedString("- (" + NEED_VIEW_DATA + ")");
                return as;
            }

            return new AttributedString("-");
        }
    }

    /**
     * The view column renderer functions as a button. The "view" link is
     * painted blue while the corresponding row is not selected.
     */
    private static class ViewColumnButtonRenderer extends BG_TAttributedTableCellRenderer {
        /**
         * Unselected rows pass Color.BLUE for the link text. Selected rows pass null, so no
         * foreground colour is added and the selection colours apply. The attributed text is set
         * first, and then the base renderer is called with the component's own text to apply the
         * selection and focus state.
         */
        private ViewColumnAttributedStringProvider mAttributedStringProvider = new ViewColumnAttributedStringProvider();

        public Component getTableCellRendererComponent(JTable inTable, Object inValue, boolean inSelected,
                                                       boolean inFocused, int inRow, int inColumn) {
            Color c = null;
            if (!inSelected) {
                c = Color.BLUE;
            }

            AttributedString as = mAttributedStringProvider.getAttributedString(inValue, c);

            setAttributedText(as);

            super.getTableCellRendererComponent(inTable, getText(), inSelected, inFocused, inRow, inColumn);

            return this;
        }
    }

    /**
     * Undoable edit for Copy and Pasting files
     */
    private static class CopyFilesEdit extends AbstractUndoableEdit {
        /**
         * Undo deletes a file named like each copied file inside the destination folder, and redo
         * copies the original files there again. Both use the window of the active file selector
         * box and the host from the resource container, because this static class holds no table.
         */
        private BG_TURL[] mFiles;
        private BG_TURL mDestinationFolder;

        public CopyFilesEdit(BG_TURL[] inFiles, BG_TURL inDestinationFolder) {
            mFiles = inFiles;
            mDestinationFolder = inDestinationFolder;
        }

        public String getPresentationName() {
            return Loc.translate("applications.menuitem.COPY");
        }

        public void undo() throws CannotUndoException {
            // super.undo() throws CannotUndoException when the edit cannot be undone, so that
            // check runs before any file is touched.
            super.undo();
            try {
                BG_TURL[] files = new BG_TURL[mFiles.length];
                for (int i = 0; i < mFiles.length; i++) {
                    BG_TURL f = mFiles[i];
                    files[i] = mDestinationFolder.Child(f.FileName());
                }

                Window w = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
                BG_TFileDeleter deleter = new BG_TFileDeleter(w, BG_TResourceContainer.getInstance().GetHost());
                deleter.deleteItemsAsync(files);
            } catch (Exception e) {
                // A failure while building the URLs or starting the delete is only printed, and
                // the edit stays marked as undone.
                e.printStackTrace();
            }
        }

        public void redo() throws CannotRedoException {
            super.redo();
            Window w = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
            BG_TFileCopier copier = new BG_TFileCopier(w, BG_TResourceContainer.getInstance().GetHost());
            copier.copyFilesAsync(mFiles, mDestinationFolder);
        }
    }

    /**
     * Undoable edit for Duplicating files
     */
    private static class DuplicateFileEdit extends AbstractUndoableEdit {
        /**
         * The duplicate is taken to be a sibling of the source file named mNewName. Undo deletes
         * that sibling, and redo duplicates the source again under the same name.
         */
        private BG_TURL mFile;
        private String mNewName;

        public DuplicateFileEdit(BG_TURL inFile, String inNewName) {
            mFile = inFile;
            mNewName = inNewName;
        }

        public String getPresentationName() {
            return Loc.translate("applications.menuitem.DUPLICATE");
        }

        public void undo() throws CannotUndoException {
            super.undo();
            try {
                BG_TURL parent = mFile.Parent();
                BG_TURL file = parent.Child(mNewName);

                Window w = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
                BG_TFileDeleter deleter = new BG_TFileDeleter(w, BG_TResourceContainer.getInstance().GetHost());
                deleter.deleteItemsAsync(new BG_TURL[]{file});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void redo() throws CannotRedoException {
            super.redo();
            Window w = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
            BG_TFileDuplicator duper = new BG_TFileDuplicator(w, BG_TResourceContainer.getInstance().GetHost());
            duper.duplicateFileAsync(mFile, mNewName);
        }
    }

    /**
     * Undoable edit for moving files
     */
    private static class MoveFilesEdit extends AbstractUndoableEdit {
        /**
         * Redo moves the original URLs into the destination folder again. Undo calls the mover's
         * overload that takes the destination folder first and then the original URLs.
         */
        private BG_TURL[] mFiles;
        private BG_TURL mDestinationFolder;

        public MoveFilesEdit(BG_TURL[] inFiles, BG_TURL inDestinationFolder) {
            mFiles = inFiles;
            mDestinationFolder = inDestinationFolder;
        }

        public String getPresentationName() {
            return Loc.translate("applications.menuitem.MOVE");
        }

        public void undo() throws CannotUndoException {
            super.undo();

            Window w = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
            BG_TFileMover mover = new BG_TFileMover(w, BG_TResourceContainer.getInstance().GetHost());
            mover.moveFilesAsync(mDestinationFolder, mFiles);
        }

        public void redo() throws CannotRedoException {
            super.redo();

            Window w = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
            BG_TFileMover mover = new BG_TFileMover(w, BG_TResourceContainer.getInstance().GetHost());
            mover.moveFilesAsync(mFiles, mDestinationFolder);
        }
    }

    /**
     * Undoable edit for uploading files
     */
    private static class UploadFilesEdit extends AbstractUndoableEdit {
        /**
         * Undo deletes a file in the destination folder named like each local file, and redo
         * uploads the same local files again into that folder, closing the upload dialog when
         * done.
         */
        private File[] mFiles;
        private BG_TURL mDestinationFolder;

        public UploadFilesEdit(File[] inFiles, BG_TURL inDestinationFolder) {
            mFiles = inFiles;
            mDestinationFolder = inDestinationFolder;
        }

        public String getPresentationName() {
            return Loc.translate("applications.upload");
        }

        public void undo() throws CannotUndoException {
            super.undo();

            try {
                BG_TURL[] files = new BG_TURL[mFiles.length];
                for (int i = 0; i < mFiles.length; i++) {
                    File f = mFiles[i];
                    files[i] = mDestinationFolder.Child(f.getName());
                }

                Window w = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
                BG_TFileDeleter deleter = new BG_TFileDeleter(w, BG_TResourceContainer.getInstance().GetHost());
                deleter.deleteItemsAsync(files);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void redo() throws CannotRedoException {
            super.redo();

            Window w = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
            BG_TFileUploader uploader = new BG_TFileUploader(w, BG_TResourceContainer.getInstance().GetHost());
            uploader.setDestinationFolder(mDestinationFolder);
            uploader.setCloseWhenDone(true);
            uploader.uploadFilesAsync(mFiles);
        }
    }

    // Static init
    static {
        // Runs at class load. If there is no context or no properties, sViewColEnabled stays
        // false. When properties exist, only the exact value "0" turns the view column off, so a
        // value such as "false" still turns it on. Exceptions are printed, and the flag keeps
        // whatever value it had.
        try {
            IContext cx = Context.getContext();
            if (cx != null) {
                Properties props = cx.getBGProperties();
                if (props != null) {
                    String enbViewCol = props.getProperty("fs.viewcol.enb", "1");
                    sViewColEnabled = !enbViewCol.equals("0"); // default is on
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
