/*
 * Shows jobs as table rows with one icon column per milestone definition, a hidden job ID column
 * and a job name column. Rows come from a paged job query through MSOverviewTableModel and
 * MyDataReader. Milestone cells read an LRU cache keyed by job ID, and a cache miss starts a
 * FetchMilestonesWorker that fills the cache and repaints. Event broker messages about milestones
 * evict a job's entry and update its row on the event dispatch thread. Call setProxyProvider and
 * initColumns before the table is used, since the data reader needs the host and milestone cells
 * need the column selector; BGFree detaches the listeners and disposes the model.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_IIF;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class PL_TMSOverviewTable
extends BG_TTable 
implements BG_IFreeable
{
    /**
     * Model column indexes: column 0 holds the job ID and never gets a TableColumn, column 1 holds
     * the job name, and milestone columns start at model index 2.
     */
    public static final int sColJID = 0;
    public static final int sColName = 1;

    /**
     * Status icons chosen by getIconFor, loaded once for the class.
     */
    private static final BG_TImageIcon sMSConfirmed = BG_TImageIcon.LoadImageFor("table_milestone_confirmed");
    private static final BG_TImageIcon sMSOverdue = BG_TImageIcon.LoadImageFor("table_milestone_overduedate");
    private static final BG_TImageIcon sMSPending = BG_TImageIcon.LoadImageFor("table_milestone_pending");
    private static final BG_TImageIcon sMSHandling = BG_TImageIcon.LoadImageFor("table_milestone_handling");
    private static final BG_TImageIcon sMSFinished = BG_TImageIcon.LoadImageFor("table_milestone_finished");
    
    /**
     * Registers the "msnames" localization database when the class loads, before any column name
     * is passed to Loc.translate.
     */
    static 
    {
		Loc.addDatabase("msnames");
    }
    
    /**
     * Keys of the Hashtable built by getUserPreferences and read back by setUserPreferences.
     */
    private static final String sCols = "Cols";
    private static final String sSizes = "Sizes";

    /**
     * Sort orders: sDueOrder is used for the milestone query in FetchMilestonesWorker, and
     * sJobOrder for every job query run by the model.
     */
    protected static final short[] sDueOrder = new short[] {6};
    protected static final short[] sJobOrder = new short[] {3};
    
	private PL_TProxyProvider iProxyProvider;    
    private EB_IHandler iHandler;
    private MSOverviewTableModel iTableModel;
    private DB_TFilterSet iFilterSet;
    private PL_TMSModel iMSModel;
    /**
     * Tracks whether this table has turned the global busy state on, so that each on call is
     * matched by exactly one off call.
     */
    private boolean iBusy = false;
    private PropertyChangeHandler iPropertyChangeHandler;
    private ColumnSelector iColumnSelector;
    /**
     * Milestones per job ID, filled by FetchMilestonesWorker. It is cleared on refresh and has
     * single entries removed by broker events.
     */
    private Map<String, MS_TWrapper[]> iCache;
    /**
     * At most one fetch runs at a time; getMilestones replaces this worker only after its done()
     * has finished.
     */
    private FetchMilestonesWorker iWorker;

    public PL_TMSOverviewTable(PL_TMSModel aMSModel)
	{
	    setGridColor(new Color(212, 212, 212));
	    setIntercellSpacing(new Dimension(1,1));
	    setShowHorizontalLines(true);
	    setShowVerticalLines(true);
	    setRowHeight(40);
	    setColumnSelectionAllowed(false);
    	setBackground(Color.white);

    	// Columns are never generated from the model. initColumns and setUserPreferences add
    	// TableColumn objects themselves, so view order and model order can differ.
    	setAutoCreateColumnsFromModel(false);
    	putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
    	
    	getTableHeader().setReorderingAllowed(true);
    	getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	
    	setFillsViewportHeight(true);
    	
    	// removeEldestEntry evicts once size reaches the limit, so with 100 the map holds at most
    	// 99 jobs after any insert.
    	iCache = new LruHashMap<String, MS_TWrapper[]>(100);
    	iPropertyChangeHandler = new PropertyChangeHandler();
    	iTableModel = new MSOverviewTableModel();
    	// The listener is attached before the model runs its first query, so busy state follows
    	// every QUERY change.
    	iTableModel.addPropertyChangeListener(iPropertyChangeHandler);
    	setModel(iTableModel);
        this.iMSModel = aMSModel;

		// F5 runs RefreshAction, which reissues the query with the current filter set.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
		getActionMap().put("refresh", new RefreshAction());
	}

    /**
	 * Scrolls to the last selected row, unless one of the selected rows is already visible.
	 */
	public void ensureRowIsVisible()
	{
		// With no selection there is nothing to scroll to.
		int[] selectedRows = getSelectedRows();
		
		if (selectedRows.length == 0)
		{
			return;
		}
		
		Rectangle visibleRect = getVisibleRect();
		Rectangle rect = null;
		
		for (int i = 0; i < selectedRows.length; i++)
		{
			// Only the top-left corner of each row's first cell is tested, so a row whose top edge
			// is in view counts as visible. rect ends up holding the last selected row, which is
			// the scroll target.
			rect = getCellRect(selectedRows[i], 0, true);
			
			if (visibleRect.contains(rect.x, rect.y))
			{
				return;
			}
		}

		if (rect != null)
		{
			scrollRectToVisible(rect);
		}
	}
	
	public void showColumnSelectionDialog()
	{
    	// The dialog is owned by the window containing the table and edits the column selector, so
    	// initColumns must have run.
    	Window w = BGUtilities.WindowForComponent(this);
    	BG_TColumnSelectionDialog dialog = new BG_TColumnSelectionDialog(w, iColumnSelector);
    	dialog.ShowDialog();
	}
	
    /**
     * Set the table in busy mode.
     * @param aBusy true turns the global busy state on, false turns it off.
     */
    public synchronized void setBusy(boolean aBusy)
	{
	    // Repeated calls with the same value return early, so the global busy state is never
	    // switched on twice.
	    if (aBusy == iBusy)
	    {
	        return;
	    }
	    
        iBusy = aBusy;
        if(iBusy)
	        BGUtilities.setGlobalBusyOn(this);
        else
        	BGUtilities.setGlobalBusyOff(this);
	}    
   	
   	/**
   	 * Reissue the previous query.
   	 */
    public void refresh()
    {
    	refresh(iFilterSet);
    }
    
    /**
     * Clearing the cache makes every milestone cell refetch lazily for the new rows. Busy mode is
     * switched off later, when the model reports one of the QUERY codes handled in
     * PropertyChangeHandler.
     */
    public void refresh(DB_TFilterSet aFilterSet)
    {
        setBusy(true);
        iFilterSet = aFilterSet;
    	iCache.clear();
        iTableModel.refresh(iFilterSet, sJobOrder);
    }

    /**
     * Builds two vectors indexed by model column: widths, and the view index or -1 when hidden.
     * For example, with model column 1 shown at view 0 at width 120, column 2 at view 1 at width
     * 80, and column 3 hidden, cols is [-1,0,1,-1] and sizes is [50,120,80,50].
     */
    public Object getUserPreferences()
    {
        Hashtable htbl = new Hashtable(2);
        int count = iTableModel.getColumnCount();
        Vector cols = null;
        Vector sizes = new Vector(count);
        cols = new Vector(count); 
        for (int i = 0; i < count; i++)
        {
        	sizes.addElement((Integer) 50);
            cols.addElement(Integer.valueOf(-1));
        }
        
        int modelIndex = 0;
		int viewIndex = -1;
		
		for (int i = 0; i < count; i++)
        {
			MilestoneTableColumn tableColumn = (MilestoneTableColumn) iColumnSelector.getTableColumn(i);
			
			// Model column 0 has no TableColumn, so it keeps the defaults of -1 and 50.
			if (tableColumn == null)
	        {
	        	continue;
	        }
			
	        modelIndex = tableColumn.getModelIndex();
	        viewIndex = this.convertColumnIndexToView(modelIndex);
	        
	        // A hidden column keeps the default entries, so its current width is not saved.
	        if (viewIndex == -1)
	        {
	        	continue;
	        }
	        
	        sizes.setElementAt(tableColumn.getWidth(), tableColumn.getModelIndex());
	        cols.setElementAt(viewIndex, tableColumn.getModelIndex());
        }
        
        htbl.put(sCols, cols);
        htbl.put(sSizes, sizes);
        return htbl;
    }

    public void setUserPreferences(Object aPref)
    {
        if(!(aPref instanceof Hashtable))
            return;
        
        Vector cols; 
        Vector sizes; 
        Hashtable htbl = (Hashtable) aPref;
        cols = (Vector) htbl.get(sCols);
        sizes = (Vector) htbl.get(sSizes);
        
        // Here size holds a saved view index from cols and col holds a saved width from sizes; a
        // view index of -1 means the column is hidden.
        int n = cols.size();
        int size = 0;
        int modelIndex = 0;
        int visibleCount = 0;
        
        for (int i = 0; i < n; i++)
        {
            size = ((Integer)cols.elementAt(i)).intValue();

        	int col = ((Integer)sizes.elementAt(i)).intValue();
            TableColumn tableColumn = iColumnSelector.getTableColumn(i);
            
            if (tableColumn == null)
            {
            	continue;
            }
            
        	// Shows or hides each column to match the saved state, only adding or removing when
        	// the current state differs.
        	if (size != -1)
        	{
        		visibleCount++;
        		if (convertColumnIndexToView(i) == -1)
        		{
        			addColumn(tableColumn);
        		}
        	}
        	else
        	{
            	if (convertColumnIndexToView(i) != -1)
            	{
            		removeColumn(tableColumn);
            	}
        	}
        	
	        // The saved width is applied to hidden columns too, so it is in place if they are
	        // shown later.
	        tableColumn.setPreferredWidth(col);
        }   

        // cols_vis_sup maps each target view position to a model index; out-of-range positions are
        // skipped. For cols [-1,0,1,-1] it becomes [1,2]. An unfilled slot stays 0, and column 0
        // is never in the view, so the move loop skips it.
        int[] cols_vis_sup = new int[visibleCount];

        for (int i = 0; i < n; i++)
        {
            size = ((Integer)cols.elementAt(i)).intValue();
            
            if (size == -1 || size >= cols_vis_sup.length)
            {
            	continue;
            }

            cols_vis_sup[size] = i;
        }
        
        // Move the columns 
        TableColumnModel tableColumnModel = getColumnModel();

        // Moves run in ascending target order. Each column comes from a position at or after i, so
        // moving it never shifts the columns already placed before i.
        for (int i = 0; i < visibleCount; i++)
        {
        	int viewIndex = convertColumnIndexToView(cols_vis_sup[i]);

        	if (viewIndex >= 0)
        	{
            	tableColumnModel.moveColumn(viewIndex, i);
        	}
        }
    }
    
    public void addJob()
    {
    	// Reruns the current query to pick up the new job; unlike refresh, it keeps the milestone
    	// cache and does not set busy mode itself.
    	iTableModel.refresh(iFilterSet, sJobOrder);
    }
    
	public void removeJob(String aJobID)
	{
		iTableModel.remove(aJobID);
	}

	public void updateJob(String aJobID)
	{
		// Reloads the job through the proxy and replaces its cached row. The model returns -1 when
		// the job is not among the loaded rows, and then no update is fired. Any failure is
		// printed and leaves the table unchanged.
		try
		{
			J_TJobWrapper pJob = iProxyProvider.GetJobProxy().GetJob(aJobID);
			
			PL_TJobElement pJobElement  = new PL_TJobElement(pJob);
			
            int row = iTableModel.updateObjectForUniqueIDInCache(aJobID, pJobElement);
            
            if (row != -1)
            {
                iTableModel.fireTableRowsUpdated(row, row);
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
	public PL_TJobElement getSelectedJob()
	{
		// Returns null unless exactly one row is selected, or when the row lookup throws.
		if (getSelectedRowCount() != 1)
		{
			return null;
		}
		
		int row = getSelectedRow();
        PL_TJobElement pe = null;

		try
		{
			pe = iTableModel.getObjectInCacheAt(row);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return pe;
	}
	
    public void filterSelected(DB_TFilterSet aFilterSet)
    {
        refresh(aFilterSet);
    }
    
	/**
	 * Releases in order: unregisters the broker handler, then detaches the property listener
	 * before disposing the model, so that disposal raises no busy events. It then switches busy
	 * mode off in case a query was still running.
	 */
	public void BGFree()
	{
		if (iHandler != null)
		{
			try
			{
				BG_TEBListener elb = BG_TEBListener.GetInstance();

				if (elb != null)
				{
					elb.RemoveEBListener(iHandler);
				}
			}
			catch (Exception e1) 
			{
				e1.printStackTrace();
			}
		}
		
		iHandler = null;
		
		if (iTableModel != null)
		{
		    iTableModel.removePropertyChangeListener(iPropertyChangeHandler);
		    iTableModel.dispose();
		    setBusy(false);
		    iTableModel = null;
		}
		
    	iFilterSet = null;
	}

	/**
	 * Must run before the first query: MyDataReader.openQuery needs the host to build its job
	 * proxy. This also registers the broker handler.
	 */
	void setProxyProvider(PL_TProxyProvider aProxyProvider)
	{
		iProxyProvider = aProxyProvider;
		iTableModel.setHost(iProxyProvider.GetHost());
		startListening();
	}

	protected void initColumns()
    {
		// With no definitions only the ID and name columns exist. With 5 definitions there are 7
		// model columns, and the milestones take model indexes 2 to 6.
		MS_TNameWrapper[] milestoneDefinitions = iMSModel.getMilestoneDefinitions();
		int milestoneCount = milestoneDefinitions == null ? 2 : milestoneDefinitions.length + 2; //+2 for ID and Jobname
		
		iTableModel.setColumnCount(milestoneCount);

		Renderer r = new Renderer();
		MilestoneTableColumn milestoneTableColumns[] = new MilestoneTableColumn[milestoneCount];
		iColumnSelector = new ColumnSelector(this, milestoneTableColumns);
		
		// Slot 0 stays null, so the job ID column is never added to the view, and the column
		// selector returns null for it.
		milestoneTableColumns[0] = null;
		milestoneTableColumns[1] = new MilestoneTableColumn((short) 1, r, "p.col.jobname", null);
		addColumn(milestoneTableColumns[1]);
		
		for (short milestoneIndex = 2; milestoneIndex < milestoneCount ; milestoneIndex++)
        {
			MS_TNameWrapper msDefinition = milestoneDefinitions[milestoneIndex - 2]; //-2 for ID and Jobname
            milestoneTableColumns[milestoneIndex] = new MilestoneTableColumn(milestoneIndex, r, msDefinition.getName(), msDefinition);
            // Only these four milestones are shown by default; the rest can be turned on through
            // the column selector.
            if (msDefinition.getName().equals("ms.endjob")		||
        		msDefinition.getName().equals("ms.proofsready")	||
        		msDefinition.getName().equals("PageCompleted")	||
                msDefinition.getName().equals("ms.platesready"))
            {
            	addColumn(milestoneTableColumns[milestoneIndex]);
            }
        }
    	
		int n = iTableModel.getColumnCount();
        
		// Sorting is turned off for every model column.
		for (int i = 0; i < n; i++)
		{
            setSortable(i, false);			
		}
		
		BG_TColumnSelectionPopupMenu headerMenu = new BG_TColumnSelectionPopupMenu(iColumnSelector);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), headerMenu);
    }

    // Helper methods for this class

    private void startListening()
    {
    	iHandler = new EventBrokerHandler();
    	
    	try
    	{
    		BG_TEBListener elb = BG_TEBListener.GetInstance();
    		
    		if(elb != null)
    		{
    			Hashtable hFilter = new Hashtable();
    			hFilter.put("Type", "elm");
    			hFilter.put("ElemType", "ms");
    			
    			try
    			{
    				elb.AddFilter(hFilter);
    			}
    			catch (Exception e1) 
    			{
    				e1.printStackTrace();
    			}
    			
    			elb.AddEBListener(iHandler);
    		}
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
    }

    // Innerclasses
    
    private class ColumnSelector extends BG_TDefaultColumnSelector
    {
		public ColumnSelector(JTable aTable, TableColumn[] aColList)
		{
			super(aTable, aColList);
		}
    	
		@Override
		public boolean isColumnShowable(int anIndex)
		{
			// Every column except the job ID can be offered for showing.
			switch (anIndex)
			{
				case sColJID:
					return false;
					
				default:
					return true;

			}
		}
    }
    
    private class PropertyChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
		    // Only the QUERY property matters. The listed codes switch busy mode off or on, and
		    // any other value leaves it unchanged.
		    if (evt.getPropertyName().equals("QUERY"))
		    {
		        switch ((Integer) evt.getNewValue())
            	{
            	    case -10:
            	    case -9:
            	    case -6:
                		setBusy(false);
            	        break;

            	    case -7:
            	    case -3:
                		setBusy(true);
            	        break;
            	}
		    }
		    
		}
	}
    
    private class RefreshAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
		    PL_TMSOverviewTable.this.refresh(iFilterSet);
		}
	}

    private class Renderer extends BG_TDefaultTableCellRenderer
    {
        /**
         * View indexes are converted to model indexes because the user may have reordered or
         * hidden columns. The name column keeps its text and gets a folder icon. Milestone columns
         * show only the icon from getValueAt, which is null while the job's milestones are not
         * cached, and their text is cleared.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
        	super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        	int col = convertColumnIndexToModel(column);
        	
        	if(col == sColName)
        	{
        		setIcon(BG_TImageIcon.LoadImageFor("jobfolder_"+ "closed" +"-folder"));
        	}
        	else if(col != sColJID)
        	{
        		setIcon((Icon) value);
        		setText(null);
        	}
            return this;
        }
    }

    /**
     * iName is the key matched against MS_TWrapper.getName in getValueAt. The header uses the
     * definition's display name, or the localized iName for the job name column, which has no
     * definition.
     */
    private class MilestoneTableColumn extends TableColumn
    {
        private String iName;
        private MS_TNameWrapper iMilestoneDefinition;

        public MilestoneTableColumn(short index, TableCellRenderer r, String aName, MS_TNameWrapper m)
        {
            // Uses a default width of 50, the shared renderer and no cell editor.
            super(index, 50, r, null);
            iName = aName;
            iMilestoneDefinition = m;
        }

    	public String getName()
    	{
    		return iName;
    	}
    	
        public String getLocName()
        {
            return iMilestoneDefinition == null ? Loc.translate(iName) : iMilestoneDefinition.getDisplayName();
        }
    }
    
    private class MSOverviewTableModel extends BG_TTableModel<PL_TJobElement>
    {
    	private int iColumnCount = 0;

    	MSOverviewTableModel()
	    {
	        super(new MyDataReader());
	    }
    	
    	void setHost(String aHost)
    	{
    	    ((MyDataReader)getTableDataReader()).setHost(aHost);
    	}

		/**
		 * Accepts a bare job wrapper or an array holding the job wrapper at index 0 and its
		 * customer at index 1; any other chunk item becomes null.
		 */
		public PL_TJobElement convertToCacheData(Object aChunkItem)
	    {
	        if (aChunkItem instanceof J_TJobWrapper)
	        {
		        return new PL_TJobElement((J_TJobWrapper) aChunkItem);
	        }
	        else if (aChunkItem instanceof Object[])
	        {
	    		Object arr[] = (Object[]) aChunkItem;
	    		J_TJobWrapper jobWrapper = (J_TJobWrapper) arr[0];
	    		J_TCustomerWrapper custWrapper = (J_TCustomerWrapper) arr[1];
	        	PL_TJobElement jobElement = new PL_TJobElement(jobWrapper);
	        	jobElement.SetCustomerWrapper(custWrapper);
                
	        	return jobElement;
	        }
	        else
	        {
	        	return null;
	        }

	    }

    	public synchronized String getColumnName(int column)
        {
    		// The ID column has no TableColumn, so it gets an empty header instead of a selector
    		// lookup.
    		if (column == sColJID)
    		{
    			return "";
    		}
    		
            MilestoneTableColumn tableColumn = (MilestoneTableColumn) iColumnSelector.getTableColumn(column);
            return tableColumn.getLocName();
       }

    	@Override
		public int getColumnCount()
		{
			return iColumnCount;
		}

		/**
		 * Set by initColumns. Firing a structure change does not rebuild the TableColumns, because
		 * auto-creation is off.
		 */
		public void setColumnCount(int aColumnCount)
		{
			iColumnCount = aColumnCount;
			fireTableStructureChanged();
		}

        public Object getValueAt(int rowIndex, int columnIndex)
        {
        	if (columnIndex == sColJID)
        	{
        		return super.getValueAt(rowIndex, sColJID);
        	}
        	
        	if (columnIndex == sColName)
        	{
        		return super.getValueAt(rowIndex, sColName);
        	}
        	
            // Looks up the column's milestone name and returns the icon of the first of the job's
            // milestones with that name. Null means the job has no such milestone or its
            // milestones are still being fetched.
            MilestoneTableColumn tableColumn = (MilestoneTableColumn) iColumnSelector.getTableColumn(columnIndex);
            String milestoneName = tableColumn.getName();
            MS_TWrapper[] milestones = getMilestones(rowIndex);
            
            if (milestones != null)
            {
                for (int i = 0; i < milestones.length; i++)
                {
                    MS_TWrapper milestone = milestones[i];
                    
                    if (milestone.getName().equals(milestoneName))
                    {
                        return getIconFor(milestone);
                    }
                }
            }
            
            return null;
        }

        /**
         * Checks run in priority order: state 2 wins even after the due date, then overdue, then
         * action counts. For example, a milestone due tomorrow with 1 of 3 actions handled shows
         * handling, and with 3 of 3 it shows finished. With 0 actions, 0 are handled, so it shows
         * pending.
         */
        Icon getIconFor(MS_TWrapper aMilestone)
        {
            if (aMilestone.getState() == 2)
                return sMSConfirmed;
            if (new Date().after(aMilestone.getDueDate()))
                return sMSOverdue;
            int childcount = aMilestone.GetActionCount();
            int handled = aMilestone.GetHandledActionCount();
            if (handled == 0)
                return sMSPending;
            if (childcount != handled)
                return sMSHandling;
            return sMSFinished;
        }

        MS_TWrapper[] getMilestones(int aRowIndex)
        {
            // Runs while cells are painted on the event dispatch thread, which is also where
            // done() and the broker runnable change the cache.
            String jobId = (String) super.getValueAt(aRowIndex, sColJID);
            
            if (jobId == null)
            {
                return null;
            }
            
            MS_TWrapper[] milestones = iCache.get(jobId);
            
            if (milestones != null)
            {
                return milestones;
            }
            
            // isDoneEdt is used instead of isDone because isDone turns true before done() has
            // stored the result. A miss while a fetch is running returns null without queuing. The
            // repaint in done() paints the cell again, which then starts the next fetch, so
            // missing jobs load one after another.
            if (iWorker != null && !iWorker.isDoneEdt())
            {
                return null;
            }

            iWorker = new FetchMilestonesWorker(jobId);
            iWorker.execute();
            
            return null;
        }
    }
    
    private class EventBrokerHandler implements EB_IHandler
    {
    	public void HandleEvent(Hashtable<?, ?> atblMsg)
        {
    		// Filters the message down to milestone create, delete or update events that carry an
    		// MS_TWrapper with a job ID; anything else is dropped.
    		if (!"ElemServer".equals(atblMsg.get("Type")))
            {
                return;
            }
            if (!"ms".equals(atblMsg.get("ElemType")))
            {
                return;
            }
            Object msgType = atblMsg.get("Operation");
            if (!"MSCreated".equals(msgType) && !"MSDeleted".equals(msgType) && !"MSUpdated".equals(msgType))
            {
            	return;
            }
            Object eventObj = atblMsg.get("ID");
            if (!(eventObj instanceof MS_TWrapper))
            {
            	return;
            }
            MS_TWrapper ms = (MS_TWrapper) eventObj;
            final String jobId = ms.getJID();
            if (jobId == null)
            {
            	return;
            }
            // Evicting rather than patching the entry makes the next paint refetch the job's full
            // milestone list. Both steps run on the event dispatch thread, where the cache is
            // read.
            SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
		            iCache.remove(jobId);
					// Returns -1 when the job is not among the loaded rows, so there is nothing to
					// repaint.
					int row = iTableModel.getRowForUniqueIDInCache(jobId);

		            if (row != -1)
		            {
		                iTableModel.fireTableRowsUpdated(row, row);
		            }
				}
			});
        }
    }

    private class FetchMilestonesWorker extends SwingWorker<MS_TWrapper[], Void>
	{
        private String mJobId;
        private boolean mDoneEdt;

        public FetchMilestonesWorker(String aJobId)
		{
            mJobId = aJobId;
            mDoneEdt = false;
		}

        protected MS_TWrapper[] doInBackground() throws Exception
        {
    		// Fetch the milestones of the job, sorted on due date
    		DB_TFilterSet fs = new DB_TFilterSet();
    		// Filters milestones to the given job, using column index 2 of MS_IIF.sCols.
    		fs.Add(new DB_TFilter(MS_IIF.sCols[2], " = ", mJobId));
    		return iProxyProvider.getMilestoneProxy().QueryAll(fs, sDueOrder);
        }

        /**
         * Runs on the event dispatch thread. After a cancellation or an interruption nothing is
         * cached. After any other failure nothing is cached either, but the table repaints, so the
         * next paint of that row tries the fetch again.
         */
        protected void done()
		{
            try
            {
                // Get the result from the worker thread
        		MS_TWrapper[] milestones = get();
    	    	// Store the milestones in the cache. Next time when the table asks we will
        	    // have the info.
            	iCache.put(mJobId, milestones);
        	    // Repaint the table
        		repaint();
            }
            catch (CancellationException ce)
            {
            }
            catch (InterruptedException ie)
            {
            }
            catch (Exception e)
            {
            	e.printStackTrace();
        		repaint();
            }
            finally
            {
                // Finally the worker is really done.
            	mDoneEdt = true;
            }
		}

        public boolean isDoneEdt()
		{
        	return mDoneEdt;
		}
    }
    
    /**
	 * Will remove the least recently used milestones for a specific job and make room for 
	 * new ones.
	 */
	private static class LruHashMap<K, V> extends LinkedHashMap<K, V>
	{
		private int mCacheSize = 0;

		/**
		 * Default constructor. 
		 * @param cacheSize the maximum number of jobs to be cached.
		 */
		public LruHashMap(int cacheSize)
		{
			super(16, (float) 0.75, true);
			setCacheSize(cacheSize);
		}

		/**
		 * Set the maximum number of jobs to keep in cache.
		 * @param aCacheSize the maximum number of jobs to keep in cache.
		 */
		public void setCacheSize(int aCacheSize)
		{
		    mCacheSize = aCacheSize;
			if (mCacheSize > 0)
			{
			    int actualSize = size();
			    // Trims from the least recently used end until the size is one below the limit,
			    // matching removeEldestEntry. For example, 10 entries with a new size of 5 lose 6
			    // and keep 4.
			    if (actualSize >= mCacheSize)
			    {
    			    Iterator<K> iterator = keySet().iterator();
    				while (actualSize >= mCacheSize)
    				{
    				    iterator.next();
    				    iterator.remove();
    				    actualSize--;
    				}
			    }
			}
		}

		protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
		{
			if (mCacheSize > 0)
			{
			    return size() >= mCacheSize;
			}
			return super.removeEldestEntry(eldest);
		}
	}

    /**
     * Supplies BG_TTableModel with job query results page by page. Chunk and cache sizes come from
     * configuration, with a default of 100.
     */
    private static class MyDataReader implements BG_ITableDataReader
    {
	    private String iHost;
	    private J_TProxy iJobProxy;
	    private boolean iQueryStarted = false;

	    void setHost(String aHost)
	    {
	        iHost = aHost;
	    }
    	
    	public int getChunkSize()
        {
    		int chunckSize = BG_TTableModel.getIntValueFromCFS("Resources/PilotPlus/MSOverview1/ChunckSize", 100, true);
    		return chunckSize;
        }
        
        public int getCacheSize()
        {
    		int cacheSize = BG_TTableModel.getIntValueFromCFS("Resources/PilotPlus/MSOverview1/CacheSize", 100, true);
    		return cacheSize;
        }

        public int openQuery(DB_TFilterSet aFilterSet, short[] aSortOrder) throws Exception
    	{
    	    // An open query is closed first, so each reader has at most one query open.
    	    if (iQueryStarted)
    	    {
    	        closeQuery();
    	    }
    	    
    	    try
    	    {
        	    if (iJobProxy == null)
        	    {
        	    	// If the host has not been set yet, waits one second once and then builds the
        	    	// proxy with whatever host is set by then.
        	    	if (iHost == null)
        	    	{
            	    	System.out.println("Waiting on Host injection...");
        	    		try
						{
							Thread.sleep(1000);
						}
						catch (Exception e)
						{
							// ignore
						}
            	    	System.out.println("Host injection:" + iHost);
        	    	}
        	        iJobProxy = new J_TProxy(iHost);
        	    	
        	    }
                int count = iJobProxy.QueryJobsOpen(aFilterSet, aSortOrder);
                iQueryStarted = true;
                return count;
    	    }
    	    catch (Exception e)
    	    {
    	        // The flag is set only after a successful open, so getPage returns null instead of
    	        // paging a query that failed to open.
    	        iQueryStarted = false;
    	        throw e;
    	    }
    	}

    	public Object[] getPage(int aStartRow, int aPageSize) throws Exception
        {
    		if (iQueryStarted)
    		{
    			return iJobProxy.QueryJobs(aStartRow, aPageSize);
    		}
    		return null;
        }

        public void closeQuery()
        {
        	try
        	{
	    		if (iJobProxy != null)
	    		{
	    			iJobProxy.QueryJobsClose();
	    		}
				iQueryStarted = false;
        	}
        	catch (Exception e)
        	{
        	    e.printStackTrace();
        	}
        }

        public void cancelQuery()
        {
        	if (iJobProxy != null)
        	{
        		iJobProxy.CancelConnection();
        	}
        	// Dropping the proxy makes the next openQuery build a new one with a fresh connection.
        	iJobProxy = null;
            iQueryStarted = false;
        }	
    }
}
