/*
 * Runs maintenance tasks on one daemon thread fed by a queue, and also loads and saves the
 * maintenance settings for registered listeners. Submit and update enqueue a task as {observer,
 * task id, params}. run takes entries off the queue and performs an index rebuild through
 * SM_TActor over a temporary config-server connection. It then reports the outcome to the task's
 * observer. The constructor starts the queue, Start launches the thread once, and Stop ends the
 * queue and waits for the thread.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

class SM_TWorker implements Runnable, Observer {

	private static Logger sLogger = Logger.getLogger(SM_TWorker.class);
	
	static final String sRunRebuildIndices = "RRBI";

	private String iName;
	private Thread iThread;
	private SimpleQueue iQueue;
	private File iDataRoot;

	private String iHost;

	private ArrayList<BR_ISettingsListener> iSettingsListeners;
	
	SM_TWorker(String aName, File aDataRoot) {
		iName = aName;
		iDataRoot = aDataRoot;
		iQueue = new SimpleQueue(50, 10);
		iQueue.StartWorking();
		iSettingsListeners = new ArrayList<BR_ISettingsListener>(5);
	}

	void setHost(String aHost) {
		iHost = aHost;
	}
	
	Hashtable getSettings() throws Exception
	{
		SM_TSettings theSettings = new SM_TSettings();
		theSettings.setDATAROOT(iDataRoot);
		return theSettings.ParseSettingsFile();
	}

	/**
	 * Listeners get the map passed in, not a fresh read of the file, and only when the save
	 * reported a change.
	 */
	boolean putSettings(Hashtable aSettings) throws Exception
	{
		SM_TSettings theSettings = new SM_TSettings();
		theSettings.setDATAROOT(iDataRoot);
		boolean theChanged = theSettings.SaveSettings(aSettings);
		if (theChanged) {
			// notify listeners
			notifySettingsListeners(aSettings);
		}
		return theChanged;
	}
	
	/**
	 * Sends the settings read from the file to the listeners registered so far, so listeners must
	 * be added before this call.
	 */
	void init()
	{
		try {
			notifySettingsListeners(getSettings());
		} catch (Throwable t) {
			sLogger.error("", t);
		}
	}
	
	synchronized void addSettingsListener(BR_ISettingsListener aListener) {
		iSettingsListeners.add(aListener);
	}

	synchronized void removeSettingsListener(BR_ISettingsListener aListener) {
		iSettingsListeners.remove(aListener);
	}

	/**
	 * Listeners run while the worker's lock is held, so adding or removing listeners from another
	 * thread waits until notification ends.
	 */
	synchronized void notifySettingsListeners(Hashtable aSettings) {
		for(BR_ISettingsListener theL: iSettingsListeners) {
			theL.settingsChanged(aSettings);
		}
	}

	void Submit(Observer aObserver, String aTaskId, Object[] aParams)
	{
		Object[] theTaskDescription = new Object[3];
		theTaskDescription[0] = aObserver;
		theTaskDescription[1] = aTaskId;
		theTaskDescription[2] = aParams;
		iQueue.AddQueueEntry(new SimpleQueueEntry(theTaskDescription));
	}

	// the sender is ignored
	public void update(Observable aObservable, Object aArg)
	{
		if (aArg instanceof String) {
			Submit(null, (String) aArg, null);
		} else if (aArg instanceof Object[]) {
			Object[] theMsg = (Object[]) aArg;
			Object[] theRest = new Object[theMsg.length];
			System.arraycopy(theMsg, 1, theRest, 0, theRest.length-1);
			Submit(null, (String) theMsg[0], theRest);
		}				
	}

	void Start() 
	{
		if (iThread == null) {
			iThread = new Thread(this, iName);
			iThread.setDaemon(true);
			iThread.start();
		}
	}

	/**
	 * Stopping the queue makes run leave its loop. run clears iThread on exit, which lets Start
	 * create a new thread later.
	 */
	void Stop(long aTimeout) 
	{
		Thread theThread = iThread;
		if (theThread != null) {
			iQueue.StopWorking();
			try {
				theThread.join(aTimeout);
			} catch (Throwable t) {}
		}
	}

	public void run()
	{
		boolean theActive = true;
		while (theActive && iQueue.IsActive() ) {
			try {
				SimpleQueueEntry theSQE = iQueue.GetHeadEntry();
				if (theSQE != null) {
					Object[] theTaskDescription = (Object[]) theSQE.GetTaskDescription();
					Object[] theArgs = (Object[]) theTaskDescription[2];
					Object theRetVal = null;
					// The tag is the first element of the Object[] held at params[1]. A failed
					// connection or a wrongly shaped params array is caught and handed to the
					// observer as the exception.
					if (sRunRebuildIndices.equals(theTaskDescription[1])) {
						CFS_TProxy theCFS = null;
						try {
							// set up temporary connection, if one could not be established,  an exception is thrown
							theCFS = new CFS_TProxy(iHost, false);
							String theTag = (String) ( (Object[]) theArgs[1])[0];
							SM_TActor theActor = new SM_TActor(sRunRebuildIndices, theTag);
							theActor.setScheduled(true);
							theActor.setDataRoot(iDataRoot);
							theActor.setCFSProxy(theCFS);
							theActor.run();
						} catch (Exception e) {
							theRetVal = e;
						} finally {
							if (theCFS != null) {
								theCFS.CancelConnection();
								theCFS = null;
							}
						}
					}
					// Integer.MIN_VALUE is reported when no exception occurred, which includes
					// unknown task ids.
					if (theRetVal == null) {
						theRetVal = new Integer(Integer.MIN_VALUE);
					}
					// notify the observer
					Observer theOO = (Observer) theTaskDescription[0];
					if (theOO != null) {
						theOO.update(null, theRetVal);
					}
					theTaskDescription = null;
				}
				theSQE = null;
			} catch (SimpleQueueNotActiveException sqnae) {
				theActive = false;
			} catch (Throwable t) {
				sLogger.error("", t);
			}
		}
		sLogger.info("SM_TWorker:stopped");
		iThread = null;
	}

}
