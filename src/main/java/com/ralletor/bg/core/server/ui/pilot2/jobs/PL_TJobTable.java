/*
 * Shows a list of jobs in a Swing table whose rows come from a cached table model, fed by a reader
 * that runs queries on the job server and returns pages of rows. The constructor builds one
 * TableColumn for each model index that may be shown and stores them in a column selector. It then
 * adds a fixed default set of those columns back to the view. Sort requests come from Sort, from
 * refresh or from header clicks, are stored as a signed array in iSortedCols, and are passed with
 * the current filter set to the model's refresh. The reader maps table columns to database columns
 * and opens either a jobs-only query or a query joining jobs with customers. Query state events
 * from the model turn the busy indicator on and off, and BGFree detaches the model listener and
 * disposes the model.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

//##########################################################################
//#### class PL_TJobTable
//##########################################################################

/** This class implements a table to display jobs.
 *
 */
public class PL_TJobTable extends BG_TTable implements BG_IFreeable
{
	/**
	 * Model indices of the columns. The same numbers serve as TableColumn identifiers, as sort
	 * keys in iSortedCols (negated for descending) and as input to
	 * convertTableColumnToDatabaseColumn. sColJID is 0, so its negation is still 0 and it cannot
	 * be marked descending.
	 */
	public static final int sColJID = 0; //!< Job list column index.
    public static final int sColJobName = 1; //!< Job list column index.
    public static final int sColDescription = 2; //!< Job list column index.
    public static final int sColDueDate = 3; //!< Job list column index.
    public static final int sColOrderID = 4; //!< Job list column index.
    public static final int sColSubOrderID = 5; //!< Job list column index.
    public static final int sColUrl = 6; //!< Job list column index.
    public static final int sColCreationDate = 7; //!< Job list column index.
    public static final int sColCategory = 8; //!< Job list column index.
    public static final int sColCategory2 = 9; //!< Job list column index.
    public static final int sColCategory3 = 10; //!< Job list column index.
    public static final int sColArchived = 11; //!< Job list column index.
    public static final int sColActor = 12; //!< Job list column index.
    public static final int sColActorDate = 13; //!< Job list column index.
    public static final int sColCustomerJobRef = 14; //!< Job list column index.
    public static final int sColCustomerID = 15; //!< Job list column index.

    /**
     * Indices 16 to 33 are the customer fields that isCustomerColumn lists. If any of them is
     * sorted on or visible, the reader switches to the joined customer query.
     */
    public static final int sColCustomer = 16; //!< Job list column index.
    public static final int sColCustomerDescription = 17; //!< Job list column index.
    public static final int sColCustomerStreet1 = 18; //!< Job list column index.
    public static final int sColCustomerStreet2 = 19; //!< Job list column index.
    public static final int sColCustomerZip = 20; //!< Job list column index.
    public static final int sColCustomerCity = 21; //!< Job list column index.
    public static final int sColCustomerCountry = 22; //!< Job list column index.
    public static final int sColCustomerContact1 = 23; //!< Job list column index.
    public static final int sColCustomerEmail1 = 24; //!< Job list column index.
    public static final int sColCustomerContact2 = 25; //!< Job list column index.
    public static final int sColCustomerEmail2 = 26; //!< Job list column index.
    public static final int sColCustomerContact3 = 27; //!< Job list column index.
    public static final int sColCustomerEmail3 = 28; //!< Job list column index.
    public static final int sColCustomerInfo1 = 29; //!< Job list column index.
    public static final int sColCustomerInfo2 = 30; //!< Job list column index.
    public static final int sColCustomerInfo3 = 31; //!< Job list column index.
    public static final int sColCustomerInfo4 = 32; //!< Job list column index.
    public static final int sColCustomerInfo5 = 33; //!< Job list column index.

    /**
     * sColCloudID through sColCloudCL are the columns that ColumnSelector makes unshowable when
     * the cloud flag is off.
     */
    public static final int sColJobMode = 34; //!< Job list column index.
    public static final int sColCSR = 35; //!< Job list column index.
    public static final int sColProjectID = 36; //!< Job list column index.
    public static final int sColCategory4 = 37; //!< Job list column index.
    public static final int sColCategory5 = 38; //!< Job list column index.
    public static final int sColCategory6 = 39; //!< Job list column index.
    public static final int sColCategory7 = 40; //!< Job list column index.
    public static final int sColCloudID = 41; //!< Job list column index.
    public static final int sColCloudBy = 42; //!< Job list column index.
    public static final int sColCloudML = 43; //!< Job list column index.
    public static final int sColCloudAt = 44; //!< Job list column index.
    public static final int sColCloudCL = 45; //!< Job list column index.
    public static final int sColLocationCategory = 46; //!< Job list column index.

    /**
     * Returned by getColumnCount and used to size the column array. It must stay one more than the
     * highest index above whenever a column is added.
     */
    public static final int sAntCols = 47; //!< Number of job list columns.

    //======================================================================
    //                        member data members
    //======================================================================

    public JobTableModel iTableModel; //!< JobTableModel used by this class.
    /**
     * Sort specification: each entry is a model column index, and a negative value means
     * descending. It starts as {1}, which is ascending by job name. null means no sort.
     */
    private short[] iSortedCols; //!< Columns the table is sorted on.
    private DB_TFilterSet iFilterSet; //!< The filterset used to initialize the table.
    /**
     * Tracks whether this table has switched the global busy indicator on, so that SetBusyOn sends
     * only real changes to BGUtilities.
     */
    private boolean iBusyOn = false; //!< true (false) if the busy symbol is on (off).
    private HeaderSelectionHandler iHeaderSelectionHandler; //!< Handler for sorting.
    private PropertyChangeHandler iPropertyChangeHandler; //!< Handler for PropertyChangeEvents.
    private ColumnSelector iColumnSelector; //!< Table column selector.

	public PL_TJobTable()
	{
		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		setColumnSelectionAllowed(false);
		// With automatic creation turned off, setModel below does not build columns from the
		// model. The columns are created by hand further down.
		setAutoCreateColumnsFromModel(false);
		getTableHeader().setReorderingAllowed(true);
		// Default order is column 1, sColJobName. The value is positive, so the order is
		// ascending.
		iSortedCols = new short[1];
		iSortedCols[0] = 1;

		// The listener is registered on the model before any query runs, so the first query's
		// state events already drive the busy indicator.
		iPropertyChangeHandler = new PropertyChangeHandler();
		iTableModel = new JobTableModel();
        iTableModel.addPropertyChangeListener(iPropertyChangeHandler);

		setModel(iTableModel);

		// The array has one slot for each model index. The loop below fills the selector's column
		// only for indices that are showable.
		TableColumn[] cols = new TableColumn[sAntCols];
        iColumnSelector = new ColumnSelector(this, cols);

        DefaultRenderer defaultRenderer = new DefaultRenderer();
        TableColumn column;

        // Each showable column is created, added, configured, stored in the selector and then
        // removed again. No column is left in the view after this loop, and the default visible
        // set is added afterwards in a fixed order.
        for (short modelIndex = 0; modelIndex < sAntCols; modelIndex++)
        {
            if (iColumnSelector.isColumnShowable(modelIndex))
            {
                column = new TableColumn(modelIndex);
                // The identifier equals the model index, so looking a column up by identifier
                // gives the same number as getModelIndex.
                column.setIdentifier(modelIndex);
                addColumn(column);

                switch (modelIndex)
                {
                    // The cloud status column shows an icon instead of text. Its header also gets
                    // the icon, and its width is fixed at 34 pixels by setting the minimum and
                    // maximum to the same value.
                    case sColCloudID:
                        
                        setColumnHeaderIcon(modelIndex, BG_TImageIcon.LoadImageFor("shared_template"));
                        
                        column.setCellRenderer(new BG_TTextTableRenderer(new CloudIconProvider()));
                        
                        column.setMinWidth(34);
                        column.setMaxWidth(34);
                        column.setWidth(34);
                        
                        break;


                    // All other columns share this one renderer instance, which is why
                    // DefaultRenderer resets its icon on every call.
                    default:
                        column.setCellRenderer(defaultRenderer);
                }

                iColumnSelector.setTableColumn(modelIndex, column);
                
                removeColumn(column);
                
            }
        }
        
        
        // The cloud column is shown first only when it is showable. Otherwise the loop never
        // created it, and the selector holds no column for that index.
        if(iColumnSelector.isColumnShowable(sColCloudID))
        {
            column = iColumnSelector.getTableColumn(sColCloudID);
            addColumn(column);
        }
        
        // Default visible columns in display order: job name, description, due date, order number
        // and sub-order number. The ColumnSelector here hides only cloud columns, so these five
        // are created by the loop.
        column = iColumnSelector.getTableColumn(sColJobName);
        addColumn(column);
        
        column = iColumnSelector.getTableColumn(sColDescription);
        addColumn(column);
        
        column = iColumnSelector.getTableColumn(sColDueDate);
        addColumn(column);
        
        column = iColumnSelector.getTableColumn(sColOrderID);
        addColumn(column);
        
        column = iColumnSelector.getTableColumn(sColSubOrderID);
        addColumn(column);
        
        
        

		// Added only after the columns exist. From then on, header selection and sort order
		// changes become server-side refresh requests through HeaderSelectionHandler.
		iHeaderSelectionHandler = new HeaderSelectionHandler();
		addPropertyChangeListener(iHeaderSelectionHandler);

        // F5 in the table's focused input map runs RefreshAction, which reruns the query with the
        // stored filter set and sort order.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        getActionMap().put("refresh", new RefreshAction());

		// The header popup and ShowColumnSelectionDialog use the same iColumnSelector, so both
		// edit one set of column states.
		BG_TColumnSelectionPopupMenu csPopup = new BG_TColumnSelectionPopupMenu(iColumnSelector);
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), csPopup);
	}

	public void ShowColumnSelectionDialog()
    {   	
		// The dialog's owner is the window that contains this table.
		Window firstVisibleWindow = BGUtilities.WindowForComponent(this);

        new BG_TColumnSelectionDialog(firstVisibleWindow, iColumnSelector).ShowDialog();
    }

	public synchronized void SetBusyOn(boolean aOn)
    {
        // Calls with the current value return at once, so the global busy on and off calls stay
        // paired even when several paths ask for busy.
        if (aOn == iBusyOn) return;

        iBusyOn = aOn;

        if (iBusyOn)
            BGUtilities.setGlobalBusyOn(this);
		else
            BGUtilities.setGlobalBusyOff(this);
    }

	public void refresh()
	{
		// Reruns the query with the last filter set and the current iSortedCols by going through
		// initialize.
		initialize(iFilterSet);
	}

	public void initialize(DB_TFilterSet aFilterSet)
	{
		// Busy is switched off only later, when the model reports one of the query states handled
		// in PropertyChangeHandler.
		SetBusyOn(true);

		// The filter set is kept so that refresh, AddJob, header sorting and F5 reuse it.
		iFilterSet = aFilterSet;
		Sort(iSortedCols);
	}

	//======================================================================
    //                                Sort
    //======================================================================

	public void Sort(short[] aColumns)
	{
		SetBusyOn(true);

		// The sign of each entry gives its direction: any negative value, Short.MIN_VALUE
		// included, means descending. For example, {-3} gives orders {false}, which sorts by due
		// date in descending order.
		if (aColumns != null)
        {
            boolean[] orders = new boolean[aColumns.length];

            for (int i = 0; i < aColumns.length; i++)
            {
                short curCol = aColumns[i];
                boolean ascending = true;

                if (curCol == Short.MIN_VALUE) ascending = false;
                else if (curCol < 0) ascending = false;

                orders[i] = ascending;
            }

            // The caller's array is stored by reference, not copied.
            iSortedCols = aColumns;

            // Detach the header listener so that toggling the sort order below does not trigger another refresh.
            removePropertyChangeListener(iHeaderSelectionHandler);

            // Only the first entry whose column is in the view sets the header's sort indicator,
            // and the break stops after it. For example, with {7, -3}, creation date hidden and
            // due date visible, entry 7 is skipped and the due date header is set to descending.
            for (int i = 0; i < aColumns.length; i++)
            {
                int col = Math.abs(aColumns[i]);

                int viewCol = convertColumnIndexToView(col);

                if (viewCol == -1) continue;

                // The header's order is toggled only when it differs from the requested direction,
                // so an already matching header is left unchanged.
                SortOrder order = getSortOrder(col);

                boolean isAscending = order.equals(SortOrder.ASCENDING);

                if (isAscending != orders[i])
                {
                    toggleSortOrder(col);
                }

                selectColumnHeader(col);
                break;
            }

            // The listener is reattached before the model refresh, so later header clicks are
            // handled again. The refresh itself uses the full iSortedCols, including entries that
            // have no visible header.
            addPropertyChangeListener(iHeaderSelectionHandler); //add it again

            //this is for server side sorting
            iTableModel.refresh(iFilterSet, iSortedCols);
        }
        else
        {
            // A null sort clears the header selection and refreshes with null. openQuery turns
            // that null into an empty column list.
            clearSorting();
            iSortedCols = null;
            iTableModel.refresh(iFilterSet, aColumns);
        }
	}

	//======================================================================
    //                          GetUserPreferences
    //======================================================================

	public Object GetUserPreferences()
    {
		return getPreferences();
    }

	//======================================================================
    //                          SetUserPreferences
    //======================================================================

	public void SetUserPreferences(Object aObj)
    {
		setPreferences(aObj);
    }

	//======================================================================
    //                           AddJob
    //======================================================================

	public void AddJob(String aJobID)
    {
        // Reruns the whole query with the current filter and sort order instead of inserting one
        // row, so the row's position comes from the server's ordering.
        iTableModel.refresh(iFilterSet, iSortedCols);
    }

	//======================================================================
    //                           RemoveJob
    //======================================================================

	public void RemoveJob(String aJobID)
    {
        // Removal by job id is done by the model.
        iTableModel.remove(aJobID);
    }

	//======================================================================
    //                           UpdateJob
    //======================================================================

	public void UpdateJob(String aJobID)
    {
        try
        {
            // Fetches the current job from the job server, wraps it in a new element and replaces
            // the cached entry that has the same id. A result of -1 means the job is not cached,
            // so no row is repainted. Any exception is printed and the old row stays.
            J_TJobWrapper wrapper = Finder.getJobServer().GetJob(aJobID);
			PL_TJobElement elem = new PL_TJobElement(wrapper);
            int row = iTableModel.updateObjectForUniqueIDInCache(aJobID, elem);

            if (row != -1)
                iTableModel.fireTableRowsUpdated(row, row);
        }
        catch (Exception anEx)
        {
            anEx.printStackTrace();
        }
    }

	public void updateCustomer(J_TCustomerWrapper aCusWr)
	{
		// The model updates only rows that are in its cache at this moment.
		iTableModel.updateCustomer(aCusWr);
	}
	
	//======================================================================
    //                           getSelectedJob
    //======================================================================

	public PL_TJobElement getSelectedJob()
    {
        // Returns null unless exactly one row is selected. Any failure reading the cache also
        // gives null.
        if (getSelectedRowCount() != 1) return null;

        int selRow = getSelectedRow();

        PL_TJobElement rc = null;

        try
        {
            rc = iTableModel.getObjectInCacheAt(selRow);
        }
        catch (Exception anEx)
        {
            anEx.printStackTrace();
            rc = null;
        }

        return rc;
    }

	/**
	 * Uses the given row first. If that row is negative or has no cached element, it falls back to
	 * the first selected row and then the last one. For example, with aModelRow -1 and rows {4, 9}
	 * selected, it returns cached row 4, or row 9 if 4 is not cached. It returns null when nothing
	 * is selected or every lookup fails.
	 */
	public PL_TJobElement getAnySelectedJob(int aModelRow)
    {
		if (getSelectedRowCount() < 1)
			return null;

		PL_TJobElement ret = null;

		try
		{
			if (aModelRow >= 0)
				ret = iTableModel.getObjectInCacheAt(aModelRow);

			if (ret == null)
			{
				int[] rows = getSelectedRows();
				ret = iTableModel.getObjectInCacheAt(rows[0]);

				if (ret == null)
					ret = iTableModel.getObjectInCacheAt(rows[rows.length - 1]);
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}

		return ret;
	}

	public List<PL_TJobElement> getSelectedCachedJobs()
    {
		return BG_TScrollableTableUtilities.getSelectedObjectsInCache(this);
    }

	public List<PL_TJobElement> getSelectedJobs()
	{
		return BG_TScrollableTableUtilities.getSelectedObjects(this);
	}

	//======================================================================
    //                                BGFree
    //======================================================================

	public void BGFree()
    {
        // The null check makes a second call do nothing. Afterwards iTableModel is null, so
        // refresh, Sort, AddJob and the other methods that use the model would throw; this must be
        // the last call on the table.
        if (iTableModel != null)
        {
            iTableModel.removePropertyChangeListener(iPropertyChangeHandler);
            iTableModel.dispose();
            iTableModel = null;
        }

        iFilterSet = null;
    }

	//##########################################################################
    //###### private functions
    //##########################################################################

	//======================================================================
    //                          clearSorting
    //======================================================================

	private void clearSorting()
    {
        // A header index of -1 selects no header, which removes the sort indicator.
        selectColumnHeader(-1);
    }

	//======================================================================
    //                          getVisibleColumns
    //======================================================================

	private short[] getVisibleColumns()
    {
        // Gives the model indices of the columns now in the view, in view order. openQuery uses it
        // to decide whether a visible customer column needs the joined query.
        TableColumnModel colModel = getColumnModel();
        int nrCols = colModel.getColumnCount();
        short[] retval = new short[nrCols];

        for (int i = 0; i < nrCols; i++)
        {
            TableColumn contextCol = colModel.getColumn(i);
            retval[i] = (short)contextCol.getModelIndex();
        }

        return retval;
    }

	//======================================================================
    //                          isCustomerColumn
    //======================================================================

	private static boolean isCustomerColumn(int aCol)
    {
        boolean retval = false;

        // Exactly the eighteen customer columns, 16 to 33, return true.
        switch (aCol)
        {
            case sColCustomer:
			case sColCustomerDescription:
            case sColCustomerStreet1:
            case sColCustomerStreet2:
            case sColCustomerCity:
            case sColCustomerCountry:
            case sColCustomerZip:
			case sColCustomerContact1:
			case sColCustomerContact2:
			case sColCustomerContact3:
			case sColCustomerEmail1:
			case sColCustomerEmail2:
			case sColCustomerEmail3:
			case sColCustomerInfo1:
			case sColCustomerInfo2:
			case sColCustomerInfo3:
			case sColCustomerInfo4:
			case sColCustomerInfo5:
                retval = true;
        }

        return retval;
    }

	//======================================================================
    //                          hasCustomerColumn
    //======================================================================

	private static boolean hasCustomerColumn(short[] aCols)
    {
        if (aCols == null) return false;

        for (int i = 0; i < aCols.length; i++)
        {
            short curCol = aCols[i];

            // Descending entries are made positive before the check. For example, {-20} becomes 20
            // (customer zip), which gives true.
            if (curCol < 0) curCol = (short)-curCol;
            
            if (isCustomerColumn((int)curCol)) return true;
        }

        return false;
    }

	//======================================================================
    //                          hasCustomerAttribute
    //======================================================================

	private static boolean hasCustomerAttribute(DB_TFilterSet aFilterSet)
    {
        if (aFilterSet == null) return false;

        // A filter on the "Customers" table needs the joined query, even when no customer column
        // is sorted or shown.
        DB_TFilter[] filters = aFilterSet.AsFilters();

        for (DB_TFilter filter: filters)
        {
            if (filter.GetTableName().equals("Customers"))
                return true;
        }

        return false;
    }

	//======================================================================
    //                convertTableColumnToDatabaseColumn
    //======================================================================

	private static short convertTableColumnToDatabaseColumn(int aTableCol)
    {
        // The result is an index into J_IIF.sCusCols for customer columns and into J_IIF.sJobCols
        // for all others, so the same number can mean different fields. sColOrderID and
        // sColCustomer both give 1, for example. Every index from 0 to 46 has a case, so -1 comes
        // back only for other values, and it would fail as an array index in openQuery's joined
        // branch.
        short retval = -1;

        switch (aTableCol)
        {
            case sColJID: retval = 0; break;
            case sColCategory: retval = 8; break;
            case sColCategory2: retval = 14; break;
            case sColCategory3: retval = 15; break;
			case sColCategory4: retval = 21; break;
			case sColCategory5: retval = 22; break;
			case sColCategory6: retval = 23; break;
			case sColCategory7: retval = 24; break;
			case sColArchived: retval = 10; break;
            case sColCreationDate: retval = 5; break;
            case sColDescription: retval = 7; break;
            case sColOrderID: retval = 1; break;
            case sColSubOrderID: retval = 2; break;
            case sColUrl: retval = 4; break;
            case sColJobName: retval = 3; break;
            case sColDueDate: retval = 6; break;
			case sColActor: retval = 11; break;
            case sColActorDate: retval = 12; break;
            case sColCustomerID: retval = 9; break;
			case sColCustomerJobRef: retval = 13; break;
			case sColCustomer: retval = 1; break;
			case sColCustomerDescription: retval = 2; break;
			case sColCustomerStreet1: retval = 14; break;
            case sColCustomerStreet2: retval = 15; break;
            case sColCustomerCity: retval = 17; break;
            case sColCustomerCountry: retval = 18; break;
            case sColCustomerZip: retval = 16; break;
			case sColCustomerContact1: retval = 8; break;
			case sColCustomerContact2: retval = 9; break;
			case sColCustomerContact3: retval = 10; break;
			case sColCustomerEmail1: retval = 11; break;
			case sColCustomerEmail2: retval = 12; break;
			case sColCustomerEmail3: retval = 13; break;
			case sColCustomerInfo1: retval = 3; break;
			case sColCustomerInfo2: retval = 4; break;
			case sColCustomerInfo3: retval = 5; break;
			case sColCustomerInfo4: retval = 6; break;
			case sColCustomerInfo5: retval = 7; break;
			case sColJobMode: retval = 16; break;
			case sColCSR: retval = 17; break;
			case sColProjectID: retval = 20; break;

			case sColCloudID: retval = 27; break;
			case sColCloudML: retval = 30; break;
			case sColCloudCL: retval = 32; break;
			case sColCloudAt: retval = 29; break;
			case sColCloudBy: retval = 28; break;
			case sColLocationCategory: retval = 34; break;
		}

        return retval;
    }


	//##########################################################################
    //###### private class
    //##########################################################################

	//======================================================================
    //                             ColumnSelector
    //======================================================================

	private class ColumnSelector extends BG_TDefaultColumnSelector
    {
        public ColumnSelector(JTable aTable, TableColumn[] aCols)
        {
            // The showable flags are set in this constructor because PL_TJobTable asks
            // isColumnShowable right after creating the selector. Unless the "aecloudenable" flag
            // is on, all five cloud columns become unshowable.
            super(aTable, aCols);

            if(!BG_TPerm.FlexInfo("aecloudenable"))
            {
                setColumnShowable(sColCloudID, false);
                setColumnShowable(sColCloudBy, false);
                setColumnShowable(sColCloudML, false);
                setColumnShowable(sColCloudAt, false);
                setColumnShowable(sColCloudCL, false);
            }
        }
    }

	//======================================================================
    //                             DefaultRenderer
    //======================================================================

	private class DefaultRenderer extends BG_TDefaultTableCellRenderer
	{
        public DefaultRenderer()
        {
            // Automatic tooltips are off because getTableCellRendererComponent sets its own
            // tooltip at the end of each call.
            setAutoCreateDefaultToolTipText(false);
        }

		//======================================================================
		//                     getTableCellRendererComponent
		//======================================================================

		@Override
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn)
		{
			super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);

			// The icon is cleared on every call because this single instance paints every default
			// column. Without the reset, a folder icon from a job name cell would stay on the next
			// cell painted.
			setIcon(null);

			// aColumn is a view index. Converting it keeps the checks correct after the user
			// reorders columns.
			int col = convertColumnIndexToModel(aColumn);

			if (col == sColJobName)
			{
				if (aValue != null) setIcon(BG_TImageIcon.LoadImageFor("jobfolder_closed-folder"));
			}
			else if (col == sColJobMode)
			{
				// The value is cast to String. Any non-null mode other than "GRS320" gets the PDF
				// icon and label.
				String jobMode = (String)aValue;

				if (jobMode != null)
				{
					if (jobMode.equals("GRS320"))
					{
						setIcon(BG_TImageIcon.LoadImageFor("grs-file_xs"));
						setText(Loc.translate("p.type.grs320"));
					}
					else
					{
						setIcon(BG_TImageIcon.LoadImageFor("pdfsc-file_xs"));
						setText(Loc.translate("p.type.pdf"));
					}
				}
			} else if(col == sColCloudCL && aValue instanceof String)
            {
                // strip the first and last character of the value
                String s = (String) aValue;
                
                // For example, a value "[x]" is shown as "x". Values of two or fewer characters
                // keep the text set by the superclass.
                if(s.length() > 2)
                {
                    setText(s.substring(1, s.length() - 1));
                }
            }

            // The tooltip is built for each cell from the same arguments given to this call.
            setToolTipText(createDefaultToolTipText(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn));
			
			return this;
		}
	}

	//======================================================================
    //                            JobTableModel
    //======================================================================

	private class JobTableModel extends BG_TTableModel<PL_TJobElement>
    {
		/**
		 * Headers for Category2 to Category7 are read from the configuration once, when the model
		 * is built. A change in the configuration shows only in a newly built model.
		 */
		private String iCat2Name, iCat3Name, iCat4Name,iCat5Name,iCat6Name,iCat7Name;
		private DateFormat iDateFormat = BG_TDateFormats.getTableInstance();

		public JobTableModel()
		{
			// MyDataReader is an inner class of the table, so it can read the table's visible
			// columns when it decides which query to open.
			super(new MyDataReader());
			CFS_TProxy config = Finder.getConfigServer();

			try
			{
				// Configuration errors are printed and not rethrown. The finally block then gives
				// each missing name the localized custom field label with a number from 1 to 6.
				// For example, if Cat4 is missing, the Category4 header uses number 3.
				BG_TTree setup =(BG_TTree) config.Get("Resources/PilotPlus/JobSetup");
				if (setup != null)
				{
					iCat2Name = (String)setup.GetDataOfChild("Cat2", 47);
					iCat3Name = (String)setup.GetDataOfChild("Cat3", 47);
					iCat4Name = (String)setup.GetDataOfChild("Cat4", 47);
					iCat5Name = (String)setup.GetDataOfChild("Cat5", 47);
					iCat6Name = (String)setup.GetDataOfChild("Cat6", 47);
					iCat7Name = (String)setup.GetDataOfChild("Cat7", 47);
				}
			}
			catch (Exception aExc)
			{
				aExc.printStackTrace();
			}
			finally
			{
				if (iCat2Name == null) iCat2Name = Loc.translate("p.col.customfield", 1);
				if (iCat3Name == null) iCat3Name = Loc.translate("p.col.customfield", 2);
				if (iCat4Name == null) iCat4Name = Loc.translate("p.col.customfield", 3);
				if (iCat5Name == null) iCat5Name = Loc.translate("p.col.customfield", 4);
				if (iCat6Name == null) iCat6Name = Loc.translate("p.col.customfield", 5);
				if (iCat7Name == null) iCat7Name = Loc.translate("p.col.customfield", 6);
			}
		}


		//======================================================================
        //                        convertToCacheData
        //======================================================================

        @Override
		public PL_TJobElement convertToCacheData(Object aObj)
        {
            // A plain J_TJobWrapper becomes an element without customer data. An Object[] is read
            // as the job at index 0 and the customer at index 1, and the customer is attached to
            // the element. Any other value gives null.
            PL_TJobElement rc = null;
            
            if (aObj instanceof J_TJobWrapper)
            {
                J_TJobWrapper wrapper = (J_TJobWrapper)aObj;
                rc = new PL_TJobElement(wrapper);
            }
            else if (aObj instanceof Object[])
            {
                Object[] joinObj = (Object[])aObj;
                J_TJobWrapper jWr = (J_TJobWrapper)joinObj[0];
                J_TCustomerWrapper cWr = (J_TCustomerWrapper)joinObj[1];
                rc = new PL_TJobElement(jWr);
				rc.SetCustomerWrapper(cWr);
            }

            return rc;
        }

		//======================================================================
        //                             getColumnName
        //======================================================================

        @Override
		public synchronized String getColumnName(int aCol)
        {
            // Custom field columns use the configured names. Any index without a case gives
            // "column_" followed by the index, for example "column_47".
            switch (aCol)
            {
                case sColActor:				return Loc.translate("p.col.actor");
                case sColActorDate:			return Loc.translate("p.col.actordate");
                case sColArchived:			return Loc.translate("p.col.archived");
                case sColCategory:			return Loc.translate("p.col.category");
                case sColCategory2:			return iCat2Name;
                case sColCategory3:			return iCat3Name;
                case sColCategory4:			return iCat4Name;
                case sColCategory5:			return iCat5Name;
                case sColCategory6:			return iCat6Name;
                case sColCategory7:			return iCat7Name;
                case sColCreationDate:		return Loc.translate("p.col.creationdate");
                case sColCustomer:			return Loc.translate("p.col.customer");
                case sColCustomerDescription:   return Loc.translate("p.col.customerdesc");
                case sColCustomerStreet1:   return Loc.translate("p.col.custstr1");
                case sColCustomerStreet2:   return Loc.translate("p.col.custstr2");
                case sColCustomerZip:   	return Loc.translate("p.col.custzip");
                case sColCustomerCity:   	return Loc.translate("p.col.custcity");
                case sColCustomerCountry:   return Loc.translate("p.col.custcountry");
                case sColCustomerInfo1:   	return Loc.translate("p.col.custinfo1");
                case sColCustomerInfo2:   	return Loc.translate("p.col.custinfo2");
                case sColCustomerInfo3:   	return Loc.translate("p.col.custinfo3");
                case sColCustomerInfo4:   	return Loc.translate("p.col.custinfo4");
                case sColCustomerInfo5:   	return Loc.translate("p.col.custinfo5");
                case sColCustomerContact1:	return Loc.translate("p.col.custcontact1");
                case sColCustomerContact2:	return Loc.translate("p.col.custcontact2");
                case sColCustomerContact3:	return Loc.translate("p.col.custcontact3");
                case sColCustomerEmail1:	return Loc.translate("p.col.custemail1");
                case sColCustomerEmail2:	return Loc.translate("p.col.custemail2");
                case sColCustomerEmail3:	return Loc.translate("p.col.custemail3");
                case sColCustomerID:		return Loc.translate("p.col.customerid");
                case sColCustomerJobRef: 	return Loc.translate("p.col.customerjobref");
                case sColDescription:		return Loc.translate("p.col.description");
                case sColDueDate:			return Loc.translate("p.col.duedate");
                case sColJID:				return Loc.translate("p.col.jid");
                case sColJobMode:			return Loc.translate("p.col.jobmode");
                case sColJobName:			return Loc.translate("p.col.jobname");
                case sColOrderID:			return Loc.translate("p.col.ordernr");
                case sColSubOrderID:		return Loc.translate("p.col.subordernr");
                case sColUrl:				return Loc.translate("p.col.url");
                case sColCSR:				return Loc.translate("p.col.csr");
				case sColProjectID: 		return Loc.translate("p.col.projectid");
				case sColCloudID:           return Loc.translate("p.col.cloudstatus");
				case sColCloudBy:           return Loc.translate("p.col.cloudby");
				case sColCloudML:           return Loc.translate("p.col.cloudml");
				case sColCloudAt:           return Loc.translate("p.col.cloudat");
				case sColCloudCL:           return Loc.translate("p.col.cloudcl");
				case sColLocationCategory:  return Loc.translate("p.col.locationcategory");
				default:					return "column_" + aCol;
            }
        }

		
		//======================================================================
        //                             getColumnCount
        //======================================================================

        @Override
		public int getColumnCount()
        {
            // Always the full column count, whichever columns are visible; visibility is handled
            // only by the column model.
            return sAntCols;
        }

		//======================================================================
        //                             getValueAt
        //======================================================================

        @Override
		public Object getValueAt(int aRow, int aCol)
        {
            // Null values are returned unchanged. Date columns are formatted with the shared table
            // date format, and the URL column becomes its toString2 text, so the renderer receives
            // strings for these columns. The casts throw if the base model holds any other type
            // there.
            Object rc = super.getValueAt(aRow, aCol);
            if (rc == null) return null;

            switch (aCol)
            {
                case sColCreationDate:
                case sColDueDate:
                case sColActorDate:
				case sColCloudAt:
                {
                    Date date = (Date)rc;
                    rc = iDateFormat.format(date);
                    break;
                }
                case sColUrl:
                {
                    BG_TURL url = (BG_TURL)rc;
                    rc = url.toString2();
                    break;
                }
            }

            return rc;
        }
		//======================================================================
		//                             updateCustomer
		//======================================================================
		/** updates all jobs that belong to this customer by assign the updated
		 * data
		 *
		 * @param aCusWr The updated customer
		 */
		public void updateCustomer(J_TCustomerWrapper aCusWr)
		{
			// Only rows in the model's cache are visited, from getCacheBegin to getCacheEnd
			// inclusive; -1 means the cache is empty. Each matching element gets the new wrapper
			// in place, and no table event is fired here.
			int row = getCacheBegin();

			if (row == -1) return;

			String cid = aCusWr.getId();
			int stopRow = getCacheEnd();
			PL_TJobElement elem;
			String cstID;

			while (row <= stopRow)
			{
				elem =getObjectInCacheAt(row);

				if (elem != null)
				{
					cstID = elem.GetCustomerID();

					if (cstID != null && cstID.equals(cid))
					{
						elem.SetCustomerWrapper(aCusWr);
					}
				}

				row++;
			}
		}
	}

	//======================================================================
    //                               MyDataReader
    //======================================================================

	private class MyDataReader implements BG_ITableDataReader
    {
		/**
		 * The proxy is created lazily and reused across queries. iQueryStarted guards getPage, and
		 * iCustomerQuery selects the page call that matches the open query type.
		 */
		private J_TProxy iJobProxy;
		private boolean iQueryStarted = false;
		private boolean iCustomerQuery = false;

        public int getChunkSize()
        {
            // Chunk size and cache size are read from the configuration on each call, with 100 as
            // the default for both.
            return BG_TTableModel.getIntValueFromCFS("Resources/PilotPlus/JobOverview/ChunckSize", 100, true);
        }

        public int getCacheSize()
        {
            return BG_TTableModel.getIntValueFromCFS("Resources/PilotPlus/JobOverview/CacheSize", 100, true);
        }

        public int openQuery(DB_TFilterSet aQueryFilter, short[] aSortedCols) throws Exception
        {
            // Any open query is closed first, so at most one server query per reader is open.
            if (iQueryStarted)
				closeQuery();

			try
			{
				if (iJobProxy == null)
					iJobProxy = new J_TProxy(Finder.getHost());

				if (aSortedCols == null)
					aSortedCols = new short[0];

				// The joined query is used when customer data is sorted on, filtered on or shown
				// in the view. For example, a visible City column alone is enough to switch to it.
				boolean custQuer = hasCustomerColumn(aSortedCols) ||
							hasCustomerAttribute(aQueryFilter) ||
							hasCustomerColumn(getVisibleColumns());

				iCustomerQuery = custQuer;

				int retVal = -1;

				if (custQuer)
				{
					DB_TOrderBy orderBy = new DB_TOrderBy();

					// Each entry becomes one order term made of a table and a column name. For
					// example, {-21} (customer city) maps to customer index 17, so the term is
					// "Customers", sCusCols[17], descending.
					for (int i = 0; i < aSortedCols.length; i++)
					{
						int col = aSortedCols[i];
						boolean descending = false;

						if (col < 0)
						{
							descending = true;
							col = -col;
						}

						if (isCustomerColumn(col)) orderBy.Add("Customers", J_IIF.sCusCols[convertTableColumnToDatabaseColumn(col)], descending);
						else orderBy.Add("Jobs", J_IIF.sJobCols[convertTableColumnToDatabaseColumn(col)], descending);
					}

					retVal = iJobProxy.QueryJobsJoinedCusOpen(aQueryFilter, orderBy);
				}
				else
				{
					// The jobs-only path passes database indices and keeps the sign. For example,
					// {-3} (due date) becomes database column 6, which is passed as -6.
					short[] cols = new short[aSortedCols.length];

					for (int i = 0; i < aSortedCols.length; i++)
					{
						boolean sortOnDesc = (aSortedCols[i] < 0);
						int tabCol = sortOnDesc ? -aSortedCols[i] : aSortedCols[i];
						int db = convertTableColumnToDatabaseColumn(tabCol);
						if (sortOnDesc)
						{
							db = -db;
						}

						cols[i] = (short)db;
					}

					retVal = iJobProxy.QueryJobsOpen(aQueryFilter, cols);
				}

				// The flag is set only after the open succeeds. On failure it is cleared and the
				// exception is rethrown to the model.
				iQueryStarted = true;

				return retVal;
			}
			catch (Exception anEx)
			{
				iQueryStarted = false;
				throw anEx;
			}
        }

        public Object[] getPage(int aStartRow, int aNrElements) throws Exception
        {
            // With no open query this returns null, and the flag chooses between joined rows and
            // plain job rows.
            if (iQueryStarted)
			{
				if (iCustomerQuery)
					return iJobProxy.QueryJobsJoinedCus(aStartRow, aNrElements);
				else
					return iJobProxy.QueryJobs(aStartRow, aNrElements);
			}
            else return null;
        }

        public void closeQuery()
        {
            // Errors are printed and not thrown, so openQuery can call this before every new
            // query.
            try
            {
				if (iJobProxy != null)
					iJobProxy.QueryJobsClose();

                iQueryStarted = false;
            }
            catch (Exception anEx)
            {
                anEx.printStackTrace();
            }
        }

        public void cancelQuery()
        {
            // The connection is dropped and the proxy discarded, so the next openQuery creates a
            // new proxy.
            iQueryStarted = false;

            if(iJobProxy != null)
            {
                iJobProxy.CancelConnection();
                iJobProxy = null;
            }
        }

	}

    /**
     * Every cloud cell gets the same icon, whatever its value. The prototype icon is a blank icon
     * sized from the cloud icon.
     */
    private static class CloudIconProvider implements BG_IIconProvider<Object>
    {
        private BG_TImageIcon iCloudIcon = BG_TImageIcon.LoadImageFor("shared_template");
        private Icon iEmptyIcon = BG_TImageIcon.GetEmptyIcon(iCloudIcon.getIconHeight(), iCloudIcon.getIconWidth());

        public Icon getIcon(Object value)
        {
            return iCloudIcon;
        }

        public Icon getPrototypeIcon()
        {
            return iEmptyIcon;
        }

    }
    //======================================================================
    //                              HeaderSelectionHandler
    //======================================================================

	private class HeaderSelectionHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent aEvt)
        {
            // Reacts to header selection or sort order changes. Sort detaches this listener while
            // it changes those same properties itself, so its own changes do not trigger a second
            // query.
            if (aEvt.getPropertyName().equals("selectedColumnHeader") || aEvt.getPropertyName().equals("sortOrder"))
            {
                SetBusyOn(true);

                // Any edit in progress is stopped before the rows are reloaded.
                if (isEditing())
                    getCellEditor().stopCellEditing();

                int curCol = getSelectedColumnHeader();
				// Builds a single-entry sort in which descending is stored as a negative index,
				// replacing any multi-column sort. For example, a descending header on column 7
				// gives {-7}. For sColJID the negation has no effect, because 0 stays 0.
				boolean isAs = getSortOrder(curCol).equals(SortOrder.ASCENDING);
				short[] newVal = new short[1];
                newVal[0] = (short)curCol;
                if (!isAs)
					newVal[0] = (short)-newVal[0];

                iSortedCols = newVal; // Used by refresh() after modifying the data in the table.
				iTableModel.refresh(iFilterSet, iSortedCols);
            }
        }
	}

    //======================================================================
    //                               PropertyChangeHandler
    //======================================================================

    private class PropertyChangeHandler implements PropertyChangeListener
    {
        //======================================================================
        //                               propertyChange
        //======================================================================

        public void propertyChange(PropertyChangeEvent evt)
        {
            if (evt.getPropertyName().equals("QUERY"))
            {
                // The model publishes query states under "QUERY". States -10, -9 and -6 turn busy
                // off, -7 and -3 turn it on, and all other states leave it unchanged. The cast
                // requires an Integer as the new value.
                int state = (Integer)evt.getNewValue();

                switch (state)
                {
					case -10:
					case -9:
					case -6: SetBusyOn(false); break;
					case -7:
					case -3: SetBusyOn(true); break;
				}
            }
        }
    }
    
    private class RefreshAction extends AbstractAction
    {
        //======================================================================
        //                             actionPerformed
        //======================================================================

        public void actionPerformed(ActionEvent e)
        {
            // The same path as refresh: it reruns the query with the stored filter set and the
            // current sort order.
            initialize(iFilterSet);
        }
    }
}
