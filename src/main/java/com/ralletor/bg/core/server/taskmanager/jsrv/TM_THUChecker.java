/*
 * Runs a daemon thread that repeatedly asks the task database for hold-until task ids and submits
 * them to the to-do queue as one work item whose "M" entry is "HUE_op" and whose "P1" entry holds
 * the ids. Start creates the thread, Stop clears the loop flag and wakes it, and Refresh wakes it
 * early. HUTaskAdded is the listener hook: a task due before the planned wake-up sets a database
 * sync delay and then wakes the loop. After waking, the loop waits out that delay before the next
 * Recall. Each Recall sets the next sleep time, which run caps at iMaxSleepTime.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/* package private */
final class TM_THUChecker implements Runnable, TM_TTask.TM_IHUListener {

	private static Logger sLogger = Logger.getLogger(TM_THUChecker.class);

	static final String sHUExpiredOp = "HUE_op"; // internal Rule-fire event

	/**
	 * Also used as the lock for SetWaitForDBSync and WaitForDBSync; being static, that lock is
	 * shared by every instance.
	 */
	private static final Long sDefaultWaitForDBSyncTime = new Long(15000); // msec

	private String iName;

	private TM_IBackgroundWorker iToDoQueue;

	private Thread iThread;

	private boolean iContinue;

	/**
	 * Monitor that run() waits on between rounds; Refresh notifies it to end the wait early.
	 */
	private Byte iSyncObj;

	private long iWaitForDBSyncTime;

	private long iSleepTime = 10000; // ms
	/**
	 * Absolute time in ms at which the current sleep is planned to end; starting at Long.MAX_VALUE
	 * makes any task added before the first round trigger a refresh.
	 */
	private long iWakeUpTime = Long.MAX_VALUE;
	private long iMaxSleepTime;

	TM_THUChecker(final String aName, final TM_IBackgroundWorker aToDoQueue) {
		iName = aName;
		iToDoQueue = aToDoQueue;

		iContinue = true;
		// The default is 100 minutes (6,000,000 ms); it both caps each sleep and sets the length
		// of the query window in Recall.
		iMaxSleepTime = Integer.getInteger("tm.hu.maxsleeptime", 100 * 60 * 1000).intValue();
		iSyncObj = new Byte((byte) 10);
	}

	/* package private */void Start() {
		iContinue = true;
		if (iThread == null) {
			iThread = new Thread(this, iName);
			iThread.setDaemon(true);
			iThread.start();
		}
	}

	/* package private */void Stop() {
		iContinue = false;
		Refresh();
	}
	
	public void HUTaskAdded(TM_TTask aTask) {
		Date lDate = aTask.GetHoldUntil();
		if (lDate == null)
 {
			return;
		}
		// A task due after the planned wake-up will be picked up by the scheduled round anyway, so
		// only an earlier one needs a refresh.
		if (lDate.getTime() < iWakeUpTime) {
			SetWaitForDBSync(sDefaultWaitForDBSyncTime);
			Refresh(); // wait for db first
		}
	}

	private void SetWaitForDBSync(final long aMsec) {
		synchronized (sDefaultWaitForDBSyncTime) {
			iWaitForDBSyncTime = aMsec;
			sDefaultWaitForDBSyncTime.notifyAll(); // wakeup the one in WaitForDBSync
		}
	}

	/**
	 * Each pass takes the pending delay and zeroes it before waiting, so a SetWaitForDBSync during
	 * the wait notifies and restarts it. For example, a 15 s delay renewed after 5 s gives about
	 * 20 s in total.
	 */
	private void WaitForDBSync() {
		long lMsec;
		synchronized (sDefaultWaitForDBSyncTime) {
			while (iWaitForDBSyncTime > 0) {
				try {
					lMsec = iWaitForDBSyncTime; // buffer the value before resetting it
					iWaitForDBSyncTime = 0;
					sDefaultWaitForDBSyncTime.wait(lMsec);
				}
				catch (final Throwable lIgn) {
				}
			}
		}
	}

	@Override
	public void run() { // while iContinue
		try {
			// The first round starts only two minutes after Start.
			Thread.sleep(120000); // start after 2 minutes.
		}
		catch (final Throwable lIgn) {
		}

		while (iContinue) {
			try {
				Recall();

				// Takes the smaller of the sleep time planned by Recall and iMaxSleepTime.
				final long lSleepTime = iSleepTime < iMaxSleepTime ? iSleepTime : iMaxSleepTime;
				iWakeUpTime = lSleepTime + System.currentTimeMillis();
				synchronized (iSyncObj) {
					iSyncObj.wait(lSleepTime);
				}
				WaitForDBSync();
			}
			catch (final Throwable lIgn) {
				sLogger.error("", lIgn);
			}
		}
		iThread = null;
	}

	/**
	 * Queries a window from now+4 s to now+4 s+iMaxSleepTime for at most lMax ids; slot 0 of the
	 * reply holds the ids and slot 1 the first ready date.
	 */
	private void Recall() { // re-submit expired HU tasks
		// Reset so that a round finding nothing, or returning early without a database, falls back
		// to iMaxSleepTime through the cap in run().
		iSleepTime = Long.MAX_VALUE;

		final long lNowTime = System.currentTimeMillis();
		Date lDateBegin = new Date(lNowTime + 4000); // grace window starts
														// after
														// 4 sec
		Date lDateEnd = new Date(lNowTime + 4000 + iMaxSleepTime);
		long lTimeFirstReady = Long.MAX_VALUE;
		String[] lTaskIds;

		final int lMax = 50; // maximum nr of resubmits on each round
		final TM_TDBImpl lDB = TM_TDBImpl.GetInstance_();
		if (lDB == null) {
			return;
		}

		Object[] lObjs = lDB.GetHoldUntilTaskIds(lDateBegin, lDateEnd, lMax);
		lTaskIds = (String[]) lObjs[0];
		final Date lFirstReady = (Date) lObjs[1];

		if (lTaskIds != null) {
			// More ids than lMax means a backlog is left, so the next round comes after 5 s.
			if (lTaskIds.length > lMax) {
				iSleepTime = 5000; // NB SleepTime on DB Query !!
									// (small because we
									// have more than lMax ready tasks such that
									// not all of those
									// can get handled in 1 cycle.
			}

			HandleGeneratedWork(CreateGeneratedWork(lTaskIds));
		}

		if (lFirstReady != null) {
			// For example, a first ready date 30 s ahead lowers the sleep to about 30000 ms if
			// that is shorter.
			lTimeFirstReady = lFirstReady.getTime() - System.currentTimeMillis();
			if (lTimeFirstReady < iSleepTime) {
				iSleepTime = lTimeFirstReady;
			}
		}
	}

	/* package private */void Refresh() {
		synchronized (iSyncObj) {
			iSyncObj.notifyAll();
		}
	}

	private Hashtable CreateGeneratedWork(final Object aTaskIds) {
		final Hashtable lGeneratedWork = new Hashtable(3 /* 2 entries */);
		lGeneratedWork.put("M", /* "Method" */sHUExpiredOp);
		lGeneratedWork.put("P1", aTaskIds);
		return lGeneratedWork;
	}

	/*
	 * submit generated work to the to-do queue
	 */
	private void HandleGeneratedWork(final Hashtable aGeneratedWork) {
		if (aGeneratedWork == null) {
			return;
		}
		// After Stop has cleared iContinue, nothing more is submitted.
		if (iContinue) {
			iToDoQueue.Submit(aGeneratedWork, true);
		}
	}

	/* package private */Object GetDebugInfo() throws Exception {
		// Builds a diagnostic table: durations as mm:ss, up to 100 task rows, the planned wake-up
		// time and the current time.
		final Hashtable lInfo = new Hashtable(5);
		lInfo.put("MaxSleepTime", Duration(iMaxSleepTime));
		if (iSleepTime == Long.MAX_VALUE) {
			lInfo.put("SleepTime", "Long.MAX");
		}
		else {
			lInfo.put("SleepTime", Duration(iSleepTime));
		}
		final TM_TDBImpl lDB = TM_TDBImpl.GetInstance_();
		if (lDB != null) {
			final Vector lTaskList = new Vector(100);
			String lQueryTaskId;
			Date lHoldUntil;
			final Vector lTasks = QueryTasks(lDB, 100);
			if (lTasks != null) {
				Vector lTask;
				// Element 0 of the reply is skipped; each later row gives the id from column 1 and
				// the hold-until date from column 22.
				for (int i = 1; i < lTasks.size(); i++) {
					lTask = (Vector) lTasks.elementAt(i);
					lQueryTaskId = (Integer) lTask.elementAt(1) + "";
					lHoldUntil = (Date) lTask.elementAt(22);
					lTaskList.add("Task:" + lQueryTaskId + " until " + lHoldUntil);
				}
			}
			lInfo.put("Tasks", lTaskList);
		}
		lInfo.put("WakeUpTime", new Date(iWakeUpTime));
		lInfo.put("Now", new Date());
		return lInfo;
	}

	private static String Duration(final long aLong) {
		// Example: 6,000,000 ms is 6000 s, which is 100 min and 0 s, giving "100:0 (mm:ss)";
		// seconds are not zero padded.
		long lS = aLong / 1000;
		long lM = lS / 60;
		lS = lS - (lM * 60);

		return lM + ":" + lS + " (mm:ss)";
	}

	private static Vector QueryTasks(final TM_TDBImpl aDBImpl, final int aMax) throws Exception {
		Integer lIdQuery = null;
		Vector lTasks = null;
		final Object lLocal = null;
		boolean lNo = true;
		// With the negation set, this filter selects rows where column 20 is not null; the AND
		// joins it with column 18 = "1".
		final DB_TFilter lFilterHU = new DB_TFilter(TM_IIF.sWIPCols[20], " IS NULL ", lLocal);
		lFilterHU.SetNegation(lNo);
		final DB_TFilter lFilterActivy = new DB_TFilter(TM_IIF.sWIPCols[18], " = ", "1");
		final DB_TFilterSet lFilterSet = new DB_TFilterSet();
		lFilterSet.Add(lFilterActivy);
		lFilterSet.Add(lFilterHU);
		lFilterSet.AddAnd();
		final Vector lSelectCols = new Vector(1);
		lSelectCols.addElement(new Short((short) 20));

		try {
			final Vector lRet = aDBImpl.QueryTasksOpen(lFilterSet, lSelectCols, null, null);
			lIdQuery = (Integer) lRet.elementAt(0);
			final int lTotal = ((Integer) lRet.elementAt(1)).intValue();
			// A negative query id gives an empty reply; otherwise rows 1 to min(aMax, lTotal) are
			// fetched.
			if (lIdQuery.intValue() >= 0) {
				lTasks = aDBImpl.QueryTasksGet(lIdQuery, 1, (aMax < lTotal ? aMax : lTotal), !lNo);
			}
			else {
				lTasks = new Vector(1); // empty reply
			}
		}
		catch (final Exception lEx) {
			throw lEx;
		}
		finally {
			// The query is closed whenever QueryTasksOpen returned an id, even if QueryTasksGet
			// throws.
			if (lIdQuery != null) {
				aDBImpl.QueryTasksClose(lIdQuery);
			}
		}
		return lTasks;
	}
}
