package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * A database whose DBMS and JDBC settings come from trees read from ".cfs" files, unless the
 * caller passes them in. GetAlerter always returns null.
 */
public class DB_TSADB extends DB_TDB
{
	private static File sDBMSSources = null;
	
	public DB_TSADB(String aDBUrl, 				// JDBC URL
                    String aDBMSName,			// DBMS name
                    long   aPoolTimeout,        // timeout
                    int    aMaxNbrInPool,       // maximum in pool
    				String aDBHost,			    // DB Host ( or description )
    				String aDBName)             // DB Name
	{
		this(aDBUrl, aDBMSName, aPoolTimeout, aMaxNbrInPool, aDBHost, aDBName, null, null);
	}

	public DB_TSADB(String aDBUrl, 				// JDBC URL
                    String aDBMSName,			// DBMS name
                    long   aPoolTimeout,        // timeout
                    int    aMaxNbrInPool,       // maximum in pool
    				String aDBHost,			    // DB Host ( or description )
    				String aDBName,             // DB Name
					BG_TTree aDBMSInfo,         // DBMS Info
					BG_TTree aJDBCInfo)	        // JDBC Info
	{
		// Order matters: the host defaults to the DB name, and the DBMS info is set before the
		// JDBC info overrules its null-able entries.
		super(aPoolTimeout, aMaxNbrInPool);
		BG_TTree dbmsInfo, jdbcInfo;
		
		// modify some parameters
		iDBName = aDBName;

		// first retrieve the info for this dbms
		if   (aDBMSInfo == null)
			 dbmsInfo = CalcDBMSInfo(aDBMSName);
		else dbmsInfo = aDBMSInfo;
		
		// then the info for the host
		if   (aDBHost == null)
			aDBHost = iDBName;
		// When no host is given the DB name is used as the host.
		SetDBHost(aDBHost);
		
		// then the info for the DBMS
		SetDBMSInfo(aDBMSName, dbmsInfo);
		
		// set the URL used for later access
		SetDBUrl(aDBUrl);
		
		// retrieve info concerning this JDBC driver
		if   (aJDBCInfo == null)
			  jdbcInfo = CalcJDBCInfo(aDBUrl);
		else  jdbcInfo = aJDBCInfo;
		
		// overrule the dbms info with the null-able info in the jdbc info
		OverruleDBMSInfo(jdbcInfo);
		
		// if present then overrule the DB shutdown url with the url in the jdbcInfo
		String lShutDownUrl = jdbcInfo != null ? (String) jdbcInfo.GetDataOfChild("shutdownurl", 47) : null;
		if   (lShutDownUrl != null)
		{
			// The shutdown URL is only replaced when the JDBC info has one.
			SetDBShutDownUrl(lShutDownUrl);
		}
		
		// Now change the state
		SetState((byte) 2);
	}
	
	/**
	 * Get Alerter
	 * For SADBs always null
	 * 
	 * @see com.ralletor.bg.core.server.gen.db.DB_TDB#GetAlerter()
	 */
	public DB_IAlerter GetAlerter()
	{
		return null;
	}
	
    private static BG_TTree CalcDBMSInfo(String aDBMS)
    {
    	BG_TTree dbms = null;
    	String name;
    	// "MSSQLServer" in any case reads the file named with "sqlserver"; every other name is
    	// used as given.
    	if      ("MSSQLServer".equalsIgnoreCase(aDBMS))
    		     name = "sqlserver";
    	else     name = aDBMS;
    	// A read failure is logged and gives null; a missing file gives an empty tree.
    	try      { dbms = CalcFromFile("dbms_", name);        }
		catch    (Throwable wling) {sLogger.error("Problem loading dbms-info for " + name, wling);}
		return dbms;
    }

    private static BG_TTree CalcJDBCInfo(String url)
    {
    	BG_TTree jdbc = null;
    	try      
    	{
    		// extract the part between the first two colons
	    	int i2 = url.indexOf(':');
    		// Example: "jdbc:oracle:thin:@h" gives "oracle", read from "jdbc_oracle.cfs". With
    		// fewer than two colons substring throws; this is logged and null returned.
    		int i3 = url.indexOf(':', i2 + 1);
    		String name = url.substring(i2+1, i3);
    		jdbc = CalcFromFile("jdbc_", name);
		}
		catch    (Throwable wling) {sLogger.error("Problem loading jdbc-info for " + url, wling);}
		return jdbc;
    }
    
    /**
     * load info from a bintext-java-disk-file
     * ( human readable text files )
     * @param prefix is the prefix of the file in the root
     * @param name  is the name within the product-line
     * @return the tree read from the file, or an empty tree when none was found
     * @throws Exception when reading the file failed
     */
    private static BG_TTree CalcFromFile(String prefix, String name) throws Exception
    {
    	BG_TTree result = null;
    	FileInputStream f = null;
    	File file = null;

    	try
    	{
			// No root directory means no file and so an empty tree.
			if ((file = C2File(prefix, name)) != null) 
    		 {
    			 f = new FileInputStream(file);
    			 BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(f);
    			 Object o = in.ReadObject();
    			 if ( o != null)
    			 {
    				 // when the first object is not a tree, the tree is expected as the second one
    				 if ( ! ( o instanceof BG_TTree) )
    					 o = in.ReadObject();
    				 // A stream starting with something other than a tree gets one more read;
    				 // anything else gives the empty tree.
    				 if ( o != null && o instanceof BG_TTree ) 
					 {
						 result = (BG_TTree) o;
		    			 sLogger.info("Read " + prefix + " info from " + file);
					 }
    			 }
    		 } 
		}
		catch (Throwable e)
		{
			// The message names the file; the original cause is not attached.
			throw new Exception("Failed reading " + file); 
		}
		finally
		{
			// closing file
			try { if (f != null) f.close(); }
			catch (Throwable swallow) {}
		}
		return result != null ? result : new BG_TTree();
    }
    /**
     * based on the provided name calculate the name of the related file containing all 
     * the necessary DBMS-info
     * 
     * Note: when no file exists for the name, names starting with oracle
     * 		 fall back on oracle10g and names starting with sqlser on sqljdbc4
     * @param prefix is the prefix needed of the file in the root
     * @param name  is the name within the product-line
     * @return the file, or null when the root directory is undefined
     */
    private static File C2File(String prefix, String name)
    {
    	// The directory is cached in a static field only once it is found to exist; until then it
    	// is searched again on every call.
    	File file = null, setup;
    	if   (sDBMSSources == null)
    	{
    		// calculate that directory
    		String root = null;
    		// dbms.cfs names the directory itself; otherwise "dat/setup" is appended to
    		// bg.client.root or to BG_TUtils.CalcRoot.
    		if ((root = System.getProperty("dbms.cfs")) == null) 
    		{
    			if ((root = System.getProperty("bg.client.root")) == null) 
    			{
    				root = BG_TUtils.CalcRoot(null);
    			}
    			setup = new File(root + File.separator + "dat" + File.separator +	"setup");
    		}
    		else
    		{
    			setup = new File(root);
    		}
    		
    		if   (setup.isDirectory())
    		{
    			sDBMSSources = setup;
    		}
    		else if (sLogger != null)
    		{
    			sLogger.info("C2File:root directory undefined:" + root);
    		}
    	}
   
    	// now find the file
    	if (sDBMSSources != null)
    	{
    		// Example: prefix "jdbc_" and name "oracle11" try "jdbc_oracle11.cfs", then
    		// "jdbc_oracle10g.cfs". The fallback is not checked for existence, and a name matching
    		// no fallback keeps its missing file; opening either makes CalcFromFile throw.
    		file = new File(sDBMSSources, prefix + name + ".cfs");
    		if (!file.exists())
    		{
    			if	     (name.startsWith("oracle"))
    			     file = new File(sDBMSSources, prefix + "oracle10g.cfs");
   				else if (name.startsWith("sqlser"))
   			         file = new File(sDBMSSources, prefix + "sqljdbc4.cfs");
    		}
    	}
    	return file;
    }
}
