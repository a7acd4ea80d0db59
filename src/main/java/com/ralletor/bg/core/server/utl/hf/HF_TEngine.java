/*
 * Watches registered hot folders and moves files that have finished arriving into each folder's
 * work directory, then reports the moved files to listeners as HF_TEvent objects. Scans reach the
 * to-do queue in two ways: TToDoGenerator1 queues a folder once its poll interval has run out, and
 * TToDoGenerator2 queues one when the platform WatchService reports a file created in it. A pool
 * of TDirPoller threads takes folders from that queue and scans each one, and TEventDispatcher
 * passes the resulting events to the registered listeners. The three SimpleQueues must be started
 * by Start before any of these threads can run. Each TFolder keeps a queued flag, so a folder has
 * at most one scan waiting at any time.
 */
package com.ralletor.bg.core.server.utl.hf;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class HF_TEngine implements HF_IEngine {
	private static Logger sLogger = Logger.getLogger(HF_TEngine.class);
	/**
	 * Floor for every folder's poll interval, in milliseconds, read from a system property; the
	 * static block raises it to at least 2000.
	 */
	private static long sMinPollIntv = Integer.getInteger("hf.minpollintv",
			10000).longValue();
	/**
	 * Pause between the two file-length readings in ScanDir; a file whose length changes during
	 * this pause is left for a later scan.
	 */
	private static long sDefaultSettlingTime = Integer.getInteger("hf.settltime",
			5000).longValue();
	/**
	 * Maximum number of folders registered with the WatchService at one time; further folders are
	 * still polled but get no create events.
	 */
	private static int sWatchServiceMaxEntries = Integer.getInteger("hf.ws.mxe", 30);
	/**
	 * Event-driven scheduling is on unless the property is set to 0 or less.
	 */
	private static boolean sWatchServiceEnabled = Integer.getInteger("hf.ws.enb", 1) > 0;
	/**
	 * Path prefixes, separated by the platform path separator, whose folders are never registered
	 * with the WatchService.
	 */
	private static String[] sWatchServiceExcluded;

	static {
		if (sMinPollIntv < 2000L)
			sMinPollIntv = 2000L;
		String s = System.getProperty("hf.ws.excl");
		// An unset or empty property gives an empty array, so the exclusion loops in
		// RegisterFolder do nothing.
		sWatchServiceExcluded = s != null && s.length() > 0 ? s.split(File.pathSeparator) : new String[0]; 
	}

	private ThreadGroup iThreadGroup;
	private ArrayList<TDirPoller> iDirPollers;
	/**
	 * Default limits, replaced in the constructor when the hf.max.thr and hf.min.thr properties
	 * fall inside the ranges the setters accept.
	 */
	private int iMaxActivePollers = 50;
	private int iMinActivePollers = 5;
	/**
	 * Incremented for each poller created, so every poller thread gets a distinct name;
	 * PollerSummary also reports it as the total created.
	 */
	private int iPollerCounter = 0;
	private boolean iCanceled = false;
	/**
	 * When true, AddHotFolder accepts a folder that is missing and a work directory that can't be
	 * created or written.
	 */
	private boolean iAcceptUnExistFold = false;
	/**
	 * Smallest poll interval among the registered folders, in ms. TToDoGenerator1 uses it as the
	 * upper bound for its sleep and as the threshold for its slow check; it stays Long.MAX_VALUE
	 * while no folder is registered.
	 */
	private long iMaxSleepTime = Long.MAX_VALUE;
	private ArrayList<TFolder> iFolders;
	private ArrayList<HF_IEventListener> iListeners;
	/**
	 * Holds TFolder entries that are waiting for a TDirPoller.
	 */
	private SimpleQueue iToDoQueue;
	/**
	 * Holds HF_TEvent entries that are waiting for TEventDispatcher.
	 */
	private SimpleQueue iHFEventQueue;
	/**
	 * Only used to cut short the sleep of TToDoGenerator1 when a folder is added or changed, so
	 * that it recomputes its next due time.
	 */
	private SimpleQueue iWakeUpQueue;
	private TToDoGenerator2 iToDoGenerator2;
	private Date iStarted;
	private boolean iIgnoreDotFiles = false;

	/**
	 * The thread group is a daemon group and every thread is started as a daemon, so the engine
	 * never keeps the JVM alive.
	 */
	public HF_TEngine(String aName) {
		sLogger.info("Constructing HF_TEngine instance for " + aName);
		iStarted = new Date();
		iThreadGroup = new ThreadGroup(aName);
		iThreadGroup.setDaemon(true);

		SetMaxAntThreads(Integer.getInteger("hf.max.thr", 50).intValue());
		SetMinAntThreads(Integer.getInteger("hf.min.thr", 5).intValue());

		iDirPollers = new ArrayList<TDirPoller>(100);
		iFolders = new ArrayList<TFolder>(500);
		iListeners = new ArrayList<HF_IEventListener>(10);

		iHFEventQueue = new SimpleQueue(250, 80);
		iToDoQueue = new SimpleQueue(1000, 80);
		iWakeUpQueue = new SimpleQueue(20, 2);

		// The WatchService is created here, not in Start, so that AddHotFolder calls made before
		// Start can already register folders.
		iToDoGenerator2 = new TToDoGenerator2(sWatchServiceEnabled);
	}

	public void SetAcceptUnExistingFolders(boolean aAcceptUnExistFold) {
		iAcceptUnExistFold = aAcceptUnExistFold;
	}

	/**
	 * Values outside 1..249 are ignored and the current limit is kept.
	 */
	public void SetMaxAntThreads(int aMaxActivePollers) {
		if (aMaxActivePollers > 0 && aMaxActivePollers < 250)
			iMaxActivePollers = aMaxActivePollers;
	}

	/**
	 * Values outside 1..99 are ignored and the current minimum is kept.
	 */
	public void SetMinAntThreads(int aMinActivePollers) {
		if (aMinActivePollers > 0 && aMinActivePollers < 100)
			iMinActivePollers = aMinActivePollers;
	}

	public void setIgnoreDotFiles(boolean aIgnoreDotFiles) {
		iIgnoreDotFiles = aIgnoreDotFiles;
	}

	public boolean isIgnoreDotFiles() {
		return iIgnoreDotFiles;
	}

	public void AddHFListener(HF_IEventListener aListener) {
		synchronized (iListeners) {
			iListeners.add(aListener);
		}
	}

	public void RemoveHFListener(HF_IEventListener aListener) {
		synchronized (iListeners) {
			iListeners.remove(aListener);
		}
	}

	public boolean AddHotFolder(File aDir, File aWorkDir, int aPollSeconds)
			throws HF_EDupRegException, HF_EWDException, HF_ENotExistException {
		return AddHotFolder(aDir, aWorkDir, aPollSeconds, null);
	}

	/**
	 * Registers a folder under the iFolders lock and returns true, or throws; a duplicate
	 * directory is rejected with HF_EDupRegException before any work directory is touched.
	 * aPollSeconds is in seconds and is converted and clamped by TFolder.
	 */
	public boolean AddHotFolder(File aDir, File aWorkDir, int aPollSeconds,
			String[] aIdleTimes) throws HF_EDupRegException, HF_EWDException,
			HF_ENotExistException {
		boolean result = false;
		TFolder hotFolder = null;

		synchronized (iFolders) {
			if (!iAcceptUnExistFold && !aDir.isDirectory())
				throw new HF_ENotExistException(aDir.toString());

			boolean done = false;
			Iterator k = iFolders.iterator();
			while (!done && k.hasNext()) {
				hotFolder = (TFolder) k.next();
				// Duplicates are found with File.equals, so two different path spellings of the
				// same directory count as two folders.
				if (hotFolder.iDir.equals(aDir)) {
					throw new HF_EDupRegException(aDir.toString());
				}
			}

			if (!done) {
				// A missing work directory is created, and an existing one must be writable; both
				// checks are skipped when unexisting folders are accepted.
				if (!aWorkDir.exists()) {
					boolean created = aWorkDir.mkdirs();
					if (!iAcceptUnExistFold && !created) {
						throw new HF_EWDException("Could not be created:"
								+ aWorkDir);
					}
				} else {
					boolean isWritable = aWorkDir.canWrite();
					if (!iAcceptUnExistFold && !isWritable) {
						throw new HF_EWDException("Not writable:" + aWorkDir);
					}
				}

				hotFolder = new TFolder(aDir, aWorkDir, aPollSeconds,
						aIdleTimes);

				// Keeps iMaxSleepTime at the smallest interval; for example, adding a 10 s folder
				// when the minimum was 60 s lowers it to 10000.
				if (hotFolder.iPollIntv < iMaxSleepTime)
					iMaxSleepTime = hotFolder.iPollIntv;

				iFolders.add(hotFolder);
				result = true;

				// The engine is running only when the to-do queue is active. In that case the new
				// folder is scanned at once instead of waiting a full interval, and a wake-up is
				// sent so the generator recomputes its sleep.
				if (iToDoQueue.IsActive()) {
					SimpleQueueEntry entry = ScheduleScan(hotFolder, "init");
					// Only up to 5 wake-ups are kept pending, since one wake-up is enough to make
					// the generator loop run again.
					if (iWakeUpQueue.NbrOfEntries() < 5 && entry != null)
						iWakeUpQueue.AddQueueEntry(entry);
				}

				// A failed WatchService registration is only logged; the folder stays registered
				// and is still polled.
				try {
					iToDoGenerator2.RegisterFolder(hotFolder);
				} catch (Throwable t) {
					sLogger.error(
							"Problem registering with WatchService for "
									+ aDir.toString(), t);
				}
			}
		}

		String txt = result && hotFolder != null ? " poll(ms):"
				+ hotFolder.iPollIntv : "";
		sLogger.info("AddHotFolder(" + result + "):" + aDir.toString() + txt);

		return result;
	}

	/**
	 * Removes the first folder whose directory matches and recomputes iMaxSleepTime from the
	 * folders that remain. Once the last folder is removed, the value returns to Long.MAX_VALUE.
	 */
	public boolean UnHotFolder(File aDir) {
		boolean result = false;
		TFolder removedHF = null;

		synchronized (iFolders) {
			long newMaxSleepTime = Long.MAX_VALUE;

			Iterator k = iFolders.iterator();
			while (k.hasNext()) {
				TFolder hotFolder = (TFolder) k.next();

				if (!result && hotFolder.iDir.equals(aDir)) {
					k.remove();
					removedHF = hotFolder;
					result = true;
				} else {
					if (hotFolder.iPollIntv < newMaxSleepTime)
						newMaxSleepTime = hotFolder.iPollIntv;
				}
			}
			iMaxSleepTime = newMaxSleepTime;
		}

		if (removedHF != null) {
			// The WatchService key is cancelled outside the iFolders lock, after the folder has
			// left the list.
			iToDoGenerator2.UnRegisterFolder(removedHF);
		}

		sLogger.info("UnHotFolder:" + aDir.toString() + " " + result);

		return result;
	}

	/**
	 * Scans one folder on the caller's thread and delivers the result events straight to
	 * aListener; the started and stopped events still go through the event queue. An unregistered
	 * directory gets a temporary TFolder whose interval argument of 10000 is taken as seconds.
	 */
	public void ScanNow(File aDir, File aWorkDir, HF_IEventListener aListener)
			throws Exception {
		TFolder hotFolder = null;
		for (TFolder testHF : iFolders) {
			if (testHF.iDir.equals(aDir)) {
				hotFolder = testHF;
				break;
			}
		}

		if (hotFolder == null)
			hotFolder = new TFolder(aDir, aWorkDir, 10000, null);

		TDirPoller poller = null;
		try {
			// Scan lock value 2 makes any poller scan of the folder (scan type 1) return early,
			// because ScanDir skips a scan when the lock value is above its type (2 > 1). This
			// scan uses type 2, which passes (2 > 2 is false).
			hotFolder.setScanLockValue(2);
			poller = new TDirPoller(Thread.currentThread().getName(), 1l,
					iIgnoreDotFiles);
			poller.NotifyScanningStarted(hotFolder);

			sLogger.debug("Scanning " + hotFolder.iDir);
			poller.ScanDir(hotFolder, 2, aListener);

		} finally {
			sLogger.debug("Scanning done for " + hotFolder.iDir);

			if (poller != null && hotFolder != null)
				poller.NotifyScanningStopped(hotFolder);

			// Restores value 1 so that poller scans run again, even when the scan threw.
			hotFolder.setScanLockValue(1);
		}
	}

	/**
	 * Queues the folder only if it is not already queued; the check and the flag update happen
	 * under the folder's monitor. Returns the new entry, or null when a scan is already pending.
	 */
	private SimpleQueueEntry ScheduleScan(TFolder aHF, String aWhy) {
		SimpleQueueEntry result = null;
		synchronized (aHF) {
			if (!aHF.isQueued()) {
				aHF.setQueued(true);
				result = new SimpleQueueEntry(aHF);
				iToDoQueue.AddQueueEntry(result);
			}
		}
		if (result != null && sLogger.isDebugEnabled())
			sLogger.debug("scan (" + aWhy + ") scheduled for " + aHF.iDir);
		return result;
	}

	/**
	 * Replaces the idle periods of the matching folder and schedules a scan right away. The
	 * wake-up makes the generator recompute its next due time with the new periods.
	 */
	public boolean SetIdleTimes(File aDir, String[] aIdleTimes) {
		boolean result = false;
		synchronized (iFolders) {
			for (TFolder testHF : iFolders) {
				if (testHF.iDir.equals(aDir)) {
					testHF.SetIdleTimes(aIdleTimes);
					SimpleQueueEntry entry = ScheduleScan(testHF, "setidletimes");
					if (entry != null)
						iWakeUpQueue.AddQueueEntry(entry);
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean SetPollInterval(File aDir, int aPollInterval) {
		boolean result = false;
		synchronized (iFolders) {
			for (TFolder testHF : iFolders) {
				if (testHF.iDir.equals(aDir)) {
					long oldPollIntv = testHF.SetPollInterval(aPollInterval);
					// A folder moving from an interval above 2 minutes to one of 2 minutes or less
					// is added to the WatchService. A folder that was already small was added
					// earlier, so it is not added again. A folder that is no longer small is
					// removed from it.
					if( testHF.hasSmallPollInterval()) {
						if( oldPollIntv > 120000) {
							try {
								iToDoGenerator2.RegisterFolder(testHF); 
							} 
							catch (Throwable t) {
								sLogger.error("Problem adding to WatchService for " + 
											  testHF.iDir, t);
							}
						}
					}
					else iToDoGenerator2.UnRegisterFolder(testHF); 
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Filters take effect from the next scan; no scan is scheduled here.
	 */
	public boolean SetFilters(File aDir, Pattern[] aFilters) {
		boolean result = false;
		synchronized (iFolders) {
			Iterator k = iFolders.iterator();
			while (!result && k.hasNext()) {
				TFolder testHF = (TFolder) k.next();
				if (testHF.iDir.equals(aDir)) {
					testHF.SetFilters(aFilters);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Pollers add themselves here when their run begins; Stop waits until this list is empty
	 * again.
	 */
	private synchronized void RegisterHFPoller(TDirPoller aPoller) {
		synchronized (iDirPollers) {
			iDirPollers.add(aPoller);
		}
		sLogger.info("RegisterHFPoller " + aPoller.GetName());
	}

	private synchronized void UnRegisterHFPoller(TDirPoller aPoller) {
		int nbrToUnRegister = 0;
		synchronized (iDirPollers) {
			iDirPollers.remove(aPoller);
		}
		sLogger.info("UnRegisterHFPoller " + aPoller.GetName());
	}

	private synchronized int NbrActivePollers() {
		int result = 0;
		synchronized (iDirPollers) {
			result = iDirPollers.size();
		}
		return result;
	}

	/**
	 * Stop(false) first ends any earlier run: it stops the queues and waits for the old pollers to
	 * leave, but keeps the WatchService open for reuse. Then the queues, the minimum pollers and
	 * the three generator and dispatcher threads start.
	 */
	public void Start() {
		Stop(false);

		sLogger.info("Starting...");

		iCanceled = false;

		iWakeUpQueue.StartWorking();
		iToDoQueue.StartWorking();
		iHFEventQueue.StartWorking();

		// These pollers get an unlimited request count; extra pollers started under load get 2000.
		for (int i = 0; i < iMinActivePollers; i++)
			StartHFPoller(Long.MAX_VALUE);

		Thread t = new Thread(iThreadGroup, new TEventDispatcher(),
				iThreadGroup.getName() + "TEventDispatcher");
		t.setDaemon(true);
		t.start();
		t = new Thread(iThreadGroup, new TToDoGenerator1(),
				iThreadGroup.getName() + "TToDoGenerator1");
		t.setDaemon(true);
		t.start();
		iToDoGenerator2.Start();
	}

	/**
	 * Starts a poller unless the number registered has already reached iMaxActivePollers. The
	 * check counts only pollers that have entered run, so threads started just before may not yet
	 * be counted.
	 */
	private boolean StartHFPoller(long aMaxReqsToDo) {
		boolean result = false;
		TDirPoller aPoller = null;
		synchronized (iDirPollers) {
			if (iDirPollers.size() < iMaxActivePollers) {
				iPollerCounter++;
				aPoller = new TDirPoller(iThreadGroup.getName() + "TDirPoller"
						+ iPollerCounter, aMaxReqsToDo, iIgnoreDotFiles);
			}
		}
		if (aPoller != null) {
			Thread t = new Thread(iThreadGroup, aPoller, aPoller.GetName());
			t.setDaemon(true);
			t.start();
			result = true;
		}
		return result;
	}

	/**
	 * Produces text such as "5/50(7) for 12 registered hotfolders": active pollers, the maximum,
	 * the total created and the folder count.
	 */
	private String PollerSummary() {
		StringBuffer sb = new StringBuffer(30);
		sb.append(iDirPollers.size());
		sb.append("/");
		sb.append(iMaxActivePollers);
		sb.append("(");
		sb.append(iPollerCounter);
		sb.append(") for ");
		sb.append(iFolders.size());
		sb.append(" registered hotfolders");
		return sb.toString();
	}

	public void Stop() {
		Stop(true);
	}

	/**
	 * With aFullStop false, called from Start, the WatchService stays open. With true, it is
	 * closed, which also ends the poll loop of TToDoGenerator2.
	 */
	private void Stop(boolean aFullStop) {
		if (aFullStop)
			sLogger.info("Stopping...");
		iCanceled = true;
		iToDoGenerator2.Stop(aFullStop);
		iWakeUpQueue.StopWorking();
		iToDoQueue.StopWorking();
		iHFEventQueue.StopWorking();
		// Blocks, checking every 2 s, until every poller has left its run loop and removed itself.
		// Pollers notice the stopped queue after their current scan or queue wait ends.
		while (NbrActivePollers() > 0) {
			try {
				Thread.sleep(2000);
			} catch (Throwable t) {
			}
		}
		iDirPollers.clear();
	}

	/**
	 * Worker that takes folders from the to-do queue and scans them. It can also be used directly,
	 * as ScanNow does, to scan one folder on the caller's thread.
	 */
	private class TDirPoller implements Runnable {
		private String iNam = "unknown";
		/**
		 * Number of queue requests this poller handles before it exits; Long.MAX_VALUE keeps it
		 * running until the queue stops.
		 */
		private long iCounter = Long.MAX_VALUE;
		private long iReqsDone = 0;
		/**
		 * Directory being scanned, or null while idle; GetDebugInfo uses it to split pollers into
		 * busy and idle.
		 */
		private File iCurrScan;
		private FilenameFilter iFilenameFilter;

		TDirPoller(String aNam, long aCounter, boolean aIgnoreDotFiles) {
			iNam = aNam;
			iCounter = aCounter;
			iFilenameFilter = aIgnoreDotFiles ? new TIgnoreDotFileFilter()
					: null;
		}

		String GetName() {
			return iNam;
		}

		public String toString() {
			return iNam + "-" + iReqsDone + "-" + iCurrScan;
		}

		public void run() {
			RegisterHFPoller(this);
			try {
				SimpleQueueEntry anEntry = null;
				TFolder hotFolder = null;
				int cycles = 0;

				// Every entry taken from the queue counts as a request, including idle-period
				// skips and failed scans; a 2000-request poller therefore exits after 2000
				// entries.
				while (iReqsDone < iCounter && iToDoQueue.IsActive()) {
					anEntry = null;
					// Waits up to 8000 ms; a null result just repeats the loop, which checks again
					// whether the queue is still active.
					anEntry = iToDoQueue.GetHeadEntry(8000);
					if (anEntry == null)
						continue;

					hotFolder = (TFolder) anEntry.GetTaskDescription();
					if (hotFolder == null)
						continue;

					cycles = 0;
					try {
						iCurrScan = hotFolder.iDir;

						if (hotFolder.iDir != null) {
							// Folders inside an idle period are not scanned; their last-poll time
							// is moved so they come due when the period ends.
							boolean checkIdle = hotFolder.IsIdleNow();
							if (!checkIdle && sLogger.isDebugEnabled()) {
								long now = System.currentTimeMillis();
								long diff = now - hotFolder.iLastPolled;
								// Only reported at debug level; for example, a 10 s interval with
								// 12.5 s elapsed goes past the 1.2 factor (12 s) and is logged.
								if (diff > 1.2 * hotFolder.iPollIntv) {
									sLogger.warn("ScanDir:Not respecting poll interval for "
											+ hotFolder.iDir);
									sLogger.warn("ScanDir  poll interval(in ms):"
											+ hotFolder.iPollIntv);
									sLogger.warn("ScanDir  real elapsed(in ms) :"
											+ diff);
								}
							}

							if (checkIdle) {
								sLogger.debug(hotFolder.iDir.toString()
										+ ":in idle period");
								hotFolder.planScanAtEndOfIdleTime(iNam);
							} else {
								try {
									// Short pause before the scan starts, on top of the settling
									// time inside ScanDir.
									Thread.sleep(1000);
								} catch (Throwable t) {
								}

								NotifyScanningStarted(hotFolder);
								try {
									sLogger.debug("Scanning "
											+ hotFolder.iDir);
									ScanDir(hotFolder, 1, null);
								} finally {
									sLogger.debug("Scanning done for "
											+ hotFolder.iDir);
									NotifyScanningStopped(hotFolder);
								}
							}
						}
					} catch (Throwable t) {
						sLogger.error("Problem scanning " + hotFolder.iDir, t);
					} finally {
						iCurrScan = null;
					}

				  iReqsDone++;
				}

			}

			catch (Throwable t) {
				// A SimpleQueueNotActiveException ends the loop without being logged, since it
				// occurs when the queue is stopped.
				if (!(t instanceof SimpleQueueNotActiveException)) {
					sLogger.error("Problem scanning ", t);
				}
			} finally {
				UnRegisterHFPoller(this);
			}
		}

		/**
		 * With no listener, the event goes to the event queue for TEventDispatcher; with one, as
		 * in ScanNow, it is delivered on the current thread.
		 */
		private void NotifyScanned(TFolder aHF, HF_IEventListener aListener) {
			HF_TEvent event = new HF_TEvent(aHF.iDir);
			if (aListener == null)
				iHFEventQueue.AddQueueEntry(new SimpleQueueEntry(event));
			else
				aListener.HandleHFEvent(event);
		}

		private void NotifyScanningStarted(TFolder aHF) {
			iHFEventQueue.AddQueueEntry(new SimpleQueueEntry(new HF_TEvent(
					aHF.iDir, (byte) 4)));
		}

		private void NotifyScanningStopped(TFolder aHF) {
			iHFEventQueue.AddQueueEntry(new SimpleQueueEntry(new HF_TEvent(
					aHF.iDir, (byte) 5)));
		}

		/**
		 * Finds the files in the folder that are ready and moves them into the work directory. A
		 * file counts as ready when it can be opened read-write, a lock on it can be taken, and
		 * its length stays the same across the settling time. The moved files are reported in one
		 * event and the files that could not be moved in another.
		 */
		private void ScanDir(TFolder aHF, int aScanType,
				HF_IEventListener aListener) {
			RandomAccessFile aRAF = null;

			// A missing folder produces an event carrying HF_ENotExistException and still updates
			// the last-poll time, so it is retried only after a full interval.
			if (!aHF.iDir.exists()) {
				sLogger.warn(aHF.iDir.toString()
						+ ":currently unreachable folder");
				HF_TEvent event = new HF_TEvent(aHF.iDir, aHF.iWorkDir, null,
						new HF_ENotExistException(
								"Unable to scan unexisting/unreachable folder"));

				if (aListener == null)
					iHFEventQueue.AddQueueEntry(new SimpleQueueEntry(event));
				else
					aListener.HandleHFEvent(event);

				aHF.setScanned(iNam);
				return;
			}

			// the scan lock is held for the whole scan
			synchronized (aHF.iScanLock) {
				// Skipped scans clear the queued flag so the folder can be scheduled again, but
				// they leave the last-poll time unchanged.
				if (aHF.iScanLock.intValue() > aScanType) {
					aHF.setQueued(false);
					return;
				}

				File[] fileArray = null;
				// Listing happens under the folder's monitor, which is the lock that ScheduleScan
				// and TToDoGenerator1 also use.
				synchronized (aHF) {
					fileArray = iFilenameFilter == null
						? aHF.iDir.listFiles()
						: aHF.iDir.listFiles(iFilenameFilter);
					if (fileArray == null || fileArray.length <= 0) {
						if (sLogger.isDebugEnabled())
							sLogger.debug("No files/folders found in " + aHF.iDir);

						aHF.setScanned(iNam);
						NotifyScanned(aHF, aListener);
						return;
					}

					// The queued flag is cleared before the slow checks, so a create event that
					// arrives during the settling time can queue another scan.
					aHF.setQueued(false);
				}

				// First length reading for each file; length1Array[i] stays aligned with
				// fileArray[i]. Directories are set to null so that the later loops skip them.
				long[] length1Array = new long[fileArray.length];
				for (int i = 0; i < fileArray.length; i++) {
					if (fileArray[i].isDirectory()) {
						if (sLogger.isDebugEnabled())
							sLogger.debug("skipping folder " + fileArray[i]);
						fileArray[i] = null;
					} else {
						try {
							length1Array[i] = fileArray[i].length();
							if (sLogger.isTraceEnabled())
								sLogger.trace("Length(1) for " + fileArray[i]
										+ " : " + length1Array[i]);
						} catch (Throwable t) {
							sLogger.debug("Problem fetching length(1) for "
									+ fileArray[i], t);
							// A length that can't be read is recorded as 1, and the second reading
							// falls back to 1 the same way, so a file that fails both times
							// compares equal.
							length1Array[i] = 1;
						}
					}
				}
				File[] readyFiles = new File[fileArray.length];
				int nbrReadyFiles = 0;

				for (int i = 0; i < fileArray.length; i++) {
					boolean isReady = false;

					try {
						try {
							if (fileArray[i] == null)
								continue;

							// Files that fail the name filters are skipped without any event; they
							// stay in the hot folder.
							if (!aHF.CompliesWith(fileArray[i])) {
								if (sLogger.isDebugEnabled()) {
									sLogger.debug(aHF.iDir
											.toString()
											+ ":no compliance with filter for "
											+ fileArray[i].getName());
								}
								continue;
							}

							try {
								aRAF = new RandomAccessFile(fileArray[i], "rw");
								if (sLogger.isTraceEnabled())
									sLogger.trace("RandomAccessFile succeeded for "
											+ fileArray[i]);
							} catch (Throwable t) {
								sLogger.trace("Problem RandomAccessFile for "
										+ fileArray[i], t);
							}

							// When opening for read-write fails, BG_TUtils.SetFileAttribute is
							// tried and the file is opened again. If that call reports failure,
							// the file is skipped for this scan.
							if (aRAF == null) {
								boolean done = BG_TUtils.SetFileAttribute(
										fileArray[i],
										(short) 5, false);
								if (!done) {
									sLogger.warn("Spotted file(1), however not accessible:"
											+ fileArray[i].toString());
									continue;
								}
								aRAF = new RandomAccessFile(fileArray[i], "rw");
							}

							// tryLock returns null when another holder keeps a lock; the lock is
							// released at once, because it is only a test that the file is free.
							FileLock lock = aRAF.getChannel().tryLock();
							if (lock != null) {
								lock.release();
								isReady = true;
							} else
								sLogger.trace("Spotted file(1), yet incomplete:"
										+ fileArray[i].toString());
							aRAF.close();
							aRAF = null;
							aRAF = null;
						} catch (Throwable t) {
							sLogger.trace("Spotted file(2), but unready to process:"
									+ fileArray[i].toString(), t);
							aRAF = null;
							aRAF = null;
						}
					} finally {
						aRAF = null;
						aRAF = null;
					}

					if (isReady) {
						readyFiles[i] = fileArray[i];
						nbrReadyFiles++;
						if (sLogger.isTraceEnabled())
							sLogger.trace("Considering ready for processing: "
									+ fileArray[i]);
					} else {
						if (sLogger.isTraceEnabled())
							sLogger.trace("Considering NOT ready for processing: "
									+ fileArray[i]);
					}
				}

				// The last-poll time is updated even when nothing is ready, so the next poll waits
				// a full interval.
				if (nbrReadyFiles <= 0) {
					aHF.setLastPoll(iNam);
					NotifyScanned(aHF, aListener);
					if (sLogger.isDebugEnabled())
						sLogger.debug("No files ready(1) for processing");
					return;
				}

				try {
					// Every ready file gets this single pause; for example, with the default 5000
					// ms a scan that finds ready files takes at least 5 s.
					Thread.sleep(sDefaultSettlingTime);
				} catch (Throwable t) {
				}

				long length2 = 0l;
				for (int i = 0; i < readyFiles.length; i++) {
					if (readyFiles[i] != null) {
						try {
							length2 = readyFiles[i].length();
							if (sLogger.isTraceEnabled())
								sLogger.trace("Length(2) for " + readyFiles[i]
										+ " : " + length2);
						} catch (Throwable t) {
							sLogger.trace("Problem fetching length(2) for "
									+ readyFiles[i], t);
							length2 = 1l;
						}

						// For example, 1000 bytes at the first reading and 1500 after settling
						// means the file is still being written; it is dropped and picked up by a
						// later scan.
						if (length2 != length1Array[i]) {
							sLogger.trace("Spotted file(3), yet incomplete:"
									+ readyFiles[i]);
							readyFiles[i] = null;
							nbrReadyFiles--;
						}
					}
				}
				if (nbrReadyFiles <= 0) {
					aHF.setLastPoll(iNam);
					NotifyScanned(aHF, aListener);
					if (sLogger.isDebugEnabled())
						sLogger.debug("No files ready(2) for processing");
					return;
				}

				// Both arrays are sized to the ready count, and each ready file goes to exactly
				// one of them, so neither can overflow.
				File[] movedFiles = new File[nbrReadyFiles];
				int nbrFilesMoved = 0;

				File[] unMovedFiles = new File[nbrReadyFiles];
				int nbrFilesUnMoved = 0;

				for (int i = 0; i < readyFiles.length; i++) {
					if (readyFiles[i] != null) {
						File targetFile = new File(aHF.iWorkDir,
								readyFiles[i].getName());
						Path targetPath = targetFile.toPath();
						boolean movefailed = false;
						boolean targetExists = Files.exists(targetPath);
						boolean canRetry = true;
						try {
							// An older file of the same name in the work directory is deleted
							// before the move; a delete failure is only logged, and the rename
							// below then decides the outcome.
							boolean deleted = targetExists ? Files
									.deleteIfExists(targetPath) : false;
							if (deleted)
								targetExists = false;
							if (sLogger.isDebugEnabled()) {
								if (deleted)
									sLogger.debug("HFM:deleted already-existing file in work folder: "
											+ targetPath);
								else if (Files.exists(targetPath))
									sLogger.debug("HFM:Detected unremovable older version of file in work folder: "
											+ targetPath);
							}
						} catch (Exception e) {
							sLogger.error(
									"HFM:Problem deleting(new version arrived) existing file "
											+ targetPath, e);
						}
						// renameTo is tried first. On failure, the branches below tell a blocked
						// overwrite, a missing work directory and a vanished source apart.
						movefailed = !readyFiles[i].renameTo(targetFile);
						if (movefailed) {
							if (targetExists) {
								sLogger.error("HFM:Problem moving "
										+ readyFiles[i] + " towards " + targetFile
										+ " : could not overwrite target file.");
							}
							else if(readyFiles[i].exists()) {
								//--- does the workdir still exists?
								if( !aHF.iWorkDir.exists()) {
									sLogger.info("reconstructing directory " + aHF.iWorkDir.toString());
									// Rebuilds a work directory that has been deleted, then tries
									// the rename once more.
									if( aHF.iWorkDir.mkdirs()) {
										movefailed = !readyFiles[i].renameTo(targetFile);
									}
								}
								//--- ok, next idea
								if (movefailed) {
									// Checks whether the file reached the target even though
									// renameTo reported failure.
									movefailed = !Files.exists(targetPath);
									if (!movefailed)
										sLogger.error("HFM:Weird(1); moving reports failed but file was moved.");
								}
							}
							else {
								// The source is gone. Either it has already reached the target, or
								// it has disappeared, in which case there is nothing left to
								// retry.
								movefailed = !Files.exists(targetPath);
								if (movefailed) {
									canRetry = false;
									sLogger.error("HFM:Problem moving "
											+ readyFiles[i] + " towards " + targetFile
											+ " : the dropped file has evaporated.");
								} else
									sLogger.error("HFM:Weird(2); moving reports failed but file was moved.");
							}
						}

						// Last attempt after a 1 s pause: Files.move with REPLACE_EXISTING, which
						// can overwrite a target that the earlier delete left behind.
						if (movefailed && canRetry) {
							try {
								Thread.sleep(1000);
							} catch (Throwable t) {
							}
							try {
								Files.move(readyFiles[i].toPath(), targetPath,
										StandardCopyOption.REPLACE_EXISTING);
								movefailed = false;
							} catch (Throwable t) {
								movefailed = true;
								sLogger.error("HFM:Problem moving " + readyFiles[i]
										+ " towards " + targetFile, t);
							}
						}

						if (!movefailed) {
							if (sLogger.isDebugEnabled())
								sLogger.debug("HFM:Moved " + readyFiles[i]
										+ " towards " + targetFile);
							movedFiles[nbrFilesMoved++] = targetFile;
						} else {
							sLogger.error("HFM:Problem moving " + readyFiles[i]
									+ " towards " + targetFile);
							// Unmoved entries record the intended target path in the work
							// directory, not the source path in the hot folder.
							unMovedFiles[nbrFilesUnMoved++] = targetFile;
						}
					}
				}
				// Moves the last-poll time to the end of the scan, so the next poll is measured
				// from there rather than from when the scan began.
				aHF.setLastPoll(iNam);
				HF_TEvent event;

				if (nbrFilesMoved > 0) {
					File[] mF = new File[nbrFilesMoved];
					for (int i = 0; i < mF.length; i++)
						mF[i] = movedFiles[i];
					// The moved-files event lists only the work-directory files that arrived; it
					// is sent only when at least one file moved.
					event = new HF_TEvent(aHF.iDir, aHF.iWorkDir, mF);
					if (aListener == null)
						iHFEventQueue.AddQueueEntry(new SimpleQueueEntry(event));
					else
						aListener.HandleHFEvent(event);
				}

				if (nbrFilesUnMoved > 0) {
					File[] uF = new File[nbrFilesUnMoved];
					for (int i = 0; i < uF.length; i++)
						uF[i] = unMovedFiles[i];
					// Failures are reported separately, as an event carrying HF_EWDMoveException
					// with the target paths.
					event = new HF_TEvent(aHF.iDir, aHF.iWorkDir, uF,
							new HF_EWDMoveException());
					if (aListener == null)
						iHFEventQueue.AddQueueEntry(new SimpleQueueEntry(event));
					else
						aListener.HandleHFEvent(event);
				}
			}
		}
	}

	/**
	 * Single thread that delivers queued events to every listener; it ends when the event queue
	 * stops and GetHeadEntry throws SimpleQueueNotActiveException.
	 */
	private class TEventDispatcher implements Runnable {
		public void run() {
			SimpleQueueEntry anEntry = null;
			HF_TEvent anEvent = null;

			while (iHFEventQueue.IsActive()) {
				anEntry = null;
				try {
					anEntry = iHFEventQueue.GetHeadEntry();
					anEvent = (HF_TEvent) anEntry.GetTaskDescription();
					DispatchEvent(anEvent);
				} catch (SimpleQueueNotActiveException aNQException) {
					break;
				} catch (Throwable t) {
					sLogger.error("Problem dispatching HF event", t);
				}
			}
		}

		/**
		 * The size check without the lock is only an early exit. Listeners are copied to an array
		 * under the lock so they can be added or removed while an event is being delivered.
		 */
		private void DispatchEvent(HF_TEvent anEvent) {
			if (iListeners.size() <= 0)
				return;

			HF_IEventListener[] listeners = null;
			int i = 0;
			synchronized (iListeners) {
				listeners = new HF_IEventListener[iListeners.size()];
				iListeners.toArray(listeners);
				i = 0;
			}

			// A listener that throws is logged and skipped; the others still receive the event.
			for (; i < listeners.length; i++) {
				try {
					listeners[i].HandleHFEvent(anEvent);
				} catch (Throwable t) {
					sLogger.error("Problem handling HF event.", t);
				}
			}
		}
	}

	/**
	 * Per-folder settings and scan state. The monitor of the TFolder guards the queued flag, the
	 * last-poll fields, the idle periods and the filters; the separate iScanLock object keeps
	 * scans of the same folder from overlapping.
	 */
	private static class TFolder {
		// descriptor
		private File iDir;
		/**
		 * String form of the directory, used as the key for the WatchService event counters.
		 */
		private String iDirS;
		private File iWorkDir;
		private long iPollIntv;
		/**
		 * Flat array of pairs: entries 2k and 2k+1 are the start and end of one idle period,
		 * compared as zero-padded strings.
		 */
		private String[] iIdleTimes; // HH:MM Strings denoting pairs of
										// intervals
		// mutable
		private long iLastPolled = 1l;
		private String iLastPolledBy;
		private boolean iQueued = false;
		/**
		 * Value 1 lets poller scans run; ScanNow raises it to 2 for its duration.
		 */
		private BG_TUInt8 iScanLock = new BG_TUInt8(1);
		private Pattern[] iFilters;

		/**
		 * iLastPolled starts at 1, so iLastPolled + interval - now is negative at first and the
		 * folder is due as soon as TToDoGenerator1 looks at it.
		 */
		TFolder(File aDir, File aWorkDir, long aPollSeconds, String[] aIdleTimes) {
			iDir = aDir;
			iDirS = iDir.toString();
			iWorkDir = aWorkDir;

			SetPollInterval(aPollSeconds);
			SetIdleTimes(aIdleTimes);
		}

		synchronized void setQueued(boolean aQueued) {
			iQueued = aQueued;
		}

		synchronized boolean isQueued() {
			return iQueued;
		}

		void setScanLockValue(int aValue) {
			synchronized (iScanLock) {
				iScanLock.setValue(aValue);
			}
		}

		/**
		 * Clears the queued flag and stamps the current time, so the next poll comes one full
		 * interval after this moment.
		 */
		synchronized void setScanned(String aPollerName) {
			setQueued(false);
			setLastPoll(aPollerName);
		}

		/**
		 * Sets the last poll to the idle end minus the interval minus 100 ms. The due time, last
		 * poll plus interval, then falls 100 ms before the end of the period. When no period
		 * matches, the value 0 makes the folder due at once.
		 */
		synchronized void planScanAtEndOfIdleTime(String aPollerName) {
			setQueued(false);
			long alarmMs = CalcEndOfNextIdleTime(Calendar.getInstance());
			setLastPoll(aPollerName, alarmMs < 0 ? 0l
					: alarmMs - (iPollIntv + 100));
		}

		synchronized void setLastPoll(String aPollerName) {
			iLastPolledBy = aPollerName;
			iLastPolled = System.currentTimeMillis();
		}

		synchronized void setLastPoll(String aPollerName, long aValue) {
			iLastPolledBy = aPollerName;
			iLastPolled = aValue;
		}

		public String toString() {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(iLastPolled);

			StringBuilder sb = new StringBuilder(80);
			sb.append(iDir);
			sb.append(" queued:");
			sb.append(isQueued());
			sb.append(" poll:");
			sb.append(iPollIntv / 1000);
			sb.append(" seconds, last polled:");

			if (iLastPolled > 0) {
				sb.append(gc.get(Calendar.HOUR_OF_DAY));
				sb.append(":");
				sb.append(gc.get(Calendar.MINUTE));
				sb.append(":");
				sb.append(gc.get(Calendar.SECOND));
			} else
				sb.append(" never ");

			sb.append(" by:");
			sb.append(iLastPolledBy);

			StreamIdleTimes(sb);

			return sb.toString();
		}

		/**
		 * Converts seconds to ms and clamps to the floor; returns the old value in ms. For
		 * example, 5 s with the default floor becomes 10000, and 30 s becomes 30000.
		 */
		private long SetPollInterval(long aPollSeconds) {
			long result = iPollIntv;
			iPollIntv = 1000 * aPollSeconds;
			if (iPollIntv < sMinPollIntv)
				iPollIntv = sMinPollIntv;
			return result;
		}
		
		/**
		 * Two minutes or less; only these folders are registered with the WatchService.
		 */
		private boolean hasSmallPollInterval() {
			return iPollIntv <= 120000;
		}

		private void SetIdleTimes(String[] aIdleTimes) {
			// nicely fix the input Strings
			String[] newIdleTimes = null;
			if (aIdleTimes != null) {
				// Two entries whose start sorts after their end cross midnight. For example,
				// "22:00","06:00" becomes "00:00","06:00","22:00","24:00". Any other input is
				// copied as it is, so an odd length would break the pair loops.
				if (aIdleTimes.length == 2 &&
					aIdleTimes[0].compareTo(aIdleTimes[1]) > 0) {
					newIdleTimes = new String[4];
					newIdleTimes[0] = "00:00";
					newIdleTimes[1] = aIdleTimes[1];
					newIdleTimes[2] = aIdleTimes[0];
					newIdleTimes[3] = "24:00";
				} else {
					newIdleTimes = new String[aIdleTimes.length];
					System.arraycopy(aIdleTimes, 0, newIdleTimes, 0,
							aIdleTimes.length);
				}
			}

			// install
			synchronized (this) {
				iIdleTimes = newIdleTimes;
			}

			// log
			if (iIdleTimes != null && iIdleTimes.length > 0) {
				StringBuilder sb = new StringBuilder(80);
				StreamIdleTimes(sb);
				sLogger.info("IdleTimes set for " + iDir + " to "
						+ sb.toString());
			}
		}

		private void StreamIdleTimes(StringBuilder sb) {
			if (iIdleTimes != null && iIdleTimes.length > 0) {
				sb.append(" IdleTimes:");
				// Reads entries in pairs, so it relies on the array having an even length.
				for (int i = 0; i < iIdleTimes.length; i += 2) {
					sb.append(" from:");
					sb.append(iIdleTimes[i]);
					sb.append(" to:");
					sb.append(iIdleTimes[i + 1]);
				}
			}
		}

		private synchronized void SetFilters(Pattern[] aFilters) {
			iFilters = aFilters;
		}

		/**
		 * With no filters, every file passes. Otherwise the whole name must match at least one
		 * pattern. An exception while matching can only happen while nothing has matched yet, so
		 * the file is then rejected.
		 */
		private boolean CompliesWith(File aFile) {
			boolean result = true;
			if (iFilters != null) {
				try {
					Matcher newMatcher = null;
					result = false;
					for (int i = 0; !result && i < iFilters.length; i++) {
						newMatcher = iFilters[i].matcher(aFile.getName());
						result = newMatcher.matches();
					}
				} catch (Throwable t) {
				}
			}
			return result;
		}

		/**
		 * A period's start is inclusive and its end exclusive. For example, "23:15" lies inside
		 * "22:00"-"24:00" because "23:15" >= "22:00" and "23:15" < "24:00".
		 */
		private boolean IsIdleNow() {
			boolean result = false;
			String[] myIdleTimes = null;
			synchronized (this) {
				myIdleTimes = iIdleTimes;
			}
			if (myIdleTimes != null) {
				String now = NowAshhmm(Calendar.getInstance());
				for (int i = 0; !result && i < myIdleTimes.length; i += 2) {
					if (now.compareTo(myIdleTimes[i]) >= 0
							&& now.compareTo(myIdleTimes[i + 1]) < 0) {
						result = true;
					}
				}
			}
			return result;
		}

		/**
		 * Zero-pads hour and minute so that plain string comparison orders times correctly, for
		 * example "09:05" before "10:00".
		 */
		private static String NowAshhmm(Calendar aCalendar) {
			String h = "" + aCalendar.get(Calendar.HOUR_OF_DAY);
			if (h.length() < 2)
				h = "0" + h;
			String m = "" + aCalendar.get(Calendar.MINUTE);
			if (m.length() < 2)
				m = "0" + m;
			return h + ":" + m;
		}

		/**
		 * Returns the end of the idle period that contains the time of aCalendar, at second 1 of
		 * that minute, or -1 when the time is in no period. The date and milliseconds come from
		 * aCalendar.
		 */
		private synchronized long CalcEndOfNextIdleTime(Calendar aCalendar) {
			long result = -1l;
			try {
				String aTime = null;
				String now = NowAshhmm(aCalendar);

				if (iIdleTimes != null) {
					for (int i = 0; aTime == null && i < iIdleTimes.length; i += 2) {
						if (now.compareTo(iIdleTimes[i]) >= 0
								&& now.compareTo(iIdleTimes[i + 1]) < 0) {
							aTime = iIdleTimes[i + 1];
						}
					}
				}

				if (aTime != null) {
					// Expects "HH:MM". An end of "24:00" sets hour 24, which the default lenient
					// Calendar moves to 00:00 of the next day.
					int hour = Integer.parseInt(aTime.substring(0, 2));
					int minute = Integer.parseInt(aTime.substring(3));
					Calendar aCal = (Calendar) aCalendar.clone();
					aCal.set(Calendar.HOUR_OF_DAY, hour);
					aCal.set(Calendar.MINUTE, minute);
					aCal.set(Calendar.SECOND, 1);
					result = aCal.getTimeInMillis();
				}
			} catch (Throwable t) {
				sLogger.error(
						"Problem calculating end of Idle Times for " + iDir, t);
			}
			return result;
		}
	}

	/**
	 * Polling scheduler: in each round it queues every unqueued folder that is due. It then sleeps
	 * until the earliest next due time (at least 2 s), or until a wake-up entry arrives, and
	 * starts extra pollers when the queue grows too long.
	 */
	private class TToDoGenerator1 implements Runnable {
		public void run() {
			sLogger.info("ToDoGenerator1 started.");

			long now = 0;
			long last = System.currentTimeMillis();
			int wakes = 0;
			int queueLimit = 10;

			while (iToDoQueue.IsActive()) {
				now = System.currentTimeMillis();
				// Compares the time since last, which is set once before the loop, with the
				// smallest poll interval; only a slow round may start extra pollers.
				boolean slow = (now - last) > iMaxSleepTime;
				long nextPollTime = 0l;
				long sleepTime = 0l;
				synchronized (iFolders) {
					nextPollTime = iMaxSleepTime;
					for (TFolder hotFolder : iFolders) {
						synchronized (hotFolder) {
							if (!hotFolder.isQueued()) {
								// Time left until the folder is due; for example, last polled 3000
								// ms ago with a 10000 ms interval leaves 7000 ms.
								long diff = hotFolder.iLastPolled
										+ hotFolder.iPollIntv - now;
								// Anything within 20 ms of due counts as due, which avoids a short
								// extra sleep and round.
								if (diff < 20l) {
									ScheduleScan(hotFolder, "poll");
								} else if (diff < nextPollTime) {
									nextPollTime = diff;
								}
							}
						}
					}

					// The backlog limit is 10, or half the folder count once there are more than
					// 20 folders; for example, 50 folders give 25.
					queueLimit = 10;
					if (iFolders.size() > 20)
						queueLimit = iFolders.size() / 2;

					sleepTime = nextPollTime;
				}

				// Never sleeps less than 2 s, even when a folder is due sooner.
				if (sleepTime < 2000l)
					sleepTime = 2000l;

				try {
					// The wake-up queue is used only as a timed wait here; any entry taken from it
					// is dropped.
					iWakeUpQueue.GetHeadEntry(sleepTime);
				} catch (Throwable t) {
				}

				if (slow) {
					int r = iToDoQueue.NbrOfEntries();
					if (r > queueLimit) {
						sLogger.warn("ToDoGenerator:queueSize:" + r);
						sLogger.warn("ToDoGenerator:limit    :" + queueLimit);
						// An extra poller exits after 2000 requests, so the pool shrinks again on
						// its own; StartHFPoller refuses once the maximum is reached.
						if (StartHFPoller(2000l))
							sLogger.warn("started extra HFPoller:"
									+ PollerSummary());
						else
							sLogger.warn("no extra HFPoller started"
									+ PollerSummary());
					}
				}
			}

			sLogger.info("ToDoGenerator1 stopped.");
		}
	}

	/**
	 * Event-driven scheduler: it waits on the WatchService and queues a scan when a registered
	 * folder reports a created entry. iWatchService is null when events are disabled or setup
	 * failed, and then every method returns at once or the thread ends.
	 */
	private class TToDoGenerator2 implements Runnable {
		private WatchService iWatchService;
		private Hashtable<WatchKey, TFolder> iWatchKeys;
		/**
		 * Two counters per folder path: element 0 counts all events taken, element 1 counts create
		 * events that led to a scan request.
		 */
		private Hashtable<String, Vector<BG_TUInt64>> iEventCount;
		/**
		 * Counts the one-minute polls that returned no key.
		 */
		private BG_TUInt64 iCountNR;
		private Thread iThread;
		private boolean iContinue = true;

		TToDoGenerator2(boolean events) {
			iEventCount = new Hashtable<String, Vector<BG_TUInt64>>(60);
			iWatchKeys = new Hashtable<WatchKey, TFolder>(60);
			iCountNR = new BG_TUInt64(0l);
			try {
				if( events) {
					iWatchService = FileSystems.getDefault().newWatchService();
					sLogger.info("Installed WatchService.");
					for( String s: sWatchServiceExcluded)
						sLogger.info("  WatchService-excluded: " + s);
				}
				else
					sLogger.warn("WatchService not installed.");
			} 
			catch (Throwable t) {
				sLogger.error("Problem setting up WatchService:", t);
			}
		}

		/**
		 * Creates a thread only when none is recorded. A thread still inside its one-minute poll
		 * after Stop(false) goes on looping once iContinue is set back to true.
		 */
		void Start() {
			iContinue = true;
			if (iThread == null) {
				iThread = new Thread(iThreadGroup, this, iThreadGroup.getName()
						+ "TToDoGenerator2");
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		/**
		 * Clearing iContinue ends the loop after the current poll returns; a full stop also closes
		 * the service, after which poll throws and the loop sees iContinue false.
		 */
		void Stop(boolean aFullStop) {
			iContinue = false;
			if (aFullStop && iWatchService != null)
				try {
					iWatchService.close();
				} catch (Throwable t) {
				}
		}

		/**
		 * Registration is skipped, without an error, when events are off, when the interval is
		 * above 2 minutes or when the path is excluded. At the entry limit, only a warning is
		 * logged.
		 */
		void RegisterFolder(TFolder aTFolder) throws IOException {
			if (iWatchService == null)
				return;
			if( !aTFolder.hasSmallPollInterval())
				return;
			if (iWatchKeys.size() < sWatchServiceMaxEntries) {
				String testExcl = aTFolder.iDir.toString();
				// Plain string prefix match, so an excluded "/data/in" also excludes
				// "/data/inbox".
				for(String s: sWatchServiceExcluded)
					if( s.length() > 0 && testExcl.startsWith(s)) {
						sLogger.info("Not adding(excluded) to WatchService:" + testExcl);
						return;
					}
				Path aPath = aTFolder.iDir.toPath();
				sLogger.info("Adding to WatchService:" + aPath);
				WatchKey aKey = null;
				try {
					aKey = aPath.register(iWatchService,
							  StandardWatchEventKinds.ENTRY_CREATE);
				}
				finally {
					if (aKey != null) {
						sLogger.info("  Added to WatchService(CREATE):" + aPath);
						// Counters are added only after register returns a key; when register
						// throws, the finally block logs the failure and the exception reaches the
						// caller.
						Vector<BG_TUInt64> eventV = new Vector<BG_TUInt64>(3);
						eventV.addElement(new BG_TUInt64(0l));
						eventV.addElement(new BG_TUInt64(0l));
						iEventCount.put(aTFolder.iDirS, eventV);
						iWatchKeys.put(aKey, aTFolder);
					} else {
						sLogger.error("Problem adding to WatchService:" + aPath);
					}
				}
			} else {
				sLogger.warn("Folder " + aTFolder.iDir
						+ " not added to WatchService: max entries reached "
						+ iWatchKeys.size());
			}
		}

		/**
		 * Finds the key by the TFolder object itself, not by path, removes its counters and
		 * cancels it; a folder that was never registered is ignored.
		 */
		void UnRegisterFolder(TFolder aTFolder) {
			if (aTFolder == null)
				return;
			Enumeration<WatchKey> e = iWatchKeys.keys();
			while (e.hasMoreElements()) {
				WatchKey wk = e.nextElement();
				TFolder testTF = iWatchKeys.get(wk);
				if (aTFolder.equals(testTF)) {
					sLogger.info("Removing from WatchService(UnregisterFolder):"
							+ aTFolder.iDirS);
					iWatchKeys.remove(wk);
					iEventCount.remove(aTFolder.iDirS);
					try {
						wk.cancel();
					} catch (Throwable t) {
						sLogger.error("Problem cancel watchkey for "
								+ aTFolder.iDirS, t);
					}
					break;
				}
			}
		}
		
		public void run() {
			sLogger.info("ToDoGenerator2 started.");
			TFolder hotFolder = null;
			WatchKey wk = null;
			while (iContinue && iWatchService != null) {
				try {
					wk = null;
					hotFolder = null;
					// Waits at most one minute, so a cleared iContinue is seen within about that
					// time.
					wk = iWatchService.poll(1, TimeUnit.MINUTES);
					if (wk == null) {
						iCountNR.setValue(iCountNR.longValue() + 1);
					} else {
						hotFolder = iWatchKeys.get(wk);
						if (hotFolder != null && iContinue) {
							Vector<BG_TUInt64> eventV = iEventCount
									.get(hotFolder.iDirS);
							BG_TUInt64 count = eventV != null ? eventV
									.elementAt(0) : new BG_TUInt64(0l);
							BG_TUInt64 countC = eventV != null ? eventV
									.elementAt(1) : new BG_TUInt64(0l);
							// Stops at the first create event: one queued scan lists the whole
							// folder, so it covers the remaining events, which are still removed
							// from the key by pollEvents.
							for (WatchEvent<?> we : wk.pollEvents()) {
								count.setValue(count.longValue() + 1);
								if (StandardWatchEventKinds.ENTRY_CREATE
										.equals(we.kind())) {
									countC.setValue(countC.longValue() + 1);
									ScheduleScan(hotFolder, "event");
									// one scan covers all remaining events
									break;
								}
							}
						}
						// A reset that returns false means the key is no longer valid, for example
						// after the folder was deleted; it is dropped, and the folder then relies
						// on polling alone.
						if (wk != null && !wk.reset()) {
							sLogger.info("Removing from WatchService(WatchKey invalid):"
									+ (hotFolder != null ? hotFolder.iDirS : wk));
							iWatchKeys.remove(wk);
							if (hotFolder != null)
								iEventCount.remove(hotFolder.iDirS);
							try {
								wk.cancel();
							} catch (Throwable t) {
								sLogger.error("Problem cancel watchkey for "
										+ (hotFolder != null ? hotFolder.iDirS : wk), t);
							}
						}
					}
				} catch (Throwable t) {
					// The same cleanup runs after any exception, so a key that has become invalid
					// is not left behind in iWatchKeys.
					if (wk != null && !wk.reset()) {
						sLogger.info("Removing from WatchService(WatchKey invalid):"
								+ (hotFolder != null ? hotFolder.iDirS : wk));
						iWatchKeys.remove(wk);
						if (hotFolder != null)
							iEventCount.remove(hotFolder.iDirS);
						try {
							wk.cancel();
						} catch (Throwable t2) {
							sLogger.error("Problem cancel watchkey for "
									+ (hotFolder != null ? hotFolder.iDirS : wk), t2);
						}
					}
				}
			}
			sLogger.info("ToDoGenerator2 stopped.");
			iThread = null;
		}
	}

	/**
	 * Builds a diagnostic snapshot: folders split by queued flag, pollers split by whether they
	 * are scanning, and settings. The WatchService counters are put in as the live objects, so
	 * they keep changing after this returns.
	 */
	public Hashtable GetDebugInfo() {
		Hashtable result = new Hashtable(5);
		Vector fold = new Vector(iFolders.size() + 10);
		Vector notQueued = new Vector(iFolders.size() + 10);
		result.put("Summary", PollerSummary());
		result.put("HFs_queued", fold);
		result.put("HFs_nonqueued", notQueued);
		result.put("Started", iStarted);
		result.put("SettlingTime", sDefaultSettlingTime);
		result.put("IgnoreDotFiles", iIgnoreDotFiles);

		for (TFolder aFolder : iFolders) {
			if (aFolder.isQueued())
				fold.add(aFolder.toString());
			else
				notQueued.add(aFolder.toString());
		}

		Vector inUse = new Vector(iDirPollers.size() + 10);
		Vector notInUse = new Vector(iDirPollers.size() + 10);
		result.put("Pollers_busy", inUse);
		result.put("Pollers_idle", notInUse);

		for (TDirPoller aDirPoller : iDirPollers) {
			if (aDirPoller.iCurrScan != null)
				inUse.add(aDirPoller.toString());
			else
				notInUse.add(aDirPoller.toString());
		}

		result.put("FileSystemEventsEnabled", sWatchServiceEnabled);
		
		if (iToDoGenerator2 != null) {
			Hashtable watchSystemInfo = new Hashtable(5);
			result.put("WatchService", watchSystemInfo);
			// Minutes since the engine was constructed.
			watchSystemInfo.put("RunningMinutes",
					(new Date().getTime() - iStarted.getTime()) / 60000);
			watchSystemInfo.put("EventNR", iToDoGenerator2.iCountNR);
			watchSystemInfo.put("FileSystemEvents", iToDoGenerator2.iEventCount);
		}

		String s = System.getProperty("hf.ws.excl");
		if (s != null)
			result.put("hf.ws.excl", s);
		return result;
	}

	/**
	 * Used by pollers when dot files are ignored; it hides every entry whose name starts with ".",
	 * files and folders alike.
	 */
	private class TIgnoreDotFileFilter implements FilenameFilter {
		public boolean accept(File aDir, String aNam) {
			return !aNam.startsWith(".");
		}
	}

}
