package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.debug.TM_TDebug;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_IHandler;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TReceiver;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TRequest;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableModelObserver;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TM_TTableModel extends BG_TTableModel {
	private static Hashtable sDefaultTableColSettings = null;	
	public final static int NOTINCACHE = -2;
	/*
	* Attributes
	*/
	private short iLastSortedDBColumns[] = null;	//contains the last sorted columns, WithDB
	private Hashtable iSorting = null;				//contains the last sorted columns, WithGUI
	protected int iColumnsCount = 0;				//contains the number of columns currently loaded
	private String iSelectedQueue = null;//We have to know which queue is selected to deside which events to filter and which to not show
	private TM_IFilterContext iFilterContext = null;
	private ModelUpdater iModelUpdater;
	private Handler iHandler;
	/**
	 * Recomputed on every RecallModel from the current filter set. When true, Update fetches an
	 * uncached task whose state or return code changed, because it may now pass the filter.
	 */
	private boolean iFilterOnState = false;
	/**
	 * Constructor for the table model
	 * @param aDataReader 
	 * @param aFilterContext 
	 */
	public TM_TTableModel(TM_TScrollDataReader aDataReader, TM_IFilterContext aFilterContext) {
		// The suffix names the update thread.
		this(aDataReader, aFilterContext, "_unknown");
	}
	/**
	 * Constructor for the table model
	 * @param aDataReader 
	 * @param aFilterContext 
	 * @param aName suffix for the name of the update thread
	 */
	public TM_TTableModel(TM_TScrollDataReader aDataReader, TM_IFilterContext aFilterContext, String aName) {
		super(aDataReader, TM_TProxy.ColCount);
		iHandler = new Handler();
		iFilterContext = aFilterContext;
		iModelUpdater = new ModelUpdater(aName);
		// Registered last, so events reach the handler only after the updater thread and filter
		// context exist. BGFree and close unregister it.
		TM_TReceiver.GetInstance().AddHandler(iHandler);
	}
	
	/**
	 * Any Throwable from the teardown calls is swallowed so the fields below are always cleared.
	 * Unlike close, this keeps iSelectedQueue.
	 */
	public void BGFree() {
		try {
			if (iHandler != null) 
				TM_TReceiver.GetInstance().RemoveHandler(iHandler);
			if (iModelUpdater != null)
				iModelUpdater.BGFree();
			super.BGFree();
			super.dispose();
		}
		catch (Throwable t) {}
		iLastSortedDBColumns = null;
		iSorting = null;
		iFilterContext = null;
		iModelUpdater = null;
		iHandler = null;
	}
	
	PL_TProxyProvider GetProxyProvider() {
		return((TM_TScrollDataReader)iDataReader).GetProxyProvider();
	}
	
	/**
	 * Returns the col count for this table
	 * @return int 
	 */
	public int getColumnCount() {
		// Always TM_TProxy.ColCount; iColumnsCount from ColumnAdded and ColumnRemoved does not
		// change it.
		return (TM_TProxy.ColCount);
	}
	/**
	 * Get the column's human readable name
	 * @param index 
	 * @return String 
	 */
	public String getColumnName(int index) {
		String ret;
		switch (index) {
			case TM_TProxy.UniqueID: {
				ret = Loc.translate("monitor.column.taskid");
				break;
			}
			case TM_TProxy.ShortID: {
				ret = Loc.translate("monitor.column.shortid");
				break;
			}
			case TM_TProxy.JobName: {
				ret = Loc.translate("monitor.column.jobname");
				break;
			}
			case TM_TProxy.InputFile: {
				ret = Loc.translate("monitor.column.filename");
				break;
			}
			case TM_TProxy.Operator: {
				ret = Loc.translate("monitor.column.operator");
				break;
			}
			case TM_TProxy.Stage: {
				ret = Loc.translate("monitor.column.phase");
				break;
			}
			case TM_TProxy.Host: {
				ret = Loc.translate("monitor.column.host");
				break;
			}
			case TM_TProxy.Launched: {
				ret = Loc.translate("monitor.column.launched");
				break;
			}
			case TM_TProxy.Started: {
				ret = Loc.translate("monitor.column.started");
				break;
			}
			case TM_TProxy.Finished: {
				ret = Loc.translate("monitor.column.finished");
				break;
			}
			case TM_TProxy.Progress: {
				ret = Loc.translate("monitor.column.progress");
				break;
			}
			case TM_TProxy.TaskName: {
				ret = Loc.translate("monitor.column.taskname");
				break;
			}
			case TM_TProxy.TicketName: {
				ret = Loc.translate("monitor.column.ticketname");
				break;
			}
			case TM_TProxy.State: {
				ret = Loc.translate("monitor.column.state");
				break;
			}
			case TM_TProxy.Annotation: {
				ret = Loc.translate("monitor.column.annotation");
				break;
			}
			case TM_TProxy.Priority: {
				ret = Loc.translate("monitor.column.priority");
				break;
			}
			case TM_TProxy.OrderID: {
				ret = Loc.translate("monitor.column.orderid");
				break;
			}
			case TM_TProxy.WFID: {
				ret = Loc.translate("monitor.column.wfid");
				break;
			}
			case TM_TProxy.DeviceName: {
				ret = Loc.translate("monitor.column.devicename");
				break;
			}
			// An unknown index gets an empty name rather than an exception.
			default: {
				ret = "";
				break;
			}
		}
		return ret;
	}
	/**
	 * Returns the class of the values in a column
	 * @param index 
	 * @return Class 
	 */
	public Class getColumnClass(int index) {
		Class ret;
		switch (index) {
			case TM_TProxy.UniqueID: {
				ret = java.lang.String.class;
				break;
			}
			case TM_TProxy.ShortID: {
				ret = java.lang.String.class;
				break;
			}
			case TM_TProxy.JobName: {
				ret = java.lang.String.class;
				break;
			}
			case TM_TProxy.InputFile: {
				ret = java.lang.String.class;
				break;
			}
			case TM_TProxy.Operator: {
				ret = java.lang.String.class;
				break;
			}
			case TM_TProxy.Stage: {
				ret = java.lang.String.class;
				break;
			}
			case TM_TProxy.Host: {
				ret = java.lang.String.class;
				break;
			}
			case TM_TProxy.Launched: {
				ret = java.util.Date.class;
				break;
			}
			case TM_TProxy.Started: {
				ret = java.util.Date.class;
				break;
			}
			case TM_TProxy.Finished: {
				ret = java.util.Date.class;
				break;
			}
			case TM_TProxy.Progress: {
				ret = BG_TUInt8.class;
				break;
			}
			case TM_TProxy.TaskName: {
				ret = java.lang.String.class;
				break;
			}
			case TM_TProxy.TicketName: {
				ret = java.lang.String.class;
				break;
			}
			case TM_TProxy.State: {
				ret = java.lang.String.class;
				break;
			}
			case TM_TProxy.Annotation: {
				ret = Boolean.class;
				break;
			}
			case TM_TProxy.Priority: {
				ret = Byte.class;
				break;
			}
			case TM_TProxy.DeviceName: {
				ret = java.lang.String.class;
				break;
			}
			
			// OrderID, WFID and any unknown index are reported as String.
			default: {
				ret = java.lang.String.class;
				break;
			}
		}
		return ret;
	}
	/**
	 * Returns true if the column is sortable
	 * @param col 
	 * @return boolean 
	 */
	public boolean ColSortable(int col) {
		boolean ret;
		switch (col) {
			// Index 13 is the only column that is not sortable.
			case 13: {
				ret = false;
				break;
			}
			default: {
				ret = true;
				break;
			}
		}
		return ret;
	}
	/**
	 * Gets the value
	 * @param xrow 
	 * @param xcolumn 
	 * @return Object 
	 */
	public Object getValueAt(int xrow, int xcolumn) {
		return super.getValueAt(xrow, xcolumn);
	}
	/**
	 * Sets the selected queue
	 * @param aQueue 
	 */
	public void SetQueue(String aQueue) {
		// A null queue forces a reload; a named queue recalls without forcing one.
		iSelectedQueue = aQueue;
		if (aQueue == null) {
			//clear the cache, force reload
			RecallModel(true);
		}
		else {
			RecallModel(false);
		}
	}
	/**
	 * Gets the selected queue
	 * @return String 
	 */
	public String GetQueue() {
		return iSelectedQueue;
	}

	
	
	/**
	 * Updates the value of a column in a certain task
	 * @param aUniqueID 
	 * @param aDBColumn 
	 * @param aValue 
	 */
	public synchronized void Update(String aUniqueID, short aDBColumn, Object aValue) {
		// Tasks outside the loaded cache are ignored unless iFilterOnState is set.
		int lTaskRow = GetRowForUniqueIDInCache(aUniqueID);
		if (lTaskRow != -1) {
			UpdateTaskValue(aUniqueID, lTaskRow, aDBColumn, aValue);
		}
	}
	
	/**
	 * Updates the value of a several columns in a certain task
	 * @param aUniqueID 
	 * @param aDBColumns 
	 * @param aValues 
	 */
	public synchronized void Update(String aUniqueID, short[] aDBColumns, Object[] aValues) {
		int lTaskRow = GetRowForUniqueIDInCache(aUniqueID);
		if (lTaskRow != -1) {
			for (int i = 0; i < aDBColumns.length; i++) {
				// Negative column entries are placeholders that keep aDBColumns and aValues the
				// same length; TASK_EXECUTED uses -1 when no stage is given.
				if (aDBColumns[i] >= 0) {
					UpdateTaskValue(aUniqueID, lTaskRow, aDBColumns[i], aValues[i]);
				}
			}
		}
		else {
			//filter on state, this was a race condition
			if (iFilterOnState) {
				// Only a state or return code change can bring an uncached task into a state-based
				// filter, so every other update is dropped.
				boolean lHasUpdate = false;
				for (int k = 0; k < aDBColumns.length; k++) {
					//17: return code column
					if ((aDBColumns[k] == 17) || (aDBColumns[k] == TM_TProxy.State)) {
						lHasUpdate = true;
						break;
					}
				}
				if (lHasUpdate) {
					//the task may match the filter now, so it has to be downloaded from the server
					try {
						// The full task is fetched from the server; any failure is printed and the
						// update is dropped.
						Hashtable lTaskInfo = Finder.getTaskMgrServer().GetTaskMonitorInfo(aUniqueID);
						TM_TTask lTask = new TM_TTask(lTaskInfo);
						// The fetched task is cached only if it now passes the filter.
						if (iFilterContext.IsFiltered(lTask)) {
							PutInCacheIfNeeded(lTask);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace	();
						return;
					}
				}
				else {
					//nothing to do
					return;
				}
			}
		}
	}
	
	/**
	 * Updates the value of a column in a certain task
	 * @param aUniqueID 
	 * @param aTaskRow 
	 * @param aDBColumn 
	 * @param aValue 
	 */
	private void UpdateTaskValue(String aUniqueID, int aTaskRow, int aDBColumn, Object aValue) {
		TM_TTask lTask = (TM_TTask)GetObjectInCache(aTaskRow);
		// The row is checked again by unique ID so a value is never written into a different
		// task's row.
		if (lTask != null && lTask.GetUniqueID().equals(aUniqueID)) {
			lTask.SetValueAt(aDBColumn, aValue);
			//only add/remove the element from the cache if the updated column is the state
			//or the return code (17)
			if (aDBColumn == TM_TProxy.State || aDBColumn == 17) {
				if (!iFilterContext.IsFiltered(lTask)) {
					RemoveTask((String) lTask.GetDataInColumn(TM_TProxy.UniqueID));
				}
				else {
					DelayFireTableRowsUpdated(aTaskRow, aTaskRow);
				}
			}
			else {
				DelayFireTableCellUpdated(aTaskRow, aDBColumn);
			}
		}
	}
	
	/**
	 * This methods puts a task in the cache if neccessary
	 * @param aTask 
	 */
	public synchronized void PutInCacheIfNeeded(TM_TTask aTask) {
		//only add the task if the tasks does not exists
		if (! this.InCache(aTask.GetDataInColumn(TM_TProxy.UniqueID)) ) {
			// With no sorting set, new tasks are appended.
			if (iLastSortedDBColumns == null) {
				Insert(getRowCount(), aTask);
			}
			else if (iSelectedQueue == null || iSelectedQueue.equals("TASKS")) {
				//Find position in the cache
				int lStartRow = GetCacheBegin();
				int lEndRow = GetCacheEnd();
				// A start of -1 means nothing is cached, so the task becomes the first row.
				if (lStartRow == -1) {
					Insert(0,aTask);
					return;
				}
				
				// MergeSort returns a row at or above 0, -1 for the end of the table, or -2.
				int lInsertRow = MergeSort(lStartRow, lEndRow, aTask, iLastSortedDBColumns);
				if (lInsertRow >= 0) {
					Insert(lInsertRow, aTask);
				}
				else if (lInsertRow == -1) {
					Insert(getRowCount(), aTask);
				}
				else if (lInsertRow == -2) {
					// A -2 result goes to row 0 only when the cached window starts at row 0;
					// otherwise the task is appended.
					if (lStartRow == 0) {
						Insert(0, aTask);	
					}
					else {
						Insert(getRowCount(), aTask);
					}
				}
			}
			else {
				// Queue views other than TASKS keep arrival order and never use the sorted
				// insertion.
				Insert(getRowCount(), aTask);
			}
		}
	}
	

	
	/**
	 * removes the task from the table
	 * @param aTaskID 
	 */
	public void RemoveTask(String aTaskID) {
		super.Remove(aTaskID);
	}
	

	
	/**
	 * Finds a place to insert an element using a binary search
	 * @param aStart 
	 * @param aEnd 
	 * @param aTask 
	 * @param aSortedColumns 
	 * @return int the position to insert the new task, -1 if has to be at the end, -2 if it
	 * belongs before the first cached row
	 */
	private int MergeSort(int aStart, int aEnd, TM_TTask aTask, short[] aSortedColumns) {
		// An empty range is reached only after the task compared greater than the last row
		// checked, so -1 sends it to the end.
		if (aStart > aEnd) return -1;
		
		//check against the first column
		short lSortedCol = aSortedColumns[0];
		if (lSortedCol < 0) lSortedCol = (short)-lSortedCol;
		// Example: rows 4..9 give middle row 6.
		int lMiddleRow = (aStart+aEnd)/2;
		int lRet = aTask.compareTo(getValueAt(lMiddleRow, TM_TTask.WIP2Col(lSortedCol)), lSortedCol);
		if (aSortedColumns[0] < 0) lRet = -lRet;
		if (lRet < 0) {
			// The search stops only on a one-row range; at row 0 the task goes first, anywhere
			// else -2 is returned.
			if ((lMiddleRow == aStart) && (aStart == aEnd)) {
				if (aStart == 0) {
					return 0;
				}
				else {
					//don't insert at the top, insert them at the bottom
					return -2;
				}
			}
			else {
				//this task is smaller than the one in the middle
				return MergeSort(aStart, lMiddleRow, aTask, aSortedColumns);
			}
		}
		else if (lRet > 0) {
				// Greater than the middle row: the search continues strictly below it.
				return MergeSort(lMiddleRow+1, aEnd, aTask, aSortedColumns);
		}
		else {
			//the field in the first sorted column is equal
			//use the second sorting column
			if (aSortedColumns.length > 1) {
				// A tie on the first sort column is broken by the second one, with the same sign
				// rule.
				lSortedCol = aSortedColumns[1];
				if (lSortedCol < 0) lSortedCol = (short)-lSortedCol;
				lRet = aTask.compareTo(getValueAt(lMiddleRow, TM_TTask.WIP2Col(lSortedCol)), lSortedCol);
				if (aSortedColumns[1] < 0) lRet = -lRet;
				if (lRet < 0) {
					//search upwards from the row above the middle row
					return FindDescending(aTask, aSortedColumns[0], aSortedColumns[1], lMiddleRow-1);
				}
				else {
					return FindAscending(aTask, aSortedColumns[0], aSortedColumns[1], lMiddleRow+1);
				}
			}
			else {
				//the second sorted column is not used
				//the position is right next to those with the same first sorted col
				return lMiddleRow; 
			}
		}
	}
	/**
	 * Finds the insertion position in a descending way
	 * @param aTask 
	 * @param aSortedColumn0 
	 * @param aSortedColumn1 
	 * @param aRow 
	 * @return int 
	 */
	private int FindDescending(TM_TTask aTask, int aSortedColumn0, int aSortedColumn1, int aRow) {
		// Walking up past row 0 means the task goes first.
		if (aRow == -1) return 0;
		
		int lSortedCol0 = aSortedColumn0;
		int lSortedCol1 = aSortedColumn1;
		if (lSortedCol0 < 0) lSortedCol0 = -lSortedCol0;
		if (lSortedCol1 < 0) lSortedCol1 = -lSortedCol1;
		Object lRowValue0 = getValueAt(aRow, TM_TTask.WIP2Col(lSortedCol0));
		Object lRowValue1 = getValueAt(aRow, TM_TTask.WIP2Col(lSortedCol1));
		int lRet = aTask.compareTo(lRowValue0, lSortedCol0);
		// The first column is only tested for inequality, so its sign does not matter here; a
		// different value ends the tie group and the task goes just below that row.
		if (lRet != 0) {
			return aRow+1;
		}
		lRet = aTask.compareTo(lRowValue1, lSortedCol1);
		if (aSortedColumn1 < 0 ) lRet = -lRet;
		if (lRet < 0) {
			return FindDescending(aTask, aSortedColumn0, aSortedColumn1, aRow-1);
		}
		else {
			return aRow;
		}
	}
	
	/**
	 * Finds the insertion point in a ascending way
	 * @param aTask 
	 * @param aSortedColumn0 
	 * @param aSortedColumn1 
	 * @param aRow 
	 * @return int 
	 */
	private int FindAscending(TM_TTask aTask, int aSortedColumn0, int aSortedColumn1, int aRow) {
		// Walking down to getRowCount() means the task goes last.
		if (aRow == getRowCount()) return aRow;
		
		int lSortedCol0 = aSortedColumn0;
		int lSortedCol1 = aSortedColumn1;
		if (lSortedCol0 < 0) lSortedCol0 = -lSortedCol0;
		if (lSortedCol1 < 0) lSortedCol1 = -lSortedCol1;
		Object lRowValue0 = getValueAt(aRow, TM_TTask.WIP2Col(lSortedCol0));
		Object lRowValue1 = getValueAt(aRow, TM_TTask.WIP2Col(lSortedCol1));
		int lRet = aTask.compareTo(lRowValue0, lSortedCol0);
		if (lRet != 0) {
			return aRow-1;
		}
		lRet = aTask.compareTo(lRowValue1, lSortedCol1);
		if (aSortedColumn1 < 0 ) lRet = -lRet;
		if (lRet > 0) {
			return FindAscending(aTask, aSortedColumn0, aSortedColumn1, aRow+1);
		}
		else {
			return aRow;
		}
	}
	
	/**
	 * This method sorts the table
	 * @param aSortedColumns 
	 */
	public void SortTable(short[] aSortedColumns) {
		// The sorting is stored before the recall so later inserts follow it. Null recalls without
		// forcing a reload; any sorting forces a reload so rows come back in the new order.
		iLastSortedDBColumns = aSortedColumns;
		if (aSortedColumns == null) RecallModel(false);
		else RecallModel(true);
	}
	/**
	 * This method recalls the cache
	 * @param aForceReload 
	 */
	public void RecallModel(boolean aForceReload) {
		RecallModel(aForceReload, null);
	}
	/**
	 * This method recalls the cache
	 * @param aForceReload 
	 * @param aObserver 
	 */
	public void RecallModel(boolean aForceReload, BG_ITableModelObserver aObserver) {
		TM_TDebug.print("TM_TTableModel:  RecallModel");
		DB_TFilterSet lFilterSet = iFilterContext.GetDBFilterSet();
		// Refreshed on each recall so Update's handling of uncached tasks follows the current
		// filters.
		iFilterOnState = isFilteredOnState(lFilterSet);
		Recall(aForceReload, lFilterSet, iFilterContext.GetSorting(), aObserver);
	}
	
	/**
	 * returns the FilterSet for this table model
	 * @return DB_TFilterSet 
	 */
	public DB_TFilterSet GetDBFilterSet() {
		return iFilterContext.GetDBFilterSet();
	}
	
	/**
	 * Returns the tasks that are selected
	 * @param aWait keep polling until each task is available
	 * @param aRows 
	 * @return Vector 
	 */
	protected Vector GetSelectedTasks(boolean aWait, int[] aRows) {
		// With aWait, GetObjectAt is polled with no pause until the row is loaded. Without it, an
		// unloaded row adds a null entry. A row that throws is left out, so the result can be
		// shorter than aRows.
		Vector lRet = new Vector(aRows.length);
		for (int i=0; i<aRows.length; i++) {
			int lRow = aRows[i];
			try {
				TM_TTask lTask = (TM_TTask)GetObjectAt(lRow);
				if (lTask == null && aWait) {
					while(lTask == null) {
						lTask = (TM_TTask)GetObjectAt(lRow);
					}
				}
				lRet.addElement(lTask);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return lRet;
	}
	
	/**
	 * Gets the last sorted columns, WithDB
	 * @return the last sorted columns
	 */
	public short[] GetSortedDBColumns() {
		return iLastSortedDBColumns;
	}
	
	/**
	 * A column has been added to the model
	 */
	public void ColumnAdded() {
		iColumnsCount++;
	}
	
	/**
	 * A column has been removed to the model
	 */
	public void ColumnRemoved() {
		iColumnsCount--;
	}
	

	
	/**
	 * Returns the column settings for a default table
	 * @return Hashtable 
	 */
	public static Hashtable GetDefaultTableColumnSettings() {
		// Built once and shared: every caller gets the same Hashtable and Vectors, so changes to
		// them are seen by all later callers. Each column starts at position -1 with width 50,
		// then twelve columns get positions 0 to 11.
		if (sDefaultTableColSettings == null) {
			sDefaultTableColSettings = new Hashtable(2);
			//now we nead the sizes and positions of the table
			Vector lSizes = new Vector(TM_TProxy.ColCount);
			Vector lCols = new Vector(TM_TProxy.ColCount);
			for (int i = 0; i < TM_TProxy.ColCount; i++) {
				lCols.addElement(new Integer(-1));
				lSizes.addElement(new Integer(50));
			}
			lCols.setElementAt(new Integer(0), TM_TProxy.Annotation);
			lCols.setElementAt(new Integer(1), TM_TProxy.Priority);
			lCols.setElementAt(new Integer(2), TM_TProxy.JobName);
			lCols.setElementAt(new Integer(3), TM_TProxy.InputFile);
			lCols.setElementAt(new Integer(4), TM_TProxy.TaskName);
			lCols.setElementAt(new Integer(5), TM_TProxy.TicketName);
			lCols.setElementAt(new Integer(6), TM_TProxy.Stage);
			lCols.setElementAt(new Integer(7), TM_TProxy.Progress);
			lCols.setElementAt(new Integer(8), TM_TProxy.State);
			lCols.setElementAt(new Integer(9), TM_TProxy.Operator);
			lCols.setElementAt(new Integer(10), TM_TProxy.Launched);
			lCols.setElementAt(new Integer(11), TM_TProxy.Host);
			
			sDefaultTableColSettings.put("Sizes", lSizes);
			sDefaultTableColSettings.put("Cols", lCols);
		}
		return sDefaultTableColSettings;
	}
	

	
	
	
	/**
	 * Returns the relatives of one parent
	 * @param aRelationShip 
	 * @param aChild 
	 * @return Vector 
	 */
	private Vector RelHash2Vec(Hashtable aRelationShip, String aChild) {
		Vector lRet = new Vector();
		if (!aRelationShip.containsKey(aChild)) return lRet;
		Enumeration lElements = ((Vector)aRelationShip.get(aChild)).elements();
		String lChild;
		while (lElements.hasMoreElements()) {
			lChild = (String)lElements.nextElement();
			Enumeration lRetChildren = RelHash2Vec(aRelationShip, lChild).elements();
			while (lRetChildren.hasMoreElements()) {
				lRet.addElement(lRetChildren.nextElement());	
			}
			lRet.addElement(lChild);
		}
		return lRet;
	}
	
	public BG_ICacheData Convert2CacheData(Object aData) {
		// The raw row data must be an Object[].
		return new TM_TTask((Object[])aData);
	}

	
	/**
	 * This method is handles a TM THandler event. 
	 * @param aEvent
	 */
	public void HandleEvent(TM_TRequest aEvent) {
		// Each event is applied between Lock and Release on the ModelUpdater thread.
		Lock();
		try {
			DoEvent(aEvent);
		}
		finally {
			Release();
		}
	}
	
	private void DoEvent(TM_TRequest aEvent) {
		String lEventID = (String) aEvent.GetTaskDescription();
		if (aEvent.isTaskManagerRequest()) {
			if (lEventID.equals("TASK_REMOVED")) {
				//data1: uniqueID task
				RemoveTask((String)aEvent.getData1());
			}
			else if (lEventID.equals("TASK_ADDED")) {
				//data1: Hashtable, Taskinfo
				//data2: BG_TList, children
				//data3: Date starteddate
				BG_TList lChildren = (BG_TList)aEvent.getData2();
				Date lStartedDate = (Date)aEvent.getData3();
				TM_TTask lTask = new TM_TTask((Hashtable)aEvent.getData1());
				
				//column 2: task type
				if (((String)lTask.GetDataInColumn(2)).equals("sub")) {
					if (!iFilterContext.ShowSubTasks()) {
						return;
					}
				}
				if (iFilterContext.IsFiltered(lTask)) {
					//column 3: children
					lTask.SetValueAt(3, lChildren);
					if (lStartedDate != null) {
						lTask.SetValueAt(22, lStartedDate);
					}
					PutInCacheIfNeeded(lTask);
				}
			}
			else if (lEventID.equals("TASK_PROGRESSCHANGED")) {
				//data1: uniqueID task
				//data2: Integer progress
				Update((String)aEvent.getData1(), (short)TM_TProxy.Progress, aEvent.getData2());
			}
			else if (lEventID.equals("TASK_STAGECHANGED")) {
				//data1: uniqueID task
				//data2: String
				//data3: Object[], optional, the yet not executed tasks
				String lTaskID = (String)aEvent.getData1();
				Update(lTaskID, (short)TM_TProxy.Stage, (String) aEvent.getData2());
				Object lNotExecutedTasks = aEvent.getData3();
				if (lNotExecutedTasks != null)
				Update(lTaskID, (short)24, lNotExecutedTasks);
			}
			else if (lEventID.equals("TASK_ANNOTATIONCHANGED")) {
				//data1: uniqueID task
				//data2: Boolean Annotation
				Boolean lAnnotation = (Boolean) aEvent.getData2();
				Update((String)aEvent.getData1(), (short)TM_TProxy.Annotation, lAnnotation);
			}
			else if (lEventID.equals("TASK_STARTED")) {
				//data1: uniqueID task
				//data2: String hostname
				//data3: Date started
				String lTaskID = (String)aEvent.getData1();
				Date lStartDate = (Date) aEvent.getData3();
				String lHost = (String) aEvent.getData2();

				Object[] lValues = new Object[3];
				short[] lCols = new short[3];
				int lCounter = 0;
				//*Event
				lCols[lCounter] = TM_TProxy.Started;
				lValues[lCounter] = lStartDate;
				lCounter++;
				
				//*Host
				lCols[lCounter] = TM_TProxy.Host;
				lValues[lCounter] = lHost;
				lCounter++;
				
				//*State
				lCols[lCounter] = (short)TM_TProxy.State;
				lValues[lCounter] = "3";
				lCounter++;
				Update(lTaskID, lCols, lValues);
			}
			else if (lEventID.equals("TASK_EXECUTED")) {
				//data1: uniqueID task
				//data2: Short result
				//data3: String stage, Optional
				Object[] lValues = new Object[4];
				short[] lCols = new short[4];
				int lCounter = 0;
				
				lCols[lCounter] = (short)TM_TProxy.State;
				lValues[lCounter] = "5";
				lCounter++;
				
				Object lStage = aEvent.getData3();
				if (lStage != null) {
					lCols[lCounter] = (short)TM_TProxy.Stage;
					lValues[lCounter] = lStage;
					lCounter++;
				}
				else {
					// The slot is kept with -1 so the four columns and values stay aligned; Update
					// skips negative columns.
					lCols[lCounter] = -1;
					lCounter++;
				}
				
				lCols[lCounter] = TM_TProxy.Progress;
				lValues[lCounter] = TM_TTask.s100Prc;
				lCounter++;
				//*Returncode
				lCols[lCounter] = 17;
				lValues[lCounter] = aEvent.getData2();
				lCounter++;
				Update((String)aEvent.getData1(), lCols, lValues);
			}
			else if (lEventID.equals("TASK_FINISHED")) {
				/*
				 * data1: uniqueID task
				 * data2: Short result
				 * data3: Date started
				 * data4: Date finished
				*/
				String lUniqueID = (String)aEvent.getData1();
				Short lResult = (Short)aEvent.getData2();
				Date lStarted = (Date)aEvent.getData3();
				Date lFinished = (Date)aEvent.getData4();
				
				Object[] lValues = new Object[6];
				short[] lCols = new short[6];
				int lCounter = 0;
				
				//*Started
				lCols[lCounter] = 13;
				lValues[lCounter] = lStarted;
				lCounter++;
				
				//*Finished
				lCols[lCounter] = TM_TProxy.Finished;
				lValues[lCounter] = lFinished;
				lCounter++;
				
				//*State
				lCols[lCounter] = (short)TM_TProxy.State;
				lValues[lCounter] = "6";
				lCounter++;
				
				//*Returncode
				lCols[lCounter] = 17;
				lValues[lCounter] = lResult;
				lCounter++;
				
				//* clean stage
				lCols[lCounter] = TM_TProxy.Stage;
				lValues[lCounter] = "";
				lCounter++;
				
				//* progress
				lCols[lCounter] = TM_TProxy.Progress;
				lValues[lCounter] = TM_TTask.s100Prc;
				lCounter++;
				
				Update(lUniqueID, lCols, lValues);
			}
			else if (lEventID.equals("TASK_EXECUTEDASYNC")) {
				//data1: string uniqueid
				//data2: object[] not executed children
				String lUniqueID = (String)aEvent.getData1();
				Object lNotExecuted = aEvent.getData2();
				if (lNotExecuted != null) {
					Update(lUniqueID, (short)24, lNotExecuted);
				}
			}
		}
		else if (aEvent.isQueueEvent()) {
			if (lEventID.equals("QUEUETASK_ADDED")) {
				/*
				 * data1: queueID in which the task was scheduled
				 * data2: uniqueID task scheduled
				 * data3: uniqueID task scheduled before
				 * data4: uniqueID task scheduled after
				 */
				String lQueueID = (String) aEvent.getData1();
				String lComeAfter = (String) aEvent.getData3();
				String lComeBefore = (String) aEvent.getData4();
				String lTaskID = (String) aEvent.getData2();
				
				// Queue events are ignored while no queue is selected.
				if (iSelectedQueue == null) {
					return;
				}
				
				if (iSelectedQueue.equals(lQueueID)) {
					//get row at where the task must be added
					int lFromRow = GetRowForUniqueIDInCache(lTaskID);
					
					// A task that is not cached is fetched and placed by its neighbours: an empty
					// data4 ID inserts it at row 0, an empty data3 ID appends it. Server errors
					// skip the event.
					if (lFromRow == -1) {	//task not in current cache
						TM_TProxy lTaskManServer = Finder.getTaskMgrServer();
						try {//get the taskinfo
							Hashtable lTaskInfo = lTaskManServer.GetTaskInfo(lTaskID);
							TM_TTask lTask = new TM_TTask(lTaskInfo);
							if (lComeBefore == null || lComeBefore.equals("")) {
								Insert(0, lTask);
							}
							else if (lComeAfter == null || lComeAfter.equals("")) {
								Insert(getRowCount(), lTask);
							}
							else {
								int lIndex = GetRowForUniqueIDInCache(lComeBefore);
								if (lIndex != -1) {
									Insert(lIndex+1, lTask);
								}
								else {
									//need to put the task one level lower than ComeAfter
									lIndex = GetRowForUniqueIDInCache(lComeAfter);
									if (lIndex != -1) {
										Insert(lIndex-1, lTask);
									}
								}
							}
						}
						catch (Exception ex) {
							//probably the task was deleted already, ignore it
						}
					}
					else {//task is in current cache
						if (lComeBefore == null || lComeBefore.equals("")) {
							if (lFromRow != 0) {
								Move(lFromRow, 0);
							}
						}
						else if (lComeAfter == null || lComeAfter.equals("")) {
							if (lFromRow != getRowCount()) {
								Move(lFromRow, getRowCount());
							}
						}
						else {
							int lIndex = GetRowForUniqueIDInCache(lComeBefore);
							if (lIndex != -1) {
								Move(lFromRow, lIndex+1);
							}
							else {
								//need to put the task one level lower than ComeAfter
								lIndex = GetRowForUniqueIDInCache(lComeAfter);
								if (lIndex != -1) {
									Move(lFromRow, lIndex-1);
								}
								else {
									//task was moved and is not displayed anymore
									RemoveTask(lTaskID);
								}
							}
						}
					}
				}
			}
			else if (lEventID.equals("QUEUETASK_REMOVED")) {
				//aEvent.getData1()=queue id
				//aEvent.getData2()=taskid
				String lQueueID = (String)aEvent.getData1();
				if (iSelectedQueue != null && lQueueID.equals(iSelectedQueue)) {
					//remove that TaskID
					RemoveTask((String)aEvent.getData2());
				}
			}
			else if (lEventID.equals("QUEUETASK_CHANGEDPRIORITY")) {
				//aEvent.getData1()=queue id
				//aEvent.getData2()=taskuniqueid of changed task
				//aEvent.getData3()=taskuniqueid before changedtaskid
				//aEvent.getData4()=taskuniqueid after changedtaskid
				String lQueueID = (String)aEvent.getData1();
				String lTaskID = (String)aEvent.getData2();
				String lBeforeID = (String)aEvent.getData3();
				String lAfterID = (String)aEvent.getData4();
				Byte lPriority = (Byte) aEvent.getData5();
				// With no queue selected, or for another queue, only the priority value changes
				// and the row stays where it is.
				if (iSelectedQueue == null) {
					Update(lTaskID, (short)TM_TProxy.Priority, lPriority);
				}
				else if (iSelectedQueue.equals(lQueueID)) {
					int lRow = GetRowForUniqueIDInCache(lTaskID);
					if (lRow != -1) {
						UpdateTaskValue(lTaskID, lRow, TM_TProxy.Priority, lPriority);
						//need to move the element to make the correct display sequence after the priority changed
						
						int lInsertRow;
						// An empty before-ID moves the task to the top. A before-ID that is not
						// cached makes lInsertRow -1, and the row is removed.
						if (lBeforeID.equals("")) {
							//the task is put at the top
							lInsertRow = 0;
						}
						else {
							lInsertRow = GetRowForUniqueIDInCache(lBeforeID);
							if (lInsertRow != -1)
								lInsertRow++;
						}
						if (lInsertRow != -1) {
							Move(lRow, lInsertRow);
						}
						else {
							//remove row, since task is not visible in the view anymore
							RemoveTask(lTaskID);
						}
					}
				}
				else {
					Update(lTaskID, (short)TM_TProxy.Priority, lPriority);
				}
			}
			
			else if (lEventID.equals("QUEUETASK_ONHOLDUNTIL")) {
				//aEvent.getData1()=queue id
				//aEvent.getData2()=taskid
				//aEvent.getData3()=Date until
				String lQueueID = (String)aEvent.getData1();
				String lTaskID = (String)aEvent.getData2();
				Date lDate = (Date)aEvent.getData3();
				Update(lTaskID, (short)TM_TProxy.State, "1");
				Update(lTaskID, (short)22, lDate);
			}
			else if (lEventID.equals("QUEUETASK_ONHOLD")) {
				//aEvent.getData1()=queue id
				//aEvent.getData2()=taskid
				String lQueueID = (String)aEvent.getData1();
				String lTaskID = (String)aEvent.getData2();
				Update(lTaskID, (short)TM_TProxy.State, "0");
			}
			
			else if (lEventID.equals("QUEUETASK_RELEASED")) {
				//aEvent.getData1()=queue id
				//aEvent.getData2()=taskid
				String lQueueID = (String)aEvent.getData1();
				String lTaskID = (String)aEvent.getData2();
				Update(lTaskID, (short)TM_TProxy.State, "2");
			}
		}
	}
	
	private class Handler implements TM_IHandler {
		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.monitor.application.srvengine.TM_IHandler#handleRequest(com.ralletor.bg.core.server.monitor.application.srvengine.TM_TRequest)
		 */
		public void handleRequest(TM_TRequest aRequest) {
			// A task manager restart recalls the model directly on the receiver thread instead of
			// going through the queue.
			if (aRequest.GetTaskDescription().equals("TASKMANAGER_RESTARTED")) {
				RecallModel(false);
			} 
			else {	//all events must be handled by separate thread since all events come from TM_TReceiver thread
				iModelUpdater.AddEvent(aRequest);
			}	
		}
	}
	
	/**
	 * Handles the queued events on its own daemon thread
	 */
	private class ModelUpdater implements Runnable, BG_IFreeable {
		private SimpleQueue iQueue;
		private boolean iCont = true;
		
		ModelUpdater(String aName) {
			iQueue = new SimpleQueue();
			// With the default name the thread is called "ModelUpdater_unknown". As a daemon it
			// does not keep the JVM alive.
			Thread lThread = new Thread(this, "ModelUpdater"+aName);
			lThread.setDaemon(true);
			lThread.start();
		}
		
		public void BGFree() {
			try {
				StopWorking();
			}
			catch (Throwable t) {
			}
			iQueue = null;
		}
		
		private void StopWorking(){
			// The run loop ends on its next check of iCont or IsActive, or when GetHeadEntry
			// throws SimpleQueueNotActiveException.
			iCont = false;
			if (iQueue != null) iQueue.StopWorking();
		}
		
		public void AddEvent(TM_TRequest aRequest) {
			// After BGFree the queue is null and new events are dropped.
			if (iQueue != null) iQueue.AddQueueEntry(aRequest);
		}
		
		public void run() {
			iQueue.StartWorking();
			//main loop
			while( iCont && iQueue.IsActive() ) {
				try {
					// A null head entry is skipped and the loop polls again.
					TM_TRequest lRequest = (TM_TRequest)iQueue.GetHeadEntry();
					if (lRequest != null) HandleEvent(lRequest);
				} catch ( SimpleQueueNotActiveException e ) {
					iCont = false;
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Unlike BGFree, this also clears the selected queue, and it unregisters the handler after
	 * stopping the updater.
	 */
	public void close() {
		super.dispose();
		iLastSortedDBColumns = null;
		iSorting = null;
		iSelectedQueue = null;
		iFilterContext = null;
		if (iModelUpdater != null) {
			iModelUpdater.BGFree();
		}
		iModelUpdater = null;
		TM_TReceiver.GetInstance().RemoveHandler(iHandler);
		iHandler = null;
	}
	
	/**
	 * True when any filter targets the State or Stage column. A null filter array gives false.
	 */
	private boolean isFilteredOnState(DB_TFilterSet aFilterSet) {
		DB_TFilter[] lFilters = aFilterSet.AsFilters();
		if (lFilters == null) {
			return false;
		}
		for (DB_TFilter lFilter : lFilters) {
			if (TM_TProxy.ColumnName((short)TM_TProxy.State).equals(lFilter.GetColumnName())) {
				return true;
			}
			if (TM_TProxy.ColumnName((short)TM_TProxy.Stage).equals(lFilter.GetColumnName())) {
				return true;
			}
		}
		return false;
	}
}
