package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.utl.Cache;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Keeps track of the jobs having an icon and caches the icon data.
 */
class J_TJobIconHandler implements EB_IHandler {

	private static Logger sLogger = Logger.getLogger(J_TJobIconHandler.class);

	private J_TDB iJDB;
	private Vector<String> iJobsWithIcon;
	private Cache iJobIconsCache;

	private TJobIconSetter iJobIconSetter;

	/**
	 * @param theFW
	 *            the elm framework
	 * @param theJDB
	 *            the jdb instance
	 */
	J_TJobIconHandler(ELM_TFW theFW, J_TDB theJDB) {
		super();
		iJDB = theJDB;
		iJobsWithIcon = new Vector<String>(2000);
		// The cache size comes from the job.ic.cachesize system property, or 40 if it is unset.
		iJobIconsCache = new Cache(Integer.getInteger("job.ic.cachesize", 40));

		iJobIconSetter = new TJobIconSetter("JobIconSetter");
		theFW.AddInternalEventListener(this);
	}

	/**
	 * Loads the list of jobs having an icon
	 */
	void Start() {
		// Errors are logged, not thrown, so after a failed iteration the list may be partial.
		synchronized (iJobsWithIcon) {
			try {
				iJDB.IterateJobIcons(new TObserver(iJobsWithIcon));
			} catch (Throwable th) {
				sLogger.error("Problem while iterating(2)", th);
			}
		}
	}

	// ---------------------------------------------------------------------------------
	/**
	 * Auxiliary class, which populates the iJobsWithIcon Vector
	 * 
	 */

	private static class TObserver implements Observer {

		private Vector<String> iV;

		TObserver(Vector<String> theV) {
			super();
			iV = theV;
		}

		/**
		 * Update the observer
		 */
		public void update(Observable o, Object arg) {
			iV.addElement((String) arg);
		}
	}

	// ---------------------------------------------------------------------------------
	// interface functions...

	/**
	 * Get the icon of this job
	 * 
	 * @param theJobId
	 *            the job id
	 * @return byte[] the associated job icon data
	 * @throws Exception
	 *             in the case of a DB error
	 */
	byte[] GetJobIcon(final String theJobId) throws Exception {
		// Only non-null icons are cached, so a job without an icon reaches the database on every
		// call.
		byte[] rIconData = (byte[]) iJobIconsCache.get(theJobId);
		if (rIconData == null) {
			rIconData = iJDB.GetJobIcon(theJobId);
			if (rIconData != null)
				iJobIconsCache.put(theJobId, rIconData);
		}
		return rIconData;
	}

	/**
	 * Has this job an icon?
	 * 
	 * @param theJobId
	 *            the job id
	 * @return boolean if the job icon exists
	 * @throws Exception
	 *             in the case of a DB error
	 */
	boolean HasJobIcon(final String theJobId) throws Exception {
		// Answers from the in-memory list loaded by Start, without a database query.
		return this.iJobsWithIcon.contains(theJobId);
	}

	/**
	 * set Job Icon
	 * 
	 * @param theJobId
	 *            the job id
	 * @param theIconData
	 *            the icon data
	 * @throws Exception
	 *             in the case of a db problem
	 */
	void SetJobIcon(final String theJobId, final byte[] theIconData) throws Exception {
		// The lock makes contains-then-add atomic among SetJobIcon calls, so an id is listed only
		// once. Null icon data removes the job from the list.
		synchronized (this) {
			if (theIconData != null) {
				if (!this.iJobsWithIcon.contains(theJobId))
					this.iJobsWithIcon.addElement(theJobId);
			}
			else
				this.iJobsWithIcon.removeElement(theJobId);
		}
		// Memory is updated before the database write, so a failing write still leaves the cache
		// and list showing the new state.
		iJobIconsCache.put(theJobId, theIconData);
		iJDB.SetJobIcon(theJobId, theIconData);
	}

	/**
	 * Set Job Icon from icon candidate
	 * 
	 * @param theJobId
	 *            the job id
	 * @param theJobIconCandidate
	 *            the job icon candidate
	 * @param theForceIt
	 *            even if icon has been set already
	 * @return boolean if set
	 * @throws Exception
	 *             if problems arise with describe
	 */

	boolean SetJobIconCandidate(final String theJobId, final BG_TURL theJobIconCandidate, final boolean theForceIt)
			throws Exception {
		// Without theForceIt, a candidate is queued only for a job not yet known to have an icon.
		// A true result means queued, not that an icon was set.
		boolean rDone = theForceIt;
		if (!rDone && !HasJobIcon(theJobId))
			rDone = true;
		if (rDone)
			rDone = iJobIconSetter.Submit(theJobId, theJobIconCandidate);
		return rDone;
	}

	// -------------------------------------------------------------------------------
	// reactive features...

	/**
	 * My event handler
	 * 
	 * @param theEventDict
	 *            Hashtable the event dict
	 */
	public void HandleEvent(Hashtable theEventDict) {
		// Events without an "Operation" entry, or with any other operation, are ignored.
		String lString = (String) theEventDict.get("Operation");
		if (lString == null)
			return;
		if ("JobDeleted".equals(lString))
			this.WhenJobDeleted((String) theEventDict.get("ID"));
		else if ("fdbc".equals(lString))
			this.WhenFileDBChanged();
	}

	/**
	 * FileDBChanged
	 */
	private void WhenFileDBChanged() {
		// simply reload the list...

		iJobsWithIcon.removeAllElements();
		iJobIconsCache.clear();

		// The list and cache were emptied first, so Start reloads from scratch instead of adding
		// duplicates.
		this.Start();

	}

	/**
	 * Job deleted...
	 * 
	 * @param theJobId
	 *            the job id
	 */
	private void WhenJobDeleted(final String theJobId) {
		iJobsWithIcon.removeElement(theJobId);
		iJobIconsCache.remove(theJobId);
	}

	// -------------------------------------------------------------------------------
	/**
	 * Helper class
	 * Loads the job icon from a given url and stores it
	 */
	private class TJobIconSetter implements Runnable {

		private String iName;
		private Thread iThread;
		private SimpleQueue iQueue;
		private FS_TProxy iFSProxy;
		private BGM_TByteArrayOutputStream iBuf;
		private BG_TOutputStream iBgOut;

		/**
		 * Constructor
		 * 
		 * @param theName
		 *            the name
		 * 
		 */
		TJobIconSetter(String theName) {
			super();
			iName = theName;
			iQueue = new SimpleQueue(20, 5);
			iBuf = new BGM_TByteArrayOutputStream(8192);
			iBgOut = new BG_TOutputStream(iBuf);
			iQueue.StartWorking();
		}

		/**
		 * Submit a job icon candidate, registered by jobid
		 * 
		 * @param theJobId
		 *            the jobid
		 * @param theURL
		 *            URL to the job resource
		 * @return true, if the query has been submitted
		 */
		boolean Submit(final String theJobId, final BG_TURL theURL) {
			// Entry layout is {job id, URL}; run reads the same two slots.
			Object[] lIcon = new Object[2];
			lIcon[0] = theJobId;
			lIcon[1] = theURL;
			iQueue.AddQueueEntry(new SimpleQueueEntry(lIcon));
			Start();
			// Always true: the candidate is only queued here and fetched later on the worker
			// thread.
			return true;
		}

		/**
		 * Starts the worker thread if it is not running
		 */
		private void Start() {
			// The worker is created on the first Submit and marked daemon, so it does not keep the
			// JVM alive.
			if (iThread == null) {
				iThread = new Thread(this, iName);
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		public void run() {

			boolean lRun = true;
			// Runs until the queue is deactivated. Any other failure is logged, and the loop moves
			// on to the next entry.
			while (lRun && iQueue.IsActive()) {
				try {
					SimpleQueueEntry lEntry = iQueue.GetHeadEntry();
					Object[] lIcon = (Object[]) lEntry.GetTaskDescription();
					Object lResult = null;

					this.DoSetJobIconFromUrl((String) lIcon[0], (BG_TURL) lIcon[1]);

				} catch (SimpleQueueNotActiveException ne) {
					lRun = false;
				} catch (Throwable th) {
					sLogger.error("", th);
				}
			}
			// Cleared on exit so that the next Submit starts a new thread.
			iThread = null;
		}

		/**
		 * Set the job icon from an external url in the background
		 * 
		 * @param theJobId
		 *            the job id
		 * @param theURL
		 *            the icon url
		 * @return boolean have we set the icon?
		 * @throws Exception
		 *             in case of problems
		 */
		private boolean DoSetJobIconFromUrl(String theJobId, BG_TURL theURL) throws Exception {
			boolean rNewIcon = false;
			byte[] lIconData = this.FetchIcon(theURL);
			if (lIconData != null) {
				J_TJobIconHandler.this.SetJobIcon(theJobId, lIconData);
				rNewIcon = true;
				sLogger.info("Icon for job set from " + theURL.toString2());
			}
			return rNewIcon;
		}

		/**
		 * Get the FS proxy
		 * 
		 * @return FS_TProxy the fs proxy
		 * @throws Exception
		 *             in case of problems
		 * @see #FetchIcon(BG_TURL)
		 */
		private FS_TProxy GetFSProxy() throws Exception {
			if (iFSProxy == null)
				iFSProxy = new FS_TProxy(System.getProperty("bg.server", "localhost"));
			return iFSProxy;
		}

		/**
		 * @param theURL
		 *            the file url
		 * @return byte[] icon data
		 * @throws Exception
		 *             if anything breaks
		 */
		private byte[] FetchIcon(BG_TURL theURL) throws Exception {

			final byte[] rBytes;
			Hashtable lRetVal;
			{
				// ----- query the file server for the icon
				lRetVal = null;
				FS_TProxy lFSProxy = this.GetFSProxy();
				Hashtable lQuery = new Hashtable(2);
				// Hashtable cannot hold null values, so BG_TAnyNull is the value paired with the
				// requested key.
				lQuery.put("Icon", BG_TAnyNull.sInstance);
				Hashtable lResultDict = lFSProxy.Query(theURL, lQuery);
				Object lObj = lResultDict.get("Icon");
				// The file server answers with a Vector whose first element is the icon dict. An
				// empty Vector throws here, and the worker loop logs it.
				if (lObj != null && (lObj instanceof Vector)) {
					lObj = ((Vector) lObj).elementAt(0);
					if (lObj instanceof Hashtable) {
						lRetVal = (Hashtable) lObj;
						// The source URL is stored in the icon dict before it is serialized.
						lRetVal.put("URL", theURL);
					}
				}
				if (lRetVal != null) {
					// iBuf and iBgOut are reused for every fetch, so reset, serialization and
					// copying happen under one lock. The copy keeps later fetches from altering
					// the returned bytes.
					synchronized (iBuf) {
						iBuf.reset();
						iBgOut.WriteObject(lRetVal);
						// ---- copy the serialized bytes
						byte[] buf = iBuf.GetBuf();
						rBytes = new byte[iBuf.size()];
						System.arraycopy(buf, 0, rBytes, 0, rBytes.length);
					}
				}
				else
					rBytes = null;
			}
			return rBytes;
		}

	}

}
