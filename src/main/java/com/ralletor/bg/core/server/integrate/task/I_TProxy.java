package com.ralletor.bg.core.server.integrate.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.util.Hashtable;
import java.util.Vector;

/** class to call I Task methods
 * 
 */
public class I_TProxy {
	private BGM_TClient mClient;

	public I_TProxy(String server) throws Exception {
		mClient = new BGM_TClient(server, "IntegrateTasks");
	}
	/** connection is closed
	 * 
	 */
	public void cancelConnection() {
    	mClient.CancelConnection();
	}
	/** get informations about the MS SQL instances
	 * @return vector of hashtables
	 */
	public Vector<Hashtable<String, Object>> queryMSSQLInfos() throws Exception {
		Hashtable message = new Hashtable();
		// "M" names the remote method; "P1" and "P2" carry its arguments in order.
		message.put("M", "queryMSSQLInfos");
		// Only the Vector type is checked here; a reply with other element types fails later,
		// where entries are read.
		return (Vector<Hashtable<String, Object>>)mClient.RPC(message);
	}
	/** check database
	 * @param database database to check
	 * @return hashtable with the server/database informations
	 */
	public Hashtable<String, Object> checkDatabase(String database) throws Exception {
		Hashtable message = new Hashtable();
		message.put("M", "checkDatabase");
		// Hashtable rejects null values, so a null database throws NullPointerException before any
		// request is sent.
		message.put("P1", database);
		return (Hashtable<String, Object>)mClient.RPC(message);
	}
	/** check database together with a tree
	 * @param database database to check
	 * @param tree tree sent with the request
	 * @return hashtable with the server/database informations
	 */
	public Hashtable<String, Object> checkDatabase(String database, BG_TTree tree) throws Exception {
		Hashtable message = new Hashtable();
		message.put("M", "checkDatabase");
		message.put("P1", database);
		// A null tree throws here too.
		message.put("P2", tree);
		return (Hashtable<String, Object>)mClient.RPC(message);
	}
}
