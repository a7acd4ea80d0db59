/*
 * Runs hotfolder administration as a queue of operations handled one at a time by the thread that
 * runs run(). Submit wraps a task name, a callback and up to four arguments in an HF_TOperation;
 * run() takes each head entry and HandleOperation dispatches it by name. Most changes update the
 * HF_TMain records and the HF_TEngine registration in a fixed order, so a failure in one step can
 * be undone in the other, then broadcast a notification through the proxy provider. Every handled
 * operation sends its result or error to the callback, either over an RPC client cached in
 * iResources or as an async reply on a server request. At start a separate daemon thread registers
 * the stored hotfolders with the same engine, while the queue is already being served.
 */
package com.ralletor.bg.core.server.hotfolders.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.ralletor.bg.core.server.utl.hf.HF_EDupRegException;
import com.ralletor.bg.core.server.utl.hf.HF_TEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Owns one polling engine and one operation queue; callers only enqueue through Submit, and all
 * handling happens on the thread that runs run(), apart from the startup registration thread.
 */
final class HF_TWorker implements Runnable {

	private static Logger sLogger = Logger.getLogger(HF_TWorker.class);
	/**
	 * Default poll interval in seconds for hotfolders whose config has no Integer PollInterval. It
	 * is static, so the constructor and the SPI operation overwrite it for every instance, and
	 * only registrations made afterwards read the new value.
	 */
	private static int sPollInterval = 60 * 1; // 1 minute.

	/**
	 * Holds HF_TOperation entries from Submit; the loop in run() consumes them until the queue is
	 * stopped.
	 */
	private SimpleQueue iQueue;
	/**
	 * Polls the registered folders; it is started in the constructor and stopped in StopWorking,
	 * and is shared by the queue thread and the startup thread.
	 */
	private HF_TEngine iHFEngine;
	/**
	 * Keys are the callback host concatenated with the server name, values are BGM_TClient
	 * instances reused by DoCallBack until FreeResources cancels and drops them.
	 */
	private Hashtable iResources; // Contains resources which are held until
									// threads pick up new operations from the
									// queue.
	private HF_TMain iHFMain;

	/**
	 * Receives every broadcast made by DoNotify.
	 */
	private HF_TFW iProxyProvider;

	/**
	 * Reads the system property hf.pollinterval, default 60, and clamps it to at least 10; for
	 * example -Dhf.pollinterval=5 gives 10. The engine is started here, before run() is called, so
	 * it is already polling when the startup thread registers folders.
	 */
	HF_TWorker(HF_TMain aHFMain) {
		sPollInterval = Integer.getInteger("hf.pollinterval", 60);
		if (sPollInterval < 10)
			sPollInterval = 10; /* minimum 10 seconds */

		iHFMain = aHFMain;

		iResources = new Hashtable(10);

		iQueue = new SimpleQueue();

		iHFEngine = new HF_TEngine("HotFolder Srv");
		iHFEngine.SetAcceptUnExistingFolders(true);
		// The listener is built on the same HF_TMain that this worker updates.
		iHFEngine.AddHFListener(new HF_TListener(iHFMain));
		iHFEngine.Start();
	}

	/**
	 * Until this is set, DoNotify cannot broadcast; the resulting exception is caught and only
	 * logged there.
	 */
	void SetProxyProvider(HF_TFW aProxyProvider) {
		iProxyProvider = aProxyProvider;
	}

	private void RegisterResource(String aKey, BGM_TClient aObject) {
		iResources.put(aKey, aObject);
	}

	/**
	 * Returns null when no client has been cached for the key, which makes DoCallBack create and
	 * cache one.
	 */
	private BGM_TClient GetResource(String aKey) {
		return (BGM_TClient) iResources.get(aKey);
	}

	// Cancels and drops all cached callback clients.
	private void FreeResources() {
		// Locking the table keeps the enumeration, the cancellations and the clear together as one
		// step.
		synchronized (iResources) {
			if (iResources.size() > 0) { // There are still resources active
				sLogger.info("Clearing hold resources");
				Enumeration aResources = iResources.elements();
				while (aResources.hasMoreElements()) {
					((BGM_TClient) aResources.nextElement()).CancelConnection();
				}
				// Clearing after cancelling makes the next callback to the same host and server
				// open a new client.
				iResources.clear();
			}
		}
	}

	/**
	 * Returns at once; the result reaches aCB later through DoCallBack. What the four arguments
	 * must hold depends on the task name, as read in HandleOperation.
	 */
	void Submit(String aTaskDescription, Object aCB, Object aObj1, Object aObj2, Object aObj3, Object aObj4) {
		iQueue.AddQueueEntry(new HF_TOperation(aTaskDescription, aCB, aObj1, aObj2, aObj3, aObj4));

	}

	/**
	 * The engine is stopped first so polling ends, then the queue; the loop in run() ends when the
	 * queue reports inactive or throws SimpleQueueNotActiveException.
	 */
	void StopWorking() {
		sLogger.info("StopWorking");
		iHFEngine.Stop();
		iQueue.StopWorking();
	}

	public Object GetDebugInfo(String aTaskID) {
		return iHFEngine.GetDebugInfo();
	}

	/*
	 * run/thread
	 */

	public void run() {
		// Set to false only when the queue reports that it has stopped.
		boolean aContinue = true;

		iQueue.StartWorking();

		// Start the threads which poll on the folders.
		try {
			// Registration of the stored hotfolders runs on its own daemon thread so queued
			// operations are served meanwhile; a failure to start that thread is only logged.
			HFMainStart();
		} catch (Exception e) {
			sLogger.error("", e);
		}

		HF_TOperation aOperation;
		while (aContinue && iQueue.IsActive()) {
			try {
				aOperation = null;
				// A null head means nothing was taken; that case releases all cached callback
				// clients, so after an idle pass the next callback reconnects.
				if ((aOperation = (HF_TOperation) iQueue.GetHeadEntry()) != null) {
					HandleOperation(aOperation);
				} else {
					// No operation on the queue, so probably,
					// there is no client anymore, get rid of all the held
					// resources.
					FreeResources();
				}
			} catch (SimpleQueueNotActiveException ce) {
				sLogger.info("queue stopped");
				aContinue = false;
			} catch (Throwable t) {
				sLogger.error("", t);
			}
		}
	}

	/**
	 * The thread is a daemon, so it does not keep the JVM alive, and this method returns without
	 * waiting for it.
	 */
	void HFMainStart() {
		Thread aThreadPoller = new Thread(new THFStarter(), "HFStarterThread");
		aThreadPoller.setDaemon(true);
		aThreadPoller.start();
	}

	/**
	 * Reads a nested Hashtable under IdleTimes and returns {From, To} only when both keys are
	 * present; for {IdleTimes={From=a, To=b}} it returns {a, b}, and with only From, a missing
	 * IdleTimes or a null config it returns null. The values are cast to String, so other types
	 * throw ClassCastException.
	 */
	static String[] GetIdleTimes(Hashtable aConfig) {
		String[] aIdleTimes = null;
		if (aConfig != null) {
			Object aIdleTimesObj = aConfig.get("IdleTimes");
			if (aIdleTimesObj != null && aIdleTimesObj instanceof Hashtable) {
				Hashtable aIdleTimesPar = (Hashtable) aIdleTimesObj;
				if (aIdleTimesPar.containsKey("From") && aIdleTimesPar.containsKey("To")) {
					aIdleTimes = new String[2];
					aIdleTimes[0] = (String) aIdleTimesPar.get("From");
					aIdleTimes[1] = (String) aIdleTimesPar.get("To");
				}
			}
		}
		return aIdleTimes;
	}

	/**
	 * An Integer under PollInterval overrides the static default; a String such as "30" is ignored
	 * and the default is used. No minimum is applied here, so PollInterval=5 yields 5, unlike the
	 * clamping in the constructor and in SPI.
	 */
	private static int ExtrPollInterval(Hashtable aConfig) {
		int aPollInterval = sPollInterval;
		if (aConfig != null) {
			Object aPollIntObj = aConfig.get("PollInterval");
			if (aPollIntObj != null && aPollIntObj instanceof Integer)
				aPollInterval = (Integer) aPollIntObj;
		}
		return aPollInterval;
	}

	/**
	 * The engine registration comes first, using the folder's "wait" child as working directory,
	 * and only then the HF_TMain record; if recording fails the folder is unregistered and the
	 * exception rethrown, so the engine does not keep polling a folder that has no record. The
	 * HFAdded broadcast is sent only after both steps succeed.
	 */
	private void AddHotFolder(BG_TURL aUrl, String aExecuter, Hashtable aConfig, String aType) throws Exception {
		BG_TURL aWorkingDir = aUrl.Child("wait");

		RegisterAsHotFolderListener(aUrl, aWorkingDir, GetIdleTimes(aConfig), ExtrPollInterval(aConfig));

		// The task should now be registered as a HFListener
		try {
			iHFMain.AddHotFolder(aUrl, aWorkingDir, aExecuter, aConfig, aType);
		} catch (Exception e) {
			// If the task does not succeed, then we should deregister as HFLis.
			UnRegisterAsHotFolderListener(aUrl);
			throw e;
		}

		DoNotify("HFAdded", aUrl);
	}

	private void RemoveHotFolder(BG_TURL aUrl) throws Exception {

		// Unregistering first means that if the engine call throws, the record stays in place and
		// no HFRemoved broadcast is sent.
		UnRegisterAsHotFolderListener(aUrl);

		// The task has been unregistered as HFListener
		// We can now remove the task
		iHFMain.RemHotFolder(aUrl);

		DoNotify("HFRemoved", aUrl);
	}

	private void SetConfigHotFolder(BG_TURL aUrl, Hashtable aConfig) throws Exception {
		// The stored config changes first, then the engine's idle times and poll interval for the
		// same folder, then the HFUpdated broadcast carries the new config; a config without
		// IdleTimes clears the engine's idle times.
		iHFMain.SetConfigHotFolder(aUrl, aConfig);
		String[] aIdleTimes = GetIdleTimes(aConfig);
		int aPollInterval = ExtrPollInterval(aConfig);

		// The engine identifies folders by the File built from the URL's local name, the same form
		// used when registering and unregistering.
		File aShare = new File(aUrl.LocalName());

		// Update Idle times and Poll Interval of the hotfolder in the
		// HFEngine.

		String aMessage = "Idle times for hotfolder: " + aUrl.toString();
		if (aIdleTimes != null)
			sLogger.info(aMessage + " : set to " + aIdleTimes[0] + " - " + aIdleTimes[1]);
		else
			sLogger.info(aMessage + " : cleared");
		iHFEngine.SetIdleTimes(aShare, aIdleTimes);

		sLogger.info("Poll Interval for hotfolder " + aUrl.toString() + " set to " + aPollInterval + " seconds");
		iHFEngine.SetPollInterval(aShare, aPollInterval);

		DoNotify("HFUpdated", aUrl, aConfig);
	}

	/**
	 * Reads the source's executer, type and config, has HF_TMain translate the config for the new
	 * URL, and then goes through AddHotFolder, so the copy is registered with the engine and
	 * announced like any new hotfolder; the source is left as it is.
	 */
	private void CopyHotFolder(BG_TURL aUrl, BG_TURL aUrlNew) throws Exception {
		Hashtable aHotHashtable = iHFMain.GetHotFolder(aUrl);

		String aExecuterName = (String) aHotHashtable.get("executer");
		String aType = (String) aHotHashtable.get("type");// Task,Hotfolder,...
		Hashtable aConfig = iHFMain.GetConfigHotFolder(aUrl); // get the config
																// hashtable

		Hashtable aNewConf = iHFMain.TranslateConfig(aUrl, aUrlNew, aExecuterName, aConfig);

		AddHotFolder(aUrlNew, aExecuterName, aNewConf, aType);

	}

	/**
	 * Returns only the subfolders whose disable succeeded. An exception that leaves
	 * DisableHotfolder ends the loop, so no list is returned and subfolders already disabled stay
	 * disabled.
	 */
	private Vector DisableSubHotfolders(BG_TURL aUrl) throws Exception {
		Vector aChilds = iHFMain.GetHotSubFolders(aUrl);
		Vector aRetList = new Vector(aChilds.size());
		BG_TURL aChild;
		for (Enumeration aCs = aChilds.elements(); aCs.hasMoreElements();) {
			aChild = (BG_TURL) aCs.nextElement();
			if (DisableHotfolder(aChild) == Boolean.TRUE)
				aRetList.add(aChild);
		}
		return aRetList;
	}

	/**
	 * Returns the subfolders that were enabled. EnableHotfolder rethrows registration failures, so
	 * the first failing subfolder ends the loop and those enabled before it stay enabled.
	 */
	private Vector EnableSubHotfolders(BG_TURL aUrl) throws Exception {
		Vector aChilds = iHFMain.GetHotSubFolders(aUrl);
		Vector aRetList = new Vector(aChilds.size());
		BG_TURL aChild;
		for (Enumeration aCs = aChilds.elements(); aCs.hasMoreElements();) {
			aChild = (BG_TURL) aCs.nextElement();
			if (EnableHotfolder(aChild) == Boolean.TRUE)
				aRetList.add(aChild);
		}
		return aRetList;
	}

	/**
	 * The stored state is changed first; only if HF_TMain reports true is the folder unregistered
	 * and Disabled broadcast. If unregistering throws, the state is enabled again and FALSE is
	 * returned without an exception, so callers see the failure only in the result.
	 */
	private Boolean DisableHotfolder(BG_TURL aChild) throws Exception {
		Boolean aRetVal = Boolean.FALSE; // represents the state of the
												// operation!
		if (iHFMain.DisableHotFolder(aChild) == true) {
			// state was ok, now we can change the database, and unregister as
			// hotfolder listener.
			// nb: this should always be done within a try!
			try {
				UnRegisterAsHotFolderListener(aChild);
				DoNotify("Disabled", aChild);
				aRetVal = Boolean.TRUE;
			} catch (Exception e) {
				sLogger.error("The hotfolder could not be unregistered as a hfengine handler!", e);
				// changing the database did not work! So we should roll back
				// the state!
				iHFMain.EnableHotFolder(aChild);
			}
		}
		return aRetVal;
	}

	/**
	 * The stored state is enabled first, then the folder is registered with its stored config and
	 * "wait" working directory. If registration throws, the state is disabled again and the
	 * exception is rethrown, so the caller receives it through the callback.
	 */
	private Boolean EnableHotfolder(BG_TURL aChild) throws Exception {
		Boolean aRetVal = Boolean.FALSE; // represents the state of the
												// operation!
		if (iHFMain.EnableHotFolder(aChild) == true) {
			// state was ok, now we can register as a HFListener, so that the
			// folder actually gets scanned.
			try {
				BG_TURL aWorkingDir = aChild.Child("wait");
				Hashtable aConfig = iHFMain.GetConfigHotFolder(aChild);
				// register as hotfolder listener.
				RegisterAsHotFolderListener(aChild, aWorkingDir, GetIdleTimes(aConfig), ExtrPollInterval(aConfig));
				DoNotify("Enabled", aChild);
				aRetVal = Boolean.TRUE;
			} catch (Exception e) {
				sLogger.error("The hotfolder could not be registered as a hfengine handler!"
						+ (aChild != null ? aChild.toString2() : ""), e);
				// registering as HFListener did not work out! So we should roll
				// back
				// the state!
				iHFMain.DisableHotFolder(aChild);
				throw e; // if that does not really work, then give exception
						// such that the gui will get a rpc-exception.
			}
		}
		return aRetVal;
	}

	/**
	 * Checks every hotfolder URL against the old host and share and counts those moved. A failure
	 * on one folder is logged and the loop goes on, so the count can be lower than the number of
	 * matching folders.
	 */
	private int ContainerRelocated(BG_TURL aOldContainer, BG_TURL aNewContainer) throws Exception {
		int aCount = 0;

		Vector aHotFolders = iHFMain.GetHotFolders(null);

		String aOldShare = aOldContainer.ShareName();
		String aOldServer = aOldContainer.GetHost();
		String aNewShare = aNewContainer.ShareName();
		String aNewServer = aNewContainer.GetHost();

		for (Enumeration aHFs = aHotFolders.elements(); aHFs.hasMoreElements();) {
			BG_TURL aOldHFUrl = (BG_TURL) aHFs.nextElement();
			try {
				// RelocateShare changes aOldHFUrl itself, so this copy keeps the URL as it was
				// before; afterwards aTmp is the old URL and aOldHFUrl the new one.
				BG_TURL aTmp = (BG_TURL) UTL_TObjectCopier.Copy(aOldHFUrl);
				if (aOldHFUrl.RelocateShare(aOldServer, aNewServer, aOldShare, aNewShare)) {
					// The record is moved before the engine switches from the old path to the new
					// one, and the new registration reads its config under the new URL.
					iHFMain.RelocateHotFolder(aTmp, aOldHFUrl);
					// Unregister from the engine
					UnRegisterAsHotFolderListener(aTmp);
					// And register by the engine
					BG_TURL aWait = aOldHFUrl.Child("wait");
					Hashtable aConfig = iHFMain.GetConfigHotFolder(aOldHFUrl);
					RegisterAsHotFolderListener(aOldHFUrl, aWait, GetIdleTimes(aConfig), ExtrPollInterval(aConfig));

					DoNotify("HFRemoved", aTmp);
					DoNotify("HFAdded", aOldHFUrl);
					aCount++;
				}
			} catch (Throwable t) {
				sLogger.error("Problem Relocating HF " + aOldHFUrl.toString2(), t);
			}
		}
		return aCount;
	}

	/**
	 * Each entry of the simple list is a Hashtable whose "element" holds the URL; only folders
	 * whose disable succeeded are returned.
	 */
	private Vector DisableAllHotfolders() throws Exception {
		Vector aHotFolders = iHFMain.GetHotFoldersSimple(null);
		Vector aRetList = new Vector(aHotFolders.size());

		Hashtable aHash;
		BG_TURL aHF;
		for (Enumeration aHfs = aHotFolders.elements(); aHfs.hasMoreElements();) {
			aHash = (Hashtable) aHfs.nextElement();
			aHF = (BG_TURL) aHash.get("element");
			if (DisableHotfolder(aHF) == Boolean.TRUE)
				aRetList.add(aHF);
		}
		return aRetList;
	}

	/**
	 * Same walk as DisableAllHotfolders, but the first registration failure rethrown by
	 * EnableHotfolder ends the loop.
	 */
	private Vector EnableAllHotfolders() throws Exception {
		Vector aHotFolders = iHFMain.GetHotFoldersSimple(null);
		Vector aRetList = new Vector(aHotFolders.size());

		Hashtable aHash;
		BG_TURL aHF;
		for (Enumeration aHfs = aHotFolders.elements(); aHfs.hasMoreElements();) {
			aHash = (Hashtable) aHfs.nextElement();
			aHF = (BG_TURL) aHash.get("element");
			if (EnableHotfolder(aHF) == Boolean.TRUE)
				aRetList.add(aHF);
		}
		return aRetList;
	}

	/**
	 * Each record is tagged with OriginalPar so RestoreHotfolders can later compute the path of
	 * every subfolder relative to a different parent.
	 */
	private Object StoreHotfolders(BG_TURL aParent) throws Exception {
		Vector aInfo = iHFMain.GetHotSubFoldersAllInfo(aParent);
		for (Enumeration aInfs = aInfo.elements(); aInfs.hasMoreElements();) {
			((Hashtable) aInfs.nextElement()).put("OriginalPar", aParent);
		}

		return aInfo; // not stored, only returned
	}

	/**
	 * For every stored record the URL is moved from OriginalPar to aParameter, the config is
	 * translated, and the folder is added. Failures inside the add step are collected and the loop
	 * goes on; if any occurred, one exception listing all of them is thrown after the loop,
	 * otherwise the number added is returned.
	 */
	private Integer RestoreHotfolders(BG_TURL aParameter, Object aDataObj) throws Exception {
		if (!(aDataObj instanceof Vector))
			throw new Exception("Could not handle the given info:not of type Vector");

		Vector aInfo = (Vector) aDataObj;
		StringBuffer aExBuf = new StringBuffer(10);
		int aGoodCount = 0;

		for (Enumeration aInfs = aInfo.elements(); aInfs.hasMoreElements();) {
			Hashtable aHashtable = (Hashtable) aInfs.nextElement();
			BG_TURL aElement = (BG_TURL) aHashtable.get("element");

			BG_TURL aNewUrl = TakeOverChildRelation((BG_TURL) aHashtable.get("OriginalPar"), aElement, aParameter);

			Hashtable aConfig = (Hashtable) aHashtable.get("config");
			String aExecuterName = (String) aHashtable.get("executer");
			aConfig = iHFMain.TranslateConfig(aElement, aNewUrl, aExecuterName, aConfig);
			String aType = (String) aHashtable.get("type");
			try {
				AddHotFolder(aNewUrl, aExecuterName, aConfig, aType);
				aGoodCount++;
			} catch (Throwable anE) {
				sLogger.error("", anE);
				aExBuf.append("- Restore of ");
				aExBuf.append(aElement.toString2());
				aExBuf.append("  failed : ");
				aExBuf.append(anE.getMessage());
				aExBuf.append('\n');
			}
		}

		String aErrs = aExBuf.toString();
		if (aErrs.length() != 0)
			throw new Exception("Not all hotfolders are restored successfully: " + aErrs);
		return new Integer(aGoodCount); // might be less with respect to the
										// original count ofcource.
	}

	/**
	 * Keeps the child's path below its parent and puts it below the new parent. For parent x/a,
	 * child x/a/b/c and new parent y/d the result is y/d/b/c; a child x/ab under x/a gives null
	 * because the character after the prefix is not a slash.
	 */
	private static BG_TURL TakeOverChildRelation(BG_TURL aTestParent, BG_TURL aTestChild, BG_TURL aNewParent) {
		// Given a 'parent' url, a 'child' url, which has this 'parent' url as
		// parent,
		// a new parent this function should return the url which is
		// related in the same way with the new parent.
		//

		String aTestParentS = aTestParent.toString2();
		String aTestChildS = aTestChild.toString2();

		if (!aTestChildS.startsWith(aTestParentS))
			return null;
		// Requiring the child to be longer keeps the charAt below in range and rejects a child
		// equal to its parent.
		if (aTestChildS.length() <= aTestParentS.length())
			return null;
		// check if the character is a slash
		if (aTestChildS.charAt(aTestParentS.length()) != '/')
			return null;

		String aPart = aTestChildS.substring(aTestParentS.length());
		BG_TURL aRet = null;
		try {
			// A URL that cannot be parsed gives null instead of an exception.
			aRet = BG_TURL.FromString2(aNewParent.toString2() + aPart);
		} catch (Throwable e) {
		}
		return aRet;
	}

	/**
	 * Dispatches on the task name. Each branch computes aObj and sends it in its finally block, so
	 * the callback gets either the result or the value from BG_EException.ThrowExc; the exception
	 * is then rethrown to run(), which logs it. An unknown name only sends a "no such method"
	 * error to the callback and does not throw.
	 */
	private void HandleOperation(HF_TOperation aOperation) throws Exception {
		String aTaskDescription = (String) aOperation.GetTaskDescription();
		Object aObj, aCB = aOperation.iCB;

		// Starts as null, so a branch that fails before assigning it or never assigns it sends
		// null.
		aObj = null;
		if ("AddHotFolder".equals(aTaskDescription)) // Start to listen to the
														// folder.
		{
			sLogger.debug("HandleAddHotFolder started.");

			BG_TURL aUrl = (BG_TURL) aOperation.GetObj1();
			String aExecuterName = (String) aOperation.GetObj2();
			Hashtable aConfig = (Hashtable) aOperation.GetObj3();
			String aType = (String) aOperation.GetObj4();

			try {
				AddHotFolder(aUrl, aExecuterName, aConfig, aType);
				// Integer 0 is the success value for operations that change state.
				aObj = new Integer(0);
			} catch (Exception e) {
				sLogger.error("", e);
				// If the value returned by ThrowExc is a BG_EException, DoCallBack sends it as an
				// async error on a server request; over RPC it is passed as the result.
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleAddHotFolder finished.");
			}
		} else if ("RemoveHotFolder".equals(aTaskDescription)) // Remove the
																// hotfolder and
																// stop to
																// listen.
		{
			sLogger.debug("HandleRemHotFolder started.");

			BG_TURL aUrl = (BG_TURL) aOperation.GetObj1();
			try {
				RemoveHotFolder(aUrl);
				aObj = new Integer(0);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleRemHotFolder finished.");
			}
		} else if ("HotFolders".equals(aTaskDescription)) {
			sLogger.debug("HandleHotFolders started.");
			try {
				String aType = (String) aOperation.GetObj1();
				aObj = iHFMain.GetHotFolders(aType); // null if no type is
														// given.
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleHotFolders finished.");
			}
		} else if ("GetHotFoldersSimple".equals(aTaskDescription)) {
			sLogger.debug("HandleHotFoldersSimple started.");

			try {
				String aType = (String) aOperation.GetObj1();
				aObj = iHFMain.GetHotFoldersSimple(aType); // null if no type is
															// given.
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleHotFoldersSimple finished.");
			}
		} else if ("GetHotFoldersFull".equals(aTaskDescription)) {
			sLogger.debug("HandleGetHotFoldersFull started.");
			try {
				String aType = (String) aOperation.GetObj1();
				aObj = iHFMain.GetHotFoldersFull(aType); // null if no type is
															// given.
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleGetHotFoldersFull finished.");
			}
		} else if ("GetHotFolder".equals(aTaskDescription)) {
			sLogger.debug("HandleGetHotFolder started.");
			try {
				BG_TURL aUrl = (BG_TURL) aOperation.GetObj1();
				aObj = iHFMain.GetHotFolder(aUrl); // The remaining information
													// of the hotfolder should
													// be included by this call
													// !!!
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleGetConfig finished.");
			}
		} else if ("GetConfig".equals(aTaskDescription)) {
			sLogger.debug("HandleGetConfig started.");
			try {
				BG_TURL aUrl = (BG_TURL) aOperation.GetObj1();
				aObj = iHFMain.GetConfigHotFolder(aUrl);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleGetConfig finished.");
			}
		} else if ("SetConfig".equals(aTaskDescription)) {
			sLogger.debug("HandleSetConfig started.");
			try {
				BG_TURL aUrl = (BG_TURL) aOperation.GetObj1();
				Hashtable aConfig = (Hashtable) aOperation.GetObj2();
				SetConfigHotFolder(aUrl, aConfig);
				aObj = new Integer(0);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleSetConfig finished.");
			}
		} else if ("Add2Config".equals(aTaskDescription)) {
			sLogger.debug("HandleAdd2Config started.");
			try {
				BG_TURL aUrl = (BG_TURL) aOperation.GetObj1();
				Hashtable aConfiguration = (Hashtable) aOperation.GetObj2();
				iHFMain.Add2Config(aUrl, aConfiguration);
				DoNotify("HFUpdated", aUrl, iHFMain.GetConfigHotFolder(aUrl));
				aObj = new Integer(0);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleAdd2Config finished.");
			}
		} else if ("CopyConfig".equals(aTaskDescription)) {
			sLogger.debug("HandleCopyConfig started.");
			try {
				// parameters:
				BG_TURL aSource = (BG_TURL) aOperation.GetObj1();
				BG_TURL aDest = (BG_TURL) aOperation.GetObj2();
				// The third and fourth arguments must be non-null Booleans; a null throws
				// NullPointerException, which goes to the callback as an error.
				boolean all = ((Boolean) aOperation.GetObj3()).booleanValue();
				boolean amplePermission = ((Boolean) aOperation.GetObj4()).booleanValue();
				iHFMain.CopyConfig(aSource, aDest, all, amplePermission);
				DoNotify("HFUpdated", aDest, iHFMain.GetConfigHotFolder(aDest));
				aObj = new Integer(0);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleCopyConfig finished.");
			}
		} else if ("GetHotSubFolders".equals(aTaskDescription)) {
			sLogger.debug("HandleGetSubHotFolders started.");
			try {
				BG_TURL aUrl = (BG_TURL) aOperation.GetObj1();
				aObj = iHFMain.GetHotSubFolders(aUrl);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Handle GetSubHotFolders finished.");
			}
		} else if ("GetHotSubFoldersLimitedInfo".equals(aTaskDescription)) {
			sLogger.debug("Handle sOpSubHotFoldersLimitedInfo started.");
			try {
				BG_TURL aUrl = (BG_TURL) aOperation.GetObj1();
				aObj = iHFMain.GetHotSubFoldersLimitedInfo(aUrl);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Handle sOpSubHotFoldersLimitedInfo finished.");
			}
		} else if ("GetHotSubFoldersAllInfo".equals(aTaskDescription)) {
			sLogger.debug("Handle GetSubHotFoldersAllInfo started.");
			try {
				BG_TURL aUrl = (BG_TURL) aOperation.GetObj1();
				aObj = iHFMain.GetHotSubFoldersAllInfo(aUrl);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Handle GetSubHotFoldersAllInfo finished.");
			}
		} else if ("GFDB".equals(aTaskDescription)) // Get the full database
		{
			sLogger.debug("Handle GetFullDB started.");
			try {
				aObj = iHFMain.GetFullDB();
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Handle GetFullDB finished.");
			}
		} else if ("RS12".equals(aTaskDescription)) // Restore and overrule the
													// actions of a hotfolder
													// configuration.
		{
			sLogger.debug("Handle Restore12HotFolder started.");

			BG_TURL aUrl = (BG_TURL) aOperation.GetObj1();
			Hashtable aOldConfig = (Hashtable) aOperation.GetObj2();
			// Builds a new config holding only the old config's Actions value under the key
			// actions. An existing hotfolder gets this config through SetConfigHotFolder,
			// otherwise one of type Task with this fixed executer class is added; without Actions
			// the config is empty.
			String aExecuterName = "com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder";
			String aType = "Task";
			Hashtable aConfig = new Hashtable(0);
			if (aOldConfig.containsKey("Actions"))
				aConfig.put("actions", aOldConfig.get("Actions"));
			try {
				if (iHFMain.IsHotFolder(aUrl))
					SetConfigHotFolder(aUrl, aConfig);
				else
					AddHotFolder(aUrl, aExecuterName, aConfig, aType);
				aObj = new Integer(0);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("HandleAddHotFolder finished.");
			}
		} else if ("StoreCriticalData".equals(aTaskDescription)) // Get the
																	// hotfolder
																	// related
																	// database
																	// to
																	// restore
																	// critical
																	// data at a
																	// later
																	// stage.
		{
			sLogger.debug("Handle StoreCriticalData started.");
			try {
				aObj = iHFMain.StoreCriticalData();
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Handle StoreCriticalData finished.");
			}
		} else if ("ReStoreCriticalData".equals(aTaskDescription)) {
			sLogger.debug("Handle ReStoreCriticalData started.");
			try {
				// The argument maps folder URLs to Hashtables holding config, executer and type.
				// Existing hotfolders get their config set, others are added; the first failure
				// ends the loop, entries already handled stay applied, and the order follows the
				// Hashtable's enumeration.
				Hashtable aTmpHT = (Hashtable) aOperation.GetObj1();

				for (Enumeration aKeys = aTmpHT.keys(); aKeys.hasMoreElements();) {
					BG_TURL aFolder = (BG_TURL) aKeys.nextElement();
					Hashtable aHidden = (Hashtable) aTmpHT.get(aFolder);
					sLogger.debug("RestoreCriticalData for hotfolder " + aFolder);

					if (iHFMain.IsHotFolder(aFolder))
						SetConfigHotFolder(aFolder, (Hashtable) aHidden.get("config"));
					else {
						try {
							AddHotFolder(aFolder, (String) aHidden.get("executer"),
									(Hashtable) aHidden.get("config"), (String) aHidden.get("type"));
						} catch (Exception e) {
							sLogger.error("RestoreCriticalData - adding the hotfolder failed due to an exception:!", e);
							throw e;
						}
					}
				}
				aObj = new Integer(0);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Handle ReStoreCriticalData finished.");
			}
		} else if ("CHF".equals(aTaskDescription)) // Copy Hotfolder
		{
			sLogger.debug("Copy Hotfolder started.");

			try {
				BG_TURL aOriginal = (BG_TURL) aOperation.GetObj1();
				BG_TURL aUrlNew = (BG_TURL) aOperation.GetObj2();
				CopyHotFolder(aOriginal, aUrlNew);
				aObj = new Integer(0);
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Copy Hotfolder finished.");
			}
		} else if ("Disable".equals(aTaskDescription)) // Disable all subs.
		{
			sLogger.debug("Disable Sub hotfolders started.");
			try {
				// The callback receives the list of subfolders that were disabled.
				aObj = DisableSubHotfolders((BG_TURL) aOperation.GetObj1());
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Disable Sub hotfolders finished.");
			}
		} else if ("Enable".equals(aTaskDescription)) // Enable all subs.
		{
			sLogger.debug("Enable Sub hotfolders started.");
			try {
				aObj = EnableSubHotfolders((BG_TURL) aOperation.GetObj1());
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Enable Sub hotfolders finished.");
			}
		} else if ("DisableHF".equals(aTaskDescription)) // Disable hotfolder.
		{
			sLogger.debug("Disable hotfolder started.");
			try {
				aObj = DisableHotfolder((BG_TURL) aOperation.GetObj1());
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Disable hotfolder finished.");
			}
		} else if ("EnableHF".equals(aTaskDescription)) // Enable hotfolder.
		{
			sLogger.debug("Enable hotfolder started.");
			try {
				aObj = EnableHotfolder((BG_TURL) aOperation.GetObj1());
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Enable hotfolder finished.");
			}
		} else if ("DisableAll".equals(aTaskDescription)) // Disable all
															// hotfolders.
		{
			sLogger.debug("Disable All hotfolders started.");
			try {
				aObj = DisableAllHotfolders();
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Disable All hotfolders finished.");
			}
		} else if ("EnableAll".equals(aTaskDescription)) // Enable all
															// hotfolders.
		{
			sLogger.debug("Enable All hotfolders started.");
			try {
				aObj = EnableAllHotfolders();
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Enable All hotfolders finished.");
			}
		} else if ("StoreHF".equals(aTaskDescription)) // Store the hotfolders
														// on a specified parent
														// in memory.
		{
			sLogger.debug("Store hotfolders started.");
			try {
				// The returned Vector is the data object that RestoreHF accepts as its second
				// argument.
				aObj = StoreHotfolders((BG_TURL) aOperation.GetObj1());
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Store hotfolders finished.");
			}
		} else if ("RestoreHF".equals(aTaskDescription)) // Restore the
															// hotfolders from a
															// specifiec data
															// object to a
															// specified parent.
		{
			sLogger.debug("Restore hotfolders started.");
			try {
				aObj = RestoreHotfolders((BG_TURL) aOperation.GetObj1(), aOperation.GetObj2());
			} catch (Exception e) {
				sLogger.error("", e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.debug("Restore hotfolders finished.");
			}
		} else if ("SPI".equals(aTaskDescription)) // Set Poll Interval
		{
			try {
				sLogger.debug("Reconfiguring pollinterval...");
				// Changes only the static default; folders already registered keep their engine
				// interval, and only registrations made later without their own PollInterval use
				// it. No result is set, so the callback receives null.
				sPollInterval = ((Integer) aOperation.GetObj1()).intValue();
				if (sPollInterval < 10) /* minimum 10 seconds */{
					sLogger.debug("Minimum pollinterval is 10s");
					sPollInterval = 10;
				}
				sLogger.debug(" Pollinterval set to " + sPollInterval);
			} finally {
				DoCallBack(aObj, aCB);
			}
		} else if ("CR".equals(aTaskDescription)) // Container Relocated
		{
			// Set before the casts so the messages in catch and finally still work when reading
			// the arguments fails.
			String s = "";
			try {
				BG_TURL aOld = (BG_TURL) aOperation.GetObj1();
				BG_TURL aNew = (BG_TURL) aOperation.GetObj2();
				s = "ContainerRelocation from " + aOld + " to " + aNew;
				sLogger.info(s);
				// The count of relocated hotfolders becomes the callback result.
				aObj = new Integer(ContainerRelocated(aOld, aNew));
				sLogger.info(s + " : " + aObj + " hotfolders relocated");
			} catch (Exception e) {
				sLogger.error("Problem with " + s, e);
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
				sLogger.info(s + " :finished.");
			}
		} else if ("GTC".equals(aTaskDescription)) // Get Translated Config
		{
			try {
				BG_TURL aOld = (BG_TURL) aOperation.GetObj1();
				BG_TURL aNew = (BG_TURL) aOperation.GetObj2();
				aObj = iHFMain.GetTranslatedConfig(aOld, aNew);
			} catch (Exception e) {
				// The stack trace of these two operations is printed to standard error rather than
				// the logger.
				e.printStackTrace();
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
			}
		} else if ("STC".equals(aTaskDescription)) // Set Translated Config
		{
			try {
				BG_TURL aOld = (BG_TURL) aOperation.GetObj1();
				BG_TURL aNew = (BG_TURL) aOperation.GetObj2();
				Hashtable aHT = (Hashtable) aOperation.GetObj3();
				iHFMain.SetTranslatedConfig(aHT, aOld, aNew);
				aObj = new Integer(0);
			} catch (Exception e) {
				e.printStackTrace();
				aObj = BG_EException.ThrowExc(e);
				throw e;
			} finally {
				DoCallBack(aObj, aCB);
			}
		} else {
			// The loop in run() goes on normally after this, since nothing is thrown.
			DoCallBack(BG_EException.ThrowExc(new Exception("no such method")), aCB);
		}
	}

	// The idle times are passed here so that the hotfolder listener picks
	// them up when it is registered.

	private boolean RegisterAsHotFolderListener(BG_TURL aUrl, BG_TURL aDest, String[] aIdleTime, int aPollInterval)
			throws Exception {
		// Registers the hotfolder as a HFListener.
		boolean retval = false;
		// Creates the folder and its working directory when missing, then registers the folder
		// with the engine. The return value is true only when both directories exist afterwards,
		// but registration is attempted either way. A duplicate registration is logged and
		// swallowed, leaving the existence result; other engine exceptions propagate.
		// StartHotFolder counts the result; AddHotFolder and the enable paths ignore it.
		sLogger.debug("RegisterAsHotFolderListener:" + aUrl + " - destination = " + aDest);
		File aShare = new File(aUrl.LocalName());
		File aDestF = new File(aDest.LocalName());

		try {
			// The result of mkdirs is not used; the existence checks further down decide the
			// return value.
			if (aShare.exists() == false)
				aShare.mkdirs(); // Make sure the actual shares are already
									// present, before publishing all.
			if (aDestF.exists() == false)
				aDestF.mkdirs(); // The same (and working dir shoudn't be deleted
									// either!!!)
			if (aIdleTime != null)
				sLogger.info("Setting Idle times for HF " + aUrl.toString2() + " to " + aIdleTime[0] + " - "
						+ aIdleTime[1]);

			retval = aShare.exists() && aDestF.exists();
			if (!retval)
				sLogger.error("Problem making hot, folder not reachable:" + aShare);

			iHFEngine.AddHotFolder(aShare, aDestF, aPollInterval, aIdleTime);
		} catch (HF_EDupRegException aDEx) {
			sLogger.error("The hotfolder is already registered! " + aShare);
		}
		return retval;
	}

	/**
	 * The URL must map to the same local path used at registration, since the engine is addressed
	 * by that File.
	 */
	private void UnRegisterAsHotFolderListener(BG_TURL aUrl) throws Exception {
		File aShare = new File(aUrl.LocalName());

		iHFEngine.UnHotFolder(aShare);
	}

	// Sends the result to the callback, if there is one.
	private void DoCallBack(Object aObj, Object aCB) {
		// Operations submitted without a callback still run; only the reply is skipped.
		if (aCB == null)
			return;

		try {
			// A Hashtable callback names a method, host and server; the result goes by RPC as {M:
			// method, P1: result} with 10000 as the first RPC argument. An Object[] callback holds
			// a server and the request to answer.
			if (aCB instanceof Hashtable) {
				Hashtable aCBPar = (Hashtable) aCB;
				String aMethod = (String) aCBPar.get("Method");
				String aHost = (String) aCBPar.get("Host");
				String aGWName = (String) aCBPar.get("Server");
				String aKey = aHost + aGWName;

				Hashtable aPar = new Hashtable(2);
				aPar.put("M", aMethod);
				aPar.put("P1", aObj);

				sLogger.debug("DoCallBack:" + aKey);

				BGM_TClient aClient;
				// A client is created only once per key and reused by later callbacks until
				// FreeResources clears the cache.
				if ((aClient = GetResource(aKey)) == null) {
					aClient = new BGM_TClient(aHost, aGWName);
					RegisterResource(aKey, aClient);
				}
				aClient.RPC(10000, aPar);
			} else if (aCB instanceof Object[]) {
				// The callback is a server and the request to reply to
				// asynchronously.
				Object[] aCBPar = (Object[]) aCB;
				BGM_TServer aServer = (BGM_TServer) (aCBPar[0]);
				Hashtable aRequest = (Hashtable) (aCBPar[1]);

				if (aObj instanceof BG_EException)
					aServer.ThrowAsync(aRequest, (BG_EException) aObj);
				else
					aServer.ReplyAsync(aRequest, aObj);
			}
		} catch (Throwable anE) {
			sLogger.error("", anE);
		}
	}

	protected void DoNotify(String aOperation, BG_TURL aUrl) {
		DoNotify(aOperation, aUrl, null);
	}

	private void DoNotify(String aOperation, BG_TURL aUrl, Hashtable aConfig) {
		try {
			// Every broadcast carries Operation, the hotfolder URL as ID, Type Hotfolders, and
			// Config only when one is given.
			Hashtable aNot = new Hashtable(2);
			aNot.put("Operation", aOperation);
			aNot.put("ID", aUrl);
			aNot.put("Type", "Hotfolders");
			if (aConfig != null)
				aNot.put("Config", aConfig);

			iProxyProvider.Broadcast(aNot);
		} catch (Exception e) {
			sLogger.error("", e);
		}
	}

	/**
	 * Queue entry that keeps the task name in SimpleQueueEntry, read back by GetTaskDescription,
	 * plus the callback and four untyped arguments whose types depend on the task.
	 */
	private class HF_TOperation extends SimpleQueueEntry {
		private Object iObj1;
		private Object iObj2;
		private Object iObj3;
		private Object iObj4;
		private Object iCB;

		HF_TOperation(String aTaskDescription, Object aCB, Object aPar1, Object aPar2, Object aPar3, Object aPar4) {
			super(aTaskDescription);

			iCB = aCB;

			iObj1 = aPar1;
			iObj2 = aPar2;
			iObj3 = aPar3;
			iObj4 = aPar4;
		}

		Object GetObj1() {
			return iObj1;
		}

		Object GetObj2() {
			return iObj2;
		}

		Object GetObj3() {
			return iObj3;
		}

		Object GetObj4() {
			return iObj4;
		}
	}

	/**
	 * Resolves the URL's local path with File.getCanonicalPath and converts it back to a URL; an
	 * IOException from resolving propagates.
	 */
	private static BG_TURL GetCanonical(BG_TURL aUrl) throws Exception {
		return BG_TURL.LocalToBG_TURL(new File(aUrl.LocalName()).getCanonicalPath());
	}

	private class THFStarter implements Runnable {
		THFStarter() {
		}

		public void run() {
			// Runs once at startup over the stored hotfolder URLs, registers each, and sends one
			// alert for any that could not be started.
			BG_TURL[] aUrls = iHFMain.GetCurrentHFUrls();
			sLogger.info("Starting " + aUrls.length + " hotfolders...");
			int aSuccessCount = 0;

			ArrayList aFailed = new ArrayList(aUrls.length + 1);

			for (int i = 0; i < aUrls.length; i++) {
				BG_TURL aURL = aUrls[i];
				// A null entry is skipped and counted neither as started nor as failed.
				if (aURL == null)
					continue;
				boolean aStartn = true;
				BG_TURL aNewUrl;

				boolean aCanon = false;
				// When the canonical form differs, the record is updated and the folder started
				// under the new URL. When the URL cannot be interpreted, the record is updated to
				// null and Disabled broadcast; aStartn stays true, so that folder is counted as a
				// success.
				try {
					aNewUrl = GetCanonical(aURL);
					if (!aNewUrl.equals(aURL))
						aCanon = true;
				} catch (Throwable t) {
					sLogger.error("Problem interpreting " + aURL, t);
					aNewUrl = null;
					aCanon = true;
				}

				if (aCanon) {
					// The stored url differs from its canonical form (or could
					// not be interpreted): update it, or disable it if null.
					sLogger.info("Updating HF from " + aURL + " to " + aNewUrl);
					iHFMain.UpdateHotfolder(aURL, aNewUrl);

					if (aNewUrl != null)
						aStartn = StartHotFolder(aNewUrl);
					else
						DoNotify("Disabled", aURL);
				} else
					aStartn = StartHotFolder(aURL);

				// Failures are reported under the URL as stored, not under its canonical form.
				if (aStartn == false)
					aFailed.add(aUrls[i]);
				else
					aSuccessCount++;
			}

			// All failures go into one alert, one URL per line.
			if (aFailed.size() > 0) {
				// Problem alert here...
				StringBuffer aBuf = new StringBuffer(256);
				for (Iterator aFs = aFailed.iterator(); aFs.hasNext();) {
					aBuf.append(((BG_TURL) aFs.next()).toString2());
					aBuf.append("\n");
				}
				iHFMain.SendAlert(null, "Problem with setting up the following HotFolders:", null, aBuf.toString(),
						null, null);
			}
			sLogger.info("Thread done.");
		}

		/**
		 * A folder whose stored enabled flag is FALSE counts as started without being registered;
		 * a missing flag is treated as enabled. The working directory comes from the stored
		 * workingdir entry rather than from the "wait" child. If registration throws, the record
		 * is updated to null, Disabled is broadcast and false returned; a failure reading the
		 * stored info also returns false.
		 */
		private boolean StartHotFolder(BG_TURL aURL) {
			boolean aStarted = false;
			try {
				Hashtable aInfo = iHFMain.GetHotFolder(aURL);
				Boolean aEnabled = (Boolean) aInfo.get("enabled");
				if (aEnabled != null && aEnabled.booleanValue() == false) {
					aStarted = true;
					sLogger.info("Hotfolder " + aURL + " is disabled");
				} else {
					Hashtable aConfig = iHFMain.GetConfigHotFolder(aURL);
					String[] aIdleTime = GetIdleTimes(aConfig);
					int aPollInterval = ExtrPollInterval(aConfig);
					BG_TURL aDest = (BG_TURL) aInfo.get("workingdir");
					try {
						sLogger.info("Starting hotfolder... " + aURL.toString2());
						aStarted = RegisterAsHotFolderListener(aURL, aDest, aIdleTime, aPollInterval);
					} catch (Throwable t) {
						sLogger.error("Disabling HF " + aURL.toString2(), t);
						iHFMain.UpdateHotfolder(aURL, null);
						DoNotify("Disabled", aURL);
					}
				}
			} catch (Throwable t) {
				sLogger.error("Problem starting HF " + aURL, t);
			}
			return aStarted;
		}
	}
}
