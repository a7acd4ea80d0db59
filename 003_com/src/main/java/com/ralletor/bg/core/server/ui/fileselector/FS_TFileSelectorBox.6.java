package com.ralletor.bg.core.server.ui.fileselector;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable
{
	private FS_TFolderSelector iFolderSelector;
	private FS_TFileSelector iFileSelector;
	private BG_TScopeBar iScopeBar;

	private FS_IJobHandler iJobHandler;

	private FS_IFileHandler iFileHandler;

	private FS_IViewerHandler iViewerHandler;

	private BG_TOpenWithMenu iOpenWithMenu;
	private FS_TTypeUpdater iTypeUpdater;


	/**
	 * Reports failures to the user and returns true only when the proxy's RenameFolder returns
	 * true. A null selector or proxy returns false without any message.
	 */
	private static boolean renameItem(FS_TFileSelectorBox fileSelector,
			byte nodeType, BG_TURL parentURL, String oldName, String newName) {
		try {
			if (fileSelector == null)
				return false;

			FS_TProxy proxy = fileSelector.GetFileServerProxy();
			if (proxy == null)
				return false;

			if (proxy.RenameFolder(parentURL, oldName, newName))
				return true;

			String validation = Loc.translate("fs.info.RENAME_UNKNOWNERROR",
					oldName);
			Msg.err(fileSelector, Loc.translate("fs.message.RENAME_FAILED"),
					validation);
		} catch (BG_EUARException uarExc) {
			BG_EUARException.Msg(fileSelector, uarExc);
		} catch (BG_EException e) {
			String modif_failed = Loc.translate("fs.message.RENAME_FAILED");

			if ("FS_ENewFolderExists".equals(e.GetSubClassName())) {
				String validation;

				// node type 0 is a folder
				if (nodeType == 0) {
					validation = Loc.translate(
							"fs.info.RENAME_FOLDERALREADYEXISTS", newName);
				} else {
					validation = Loc.translate(
							"fs.info.RENAME_FILEALREADYEXISTS", newName);
				}
				Msg.err(fileSelector, modif_failed, validation);
			} else if ("FS_EOldFolderDoesNotExist".equals(e.GetSubClassName())
					|| "FS_EParentFolderDoesNotExist".equals(e.GetSubClassName())) {
				String validation;

				if (nodeType == 0) {
					validation = Loc.translate(
							"fs.info.RENAME_OLDFOLDERDOESNOTEXIST", oldName);
				} else {
					validation = Loc.translate(
							"fs.info.RENAME_OLDFILEDOESNOTEXIST", oldName);
				}
				Msg.err(fileSelector, modif_failed, validation);
			} else {
				e.printStackTrace();
				Msg.err(fileSelector, modif_failed, e.getMessage());
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			Msg.err(fileSelector, Loc.translate("fs.message.RENAME_FAILED"),
					exc.getMessage());
		}

		return false;
	}

	/**
	 * Null URLs and null file names count as hidden, as do names starting with "."; an empty name
	 * does not.
	 */
	private static boolean isHiddenFile(BG_TURL url) {
		if (url == null)
			return true;

		String filename = url.FileName();
		if (filename == null)
			return true;

		if (filename.startsWith("."))
			return true;

		return false;
	}

	private class ListSelectionHandler implements ListSelectionListener	{

		public void valueChanged(ListSelectionEvent e) {
			// Type resolution waits until the selection has settled, so a drag runs it once rather
			// than on every step.
			if (!e.getValueIsAdjusting()) {
				iTypeUpdater.resolveSelectedNodes();
			}
		}
	}

	private class FileSelectionHandler implements FS_IListener
	{
		public void selectionChanged(FS_TSelectionEvent aEvent) {
			Vector<FS_TNode> selectedNodes = aEvent.getSelection();

			// These actions are looked up with a null check because they may not be registered.
			// The actions enabled further down without a check must always be registered.
			Action view = getAction("viewerframe");
			if (view != null)
				view.setEnabled(isViewable(selectedNodes));

			Action compare = getAction("compare");
			if (compare != null)
				compare.setEnabled(isComparable(selectedNodes));

			Action useSelectionForCompare = getAction("useSelectionForCompare");
			if (useSelectionForCompare != null)
				useSelectionForCompare.setEnabled(selectedNodes.size() == 1
						&& isSelectionComparable(selectedNodes.get(0))); 

			fireSelectionChanged(selectedNodes, aEvent.getValueIsAdjusting());

			getAction("duplicate").setEnabled(!selectedNodes.isEmpty());
			getAction("delete").setEnabled(!selectedNodes.isEmpty());
			getAction("rename").setEnabled(selectedNodes.size() == 1);
			getAction("changefiletype").setEnabled(selectedNodes.size() == 1);
			getAction("open").setEnabled(selectedNodes.size() == 1);
			getAction("saveToDownloadsFolder").setEnabled(!selectedNodes.isEmpty());
			iOpenWithMenu.setEnabled(!selectedNodes.isEmpty());

			Action cleanview = getAction("cleanview1F");
			if (cleanview != null)
				cleanview.setEnabled(selectedNodes.size() == 1);
			if (selectedNodes.isEmpty())
				reviewFolderActions();
			// When "properties" is present, "summary" is assumed to be present too.
			if (getAction("properties") != null) {
				// With no file selected, summary and properties follow the folder tree's
				// selection. Summary needs more than one node, so one folder enables only
				// properties.
				if (selectedNodes.isEmpty()) {
					Vector<FS_TNode> selectedFolders = iFolderSelector.getSelectedNodes();
					getAction("summary").setEnabled(selectedFolders.size() > 1);
					getAction("properties").setEnabled(!selectedFolders.isEmpty());
				} else {
					getAction("summary").setEnabled(selectedNodes.size() > 1);
					getAction("properties").setEnabled(true);
				}
			}
			updateStatus();
		}

		/**
		 * @return true if the selection contains viewable files
		 */
		private boolean isViewable(Vector<FS_TNode> selectedNodes) {
			boolean viewable = false;

			// The event's nodes only gate emptiness here; the count comes from the file selector's
			// current selection. One view-startable node is enough.
			if (HasViewerLicense() && iViewerHandler != null && !selectedNodes.isEmpty()) {
				int viewables = 0;
				Vector<FS_TNode> currentNodes = iFileSelector.getSelectedNodes();

				if (!currentNodes.isEmpty()) {
					for (FS_TNode node : currentNodes)
						if (node.isViewStartable(iViewerHandler))
							++viewables;
				}

				viewable = viewables > 0;
			}
			return viewable;
		}

		/**
		 * @return true if the file can be used for source file for comparaison
		 */
		private boolean isSelectionComparable(FS_TNode selectedNodes) {
			// Only files whose view engine is "ARTPROPLUSNEW" can become the comparison source.
			if (iViewerHandler == null || !HasViewerLicense() || selectedNodes == null)
				return false;

			BG_TFileInfo fileInfo = selectedNodes.getInfo();
			if (fileInfo == null)
				return false;

			String filetype = fileInfo.GetFileType();
			if ("ARTPROPLUSNEW".equals(iViewerHandler.GetViewEngine(filetype))) {
				return true;
			}				
			return false;
		}

		/**
		 * @return true if the selection and comparer files are comparable
		 */
		private boolean isComparable(Vector<FS_TNode> selectedNodes) {
			if (iViewerHandler == null || !HasViewerLicense() || selectedNodes.isEmpty())
				return false;

			Vector<FS_TNode> currentNodes = iFileSelector.getSelectedNodes();
			if (currentNodes.isEmpty())
				return false;

			List<BG_TFileInfo> fileInfos = new ArrayList<BG_TFileInfo>(currentNodes.size());
			for (FS_TNode node : currentNodes) {
				BG_TFileInfo fileInfo = node.getInfo();
				// A single node without file info makes the whole selection non-comparable.
				if (fileInfo == null)
					return false;
				fileInfos.add(fileInfo); 
			}

			// One selected file is paired with the comparer board content, giving 1 + 1 = 2 infos.
			// With two or more selected files the board is ignored.
			if (fileInfos.size() == 1) {
				BG_TFileInfo comparerContent = iViewerHandler.GetComparerBoardContent();
				if (comparerContent != null)
					fileInfos.add(comparerContent);
			}
			if (fileInfos.size() < 2)
				return false;
			else {
				return iViewerHandler.IsComparable(fileInfos);
			}
		}
	}

	private class TreeSelectionHandler implements TreeSelectionListener {
		@Override
		public void valueChanged(TreeSelectionEvent arg0) {
			treeSelectionChanged();			
		}
	}
	
	private class FileScrollPageListener implements BG_IScrollPageListener<FS_TNode> {

		public void scrollPageFetching(BG_TScrollPageEvent<FS_TNode> e) {}

		/**
		 * File info is refreshed after every fetched page. True types are resolved only when auto
		 * true-typing is on or the scope bar's predicate depends on them.
		 */
		public void scrollPageFetched(BG_TScrollPageEvent<FS_TNode> e) {
			//Contents fetched.
			//Now update true types if necessary.
			if (iTypeUpdater != null) {
				iTypeUpdater.updateFileInfoForAllNodesAsync();
			}
			if (iTypeUpdater != null && (isAutoTrueTyping() || ((iScopeBar != null) && isTrueTypeDependent(iScopeBar.getPredicate())))) {
				iTypeUpdater.resolveAllNodesAsync();
			}
		}
	}

	private class ForwardUndoableEditHandler implements UndoableEditListener {

		public void undoableEditHappened(UndoableEditEvent aEvent) {
			fireUndoableEditEvent(aEvent);
		}
	}

	/**
	 * Two-step listener. When mRefresh is set, the first fetched page triggers a folder refresh.
	 * The page fetched by that refresh then does the selection.
	 */
	private class SelectFileByUrlAfterFetchingFolders implements
			BG_IScrollPageListener<FS_TNode> {

		private boolean mRefresh;
		private BG_TURL mUrl;

		private Consumer<Exception> mExceptionHandler;

		public SelectFileByUrlAfterFetchingFolders(BG_TURL aUrl,
				Consumer<Exception> aExceptionHandler, boolean aRefresh) {
			mUrl = aUrl;
			mExceptionHandler = aExceptionHandler;
			mRefresh = aRefresh;
		}

		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<FS_TNode> aEvent) {
		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<FS_TNode> aEvent) {
			if (mRefresh) {
				// The flag is cleared before refreshing so the refresh's own fetch event takes the
				// selecting branch instead of refreshing again.
				mRefresh = false;
				iFolderSelector.refresh(Collections.singletonList(mUrl));
			} else {
				// The listener removes itself before selecting, because selecting can start new
				// fetches that would otherwise call it again.
				removeScrollPageListener(this);
				selectFileByUrlAfterFetchingFolders(mUrl, mExceptionHandler);
			}
		}

		private void selectFileByUrlAfterFetchingFolders(BG_TURL aUrl,
				Consumer<Exception> aExceptionHandler) {

			try {
				// Search for the folder in the folder selector
				FS_TNode folder = iFolderSelector.SelectByURL(aUrl);
				// The folder was not found while a job is open in the tree view
				if (folder == null
						&& iFolderSelector.getRoot() != null
						&& iFolderSelector.getRoot().getType()
								.equals("jobfolder")) {
					// Without a job handler, execution falls through, and the null folder ends in
					// the URL_NOT_FOUND exception.
					if (iJobHandler != null) {
						iJobHandler.CloseCurrentJob();
						// The search restarts from scratch now that the tree shows the full
						// hierarchy again.
						selectFileByUrl(aUrl, aExceptionHandler);
						return;
					}
				} else if (folder != null) {
					// if the selected node is found and it is in jobfolder
					
					FS_TNode tempNode = folder;
					boolean isJob = false;
					// Walks from the found node up to the nearest "jobfolder" node, the node
					// itself included.
					while(tempNode!=null){
						if("jobfolder".equals(tempNode.getType())){
							isJob = true;
							break;
						}
						else
							tempNode = tempNode.getParent();
					}
					if(isJob){
						// if the job folder is not the root folder, open that job and select again
						if (!tempNode.equals(iFolderSelector.getRoot())) {
							if (iJobHandler != null) {
								Window window = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
								iJobHandler.OpenJob(window, tempNode.getURL());
								selectFileByUrl(aUrl, aExceptionHandler);
								return;
							}
						}
					}
				}
				// The URL names the folder itself, so only the tree gets focus.
				if (folder != null && folder.getURL() != null
						&& folder.getURL().equals(aUrl)) {
					iFolderSelector.requestFocusInWindow();
					return;
				} else if (folder != null && folder.getURL() != null
						&& folder.getURL().IsAncestorOf(aUrl)) {
					iFileSelector.clearSelection();
					// The file is not loaded yet. A one-shot listener selects it once the file
					// list has been fetched.
					if (iFileSelector.SelectByURL(aUrl) == null) {
						iFileSelector
								.addScrollPageListener(new SelectFileByUrlAfterSelectingFolder(
										aUrl, aExceptionHandler));
						iFileSelector.refresh();
					} else {
						iFileSelector.requestFocusInWindow();
					}
				} else {
					// Thrown so that every failure is handled by the single catch below.
					throw new Exception(Loc.translate(
							"applications.message.URL_NOT_FOUND_IN_CONTAINERS",
							aUrl.toString2()));
				}
			} catch (Exception e) {
				// A file handler takes precedence: it shows the file directly, and the exception
				// is then dropped.
				if (iFileHandler != null) {
					iFileHandler.showFile(aUrl);
				} else if (aExceptionHandler != null) {
					aExceptionHandler.accept(e);
				} else {
					e.printStackTrace();
				}
			}
		}
	}

	private class SelectFilesByUrlAfterFetchingFolders implements BG_IScrollPageListener<FS_TNode>  {

		private List<BG_TURL> mUrls;
		private Consumer<Exception> mExceptionHandler ;
		private boolean mRefresh;		

		public SelectFilesByUrlAfterFetchingFolders(List<BG_TURL> aUrls,
				Consumer<Exception> aExceptionHandler ,boolean aRefresh) {
			mUrls = aUrls;
			mRefresh = aRefresh;			
			mExceptionHandler = aExceptionHandler;
		}

		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<FS_TNode> aEvent) {

		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<FS_TNode> aEvent) {
			if(mRefresh){
				mRefresh = false;				
				iFolderSelector.refresh(mUrls);
			}
			else{
				removeScrollPageListener(this);
				selectFilesByUrlAfterFetchingFolders(mUrls, mExceptionHandler);
			}
		}

		private void selectFilesByUrlAfterFetchingFolders(List<BG_TURL> aUrls,
				Consumer<Exception> aExceptionHandler) {
			BG_TURL[] aURLArray = new BG_TURL[aUrls.size()];
			aUrls.toArray(aURLArray);
			FS_TNode[] folders = iFolderSelector.getFolderNodes(aURLArray);
			// No matching folder clears the selection.
			if (folders == null || folders.length == 0) {
				clearSelection();
				return;
			} else if (folders.length == 1) {
				iFolderSelector.setSelection(folders);
				// No fetch pending in the FileSelector: just select the files
				FS_TNode selectedFolder = iFileSelector.getFetchingRoot();
				if (selectedFolder == null) {
					iFileSelector.setSelection(aURLArray);
					ensureSelectionIsVisible();
				} else if (selectedFolder == iFileSelector.getRoot()) {
					// The pending fetch is for the current root, so its completion is awaited
					// without a refresh.
					iFileSelector
							.addScrollPageListener(new SelectFilesByUrlAfterSelectingFolder(
									aUrls, aExceptionHandler, false));
				} else {
					// Another folder is being fetched, so the list is refreshed once that fetch
					// ends and the files are selected afterwards.
					iFileSelector
							.addScrollPageListener(new SelectFilesByUrlAfterSelectingFolder(
									aUrls, aExceptionHandler, true));
				}
			} else {
				iFolderSelector.setSelection(folders);
			}
		}
	}

	/*
	 * Selects files after the selection of a folder in the folder tree This is
	 * called from SelectFilesByUrlAfterFetchingFolders
	 */
	private class SelectFilesByUrlAfterSelectingFolder implements
			BG_IScrollPageListener<FS_TNode> {
		private List<BG_TURL> mUrls;
		private Consumer<Exception> mExceptionHandler ;
		private boolean mRefresh;

		public SelectFilesByUrlAfterSelectingFolder(List<BG_TURL> aUrls,
				Consumer<Exception> aExceptionHandler, boolean aRefresh) {
			mUrls = aUrls;
			mRefresh = aRefresh;
			mExceptionHandler= aExceptionHandler;
		}

		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<FS_TNode> aEvent) {
		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<FS_TNode> aEvent) {
			// The FileSelector is just fetched. Now let it select files
			if(mRefresh){
				mRefresh = false;	
				iFileSelector.refresh();
			}
			else{
				removeScrollPageListener(this);
				selectFilesByUrlAfterSelectingFolder(mUrls, mExceptionHandler);
			}
		}

		private void selectFilesByUrlAfterSelectingFolder(List<BG_TURL> aUrls,
				Consumer<Exception> aExceptionHandler) {
			BG_TURL[] aURLArray = new BG_TURL[aUrls.size()];
			aUrls.toArray(aURLArray);
			iFileSelector.setSelection(aURLArray);
			ensureSelectionIsVisible();
		}
	}

	private void ensureSelectionIsVisible() {
		int[] rows = iFileSelector.getSelectedRows();
		if (rows.length == 1)
			iFileSelector.ensureRowIsVisible(rows[0]);
		else if (rows.length > 1) {
			// The first row is revealed, then the last, then the first again, so the view ends on
			// the first selected row.
			iFileSelector.ensureRowIsVisible(rows[0]);
			iFileSelector.ensureRowIsVisible(rows[rows.length - 1], false);
			iFileSelector.ensureRowIsVisible(rows[0], false);
		}
	}

	/*
	 * Selects a file after the selection of a folder in the folder tree This is
	 * called from SelectFileByUrlAfterFetchingFolders
	 */
	private class SelectFileByUrlAfterSelectingFolder implements
			BG_IScrollPageListener<FS_TNode> {
		private BG_TURL mUrl;
		private Consumer<Exception> mExceptionHandler;

		public SelectFileByUrlAfterSelectingFolder(BG_TURL aUrl,
				Consumer<Exception> aExceptionHandler) {
			mUrl = aUrl;
			mExceptionHandler = aExceptionHandler;
		}

		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<FS_TNode> aEvent) {
		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<FS_TNode> aEvent) {
			// The FileSelector is just fetched. Now let it select the file
			removeScrollPageListener(this);
			selectFileByUrlAfterSelectingFolder(mUrl, mExceptionHandler);
		}

		private void selectFileByUrlAfterSelectingFolder(BG_TURL aUrl,
				Consumer<Exception> aExceptionHandler) {
			try {
				// Search for the file
				FS_TNode file = iFileSelector.SelectByURL(aUrl);
				if (file != null) {
					iFileSelector.requestFocusInWindow();
				} else {
					// The tree gets focus before the failure is reported.
					iFolderSelector.requestFocusInWindow();
					throw new Exception(Loc.translate(
							"applications.message.URL_NOT_FOUND_IN_CONTAINERS",
							aUrl.toString2()));
				}

			} catch (Exception e) {
				// The stack trace is always printed; the handler is optional.
				e.printStackTrace();
				if (aExceptionHandler != null)
					aExceptionHandler.accept(e);
			}
		}
	}
}
