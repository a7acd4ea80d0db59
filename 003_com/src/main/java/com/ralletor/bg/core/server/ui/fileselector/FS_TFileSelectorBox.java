package com.ralletor.bg.core.server.ui.fileselector;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TEditWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.predicate.BG_IPredicate;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditListener;

/**
 * Panel that pairs a folder selector with a file selector. It forwards selection, colours, roots
 * and paging listeners to them, and hands out actions that depend on licenses and on which
 * handlers are set.
 */
public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable
{
	/**
	 * Static and shared by all instances: the last box set here wins, and it stays referenced
	 * until replaced.
	 */
	public static void setActiveFileSelectorBox(FS_TFileSelectorBox inS)
	{
		sActiveFileSelectorBox = inS;
	}

	public static FS_TFileSelectorBox getActiveFileSelectorBox()
	{
		return sActiveFileSelectorBox;
	}

	private class TreeSelectionHandler implements TreeSelectionListener
	{
		public void valueChanged(TreeSelectionEvent inTSE)
		{
			treeSelectionChanged();
		}
	}

	private class PreferenceHandler implements PL_IPreferenceListener
	{
		public void preferenceChanged(String inID, Object inValue, Object inOldValue)
		{
			// Null values are ignored, so a preference that is cleared never reaches the dialogs.
			if(inValue == null)
				return;

			// The new distance precision goes to every open info dialog, and the value must be an
			// Integer or the cast fails.
			if("DIST_PREC".equals(inID))
			{
				FI_TDialog[] fiDialogs = FI_TDialog.getInfoDialogs();

				for(FI_TDialog fiDialog : fiDialogs)
					fiDialog.setDistanceFractionDigits((Integer)inValue);
			}
		}
	}

	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent inEvent)
		{
			// The new property value is expected to be a predicate; the debouncer decides when it
			// is applied.
			iPredicateDebouncer.setPredicate((BG_IPredicate) inEvent.getNewValue());
		}
	}

	private class FilterChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent inEvent)
		{
			// The scope bar predicate is applied to the file list first, and only then is the type
			// updater reconfigured.
			iFileSelector.setPredicate(iScopeBar.getPredicate());
			configureFileTypeUpdater();
		}
	}

	private class MenuFileSelector implements BG_TOpenWithMenu.BG_IFileSelector, BG_TEditWithMenu.BG_IFileSelector
	{
		/**
		 * Returns null, not an empty array, when nothing is selected.
		 */
		public BG_TURL[] GetFiles()
		{
			BG_TURL[] urls = null;
			Vector vcEntries = iFileSelector.getSelectedNodes();

			if(vcEntries != null && !vcEntries.isEmpty())
			{
				urls = new BG_TURL[vcEntries.size()];
				Iterator itEntries = vcEntries.iterator();
				int index = 0;

				while(itEntries.hasNext())
				{
					// Every selected entry is assumed to be an FS_TNode.
					FS_TNode nEntry = (FS_TNode)itEntries.next();
					urls[index++] = nEntry.getURL();
				}
			}

			return urls;
		}
	}

	public static boolean HasViewerLicense()
	{
		return (BG_TPerm.FlexInfo("flbstviewer"));
	}

	private static boolean HasFtpLicense()
	{
		return (BG_TPerm.FlexInfo("flftpdownl"));
	}

	private static boolean HasHFLicense()
	{
		return (BG_TPerm.FlexInfo("flhotfolders"));
	}

	private static boolean HasFilesManageUAR()
	{
		return (BG_TPerm.UAR("files.manage"));
	}

	private static final String CARD_FILES = "f";
	private static final String CARD_TEXT = "t";

	private static final byte FOCUS_FILES = 1;
	private static final byte FOCUS_FOLDERS = 2;
	private static final byte FOCUS_NONE = 3;

	private static final String sAcResetHF = "resethotfolder";
	private static final String sAcProperties = "properties";
	private static final String sAcSummary = "summary";
	private static final String sAcExplorer = "explorer";
	private static final String sAcNewFolder = "newfolder";
	private static final String sAcUpload = "upload";
	private static final String sAcUpload2 = "uploadfromftp";
	private static final String sAcRestoreData = "restoredata";
	private static final String sAc2HF = "2hf";
	private static final String sAcChangeFT = "changefiletype";
	private static final String sAcDelete = "delete";
	private static final String sAcRename = "rename";
	private static final String sAcOpen = "open";
	private static final String sAcSaveToDownloadsFolder = "saveToDownloadsFolder";
	private static final String sAcRefresh = "refresh";
	private static final String sAcJobWebSpace = "jwebspace";
	private static final String sAcOpenJob = "openjob";
	private static final String sAcNewJob = "newjob";
	private static final String sAcRestore = "restore";
	private static final String sAcExportJob = "exportjob";
	private static final String sAcRemoveJob = "removejob";
	private static final String sAcSharing = "sharejob";
	private static final String sAcSynchronizeJob = "synchronizejob";
	private static final String sAcImportJob = "importjob";
	private static final String sAcMoveJob = "movejob";
	private static final String sAcViewer = "viewer";
	private static final String sAcCleanViewFiles = "cleanviewfiles";
	private static final String sAcCleanViewFiles1F = "cleanview1F";
	private static final String sAcAutomaticViewFiles = "autoviewfiles";
	private static final String sAcClose = "close";
	private static final String sAcDuplicate = "duplicate";
	private static final String sAcCopyFiles = "copyfiles";
	private static final String sAcCopyFolders = "copyfolders";
	private static final String sAcPaste = "paste";
	private static final String sAcMove = "move";
	private static final String sAcCompare = "compare";
	private static final String sAcUseSelectionForCompare = "useSelectionForCompare";

	public static final String sAcViewerFrame = "viewerframe";

	public static final String PROPNAME_STATUS = "status";

	private static final String FILE_TYPE_NEW_LOCALIZED;

	/**
	 * The database has to be added before translate() runs, or the lookup of the new-file-type
	 * label has nothing to search.
	 */
	static
	{
		Loc.addDatabase("fileselector");
		FILE_TYPE_NEW_LOCALIZED = Loc.translate("appl.filtyp.NEW");
	}

	// keeps track of active file selector box
	private static FS_TFileSelectorBox sActiveFileSelectorBox;

	private FS_TFolderSelector iFolderSelector;
	private FS_TFileSelector iFileSelector;
	private BG_TSplitPane iSplitPane;
	private JPanel iFileCardPanel;
	private FS_TPathBar iPathBar;
	private BG_TSearchField iSearchField;
	private FS_IScopeBarFactory iScopeBarFactory;
	private BG_TScopeBar iScopeBar;
	private BG_TPredicateDebouncer iPredicateDebouncer;
	private byte iRootMode;
	private Map<String, Action> iActions;
	private MouseHandler iMouseHandler;
	private FocusHandler iFocusHandler;
	private MenuFileSelector iMenuFileSelector;
	private Object[] iToolbarItems;

	private FileSelectionHandler iFileSelectionHandler = new FileSelectionHandler();
	private TreeSelectionHandler iTreeSelectionHandler = new TreeSelectionHandler();

	private FS_IHFHandler iHFHandler;
	private FS_IJobHandler iJobHandler;
	private FS_IFileHandler iFileHandler;
	private FS_IViewerHandler iViewerHandler;

	private FS_TFolderEventProvider iProvider;

	private PredicateChangeHandler iPredicateChangeHandler = new PredicateChangeHandler();
	private FilterChangeHandler iFilterChangeHandler = new FilterChangeHandler();

	private PL_TProxyProvider iProxyProvider;
	private FS_TProxy iFileServerProxy;
	private J_TProxy iJobServerProxy;

	private EventListenerList iListenerList = new EventListenerList();

	private EventBrokerHandler iHandler;

	private FileSelectorAction iRemoveJobAction;
	private BG_TOpenWithMenu iOpenWithMenu;

	private FolderEventHandler iFolderEventHandler;

	private boolean iAcViewerEnableable = true;

	private Observer iFileDoubleClickObserver;

	private Vector<FocusListener> iInternalFocusListeners = new Vector<>();

	private String iStatus = "";

	private FS_TTypeUpdater iTypeUpdater;
	private FileUpdatedHandler iFileTypeUpdatedHandler;

	private Boolean iAutoTrueTyping;

	private PreferenceHandler iPreferenceHandler;

	// cache for locally sorted folder listings
	private SoftReference<HashMap<BG_TURL, FS_TNode>> iCachedFolderListings;

	/**
	 * The proxy provider, the folder cache and the menu selector are all set before build(...)
	 * runs.
	 */
	public FS_TFileSelectorBox(PL_TProxyProvider inProxyProvider, BG_TURL inRootURL, byte inRootMode, boolean inFirstFlag, boolean inSecondFlag)
	{
		this.iProxyProvider = inProxyProvider;
		// The cache is held softly, so the garbage collector may clear the map under memory
		// pressure.
		iCachedFolderListings = new SoftReference<>(new HashMap<>());
		iMenuFileSelector = new MenuFileSelector();
		build(inRootURL, inRootMode, inFirstFlag, inSecondFlag);
	}

	public void SetTrueTyping(boolean inEnable)
	{
		iFileSelector.SetTrueTyping(inEnable);
	}

	/**
	* Sets the Hot Folder handler for this FileSelectorBox.
	*    Needed to handle the Hot Folder specific actions.
	*/
	public void SetHFHandler(FS_IHFHandler inHandler)
	{
		// Without the hot folder license the handler is ignored and the previous one, initially
		// null, is kept. The hot folder menu actions then stay unavailable.
		if(HasHFLicense())
			this.iHFHandler = inHandler;
		else
			System.out.println("FS_IHandler not accepted: no HF license");
	}

	/**
	* Sets the Viewer handler for this FileSelectorBox.
	* Only accepted if a viewer license is available.
	*    Needed to handle the viewing specific actions.
	*/
	public void SetViewerHandler(FS_IViewerHandler inHandler)
	{
		// Without the viewer license nothing happens, and iViewerHandler keeps its earlier value.
		// With the license, the handler is also passed on to the file selector and, if one exists,
		// the type updater.
		if(HasViewerLicense())
		{
			this.iViewerHandler = inHandler;
			iFileSelector.SetViewerHandler(iViewerHandler);

			if(iTypeUpdater != null)
				iTypeUpdater.setViewerHandler(iViewerHandler);
		}
	}

	public void SetAcViewerEnableable(boolean b)
	{
		iAcViewerEnableable = b;
	}

	/**
	* Sets the Job handler for this FileSelectorBox.
	*    Needed to handle the Job specific actions.
	*/
	public void SetJobHandler(FS_IJobHandler inHandler)
	{
		this.iJobHandler = inHandler;
		// Setting a job handler always turns off job browsing in the folder tree, whatever handler
		// is passed.
		iFolderSelector.AllowJobBrowsing(false);
	}

	/**
	* Sets the File handler for this FileSelectorBox.
	*/
	public void setFileHandler(FS_IFileHandler inHandler)
	{
		this.iFileHandler = inHandler;
	}

	// registers the folder event handler with the given provider
	public void SetFolderEventProvider(FS_TFolderEventProvider inProvider)
	{
		iProvider = inProvider;

		// One handler instance is created once and reused for every provider set here.
		if(iFolderEventHandler == null)
			iFolderEventHandler = new FolderEventHandler();

		iProvider.addListener(iFolderEventHandler);
	}

	public void SetFileServerProxy(FS_TProxy inProxy)
	{
		iFileServerProxy = inProxy;
	}

	public void SetJobServerProxy(J_TProxy inProxy)
	{
		iJobServerProxy = inProxy;
	}

	/**
	* Sets the Observer that handles double clicks/select & press in the file selectors.
	*    Additional handler.
	*/

	public void SetFileDoubleClickObserver(Observer inObserver)
	{
		iFileDoubleClickObserver = inObserver;
	}

	public boolean getDirectoriesOnly()
	{
		return true;
	}

	public void setDirectoriesOnly(boolean inTrue) {}

	public JButton GetDirectoriesOnlyButton()
	{
		return new JButton("brolbutton");
	}

	public void addUndoableEditListener(UndoableEditListener inL)
	{
		// Undoable edit and popup listeners go to the inherited Swing listenerList. FS_IListener
		// instances are kept apart in iListenerList.
		listenerList.add(UndoableEditListener.class,inL);
	}

	public void removeUndoableEditListener(UndoableEditListener inL)
	{
		listenerList.remove(UndoableEditListener.class,inL);
	}

	public void addScrollPageListener(BG_IScrollPageListener<FS_TNode> inL)
    {
        // Registered on both selectors, so the listener gets paging events from folders and from
        // files.
        iFolderSelector.addScrollPageListener(inL);
        iFileSelector.addScrollPageListener(inL);
    }

    public void removeScrollPageListener(BG_IScrollPageListener<FS_TNode> inL)
    {
        iFolderSelector.removeScrollPageListener(inL);
        iFileSelector.removeScrollPageListener(inL);
    }

	public void addPopupListener(FS_IPopupListener inL)
	{
		listenerList.add(FS_IPopupListener.class, inL);
	}

	public void removePopupListener(FS_IPopupListener inL)
	{
		listenerList.remove(FS_IPopupListener.class, inL);
	}

	public BG_TOpenWithMenu.BG_IFileSelector GetOpenWithFileSelector()
	{
		return iMenuFileSelector;
	}

	/**
	 * Hot folder actions are returned only when a hot folder handler is set, and job actions only
	 * when a job handler is set; otherwise the result is null. The viewer entry maps to the viewer
	 * frame action. inAction must not be null.
	 */
	public Action GetActionForMenuItem(String inAction)
	{
		Action nAction = null;

		if(inAction.equals(sAcResetHF))
		{
			if(iHFHandler != null)
				nAction = getAction(sAcResetHF);
		}
		else if(inAction.equals(sAc2HF))
		{
			if(iHFHandler != null)
				nAction = getAction(sAc2HF);
		}
		else if(inAction.equals(sAcNewJob))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcNewJob);
		}
		else if(inAction.equals(sAcRestore))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcRestore);
		}
		else if(inAction.equals(sAcExportJob))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcExportJob);
		}
		else if(inAction.equals(sAcMoveJob))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcMoveJob);
		}
		else if(inAction.equals(sAcViewer))
		{
			nAction = getAction(sAcViewerFrame);
		}
		else if(inAction.equals(sAcSharing))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcSharing);
		}
		else if(inAction.equals(sAcSynchronizeJob))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcSynchronizeJob);
		}
		else
		{
			nAction = getAction(inAction);
		}

		return nAction;
	}

	public BG_TScopeBar getScopeBar()
	{
		return iScopeBar;
	}

	public Object[] getToolbarItems()
	{
		return getToolbarItems(true);
	}

	/**
	 * Items are built once and cached, so later calls return the same array. The fixed strut is
	 * left out on Mac OS X.
	 */
	public Object[] getToolbarItems(boolean inInitSearchPredicates)
	{
		if(iToolbarItems == null)
		{
			List items = new ArrayList();
			Action acProperties = getAction(sAcProperties);

			items.add(acProperties);
			items.add(Box.createHorizontalGlue());

			if(!BG_TSystem.MAC_OS_X)
				items.add(Box.createHorizontalStrut(5));

			items.add(iSearchField);

			iToolbarItems = new Object[items.size()];
			items.toArray(iToolbarItems);
		}

		return iToolbarItems;
	}

	public Component getSearchField()
	{
		// Builds the cached toolbar items if needed, so the field returned is the one placed in
		// them.
		getToolbarItems(false);
		return iSearchField;
	}

	public Action getFileInfoAction()
	{
		return getAction(sAcProperties);
	}

	public String getStatus()
	{
		return iStatus;
	}

	public void setRoot(BG_TURL inURL, boolean inRepopulate)
	{
		iFolderSelector.setRoot(inURL, inRepopulate);
	}
	public void setRoot(BG_TURL inURL)
	{
		setRoot(inURL, false);
	}

	public BG_TURL[] setRoots(BG_TURL[] inURLs)
	{
		return setRoots(inURLs, false);
	}

	public BG_TURL[] setRoots(BG_TURL[] inURLs, boolean inRepopulate)
	{
		return iFolderSelector.setRoots(inURLs, inRepopulate);
	}

	/**
	* Sets the root name for this custom fileselector.
	*/
	public void setCustomRoot(String inName)
	{
		iFolderSelector.setCustomRoot(inName);
	}

	public BG_TURL getRoot()
	{
		FS_TNode nRoot = iFolderSelector.getRoot();
		// A missing root node yields null.
		return (nRoot == null)?null:nRoot.getURL();
	}

	/**
	* Gets the background color for the selected cells.
	*
	* @return the Color for the selected cells
	*/
	public Color getSelectionBackground()
	{
		return iFileSelector.getSelectionBackground();
	}

	/**
	* Gets the foreground color for the selected cells.
	*
	* @return the Color for the selected cells
	*/
	public Color getSelectionForeground()
	{
		return iFileSelector.getSelectionForeground();
	}

	/**
	* Sets the background color for the selected cells.
	*/
	public void setSelectionBackground(Color inBgColor)
	{
		// Colours are set on both selectors, but the getters read only the file selector.
		iFileSelector.setSelectionBackground(inBgColor);
		iFolderSelector.setSelectionBackground(inBgColor);
	}

	/**
	* Sets the foreground color for the selected cells.
	*/
	public void setSelectionForeground(Color inFgColor)
	{
		iFileSelector.setSelectionForeground(inFgColor);
		iFolderSelector.setSelectionForeground(inFgColor);
	}

	public void sizeColumnsToFit(int inMargin)
	{
		iFileSelector.sizeColumnsToFit(inMargin);
	}

	public Vector<BG_TFileInfo> getSelected()
	{
		return (getSelected(false));
	}

	public Vector<BG_TFileInfo> getSelected(boolean inVisibleOnly)
	{
		// When no file is selected, the folder selection is used instead.
		Vector vcSelectedNodes = iFileSelector.getSelectedNodes(inVisibleOnly);

		if(vcSelectedNodes.isEmpty())
			vcSelectedNodes = iFolderSelector.getSelectedNodes();

		// One slot more than the node count, so an empty selection still gets capacity 1.
		Vector vcSelectedInfos = new Vector(vcSelectedNodes.size() + 1);

		for(int i = 0; i < vcSelectedNodes.size(); i++)
		{
			FS_TNode fsNode = (FS_TNode)vcSelectedNodes.elementAt(i);

			// Nodes without file info are skipped, so the result can be shorter than the
			// selection.
			if(fsNode.getInfo() != null)
				vcSelectedInfos.addElement(fsNode.getInfo());
		}

		return (vcSelectedInfos);
	}

	public Vector<FS_TNode> getSelectedFolderNodes()
	{
		return iFolderSelector.getSelectedNodes();
	}

	/**
	* Fetches the selected files in the file area.
	*    Note: folder selection is ignored.
	*/
	public Vector<BG_TFileInfo> getSelectedFiles()
	{
		Vector vcSelectedNodes = iFileSelector.getSelectedNodes();
		Vector vcSelectedInfos = new Vector(vcSelectedNodes.size() + 1);

		for(int i = 0; i < vcSelectedNodes.size(); i++)
		{
			FS_TNode fsNode = (FS_TNode)vcSelectedNodes.elementAt(i);

			// Only leaf nodes with info count, so folders shown in the file area are left out.
			if(fsNode.isLeaf() && fsNode.getInfo() != null)
				vcSelectedInfos.addElement(fsNode.getInfo());
		}

		return vcSelectedInfos;
	}

	/**
	* Fetches the selected files for the purpose of viewing.
	* Note: this selection depend on the (un)availability of the Viewer component
	*/
	public BG_TFileInfo[] getSelectedViewableFiles()
	{
		Vector vcSelectedNodes = iFileSelector.getSelectedNodes();
		List<BG_TFileInfo> vcSelectedInfos = null;

		// Returns null, never an empty array, when nothing selected can be viewed.
		if(!vcSelectedNodes.isEmpty())
		{
			vcSelectedInfos = new ArrayList<>(vcSelectedNodes.size());

			for(FS_TNode fsNode : (Vector<FS_TNode>) vcSelectedNodes)
			{
				// Viewability is judged against the current viewer handler, which stays null
				// unless a licensed one was set.
				if(fsNode.isViewStartable(iViewerHandler))
					vcSelectedInfos.add(fsNode.getInfo());
			}
		}
		// no selected files are supported
		if(vcSelectedInfos == null || vcSelectedInfos.isEmpty())
			return null;

		BG_TFileInfo[] fileInfos = new BG_TFileInfo[vcSelectedInfos.size()];
		vcSelectedInfos.toArray(fileInfos);

		return fileInfos;
	}

	/**
	* Fetches the selected files for the purpose of viewing in the same frame
	* Note: this selection depend on the (un)availability of the Viewer component
	*/
	public BG_TFileInfo[] getSelectedViewableInFrameFiles()
	{
		Vector vcSelectedNodes = iFileSelector.getSelectedNodes();
		List<BG_TFileInfo> vcSelectedInfos = null;

		if(!vcSelectedNodes.isEmpty())
		{
			vcSelectedInfos = new ArrayList<>(vcSelectedNodes.size());

			for(FS_TNode fsNode : (Vector<FS_TNode>) vcSelectedNodes)
			{
				if(fsNode.isViewStartable(iViewerHandler))
				{
					String extension = fsNode.getInfo().GetFileType();
					// Files whose view engine is "ARTPROPLUSNEW" are excluded here but are still
					// returned by getSelectedViewableFiles().
					if (!"ARTPROPLUSNEW".equals(iViewerHandler.GetViewEngine(extension)))
					{
						vcSelectedInfos.add(fsNode.getInfo());
					}
				}
			}
		}
		// no selected files are supported
		if(vcSelectedInfos == null || vcSelectedInfos.isEmpty())
			return null;

		BG_TFileInfo[] fileInfos = new BG_TFileInfo[vcSelectedInfos.size()];
		vcSelectedInfos.toArray(fileInfos);

		return fileInfos;
	}

	public void select(FS_TNode inNode)
	{
		iFileSelector.select(inNode);
	}

	public void deselect(FS_TNode inNode)
	{
		iFileSelector.deselect(inNode);
	}

	public void select(Vector<FS_TNode> inNodes)
	{
		iFileSelector.select(inNodes);
	}

	public void deselect(Vector<FS_TNode> inNodes)
	{
		iFileSelector.deselect(inNodes);
	}

	public void selectByURL(BG_TURL inURL)
	{
		iFileSelector.selectByURL(inURL);
	}

	/**
	* Adds the Files and Folders referenced by the supplied BG_TURL
	* to the currently selected files and folders.
	* @param inFileOrFolderURL the <code>BG_TURL</code> to select in the fileselector
	* @return the <code>FS_TNode</code> that was added to the sel.
	* @throws <code>Exception</code> if the action failed.
	*/
	public FS_TNode addSelection(BG_TURL inFileOrFolderURL) throws Exception
	{
		FS_TNode selectedFolder = null;

		// A URL with an empty extension is taken as a folder; any other URL selects its parent
		// folder. For example, ".../jobs/a.pdf" adds ".../jobs" to the folder selection.
		FS_TNode nFolderNode = iFolderSelector.addSelection("".equals(inFileOrFolderURL.Extension()) ? inFileOrFolderURL : inFileOrFolderURL.Parent());

		if(nFolderNode != null)
		{
			// Only when exactly one folder is selected is the file itself selected in the file
			// area, after first deselecting it. With several folders selected the folder node is
			// returned instead, and null means the folder could not be added.
			if(iFolderSelector.getSelectionCount() == 1)
			{
				iFileSelector.deselectByURL(inFileOrFolderURL);
				selectedFolder = iFileSelector.SelectByURL(inFileOrFolderURL);
			}
			else
			{
				selectedFolder = nFolderNode;
			}
		}

		return selectedFolder;
	}

	/**
	* Clears the current selection.
	*/
	public void clearSelection()
	{
		iFileSelector.clearSelection();
		iFolderSelector.clearSelection();
	}

	/**
	 * Deselects all the elements that refer to this entry.
	 */
	public void deselectByURL(BG_TURL inFileOrFolderURL)
	{
		iFileSelector.deselectByURL(inFileOrFolderURL);
	}

	public void selectByURL(Vector<BG_TURL> inFilesOrFolderURLs)
	{
		iFileSelector.selectByURL(inFilesOrFolderURLs);
	}

	public void deselectByURL(Vector<BG_TURL> inFilesOrFolderURLs)
	{
		iFileSelector.deselectByURL(inFilesOrFolderURLs);
	}

	public void selectByInfo(BG_TFileInfo inInfo)
	{
		iFileSelector.selectByInfo(inInfo);
	}

	public void deselectByInfo(BG_TFileInfo inInfo)
	{
		iFileSelector.deselectByInfo(inInfo);
	}

	public void selectByInfo(Vector<BG_TFileInfo> inInfos)
	{
		iFileSelector.selectByInfo(inInfos);
	}

	public void deselectByInfo(Vector<BG_TFileInfo> inInfos)
	{
		iFileSelector.deselectByInfo(inInfos);
	}

	public void addListener(FS_IListener inL)
	{
		iListenerList.add(FS_IListener.class, inL);
	}

	public void removeListener(FS_IListener inL)
	{
		// Guards against a null list before removing.
		if(iListenerList != null)
			iListenerList.remove(FS_IListener.class, inL);
	}

	/**
	 * this method is used for goto file functionality
	 * 
	 * @param turl
	 *            URL of the file
	 */
	public void goToFile(BG_TURL turl)
	{
		// Errors are not thrown to the caller; they go to showErrorDialogLater.
		selectFileByUrl(turl, inEx -> showErrorDialogLater(inEx));

	}
}
