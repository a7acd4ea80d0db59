/*
 * Feeds pages of task history rows to a scrollable table through a remote history proxy. openQuery
 * starts a query on the server with a filter set and sort order and returns its row count, getPage
 * fetches row ranges from that query, and closeQuery ends it; a new openQuery first closes any
 * query still running. The synchronized methods share the proxy and the started flag, and
 * cancelQuery and restartHistoryServer drop the proxy so the next openQuery connects again.
 */
package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;

class HIS_TScrollDataReader implements BG_ITableDataReader
{
	// The HIS_TScrollDataReader has a HIS_TProxy as member and creates a new HIS_TProxy
	// when the previous one has been released.
	
	private HIS_TProxy iProxy;
	private boolean iQueryStarted = false;
	
	public HIS_TScrollDataReader()
	{
		super();
		// If the proxy can't be created here, the error is only printed and iProxy stays null;
		// openQuery creates it on first use.
		try {
			iProxy = new HIS_TProxy(Finder.getHost());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getChunkSize() 
	{
		// Both sizes are read from the configuration, with 100 passed as the default.
		int chunckSize = BG_TTableModel.getIntValueFromCFS("Resources/HistoryMonitor/ChunckSize", 100, true);
		
		return chunckSize;
	}

	public int getCacheSize() 
	{
		int cacheSize = BG_TTableModel.getIntValueFromCFS("Resources/HistoryMonitor/CacheSize", 100, true);
		
		return cacheSize;
	}
	
	public synchronized int openQuery(DB_TFilterSet filterSet, short[] anOrderBy) throws Exception 
	{
		int size = 0;
		if (iQueryStarted) closeQuery();
		try
		{
			if(iProxy == null) // proxy has been released
			{
				iProxy = new HIS_TProxy(Finder.getHost());
			}
			
			size = iProxy.QueryStart(false, filterSet, anOrderBy);
			iQueryStarted = true;
		} catch (BG_EException e) 
		{
			iQueryStarted = false;
			// A database-busy failure becomes a plain exception with a localized message; any
			// other proxy error is rethrown unchanged.
			if( e.GetSubClassName() != null && e.GetSubClassName().equalsIgnoreCase("HIS_EDBBusyException"))
			{
				throw new Exception(Loc.translate("his.error.databasedumpongoing"));
			}
			else
			{
				throw e;
			}
		}
		return size; 
	}	

	public synchronized Object[] getPage(int startingRow, int nrOfRows 	) throws Exception 
	{
		try 
		{
			if(iQueryStarted)
			{
				Object[][] page = iProxy.Query(startingRow, nrOfRows);	
				Object[] result = new Object[page.length];
				// When the first cell of the first row is an Integer, slot 0 of the result holds
				// that Integer itself rather than the row, and only rows from index 1 on are
				// copied as arrays.
				if(page[0][0] instanceof Integer)
				{
					result[0] = (Integer) page[0][0];
					System.arraycopy(page, 1, result, 1, page.length - 1);
				}
				else
				{
					System.arraycopy(page, 0, result, 0, page.length);
				}
				return result;
			}
		} 
		catch (BG_EException e) 
		{
			e.printStackTrace();
			if( e.GetSubClassName() != null && e.GetSubClassName().equalsIgnoreCase("HIS_EDBBusyException"))
			{
				throw new Exception(Loc.translate("his.error.databasedumpongoing"));
			}
			else
			{
				throw e;
			}
		}
		// Reached only when no query is open, so the caller gets null instead of a page.
		return null;
	}

	public synchronized void closeQuery() 
	{
		try {
			if (iProxy != null)
			{
				iProxy.QueryClose();
			}
			iQueryStarted = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void cancelQuery() 
	{
		if(iProxy!=null)
		{
			iProxy.CancelConnection();
			iProxy= null;
		}
		iQueryStarted = false;
	}
	
	/**
	 * Stops the proxy and releases it.
	 */
	protected synchronized void restartHistoryServer() throws Exception
	{
		iQueryStarted = false;
		if(iProxy != null)
		{
			iProxy.StopIt();
			iQueryStarted = false;	
			iProxy=null;
		}
	}
}
