/*
 * Shows a job's cloud folders as a tree, the files of the selected folder as a table, and a path
 * bar under the table, and wires them to a favorites panel and a search scope bar. init builds
 * every component once, nests them in two split panes, and registers listeners that carry state
 * from one view to another. Job context events set the tree root. A single tree selection sets the
 * table root and the path bar. Scope bar predicates pass through a debouncer before they become a
 * table filter. Table selection drives action enabling, the status text and the favorites file
 * list, while menu actions call the cloud proxy on the current selection.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.cloudfiles;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileselector.FS_ICloudFilter;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudFilesFilter;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudNode;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudPathBar;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudTable;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudTree;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableUtilities;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTreeModel;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IAvailableActionsChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavorites;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.server.cloud.map.clt.CM_TFolderEntry;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.json.JsonObject;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class PL_TCloudFilesPlugin extends PL_IPlugin
{
		private FS_TCloudTree 					mTree;
		private FS_TCloudTable 					mTable;
		private FS_TCloudPathBar 				mPathBar;
		private BG_TSplitPane 					mSplitPane;
		/**
		 * Built on the first getToolbarItems call and returned unchanged after that.
		 */
		private Object[] 						iToolbarItems;
		private TGFS_TFavorites 				iFavorites;
		private BG_TSplitPane 					iFavoritesSplitter;
		private PL_TScopeBar 					mScopeBar;
		/**
		 * Receives every predicate the scope bar publishes and fires its own "predicate" change,
		 * which FilterChangeHandler turns into a table refresh.
		 */
		private BG_TPredicateDebouncer 			mPredicateDebouncer;
		private BG_TSearchField 				mSearchField;
		private RefreshAction 					mRefreshAction;
		private DeleteAction 					mDeleteAction;
		private GoToFolderAction 				mGoToFolderAction;
		private ShowFolderOnEskoCloudAction 	mShowFolderOnEskoCloudAction;
		private DownloadFolderAction 			mDownloadFolderAction;
		private DeleteFolderAction 				mDeleteFolderAction;
		private DownloadFilesAction 			mDownloadFilesAction;
		private StartApprovalCycleAction 		mStartApprovalCycleAction;
		private DeleteFilesAction 				mDeleteFilesAction;
		private GoToFileAction 					mGoToFileAction;
		private ShowFileOnEskoCloudAction 		mShowFileOnEskoCloudAction;
		private JPanel 							mContent;
		private PL_IFrameContext 				mContext;
		/**
		 * Kept so destroy can remove the same listener instance that init added to the frame
		 * context.
		 */
		private PilotContextHandler 			mContextHandler;
		/**
		 * Created by the favorites component and handed back to it in destroy; its enabled state
		 * follows AvailableActionsChangeHandler.
		 */
		private Action 							iNewTaskAction;

		//-------------------------------------------------------------------------------------------------
		/*
		 *  PL_IPlugin
		 */
		
		public void init(PL_IFrameContext iContext)
		{
			mContext = iContext;

			// All actions are created first because the popup menus and action maps built below
			// read these fields; building them later would hand null actions to the menus.
			mRefreshAction             = new RefreshAction();
			mDeleteAction              = new DeleteAction();
			mGoToFolderAction          = new GoToFolderAction();
			mShowFolderOnEskoCloudAction = new ShowFolderOnEskoCloudAction();
			mDownloadFolderAction      = new DownloadFolderAction();
			mDeleteFolderAction        = new DeleteFolderAction();
			mDownloadFilesAction       = new DownloadFilesAction();
			mDeleteFilesAction         = new DeleteFilesAction();
			mGoToFileAction            = new GoToFileAction();
			mShowFileOnEskoCloudAction   = new ShowFileOnEskoCloudAction();
			mStartApprovalCycleAction  = new StartApprovalCycleAction();

			TGFS_TTicketFilterModel aFactory = TGFS_TTicketFilterModel.GetInstance();
			
			// The favorites component gets the frame's proxy provider and the current user before
			// its create-task action is read, and that action must exist before the table popup
			// menu adds it.
			iFavorites = new TGFS_TFavorites(aFactory, iContext.GetProxyProvider());
			iFavorites.SetUser(UserInfo.Who().toString2());
			iNewTaskAction = iFavorites.newCreateTaskAction();
			iNewTaskAction.putValue(Action.SMALL_ICON, null);
			// Available-action changes from the favorites main view enable or disable the
			// create-task entry in the table menu.
			iFavorites.GetMain().getActions().addAvailableActionsChangeListener(new AvailableActionsChangeHandler());


			// The debouncer must exist before createScopeBar runs, because the scope bar's
			// PredicateChangeHandler writes into this field.
			mPredicateDebouncer = new BG_TPredicateDebouncer();
			mPredicateDebouncer.addPropertyChangeListener("predicate",new FilterChangeHandler());
			mSearchField = new BG_TSearchField();
			// The filter templates are copied into a typed array because the predicate editor
			// takes an array, not a list.
			List templates = FS_TCloudFilesFilter.getTemplates();
			BG_TTemplate[] t = new BG_TTemplate[templates.size()];
			templates.toArray(t);
			mScopeBar = createScopeBar(mSearchField);
			// The scope bar starts hidden; the "viewsearchcriteria" menu action returned by
			// GetActionForMenuItem toggles it.
			mScopeBar.setVisible(false);
			mScopeBar.getPredicateEditor().setTemplates(t);

			mTree = new FS_TCloudTree();
			mTree.setRootJobFolder(true);
			mTree.setComponentPopupMenu(new TreePopupMenu());
			// The "delete" key binding on each view points at the action for that view, so
			// deleting folders from the tree and files from the table stay separate.
			mTree.getActionMap().put("delete",mDeleteFolderAction);

			mTable = new FS_TCloudTable();
			mTable.setComponentPopupMenu(new TablePopupMenu());
			mTable.getActionMap().put("delete",mDeleteFilesAction);

			mPathBar = new FS_TCloudPathBar();
			mPathBar.setRootJobFolder(true);
			// The path bar starts empty until a single tree node is selected.
			mPathBar.setNodePath(null);

			JScrollPane aTreeScrollPane = new JScrollPane(mTree);
			// On the Windows 7 look and feel the tree scroll pane gets a thin divider border;
			// elsewhere it gets none.
			if (BG_TSystem.useWindows7LookAndFeel()) {
				aTreeScrollPane.setBorder(BG_TTheme.createZeroWidthDividerBorder(4));
			} else {
				aTreeScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
			}

			BG_TScrollPane aTableScrollPane = new BG_TScrollPane(mTable);
			aTableScrollPane.setBorder(new EmptyBorder(0,0,0,0));
			JPanel aTableWithPathBar = new JPanel();
			aTableWithPathBar.setLayout(new BorderLayout());
			aTableWithPathBar.add(aTableScrollPane, BorderLayout.CENTER);
			aTableWithPathBar.add(mPathBar, BorderLayout.SOUTH);

			// On Mac OS X the path bar gets a one-pixel top line plus padding; elsewhere the table
			// scroll pane's empty border from above is replaced by a title underline border.
			if (BG_TSystem.MAC_OS_X)
			{
				mPathBar.setBorder(
						new CompoundBorder(
						new MatteBorder(1, 0, 0, 0, BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR),
						new EmptyBorder(3,3,3,3)));
			}
			else
			{
				aTableScrollPane.setBorder(BG_TTheme.createTitleUnderlineBorder());
			}


			// The inner split pane holds the tree on the left and the table with path bar on the
			// right; 250 is the starting tree width, later replaceable by SetUserPreferences.
			mSplitPane = new BG_TSplitPane();
			mSplitPane.setBorder(new EmptyBorder(0,0,0,0));
			mSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
			mSplitPane.setContinuousLayout(true);
			mSplitPane.setPreserveDividerLocation(true);
			mSplitPane.setLeftComponent(aTreeScrollPane);
			mSplitPane.setRightComponent(aTableWithPathBar);
			mSplitPane.setPreferredLeftComponentSize(250);


			// Only the border gap of the favorites holder panel and the favorites panel border
			// differ by platform; the panel content is the same on all of them.
			JPanel aFavPanelWithToolbar;
			if (BG_TSystem.MAC_OS_X) {
				aFavPanelWithToolbar = new JPanel(new BorderLayout(0,0));
			}
			else if (BG_TSystem.useWindows7LookAndFeel()) {
				aFavPanelWithToolbar = new JPanel(new BorderLayout(0,0));
				iFavorites.GetFavPanel().setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
			}
			else {
				aFavPanelWithToolbar = new JPanel(new BorderLayout(0,1));
			}

			aFavPanelWithToolbar.add(BorderLayout.CENTER,iFavorites.GetFavPanel());
			aFavPanelWithToolbar.setVisible(true);

			// Resize weight 1 gives all extra width to the left side, so the favorites panel keeps
			// its width while the window grows.
			iFavoritesSplitter = new BG_TSplitPane(BG_TSplitPane.HORIZONTAL_SPLIT);
			iFavoritesSplitter.setBorder(new EmptyBorder(0,0,0,0));
			iFavoritesSplitter.setResizeWeight(1);
			iFavoritesSplitter.setPreserveDividerLocation(true);
			iFavoritesSplitter.setLeftComponent(mSplitPane);
			iFavoritesSplitter.setRightComponent(aFavPanelWithToolbar);

			if (BG_TSystem.MAC_OS_X) {
				iFavoritesSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
			}
			else if (BG_TSystem.useWindows7LookAndFeel()) {
				iFavoritesSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
			}

			mContent = new JPanel();
			mContent.setLayout(new BorderLayout());
			mContent.add(mScopeBar, BorderLayout.NORTH);
			mContent.add(iFavoritesSplitter,BorderLayout.CENTER);

			mContextHandler = new PilotContextHandler();
			// A failure to register is only printed, so the plugin keeps working but then gets no
			// job selection events.
			try {
				mContext.AddListener(mContextHandler);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Sets the tree root from whatever job the frame already has selected, which may be
			// null.
			setJobContext((PL_TJobElement)iContext.GetJob());

			// Selection and model listeners are attached only after the initial layout and job
			// context are set.
			mTree.addTreeSelectionListener(new TreeSelectionHandler());
			mTable.getSelectionModel().addListSelectionListener(new TableSelectionHandler());
			mTable.getModel().addTableModelListener(new TableModelHandler());
			mPathBar.addLevelListener(new PathLevelHandler());

			// Sets the first status text from the table's row count.
			updateStatus();
		}

		/**
		 * Always true, so the frame shows its monitor with this plugin.
		 */
		public boolean ShowMonitor()
		{
				return true;
		}

		/**
		 * Resumes both paged models so they load data again while the plugin is visible.
		 */
		public void show()
		{
			((BG_TScrollTreeModel)mTree.getModel()).setSuspended(false);
			((BG_TScrollTableModel)mTable.getModel()).setSuspended(false);
		}

		/**
		 * Suspends both paged models while the plugin is not visible; show must undo this.
		 */
		public void hide()
		{
			((BG_TScrollTreeModel)mTree.getModel()).setSuspended(true);
			((BG_TScrollTableModel)mTable.getModel()).setSuspended(true);
		}

		/**
		 * Maps menu keys to this plugin's actions: "refresh", "delete", and the scope bar's find,
		 * search and toggle-criteria actions; every other key goes to the base class.
		 */
		public Action GetActionForMenuItem(String iKey)
		{
			if ("refresh".equals(iKey)) {
				return mRefreshAction;
			}

			if ("delete".equals(iKey)) {
				return mDeleteAction;
			}

			if ("find".equals(iKey)) {
				return mScopeBar.getFindAction();
			}

			if ("search".equals(iKey)) {
				return mScopeBar.getSearchAction();
			}

			if ("viewsearchcriteria".equals(iKey)) {
				return mScopeBar.getToggleSearchCriteriaAction();
			}

			return super.GetActionForMenuItem(iKey);
		}

		/**
		 * Only a Hashtable is read; anything else leaves the current layout as it is. A missing
		 * "dividerPosition" falls back to 200, not to the 250 set in init.
		 */
		public void SetUserPreferences(Object iPreferences)
		{
			if (iPreferences instanceof Hashtable)
			{
				Hashtable<String, Object> aPreferences = (Hashtable<String, Object>)iPreferences;
				Number aNumber = (Number)aPreferences.get("dividerPosition");
				if (aNumber == null) {
					aNumber = 200;
				}
				mSplitPane.setPreferredLeftComponentSize(aNumber.intValue());

				// Table preferences are applied only when present, so an older preference map
				// without "filesTable" keeps the table defaults.
				Object aFilesTable = aPreferences.get("filesTable");
				if (aFilesTable != null)
				{
					mTable.setPreferences(aFilesTable);
				}
			}
		}

		/**
		 * Writes the same two keys that SetUserPreferences reads back.
		 */
		public Object GetUserPreferences()
		{
			Hashtable<Object, Object> aPreferences = new Hashtable<Object, Object>();

			aPreferences.put("dividerPosition",mSplitPane.getPreferredLeftComponentSize());
			aPreferences.put("filesTable", mTable.getPreferences());

			return aPreferences;
		}

		/**
		 * Favorites are released first, the tree and table are disposed next, and the context
		 * listener is removed last; a removal failure is only printed.
		 */
		public void destroy()
		{
			if(iFavorites != null) {
				iFavorites.deleteCreateTaskAction(iNewTaskAction);
				iFavorites.BGFree();
			}	

			mTree.dispose();
			mTable.dispose();

			try {
				mContext.RemoveListener(mContextHandler);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public JPanel getPanel()
		{
			return mContent;
		}

		/**
		 * Glue placed before the search field pushes it to the right end of the toolbar.
		 */
		public Object[] getToolbarItems()
		{
			if (iToolbarItems == null)
			{
				ArrayList<Object> aList = new ArrayList<Object>();

				aList.add(Box.createHorizontalGlue());
				aList.add(mSearchField);

				iToolbarItems = new Object[aList.size()];
				aList.toArray(iToolbarItems);
			}
			return iToolbarItems;
		}

		//-------------------------------------------------------------------------------------------------
		/*
		 *   Private
		 */

		private void setJobContext(PL_TJobElement iJobElement)
		{
			// Clearing the job removes the tree root and refreshes only when a root was set
			// before, so repeated null jobs cause no refresh.
			if (iJobElement == null)
			{
				String anOldRootNodeId = mTree.getRootNodeId();
				mTree.setRootNodeId(null);
				mTree.setRootPath(null);
				if (anOldRootNodeId != null)
				{
					mTree.refresh();
				}
			}
			else
			{
				// The path is always updated, but the tree reloads only when the cloud id changes.
				// For example, old "A" and new "A" give no refresh, old null and new "B" refresh,
				// and old null with new null does not.
				String anOldRootNodeId = mTree.getRootNodeId();
				String aNewRootNodeId = iJobElement.GetWrapper().getCloudId();
				String aNewNodePath = iJobElement.GetWrapper().getCloudPath();
				mTree.setRootNodeId(aNewRootNodeId);
				mTree.setRootPath(aNewNodePath);
				if (anOldRootNodeId != aNewRootNodeId && (anOldRootNodeId == null || ! anOldRootNodeId.equals(aNewRootNodeId)))
				{
					mTree.refresh();
				}
			}
		}

		/**
		 * Looks up the proxy in the shared resource container on every call and rethrows any
		 * lookup failure unchecked, so callers' catch blocks report it.
		 */
		private CM_TProxy getCloudProxy()
		{
			try
			{
				BG_IResourceContainer aContainer = BG_TResourceContainer.getInstance();
				return aContainer.getResource(CM_TProxy.class);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		/**
		 * Recomputes every action's enabled state from the current tree and table selections; it
		 * is called on each tree or table selection change.
		 */
		private void updateActions()
		{
			int aCount = mTree.getSelectionCount();
			TreePath aPath = mTree.getSelectionPath();
			int aRowCount = mTable.getSelectedRowCount();

			mGoToFolderAction.setEnabled(aCount == 1);
			mShowFolderOnEskoCloudAction.setEnabled(aCount == 1);
			mDownloadFolderAction.setEnabled(aCount == 1);
			// Needs a selected path with more than one element, so the tree root alone (path count
			// 1) can never be deleted, while a child at count 2 can.
			mDeleteFolderAction.setEnabled(aCount >= 1 && aPath != null && aPath.getPathCount() > 1);

			mGoToFileAction.setEnabled(aRowCount == 1);
			mShowFileOnEskoCloudAction.setEnabled(aRowCount == 1);
			// Download and delete accept any number of selected rows, while the go-to and show
			// actions need exactly one.
			mDownloadFilesAction.setEnabled(aRowCount > 0);
			mDeleteFilesAction.setEnabled(aRowCount >= 1);
			mStartApprovalCycleAction.setEnabled(aRowCount >= 1);
		}
		
		/**
		 * Builds a new filter from the scope bar's current predicate on each call, then reloads
		 * the table; a null predicate gives a filter with no query clause.
		 */
		private void refresh()
		{
			BG_IPredicate aCriteria = mScopeBar.getPredicate();
			mTable.setFilter(new PredicateFilter(aCriteria));
			mTable.refresh();
		}
		
		/**
		 * Converts the selected table rows into file infos and passes them to the favorites file
		 * selection listener; an empty selection returns early, so the listener is not told when
		 * the selection is cleared.
		 */
		private void updateFavorites() {
			try {
				List selectedCachedElements = BG_TScrollTableUtilities.getSelectedCachedElements(mTable);
				if (selectedCachedElements.isEmpty()) {
					return;
				}
			
				CM_TProxy aPrx = getCloudProxy();
				String userDomain = aPrx.getDomain();
				List<BG_TFileInfo>fileList  = new ArrayList<>();
			
				for (CM_TFolderEntry folderEntry : (List<CM_TFolderEntry>)selectedCachedElements) {				
					try {	
						// The URL is built from the proxy's user domain and the entry's full cloud
						// path, not from the job folder URL that getUrl uses.
						String url =  "ec://repo." + userDomain + "/CONTENT/v0/" + folderEntry.getFullPath();
						BG_TURL urlObject = new BG_TURL(url);

						BG_TFileInfo fileInfo =  new BG_TFileInfo();
						fileInfo.SetURL(urlObject);
						fileInfo.SetSize(folderEntry.getFileSize());
						fileInfo.SetFileType(folderEntry.getFileType());
						fileInfo.SetCreationTime(folderEntry.getCreated());
						fileInfo.SetModificationTime(folderEntry.getFileModificationDate());
						// A failure on one entry is printed and only that entry is left out; the
						// others are still passed on.
						fileInfo.SetType((byte) 1);
						fileList.add(fileInfo);																
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				BG_TFileInfo[] aFileInfo = new BG_TFileInfo[fileList.size()];
				fileList.toArray(aFileInfo);
				try {
					iFavorites.GetFileSelectionChangeListener().FileSelectionChanged(aFileInfo);
				}catch(Exception e) {
					e.printStackTrace();
				}

			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Three cases: nothing selected with exactly one row shows the single-file text, nothing
		 * selected otherwise shows the row count (including 0), and any selection shows selected
		 * and total counts, for example 2 of 5 gives "selectedfiles" with 2 and 5.
		 */
		private void updateStatus()
		{
			int aRowCount = mTable.getRowCount();
			int aSelectedRowCount = mTable.getSelectedRowCount();

			if (aSelectedRowCount == 0)
			{
				if (aRowCount == 1)
				{
					setStatus(Loc.translate("applications.status.onefile"));
				}
				else
				{
					setStatus(Loc.translate("applications.status.multiplefiles", Integer.valueOf(aRowCount)));
				}
			}
			else
			{
				setStatus(Loc.translate("applications.status.selectedfiles",
												Integer.valueOf(aSelectedRowCount),
												Integer.valueOf(aRowCount)));
			}
		}

		/**
		 * Maps a cloud entry to a location inside the job folder: its full cloud path is made
		 * relative to the job's cloud path, decoded, then resolved against the job URL. It assumes
		 * a job is set in the context.
		 */
		private BG_TURL getUrl(CM_TFolderEntry iFolderEntry)
			throws Exception
		{
			PL_TJobElement aJob = (PL_TJobElement)mContext.GetJob();

			String anAbsoluteCloudFilePath = iFolderEntry.getFullPath();
			String aRelativeCloudFilePath = CM_TProxy.relativizePath(
																		aJob.GetWrapper().getCloudPath(),
																		anAbsoluteCloudFilePath);
			aRelativeCloudFilePath = CM_TProxy.decodePath(aRelativeCloudFilePath);
			BG_TURL aJobUrl = aJob.GetWrapper().getUrl();
			return new BG_TURL(aJobUrl, aRelativeCloudFilePath);
		}
		
		/**
		 * Any failure while asking the file server counts as not existing, just like a null file
		 * info.
		 */
		private boolean doesExist(BG_TURL iUrl) {

            try {
                BG_TFileInfo aInfo = Finder.getFileServer().GetFileInfo(iUrl);
                if (aInfo == null) {

                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

		/**
		 * All entries are downloaded as names inside one folder, and that folder is worked out
		 * from the first entry's parent path only. An empty list still calls the proxy, with a
		 * null path and no names.
		 */
		private void downloadFiles(List<CM_TFolderEntry> iFolderEntries)
			throws Exception
		{
			PL_TJobElement aJob = (PL_TJobElement)mContext.GetJob();

			String aRelativePath = null;
			List<String> aFileNames = new ArrayList<String>();
			String aJobId = aJob.GetWrapper().getCloudId();
			for (CM_TFolderEntry aFolderEntry : iFolderEntries)
			{
				aFileNames.add(aFolderEntry.getName());
				if (aRelativePath == null)
				{
					String anAbsoluteCloudFilePath = aFolderEntry.getPath();
					aRelativePath = CM_TProxy.relativizePath(aJob.GetWrapper().getCloudPath(),
																				   anAbsoluteCloudFilePath);
					aRelativePath = CM_TProxy.decodePath(aRelativePath);
				}
			}

			CM_TProxy aCloud = getCloudProxy();
			aCloud.DownloadFilesFromCloud(aJobId, aRelativePath, aFileNames, UserInfo.Who().toString2());
		}

		/**
		 * Uses the folder's own full path as the target and a single match-everything pattern as
		 * the name list, so the proxy downloads every file in that folder into the job folder.
		 */
		private void downloadFolder(CM_TFolderEntry iFolderEntry)
			throws Exception
		{
			PL_TJobElement aJob = (PL_TJobElement)mContext.GetJob();

			String aFolderPath = iFolderEntry.getFullPath();
			aFolderPath = CM_TProxy.relativizePath(aJob.GetWrapper().getCloudPath(), aFolderPath);
			aFolderPath = CM_TProxy.decodePath(aFolderPath);

			List<String> aFileNameList = new ArrayList<String>();
			aFileNameList.add("regex:.*");

			String aJobId = aJob.GetWrapper().getCloudId();
			CM_TProxy aCloud = getCloudProxy();
			aCloud.DownloadFilesFromCloud(aJobId, aFolderPath, aFileNameList, UserInfo.Who().toString2());
		}

		/* Creates the scope bar used by this plugin */
		private PL_TScopeBar createScopeBar(BG_TSearchField iSearchField)
		{
			BG_TPredicateEditor aPE = new BG_TPredicateEditor();

			// The property keys and display labels pair by index, so the two arrays must keep the
			// same length and order.
			String[] aProperties = {"name.norm",
					"ec_s@Operator",
					"ec_s@Location"};
			String[] aDisplayProperties = {Loc.translate("p.col.name"),
					Loc.translate("p.col.modifiedby"),
					Loc.translate("p.col.modifiedfrom")};
			BG_TScopeEditor aSE = new BG_TScopeEditor(aProperties, aDisplayProperties);
			aSE.setSearchField(iSearchField);

			// The default criteria is an AND of one date rule on the modification date, which the
			// scope bar uses as its starting predicate.
			BG_IPredicate[] aSubPredicates = new BG_IPredicate[1];
			aSubPredicates[0] = new BG_TComparisonPredicate("modificationDate", new BG_TDateRule());
			BG_TCompoundPredicate aDefaultSearchCriteria = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, aSubPredicates);

			PL_TScopeBar aBar = new PL_TScopeBar();
			aBar.setScopeEditor(aSE);
			aBar.setPredicateEditor(aPE);
			aBar.setSearchField(iSearchField);
			aBar.setDefaultPredicate(aDefaultSearchCriteria);
			// Predicate changes go to the debouncer rather than straight to refresh, so quick
			// edits collapse into fewer table reloads.
			aBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

			return aBar;
		}

		//-------------------------------------------------------------------------------------------------
		/*
		 *   Inner classes
		 */

		private class PilotContextHandler extends PL_IHandler
		{
			public PilotContextHandler()
			{
				super(null);
			}

			/**
			 * Event bus events are ignored by this plugin.
			 */
			public void HandleEBEvent(Hashtable<?,?> iEvent)
			{
			}

			/**
			 * Both "JobSelected" and "ContextJobUpdated" reset the tree root from the event's job;
			 * events without an "Operation" or with any other operation are ignored.
			 */
			public void HandleCEEvent(Hashtable<?,?> iEvent)
			{
				String anEvent = (String)iEvent.get("Operation");
				if (anEvent == null)
				{
					return;
				}
				if (anEvent.equals("JobSelected"))
				{
					PL_TJobElement aJob = (PL_TJobElement)iEvent.get("Job");
					setJobContext(aJob);
				}
				else if (anEvent.equals("ContextJobUpdated"))
				{
					PL_TJobElement aJob = (PL_TJobElement)iEvent.get("Job");
					setJobContext(aJob);
				}
			}
		}

		private class RefreshAction extends AbstractAction
		{
			public RefreshAction()
			{
				putValue(Action.NAME,Loc.translate("p.m.REFRESH"));
			}

			/**
			 * Acts only on the focused view: the table reloads alone, while the tree reloads
			 * together with the table; with neither focused nothing happens.
			 */
			public void actionPerformed(ActionEvent iEvent)
			{
				if (mTable.hasFocus())
				{
					mTable.refresh();
				}
				else if (mTree.hasFocus())
				{
					mTree.refresh();
					mTable.refresh();
				}
			}
		}

		private class TreePopupMenu extends BG_TPopupMenu
		{
			/**
			 * Auto-select and require-selections make a right click act on the clicked node.
			 */
			public TreePopupMenu()
			{
				setAutoSelect(true);
				setRequiresSelections(true);

				add(mGoToFolderAction);
				// The show-on-cloud entry is added only when the system property equals "1"; it is
				// read once, when the menu is built.
				if ("1".equals(System.getProperty("pilot.showoneskocloud"))) {
					add(mShowFolderOnEskoCloudAction);
				}
				addSeparator();
				add(mDownloadFolderAction);
				addSeparator();
				add(mDeleteFolderAction);
			}

			/**
			 * Moves focus to the tree before the menu opens, since DeleteAction and RefreshAction
			 * pick their target by focus.
			 */
			protected void preShow(Component iInvoker, int iX, int iY)
			{
				mTree.requestFocusInWindow();
			}
		}

		private class TablePopupMenu extends BG_TPopupMenu
		{
			public TablePopupMenu()
			{
				// Same property check as the tree menu; the create-task action comes from the
				// favorites component and must already be set when this menu is built.
				add(mGoToFileAction);
				if ("1".equals(System.getProperty("pilot.showoneskocloud"))) {
					add(mShowFileOnEskoCloudAction);
				}
				addSeparator();
				add(mDownloadFilesAction);
				addSeparator();
				add(iNewTaskAction);
				addSeparator();
				add(mDeleteFilesAction);
			}
		}

		/**
		 * Turns the scope bar predicate into a JSON query clause for the cloud table; the clause
		 * builder comes from the files filter class.
		 */
		private class PredicateFilter implements FS_ICloudFilter
		{
			private BG_IPredicate mPredicate;
			private ES_TQueryClauseBuilder mQueryClauseBuilder;
			public PredicateFilter(BG_IPredicate iPredicate)
			{
				mPredicate = iPredicate;
				mQueryClauseBuilder = FS_TCloudFilesFilter.getQueryClauseBuilder();
			}

			/**
			 * A null predicate yields a null clause rather than an empty query.
			 */
			public JsonObject createQueryClause()
			{
				if (mPredicate == null)
				{
					return null;
				}
				return mQueryClauseBuilder.createQueryClause(mPredicate);
			}
		}

		private class PredicateChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent iEvent)
			{
				mPredicateDebouncer.setPredicate((BG_IPredicate)iEvent.getNewValue());
			}
		}

		private class FilterChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent iEvent)
			{
				refresh();
			}
		}

		private class DeleteAction extends AbstractAction
		{
			public DeleteAction()
			{
			}

			/**
			 * Routes the generic delete to the folder or file delete by the permanent focus owner
			 * and honors that action's enabled state; any other focus owner does nothing.
			 */
			public void actionPerformed(ActionEvent iEvent)
			{
				Component aFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
				if (aFocusOwner == mTree)
				{
					if (mDeleteFolderAction.isEnabled())
					{
						mDeleteFolderAction.actionPerformed(iEvent);
					}
				}
				else if (aFocusOwner == mTable)
				{
					if (mDeleteFilesAction.isEnabled())
					{
						mDeleteFilesAction.actionPerformed(iEvent);
					}
				}
			}
		}

		private class GoToFolderAction extends AbstractAction
		{
			public GoToFolderAction()
			{
				putValue(Action.NAME, Loc.translate("p.m.ShowInJobFolder"));
			}

			/**
			 * Navigates the task monitor to the job folder location of the single selected folder;
			 * more or fewer selections return silently and failures are only printed.
			 */
			public void actionPerformed(ActionEvent iEvent)
			{
				try
				{
					if (mTree.getSelectionCount() != 1)
					{
						return;
					}

					TreePath aTreePath = mTree.getSelectionPath();
					if (aTreePath == null)
					{
						return;
					}

					FS_TCloudNode aSelectedNode = (FS_TCloudNode)aTreePath.getLastPathComponent();
					CM_TFolderEntry aFolderEntry = aSelectedNode.getFolderEntry();

					BG_TURL aFileUrl = getUrl(aFolderEntry);
					mContext.GetTaskMonitorEventConsumer().GoToFile(aFileUrl);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		private class GoToFileAction extends AbstractAction
		{
			public GoToFileAction()
			{
				putValue(Action.NAME, Loc.translate("p.m.ShowInJobFolder"));
			}

			/**
			 * If the mapped file does not exist in the job folder, the user is offered a download
			 * instead; after that question it returns without navigating, even when the download
			 * ran.
			 */
			public void actionPerformed(ActionEvent iEvent)
			{
				try
				{
					if (mTable.getSelectedRowCount() != 1)
					{
						return;
					}

					int aSelectedRow = mTable.getSelectedRow();
					BG_TScrollTableModel aModel = (BG_TScrollTableModel)mTable.getModel();
					CM_TFolderEntry aFolderEntry = (CM_TFolderEntry)aModel.getCachedElementAt(aSelectedRow);

					BG_TURL aFileUrl = getUrl(aFolderEntry);
					if ( doesExist(aFileUrl) == false) {
						String message = Loc.translate("pilot2.message.cloudfilenotinjobfolder");
						String title = Loc.translate("pilot2.info.cloudfilenotinjobfolder", aFolderEntry.getName());
						String option = Loc.translate("pilot2.button.downloadtojobfolder");
						int selection =  Msg.yesc(getPanel(), message, title, option);

						if (selection == JOptionPane.YES_OPTION) {
							List<CM_TFolderEntry> fileFolderEntries = Collections.singletonList(aFolderEntry);
							downloadFiles(fileFolderEntries);
						}
						return;
					}

					mContext.GetTaskMonitorEventConsumer().GoToFile(aFileUrl);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		private class StartApprovalCycleAction extends AbstractAction
		{
			public StartApprovalCycleAction()
			{
				putValue(Action.NAME, Loc.translate("pilot2.menuitem.startapprovalcycle"));
			}

			/**
			 * Only the lead selected row is checked for a cached entry before the dialog opens;
			 * the dialog's yes handler collects all selected rows itself.
			 */
			public void actionPerformed(ActionEvent iEvent)
			{
				try
				{
					if (mTable.getSelectedRowCount() == 0)
					{
						return;
					}

					int aSelectedRow = mTable.getSelectedRow();
					BG_TScrollTableModel aModel = (BG_TScrollTableModel)mTable.getModel();
					CM_TFolderEntry aFolderEntry = (CM_TFolderEntry)aModel.getCachedElementAt(aSelectedRow);

					if (aFolderEntry != null)
					{
						Window aDialogParent = SwingUtilities.getWindowAncestor(getPanel());
						StartApprovalCycleDialog aDialog = new StartApprovalCycleDialog(aDialogParent);
						aDialog.setVisible(true);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		private class TreeSelectionHandler implements TreeSelectionListener
		{
			/**
			 * Exactly one selected node roots the table and path bar at that folder; zero or
			 * several selections, or any failure reading the node, clear them and reload the table
			 * empty. Actions are updated in every case.
			 */
			public void valueChanged(TreeSelectionEvent iEvent)
			{
				List aSelection = mTree.getSelectedNodes();
				if (aSelection.size() == 1)
				{
					try
					{
						FS_TCloudNode aNode = (FS_TCloudNode)aSelection.get(0);
						FS_TCloudNode[] aNodePath = mTree.getSelectedNodePath();
						mPathBar.setNodePath(aNodePath);

						String aRootNodeId = aNode.getFolderEntry().getNodeId();
						String aRootPath = aNode.getFolderEntry().getFullPath();
						mTable.setRootNodeId(aRootNodeId);
						mTable.setRootPath(aRootPath);
						mTable.refresh();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						mPathBar.setNodePath(null);
						mTable.setRootNodeId(null);
						mTable.setRootPath(null);
						mTable.refresh();
					}
				}
				else
				{
					mPathBar.setNodePath(null);
					mTable.setRootNodeId(null);
					mTable.setRootPath(null);
					mTable.refresh();
				}
				updateActions();
			}
		}

		private class TableSelectionHandler implements ListSelectionListener
		{
			/**
			 * Runs on every selection change, including intermediate adjusting events.
			 */
			public void valueChanged(ListSelectionEvent iEvent)
			{
				updateActions();
				updateStatus();
				updateFavorites();
			}
		}

		private class TableModelHandler implements TableModelListener
		{
			/**
			 * Keeps the row count in the status text current as the paged model loads or drops
			 * rows.
			 */
			public void tableChanged(TableModelEvent iEvent)
			{
				updateStatus();
			}
		}

		private class PathLevelHandler implements BG_TPathBar.LevelListener
		{
			/**
			 * Clicking the last level does nothing because it is already shown. Otherwise the
			 * first levelIndex nodes become the new tree selection, for example index 2 selects
			 * the path of nodes 0 and 1, and the tree selection handler then updates the table and
			 * path bar.
			 */
			public void levelClicked(BG_TPathBar.LevelEvent iEvent)
			{
				if (iEvent.getLevelIndex() == mPathBar.getLevelCount() - 1)
				{
					return; //This is the last item of the path bar
				}
				FS_TCloudNode[] aNodePath = Arrays.copyOfRange(
											mPathBar.getNodePath(), 0, iEvent.getLevelIndex());
				TreePath aNewTreePath = new TreePath(aNodePath);
				mTree.setSelectionPath(aNewTreePath);
				mTree.scrollPathToVisible(aNewTreePath, true);
			}
		}

		private class DeleteFolderAction extends AbstractAction
		{
			public DeleteFolderAction()
			{
				super(Loc.translate("applications.caption.DELETE"));
			}

			/**
			 * One folder gets a message naming it, several get a generic one. On confirmation
			 * every selected node with a folder entry is removed by full path in one proxy call,
			 * and an empty list makes no call.
			 */
			public void actionPerformed(ActionEvent iEvent)
			{
				try
				{
					TreePath[] aSelectionPaths = mTree.getSelectionPaths();
					if (aSelectionPaths == null || aSelectionPaths.length <= 0)
					{
						return;
					}
					else
					{
						int aChoice;
						if (aSelectionPaths.length == 1)
						{
							TreePath aSelectionPath = aSelectionPaths[0];
							CM_TFolderEntry aFolderEntry = ((FS_TCloudNode)aSelectionPath.getLastPathComponent()).getFolderEntry();
							// A single node without a folder entry aborts before any dialog is
							// shown.
							if (aFolderEntry == null)
							{
								return;
							}
							aChoice =
								Msg.yesc(getPanel(),
											Loc.translate("a.fs.delfolder", aFolderEntry.getName()),
											Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
											Loc.translate("applications.caption.DELETE"));

						}
						else
						{
							aChoice = Msg.yesc(getPanel(),
											Loc.translate("a.fs.delfolders"),
											Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
											Loc.translate("applications.caption.DELETE"));
						}
						if (aChoice == JOptionPane.YES_OPTION)
						{
							List<String> aFullPathList = new ArrayList<String>(aSelectionPaths.length);
							for (TreePath aTreePath : aSelectionPaths)
							{
								FS_TCloudNode aSelectedNode = (FS_TCloudNode)aTreePath.getLastPathComponent();
								CM_TFolderEntry aFolderEntry = aSelectedNode.getFolderEntry();
								if (aFolderEntry != null)
								{
									aFullPathList.add(aFolderEntry.getFullPath());
								}
							}
							if (aFullPathList.size() > 0)
							{
								getCloudProxy().RemoveRepoNodeViaPathL(aFullPathList);
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Msg.err(getPanel(), "Failed to delete folders.", e.getLocalizedMessage());
				}
			}
		}

		private class DeleteFilesAction extends AbstractAction
		{
			public DeleteFilesAction()
			{
				super(Loc.translate("applications.caption.DELETE"));
			}

			public void actionPerformed(ActionEvent iEvent)
			{
				try
				{
					// Works like the folder delete but reads entries from the table's cached rows,
					// and rows not yet loaded in the cache are skipped.
					int[] aSelectedRows = mTable.getSelectedRows();
					if (aSelectedRows.length <= 0)
					{
						return;
					}
					else
					{
						BG_TScrollTableModel aModel = (BG_TScrollTableModel)mTable.getModel();
						int aChoice;
						if (aSelectedRows.length == 1)
						{
							CM_TFolderEntry aFolderEntry = (CM_TFolderEntry)aModel.getCachedElementAt(aSelectedRows[0]);
							if (aFolderEntry == null)
							{
								return;
							}
							aChoice = Msg.yesc(getPanel(),
											Loc.translate("applications.fs.deletefile.MESSAGE", aFolderEntry.getName()),
											Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
											Loc.translate("applications.caption.DELETE"));
						}
						else
						{
							aChoice = Msg.yesc(getPanel(),
											Loc.translate("applications.fs.deletefiles.MESSAGE"),
											Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
											Loc.translate("applications.caption.DELETE"));
						}
						if (aChoice == JOptionPane.YES_OPTION)
						{
							List<String> aFullPathList = new ArrayList<String>(aSelectedRows.length);
							for (int aSelectedRow : aSelectedRows)
							{
								CM_TFolderEntry aFolderEntry = (CM_TFolderEntry)aModel.getCachedElementAt(aSelectedRow);
								if (aFolderEntry == null)
								{
									continue;
								}
								aFullPathList.add(aFolderEntry.getFullPath());
							}
							if (aFullPathList.size() > 0)
							{
								getCloudProxy().RemoveRepoNodeViaPathL(aFullPathList);
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Msg.err(getPanel(), "Failed to delete files.", e.getLocalizedMessage());
				}
			}
		}

		private class DownloadFolderAction extends AbstractAction
		{
			public DownloadFolderAction()
			{
				super(Loc.translate("p.m.DownloadToJobFolder"));
			}

			public void actionPerformed(ActionEvent iEvent)
			{
				try
				{
					// Downloads only the lead selection path, even when several folders are
					// selected.
					TreePath aTreePath = mTree.getSelectionPath();
					if (aTreePath == null)
					{
						return;
					}
					FS_TCloudNode aSelectedNode = (FS_TCloudNode)aTreePath.getLastPathComponent();
					CM_TFolderEntry aFolderEntry = aSelectedNode.getFolderEntry();
					downloadFolder(aFolderEntry);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Msg.err(getPanel(), "Failed to download folder.", e.getLocalizedMessage());
				}
			}
		}

		private class ShowFolderOnEskoCloudAction extends AbstractAction
		{

			public ShowFolderOnEskoCloudAction() {
				putValue(Action.NAME, Loc.translate("p.m.SHOW_ON_ESKO_CLOUD"));
			}

			/**
			 * Opens the cloud web page for the selected folder, built by the proxy from the "jobs"
			 * kind and the node id; failures are only printed.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					TreePath anItemPath = mTree.getSelectionPath();
					if (anItemPath != null) {
						FS_TCloudNode aSelectedNode = (FS_TCloudNode)(anItemPath.getLastPathComponent());
						CM_TFolderEntry aFolderEntry = aSelectedNode.getFolderEntry();
						String anId = aFolderEntry.getNodeId();
						BGUtilities.OpenURL(getCloudProxy().getSAUri("jobs", anId).toString());
					}
				}
				catch (Exception iExc)
				{
					iExc.printStackTrace();
				}
			}
		}

		private class DownloadFilesAction extends AbstractAction
		{
			public DownloadFilesAction()
			{
				super(Loc.translate("p.m.DownloadToJobFolder"));
			}

			/**
			 * Rows whose entries are not cached are left out; the remaining list goes to
			 * downloadFiles, which takes the target folder from the first entry.
			 */
			public void actionPerformed(ActionEvent iEvent)
			{
				try
				{
					int[] aSelectedRows = mTable.getSelectedRows();
					if (aSelectedRows.length > 0)
					{
						BG_TScrollTableModel aModel = (BG_TScrollTableModel)mTable.getModel();

						List<CM_TFolderEntry> aFolderEntries = new ArrayList<CM_TFolderEntry>(aSelectedRows.length);
						for (int aSelectedRow : aSelectedRows)
						{
							CM_TFolderEntry aFolderEntry = (CM_TFolderEntry)aModel.getCachedElementAt(aSelectedRow);
							if (aFolderEntry == null)
							{
								continue;
							}
							aFolderEntries.add(aFolderEntry);
						}
						downloadFiles(aFolderEntries);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Msg.err(getPanel(), "Failed to download files.", e.getLocalizedMessage());
				}
			}
		}

		private class ShowFileOnEskoCloudAction extends AbstractAction
		{

			public ShowFileOnEskoCloudAction() {
				putValue(Action.NAME, Loc.translate("p.m.SHOW_ON_ESKO_CLOUD"));
			}

			/**
			 * Needs exactly one selected row with a cached entry, then opens that entry's web page
			 * the same way as the folder variant.
			 */
			@Override
			public void actionPerformed(ActionEvent iEvent) {
				try {
					if (mTable.getSelectedRowCount() != 1) {
						return;
					}

					int aSelectedRow = mTable.getSelectedRow();
					BG_TScrollTableModel aModel = (BG_TScrollTableModel)mTable.getModel();
					CM_TFolderEntry aFolderEntry = (CM_TFolderEntry)aModel.getCachedElementAt(aSelectedRow);
					if (aFolderEntry != null) {
						String anId = aFolderEntry.getNodeId();
						BGUtilities.OpenURL(getCloudProxy().getSAUri("jobs", anId).toString());
					}
				}
				catch (Exception iExc)
				{
					iExc.printStackTrace();
				}
			}
		}

		/**
		 * Modal dialog that asks for an approver name and, on yes, starts an approval cycle for
		 * the selected table rows.
		 */
		private class StartApprovalCycleDialog extends BG_TOptionDialog
		{
			private BG_TTextField 		mApprover;

			public StartApprovalCycleDialog(Window iParentWindow)
			{
				super(iParentWindow);

				setModal(true);
				setTitle(Loc.translate("pilot2.title.startapprovalcycle"));

				mApprover = new BG_TTextField(20);

				BG_TParameterGroup aColumns = new BG_TParameterGroup(true);
				BG_TPageBox aPage = new BG_TPageBox();

				aPage.add(new BG_TParameterContainer(aColumns,
													 mApprover,
													 new JLabel(Loc.translate("pilot2.label.approver")),
													 1));

				setContent(aPage);

		        getYesButton().setVisible(true);
		        getCancelButton().setVisible(true);

		        pack();

		        // A null parent for setLocationRelativeTo centers the dialog on the screen; the
		        // packed size then becomes the minimum size.
		        setLocationRelativeTo(null);

		        setMinimumSize(getPreferredSize());
			}

			/**
			 * Commits pending edits first so the approver text is current. File names and the
			 * relative folder are collected like in downloadFiles, with the folder taken from the
			 * first cached row.
			 */
			public void yes()
			{
				try
				{
					BG_TSwingUtilities.commitWindow(this);

					int[] aSelectedRows = mTable.getSelectedRows();
					if (aSelectedRows.length > 0)
					{
						PL_TJobElement aJob = (PL_TJobElement)mContext.GetJob();

						BG_TScrollTableModel aModel = (BG_TScrollTableModel)mTable.getModel();

						String aRelativePath = null;
						List<String> aFileNames = new ArrayList<String>();
						String aJobId = aJob.GetWrapper().getCloudId();
						for (int aSelectedRow : aSelectedRows)
						{
							CM_TFolderEntry aFolderEntry = (CM_TFolderEntry)aModel.getCachedElementAt(aSelectedRow);
							if (aFolderEntry == null)
							{
								continue;
							}
							aFileNames.add(aFolderEntry.getName());
							if (aRelativePath == null)
							{
								String anAbsoluteCloudFilePath = aFolderEntry.getPath();
								aRelativePath = CM_TProxy.relativizePath(aJob.GetWrapper().getCloudPath(),
																							   anAbsoluteCloudFilePath);
								aRelativePath = CM_TProxy.decodePath(aRelativePath);
							}
						}

						// The approver name is the only metadata passed to the proxy.
						Hashtable<String, Object> aMetaMap = new Hashtable<String, Object>();
						aMetaMap.put("approver", mApprover.getText());

						CM_TProxy aCloud = BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
						aCloud.StartApprovalCycle(aJobId, aRelativePath, aFileNames, aMetaMap, UserInfo.Who().toString2());
					}
				}
				catch (Exception iExc)
				{
					iExc.printStackTrace();
					Msg.exerr(this, Loc.translate("pilot2.message.failedtostartapprovalcycle"), iExc.getLocalizedMessage(), iExc);
				}

				// Called after both success and failure, so the base dialog's yes handling always
				// runs once the error has been shown.
				super.yes();
			}
		}
		private class AvailableActionsChangeHandler implements TGFS_IAvailableActionsChangeListener
		{
			public void AvailableActionsChanged(Vector<String> iDockableLists)
													throws Exception
			{
				// The create-task action is enabled only while the favorites report at least one
				// dockable list.
				iNewTaskAction.setEnabled(iDockableLists.size() > 0);
			}
		}
}
