/*
 * Shows the details of one press plate set: a pie chart of its image counts by state, its job,
 * order, due date, customer and folder fields, and tables of its press plates and merged plates.
 * setPressPlateSet fills the chart and fields and then empties both plate tables, so the caller
 * sets the plate lists afterwards through setPressPlates and setMergedPlates. Each of those
 * setters stores its list and reruns updateInterventionActions, which filters the stored lists by
 * state string into four clickable intervention tables and hides those that end up empty. Buttons
 * and single clicks on those tables collect ids from the shown rows and hand them to the frame
 * context to open the plate merger, the tasks view or the exposer queue.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TURILabel;
import com.ralletor.bg.core.server.ui.general.chart.BG_TPieChart;
import com.ralletor.bg.core.server.ui.general.chart.BG_TPieChartData;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDisclosablePane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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

/**
 * Details panel used in the overview.
 */
public class PL_TOverviewDetailsPanel extends BG_TDetailsPane {

    /**
     * Frame context used to open other views and to reach the proxy provider; getPLProxy returns
     * null when it is null, but the navigation helpers call it directly.
     */
    private PL_TFrameContext mContext;
    private JLabel mJobDescription;
    private JLabel mOrderId;
    private JLabel mDueDate;
    private JLabel mCustomer;
    private JLabel mCustomerName;

    /**
     * Folder value that carries both display text and a URI; setPressPlateSet sets both, and
     * clears both to null when no set is shown.
     */
    private BG_TURILabel mFolder;

    private PieChart mPieChart;

    /**
     * Rows are the press plates from mPressPlates whose state is "ST05:MQ"; clicking a row or the
     * pane's button leads to the plate merger.
     */
    private BG_TListTable<PL_TPlateSepWrapper> mInPlateMergerPressPlatesTable;
    private BG_TDisclosablePane mInPlateMergerContainer;

    /**
     * Holds distinct output workflow task ids rather than plate objects, so it uses the default
     * renderer and its click handler casts rows to String.
     */
    private BG_TListTable<String> mInOutputWorkflowTable;
    private BG_TDisclosablePane mInOutputWorkflowContainer;

    /**
     * Rows are merged plates whose state is "MP:QUEUED"; the exposer queue action groups them by
     * device.
     */
    private BG_TListTable<PL_TFlexoPlateWrapper> mQueuedOnCDITable;
    private BG_TDisclosablePane mQueuedOnCDIContainer;

    /**
     * Press plates in state "ST50:EXP_ERROR"; their output workflow task ids lead to the tasks
     * view.
     */
    private BG_TListTable<PL_TPlateSepWrapper> mErroredPressPlatesTable;
    private BG_TDisclosablePane mErroredPressPlatesContainer;

    /**
     * Plain, non-roll-over tables listing every press plate and merged plate given to the setters;
     * they have no click handlers.
     */
    private BG_TListTable<PL_TPlateSepWrapper> mPressPlatesTable;
    private BG_TDisclosablePane mPressPlatesContainer;

    private BG_TListTable<PL_TFlexoPlateWrapper> mMergedPlatesTable;
    private BG_TDisclosablePane mMergedPlatesContainer;

    /**
     * Wraps a separator and the four intervention panes so the whole section, separator included,
     * can be hidden when no intervention table has rows.
     */
    private JPanel mInterventionsContainer;

    /**
     * Everything shown in the panel; hidden while no press plate set is shown.
     */
    private JPanel mContent;

    /**
     * Latest lists passed to setPressPlates and setMergedPlates; updateInterventionActions filters
     * them, and null means the list was cleared.
     */
    private List<PL_TPlateSepWrapper> mPressPlates;
    private List<PL_TFlexoPlateWrapper> mMergedPlates;

    /**
     * Constructs a new {@code PL_TOverviewDetailsPanel}.
     *
     * @param context the context.
     */
    public PL_TOverviewDetailsPanel(PL_TFrameContext context)
    {
        mContext = context;

        // Value labels start empty and are filled by setPressPlateSet.
        mJobDescription = createValueComponent("");
        mOrderId = createValueComponent("");
        mDueDate = createValueComponent("");
        mCustomer = createValueComponent("");
        mCustomerName = createValueComponent("");

        mFolder = createURIValueComponent();

        // Pie chart //
        mPieChart = new PieChart();
        // The formatter shows each slice's value as a whole number.
        mPieChart.setInfoFormatter(PieChart.getInfoFormatter());

        // Each go-to button is placed on the intervention pane whose rows its action reads, e.g.
        // the plate merger button on the "ST05:MQ" pane and the related tasks button on the error
        // pane.
        BG_TButton inPlateMergerButton = createGoToButton(new ShowInPlateMergerAction(),
                Loc.translate("devices.tooltip.SHOW_PRESS_PLATES_IN_PLATE_MERGER"));
        BG_TButton outputWorkflowButton = createGoToButton(new ShowOutputWorkflowsAction(),
                Loc.translate("devices.tooltip.SHOW_OUTPUT_WORKFLOWS_IN_TASKS_VIEW"));
        BG_TButton exposerQueueButton = createGoToButton(new ShowInExposerQueueAction(),
                Loc.translate("devices.tooltip.SHOW_MERGED_PLATES_IN_EXPOSER_QUEUE"));
        BG_TButton relatedTasksButton = createGoToButton(new ShowRelatedTasksAction(),
                Loc.translate("devices.tooltip.SHOW_RELATED_TASKS"));

        // Pie chart container //
        BG_TPageBox chartContainer = new BG_TPageBox();
        chartContainer.setBorder(new EmptyBorder(15, 5, 0, 5));
        chartContainer.add(mPieChart);

        // Parameter container //
        BG_TParameterGroup paramGroup = new BG_TParameterGroup(true);

        BG_TPageBox parameterContainer = new BG_TPageBox();
        parameterContainer.setBorder(new EmptyBorder(0, 26, 0, 0));
        // All six rows share one parameter group, passed to every BG_TParameterContainer.
        parameterContainer.add(new BG_TParameterContainer(
                paramGroup, mJobDescription, createLabel(Loc.translate("pilot2.label.jobdescription"))));
        parameterContainer.add(new BG_TParameterContainer(
                paramGroup, mOrderId, createLabel(Loc.translate("pilot2.label.orderid"))));
        parameterContainer.add(new BG_TParameterContainer(
                paramGroup, mDueDate, createLabel(Loc.translate("pilot2.label.due"))));
        parameterContainer.add(new BG_TParameterContainer(
                paramGroup, mCustomer, createLabel(Loc.translate("p.lab.cusid"))));
        parameterContainer.add(new BG_TParameterContainer(
                paramGroup, mCustomerName, createLabel(Loc.translate("p.lab.cusnam"))));
        parameterContainer.add(new BG_TParameterContainer(
                paramGroup, mFolder, createLabel(Loc.translate("applications.label.folder"))));

        // Interventions //
        mInPlateMergerPressPlatesTable = createDefaultTable(new PressPlateCellRenderer(), true);
        // The four intervention tables are roll-over tables with a hand cursor and a click
        // handler; the two plate lists created below are plain tables.
        mInPlateMergerPressPlatesTable.addMouseListener(new InPlateMergerClickHandler());

        mInOutputWorkflowTable = createDefaultTable(new BG_TDefaultTableCellRenderer(), true);
        mInOutputWorkflowTable.addMouseListener(new InOutputWorkflowClickHandler());

        mQueuedOnCDITable = createDefaultTable(new MergedPlateCellRenderer(), true);
        mQueuedOnCDITable.addMouseListener(new QueuedOnCDIClickHandler());

        mErroredPressPlatesTable = createDefaultTable(new PressPlateCellRenderer(), true);
        mErroredPressPlatesTable.addMouseListener(new ErroredPressPlateClickHandler());

        mPressPlatesTable = createDefaultTable(new PressPlateCellRenderer(), false);
        mMergedPlatesTable = createDefaultTable(new MergedPlateCellRenderer(), false);

        // Each intervention pane's icon is a legend icon in the color of its matching pie slice:
        // PURPLE for images in the plate merger, BLUE for the output workflow, GREY for the CDI
        // queue and ORANGE for image errors, so the panes line up with the chart.
        mInPlateMergerContainer = new BG_TDisclosablePane();
        mInPlateMergerContainer.setBackground(mInPlateMergerPressPlatesTable.getBackground());
        mInPlateMergerContainer.setTitle(Loc.translate("devices.label.IN_PLATE_MERGER"));
        mInPlateMergerContainer.setIcon(mPieChart.createLegendIcon(BG_TPieChart.PURPLE));
        mInPlateMergerContainer.setContent(mInPlateMergerPressPlatesTable);
        mInPlateMergerContainer.setBorder(new EmptyBorder(4, 0, 0, 0));
        mInPlateMergerContainer.addButton(inPlateMergerButton);

        mInOutputWorkflowContainer = new BG_TDisclosablePane();
        mInOutputWorkflowContainer.setBackground(mInOutputWorkflowTable.getBackground());
        mInOutputWorkflowContainer.setTitle(Loc.translate("devices.label.IN_OUTPUT_WORKFLOW"));
        mInOutputWorkflowContainer.setIcon(mPieChart.createLegendIcon(BG_TPieChart.BLUE));
        mInOutputWorkflowContainer.setContent(mInOutputWorkflowTable);
        mInOutputWorkflowContainer.setBorder(new EmptyBorder(4, 0, 0, 0));
        mInOutputWorkflowContainer.addButton(outputWorkflowButton);

        mQueuedOnCDIContainer = new BG_TDisclosablePane();
        mQueuedOnCDIContainer.setBackground(mQueuedOnCDITable.getBackground());
        mQueuedOnCDIContainer.setTitle(Loc.translate("devices.label.QUEUED_ON_CDI"));
        mQueuedOnCDIContainer.setIcon(mPieChart.createLegendIcon(BG_TPieChart.GREY));
        mQueuedOnCDIContainer.setContent(mQueuedOnCDITable);
        mQueuedOnCDIContainer.setBorder(new EmptyBorder(4, 0, 0, 0));
        mQueuedOnCDIContainer.addButton(exposerQueueButton);

        mErroredPressPlatesContainer = new BG_TDisclosablePane();
        mErroredPressPlatesContainer.setBackground(mErroredPressPlatesTable.getBackground());
        mErroredPressPlatesContainer.setTitle(Loc.translate("devices.label.IN_ERROR"));
        mErroredPressPlatesContainer.setIcon(mPieChart.createLegendIcon(BG_TPieChart.ORANGE));
        mErroredPressPlatesContainer.setContent(mErroredPressPlatesTable);
        mErroredPressPlatesContainer.setBorder(new EmptyBorder(4, 0, 0, 0));
        mErroredPressPlatesContainer.addButton(relatedTasksButton);

        mPressPlatesContainer = new BG_TDisclosablePane();
        mPressPlatesContainer.setBackground(mPressPlatesTable.getBackground());
        mPressPlatesContainer.setTitle(Loc.translate("devices.label.PRESS_PLATES"));
        mPressPlatesContainer.setContent(mPressPlatesTable);
        mPressPlatesContainer.setBorder(new EmptyBorder(4, 0, 0, 0));

        mMergedPlatesContainer = new BG_TDisclosablePane();
        mMergedPlatesContainer.setBackground(mPressPlatesTable.getBackground());
        mMergedPlatesContainer.setTitle(Loc.translate("devices.label.MERGED_PLATES"));
        mMergedPlatesContainer.setContent(mMergedPlatesTable);
        mMergedPlatesContainer.setBorder(new EmptyBorder(4, 0, 0, 0));

        BG_TPageBox interventionsBox = new BG_TPageBox();
        interventionsBox.setBorder(new EmptyBorder(0, 5, 0, 5));
        interventionsBox.add(mInPlateMergerContainer);
        interventionsBox.add(mInOutputWorkflowContainer);
        interventionsBox.add(mQueuedOnCDIContainer);
        interventionsBox.add(mErroredPressPlatesContainer);

        mInterventionsContainer = new BG_TPageBox();
        mInterventionsContainer.add(createSeparator());
        mInterventionsContainer.add(interventionsBox);

        BG_TPageBox platesBox = new BG_TPageBox();

        platesBox.setBorder(new EmptyBorder(4, 5, 0, 5));
        platesBox.add(mPressPlatesContainer);
        platesBox.add(Box.createVerticalStrut(6));
        platesBox.add(mMergedPlatesContainer);

        // Content container //
        mContent = new BG_TPageBox();
        // Top-to-bottom order: chart, separator, job fields, interventions with their own leading
        // separator, separator, plate lists.
        mContent.add(chartContainer);
        mContent.add(createSeparator());
        mContent.add(parameterContainer);
        mContent.add(mInterventionsContainer);
        mContent.add(createSeparator());
        mContent.add(platesBox);

        // Layout //
        setLayout(new BorderLayout());
        // NORTH keeps the content at its preferred height at the top instead of stretching it over
        // the whole pane.
        add(mContent, BorderLayout.NORTH);
    }

    /**
     * Shows one press plate set, or hides the content when given null. The chart is updated first,
     * then the labels; both plate tables are emptied at the end, so setPressPlates and
     * setMergedPlates must be called after this method, not before, or their lists are dropped.
     */
    public void setPressPlateSet(PL_TPlateSepWrapper pressPlateSet)
    {
        mPieChart.setPressPlateSet(pressPlateSet);

        if (pressPlateSet != null) {
            mJobDescription.setText(pressPlateSet.getJobDesc());
            mOrderId.setText(pressPlateSet.getOrderId());
            mCustomer.setText(pressPlateSet.getCustomerId());
            mCustomerName.setText(pressPlateSet.getCustomerName());
            mFolder.setText(pressPlateSet.getFolderStr());
            // A failure while reading or setting the folder URI is printed and skipped, so the due
            // date and content visibility are still set.
            try {
                mFolder.setURI(pressPlateSet.getFolderUrl().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            Date dueDate = pressPlateSet.getDueDate();
            // A missing due date shows a single space; otherwise the date is formatted with the
            // default locale's date-time format.
            mDueDate.setText(dueDate != null ? DateFormat.getDateTimeInstance().format(dueDate) : " ");

            mContent.setVisible(true);
        } else {
            // For null the labels and folder URI are cleared as well as hidden, so showing a later
            // set does not briefly reveal old values.
            mContent.setVisible(false);

            mJobDescription.setText(null);
            mOrderId.setText(null);
            mDueDate.setText(null);
            mCustomer.setText(null);
            mCustomerName.setText(null);
            mFolder.setText(null);
            mFolder.setURI(null);
        }
        // Both calls run updateInterventionActions; once both stored lists are null, all four
        // intervention panes and their section are hidden.
        setPressPlates(null);
        setMergedPlates(null);
    }

    /**
     * Stores the press plate list, shows it in the plain press plate table and refreshes the
     * intervention tables from it. The model reads the given list directly rather than a copy.
     * Unlike setMergedPlates, an empty non-null list still shows the pane, titled with a count of
     * 0; only null hides it.
     */
    public void setPressPlates(List<PL_TPlateSepWrapper> pressPlates)
    {
        mPressPlates = pressPlates;

        DefaultListTableModel<PL_TPlateSepWrapper> model =
                new DefaultListTableModel<>(pressPlates);

        if (pressPlates != null) {
            mPressPlatesContainer.setVisible(true);
            // Title is the translated label plus the count, e.g. five plates give the label
            // followed by " 5".
            mPressPlatesContainer.setTitle(Loc.translate("devices.label.PRESS_PLATES") + " " + pressPlates.size());
        } else {
            mPressPlatesContainer.setTitle(" ");
            mPressPlatesContainer.setVisible(false);
        }
        mPressPlatesTable.setModel(model);

        updateInterventionActions();
    }

    /**
     * Same flow as setPressPlates, but the merged plates pane is hidden for both null and an empty
     * list.
     */
    public void setMergedPlates(List<PL_TFlexoPlateWrapper> mergedPlates)
    {
        mMergedPlates = mergedPlates;

        DefaultListTableModel<PL_TFlexoPlateWrapper> model =
                new DefaultListTableModel<>(mergedPlates);

        if (mergedPlates != null && !mergedPlates.isEmpty()) {
            mMergedPlatesContainer.setVisible(true);
            mMergedPlatesContainer.setTitle(Loc.translate("devices.label.MERGED_PLATES") + " " + mergedPlates.size());
        } else {
            mMergedPlatesContainer.setTitle(" ");
            mMergedPlatesContainer.setVisible(false);
        }
        mMergedPlatesTable.setModel(model);

        updateInterventionActions();
    }

    /**
     * Builds a one-column table whose real rows come later from a DefaultListTableModel; the
     * DefaultTableModel given here is replaced when a setter or updateInterventionActions calls
     * setModel. Roll-over tables also get a hand cursor to show their rows are clickable.
     */
    private <E> BG_TListTable<E> createDefaultTable(TableCellRenderer cellRenderer, boolean rollOver)
    {
        BG_TListTable<E> table;
        if (rollOver) {
            // Create roll-over table //
            table = new RollOverTable<>(new DefaultTableModel());
            table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        } else {
            // Create ordinary table //
            table = new BG_TListTable<>(new DefaultTableModel());
        }

        // Adds six pixels to the table's current row height.
        table.setRowHeight(table.getRowHeight() + 6);
        table.setColumnCount(1);
        // The renderer turns each row's object into its displayed text.
        table.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
        return table;
    }

    private void showInPlateMerger(String mergeQueueName, List<String> mergeQueueImageIds)
    {
        mContext.showInPlateMerger(mergeQueueName, mergeQueueImageIds);
    }

    private void showInTasksView(List<String> taskIds)
    {
        // show the corresponding tasks in the tasks view //
        mContext.showInTasksView(taskIds, true);
    }

    /**
     * The map goes from device name to the flexo ids to show for that device.
     */
    private void showInExposerQueueView(Hashtable<String, List<String>> exposers)
    {
        mContext.showInExposerQueue(exposers);
    }

    /**
     * Rebuilds the four intervention tables from mPressPlates and mMergedPlates. Each table gets a
     * fresh model holding only the rows whose getExpState equals its state string, its pane title
     * gets the row count, and the pane is shown only when that count is above zero; a null source
     * list hides its panes. Called at the end of both setters so the tables follow the stored
     * lists.
     */
    private void updateInterventionActions()
    {
        if (mPressPlates != null) {
            Vector<PL_TPlateSepWrapper> values = new Vector<>();

            for (PL_TPlateSepWrapper value : mPressPlates) {
                if ("ST05:MQ".equals(value.getExpState())) {
                    values.add(value);
                }
            }
            DefaultListTableModel<PL_TPlateSepWrapper> model =
                    new DefaultListTableModel<>(values);

            mInPlateMergerPressPlatesTable.setModel(model);

            mInPlateMergerContainer.setTitle(Loc.translate("devices.label.IN_PLATE_MERGER") + " " + model.getRowCount());
            mInPlateMergerContainer.setVisible(model.getRowCount() > 0);
        } else {
            mInPlateMergerContainer.setVisible(false);
        }

        if (mPressPlates != null) {
            Vector<String> values = new Vector<>();

            // Only the task ids are kept, each once in first-seen order: matching plates with ids
            // A, B, A give two rows, A and B, and a title count of 2.
            for (PL_TPlateSepWrapper value : mPressPlates) {
                if ("ST07:MP".equals(value.getExpState())) {
                    String owfId = value.getTaskIdOWF();
                    if (!values.contains(owfId)) {
                        values.add(owfId);
                    }
                }
            }
            DefaultListTableModel<String> model =
                    new DefaultListTableModel<>(values);

            mInOutputWorkflowTable.setModel(model);

            mInOutputWorkflowContainer.setTitle(Loc.translate("devices.label.IN_OUTPUT_WORKFLOW") + " " + model.getRowCount());
            mInOutputWorkflowContainer.setVisible(model.getRowCount() > 0);
        } else {
            mInOutputWorkflowContainer.setVisible(false);
        }

        // The "MP:QUEUED" table is the only one fed from the merged plates list, so it changes
        // with setMergedPlates while the other three follow setPressPlates.
        if (mMergedPlates != null) {
            Vector<PL_TFlexoPlateWrapper> values = new Vector<>();

            for (PL_TFlexoPlateWrapper value : mMergedPlates) {
                if ("MP:QUEUED".equals(value.getExpState())) {
                    values.add(value);
                }
            }
            DefaultListTableModel<PL_TFlexoPlateWrapper> model =
                    new DefaultListTableModel<>(values);

            mQueuedOnCDITable.setModel(model);

            mQueuedOnCDIContainer.setTitle(Loc.translate("devices.label.QUEUED_ON_CDI") + " " + model.getRowCount());
            mQueuedOnCDIContainer.setVisible(model.getRowCount() > 0);
        } else {
            mQueuedOnCDIContainer.setVisible(false);
        }

        if (mPressPlates != null) {
            Vector<PL_TPlateSepWrapper> values = new Vector<>();

            for (PL_TPlateSepWrapper value : mPressPlates) {
                if ("ST50:EXP_ERROR".equals(value.getExpState())) {
                    values.add(value);
                }
            }
            DefaultListTableModel<PL_TPlateSepWrapper> model =
                    new DefaultListTableModel<>(values);

            mErroredPressPlatesTable.setModel(model);

            mErroredPressPlatesContainer.setTitle(Loc.translate("devices.label.IN_ERROR") + " " + model.getRowCount());
            mErroredPressPlatesContainer.setVisible(model.getRowCount() > 0);
        } else {
            mErroredPressPlatesContainer.setVisible(false);
        }

        // Component.isVisible reads each pane's own flag just set above, so the section shows
        // whenever at least one pane has rows, even before the panel is on screen.
        mInterventionsContainer.setVisible(mInPlateMergerContainer.isVisible() ||
                mInOutputWorkflowContainer.isVisible() || mQueuedOnCDIContainer.isVisible() ||
                mErroredPressPlatesContainer.isVisible());
    }

    /**
     * Returns null when there is no frame context; otherwise asks the context's proxy provider for
     * the PL_TProxy resource, and any exception it throws reaches the caller.
     */
    private PL_TProxy getPLProxy() throws Exception
    {
        if (mContext == null) {
            return null;
        }
        return mContext.GetProxyProvider().getResource(PL_TProxy.class);
    }

    /**
     * Queries all merge queue image rows whose first column from PL_IIF.sMQImgsCols is among the
     * given press plate set ids, using an " in " filter. The result is a fixed-size list backed by
     * the returned array, so callers build new lists instead of removing entries.
     */
    private List<MQ_TQEntryWrapper> getMergeQueueEntries(List<String> pressPlateSetIds) throws Exception
    {
        PL_TProxy proxy = getPLProxy();

        DB_TFilterSet filterSet = new DB_TFilterSet();
        filterSet.Add(new DB_TFilter(PL_IIF.sMQImgsCols[0], " in ", pressPlateSetIds.toArray()));

        return Arrays.asList(proxy.QueryMQImgsAll(filterSet, new short[] {0}));
    }

    // *********************************************************************** //
    // Roll-over table //
    // *********************************************************************** //

    private class RollOverTable<E> extends BG_TListTable<E> {

        /**
         * Index of the row under the mouse, or -1 when none; rowAtPoint also yields -1 when the
         * pointer is below the last row, which clears the highlight.
         */
        private int mRollOverIndex = -1;

        public RollOverTable(TableModel model)
        {
            super(model);

            RollOverHandler rollOverHandler = new RollOverHandler();
            addMouseMotionListener(rollOverHandler);
            addMouseListener(rollOverHandler);

            // Not focusable, so clicking a row does not take keyboard focus.
            setFocusable(false);
        }

        /**
         * Every row gets the table's own colors, with the hovered row's background darkened by
         * 0.15 through BG_TColor, so the roll-over shade is the only row highlight.
         */
        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
        {
            Component component = super.prepareRenderer(renderer, row, column);
            if (row == mRollOverIndex) {
                component.setForeground(getForeground());
                component.setBackground(BG_TColor.createDarkerColor(getBackground(), 0.15f));

            } else {
                component.setForeground(getForeground());
                component.setBackground(getBackground());
            }
            return component;
        }

        @Override
        public void removeNotify()
        {
            // Resets the hover row when the table leaves its hierarchy, so no stale highlight
            // shows when it is added again without a mouse exit event.
            mRollOverIndex = -1;
            super.removeNotify();
        }

        private class RollOverHandler extends MouseInputAdapter {

            @Override
            public void mouseExited(MouseEvent ev)
            {
                mRollOverIndex = -1;
                repaint();
            }

            @Override
            public void mouseMoved(MouseEvent ev)
            {
                // Repaints only when the hovered row changes, not on every mouse movement within a
                // row.
                int row = rowAtPoint(ev.getPoint());
                if (row != mRollOverIndex) {
                    mRollOverIndex = row;
                    repaint();
                }
            }
        }
    }

    // *********************************************************************** //
    // Actions //
    // *********************************************************************** //

    @SuppressWarnings("serial")
    private class ShowInPlateMergerAction extends AbstractAction {
        /**
         * Opens the plate merger on the merge queue entries of every press plate set shown in the
         * "ST05:MQ" table. It looks the entries up by set id, and when they lie on more than one
         * merge queue it asks the user to pick one and keeps only that queue's entries. Any
         * exception, including from the proxy lookup, is printed and the action stops there.
         */
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            try {
                // get the ids of all shown (pressplate set) entries //
                int pressPlateSetCount = mInPlateMergerPressPlatesTable.getModel().getRowCount();

                List<String> pressPlateSetIds = new ArrayList<>(pressPlateSetCount);

                for (int i = 0; i < pressPlateSetCount; i++) {
                    PL_TPlateSepWrapper pressPlateSet = (PL_TPlateSepWrapper) mInPlateMergerPressPlatesTable.getModel().getValueAt(i, 0);
                    pressPlateSetIds.add(pressPlateSet.getId());
                }

                // get the corresponding plates from the DB //
                List<MQ_TQEntryWrapper> mergingPlates = getMergeQueueEntries(pressPlateSetIds);

                Window window;
                String mergeQueue;

                // get the merge queue name, if more than one ask the user //
                HashSet<String> values = new HashSet<>();
                // The HashSet gives the distinct queue names; entries on queues Q1, Q2, Q1 yield
                // two names and so the selection dialog, while entries all on Q1 take the other
                // branch and use the first entry's queue name.
                for (MQ_TQEntryWrapper mergingPlate : mergingPlates) {
                    values.add(mergingPlate.getMQName());
                }

                if (values.size() > 1) {
                    String[] mqs = new String[values.size()];
                    values.toArray(mqs);

                    window = SwingUtilities.getWindowAncestor(PL_TOverviewDetailsPanel.this);

                    BG_TTableSelectionDialog<String> dialog =
                            new BG_TTableSelectionDialog<>(window, Loc.translate("devices.column.MERGE_QUEUE_NAME"),
                            new BG_TDefaultFormatter());
                    dialog.setTitle(Loc.translate("applications.title.SELECT"));
                    dialog.setMessage(Loc.translate("devices.message.SELECT_MERGE_QUEUE"));
                    dialog.setValues(Arrays.asList(mqs));
                    dialog.setVisible(true);

                    List<String> mergeQueues = dialog.getSelectedValues();

                    // Cancelling, or choosing zero or several queues, ends the action without
                    // opening anything.
                    if (mergeQueues == null || mergeQueues.size() != 1) {
                        // abort //
                        return;
                    }
                    mergeQueue = mergeQueues.get(0);

                    // only keep entries in the list that are merging on the selected mq //
                    List<MQ_TQEntryWrapper> tmp = new ArrayList<>(mergingPlates.size());
                    for (MQ_TQEntryWrapper mergingPlate : mergingPlates) {
                        if (mergeQueue.equals(mergingPlate.getMQName())) {
                            tmp.add(mergingPlate);
                        }
                    }
                    // A new list is built because mergingPlates comes from Arrays.asList and
                    // cannot shrink.
                    mergingPlates = tmp;
                } else {
                    // only one merge queue in the list //
                    mergeQueue = mergingPlates.get(0).getMQName();
                }

                // get the mq ids //
                List<String> mqIds = new ArrayList<>();
                // The plate merger is given merge queue entry ids, not press plate set ids.
                for (MQ_TQEntryWrapper mergingPlate : mergingPlates) {
                    mqIds.add(mergingPlate.getId());
                }

                showInPlateMerger(mergeQueue, mqIds);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @SuppressWarnings("serial")
    private class ShowOutputWorkflowsAction extends AbstractAction {
        /**
         * Opens the tasks view on every id shown in the output workflow table; the ids are already
         * distinct because updateInterventionActions drops duplicates.
         */
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            // get the ids of all shown entries //
            int rowCount = mInOutputWorkflowTable.getModel().getRowCount();

            List<String> owfIds = new ArrayList<>(rowCount);

            for (int i = 0; i < rowCount; i++) {
                String owfId = (String) mInOutputWorkflowTable.getModel().getValueAt(i, 0);
                owfIds.add(owfId);
            }

            showInTasksView(owfIds);
        }
    }

    @SuppressWarnings("serial")
    private class ShowInExposerQueueAction extends AbstractAction {
        /**
         * Groups the flexo ids of all rows in the queued table by device and opens the exposer
         * queue view, skipping it when the table is empty. Example: rows (D1, f1), (D2, f2), (D1,
         * f3) become {D1: [f1, f3], D2: [f2]}. Hashtable accepts no null key or value, so each row
         * needs a device name.
         */
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            // get the flexo for each exposer //
            Hashtable<String, List<String>> exposers = new Hashtable<>();

            int rowCount = mQueuedOnCDITable.getModel().getRowCount();
            for (int i = 0; i < rowCount; i++) {
                PL_TFlexoPlateWrapper flexo = (PL_TFlexoPlateWrapper) mQueuedOnCDITable.getModel().getValueAt(i, 0);
                String exposer = flexo.getDevice();
                String flexoId = flexo.getFlexoId();

                List<String> flexoIds = exposers.get(exposer);
                if (flexoIds == null) {
                    flexoIds = new ArrayList<>();
                    exposers.put(exposer, flexoIds);
                }
                flexoIds.add(flexoId);
            }
            if (!exposers.isEmpty()) {
                showInExposerQueueView(exposers);
            }
        }
    }

    @SuppressWarnings("serial")
    private class ShowRelatedTasksAction extends AbstractAction {
        /**
         * Opens the tasks view on the output workflow task ids of all errored press plates, each
         * id once and in row order, with null ids left out.
         */
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            // get the related owf's //
            List<String> owfIds = new ArrayList<>();

            int rowCount = mErroredPressPlatesTable.getModel().getRowCount();
            for (int i = 0; i < rowCount; i++) {
                PL_TPlateSepWrapper pressPlateSet = (PL_TPlateSepWrapper) mErroredPressPlatesTable.getModel().getValueAt(i, 0);
                String owfId = pressPlateSet.getTaskIdOWF();

                if (owfId != null && !owfIds.contains(owfId)) {
                    owfIds.add(owfId);
                }
            }
            showInTasksView(owfIds);
        }
    }

    // *********************************************************************** //
    // Cell renderers //
    // *********************************************************************** //

    private class PressPlateCellRenderer extends BG_TDefaultTableCellRenderer {

        /**
         * Shows the press plate's file name; isSelected is forced to false so rows never draw as
         * selected. A null value is passed on unchanged.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            PL_TPlateSepWrapper pressPlate = (PL_TPlateSepWrapper) value;

            if (pressPlate != null) {
                value = pressPlate.getFileName();
            }
            return super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);
        }
    }

    private class MergedPlateCellRenderer extends BG_TDefaultTableCellRenderer {

        /**
         * Same as PressPlateCellRenderer but for merged plates, showing the flexo name.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            PL_TFlexoPlateWrapper flexo = (PL_TFlexoPlateWrapper) value;

            if (flexo != null) {
                value = flexo.getFlexoName();
            }
            return super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);
        }
    }

    /**
     * Read-only single-column model over a list; each row's value is the list element itself,
     * whatever column is asked for. It reads the given list directly rather than a copy, and a
     * null list gives zero rows.
     */
    private class DefaultListTableModel<E> extends AbstractTableModel {

        private List<E> mRowEntries;

        /**
         * Constructs a new {@code DefaultListTableModel}.
         */
        public DefaultListTableModel(List<E> rowEntries)
        {
            mRowEntries = rowEntries;
        }

        @Override
        public int getRowCount()
        {
            if (mRowEntries == null) {
                return 0;
            }
            return mRowEntries.size();
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return mRowEntries.get(rowIndex);
        }
    }

    // *********************************************************************** //
    // Handlers //
    // *********************************************************************** //

    /**
     * Handles a single click on a merge queue entry.
     */
    private class InPlateMergerClickHandler extends MouseAdapter {

        /**
         * Reacts only to single left clicks. Takes the selected row, looks up that press plate
         * set's merge queue entries and opens the plate merger only when exactly one entry comes
         * back; otherwise nothing happens. Lookup errors are printed.
         */
        @Override
        public void mouseClicked(MouseEvent ev)
        {
            if (ev.getButton() != MouseEvent.BUTTON1 || ev.getClickCount() != 1) {
                return;
            }
            int index = mInPlateMergerPressPlatesTable.getSelectedRow();

            PL_TPlateSepWrapper pressPlateSet = (PL_TPlateSepWrapper) mInPlateMergerPressPlatesTable.getModel().getValueAt(index, 0);
            String pressPlateSetImageId = pressPlateSet.getId();

            try {
                // get the image //
                List<MQ_TQEntryWrapper> mergeQueueEntries = getMergeQueueEntries(Collections.singletonList(pressPlateSetImageId));

                if (mergeQueueEntries.size() == 1) {
                    MQ_TQEntryWrapper mergeQueueEntry = mergeQueueEntries.get(0);

                    String mergeQueueName = mergeQueueEntry.getMQName();
                    String mergeQueueEntryId = mergeQueueEntry.getId();

                    showInPlateMerger(mergeQueueName, Collections.singletonList(mergeQueueEntryId));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles a single click on an errored press plate.
     */
    private class ErroredPressPlateClickHandler extends MouseAdapter {

        /**
         * On a single left click, opens the tasks view on the output workflow task of the selected
         * errored plate.
         */
        @Override
        public void mouseClicked(MouseEvent ev)
        {
            if (ev.getButton() != MouseEvent.BUTTON1 || ev.getClickCount() != 1) {
                return;
            }
            int index = mErroredPressPlatesTable.getSelectedRow();

            PL_TPlateSepWrapper pressPlateSet = (PL_TPlateSepWrapper) mErroredPressPlatesTable.getModel().getValueAt(index, 0);
            String owfId = pressPlateSet.getTaskIdOWF();

            showInTasksView(Collections.singletonList(owfId));
        }
    }

    /**
     * Handles a single click on an output workflow.
     */
    private class InOutputWorkflowClickHandler extends MouseAdapter {

        /**
         * On a single left click, opens the tasks view on the selected output workflow id, which
         * is the row value itself.
         */
        @Override
        public void mouseClicked(MouseEvent ev)
        {
            if (ev.getButton() != MouseEvent.BUTTON1 || ev.getClickCount() != 1) {
                return;
            }
            int index = mInOutputWorkflowTable.getSelectedRow();

            String owf = (String) mInOutputWorkflowTable.getModel().getValueAt(index, 0);

            showInTasksView(Collections.singletonList(owf));
        }
    }

    /**
     * Handles a single click on a queued plate.
     */
    private class QueuedOnCDIClickHandler extends MouseAdapter {

        /**
         * On a single left click, opens the exposer queue view with a one-entry map from the
         * selected plate's device to its flexo id.
         */
        @Override
        public void mouseClicked(MouseEvent ev)
        {
            if (ev.getButton() != MouseEvent.BUTTON1 || ev.getClickCount() != 1) {
                return;
            }
            int index = mQueuedOnCDITable.getSelectedRow();

            PL_TFlexoPlateWrapper flexo = (PL_TFlexoPlateWrapper) mQueuedOnCDITable.getModel().getValueAt(index, 0);
            String exposer = flexo.getDevice();
            String flexoId = flexo.getFlexoId();

            Hashtable<String, List<String>> exposers = new Hashtable<>();
            exposers.put(exposer, Collections.singletonList(flexoId));

            showInExposerQueueView(exposers);
        }
    }

    // *********************************************************************** //
    // Pie chart //
    // *********************************************************************** //

    private static class PieChart extends BG_TPieChart {

        /**
         * Set currently drawn; compared with equals against the next one to choose between an
         * animated and a direct update.
         */
        private PL_TPlateSepWrapper mPressPlateSet;

        /**
         * Returns a new formatter on each call.
         */
        public static BG_IFormatter<BG_TPieChartData> getInfoFormatter()
        {
            return new PieChartInfoFormatter();
        }

        /**
         * Turns a set's counters into ten slices in fixed order, each with a color, a translated
         * label, its count and the set's total image count; null gives null data. The done slice
         * holds only images outside the three cut slices: 10 done with 4 cut done, 1 cut error and
         * 2 cut cancelled leaves 3 in the done slice.
         */
        public static List<BG_TPieChartData> toPieChartData(PL_TPlateSepWrapper pressPlateSet)
        {
            if (pressPlateSet == null) {
                return null;
            }

            short imagesTotal = pressPlateSet.getImages();
            // A non-empty cut workflow switches the done slice to GRASS so it differs from the
            // GREEN cut-done slice; without one both are GREEN.
            boolean hasCutWorkflow = (pressPlateSet.getCutWF() != null && !pressPlateSet.getCutWF().isEmpty());

            int imagesDone = pressPlateSet.getImagesDone();
            imagesDone -= pressPlateSet.getImagesCutDone();
            imagesDone -= pressPlateSet.getImagesCutErr();
            imagesDone -= pressPlateSet.getImagesCutCan();

            short imagesCutDone = pressPlateSet.getImagesCutDone();

            Vector<BG_TPieChartData> dataList = new Vector<>();

            dataList.add(createPieChartData(GREEN, Loc.translate("p.col.imagescutdone"),
                    imagesCutDone, imagesTotal));
            dataList.add(createPieChartData((hasCutWorkflow) ? GRASS : GREEN, Loc.translate("p.col.imgdone"),
                    imagesDone, imagesTotal));
            dataList.add(createPieChartData(ORANGE, Loc.translate("p.col.imgerr"),
                    pressPlateSet.getImagesErr(), imagesTotal));
            // Image cancelled and cut cancelled slices both use AZURE.
            dataList.add(createPieChartData(AZURE, Loc.translate("p.col.imgcan"),
                    pressPlateSet.getImagesCan(), imagesTotal));
            dataList.add(createPieChartData(RED, Loc.translate("p.col.imagescuterr"),
                    pressPlateSet.getImagesCutErr(), imagesTotal));
            dataList.add(createPieChartData(AZURE, Loc.translate("p.col.cutcan"),
                    pressPlateSet.getImagesCutCan(), imagesTotal));
            dataList.add(createPieChartData(OLIVE, Loc.translate("p.col.exposing"),
                    pressPlateSet.getImagesExp(), imagesTotal));
            dataList.add(createPieChartData(GREY, Loc.translate("p.col.imagescdiq"),
                    pressPlateSet.getImagesCDIQ(), imagesTotal));
            dataList.add(createPieChartData(BLUE, Loc.translate("p.col.imagesowf"),
                    pressPlateSet.getImagesOWF(), imagesTotal));
            dataList.add(createPieChartData(PURPLE, Loc.translate("p.col.imagespm"),
                    pressPlateSet.getImagesPM(), imagesTotal));

            return dataList;
        }

        /**
         * When the new set equals the current one, the chart moves to the new counts through
         * setDataAnimated with 800 as its second argument; a different set, or null on either
         * side, replaces the data directly. mPressPlateSet is updated in both branches, so the
         * next call compares against this set.
         */
        public void setPressPlateSet(PL_TPlateSepWrapper pressPlateSet)
        {
            if (mPressPlateSet != null && pressPlateSet != null &&
                    mPressPlateSet.equals(pressPlateSet)) {

                List<BG_TPieChartData> dataList = toPieChartData(pressPlateSet);
                mPressPlateSet = pressPlateSet;
                setDataAnimated(dataList, 800L);

            } else {
                mPressPlateSet = pressPlateSet;
                setData(toPieChartData(pressPlateSet));
            }
        }

        /**
         * Builds one slice. For a positive count the fourth argument is how far count exceeds
         * imagesTotal, otherwise 0: count 12 with 10 total passes 2, count 7 passes 0. Counts of
         * zero or less use the three-argument constructor.
         */
        private static BG_TPieChartData createPieChartData(Color color, String value, int count, int imagesTotal)
        {
            if (count > 0) {
                double max = 0;
                if (count > imagesTotal) {
                    max = count - imagesTotal;
                }
                return new BG_TPieChartData(color, value, count, max);
            }
            return new BG_TPieChartData(color, value, count);
        }

        private static class PieChartInfoFormatter implements BG_IFormatter<BG_TPieChartData> {

            @Override
            public String getString(BG_TPieChartData value)
            {
                // Casts the slice value to int, dropping any fraction, so 3.7 shows as "3".
                return String.valueOf((int) value.getValue());
            }
        }
    }
}
