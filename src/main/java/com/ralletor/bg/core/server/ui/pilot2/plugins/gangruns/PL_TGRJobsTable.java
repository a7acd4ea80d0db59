/*
 * Shows the jobs of one substrate queue, or of all queues, in a paged Swing table. Rows are read
 * in chunks from the server through SD_TProxy and kept current by change events. The outer table
 * builds its columns once, hands them to a column selector and shows a fixed default set. Header
 * clicks rebuild a signed sort key list and re-run the query with the filter set built from the
 * substrate and an assigned filter. JobsModelUpdater queues incoming JobChangeEvents and
 * JobsTableModel consumes them on the updater's daemon thread, posting every cache change back to
 * the Swing event thread.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TFileIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.core.measure.Unit;
import com.dorviza.server.snd.clt.SD_IIF;
import com.dorviza.server.snd.clt.SD_TJob;
import com.dorviza.server.snd.clt.SD_TProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Scrolling table displaying SndJobs of a substrate queue.
 * 
 * @see SD_TJob
 */
class PL_TGRJobsTable extends BG_TTable implements BG_IFreeable {
  /**
   * Queue name to filter on; null is treated as an empty value, and the all-queues sentinel drops
   * the substrate condition entirely.
   */
  private String iSubstrate;
  /**
   * Filter last passed to refresh, combined with the substrate condition in getFilterSet; null
   * means no extra filter.
   */
  private DB_TFilterSet iFilterSet;

  private JobsTableModel iTableModel;
  private JobsModelUpdater iModelUpdater;
  /**
   * Signed model column indices used as sort keys, where a negative entry means that column
   * descending; the same array is sent to the server and read live by JobComparator.
   */
  private short[] iSortedCols;
  private ColumnSelector iColumnSelector;
  private final ColumnHeaderHandler iHeaderSelectionListener;
  /**
   * While null, JobsTableModel drops every incoming event.
   */
  private PL_IGREventFilter iEventFilter;
  private BG_TMeasureFormatAdapter iDistanceFormat;
  private final BG_TMeasureFormatAdapter iPercentageFormat;

  public PL_TGRJobsTable() {
    putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
    setColumnSelectionAllowed(false);
    setAutoCreateColumnsFromModel(false);
    getTableHeader().setReorderingAllowed(true);
    getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    iSortedCols = new short[] {-4}; // submit date desc.
    iTableModel = new JobsTableModel();
    // The updater starts its own daemon worker thread here, so each table owns one thread until
    // BGFree stops it.
    iModelUpdater = new JobsModelUpdater(iTableModel);
    setModel(iTableModel);

    // Sized for all job columns, hidden ones included; only showable indices get a TableColumn
    // below, so hidden slots stay empty.
    TableColumn[] columns = new TableColumn[SD_IIF.sSnDJobsCols.length];
    iColumnSelector = new ColumnSelector(this, columns);
    iDistanceFormat = new BG_TMeasureFormatAdapter(Unit.getMillimeterUnit(), Unit.getMillimeterUnit());
    iPercentageFormat = new BG_TMeasureFormatAdapter(Unit.getPercentageUnit(), Unit.getPercentageUnit());
    // Scale values in the default renderer show at most two decimals.
    iPercentageFormat.setMaximumFractionDigits(2);
    final DefaultRenderer defaultRenderer = new DefaultRenderer();
    for (short i = 0; i < SD_IIF.sSnDJobsCols.length; i++) {
      if (iColumnSelector.isColumnShowable(i)) {
        TableCellRenderer renderer = defaultRenderer;
        // Model column 2 gets the file name renderer and 20 the state renderer; all other columns
        // share one DefaultRenderer instance.
        if (i == 2) {
          renderer = new FileNameTableCellRenderer();
        } else if (i == 20) {
          renderer = new StateTableCellRenderer();
        }

        TableColumn tableColumn = new TableColumn(i, getPreferredColumnWidth(i), renderer, null);

        // set preferences (values <= 0 are ignored)
        tableColumn.setIdentifier(i);
        int width = getPreferredColumnWidth(i);
        if (width > 0) {
          tableColumn.setPreferredWidth(width);
        }
        width = getMaximumColumnWidth(i);
        if (width > 0) {
          tableColumn.setMaxWidth(width);
        }
        width = getMinimumColumnWidth(i);
        if (width > 0) {
          tableColumn.setMinWidth(width);
        }
        // Adding and then removing registers the column with the selector while leaving the
        // table's column model empty, so only the default set added below is visible at first.
        addColumn(tableColumn);
        iColumnSelector.setTableColumn(i, tableColumn);
        removeColumn(tableColumn);
      }
    }

    // Marks the submit date header to match the initial -4 sort; the header listener is registered
    // only after this, so this selection does not trigger a query.
    selectColumnHeader(4);
    setColumnHeaderAlignment(8, SwingConstants.RIGHT);
    setColumnHeaderAlignment(9, SwingConstants.RIGHT);
    setColumnHeaderAlignment(10, SwingConstants.RIGHT);
    setColumnHeaderAlignment(20, SwingConstants.CENTER);
    setColumnHeaderAlignment(24, SwingConstants.RIGHT);

    // Order the default columns.
    addColumn(iColumnSelector.getTableColumn(2));
    addColumn(iColumnSelector.getTableColumn(4));
    addColumn(iColumnSelector.getTableColumn(5));
    addColumn(iColumnSelector.getTableColumn(6));
    addColumn(iColumnSelector.getTableColumn(7));
    addColumn(iColumnSelector.getTableColumn(8));
    addColumn(iColumnSelector.getTableColumn(9));
    addColumn(iColumnSelector.getTableColumn(10));
    addColumn(iColumnSelector.getTableColumn(20));
    addColumn(iColumnSelector.getTableColumn(24));

    // assign popup menu to the header
    BG_TColumnSelectionPopupMenu popMenu = new BG_TColumnSelectionPopupMenu(iColumnSelector);
    BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), popMenu);
    iHeaderSelectionListener = new ColumnHeaderHandler();
    // From here on, selecting a header or changing its sort order re-queries the server.
    addPropertyChangeListener(iHeaderSelectionListener);
  }

  public void setProxyProvider(PL_TProxyProvider proxyProvider) {
    // The host goes to the data reader, which builds its proxy from it on the first query; the
    // grouping column headers are then recomputed from the custom field monitor.
    iTableModel.setProxyProvider(proxyProvider);
    refreshGroupingKeyNames();
  }

  public void setSuspended(boolean suspended) {
    // JobsTableModel is created suspended; this is the switch that lifts or restores that state.
    iTableModel.setSuspended(suspended);
  }

  /**
   * Set the MeasurementUnit for the distance columns.
   *
   * @param u the preferred Unit of measurement of the distance columns
   */
  public void setPreferredDistanceUnit(Unit u) {
    // A new adapter replaces the old one, so a precision set earlier is not carried over; set the
    // precision after the unit. Firing a data change makes every cell render again.
    iDistanceFormat = new BG_TMeasureFormatAdapter(Unit.getMillimeterUnit(), u);
    iTableModel.fireTableDataChanged();
  }

  /**
   * Set the number of digits after the comma to use when formatting the distance columns.
   *
   * @param digits the number of digits after the comma
   */
  public void setPreferredDistancePrecision(int digits) {
    iDistanceFormat.setMaximumFractionDigits(digits);
    iTableModel.fireTableDataChanged();
  }

  public Object getSelectedJobs(boolean fetch) {
    return getSelectedJobs(fetch, true);
  }

  /**
   * Returns an array with selected jobs. 
   * 
   * @param fetch Whether to fetch the selected jobs from the server.
   * @param checkAll Whether to check if all exists jobs are selected.
   * @return array filled with objects of SD_TJob, or the filter set when all rows are selected
   */
  public Object getSelectedJobs(boolean fetch, boolean checkAll) {
    // Callers must check the result type: an SD_TJob array, or a DB_TFilterSet when the whole
    // table is selected. It stays an empty array if nothing is selected or the selection cannot be
    // read, since the exception is only printed.
    SD_TJob[] jobs = new SD_TJob[0];
    try {
      int selectedCount = getSelectedRowCount();
      // The whole-table shortcut needs more than one row: if the table has one row and it is
      // selected, the caller still gets a one-element job array.
      if (selectedCount == 0) {
        return jobs;
      } else if (checkAll && selectedCount == getRowCount() && selectedCount != 1) {
        // optimisation: send filter instead of list of all jobs.
        return getFilterSet();
      }

      List<?> selectedJobs;
      if (fetch) {
        selectedJobs = BG_TScrollableTableUtilities.getSelectedObjects(this);
      } else {
        selectedJobs = BG_TScrollableTableUtilities.getSelectedObjectsInCache(this);
      }
      jobs = new SD_TJob[selectedJobs.size()];
      selectedJobs.toArray(jobs);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return jobs;
  }

  public void showColumnSelectionDialog() {
    Window root = BGUtilities.WindowForComponent(this);
    BG_TColumnSelectionDialog dialog = new BG_TColumnSelectionDialog(root, iColumnSelector);
    dialog.ShowDialog();
  }

  public void setSubstrate(String substrate) {
    iSubstrate = substrate;
  }

  /**
   * Creates a filterset to filter on the selected substrate 
   * and on the filter assign to the table.
   * 
   * @return filterset 
   */
  public DB_TFilterSet getFilterSet() {
    // Column 1 is the substrate queue column, matching its header in getColumnName.
    String column = SD_TProxy.SndJobColumnName((short) 1);
    String value = iSubstrate != null ? iSubstrate : "";

    DB_TFilterSet filterSet = new DB_TFilterSet();
    // The sentinel value selects all queues, so no substrate condition is added.
    if (!"@@ALL_SUBSTRATE_QUEUEUS@@".equals(value)) {
      filterSet.Add(new DB_TFilter(column, " = ", value));
    }
    if (iFilterSet != null) {
      filterSet.Add(iFilterSet);
      // AddAnd runs only when Size() exceeds 1, as when both the substrate condition and the
      // assigned set were added; with the all-queues sentinel only the assigned set is added and
      // no AND follows.
      if (filterSet.Size() > 1) {
        filterSet.AddAnd();
      }
    }
    return filterSet;
  }

  public void refresh(DB_TFilterSet filterSet) {
    // The filter is kept so later header clicks and event-driven reloads reuse it.
    iFilterSet = filterSet;
    iTableModel.refresh(getFilterSet(), iSortedCols);
  }

  public void refreshGroupingKeyNames() {
    // Dropping the cache forces getGroupingKeyNames to read the monitor again.
    iTableModel.clearGroupingKeyNames();
    String[] groupingKeyNames = iTableModel.getGroupingKeyNames();
    for (int i = 0; i < groupingKeyNames.length; i++) {
      // Position i maps to model column 12 + i, e.g. the third name labels column 14; null is
      // checked in case the selector holds no column for that index.
      short columnIndex = iTableModel.iGroupingKeyCols.get(i);
      TableColumn tableColumn = iColumnSelector.getTableColumn(columnIndex);
      if (tableColumn != null) {
        tableColumn.setHeaderValue(groupingKeyNames[i]);
      }
    }
    // Repaints the header so the new texts show at once.
    getTableHeader().repaint();
  }

  /**
   * Sets the filter that is used in the event handling (adding jobs via event).
   * 
   * @param filter filter deciding which jobs are shown
   */
  public void setEventFilter(PL_IGREventFilter filter) {
    iEventFilter = filter;
  }

  /**
   * Queues the event for post processing.
   * 
   * @param event Changed job event
   */
  public void addEvent(JobChangeEvent event) {
    // After BGFree the updater reference is null, so events must not be added then.
    iModelUpdater.addEvent(event);
  }

  public BG_IColumnSelector getColumnSelector() {
    return iColumnSelector;
  }

  /**
   * Returns the baseline for rows, which is the cell rendered baseline
   * of the first row if available.
   */
  @Override
  public int getBaseline(int width, int height) {
    int baseline = -1;
    try {
      // A null value is rendered in cell 0,0 only to measure it; the width of 100 is fixed since
      // only the baseline is wanted.
      Component cellRendererComponent = getCellRenderer(0, 0).getTableCellRendererComponent(this, null, false, false, 0, 0);
      baseline = cellRendererComponent.getBaseline(100, getRowHeight());
      if(baseline < 0) {
        // fallback when the renderer has no baseline
        baseline = 13;
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    // Stays -1 if measuring threw.
    return baseline;
  }

  @Override
  public void BGFree() {
    try {
      if (iTableModel != null) {
        // The model and the updater thread are released first; failures are only printed, so the
        // fields below are still cleared.
        iTableModel.dispose();
      }
      if (iModelUpdater != null) {
        iModelUpdater.BGFree();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // After this, methods that reach the model or updater, such as refresh, setSuspended or
    // addEvent, cannot be used.
    iTableModel = null;
    iFilterSet = null;
    iModelUpdater = null;
  }

  /**
   * Pixel widths used by the constructor; the file name column gets the widest default.
   */
  private int getPreferredColumnWidth(int columnIndex) {
    switch (columnIndex) {
    case 2:
      return 100;
    case 7:
    case 9:
    case 10:
      return 35;
    case 8:
    case 24:
      return 25;
    default:
      return 50;
    }
  }

  /**
   * Zero means no limit, since the constructor skips values <= 0.
   */
  private int getMaximumColumnWidth(int columnIndex) {
    switch (columnIndex) {
    case 20:
      return 50; // state column
    default:
      return 0; // disabled
    }
  }

  /**
   * Equal minimum and maximum fix the state column at 50.
   */
  private int getMinimumColumnWidth(int columnIndex) {
    switch (columnIndex) {
    case 20:
      return 50; // state column
    default:
      return 0; // disabled
    }
  }

  /**
   * Handles sort order changes.
   */
  private class ColumnHeaderHandler implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("selectedColumnHeader") || evt.getPropertyName().equals("sortOrder")) {
        // An active edit is stopped first because the query replaces the rows under it.
        if (isEditing()) {
          getCellEditor().stopCellEditing();
        }

        int columnIndex = getSelectedColumnHeader();
        SortOrder sortOrder = getSortOrder(columnIndex);
        boolean asc = sortOrder.equals(BG_TTable.SortOrder.ASCENDING);

        // Keys are the clicked column, then model column 22, then submit date unless submit date
        // is the clicked column. Clicking column 7 descending builds {7, 22, -4}, which the
        // negation turns into {-7, -22, 4}; clicking column 4 ascending gives {4, 22}.
        short[] newSorting = new short[columnIndex != 4 ? 3 : 2]; // submit date sorting is implied for other columns.
        newSorting[0] = (short) columnIndex; // Main sort column
        newSorting[1] = 22; // secondary sort column
        if (columnIndex != 4) {
          newSorting[2] = -4; // submit date as last sort column
        }
        if (!asc) {
          for (int i = 0; i < newSorting.length; i++) {
            newSorting[i] = (short) -newSorting[i];
          }
        }

        iSortedCols = newSorting;
        // Re-queries with the current filter set and the new keys; JobComparator also reads
        // iSortedCols for later event inserts.
        iTableModel.refresh(getFilterSet(), iSortedCols);
      }
    }
  }

  private class ColumnSelector extends BG_TDefaultColumnSelector {
    public ColumnSelector(JTable attachedTable, TableColumn[] iTableColumns) {
      super(attachedTable, iTableColumns);
    }

    @Override
    public boolean isColumnShowable(int modelIndex) {
      // Hidden indices never get a TableColumn in the constructor.
      switch (modelIndex) {
      case 0:
      case 11:
      case 16: // on hold
      case 17: // force out
      case 18:
      case 19:
      case 22:
      case 23:
      case 25:
      case 26:
        return false;
      default:
        return true;
      }
    }
  }

  /**
   * Default renderer for the jobs table.
   */
  private class DefaultRenderer extends BG_TDefaultTableCellRenderer {
    /**
     * Shared by every column that uses this renderer.
     */
    private DateFormat iDateFormat = BG_TDateFormats.getTableInstance();
    private Map<String, String> iRotations = new Hashtable<String, String>();

    public DefaultRenderer() {
      // Rotation values "any" and "sub" get localized text and the four angles show unchanged; any
      // other value has no entry and yields null text.
      iRotations.put("any", Loc.translate("gangruns.rotation.any"));
      iRotations.put("sub", Loc.translate("gangruns.rotation.sub"));
      iRotations.put("0", "0");
      iRotations.put("90", "90");
      iRotations.put("180", "180");
      iRotations.put("270", "270");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Object val = value;
      String text = "";
      Icon icon = null;
      int horizontalAlignment = SwingConstants.LEFT;
      // The renderer instance is reused for every cell, so alignment is reset before each value.
      setHorizontalAlignment(SwingConstants.LEFT);

      if (value == null) {
        text = "";
      } else if (value instanceof Date) {
        // Dates are formatted before the column switch, so any Date column uses the table date
        // format.
        text = iDateFormat.format((Date) val);
      } else {
        // The view index is converted because columns can be reordered by dragging headers.
        switch (convertColumnIndexToModel(column)) {
        case 3: // File path
          text = ((BG_TURL) val).toString2();
          break;
        case 8: // Scale
          horizontalAlignment = SwingConstants.RIGHT;
          text = iPercentageFormat.format(val);
          break;
        case 9: // Quantity
          horizontalAlignment = SwingConstants.RIGHT;
          // -1 shows the localized maximum-fill text; any other number, e.g. 250, shows as "250".
          text = ((Integer) value).intValue() == -1 ? Loc.translate("gangruns.job.quantity.maximumfill") : val.toString();
          break;
        case 10: // Remaining quantity
          horizontalAlignment = SwingConstants.RIGHT;
          // -1 shows an empty cell.
          text = ((Integer) value).intValue() == -1 ? "" : val.toString();
          break;
        case 24: // Rotation
          horizontalAlignment = SwingConstants.RIGHT;
          text = iRotations.get(val);
          break;
        default:
          text = val.toString();
          break;
        }
      }

      setHorizontalAlignment(horizontalAlignment);
      super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
      // icon is never assigned above, so these cells always show no icon.
      setIcon(icon);
      return this;
    }
  }

  /**
   * Renderer for the filename column.
   */
  private class FileNameTableCellRenderer extends BG_TDefaultTableCellRenderer {

    private JPanel iFileNameCell;
    private JPanel iPageInfoContainer;
    private JLabel iPageInfoLabel;

    public FileNameTableCellRenderer() {
      iFileNameCell = new JPanel();
      iPageInfoContainer = new JPanel();
      iPageInfoLabel = new JLabel();
      iFileNameCell.setLayout(new BorderLayout());
      iPageInfoContainer.setOpaque(false);
      iPageInfoContainer.setLayout(new BoxLayout(iPageInfoContainer, BoxLayout.LINE_AXIS));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

      // The base call styles this label for selection and focus before it is optionally wrapped in
      // a panel.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      // Non-text values get the plain label with no icon.
      if (!(value instanceof String)) {
        setIcon(null);
        return this;
      }
      // The text after the last dot picks the icon: "plan.v2.pdf" gives "pdf", and a name without
      // a dot gives "".
      setIcon(BG_TFileIconProvider.getIcon(getFileNameExtension(value.toString())));

      // Page info comes from the cached job at this row; without one the plain label is returned.
      SD_TJob job = iTableModel.getObjectInCacheAt(row);
      if (job == null) {
        return this;
      }
      Short pageNr = job.getPageNr();
      Short pageCount = job.getPageCount();
      // Both page number and page count must be positive, e.g. page 2 of 5; otherwise the plain
      // label is used.
      if (pageNr == null || pageNr <= 0 || pageCount == null || pageCount <= 0) {
        return this;
      }

      iFileNameCell.removeAll();
      // This label sits in the center of a wrapper panel, which copies the label's background and
      // tooltip so selection colors and hover text cover the whole cell.
      iFileNameCell.add(this, BorderLayout.CENTER);
      iFileNameCell.setBackground(getBackground());
      iFileNameCell.setToolTipText(getToolTipText());
      iPageInfoLabel.setText("(" + Loc.translate("gangruns.job.pagexofx", pageNr.toString(), pageCount.toString()) + ")");
      iPageInfoLabel.setFont(iPageInfoLabel.getFont().deriveFont(11f));
      // Selected rows in a focused table use the selection foreground; all other rows use a fixed
      // gray.
      iPageInfoLabel.setForeground(isSelected && BG_TFocusColor.isActive(table) ? UIManager.getColor("Table.selectionForeground") : new Color(135, 135, 135));
      iPageInfoContainer.removeAll();
      // A single-page file still returns the wrapper, but with an empty page strip.
      if (pageCount > 1) {
        iPageInfoContainer.add(Box.createHorizontalStrut(2));
        iPageInfoContainer.add(iPageInfoLabel);
        iPageInfoContainer.add(Box.createHorizontalStrut(5));
      }

      iFileNameCell.add(iPageInfoContainer, BorderLayout.EAST);
      return iFileNameCell;
    }

    private String getFileNameExtension(String fileName) {
      int lastIndexOf = fileName.lastIndexOf(".");
      return lastIndexOf >= 0 ? fileName.substring(lastIndexOf + 1, fileName.length()) : "";
    }
  }

  /**
   * Renderer for state column.
   */
  private class StateTableCellRenderer extends BG_TDefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // Text is always empty; the cell shows only an icon and a tooltip.
      super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
      SD_TJob job = iTableModel.getObjectInCacheAt(row);
      if (job != null) {
        setHorizontalAlignment(SwingConstants.CENTER);
        setText(null);
        setIcon(getStateIcon(job));
        setToolTipText(getStateToolTip(job));
      } else {
        // Clears an icon left from an earlier cell when this row's job is not cached.
        setIcon(null);
      }
      return this;
    }

    private String getStateToolTip(SD_TJob job) {
      // Checks run in the same order as getStateIcon, so icon and tooltip agree: rejected, forced
      // out, on hold, then waiting. A rejected job with reason "size" reads as the rejected text
      // followed by " (size)".
      if (job.isRejected()) {
        String msg = Loc.translate("gangruns.job.state.rejected");
        String rejectedReason = job.getRejectedReason();
        if (rejectedReason != null && !rejectedReason.isEmpty()) {
          msg += " (" + rejectedReason + ")";
        }
        return msg;
      } else if (job.isForceOut()) {
        return Loc.translate("gangruns.job.state.forcedout");
      } else if (job.isOnHold()) {
        return Loc.translate("gangruns.job.state.onhold");
      } else {
        return Loc.translate("gangruns.job.state.waiting");
      }
    }

    private Icon getStateIcon(SD_TJob job) {
      if (job.isRejected()) {
        return BG_TImageIcon.LoadImageFor("status_failed");
      } else if (job.isForceOut()) {
        return BG_TImageIcon.LoadImageFor("status_force_out");
      } else if (job.isOnHold()) {
        return BG_TImageIcon.LoadImageFor("status_paused");
      } else {
        return BG_TImageIcon.LoadImageFor("status_waiting");
      }
    }
  }

  /**
   * The class is used to get the jobs and populate the table model.
   * It also provides methods in order to handle events.
   */
  private class JobsTableModel extends BG_TTableModel<SD_TJob> {
    private String[] iGroupingKeyNames;
    private List<Short> iGroupingKeyCols;

    public JobsTableModel() {
      super(new JobsDataReader());
      // Starts suspended; the table owner lifts this through setSuspended.
      setSuspended(true);
      // Model columns 12 to 15 carry the grouping keys; list position maps to the name array.
      iGroupingKeyCols = Arrays.asList(new Short[] {(short) 12, (short) 13, (short) 14, (short) 15});
    }

    public void setProxyProvider(PL_TProxyProvider proxyProvider) {
      JobsDataReader reader = (JobsDataReader) getTableDataReader();
      // Only the host is stored; the proxy is built from it on the first query.
      reader.setHost(proxyProvider.GetHost());
    }

    @Override
    public SD_TJob convertToCacheData(Object cacheObject) {
      return (SD_TJob) cacheObject;
    }

    @Override
    public int getColumnCount() {
      // Counts every job column, hidden ones included; columns without a case below get an empty
      // name.
      return SD_IIF.sSnDJobsCols.length;
    }

    @Override
    public synchronized String getColumnName(int columnIndex) {
      switch (columnIndex) {
      case 1:
        return Loc.translate("gangruns.job.substratequeue");
      case 2:
        return Loc.translate("gangruns.job.filename");
      case 3:
        return Loc.translate("gangruns.job.filepath");
      case 4:
        return Loc.translate("gangruns.job.submitdate");
      case 5:
        return Loc.translate("gangruns.job.duedate");
      case 6:
        return Loc.translate("gangruns.job.customerid");
      case 7:
        return Loc.translate("gangruns.job.substratesize");
      case 8:
        return Loc.translate("gangruns.job.scale");
      case 9:
        return Loc.translate("gangruns.job.quantity");
      case 10:
        return Loc.translate("gangruns.job.remainingquantity");
      case 12:
      case 13:
      case 14:
      case 15:
        // Column 14 maps to position 2, so the monitor's name array needs at least four entries
        // for columns 12 to 15 to resolve.
        return getGroupingKeyNames()[iGroupingKeyCols.indexOf((short) columnIndex)];
      case 20:
        return Loc.translate("gangruns.job.state");
      case 21:
        return Loc.translate("gangruns.job.extid");
      case 24:
        return Loc.translate("gangruns.job.rotation");
      
      default:
        return "";
      }
    }

    /**
     * Handles the given event in background thread...
     * Will be called by JobsModelUpdater.
     */
    public void handleEvent(JobChangeEvent jce) {
      // events are handled in a separate worker thread which takes
      // entries from the updater's queue and passes them to this method.
      doInBackground(jce);
    }

    private void doInBackground(final JobChangeEvent inJobEvent) {
      // Runs on the updater's worker thread; with no event filter set, every event is dropped.
      if (iEventFilter == null) {
        return;
      }
      // The queue entry's description carries the event type.
      String eventType = (String) inJobEvent.GetTaskDescription();

      if ("sndjcre".equals(eventType)) {
        if (inJobEvent.get("sndinst") != null) {
          final SD_TJob job = (SD_TJob) inJobEvent.get("sndinst");
          // The state is set before the filter test, so the filter judges the job in that state.
          job.setState("30"); // set to waiting
          if (iEventFilter.accept(job)) {
            // Cache changes are posted to the Swing thread; only the event data is read here.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                // The comparator reads iSortedCols when it compares, so inserts follow the sort in
                // force when the runnable runs.
                Comparator<SD_TJob> comparator = iSortedCols == null ? null : new JobComparator();
                insert(comparator, job, false);
              }
            });
          }
        } else if (inJobEvent.get("sndjoblst") != null) {
          @SuppressWarnings("unchecked")
          Vector<SD_TJob> jobs = (Vector<SD_TJob>) inJobEvent.get("sndjoblst");
          // Each accepted job is posted as its own insert.
          for (final SD_TJob job : jobs) {
            job.setState("30"); // set to waiting
            if (iEventFilter.accept(job)) {
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  Comparator<SD_TJob> comparator = iSortedCols == null ? null : new JobComparator();
                  insert(comparator, job, false);
                }
              });
            }
          }
        }

      } else if ("sndjdel".equals(eventType)) {
        // Ids come from the per-substrate map for this queue, or from all queues for the sentinel,
        // and are read before posting.
        final String[] ids = inJobEvent.getJobIds(iSubstrate);
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            removeAll(ids);
          }
        });

      } else if ("sndjupd".equals(eventType)) {
        // A job list replaces matching cached objects; only a non-negative row fires an update, so
        // jobs outside the cache are skipped.
        if (inJobEvent.get("sndjoblst") != null) {
          @SuppressWarnings("unchecked")
          Vector<SD_TJob> jobs = (Vector<SD_TJob>) inJobEvent.get("sndjoblst");
          for (final SD_TJob job : jobs) {
            if (iEventFilter.accept(job)) {
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  // Replace the cached object by the event's copy and fire an update.
                  String id = (String) job.GetUniqueID();
                  int row = updateObjectForUniqueIDInCache(id, job);
                  if (row >= 0) {
                    fireTableRowsUpdated(row, row);
                  }
                }
              });
            }
          }
        }
        // A single id with a "Columns" change table is handled as well, even when the same event
        // also carried a list.
        if (inJobEvent.get("sndjid") != null) {
          final String id = (String) inJobEvent.get("sndjid");
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              int row = getRowForUniqueIDInCache(id);
              if (row != -1) {
                SD_TJob job = getObjectInCacheAt(row);
                // The id is compared again because the row lookup and the cached object are
                // separate reads.
                if (job != null && job.GetUniqueID().equals(id)) {
                  @SuppressWarnings("rawtypes")
                  Hashtable changes = (Hashtable) inJobEvent.get("Columns");
                  job.TakeInChanges3(changes);
                  // The filter is re-run after the changes; a job that no longer passes is removed
                  // instead of repainted.
                  if (iEventFilter.accept(job)) {
                    fireTableRowsUpdated(row, row);
                  } else {
                    remove(job.GetUniqueID());
                  }
                }
              } else {
                // An id that is not cached causes a full requery only when its changed Substrate
                // equals this table's queue.
                @SuppressWarnings("unchecked")
                String jobSubstrate = ((Hashtable<String, String>) inJobEvent.get("Columns")).get("Substrate");
                if (jobSubstrate != null && jobSubstrate.equals(iSubstrate)) {
                  // The job may have been added to our queue; reload the current page.
                  PL_TGRJobsTable.this.refresh(PL_TGRJobsTable.this.getFilterSet());
                }
              }
            }
          });
        }

      } else if ("onholdch".equals(eventType)) {
        final String[] jobIds = inJobEvent.getJobIds(iSubstrate);
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            for (String id : jobIds) {
              int row = getRowForUniqueIDInCache(id);
              if (row != -1) {
                SD_TJob job = getObjectInCacheAt(row);
                if (job != null && job.GetUniqueID().equals(id)) {
                  // "Y" puts the job on hold with state "20"; any other value clears the flag and
                  // restores "30".
                  boolean onHold = "Y".equals(inJobEvent.get("newValue"));
                  job.setOnHold(onHold);
                  job.setState(onHold ? "20" : "30");
                  // Column 16 holds the on-hold flag and 20 the state icon, so both cells are
                  // repainted.
                  JobsTableModel.this.fireTableCellUpdated(row, 16);
                  JobsTableModel.this.fireTableCellUpdated(row, 20);
                }
              }
            }
          }
        });

      } else if ("forceout".equals(eventType)) {
        final String[] jobIds = inJobEvent.getJobIds(iSubstrate);
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            for (String id : jobIds) {
              int row = getRowForUniqueIDInCache(id);
              if (row != -1) {
                SD_TJob job = getObjectInCacheAt(row);
                if (job != null && job.GetUniqueID().equals(id)) {
                  // Columns 17 and 20 repaint the flag and the state icon; nothing here clears
                  // force-out again.
                  job.setForceOut(true);
                  JobsTableModel.this.fireTableCellUpdated(row, 17);
                  JobsTableModel.this.fireTableCellUpdated(row, 20);
                }
              }
            }
          }
        });
      }
    }

    private void clearGroupingKeyNames() {
      iGroupingKeyNames = null;
    }

    private String[] getGroupingKeyNames() {
      // Built once and cached until clearGroupingKeyNames; the monitor's array is copied so nulls
      // can be filled without changing it.
      if (iGroupingKeyNames == null) {
        PL_TGRCustomFieldsMonitor monitor = PL_TGRCustomFieldsMonitor.getInstance();
        String[] customFieldNames = monitor.getCustomFieldNames();
        String[] result = Arrays.copyOf(customFieldNames, customFieldNames.length);
        for (int i = 0; i < result.length; ++i) {
          if (result[i] == null) {
            // An unnamed entry falls back to a numbered key: a null at index 0 gives
            // "gangruns.job.groupingkey1".
            result[i] = Loc.translate("gangruns.job.groupingkey" + (i + 1));
          }
        }
        iGroupingKeyNames = result;
      }
      return iGroupingKeyNames;
    }

    private class JobComparator implements Comparator<SD_TJob> {
      @Override
      public int compare(SD_TJob job1, SD_TJob job2) {
        int comparison = 0;
        int i = 0;
        // Keys are tried in order until one differs; if all tie, the jobs compare equal.
        while (i < iSortedCols.length && comparison == 0) {
          comparison = compare(job1, job2, iSortedCols[i]);
          i++;
        }
        return comparison;
      }

      @SuppressWarnings({"unchecked", "rawtypes"})
      private int compare(SD_TJob job1, SD_TJob job2, short col) {
        int comparison = 0;
        // The sign only gives direction; Math.abs recovers the model column.
        Object obj1 = job1.GetDataInColumn(Math.abs(col));
        Object obj2 = job2.GetDataInColumn(Math.abs(col));

        // Nulls sort before values; under a negative key the final negation puts them last.
        if (obj1 == null && obj2 == null) {
          comparison = 0;
        } else if (obj1 == null) {
          comparison = -1;
        } else if (obj2 == null) {
          comparison = 1;
        } else if (obj1 instanceof Comparable) {
          comparison = ((Comparable) obj1).compareTo(obj2);
        } else if (obj1 instanceof BG_TURL) {
          // BG_TURL values compare by their toString2 text; other non-Comparable types count as
          // equal.
          comparison = ((BG_TURL)obj1).toString2().compareTo(((BG_TURL)obj2).toString2());
        }

        // Compensate for the order.
        if (col < 0) {
          // Example: col -4 with dates d1 before d2 gives -1, negated to 1, so the later date
          // comes first.
          comparison = -comparison;
        }

        return comparison;
      }
    }
  }

  /**
   * Data reader for the jobs table model.
   */
  private static class JobsDataReader implements BG_ITableDataReader {

    /**
     * Must be set before the first openQuery; the proxy is built from it once and kept until
     * cancelQuery.
     */
    private String iHost;
    private SD_TProxy iSDProxy;
    /**
     * True between a successful openQuery and closeQuery or cancelQuery; while false, getPage
     * returns null and getRow returns -1.
     */
    private boolean iQueryStarted = false;

    public JobsDataReader() {
    }

    void setHost(String host) {
      iHost = host;
    }

    @Override
    public int getChunkSize() {
      // Rows fetched per request and rows kept in the cache are both 100.
      return 100;
    }

    @Override
    public int getCacheSize() {
      return 100;
    }

    @Override
    public int openQuery(DB_TFilterSet aFilterSet, short[] theSortColumns) throws Exception {
      int rowCount = 0;
      // A previous query is closed before a new one opens.
      if (iQueryStarted) {
        closeQuery();
      }
      try {
        if (iSDProxy == null) {
          iSDProxy = new SD_TProxy(iHost);
        }
        rowCount = iSDProxy.QuerySnDJobsOpen(aFilterSet, theSortColumns);
        iQueryStarted = true;
      } catch (Exception ex) {
        // On failure the flag is cleared and the exception reaches the caller.
        iQueryStarted = false;
        throw ex;
      }
      return rowCount;
    }

    @Override
    public Object[] getPage(int aBeginRow, int aCount) throws Exception {
      // Null when no query is open or the server returns no rows.
      Object[] theObjects = null;
      if (iQueryStarted) {
        Vector<?> theRows = iSDProxy.QuerySnDJobs(aBeginRow, aCount);
        if (theRows != null) {
          theObjects = theRows.toArray(new Object[theRows.size()]);
        }
      }
      return theObjects;
    }

    @Override
    public int getRow(Object aCacheObject) throws Exception {
      int rowIndex = -1;
      // Only String ids can be looked up; anything else yields -1.
      if (iQueryStarted && aCacheObject instanceof String) {
        rowIndex = iSDProxy.QuerySnDJobsFind((String) aCacheObject);
        // Positive positions from the server are shifted down by one: 5 becomes 4. Zero and
        // negative results are returned unchanged.
        if (rowIndex > 0) {
          rowIndex--; // Not based on 0.
        }
      }
      return rowIndex;
    }

    @Override
    public void closeQuery() {
      try {
        if (iSDProxy != null) {
          iSDProxy.QuerySnDJobsClose();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        // The flag is cleared even when the close call fails.
        iQueryStarted = false;
      }
    }

    @Override
    public void cancelQuery() {
      if (iSDProxy != null) {
        // Dropping the proxy makes the next openQuery build a fresh one from iHost.
        iSDProxy.CancelConnection();
        iSDProxy = null;
      }
      iQueryStarted = false;
    }
  }

  /**
   * Event queue that handles "job changed" events in a separate thread.
   */
  private static class JobsModelUpdater implements Runnable, BG_IFreeable {
    private final JobsTableModel iModel;
    private SimpleQueue iQueue;
    /**
     * Cleared by stopWorking or when the queue throws SimpleQueueNotActiveException.
     */
    private boolean iContinue = true;

    public JobsModelUpdater(JobsTableModel model) {
      iModel = model;
      iQueue = new SimpleQueue();
      Thread worker = new Thread(this, "ModelUpdater_GRJobs");
      // As a daemon, this thread does not keep the JVM alive.
      worker.setDaemon(true);
      worker.start();
    }

    /**
     * Queues the event for post processing.
     * 
     * @param event Changed job event
     */
    public void addEvent(JobChangeEvent event) {
      // After BGFree the queue is null and events are ignored.
      if (iQueue != null) {
        iQueue.AddQueueEntry(event);
      }
    }

    @Override
    public void run() {
      iQueue.StartWorking();
      while (iContinue && iQueue.IsActive()) {
        JobChangeEvent event = null;
        try {
          event = (JobChangeEvent) iQueue.GetHeadEntry();
          if (event != null) {
            iModel.handleEvent(event);
          }
        } catch (SimpleQueueNotActiveException ex) {
          // A queue that is no longer active ends the loop; other exceptions are printed and the
          // loop moves on to the next event.
          iContinue = false;
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    @Override
    public void BGFree() {
      try {
        stopWorking();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      iQueue = null;
    }

    private void stopWorking() {
      // Clearing the flag ends run's loop after its current pass; the queue is also told to stop.
      iContinue = false;
      if (iQueue != null) {
        iQueue.StopWorking();
      }
    }
  }

  /**
   * Holds a change event's data.
   */
  static final class JobChangeEvent extends SimpleQueueEntry {
    private final Hashtable<?, ?> iEventData;

    public JobChangeEvent(String description, Hashtable<?, ?> data) {
      // The description becomes the event type read by JobsTableModel.
      super(description);
      iEventData = data;
    }

    public Object get(Object key) {
      return iEventData.get(key);
    }

    public String[] getJobIds(String substrate) {
      // A null substrate, a missing "idsPerSubstr" map or an unknown substrate each give an empty
      // array.
      if (substrate == null) {
        return new String[]{};
      }
      @SuppressWarnings("unchecked")
      Hashtable<String, Vector<String>> jobsPerSubstrate = (Hashtable<String, Vector<String>>) get("idsPerSubstr");
      if (jobsPerSubstrate == null) {
        return new String[]{};
      }

      // Get all ids for subqueue.
      Vector<String> inIds = null;
      // Example: with {A: [1, 2], B: [3]}, the sentinel yields all three ids in the map's
      // iteration order, while "A" yields [1, 2].
      if (substrate.equals("@@ALL_SUBSTRATE_QUEUEUS@@")) {
        Vector<String> listOfIds = new Vector<String>();
        for (Vector<String> vIds : jobsPerSubstrate.values()) {
          listOfIds.addAll(vIds);
        }
        inIds = listOfIds;
      } else {
        inIds = jobsPerSubstrate.get(substrate);
      }

      if (inIds == null) {
        return new String[]{};
      }
      return inIds.toArray(new String[inIds.size()]);
    }
  }
}
