package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_IHandler;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TReceiver;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TRequest;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Only part of the rows is cached at a time: getObjectInCacheAt returns null for rows not loaded.
 * Task events from TM_TReceiver are queued to a background worker, which posts model changes to
 * the Swing thread.
 */
public class TM_TTableModel extends BG_TTableModel<TM_TTask>
{
	private String iSelectedQueue;
	private TM_IFilterContext iFilterContext;
	private TaskEventsWorker iModelUpdater;
	private TaskChangeHandler iTaskChangeHandler;
	private boolean iFilteredOnState;
	private boolean iDisposed;
	private boolean iFiltered = false;
	/**
	 * This counter is shared by all models so each worker thread gets its own name, e.g.
	 * TaskEventsWorker-0, TaskEventsWorker-1.
	 */
	private static long sThreadNumber = 0;

	public TM_TTableModel(TM_TScrollDataReader inTableDataReader, TM_IFilterContext inFilterContext)
	{
		super(inTableDataReader);
		iDisposed = false;
		iFilteredOnState = false;
		iFilterContext = inFilterContext;
		// The worker is created before the listener is registered, because handleRequest forwards
		// straight to iModelUpdater.
		iModelUpdater = new TaskEventsWorker("TaskEventsWorker-" + sThreadNumber++);
		iTaskChangeHandler = new TaskChangeHandler();
		TM_TReceiver.getInstance().addTaskChangeListener(iTaskChangeHandler);
	}
	
	/**
	 * This count includes indexes that have no header name and only return "".
	 */
	public int getColumnCount()
	{
		return 38;
	}

	public String getColumnName(int col)
	{
		switch(col)
		{
		case 0:
			return Loc.translate("monitor.column.taskid");
		case 1:
			return Loc.translate("monitor.column.shortid");
		case 6:
			return Loc.translate("monitor.column.taskname");
		case 7: 
			return Loc.translate("monitor.column.ticketname");
		case 8:
			return Loc.translate("monitor.column.filename");
		case 9:
			return Loc.translate("monitor.column.operator");
		case 10:
			return Loc.translate("monitor.column.launched");
		case 11:
			return Loc.translate("monitor.column.started");
		case 12:
			return Loc.translate("monitor.column.finished");
		case 14:
			return Loc.translate("monitor.column.progress");
		case 15:
			return Loc.translate("monitor.column.phase");
		case 16:
			return Loc.translate("monitor.column.annotation");
		case 18:
			return Loc.translate("monitor.column.host");
		case 20:
			return Loc.translate("monitor.column.state");
		case 21:
			return Loc.translate("monitor.column.priority");
		case 28:
			return Loc.translate("monitor.column.jobname");
		case 29:
			return Loc.translate("monitor.column.orderid");
		case 30:
			return Loc.translate("monitor.column.wfid");
		case 33:
			return Loc.translate("monitor.column.devicename");
		case 35:
			return Loc.translate("monitor.column.locationcategory");
		default:
			return "";
		}
	}
	
	public Class<?> getColumnClass(int c)
	{
		switch(c)
		{
		case 0:
			return String.class;
		case 1:
			return String.class;
		case 6:	
			return String.class;
		case 8:	
			return String.class;
		case 7:	
			return String.class;
		case 9:
			return String.class;
		case 18:
			return String.class;
		case 20:
			return String.class;
		case 15:
			return String.class;
		case 21:
			return Byte.class;
		case 10:
			return Date.class;
		case 11:
			return Date.class;
		case 12:
			return Date.class;
		case 14:
			return BG_TUInt8.class;
		case 16:
			return Boolean.class;
		case 28:
			return String.class;
		case 33:
			return String.class;
		case 35:
			return String.class;
		default:
			return String.class;
		}
	}

	 public PL_TProxyProvider getProxyProvider() 
	 {
		 return ((TM_TScrollDataReader)getTableDataReader()).getProxyProvider();
	 }
	
	/**
	 * Only column 13 is excluded from sorting.
	 */
	public boolean isSortable(int col)
	{
		switch(col)
		{
		case 13:
			return false;
		default:
			return true;
		}
	}
	
	/*-------------------------------------------------------
		Set the queue to be used in this model and refresh it.
		Use null to handle plain TaskManager events.
	-------------------------------------------------------*/	
	public void setQueue(String inQueue)
	{
		iSelectedQueue = inQueue;
		refreshModel();
	}
	
	/*-------------------------------------------------------
		Get the queue being used by this model. If this is
		null then it is working as a plain TaskManager view.
	-------------------------------------------------------*/	
	public String getQueue()
	{
		return iSelectedQueue;
	}
	
	/*-------------------------------------------------------
		Do a full refresh of the model using the current
		filter set and sorting.
	-------------------------------------------------------*/	
	public void refreshModel()
	{
		// The flags are recomputed before refresh so that later events are judged against the same
		// filter set that loaded the rows.
		DB_TFilterSet filterSet = iFilterContext.getFilterSet();
		short[] sortCols = iFilterContext.getSorting();
		iFilteredOnState = isFilteredOnState(filterSet);
		iFiltered = isFiltered(filterSet);
		refresh(filterSet, sortCols);
	}
	
	public DB_TFilterSet getFilterSet()
	{
		return iFilterContext.getFilterSet();
	}
	
	/**
	 * Rows arrive from the reader as Object arrays; a null row stays null.
	 */
	@Override
	public TM_TTask convertToCacheData(Object inObject)
	{
		return (inObject != null ? new TM_TTask((Object [])inObject) : null);
	}
	
	/**
	 * Unlike dispose, this does not set iDisposed. The superclass is disposed before the worker is
	 * stopped and the listener removed.
	 */
	public void close()
	{
		super.dispose();
		iSelectedQueue = null;
		iFilterContext = null;
		if(iModelUpdater != null)
		{
			iModelUpdater.stop();
			iModelUpdater = null;
		}
		TM_TReceiver.getInstance().removeTaskChangeListener(iTaskChangeHandler);
		iTaskChangeHandler = null;
	}
	
	public void dispose()
	{
		// Repeated calls do nothing. iDisposed is set in finally, so even a failed dispose makes
		// queued Swing runnables return early.
		if(iDisposed) return;
		try
		{
			if(iTaskChangeHandler != null)
			{
				TM_TReceiver.getInstance().removeTaskChangeListener(iTaskChangeHandler);
			}
			if(iModelUpdater != null)
			{
				iModelUpdater.stop();
				iModelUpdater = null;
			}
			super.dispose();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			iDisposed = true;
		}
	}
	
	private void removeTask(String inTaskID)
	{
		remove(inTaskID);
	}
	
	/**
	 * The result enables the re-check of uncached tasks on state changes in
	 * updateTaskValuesInBackground. inFilterSet must not be null; a null filter array counts as
	 * not filtered.
	 */
	private static boolean isFilteredOnState(DB_TFilterSet inFilterSet)
	{
		DB_TFilter[] filters = inFilterSet.AsFilters();
		if(filters == null) return false;
		for(DB_TFilter f : filters)
		{
			if(TM_TProxy.ColumnName((short) 18).equals(f.GetColumnName()) ||
					TM_TProxy.ColumnName((short) 15).equals(f.GetColumnName()))
				return true;
		}
		return false;
	}
	
	/**
	 * A lone TaskType filter with values ["sub"] gives false. With values ["sub", "x"], or with
	 * two filters of any kind, it gives true. The result decides whether removeTaskInBackground
	 * may drop a placeholder row.
	 */
	private static boolean isFiltered(DB_TFilterSet inFilterSet)
	{
		DB_TFilter[] filters = inFilterSet.AsFilters();
		if(filters == null || filters.length ==0) return false;
		// a single filter that only selects subtasks doesn't count as filtering
		if(filters.length == 1)
		{
			DB_TFilter f = filters[0];
			if ("TaskType".equals(f.GetColumnName()))
			{
				List l = f.GetValues();
				if(l != null)
				{
					if(l.size() == 1 && "sub".equals(l.get(0)))
					{
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * True when the changed columns include 17 or 20, the same columns updateTaskValue re-checks
	 * the filter for.
	 */
	private static boolean isStateChanged(short[] inColumnIndexes)
	{
		boolean found = false;
		for(int i = 0; i < inColumnIndexes.length; i++)
		{
			if(inColumnIndexes[i] == 17 || inColumnIndexes[i] == 20)
			{
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * There is one consumer thread per model, so events are handled in arrival order. Every model
	 * change is posted to the Swing thread, so the table is only changed there.
	 */
	private class TaskEventsWorker implements Runnable
	{
    	private SimpleQueue iQueue;
    	private boolean iContinue;
    	
    	public TaskEventsWorker(String inName)
    	{
    		iContinue = true;
			iQueue = new SimpleQueue();
			Thread th = new Thread(this, inName);
			th.setDaemon(true); // must not keep the application alive
			th.start();
		}
    	
    	public void addEvent(TM_TRequest inRequest)
    	{
    		// After stop, iQueue is null and further events are dropped.
    		if(iQueue != null) iQueue.AddQueueEntry(inRequest);
    	}
    	
		public void run()
		{
			iQueue.StartWorking();
			// The loop ends when stop clears iContinue, when the queue stops, or when GetHeadEntry
			// reports the queue is no longer active. Any other exception is printed and the loop
			// continues with the next event.
			while(iContinue && iQueue.IsActive())
			{
				try
				{
					TM_TRequest request = (TM_TRequest)iQueue.GetHeadEntry();
					if(request != null) doInBackground(request);
				}
				catch(SimpleQueueNotActiveException snae)
				{
					iContinue = false;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		public void stop()
		{
			try
			{
				iContinue = false;
				if(iQueue != null) iQueue.StopWorking();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			iQueue = null;
		}
		
	    /**
	     * Dispatches on the description string. Task manager add and remove events apply only when
	     * no queue is selected. Queue add and remove events apply only to the selected queue.
	     * Value updates apply in either mode, because they only touch tasks found in the cache.
	     */
	    private void doInBackground(TM_TRequest inRequest)
	    {
	    	String requestDescr = (String)inRequest.GetTaskDescription();
			if(inRequest.isTaskManagerRequest()) // do TaskManager events
			{
				if (requestDescr.equals("TASK_ADDED"))
		    	{
		    		if(iSelectedQueue == null) addTaskInBackground(inRequest);
		    	}
		    	else  if (requestDescr.equals("TASK_PROGRESSCHANGED"))
		    	{
		    		String taskId = (String)inRequest.getData1();
		    		Object progress = inRequest.getData2();
		    		updateTaskValueInBackground(taskId, (short) 14, progress);
		    	}
		    	else  if (requestDescr.equals("TASK_STAGECHANGED"))
		    	{
		    		String taskId = (String)inRequest.getData1();
		    		String stage = (String)inRequest.getData2(); // phase
		    		Object endTime = inRequest.getData3();
		    		if(endTime != null)
		    		{
		    			// With an end time, phase and column 24 are set together in one Swing
		    			// runnable.
		    			short[] colIdxs = new short[]{15, 24};
		    			Object[] values = new Object[]{stage, endTime};
		    			updateTaskValuesInBackground(taskId, colIdxs, values);
		    		}
		    		else
		    			updateTaskValueInBackground(taskId, (short) 15, stage);
		    	}
		    	else  if (requestDescr.equals("TASK_ANNOTATIONCHANGED"))
		    	{
		    		String taskId = (String)inRequest.getData1();
		    		Boolean annotated = (Boolean)inRequest.getData2();
		    		updateTaskValueInBackground(taskId, (short) 16, annotated);
		    	}
		    	else  if (requestDescr.equals("TASK_STARTED"))
		    	{
		    		String taskId = (String)inRequest.getData1();
		    		String host = (String)inRequest.getData2(); // host name
		    		Date startTime = (Date)inRequest.getData3(); // start time
		    		Hashtable info = (Hashtable)inRequest.getData4(); // total TaskInfo
		    		
		    		short[] colIdxs = new short[]{11, 18, 20};
	    			Object[] values = new Object[]{startTime, host, "3"};
		    		updateTaskValuesInBackground(taskId, colIdxs, values, info);
		    	}
		    	else  if (requestDescr.equals("TASK_EXECUTED"))
		    	{
		    		String taskId = (String)inRequest.getData1();
		    		Object result = inRequest.getData2();
		    		Object info = inRequest.getData3();
		    		Hashtable infoInfo = (Hashtable)inRequest.getData4(); // total TaskInfo
		    		
		    		// A -1 index makes updateTaskValuesInBackground skip that value, so the phase
		    		// is left unchanged when info is null.
		    		short[] colIdxs = new short[]{20, (info != null ? (short) 15 : (short) -1), 14, 17};
	    			Object[] values = new Object[]{"5", info, TM_TTask.s100Prc, result};
		    		updateTaskValuesInBackground(taskId, colIdxs, values, infoInfo);
		    	}
		    	else  if (requestDescr.equals("TASK_FINISHED"))
		    	{
		    		String taskId = (String)inRequest.getData1();
		    		Short exitCode = (Short)inRequest.getData2();
		    		Date startTime = (Date)inRequest.getData3();
		    		Date endTime = (Date)inRequest.getData4();
		    		Hashtable info = (Hashtable)inRequest.getData5(); // total TaskInfo
		    		
		    		// Both state and column 17 are in this batch, so updateTaskValue re-checks the
		    		// filter after applying it. The phase is cleared to "".
		    		short[] colIdxs = new short[]{13, 12, 20, 17, 15, 14};
	    			Object[] values = new Object[]{startTime, endTime, "6", exitCode, "", TM_TTask.s100Prc};
		    		updateTaskValuesInBackground(taskId, colIdxs, values, info);
		    	}
		    	else if (requestDescr.equals("TASK_EXECUTEDASYNC"))
		    	{
		    		String taskId = (String)inRequest.getData1();
		    		Object info = inRequest.getData2();
		    		Hashtable infoInfo = (Hashtable)inRequest.getData3(); // total TaskInfo
		    		
		    		short[] colIdxs = new short[]{20, (info != null ? (short) 24 : (short) -1)};
	    			Object[] values = new Object[]{"4", info};
		    		updateTaskValuesInBackground(taskId, colIdxs, values, infoInfo);
		    	}
		    	else  if (requestDescr.equals("TASK_REMOVED"))
		    	{
		    		if(iSelectedQueue == null) removeTaskInBackground(inRequest);
		    	}
			}
			else // queue requests
			{
				if(inRequest.isQueueEvent())
				{
					if(requestDescr.equals("QUEUETASK_ADDED"))
			    	{
			    		String queueName = (String)inRequest.getData1();
			    		if(iSelectedQueue != null && iSelectedQueue.equals(queueName)) addQueuedTaskInBackground(inRequest);
			    	}
			    	else if(requestDescr.equals("QUEUETASK_CHANGEDPRIORITY"))
			    	{
			    		String queueName = (String)inRequest.getData1();
			    		// In the plain view only the priority column changes. In the selected
			    		// queue the row is also moved to its new place.
			    		if(iSelectedQueue == null)
			    		{
			    			String taskId = (String)inRequest.getData2();
			    			Byte priority = (Byte)inRequest.getData5();
			    			updateTaskValueInBackground(taskId, (short) 21, priority);
			    		}
			    		else if(iSelectedQueue.equals(queueName))
			    		{
			    			updateQueuedTaskPriorityInBackground(inRequest);
			    		}
			    	}
			    	else if(requestDescr.equals("QUEUETASK_ONHOLDUNTIL"))
			    	{
			    		// queue name is ignored here
			    		String taskId = (String)inRequest.getData2();
			    		Date onHoldUntil = (Date)inRequest.getData3();
			    		
			    		// set state to on hold and set the on hold until time
			    		short[] colIdxs = new short[]{20, 22};
		    			Object[] values = new Object[]{"1", onHoldUntil};
			    		updateTaskValuesInBackground(taskId, colIdxs, values);
			    	}
			    	else if(requestDescr.equals("QUEUETASK_ONHOLD"))
			    	{
			    		// queue name is ignored here
			    		String taskId = (String)inRequest.getData2();
			    		updateTaskValueInBackground(taskId, (short) 20, "0"); // state on hold
			    	}
			    	else if(requestDescr.equals("QUEUETASK_RELEASED"))
			    	{
			    		// queue name is ignored here
			    		String taskId = (String)inRequest.getData2();
			    		updateTaskValueInBackground(taskId, (short) 20, "2"); // state -> waiting
			    	}
			    	else if(requestDescr.equals("QUEUETASK_REMOVED"))
			    	{
			    		String queueName = (String)inRequest.getData1();
			    		if(iSelectedQueue != null && queueName.equals(iSelectedQueue)) removeQueuedTaskInBackground(inRequest);
			    	}
				}
			}
	    }
	    
	    /**
	     * The event carries task info, device names and an optional on-hold-until time. The filter
	     * is tested on the worker thread, and the cache insert happens on the Swing thread.
	     */
	    private void addTaskInBackground(TM_TRequest inRequest)
	    {
    		Hashtable taskInfo = (Hashtable)inRequest.getData1();
    		BG_TList deviceNames = (BG_TList)inRequest.getData2();
    		Date onHoldUntil = (Date)inRequest.getData3();
    		final TM_TTask task = new TM_TTask(taskInfo);
    		// skip subtasks depending on the filter context
    		if(((String)task.GetDataInColumn(2)).equals("sub") && !iFilterContext.showSubTasks()) return;
    		// only add tasks that pass the current filter
    		if(iFilterContext.isFiltered(task))
    		{
    			task.SetValueAt(3, deviceNames);
    			if(onHoldUntil != null) task.SetValueAt(22, onHoldUntil);
    			SwingUtilities.invokeLater(new Runnable() 
    			{
    				public void run()
    				{
    					if(iDisposed) return;
    					putInCacheIfNeeded(task);
    				}
    			});
    		}
	    }
	    
	    /**
	     * This only posts work. The row is looked up when the runnable runs, because rows may
	     * shift between posting and running. Tasks not in the cache are not updated.
	     */
	    private synchronized void updateTaskValueInBackground(final String inTaskId, final short inColumnIndex, final Object inValue)
	    {
	    	SwingUtilities.invokeLater(new Runnable() 
	    	{
	    		public void run()
	    		{
					if(iDisposed) return;
				    int row = getRowForUniqueIDInCache(inTaskId);
					if(row != -1) updateTaskValue(inTaskId, row, inColumnIndex, inValue);
	    		}
	    	});
	    }
	    
	    // negative column indexes are skipped
	    private synchronized void updateTaskValuesInBackground(final String inTaskId, final short[] inColumnIndexes, final Object[] inValues)
	    {
	    	SwingUtilities.invokeLater(new Runnable() 
	    	{
	    		public void run()
	    		{
					if(iDisposed) return;
	    			int row = getRowForUniqueIDInCache(inTaskId);
					if(row != -1)
					{
						for(int i = 0; i < inColumnIndexes.length; i++)
						{
							if(inColumnIndexes[i] >= 0) updateTaskValue(inTaskId, row, inColumnIndexes[i], inValues[i]);
						}
					}
	    		}
	    	});
	    }
	    
	    private synchronized void updateTaskValuesInBackground(final String inTaskId, short[] inColumnIndexes, Object[] inValues, final Hashtable<String, Object> taskInfo)
	    {
			// Only when no queue is being viewed and the view is filtered on state, a state change
			// may move a task that isn't cached into or out of the filter.
			if(iSelectedQueue == null && iFilteredOnState && isStateChanged(inColumnIndexes))
			{
				// The cache lookup and the filter checks in this branch run on the worker thread.
				// Only the resulting cache changes are posted to the Swing thread.
				int row = getRowForUniqueIDInCache(inTaskId);
				if(row == -1) // not cached: add it if it now matches the filters, or drop a placeholder row
				{
					try
					{
						// remove stays true when no task info came with the event. In that case
						// the task is fetched from the server, and it is treated as a task that
						// did not match the filter before the change.
						boolean remove = true;
						TM_TTask added = null;
						if(taskInfo != null)
						{
							added = new TM_TTask(taskInfo);
							remove = !iFilterContext.isFiltered(added);
						}
						Hashtable ntaskInfo = null;
						TM_TTask alteredTask = null;
						if(added != null)
						{
							alteredTask = added;
							// apply the changes
							for(int i = 0; i < inColumnIndexes.length; i++)
							{
								if(inColumnIndexes[i] >= 0) alteredTask.SetValueAt(inColumnIndexes[i], inValues[i]);
							}
						}
						else
						{
							// This is a blocking server call on the worker thread. If it fails,
							// the exception is caught below and the event is dropped.
							ntaskInfo = (Hashtable)Finder.getTaskMgrServer().GetTaskMonitorInfo(inTaskId);
							alteredTask = new TM_TTask(ntaskInfo);
							// fetched from the server, already up to date
						}
						final TM_TTask task = alteredTask;
						// and finally perform the possible add, or remove.
						if(remove)
						{
							// task did not match the filter before the change: add it if it does now
							if(iFilterContext.isFiltered(task))
							{
								SwingUtilities.invokeLater(new Runnable() 
								{
									public void run()
									{
										if(iDisposed) return;
										putInCacheIfNeeded(task);
									}
								});
							}
						}
						else // task matched the filter before the change: remove it if it doesn't anymore
						{
							if(!iFilterContext.isFiltered(task))
							{
								SwingUtilities.invokeLater(new Runnable() 
								{
									public void run()
									{
										if(iDisposed) return;
										int row = getRowForUniqueIDInCache(inTaskId);
										if(row != -1) removeRow(row);
										else
										{ 
											// The row count must still shrink by one even though
											// the task's position is unknown. An uncached end row
											// is removed so that no visible cached task
											// disappears. If both the last and the first rows are
											// cached, nothing is removed.
											int idx = getRowCount();
											if(idx > 0) // only if there were tasks
											{
												Object t = getObjectInCacheAt(idx - 1);
												if(t == null) // last row not cached, remove one there
												{
													removeRow(idx - 1);
												}
												else
												{
													t = getObjectInCacheAt(0);
													if(t == null) // first row not cached, remove one there
													{
														removeRow(0);
													}
												}
											}
										}
									}
								});
							}
						}
					}
					catch(Exception e) // fetching the task from the server may fail
					{
						e.printStackTrace();
					}
				}
				else // do updates as they are
				{
					updateTaskValuesInBackground(inTaskId, inColumnIndexes, inValues);
				}
			}
			else // do updates as they are
			{
				updateTaskValuesInBackground(inTaskId, inColumnIndexes, inValues);
			}
	    }
	    
	    /**
	     * The row was looked up when the runnable ran, and the id check guards against the row
	     * holding another task. A change to column 20 or 17 re-checks the filter. In the plain
	     * view a task that no longer matches is removed; otherwise the whole row is fired.
	     */
	    private void updateTaskValue(String inTaskId, int inRow, int inIdx, Object inValue)
	    {
	    	TM_TTask t = getObjectInCacheAt(inRow);
	    	if(t != null && t.GetUniqueID().equals(inTaskId)) // only update if the row still holds this task
			{
				t.SetValueAt(inIdx, inValue);
				if(inIdx == 20 || inIdx == 17) 
				{
					// if we're not in queue mode, check whether the task still matches the filter
					if(iSelectedQueue == null && !iFilterContext.isFiltered(t)) // no longer matches, remove it
					{
						// The task is removed by its key in column 0, not by row index.
						removeTask((String)t.GetDataInColumn(0));
					}
					else
					{
						// fire whole row
						fireTableRowsUpdated(inRow, inRow);
					}
				}
				else
				{
					fireTableCellUpdated(inRow, inIdx);
				}
			}
	    }
	    
	    private void removeTaskInBackground(TM_TRequest inRequest)
	    {
    		final String taskId = (String)inRequest.getData1();
    		SwingUtilities.invokeLater(new Runnable() 
        	{
        		public void run()
        		{
					if(iDisposed) return;
					int row = getRowForUniqueIDInCache(taskId);
					if(row != -1) removeRow(row);
					else if(!iFiltered) // with a filter we can't tell whether the task was shown
					{
						int idx = getRowCount();
						if(idx > 0)
						{
							Object t = getObjectInCacheAt(idx - 1);
							if(t == null) // last row not cached, remove one there
							{
								removeRow(idx - 1);
							}
							else
							{
								t = getObjectInCacheAt(0);
								if(t == null) // first row not cached, remove one there
								{
									removeRow(0);
								}
							}
						}
					}
        		}
        	});
	    }
	    
	    private void addQueuedTaskInBackground(TM_TRequest inRequest)
	    {
	    	final String taskId = (String)inRequest.getData2();
	    	final String nextTask = (String)inRequest.getData3();
    		final String prevTask = (String)inRequest.getData4();
    		final Hashtable taskInfo = (Hashtable)inRequest.getData5();
    		
    		SwingUtilities.invokeLater(new Runnable() 
         	{
         		public void run()
         		{
					if(iDisposed) return;
     				int row = getRowForUniqueIDInCache(taskId);
     				if(row == -1) // if not yet present - add it
     				{
     					try
     					{
				    		if(taskInfo != null)
				    		{
				    			TM_TTask t = new TM_TTask(taskInfo);
				    			// prevTask is tested first, so a task with neither neighbour set
				    			// goes to position 0.
				    			if(prevTask == null || prevTask.isEmpty()) // insert at position 0
					    		{
					    			insert(0, t);
					    		}
					    		else if(nextTask == null || nextTask.isEmpty()) // append at the end
					    		{
				    				insert(getRowCount(), t);
					    		}
					    		else // insert after prev task or before next task
					    		{
					    			// If the previous task is not cached, the task goes before the
					    			// next task. If neither neighbour is cached, it goes to
					    			// whichever end is uncached: appended when the last row is
					    			// uncached, otherwise inserted at 0. With zero rows nothing is
					    			// inserted.
					    			int idxBefore = getRowForUniqueIDInCache(prevTask);
					    			if(idxBefore != -1)
					    			{
					    				insert(idxBefore + 1, t);
					    			}
					    			else // otherwise before the next task, or at the end or start
					    			{
					    				int idx = getRowForUniqueIDInCache(nextTask);
					    				if(idx != -1)
					    				{
					    					insert(idx, t);
					    				}
					    				else
					    				{
					    					idx = getRowCount();
					    					if(idx > 0) // only if there were tasks
					    					{
					    						Object o = getObjectInCacheAt(idx - 1);
					    						if(o == null) // last row not cached
					    						{
					    							insert(idx, t);
					    						}
					    						else
					    						{
					    							insert(0, t);
					    						}
					    					}
					    				}
					    			}
					    		}
				    		}
     					}
				    	catch(Exception e)
				    	{
				    		e.printStackTrace();
				    	}
     				}
     				else // already present: move it to its new position
     				{
     					if(prevTask == null || prevTask.isEmpty()) // move to position 0
     					{
     						// Returning early skips a move when the task is already in place.
     						if(row == 0) return;
     						move(row, 0);
     					}
     					else if(nextTask == null || nextTask.isEmpty()) // move to the end
     					{
     						if(row == getRowCount() - 1) return; // is actually last one.
     						move(row, getRowCount() - 1);
     					}
     					else // move after prev task or before next task
     					{
     						int idxBefore = getRowForUniqueIDInCache(prevTask);
     						if(idxBefore != -1)
     						{
     							move(row, idxBefore + 1);
     						}
     						else
     						{
     							int idx = getRowForUniqueIDInCache(nextTask);
     							if(idx != -1)
     							{
     								move(row, idx);
     							}
     							else // neither neighbour is cached: move to the end or to 0
     							{
     								idx = getRowCount();
     								if(idx > 0) // only if there were tasks
     		    					{
     		    						Object o = getObjectInCacheAt(idx - 1);
     		    						if(o == null) // last row not cached
     		    						{
     		    							move(row, idx - 1);
     		    						}
     		    						else
     		    						{
     		    							move(row, 0);
     		    						}
     		    					}
     							}
     						}
     					}
     				}
            	 }
         	});
	    }
	    
	    private void updateQueuedTaskPriorityInBackground(TM_TRequest inRequest)
	    {
			final TM_TRequest request = inRequest;
    		SwingUtilities.invokeLater(new Runnable() 
         	{
         		public void run()
         		{
					if(iDisposed) return;
     				String taskId = (String)request.getData2();
     		    	String prevTask = (String)request.getData3();
     		    	String nextTask = (String)request.getData4();
     		    	Byte priority = (Byte)request.getData5();
     		    	int row = getRowForUniqueIDInCache(taskId);
					
					if(row != -1) 
					{
						// The priority is written before the move, while row still points at this
						// task.
						updateTaskValue(taskId, row, 21, priority);
						if(prevTask == null || prevTask.isEmpty()) // move to position 0
						{
     						if(row == 0) return;
     						move(row, 0);
						}
						else if(nextTask == null || nextTask.isEmpty()) // move to the end
						{
		     				if(row == getRowCount() - 1) return; // is actually last one.
		     				move(row, getRowCount() - 1);
						}
						else // move after prev task or before next task
						{
							int idx = getRowForUniqueIDInCache(prevTask);
							if(idx != -1)
							{
								move(row, idx + 1);
							}
							else // otherwise before the next task, or at the end or start
							{
								idx = getRowForUniqueIDInCache(nextTask);
								if(idx != -1)
								{
									move(row, idx);
								}
								else // neither neighbour is cached: move to the end or to 0
								{
	     							idx = getRowCount();
	     							if(idx > 0) // only if there were tasks
	     							{
	     								Object o = getObjectInCacheAt(idx - 1);
	     								if(o == null) // last row not cached
	     								{
	     									move(row, idx - 1);
	     								}
	     								else
	     								{
	     									move(row, 0);
	     								}
	     							}
								}
							}
     					}
					}
         	 	}
         	});
    	}
    	
    	private void removeQueuedTaskInBackground(TM_TRequest inRequest)
    	{
    		final TM_TRequest request = inRequest;
    		SwingUtilities.invokeLater(new Runnable() 
         	{
         		public void run()
         		{
					if(iDisposed) return;
     				String taskId = (String)request.getData2();
     				int row = getRowForUniqueIDInCache(taskId);
     				if(row != -1) removeRow(row);
     				else
     				{
     					int idx = getRowCount();
         				if(idx > 0) // only if there were tasks
         				{
	     					Object t = getObjectInCacheAt(idx - 1);
	         				if(t == null) // last row not cached, remove one there
	         				{
	         					removeRow(idx - 1);
	         				}
	         				else
	         				{
	         					t = getObjectInCacheAt(0);
	         					if(t == null) // first row not cached, remove one there
	         					{
	         						removeRow(0);
	         					}
	         				}
         				}
     				}
         		}
         	});
     	}
    	
    	/**
    	 * This runs on the Swing thread. The isCached check stops a duplicate row when the task is
    	 * already loaded by a refresh. Sorted insertion is used only in the plain view or the
    	 * "TASKS" queue; other queues append, so the server's queue order is kept.
    	 */
    	private synchronized void putInCacheIfNeeded(TM_TTask inTask)
    	{
    		Object key = inTask.GetDataInColumn(0);
    		// skip if already present anywhere in the cache
    		if(isCached(key)) return;
			short[] sortCols = iFilterContext.getSorting();
			if(sortCols == null)
			{ // no sorting, append at the end
    			insert(getRowCount(), inTask);
			}
    		else if(iSelectedQueue != null && !iSelectedQueue.equals("TASKS"))
    		{ // other queues than the task manager queue, append at the end
    			insert(getRowCount(), inTask);
    		}
    		else
    		{
    			// insert at the position given by the current sorting
    			TaskComparator comp = new TaskComparator(sortCols);
    			insert(comp, inTask, false);
    		}
    	}
	}
    	
	
	// compares two tasks on the sort columns; a negative column means descending order
	private class TaskComparator implements Comparator<TM_TTask>
	{
		private short[] mColumns;

		public TaskComparator(short[] inColumns)
		{
			mColumns = inColumns;
		}
		
		/**
		 * Columns are tried in order until one differs. For example, {-5, 3} compares column 5
		 * descending and breaks ties on column 3 ascending. Column 0 cannot be sorted descending,
		 * because -0 equals 0.
		 */
		public int compare(TM_TTask inTask1, TM_TTask inTask2)
		{
			for(short colI : mColumns)
			{
				boolean sortOrderReversed = false;
				short col = colI;
				if(col < 0)
				{
					sortOrderReversed = true;
					col = (short)-col;
				}
				int comp = inTask1.compareTo(inTask2.GetDataInColumn(TM_TTask.WIP2Col(col)), col);
				if(sortOrderReversed) comp = -comp;
				if(comp != 0) return comp;
			}
			return 0;
		}
	}
	
	/**
	 * This runs on the receiver's thread and only hands the event to the worker queue.
	 */
	private class TaskChangeHandler implements TM_IHandler
	{
		public void handleRequest(TM_TRequest inRequest)
		{
			iModelUpdater.addEvent(inRequest);
		}
	}
}
