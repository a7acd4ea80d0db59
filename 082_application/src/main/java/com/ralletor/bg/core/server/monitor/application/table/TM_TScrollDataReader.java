package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

/**
 * Class that implements the retrieval of the data and interfaces it 
 * to a BG General Reusable Component. 
 * This is the communication class between 'Task Manager' and 'General'.
 */
public class TM_TScrollDataReader implements BG_ITableDataReader, BG_IFreeable {
	/** Task Manager proxy user for access to 'Task-Server' database. */
	private TM_TProxy iTM;
	/**
	 * Set only once QueryTasksOpen succeeds. While false, GetChunck returns null and GetRowFor
	 * returns -1.
	 */
	private boolean iQueryStarted = false;
	private PL_TProxyProvider iProxyProvider;


	/**
	 * Constructor.<br>
	 * @param proxyProvider Proxy provider for use by data reader
	 */
	public TM_TScrollDataReader (PL_TProxyProvider proxyProvider)
	{
		super ();
		iProxyProvider = proxyProvider;
	}

	/**
	 * Set the proxyProvider.<br>
	 * @param proxyProvider Proxy provider for use by data reader
	 */
	public void SetProxyProvider (PL_TProxyProvider proxyProvider)
	{
		iProxyProvider = proxyProvider;
	}

	/**
	 * Get the proxyProvider.<br>
	 * @return proxyProvider Proxy provider for use by data reader
	 */
	PL_TProxyProvider GetProxyProvider ()
	{
		return iProxyProvider;
	}

	/**
	 * Free method.<br>
	 *
	 */
	@Override
	public void BGFree()
	{
		FreeTM();

		iProxyProvider = null;
	}

	/**
	 * Cancels the connection and drops the proxy, so the next startQuery builds a new one.
	 */
	private void FreeTM()
	{
		if (iTM != null)
		{
			iTM.CancelConnection();
			iTM = null;
		}
	}

	/**
	 * Cancel the query.<br>
	 */
	public void cancelQuery()
	{
		FreeTM();
		iQueryStarted = false;
	}
	
	/**
	 * Get the next otherwise unavailable chunck of rows.<br> 
	 * @param	from	The row number insight the rows we wan't to retrieve.
	 * @param	count	The number of rows we wan't to retrieve (must be < chunck size).
	 * @return	An object array with the retrieved rows. 
	 * The objects are not complete, they contain only the 	
	 * data relevant to the client GUI.
	 */
	public Object[] GetChunck(int from, int count) throws Exception
	{
		Object[] res = null;
		
		if (iQueryStarted) 
		{
			Object[][] rows = iTM.Query (from, count);
			res = new Object[rows.length];
			// When the first cell is an Integer, res[0] holds that Integer instead of its row, and
			// the other rows are copied as they are. For example, 3 rows give {Integer, row1,
			// row2}.
			if ((rows[0][0]) instanceof Integer) {
				res[0] = (Integer)rows[0][0];
				System.arraycopy(rows, 1, res, 1, rows.length - 1);
			}
			else
				System.arraycopy(rows, 0, res, 0, rows.length);
		}
		
		return res;
	}

	/**
	 * Is called by the concrete table model to start a query.
	 *
	 */
	public int startQuery(
		boolean showSubTasks,
		DB_TFilterSet filterSet, 
		short[] sorting)
		 	throws Exception
	{
		int nbr = -1;
		
		// An open query is closed before a new one is opened on the same proxy.
		if (iQueryStarted) {
			stopQuery ();
		}
		
		try
		{
			// The proxy is kept across queries and only built again after FreeTM. If BGFree has
			// run, the provider is null and this fails until SetProxyProvider is called.
			if (iTM == null)
			{
				iTM = new TM_TProxy (iProxyProvider.GetHost());
			}

			nbr = iTM.QueryTasksOpen(filterSet, sorting);
			iQueryStarted = true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			iQueryStarted = false;
			throw new Exception ("Problem in startQuery:", e);
		}
		return nbr;
	}

	/**
	 * Is called by the concrete table model to stop the query.
	 *
	 */
	public void stopQuery()
	{
		
		// The connection stays open here; only the query is closed. If closing throws, the flag
		// stays true.
		try {
			if (iTM != null)
			{
				iTM.QueryTasksClose();
			}
			iQueryStarted = false;
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/** Find the row number for the given Key object (here a Task ID).
	 * @param key Key to find in the model's data (here the Task ID).
	 */
	public int GetRowFor(Object key) {
		int i = -1;
		if (iQueryStarted) {
			// Keys that are not Strings, and failed lookups, give -1.
			if (key instanceof String) {
				try {
					i = iTM.QueryTasksFind((String)key);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return i;
	}

	/**
	 * Stops the query and releases the access to the DB.
	 */
	protected void StopIt() throws Exception
	{
		iQueryStarted = false;
		FreeTM();
	}
	
	/**
	 * Returns the size used to fetch chunks of data.<br>
	 * @return Chunk Size
	 */
	public int GetChunckSize()
	{
		return BG_TTableModel.GetIntValueFromCFS (
			"Resources/Monitor/ChunckSize", 100, true);
	}
	
	/**
	 * Returns the size used for caching chunks of data.<br>
	 * @return Cache Size
	 */
	public int GetCacheSize()
	{
		return BG_TTableModel.GetIntValueFromCFS (
			"Resources/Monitor/CacheSize", 100, true);
	}

}
