/*
 * Dialog for browsing tickets, either as one flat sortable table or as a split view of tasks
 * beside the tickets of the selected task. Both ticket tables share one TGFS_TTicketTableModel
 * built from the ticket monitor. SetTasks loads task IDs into the ticket and task models and
 * rebuilds the category combo box from the loaded tickets. The search field and the category combo
 * both lead into updateFilter, which installs new filters on the flat ticket table and the task
 * table and picks the visible card; any non-empty search text forces the list view. Selecting a
 * task row replaces the filter of the column view's ticket table so it shows only that task's
 * tickets.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBoxLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dialog owns the shared ticket model and releases it in dispose.
 */
public class TGFS_TTicketBrowserDialog extends JDialog
{
	/**
	 * Card name ("ListView" or "ColumnView") last chosen with the toggle buttons; updateFilter
	 * returns to it whenever the search text is empty, while a non-empty search shows the list
	 * card without changing this value.
	 */
	private String mPreferredViewMode = "ListView";
	private JToggleButton mListViewButton;
	private JToggleButton mColumnViewButton;
	private BG_TComboBox<BG_TLocalizedValue<String>> mCategoryPopup;
	private TaskCategoryComboBoxModel mTaskCategoriesModel;
	private BG_TSearchField mFilterSearchField;
	private TGFS_TTicketTableModel mTicketTableModel;
	private TGFS_TTaskTableModel mTaskTableModel;
	private BG_TListTable<TGFS_ITicketProxy> mTicketTable;
	private BG_TListTable<TGFS_TTaskProxy> mTaskTable;
	private BG_TListTable<TGFS_ITicketProxy> mTicketTableForTask;
	/**
	 * CardLayout panel with two cards keyed "ListView" and "ColumnView"; every show call must use
	 * exactly these strings.
	 */
	private JPanel mCards; 
	
	public TGFS_TTicketBrowserDialog(Window owner, TGFS_TTicketMonitor ticketMonitor)
	{
		super(owner);
		
		this.init(ticketMonitor);
	}
	
	private void init(TGFS_TTicketMonitor ticketMonitor)
	{
		this.setTitle(Loc.translate("tgf.title.ticketbrowser"));
		// Client property for the macOS Aqua look and feel asking for a small window style.
		this.getRootPane().putClientProperty("Window.style", "small");
		
		this.mTicketTableModel = new TGFS_TTicketTableModel(ticketMonitor);
		this.mTaskTableModel = new TGFS_TTaskTableModel();
		this.mTaskCategoriesModel = new TaskCategoryComboBoxModel();
		
		// GUI creation
		this.mListViewButton = new BG_TToggleButton(BG_TImageIcon.LoadImageFor("list_view_template"));
		this.mColumnViewButton = new BG_TToggleButton(BG_TImageIcon.LoadImageFor("column_view_template"));
		// The ButtonGroup makes the two toggles mutually exclusive, so setSelected on one in
		// updateFilter deselects the other.
		final ButtonGroup bg = new ButtonGroup();
		bg.add(this.mListViewButton);
		bg.add(this.mColumnViewButton);
		this.mListViewButton.setFocusPainted(false);
		this.mColumnViewButton.setFocusPainted(false);
		// Aqua segmented-button properties draw the pair as one control, with the list button
		// first and the column button last.
		this.mListViewButton.putClientProperty("JButton.buttonType", "segmented");
		this.mColumnViewButton.putClientProperty("JButton.buttonType", "segmented");
		this.mListViewButton.putClientProperty("JButton.segmentPosition", "first");
		this.mColumnViewButton.putClientProperty("JButton.segmentPosition", "last");
		
		this.mCategoryPopup = new BG_TComboBox<BG_TLocalizedValue<String>>(this.mTaskCategoriesModel);
		this.mFilterSearchField = new BG_TSearchField();
		
		// Flat list view with three columns: task, a narrow icon column, and ticket name.
		this.mTicketTable = new BG_TListTable<>(this.mTicketTableModel);
		this.mTicketTable.setColumnCount(3);
		this.mTicketTable.selectColumnHeader(0);
		this.mTicketTable.setBorder(new EmptyBorder(0,0,0,0));
		this.mTicketTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.mTicketTable.setColumnName(0, Loc.translate("tgf.column.tasktype"));
		this.mTicketTable.setColumnName(1, "");
		this.mTicketTable.setColumnName(2, Loc.translate("tgf.column.ticketname"));
		// Column 0 draws the ticket's task name and small icon, looking up the application from
		// the ticket's task ID through TGFS_TActions.
		this.mTicketTable.getColumnModel().getColumn(0).setCellRenderer(new TGFS_TTicketTaskRenderer<TGFS_ITicketProxy>(new TGFS_TTicketTaskNameFormatter(), new TGFS_TTicketSmallTaskIconImager(), new TGFS_TTicketTaskRenderer.ApplicationProvider<TGFS_ITicketProxy>() {

			@Override
			public TGF_TApplication getApplication(TGFS_ITicketProxy node)
			{
				return TGFS_TActions.GetApplication(node.getTask().getID());
			}

		}));
		this.mTicketTable.getColumnModel().getColumn(1).setCellRenderer(new BG_TTextTableRenderer(new TGFS_TTicketIconImager()));
		this.mTicketTable.getColumnModel().getColumn(2).setCellRenderer(new BG_TTextTableRenderer(new TGFS_TTicketNameFormatter()));
		this.mTicketTable.setComparator(0, new BG_TTextComparator(new TGFS_TTicketTaskNameFormatter()));
		// Column 1 sorts on isGlobal through Boolean.compareTo, so in ascending order non-global
		// tickets (false) come before global ones (true).
		this.mTicketTable.setComparator(1, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2)
			{
				return Boolean.valueOf(((TGFS_ITicketProxy)o1).isGlobal()).compareTo(((TGFS_ITicketProxy)o2).isGlobal());
			}
		    
		});
		this.mTicketTable.setComparator(2, new BG_TTextComparator(new TGFS_TTicketNameFormatter()));
		// Only columns 0 and 2 get matchers; the icon column has none.
		this.mTicketTable.setMatcher(0, new BG_TMatcher(new TGFS_TTicketTaskNameFormatter()));
		this.mTicketTable.setMatcher(2, new BG_TMatcher(new TGFS_TTicketNameFormatter()));
		this.mTicketTable.setRowHeight(this.mTicketTable.getPreferredRowHeight());
		// Column 1 is fixed at its preferred width: min, max and preferred width all take the same
		// value and resizing is turned off.
		this.mTicketTable.getColumnModel().getColumn(1).setResizable(false);
		this.mTicketTable.getColumnModel().getColumn(1).setMinWidth(this.mTicketTable.getPreferredColumnWidth(1));
		this.mTicketTable.getColumnModel().getColumn(1).setMaxWidth(this.mTicketTable.getPreferredColumnWidth(1));
		this.mTicketTable.getColumnModel().getColumn(1).setPreferredWidth(this.mTicketTable.getPreferredColumnWidth(1));
		// The viewport is 200 wide and tall enough for 24 rows; a row height of 17 gives 408
		// pixels.
		this.mTicketTable.setPreferredScrollableViewportSize(new Dimension(200, 24 * this.mTicketTable.getRowHeight()));
		// Dragging out is enabled but the drop target is deactivated, so tickets can be dragged
		// from this table while nothing can be dropped on it.
		this.mTicketTable.setTransferHandler(new TGFS_TTicketTransferHandler(this.mTicketTable));
		this.mTicketTable.setDragEnabled(true);
		this.mTicketTable.getDropTarget().setActive(false);		
		final BG_TScrollPane ticketListPane = new BG_TScrollPane(this.mTicketTable);
		ticketListPane.setBorder(new EmptyBorder(0,0,0,0));
		if (BG_TSystem.MAC_OS_X)
		{
			// On macOS a resize gripper fills the lower-right corner whenever either scroll bar is
			// visible.
			ticketListPane.setLowerRightCornerPolicy(BG_TScrollPane.LOWER_RIGHT_CORNER_WHEN_ANY_SCROllBAR_VISIBLE);
			ticketListPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
		}
		
		// Task list for the left side of the column view; it has no header.
		this.mTaskTable = new BG_TListTable<>(this.mTaskTableModel);
		this.mTaskTable.setTableHeader(null);
		this.mTaskTable.selectColumnHeader(0);
		this.mTaskTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.mTaskTable.getColumnModel().getColumn(0).setCellRenderer(new TGFS_TTicketTaskRenderer<TGFS_TTaskProxy>(new TGFS_TTaskNameFormatter(), new BG_IIconProvider<TGFS_TTaskProxy>() {
			// A blank, fully transparent 20x20 ARGB image serves as the prototype icon; it is
			// created once per provider and reused.
			private final ImageIcon mPrototypeImage = new ImageIcon(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB));

			@Override
			public Icon getIcon(TGFS_TTaskProxy v)
			{
				return v.getSmallIcon();
			}

			@Override
			public Icon getPrototypeIcon()
			{
				return this.mPrototypeImage;
			}

		}
		, new TGFS_TTicketTaskRenderer.ApplicationProvider<TGFS_TTaskProxy>() {
			@Override
			public TGF_TApplication getApplication(TGFS_TTaskProxy node)
			{
				return TGFS_TActions.GetApplication(node.getID());
			}

		}));
		this.mTaskTable.setComparator(0, new BG_TTextComparator(new TGFS_TTaskNameFormatter()));
		this.mTaskTable.setMatcher(0, new BG_TMatcher(new TGFS_TTaskNameFormatter()));
		this.mTaskTable.setRowHeight(this.mTaskTable.getPreferredRowHeight());
		this.mTaskTable.setPreferredScrollableViewportSize(new Dimension(200, 24 * this.mTaskTable.getRowHeight()));
		this.mTaskTable.setTransferHandler(new TGFS_TTaskTransferHandler(this.mTaskTable));
		this.mTaskTable.setDragEnabled(true);
		this.mTaskTable.getDropTarget().setActive(false);

		final JScrollPane taskPane = new BG_TScrollPane(this.mTaskTable);
		taskPane.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));

		// Second view onto the same ticket model as mTicketTable; its own filter comes from the
		// task selection listener and is independent of the flat table's filter.
		this.mTicketTableForTask = new BG_TListTable<>(this.mTicketTableModel);
		this.mTicketTableForTask.setTableHeader(null);
		this.mTicketTableForTask.selectColumnHeader(0);
		this.mTicketTableForTask.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		final BG_TTextTableRenderer rend = new BG_TTextTableRenderer(new TGFS_TTicketNameFormatter(), new TGFS_TTicketIconImager());
		rend.setPrototypeText("MMM");
		this.mTicketTableForTask.getColumnModel().getColumn(0).setCellRenderer(rend);
		this.mTicketTableForTask.setComparator(0, new BG_TTextComparator(new TGFS_TTicketNameFormatter()));
		this.mTicketTableForTask.setMatcher(0, new BG_TMatcher(new TGFS_TTicketNameFormatter()));
		// Row height is at least 19 pixels: a preferred height of 16 becomes 19, while 22 stays
		// 22.
		this.mTicketTableForTask.setRowHeight(Math.max(19, this.mTicketTableForTask.getPreferredRowHeight()));
		this.mTicketTableForTask.setPreferredScrollableViewportSize(new Dimension(200, 24 * this.mTicketTableForTask.getRowHeight()));
		this.mTicketTableForTask.setTransferHandler(new TGFS_TTicketTransferHandler(this.mTicketTableForTask));
		this.mTicketTableForTask.setDragEnabled(true);
		this.mTicketTableForTask.getDropTarget().setActive(false);
		final BG_TScrollPane ticketTaskPane = new BG_TScrollPane(this.mTicketTableForTask);
		ticketTaskPane.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		if (BG_TSystem.MAC_OS_X)
		{
			ticketTaskPane.setLowerRightCornerPolicy(BG_TScrollPane.LOWER_RIGHT_CORNER_WHEN_ANY_SCROllBAR_VISIBLE);
			ticketTaskPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
		}
		
		// Toolbar.
		final JToolBar buttons_bar = new JToolBar();
		buttons_bar.setLayout(new BG_TParameterBoxLayout());
		buttons_bar.setBorder(new EmptyBorder(5, 5, 5, 5));
		buttons_bar.setFloatable(false);
		buttons_bar.add(this.mListViewButton);
		buttons_bar.add(this.mColumnViewButton);
		buttons_bar.add(Box.createHorizontalStrut(5));
		// The strut leaves 5 pixels after the view buttons, and the glue pushes the category combo
		// and search field to the right edge.
		buttons_bar.add(Box.createHorizontalGlue());
		buttons_bar.add(this.mCategoryPopup);
		buttons_bar.add(Box.createHorizontalStrut(5));
		buttons_bar.add(this.mFilterSearchField);
		
		// Tasks go on the left and tickets for the selected task on the right, with continuous
		// layout while the divider is dragged.
		final JSplitPane split_pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, taskPane, ticketTaskPane);
		if (BG_TSystem.MAC_OS_X)
			split_pane.setUI(new BG_TZeroWidthSplitPaneUI());
		else
		{
			// Off macOS the divider is 1 pixel wide and drawn in the given colour.
			split_pane.setUI(new BG_TZeroWidthSplitPaneUI(new Color(0xacA899)));
			split_pane.setDividerSize(1);
		}
		split_pane.setBorder(new EmptyBorder(0, 0, 0, 0));

		this.mCards = new JPanel(new CardLayout());
		this.mCards.setBorder(new EmptyBorder(0, 0, 0, 0));
		// Card names must match mPreferredViewMode values and the show calls.
		this.mCards.add(ticketListPane, "ListView");
		this.mCards.add(split_pane, "ColumnView");

		final JPanel boxPanel = new JPanel(new BorderLayout());
		boxPanel.add(this.mCards, BorderLayout.CENTER);
		// On macOS only a 1-pixel top line separates the cards from the toolbar; elsewhere the
		// look and feel's table scroll pane border sits inside a 5-pixel margin on the left,
		// bottom and right.
		if (BG_TSystem.MAC_OS_X)
			boxPanel.setBorder(new MatteBorder(1, 0, 0, 0, BG_TTableBorder.TOP_COLOR));
		else
			boxPanel.setBorder(new CompoundBorder(new EmptyBorder(0,5,5,5), UIManager.getBorder("Table.scrollPaneBorder")));

		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(buttons_bar, BorderLayout.NORTH);
		contentPanel.add(boxPanel, BorderLayout.CENTER);

		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(contentPanel, BorderLayout.CENTER);

		// updateFilter installs the initial filters and selects the toggle for mPreferredViewMode
		// before the first pack; the packed size then becomes the minimum size.
		this.updateFilter();
		this.pack();
		this.setMinimumSize(this.getSize());

		// Position at the top right corner of the screen the dialog (or else its owner) is shown on.
		final Dimension size = this.getSize();
		// If the dialog has no graphics configuration, the owner's is used; if that is missing
		// too, the default toolkit screen width is used.
		GraphicsConfiguration graphics_config = this.getGraphicsConfiguration();
		if (graphics_config == null)
		{
			final Window window = this.getOwner();
			if (window != null)
				graphics_config = window.getGraphicsConfiguration();
		}
		if (graphics_config != null)
		{
			final Rectangle bounds = graphics_config.getBounds();
			final Dimension screen_size = bounds.getSize();
			// x is the screen's right edge minus the dialog width, clamped at 0; a screen at
			// x=1920 that is 1920 wide with a 400-wide dialog gives x=3440. y is 0.
			this.setLocation(Math.max(0, bounds.x + screen_size.width - size.width), 0);
		}
		else
			this.setLocation(Math.max(0, this.getToolkit().getScreenSize().width - size.width), 0);

		// Split the column view evenly between tasks and tickets
		split_pane.setDividerLocation(0.5);
			
		// Focus starts in the search field so typing filters at once.
		this.mFilterSearchField.requestFocusInWindow();

		this.mListViewButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Only the list button's action records the list preference; updateFilter's own
				// setSelected calls do not fire these listeners.
				TGFS_TTicketBrowserDialog.this.mPreferredViewMode = "ListView";
				((CardLayout)TGFS_TTicketBrowserDialog.this.mCards.getLayout()).show(TGFS_TTicketBrowserDialog.this.mCards, TGFS_TTicketBrowserDialog.this.mPreferredViewMode);
			}
		});
		this.mColumnViewButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				TGFS_TTicketBrowserDialog.this.mPreferredViewMode = "ColumnView";
				// Switching to column view clears any search text, because updateFilter forces the
				// list card whenever text is present and would hide the column card again.
				if (TGFS_TTicketBrowserDialog.this.mFilterSearchField.getText().length() > 0)
				{
					TGFS_TTicketBrowserDialog.this.mFilterSearchField.setText(new String());
					TGFS_TTicketBrowserDialog.this.updateFilter();
				}
				((CardLayout)TGFS_TTicketBrowserDialog.this.mCards.getLayout()).show(TGFS_TTicketBrowserDialog.this.mCards, TGFS_TTicketBrowserDialog.this.mPreferredViewMode);
			}
		});
		// Every insert, remove or attribute change in the search field reruns updateFilter, so
		// typing switches to the list view at once.
		this.mFilterSearchField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				TGFS_TTicketBrowserDialog.this.updateFilter();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				TGFS_TTicketBrowserDialog.this.updateFilter();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				TGFS_TTicketBrowserDialog.this.updateFilter();
			}
		});
		this.mTaskTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// The selected row is a view index, and getValueAt on the table takes the same
				// view index.
				final int  selected = TGFS_TTicketBrowserDialog.this.mTaskTable.getSelectedRow();
				if (selected == -1)
				{
					// With no task selected, the column view's ticket table rejects every ticket
					// and shows nothing.
					TGFS_TTicketBrowserDialog.this.mTicketTableForTask.setFilter(new BG_IFilter<TGFS_ITicketProxy>() {
						@Override
						public boolean include(TGFS_ITicketProxy obj)
						{
							return false;
						}
					});
				} 
				else
				{
					// The task ID is captured once, so this filter keeps matching that task even
					// after the selection changes, until the next selection event replaces it.
					final String taskID = ((TGFS_TTaskProxy)TGFS_TTicketBrowserDialog.this.mTaskTable.getValueAt(selected, 0)).getID();
					TGFS_TTicketBrowserDialog.this.mTicketTableForTask.setFilter(new BG_IFilter<TGFS_ITicketProxy>() {
						@Override
						public boolean include(TGFS_ITicketProxy obj)
						{
							return obj.getTask().getID().equals(taskID);
						}
					});
				}
			}
		
		});
		// Picking a category reapplies all filters through updateFilter.
		this.mCategoryPopup.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				TGFS_TTicketBrowserDialog.this.updateFilter();
			}
		});
	}
	
	/**
	 * Order matters: the ticket model must be loaded before setTickets, because the categories
	 * come from scanning its rows. The combo's maximum size is then pinned to the preferred size
	 * of the new category list. Selecting the first task fires the selection listener, which
	 * limits the column view to that task's tickets.
	 */
	public void SetTasks(final Vector<String> ids, final BG_TJFRef jobFunction)
	{
		this.mTicketTableModel.setTasks(ids, jobFunction);
		this.mTaskTableModel.setTasks(ids);
		this.mTaskCategoriesModel.setTickets(this.mTicketTableModel);
		this.mCategoryPopup.setMaximumSize(this.mCategoryPopup.getPreferredSize());
		this.mTaskTable.setPreferredScrollableViewportSize(new Dimension(this.mTaskTable.getPreferredColumnWidth(0), 200));
		if (this.mTaskTable.getModel().getRowCount() > 0)
			this.mTaskTable.setRowSelectionInterval(0, 0);
	}
	
	@Override
	public void dispose()
	{
		// The null check and reset make a second dispose call skip the model release.
		if (this.mTicketTableModel != null)
		{
			this.mTicketTableModel.dispose();
			this.mTicketTableModel = null;
		}
		
		super.dispose();
	}
	
	/**
	 * Builds the search text and category filters and chooses the visible card. An empty value, or
	 * one equal to ALL_CATEGORIES, leaves category null, meaning no category restriction;
	 * selecting the "All" entry gives null, while an entry with value "X" gives "X".
	 */
	private void updateFilter()
	{
		final String filter = this.mFilterSearchField.getText();
		String category = null;
		final BG_TLocalizedValue<String> allCategories = (BG_TLocalizedValue<String>)this.mCategoryPopup.getSelectedItem();
		if (allCategories != null)
		{
			final String c = allCategories.get();
			if (!(c.equals("") || c.equals(TaskCategoryComboBoxModel.ALL_CATEGORIES)))
				category = allCategories.get();
		}
		
		// Non-empty search text forces the list card and list toggle but leaves mPreferredViewMode
		// alone, so clearing the text returns to the chosen view.
		if (filter.length() > 0)
		{
			((CardLayout)TGFS_TTicketBrowserDialog.this.mCards.getLayout()).show(this.mCards, "ListView");
			this.mListViewButton.setSelected(true);
		}
		else
		{
			if (this.mPreferredViewMode.equals("ListView"))
				this.mListViewButton.setSelected(true);
			else if (this.mPreferredViewMode.equals("ColumnView"))
				this.mColumnViewButton.setSelected(true);
			((CardLayout)this.mCards.getLayout()).show(this.mCards, this.mPreferredViewMode);
		}
		
		// The flat table filters on text and category, and the task table on category only; the
		// column view's ticket table is not touched here.
		this.mTicketTable.setFilter(new TGFS_TTicketFilter(filter, category));
		this.mTaskTable.setFilter(new TGFS_TTaskFilter(category));
		// If no task is selected after filtering and rows remain, the first task is selected so
		// the ticket column is not left empty.
		if (this.mTaskTable.getSelectionModel().isSelectionEmpty() && this.mTaskTable.getModel().getRowCount() > 0)
			this.mTaskTable.setRowSelectionInterval(0, 0);
	}
	
	/**
	 * Combo model holding an "All" entry followed by the distinct categories of the loaded
	 * tickets.
	 */
	private static class TaskCategoryComboBoxModel extends DefaultComboBoxModel<BG_TLocalizedValue<String>>
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Value of the added "All" entry; updateFilter reads it as no category restriction.
		 */
		public final static String ALL_CATEGORIES = "All";
		private TGFS_TTicketTableModel mTickets;
		
		public void setTickets(TGFS_TTicketTableModel tickets)
		{
			this.mTickets = tickets;
			this.updateCategories();
		}
		
		/**
		 * Keeps one entry per category ID, named from the first ticket seen with that ID, then
		 * sorts the entries case-insensitively by toString. Tickets in categories b "Beta", a
		 * "alpha" and b again give the list All, alpha, Beta.
		 */
		private void updateCategories()
		{
			// Nothing is built until setTickets has supplied a model.
			if (this.mTickets == null)
				return;
			
			final HashMap<String, BG_TLocalizedValue<String>> categories = new HashMap<String, BG_TLocalizedValue<String>>(20);
			
			for (int i = 0; i < this.mTickets.getRowCount(); i++)
			{
				final TGFS_ITicketProxy ticket = (TGFS_ITicketProxy)this.mTickets.getValueAt(i, 0);
				final String categoryID = ticket.getTask().getCategoryID();
				if (!categories.containsKey(categoryID))
				{
					final BG_TLocalizedValue<String> lc = new BG_TLocalizedValue<String>(categoryID, ticket.getTask().getCategoryName());
					categories.put(categoryID, lc);
				}
			}
			
			final ArrayList<BG_TLocalizedValue<String>> founds = new ArrayList<BG_TLocalizedValue<String>>(categories.values());
			Collections.sort(founds, new Comparator<BG_TLocalizedValue<String>>() {
				@Override
				public int compare(BG_TLocalizedValue<String> o1, BG_TLocalizedValue<String> o2)
				{
					return o1.toString().compareToIgnoreCase(o2.toString());
				}
			});
			
			// After clearing, DefaultComboBoxModel selects the first element added, so every
			// rebuild leaves "All" selected.
			this.removeAllElements();
			this.addElement(new BG_TLocalizedValue<String>(ALL_CATEGORIES, Loc.translate("tgf.name.allCategories")));
			for (BG_TLocalizedValue<String> v : founds)
			{
				this.addElement(v);
			}
		}
	}
}
