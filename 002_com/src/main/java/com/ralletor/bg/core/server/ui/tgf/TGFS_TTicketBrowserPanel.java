/*
 * Builds a Swing panel for browsing ticket proxies, using a vertical split pane with a category
 * chooser and a search field on top and a single-column ticket table below. A combo box and a list
 * share one category model, and the card pane shows whichever one fits the available height.
 * Category changes, search text edits and the custom-ticket toggle all lead to updateFilter, which
 * installs a new filter on the table. setTasks or setWorkflowNodes fill the table model first, and
 * the category model is then rebuilt from its rows; dispose releases the table model.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.dorviza.wf.ui.WFE_TApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Ticket browser panel: a category selector, a search field and the list of tickets.
 */

public class TGFS_TTicketBrowserPanel extends JPanel
{

	/**
	 * Orders ticket proxies for column 0. Every proxy whose task category ID is "wfconstructs"
	 * sorts before all others. Among those, tasks whose ID is not in the order map come first,
	 * sorted by task name, and mapped IDs follow in map order, so "fork" (5) comes before "join"
	 * (6). Other proxies sort by task name using case-sensitive String comparison, and ties fall
	 * back to the collator on the ticket name.
	 */
	private class TicketComparator implements Comparator<Object> {

		/**
		 * PRIMARY strength, set in the constructor, makes the tie-break ignore differences in case
		 * and accents.
		 */
		private Collator mCollator = Collator.getInstance();

		/**
		 * Maps task IDs to their rank; the constructor fills ranks 0 to 10 in insertion order.
		 */
		private HashMap<String, Integer> mApplicationOrder = new HashMap<String, Integer>();

		public TicketComparator() {
			mCollator.setStrength(Collator.PRIMARY);
			int order = 0;
			mApplicationOrder.put("bsroute", order++);
			mApplicationOrder.put("wfconstruct-tokenmarker", order++);
			mApplicationOrder.put("wfconstruct-markedtokenselector", order++);
			mApplicationOrder.put("wfconstruct-datasplitter", order++);
			mApplicationOrder.put("wfconstruct-datacollector", order++);
			mApplicationOrder.put("fork", order++);
			mApplicationOrder.put("join", order++);
			mApplicationOrder.put("errorstop", order++);
			mApplicationOrder.put("end-state", order++);
			mApplicationOrder.put("warning", order++);
			mApplicationOrder.put("errorcontinue", order++);
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			if (((TGFS_ITicketProxy) arg0).getTask().getCategoryID().equals("wfconstructs")) {
				if (!((TGFS_ITicketProxy) arg1).getTask().getCategoryID().equals("wfconstructs")) {
					return -1;
				} else {
					Integer args0Order = mApplicationOrder.get(((TGFS_ITicketProxy) arg0).getTask().getID());
					Integer arg1Order = mApplicationOrder.get(((TGFS_ITicketProxy) arg1).getTask().getID());
					// A mapped left side against an unmapped right side returns 1, so mapped IDs
					// sort after unmapped ones.
					if (args0Order != null) {
						if (arg1Order != null) {
							return args0Order.compareTo(arg1Order);
						}
						return 1;
					} else {
						if (arg1Order != null) {
							return -1;
						}
						return ((TGFS_ITicketProxy) arg0).getTask().getName().compareTo(((TGFS_ITicketProxy) arg1).getTask().getName());
					}
				}
			} else {
				if (((TGFS_ITicketProxy) arg1).getTask().getCategoryID().equals("wfconstructs")) {
					return 1;
				} else {
					int result = ((TGFS_ITicketProxy) arg0).getTask().getName().compareTo(((TGFS_ITicketProxy) arg1).getTask().getName());
					if (result != 0) {
						return result;
					}
					return mCollator.compare(((TGFS_ITicketProxy) arg0).getName(), ((TGFS_ITicketProxy) arg1).getName());
				}
			}
		}

	}

	public static final String TOGGLE_ICON_SIZE_ACTION = "toggleIconSize";
	public static final String CUSTOM_TICKETS_VISIBILITY_PROPERTY_NAME = "customTicketsVisibility";
	private boolean mShowCustomTickets = false;
	private ToggleCustomTicketsAction mToggleCustomTicketsAction = new ToggleCustomTicketsAction();
	private BG_TComboBox<BG_TLocalizedValue<String>> mCategoryPopup;
	private JList<BG_TLocalizedValue<String>> mCategoryList;
	private TaskCategoryComboBoxModel mTaskCategoriesModel;
	private BG_TListTable<TGFS_ITicketProxy> mTicketTable;
	private TGFS_TTicketTableModel mTicketTableModel;
	private BG_TSearchField mFilterSearchField;
	private Action mToggleIconSizeAction;

	public TGFS_TTicketBrowserPanel(TGFS_TTicketMonitor monitor)
	{
		mTicketTableModel = new TGFS_TTicketTableModel(monitor);
		mTaskCategoriesModel = new TaskCategoryComboBoxModel();
		mCategoryPopup = new BG_TComboBox<BG_TLocalizedValue<String>>(mTaskCategoriesModel);
		// Fixing the minimum at the preferred size keeps the collapsed combo box from being
		// squeezed when the card pane shrinks.
		mCategoryPopup.setMinimumSize(mCategoryPopup.getPreferredSize());
		mCategoryPopup.setMaximumRowCount(20);
		// Starts hidden; AutomaticCardPane.updateVisibleCard decides which of the combo box and
		// the list is shown.
		mCategoryPopup.setVisible(false);
		// The list shares the combo box's model, so both show the same entries; the two category
		// handlers keep their selections in step.
		mCategoryList = new JList<BG_TLocalizedValue<String>>(mTaskCategoriesModel);
		mCategoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mFilterSearchField = new BG_TSearchField();
		mFilterSearchField.setMaximumSize(null);
		mTicketTable = new BG_TListTable<TGFS_ITicketProxy>(mTicketTableModel);
		mTicketTable.setTableHeader(null);
		mTicketTable.selectColumnHeader(0);
		mTicketTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTicketTable.setBorder(new EmptyBorder(0, 0, 0, 0));
		// The initial renderer uses the small icon imager, which matches the menu item below that
		// starts checked.
		mTicketTable.getColumnModel().getColumn(0).setCellRenderer(
				new TGFS_TTicketTaskRenderer<TGFS_ITicketProxy>(
						new TaskNameFormatter(),
						new TGFS_TTicketSmallTaskIconImager(),
						new TGFS_TTicketTaskRenderer.ApplicationProvider<TGFS_ITicketProxy>() {
							public TGF_TApplication getApplication(TGFS_ITicketProxy object)
							{
								return TGFS_TActions.GetApplication(object.getTask().getID());
							}
						}));
		mTicketTable.setComparator(0, new TicketComparator());
		mTicketTable.setRowHeight(mTicketTable.getPreferredRowHeight());
		// Prefers a viewport 200 pixels wide and twelve rows tall; setTasks and setWorkflowNodes
		// later replace this with 200 by 100.
		mTicketTable.setPreferredScrollableViewportSize(new Dimension(200, 12 * mTicketTable.getRowHeight()));
		mTicketTable.setTransferHandler(new TGFS_TTicketTransferHandler(mTicketTable));
		mTicketTable.setDragEnabled(true);
		// Drag is enabled but the drop target is deactivated, so tickets can be dragged out of the
		// table but not dropped onto it.
		mTicketTable.getDropTarget().setActive(false);
		BG_TScrollPane scroll = new BG_TScrollPane(mTicketTable);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		if (BG_TSystem.MAC_OS_X) {
			scroll.setLowerRightCornerPolicy(1);
			scroll.setCorner("LOWER_RIGHT_CORNER", new BG_TResizeGripper());
		}
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));

		// Together with the popup set on the viewport below, this makes a right-click on the table
		// show the viewport's menu.
		mTicketTable.setInheritsPopupMenu(true);

		// Starts checked because the renderer installed above already uses small icons;
		// ToggleIconSizeAction reads this checked state each time it runs.
		JCheckBoxMenuItem toggleActionItem = new JCheckBoxMenuItem(getAction(TOGGLE_ICON_SIZE_ACTION));
		toggleActionItem.setSelected(true);

		JPopupMenu popup = new JPopupMenu();
		popup.add(toggleActionItem);
		popup.addSeparator();
		popup.add(mToggleCustomTicketsAction);
		scroll.getViewport().setComponentPopupMenu(popup);

		JScrollPane categoryListPane = new BG_TScrollPane(mCategoryList);
		categoryListPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// The 54-pixel minimum height is the threshold that AutomaticCardPane compares against; at
		// or below it, the pane falls back to the combo box.
		categoryListPane.setMinimumSize(new Dimension(30, 54));
		AutomaticCardPane categoryPane = new AutomaticCardPane(mCategoryPopup, categoryListPane);
		JPanel filterPane = new JPanel();
		filterPane.setLayout(new BoxLayout(filterPane, BoxLayout.PAGE_AXIS));
		filterPane.setBorder(new EmptyBorder(5, 0, 0, 0));
		filterPane.add(mFilterSearchField);

		JPanel fileBrowserPanel = new JPanel();
		fileBrowserPanel.setLayout(new BorderLayout());
		fileBrowserPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
		fileBrowserPanel.add(categoryPane, BorderLayout.CENTER);
		fileBrowserPanel.add(filterPane, BorderLayout.SOUTH);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(scroll, BorderLayout.CENTER);

		BG_TSplitPane splitPane = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		splitPane.setContinuousLayout(true);
		splitPane.setTopComponent(fileBrowserPanel);
		splitPane.setBottomComponent(panel);

		setLayout(new BorderLayout());
		add(splitPane, BorderLayout.CENTER);

		Color bg = BG_TDetailsPane.getDefaultBackground(this);
		setBackground(bg);
		fileBrowserPanel.setBackground(bg);
		mTicketTable.setBackground(bg);
		scroll.getViewport().setBackground(bg);
		filterPane.setBackground(bg);
		panel.setBackground(bg);

		// Mac OS X gets a gradient divider, Windows 10 gets a zero-width divider plus an added
		// border on the top panel, and other systems get a divider drawn from two loaded images.
		if (BG_TSystem.MAC_OS_X) {
			splitPane.setUI(new BG_TGradientSplitPaneUI());
		} else if (BG_TSystem.WINDOWS_10) {
			splitPane.setUI(new BG_TZeroWidthSplitPaneUI());
			Border mLeftBorder = BG_TTheme.createZeroWidthDividerBorder(3);

			fileBrowserPanel.setBorder(new CompoundBorder(mLeftBorder, fileBrowserPanel.getBorder()));
		} else {
			Image srcTop = BG_TImageIcon.LoadImageFor("divider_source_gradient");
			Image srcSplit = BG_TImageIcon.LoadImageFor("divider_source_bullet");

			splitPane.setUI(new BG_TSplitPaneUI(srcTop, srcSplit));
		}

		// Installs the initial filter. At this point the category model is still empty, so the
		// selected item is null and no category filter applies; only the search field's starting
		// text and the hidden custom tickets take effect.
		updateFilter();

		mCategoryPopup.addActionListener(new CategoryChangedHandler());
		mCategoryList.getSelectionModel().addListSelectionListener(new CategorySelectionChangedHandler());
		mFilterSearchField.getDocument().addDocumentListener(new FilterChangedHandler());
	}

	/**
	 * Chooses the label for a proxy: default tickets go through the task name formatter, and any
	 * other ticket goes through the ticket name formatter.
	 */
	private static class TaskNameFormatter implements BG_IFormatter<TGFS_ITicketProxy>
	{

		private TGFS_TTicketTaskNameFormatter mTicketTaskNameFormatter = new TGFS_TTicketTaskNameFormatter();
		private TGFS_TTicketNameFormatter mTicketNameFormatter = new TGFS_TTicketNameFormatter();

		@Override
		public String getString(TGFS_ITicketProxy o)
		{
			if (o.isDefault()) {
				return mTicketTaskNameFormatter.getString(o);
			} else {
				return mTicketNameFormatter.getString(o);
			}
		}

	}

	/**
	 * Runs when the combo box fires an action. It refilters by the new category and then selects
	 * the same item in the list, scrolling it into view.
	 */
	private class CategoryChangedHandler implements ActionListener
	{

		@Override
		public void actionPerformed(ActionEvent actionevent)
		{
			updateFilter();
			mCategoryList.setSelectedValue(mTaskCategoriesModel.getSelectedItem(), true);
		}

	}

	/**
	 * Copies the list selection into the shared model. An empty list selection is ignored. The
	 * equality check skips setting a value the model already holds, which is the case when
	 * CategoryChangedHandler echoes its selection back into the list.
	 */
	private class CategorySelectionChangedHandler implements ListSelectionListener
	{

		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			if (mCategoryList.getSelectedValue() != null) {
				if ((mTaskCategoriesModel.getSelectedItem() == null) || (!mTaskCategoriesModel.getSelectedItem().equals(mCategoryList
						.getSelectedValue()))) {
					mTaskCategoriesModel.setSelectedItem(mCategoryList.getSelectedValue());
				}
			}
		}
	}

	/**
	 * Every insertion, removal or attribute change in the search field rebuilds the table filter,
	 * so filtering follows each keystroke.
	 */
	private class FilterChangedHandler implements DocumentListener
	{

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			updateFilter();
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			updateFilter();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			updateFilter();
		}
	}

	/**
	 * Loads the table model first because the category model reads its rows. Rebuilding the
	 * categories also resets the chosen category to the "All" entry.
	 */
	public void setTasks(Vector<String> taskIDs, BG_TJFRef jobRef)
	{
		mTicketTableModel.setTasks(taskIDs, jobRef);
		mTaskCategoriesModel.setTickets(mTicketTableModel);
		mTicketTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
	}

	/**
	 * Follows the same sequence as setTasks, but the table rows come from workflow application
	 * nodes.
	 */
	public void setWorkflowNodes(WFE_TApplication[] wfApps)
	{
		mTicketTableModel.setWorkflowNodes(wfApps);
		mTaskCategoriesModel.setTickets(mTicketTableModel);
		mTicketTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
	}

	/**
	 * Does nothing when the value is unchanged; otherwise it relabels the menu action and
	 * refilters. Unlike the menu action, it fires no property change.
	 */
	public void setCustomTicketsVisible(boolean value)
	{
		if (mShowCustomTickets != value) {
			mShowCustomTickets = value;
			mToggleCustomTicketsAction.update();
			updateFilter();
		}
	}

	public BG_TSearchField getSearchField()
	{
		return mFilterSearchField;
	}

	/**
	 * Only TOGGLE_ICON_SIZE_ACTION is recognised. Its action is created on the first request and
	 * reused after that; any other key returns null.
	 */
	public Action getAction(String key)
	{
		if (TOGGLE_ICON_SIZE_ACTION.equals(key)) {
			if (mToggleIconSizeAction == null) {
				mToggleIconSizeAction = new ToggleIconSizeAction();
			}
			return mToggleIconSizeAction;
		}
		return null;
	}

	/**
	 * Redirects focus requests for the panel to the search field.
	 */
	@Override
	public boolean requestFocusInWindow()
	{
		return mFilterSearchField.requestFocusInWindow();
	}

	/**
	 * Model for both the combo box and the list, holding an "All" entry followed by one entry per
	 * task category found in the ticket table.
	 */
	private static class TaskCategoryComboBoxModel extends DefaultComboBoxModel<BG_TLocalizedValue<String>>
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Sentinel ID for the "All" entry; updateFilter treats it, like an empty ID, as meaning no
		 * category filter.
		 */
		public static final String ALL_CATEGORIES = "All";
		private TGFS_TTicketTableModel mTickets;

		public void setTickets(TGFS_TTicketTableModel value)
		{
			mTickets = value;
			updateCategories();
		}

		/**
		 * Scans every row of the table model and keeps one entry per category ID, named after the
		 * first ticket seen with that ID. The entries are sorted by their string form, ignoring
		 * case, and placed after the "All" entry. Before setTickets has run, this does nothing.
		 */
		private void updateCategories()
		{
			if (mTickets == null) {
				return;
			}
			Map<Object, BG_TLocalizedValue<String>> categories = new HashMap<Object, BG_TLocalizedValue<String>>(20);
			for (int i = 0; i < mTickets.getRowCount(); i++) {
				TGFS_ITicketProxy proxy = (TGFS_ITicketProxy) mTickets.getValueAt(i, 0);
				String categoryID = proxy.getTask().getCategoryID();
				if (!categories.containsKey(categoryID)) {
					BG_TLocalizedValue<String> value = new BG_TLocalizedValue<String>(categoryID, proxy.getTask().getCategoryName());
					categories.put(categoryID, value);
				}
			}
			List<BG_TLocalizedValue<String>> list = new ArrayList<BG_TLocalizedValue<String>>(categories.values());
			Collections.sort(list, new Comparator<BG_TLocalizedValue<String>>()
			{
				@Override
				public int compare(BG_TLocalizedValue<String> o1, BG_TLocalizedValue<String> o2)
				{
					return o1.toString().compareToIgnoreCase(o2.toString());
				}

			});
			// removeAllElements clears the selection, so adding "All" first makes it the selected
			// item of the rebuilt model.
			removeAllElements();
			addElement(new BG_TLocalizedValue<String>(ALL_CATEGORIES, Loc.translate("tgf.name.allCategories")));
			for (BG_TLocalizedValue<String> category : list) {
				addElement(category);
			}
		}

	}

	/**
	 * Switches the ticket renderer between small and regular task icons.
	 */
	private class ToggleIconSizeAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ToggleIconSizeAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.action.useSmallTaskIcons"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The event source must be an AbstractButton, such as the checkbox menu item. Its
			// checked state selects small icons, and unchecked selects the regular imager.
			BG_IIconProvider provider;
			AbstractButton b = (AbstractButton) e.getSource();
			if (b.getModel().isSelected()) {
				provider = new TGFS_TTicketSmallTaskIconImager();
			} else {
				provider = new TGFS_TTicketTaskIconImager();
			}
			// A new renderer is built with the chosen icon provider, and the row height is then
			// read again from the table's preferred row height for that renderer.
			mTicketTable.getColumnModel().getColumn(0).setCellRenderer(
					new TGFS_TTicketTaskRenderer<TGFS_ITicketProxy>(
							new TaskNameFormatter(),
							provider,
							new TGFS_TTicketTaskRenderer.ApplicationProvider<TGFS_ITicketProxy>() {
								public TGF_TApplication getApplication(TGFS_ITicketProxy object)
								{
									return TGFS_TActions.GetApplication(object.getTask().getID());
								}
							}));
			mTicketTable.setRowHeight(mTicketTable.getPreferredRowHeight());
		}

	}

	/**
	 * Menu action that toggles whether non-default (custom) tickets are listed, keeping its label
	 * in step with the flag.
	 */
	private class ToggleCustomTicketsAction extends AbstractAction
	{

		public ToggleCustomTicketsAction()
		{
			super();
			putValue(Action.NAME, Loc.translate("tgf.action.showCustomTickets"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			mShowCustomTickets = !mShowCustomTickets;
			update();
			updateFilter();
			// The old value is the negation of the newly flipped flag, so listeners see, for
			// example, false to true when custom tickets are turned on.
			TGFS_TTicketBrowserPanel.this.firePropertyChange(CUSTOM_TICKETS_VISIBILITY_PROPERTY_NAME, !mShowCustomTickets, mShowCustomTickets);

		}

		/**
		 * Labels the action for the next click: "hide" while custom tickets are shown, and "show"
		 * otherwise.
		 */
		public void update()
		{
			if (mShowCustomTickets) {
				putValue(Action.NAME, Loc.translate("tgf.action.hideCustomTickets"));
			} else {
				putValue(Action.NAME, Loc.translate("tgf.action.showCustomTickets"));
			}

		}
	}

	/**
	 * Copies the category, search text and custom-ticket flag into final locals, so the installed
	 * filter keeps these values until the next call replaces it. A null selection, an empty ID or
	 * the "All" ID passes a null category to TGFS_TTicketFilter; for example, choosing "All" with
	 * the text "abc" filters by "abc" and a null category.
	 */
	private void updateFilter() {
		String filter = null;
		BG_TLocalizedValue<String> value = (BG_TLocalizedValue<String>) mCategoryPopup.getSelectedItem();
		if ((value != null) && (!value.get().equals("")) && !(value.get().equals(TaskCategoryComboBoxModel.ALL_CATEGORIES))) {
			filter = value.get();
		}
		final String searchString = mFilterSearchField.getText();
		final String categoryFilter = filter;
		final boolean includeCustomTickets = mShowCustomTickets;
		mTicketTable.setFilter(new BG_IFilter<TGFS_ITicketProxy>()
		{

			// Built once per updateFilter call and reused for every row the table tests.
			private TGFS_TTicketFilter mFilter = new TGFS_TTicketFilter(searchString, categoryFilter);

			@Override
			public boolean include(TGFS_ITicketProxy object)
			{
				// Non-default tickets are rejected here, before the search and category test,
				// unless custom tickets are shown.
				if (!includeCustomTickets && !object.isDefault()) {
					return false;
				}
				return mFilter.include(object);
			}

		});
	}

	/**
	 * Disposes the table model and drops the reference, so a second call does nothing.
	 */
	public void dispose() {
		if (mTicketTableModel != null) {
			mTicketTableModel.dispose();
			mTicketTableModel = null;
		}
	}

	/**
	 * Holds a collapsed view in the top row and an expanded view below it, and shows only one of
	 * them depending on the pane's height.
	 */
	private static class AutomaticCardPane extends JPanel {

		private Component mCollapsedView;
		private Component mExpandedView;
		private static final long serialVersionUID = 1L;

		public AutomaticCardPane(Component collapsedView, Component expandedView) {
			mCollapsedView = collapsedView;
			mExpandedView = expandedView;
			setOpaque(false);
			setLayout(new GridBagLayout());
			GridBagConstraints options = new GridBagConstraints();
			options.fill = GridBagConstraints.HORIZONTAL;
			options.weightx = 1.0;
			options.weighty = 1.0;
			options.anchor = GridBagConstraints.NORTH;
			add(mCollapsedView, options);
			options.fill = GridBagConstraints.BOTH;
			options.weighty = 1.0;
			options.gridy = 1;
			add(mExpandedView, options);

			updateVisibleCard();

			// Re-evaluated on every resize, so dragging the split divider swaps the views.
			addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentResized(ComponentEvent e)
				{
					updateVisibleCard();
					super.componentResized(e);
				}

			});
		}

		/**
		 * Uses the wider of the two minimum widths but the smaller minimum height, so a split pane
		 * can shrink this pane down to the collapsed view.
		 */
		@Override
		public Dimension getMinimumSize()
		{
			Dimension minimumSize1 = mCollapsedView.getMinimumSize();
			Dimension minimumSize2 = mExpandedView.getMinimumSize();
			return new Dimension(Math.max(minimumSize1.width, minimumSize2.width), Math.min(minimumSize1.height, minimumSize2.height));
		}

		/**
		 * At or below the expanded view's minimum height the collapsed view is shown, and above it
		 * the expanded view is shown. With the category list's 54-pixel minimum, a 54-pixel pane
		 * shows the combo box and a 55-pixel pane shows the list. Visibility is changed only when
		 * it needs to flip.
		 */
		public void updateVisibleCard() {
			if (getHeight() <= mExpandedView.getMinimumSize().height) {
				if (mExpandedView.isVisible()) {
					mExpandedView.setVisible(false);
					mCollapsedView.setVisible(true);
				}
			} else {
				if (!mExpandedView.isVisible()) {
					mExpandedView.setVisible(true);
					mCollapsedView.setVisible(false);
				}
			}
		}

	}

}
