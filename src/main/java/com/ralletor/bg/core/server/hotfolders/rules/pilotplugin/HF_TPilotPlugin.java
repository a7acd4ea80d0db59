/*
 * Builds a Swing panel that lists hot folders in a table, with a details pane below it, a scope
 * bar for filtering and a set of actions that create, edit, remove, start, stop, browse and upload
 * to hot folders. The constructor builds the widgets, but init must then supply the frame context,
 * because every proxy lookup and job lookup goes through it. Showing the panel, F5, refresh and
 * job-selection events all call reconfigureHotFolders. That method fetches hashtable entries from
 * HF_TProxy, wraps each one in HF_THFWrapper and loads them into the table. Selection changes
 * drive action enablement, the status text and the details panel. Edits go to the proxy, then the
 * list is reloaded and the folder reselected.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TFileUploader;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/***
 * Pilot plugin that lists and manages hot folders.
 */
public class HF_TPilotPlugin extends PL_IPlugin implements BG_IFreeable
{
	// ++ public static methods
	static HF_THFWrapper CreateHotFolder(Window owner, J_TJobWrapper defaultJob, BG_TURL defaultJobFolder,
		PL_TProxyProvider proxyFactory, HF_TUIImplSelector implSelector, HF_IController controller)
	{

		// -- check perms --
		if (!BG_TPerm.UAR(sUAR))
		{
			// The "hf.manage" permission is checked before any UI implementation is loaded;
			// without it the user sees the permission message and nothing is created.
			BG_EUARException.Msg(owner, new BG_EUARException(sUAR));
			return null;
		}

		// -- get UI implementation --
		HF_IUIImpl impl = null;
		try
		{
			// Any exception from the selector is shown as an error message and ends creation with
			// null.
			impl = implSelector.SelectUIImpl(owner);
		}
		catch (Exception ex)
		{
			Msg.error(owner, ex.getMessage());
			return null;
		}

		// A null implementation ends creation without any message.
		if (impl == null)
		{
			return null;
		}

		// -- call create method --
		impl.SetProxyProvider(proxyFactory);

		// Set the controller. It will control creation/modification of this hot folder.
		impl.setController(controller);

		// The proxy provider and the controller must be set before create runs, because the
		// implementation may use both while the dialog is open.
		HF_THFWrapper newHotFolder = impl.create(owner, defaultJob, defaultJobFolder);

		if (newHotFolder != null)
		{
			try
			{
				// The new folder is registered with the hot folder server only when it has a
				// config; a wrapper with no config is returned unregistered.
				HF_TProxy hfProxy = proxyFactory.getResource(HF_TProxy.class);
				if (newHotFolder.GetConfig(hfProxy) != null)
				{
					hfProxy.AddHotFolder(newHotFolder.GetURL(), newHotFolder.GetExecuter(), newHotFolder.GetConfig(hfProxy), newHotFolder.GetType());
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// A registration failure is only reported here; the wrapper is still returned
				// below, so callers treat it as created.
				Msg.error(owner, Loc.translate("hotfolders.error.couldnotcreatehotfolder", ex.getMessage()));
			}
		}

		// Returns null when permission is denied, when no implementation is available or when the
		// user creates nothing; otherwise returns the new wrapper.
		return newHotFolder;
	}

	/**
	 * Constructor....
	 */
	public HF_TPilotPlugin()
	{
		// The order matters here: build adds iScopeBar to the panel, so the scope bar must exist
		// first. The same search field object is later placed in the toolbar.
		iUIImplSelector = new HF_TUIImplSelector();

		iSearchField = new BG_TSearchField();
		iScopeBar = createScopeBar(iSearchField);
		// The scope bar starts hidden.
		iScopeBar.setVisible(false);

		// This single controller is handed to every UI implementation, for both create and open.
		iHotFolderController = new HotFolderController();

		createActions();
		build();
	}

	/**
	 * shows this panel
	 */
	public void show()
	{
		// This is not a forced reload, so the list is fetched again only if the context's job
		// differs from the one the table already shows.
		reconfigureHotFolders(false);
	}

	/**
	 * hides this panel
	 */
	public void hide()
	{}

	/**
	 * inits this panel
	 */
	public void init(PL_IFrameContext context)
	{
		iContext = context;

		// The selector gets the context's proxy provider so that updateDetails and the open action
		// can load implementations without passing one each time.
		iUIImplSelector.SetProxyProvider(iContext.GetProxyProvider());

		// The handler filters frame events to the "Hotfolders" type; see THandler.
		iHandler = new THandler();

		try
		{
			iContext.AddListener(iHandler);

			// the handler also provides the hot folder events for the table
			iTable.SetHFEventsProvider(iHandler);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * gets user preferences from this panel
	 */
	public Object GetUserPreferences()
	{
		// The divider location is stored as an autoboxed Integer, which is the type
		// SetUserPreferences casts back to.
		Hashtable preferences = new Hashtable(1);
		preferences.put("dividerLocation", iSplitPane.getDividerLocation());

		return preferences;
	}

	/**
	 * sets user preferences and configures this panel
	 */
	public void SetUserPreferences(Object data)
	{
		// The data must be a Hashtable as produced by GetUserPreferences; null leaves the divider
		// at its default of 400.
		Hashtable preferences = (Hashtable) data;
		if (preferences != null)
		{
			Integer dividerLocation = (Integer) preferences.get("dividerLocation");
			if (dividerLocation != null)
			{
				iSplitPane.setDividerLocation(dividerLocation.intValue());
			}
		}
	}

	/**
	 * destroys this panel, deregisters everything
	 */
	public void destroy()
	{
		// The handler is removed before the context is nulled, because RemoveListener needs the
		// context.
		if (iHandler != null)
		{
			try
			{
				iContext.RemoveListener(iHandler);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		iHandler = null;
		iContext = null;

		BGFree();
	}

	public void BGFree()
	{
		try
		{
			// Each release step has its own catch of Throwable, so a failure while freeing the
			// table does not stop the panel from being freed. The fields are nulled either way.
			if (iTable != null)
			{
				iTable.BGFree();
			}
		}
		catch (Throwable t)
		{}

		iTable = null;

		try
		{
			if (iPanel != null)
			{
				BG_TFree.BGFree(iPanel);
			}
		}
		catch (Throwable t)
		{}

		iPanel = null;
		iActions = null;
		iDetails = null;
	}

	// -- implement PL_IPlugin --
	public Action GetActionForMenuItem(String key)
	{
		// "find" and "search" come from the scope bar; every other key is looked up in iActions,
		// and an unknown key gives null.
		if ("find".equals(key))
		{
			return iScopeBar.getFindAction();
		}
		else if ("search".equals(key))
		{
			return iScopeBar.getSearchAction();
		}

		return iActions.get(key);
	}

	/**
	 * toolbars for Pilot2
	 */
	public Object[] getToolbarItems()
	{
		// The items are built once and cached; the glue pushes the search field to the far end of
		// the toolbar.
		if (iToolbarItems == null)
		{
			ArrayList toolbarItems = new ArrayList();
			toolbarItems.add(new BG_TActionAdapter(iActions.get("new"), Loc.translate("hotfolers.toolbar.newhotfolder")));
			toolbarItems.add(Box.createHorizontalGlue());
			if (iSearchField != null)
			{
				toolbarItems.add(iSearchField);
			}

			iToolbarItems = new Object[toolbarItems.size()];
			toolbarItems.toArray(iToolbarItems);
		}

		return iToolbarItems;
	}

	public JPanel getPanel()
	{
		return iPanel;
	}

// -- private methods --
	private void createActions()
	{
		// Each key in iActions equals the action's command string, which HFAction.actionPerformed
		// dispatches on. Only "new" and "refresh" start enabled; ListSelectionHandler enables the
		// rest according to the selection.
		if (iActions == null)
		{
			iActions = new Hashtable(10);

			BG_TImageIcon icon;
			Action act;

			icon = BG_TImageIcon.LoadImageFor("hotfolder_new_menu");
			act = new HFAction(Loc.translate("hf.ac.new"), icon, Loc.translate("hf.tt.new"), "new");
			iActions.put("new", act);

			act = new HFAction(Loc.translate("hf.ac.modify"), null, Loc.translate("hf.tt.modify"), "open");
			iActions.put("open", act);
			act.setEnabled(false);

			act = new HFAction(Loc.translate("p.m.DEL"), null, null, "delete");
			iActions.put("delete", act);
			act.setEnabled(false);

			act = new HFAction(Loc.translate("hf.ac.reset"), null, Loc.translate("hf.tt.reset"), "resethotfolder");
			act.setEnabled(false);
			iActions.put("resethotfolder", act);

			act = new HFAction(Loc.translate("hf.ac.start"), null, Loc.translate("hf.tt.start"), "activatehf");
			act.setEnabled(false);
			iActions.put("activatehf", act);

			act = new HFAction(Loc.translate("hf.ac.stop"), null, Loc.translate("hf.tt.stop"), "deactivatehf");
			act.setEnabled(false);
			iActions.put("deactivatehf", act);

			act = new HFAction(Loc.translate("p.m.EXPLORER"), null, Loc.translate("p.tt.EXPLORER"), "explorer");
			act.setEnabled(false);
			iActions.put("explorer", act);

			act = new HFAction(Loc.translate("applications.fileselector.popup.Upload"), null, null, "upload");
			act.setEnabled(false);
			iActions.put("upload", act);

			act = new HFAction(Loc.translate("p.m.REFRESH"), null, null, "refresh");
			iActions.put("refresh", act);
		}
	}

	/**
	 * The layout of the right-hand side depends on the platform. On macOS the details panel fills
	 * it alone. With the Windows 7 look, a themed title bar sits above the details. Otherwise a
	 * plain caption label sits above a bordered details panel.
	 */
	private void build()
	{
		iPanel = new JPanel();

		if (iTable == null)
		{
			// table with the hotfolders
			iTable = new HF_TTable();
		}
		JScrollPane tableaPanel = new BG_TScrollPane(iTable);

		// details
		iDetails = new JPanel(new BorderLayout());

		JPanel rightPanel = new JPanel(new GridBagLayout());
		if (BG_TSystem.MAC_OS_X)
		{
			tableaPanel.setBorder(BorderFactory.createEmptyBorder());

			iDetails.setOpaque(true);
			iDetails.setBackground(UIManager.getColor("Table.background"));

			GridBagConstraints flags = new GridBagConstraints();

			flags.gridy = 0;
			flags.weightx = 1.0;
			flags.weighty = 1.0;
			flags.fill = GridBagConstraints.BOTH;
			rightPanel.add(iDetails, flags);
		}
		else if (BG_TSystem.useWindows7LookAndFeel())
		{
			tableaPanel.setBorder(BorderFactory.createEmptyBorder());

			rightPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(JSplitPane.HORIZONTAL_SPLIT));

			iDetails.setOpaque(true);
			iDetails.setBackground(UIManager.getColor("Table.background"));

			JLabel detailsLabel = new JLabel(Loc.translate("hf.caption.details"));

			JPanel detailsTitlePanel = new JPanel(new BorderLayout());
			detailsTitlePanel.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(0, 5, 0, 0)));
			detailsTitlePanel.add(detailsLabel, BorderLayout.CENTER);

			GridBagConstraints flags = new GridBagConstraints();
			flags.weightx = 1.0;
			// The caption goes in column 1 with default gridy; the details are then added in row 1
			// of the same column, below the caption.
			flags.gridx = 1;
			flags.fill = GridBagConstraints.HORIZONTAL;
			flags.anchor = GridBagConstraints.NORTHWEST;
			rightPanel.add(detailsTitlePanel, flags);

			flags.gridy = 1;
			flags.weighty = 1.0;
			flags.fill = GridBagConstraints.BOTH;

			rightPanel.add(iDetails, flags);
		}
		else
		{
			iDetails.setOpaque(true);
			iDetails.setBackground(UIManager.getColor("Table.background"));
			iDetails.setBorder(UIManager.getBorder("ScrollPane.border"));

			GridBagConstraints flags = new GridBagConstraints();
			flags.insets = new Insets(0, 1, 0, 0);
			flags.weightx = 1.0;
			flags.gridx = 1;
			flags.fill = GridBagConstraints.HORIZONTAL;
			flags.anchor = GridBagConstraints.NORTHWEST;
			rightPanel.add(new JLabel(Loc.translate("hf.caption.details")), flags);

			// Changing the shared insets after the first add is allowed because GridBagLayout
			// copies the constraints when a component is added. This change gives the details
			// panel a zero left inset while the label keeps its 1-pixel inset.
			flags.insets.left = 0;
			flags.gridy = 1;
			flags.weighty = 1.0;
			flags.fill = GridBagConstraints.BOTH;

			rightPanel.add(iDetails, flags);
		}

		// contains the table and details
		iSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableaPanel, rightPanel);
		if (BG_TSystem.MAC_OS_X)
		{
			iSplitPane.setUI(new BG_TGradientSplitPaneUI());
		}
		else
		{
			iSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
		}
		iSplitPane.setBorder(BorderFactory.createEmptyBorder());
		iSplitPane.setContinuousLayout(true);
		iSplitPane.setDividerLocation(400);

		// finally put it together
		iPanel.setLayout(new BorderLayout());
		iPanel.add(iScopeBar, BorderLayout.NORTH);
		iPanel.add(iSplitPane, BorderLayout.CENTER);

		// refresh
		iPanel.registerKeyboardAction(new Refresher(), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// table listeners
		iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
		iTable.addMouseListener(new MouseHandler());
		iTable.getModel().addTableModelListener(new TableModelHandler());
	}

	private HF_TProxy getHFProxy() throws Exception
	{
		// This needs init to have set iContext first.
		return iContext.GetProxyProvider().getResource(HF_TProxy.class);
	}

	private void reconfigureHotFolders(boolean forceUpdate)
	{
		// The table is recreated when BGFree has nulled it, and it is reattached to the current
		// event handler.
		if (iTable == null)
		{
			iTable = new HF_TTable();
			iTable.SetHFEventsProvider(iHandler);
		}

		try
		{
			// couple to job
			PL_TJobElement job = (PL_TJobElement) iContext.GetJob();

			// update only if we really changed our job
			if (forceUpdate || !iTable.IsCurrJob(job))
			{
				HF_TProxy hfProxy = getHFProxy();
				Vector result = null;
				// When a job is selected, only its job folder's hot subfolders are fetched, in
				// limited form. A job with no job folder leaves result null and yields an empty
				// list. With no job, every hot folder is fetched.
				if (job != null)
				{
					if (job.GetJobFolder() != null)
					{
						result = hfProxy.GetHotSubFoldersLimitedInfo(job.GetJobFolder());
					}
				}
				else
				{
					result = hfProxy.HotFolders();
				}

				ArrayList newHotFolders = null;

				if (result != null)
				{
					// The capacity is result.size() + 1, so three entries give an ArrayList with
					// capacity 4.
					newHotFolders = new ArrayList(result.size() + 1);

					// object transfer
					Iterator iter = result.iterator();
					while (iter.hasNext())
					{
						Hashtable entry = (Hashtable) iter.next();

						HF_THFWrapper hf = new HF_THFWrapper(entry, iContext.GetProxyProvider().GetJobProxy());
						// freshly loaded, so not modified
						hf.SetDirty(false);
						newHotFolders.add(hf);
					}
				}
				else
				{
					// An empty list still reinitializes the table, so rows from a previous job are
					// cleared.
					newHotFolders = new ArrayList(1);
				}
				iTable.initialize(job, newHotFolders);
			}
		}
		catch (Exception ex)
		{
			// Proxy or cast failures are only printed, and the table keeps its old contents.
			ex.printStackTrace();
		}

	}

	/**
	 * makes this hot folder the current selection if it is in the current list in the table
	 */
	private void electHotFolder(HF_THFWrapper hf)
	{
		// A negative index means the folder is not in the table's current list; the details are
		// then left unchanged.
		int index = iTable.SetSelectedHotFolder(hf);
		if (index >= 0)
		{
			updateDetails(hf);
		}
	}

	private void updateDetails(HF_THFWrapper hf)
	{
		// A null folder, as passed for zero or multiple selections, leaves the details panel
		// empty.
		iDetails.removeAll();

		if (hf != null)
		{
			// create details from UIImplementation
			HF_IUIImpl impl = null;
			try
			{
				// Failures while loading the implementation are ignored here and fall through to
				// the message label below.
				impl = iUIImplSelector.LoadUIImpl(hf.GetType());
			}
			catch (Exception ex)
			{
			// ignore
			}

			JPanel details = null;
			if (impl != null)
			{
				details = impl.getDetailsPanel(hf);
			}

			if (details != null)
			{
				iDetails.add(details, BorderLayout.CENTER);
			}
			else
			{
				// -- no details panel available --
				JLabel info = new JLabel(Loc.translate("hf.err.NO_REGISTERED_UIIMPL", hf.GetType()));
				iDetails.add(info, BorderLayout.CENTER);
			}
		}

		// Revalidate and repaint are needed because the children change after the panel is already
		// on screen.
		iDetails.revalidate();
		iDetails.repaint();
	}

	private void updateStatus()
	{
		// With no selection, exactly one row uses the singular text; any other count, including 0,
		// uses the plural text with that count. For example, 2 rows selected out of 5 gives the
		// "selected" text with 2 and 5.
		if (iTable.getSelectedRowCount() == 0)
		{
			if (iTable.getModel().getRowCount() == 1)
			{
				setStatus(Loc.translate("hotfolders.status.onehotfolder"));
			}
			else
			{
				setStatus(Loc.translate("hotfolders.status.multiplehotfolders", Integer.valueOf(iTable.getModel().getRowCount())));
			}
		}
		else
		{
			setStatus(Loc.translate("hotfolders.status.selectedhotfolders", Integer.valueOf(iTable.getSelectedRowCount()), Integer.valueOf(iTable
				.getModel().getRowCount())));
		}
	}

	private PL_TScopeBar createScopeBar(BG_TSearchField searchField)
	{
		// These keywords must match the keys handled by HotFolderDictionary; the values are their
		// localized labels.
		String[] keywords = {
			"name", "job"
		};
		String[] values = {
			Loc.translate("hotfolders.colname.name"), Loc.translate("hotfolders.colname.job")
		};

		// No templates are supplied.
		BG_TTemplate[] templates = new BG_TTemplate[0];
		BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
		predicateEditor.setTemplates(templates);

		BG_TScopeEditor editor = new BG_TScopeEditor(keywords, values);
		editor.setSearchField(searchField);

		PL_TScopeBar scopeBar = new PL_TScopeBar();
		scopeBar.setScopeEditor(editor);
		scopeBar.setSearchField(searchField);
		// Each new predicate from the scope bar is passed to PredicateChangeHandler, which
		// installs it as the table filter.
		scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

		return scopeBar;
	}

	// ++ private classes ++
	private class THandler extends PL_IHandler implements PL_IHFEventsProvider
	{
		/**
		 * This is the event-broker handler passed in through SetHandler; event-broker events are
		 * forwarded to it.
		 */
		private EB_IHandler iEBHandler;

		THandler()
		{
			// This registers interest only in frame events whose "Type" is "Hotfolders".
			Hashtable filters = new Hashtable(1);
			filters.put("Type", "Hotfolders");

			this.AddFilter(filters);
		}

		// implement PL_IHFEventsProvider
		public void SetHandler(EB_IHandler handler)
		{
			iEBHandler = handler;
		}

		public void HandleCEEvent(Hashtable<?, ?> event)
		{
			// The event must carry an "Operation" string, because a missing one makes the equals
			// calls below throw. Operations other than the two handled are ignored.
			String operation = (String) event.get("Operation");

			if (operation.equals("JobSelected"))
			{
				// Switching jobs reloads only when the job actually changed; see
				// reconfigureHotFolders.
				reconfigureHotFolders(false);
			}
			else if (operation.equals("WindowClosing"))
			{
				try
				{
					if (iContext != null)
					{
						// When the window closes, the handler deregisters itself; destroy does the
						// same later, if it runs.
						iContext.RemoveListener(this);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}

		public void HandleEBEvent(Hashtable<?, ?> event)
		{
			// Events are dropped until SetHandler supplies a handler, and events of any type other
			// than "Hotfolders" are never forwarded.
			if (iEBHandler != null)
			{
				Object type = event.get("Type");
				if ("Hotfolders".equals(type))
				{
					iEBHandler.HandleEvent(event);
				}
			}
		}
	}

	private class Refresher implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			// F5 always reloads from the server, even when the job is the same.
			reconfigureHotFolders(true);
		}
	}

	private class TableModelHandler implements TableModelListener
	{
		public void tableChanged(TableModelEvent e)
		{
			updateStatus();
		}
	}

	private class ListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// The status updates on every event, but the actions and details wait until the
			// selection stops adjusting.
			updateStatus();

			// set details panel for current selected hot folder
			if (e.getValueIsAdjusting())
			{
				return;
			}

			// get current hot folder
			HF_THFWrapper hf = null;
			int[] selectedRows = iTable.getSelectedRows();

			// With no selection, every action that needs a selection is disabled.
			if (selectedRows.length == 0)
			{
				iActions.get("upload").setEnabled(false);
				iActions.get("open").setEnabled(false);
				iActions.get("resethotfolder").setEnabled(false);
				iActions.get("deactivatehf").setEnabled(false);
				iActions.get("activatehf").setEnabled(false);
				iActions.get("explorer").setEnabled(false);
			}
			else if (selectedRows.length > 1)
			{
				// With several rows selected, upload and explorer are disabled because they work
				// on a single folder. Start and stop are both enabled because the rows may be in
				// mixed states.
				iActions.get("upload").setEnabled(false);
				iActions.get("explorer").setEnabled(false);
				iActions.get("deactivatehf").setEnabled(true);
				iActions.get("activatehf").setEnabled(true);
				iActions.get("open").setEnabled(true);
				iActions.get("resethotfolder").setEnabled(true);
			}
			else if (selectedRows.length == 1)
			{
				hf = iTable.GetSelectedHotFolder();

				// A single enabled folder can be stopped and uploaded to; a disabled one can only
				// be started.
				if (hf.isEnabled())
				{
					iActions.get("upload").setEnabled(true);
					iActions.get("deactivatehf").setEnabled(true);
					iActions.get("activatehf").setEnabled(false);
				}
				else
				{
					iActions.get("upload").setEnabled(false);
					iActions.get("deactivatehf").setEnabled(false);
					iActions.get("activatehf").setEnabled(true);
				}

				iActions.get("explorer").setEnabled(true);
				iActions.get("open").setEnabled(true);
				iActions.get("resethotfolder").setEnabled(true);
			}

			// hf is set only when exactly one row is selected, so the details are cleared for zero
			// or multiple rows.
			updateDetails(hf);
		}
	}

	private class MouseHandler extends MouseAdapter
	{
		public void mouseReleased(MouseEvent evt)
		{
			// The popup trigger is checked on both press and release because platforms differ in
			// which event reports it.
			if (evt.isPopupTrigger())
			{
				DoPopup(evt);
			}
		}

		public void mousePressed(MouseEvent evt)
		{
			if (evt.isPopupTrigger())
			{
				DoPopup(evt);
			}
		}

		public void mouseClicked(MouseEvent evt)
		{
			// A double left click runs the "open" action with its own command string, exactly as
			// the menu does.
			if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2)
			{
				// edit hotfolder
				Action action = iActions.get("open");
				String ActionCommand = (String) action.getValue(Action.ACTION_COMMAND_KEY);

				action.actionPerformed(new ActionEvent(evt.getSource(), ActionEvent.ACTION_PERFORMED, ActionCommand));
			}
		}

		private void DoPopup(MouseEvent evt)
		{
			// A right click on a row outside the selection replaces the selection with that row; a
			// click inside the selection keeps it.
			int rowAtPoint = iTable.rowAtPoint(new Point(evt.getX(), evt.getY()));
			int[] selectedRows = iTable.getSelectedRows();
			boolean selectedRow = false;

			for (int LT = 0; LT < selectedRows.length; LT++)
			{
				if (selectedRows[LT] == rowAtPoint)
				{
					selectedRow = true;
				}
			}

			if (false == selectedRow)
			{
				try
				{
					// A click below the last row gives rowAtPoint -1, and the resulting
					// IllegalArgumentException is ignored, so the selection stays as it was.
					iTable.setRowSelectionInterval(rowAtPoint, rowAtPoint);
				}
				catch (Exception e)
				{
					// ignore
				}
			}

			JPopupMenu popMenu = CreatePopup();

			if (popMenu != null)
			{
				popMenu.show((Component) evt.getSource(), evt.getX(), evt.getY());
			}
		}

		private JPopupMenu CreatePopup()
		{

			JMenuItem menuItem = null;
			JPopupMenu popMenu = null;

			// With one row selected, the menu offers edit, explorer, start or stop to match the
			// folder's state, and upload only when it is enabled. Any other count gets a menu with
			// new, stop, start and reset. This method never returns null.
			if (iTable.getSelectedRows().length == 1)
			{
				popMenu = new JPopupMenu();
				HF_THFWrapper hf_MAN = iTable.GetSelectedHotFolder();

				menuItem = popMenu.add(iActions.get("new"));
				// The icon is removed from the menu item for "new" only; the action's toolbar icon
				// stays.
				menuItem.setIcon(null);
				popMenu.addSeparator();

				popMenu.add(iActions.get("open"));

				if (hf_MAN.isEnabled())
				{
					popMenu.add(iActions.get("upload"));
				}

				popMenu.add(iActions.get("explorer"));

				popMenu.addSeparator();

				if (!hf_MAN.isEnabled())
				{
					popMenu.add(iActions.get("activatehf"));
				}
				else
				{
					popMenu.add(iActions.get("deactivatehf"));
				}

				popMenu.addSeparator();

				popMenu.add(iActions.get("resethotfolder"));
			}
			else
			{
				popMenu = new JPopupMenu();

				menuItem = popMenu.add(iActions.get("new"));
				menuItem.setIcon(null);
				popMenu.addSeparator();
				popMenu.add(iActions.get("deactivatehf"));
				popMenu.add(iActions.get("activatehf"));
				popMenu.addSeparator();
				popMenu.add(iActions.get("resethotfolder"));
			}
			return popMenu;
		}
	}

	private class HFAction extends AbstractAction
	{
		HFAction(String name, Icon icon, String tooltip, String cmd)
		{
			// The command is stored under ACTION_COMMAND_KEY so that buttons and menu items built
			// from this action fire events carrying it, and actionPerformed dispatches on it.
			super(name);

			if (icon != null)
			{
				this.putValue(AbstractAction.SMALL_ICON, icon);
			}

			if (tooltip != null)
			{
				this.putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);
			}

			this.putValue(Action.ACTION_COMMAND_KEY, cmd);
		}

		public void actionPerformed(ActionEvent evt)
		{
			// The command must be non-null, because equals is called on it.
			String ActionCommand = evt.getActionCommand();

			if (ActionCommand.equals("new"))
			{
				// The current job, if any, becomes the default job; no default job folder is
				// passed.
				Object jobTmp = iContext.GetJob();
				J_TJobWrapper defaultJob = null;
				if (jobTmp != null)
				{
					defaultJob = ((PL_TJobElement) jobTmp).GetWrapper();
				}
				HF_THFWrapper hf = CreateHotFolder(BGUtilities.WindowForComponent(iPanel), defaultJob, null, iContext.GetProxyProvider(),
					iUIImplSelector, iHotFolderController);

				// A non-null result means the folder exists, so the list is reloaded with force
				// and the new folder is selected.
				if (hf != null)
				{
					// new hot folder created (i.e. persistent)
					reconfigureHotFolders(true);

					// make this one the currently selected
					electHotFolder(hf);
				}
			}
			else if (ActionCommand.equals("resethotfolder"))
			{
				if (!BG_TPerm.UAR(sUAR))
				{
					BG_EUARException.Msg(iPanel, new BG_EUARException(sUAR));
					return;
				}

				String sMessage;
				// One selected folder gets a message naming it; any other count gets the generic
				// "delete all" message.
				if (iTable.GetSelectedHotFolders().size() == 1)
				{
					sMessage = Loc.translate("hotfolders.warning.delete.MESSAGE", iTable.GetSelectedHotFolder().GetName());
				}
				else
				{
					sMessage = Loc.translate("hotfolders.warning.deleteall.MESSAGE");
				}
				int yesno = Msg.yesc(iTable, sMessage, Loc.translate("hotfolders.warning.delete.INFO"));
				// A return value of 0 from Msg.yesc is taken as confirmation.
				if (yesno == 0)
				{
					Iterator iterator = iTable.GetSelectedHotFolders().iterator();
					while (iterator.hasNext())
					{
						HF_THFWrapper selectedHF = (HF_THFWrapper) iterator.next();
						try
						{
							// Each folder is removed separately, so one failure is reported and
							// the loop goes on with the rest. The list is refreshed once at the
							// end.
							getHFProxy().RemoveHotFolder(selectedHF.GetURL());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Msg.error(iTable, Loc.translate("hotfolders.error.couldnotremove", selectedHF.GetName(), e.toString()));
						}
					}

					// refresh
					reconfigureHotFolders(true);
				}
			}
			else if (ActionCommand.equals("open"))
			{
				// -- check perms --
				if (!BG_TPerm.UAR(sUAR))
				{
					BG_EUARException.Msg(iPanel, new BG_EUARException(sUAR));
					return;
				}

				HF_THFWrapper hf = iTable.GetSelectedHotFolder();
				if (hf != null)
				{
					// -- get UI implementation --
					HF_IUIImpl impl = null;
					try
					{
						// The implementation is chosen by the folder's type string; a load failure
						// aborts the edit with an error message.
						impl = iUIImplSelector.LoadUIImpl(hf.GetType());
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Msg.error(iPanel, ex.getMessage());
						return;
					}

					// -- run edit method
					J_TJobWrapper defaultJob = null;
					if (iContext.GetJob() != null)
					{
						defaultJob = ((PL_TJobElement) iContext.GetJob()).GetWrapper();
					}
					impl.setController(iHotFolderController);
					HF_THFWrapper updatedHotFolder = impl.open(BGUtilities.WindowForComponent(iPanel), defaultJob, hf);

					// Only a changed, dirty result is sent to the server; a cancelled or unchanged
					// edit does nothing further.
					if (updatedHotFolder != null && updatedHotFolder.isDirty())
					{
						// tell hot folder server
						try
						{
							HF_TProxy hfProxy = getHFProxy();
							// A folder without a config cannot be saved; the user may remove it,
							// and the list is reloaded either way.
							if (updatedHotFolder.GetConfig(hfProxy) == null)
							{
								// warn about this one
								if (Msg.yesno(iPanel, Loc.translate("hotfolders.error.noconfig")) == Msg.YES)
								{
									// remove properly, clean all configurations, if necessary
									hfProxy.RemoveHotFolderQuick(updatedHotFolder.GetURL());
								}

								// refresh
								reconfigureHotFolders(true);
							}
							else
							{
								hfProxy.SetConfig(updatedHotFolder.GetURL(), updatedHotFolder.GetConfig(hfProxy));
								// The dirty flag is cleared only after SetConfig succeeds; an
								// exception leaves it set.
								updatedHotFolder.ClearDirty();
								reconfigureHotFolders(true);
								electHotFolder(updatedHotFolder);
							}

						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							Msg.error(iTable, Loc.translate("hotfolders.error.modify", ex.getMessage()));
						}

					}
				}
			}
			else if ("deactivatehf".equals(ActionCommand))
			{
				// -- check perms --
				if (!BG_TPerm.UAR(sUAR))
				{
					BG_EUARException.Msg(iPanel, new BG_EUARException(sUAR));
					return;
				}

				// Only enabled folders are stopped; ones already stopped produce a warning each.
				ArrayList selectedHFs = iTable.GetSelectedHotFolders();

				if (selectedHFs != null)
				{
					Iterator iterator = selectedHFs.iterator();
					while (iterator.hasNext())
					{
						HF_THFWrapper selectedHF = (HF_THFWrapper) iterator.next();

						if (selectedHF.isEnabled())
						{
							try
							{
								if (getHFProxy().DisableHotFolder(selectedHF.GetURL()))
								{
									// Each successful stop clears the selection, which makes
									// ListSelectionHandler disable the per-selection actions.
									iTable.clearSelection();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Msg.error(iTable, Loc.translate("hf.err.DISABLE", selectedHF.GetURL().toString2(), e.getMessage()));
							}
						}
						else
						{
							Msg.warning(iTable, Loc.translate("hf.info.ALREADYDISABLED", selectedHF.GetURL().toString2()));
						}
					}
				}
				else
				{
					Msg.error(iTable, Loc.translate("hf.err.SELECT"));
				}
			}

			else if ("activatehf".equals(ActionCommand))
			{
				// -- check perms --
				if (!BG_TPerm.UAR(sUAR))
				{
					BG_EUARException.Msg(iPanel, new BG_EUARException(sUAR));
					return;
				}

				// This mirrors the stop branch: only disabled folders are started, and ones
				// already running produce a warning.
				ArrayList selectedHFs = iTable.GetSelectedHotFolders();

				if (selectedHFs != null)
				{
					Iterator iterator = selectedHFs.iterator();
					while (iterator.hasNext())
					{
						HF_THFWrapper selectedHF = (HF_THFWrapper) iterator.next();

						if (!selectedHF.isEnabled())
						{
							try
							{
								if (getHFProxy().EnableHotFolder(selectedHF.GetURL()))
								{
									iTable.clearSelection();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Msg.error(iTable, Loc.translate("hf.err.ENABLE", selectedHF.GetURL().toString2(), e.getMessage()));
							}
						}
						else
						{
							Msg.warning(iTable, Loc.translate("hf.info.ALREADYENABLED", selectedHF.GetURL().toString2()));
						}
					}
				}
				else
				{
					Msg.error(iTable, Loc.translate("hf.err.SELECT"));
				}
			}
			else if ("explorer".equals(ActionCommand))
			{
				// open this hotfolder in the explorer
				HF_THFWrapper selectedHF = iTable.GetSelectedHotFolder();

				if (selectedHF != null)
				{
					// The finally block turns the busy indicator off on every path, including the
					// early return after a failure.
					BGUtilities.setGlobalBusyOn(iPanel);
					try
					{
						BGUtilities.OpenURL(selectedHF.GetURL(), iContext.GetProxyProvider().GetFileServerProxy());
					}
					catch (Throwable t)
					{
						t.printStackTrace();
						String msg = t.getMessage();
						// Some throwables carry no message, so toString is shown instead.
						if (msg == null)
						{
							msg = t.toString();
						}
						Msg.warning(iPanel, "applications.fileselector.warning.OpenURLFailed", new Object[] {
							msg
						});
						return;
					}
					finally
					{
						BGUtilities.setGlobalBusyOff(iPanel);
					}
				}
				else
				{
					Msg.error(iTable, Loc.translate("hf.err.SELECT"));
				}
			}
			else if ("upload".equals(ActionCommand))
			{
				// upload files into this hotfolder
				HF_THFWrapper selectedHF = iTable.GetSelectedHotFolder();
				if (selectedHF != null)
				{
					// The uploader targets the folder's URL on the context's host and closes
					// itself when the upload finishes.
					BG_TURL hotfolder = selectedHF.GetURL();
					if (hotfolder != null)
					{
						BG_TFileUploader uploader = new BG_TFileUploader(BGUtilities.WindowForComponent(iTable),
							iContext.GetProxyProvider().GetHost());
						uploader.setDestinationFolder(hotfolder);
						uploader.setCloseWhenDone(true);
						uploader.uploadFiles();
					}
				}
			}
			else if ("refresh".equals(ActionCommand))
			{
				// Forces a reload, the same as F5.
				reconfigureHotFolders(true);
			}

		}
	}

	/**
	 * The UI implementations receive this through setController, so saves made from their dialogs
	 * reach the server and refresh this plugin's list.
	 */
	private class HotFolderController implements HF_IController
	{
		/**
		 * HF_IController.createHotFolder() is used to create a hot folder.
		 * 
		 * @param hotFolder The hot folder wrapper to store.
		 */
		public void createHotFolder(HF_THFWrapper hotFolder)
		{
			if (hotFolder != null)
			{

				try
				{
					HF_TProxy hfProxy = getHFProxy();
					// The folder is registered only when it has a config; the list is still
					// reloaded and the folder selected even if registration failed.
					if (hotFolder.GetConfig(hfProxy) != null)
					{
						hfProxy.AddHotFolder(hotFolder.GetURL(), hotFolder.GetExecuter(), hotFolder.GetConfig(hfProxy), hotFolder.GetType());
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(BGUtilities.WindowForComponent(iPanel), Loc.translate("hotfolders.error.couldnotcreatehotfolder", ex.getMessage()));
				}

				reconfigureHotFolders(true);
				electHotFolder(hotFolder);
			}
		}

		/**
		 * HF_IController.updateHotFolder() is used to edit a hot folder.
		 * 
		 * @param hotFolder The hot folder wrapper to update.
		 */
		public void updateHotFolder(HF_THFWrapper hotFolder)
		{
			// The same steps as the "open" branch: only dirty folders are saved, and a folder
			// without a config may be removed instead.
			if (hotFolder != null && hotFolder.isDirty())
			{
				try
				{
					HF_TProxy hfProxy = getHFProxy();
					if (hotFolder.GetConfig(hfProxy) == null)
					{
						// warn about this one
						if (Msg.yesno(iPanel, Loc.translate("hotfolders.error.noconfig")) == Msg.YES)
						{
							// remove properly, clean all configurations, if necessary
							hfProxy.RemoveHotFolderQuick(hotFolder.GetURL());
						}

						// refresh
						reconfigureHotFolders(true);
					}
					else
					{
						hfProxy.SetConfig(hotFolder.GetURL(), hotFolder.GetConfig(hfProxy));
						hotFolder.ClearDirty();
						reconfigureHotFolders(true);
						electHotFolder(hotFolder);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(iTable, Loc.translate("hotfolders.error.modify", ex.getMessage()));
				}
			}
		}
	}

	private class Filter implements BG_IFilter<HF_THFWrapper>
	{
		/**
		 * This predicate from the scope bar is evaluated for each folder; the dictionary turns its
		 * "name" and "job" keywords into values.
		 */
		private BG_IPredicate mPredicate;

		private BG_TPredicateEvaluator<HF_THFWrapper> mEvaluator;

		public Filter(BG_IPredicate predicate)
		{
			mPredicate = predicate;
			mEvaluator = new BG_TPredicateEvaluator();
			mEvaluator.setDictionary(new HotFolderDictionary());
		}

		public boolean include(HF_THFWrapper hotFolder)
		{
			// Null rows are always excluded.
			if (hotFolder == null)
			{
				return false;
			}

			return mEvaluator.evaluate(hotFolder, mPredicate);
		}
	}

	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			BG_IPredicate predicate = (BG_IPredicate) evt.getNewValue();

			// A null predicate removes the filter, so every loaded folder is shown.
			if (predicate == null)
			{
				iTable.setFilter(null);
			}
			else
			{
				iTable.setFilter(new Filter(predicate));
			}
		}
	}

	private class HotFolderDictionary implements BG_IDictionary<HF_THFWrapper>
	{
		public Object get(HF_THFWrapper hotFolder, String key)
		{
			// Keys other than "name" and "job" resolve to null.
			if (key.equals("name"))
			{
				return hotFolder.GetName();
			}
			else if (key.equals("job"))
			{
				return hotFolder.GetJobName();
			}
			return null;
		}
	}

// -- member variables --
	private static final String sUAR = "hf.manage";

	/**
	 * This is created in build and is the component returned by getPanel; BGFree sets it to null.
	 */
	private JPanel iPanel = null;

	// reference to the given frame context
	private PL_IFrameContext iContext;

	/**
	 * This is created in build and recreated lazily by reconfigureHotFolders after BGFree has
	 * nulled it.
	 */
	private HF_TTable iTable = null;
	// panel showing the details of the selected hot folder
	private JPanel iDetails;

	// handler for events
	private THandler iHandler;

	/**
	 * Keyed by action command; the popup, menus and toolbar all share these Action objects, so
	 * enabling one updates every place it appears.
	 */
	private Hashtable<String, Action> iActions = null;

	/**
	 * The cache filled on the first getToolbarItems call.
	 */
	private Object[] iToolbarItems;

	/**
	 * Holds the proxy provider set in init; it loads details and edit implementations by hot
	 * folder type.
	 */
	private HF_TUIImplSelector iUIImplSelector;

	/**
	 * Shared by the scope editor, the scope bar and the toolbar.
	 */
	private BG_TSearchField iSearchField;

	private PL_TScopeBar iScopeBar = null;

	/**
	 * Its divider location is what the user preferences save and restore.
	 */
	private JSplitPane iSplitPane;

	private HotFolderController iHotFolderController;

	// -- registers the localization database at class loading --
	static
	{
		// Runs once when the class loads, before any instance calls Loc.translate on the hot
		// folder keys.
		Loc.addDatabase("hotfolders");
	}
}
