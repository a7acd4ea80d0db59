/*
 * Carries out one maintenance action, given as an action code plus one argument; index rebuilding
 * is the only action it acts on. Its argument is a comma-separated tag list or "all". A throwaway
 * plugin gathers the resource databases. Each tag is then either reindexed by a server over RPC or
 * opened directly, configured from the config-server proxy when one is set or else from a locally
 * read config tree cached in iCFSRoot. Callers set the scheduled flag, data root and proxy before
 * run; errors are logged per tag and never thrown out of run.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_IAlerter;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

class SM_TActor {

	private static Logger sLogger = Logger.getLogger(SM_TActor.class);
	/**
	 * Target server for the FastTrack RPC, overridable with the appsrv.name system property.
	 */
	private static String sAppSrv = System.getProperty("appsrv.name", "ApplicationServer");
	
	/**
	 * When true, in-process Derby databases with no derivable server are skipped instead of
	 * reindexed locally.
	 */
	private boolean iScheduled;
	private File iDataRoot;
	private CFS_TProxy iCFSProxy;
	private BG_TTree iCFSRoot;

	private String iAc;
	private String iAcArg1;

	SM_TActor(String aAc, String aAcArg1) {
		iScheduled = false;
		iAc = aAc;
		iAcArg1 = aAcArg1;
	}

	void setScheduled(boolean aScheduled) {
		iScheduled = aScheduled;
	}

	void setDataRoot(File aDataRoot) {
		iDataRoot = aDataRoot;
	}

	void setCFSProxy(CFS_TProxy aCFSProxy) {
		iCFSProxy = aCFSProxy;
	}

	/**
	 * Action codes other than sRunRebuildIndices only produce the start and finish log lines.
	 */
	void run() {
		String theAction = "Action: "+iAc+" args: "+iAcArg1;
		if (iScheduled) {
			theAction = "Scheduled run "+theAction;
		}
		sLogger.info(theAction);
		try {
			if (SM_TWorker.sRunRebuildIndices.equals(iAc)) {
				RebuildIndices(iAcArg1);
			}
		} catch (Throwable t) {
			sLogger.error("Problem in "+theAction, t);
		}
		sLogger.info("Finished "+theAction);
	}

	/**
	 * Example: "all" with descriptions A and B becomes "A,B,". The split drops the trailing empty
	 * string, and empty items as in "A,,B" fail the length check. Each tag has its own try, so one
	 * failing tag does not stop the others.
	 */
	private void RebuildIndices(String aTags) {
		// create a dummy plugin to get the resources
		TDummyPlugin theDP = new TDummyPlugin();
		theDP.setDATAROOT(iDataRoot);
		// gather configuration resources
		theDP.CalcTheConfigResources();
		// gather resource databases
		ArrayList<BR_IBRPlugin.TDBDesc> theDescs = theDP.getResourceDatabases();
		// check tag "all"
		String theTags = aTags; 
		if ("all".equalsIgnoreCase(aTags)) {
			theTags = AllTags2Str(theDescs);
		}
		String[] theTagArr = theTags.split(",");
		for(int i = 0; i < theTagArr.length; i++) {
			try {
				if (theTagArr[i].length() > 0) {
					sLogger.info("Rebuilding indices for "+theTagArr[i]);
					// Matched exactly and case-sensitively, before any resource lookup.
					if ("FastTrack".equals(theTagArr[i])) {
						// FastTrack is reindexed via RPC on the application server
						ReindexRPC(theTagArr[i], sAppSrv);
					} else {
						DB_TFSDB theDB = SetupDBLink(theTagArr[i], theDescs, theDP);
						if (theDB == null) {
							sLogger.warn("Skipping rebuilding indices for "+theTagArr[i]);
						} else {
							// If a server name can be derived from the resource key, the reindex
							// runs there over RPC and local access is skipped. Without one, a
							// scheduled run skips the tag, while a manual run falls through to
							// local access.
							if (theDB.isDerby()) {
								String theServer = Tag2ServerName(theTagArr[i], theDescs);
								if (theServer != null) {
									// try RPC
									ReindexRPC(theTagArr[i], theServer);
									continue;
								} else if (iScheduled) {
									sLogger.info("Skipping "+theTagArr[i]+" : in-process Derby");
									continue;
								}
							}
							// The dummy alerter discards any alerts raised by the database layer.
							theDB.SetAlerter(new TDummyAlerter());
							theDB.SetupDBSpec();
							if (theDB.WaitUntilReachable(1000)) {
								sLogger.info("Connected to "+BR_TUtl.CutPwStr(theDB.GetDBUrl()));
								theDB.Reindex(theTagArr[i]);
							} else {
								sLogger.error("Rebuild of indices for "+theTagArr[i]+" failed (no connection)");
							}
							theDB.CloseDown(-1);
						}
					}
				}
			} catch (Throwable t) {
				sLogger.error("Problem rebuilding indices for "+theTagArr[i], t);
			}
		}
	}

	/**
	 * The server name goes in as the second address argument of CreateConnection, with the host
	 * taken from the bg.server property (default localhost). Errors before the connection exists
	 * are swallowed without logging. The client is cancelled whenever CreateConnection returned
	 * one.
	 */
	private void ReindexRPC(String aTag, String aServerName) {
		BGM_TClient theClient = null;
		boolean theConnected = false;
		try {
			theClient = CreateConnection(System.getProperty("bg.server","localhost"), aServerName);
			// from here on the connection has been established
			theConnected = true;
			sLogger.info("RPC-Indexing for "+aTag);
			Hashtable theArgs = new Hashtable(2);
			theArgs.put("M","Reindex");
			theClient.RPC(9999990, theArgs);
		} catch (Throwable t) {
			// only report when we were connected
			if (theConnected) {
				String theMsg = aServerName+":Reindex failed:" + t.getMessage();
				sLogger.error("Problem reindexing for "+aTag+" : "+theMsg);
			}
		} finally {
			if (theClient != null) {
				theClient.CancelConnection();
				theClient = null;
			}
		}
	}

	// A dummy plugin to get the resources and resource-databases
	private static class TDummyPlugin extends BR_IBRPlugin implements Observer {

		/**
		 * Only an Object[] whose first element is "Resources" is used; its second element becomes
		 * the plugin's config resources.
		 */
		@Override
		public void update(Observable aObs, Object aArg) {
			Object[] theMsg = (Object[]) aArg;
			if ("Resources".equals(theMsg[0])) {
				setConfigResources((Hashtable) theMsg[1]);
			}
		}
		
		/**
		 * Runs the config parser with this plugin as observer, so the resources arrive through
		 * update. A parse error is only logged, and the table returned is whatever the plugin
		 * holds afterwards.
		 */
		private Hashtable<String, Element> CalcTheConfigResources()
		{
			BR_TConfigParser theCP = new BR_TConfigParser();
			theCP.setObserver(this);
			try {
				theCP.ParseForElement("xyz");
			} catch (Throwable t) {
				SM_TActor.sLogger.error("", t);
			}
			return getConfigResources();
		}

	}

	/**
	 * Returns null when the tag has no resource or the proxy yields no value. With a proxy, the
	 * value stored under the resource key builds the database. Otherwise the tree is read once and
	 * cached, and the resource entry gives a path. That path's dbms child leads to a DBMS entry
	 * and its JDBC child to a JDBC entry; all three entries are passed to DB_TFSDB.
	 */
	private DB_TFSDB SetupDBLink(String aTag, ArrayList<BR_IBRPlugin.TDBDesc> aDescs, BR_IBRPlugin aPlugin) throws Exception {
		DB_TFSDB theDB = null;
		String theVal = null;
		String theResource = Tag2DBResource(aTag, aDescs);
		if (theResource == null) {
			sLogger.warn("No resource found for "+aTag);
		} else if (iCFSProxy != null) {
			try {
				theVal = (String) iCFSProxy.Get(theResource);
			} catch (Throwable t) {
				sLogger.debug("Problem fetching key "+theResource, t);
			}
			if (theVal != null) {
				theDB = new DB_TFSDB(theVal);
			}
		} else {
			if (iCFSRoot == null) {
				iCFSRoot = aPlugin.ReadCFSTree();
			}
			BG_TTree theCFSEl = iCFSRoot.GetChild(theResource, '/');
			if (theCFSEl == null) {
				sLogger.warn("No values found ("+aTag+") for resource "+theResource);
			} else {
				String theResPath = (String) theCFSEl.GetData();
				// this comes from the CFS so it must have a leading '/' removed here to find it in our local tree...
				if (theResPath.startsWith("/")) {
					theResPath = theResPath.substring(1);
				}
				theCFSEl = iCFSRoot.GetChild(theResPath, '/');
				String theDBMS = (String) theCFSEl.GetDataOfChild("dbms", '/');
				BG_TTree theDBMSEl = iCFSRoot.GetChild("Resources/DBMS/"+theDBMS, '/');
				// get the JDBC resource
				String theJDBC = (String) theDBMSEl.GetDataOfChild("JDBC", '/');
				BG_TTree theJDBCEl = iCFSRoot.GetChild("Resources/Java/JDBCS/"+theJDBC, '/');
				theDB = new DB_TFSDB(theCFSEl, theJDBCEl, theDBMSEl);
			}
		}
		return theDB;
	}

	/**
	 * The first description matching wins, compared case-insensitively against both the current
	 * and the old description.
	 */
	private static String Tag2DBResource(String aTag, ArrayList<BR_IBRPlugin.TDBDesc> aDescs)
	{
		String theRes = null;
		for(BR_IBRPlugin.TDBDesc theDesc: aDescs) {
			if (aTag.equalsIgnoreCase(theDesc.iDesc) || aTag.equalsIgnoreCase(theDesc.iOldDesc)) {
				theRes = theDesc.iKey;
				break;
			}
		}
		return theRes;
	}
	
	private static String AllTags2Str(ArrayList<BR_IBRPlugin.TDBDesc> aDescs) {
		StringBuffer theSB = new StringBuffer(60);
		for(BR_IBRPlugin.TDBDesc theDesc: aDescs) {
			theSB.append(theDesc.iDesc);
			theSB.append(",");
		}
		return theSB.toString();
	}
	
	/**
	 * Takes the text between the first and second '/' of the resource key: "a/b/c/d" gives "b". A
	 * key with fewer than two slashes, or an unknown tag, gives null.
	 */
	private static String Tag2ServerName(String aTag, ArrayList<BR_IBRPlugin.TDBDesc> aDescs)
	{
		String theRes = Tag2DBResource(aTag, aDescs);
		String theServerName = null;
		if (theRes != null) {
			// extract the server name
			try {
				Pattern thePattern = Pattern.compile(".*?/(.*?)/.*");
				Matcher theMatcher = thePattern.matcher(theRes);
				if (theMatcher.matches()) {
					theServerName = theMatcher.group(1);
				}
			} catch (Throwable t) {}
		}
		return theServerName;
	}

	private static class TDummyAlerter implements DB_IAlerter {
		public void SendAlert(String aSubject, String aMessage, Vector aAddresses, String aOrigin, Vector aAttachedFiles, Exception aException)
		{
		}
	}

	/**
	 * Set for a single connect attempt; Reconnect opens the connection before the client is
	 * returned.
	 */
	private static BGM_TClient CreateConnection(String aHost, String aPort) throws Exception {
		BGM_TClient theClient = new BGM_TClient();
		theClient.SetConnectAttempts(1);
		theClient.SetConnectInterval(4000);
		theClient.SetConnectionAddress(aHost, aPort, 0, 2);
		theClient.Reconnect();
		return theClient;
	}

}
