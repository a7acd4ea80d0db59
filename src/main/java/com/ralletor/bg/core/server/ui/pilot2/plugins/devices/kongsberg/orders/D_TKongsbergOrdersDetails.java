package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.orders;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.general.chart.BG_TPieChart;
import com.ralletor.bg.core.server.ui.general.chart.BG_TPieChartData;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDisclosablePane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.dorviza.server.dev.tab.TAB_TJobWrapper;
import com.dorviza.server.dev.tab.TAB_TOneUpWrapper;
import com.dorviza.server.dev.tab.TAB_TOrderWrapper;
import com.dorviza.server.dev.tab.TAB_TSheetWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class D_TKongsbergOrdersDetails extends BG_TDetailsPane {
	/**
	 * Date formatter instance.
	 */
	private SimpleDateFormat			mDateFormat;

	/**
	 * The one-ups.
	 */
	private Vector<TAB_TOneUpWrapper>	mOneUps;
	/**
	 * The sheets.
	 */
	private Vector<TAB_TSheetWrapper>	mSheets;
	/**
	 * The jobs.
	 */
	private Vector<TAB_TJobWrapper>		mJobs;
	/**
	 * The container.
	 */
	private BG_TPageBox					mContainer;
	/**
	 * The pie chart pane.
	 */
	private PieChartPane				mPieChartPane;
	/**
	 * The OrderID label.
	 */
	private JLabel						mOrderID;
	/**
	 * The Quantity label.
	 */
	private JLabel						mQuantity;
	/**
	 * The CustomerID label.
	 */
	private JLabel						mCustomerID;
	/**
	 * The DueDate label.
	 */
	private JLabel						mDueDate;
	/**
	 * Table of one-ups in gang run.
	 */
	private BG_TListTable<TAB_TOneUpWrapper>	mInGangRunGraphicsTable;
	/**
	 * The container for one-ups in gang run.
	 */
	private BG_TDisclosablePane					mInGangRunContainer;
	/**
	 * Table of sheets in output workflow.
	 */
	private BG_TListTable<TAB_TSheetWrapper>	mInOutputWorkflowTable;
	/**
	 * The container for sheets in output workflow.
	 */
	private BG_TDisclosablePane					mInOutputWorkflowContainer;
	/**
	 * Table of jobs queued on table / cutting files.
	 */
	private BG_TListTable<TAB_TJobWrapper>		mQueuedOnTable;
	/**
	 * The container for jobs queued on table.
	 */
	private BG_TDisclosablePane					mQueuedOnTableContainer;
	/**
	 * Table of one-ups.
	 */
	private BG_TListTable<Vector<TAB_TOneUpWrapper>>	mOneUpsTable;
	/**
	 * The container for one-ups.
	 */
	private BG_TDisclosablePane							mOneUpsContainer;
	/**
	 * The container for one-ups in gang run, sheets in output workflow, and jobs queued on table.
	 */
	private JPanel										mInterventionsContainer;
	/**
	 * Table of sheets.
	 */
	private BG_TListTable<TAB_TSheetWrapper>			mSheetsTable;
	/**
	 * The container for sheets.
	 */
	private BG_TDisclosablePane							mSheetsContainer;
	/**
	 * The frame context.
	 */
	private PL_TFrameContext							mContext;

	/**
	 * Creates a new D_TKongsbergOrdersDetails.
	 *
	 * @param context
	 *            The application context.
	 */
	public D_TKongsbergOrdersDetails(PL_TFrameContext context) {
		mContext = context;
		mDateFormat = new SimpleDateFormat();
		mPieChartPane = new PieChartPane();
		mOrderID = createValueComponent("");
		mQuantity = createValueComponent("");
		mCustomerID = createValueComponent("");
		mDueDate = createValueComponent("");

		mInGangRunGraphicsTable = createDefaultTable(new OneUpCellRenderer(), true);
		mInGangRunGraphicsTable.addMouseListener(new InGangRunClickHandler());
		mInOutputWorkflowTable = createDefaultTable(new SheetCellRenderer(), true);
		mInOutputWorkflowTable.addMouseListener(new InOutputWorkflowClickHandler());
		mQueuedOnTable = createDefaultTable(new JobCellRenderer(), true);
		mQueuedOnTable.addMouseListener(new QueuedOnTableClickHandler());
		mOneUpsTable = createDefaultTable(new OneUpCellRenderer(), false);
		mOneUpsTable.setBorder(new EmptyBorder(5, 5, 5, 5));
		mSheetsTable = createDefaultTable(new SheetCellRenderer(), false);
		mSheetsTable.setBorder(new EmptyBorder(5, 5, 5, 5));

		BG_TPageBox pieBox = new BG_TPageBox();
		pieBox.setBorder(new EmptyBorder(15, 5, 0, 5));
		pieBox.add(mPieChartPane);

		BG_TParameterGroup gr = new BG_TParameterGroup(true);
		BG_TButton b1 = createGoToButton(new ShowInGangRunAction(), Loc.translate("devices.tooltip.SHOW_ONE_UPS_IN_GANGRUN_PRINTING"));
		BG_TButton b2 = createGoToButton(new ShowOutputWorkflowsAction(), Loc.translate("devices.tooltip.SHOW_OUTPUT_WORKFLOWS_IN_TASKS_VIEW"));
		BG_TButton b3 = createGoToButton(new ShowInTableQueueViewAction(), Loc.translate("devices.tooltip.SHOW_CUTTING_JOBS_IN_TABLE_QUEUES"));
		mInGangRunContainer = new BG_TDisclosablePane();
		mInGangRunContainer.setBackground(mInGangRunGraphicsTable.getBackground());
		mInGangRunContainer.setTitle(Loc.translate("devices.label.IN_GANG_RUN"));
		// The legend icons use the pie slice colours, tying each list to its slice.
		mInGangRunContainer.setIcon(mPieChartPane.createLegendIcon(PieChartPane.COLOR_IN_GANG_RUN));
		mInGangRunContainer.setContent(mInGangRunGraphicsTable);
		mInGangRunContainer.setBorder(new EmptyBorder(4, 0, 0, 0));
		mInGangRunContainer.addButton(b1);
		mInOutputWorkflowContainer = new BG_TDisclosablePane();
		mInOutputWorkflowContainer.setBackground(mInOutputWorkflowTable.getBackground());
		mInOutputWorkflowContainer.setTitle(Loc.translate("devices.label.NESTING_PHASE"));
		mInOutputWorkflowContainer.setIcon(mPieChartPane.createLegendIcon(PieChartPane.COLOR_IN_OUTPUT_WORKFLOW));
		mInOutputWorkflowContainer.setContent(mInOutputWorkflowTable);
		mInOutputWorkflowContainer.setBorder(new EmptyBorder(4, 0, 0, 0));
		mInOutputWorkflowContainer.addButton(b2);
		mQueuedOnTableContainer = new BG_TDisclosablePane();
		mQueuedOnTableContainer.setBackground(mQueuedOnTable.getBackground());
		mQueuedOnTableContainer.setTitle(Loc.translate("devices.label.CUTTING_PHASE"));
		mQueuedOnTableContainer.setIcon(mPieChartPane.createLegendIcon(PieChartPane.COLOR_QUEUED_ON_TABLE));
		mQueuedOnTableContainer.setContent(mQueuedOnTable);
		mQueuedOnTableContainer.setBorder(new EmptyBorder(4, 0, 0, 0));
		mQueuedOnTableContainer.addButton(b3);

		BG_TPageBox interventionsBox = new BG_TPageBox();
		interventionsBox.setBorder(new EmptyBorder(0, 5, 0, 5));
		interventionsBox.add(mInGangRunContainer);
		interventionsBox.add(mInOutputWorkflowContainer);
		interventionsBox.add(mQueuedOnTableContainer);

		mInterventionsContainer = new BG_TPageBox();
		mInterventionsContainer.add(createSeparator());
		mInterventionsContainer.add(interventionsBox);

		mOneUpsContainer = new BG_TDisclosablePane();
		mOneUpsContainer.setBackground(mOneUpsTable.getBackground());
		// This title is replaced by setOneUps with the translated label and a count.
		mOneUpsContainer.setTitle("Graphics");
		mOneUpsContainer.setContent(mOneUpsTable);


		mSheetsContainer = new BG_TDisclosablePane();
		mSheetsContainer.setBackground(mSheetsTable.getBackground());
		// This title is replaced by setSheets with the translated label and a count.
		mSheetsContainer.setTitle("Layouts");
		mSheetsContainer.setContent(mSheetsTable);

		BG_TPageBox detailsBox = new BG_TPageBox();
		detailsBox.setBorder(new EmptyBorder(4, 26, 0, 5));
		detailsBox.add(new BG_TParameterContainer(gr, mOrderID, createLabel(Loc.translate("devices.label.ORDER_ID"))));
		detailsBox.add(new BG_TParameterContainer(gr, mQuantity, createLabel(Loc.translate("devices.label.QUANTITY"))));
		detailsBox.add(new BG_TParameterContainer(gr, mCustomerID, createLabel(Loc.translate("devices.label.CUSTOMER_ID"))));
		detailsBox.add(new BG_TParameterContainer(gr, mDueDate, createLabel(Loc.translate("devices.label.DUE_DATE"))));

		BG_TPageBox layoutsBox = new BG_TPageBox();
		layoutsBox.setBorder(new EmptyBorder(4, 5, 0, 5));
		layoutsBox.add(mOneUpsContainer);
		layoutsBox.add(Box.createVerticalStrut(6));
		layoutsBox.add(mSheetsContainer);
		mContainer = new BG_TPageBox();
		mContainer.add(pieBox);
		mContainer.add(createSeparator());
		mContainer.add(detailsBox);
		mContainer.add(mInterventionsContainer);
		mContainer.add(createSeparator());
		mContainer.add(layoutsBox);
		// The whole pane stays hidden until setOrder receives a non-null order.
		mContainer.setVisible(false);
		setLayout(new BorderLayout());
		add(mContainer, BorderLayout.NORTH);
	}

	/**
	 * Sets the selected order.
	 *
	 * @param order
	 *            The selected order - null if nothing is selected.
	 */
	public void setOrder(final TAB_TOrderWrapper order) {
		// The pie chart is updated even for a null order. It animates only when the order ID stays
		// the same.
		mPieChartPane.setOrder(order);
		// The one-up and sheet lists are cleared on every order change, which also hides their
		// panes and the intervention lists until new data arrives. The jobs list is kept, so the
		// previous order's jobs stay in mJobs until setJobs is called again.
		setOneUps(null);
		setSheets(null);
		if (order != null) {
			mOrderID.setText(order.getOrderID());
			mQuantity.setText(String.valueOf(order.getAmount()));
			// A null customer is shown as an empty value.
			mCustomerID.setText(order.getCustomer() != null ? order.getCustomer() : "");
			if (order.getDueDate() != null) {
				// SimpleDateFormat() uses the default pattern of the default locale.
				mDueDate.setText(mDateFormat.format(order.getDueDate()));
			} else {
				mDueDate.setText("");
			}
		}
		// On a null order the labels keep their previous text; they are only hidden, together with
		// the whole container.
		mContainer.setVisible(order != null);
	}

	/**
	 * Sets the one-ups to show.
	 *
	 * @param oneUps
	 *            Vector of one-ups.
	 */
	public void setOneUps(final Vector<TAB_TOneUpWrapper> oneUps) {
		mOneUps = oneUps;
		// A model is built even for null, giving an empty table rather than leaving the old rows.
		DefaultListTableModel<TAB_TOneUpWrapper>	ml = new DefaultListTableModel<TAB_TOneUpWrapper>(oneUps);
		if (oneUps != null) {
			mOneUpsContainer.setVisible(true);
			mOneUpsContainer.setTitle(Loc.translate("devices.label.ONE_UPS") + " " + oneUps.size());
		} else {
			// The pane is hidden here, so its title is never seen in this state.
			mOneUpsContainer.setTitle(" ");
			mOneUpsContainer.setVisible(false);
		}
		mOneUpsTable.setModel(ml);
		// Every setter rebuilds all three intervention lists, because each list combines one-ups,
		// sheets and jobs.
		updateInterventionActions();
	}

	/**
	 * Sets the sheets to show.
	 *
	 * @param sheets
	 *            Vector of sheets.
	 */
	public void setSheets(final Vector<TAB_TSheetWrapper> sheets) {
		mSheets = sheets;
		DefaultListTableModel<TAB_TSheetWrapper> ml = new DefaultListTableModel<TAB_TSheetWrapper>(sheets);
		if (sheets != null) {
			mSheetsContainer.setTitle(Loc.translate("devices.label.SHEETS") + " " + sheets.size());
			mSheetsContainer.setVisible(true);
		} else {
			mSheetsContainer.setTitle(" ");
			mSheetsContainer.setVisible(false);
		}
		mSheetsTable.setModel(ml);
		updateInterventionActions();
	}

	/**
	 * Sets the cutting files to show.
	 *
	 * @param jobs
	 *            Vector of cutting files.
	 */
	public void setJobs(final Vector<TAB_TJobWrapper> jobs) {
		mJobs = jobs;
		updateInterventionActions();
	}

	/**
	 * Creates a table with a single column.
	 *
	 * @param renderer
	 *            The cell renderer.
	 * @param rollOver
	 *            Determines if the table supports roll over.
	 * @return The newly created table.
	 */
	private <E> BG_TListTable<E> createDefaultTable(TableCellRenderer renderer, boolean rollOver) {
		BG_TListTable<E>	table;
		if (rollOver) {
			// Roll-over tables get a hand cursor because a click on a row opens another view.
			table = new RollOverTable<E>(new DefaultTableModel());
			table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else
			table = new BG_TListTable<E>(new DefaultTableModel());
		// Six extra pixels per row over the table's default height.
		table.setRowHeight(table.getRowHeight() + 6);
		// Every table has one column. The renderers and the click handlers read column 0.
		table.setColumnCount(1);
		table.getColumnModel().getColumn(0).setCellRenderer(renderer);
		return table;
	}

	/**
	 * Show the given sheets in the task view.
	 *
	 * @param sheets
	 *            List of sheets.
	 */
	private void showInTasksView(List<TAB_TSheetWrapper> sheets) {
		// The tasks view is addressed by task ID, so the sheets passed here must have one.
		List<String>	toURL = new ArrayList<String>(sheets.size());
		for (TAB_TSheetWrapper wrapper: sheets)
			toURL.add(wrapper.getTaskID());
		mContext.showInTasksView(toURL, true);
	}

	/**
	 * Gets the jobs for a sheet.
	 *
	 * @param sheetID
	 *            The sheet ID.
	 * @return List of jobs executed on the given sheet, null if no jobs are known.
	 */
	private List<TAB_TJobWrapper> getJobWrappers(String sheetID) {
		// A null result means no jobs are known yet, which differs from an empty list, meaning
		// none match. Callers must handle both.
		if (mJobs == null)
			return null;
		List<TAB_TJobWrapper>	jobs = new ArrayList<TAB_TJobWrapper>();
		for (TAB_TJobWrapper wrapper: mJobs) {
			// sheetID must be non-null. Jobs with a null sheet ID never match.
			if (sheetID.equals(wrapper.getSheetID()))
				jobs.add(wrapper);
		}
		return jobs;
	}

	/**
	 * Shows the given jobs in the table queue view.
	 *
	 * @param jobs
	 *            The jobs to show.
	 */
	private void showInTableQueueView(List<TAB_TJobWrapper> jobs) {
		// Jobs are grouped by table name, keeping their order within each table. Hashtable rejects
		// null keys, so every job here needs a non-null table name.
		Hashtable<String, List<String>>	byTable = new Hashtable<String, List<String>>();
		for (TAB_TJobWrapper wrapper: jobs) {
			String		tableName = wrapper.getTableName();
			String		jobID = wrapper.getID();
			List<String>	l = byTable.get(tableName);
			if (l == null) {
				l = new ArrayList<String>();
				byTable.put(tableName, l);
			}
			l.add(jobID);
		}
		mContext.showInTableQueueView(byTable);
	}

	/**
	 * Shows the given one-ups in gang run.
	 *
	 * @param oneUps
	 *            List of one-ups to show.
	 * @param queueName
	 *            The name of the substrate queue to show gang run of.
	 */
	private void showInGangRun(List<TAB_TOneUpWrapper> oneUps, String queueName) {
		List<String>	toURL = new ArrayList<String>(oneUps.size());
		for (TAB_TOneUpWrapper wrapper: oneUps)
			toURL.add(wrapper.getID());
		mContext.showInGangRun(queueName, toURL);
	}

	/**
	 *
	 * Determine whether a sheet has insufficient jobs or not.
	 *
	 * @param sheet
	 *            a sheet
	 *
	 * @return true when a sheet has insufficient jobs. false when nestingPhase is not bigger than 0 for the given sheet
	 */
	private boolean hasUnsufficientJobs(TAB_TSheetWrapper sheet) {
		// Any positive nesting phase counts as needing intervention. Zero and negative values do
		// not.
		return sheet.getNestingPhase() > 0;
	}

	/**
	 * @return The list of jobs of the given sheet that are not finished, aborted or waiting for an online table.
	 */
	private List<TAB_TJobWrapper> getJobsOnTable(String sheetID) {
		List<TAB_TJobWrapper>	jobs = new ArrayList<TAB_TJobWrapper>();
		List<TAB_TJobWrapper>	sheetJobs = getJobWrappers(sheetID);
		if (sheetJobs == null || sheetJobs.isEmpty())
			return jobs;
		for (TAB_TJobWrapper wrapper: sheetJobs) {
			// Only jobs still active on a table are kept; finished, aborted and
			// waiting-for-online-table jobs are dropped.
			if (!"FINISHED".equals(wrapper.getStatus()) && !"ABORTED".equals(wrapper.getStatus()) && !"WAIT_FOR_ONLINE_TABLE".equals(wrapper.getStatus()))
				jobs.add(wrapper);
		}
		return jobs;
	}

	/**
	 * Updates the actions of the one-ups in gang run, sheets in output workflow, and jobs queued on table/cutting files.
	 */
	private void updateInterventionActions() {
		if (mOneUps != null) {
			Vector<TAB_TOneUpWrapper>	ml = new Vector<TAB_TOneUpWrapper>();
			for (TAB_TOneUpWrapper oneUp: mOneUps) {
				int		phase = oneUp.getWaitingPhase();
				// Any non-zero waiting phase counts, negative values included; only zero leaves
				// the one-up out of the gang run list.
				if (phase > 0 || phase < 0)
					ml.add(oneUp);
			}
			DefaultListTableModel<TAB_TOneUpWrapper>	m = new DefaultListTableModel<TAB_TOneUpWrapper>(ml);
			mInGangRunGraphicsTable.setModel(m);
			mInGangRunContainer.setTitle(Loc.translate("devices.label.IN_GANG_RUN") + " " + m.getRowCount());
			mInGangRunContainer.setVisible(m.getRowCount() > 0);
		} else
			mInGangRunContainer.setVisible(false);

		// The nesting list is built only once both sheets and jobs have been set. Until then the
		// pane stays hidden, even if some sheets have a positive nesting phase.
		if (mSheets != null && mJobs != null) {
			Vector<TAB_TSheetWrapper>	ml = new Vector<TAB_TSheetWrapper>();
			for (TAB_TSheetWrapper sheet: mSheets) {
				// Sheets without a task ID are left out, because the tasks view is opened with
				// task IDs.
				if (sheet.getTaskID() != null && hasUnsufficientJobs(sheet))
					ml.add(sheet);
			}
			DefaultListTableModel<TAB_TSheetWrapper>	m = new DefaultListTableModel<TAB_TSheetWrapper>(ml);
			mInOutputWorkflowTable.setModel(m);
			mInOutputWorkflowContainer.setTitle(Loc.translate("devices.label.NESTING_PHASE") + " " + m.getRowCount());
			mInOutputWorkflowContainer.setVisible(m.getRowCount() > 0);
		} else
			mInOutputWorkflowContainer.setVisible(false);

		// This needs only the sheets. While mJobs is null, getJobsOnTable returns an empty list,
		// so the pane ends up hidden.
		if (mSheets != null) {
			Vector<TAB_TJobWrapper>	ml = new Vector<TAB_TJobWrapper>();
			for (TAB_TSheetWrapper sheet: mSheets) {
				if (sheet.getTaskID() != null)
					ml.addAll(getJobsOnTable(sheet.getID()));
			}
			DefaultListTableModel<TAB_TJobWrapper> m = new DefaultListTableModel<TAB_TJobWrapper>(ml);
			mQueuedOnTable.setModel(m);
			mQueuedOnTableContainer.setTitle(Loc.translate("devices.label.CUTTING_PHASE") + " " + m.getRowCount());
			mQueuedOnTableContainer.setVisible(m.getRowCount() > 0);
		} else
			mQueuedOnTableContainer.setVisible(false);

		// This must run after the three blocks above, since it reads the visibility they have just
		// set. The separator and lists show only if at least one list has rows.
		mInterventionsContainer.setVisible(mInGangRunContainer.isVisible() || mInOutputWorkflowContainer.isVisible() || mQueuedOnTableContainer.isVisible() ? true : false);
	}

	/**
	 * Table that highlights the row under the mouse.
	 */
	private class RollOverTable<E> extends BG_TListTable<E> {
		/**
		 * The roll over index.
		 */
		private int	mRollOverIndex;

		/**
		 * Creates a new D_TKongsbergOrdersDetails.RollOverTable.
		 *
		 * @param model
		 *            The table model.
		 */
		public RollOverTable(TableModel model) {
			super(model);
			// -1 means no row is highlighted. rowAtPoint also returns -1 outside the rows, so
			// nothing is highlighted there either.
			mRollOverIndex = -1;
			RollOverHandler	roh = new RollOverHandler();
			addMouseMotionListener(roh);
			addMouseListener(roh);
			// These tables are navigated by clicking, not by keyboard, so they take no focus.
			setFocusable(false);
		}
		/* (non-Javadoc)
		 * @see javax.swing.JTable#prepareRenderer(javax.swing.table.TableCellRenderer, int, int)
		 */
		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
			Component	c = super.prepareRenderer(renderer, rowIndex, vColIndex);
			// Every cell's colours are reset here, so only the row under the mouse is drawn
			// darker, by a factor of 0.15.
			if (rowIndex == mRollOverIndex) {
				c.setForeground(getForeground());
				c.setBackground(BG_TColor.createDarkerColor(getBackground(), 0.15f));
			} else {
				c.setForeground(getForeground());
				c.setBackground(getBackground());
			}
			return c;
		}
		/* (non-Javadoc)
		 * @see javax.swing.JComponent#removeNotify()
		 */
		@Override
		public void removeNotify() {
			// Resetting the index keeps a stale highlight from showing when the table is added
			// again.
			mRollOverIndex = -1;
			super.removeNotify();
		}
		/**
		 * Roll over handler.
		 */
		private class RollOverHandler extends MouseInputAdapter {
			/**
			 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseExited(MouseEvent e) {
				mRollOverIndex = -1;
				repaint();
			}
			/**
			 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseMoved(MouseEvent e) {
				int						rowIndex = rowAtPoint(e.getPoint());
				// A repaint happens only when the hovered row changes, not on every mouse move.
				if (rowIndex != mRollOverIndex) {
					mRollOverIndex = rowIndex;
					repaint();
				}
			}
		}
	}

	/**
	 * Table model used to show a list of objects in a one column type.
	 */
	private class DefaultListTableModel<E> extends AbstractTableModel {
		/**
		 * The row entries.
		 */
		private Vector<E>	mRowEntries;
		/**
		 * @param rowEntries
		 *            The row entries, can be null.
		 */
		public DefaultListTableModel(Vector<E> rowEntries) {
			mRowEntries = rowEntries;
		}
		/**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			// A null entry list reads as zero rows, so getValueAt is never called on it.
			if (mRowEntries == null)
				return 0;
			return mRowEntries.size();
		}
		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			return 1;
		}
		/**
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return mRowEntries.get(rowIndex);
		}
	}

	/**
	 * Renderer used in the one-ups table / one-ups in gang run table.
	 */
	private class OneUpCellRenderer extends BG_TDefaultTableCellRenderer {
		/**
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {
			TAB_TOneUpWrapper	wrapper = (TAB_TOneUpWrapper) object;
			if (wrapper != null)
				object = wrapper.getFileName();
			// isSelected is forced to false so selection never paints. Row colours come only from
			// the roll-over logic in prepareRenderer.
			return super.getTableCellRendererComponent(table, object, false, hasFocus, row, column);
		}
	}

	/**
	 * Renderer used in the sheets table / sheets in output workflow table.
	 */
	private class SheetCellRenderer extends BG_TDefaultTableCellRenderer {
		/**
		 * Creates a new D_TKongsbergOrdersDetails.SheetCellRenderer.
		 */
		public SheetCellRenderer() {
		}
		/**
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {
			TAB_TSheetWrapper	wrapper = (TAB_TSheetWrapper) object;
			if (wrapper != null)
				object = wrapper.getFileName();
			// Same as the one-up renderer: the sheet's file name is shown, and selection colours
			// are suppressed.
			return super.getTableCellRendererComponent(table, object, false, hasFocus, row, column);
		}
	}

	/**
	 * Renderer used in the jobs queued on table / cutting files table.
	 */
	private class JobCellRenderer extends BG_TDefaultTableCellRenderer {
		/**
		 * Creates a new D_TKongsbergOrdersDetails.JobCellRenderer.
		 */
		public JobCellRenderer() {
		}
		/**
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {
			TAB_TJobWrapper	wrapper = (TAB_TJobWrapper) object;
			if (wrapper != null)
				object = wrapper.getName();
			// Jobs are shown by name rather than file name.
			return super.getTableCellRendererComponent(table, object, false, hasFocus, row, column);
		}
	}

	/**
	 * Show in gang run action.
	 */
	private class ShowInGangRunAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// All rows currently in the gang run table are used, not just the selected ones.
			int												count = mInGangRunGraphicsTable.getModel().getRowCount();
			List<TAB_TOneUpWrapper>		oneUps = new ArrayList<TAB_TOneUpWrapper>(count);
			HashSet<String>	substrateQueueNames = new HashSet<String>();

			for (int i = 0; i < count; i++) {
				TAB_TOneUpWrapper		oneUp = (TAB_TOneUpWrapper) mInGangRunGraphicsTable.getModel().getValueAt(i, 0);
				String							snDQueue = oneUp.getSnDQueue();
				// Distinct queue names decide whether the user has to choose. A null queue name
				// counts as one of them.
				substrateQueueNames.add(snDQueue);
				oneUps.add(oneUp);
			}
			String	substrateQueueName = null;
			// Let the user pick a substrate queue when the one-ups span more than one
			if (substrateQueueNames.size() > 1) {
				String[]	array = new String[substrateQueueNames.size()];
				substrateQueueNames.toArray(array);
				Window									window = SwingUtilities.getWindowAncestor(D_TKongsbergOrdersDetails.this);
				BG_TTableSelectionDialog			dialog = new BG_TTableSelectionDialog(window, Loc.translate("devices.column.SUBSTRATE_QUEUE"), (BG_IFormatter) new BG_TDefaultFormatter());
				dialog.setMessage(Loc.translate("devices.message.SELECT_SUBSTRATE_QUEUE"));
				dialog.setValues(Arrays.asList(array));
				dialog.setVisible(true);
				List<String>	selection = dialog.getSelectedValues();
				// Cancelling, or picking anything other than exactly one queue, aborts without
				// navigating.
				if (selection == null || selection.size() != 1)
					return;
				substrateQueueName = selection.get(0);
				List<TAB_TOneUpWrapper>		tmp = new ArrayList<TAB_TOneUpWrapper>(oneUps.size());
				for (TAB_TOneUpWrapper one_up: oneUps) {
					// Only one-ups on the chosen queue are sent, so the gang run view gets IDs
					// from a single queue.
					if (substrateQueueName.equals(one_up.getSnDQueue()))
						tmp.add(one_up);
				}
				oneUps = tmp;
			} else
				substrateQueueName = oneUps.get(0).getSnDQueue();
			showInGangRun(oneUps, substrateQueueName);
		}
	}

	/**
	 * Show output workflows action.
	 */
	private class ShowOutputWorkflowsAction extends AbstractAction {
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			int												count = mInOutputWorkflowTable.getModel().getRowCount();
			List<TAB_TSheetWrapper>		wrappers = new ArrayList<TAB_TSheetWrapper>(count);

			for (int i = 0; i < count; i++)
				wrappers.add((TAB_TSheetWrapper) mInOutputWorkflowTable.getModel().getValueAt(i, 0));
			showInTasksView(wrappers);
		}
	}

	/**
	 * Show in table queue view action.
	 */
	private class ShowInTableQueueViewAction extends AbstractAction {
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			int									count = mQueuedOnTable.getModel().getRowCount();
			List<TAB_TJobWrapper>		wrappers = new ArrayList<TAB_TJobWrapper>(count);

			for (int i = 0; i < count; i++)
				wrappers.add((TAB_TJobWrapper) mQueuedOnTable.getModel().getValueAt(i, 0));
			showInTableQueueView(wrappers);
		}
	}

	private class InGangRunClickHandler extends MouseAdapter {
		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only a single left click navigates; double clicks and other buttons are ignored.
			if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 1)
				return;
			// The row selected by the click is read straight from the model, one entry per row.
			int											modelIndex = mInGangRunGraphicsTable.getSelectedRow();
			TAB_TOneUpWrapper one_up = (TAB_TOneUpWrapper) mInGangRunGraphicsTable.getModel().getValueAt(modelIndex, 0);
			String				substrateQueueName = one_up.getSnDQueue();
			D_TKongsbergOrdersDetails.this.showInGangRun(Collections.singletonList(one_up), substrateQueueName);
		}
	}

	private class InOutputWorkflowClickHandler extends MouseAdapter {
		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 1)
				return;
			int										modelIndex = mInOutputWorkflowTable.getSelectedRow();
			TAB_TSheetWrapper sheet = (TAB_TSheetWrapper) mInOutputWorkflowTable.getModel().getValueAt(modelIndex, 0);
			D_TKongsbergOrdersDetails.this.showInTasksView(Collections.singletonList(sheet));
		}
	}

	private class QueuedOnTableClickHandler extends MouseAdapter {
		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 1)
				return;
			int										modelIndex = mQueuedOnTable.getSelectedRow();
			TAB_TJobWrapper job = (TAB_TJobWrapper) mQueuedOnTable.getModel().getValueAt(modelIndex, 0);
			D_TKongsbergOrdersDetails.this.showInTableQueueView(Collections.singletonList(job));
		}
	}

	/**
	 * The pie-chart pane.
	 */
	private static class PieChartPane extends BG_TPieChart {
		/**
		 * The order.
		 */
		private TAB_TOrderWrapper	mOrder;
		/**
		 * Color for one-ups in gang run (waiting phase).
		 */
		public static final Color	COLOR_IN_GANG_RUN = ORANGE;
		/**
		 * Color for sheets in output workflow (nesting phase).
		 */
		public static final Color	COLOR_IN_OUTPUT_WORKFLOW = BLUE;
		/**
		 * Color for jobs queued on table (cutting phase).
		 */
		public static final Color	COLOR_QUEUED_ON_TABLE = GREY;
		/**
		 * Color for done items.
		 */
		public static final Color	COLOR_DONE = GREEN;

		/**
		 * Converts the order to pie-chart data.
		 *
		 * @param order
		 *            The order to convert - can be null.
		 * @return The order in pie-chart data format.
		 */
		public static List<BG_TPieChartData> toPieChartData(TAB_TOrderWrapper order) {
			// A null order gives null data, which setData receives when the selection is cleared.
			if (order == null)
				return null;
			Color			c0 = COLOR_IN_OUTPUT_WORKFLOW;
			Color			c1 = COLOR_QUEUED_ON_TABLE;
			Color			c2 = COLOR_IN_GANG_RUN;
			Color			c3 = COLOR_DONE;

			int				amount = order.getAmount();
			int				oneUpsToBeProcessed = order.getWaitingPhase();
			int				sheetsToBeProcessed = order.getNestingPhase();
			int				sheetsInProcess = order.getCuttingPhase();
			int				sheetsDone = order.getDone();

			// There are always four slices in a fixed order: done, cutting, nesting, waiting. A
			// count of zero or below gives a slice with value 0 and error 0.
			Vector<BG_TPieChartData>	pieChartData = new Vector<BG_TPieChartData>();
			// done
			if (sheetsDone > 0) {
				// The error is how far a count goes past the ordered amount. For example, an
				// amount of 10 with 13 done gives value 13 and error 3; with 8 done the error is
				// 0.
				double	error = 0.0;
				if (sheetsDone > amount)
					error = sheetsDone - amount;
				pieChartData.add(new BG_TPieChartData(c3, Loc.translate("devices.column.DONE"), sheetsDone, error));
			} else
				pieChartData.add(new BG_TPieChartData(c3, Loc.translate("devices.column.DONE"), 0, 0));

			// cutting phase
			if (sheetsInProcess > 0) {
				double	error = 0.0;
				if (sheetsInProcess > amount)
					error = sheetsInProcess - amount;
				pieChartData.add(new BG_TPieChartData(c1, Loc.translate("devices.column.CUTTING_PHASE"), sheetsInProcess, error));
			} else
				pieChartData.add(new BG_TPieChartData(c1, Loc.translate("devices.column.CUTTING_PHASE"), 0, 0));

			// nesting Phase
			if (sheetsToBeProcessed > 0) {
				double	error = 0.0;
				if (sheetsToBeProcessed > amount)
					error = sheetsToBeProcessed - amount;
				pieChartData.add(new BG_TPieChartData(c0, Loc.translate("devices.column.NESTING_PHASE"), sheetsToBeProcessed, error));
			} else
				pieChartData.add(new BG_TPieChartData(c0, Loc.translate("devices.column.NESTING_PHASE"), 0, 0));

			// waiting Phase
			if (oneUpsToBeProcessed > 0) {
				double	error = 0.0;
				if (oneUpsToBeProcessed > amount)
					error = oneUpsToBeProcessed - amount;
				pieChartData.add(new BG_TPieChartData(c2, Loc.translate("devices.column.WAITING_PHASE"), oneUpsToBeProcessed, error));
			} else
				pieChartData.add(new BG_TPieChartData(c2, Loc.translate("devices.column.WAITING_PHASE"), 0, 0));

			return pieChartData;
		}


		/**
		 * Creates a pie chart pane.
		 */
		public PieChartPane() {
		}
		/**
		 * Sets the order to render in the pie-chart. Updates of the same order are animated.
		 *
		 * @param order
		 *            The order to render.
		 */
		public void setOrder(TAB_TOrderWrapper order) {
			// An order with a new ID, a first order or a cleared order gets new data at once.
			// mOrder's ID must be non-null, since it is compared with equals.
			if (mOrder == null || order == null || !mOrder.getOrderID().equals(order.getOrderID())) {
				mOrder = order;
				setData(toPieChartData(order));
				return;
			}
			List<BG_TPieChartData>	pieChartData = toPieChartData(order);
			mOrder = order;
			// A refresh of the same order animates the slices from their old values over 800 ms.
			setDataAnimated(pieChartData, 800);
		}
	}

}
