/*
 * Builds a file-browsing pilot panel and wires toolbar, menu, keyboard, undo and mail actions to
 * it. The panel pairs a data input panel (scope bar plus file selector box) with a favorites side
 * pane in a horizontal split. The constructor assembles components and listeners, init attaches to
 * the frame context and syncs the job, and show and hide register the window-level undo and redo
 * actions. Job changes arrive from the frame context and from an event broker listener; while the
 * panel is hidden they only mark it dirty, and show replays them. Undo history is one static
 * UndoManager shared by all instances, and edits reach the right file selector box through its
 * root pane. destroy and BGFree detach listeners and drop references.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileselector.FS_IPopupListener;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.fileselector.FS_TNode;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TFSHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TGoToFolderDialog;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class TGFS_TPilotPlugIn extends PL_IPlugin implements BG_IFreeable
{

	/**
	 * Runs once at class load. It registers the localization databases before any translate call
	 * and fixes the license flag that decides whether getToolbarItems offers the canvas task
	 * button.
	 */
	static
	{
		Loc.addDatabase("tgf");
		Loc.addDatabase("tgc");
		sFLSWFTLic = BG_TPerm.FlexInfo("flswft");
	}

	public TGFS_TPilotPlugIn(PL_IFrameContext context)
	{
		// Initialized first, with the config server proxy, before any other component is created.
		JP_TSys.Initialize(context.GetProxyProvider().GetConfigServerProxy());

		boolean job_enabled = BG_TPerm.FlexInfo("fljobenabled");

		iEventBrokerHandler = new EventBrokerHandler();

		TGFS_TTicketFilterModel ticketFilterModel = TGFS_TTicketFilterModel
				.GetInstance();

		iFavorites = new TGFS_TFavorites(ticketFilterModel, context
				.GetProxyProvider());
		iFavorites.SetJobEnabled(job_enabled);
		iFavorites.SetUser(UserInfo.Who().toString2());
		// Both task actions come from the favorites object and are handed back to it in BGFree
		// through the matching delete calls.
		iNewTaskAction = iFavorites.newCreateTaskAction();
		iNewCanvasTaskAction = iFavorites.newCreateCanvasTaskAction();
		iGoToFolderAction = new GoToFolderAction();

		// Keeps iNewTaskAction enabled only while the main component reports at least one
		// available action.
		iFavorites.GetMain().getActions().addAvailableActionsChangeListener(
				new AvailableActionsChangeHandler());

		iDataInputPanel = new TGFS_TDataInputPanel(context.GetProxyProvider(),
				(byte) 5, false);
		// Starts with no root; a job root is set later through setJobContext.
		iDataInputPanel.SetRoot(null, true);

		iPUList = iFavorites.createFSPopupListener();

		// The favorites' popup listener is kept in iPUList so BGFree can remove it again.
		iDataInputPanel.addPopupListener(iPUList);

		iStatusChangeListener = new StatusChangeHandler();
		// Status changes of the file selector box are forwarded to setStatus. The listener is kept
		// in a field so BGFree can remove it.
		iDataInputPanel.GetFileSelectorBox().addPropertyChangeListener("status",
				iStatusChangeListener);
		// Every undoable edit of this box goes into the shared static undo manager.
		iDataInputPanel.GetFileSelectorBox().addUndoableEditListener(
				new UndoableEditHandler());
		iDataInputPanel.GetFileSelectorBox().SetHFHandler(null);

		
	
		// A job handler is installed only when the context has jobs enabled.
		if (context.IsJobEnabled())
		{
			iDataInputPanel.GetFileSelectorBox().SetJobHandler(
					new PL_TFSHandler(context));
		}

		// A failure here is printed and construction continues without a folder event provider.
		try
		{
			iDataInputPanel.GetFileSelectorBox().SetFolderEventProvider(
					context.GetFolderEventProvider());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		iDataInputPanel.GetFileSelectorBox().SetFileServerProxy(
				context.GetProxyProvider().GetFileServerProxy());

		// set viewer handler if have viewer license
		if (FS_TFileSelectorBox.HasViewerLicense())
		{
			// Exceptions from setting the viewer handler are printed and ignored.
			try
			{
				iDataInputPanel.GetFileSelectorBox().SetViewerHandler(
						context.GetViewerHandler());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// add additional FS popup listeners
		AddAdditionalFSPopupListeners(context.getClassLoader(), context
				.GetProxyProvider().GetConfigServerProxy());

		// iFavoriteAction is set by a field initializer, so it already exists here even though it
		// is declared further down.
		JButton f_btn = new JButton(iFavoriteAction);
		f_btn.setMargin(new Insets(0, 0, 0, 0));
		f_btn.setBorder(null);
		f_btn.setContentAreaFilled(false);

		JPanel top = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		top.add(new JLabel(Loc.translate("tgf.cap.favo")), c);
		c.gridx = 2;
		top.add(f_btn, c);

		c.weightx = 1.0f;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		top.add(Box.createHorizontalGlue(), c);

		
		{

			JPanel jp = null;
			// On macOS and with the Windows 7 look, the favorites wrapper and outer panel use zero
			// gaps and the splitter gets a zero-width divider. Otherwise the wrapper gets a
			// 1-pixel vertical gap and the outer panel a 6-pixel horizontal gap.
			if (BG_TSystem.MAC_OS_X)
			{
				jp = new JPanel(new BorderLayout(0, 0));
				iPanel = new JPanel(new BorderLayout(0, 0));
			}
			else if(BG_TSystem.useWindows7LookAndFeel())
			{
				jp = new JPanel(new BorderLayout(0, 0));
				iFavorites.GetFavPanel().setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.LEFT));
				iPanel = new JPanel(new BorderLayout(0, 0));
			}
			else
			{
				jp = new JPanel(new BorderLayout(0, 1));
				iPanel = new JPanel(new BorderLayout(6, 0));
			}

			jp.add("Center", iFavorites.GetFavPanel());
			jp.setVisible(true);

			iFavoritesSplitter = new BG_TSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			iFavoritesSplitter.setBorder(new EmptyBorder(0, 0, 0, 0));
			// A weight of 1.0 gives all extra width to the left data input panel, so the favorites
			// pane keeps its size when the window is resized.
			iFavoritesSplitter.setResizeWeight(1.0);
			iFavoritesSplitter.setPreserveDividerLocation(true);
			iFavoritesSplitter.setLeftComponent(iDataInputPanel);
			iFavoritesSplitter.setRightComponent(jp);
			if (BG_TSystem.MAC_OS_X)
			{
				iFavoritesSplitter
						.setUI(new BG_TZeroWidthSplitPaneUI());
			}
			else if(BG_TSystem.useWindows7LookAndFeel())
			{
				iFavoritesSplitter
				.setUI(new BG_TZeroWidthSplitPaneUI());
			}
		}

		// The scope bar starts hidden whatever its type.
		iDataInputPanel.getScopeBar().setVisible(false);
		// Filtering is wired only for a PL_TScopeBar. For any other scope bar iSearchHandler stays
		// null and getSearchHandler returns null.
		if (iDataInputPanel.getScopeBar() instanceof PL_TScopeBar)
		{
			PL_TScopeBar scopeBar = (PL_TScopeBar) iDataInputPanel
					.getScopeBar();
			iFilterProvider = new TGFS_TPilotPlugInFilterProvider();
			iFilterProvider.init(context);
			scopeBar.setFilterProvider(iFilterProvider);
			scopeBar.getPredicateEditor().setTemplates(
					iFilterProvider.getTemplates());
			scopeBar.getSaveButton().setVisible(true);

			iSearchHandler = new PL_TSearchHandler(scopeBar);
		}

		iPanel.add(iDataInputPanel.getScopeBar(), BorderLayout.NORTH);
		iPanel.add(iFavoritesSplitter, BorderLayout.CENTER);
		// Ctrl+F2 and Ctrl+Shift+Meta+Alt+M both map to the same "MMail" key, so either opens the
		// mail dialog whenever focus is anywhere inside iPanel.
		iPanel.getInputMap(
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.CTRL_DOWN_MASK),
				"MMail");
		iPanel.getInputMap(
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.SHIFT_DOWN_MASK
						| KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK
						| KeyEvent.ALT_DOWN_MASK),
				"MMail");
		iPanel.getActionMap().put("MMail", new MailAction());

		// Favorites follow file selection changes made in the data input panel.
		iDataInputPanel.addFileSelectionChangeListener(iFavorites
				.GetFileSelectionChangeListener());
		iFavorites.SetParentJComponent(iPanel);

		iTicketFilterPanel = new TGFS_TTicketFilterPanel(ticketFilterModel);
		iTicketFilterPanel.setBorder(new EmptyBorder(0, 8, 0, 3));

		// Done last, so event broker updates reach only a fully built plugin.
		installEventBrokerHandler();
	}

	public BG_TOpenWithMenu.BG_IFileSelector GetOpenWithFileSelector()
	{
		return iDataInputPanel.GetFileSelectorBox()
		.GetOpenWithFileSelector();
	}

	public void init(PL_IFrameContext context)
	{
		// Stored before setJobContext runs, because that method reads the view mode from the
		// context.
		iContext = context;

		iContextListener = new PilotContextHandler();
		try
		{
			iContext.AddListener(iContextListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// During init the plugin is not yet visible, so this only sets iDirty; show then applies
		// the job.
		setJobContext((PL_TJobElement) context.GetJob());

		// Reads the box's current status once, since the status listener only sees later changes.
		setStatus(iDataInputPanel.GetFileSelectorBox().getStatus());

		postInitialization();
		
		// start loading fripman info
		TGFS_TFripInfoLoader.StartLoading();
		
		// install debug utility
		InstallDebugUtility();
	}

	public void show()
	{
		iVisible = true;
		// A job change received while hidden is applied now. It uses the context's current job
		// rather than the one that set the dirty flag.
		if (iDirty)
		{
			setJobContext((PL_TJobElement) iContext.GetJob());
			iDirty = false;
		}
		// The undo and redo actions are static and shared. Registering them on this window's root
		// pane, together with the root-to-box mapping, lets them act on the box in the window
		// where the key or menu event came from.
		getPanel().getRootPane().getActionMap().put("undo", sUndoAction);
		getPanel().getRootPane().getActionMap().put("redo", sRedoAction);
		sFileSelectorBoxes.put(getPanel().getRootPane(), iDataInputPanel.GetFileSelectorBox());
		
		SwingUtilities.invokeLater(new BG_TFocusGrabber(iDataInputPanel.GetFileSelectorBox()));
	}

	public void hide()
	{
		// Reverses show, so the static map stops referring to this box.
		getPanel().getRootPane().getActionMap().remove("undo");
		getPanel().getRootPane().getActionMap().remove("redo");
		sFileSelectorBoxes.remove(getPanel().getRootPane());
		iVisible = false;
	}

	public void destroy()
	{
		// Each step is guarded separately. A failure while disposing the filter provider still
		// lets the context listener be removed and BGFree run.
		try
		{
			if (iFilterProvider != null)
				iFilterProvider.dispose();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		iFilterProvider = null;
		try
		{
			if (iContextListener != null)
				iContext.RemoveListener(iContextListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		iContextListener = null;
		BGFree();
	}

	public Object[] getToolbarItems()
	{
		// Built once and cached; freeToolbarItems frees the BG_IFreeable entries and clears the
		// cache. A null entry marks a separator.
		if (iToolbarItems == null)
		{
			ArrayList<Object> nItems = new ArrayList<Object>();
			nItems.add(new BG_TActionAdapter(iNewTaskAction, Loc
					.translate("tgf.toolbar.newtask")));
			if (sFLSWFTLic)
			{
				nItems.add(null); //separator
				nItems.add(new BG_TActionAdapter(iNewCanvasTaskAction, Loc
						.translate("tgf.toolbar.newcanvas")));
			}
			
			List<?> lst = Arrays.asList(iDataInputPanel.getToolbarItems());
			if (!lst.isEmpty())
			{
				// Without the canvas license, nItems holds only the new-task entry, so size 1 adds
				// a separator before the panel's items. With the license the size is 3, and the
				// panel items follow the canvas button directly.
				if (nItems.size() == 1)
					nItems.add(null); //separator
				nItems.addAll(lst);
			}
			iToolbarItems = new Object[nItems.size()];
			nItems.toArray(iToolbarItems);
		}

		return iToolbarItems;
	}

	public boolean ShowMonitor()
	{
		return true;
	}

	/**
	 * Keys handled here take precedence; any other key, including null, is passed on to the file
	 * selector box.
	 */
	public Action GetActionForMenuItem(String s)
	{
		if ("new".equals(s))
		{
			return iNewTaskAction;
		}
		
		if ("viewfavorites".equals(s))
		{
			return iFavoriteAction;
		}

		if ("find".equals(s))
		{
			return iDataInputPanel.getFindAction();
		}

		if ("search".equals(s))
		{
			return iDataInputPanel.getSearchAction();
		}
		if ("viewsearchcriteria".equals(s))
		{
			return iDataInputPanel.getToggleSearchCriteriaAction();
		}
		
		if ("gotofolder".equals(s))
		{
			return iGoToFolderAction;
		}

		return iDataInputPanel.GetFileSelectorBox().GetActionForMenuItem(s);
	}

	public JPanel getPanel()
	{
		return iPanel;
	}

	/**
	 * @return the search handler for this pilot, or null if the scope bar
	 *         does not support filtering.
	 */
	public PL_ISearchHandler getSearchHandler()
	{
		return iSearchHandler;
	}

	public Object GetUserPreferences()
	{
		// Writes the keys "fv" (favorites pane visibility), "fv_size" (only while that pane is
		// shown), "saveasjobtic", "file_selector_box" and "favpanel". SetUserPreferences reads
		// back the same keys.
		java.util.Hashtable<String, Object> hash = new java.util.Hashtable<String, Object>(
				4);
		hash.put("fv", iFavoritesSplitter.isRightComponentVisible() ? Boolean.TRUE
				: Boolean.FALSE);
		if(iFavoritesSplitter.isRightComponentVisible())
		{
			hash.put("fv_size", iFavoritesSplitter.getPreferredRightComponentSize());
		}
		hash.put("saveasjobtic",
				TGFS_TTicketSaveAsDialog2.GetWasPrevJob() ? Boolean.TRUE
						: Boolean.FALSE);
		hash.put("file_selector_box", iDataInputPanel.GetFileSelectorBox()
				.getPreferences());
		hash.put("favpanel", iFavorites.getPreferences());
		return hash;
	}

	public void SetUserPreferences(Object pref)
	{
		if (pref == null)
			return;
		// Expects the Hashtable built by GetUserPreferences; any other type throws
		// ClassCastException.
		java.util.Hashtable<?, ?> hash = (java.util.Hashtable<?, ?>) pref;
		Boolean val = (Boolean) hash.get("fv");
		// A missing "fv" means the favorites pane is shown. A stored width is applied only when
		// the pane is visible.
		if (val == null)
			val = Boolean.TRUE;
		iFavoritesSplitter.setRightComponentVisible(val);
		if(val)
		{
			Integer ival = (Integer)hash.get("fv_size");
			if(ival!=null)
				iFavoritesSplitter.setPreferredRightComponentSize(ival);
		}
		// Keeps the toggle button's selected state in step with the restored visibility.
		iFavoriteAction.putValue(Action.SELECTED_KEY, val);
		val = (Boolean) hash.get("saveasjobtic");
		if (val != null)
			TGFS_TTicketSaveAsDialog2.SetWasPrevJob(val);
		pref = hash.get("file_selector_box");
		if (pref != null)
			iDataInputPanel.GetFileSelectorBox().setPreferences(pref);
		pref = hash.get("favpanel");
		// Passed on even when null, unlike the file selector box preferences.
		iFavorites.setPreferences(pref);
	}

	/**
	 * All cleanup runs inside one try, so an exception stops the remaining steps and is only
	 * printed.
	 */
	public void BGFree()
	{
		try
		{
			uninstallEventBrokerHandler();
			// The main component is fetched before the favorites are freed, so it can still be
			// detached from the data input panel in both directions.
			TGFS_TMain main = null;
			if (iFavorites != null)
			{
				main = iFavorites.GetMain();
			}
			if (iFavorites != null)
			{
				iFavorites.deleteCreateTaskAction(iNewTaskAction);
				iFavorites.deleteCreateCanvasTaskAction(iNewCanvasTaskAction);
				if (main != null)
					main.removeFileSelectionProcessListener(iDataInputPanel);
				iFavorites.BGFree();
			}
			if (iDataInputPanel != null)
			{
				if (main != null)
					iDataInputPanel.removeFileSelectionChangeListener(main);
				iDataInputPanel.removePopupListener(iPUList);
				if(iStatusChangeListener != null)
				{
					iDataInputPanel.GetFileSelectorBox().removePropertyChangeListener("status", iStatusChangeListener);
				}
				
			}
			iDataInputPanel = null;
			iStatusChangeListener = null;

			BG_TFree.BGFree(iPanel);
			iFavorites = null;
			freeToolbarItems();
			iPUList = null;
			iContext = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only the "SelectFile" action is handled. It calls the search handler's applyFilter with
	 * nulls, then moves the file selector box to the URL under "File". Other actions are ignored.
	 */
	public void performRequest(Hashtable<String, Object> v)
	{
		Object action = v.get("Action");
		if ("SelectFile".equals(action))
		{
			getSearchHandler().applyFilter(null, null);

			BG_TURL url = (BG_TURL) v.get("File");

			iDataInputPanel.GetFileSelectorBox().goToFile(url);
		}
	}

	// ///////////////////////////// private section /////////////////////////////////
	private static final String CFS_FILE_SERVER_PLUGINS_PATH = "Tools/TGFSFSPlugIns";
	// debug utility
	private static boolean sDbgInstalled = false;

	private EventBrokerHandler iEventBrokerHandler;

	/**
	 * Assigned in the static block at the top of the class, from the "flswft" license flag.
	 */
	private final static boolean sFLSWFTLic;

	private boolean iVisible = false;
	/**
	 * Starts true, so the first show applies the context job even if nothing changed after init.
	 */
	private boolean iDirty = true;

	private PL_IFrameContext iContext;
	private PilotContextHandler iContextListener;
	private TGFS_TDataInputPanel iDataInputPanel;
	private TGFS_TFavorites iFavorites;
	private TGFS_TPilotPlugInFilterProvider iFilterProvider;
	private JPanel iPanel;
	private BG_TSplitPane iFavoritesSplitter;
	private FS_IPopupListener iPUList;
	private TGFS_TTicketFilterPanel iTicketFilterPanel;
	private FavoriteAction iFavoriteAction = new FavoriteAction();
	/* actions */
	private final Action iNewTaskAction;
	private final Action iNewCanvasTaskAction;
	private Action iGoToFolderAction;
	private PropertyChangeListener iStatusChangeListener;
	private PL_TSearchHandler iSearchHandler;

	// undo handling
	private static UndoManager sUndoManager = new UndoManager();
	/**
	 * A single undo history shared by every instance of this class, so the edits of all boxes
	 * share one stack.
	 */
	private static UndoAction sUndoAction = new UndoAction();
	private static RedoAction sRedoAction = new RedoAction();
	/**
	 * Maps the root pane of each shown window to its file selector box. An entry exists only
	 * between show and hide.
	 */
	private static Map<JRootPane, FS_TFileSelectorBox> sFileSelectorBoxes = new HashMap<JRootPane, FS_TFileSelectorBox>();

	private class EventBrokerHandler implements EB_IHandler
	{
		public void HandleEvent(Hashtable<?, ?> ev)
		{
			try
			{
				// Only events that carry "JobURLOld" are treated as job URL updates; others are
				// ignored. The data input panel is re-rooted only when the event's "ID" matches
				// the unique ID of the context's current job.
				if (ev.get("JobURLOld") != null)
				{
					BG_TURL newURL = (BG_TURL) ev.get("JobURL");
					System.out.println("Received JobUpdated event, url:"
							+ newURL);
					if (newURL == null)
					{
						return;
					}

					String id = (String) ev.get("ID");
					if (id != null && iContext != null)
					{
						PL_TJobElement job = (PL_TJobElement) iContext
								.GetJob();
						if (job != null)
						{
							if (id.equals(job.GetUniqueID()))
							{
								iDataInputPanel.SetRoot(newURL, false);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private class PilotContextHandler extends PL_IHandler
	{
		public PilotContextHandler()
		{
			super(null);
		}

		/**
		 * Event broker events are ignored here; EventBrokerHandler receives them.
		 */
		public void HandleEBEvent(Hashtable<?, ?> v)
		{
		}

		/**
		 * Dispatches on "Operation" and ignores events without one. Both job operations go through
		 * setJobContext, so they are deferred while the panel is hidden.
		 */
		public void HandleCEEvent(Hashtable<?, ?> v)
		{
			String code = (String) v.get("Operation");
			if (code == null)
				return;
			try
			{
				if (code.equals("JobSelected"))
				{
					setJobContext((PL_TJobElement) v.get("Job"));
				}
				else if (code.equals("ContextJobUpdated"))
				{
					setJobContext((PL_TJobElement) v.get("Job"));
				}
				else if (code.equals("PreferenceChanged"))
				{
					String key = (String) v.get("Key");
					// Only the "SHOW_DEFTIC" preference is acted on; its "NewVal" sets whether
					// default tickets are included.
					if ("SHOW_DEFTIC".equals(key))
					{
						Boolean val = (Boolean) v.get("NewVal");
						iFavorites.GetMain().SetIncludeDefaultTickets(val);
					}
				}
				else if (code.equals("SelectFile"))
				{
					BG_TURL url = (BG_TURL) v.get("url");
					if (url == null)
						return;
					System.out.println("TGFS_TPilotPlugIn:trying to select file "
							+ url.toString2());
					iDataInputPanel.GetFileSelectorBox()
							.selectFileByUrl(url);
				}
				else if (code.equals("WindowClosing"))
				{
					// The handler detaches itself from the context when the window closes.
					if (iContext != null)
						iContext.RemoveListener(this);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void installEventBrokerHandler()
	{
		try
		{
			BG_TEBListener listener = BG_TEBListener.GetInstance();
			if (listener != null)
			{
				// add filter
				Hashtable<String, String> filter = new Hashtable<String, String>(
						4);
				// The "Type" = "ElemServer" filter is added to the shared listener before the
				// handler is registered.
				filter.put("Type", "ElemServer");
				listener.AddFilter(filter);
				// add handler
				listener.AddEBListener(iEventBrokerHandler);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void uninstallEventBrokerHandler()
	{
		try
		{
			BG_TEBListener listener = BG_TEBListener.GetInstance();
			if (listener != null)
			{
				// Removes only the handler; the filter added at install stays on the listener.
				listener.RemoveEBListener(iEventBrokerHandler);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void freeToolbarItems()
	{
		if (iToolbarItems != null)
		{
			for (int i = 0; i < iToolbarItems.length; i++)
			{
				if (iToolbarItems[i] instanceof BG_IFreeable)
					((BG_IFreeable) iToolbarItems[i]).BGFree();
			}
		}
		iToolbarItems = null;
	}

	private Object[] iToolbarItems;

	/**
	 * Builds reference data in fixed slots: 0 name, 1 job folder, 2 type, 3 job id, 4 wrapper. A
	 * null job leaves all five slots null.
	 */
	private void setJobContext(PL_TJobElement job)
	{
		// reference data: name, job folder, type, job id, wrapper
		Object[] refData = new Object[5];
		if (job != null)
		{
			refData[2] = BG_TJFRef.sTypeJF;
			refData[1] = job.GetJobFolder();
			refData[0] = job.GetWrapper().getName();
			refData[3] = job.GetWrapper().getJID();
			refData[4] = job.GetWrapper();
		}
		BG_TJFRef ref = new BG_TJFRef(refData);
		// While hidden, the reference is discarded and only iDirty is set; show later calls back
		// with the context's job.
		if (!iVisible)
		{
			iDirty = true;
			return;
		}
		// The root changes only if the favorites report a reset, or in view mode "CM" when the
		// panel already has a root.
		boolean reset = iFavorites.SetJobContext(ref);
		String vMode = iContext.GetViewMode();
		if (reset || ("CM".equals(vMode) && iDataInputPanel.getRoot() != null))
		{
			// Template references leave the root unchanged.
			if (ref.IsTemplate())
				return;
			try
			{
				BG_TURL fitURL = null;
				BG_TURL url = ref.GetUrl();
				// The fallbacks are tried in order. A job URL becomes the root; without a URL but
				// with a type, a localized "no job folder" custom root is shown; with neither, the
				// root is cleared.
				if (url != null)
				{
					iDataInputPanel.SetRoot(url, false);
				}
				else
				{
					Short type = ref.GetType();
					if (type != null)
					{
						iDataInputPanel.SetCustomRoot(Loc
								.translate("tgf.nojobfolder"));
					}
					else
					{
						iDataInputPanel.SetRoot(null, false);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private void postInitialization()
	{
		AbstractAction aa = iFavorites.GetMain().GetTaskSubmitter()
				.GetLaunchAction();
		// AbstractAction fires a change only when the value differs. From either starting state,
		// listeners therefore see the action become enabled and then disabled, and it ends
		// disabled.
		aa.setEnabled(false);
		aa.setEnabled(true);
		aa.setEnabled(false);
		
		iDataInputPanel.SizeColsToFit();
	}

	/**
	 * Each child name under the config path "Tools/TGFSFSPlugIns" is a class name. It is loaded
	 * through the context class loader when one is given, created with its no-argument constructor
	 * and added as a popup listener. CFS_EValueNotSet is ignored without output; any other failure
	 * is printed and stops the remaining entries.
	 */
	private void AddAdditionalFSPopupListeners(ClassLoader cl,
			CFS_TProxy cfsProxy)
	{
		try
		{
			BG_TTree tree = (BG_TTree) cfsProxy.Get(CFS_FILE_SERVER_PLUGINS_PATH);
			String[] lst = tree.GetChildrenList();
			for (int i = 0; i < lst.length; i++)
			{
				Class<?> c;
				if (cl == null)
				{
					c = Class.forName(lst[i]);
				}
				else
				{
					c = cl.loadClass(lst[i]);
				}
				FS_IPopupListener tmp = (FS_IPopupListener) c.newInstance();
				iDataInputPanel.addPopupListener(tmp);
			}

		}
		// do not show errors if exception is EValueNotSet.
		catch (CFS_TProxy.CFS_EValueNotSet i)
		{
		}

		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The flag is set before the setting is read, so only the first call decides. The mouse
	 * handler is installed only when "tgf.awt.dbg" is above 0, and its default is 0.
	 */
	private static void InstallDebugUtility()
	{
		if (sDbgInstalled)
			return;
		sDbgInstalled = true;
		if (BGUtilities.GetInteger("tgf.awt.dbg", 0) <= 0)
			return;
		AWTEventHandler handler = new AWTEventHandler();
		Toolkit.getDefaultToolkit().addAWTEventListener(handler,
				handler.GetMask());
	}

	private class FavoriteAction extends AbstractAction
	{

		public FavoriteAction()
		{
			super();
			putValue(SMALL_ICON, BG_TImageIcon.LoadImageFor("close"));
		}

		/**
		 * The event source must be an AbstractButton. Its selection becomes the action's
		 * SELECTED_KEY and the visibility of the favorites pane.
		 */
		public void actionPerformed(ActionEvent e)
		{
			boolean val = ((AbstractButton) e.getSource()).isSelected();
			putValue(SELECTED_KEY, val);
			iFavoritesSplitter.setRightComponentVisible(val);
		}
	}

	private class AvailableActionsChangeHandler implements
			TGFS_IAvailableActionsChangeListener
	{
		public void AvailableActionsChanged(java.util.Vector<String> actions)
				throws Exception
		{
			// An empty action list disables the new-task action.
			iNewTaskAction.setEnabled(actions.size() > 0);
		}
	}

	private class StatusChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// The "status" property value is cast to String.
			setStatus((String)evt.getNewValue());
		}
	}

	private class MailAction extends AbstractAction
	{
		/**
		 * Looks up the mail classes by name at run time. It then calls SendMail with the frame
		 * that owns iPanel and a new message instance; invoking with a null target works only for
		 * a static method. Any failure, including a missing class, is printed and nothing else
		 * happens.
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				String packagename = "com.ralletor.bg.core.server.";
				Class<?> c = Class.forName(packagename + "gen.mail.M_TMsg");
				Class<?> dlgClass = Class.forName(packagename + "ui.mail.M_TDialog");
				final Object targ[] =
				{ BGUtilities.FrameForComponent(iPanel), c.newInstance() };
				final Class<?>[] cp =
				{ Class.forName("java.awt.Frame"), c };

				Method m = dlgClass.getMethod("SendMail", cp);
				m.invoke(null, targ);

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private class GoToFolderAction extends AbstractAction
	{
		/**
		 * Pre-fills the dialog only when exactly one folder node is selected. After setVisible
		 * returns, a non-null URL from the dialog is opened; null leaves the view unchanged.
		 */
		public void actionPerformed(ActionEvent e)
		{
			Window owner = SwingUtilities.getWindowAncestor(getPanel());
			BG_TURL url = null;
			Vector<?> folders = iDataInputPanel.GetFileSelectorBox().getSelectedFolderNodes();
			if (folders != null && folders.size() == 1)
				url = ((FS_TNode) folders.get(0)).getURL();
			PL_TGoToFolderDialog dlg = new PL_TGoToFolderDialog(owner, url);
			dlg.setVisible(true);
			url = dlg.getUrl();
			if( url != null)
			{
				iDataInputPanel.GetFileSelectorBox().goToFile(url);
			}
		}
	}
	
	// undo actions
	private class UndoableEditHandler implements UndoableEditListener
	{
		/**
		 * Each edit is added to the shared manager, then both actions refresh their enabled state
		 * and label.
		 */
		public void undoableEditHappened(UndoableEditEvent e)
		{
			sUndoManager.addEdit(e.getEdit());
			sUndoAction.updateUndoState();
			sRedoAction.updateRedoState();
		}
	}

	private static class UndoAction extends AbstractAction
	{
		public UndoAction()
		{
			super(UIManager.getString("AbstractUndoableEdit.undoText"));
			setEnabled(false);
		}

		/**
		 * The source must be a JComponent. Its root pane selects the active file selector box
		 * before the undo; a root pane with no mapping passes null. Both actions refresh
		 * afterwards because an undo changes what can be redone.
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				JRootPane jrp = ((JComponent) e.getSource()).getRootPane();
				FS_TFileSelectorBox.setActiveFileSelectorBox(sFileSelectorBoxes.get(jrp));
				sUndoManager.undo();
			}
			catch (CannotUndoException ex)
			{
				System.out.println("Unable to undo: " + ex);
				ex.printStackTrace();
			}
			updateUndoState();
			sRedoAction.updateRedoState();
		}

		/**
		 * The label comes from the manager's presentation name, or falls back to the look and
		 * feel's default undo text.
		 */
		protected void updateUndoState()
		{
			if (sUndoManager.canUndo())
			{
				setEnabled(true);
				putValue(Action.NAME, sUndoManager.getUndoPresentationName());
			}
			else
			{
				setEnabled(false);
				putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.undoText"));
			}
		}
	}

	private static class RedoAction extends AbstractAction
	{
		public RedoAction()
		{
			super(UIManager.getString("AbstractUndoableEdit.redoText"));
			setEnabled(false);
		}

		/**
		 * Mirrors UndoAction: it selects the box by root pane, redoes, then refreshes both
		 * actions.
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				JRootPane jrp = ((JComponent) e.getSource()).getRootPane();
				FS_TFileSelectorBox.setActiveFileSelectorBox(sFileSelectorBoxes.get(jrp));
				sUndoManager.redo();
			}
			catch (CannotRedoException ex)
			{
				System.out.println("Unable to redo: " + ex);
				ex.printStackTrace();
			}
			updateRedoState();
			sUndoAction.updateUndoState();
		}

		protected void updateRedoState()
		{
			if (sUndoManager.canRedo())
			{
				setEnabled(true);
				putValue(Action.NAME, sUndoManager.getRedoPresentationName());
			}
			else
			{
				setEnabled(false);
				putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.redoText"));
			}
		}
	}

	/**
	 * AWT event handler for debugging
	 */
	private static class AWTEventHandler implements AWTEventListener
	{
		/**
		 * Only mouse events reach this debug listener.
		 */
		public long GetMask()
		{
			return AWTEvent.MOUSE_EVENT_MASK;
		}

		public void eventDispatched(AWTEvent e)
		{
			if (e instanceof MouseEvent)
			{
				MouseEvent me = (MouseEvent) e;
				// A mouse event on a JComponent with Alt and Shift held dumps that component's key
				// bindings to standard output.
				if (me.isAltDown() && me.isShiftDown())
				{
					Object obj = me.getSource();
					if (obj instanceof JComponent)
					{
						System.out.println("InputMap for JComponent:"
								+ obj.getClass().getName()
								+ "========================");
						PrintKeyBindings((JComponent) obj);
					}
				}
			}
		}

		private void PrintKeyBindings(JComponent jc)
		{
			// Pass 0 prints only each map's own bindings; pass 1 prints all keys, including those
			// inherited from parent input maps.
			for (int j = 0; j < 2; j++)
			{
				InputMap im = jc.getInputMap(JComponent.WHEN_FOCUSED);
				System.out.println("WHEN_FOCUSED" + (j == 1 ? " all keys" : ""));
				PrintInputMap(im, j);

				im = jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
				System.out.println("WHEN_ANCESTOR_OF_FOCUSED_COMPONENT"
						+ (j == 1 ? " all keys" : ""));
				PrintInputMap(im, j);

				im = jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
				System.out.println("WHEN_IN_FOCUSED_WINDOW"
						+ (j == 1 ? " all keys" : ""));
				PrintInputMap(im, j);

				System.out
						.println("===============================================");
			}
		}

		private void PrintInputMap(InputMap im, int allKeys)
		{
			Object key = null;
			KeyStroke ks[] = null;
			if (allKeys == 0)
			{
				ks = im.keys();
			}
			else
			{
				ks = im.allKeys();
			}

			// The null check guards against a map with no bindings, since InputMap.keys can return
			// null.
			for (int i = 0; ks != null && i < ks.length; i++)
			{
				key = im.get(ks[i]);
				System.out.println("Key:" + ks[i] + "    action:" + key);
			}
			System.out.println("------------");
		}
	}
}
