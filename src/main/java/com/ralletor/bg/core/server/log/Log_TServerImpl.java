/*
 * Serves the log server's remote calls and its event-broker events, turning each into a file under
 * the log folder or a local name from a URL, and handing that file to the one Log_TEngine built in
 * the constructor. The constructor sizes the engine from system properties, Start must run before
 * writes are served, and ShutDown both stops the engine and makes Process refuse further calls.
 * Task IDs map to "<id>.log" inside the log folder, and share names are resolved once through the
 * configuration server and then cached. RemoveAllBefore calls are serialized on a private lock.
 */
package com.ralletor.bg.core.server.log;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
* This class contains the logic of the log-server.
*/

class Log_TServerImpl implements BGM_IHandler,EB_IHandler{
   private static Logger sLogger = Logger.getLogger(Log_TServerImpl.class);
	/**
	 * Cleared by ShutDown and by the StopIt request; once false, every Process call fails with
	 * "shutting down ...".
	 */
	private boolean iServeRPCs = true;
	private String iHost;
	private Log_TEngine iEngine;
	/**
	 * Cache from share name to its root-directory URL, filled by getFolderForShare so each share
	 * costs one configuration-server lookup.
	 */
	private Hashtable<String, BG_TURL> iShares;
	private File iLogDir;
	/**
	 * Lock object used only to let one RemoveAllBefore run at a time.
	 */
	private Byte iCleanBeforeLock = new Byte((byte)2);


	/**
	 * Remember location of logging dir and create the engine
	 */
	Log_TServerImpl(File aLogDir, String aHost){
		iLogDir = aLogDir;
		iHost = aHost;
		iShares = new Hashtable(10);
		// create engine
		int theCache = Integer.getInteger("log.engine.cache",20).intValue();
		int theHighWater= Integer.getInteger("log.engine.highwater",5000).intValue();
		int theWriters = Integer.getInteger("log.engine.writers",1).intValue();
		//
		int theConfiguredMax = Integer.getInteger("tm.mxcota",16).intValue();
		//
		if (theCache < 20){
			theCache = 20;
		}
		if (theHighWater < 5000){
			theHighWater = 5000;
		}
		// With writers <= 0 the count is derived: e.g. flconctasks=9 and tm.mxcota=16 give 2*9/3 =
		// 6 writers; if the flex lookup fails the default 4 gives 8/3 = 2.
		if (theWriters <= 0){
			// decide on number of writers.
			int theWishedNumber = 4;
			try {
				theWishedNumber = BG_TUtils.FlexNumber("flconctasks");
			} catch (Throwable e){/*Ignore*/}
			//
			if (theWishedNumber > theConfiguredMax){
				theWishedNumber = theConfiguredMax;
			}
			//
			theWriters = 2*theWishedNumber/3;
			// Integer division can give 0 or 1 for small wishes; two writers is the floor.
			if (theWriters < 2){
				theWriters = 2;
			}
		}
		//
		int theMin = theWriters*3/2;
		if (theMin < 8){
			theMin = 8;
		}
		if (theCache < theMin){
			theCache = theMin;
		}
		//
		iEngine = new Log_TEngine(theCache, theWriters);
		iEngine.setMaxRead(Integer.getInteger("log.engine.mxread",20000).intValue());
		iEngine.setHighWater(theHighWater);
	}
	
	
	/**
	 * Let machine roll
	 */
	void Start(){
		iEngine.Start();
	}
	
	
	/**
	 * Stop serving requests and stop the engine
	 */
	void ShutDown(){
		// The flag is cleared before the engine stops, so no new request reaches an engine that is
		// shutting down.
		iServeRPCs = false;
		iEngine.Stop();
	}


	/**
	 * Handle EventBroker messages
	 */
	public void HandleEvent(Hashtable aEvent){
		// Remember
		Object theOperation = aEvent.get("Operation");
		// Handle
		try {
			// The task ID is resolved before the operation is checked, so a bad ID is logged for
			// any event; operations other than Remove and ReqAddToLog do nothing.
			File theTmp = TID2File((String)aEvent.get("TaskID"));
			//
			if ("Remove".equals(theOperation)){
				iEngine.Delete(theTmp);
			} else if ("ReqAddToLog".equals(theOperation)){
				String theLine = (String)aEvent.get("P1");
				// The line P1 is stored as UTF-8 bytes; a missing P1 throws and is only logged, as
				// are all failures here.
				iEngine.Write(theTmp,theLine.getBytes("UTF-8"));
			}
		} catch (Throwable e){
			sLogger.error("Problem handling event "+theOperation, e);
		}
	}


	/**
	 * Processes method
	 */
	public Object Process(BGM_TServer aServer, Hashtable aMsg) throws Exception{
		// Dispatches on the "M" entry, with arguments in P1..P5; any exception is rethrown through
		// BG_EException.ThrowExc.
		try {
			// Some important globals ...
			if (!iServeRPCs){
				throw new Exception("shutting down ...");
			}
			//
			String theReq = (String)aMsg.get("M");
			// Unbinds now and stops on a daemon thread so this call can still return TRUE to the
			// caller before the server terminates.
			if ("StopIt".equalsIgnoreCase(theReq)){
				iServeRPCs = false;
				aServer.UnBind();
				Thread theStopper = new Thread(new TStopper(aServer));
				theStopper.setDaemon(true);
				theStopper.start();
				return Boolean.TRUE;
			} else if ("ST".equals(theReq)){
				File theTmp = TID2File((String)aMsg.get("P1"));
				return new Integer((int)iEngine.Size(theTmp));
			} else if ("SU".equals(theReq)){
				BG_TURL theUrl = (BG_TURL)aMsg.get("P1");
				File theTmp = new File(theUrl.LocalName());
				return new Integer((int)iEngine.Size(theTmp));
			} else if ("RBT".equals(theReq)){
				String theTid = (String)aMsg.get("P1");
				// Offset and length must arrive as Integer objects; any other type fails the cast
				// and is reported as an error.
				int theOffset = ((Integer)aMsg.get("P2")).intValue();
				int theLength = ((Integer)aMsg.get("P3")).intValue();
				File theTmp = TID2File(theTid);
				byte[] theBytes = iEngine.ReadBlock(theTmp, theOffset, theLength);
				return new BG_TDataBlock(theBytes);
			} else if ("RBU".equals(theReq)){
				BG_TURL theUrl = (BG_TURL)aMsg.get("P1");
				int theOffset = ((Integer)aMsg.get("P2")).intValue();
				int theLength = ((Integer)aMsg.get("P3")).intValue();
				File theTmp = new File(theUrl.LocalName());
				byte[] theBytes = iEngine.ReadBlock(theTmp, theOffset, theLength);
				return new BG_TDataBlock(theBytes);
			}else if ("writeLinesTaskId".equals(theReq)){
				String theTaskID = (String)aMsg.get("P1");
				BG_TDataBlock theLines = (BG_TDataBlock)aMsg.get("P2");
				File theTmp = TID2File(theTaskID);
				return iEngine.Write(theTmp, theLines.GetData())?Boolean.TRUE:Boolean.FALSE;
			} else if ("writeLinesUrl".equals(theReq)){
				BG_TURL theUrl = (BG_TURL)aMsg.get("P1");
				BG_TDataBlock theLines = (BG_TDataBlock)aMsg.get("P2");
				File theTmp = new File(theUrl.LocalName());
				// Written to like a task's log, so kept inside the log folder as TID2File keeps those
				if (!theTmp.getCanonicalPath().startsWith(iLogDir.getCanonicalPath() + File.separator)){
					throw new IllegalArgumentException("url outside log folder:"+theUrl);
				}
				return iEngine.Write(theTmp, theLines.GetData())?Boolean.TRUE:Boolean.FALSE;
			} else if ("nrLinesTaskId".equals(theReq)){
				File theTmp = TID2File((String)aMsg.get("P1"));
				long theNr = iEngine.NbrOfLines(theTmp);
				return new BG_TUInt32(theNr);
			} else if ("nrLinesUrl".equals(theReq)){
				BG_TURL theUrl = (BG_TURL)aMsg.get("P1");
				File theTmp = new File(theUrl.LocalName());
				long theNr = iEngine.NbrOfLines(theTmp);
				return new BG_TUInt32(theNr);
			} else if ("readLinesTaskId".equals(theReq)){
				String theTaskID = (String)aMsg.get("P1");
				long theFrom = ((BG_TUInt32)aMsg.get("P2")).longValue();
				long theMaxLines = ((BG_TUInt32)aMsg.get("P3")).longValue();
				File theTmp = TID2File(theTaskID);
				byte[] theLines= iEngine.ReadLines(theTmp, theFrom, theMaxLines);
				return new BG_TDataBlock(theLines);
			} else if ("readLinesUrl".equals(theReq)){
				BG_TURL theUrl = (BG_TURL)aMsg.get("P1");
				long theFrom = ((BG_TUInt32)aMsg.get("P2")).longValue();
				long theMaxLines = ((BG_TUInt32)aMsg.get("P3")).longValue();
				File theTmp = new File(theUrl.LocalName());
				byte[] theLines= iEngine.ReadLines(theTmp, theFrom, theMaxLines);
				return new BG_TDataBlock(theLines);
			} else if ("readLogTaskId".equals(theReq)){
				File theTmp = TID2File((String)aMsg.get("P1"));
				byte[] theBuffer = iEngine.Read(theTmp);
				return new BG_TDataBlock(theBuffer);
			} else if ("readLogUrl".equals(theReq)){
				BG_TURL theUrl = (BG_TURL)aMsg.get("P1");
				File theTmp = new File(theUrl.LocalName());
				byte[] theBuffer = iEngine.Read(theTmp);
				return new BG_TDataBlock(theBuffer);
			} else if ("CU".equals(theReq)){
				BG_TURL theUrl = (BG_TURL)aMsg.get("P1");
				File theTmp = new File(theUrl.LocalName());
				iEngine.Close(theTmp);
				return Boolean.TRUE;
			} else if ("deleteLogTaskId".equals(theReq)){
				File theTmp = TID2File((String)aMsg.get("P1"));
				return iEngine.Delete(theTmp)?Boolean.TRUE:Boolean.FALSE;
			} else if ("UrlForTaskId".equals(theReq)){
				// Returns the URL form of the task's canonical log path, without touching the
				// engine.
				String theLoc = TID2File((String)aMsg.get("P1")).getCanonicalPath();
				return BG_TURL.LocalToBG_TURL(theLoc);
			} else if ("RemoveAllBefore".equalsIgnoreCase(theReq)){
				Date theTmp = (Date)aMsg.get("P1");
				int theNr = -1;
				// Runs under iCleanBeforeLock, so concurrent cleanup requests run one after
				// another.
				synchronized(iCleanBeforeLock){
					theNr = RemoveAllBefore(theTmp);
				}
				return new Integer(theNr);
			} else if ("GFL".equals(theReq)){
				// P1 share, P2 subfolder, P3 suffix, P4 leading entries; P5 strips the suffix only
				// when it is exactly Boolean.TRUE.
				return getFilesList((String)aMsg.get("P1"),(String)aMsg.get("P2"),(String)aMsg.get("P3"),(Vector)aMsg.get("P4"),Boolean.TRUE.equals(aMsg.get("P5")));
			} else if ("debug".equals(theReq)){
				String theWhat = (String)aMsg.get("P1");
				// Only a missing P1 or "eng" gives engine debug info; any other value falls
				// through to return FALSE.
				if (theWhat == null || "eng".equals(theWhat)){
					return iEngine.getDebugInfo();
				}
			} else if ("help".equals(theReq)){
				ArrayList theHelp = new ArrayList(5);
				theHelp.add("debug  eng");
				theHelp.add("StopIt");
				return theHelp;
			} else {
				throw new Exception("unknown method:"+theReq);
			}
		} catch (Exception e){
			throw BG_EException.ThrowExc(e);
		}
		//
		return Boolean.FALSE;
	}

	
	/**
	 * Accomodate for the filesystem ...
	 */
	private File TID2File(String aTID){
		// Compares canonical paths, so an ID like "../x" or an absolute path resolving outside the
		// log folder is refused; a failing canonicalization is also turned into
		// IllegalArgumentException.
		File theFile = new File(iLogDir, aTID+".log");
		try {
			String theBase = iLogDir.getCanonicalPath();
			// The separator is added only if missing, which covers a log folder that is a
			// filesystem root.
			if (!theBase.endsWith(File.separator)){
				theBase = theBase + File.separator;
			}
			if (!theFile.getCanonicalPath().startsWith(theBase)){
				throw new IllegalArgumentException("task id outside log folder:"+aTID);
			}
		} catch (IOException e){
			throw new IllegalArgumentException("invalid task id:"+aTID);
		}
		return theFile;
	}


	/**
	 * Stopper on separate thread. Catch the 'Reply' to Bye.
	 */
	private class TStopper implements Runnable{
		private BGM_TServer iSrv;

		TStopper(BGM_TServer aSrv){
			iSrv = aSrv;
		}

		/**
		 * The five-second pause gives the StopIt reply time to leave before the engine stops and
		 * the server terminates.
		 */
		public void run(){
			// wait a while
			sLogger.info("started run (with a little nap)");
			//
			try {
				Thread.sleep(5000);
			} catch (Throwable t){/*Ignore*/}
			// shutdown engine
			ShutDown();
			iSrv.Terminate();
		}
	}
	

	/**
	 * RemoveAllBefore
	 */
	private int RemoveAllBefore(Date aWhen){
		// Deletes the regular files directly in the log folder modified before aWhen and returns
		// how many deletions succeeded; any error is logged and the count reached so far is
		// returned.
		int theRemoved = 0;
		try {
			TOldOnes theFilter = new TOldOnes(aWhen);
			File[] theFiles = iLogDir.listFiles(theFilter);
			// listFiles returns null when the folder cannot be listed, which leaves the count at
			// 0.
			if (theFiles != null){
				for (int i = 0; i < theFiles.length; i++){
					if (theFiles[i].delete()){
						theRemoved++;
					}
				}
			}
		} catch (Throwable e){
			sLogger.error("",e);
		}
		//
		return theRemoved;
	}


	/**
	 * FileFilter logic
	 */
	private static class TOldOnes implements FileFilter{
		private long iBefore;
		
		TOldOnes(Date aWhen){
			iBefore = aWhen.getTime();
		}
		

		public boolean accept(File aCandidate){
			boolean theAccept = false;
			//
			if (aCandidate.isFile()){
				// Directories are never accepted, so subfolders survive the cleanup.
				theAccept = aCandidate.lastModified() < iBefore;
			}
			//
			return theAccept;
		}
	}
	

	/**
	 * Give list of files
	 */
	private Vector<String> getFilesList(String aShareID,String aSubFolder,String aSuffix,Vector aStartWith,boolean aStripSuffix) throws Exception{
		// Lists the share folder's names; entries from aStartWith come first, then each name
		// ending in aSuffix, e.g. "a.log" with suffix ".log" becomes "a" when stripping.
		String[] theFile = getFolderForShare(aShareID,aSubFolder).list();
		Vector<String> theResult = new Vector<String>(1 + (theFile != null?theFile.length:1) + (aStartWith != null?aStartWith.size():0));
		if (aStartWith != null){
			theResult.addAll(aStartWith);
		}
		if (theFile != null){
			for (int i = 0; i < theFile.length; i++){
				if (theFile[i].endsWith(aSuffix)){
					if (aStripSuffix){
						theResult.addElement(theFile[i].substring(0, theFile[i].length() - aSuffix.length()));
					} else {
						theResult.addElement(theFile[i]);
					}
				}
			}
		}
		return theResult;
	}


	/**
	 * Resolve share.
	 */
	private File getFolderForShare(String aShare, String aSubFolder) throws Exception{
		// On a cache miss the share is looked up through the configuration server: its server tree
		// name, then the real resource for the share, then that resource's expanded RootDirectory.
		BG_TURL theShareBase = iShares.get(aShare);
		if (theShareBase == null){
			synchronized (iShares){
				CFS_TProxy theConfigProxy = new CFS_TProxy(iHost);
				try {
					theConfigProxy = new CFS_TProxy(iHost);
					String theServerTree = theConfigProxy.GetServerTreeName();
					String theRealShare = (String)theConfigProxy.Get("Resources/"+theServerTree+"/Resources/"+aShare);
					theShareBase = (BG_TURL)theConfigProxy.Expand("Resources/"+theRealShare+"/RootDirectory");
					// Cache
					if (theShareBase != null){
						iShares.put(aShare, theShareBase);
					}
				} catch (Throwable e){
					throw new Exception("Problem getting info for share "+aShare,e);
				} finally {
					// The proxy connection is cancelled whether the lookup succeeds or fails.
					if (theConfigProxy != null){
						theConfigProxy.CancelConnection();
					}
				}
			}
		}
		//
		if (theShareBase == null){
			throw new Exception("Problem mapping share to local spec for "+aShare);
		}
		//
		BG_TURL theResult = theShareBase;
		// A null or empty subfolder means the share root itself.
		if ((aSubFolder != null) && (aSubFolder.length() > 0)){
			theResult = theShareBase.Child(aSubFolder);
		}
		BG_TURL.ResetShares();
		// Make File (to enable checking)
		return new File(theResult.LocalName());
	}


}
