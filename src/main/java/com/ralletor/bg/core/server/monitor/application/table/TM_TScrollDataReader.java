/*
 * Reads task rows page by page from the server through a TM_TProxy for a scrolling table. One of
 * two modes is chosen at construction. With a cursor, openQuery opens a server-side query that
 * pages and row lookups use until closeQuery. Without one, openQuery only stores the filter and
 * sort order, and each page or lookup sends them again. The proxy is created lazily and reused
 * until cancelQuery drops it.
 */
package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.util.ArrayList;
import java.util.List;

public class TM_TScrollDataReader implements BG_ITableDataReader
{

	private TM_TProxy iProxy;
	private boolean iQueryStarted = false;
	private PL_TProxyProvider iProxyProvider;
	private DB_TFilterSet iFilterSet;
	private short[] iSortOrder;
    private boolean iUseCursor;
	
	
	public TM_TScrollDataReader(PL_TProxyProvider aProxyProvider)
	{
		super();
		iProxyProvider = aProxyProvider;
        // Any setting other than "0" turns the cursor on; a missing setting defaults to "1", so
        // the cursor is on.
        iUseCursor = !"0".equals(BGUtilities.GetString("pilot.taskstable.usecursor", "1"));
	}

    public void setProxyProvider(PL_TProxyProvider aProxyProvider)
    {
        iProxyProvider = aProxyProvider;
    }

    /**
     * Chunk and cache sizes both come from configuration and default to 100.
     */
    public int getChunkSize()
	{
		return BG_TTableModel.getIntValueFromCFS("Resources/Monitor/ChunckSize", 100, true);
	}

	public int getCacheSize()
	{
		return BG_TTableModel.getIntValueFromCFS("Resources/Monitor/CacheSize", 100, true);
	}

	public int openQuery(DB_TFilterSet aFilterSet, short[] aSortOrder) throws Exception
	{
		// A running query is closed first, so a reader has at most one open query.
		if (iQueryStarted)
		{
			this.closeQuery();
		}
		try
		{
			if (iProxy==null)
			{
				iProxy = new TM_TProxy(iProxyProvider.GetHost());
			}
            if (iUseCursor)
            {
    			int rows = iProxy.QueryTasksOpen(aFilterSet, aSortOrder);
	    		iQueryStarted = true;
		    	return rows;
            }
            else
            {
                iFilterSet = aFilterSet;
                iSortOrder = aSortOrder;
                iQueryStarted = true;
                // row count is not known in advance without a cursor
                return -2;
            }
		}
		catch(Exception e)
		{
			// On failure the reader is left with no started query, and the cause is wrapped in the
			// thrown exception.
			iQueryStarted = false;
			throw new Exception("Problem in startQuery:", e);
		}
	}

	public Object[] getPage(int aPage, int aChunkSize) throws Exception
	{
		if (iQueryStarted)
		{
            if (iUseCursor)
            {
    			Object [] [] data = iProxy.Query(aPage, aChunkSize);
	    		Object[] ret = new Object[data.length];
		    	// When the first cell of the first row is an Integer, that value alone goes into
		    	// slot 0 and the remaining rows follow, so rows [[57,...],r1,r2] give [57,r1,r2];
		    	// otherwise every row is copied as is.
		    	if (data[0][0] instanceof Integer)
			    {
				    ret[0] = (Integer)data[0][0];
    				System.arraycopy(data, 1, ret,1,data.length-1);
	    		}
		    	else
			    {
				    System.arraycopy(data, 0, ret,0,data.length);
    			}
	    		return ret;
            }
            else
            {
                List<Object[]> tasks = new ArrayList<Object[]>();
                int rows = iProxy.listTasks(tasks, iFilterSet, iSortOrder, aPage, aChunkSize);
                // Same layout as the cursor result: slot 0 holds the row count from listTasks,
                // then the page rows, so 40 rows and 2 tasks give [40,t1,t2].
                Object[] ret = new Object[tasks.size() + 1];
                ret[0] = rows;
                int n = 1;
                for (Object[] data : tasks)
                    ret[n++] = data;
                return ret;
            }
		}
		// Without a started query no page is read and null is returned.
		return null;

	}

	public int getRow(Object aKey) throws Exception
	{
		// Stays -1 unless a query is open and the key is a String; a server result of 5 becomes
		// row 4, while 0 or negative results pass through unchanged.
		int row = -1;
		if (iQueryStarted && aKey instanceof String)
		{
            if (iUseCursor)
            {
    			row = iProxy.QueryTasksFind((String)aKey);
	    		if (row>0)
		    	{
			    	row--; // client ID's start counting from 1
    			}
            }
            else
            {
    			row = iProxy.findTask(iFilterSet, iSortOrder, (String)aKey);
	    		if (row>0)
		    	{
			    	row--; // client ID's start counting from 1
    			}
            }
		}
		return row;
	}

	public void closeQuery()
	{
		try
		{
			if (iUseCursor && iProxy!=null)
			{
				iProxy.QueryTasksClose();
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
		if (iProxy != null)
		{
			iProxy.CancelConnection();
			// Dropping the proxy makes the next openQuery create a new one from the provider's
			// host.
			iProxy = null;
		}
		iQueryStarted = false;
	}
	
	PL_TProxyProvider getProxyProvider()  { return iProxyProvider; }

}
