/*
 * A Swing table of customers that fetches its rows from the server in pages through a job proxy
 * and keeps them current from event broker notifications. CustomerTableModel asks TableDataReader
 * to open a query with the current filter set and sort order and then pages in rows, each wrapped
 * in CustomerCacheData; getValueAt turns a table column constant into a database index before a
 * value is read. Header clicks go through HeaderSelectionHandler, which builds a new one-element
 * sort array and requeries. filterSelected, F5 and a restored connection requery with the stored
 * filter and sort. Customer events either reload the query or replace one cached row, each through
 * SwingUtilities.invokeLater, and BGFree unregisters the listeners and disposes the model.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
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
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.locationselector.SFL_TLocationSelector;
import com.ralletor.bg.core.server.ui.locationselector.SJL_TLocationSelector;
import com.ralletor.bg.core.server.ui.locationselector.SPL_TLocationSelector;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This scrolltable shows the customers
 */

public class CU_TTable extends BG_TTable implements BG_IFreeable
{
	/**
	 * Model column constants, 0 to 24, also used as column identifiers and as the cases of
	 * getColumnName. Their order differs from the server's field order, which
	 * convertColumnIndexToDatabaseIndex maps to; for example sColInfo1 (14) is database field 3.
	 */
	public static final int sColId  = 0;
	public static final int sColName = 1;
	public static final int sColDescription = 2;
	public static final int sColContact1 = 3;
	public static final int sColEmail1 = 4;
	public static final int sColContact2 = 5;
	public static final int sColEmail2 = 6;
	public static final int sColContact3 = 7;
	public static final int sColEmail3 = 8;
	public static final int sColStreet1 = 9;
	public static final int sColStreet2 = 10;
	public static final int sColZip = 11;
	public static final int sColCity = 12;
	public static final int sColCountry = 13;
	public static final int sColInfo1 = 14;
	public static final int sColInfo2 = 15;
	public static final int sColInfo3 = 16;
	public static final int sColInfo4 = 17;
	public static final int sColInfo5 = 18;
	public static final int sColJobLoc = 19;
	public static final int sColProdLoc = 20;
	public static final int sColUplLoc = 21;
	public static final int sColCloudId = 22;
	public static final int sColCloudBy = 23;
	public static final int sColCloudAt = 24;
	/**
	 * Number of model columns; getColumnCount returns it whichever columns are visible.
	 */
	public static final int sAntCols = 25;
	
	/**
	 * Pages rows in from TableDataReader; every query goes through its refresh with iFilterSet and
	 * iSortOrder.
	 */
	private CustomerTableModel iTableModel;
	
	// Sorting fields
	private short[] iSortOrder;
	
	/**
	 * Filter of the last filterSelected call; null until then, and every refresh and header sort
	 * reuses it.
	 */
	private DB_TFilterSet iFilterSet;
	/**
	 * Holds every showable TableColumn, visible or hidden, indexed by model column; columns
	 * removed from the table stay here so they can be shown again.
	 */
	private ColumnSelector iColumnSelector;
	private HeaderSelectionHandler iHeaderSelectionHandler = new HeaderSelectionHandler();
	/**
	 * Smart-name models shared by the three location column renderers; RefreshAction gives them
	 * new TNames.
	 */
	private SN_TModel iJobLocSNModel;
	private SN_TModel iProdLocSNModel;
	private SN_TModel iUplLocSNModel;
	/**
	 * Created in installEventBrokerHandler and unregistered again in BGFree.
	 */
	private EventBrokerHandler iEventBrokerHandler;
	/**
	 * Server name handed to the J_TProxy that TableDataReader creates.
	 */
	private String iHost; 
	
	/**
	 * Filter: no filter, all customers from the database will be shown
	 * Sort order: on the id column
	 * 
	 * @param aHost Server name
	 */
	protected CU_TTable(String aHost)
	{		
		super();
		
		// Set client properties 
		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		
		// Fields
		iHost = aHost;

		// Behavior
		getTableHeader().setReorderingAllowed(true);
		// Only whole rows are selected; the selection helpers below read rows, not cells.
		setColumnSelectionAllowed(false);
		// Must be off before setModel, or Swing would build all 25 columns straight from the model
		// instead of the hand-made columns below.
		setAutoCreateColumnsFromModel(false);
		
		// Sort order (database index of the id column)
		iSortOrder = new short[1];
		// Starts as ascending on database field 0, the id; a descending order is written as a
		// negative index.
		iSortOrder[0] = 0;	
		
		// Model
		iTableModel = new CustomerTableModel();
		setModel(iTableModel);
		
		// URLs are switched off in the tooltips of the job and upload location models; the
		// production location model keeps its default.
		iJobLocSNModel = new SN_TModel(SJL_TLocationSelector.GetTName(false));
		iJobLocSNModel.SetURLAllowed(false); //Don't show url's in tooltips
		iProdLocSNModel = new SN_TModel(SPL_TLocationSelector.GetTName(false));
		iUplLocSNModel = new SN_TModel(SFL_TLocationSelector.GetTName(false));
		iUplLocSNModel.SetURLAllowed(false); //Don't show url's in tooltips
			
		// Columns
		TableColumn[] columns = new DefaultTableColumn[sAntCols];
		// The selector receives an array of 25 empty slots, which setTableColumn fills one by one
		// in the loop.
		iColumnSelector = new ColumnSelector(this, columns);
		
		// One renderer instance is shared by all plain columns, so it has to reset its icon for
		// every cell it paints.
		DefaultRenderer defaultRenderer = new DefaultRenderer();
		
		// Only showable columns get a TableColumn; without the cloud flex info the three cloud
		// slots stay empty and getTableColumn returns null for them.
		for(short i = 0; i < sAntCols; i++)
		{
			if(iColumnSelector.isColumnShowable(i))
			{
				TableColumn column = null;
				
				TableCellRenderer renderer = null;
				
				if (i == sColJobLoc)
				{					
					renderer = new SN_TTableCellRenderer(iJobLocSNModel);
					column = new DefaultTableColumn(i, renderer);
				}
				else if(i == sColProdLoc)
				{
					renderer = new SN_TTableCellRenderer(iProdLocSNModel);
					column = new DefaultTableColumn(i, renderer);					
				}
				else if (i == sColUplLoc)
				{					
					renderer = new SN_TTableCellRenderer(iUplLocSNModel);
					column = new DefaultTableColumn(i, renderer);					
				}
				else if (i == sColCloudId)
				{
					// The cloud status column shows a fixed icon and tooltip instead of text and
					// is pinned to 34 pixels.
					renderer = new BG_TTextTableRenderer(null, new CloudIconProvider(), new CloudTooltipProvider());
					setColumnHeaderIcon(i, BG_TImageIcon.LoadImageFor("linked_template"));
					column = new DefaultTableColumn(i, renderer);
					column.setMinWidth(34);
					column.setMaxWidth(34);
					column.setWidth(34);
				}
				else
				{
					column = new DefaultTableColumn(i, defaultRenderer);
				}
						
				// i is a short, so the identifier is boxed as a Short; a lookup by identifier must
				// pass a Short, not an Integer.
				column.setIdentifier(i);
				// Each column is added and removed at once, so it ends up hidden but stored in the
				// selector, from where the popup menu and dialog can show it again.
				addColumn(column);
				iColumnSelector.setTableColumn(i, column);
				removeColumn(column);
			}
			
		}
		
		// Show columns for Flexinfo
		if(BG_TPerm.FlexInfo("aecloudenable"))
		{			
	    	// The order of these addColumn calls is the initial left-to-right order, so with cloud
	    	// enabled its status column comes first.
	    	addColumn(iColumnSelector.getTableColumn(sColCloudId));
		}
		
		// Show important columns
		addColumn(iColumnSelector.getTableColumn(sColId));
		addColumn(iColumnSelector.getTableColumn(sColName));	
		addColumn(iColumnSelector.getTableColumn(sColContact1));
		addColumn(iColumnSelector.getTableColumn(sColJobLoc));
		addColumn(iColumnSelector.getTableColumn(sColProdLoc));
		
		// Sort order
		selectColumnHeader(sColId);
		
		// F5 handling
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
		// F5 on the table runs RefreshAction, which requeries and renews the location names.
		getActionMap().put("refresh", new RefreshAction());
		
		// Append property listener
		addPropertyChangeListener(iHeaderSelectionHandler);

		// Popup-menu for selecting columns
		BG_TColumnSelectionPopupMenu popupMenu = new BG_TColumnSelectionPopupMenu(iColumnSelector);
		// Right-clicking the header opens the column menu backed by the same selector as the
		// dialog.
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), popupMenu);		
		
		//Install listeners
		installEventBrokerHandler();  
	}
	
	/**
	 * Refresh the table with the same filterset and sort order.
	 */
	public void refresh()
	{
		// Reruns the query with the stored filter, which is null before any filterSelected call,
		// and the current sort.
		iTableModel.refresh(iFilterSet, iSortOrder);
	}
		
	/**
	 * Show customers corresponding to the filterset on the table. Keep track
	 * of the filterset when refreshing.
	 * 
	 * @param aFilterSet the filterset to apply
	 */
	public void filterSelected(DB_TFilterSet aFilterSet)
	{
		// Storing the filter first lets later refreshes and header sorts reuse it.
		iFilterSet = aFilterSet;
		iTableModel.refresh(iFilterSet, iSortOrder);
	}
	
	/**
	 * Returns the ids of the selected rows whose data is in the cache; null entries are skipped,
	 * and on an exception the stack trace is printed and the ids gathered so far are returned.
	 */
	public List<String> getSelectedCustomerIds()
	{
		List<String> selectedCustomerIds = new ArrayList<String>();
		try
		{
			// The double cast only relabels the untyped list; a wrong element type would fail
			// inside the loop, where the catch below handles it.
			List<CustomerCacheData> selectedCustomers = (List<CustomerCacheData>) (List) BG_TScrollableTableUtilities.getSelectedObjects(this);
			for(CustomerCacheData customerCacheData : selectedCustomers)
			{
				if(customerCacheData != null)
				{
					selectedCustomerIds.add((String)customerCacheData.GetUniqueID());
				}
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return selectedCustomerIds;
	}
	
	/**
	 * Get the selected customer in the scroller
	 * 
	 * @return the selected customer (null if none is selected) 
	 */
	public J_TCustomerWrapper GetSelectedCustomer()
	{
		J_TCustomerWrapper customer = null;
		try
		{
			// getSelectedRow gives the first selected row, so with several rows selected this
			// still returns a customer, unlike getSelectedCustomer.
			int selRow = getSelectedRow(); // the table contains full customer objects

			if(selRow >= 0)
			{	
				CustomerCacheData cacheData = iTableModel.getObjectInCacheAt(selRow);
				// A null cache entry leaves the result null, as does a negative row.
				if (cacheData != null)
				{
					customer = cacheData.iCustomerWrapper;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return customer;
	}
	
	/**
	 * Show the dialog for selecting the visible columns.
	 */
	public void ShowColumnSelectionDialog()
	{
		// The dialog is parented to the window that holds this table.
		Window parent = BGUtilities.WindowForComponent(this);
		
		new BG_TColumnSelectionDialog(parent, iColumnSelector).ShowDialog();
	}
	
	/**
	 * Can be NULL for invisible columns 
	 */
 	public TableColumn getTableColumn(int aColumnIndex) {
 		// Indexed by model column constant; returns null for columns that were not showable when
 		// the table was built.
 		return iColumnSelector.getTableColumn(aColumnIndex);
 	}
	
    public void BGFree()
    {
    	// The listeners are removed before the model is disposed, so no new event schedules work
    	// on it.
    	uninstallEventBrokerHandler();
  
        if(iTableModel != null)
        {
            iTableModel.dispose();
        }
    }
	
	/**
	 * 
	 * @return null if 0 or > 1 customers are selected, otherwise the selected customer
	 */
	J_TCustomerWrapper getSelectedCustomer()
	{
		int[] selectedRows = getSelectedRows(); 
		
		// Zero or several selected rows both give null.
		if(selectedRows.length != 1)
		{
			return null;
		}
		
		J_TCustomerWrapper customer = null;
		try 
        {
            CustomerCacheData cacheData = iTableModel.getObjectInCacheAt(selectedRows[0]);
            if (cacheData != null)
            {
                customer = cacheData.iCustomerWrapper;
            }
        } 
        catch(Exception e) 
        {
            e.printStackTrace();
        }
				
		return customer;
	}	
	
    /**
     * Maps a model column constant to the field index the server sorts by; for example
     * sColContact1 (3) becomes 8 and sColEmail1 (4) becomes 11, and anything outside 0 to 24 gives
     * -1. CustomerTableModel.getValueAt reads through this mapping too, so a change here moves
     * both the sort field and the displayed value.
     */
    private short convertColumnIndexToDatabaseIndex(int aColumn)
    {
        short databaseIndex = -1;
        switch(aColumn)
        {
	        case sColId:
	        {
	        	databaseIndex = 0;
	        	break;
	        }
	        case sColName:
	        {
	    		databaseIndex = 1;
	    		break;
	        }
	        case sColDescription:
	        {
	        	databaseIndex = 2;
	        	break;
	        }
	        case sColContact1:
	        {
	        	databaseIndex = 8;
	        	break;
	        }
	        case sColEmail1:
	        {
	        	databaseIndex = 11;
	        	break;
	        }
	        case sColContact2:
	        {
	        	databaseIndex = 9;
	        	break;
	        }
	        case sColEmail2:
	        {
	        	databaseIndex = 12;
	        	break;
	        }
	        case sColContact3:
	        {
	        	databaseIndex = 10;
	        	break;
	        }
	        case sColEmail3:
	        {
	        	databaseIndex = 13;
	        	break;
	        }
	        case sColStreet1:
	        {
	        	databaseIndex = 14;
	        	break;
	        }
	        case sColStreet2:
	        {
	        	databaseIndex = 15;
	        	break;
	        }
	        case sColZip:
	        {
	        	databaseIndex = 16;
	        	break;
	        }
	        case sColCity:
	        {
	        	databaseIndex = 17;
	        	break;
	        }
	        case sColCountry:
	        {
	        	databaseIndex = 18;
	        	break;
	        }
	        case sColInfo1:
	        {
	        	databaseIndex = 3;
	        	break;
	        }
	        case sColInfo2:
	        {
	        	databaseIndex = 4;
	        	break;
	        }
	        case sColInfo3:
	        {
	        	databaseIndex = 5;
	        	break;
	        }
	        case sColInfo4:
	        {
	        	databaseIndex = 6;
	        	break;
	        }
	        case sColInfo5:
	        {
	        	databaseIndex = 7;
	        	break;
	        }     
	        case sColJobLoc:
	        {
	        	databaseIndex = 19;
	        	break;        	
	        }
	        case sColProdLoc:
	        {
	        	databaseIndex = 20;
	        	break;        	
	        }
	        case sColUplLoc:
	        {
	        	databaseIndex = 21;
	        	break;        	
	        }
	        case sColCloudId:
	        {
	        	databaseIndex = 22;
	        	break;        	
	        }
	        case sColCloudBy:
	        {
	        	databaseIndex = 23;
	        	break;        	
	        }
	        case sColCloudAt:
	        {
	        	databaseIndex = 24;
	        	break;        	
	        }
	        	        
	        default:
	        {
	        	databaseIndex = -1; 
	        	break;
	        }
        }

        return databaseIndex;
    }	  
	
	private void installEventBrokerHandler()
	{
		Hashtable<String, String> filter = new Hashtable<String, String>();
		// Asks the broker listener for element server events; HandleEvent checks the type again.
		filter.put("Type", "ElemServer"); 
		
		// The two steps have separate try blocks, so a failing filter registration still leaves
		// the handler installed.
		try 
		{
			BG_TEBListener.GetInstance().AddFilter(filter);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			// The same object serves as event handler and as connection listener.
			iEventBrokerHandler = new EventBrokerHandler();
			BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
			BG_TEBListener.GetInstance().addConnectionListener(iEventBrokerHandler);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void uninstallEventBrokerHandler()
	{
		try 
		{
			// Undoes the two listener registrations; exceptions are only printed.
			BG_TEBListener.GetInstance().removeConnectionListener(iEventBrokerHandler);
			BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}			
	}
	
	/**
	 * Every table model change is passed to the Swing event thread with invokeLater, so events may
	 * arrive on any thread.
	 */
	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
	{	
		@Override
		public void HandleEvent(Hashtable<?, ?> aEvent) 
		{
			// Only process customer events from the element server
			if(!"ElemServer".equals( aEvent.get("Type") ) )
			{
				return;
			}		
			if(!"customer".equals( aEvent.get("ElemType") ) )
			{
				return;
			}

			// Created and deleted customers change the row count and positions, so the whole query
			// is rerun; an update keeps positions, so only the cached entry is swapped.
			boolean refreshNeeded = false;	
	        Object operation = aEvent.get("Operation");
	        if("CustomerCreated".equals(operation) || "CustomerUpdated".equals(operation) || "CustomerDeleted".equals(operation))
	        {

	        	if("CustomerCreated".equals(operation))	  
	        	{
	        		refreshNeeded = true;
	        	}
	        	else if ("CustomerUpdated".equals(operation))
	        	{
	        		// The cache entry is built here on the event thread, and only the cache swap
	        		// and repaint wait for the Swing thread.
	        		J_TCustomerWrapper customer = (J_TCustomerWrapper)aEvent.get("Instance");
	        		final CustomerCacheData customerData = new CustomerCacheData(customer);
	        		final String uniqueId = (String)customerData.GetUniqueID();
	        		SwingUtilities.invokeLater(new Runnable()
					{
	        			public void run()
	        			{         		
			        		// Only a non-negative position is repainted; a negative one leaves the
			        		// table as it is.
			        		int position = iTableModel.updateObjectForUniqueIDInCache(uniqueId, customerData);
			        		
			        		if(position >= 0)
			        		{
			        			iTableModel.fireTableRowsUpdated(position, position);
			        		}
	        			}
					});
	        		
	        		refreshNeeded = false;
	        	}
	        	else if ("CustomerDeleted".equals(operation))
	        	{
	        		refreshNeeded = true;
	        	}
	        	
	        	if(refreshNeeded)
	        	{
		        	SwingUtilities.invokeLater(new Runnable()
		        	{
		            	public void run()
		            	{
		            		CU_TTable.this.refresh();	
		            	}
		        	});
	        	}	        	
	        }             
		}

		/**
		 * Nothing happens while disconnected; the table keeps its rows until connectionRestored
		 * requeries.
		 */
		@Override
		public void connectionLost(EB_TConnectionEvent arg0) 
		{
		}

		@Override
		public void connectionRestored(EB_TConnectionEvent arg0) 
		{
			// Requeries after reconnecting so that changes made while the connection was down show
			// up.
			SwingUtilities.invokeLater(new Runnable() 
			{
				public void run() 
				{
					CU_TTable.this.refresh();
				}
			});				
		}
	}
	
	/**
	 * Column selector used by the constructor, the popup menu and the dialog to decide which
	 * columns may appear.
	 */
	private class ColumnSelector extends BG_TDefaultColumnSelector
	{
		public ColumnSelector(JTable aTable, TableColumn[] aTableColumns)
		{
			super(aTable, aTableColumns);
		}
		
		/**
		 * Not all columns are always showable: the cloud columns need the
		 * "aecloudenable" flex info.
		 */
		public boolean isColumnShowable(int aColumnIndex)
		{
			// The flex info is read on each call, while the constructor only built columns for
			// what was showable at that time.
			switch (aColumnIndex) 
	    	{	  
	    		case sColCloudId:
	            case sColCloudBy:
	            case sColCloudAt:
	            {
	                if(!BG_TPerm.FlexInfo("aecloudenable"))
	                {
	                	return false;
	                }
	                else
	                {
	                	// break falls through to the base rule instead of returning true, so the
	                	// base selector can still hide a cloud column.
	                	break;
	                }
	            }	    		
	    	
	    		default:
	    	}
			return super.isColumnShowable(aColumnIndex);
		}	
	}
	
	/**
	 * Bound to F5 in the constructor.
	 */
	private class RefreshAction extends AbstractAction
    {
		@Override
		public void actionPerformed(ActionEvent aEvent) 
		{
			refresh();
			
			//We have to set a new tname to refresh.
            T_TName tName = SJL_TLocationSelector.GetTName(true);
        	// Each location model receives the TName of its own selector; the table query itself
        	// was already restarted above.
        	iJobLocSNModel.SetTName(tName);
            tName = SPL_TLocationSelector.GetTName(true);
            iProdLocSNModel.SetTName(tName);
            tName = SFL_TLocationSelector.GetTName(true);
            iUplLocSNModel.SetTName(tName);
		}
    }	
	
	private class HeaderSelectionHandler implements PropertyChangeListener
	{	
		public void propertyChange(PropertyChangeEvent aPropertyChangeEvent) 
		{
			// Reacts both to a new sort column and to a flipped direction on the same column.
			if (aPropertyChangeEvent.getPropertyName().equals("selectedColumnHeader") || aPropertyChangeEvent.getPropertyName().equals("sortOrder"))
			{
				// Determine sort order
				int tableColumnIndex = getSelectedColumnHeader();
				
				// Convert table column index to database index
				short databaseSortIndex = convertColumnIndexToDatabaseIndex(tableColumnIndex);
				
				// The reload replaces the rows under an open editor, so its value is committed
				// first.
				if(isEditing())
				{
					// Stop editing before sorting
					getCellEditor().stopCellEditing();
				}
				
				// Only ascending counts as ascending; any other SortOrder value gives a descending
				// request.
				boolean ascending = getSortOrder(tableColumnIndex).equals(SortOrder.ASCENDING);
				
				// A one-element array: each query sends a single sort field to the server.
				short[] sortInformation = new short[1];                    
				sortInformation[0] = databaseSortIndex;
				
				// For example Name (database field 1) descending gives -1, while Id (field 0)
				// descending gives Short.MIN_VALUE, -32768, because -0 would equal 0.
				if(!ascending)
				{
					// Index 0 cannot be negated, the minimum value marks it as descending
					sortInformation[0] = databaseSortIndex == 0
						? Short.MIN_VALUE
						: (short)-sortInformation[0];
				}
				
                // The new order is kept so refresh, F5 and events reuse it.
                iSortOrder = sortInformation;
                iTableModel.refresh(iFilterSet, iSortOrder);				
			}			
		}
	}	
	
	/**
	 * Renderer for every plain column: dates use the table date format, null becomes empty text,
	 * and other values use toString.
	 */
	private class DefaultRenderer extends BG_TDefaultTableCellRenderer 
	{
		private DateFormat iDateFormat;
		private BG_TImageIcon iCustomerIcon;
		
		public DefaultRenderer()
		{
			super();
			
			// Tooltips are set explicitly at the end of each call, after text and icon.
			setAutoCreateDefaultToolTipText(false);
			
			iDateFormat = BG_TDateFormats.getTableInstance();
			
			// Load image for customer columns
			iCustomerIcon = BG_TImageIcon.LoadImageFor("customer_16x16");
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable aTable, Object aValue,
				boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn)
		{
			super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
			
			if(aValue == null)
			{
				setText("");
			}
			else
			{
				if(aValue instanceof Date)
				{
					Date date = (Date) aValue; 
					setText(iDateFormat.format(date));
				}
				else
				{
					setText(aValue.toString());
				}
			}
			
			// Add icon in the id column
			if(convertColumnIndexToModel(aColumn) == sColId)
			{
				// The customer icon appears only next to a real id; empty id cells and every other
				// column clear it, since this one renderer is reused across columns.
				if(aValue == null)
				{
					setIcon(null);
				}
				else
				{
					setIcon(iCustomerIcon);
				}
			}
			else
			{
				setIcon(null);
			}
			
			setToolTipText(createDefaultToolTipText(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn));
			return this;
		}
	}
	
	/**
	 * Every column starts 50 pixels wide with no cell editor.
	 */
	private class DefaultTableColumn extends TableColumn
	{
		public DefaultTableColumn(short aModelIndex, TableCellRenderer aRenderer)
		{
			super(aModelIndex, 50, aRenderer, null);
		}
	}
	
	/**
	 * Pages CustomerCacheData rows from TableDataReader and exposes them under the model column
	 * constants.
	 */
	private class CustomerTableModel extends BG_TTableModel<CustomerCacheData>
	{
		private CustomerTableModel() 
		{
			super(new TableDataReader());
		}

		public CustomerCacheData convertToCacheData(Object aObj)
		{
			// A null server object stays null instead of becoming an empty wrapper.
			return aObj != null ? new CustomerCacheData((J_TCustomerWrapper)aObj) : null;
		}

		/**
		 * 
		 * For Customers
		 * 
		 * @return column names for the table
		 */
		public synchronized String getColumnName(int aColumnIndex) 
	    {
			// Unknown indexes return an empty header.
			String name = "";			
			
	        switch (aColumnIndex) 
	    	{
                case sColId:
                    name = Loc.translate("cus.col.id");
                    break;
	    		    		
				case sColName:
	    			name = Loc.translate("cus.col.nam");
	    			break;			

				case sColDescription:
	    			name = Loc.translate("cus.col.desc");
	    			break;
	    			
				case sColContact1:
	    			name = Loc.translate("cus.col.custcontact1");
	    			break;
	    			
				case sColEmail1:
	    			name = Loc.translate("cus.col.custemail1");
	    			break;			
	    			
				case sColContact2:
	    			name = Loc.translate("cus.col.custcontact2");
	    			break;
	    			
				case sColEmail2:
	    			name = Loc.translate("cus.col.custemail2");
	    			break;	  
	    			
				case sColContact3:
	    			name = Loc.translate("cus.col.custcontact3");
	    			break;
	    			
				case sColEmail3:
	    			name = Loc.translate("cus.col.custemail3");
	    			break;	
	    			
				case sColStreet1:
	    			name = Loc.translate("cus.col.custstr1");
	    			break;
	    			
				case sColStreet2:
	    			name = Loc.translate("cus.col.custstr2");
	    			break;	
	    			
				case sColZip:
	    			name = Loc.translate("cus.col.custzip");
	    			break;
	    			
				case sColCity:
	    			name = Loc.translate("cus.col.custcity");
	    			break;	
	    			
				case sColCountry:
	    			name = Loc.translate("cus.col.custcountry");
	    			break;	   
	    			
				case sColInfo1:
	    			name = Loc.translate("cus.col.custinfo1");
	    			break;
	    			
				case sColInfo2:
	    			name = Loc.translate("cus.col.custinfo2");
	    			break;	
	    			
				case sColInfo3:
	    			name = Loc.translate("cus.col.custinfo3");
	    			break;	
	    			
				case sColInfo4:
	    			name = Loc.translate("cus.col.custinfo4");
	    			break;	
	    			
				case sColInfo5:
	    			name = Loc.translate("cus.col.custinfo5");
	    			break;
	    			
				case sColJobLoc:
	    			name = Loc.translate("cus.col.jobloc");
	    			break;				
	    			
				case sColProdLoc:
	    			name = Loc.translate("cus.col.prodloc");
	    			break;	
	    			
				case sColUplLoc:
	    			name = Loc.translate("cus.col.uplloc");
	    			break;
	    			
				case sColCloudId:
	    			name = Loc.translate("cus.col.cloudstatus");
	    			break;
	    			
				case sColCloudBy:
	    			name = Loc.translate("cus.col.cloudby");
	    			break;				
	    			
				case sColCloudAt:
	    			name = Loc.translate("cus.col.cloudat");
	    			break;
	    			
				default:
	    		
	    	}
	        
	        return name;
	    }
		
		public int getColumnCount() 
    	{
    		// All 25 columns exist in the model; the view shows only those added to the table.
    		return sAntCols;
    	}	
		
        public Object getValueAt(int aRow, int aColumn) 
        {
            // The model column is converted first, so the base model is asked with the same
            // numbering as the sort order; for example column sColZip (11) is read as 16.
            return super.getValueAt(aRow, convertColumnIndexToDatabaseIndex(aColumn));
        }		
	}
	
	/**
	 * Talks to the server through one J_TProxy that is created lazily and reused across queries
	 * until cancelQuery drops it.
	 */
	private class TableDataReader implements BG_ITableDataReader
    {
        private J_TProxy iJobProxy;
        /**
         * True only between a successful openQuery and closeQuery or cancelQuery; while false,
         * getPage returns null and getRow returns -1.
         */
        private boolean iQueryStarted = false;

        public TableDataReader()
        {        
        }

        public int getChunkSize()
        {
        	// Rows per fetch, read from configuration with a default of 100.
        	return BG_TTableModel.getIntValueFromCFS("Resources/PilotPlus/CustomerTable/ChunckSize", 100, true);
        }

        public int getCacheSize()
        {
        	return BG_TTableModel.getIntValueFromCFS("Resources/PilotPlus/CustomerTable/CacheSize", 100, true);
        }

        /**
         * Closes any open query first, so at most one is open per reader; returns the record count
         * the server reports.
         */
        public int openQuery(DB_TFilterSet aFilterSet, short[] aSortOrder) throws Exception
        {
        	int recordCount = 0;

            if(iQueryStarted)
            {
                closeQuery();
            }
        	
        	try
        	{
	            if(iJobProxy == null)
	            {
	                iJobProxy = new J_TProxy(iHost);
	            }
	            recordCount = iJobProxy.QueryCustomersOpen(aFilterSet, aSortOrder);
	            iQueryStarted = true;
        	}
            catch (Exception e)
            {        	
            	// A failed open leaves no query marked open, and the exception reaches the caller.
            	iQueryStarted = false;
            	throw e;
            }
            return recordCount;
        }

        public Object[] getPage(int aStartRow, int aRowCount) throws Exception
        {
            // Returns null when no query is open.
            Object[] objects = null;
            if(iQueryStarted)
            {
            	objects = (Object[]) iJobProxy.QueryCustomers(aStartRow, aRowCount);
            }

    	    return objects;
        }
        
        /**
         * Returns the row of the customer with the given id. Positive server results are lowered
         * by one, so 5 becomes 4 and 1 becomes 0; 0 and negative results pass through unchanged.
         */
        public int getRow(Object aObject) throws Exception
        {
        	int row = -1;
     	
        	if(iQueryStarted)
        	{
        		row = iJobProxy.QueryCustomersFind((String)aObject);
        		if(row>0)
        		{
        			row--;
        		}
        	}
        
        	return row;
        }
        
        public void closeQuery()
        {       
            try
            { 
            	// The flag is cleared even when there is no proxy, but not when the close call
            	// throws.
            	if(iJobProxy != null)
                {
                    iJobProxy.QueryCustomersClose();
                }
                iQueryStarted = false;
            }
            catch(Exception e)
            {            
                e.printStackTrace();
            }
        }

        /**
         * Drops the proxy after cancelling, so the next openQuery connects again through a new
         * J_TProxy.
         */
        public void cancelQuery()
        {            
            if(iJobProxy != null)
            {
                iJobProxy.CancelConnection();
                iJobProxy = null;
            }            
            iQueryStarted = false;
        }
    }
	
	/**
	 * Returns the same translated text for every value, so the cloud column tooltip never depends
	 * on the cell.
	 */
	private static class CloudTooltipProvider implements BG_IFormatter<Object> 
	{	
		private String mTooltip;

		CloudTooltipProvider () 
		{
			mTooltip = Loc.translate("cus.tooltip.cloudstatus.linked");
		}
		
		@Override
		public String getString(Object aObj) 
		{
			return mTooltip;
		}
	}
	
	/**
	 * Gives the linked icon for every value; the prototype is an empty icon of the same size.
	 */
	private static class CloudIconProvider implements BG_IIconProvider<Object> 
	{
		
		private BG_TImageIcon iCloudIcon;
		private Icon iEmptyIcon;

		public CloudIconProvider() 
		{
			iCloudIcon = BG_TImageIcon.LoadImageFor("linked_template");
			iEmptyIcon = BG_TImageIcon.GetEmptyIcon(iCloudIcon.getIconHeight(), iCloudIcon.getIconWidth());
		}

		@Override
		public Icon getIcon(Object aObj) 
		{
			return iCloudIcon;
		}

		@Override
		public Icon getPrototypeIcon() 
		{
			return iEmptyIcon;
		}
	}
	
	/**
	 * Cache entry for one customer row; its unique id is the customer id, which the update handler
	 * uses to find the entry.
	 */
	private static class CustomerCacheData implements BG_ICacheData
	{
		private J_TCustomerWrapper iCustomerWrapper;

        private CustomerCacheData(J_TCustomerWrapper aCustomer)
        {
        	iCustomerWrapper = aCustomer;
        }

		/**
		 * Cast to String by getSelectedCustomerIds and the update handler.
		 */
		public Object GetUniqueID() 
		{
			return iCustomerWrapper.getId();
		}

		/**
		 * Read together with convertColumnIndexToDatabaseIndex, the case labels act as database
		 * indexes rather than column constants. Column sColInfo1 (14) becomes 3 and lands on the
		 * sColContact1 label, returning getInfo1; sColZip (11) becomes 16 and returns getZip.
		 * Changing either switch means changing both in step.
		 */
		public Object GetDataInColumn(int aColumnIndex) 
		{
			Object data = null;
			
            switch(aColumnIndex)
            {
                case sColId:
                {
                    data = iCustomerWrapper.getId();
                    break;
                }				    			
				case sColName:
				{
					data = iCustomerWrapper.getName();
					break;
				}			
				case sColDescription:
				{
					data = iCustomerWrapper.getDescription();
					break;
				}
				case sColContact1:
				{
					data = iCustomerWrapper.getInfo1();
					break;
				}
				case sColEmail1:
				{
					data = iCustomerWrapper.getInfo2();
					break;
				}
				case sColContact2:
				{
					data = iCustomerWrapper.getInfo3();
					break;
				}
				case sColEmail2:
				{
					data = iCustomerWrapper.getInfo4();
					break;
				}
				case sColContact3:
				{
					data = iCustomerWrapper.getInfo5();
					break;
				}
				case sColEmail3:
				{
					data = iCustomerWrapper.getContact1();
					break;
				}
				case sColStreet1:
				{
					data = iCustomerWrapper.getContact2();
					break;
				}
				case sColStreet2:
				{
					data = iCustomerWrapper.getContact3();
					break;
				}
				case sColZip:
				{
					data = iCustomerWrapper.getEMail1();
					break;
				}
				case sColCity:
				{
					data = iCustomerWrapper.getEMail2();
					break;
				}
				case sColCountry:
				{
					data = iCustomerWrapper.getEMail3();
					break;
				}
				case sColInfo1:
				{
					data = iCustomerWrapper.getStreet1();
					break;
				}
				case sColInfo2:
				{
					data = iCustomerWrapper.getStreet2();
					break;
				}
				case sColInfo3:
				{
					data = iCustomerWrapper.getZip();
					break;
				}
				case sColInfo4:
				{
					data = iCustomerWrapper.getCity();
					break;
				}
				case sColInfo5:
				{
					data = iCustomerWrapper.getCountry();
					break;
				}
				case sColJobLoc:
				{		
					data = iCustomerWrapper.getJobLocation();
					break;
				}				
				case sColProdLoc:
				{	
					data = iCustomerWrapper.getPrdLocation();
					break;
				}
				case sColUplLoc:
				{	
					data = iCustomerWrapper.getUplLocation();
					break;
				}			
				case sColCloudId:
				{		
					data = iCustomerWrapper.getCloudId();
					break;
				}
				case sColCloudBy:
				{
					data = iCustomerWrapper.getCloudBy();
					break;
				}
				case sColCloudAt:
				{	
					data = iCustomerWrapper.getCloudAt();
					break;
				}
				default:
				{
					// Unknown indexes give null, which DefaultRenderer shows as empty text.
					break;
				}
            }
            
            return data;
		}

	}
}
