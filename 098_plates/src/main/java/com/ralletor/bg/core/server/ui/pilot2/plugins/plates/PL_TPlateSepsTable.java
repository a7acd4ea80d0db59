/*
 * Shows plate-separation rows in a sortable Swing table that loads its data in pages, in one of
 * three modes fixed at construction: 1 (sOverview), 2 (sJob) or 3 (sID). Mode 1 lists rows whose
 * image count is above 100, and modes 2 and 3 list the rest. The table owns the column objects and
 * the saved column preferences. Its TModel combines the filter, the predicate and any job or group
 * restriction, and its TDataReader opens a paged query through a PL_TProxy with mode-specific view
 * filters and ordering. Server events go through HandlePLEvent to a per-model TUpdater daemon
 * thread, which either patches a cached row or reloads everything. After a reload, TModelObserver
 * and TAsyncSelector select rows, retrying on background threads and applying the selection on the
 * Swing event thread.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTable;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TFactory;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TMeasureRuleConverter;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableModelObserver;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerHandler;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Columns are built once into iTableCols and are then shown or hidden by adding them to or
 * removing them from the column model; header dragging is turned off, so column order changes only
 * through ShowColumn and SetUserPreferences. The sort keys live in iSortedCols, and any change to
 * the sort, filter, predicate, job or group ends in a full reload through Sort and
 * TModel.DoRefresh.
 */
class PL_TPlateSepsTable extends BG_TTable implements PropertyChangeListener, BG_IFreeable, BG_TColumnSelectionDialog.BG_IColumnSelectionTable
{
  /**
   * These are model column indices, and they are also used as indices into PL_IIF.sPlateSepsCols
   * when building database filters. Most code below writes the matching literal number instead,
   * for example 19 for the state column and 20 for the image count.
   */
  static final int sColPlateId = 0;
  static final int sColGroupId = 1;
  static final int sColJobId = 2;
  static final int sColOrderId = 3;
  static final int sColJobDesc = 4;
  static final int sColCustomerId = 5;
  static final int sColCustomerName = 6;
  static final int sColRequestDate = 7;
  static final int sColDueDate = 8;
  static final int sColPriority = 9;
  static final int sColManufacturer = 10;
  static final int sColMediaType = 11;
  static final int sColBrand = 12;
  static final int sColThickness = 13;
  static final int sColInk = 14;
  static final int sColSize = 15;
  static final int sColCreator = 16;
  static final int sColFolder = 17;
  static final int sColFile = 18;
  static final int sColState = 19;
  static final int sColImages = 20;
  static final int sColFlexoId = 21;
  static final int sColUsedArea = 22;
  static final int sColWaste = 23;
  static final int sColImagesDone = 24;
  static final int sColImagesErr = 25;
  static final int sColImagesCan = 26;
  static final int sColJMFContr = 27;
  static final int sColDevice = 28;
  static final int sColIdOnPlate = 29;
  static final int sColFinishedDate = 30;
  /**
   * This is the total column count; every array of size 31 and every loop up to 31 in this class
   * depends on it.
   */
  static final int sAntCols = 31;

  /**
   * These are the keys of the preferences hashtable; GetCreateUserPreferences and
   * SetUserPreferences use the same strings as literals.
   */
  private static final String sCols = "Cols";
  private static final String sSizes = "Sizes";
  private static final String sSorting = "Sorting";
  /**
   * Default view position for each model column in mode 1, filled in the static block; each of the
   * three tables maps the model indices 0..30 onto the positions 0..30 with no repeats.
   */
  private static int[] sIniColViewIdx1 = new int[31];
  /**
   * Default view positions for mode 2.
   */
  private static int[] sIniColViewIdx2;
  /**
   * Default view positions for mode 3: a copy of the mode 2 table with the entries for columns 10
   * and 29 swapped, so column 29 gets position 0.
   */
  private static int[] sIniColViewIdx3;
  /**
   * Uses the default pattern and locale. A single SimpleDateFormat instance holds mutable state,
   * so formatting should stay on the Swing event thread, where the renderers call it.
   */
  private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat();
  /**
   * The used-area and waste columns are divided by 100 before this format is applied, so a stored
   * 123456.0 is displayed as "1,234.56".
   */
  private static final DecimalFormat sNbrFormatter1 = new DecimalFormat("#,###,###.00");
  /**
   * Boundary on the image count. AdaptView uses it to split group rows (above 100) from separation
   * rows (100 or less), and the renderer subtracts it for display, so a stored 103 is shown as "3
   * ".
   */
  private static final Short sImgBoundary = new Short((short) 100);
  /**
   * These mode values are passed to the constructor, and the code below compares the mode with the
   * literals 1, 2 and 3.
   */
  static final byte sOverview = 1;
  static final byte sJob = 2;
  static final byte sID = 3;
  /**
   * A counter appended to each updater thread's name; it goes up by one for every TUpdater created
   * by any table instance.
   */
  private static int sCnt = 1;
  /**
   * Maps a state code to its localized label: sLocalizedStates1 is used by the renderer in mode 1,
   * and sLocalizedStates2 in modes 2 and 3.
   */
  private static Hashtable<String, String> sLocalizedStates1 = new Hashtable<>(7);
  private static Hashtable<String, String> sLocalizedStates2 = new Hashtable<>(7);
  private TModel iTableModel = null;
  /**
   * The unique ID of the single selected row, saved by DeActivate in mode 1; Activate tries to
   * select it again after a refresh.
   */
  private Object iPrevSel = null;
  private BG_IPredicate iPredicate = null;
  private DB_TFilterSet iFilterSet = null;
  /**
   * Sort keys as model column indices; a negative value means descending, so -8 is a descending
   * sort on column 8. The value null means no sort column.
   */
  private short[] iSortedCols = null;
  /**
   * Tracked so that the global busy calls in SetBusyOn come in pairs.
   */
  private boolean iBusyOn = false;
  private HeaderSelectionHandler iHeaderSelectionListener = null;
  /**
   * One column per model index, or null for a column that IsColVisible rejects in this mode; these
   * entries are what ShowColumn, HideColumn and SetUserPreferences add and remove.
   */
  private TableColumn[] iTableCols = new TableColumn[31];
  private PL_TViewerHandler iViewerHandler = null;
  private FF_TFactory iFilterSetFactory;

  /**
   * No column is added to the view here. The view stays empty until SetUserPreferences or
   * ShowColumn adds columns from iTableCols, because automatic column creation is turned off.
   */
  PL_TPlateSepsTable(byte mode)
  {
    putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
    setColumnSelectionAllowed(false);
    setBackground(Color.white);
    setAutoCreateColumnsFromModel(false);

    this.iFilterSetFactory = new FF_TFactory("PlateSeps");
    // Columns 22 and 23 (used area and waste) get a converter in square millimetres, so predicate
    // rules on these measures are turned into filters in that unit.
    this.iFilterSetFactory.setConverter(PL_IIF.sPlateSepsCols[22], new FF_TMeasureRuleConverter(Unit.getSquareMillimeterUnit()));
    this.iFilterSetFactory.setConverter(PL_IIF.sPlateSepsCols[23], new FF_TMeasureRuleConverter(Unit.getSquareMillimeterUnit()));


    // The default sort is a single descending key: column 29 in mode 3, otherwise column 8.
    this.iSortedCols = new short[1];
    if (mode == 3)
      this.iSortedCols[0] = -29;
    else
      this.iSortedCols[0] = -8;

    // The model must exist before the column loop, because IsColVisible reads iTableModel.iMode.
    // Registering as its listener lets propertyChange switch the busy indicator when "QUERY"
    // values arrive.
    this.iTableModel = new TModel(mode);
    this.iTableModel.addPropertyChangeListener(this);
    setModel(this.iTableModel);

    // Two renderer instances are shared by all columns; the state column 19 gets the one that may
    // change the text colour.
    TRenderer defaultRenderer = new TRenderer(false);
    TRenderer stateRenderer = new TRenderer(true);
    for (short cntcol = 0; cntcol < 31; cntcol++) {
      TableColumn column = null;
      if (IsColVisible(cntcol)) {
        column = 
          new TableColumn(cntcol, getPrefColWidth(cntcol), 
          cntcol != 19 ? defaultRenderer : stateRenderer, 
          null);
        column.setIdentifier(new Short(cntcol));
      }
      this.iTableCols[cntcol] = column;
    }

    // The priority column's header shows an icon in place of its text, with the column name given
    // as a tooltip.
    setColumnHeaderIcon(9, BG_TImageIcon.LoadImageFor("priority"));
    setColumnHeaderToolTipText(9, getModel().getColumnName(9));

    getTableHeader().setReorderingAllowed(false);

    // Sort unregisters this handler while it sets the header state itself, so that its own header
    // changes do not start a second refresh.
    this.iHeaderSelectionListener = new HeaderSelectionHandler();
    addPropertyChangeListener(this.iHeaderSelectionListener);

    // F5 refreshes the table
    getInputMap().put(KeyStroke.getKeyStroke(116, 0), "refresh");
    getActionMap().put("refresh", new TRefresher());
  }

  void setHost(String host)
  {
    // The data reader creates its PL_TProxy the first time startQuery runs, so the host has to be
    // set before the first refresh.
    this.iTableModel.setHost(host);
  }

  void setViewerHandler(PL_TViewerHandler viewerHandler)
  {
    this.iViewerHandler = viewerHandler;
  }

  /**
   * Unregisters from the model, disposes it (which stops the updater thread) and drops it. After
   * this, any method that uses iTableModel, including a refresh or a server event, throws a
   * NullPointerException. The viewer handler is freed as well.
   */
  public void BGFree()
  {
    if (this.iTableModel != null)
    {
      this.iTableModel.removePropertyChangeListener(this);
      this.iTableModel.dispose();
      this.iTableModel = null;
    }
    if (this.iViewerHandler != null)
      this.iViewerHandler.BGFree();
    this.iViewerHandler = null;
  }

  /**
   * The refresh runs whatever SetJob returns. When a plate or group ID is given, the observer
   * selects it once loading reports state -9.
   */
  void SetJobAndSelect(String jobId, boolean forceRefresh, String plateIdToSelect, String groupIdToSelect) {
    this.iTableModel.SetJob(jobId, forceRefresh);
    TModelObserver observer = null;
    if ((plateIdToSelect != null) || (groupIdToSelect != null))
      observer = new TModelObserver(plateIdToSelect, groupIdToSelect);
    Refresh(observer);
  }

  /**
   * SetGroupId clears the current job, so getFilterSet falls through to the group filter.
   */
  void SetGroupIdAndSelect(String groupId, String plateIdToSelect)
  {
    this.iTableModel.SetGroupId(groupId);
    TModelObserver observer = null;
    if (plateIdToSelect != null)
      observer = new TModelObserver(plateIdToSelect, null);
    Refresh(observer);
  }

  /**
   * Each of these two setters reloads the table straight away with the new condition.
   */
  public void setPredicate(BG_IPredicate predicate)
  {
    this.iPredicate = predicate;
    Refresh(null);
  }

  public void filterSelected(DB_TFilterSet filterSet)
  {
    this.iFilterSet = filterSet;
    Refresh(null);
  }

  public FF_TFactory getFilterFactory()
  {
    return this.iFilterSetFactory;
  }

  /**
   * Combines the conditions into one filter set, or returns null if none is set. With a selected
   * set F and a predicate set P, the result is {F, P, AND}. A job restriction, or a group
   * restriction when there is no job, replaces everything else: the result is just {jobFilter}. A
   * job takes precedence over a group.
   */
  private DB_TFilterSet getFilterSet() {
    DB_TFilter restrictingFilter = null;

    DB_TFilterSet filterSet = null;
    if (this.iFilterSet != null) {
      filterSet = new DB_TFilterSet();
      filterSet.Add(this.iFilterSet);
    }

    if (this.iPredicate != null) {
      DB_TFilterSet predicateSet = iFilterSetFactory.createFilterSet(this.iPredicate);
      if (predicateSet != null)
      {
        if (filterSet == null) {
          filterSet = new DB_TFilterSet();
        }
        filterSet.Add(predicateSet);

        // The AND is added only once the set holds two entries, that is, when both the selected
        // filter set and the predicate set are present.
        if (filterSet.Size() > 1)
          filterSet.AddAnd();
      }

    }

    DB_TFilter jobFilter = this.iTableModel.getFilterOnJob();
    if (jobFilter != null) {
      restrictingFilter = jobFilter;
    }

    if (restrictingFilter == null) {
      DB_TFilter groupFilter = this.iTableModel.getFilterOnGroupId();
      if (groupFilter != null) {
        restrictingFilter = groupFilter;
      }
    }
    // a job or group restriction replaces all other filters
    if (restrictingFilter != null)
    {
      filterSet = new DB_TFilterSet();
      filterSet.Add(restrictingFilter);
    }

    return filterSet;
  }

  /**
   * Preferred widths in pixels; the default is 50. For example, the priority column is 25 and the
   * date columns 7, 8 and 30 are 80.
   */
  private int getPrefColWidth(int col)
  {
    int width = 50;
    switch (col)
    {
    case 13:
      width = 45;
      break;
    case 14:
      width = 35;
      break;
    case 20:
    case 24:
    case 25:
    case 26:
      width = 35;
      break;
    case 9:
      width = 25;
      break;
    case 7:
    case 8:
    case 30:
      width = 80;
    }

    return width;
  }

  /**
   * The same limit of 25 as both maximum and minimum fixes the priority column's width; -1 means
   * no maximum is set.
   */
  private int getMaxColWidth(int col) {
    switch (col)
    {
    case 9:
      return 25; 
    }
    return -1;
  }

  /**
   * Every column other than priority has a minimum width of 20.
   */
  private int getMinColWidth(int col) {
    switch (col)
    {
    case 9:
      return 25; 
    }
    return 20;
  }

  /**
   * Decides which existing columns the default preferences show. Column 29 is shown by default
   * only in mode 3.
   */
  private boolean IsColDefaultVisible(int col)
  {
    switch (col)
    {
    case 29:
      return this.iTableModel.iMode == 3;
    case 4:
    case 5:
    case 7:
    case 17:
    case 22:
    case 24:
    case 25:
    case 26:
    case 28:
    case 30:
      return false;
    }return true;
  }

  /**
   * A width of zero or less falls back to getPrefColWidth; ShowColumn passes -1 to get that
   * fallback. The width limits are applied before the column joins the view.
   */
  private void AddAColumn(TableColumn column, int width) {
    column.setPreferredWidth(width > 0 ? width : getPrefColWidth(column.getModelIndex()));
    int limit = getMaxColWidth(column.getModelIndex());
    if (limit > 0) {
      column.setMaxWidth(limit);
    }
    limit = getMinColWidth(column.getModelIndex());
    if (limit > 0) {
      column.setMinWidth(limit);
    }
    addColumn(column);
  }

  /**
   * Decides whether a TableColumn is created at all for a model column. Columns 0, 1, 2, 11, 15,
   * 16 and 27 are never created. Mode 1 also drops 14, 17 and 29, mode 2 drops the order, customer
   * and image-count columns, and mode 3 keeps only column 29.
   */
  public boolean IsColVisible(int col)
  {
    switch (col)
    {
    case 0:
    case 11:
    case 15:
    case 16:
    case 27:
    case 1:
    case 2:
      return false;
    }

    if (this.iTableModel.iMode == 1)
    {
      switch (col)
      {
      case 17:
      case 29:
      case 14:
        return false;
      }
    }

    if (this.iTableModel.iMode == 2)
    {
      switch (col)
      {
      case 3:
      case 4:
      case 5:
      case 6:
      case 24:
      case 25:
      case 26:
      case 20:
        return false;
      }
    }
    if (this.iTableModel.iMode == 3)
    {
      return col == 29;
    }

    return true;
  }

  /**
   * If the column is not in view, it is added with its preferred width and then moved to the
   * requested position. iTableCols[modelIndex] must not be null, so the index has to be one that
   * IsColVisible accepts in this mode.
   */
  public void ShowColumn(int modelIndex, int viewIndex)
  {
    int currentView = convertColumnIndexToView(modelIndex);
    if (currentView == -1) {
      AddAColumn(this.iTableCols[modelIndex], -1);
      currentView = convertColumnIndexToView(modelIndex);
    }
    if (currentView != viewIndex)
      moveColumn(currentView, viewIndex);
  }

  /**
   * Does nothing if the column is already out of view.
   */
  public void HideColumn(int modelIndex)
  {
    if (convertColumnIndexToView(modelIndex) != -1)
      removeColumn(this.iTableCols[modelIndex]);
  }

  public TableColumn getTableColumn(int modelIndex)
  {
    return this.iTableCols[modelIndex];
  }

  /**
   * The type of the owning window decides which dialog constructor is used; the dialog is given
   * this table and the column count 31.
   */
  void ShowColumnSelectionDialog()
  {
    Window window = BGUtilities.WindowForComponent(this);

    BG_TColumnSelectionDialog dialog = null;
    if ((window instanceof Frame))
      dialog = new BG_TColumnSelectionDialog((Frame)window, this, 31);
    else if ((window instanceof Dialog))
      dialog = new BG_TColumnSelectionDialog((Dialog)window, this, 31);
    dialog.ShowDialog();
  }

  /**
   * Synchronized and does nothing when the state is unchanged, so several "off" signals, for
   * example from propertyChange and from DoRefresh's early return, lead to a single global
   * busy-off call.
   */
  private synchronized void SetBusyOn(boolean busyOn) {
    if (busyOn == this.iBusyOn) {
      return;
    }
    this.iBusyOn = busyOn;
    if (this.iBusyOn)
      BGUtilities.setGlobalBusyOn(this);
    else
      BGUtilities.setGlobalBusyOff(this);
  }

  public Object GetUserPreferences()
  {
    return GetCreateUserPreferences(false);
  }

  /**
   * Builds a hashtable with "Cols" (31 view positions by model index, -1 meaning hidden), "Sizes"
   * (31 widths) and "Sorting" (the sort keys as Short). With useDefaults, the positions come from
   * the mode's table and the widths from getPrefColWidth, for existing default-visible columns
   * only. For example, in mode 1 column 8 gets position 2 and width 80.
   */
  private Object GetCreateUserPreferences(boolean useDefaults)
  {
    Hashtable hashtable = new Hashtable(3);

    Vector cols = new Vector(31);
    Vector sizes = new Vector(31);
    Vector sorting = new Vector(this.iSortedCols.length);

    hashtable.put("Cols", cols);
    hashtable.put("Sizes", sizes);
    hashtable.put("Sorting", sorting);

    // Hidden entries keep -1 as their position and 50 as their width.
    Integer hidden = new Integer(-1);
    Integer defaultWidth = new Integer(50);

    for (int i = 0; i < 31; i++) {
      cols.addElement(hidden);
      sizes.addElement(defaultWidth);
    }

    if (!useDefaults) {
      for (int i = 0; i < 31; i++) {
        TableColumn column = this.iTableCols[i];
        if (column != null) {
          // Both vectors are indexed by model column, not by view position, so SetUserPreferences
          // can go through them by model index.
          int viewIndex = convertColumnIndexToView(column.getModelIndex());
          if (viewIndex != -1) {
            sizes.setElementAt(new Integer(column.getWidth()), 
              column.getModelIndex());
            cols.setElementAt(new Integer(viewIndex), 
              column.getModelIndex());
          }
        }
      }

    }
    else
    {
      // The default positions can leave gaps. In mode 1, column 3 gets position 0 and column 8
      // position 2, while column 5, which would take position 1, is hidden by default.
      int[] iniColViewIdx = sIniColViewIdx1;
      if (this.iTableModel.iMode == 2)
        iniColViewIdx = sIniColViewIdx2;
      else if (this.iTableModel.iMode == 3)
        iniColViewIdx = sIniColViewIdx3;
      for (int i = 0; i < 31; i++) {
        TableColumn column = this.iTableCols[i];
        if (column == null)
          continue;
        if (IsColDefaultVisible(column.getModelIndex())) {
          sizes.setElementAt(new Integer(getPrefColWidth(i)), 
            column.getModelIndex());
          cols.setElementAt(new Integer(iniColViewIdx[i]), 
            column.getModelIndex());
        }
      }
    }
    for (int i = 0; i < this.iSortedCols.length; i++) {
      sorting.addElement(new Short(this.iSortedCols[i]));
    }
    return hashtable;
  }

  /**
   * Any value that is not a Hashtable, including null, is replaced by the defaults. A given
   * hashtable must hold "Cols" and "Sizes" vectors of Integer shaped as GetCreateUserPreferences
   * builds them; "Sorting" is optional and must hold Short values.
   */
  public void SetUserPreferences(Object preferences)
  {
    Hashtable hashtable = null;
    if ((preferences != null) && ((preferences instanceof Hashtable)))
      hashtable = (Hashtable)preferences;
    if (hashtable == null)
      hashtable = (Hashtable)GetCreateUserPreferences(true);
    // Sort runs before the column loop below, so its header marking sees only the columns that are
    // in view at this moment; it also starts a full reload.
    if (hashtable.containsKey("Sorting")) {
      Vector sorting = (Vector)hashtable.get("Sorting");
      this.iSortedCols = new short[sorting.size()];
      int i = 0;
      for (Iterator iterator = sorting.iterator(); iterator.hasNext(); )
        this.iSortedCols[(i++)] = ((Short)iterator.next()).shortValue();
      Sort(this.iSortedCols, null);
    }
    Vector cols = (Vector)hashtable.get("Cols");
    Vector sizes = (Vector)hashtable.get("Sizes");

    // First pass: adds columns that should be shown and removes columns that should be hidden,
    // counting the visible ones. A saved width is used only when a column is newly added; a column
    // already in view keeps its current width.
    int visibleCount = 0;
    for (int k = 0; k < cols.size(); k++) {
      int viewIndex = ((Integer)cols.elementAt(k)).intValue();
      int width = ((Integer)sizes.elementAt(k)).intValue();

      TableColumn column = this.iTableCols[k];
      if (column == null)
        continue;
      if (viewIndex != -1) {
        visibleCount++;
        if (convertColumnIndexToView(k) == -1)
          AddAColumn(column, width);
        continue;
      }
      if (convertColumnIndexToView(k) != -1)
        removeColumn(column);
    }
    // Second pass: maps each view position to its model column. Positions at or beyond the visible
    // count are skipped, so with gaps in the positions some columns are not placed and stay where
    // the adds and the other moves leave them.
    int[] modelIndexForView = new int[visibleCount];
    for (int k = 0; k < cols.size(); k++) {
      int viewIndex = ((Integer)cols.elementAt(k)).intValue();
      if ((viewIndex == -1) || (viewIndex >= modelIndexForView.length)) continue;
      modelIndexForView[viewIndex] = k;
    }

    // Moves are done in increasing target order. Each move puts the right column at position k and
    // leaves the earlier positions as they are. Unfilled entries hold 0, and column 0 has no view
    // position, so those entries are skipped.
    TableColumnModel columnModel = getColumnModel();
    for (int k = 0; k < visibleCount; k++) {
      int currentView = convertColumnIndexToView(modelIndexForView[k]);
      if (currentView < 0) continue;
      columnModel.moveColumn(currentView, k);
    }
  }

  /**
   * -1 clears the selected header, which removes the sort indication.
   */
  private void SetNoSorting()
  {
    selectColumnHeader(-1);
  }

  /**
   * Events are queued and counted by the model; nothing is done on the caller's thread beyond
   * that.
   */
  void HandlePLEvent(Hashtable event)
  {
    this.iTableModel.ProcessEvent(event);
  }

  /**
   * Returns null when no row is selected. If reading a row fails, an error is shown and the
   * remaining entries stay null, so callers must check each entry.
   */
  PL_TPlateSepWrapper[] getSelectedPlates()
  {
    PL_TPlateSepWrapper[] plates = null;
    if (getSelectedRowCount() > 0)
    {
      int[] selectedRows = getSelectedRows();
      plates = new PL_TPlateSepWrapper[selectedRows.length];
      try
      {
        for (int i = 0; i < selectedRows.length; i++) {
          plates[i] = ((PL_TPlateSepWrapper)this.iTableModel.GetObjectAt(selectedRows[i]));
        }
      } catch (Exception e) {
        e.printStackTrace();
        Msg.error(this, "Could not convert the row to a plate", 
          e);
      }
    }
    return plates;
  }

  /**
   * Only "QUERY" changes from the model are handled: -7 switches the busy indicator on; -8, -6,
   * -5, -2 and -9 switch it off; other values are ignored.
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getPropertyName().equals("QUERY"))
    {
      switch (((Integer)event.getNewValue()).intValue()) { case -7:
        SetBusyOn(true);
        return;
      case -8:
      case -6:
      case -5:
      case -2:
      case -9: SetBusyOn(false); return; }
    }
  }

  /**
   * In mode 1, the group IDs of the selected rows are sent to DeletePlateSepGroups, skipping null
   * entries. The table is not reloaded here; DoProcessEvent reloads when a "PlateSepGroupDeleted"
   * event comes in.
   */
  void DeleteSelectedPlates()
  {
    PL_TPlateSepWrapper[] plates = getSelectedPlates();
    if (plates != null)
      try {
        Vector ids = new Vector(plates.length + 1);
        synchronized (ids)
        {
          if (this.iTableModel.iMode == 2)
          {
            for (int i = 0; i < plates.length; i++)
              if (plates[i] != null)
                ids.addElement(plates[i].getId());
          }
          else if (this.iTableModel.iMode == 1)
          {
            for (int i = 0; i < plates.length; i++)
              if (plates[i] != null)
                ids.addElement(plates[i].getGroupId());
          }
        }
        PL_TProxy proxy = getPLProxy();
        if (this.iTableModel.iMode == 1)
          proxy.DeletePlateSepGroups(ids);
      }
      catch (Throwable e) {
        e.printStackTrace();
        Msg.error(this, "Problem deleting plates.", e);
      }
  }

  /**
   * The proxy is shared through the viewer handler's provider under the key "PL_TProxy". It is
   * created and registered on first use. The method returns null when there is no viewer handler
   * or when creation fails.
   */
  private PL_TProxy getPLProxy()
  {
    PL_TProxy proxy = null;
    if (this.iViewerHandler != null) {
      PL_TProxyProvider proxyProvider = this.iViewerHandler.getProxyProvider();
      proxy = (PL_TProxy)proxyProvider.GetResource("PL_TProxy");
      if (proxy == null)
        try {
          proxy = new PL_TProxy(proxyProvider.GetHost());
          proxyProvider.RegisterResource("PL_TProxy", proxy);
        } catch (Throwable e) {
          e.printStackTrace();
        }
    }
    return proxy;
  }

  /**
   * Builds one file URL per selected row and checks each with the viewer handler. It stops at the
   * first problem and shows it; if there is none, it asks the file server for the file infos and
   * opens them all in the viewer. The method returns quietly when there is no viewer handler or no
   * selection.
   */
  void ViewSelectedPlates()
  {
    if (this.iViewerHandler == null) {
      return;
    }
    PL_TPlateSepWrapper[] plates = getSelectedPlates();
    if (plates == null) {
      return;
    }
    try
    {
      String error = null;
      BG_TURL[] urls = new BG_TURL[plates.length];
      // The loop stops at the first row that sets an error, so later rows are not checked.
      for (int i = 0; (error == null) && (i < plates.length); i++) {
        if (plates[i].getImages() >= 100) {
          // plate group row: view the file of one of its separations
          try {
            PL_TProxy plProxy = getPLProxy();
            DB_TFilterSet filterSet = new DB_TFilterSet();
            filterSet.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[1], " = ", plates[i].getGroupId()));
            // Takes the file URL of the first member of the group whose image count is below 100.
            // If there is no such member, the URL stays null, which leads to the generic error
            // below.
            PL_TPlateSepWrapper[] groupPlates = plProxy.QueryPlateSepsAll(filterSet, null);
            if ((groupPlates != null) && (groupPlates.length > 0)) {
              for (int j = 0; j < groupPlates.length; j++) {
                if (groupPlates[j].getImages() >= 100)
                  continue;
                urls[i] = groupPlates[j].getFileUrl();
                break;
              }
            }
          } catch (Throwable e) {
            e.printStackTrace();
            Msg.error(this, "Problem determining which file(s) to view.", 
              e);
          }
        }
        else {
          urls[i] = plates[i].getFileUrl();
        }if (urls[i] != null) {
          // Verification results 2 and 3 become localized warnings that name the file part of the
          // URL; any other result lets the row through.
          byte verification = this.iViewerHandler.VerifyViewFiles(urls[i]);
          switch (verification) {
          case 2:
            error = 
              Loc.translate("p.warn.vwlennovfs", 
              urls[i].FilePart());
            break;
          case 3:
            error = 
              Loc.translate("p.warn.vwoutdvfs", 
              urls[i].FilePart());
          }
        }
        else {
          error = "Problem determining which file(s) to view.";
        }
      }

      if (error != null) {
        Msg.error(this, error);
        return;
      }
      // URL2FileInfo returns null for a URL it cannot resolve, so the viewer can receive null
      // entries.
      Frame frame = BGUtilities.FrameForComponent(this);
      FS_TProxy fileServerProxy = this.iViewerHandler.getProxyProvider().GetFileServerProxy();
      BG_TFileInfo[] fileInfos = new BG_TFileInfo[urls.length];
      for (int k = 0; k < urls.length; k++)
        fileInfos[k] = URL2FileInfo(fileServerProxy, urls[k]);
      this.iViewerHandler.View(frame, fileInfos);
    }
    catch (Throwable e) {
      e.printStackTrace();
      Msg.error(this, "Problem starting viewer.", e);
    }
  }

  /**
   * Works only with exactly one selected row. The ticket is looked up by group ID first through
   * the provider's TM proxy and then, if that gives none, through the PL proxy. Failures are
   * printed and not shown to the user.
   */
  void GoToWFForSelectedPlate()
  {
    if (this.iViewerHandler == null) {
      return;
    }
    PL_TPlateSepWrapper[] plates = getSelectedPlates();
    if ((plates == null) || (plates.length != 1)) {
      return;
    }
    try {
      AT_TTicket ticket = null;
      try 
      {
        ticket = this.iViewerHandler.getProxyProvider().GetTMProxy().GetTaskTicket(plates[0].getGroupId());
        if (ticket != null)
          System.out.println("GoToWF : Ticket fetched from wiptasks");
      } catch (Throwable e) {
        e.printStackTrace();
      }
      // A failure of the first lookup is printed and treated like "no ticket", so the second
      // lookup still runs.
      if (ticket == null) {
        ticket = getPLProxy().GetTaskTicket(plates[0].getGroupId());
        if (ticket != null)
          System.out.println("GoToWF : Ticket fetched from history");
      }
      if (ticket != null)
        TM_TTable.ShowTicketDialog(
          BGUtilities.WindowForComponent(this), ticket, 
          ticket.TaskID(), ticket.Name(), 
          this.iViewerHandler.getProxyProvider(), "fph");
      else
        System.out.println("Could not fetch ticket for " + 
          plates[0].getGroupId());
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks the file server for the "Info" entry of the URL, passing BG_TAnyNull.sInstance as the
   * value of the requested key. Returns null for a null URL or when the query fails.
   */
  private static BG_TFileInfo URL2FileInfo(FS_TProxy proxy, BG_TURL url)
  {
    BG_TFileInfo fileInfo = null;
    if (url == null) {
      return fileInfo;
    }
    try {
      Hashtable query = new Hashtable(2);
      query.put("Info", BG_TAnyNull.sInstance);
      fileInfo = (BG_TFileInfo)proxy.Query(url, query)
        .get("Info");
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return fileInfo;
  }

  /**
   * Fills the three default-position tables and the localized state labels once, when the class
   * loads. The labels are looked up at that point, so they use the language that is active then.
   */
  static
  {
    sIniColViewIdx1[3] = 0;
    sIniColViewIdx1[5] = 1;
    sIniColViewIdx1[8] = 2;
    sIniColViewIdx1[9] = 3;
    sIniColViewIdx1[10] = 4;
    sIniColViewIdx1[12] = 5;
    sIniColViewIdx1[13] = 6;
    sIniColViewIdx1[19] = 7;
    sIniColViewIdx1[20] = 8;
    sIniColViewIdx1[24] = 9;
    sIniColViewIdx1[25] = 10;
    sIniColViewIdx1[26] = 11;
    sIniColViewIdx1[18] = 12;
    sIniColViewIdx1[23] = 13;
    sIniColViewIdx1[28] = 14;
    sIniColViewIdx1[22] = 15;
    sIniColViewIdx1[21] = 16;
    sIniColViewIdx1[17] = 17;
    sIniColViewIdx1[16] = 18;
    sIniColViewIdx1[15] = 19;
    sIniColViewIdx1[14] = 20;
    sIniColViewIdx1[11] = 21;
    sIniColViewIdx1[7] = 22;
    sIniColViewIdx1[6] = 23;
    sIniColViewIdx1[4] = 24;
    sIniColViewIdx1[2] = 25;
    sIniColViewIdx1[1] = 26;
    sIniColViewIdx1[0] = 27;
    sIniColViewIdx1[27] = 28;
    sIniColViewIdx1[29] = 29;
    sIniColViewIdx1[30] = 30;

    sIniColViewIdx2 = new int[31];
    sIniColViewIdx2[10] = 0;
    sIniColViewIdx2[12] = 1;
    sIniColViewIdx2[13] = 2;
    sIniColViewIdx2[14] = 3;
    sIniColViewIdx2[8] = 4;
    sIniColViewIdx2[9] = 5;
    sIniColViewIdx2[19] = 6;
    sIniColViewIdx2[18] = 7;
    sIniColViewIdx2[23] = 8;
    sIniColViewIdx2[22] = 9;
    sIniColViewIdx2[28] = 10;
    sIniColViewIdx2[29] = 11;
    sIniColViewIdx2[21] = 12;
    sIniColViewIdx2[20] = 13;
    sIniColViewIdx2[7] = 14;
    sIniColViewIdx2[17] = 15;
    sIniColViewIdx2[11] = 16;
    sIniColViewIdx2[6] = 17;
    sIniColViewIdx2[5] = 18;
    sIniColViewIdx2[4] = 19;
    sIniColViewIdx2[3] = 20;
    sIniColViewIdx2[2] = 21;
    sIniColViewIdx2[1] = 22;
    sIniColViewIdx2[0] = 23;
    sIniColViewIdx2[16] = 24;
    sIniColViewIdx2[15] = 25;
    sIniColViewIdx2[24] = 26;
    sIniColViewIdx2[25] = 27;
    sIniColViewIdx2[26] = 28;
    sIniColViewIdx2[27] = 29;
    sIniColViewIdx2[30] = 30;

    // After the swap, column 29 gets position 0 (which column 10 had in mode 2) and column 10 gets
    // position 11.
    sIniColViewIdx3 = new int[31];
    System.arraycopy(sIniColViewIdx2, 0, sIniColViewIdx3, 0, sIniColViewIdx2.length);
    int tmpIdx = sIniColViewIdx3[29];
    sIniColViewIdx3[29] = sIniColViewIdx3[10];
    sIniColViewIdx3[10] = tmpIdx;

    // Six separation states get labels under one key prefix and four group states under another.
    // The renderer shows a state with no entry as its raw code.
    String str = "p.plstate.";
    sLocalizedStates2.put("ST10:WAITING", Loc.translate(new StringBuilder().append(str).append("wait").toString()));
    sLocalizedStates2.put("ST30:DONE_OK", Loc.translate(new StringBuilder().append(str).append("ok").toString()));
    sLocalizedStates2.put("ST40:DONE_WARNING", Loc.translate(new StringBuilder().append(str).append("warn").toString()));
    sLocalizedStates2.put("ST50:DONE_ERROR", Loc.translate(new StringBuilder().append(str).append("err").toString()));
    sLocalizedStates2.put("ST60:DONE_EXC", Loc.translate(new StringBuilder().append(str).append("exc").toString()));
    sLocalizedStates2.put("ST80:DONE_CANCELED", Loc.translate(new StringBuilder().append(str).append("can").toString()));

    String str2 = "p.plgrpstate.";
    sLocalizedStates1.put("ST10:WAITING", Loc.translate(new StringBuilder().append(str2).append("wait").toString()));
    sLocalizedStates1.put("ST30:DONE_OK", Loc.translate(new StringBuilder().append(str2).append("ok").toString()));
    sLocalizedStates1.put("ST50:DONE_ERROR", Loc.translate(new StringBuilder().append(str2).append("err").toString()));
    sLocalizedStates1.put("ST80:DONE_CANCELED", Loc.translate(new StringBuilder().append(str2).append("can").toString()));
  }

  /**
   * Observer that, when its update method gets the cached row object, merges the event's change
   * map into it through TakeInChanges; UpdatePlateSepRow passes it to the model's cache update.
   */
  private static class TPlateSepAdapter implements Observer
  {
    private Hashtable iChangesToApply = null;

    TPlateSepAdapter(Hashtable changesToApply) {
      this.iChangesToApply = changesToApply;
    }
    public void update(Observable observable, Object plateSep) {
      ((PL_TPlateSepWrapper)plateSep).TakeInChanges(this.iChangesToApply);
    }
  }

  /**
   * Table model holding the mode, the current job or group restriction, an event counter and the
   * lazily created updater. DoRefresh is synchronized on the model, and the updater thread runs
   * DoProcessEvent against the same instance.
   */
  private class TModel extends BG_TTableModel
  {
    private byte iMode;
    private String iCurrentJID;
    private String iCurrentGroupId;
    private int iColumnsCount = 0;
    private String[] iColNames = null;
    private boolean iIgnoreEvents = false;
    private PL_TPlateSepsTable.TUpdater iUpdater = null;
    /**
     * Used only as the lock for iEvCount.
     */
    private Byte iEvCountLock = new Byte((byte) 1);
    /**
     * Counts events received since the last refresh, including those ignored while inactive;
     * isDirty reports it and DoRefresh sets it back to 0.
     */
    private int iEvCount = 0;

    TModel(byte mode)
    {
      super(new TDataReader(mode));
      this.iMode = mode;
    }

    public void dispose()
    {
      if (this.iUpdater != null)
        this.iUpdater.Stop();
      this.iUpdater = null;
      super.dispose();
    }

    void setHost(String host) {
      ((PL_TPlateSepsTable.TDataReader)this.iDataReader).setHost(host);
    }

    /**
     * In mode 2 a null job is rejected: the method returns false and keeps the current job.
     * Otherwise it stores the job and returns true when the job changed or forceRefresh is set;
     * for example, "J1" replaced by "J1" without force returns false. The group ID is kept, but
     * getFilterSet prefers the job.
     */
    boolean SetJob(String jobId, boolean forceRefresh) { if ((jobId == null) && (this.iMode == 2))
        return false;
      int changed = 0;
      if (this.iCurrentJID != null) {
        if (jobId == null)
          changed = 1;
        else
          changed = !jobId.equals(this.iCurrentJID) ? 1 : 0;
      }
      else {
        changed = jobId != null ? 1 : 0;
      }
      this.iCurrentJID = jobId;
      return (changed != 0) || (forceRefresh);
    }

    /**
     * Clears the job so that the group filter applies; it always returns true.
     */
    boolean SetGroupId(String groupId) {
      this.iCurrentJID = null;
      this.iCurrentGroupId = groupId;
      return true;
    }

    /**
     * Filters on column 2 (job ID) with equality; the value is null when no job is set.
     */
    DB_TFilter getFilterOnJob() {
      return this.iCurrentJID != null ? new DB_TFilter(PL_IIF.sPlateSepsCols[2], " = ", this.iCurrentJID) : null;
    }

    DB_TFilter getFilterOnGroupId()
    {
      return this.iCurrentGroupId != null ? new DB_TFilter(PL_IIF.sPlateSepsCols[1], " = ", this.iCurrentGroupId) : null;
    }

    public BG_ICacheData Convert2CacheData(Object data) {
      return data != null ? (BG_ICacheData)data : null;
    }

    /**
     * Names are built once on first use and cached. Columns 0, 1, 2 and 16 are left as empty
     * strings, and the name of column 21 depends on the mode.
     */
    public String getColumnName(int col) { if (this.iColNames == null) {
        String[] names = new String[31];
        for (int i = 0; i < names.length; i++)
          names[i] = "";
        names[3] = Loc.translate("p.col.ordernr");
        names[4] = Loc.translate("p.col.description");
        names[5] = Loc.translate("p.col.customerid");
        names[6] = Loc.translate("p.col.customer");
        names[7] = Loc.translate("monitor.column.launched");
        names[8] = Loc.translate("p.col.duedate");
        names[9] = Loc.translate("monitor.column.priority");
        names[10] = OmitColon(Loc.translate("is.cap.manu"));
        names[11] = OmitColon(Loc.translate("is.cap.mediatyp"));
        names[12] = OmitColon(Loc.translate("is.cap.brand"));
        names[13] = OmitColon(Loc.translate("is.cap.thick"));
        names[14] = Loc.translate("bcjp.caption.InkName");
        names[15] = Loc.translate("size");
        names[17] = Loc.translate("p.col.url");
        names[18] = Loc.translate("monitor.column.filename");
        names[19] = Loc.translate("monitor.column.state");
        names[20] = Loc.translate("p.col.images");
        names[21] = Loc.translate(this.iMode == 2 ? "p.col.fid_job" : "p.col.fid_ov");
        names[27] = "JMFController";
        names[22] = Loc.translate("p.col.usedarea");
        names[23] = Loc.translate("p.col.waste");
        names[24] = Loc.translate("p.col.imgdone");
        names[25] = Loc.translate("p.col.imgerr");
        names[26] = Loc.translate("p.col.imgcan");
        names[28] = Loc.translate("p.col.cdidev");
        names[29] = Loc.translate("p.col.idonpl");
        names[30] = Loc.translate("monitor.column.finished");
        this.iColNames = names;
      }
      return this.iColNames[col]; }

    public int getColumnCount()
    {
      return 31;
    }

    public void ColumnAdded() {
      this.iColumnsCount += 1;
    }
    public void ColumnRemoved() {
      this.iColumnsCount -= 1;
    }

    /**
     * Cuts the text at the first colon, so "Brand:" becomes "Brand". A colon at position 0, or no
     * colon at all, leaves the text as it is.
     */
    private String OmitColon(String text) {
      String result = text;

      int colonIndex = text.indexOf(':');

      if (colonIndex > 0) {
        result = text.substring(0, colonIndex);
      }
      return result;
    }

    /**
     * Every switch also calls Reset on the updater's queue, if an updater exists.
     */
    private void setIgnoreEvents(boolean ignoreEvents)
    {
      this.iIgnoreEvents = ignoreEvents;
      if (this.iUpdater != null)
        this.iUpdater.Reset();
    }

    /**
     * Counts the event before any check, so isDirty sees events that arrive while events are
     * ignored. Mode 3 never processes events.
     */
    void ProcessEvent(Hashtable event)
    {
      synchronized (this.iEvCountLock) {
        this.iEvCount += 1;
      }

      if ((this.iIgnoreEvents) || (this.iMode == 3)) {
        return;
      }
      // Double-checked creation under the model's monitor, so concurrent first events create one
      // updater. Its thread name is "FlexoTabUpd", then "1" in mode 1 or "2" otherwise, then the
      // counter.
      if (this.iUpdater == null) {
        synchronized (this) {
          if (this.iUpdater == null) {
            this.iUpdater = 
              new PL_TPlateSepsTable.TUpdater(this, 
              new StringBuilder().append("FlexoTabUpd").append(this.iMode == 1 ? "1" : "2").append(
              PL_TPlateSepsTable.sCnt).toString());
            PL_TPlateSepsTable.sCnt++;
          }
        }
      }
      this.iUpdater.Submit(event);
    }

    boolean isDirty()
    {
      boolean dirty;
      synchronized (this.iEvCountLock) {
        dirty = this.iEvCount > 0;
      }
      return dirty;
    }

    /**
     * Synchronized on the model, so a reload from the updater thread and one from the Swing thread
     * run one after the other. Events are ignored during Recall. The finally block clears the
     * event counter and enables events again even if Recall throws.
     */
    synchronized void DoRefresh(boolean reset, short[] sortedCols, BG_ITableModelObserver observer)
    {
      // In mode 2 with neither a job nor a group there is nothing to query; the busy indicator is
      // switched off here because no query state will arrive to do it.
      if ((this.iCurrentJID == null) && (this.iMode == 2) && (this.iCurrentGroupId == null)) {
        PL_TPlateSepsTable.this.SetBusyOn(false);
        return;
      }
      try {
        setIgnoreEvents(true);
        Recall(reset, PL_TPlateSepsTable.this.getFilterSet(), 
          sortedCols, observer);
      } finally {
        synchronized (this.iEvCountLock) {
          this.iEvCount = 0;
        }
        setIgnoreEvents(false);
      }
    }

    /**
     * Runs on the updater thread. A group deletion reloads in every mode; otherwise the mode
     * decides, and mode 3 never reloads from an event. The reload keeps the table's current sort
     * keys.
     */
    void DoProcessEvent(Hashtable event)
    {
      String operation = (String)event.get("Operation");
      boolean needsRefresh = false;
      if ("PlateSepGroupDeleted".equals(operation)) {
        needsRefresh = true;
      } else if (this.iMode == 1)
        needsRefresh = DoProcessEventOverviewMode(event, operation);
      else if (this.iMode == 2)
        needsRefresh = DoProcessEventJobMode(event, operation);
      else if (this.iMode == 3) {
        needsRefresh = false;
      }
      if (needsRefresh)
        DoRefresh(true, PL_TPlateSepsTable.this.iSortedCols, null);
    }

    /**
     * A new group reloads the table. A state or device change patches one row: the group instance
     * carried in the event replaces the cached object with the same group ID; if the event carries
     * none, the event's map is merged into the row named by "plsepid".
     */
    private boolean DoProcessEventOverviewMode(Hashtable event, String operation)
    {
      boolean needsRefresh = false;
      if ("PlateSepGroupCreated".equals(operation)) {
        needsRefresh = true;
      } else if (("PlateSepGroupStateChange".equals(operation)) || 
        ("PlateSepGroupDeviceChange".equals(operation))) {
        PL_TPlateSepWrapper groupWrapper = 
          (PL_TPlateSepWrapper)event.get("plsepgrpinst");
        if (groupWrapper != null)
          UpdatePlateSepGrpRow(groupWrapper.getId(), 
            groupWrapper);
        else {
          UpdatePlateSepRow((String)event.get("plsepid"), 
            event);
        }

      }

      return needsRefresh;
    }

    /**
     * With a job set, events for other jobs are dropped. The job ID is read from the event or from
     * its "plsepinst" wrapper; if neither gives one, jobId is null and the event is dropped. With
     * no job set, as when a group is shown, every event goes through.
     */
    private boolean DoProcessEventJobMode(Hashtable event, String operation)
    {
      boolean needsRefresh = false;
      if (this.iCurrentJID != null) {
        String jobId = (String)event.get(PL_TPlateSepWrapper.sJID);
        if (jobId == null)
        {
          PL_TPlateSepWrapper wrapper = 
            (PL_TPlateSepWrapper)event.get("plsepinst");
          if (wrapper != null) {
            jobId = wrapper.getJobId();
          }

        }

        if (!this.iCurrentJID.equals(jobId)) {
          return needsRefresh;
        }
      }
      if ("PlateSepCreated".equals(operation)) {
        needsRefresh = true;
      } else if ("PlateSepStateChange".equals(operation)) {
        UpdatePlateSepRow((String)event.get("plsepid"), event);
      }

      return needsRefresh;
    }

    /**
     * A result of -1 means the object is not in the cache, so no row is repainted; a failure is
     * printed and ignored.
     */
    private void UpdatePlateSepGrpRow(String groupId, PL_TPlateSepWrapper wrapper) {
      try {
        int row = UpdateObjectForUniqueIDInCache(groupId, wrapper);
        if (row != -1)
          fireTableRowsUpdated(row, row);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    private void UpdatePlateSepRow(String plateSepId, Hashtable changes) {
      try {
        PL_TPlateSepsTable.TPlateSepAdapter adapter = new TPlateSepAdapter(changes);
        int row = UpdateObjectForUniqueIDInCache(plateSepId, adapter);
        if (row != -1)
          fireTableRowsUpdated(row, row);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    /**
     * Scans the cached rows under the model lock and compares the group ID in column 1, collecting
     * at most 100 rows. For example, matches at rows 4 and 7 give {4, 7}. A failure ends the scan,
     * and the rows found so far are returned.
     */
    int[] CalcRowsWithGroupId(String groupId)
    {
      BG_ICacheData cacheData = null;
      int[] rows = new int[100];
      int count = 0;

      Lock();
      try {
        int rowCount = getRowCount();
        for (int k = 0; (k < rowCount) && (count < rows.length); k++) {
          cacheData = (BG_ICacheData)GetObjectInCache(k);
          if (!groupId.equals(cacheData.GetDataInColumn(1)))
            continue;
          rows[(count++)] = k;
        }
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        Release();
      }
      int[] result = new int[count];
      if (count > 0) {
        System.arraycopy(rows, 0, result, 0, count);
      }
      return result;
    }
  }

  /**
   * Owns one daemon thread per model that takes queued events and hands them to
   * TModel.DoProcessEvent, one at a time and in queue order.
   */
  private static class TUpdater
    implements Runnable
  {
    private PL_TPlateSepsTable.TModel iModel = null;
    private String iName;
    private Thread iThread = null;
    private SimpleQueue iEventsQueue = null;

    TUpdater(PL_TPlateSepsTable.TModel model, String name) {
      this.iModel = model;
      this.iName = name;
      this.iEventsQueue = new SimpleQueue(100, 20);
    }

    /**
     * Starts a thread only when none is running. Because run sets iThread to null as it exits, a
     * later Submit can start a new one.
     */
    void Start()
    {
      if (this.iThread == null) {
        this.iEventsQueue.StartWorking();
        this.iThread = new Thread(this, this.iName);
        this.iThread.setDaemon(true);
        this.iThread.start();
      }
    }

    void Stop() {
      this.iEventsQueue.StopWorking();
    }

    void Submit(Hashtable event)
    {
      Start();
      this.iEventsQueue.AddQueueEntry(new SimpleQueueEntry(event));
    }

    void Reset()
    {
      this.iEventsQueue.Reset();
    }

    /**
     * Ends when the queue reports it is inactive or throws SimpleQueueNotActiveException, as it
     * does after Stop. Any other failure is printed and the loop moves on to the next event.
     */
    public void run()
    {
      boolean running = true;
      while ((running) && (this.iEventsQueue.IsActive()))
        try {
          Hashtable event = (Hashtable)this.iEventsQueue.GetHeadEntry().GetTaskDescription();
          this.iModel.DoProcessEvent(event);
        } catch (SimpleQueueNotActiveException e) {
          running = false;
        } catch (Throwable e) {
          e.printStackTrace();
        }
      System.out.println("TUpdater:stopped");
      this.iThread = null;
    }
  }

  /**
   * Query lifecycle for the paged model. startQuery opens a query with the adapted filter and
   * order, GetChunck reads pages while it is open, and stopQuery closes it. cancelQuery drops the
   * connection and the proxy, so the next startQuery creates a new proxy for iHost.
   */
  private static class TDataReader
    implements BG_ITableDataReader, BG_IFreeable
  {
    private String iHost;
    private byte iMode;
    private PL_TProxy iPlProxy = null;
    private boolean iQueryStarted = false;

    TDataReader(byte mode) {
      this.iMode = mode;
    }

    void setHost(String host) {
      this.iHost = host;
    }

    public void cancelQuery() {
      this.iQueryStarted = false;
      if (this.iPlProxy != null) {
        this.iPlProxy.CancelConnection();
        this.iPlProxy = null;
      }
    }

    public void BGFree() {
      try {
        cancelQuery();
      } catch (Throwable e) {
      }
    }

    protected void StopIt() throws Exception {
      cancelQuery();
    }

    /**
     * Returns null when no query is open; otherwise it asks for count rows starting at start.
     */
    public Object[] GetChunck(int start, int count) throws Exception {
      Object[] chunk = null;
      if (this.iQueryStarted) {
        chunk = this.iPlProxy.QueryPlateSeps(start, count);
      }

      return chunk;
    }

    public void stopQuery() {
      try {
        if (this.iPlProxy != null)
          this.iPlProxy.QueryPlateSepsClose();
        this.iQueryStarted = false;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Closes any open query first. On failure the started flag is cleared and the exception is
     * passed on; on success it returns whatever QueryPlateSepsOpen returns.
     */
    public int startQuery(boolean reset, DB_TFilterSet filterSet, short[] sortedCols) throws Exception {
      int result = 0;
      if (this.iQueryStarted) {
        stopQuery();
      }
      try {
        short[] orderBy = AdaptOrderBy(sortedCols);
        DB_TFilterSet viewFilterSet = AdaptView(filterSet);
        if (this.iPlProxy == null)
          this.iPlProxy = new PL_TProxy(this.iHost);
        result = this.iPlProxy.QueryPlateSepsOpen(viewFilterSet, orderBy);
        this.iQueryStarted = true;
      } catch (Exception e) {
        e.printStackTrace();
        this.iQueryStarted = false;
        throw e;
      }
      return result;
    }

    /**
     * The image-count boundary filter always comes first, followed by the caller's set and an AND.
     * In mode 3, further entries require column 29 to be not null and not equal to "unknown", each
     * followed by an AND.
     */
    private DB_TFilterSet AdaptView(DB_TFilterSet filterSet) {
      DB_TFilterSet viewFilterSet = new DB_TFilterSet();

      // group rows have an image count above the boundary, separation rows not
      String operator = (this.iMode == 2) || (this.iMode == 3) ? " <= " : " > ";
      viewFilterSet.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[20], operator, 
        PL_TPlateSepsTable.sImgBoundary));

      if (filterSet != null) {
        viewFilterSet.Add(filterSet);
        viewFilterSet.AddAnd();
      }
      // Mode 3 lists only rows with a usable ID on the plate, the column it shows.
      if (this.iMode == 3) {
        DB_TFilter knownFilter = new DB_TFilter(PL_IIF.sPlateSepsCols[29], " != ", "unknown");
        DB_TFilter notNullFilter = new DB_TFilter(PL_IIF.sPlateSepsCols[29], " IS NULL ", null);
        notNullFilter.SetNegation(true);
        viewFilterSet.Add(notNullFilter);
        viewFilterSet.AddAnd();
        viewFilterSet.Add(knownFilter);
        viewFilterSet.AddAnd();
      }

      return viewFilterSet;
    }

    /**
     * Maps each sort key to its database column and keeps its sign, then appends a descending
     * request-date key (-7) unless column 7 is already a key. For example, {-8} becomes {-8, -7},
     * {7} stays {7}, and null becomes {-7}.
     */
    private short[] AdaptOrderBy(short[] sortedCols)
    {
      short[] orderBy = sortedCols == null ? 
        new short[1] : new short[sortedCols.length + 1];

      boolean hasRequestDate = false;
      if (sortedCols != null) {
        for (int k = 0; k < sortedCols.length; k++) {
          boolean descending = sortedCols[k] < 0;
          int col;
          if (descending) col = -sortedCols[k]; else {
            col = sortedCols[k];
          }
          // Once column 7 has been seen, the flag stays true for the rest of the keys.
          if (!hasRequestDate) {
            hasRequestDate = col == 7;
          }
          int dbCol = ColID2DBColID(col);
          if (descending)
            dbCol = -dbCol;
          orderBy[k] = ((short)dbCol);
        }

      }

      // always end with descending request date unless already sorted on it
      if (!hasRequestDate) {
        orderBy[(orderBy.length - 1)] = -7;
      }
      else {
        // The spare last slot, reserved for the request-date key, is dropped because column 7 is
        // already one of the keys.
        short[] trimmed = new short[orderBy.length - 1];
        System.arraycopy(orderBy, 0, trimmed, 0, trimmed.length);
        orderBy = trimmed;
      }
      return orderBy;
    }

    /**
     * Reports every object as not found.
     */
    public int GetRowFor(Object data) {
      System.out.println("PL_TPlateSepsTable.TDataReader: GetRowFor called");
      return -1;
    }

    /**
     * Both sizes come from configuration with a default of 100. The chunk size and the cache size
     * are read from different configuration paths.
     */
    public int GetChunckSize() {
      return BG_TTableModel.GetIntValueFromCFS("Resources/PilotPlus/PlateOverview/ChunckSize", 
        100, true);
    }

    public int GetCacheSize() {
      return BG_TTableModel.GetIntValueFromCFS("Resources/PilotPlus/PlateJobOverview/CacheSize", 
        100, true);
    }

    /**
     * Every case returns its own number, and any other value is just cast, so the database column
     * equals the table column.
     */
    private short ColID2DBColID(int col)
    {
      switch (col)
      {
      case 0:
        return 0;
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        return 3;
      case 4:
        return 4;
      case 5:
        return 5;
      case 6:
        return 6;
      case 7:
        return 7;
      case 8:
        return 8;
      case 9:
        return 9;
      case 10:
        return 10;
      case 11:
        return 11;
      case 12:
        return 12;
      case 13:
        return 13;
      case 14:
        return 14;
      case 15:
        return 15;
      case 16:
        return 16;
      case 17:
        return 17;
      case 18:
        return 18;
      case 19:
        return 19;
      case 20:
        return 20;
      case 21:
        return 21;
      case 22:
        return 22;
      case 23:
        return 23;
      case 24:
        return 24;
      case 25:
        return 25;
      case 26:
        return 26;
      case 27:
        return 27;
      case 28:
        return 28;
      case 29:
        return 29;
      case 30:
        return 30;
      }return (short)col;
    }
  }

  /**
   * Selects the requested plate and/or group once the model reports state -9. The returned boolean
   * goes back to the model: -9 and -6 return false, and every other state returns true.
   */
  private class TModelObserver
    implements BG_ITableModelObserver
  {
    private String iToBeSelectedPlateId;
    private String iToBeSelectedPlateGroupId;

    TModelObserver(String toBeSelectedPlateId, String toBeSelectedPlateGroupId)
    {
      this.iToBeSelectedPlateId = toBeSelectedPlateId;
      this.iToBeSelectedPlateGroupId = toBeSelectedPlateGroupId;
    }

    public boolean stateChanged(BG_TTableModel model, int row, int state) { System.out.println("PL_TPlateSepsTable-TModelObserver: stateChanged (-9?): " + 
          state);
        switch (state)
        {
        case -9:
          if (this.iToBeSelectedPlateId != null)
            PL_TPlateSepsTable.this.SelectPSW(this.iToBeSelectedPlateId);
          if (this.iToBeSelectedPlateGroupId != null)
            PL_TPlateSepsTable.this.SelectPSGrp(this.iToBeSelectedPlateGroupId);
          return false;
        case -10:
          return true;
        case -6:
          return false;
        }
        return true; }
  }

  /**
   * Deferred selection work, chosen by mode. 'a' retries selection by unique ID on a background
   * thread, 'b' selects one row, 'c' finds the rows of a group and posts 'd', and 'd' replaces the
   * selection with those rows. 'b' and 'd' are posted with invokeLater.
   */
  private class TAsyncSelector implements Runnable
  {
    private char iMode;
    private Object iId;
    private int iRow;
    private int[] iRows;

    TAsyncSelector(char mode)
    {
      this.iMode = mode;
    }
    void setId(Object id) {
      this.iId = id;
    }
    void setRow(int row) {
      this.iRow = row;
    }
    void setRows(int[] rows) {
      this.iRows = rows;
    }

    public void run()
    {
      if (this.iMode == 'a')
        runa();
      else if (this.iMode == 'b')
        runb();
      else if (this.iMode == 'c')
        runc(1000L);
      else if (this.iMode == 'd')
        rund();
    }

    /**
     * Also scrolls the row into view.
     */
    private void runb()
    {
      PL_TPlateSepsTable.this.setRowSelectionInterval(this.iRow, this.iRow);
      PL_TPlateSepsTable.this.ensureRowIsVisible(this.iRow);
    }

    /**
     * Waits 750 ms and tries again. If the row is still not cached, it waits another 1000 ms and
     * makes a final try; a hit posts a 'b' selector.
     */
    private void runa()
    {
      if (DoIta(750L) > 0)
        DoIta(1000L);
    }

    private int DoIta(long delay) {
      if (delay > 0L)
        try {
          Thread.sleep(delay);
        }
        catch (Throwable e) {
        }
      return PL_TPlateSepsTable.this.DoSelectPSW(this.iId);
    }

    /**
     * SelectPSGrp calls this directly with no delay; when run as mode 'c' it waits 1000 ms first.
     * The rows are computed on the calling thread and selected on the event thread.
     */
    private void runc(long delay) {
      if (delay > 0L)
        try {
          Thread.sleep(delay);
        }
        catch (Throwable e) {
        }
      int[] rows = 
        PL_TPlateSepsTable.this.iTableModel.CalcRowsWithGroupId((String)this.iId);
      PL_TPlateSepsTable.TAsyncSelector selector = new TAsyncSelector('d');
      selector.setRows(rows);
      SwingUtilities.invokeLater(selector);
    }

    /**
     * The selection is cleared first, so an empty result leaves nothing selected; the first
     * matching row is scrolled into view.
     */
    private void rund()
    {
      ListSelectionModel selectionModel = PL_TPlateSepsTable.this.getSelectionModel();
      selectionModel.clearSelection();
      if ((this.iRows == null) || (this.iRows.length <= 0)) {
        return;
      }
      for (int i = 0; i < this.iRows.length; i++) {
        selectionModel.addSelectionInterval(this.iRows[i], this.iRows[i]);
      }

      PL_TPlateSepsTable.this.ensureRowIsVisible(this.iRows[0]);
    }
  }

  private class TRefresher extends AbstractAction
  {
    TRefresher()
    {
    }

    public void actionPerformed(ActionEvent event)
    {
      PL_TPlateSepsTable.this.Refresh(null);
    }
  }

  /**
   * Turns a header click or a sort-order change into a single sort key and reloads with reset set
   * to false. For example, column 8 sorted descending gives {-8}. Any cell edit is stopped first.
   */
  private class HeaderSelectionHandler
    implements PropertyChangeListener
  {
    HeaderSelectionHandler()
    {
    }

    public void propertyChange(PropertyChangeEvent event)
    {
      if ((!event.getPropertyName().equals("selectedColumnHeader")) && 
        (!event.getPropertyName().equals("sortOrder"))) {
        return;
      }
      SetBusyOn(true);
      if (PL_TPlateSepsTable.this.isEditing())
        PL_TPlateSepsTable.this.getCellEditor().stopCellEditing();
      int selectedColumn = PL_TPlateSepsTable.this.getSelectedColumnHeader();
      // The direction is read from the header's own sort state for the selected column.
      boolean ascending = PL_TPlateSepsTable.this.getSortOrder(selectedColumn)
        .equals(BG_TTable.SortOrder.ASCENDING);
      short[] sortedCols = new short[1];
      sortedCols[0] = ((short)selectedColumn);
      if (!ascending)
        sortedCols[0] = ((short)-sortedCols[0]);
      PL_TPlateSepsTable.this.iSortedCols = sortedCols;
      PL_TPlateSepsTable.this.iTableModel.DoRefresh(false, PL_TPlateSepsTable.this.iSortedCols, null);
    }
  }

  /**
   * Formats cells by model column. Dates use the shared date format. The image count has the
   * boundary removed. Zero image counts are blanked. Priority shows as an icon. The state gets a
   * localized label and a colour. Used area and waste are divided by 100.
   */
  private class TRenderer extends BG_TDefaultTableCellRenderer
  {
    private boolean iUseForground = false;

    TRenderer(boolean useForground)
    {
      this.iUseForground = useForground;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Object shownValue = value;
      String toolTip = null;
      int modelColumn = PL_TPlateSepsTable.this.convertColumnIndexToModel(column);
      BG_TImageIcon icon = null;
      Color color = null;

      if ((value != null) && ((value instanceof Date))) {
        shownValue = PL_TPlateSepsTable.sDateFormatter.format((Date)value);
      }
      // Group rows store the image count plus 100, so 103 shows as "3 " while 5 shows as "5 ". The
      // trailing space pads the right-aligned text.
      if ((modelColumn == 20) && ((shownValue instanceof Number)))
      {
        short images = ((Number)shownValue).shortValue();
        if (images > PL_TPlateSepsTable.sImgBoundary.shortValue())
        {
          shownValue = 
            new Short((short)(images - PL_TPlateSepsTable.sImgBoundary.shortValue()));
        }
        shownValue = new StringBuilder().append(shownValue).append(" ").toString();
      }
      // 2 = left, 4 = right, 0 = center
      int alignment = 2;
      if (modelColumn == 20) {
        alignment = 4;
      } else if (((modelColumn == 24) || (modelColumn == 25) || (modelColumn == 26)) && (value != null))
      {
        // Done, error and cancelled counts of zero or less are shown as blank cells.
        alignment = 4;
        if (((Number)value).intValue() <= 0)
          shownValue = "";
      }
      else if (modelColumn == 9) {
        alignment = 0;
      } else if (modelColumn == 19)
      {
        if (value != null) {
          // The label table follows the mode. A code with no label is shown unchanged.
          Hashtable<String, String> localizedStates = 
            PL_TPlateSepsTable.this.iTableModel.iMode == 1 ? PL_TPlateSepsTable.sLocalizedStates1 : PL_TPlateSepsTable.sLocalizedStates2;
          Object localizedState = localizedStates.get(value);
          shownValue = localizedState != null ? localizedState : value;
          // The colour is set only when the row is not selected or when BG_TFocusColor.isActive
          // reports the table inactive; otherwise the selection colours stay.
          if ((!isSelected) || (!BG_TFocusColor.isActive(table))) {
            if ("ST30:DONE_OK".equals(value))
              color = Color.GREEN.darker();
            else if ("ST40:DONE_WARNING".equals(value))
              color = Color.ORANGE;
            else if ("ST50:DONE_ERROR".equals(value))
              color = Color.RED;
            else if ("ST60:DONE_EXC".equals(value))
              color = Color.RED;
            else if ("ST80:DONE_CANCELED".equals(value)) {
              color = Color.RED;
            }
          }
        }
      }
      else if ((modelColumn == 23) && (value != null)) {
        // Value must be a Double; for example, 250000.0 is shown as "2,500.00".
        shownValue = 
          PL_TPlateSepsTable.sNbrFormatter1.format(((Double)value)
          .doubleValue() / 100.0D);
        alignment = 4;
      }
      else if ((modelColumn == 22) && (value != null)) {
        shownValue = 
          PL_TPlateSepsTable.sNbrFormatter1.format(((Double)value)
          .doubleValue() / 100.0D);
        alignment = 4;
      }

      setHorizontalAlignment(alignment);

      // Priority "h" or "l" picks an icon; any other value gets no icon and the normal tooltip.
      // The cell text is then blanked.
      if (modelColumn == 9) {
        Object[] priorityInfo = GetInfoPriority((String)shownValue);
        icon = (BG_TImageIcon)priorityInfo[0];
        toolTip = (String)priorityInfo[1];
        shownValue = "";
      }

      // Tooltip, icon and colour are set after the superclass call, so the values chosen here are
      // the ones the component keeps.
      super.getTableCellRendererComponent(table, shownValue, isSelected, hasFocus, row, 
        column);

      setToolTipText(toolTip);
      setIcon(icon);

      if (color != null) {
        setForeground(color);
      }
      return this;
    }

    private Object[] GetInfoPriority(String priority)
    {
      Object[] info = new Object[2];
      String toolTip = null;
      if ("h".equals(priority)) {
        info[0] = BG_TImageIcon.LoadImageFor("priority_high");
        toolTip = Loc.translate("monitor.tooltip.priorityhigh");
      } else if ("l".equals(priority)) {
        info[0] = BG_TImageIcon.LoadImageFor("priority_low");
        toolTip = Loc.translate("monitor.tooltip.prioritylow");
      } else {
        info[0] = null;
        toolTip = Loc.translate("monitor.tooltip.prioritynormal");
      }
      info[1] = toolTip;
      return info;
    }
  }

  /**
   * Reloads only when asked to and when events arrived since the last refresh. After such a
   * reload, it tries to select again the row saved by DeActivate. Events are enabled again in
   * every case.
   */
  void Activate(boolean refreshIfDirty)
  {
    boolean refreshed = false;
    if ((refreshIfDirty) && (this.iTableModel.isDirty())) {
      Refresh(null);
      refreshed = true;
    }
    this.iTableModel.setIgnoreEvents(false);
    if ((refreshed) && (this.iPrevSel != null)) {
      System.out.println(new StringBuilder().append("PlateSepsTable:refreshed, trying to restore prev selection:").append(this.iPrevSel).toString());
      SelectPSW(this.iPrevSel);
    }
  }

  /**
   * Stops event processing. In mode 1 it also remembers the selected row's unique ID when exactly
   * one row is selected.
   */
  void DeActivate() {
    this.iTableModel.setIgnoreEvents(true);
    this.iPrevSel = null;
    if (this.iTableModel.iMode == 1) {
      PL_TPlateSepWrapper[] plates = getSelectedPlates();
      if ((plates != null) && (plates.length == 1))
        this.iPrevSel = plates[0].GetUniqueID();
    }
  }

  /**
   * Tries once straight away. If the row is not in the cache yet, a new thread retries with the
   * delays in runa.
   */
  private void SelectPSW(Object id)
  {
    System.out.println(new StringBuilder().append("attempting to select platesep ").append(id).toString());
    try
    {
      int notFound = DoSelectPSW(id);
      if (notFound > 0)
      {
        // row not in cache yet: retry later on a separate thread
        TAsyncSelector selector = new TAsyncSelector('a');
        selector.setId(id);
        new Thread(selector).start();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns 1 when the ID is not in the cache and 0 otherwise, including after a caught exception.
   * The row is looked up under the model lock, while the selection itself is posted to the event
   * thread.
   */
  private int DoSelectPSW(Object id) {
    int notFound = 0;
    this.iTableModel.Lock();
    try {
      int row = this.iTableModel.GetRowForUniqueIDInCache(id);
      if (row == -1) {
        notFound = 1;
      }
      if (row >= 0) {
        PL_TPlateSepsTable.TAsyncSelector selector = new TAsyncSelector('b');
        selector.setRow(row);
        SwingUtilities.invokeLater(selector);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      this.iTableModel.Release();
    }
    return notFound;
  }

  /**
   * Runs the group search on the calling thread with no delay; only the selection step is posted
   * to the event thread.
   */
  private void SelectPSGrp(Object groupId) {
    System.out.println(new StringBuilder().append("attempting to select plategroup ").append(groupId).toString());
    try
    {
      PL_TPlateSepsTable.TAsyncSelector selector = new TAsyncSelector('c');
      selector.setId(groupId);
      selector.runc(0L);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Reloads with the current sort keys and passes the observer on to the model.
   */
  private void Refresh(BG_ITableModelObserver observer) {
    Sort(this.iSortedCols, observer);
  }

  /**
   * Switches the busy indicator on, then marks the sort in the header and reloads everything with
   * reset set to true. A null key array clears the header selection and stores no sort;
   * AdaptOrderBy then adds the request-date key on its own.
   */
  private void Sort(short[] sortedCols, BG_ITableModelObserver observer) {
    SetBusyOn(true);

    TableColumnModel columnModel = getColumnModel();
    // Header texts are set again from the model's names on every sort.
    for (int i = 0; i < columnModel.getColumnCount(); i++) {
      TableColumn column = columnModel.getColumn(i);
      column.setHeaderValue(this.iTableModel.getColumnName(column
        .getModelIndex()));
    }
    short[] refreshCols = sortedCols;
    if (sortedCols != null) {
      // A negative key means descending; for example, -8 gives false for that key.
      boolean[] ascending = new boolean[sortedCols.length];

      for (int i = 0; i < sortedCols.length; i++) {
        boolean isAscending = true;

        int col = sortedCols[i];
        if (col == -32768) {
          isAscending = false;
        } else if (col < 0) {
          isAscending = false;
        }
        ascending[i] = isAscending;
      }

      this.iSortedCols = sortedCols;

      // The handler is detached while the header is changed here; otherwise toggleSortOrder and
      // selectColumnHeader would start a second reload through it.
      removePropertyChangeListener(this.iHeaderSelectionListener);

      // show the sort state on the first sorted column that is visible
      int i = 0;
      while (i < sortedCols.length) {
        // The sign is removed to get the model index, so -8 refers to column 8; keys whose column
        // is not in view are skipped.
        int col = Math.abs(sortedCols[i]);
        if (convertColumnIndexToView(col) == -1) {
          i++;
          continue;
        }
        // The header's direction is toggled to match the first key's direction before the header
        // is selected.
        if (getSortOrder(col).equals(BG_TTable.SortOrder.ASCENDING) != ascending[0])
          toggleSortOrder(col);
        selectColumnHeader(col);
        break;
      }

      addPropertyChangeListener(this.iHeaderSelectionListener);

      refreshCols = this.iSortedCols;
    } else {
      SetNoSorting();
      this.iSortedCols = null;
    }
    // The reload uses the stored keys, or null when there is no sort.
    this.iTableModel.DoRefresh(true, refreshCols, observer);
  }
}
