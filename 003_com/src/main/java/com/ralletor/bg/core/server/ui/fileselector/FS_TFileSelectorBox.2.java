package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Vector;
import java.util.function.Consumer;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable
{
	// Swing components	
	private FS_TFolderSelector	iFolderSelector;
	private FS_TFileSelector	iFileSelector;
	private BG_TSplitPane		iSplitPane;
	private BG_TSearchField		iSearchField;
	private FS_IScopeBarFactory	iScopeBarFactory;
	private BG_TScopeBar		iScopeBar;
	private BG_TPredicateDebouncer iPredicateDebouncer;
	
	private Map<String,Action>	iActions;
	private MouseHandler		iMouseHandler;
	private FocusHandler		iFocusHandler;
	private MenuFileSelector	iMenuFileSelector;
	private Object[]			iToolbarItems;
	private FileSelectionHandler iFileSelectionHandler = new FileSelectionHandler();
	private TreeSelectionHandler iTreeSelectionHandler = new TreeSelectionHandler();
	
	// misc
	private FS_IHFHandler		iHFHandler;
	private FS_IJobHandler		iJobHandler;
	private FS_TFolderEventProvider	iProvider;
	private PredicateChangeHandler	iPredicateChangeHandler = new PredicateChangeHandler();
	private FilterChangeHandler	iFilterChangeHandler = new FilterChangeHandler();
	private PL_TProxyProvider	iProxyProvider;
	private FS_TProxy			iFileServerProxy;
	private J_TProxy			iJobServerProxy;
	private EventListenerList	iListenerList = new EventListenerList();
	private FileSelectorAction	iRemoveJobAction;
	private BG_TOpenWithMenu	iOpenWithMenu;
	private FolderEventHandler	iFolderEventHandler;
	private Observer			iFileDoubleClickObserver;
	private Vector<FocusListener>iInternalFocusListeners = new Vector<FocusListener>();
	private FS_TTypeUpdater		iTypeUpdater;
	private FileUpdatedHandler	iFileTypeUpdatedHandler;
	private Boolean				iAutoTrueTyping = null;
	private PreferenceHandler   iPreferenceHandler;
	/**
	 * Held softly, so the map can be collected under memory pressure; get() may return null at any
	 * time.
	 */
	private SoftReference<HashMap<BG_TURL,FS_TNode>> iCachedFolderListings;

	/**
	 * Shows the selected files.
	 * @param pathes the URLs of the files to select
	 */
	public void selectFilesByUrl(List<BG_TURL> pathes) {
		// While a folder fetch is running, no refresh is started; the listener waits for that
		// fetch to finish. Otherwise the listener is registered before refresh() so it is already
		// in place when the new fetch completes. The boolean records which of the two cases
		// applied.
		if (iFolderSelector.isFetching()) {
			iFolderSelector.addScrollPageListener(new SelectFilesByUrlAfterFetchingFolders(pathes, null, true));
		}
		else {
			iFolderSelector.addScrollPageListener(new SelectFilesByUrlAfterFetchingFolders(pathes, null, false));
			iFolderSelector.refresh(pathes);
		}
	}

	public void selectFileByUrl(BG_TURL path) {
		selectFileByUrl(path, null);
	}

	/**
	 * Shows the selected file.
	 * @param path the URL of the file to select
	 * @param onError The action to perform on each error.
	 */
	public void selectFileByUrl(BG_TURL path, Consumer<Exception> onError) {
		// Same pattern as selectFilesByUrl, for a single URL; onError may be null, as in the
		// one-argument overload.
		if (iFolderSelector.isFetching()) {
			iFolderSelector.addScrollPageListener(new SelectFileByUrlAfterFetchingFolders(path, onError, true));
		}
		else {
			iFolderSelector.addScrollPageListener(new SelectFileByUrlAfterFetchingFolders(path, onError, false));
			iFolderSelector.refresh(Collections.singletonList(path));
		}
	}

	public void grabFocus() {
		// Focus goes to the file list only when it has a selection; otherwise the folder tree
		// takes it, so keyboard focus lands where the user can act.
		Vector selectedNodes = iFileSelector.getSelectedNodes();
		if ((selectedNodes != null && !selectedNodes.isEmpty())) {
			iFileSelector.grabFocus();
		}
		else {
			iFolderSelector.grabFocus();
		}
	}

	public boolean requestFocusInWindow() {
		Vector selectedNodes = iFileSelector.getSelectedNodes();
		if ((selectedNodes != null && !selectedNodes.isEmpty())) {
			return iFileSelector.requestFocusInWindow();
		}
		return iFolderSelector.requestFocusInWindow();
	}

	/**
	 * Adds internal focus listener to the folder and file selection. This
	 * is used to determine which of the two was selected by a mouse click.
	 * 
	 * @param fl the listener to notify
	 */
	public void addInternalFocusListener(FocusListener fl) {
		iInternalFocusListeners.addElement(fl);
	}
	
	/**
	 * Removes the internal focus listener again.
	 * 
	 * @param fl the listener to remove
	 */
	public void removeInternalFocusListener(FocusListener fl) {
		// add allows duplicates and removeElement drops only the first match, so a listener added
		// twice is notified twice and must be removed twice.
		if (iInternalFocusListeners.contains(fl)) {
			iInternalFocusListeners.removeElement(fl);
		}
	}

	/**
	 * Fires an event to all internal focus listeners.
	 * 
	 * @param event the event to fire
	 */
	protected void fireInternalFocusEvent(FocusEvent event) {
		// The Vector iterator is fail-fast, so a listener that adds or removes internal focus
		// listeners during dispatch causes a ConcurrentModificationException. Event ids other than
		// FOCUS_GAINED and FOCUS_LOST are ignored.
		Iterator<FocusListener> itListeners = iInternalFocusListeners.iterator();
		FocusListener fl;
		while (itListeners.hasNext()) {
			fl = itListeners.next();
			if (event.getID()==FocusEvent.FOCUS_GAINED) fl.focusGained(event);
			else if (event.getID()==FocusEvent.FOCUS_LOST) fl.focusLost(event);
		}
	}
	
	/**
	 * Returns whether the file selector has focus, as tracked by the
	 * focus handler.
	 * 
	 * @return true if the file selector has focus
	 */
	public boolean fileSelectorHasFocus() {
		// Returns false before the focus handler exists and after BGFree has cleared it.
		return iFocusHandler!=null?iFocusHandler.FileSelectorHasFocus():false;
	}
	public boolean folderSelectorHasFocus() {
		return iFocusHandler!=null?iFocusHandler.FolderSelectorHasFocus():false;
	}


	/**
	 * Currently has no effect.
	 *
	 * @param b the new visiblity
	 */
	public void setCloseButtonVisible(boolean b) {
	}
	/**
	 * Currently has no effect.
	 *
	 * @param close the action for the close button.
	 */
	public void setCloseAction(Action close) {
	}

	/**
	 * Currently has no effect.
	 */
	public void setFolderTitle(String text) {
	}

	/**
	 * Refresh which panel has focus.
	 */
	public void refreshComponentWithFocus() {
		if (fileSelectorHasFocus()) {
			iFileSelector.refresh();
		}
		else {
			// When the file list does not have focus, the folder tree is reloaded and the cached
			// listings are dropped before the file list refreshes. This keeps the file list from
			// being rebuilt from stale cached folders. SoftReference.clear() clears the reference
			// itself, not the map it pointed to.
			iFolderSelector.hardRefresh();
			iCachedFolderListings.clear();
			iFileSelector.refresh();
		}
		if (iTypeUpdater != null) {
			iTypeUpdater.resolveAllNodesAsync();
		}
	}

    /**
     * Remove the selected nodes from the tree
     */
    public boolean removeSelectedNodes() {

    	// Files are removed only when the file list has focus and a selection. Otherwise folders
    	// are removed only when the folder tree has focus. A lone selected folder whose root mode
    	// is 3 is refused. Returns false whenever nothing was removed. The file list's selection
    	// is assumed non-null here, unlike the folder tree's.
    	boolean doFiles = true;
		Vector<FS_TNode> selectedNodes = iFileSelector.getSelectedNodes();
		if (selectedNodes.isEmpty() || !fileSelectorHasFocus()) {
			doFiles = false;
		}
	    if (!doFiles) {
	    	if (!folderSelectorHasFocus()) {
	    		return false;
	    	}
	    	selectedNodes = iFolderSelector.getSelectedNodes();
	    	if (selectedNodes == null || selectedNodes.isEmpty() ||
	    		selectedNodes.size() == 1 && selectedNodes.elementAt(0).getRootMode() == 3) {
	    		return false;
	    	}
	    }
		if (doFiles) {
			doRemoveFiles(selectedNodes);
		}
		else {
			doRemoveFolders(selectedNodes);
		}
		return true;
    }
    
    public void setPreferences(Object aObject) {
    	// Anything other than a Hashtable is ignored. The keys must match those written by
    	// getPreferences.
    	if (!(aObject instanceof Hashtable)) return;
		Hashtable<?,?> prefs = (Hashtable<?, ?>) aObject;
		@SuppressWarnings("unchecked")
		Vector<BG_TURL> sel = (Vector<BG_TURL>) prefs.get("Selected");
		if (sel != null && !sel.isEmpty()) {
			// A failed selection is only printed, so the divider location below is still restored.
			try {
				selectFilesByUrl(sel);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (iSplitPane != null) {
			Integer dl = (Integer) prefs.get("DividerLocation");
			if (dl != null) {
				iSplitPane.setPreferredDividerLocation(dl.intValue());
			}
		}
    }
    
    public Object getPreferences() {
		// "Selected" is always written, possibly as an empty Vector, which setPreferences skips.
		// "DividerLocation" is written only when a split pane exists.
		Hashtable<String,Object> prefs = new Hashtable<String,Object>(1);
		Vector<BG_TURL> sel = new Vector<BG_TURL>();
		Vector<BG_TFileInfo> fis = getSelected();
		Iterator<BG_TFileInfo> itFis = fis.iterator();
		while (itFis.hasNext()) {
			BG_TFileInfo fi = itFis.next();
			sel.add(fi.GetURL());
		}
		prefs.put("Selected", sel);
		if (iSplitPane != null) {
			prefs.put("DividerLocation", Integer.valueOf(iSplitPane.getPreferredDividerLocation()));
		}
		return prefs;
    }

    public boolean hasFocus(){
    	boolean hasFocus = fileSelectorHasFocus();
    	if (!hasFocus) hasFocus = folderSelectorHasFocus();
    	return hasFocus;
    }

	public void setScopeBarFactory(FS_IScopeBarFactory factory)
	{
		// The old scope bar is detached from the search field and from the predicate handler
		// before it is replaced, so it stops driving the filter.
		if (iScopeBar != null)
		{
			if (iScopeBar.getScopeEditor() != null)
			{
				iScopeBar.getScopeEditor().setSearchField(null);				
			}
			iScopeBar.removePropertyChangeListener("predicate", iPredicateChangeHandler); 
		}

		iScopeBarFactory = factory;
		iScopeBar = createScopeBar(iSearchField);
	}

	public void BGFree()
	{
		// BGFree clears the fields it releases. Selection events fired after it (iListenerList is
		// null) and focus queries (which return false) do not reach the released components.
		if (iTypeUpdater != null) {
			iTypeUpdater.BGFree();
			iTypeUpdater.removeUpdaterListener(iFileTypeUpdatedHandler);
		}
		
		if (iPredicateDebouncer != null)
			iPredicateDebouncer.removePropertyChangeListener("predicate", iFilterChangeHandler);

		PL_TPreferenceModel.getInstance().removePreferenceListener(iPreferenceHandler);
		
		// The null check on iFileSelectionHandler makes a second BGFree call skip this block.
		// Listeners are removed while the selectors are still referenced, before they are nulled
		// below.
		if (iFileSelectionHandler != null) {
			if (iFolderSelector != null) {
				iFolderSelector.removeFocusListener(iFocusHandler);
				iFolderSelector.removeTreeSelectionListener(iTreeSelectionHandler);
			}
			if (iFileSelector != null) {
				iFileSelector.removeFocusListener(iFocusHandler);
				iFileSelector.removeListener(iFileSelectionHandler);
			}
			iFileSelectionHandler = null;
		}
		iFocusHandler = null;
		if (iMouseHandler != null) {
			if (iFileSelector != null) {
				iFileSelector.removeMouseListener(iMouseHandler);
			}
			if (iFolderSelector != null) {
				iFolderSelector.removeMouseListener(iMouseHandler);
			}
			iMouseHandler = null;
		}
		iFileSelector = null;
		iFolderSelector = null;

		iFileDoubleClickObserver = null;

		if (iFolderEventHandler!=null && iProvider!=null){
			iProvider.removeListener(iFolderEventHandler);
		}
		iFolderEventHandler = null;
		iProvider = null;
		iJobHandler = null;
		iHFHandler = null;
		iSearchField = null;
		if (iActions != null) iActions.clear();
		iActions = null;
		iToolbarItems = null;
		iListenerList = null;
		uninstallEventBrokerHandler();
	}
	/**
	 * Notifies all registered <code>UndoableEditListener</code>s.
	 *
	 * @param pEvent the event to deliver
	 */
	protected void fireUndoableEditEvent(UndoableEditEvent pEvent) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// The array holds (class, listener) pairs. Stepping by 2 from the end visits each pair
			// last-registered first.
			if (listeners[i] == UndoableEditListener.class) {
				((UndoableEditListener) listeners[i + 1]).undoableEditHappened(pEvent);
			}
		}
	}

	protected void fireSelectionChanged(Vector<FS_TNode> aSelectedNodes, boolean aFolderSelectionChanged) {
		// Every entry is cast to FS_IListener without a class check, so iListenerList must hold
		// only FS_IListener entries. The event is created once, and only if there is at least one
		// listener.
		Object[] listeners = iListenerList.getListenerList();
		FS_TSelectionEvent sce = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (sce == null) {
				sce = new FS_TSelectionEvent(this, aSelectedNodes, aFolderSelectionChanged);
			}
			((FS_IListener) listeners[i + 1]).selectionChanged(sce);
		}
	}

    // returns the file server proxy
    protected FS_TProxy GetFileServerProxy() {

        // On failure an error is shown and null is returned. The field stays null, so the next
        // call tries again.
        if (iFileServerProxy == null) {
            try {
                iFileServerProxy = iProxyProvider.GetFileServerProxy();
            }
            catch (Exception e) {
        		e.printStackTrace();
				Msg.error(this, Loc.translate("fs.err.FSPROXY"));
          	  }
        }
        return iFileServerProxy;
    }
    
    /** returns the job server proxy */
    protected J_TProxy GetJobServerProxy() {
        // Same lazy lookup and retry-on-null behaviour as GetFileServerProxy.
        if (iJobServerProxy == null) {
            try {
                iJobServerProxy = iProxyProvider.GetJobProxy();
            }
            catch (Exception e) {
            	e.printStackTrace();
				Msg.error(this, Loc.translate("fs.err.JPROXY"));
            }
        }
        return iJobServerProxy;
    }
    
    private HF_TProxy getHFProxy() throws Exception {
    	return (HF_TProxy) iProxyProvider.getResource(HF_TProxy.class);
    }
    
    private CMS_TProxy getCMSProxy() throws Exception {
    	return (CMS_TProxy) iProxyProvider.getResource(CMS_TProxy.class);
    }
    
    private CFS_TProxy getCFSProxy() throws Exception {
    	return (CFS_TProxy) iProxyProvider.getResource(CFS_TProxy.class);
    }
    
    private boolean isAutoTrueTyping() {
    	// The flag is read once and cached; null means not read yet.
    	if (iAutoTrueTyping == null) {
    		CFS_TProxy cfsProxy = null;
    		String path = "Resources/PilotPlus/FileSelector/AutoTrueTyping";
    		try {
    			cfsProxy = getCFSProxy();
    			iAutoTrueTyping = (Boolean) cfsProxy.Get(path);
    		}
    		catch (BG_EException cfsE) {
				String subClassName = cfsE.GetSubClassName();
				// A missing value or path is created with the default TRUE. The branch is made
				// first from the path up to its last '/', here "Resources/PilotPlus/FileSelector".
				if ("CFS_EValueNotSet".equals(subClassName) || "CFS_EIllegalPath".equals(subClassName)) {
					try {
						String rootPath = path.substring(0,path.lastIndexOf('/'));
						cfsProxy.BranchAt(rootPath);
						// create the missing key with the default value true
						cfsProxy.SetAt(path, Boolean.TRUE);
						iAutoTrueTyping = Boolean.TRUE;
					}
					catch (Exception e) {
						e.printStackTrace();
					}					
				}
				else {
					// Any other config error, or a stored value that is not a Boolean, leaves the
					// flag null. It then becomes FALSE below and is cached, so the read is not
					// retried.
					cfsE.printStackTrace();
				}
    		}
    		catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	if (iAutoTrueTyping == null) iAutoTrueTyping = Boolean.FALSE;
    	return iAutoTrueTyping;
    }
    
    private BG_TEBListener getEBListener() throws Exception {
    	return BG_TEBListener.GetInstance();
    }

    private void createActions() {
		// Most actions start disabled and are enabled elsewhere according to the selection.
		// newjob, restore, importjob, refresh, openjob and the copy, duplicate, paste and move
		// actions start enabled. Some keys are registered only conditionally, so lookups must
		// tolerate a missing action.
		iActions = new Hashtable<String,Action>();
		FileSelectorAction property = new FileSelectorAction(Loc.translate("applications.tooltip.information"), BG_TImageIcon.LoadImageFor("f_info"), "properties");
		property.setEnabled(false);
		registerAction("properties", property);
		FileSelectorAction summary = new FileSelectorAction(Loc.translate("applications.tooltip.summary"), null, "summary");
		summary.setEnabled(false);
		registerAction("summary", summary);
		FileSelectorAction resethf = new FileSelectorAction(Loc.translate("p.m.RESETHF"), null, "resethotfolder");
		resethf.putValue(Action.SHORT_DESCRIPTION, Loc.translate("p.tt.RESETHF"));
		resethf.setEnabled(false);
		registerAction("resethotfolder", resethf);
		FileSelectorAction hf = new FileSelectorAction(Loc.translate("p.m.2HF"), null, "2hf");
		hf.setEnabled(false);
		registerAction("2hf", hf);
		registerAction("newjob", new FileSelectorAction(Loc.translate("p.m.2JF"), null, "newjob"));
		registerAction("restore", new FileSelectorAction(Loc.translate("applications.ac.RESTORE"), null, "restore"));
		registerAction("importjob", new FileSelectorAction(Loc.translate("fs.ac.IMPORTJOB"), null, "importjob"));
		FileSelectorAction exp = new FileSelectorAction(Loc.translate("fs.ac.EXPORTJOB"), null, "exportjob");
		registerAction("exportjob", exp);
		exp.setEnabled(false);
		FileSelectorAction move = new FileSelectorAction(Loc.translate("fs.ac.MOVEJOB"), null, "movejob");
		registerAction("movejob", move);
		move.setEnabled(false);
		FileSelectorAction change = new FileSelectorAction(Loc.translate("applications.fileselector.popup.ChangeType"), null, "changefiletype");
		change.setEnabled(false);
		registerAction("changefiletype", change);
		
		// allow only for local Explore if site
		if (BGUtilities.isSiteLocalServerHost()) {
			FileSelectorAction explorer = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Explore"), null, "explorer");
			explorer.setEnabled(false);
			registerAction("explorer", explorer);
		}
		
		FileSelectorAction upload = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Upload"), null, "upload");
		upload.setEnabled(false);
		registerAction("upload", upload);
		FileSelectorAction uploadFtp = new FileSelectorAction(Loc.translate("applications.fileselector.popup.UploadFtp"), null, "uploadfromftp");
		uploadFtp.setEnabled(false);
		registerAction("uploadfromftp", uploadFtp);
		// The viewer, compare and view-file actions exist only with a viewer license.
		if (HasViewerLicense() ) {
			FileSelectorAction view = new FileSelectorAction(Loc.translate("appl.fs.popup.viewer"), null, "viewerframe");
			view.setEnabled(false);
			registerAction("viewerframe", view);
			FileSelectorAction comp = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Compare"), null, "compare");
			comp.setEnabled(false);
			registerAction("compare", comp);
			FileSelectorAction compSel = new FileSelectorAction(Loc.translate("applications.fileselector.popup.UseSelectionForCompare"), null, "useSelectionForCompare");
			compSel.setEnabled(false);
			registerAction("useSelectionForCompare", compSel);
			FileSelectorAction autoViewFiles = new FileSelectorAction(Loc.translate("applications.fileselector.popup.autoviewfiles"), null, "autoviewfiles");
			autoViewFiles.setEnabled(false);
			registerAction("autoviewfiles" , autoViewFiles);
			FileSelectorAction cleanViewFiles = new FileSelectorAction(Loc.translate("appl.fs.popup.cleanviewfiles"), null, "cleanviewfiles");
			cleanViewFiles.setEnabled(false);
			registerAction("cleanviewfiles" , cleanViewFiles);
			// cleanview1F reuses the cleanviewfiles label but has its own command key.
			FileSelectorAction clean1ViewFiles = new FileSelectorAction(Loc.translate("appl.fs.popup.cleanviewfiles"), null, "cleanview1F");
			clean1ViewFiles.setEnabled(false);
			registerAction("cleanview1F" , clean1ViewFiles);
		}

		FileSelectorAction newf = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Create"), null, "newfolder");
		newf.setEnabled(false);
		registerAction("newfolder", newf);
		
		FileSelectorAction ren = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Rename"), null, "rename");
		ren.setEnabled(false);
		registerAction("rename", ren);
		FileSelectorAction del = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Delete"), null, "delete");
		del.setEnabled(false);
		registerAction("delete", del);
		registerAction("refresh", new FileSelectorAction(Loc.translate("applications.fileselector.popup.Refresh"), null, "refresh"));
		FileSelectorAction open = new FileSelectorAction(Loc.translate("applications.fileselector.popup.OpenFile"), null, "open");
		open.setEnabled(false);
		registerAction("open", open);
		FileSelectorAction saveToDownloadsFolder = new FileSelectorAction(Loc.translate("applications.fileselector.popup.SaveToDownloadsFolder"), null, "saveToDownloadsFolder");
		saveToDownloadsFolder.setEnabled(false);
		registerAction("saveToDownloadsFolder", saveToDownloadsFolder);
		FileSelectorAction jwebspace = new FileSelectorAction(Loc.translate("p.m.JWEBSPACE"), null, "jwebspace");
		jwebspace.setEnabled(false);
		registerAction("jwebspace", jwebspace);
		registerAction("openjob", new FileSelectorAction(Loc.translate("p.m.JOPEN"), null, "openjob"));
		// The open-with menu is created only once, even if createActions runs again.
		if (iOpenWithMenu==null){
			iOpenWithMenu = BG_TOpenWithMenu.GetOpenWithMenu(iMenuFileSelector);
			iOpenWithMenu.setEnabled(false);
		}
        // The remove-job action is kept in its own field and is not registered in iActions.
        iRemoveJobAction = new FileSelectorAction(Loc.translate("p.m.JREMOVE"), null, "removejob");
        iRemoveJobAction.setEnabled(false);
        // Share and synchronize are registered only when the "aecloudenable" flex flag is set.
        if (BG_TPerm.FlexInfo("aecloudenable")) {
			FileSelectorAction shareJob = new FileSelectorAction(Loc.translate("p.m.JSHARING"), null, "sharejob");
			shareJob.setEnabled(false);
			registerAction("sharejob", shareJob);
			FileSelectorAction syncJob = new FileSelectorAction(Loc.translate("p.m.JSYNCHRONIZE"), null, "synchronizejob");
			syncJob.setEnabled(false);
			registerAction("synchronizejob", syncJob);
		}


		registerAction("copyfolders", new FileSelectorAction(Loc.translate("applications.menuitem.COPY"), null, "copyfolders"));
		registerAction("copyfiles", new FileSelectorAction(Loc.translate("applications.menuitem.COPY"), null, "copyfiles"));
		registerAction("duplicate", new FileSelectorAction(Loc.translate("fileselector.menuitem.DUPLICATE"), null, "duplicate"));
		registerAction("paste", new FileSelectorAction(Loc.translate("applications.menuitem.PASTE"), null, "paste"));
		registerAction("move", new FileSelectorAction(Loc.translate("applications.menuitem.MOVE_HERE"), null, "move"));
    }
}
