/*
 * Turns database settings trees into DI_TDatabaseInfo objects and offers static helpers that use
 * them: opening SQL Server connections through the URL built by DI_TDatabaseTest.CalcJDBCUrl,
 * reading the server's version and edition, and choosing between getNString and getString. Callers
 * pass in the DBMS trees (dbconf) and JDBC trees (jdbcs), and the helpers here read them again on
 * each call without caching.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Provides utility methods for general Database handling.
 *
 */
public class DI_TDatabaseUtilities {

    /**
     * Creates a database info object from a db info tree.
     * @param dbSettings Server configuration tree from which database info is extracted.
     * @return Database info with required fields of the server config tree.
     */
    public static DI_TDatabaseInfo createDatabaseInfo(BG_TTree dbSettings) {
    	String dbms = (String) dbSettings.GetDataOfChild("dbms", 47);
    	String host = (String) dbSettings.GetDataOfChild("host", 47);
    	String database = (String) dbSettings.GetDataOfChild("database", 47);
    	String instance = null;
    	if ( dbSettings.GetChild("instance") != null ) {
    		instance = (String) dbSettings.GetChild("instance").GetData();
    	}
    	// For SQL Server, a "host\instance" value is split at the backslash, so "db1\SQL1" gives
    	// host "db1" and instance "SQL1", unless the instance child already holds a non-empty
    	// value, which then wins.
    	if ( "MSSQLServer".equalsIgnoreCase(dbms) && host.contains("\\") ) {
    		String[] hostInst = host.split("\\\\");
    		host = hostInst[0];
    		if ( instance == null || instance.isEmpty() ) {
    			instance = hostInst[1];
    		}
    	}
    	// The port stays -1 when the child is missing or blank, and CalcJDBCUrl turns -1 into an
    	// empty port; a non-numeric value throws NumberFormatException.
    	int port = -1;
    	String portObj = null;
    	if ( dbSettings.GetChild("port") != null ) {
    		portObj = (String) dbSettings.GetChild("port").GetData();
    	}
    	if ( portObj instanceof String && !portObj.trim().isEmpty() ) {
    		port = Integer.parseInt(portObj.trim());
    	}
    	String user = (String) dbSettings.GetChild("user").GetData();
    	String password = null;
    	// A password that is neither a string nor a data block leaves the password null.
    	Object pwdObj = dbSettings.GetChild("password").GetData();
    	if ( pwdObj instanceof String ) {
    		password = (String) pwdObj;
    	} else if ( pwdObj instanceof BG_TDataBlock ) {
    		password = DataBlock2Str((BG_TDataBlock) pwdObj);
    	}
    	
    	final DI_TDatabaseInfo dbInfo = new DI_TDatabaseInfo(dbms, 
    		host, 
    		database, 
    		instance,
    		port,
    		user, 
    		password);
    	return dbInfo;
    }
    
    /**
     * Only SQL Server is handled; the URL is built without a database, so the connection opens in
     * whatever database the server assigns to the login.
     */
    public static Connection getConnection(DI_TDatabaseInfo dbInfo, BG_TTree dbconf, BG_TTree jdbcs) throws SQLException, Exception {
    	if ( "MSSQLServer".equalsIgnoreCase(dbInfo.getDbms()) ) {
    		return DriverManager.getConnection(DI_TDatabaseTest.CalcJDBCUrl(dbInfo, dbconf, jdbcs, false));
    	} else {
    		throw new Exception("Do not know how to create a connection for database management system: " + dbInfo.getDbms());
    	}
    }
    
    /**
     * Returns {version, edition} from one SERVERPROPERTY query converted to nvarchar; closing the
     * statement also closes the result set, and a missing row or a null value throws.
     */
    public static String[] getMSSQLVersionAndEdition(Connection con, BG_TTree dbconf, BG_TTree jdbcs) throws Exception {
    	PreparedStatement ps = null;
    	String version = null;
    	String edition = null;
    	try {
    		ps = con.prepareStatement("SELECT CONVERT(nvarchar, SERVERPROPERTY('productversion')), CONVERT(nvarchar, SERVERPROPERTY('edition'))");
    		ResultSet rs = ps.executeQuery();
    		if ( rs.next() ) {
    			version = getNString(rs, 1, "MSSQLServer", dbconf, jdbcs);
    			edition = getNString(rs, 2, "MSSQLServer", dbconf, jdbcs);
    		}
    	} finally {
    		if ( ps != null ) {
    			ps.close();
    		}
    	}
    	if ( version == null || edition == null ) {
    		throw new Exception("Could not determine SQL Server version/edition");
    	}
    	return new String[] { version, edition };
    }
    
    static String getNString(ResultSet rs, int index, String dbms, BG_TTree dbconf, BG_TTree jdbcs) throws SQLException {
		if ( isUseNString(dbms, dbconf, jdbcs) ) {
			return rs.getNString(index);
		} else {
			return rs.getString(index);
		}
    }
    
    /**
     * A DBMS uses N-strings when its UnicodePrefix is non-empty, with SQL Server defaulting to "n"
     * when unset, unless its JDBC entry's NString value is "SQLFeatureNotImplemented". An
     * explicitly empty prefix turns it off, even for SQL Server.
     */
    static boolean isUseNString(String dbms, BG_TTree dbconf, BG_TTree jdbcs) {
       	BG_TTree dbspec = dbconf.GetChild(dbms);
    	String nstringPrefix = (String) dbspec.GetDataOfChild("UnicodePrefix", 47);
    	if ( "MSSQLServer".equals(dbms) && nstringPrefix == null ) {
    		nstringPrefix = "n";
    	}
    	boolean useN = nstringPrefix != null && !nstringPrefix.isEmpty();
    	if ( useN ) {
    		BG_TTree jdbc = jdbcs.GetChild((String) dbspec.GetDataOfChild("JDBC", 47));
    		String nstring = (String) jdbc.GetDataOfChild("NString", 47);
    		if ( "SQLFeatureNotImplemented".equals(nstring) ) {
    			useN = false;
    		}
    	}
    	return useN;
    }
	    
    /**
     * Performs the same conversion as DI_TDatabaseTest.DataBlock2Str: UTF-8 decoding of the first
     * GetSize bytes, then each char inverted, so 0xFF9E becomes 0x0061.
     */
    private static String DataBlock2Str(BG_TDataBlock block) {
		String str = null;
		try {
			str = new String(block.GetData(), 0, block.GetSize(), "UTF8");
		} catch (Exception e) {
			// UTF8 is always supported
		}
		// every character is stored bit-inverted
		char[] ch = new char[str.length()];
		str.getChars(0, ch.length, ch, 0);
		for ( int i = 0; i < ch.length; ++i ) {
			ch[i] = (char) (~((short)ch[i]) & 0xFFFF); 
		}
		return new String(ch);
	}

}
