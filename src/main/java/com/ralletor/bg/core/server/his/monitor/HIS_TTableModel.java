/*
 * Table model for the task history monitor, paged through the scroll data reader and backed by a
 * lazily created history proxy for direct server calls. The current predicate, derived-task switch
 * and sort column become a filter set and an order array in getFilterSet and getSorting, and
 * refreshModel passes both to the base class refresh; the setters that change sorting or derived
 * tasks call it. Rows arrive as object arrays and are wrapped in CacheData, whose unique id is the
 * first cell. Report, archive, delete, restore and related-task lookups go straight to the proxy.
 */
package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.dorviza.core.predicate.BG_IPredicate;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class HIS_TTableModel extends BG_TTableModel<BG_ICacheData>
{
	/**
	 * Sorting state as read by getSorting: -1 means no order and a negative value marks
	 * descending. The start value -8 is sent unchanged, so with ascending true the first query
	 * orders column 8 descending.
	 */
	private int iLastSortedColumn = -8; //Started, descending
	private boolean iLastAscending = true;
	private boolean iShowDerivedTasks = false;
	private HIS_TProxy iHISProxy;
	private BG_IPredicate iPredicate;
	private SQL_TQueryBuilder iQueryBuilder;
	
	HIS_TTableModel(HIS_TScrollDataReader aReader)
	{
		super(aReader);
		iQueryBuilder = HIS_TFilter.getQueryBuilder();
	}
	
	/**
	 * Method convertToCacheData.
	 * @param data
	 * @return BG_ICacheData
	 */
	public BG_ICacheData convertToCacheData(Object data) 
	{
		// A null row yields null instead of a wrapper.
		Object[] rowData = (Object[]) data;

		if(rowData==null) return null;
        return new CacheData(rowData);
	}
	
	private static class CacheData implements BG_ICacheData
	{
		private Object[] iRow;
		public CacheData(Object[] aRow) {
			iRow = aRow;
		}

		/**
		 * Method GetDataInColumn.
		 * @param aCol
		 * @return Object
		 */
		public Object GetDataInColumn(int aCol)
		{
			return iRow[aCol];
		}

		/**
		 * Method GetUniqueID.
		 * @return Object
		 */
		public Object GetUniqueID()
		{
			if (iRow == null)
				return null;

			// The first cell, column 0, is the record id that identifies the row.
			return iRow[0];
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() 
	{
		return HIS_TTable.sAntCols;
	}
	/**
	 * Method getColumnName.
	 * @param aColumn
	 * @return String
	 */
	public String getColumnName(int aColumn)
	{
		// Columns without a case (1, 2 and 12 to 15) get a single space as header.
		String result = " ";
		
		switch (aColumn)
		{
			case 0 /*ID*/:              result = Loc.translate("his.column.ID"); break;
			case 3 /*TaskName*/:          result = Loc.translate("his.column.TaskName"); break;
			case 4 /*TicketName*/:    result = Loc.translate("his.column.TicketName"); break;
			case 5 /*Ticket Spec*/:  result = Loc.translate("his.column.TicketSpec"); break;
			case 6 /*JobFolderName*/:	result = Loc.translate("his.column.JobFolderName"); break;
			case 7 /*FileName*/:        result = Loc.translate("his.column.FileName"); break;
			case 8 /*Started*/:         result = Loc.translate("his.column.Started"); break;
			case 9 /*Finished*/:	result = Loc.translate("his.column.Finished"); break;
			case 10 /*Operator*/:	result = Loc.translate("his.column.Operator"); break;
            case 11 /*ExitStatus*/:         result = Loc.translate("his.column.ExitStatus"); break;
			case 16 /*Order Id*/:	result = Loc.translate("his.column.OrderId"); break;
			case 17 /*SubOrder Id*/:	result = Loc.translate("his.column.SubOrderId"); break;
		}

		return result;
	}
	
	public Class<?> getColumnClass(int aColumn) 
	{
		switch(aColumn)
		{
			case 0:
				return Long.class;
			case 2:
				return String.class;
			case 3:
				return String.class;
			case 4:
				return String.class;
			case 5:
				return String.class;
			case 6:
				return String.class;
			case 7:
				return String.class;
			case 8:
			case 9:
				return Date.class;
			case 10:
				return String.class;
			case 11:
				return Short.class;
			default:
				break;
		}
		return String.class;
	}

	public SQL_TQueryBuilder getQueryBuilder()
	{
		return iQueryBuilder;
	}
	
	public void setPredicate(BG_IPredicate aPredicate)
	{
		iPredicate = aPredicate;
	}

	public BG_IPredicate getPredicate()
	{
		return iPredicate;
	}
    /**
     * Method showDerivedTasks.
     * @param aToggleOn
     */
    public void showDerivedTasks(boolean aToggleOn)
    {
        iShowDerivedTasks = aToggleOn;
        refreshModel();
    }
    
    public boolean showDerivedTasksOn()
    {
        return iShowDerivedTasks;
    }
	/**
	 * Method sortByColumn.
	 * @param aColumn
	 * @param aAscending
	 */
	public synchronized void sortByColumn(int aColumn, boolean aAscending)
	{
		iLastSortedColumn = aColumn;
		iLastAscending = aAscending;
		refreshModel();
	}
	
	/**
	 * Method getRelatedTasks.
	 * Returns all related tasks (ordered by started time) as rows from db.
	 * @param anId
	 * @return Object[][]
	 * @throws Exception
	 */
	public Object[][] getRelatedTasks(String anId) throws Exception
	{
		Vector<String> parents = null;
		// Both lookups are flattened recursively by toVector; the final list holds the ids stored
		// as parents, then the task itself, then those stored as children.
		parents = toVector(getProxy().GetTaskStructureInfo(new String[] {anId}, true) , anId);
		
		Vector<String> children = null;
		children= toVector(getProxy().GetTaskStructureInfo(new String[] {anId}, false) , anId);
		
		Vector<String> relation = new Vector<String>();
		relation.addAll(parents);
		relation.add(anId);
		relation.addAll(children);
		
		//Query db
		Object[] ids = new Object[relation.size()];
		ids = relation.toArray(ids);
		
		DB_TFilterSet filterSet = new DB_TFilterSet();
		// All collected ids go into one " in " filter on column 0, and the positive 8 orders the
		// result by column 8 ascending.
		filterSet.Add(new DB_TFilter(HIS_TProxy.ColumnName((short) 0), " in ", ids));
		
		short[] anOrderBy = new short[1];
		anOrderBy[0] = 8;
		
		return getProxy().QueryAll(filterSet, anOrderBy);
	}

	public void refreshModel()
	{
		refresh(getFilterSet(), getSorting());
	}
	
	public AT_TTicket getTaskTicket(String anId) throws Exception
	{
		return getProxy().GetTicket(anId);
	}
	/**
	 * Method generateReport.
	 * @param aBaseDir
	 * @param anArchiveSpecification
	 * @throws Exception
	 */
	public void generateReport(BG_TURL aBaseDir, DB_TFilterSet anArchiveSpecification) throws Exception
	{
		short[] anOrderBy = getSorting();
		getProxy().GenerateXMLReportNow(aBaseDir, anArchiveSpecification, anOrderBy);
	}
	
	/**
	 * Method archive.
	 * @param aBaseDir
	 * @param aFilterSet
	 * @throws Exception
     */
	
	public void archive(BG_TURL aBaseDir, DB_TFilterSet aFilterSet) throws Exception
	{
		getProxy().Flush2XMLNow(aBaseDir, aFilterSet, true);
	}

	/**
	 * Method delete.
	 * @param aFilterSet
	 * @throws Exception
     */
	
	public void delete(DB_TFilterSet aFilterSet) throws Exception
	{
		getProxy().DeleteRecords(aFilterSet);
		refreshModel();
	}
	
	/**
	 * Method delete.
	 * @param anId
	 * @throws Exception
	 */
	public void delete(String anId) throws Exception
	{
		// The row is removed from the cached model first and then deleted by id on the server;
		// unlike the filter-set delete, no refresh follows.
		super.remove(anId);
	
		DB_TFilterSet filterSet = new DB_TFilterSet();
		filterSet.Add(new DB_TFilter(HIS_TProxy.ColumnName((short) 0), " = ", anId));
		getProxy().DeleteRecords(filterSet);
	}
	
	/**
	 * Method restore.
	 * @param aBaseDir
	 * @throws Exception
	 */
	public void restore(BG_TURL aBaseDir) throws Exception
	{
		getProxy().XML2HisNow(aBaseDir);
		refreshModel();
	}

	/**
	 * set the sorting settings from the property file.
	 * @param aSettings
	 */
	public void setSortingSettings(Hashtable<String, Object> aSettings)
	{
		try 
		{
			// A missing or mistyped entry throws and is only printed; if only SortedAscent fails,
			// the column is already updated while the direction keeps its old value.
			iLastSortedColumn = ((Integer) aSettings.get("SortedColumn")).shortValue();
			iLastAscending = ((Boolean) aSettings.get("SortedAscent")).booleanValue();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public Integer getSortedColumn()
	{
		return Integer.valueOf(iLastSortedColumn);
	}
	
	public Boolean getAscent()
	{
		return Boolean.valueOf(iLastAscending);
	}
	
	/**
	 * get the sorting settings to be stored in the property file.
	 * @return
	 */
	public Hashtable<String, Object> getSortingSettings()
	{
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		result.put("SortedAscent", Boolean.valueOf(iLastAscending));
		result.put("SortedColumn", Integer.valueOf(iLastSortedColumn));
		
		return result;
	}
	
	/**
	 * Method dispose.
	 * Cancels the proxy connection and disposes the model.
	 */
	public void dispose()
	{
		// The proxy is dropped after cancelling, so getProxy builds a new one if the model is used
		// again.
		if (iHISProxy != null)
		{
			try 
			{
				iHISProxy.CancelConnection();
				iHISProxy = null;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		super.dispose();
	}
	
	protected DB_TFilterSet getFilterSet()
	{
		DB_TFilterSet result = null;
		BG_IPredicate predicate = iPredicate;
		
		if (predicate != null)
		{
			result = iQueryBuilder.createFilterSet(predicate);
		}
		
		// In case that we don't show derived tasks, we add an extra filter
		if (!iShowDerivedTasks) 
		{
			if(result == null)
			{
				result = new DB_TFilterSet();
			}
			
        	// Rows whose column 1 equals "sub" are excluded. AddAnd is appended only when the set
        	// already held predicate filters, so a lone exclusion filter has no connective; with
        	// no predicate and derived tasks shown, the result is null.
        	result.Add(new DB_TFilter(HIS_TProxy.ColumnName((short) 1), " != ", "sub"));
            if (result.Size() > 1)
            {
            	result.AddAnd();
            }
        }
		
		return result;
	}
	
	protected Vector<Object> getSelectedIDs(int[] aSelectedRows)
	{
		List<Object> ids = BG_TScrollableTableUtilities.getUniqueIDs(this, aSelectedRows);
		return new Vector<Object>(ids);
	}
	
	protected DB_TFilterSet getSelectedFilterSet(int[] aSelectedRows)
	{
		// The filter offers only " in " as its operator and matches column 0 against the unique
		// ids of the selected rows.
		Vector<String> supportedOperators = new Vector<String>(1);
    	supportedOperators.addElement(" in ");
    	
    	DB_TFilterSet result = new DB_TFilterSet();
    	result.Add(new DB_TFilter(HIS_TProxy.ColumnName((short) 0), supportedOperators, getSelectedIDs(aSelectedRows)));

    	return result;
	}
	
	private HIS_TProxy getProxy() throws Exception
	{
		if(iHISProxy==null)
		{
			iHISProxy = new HIS_TProxy(Finder.getHost());
		}
		return iHISProxy;
	}
	
	private short[] getSorting()
	{
		// Descending order is sent as the negated column, so column 8 descending becomes -8.
		// Negating 0 gives no distinct value, so Short.MIN_VALUE stands for column 0 descending.
		if (iLastSortedColumn == -1) return null;
		
		short[] anOrderBy = new short[1];
		anOrderBy[0] = (short)iLastSortedColumn;
		if (!iLastAscending)
		{
			if (anOrderBy[0] == 0)
				anOrderBy[0] = Short.MIN_VALUE;
			else
				anOrderBy[0] = (short)-anOrderBy[0];
		}
		return anOrderBy;
	}
	
	private Vector<String> toVector(Hashtable<String, Vector<String>> aStructure, String aId)
	{
		// Walks the map depth first from aId, so each listed id comes after all of its own
		// descendants. Example: with A -> [B] and B -> [C], toVector(A) yields C, B; an id without
		// an entry yields an empty vector.
		Vector<String> result = new Vector<String>();
		if (aStructure.containsKey(aId))
		{
			Vector<String> children = aStructure.get(aId);
			for (String child : children)
			{
				Vector<String> derivative = toVector(aStructure, child);
				for (String ancestor : derivative)
					result.addElement(ancestor);
				
				result.addElement(child);
			}
		}
		
		return result;
	}
	
}
