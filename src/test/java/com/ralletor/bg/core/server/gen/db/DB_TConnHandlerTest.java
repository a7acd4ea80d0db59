/*
 * Checks that a connection handler given a database tree whose "ora" entry holds an Oracle thin
 * JDBC URL and a dbms name reports host and database in the debug info of the wrapped connection.
 */
package com.ralletor.bg.core.server.gen.db;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.util.Hashtable;

import org.junit.Test;

public class DB_TConnHandlerTest
{
	@Test
	public void wrapReadsHostAndDatabaseFromOracleUrl()
	{
		BG_TTree ext = new BG_TTree();
		ext.Add("jdbcurl", new BG_TTree("jdbc:oracle:thin:@dbhost:1521:ORCL"));
		ext.Add("dbms", new BG_TTree("Oracle10g"));
		BG_TTree dbs = new BG_TTree();
		dbs.Add("ora", ext);
		DB_TConnHandler handler = new DB_TConnHandler(new DB_TConnHandler.TJDBCHandler(new BG_TTree()), dbs, new BG_TTree());

		// The URL "jdbc:oracle:thin:@dbhost:1521:ORCL" is expected to give Host "dbhost:1521" and
		// DB "ORCL".
		Hashtable info = handler.Wrap("ora").GetDebugInfo();
		assertEquals("dbhost:1521", info.get("Host"));
		assertEquals("ORCL", info.get("DB"));
	}
}
