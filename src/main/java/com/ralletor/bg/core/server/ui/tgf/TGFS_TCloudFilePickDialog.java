/*
 * Builds a modal dialog for picking cloud folder entries, with a folder tree on the left and, on
 * the right, a table of the selected folder's contents above a path bar. Selecting one tree node
 * points the path bar and the table at that node. Clicking an earlier path-bar level selects the
 * matching ancestor in the tree, which updates the bar and table again. A shared fetch counter,
 * raised by the job lookup and by paged tree and table loads, keeps the throbber visible while any
 * load is pending. On confirm, the selected table rows, or else the single selected tree node, are
 * stored for getFiles.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudNode;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudPathBar;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudTable;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudTree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTreeModel;
import com.dorviza.server.cloud.map.clt.CM_TFolderEntry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TGFS_TCloudFilePickDialog extends BG_TOptionDialog {

    /**
     * Modes for setFileSelectionMode; each one sets the dialog title and whether the table is
     * enabled.
     */
    public static final int FILES_ONLY = 0;
    public static final int DIRECTORIES_ONLY = 1;
    public static final int FILES_AND_DIRECTORIES = 2;
    private int mFileSelectionMode;
    private FS_TCloudTree mTree;
    private FS_TCloudTable mTable;
    private FS_TCloudPathBar mPathBar;
    /**
     * Number of loads still in progress; only fetching and fetched change it, and the throbber is
     * shown while it is above zero.
     */
    private int mFetchingCount;
    private String mRootPath;
    /**
     * Result of the last yes(); null until the dialog is confirmed, and an empty array if nothing
     * usable was selected.
     */
    private CM_TFolderEntry[] mSelectedFiles;

    static {
        // Registers the "tgf" localization database once, at class load, so the translate calls in
        // this class can resolve their keys.
        Loc.addDatabase("tgf");
    }

    public TGFS_TCloudFilePickDialog(Window window) {
        super(window);
        setModal(true);

        setTitle(Loc.translate("tgf.title.selectfilesorfolder"));

        mFileSelectionMode = FILES_AND_DIRECTORIES;

        mFetchingCount = 0;

        mTree = new FS_TCloudTree();
        // Single selection matters because cloudTreeSelectionChanged and yes only act when exactly
        // one node is selected.
        mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        mTable = new FS_TCloudTable();

        mPathBar = new FS_TCloudPathBar();
        mPathBar.setNodePath(null);

        JScrollPane treeScrollPane = new JScrollPane(mTree);
        if(BG_TSystem.useWindows7LookAndFeel()) {
            treeScrollPane.setBorder(BG_TTheme.createZeroWidthDividerBorder(4));
        } else {
            treeScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        }

        BG_TScrollPane tableScrollPane = new BG_TScrollPane(mTable);
        tableScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(tableScrollPane, BorderLayout.CENTER);
        panel.add(mPathBar, BorderLayout.SOUTH);

        if(BG_TSystem.MAC_OS_X){
            mPathBar.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR), new EmptyBorder(3, 3, 3, 3)));
        } else {
            tableScrollPane.setBorder(BG_TTheme.createTitleUnderlineBorder());
        }

        BG_TSplitPane splitPane = new BG_TSplitPane();
        splitPane.setBorder(BG_TBorderFactory.createTableBorder());
        splitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        splitPane.setContinuousLayout(true);
        splitPane.setPreserveDividerLocation(true);
        splitPane.setLeftComponent(treeScrollPane);
        splitPane.setRightComponent(panel);
        splitPane.setPreferredLeftComponentSize(250);

        setContent(splitPane);

        // One ScrollPageHandler is attached to both the tree model and the table model, so page
        // loads from either feed the same fetch counter.
        mTree.addTreeSelectionListener(new TreeSelectionHandler());
        ((BG_TScrollTreeModel) mTree.getModel()).addScrollPageListener(new ScrollPageHandler());
        ((BG_TScrollTableModel) mTable.getModel()).addScrollPageListener(new ScrollPageHandler());

        mPathBar.addLevelListener(new PathLevelHandler());

        getYesButton().setText(Loc.translate("applications.caption.SELECT"));
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        // Packing goes through the getPreferredSize override, so the dialog opens at least 780 by
        // 500.
        pack();

        setLocationRelativeTo(null);
    }

    public void setJobId(String jobId) {
        // Marks both the tree and the path bar as rooted at a job folder before the root itself is
        // known.
        setRootJobFolder(true);
        
        JobInfoRetriever retriever = new JobInfoRetriever(jobId);
        // The counter is raised before execute, so it is already above zero when done() calls
        // fetched() and cannot drop below zero.
        fetching();
        retriever.execute();
    }

    public void setRootJobFolder(boolean rootJobFolder) {
        mTree.setRootJobFolder(rootJobFolder);
        mPathBar.setRootJobFolder(rootJobFolder);
    }

    /**
     * Stores the path for getRootPath, then reloads the tree starting from the given node id.
     */
    public void setRoot(String path, String nodeId) {
        mRootPath = path;
        mTree.setRootNodeId(nodeId);
        mTree.setRootPath(path);
        mTree.refresh();
    }

    /**
     * The mode is stored even if it matches no case; an unknown value leaves the title and the
     * table state unchanged.
     */
    public void setFileSelectionMode(int selectionMode) {
        mFileSelectionMode = selectionMode;

        switch (selectionMode) {
            case FILES_ONLY:
                setTitle(Loc.translate("tgf.title.selectfiles"));
                mTable.setEnabled(true);
                break;

            case DIRECTORIES_ONLY:
                setTitle(Loc.translate("tgf.title.selectfolder"));
                // The table rows are disabled while its header stays enabled; yes() then falls
                // back to the selected tree node when no rows are selected.
                mTable.setEnabled(false);
                mTable.getTableHeader().setEnabled(true);
                break;

            case FILES_AND_DIRECTORIES:
                setTitle(Loc.translate("tgf.title.selectfilesorfolder"));
                mTable.setEnabled(true);
                break;
        }
    }

    public int getFileSelectionMode() {
        return mFileSelectionMode;
    }

    public FS_TCloudTable getTable() {
        return mTable;
    }

    /**
     * Enforces a minimum size only: a packed 600x400 becomes 780x500, while 900x650 is kept as is.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        pref.height = Math.max(pref.height, 500);
        pref.width = Math.max(pref.width, 780);
        return pref;
    }

    /**
     * Stores the confirmed selection before super.yes() runs, so getFiles is filled by the time
     * the dialog closes.
     */
    @Override
    public void yes() {

        List<CM_TFolderEntry> entries = new ArrayList<CM_TFolderEntry>();
        int[] selRows = mTable.getSelectedRows();
        // Table rows take precedence over the tree. A row whose cached element is still null has
        // not been loaded and is skipped, so the result can be shorter than the row selection.
        if (selRows.length > 0) {
            BG_TScrollTableModel model = (BG_TScrollTableModel) mTable.getModel();
            for (int row : selRows) {
                CM_TFolderEntry tmp = (CM_TFolderEntry) model.getCachedElementAt(row);
                if (tmp != null)
                    entries.add(tmp);
            }
        } else {
            // Used only when no table row is selected; zero or several tree nodes give an empty
            // result.
            List<FS_TCloudNode> selNodes = mTree.getSelectedNodes();
            if (selNodes.size() == 1) {
                entries.add(selNodes.get(0).getFolderEntry());
            }
        }

        mSelectedFiles = new CM_TFolderEntry[entries.size()];
        entries.toArray(mSelectedFiles);

        super.yes();
    }

    public CM_TFolderEntry[] getFiles() {
        return mSelectedFiles;
    }

    public String getRootPath() {
        return mRootPath;
    }

    @Override
    public void dispose() {
        // The tree and the table are disposed before the dialog itself.
        mTree.dispose();
        mTable.dispose();

        super.dispose();
    }

    /**
     * Only the first increment shows the throbber. For example, a job lookup plus a table page
     * make the count 2, and the throbber hides only after both have called fetched.
     */
    private void fetching() {
        mFetchingCount++;
        if (mFetchingCount == 1) {
            getThrobber().setVisible(true);
        }
    }

    private void fetched() {
        mFetchingCount--;
        if (mFetchingCount == 0) {
            getThrobber().setVisible(false);
        }
    }

    /**
     * Gets the job proxy from the shared resource container. Any exception reaches doInBackground
     * and comes back out of get() in done().
     */
    private J_TProxy getJobProxy() throws Exception {
        return BG_TResourceContainer.getInstance().getResource(J_TProxy.class);
    }

    /**
     * With exactly one node selected, the path bar shows that node's path and the table reloads
     * for its node id. Any other selection clears the path bar and empties the table's root.
     */
    private void cloudTreeSelectionChanged() {
        List<FS_TCloudNode> selNodes = mTree.getSelectedNodes();
        if (selNodes.size() == 1) {
            FS_TCloudNode selNode = selNodes.get(0);

            FS_TCloudNode[] path = mTree.getSelectedNodePath();
            mPathBar.setNodePath(path);

            String nodeId = selNode.getFolderEntry().getNodeId();
            mTable.setRootNodeId(nodeId);
            mTable.refresh();

        } else {
            mPathBar.setNodePath(null);
            mTable.setRootNodeId(null);
            mTable.refresh();
        }
    }

    /**
     * Fetches the job off the event thread. done() runs on the event thread and applies the job's
     * cloud path and id as the dialog root.
     */
    private class JobInfoRetriever extends SwingWorker<J_TJobWrapper, Void> {

        private String mJobId;

        public JobInfoRetriever(String jobId) {
            mJobId = jobId;
        }

        @Override
        protected J_TJobWrapper doInBackground() throws Exception {
            J_TJobWrapper ret = getJobProxy().GetJob(mJobId);
            return ret;
        }

        @Override
        protected void done()
        {
            try {
                J_TJobWrapper job = get();
                setRoot(job.getCloudPath(), job.getCloudId());
            } catch (Exception e) {
                // A failed lookup is only printed, so the tree keeps its previous root.
                e.printStackTrace();
            } finally {
                // The counter is decremented even when the lookup fails, so the throbber does not
                // stay visible.
                fetched();
            }
            super.done();
        }
    }

    private class ScrollPageHandler implements BG_IScrollPageListener<FS_TCloudNode> {

        @Override
        public void scrollPageFetching(BG_TScrollPageEvent<FS_TCloudNode> e) {
            fetching();
        }

        @Override
        public void scrollPageFetched(BG_TScrollPageEvent<FS_TCloudNode> e) {
            fetched();
        }
    }

    private class TreeSelectionHandler implements TreeSelectionListener {

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            cloudTreeSelectionChanged();
        }
    }

    private class PathLevelHandler implements BG_TPathBar.LevelListener {

        @Override
        public void levelClicked(BG_TPathBar.LevelEvent e) {
            // Clicking the last level, which is the folder already shown, does nothing.
            if (e.getLevelIndex() == mPathBar.getLevelCount() - 1) {
                return;
            }

            FS_TCloudNode[] nodePath = mPathBar.getNodePath();
            // For level index i, this keeps the first i nodes. For example, index 2 keeps nodes 0
            // and 1, and the tree path ends at node 1.
            nodePath = Arrays.copyOfRange(nodePath, 0, e.getLevelIndex());

            TreePath treePath = new TreePath(nodePath);
            // Selecting the path fires the tree listener, which updates the path bar and the table
            // through cloudTreeSelectionChanged.
            mTree.setSelectionPath(treePath);
            mTree.scrollPathToVisible(treePath, true);
        }
    }
}
