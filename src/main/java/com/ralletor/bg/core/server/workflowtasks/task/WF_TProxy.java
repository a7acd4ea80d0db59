package com.ralletor.bg.core.server.workflowtasks.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.util.Hashtable;
import java.util.Vector;

/** 
 * Workflow Task client proxy class. Use this class to call the server side methods of a Workflow Task.
 */
public class WF_TProxy {
	
	/**
	 * Every remote call goes through this client, so all methods share one connection to the
	 * "WFTasks" service.
	 */
	private BGM_TClient mClient;
	
	public WF_TProxy(String ConnectionAddress) throws Exception {
		mClient = new BGM_TClient(ConnectionAddress, "WFTasks");
	}
	/**
	 * Cancels the connection.
	 */
	public void cancelConnection() {
		mClient.CancelConnection();
	}
	
	/**
	 * Queries the Microsoft SQL database information from the server.
	 * @return A vector where each item holds the information of a single database.
	 * @throws Exception
	 */
	public Vector<Hashtable<String,Object>> queryMSSQLInfos() throws Exception {
		Hashtable cmd = new Hashtable();
		// Key "M" carries the server method name and "P1", "P2" carry the arguments in order, so
		// the keys must match what the server reads.
		cmd.put("M", "queryMSSQLInfos");
		// Only the Vector type is checked here; a wrong element type fails later, where the caller
		// reads an item.
		return (Vector<Hashtable<String,Object>>) mClient.RPC(cmd);
	}

	/**
	 * Asks the server to check the given database.
	 * @param sDBName The name of the database.
	 * @return The result of the check as returned by the server.
	 * @throws Exception
	 */
	public Hashtable<String,Object> checkDatabase(String sDBName) throws Exception {
		Hashtable cmd = new Hashtable();
		cmd.put("M", "checkDatabase");
		cmd.put("P1", sDBName);
		return (Hashtable<String,Object>) mClient.RPC(cmd);
	}
	
	/**
	 * Asks the server to check the given database, passing an additional tree parameter.
	 * @param sDBName The name of the database.
	 * @param aJavaBean The tree that is passed along to the server.
	 * @return The result of the check as returned by the server.
	 * @throws Exception
	 */
	public Hashtable<String,Object> checkDatabase(String sDBName, BG_TTree aJavaBean) throws Exception {
		Hashtable cmd = new Hashtable();
		cmd.put("M", "checkDatabase");
		cmd.put("P1", sDBName);
		// The tree rides as "P2" next to the name, so the server tells this overload from the
		// other by that key.
		cmd.put("P2", aJavaBean);
		return (Hashtable<String,Object>) mClient.RPC(cmd);
	}
}
