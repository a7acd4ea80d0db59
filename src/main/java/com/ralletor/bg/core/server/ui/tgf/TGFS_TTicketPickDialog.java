/*
 * Shows a modal ticket-picking dialog and hands the chosen ticket names or raw ticket rows back to
 * static callers. Each static entry point builds the dialog through createDialog, whose
 * constructor tells the table model which ticket kinds to include, the job folder, and either the
 * input types or the task list. The entry point then calls showDialog or showDialog2, which blocks
 * while the dialog is visible and saves size and table preferences afterwards. The search scope
 * editor and the filter combo box each trigger updatePredicate, which merges both into one
 * predicate on the model. In launchable mode, the root pane's "Window.alternate" property and the
 * menu-shortcut modifier drive the Yes button caption and the Option returned.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPreferences;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterComboBox;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TGFS_TTicketPickDialog extends BG_TOptionDialog
{
	/**
	 * Serves as the initial preferred size and as the fixed minimum size; restorePreferences may
	 * replace only the preferred size.
	 */
	private static final Dimension DEFAULT_SIZE = new Dimension(650, 400);

	private BG_TScopeEditor mScopeEditor;
	private TGFS_TBTicketTable mTable;
	/**
	 * Returned by getPreferredSize, so pack() sizes the dialog from it; restorePreferences
	 * overwrites it with the stored width and height.
	 */
	private Dimension mPreferredSize = DEFAULT_SIZE;
	/**
	 * True while the last key event seen carried the toolkit's menu shortcut modifier; it inverts
	 * the shuttle-mode preference in getLaunchOption and updateYesButton.
	 */
	private boolean mAlternate2;

	/**
	 * Kept in fields so the same instances registered in addNotify can be removed in removeNotify.
	 */
	private AlternateStateHandler mAlternateStateHandler = new AlternateStateHandler();
	private KeyEventHandler mKeyEventHandler = new KeyEventHandler();

	private TGFS_TPilotPlugInTEFilterProvider mFilterProvider;
	private PL_TFilterComboBox mFilterComboBox;

	/**
	 * Enables the Open/Launch captions, the Alt+Enter binding and modifier tracking; set only by
	 * OpenOrLaunchTicket.
	 */
	private boolean mLaunchable;

	/**
	 * Tells OpenOrLaunchTicket's caller what to do with the picked ticket.
	 */
	public enum Option
	{
		OPEN, LAUNCH, SUBMIT
	}

	/**
	 * Pair of ticket name and Option returned by OpenOrLaunchTicket; neither value can change
	 * after construction.
	 */
	public static class Choice
	{
		private String mTicketName;

		private Option mOption;

		public Choice(String ticketName, Option option)
		{
			mTicketName = ticketName;
			mOption = option;
		}

		public String getTicketName()
		{
			return mTicketName;
		}

		public Option getOption()
		{
			return mOption;
		}
	}

	private static TGFS_TTicketPickDialog createDialog(Window owner, String title, BG_TJFRef juggler, String[] inputTypes, Vector<String> tasks, boolean grTickets, boolean jfTickets, boolean defTickets, boolean publicOnly, boolean launchable)
	{
		return new TGFS_TTicketPickDialog(owner, title, juggler, inputTypes, tasks, grTickets, jfTickets, defTickets, publicOnly, launchable);
	}

	@Deprecated
	public static String PickTicket(Window owner, String title, BG_TJFRef juggler, String inputType, Vector<String> tasks)
	{
		return PickTicket(owner, title, juggler, inputType, tasks, true, true, true);
	}

	@Deprecated
	public static String PickTicket(Window owner, String title, BG_TJFRef juggler, String inputType, Vector<String> tasks, boolean omitDeprecated)
	{
		// Copies the vector first, so omitting deprecated tasks does not change the caller's
		// vector.
		if (omitDeprecated)
		{
			tasks = new Vector<String>(tasks);
			TGFS_TActions.OmitDeprecatedTasks(tasks);
		}

		return PickTicket(owner, title, juggler, inputType, tasks, true, true, true);
	}

	@Deprecated
	public static String PickTicket(Window owner, String title, BG_TJFRef juggler, String inputType, Vector<String> tasks, boolean grTickets, boolean jfTickets, boolean defTickets)
	{
		return PickTicket(owner, title, juggler, inputType, tasks, grTickets, jfTickets, defTickets, false);
	}

	/**
	 * Wraps a single input type in a one-element array; a null input type makes the table list the
	 * given tasks instead. Returns null when the dialog is cancelled or no row is selected.
	 */
	public static String PickTicket(Window owner, String title, BG_TJFRef juggler, String inputType, Vector<String> tasks, boolean grTickets, boolean jfTickets, boolean defTickets, boolean publicOnly)
	{
		String[] selection = null;

		String[] inputTypes = null;

		if (inputType != null)
		{
			inputTypes = new String[] { inputType};
		}

		TGFS_TTicketPickDialog dialog = createDialog(owner, title, juggler, inputTypes, tasks, grTickets, jfTickets, defTickets, publicOnly, false);
		selection = dialog.showDialog();
		// Only the first selected row's full ticket name is returned, even if several rows are
		// selected.
		return selection != null ? selection[0] : null;
	}

	/**
	 * Pick tickets based on <code>BG_TFileInfo</code> instances<br>
	 * If the <code>files</code> parameter is not <code>null</code>, and the length greater than 0,
	 * the tickets are selected by the types calculated from the files.
	 * Otherwise all tickets are displayed
	 * <br>
	 * <br>
	 * @see com.ralletor.bg.core.server.bgtypes.BG_TFileInfo
	 */
	public static Object[] PickTickets2(Window owner, String title, BG_TJFRef juggler, BG_TFileInfo[] files)
	{
		Object[] selection = null;
		Vector<String> tasks = null;
		String[] inputTypes = null;

		if ((files != null) && (files.length > 0))
		{
			inputTypes = TGFS_TActions.CalculateTypes(files);
		}
		else
		{
			tasks = new Vector<String>(40);
			TGFS_TActions.FillWithAllActions(tasks);
		}

		// Whether only public tickets appear is decided here, not by the caller as in the other
		// entry points.
		boolean publicOnly = TGFS_TUtl.canListPublicTicketsOnly();
		TGFS_TTicketPickDialog dialog = createDialog(owner, title, juggler, inputTypes, tasks, true, true, true, publicOnly, false);
		// Allows several rows to be picked; each is returned as an Object[16] of raw model values
		// from getSelectedTickets2.
		dialog.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		selection = dialog.showDialog2();
		return selection;
	}

	/**
	 * Same as PickTicket but with launchable mode on, so the caption and the returned Option
	 * depend on modifier and alternate state.
	 */
	public static Choice OpenOrLaunchTicket(Window owner, String title, BG_TJFRef juggler, String inputType, Vector<String> tasks, boolean grTickets, boolean jfTickets, boolean defTickets, boolean publicOnly)
	{
		String[] selection = null;

		String[] inputTypes = null;

		if (inputType != null)
		{
			inputTypes = new String[] { inputType};
		}

		TGFS_TTicketPickDialog dialog = createDialog(owner, title, juggler, inputTypes, tasks, grTickets, jfTickets, defTickets, publicOnly, true);
		selection = dialog.showDialog();

		if (selection != null)
		{
			String ticketName = selection[0];
			// Must be read after showDialog returns, so it reflects the alternate property and
			// modifier state as they were when the dialog closed.
			Option option = dialog.getLaunchOption();
			return new Choice(ticketName, option);
		}

		return null;
	}

	@Override
	public Dimension getPreferredSize()
	{
		return mPreferredSize;
	}

	@Override
	public void addNotify()
	{
		// The caption is set again here because the alternate property may already be set when the
		// peer is created.
		super.addNotify();

		if (mLaunchable)
		{
			if (Boolean.TRUE.equals(getRootPane().getClientProperty("Window.alternate")))
			{
				getYesButton().setText(Loc.translate("tgf.caption.LAUNCH"));
			}
			else
			{
				getYesButton().setText(Loc.translate("applications.caption.OPEN"));
			}
		}

		KeyboardFocusManager currentFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Removing before adding keeps the dispatcher registered once if addNotify runs more than
		// once.
		currentFocusManager.removeKeyEventDispatcher(mKeyEventHandler);
		currentFocusManager.addKeyEventDispatcher(mKeyEventHandler);

		getRootPane().addPropertyChangeListener("Window.alternate", mAlternateStateHandler);
	}

	@Override
	public void removeNotify()
	{
		// Unregistering here matters because the global focus manager would otherwise keep
		// dispatching every key event to this dialog's handler after it is gone.
		getRootPane().removePropertyChangeListener("Window.alternate", mAlternateStateHandler);

		KeyboardFocusManager currentFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		currentFocusManager.removeKeyEventDispatcher(mKeyEventHandler);

		super.removeNotify();
	}

	private TGFS_TTicketPickDialog(Window owner, String title, BG_TJFRef juggler, String[] inputTypes, Vector<String> tasks, boolean grTickets, boolean jfTickets, boolean defTickets, boolean publicOnly, boolean launchable)
	{
		super(owner);

		setTitle(title);
		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		mLaunchable = launchable;

		mFilterProvider = new TGFS_TPilotPlugInTEFilterProvider();
		mFilterComboBox = new PL_TFilterComboBox(mFilterProvider);
		mFilterComboBox.setEmptyValueText(Loc.translate("tgf.nofilter"));

		BG_TSearchField searchField = new BG_TSearchField();

		// Add predicate scopes and corresponding search fields
		String[] scopes = new String[] { "TaskType", "TicketName", "Tags", "Description", "User", "MasterLocation"};
		// The same scope array is passed for both arguments.
		mScopeEditor = new BG_TScopeEditor(scopes, scopes);
		mScopeEditor.setSearchField(searchField);

		mTable = new TGFS_TBTicketTable();
		// Drops view column 0 and then moves the new view column 1 to the front; the later
		// hideColumn indexes 6 and 7 refer to the view after these changes.
		mTable.removeColumn(mTable.getColumnModel().getColumn(0));
		mTable.moveColumn(1, 0);

		BG_TColumnUtilities.hideColumn(mTable, 6);
		BG_TColumnUtilities.hideColumn(mTable, 7);

		((TGFS_TTicketSelectionModel) mTable.getModel()).SetIncludeGTickets(grTickets);
		((TGFS_TTicketSelectionModel) mTable.getModel()).SetIncludeJFTickets(jfTickets);
		((TGFS_TTicketSelectionModel) mTable.getModel()).SetIncludeDefTickets(defTickets);

		((TGFS_TTicketSelectionModel) mTable.getModel()).SetPublicTicketsOnly(publicOnly);

		// A failure to set the job folder is printed and the dialog still opens.
		try
		{
			if (juggler != null)
			{
				mTable.SetJobFolder(juggler);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// Input types take precedence: when they are given, the tasks vector is ignored.
			if (inputTypes != null)
			{
				mTable.SetInputType(inputTypes);
			}
			else
			{
				mTable.SetTaskList(tasks);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		JPanel toolPanel = new JPanel();
		toolPanel.setLayout(new BorderLayout());
		toolPanel.add(mFilterComboBox, BorderLayout.LINE_START);
		toolPanel.add(searchField, BorderLayout.LINE_END);

		JScrollPane scrollPane = new BG_TScrollPane(mTable);
		scrollPane.getViewport().setBackground(mTable.getBackground());
		scrollPane.getViewport().setForeground(mTable.getForeground());

		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout(0, 7));
		pane.add(BorderLayout.PAGE_START, toolPanel);
		pane.add(BorderLayout.CENTER, scrollPane);

		// On macOS the scroll pane gets only top and bottom lines, and the content's left and
		// right insets move onto the tool panel, so the table spans the full dialog width.
		if (BG_TSystem.MAC_OS_X)
		{
			Insets insets = getContentInsets();

			scrollPane.setBorder(new MatteBorder(1, 0, 1, 0, BG_TTableBorder.TOP_COLOR));
			toolPanel.setBorder(new EmptyBorder(0, insets.left, 0, insets.right));

			setContentInsets(new Insets(7, 0, insets.bottom, 0));
		}

		setContent(pane);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		setMinimumSize(DEFAULT_SIZE);
		// Must run before pack() so the stored size becomes the preferred size used for layout.
		restorePreferences();

		// Yes stays disabled until ListSelectionHandler sees a selected row.
		getYesButton().setEnabled(false);

		pack();

		// Removes plain Enter from the table's map and its parent, so the table's own Enter
		// binding no longer handles that key while the table or a child has focus.
		KeyStroke keyStrokeEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		InputMap map = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		map.remove(keyStrokeEnter);
		map.getParent().remove(keyStrokeEnter);

		mFilterComboBox.addPropertyChangeListener("selectedFilterID", new TicketFilterHandler());
		mScopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
		mTable.addMouseListener(new DoubleClickHandler());

		if (launchable)
		{
			getYesButton().setText(Loc.translate("applications.caption.OPEN"));

			// Alt+Enter anywhere in the window runs AlternateDefaultAction; the action key string
			// must match in the input map and the action map.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK), "alternateDefaultlAction");
			getRootPane().getActionMap().put("alternateDefaultlAction", new AlternateDefaultAction());
		}

		searchField.requestFocusInWindow();
	}

	private void setSelectionMode(int mode)
	{
		mTable.setSelectionMode(mode);
	}

	/**
	 * setVisible blocks until the modal dialog closes; preferences are saved on both Yes and
	 * cancel.
	 */
	private String[] showDialog()
	{
		this.setLocationRelativeTo(null);
		restoreFilter();
		this.setVisible(true);
		savePreferences();
		if (getOption() == BG_TOptionPane.Option.YES)
		{
			return getSelectedTickets();
		}
		else
		{
			return null;
		}
	}

	private Object[] showDialog2()
	{
		this.setLocationRelativeTo(null);
		restoreFilter();
		this.setVisible(true);
		savePreferences();
		if (getOption() == BG_TOptionPane.Option.YES)
		{
			return getSelectedTickets2();
		}
		else
		{
			return null;
		}
	}

	/**
	 * The alternate property wins and gives LAUNCH; otherwise the shuttle preference, flipped when
	 * mAlternate2 is set, chooses between them. For example, preference true and modifier held
	 * gives false, so OPEN.
	 */
	private Option getLaunchOption()
	{
		Option result;

		Object value = getRootPane().getClientProperty("Window.alternate");
		if (Boolean.TRUE.equals(value))
		{
			result = Option.LAUNCH;
		}
		else
		{
			boolean shuttleMode = TGFS_TUtl.isShuttleModePreferred();
			if (mAlternate2)
			{
				shuttleMode = !shuttleMode;
			}
			if (shuttleMode)
			{
				result = Option.SUBMIT;
			}
			else
			{
				result = Option.OPEN;
			}
		}

		return result;
	}

	/**
	 * The system property survives between dialogs in the same JVM; the string "null", written by
	 * TicketFilterHandler, and an unset property both mean no filter.
	 */
	private void restoreFilter()
	{
		String filterID = System.getProperty("pilot.ticketfilter");

		if ("null".equals(filterID))
		{
			filterID = null;
		}

		mFilterComboBox.setSelectedFilterID(filterID);
	}

	/**
	 * Returns null rather than an empty array when no row is selected, which showDialog passes on
	 * to the caller.
	 */
	private String[] getSelectedTickets()
	{
		String[] result = null;

		int[] selectedRows = mTable.getSelectedRows();

		if (selectedRows.length > 0)
		{
			result = new String[selectedRows.length];

			for (int i = 0; i < selectedRows.length; i++)
			{
				result[i] = mTable.getFullTicketNameAt(selectedRows[i]);
			}
		}

		return result;
	}

	/**
	 * Both present gives scope AND filter; either one alone is used as is. When neither exists,
	 * for example an empty search and no filter, null is passed to the model.
	 */
	private void updatePredicate()
	{
		BG_IPredicate scopePredicate = mScopeEditor.getPredicate();

		BG_IPredicate filterPredicate = null;
		String filterID = mFilterComboBox.getSelectedFilterID();
		if (filterID != null)
		{
			PL_TFilter filter = mFilterProvider.getFilters().get(filterID);
			// An ID without a matching filter in the provider is treated as no filter.
			if (filter != null)
			{
				filterPredicate = (BG_IPredicate) filter.getPredicate();
			}
		}

		BG_IPredicate newPredicate = null;

		if ((scopePredicate != null) && (filterPredicate != null))
		{
			BG_IPredicate[] predicates = new BG_IPredicate[] { scopePredicate, filterPredicate};
			newPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, predicates);
		}
		else if (scopePredicate != null)
		{
			newPredicate = scopePredicate;
		}
		else if (filterPredicate != null)
		{
			newPredicate = filterPredicate;
		}

		((TGFS_TTicketSelectionModel) mTable.getModel()).setPredicate(newPredicate);
	}

	/**
	 * Row indexes from the table are passed to the model as given. Every row is copied as all 16
	 * raw columns, regardless of which columns are visible.
	 */
	private Object[] getSelectedTickets2()
	{
		Object[] result = null;

		int[] selectedRows = mTable.getSelectedRows();

		if (selectedRows.length > 0)
		{
			result = new Object[selectedRows.length];

			TGFS_TTicketSelectionModel model = (TGFS_TTicketSelectionModel) mTable.getModel();

			for (int i = 0; i < selectedRows.length; i++)
			{
				Object[] ticketData = new Object[16];

				for (int i1 = 0; i1 < ticketData.length; i1++)
				{
					ticketData[i1] = model.getRawValueAt(selectedRows[i], i1);
				}

				result[i] = ticketData;
			}
		}

		return result;
	}

	/**
	 * Mirrors getLaunchOption. Without the modifier held, the caption is plain Open whatever the
	 * shuttle preference. With it held, the inverted preference picks the public-parameters
	 * caption when true and the all-parameters caption when false.
	 */
	private void updateYesButton()
	{
		Object value = getRootPane().getClientProperty("Window.alternate");
		if (Boolean.TRUE.equals(value))
		{
			getYesButton().setText(Loc.translate("tgf.caption.LAUNCH"));
		}
		else
		{
			if (mAlternate2)
			{
				boolean shuttleMode = !TGFS_TUtl.isShuttleModePreferred();
				if (shuttleMode)
				{
					getYesButton().setText(Loc.translate("tgf.caption.OPEN_WITH_PUBLIC_PARAMETERS"));
				}
				else
				{
					getYesButton().setText(Loc.translate("tgf.caption.OPEN_WITH_ALL_PARAMETERS"));
				}
			}
			else
			{
				getYesButton().setText(Loc.translate("applications.caption.OPEN"));
			}
		}
	}

	/**
	 * Stores width, height and the table's own preferences under one "TicketPickDialog" key, read
	 * back by restorePreferences.
	 */
	private void savePreferences()
	{
		Dimension dimension = getSize();
		Map<Object, Object> map = new HashMap<Object, Object>();

		map.put("Width", Integer.valueOf(dimension.width));
		map.put("Height", Integer.valueOf(dimension.height));

		map.put("Table", mTable.getPreferences());

		BG_TPreferences.getInstance().setPreference("TicketPickDialog", map);
	}

	/**
	 * Ignores a stored value that is not a Map. The size is applied only when both width and
	 * height are Numbers, but table preferences are applied either way.
	 */
	private void restorePreferences()
	{
		Object preferences = BG_TPreferences.getInstance().getPreference("TicketPickDialog", null);

		if (preferences instanceof Map)
		{
			Map map = (Map) preferences;

			Object w = map.get("Width");
			Object h = map.get("Height");
			if (w instanceof Number && h instanceof Number)
			{
				mPreferredSize = new Dimension(((Number) w).intValue(), ((Number) h).intValue());
			}

			mTable.setPreferences(map.get("Table"));
		}
	}

	private class ListSelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			if (getYesButton() != null)
			{
				// Yes stays enabled only while at least one row is selected.
				getYesButton().setEnabled(mTable.getSelectedRow() >= 0);
			}
		}
	}

	private class DoubleClickHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// A double click with a row selected acts like pressing Yes, so in launchable mode the
			// modifier state at that moment picks the Option.
			if ((e.getClickCount() > 1) && (mTable.getSelectedRow() >= 0))
			{
				yes();
			}
		}
	}

	private class TicketFilterHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			String filterID = (String) event.getNewValue();
			// The predicate is refreshed before the choice is persisted for the next dialog.
			refresh();

			if (filterID != null)
			{
				System.setProperty("pilot.ticketfilter", filterID);
			}
			else
			{
				// A null value cannot be stored as a system property, so the string "null" marks
				// no filter and restoreFilter turns it back into null.
				System.setProperty("pilot.ticketfilter", "null");
			}
		}

		private void refresh()
		{
			updatePredicate();
		}
	}

	private class PredicateChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			updatePredicate();
		}
	}

	private class AlternateStateHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Caption changes apply only in launchable mode, the only mode that shows Launch.
			if (mLaunchable)
			{
				updateYesButton();
			}
		}
	}

	/**
	 * Sees every key event in the application while registered. It only records whether the menu
	 * shortcut modifier is held and relabels Yes when that state changes.
	 */
	private class KeyEventHandler implements KeyEventDispatcher
	{
		@Override
		public boolean dispatchKeyEvent(KeyEvent e)
		{
			if (mLaunchable)
			{
				try
				{
					int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
					boolean pref = (e.getModifiers() & mask) != 0;

					if (mAlternate2 != pref)
					{
						mAlternate2 = pref;
						updateYesButton();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// Returning false lets every key event continue to its normal target.
			return false;
		}
	}

	private class AlternateDefaultAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Ignores the keystroke while no row is selected; doClick presses the button visibly
			// for 100 ms and then fires it like a mouse click.
			if (getYesButton().isEnabled() && getYesButton().isVisible())
			{
				getYesButton().doClick(100);
			}
		}
	}
}
