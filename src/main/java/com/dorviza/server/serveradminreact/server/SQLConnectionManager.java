package com.dorviza.server.serveradminreact.server;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;
import com.mchange.v2.c3p0.PooledDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Manager for connection pooling of SQL Databases
 */
public class SQLConnectionManager
{
	private final static Logger sLogger = Logger.getLogger(SQLConnectionManager.class);

	/**
	 * C3P0 Datasources are not synchronized
	 */
	private final HashMap<String, ComboPooledDataSource> iDataSourceMap = new HashMap<String, ComboPooledDataSource>();

	/**
	 * 
	 * Destroy this manager and shutdown the connections.
	 */
	public void dispose()
	{
		for (ComboPooledDataSource lSource : iDataSourceMap.values())
		{
			try
			{
				DataSources.destroy(lSource);
			}
			catch (SQLException e)
			{
				sLogger.error("Failed to destroy datasource:" + lSource, e);
			}
		}

		iDataSourceMap.clear();
	}

	/**
	 * Statistics of the JDBC connections.
	 * 
	 * @throws SQLException
	 */
	@SuppressWarnings({ "unchecked" }) // c3p0 is not yet updated to generics
	public Collection<Map<String, Object>> getStatistics() throws SQLException
	{
		// The registry holds every c3p0 pool in the JVM, not only the ones created by this
		// manager.
		Set<Object> lPooledDataSources = C3P0Registry.getPooledDataSources();
		Collection<Map<String, Object>> lResult = new HashSet<Map<String, Object>>(1);
		for (Object object : lPooledDataSources)
		{

			PooledDataSource lPDS = (PooledDataSource) object;
			Map<String, Object> lStat = new HashMap<String, Object>(4);
			lStat.put("Source", lPDS.toString());
			lStat.put("Number of connections", lPDS.getNumConnectionsDefaultUser());
			lStat.put("Number of busy connections", lPDS.getNumBusyConnectionsDefaultUser());
			lStat.put("Number of idle connections", lPDS.getNumIdleConnectionsDefaultUser());

			lResult.add(lStat);

		}
		return lResult;
	}

	/**
	 * Soft-resets the JDBC Connection pool of the given URL.
	 */
	public void reset(String aURL) throws SQLException
	{
		ComboPooledDataSource lSource = iDataSourceMap.get(aURL);
		if (lSource != null)
		{
			// Unknown URLs are ignored. The pool stays registered and refills with new
			// connections.
			lSource.softResetAllUsers();
		}
	}

	/**
	 * Shutdown all connections. The JDBC pool is recreated automatically later.
	 * 
	 * @param aURL
	 */
	public void hardReset(String aURL)
	{
		hardReset(aURL, true);
	}

	/**
	 * Shutdown all or only the idle connections. The JDBC pool is recreated
	 * automatically later.
	 * 
	 * @param aURL
	 */
	public void hardReset(String aURL, boolean aClosed)
	{
		ComboPooledDataSource lSource = iDataSourceMap.get(aURL);
		if (lSource != null)
		{
			if (sLogger.isDebugEnabled())
			{
				int lCount = 0;
				try
				{
					lCount = aClosed ? lSource.getNumConnections() : lSource.getNumIdleConnections();
				}
				catch (SQLException s)
				{
					sLogger.debug("", s);
				}
				if (lCount > 0)
					sLogger.debug("Closing " + lCount + "from " + aURL);
			}

			// With aClosed true, connections currently checked out are closed as well. With false,
			// they are left to their users.
			lSource.resetPoolManager(aClosed);
		}
	}

	/**
	 * Connect to a database
	 * 
	 * @param aUrl
	 *            with all properties
	 * @return Returns a cached connection
	 * @throws SQLException
	 *             when the connection could not be established
	 */
	public synchronized Connection getConnection(String aUrl) throws SQLException
	{
		Connection lResult = null;

		ComboPooledDataSource lSource = iDataSourceMap.get(aUrl);
		if (lSource != null)
		{
			return lSource.getConnection();
		}
		else
		{

			try
			{
				lSource = new ComboPooledDataSource();
				lSource.setJdbcUrl(aUrl);
				// The first connection doubles as a check that the URL works before the pool is
				// cached.
				lResult = lSource.getConnection();
			}
			catch (SQLException s)
			{
				// The pool reports its own acquisition error. The driver's underlying SQLException
				// is preferred because it carries the database error code.
				Throwable t = lSource.getLastAcquisitionFailure(lSource.getUser(), lSource.getPassword());
				// close the freshly started system
				DataSources.destroy(lSource);
				// if there is an exception, return the database error and not
				// the pooling exception
				if (t instanceof SQLException)
				{
					throw (SQLException) t;
				}
				else
				{
					throw s;
				}
			}
			// only add when working
			iDataSourceMap.put(aUrl, lSource);

		}

		return lResult;
	}

	/**
	 * test if a database is accessible or the username and password are
	 * correct.
	 * 
	 * @param aUrl
	 *            url with credentials
	 * @return {@code true} if user name and password can connect to the DB
	 * @throws SQLException
	 *             if the connection raised an exception
	 */
	public boolean TestConnection(String aUrl) throws SQLException
	{
		boolean lResult = false;
		try
		{
			// Goes through DriverManager directly, so no pool is created or reused.
			DriverManager.getConnection(aUrl).close();
			lResult = true;
		}
		catch (SQLException e)
		{
			// SQL Server error 18456 is a failed login, which is reported as false. Every other
			// failure propagates.
			if (e.getErrorCode() != 18456) // LOGON FAILED
			{
				throw e;
			}
		}
		return lResult;
	}

}
