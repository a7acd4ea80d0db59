package com.ralletor.bg.core.server.taskmanager.jsrv;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Background thread that marks each queue idle or active from its hh:mm idle intervals. It
 * broadcasts every change and sleeps until the next interval boundary.
 */
final class TM_TIdleTimeHandler implements Runnable {

	private static Logger sLogger = Logger.getLogger(TM_TIdleTimeHandler.class);

	private static final String sMidNight = "24:00";

	private String iName;

	private Hashtable<String, TM_TQueue> iTMQueues;

	private Thread iThread;

	private boolean iContinue;

	private Object iSyncObj = new Object();

	private int iCount = 0;

	private String iSleepUntil;
	private long iMaxSleepTime;

	private TM_TEventHandler iEventHandler;

	
	TM_TIdleTimeHandler(final String aName, final Hashtable<String, TM_TQueue> aTMQueues) {
		iName = aName;
		iTMQueues = aTMQueues;
		// The default is 50 minutes. It caps each sleep, so the state is re-evaluated at least
		// that often.
		iMaxSleepTime = Integer.getInteger("tm.it.maxsleeptime", 50 * 60 * 1000).intValue();
	}
	
	void SetEventHandler(final TM_TEventHandler aEventHandler) {
		iEventHandler = aEventHandler;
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

	/* package private */void Refresh() {
		synchronized (iSyncObj) {
			iCount++; // tells run() that a refresh happened
			iSyncObj.notifyAll();
		}
	}

	public void run() { // while iContinue
		long lSleepTime;
		while (iContinue) {
			try {
				// Reset before Recall. Any Refresh during Recall raises it, so the loop
				// recalculates at once instead of sleeping past the change.
				synchronized (iSyncObj) {
					iCount = 0;
				}
				lSleepTime = Recall();
				if (iCount > 0) { // some refresh arrived, recalculate at once
					continue;
				}
				else {

					if (lSleepTime > iMaxSleepTime) {
						lSleepTime = iMaxSleepTime;
					}
					// A negative sleep would make wait() throw, so it is replaced by 30 s.
					if (lSleepTime < 0) {
						lSleepTime = 30 * 1000; // sleep a short time
					}

					// no immediate refresh received --> sleep
					synchronized (iSyncObj) {
						if (iCount == 0) {
							iSyncObj.wait(lSleepTime); // broken by Refresh()
						}
					}
				}
			}
			catch (final Throwable lIgn) {
				sLogger.error(this, lIgn);
			}
		}
		iThread = null;
	}

	private long Recall() { // set active/idle for each AT Queue. long return is
							// sleep time until time-point where next change
							// takes
		// place.
		iSleepUntil = sMidNight; // i.e. no change before midnight.

		final Calendar lNow = Calendar.getInstance(); // calendar on now
		final String lNowhhmm = NowAshhmm(lNow);
		Enumeration<TM_TQueue> lEnum;
		lEnum = iTMQueues.elements();
		TM_TQueue lTMQueue;
		Hashtable lInfo = null;

		while (lEnum.hasMoreElements()) {
			lTMQueue = lEnum.nextElement();
			// CalcNowIsIdle also lowers iSleepUntil to the earliest upcoming boundary across all
			// queues.
			lInfo = lTMQueue.SetIdle(CalcNowIsIdle(lNowhhmm, lTMQueue.GetIdleTimes()));
			if (lInfo != null) {
				iEventHandler.Broadcast(lInfo); // broadcast this change-in-state
			}
			lInfo = null;
		}

		long lSleepTime;
		final Calendar lTarget = (Calendar) lNow.clone();
		if (iSleepUntil.equals(sMidNight)) {
			lTarget.add(Calendar.DATE, 1);
			lTarget.set(Calendar.HOUR_OF_DAY, 0);
			lTarget.set(Calendar.MINUTE, 0);
			// Under lenient Calendar this rolls over to 10 s past midnight. Seconds are kept from
			// now.
			lTarget.set(Calendar.MILLISECOND, 10000);
		}
		else {
			// Seconds are kept from now. For example, now 08:15:42 with a boundary at 09:00 gives
			// 45 min, plus 3 s below.
			lTarget.set(Calendar.HOUR_OF_DAY, Integer.parseInt(iSleepUntil.substring(0, 2)));
			lTarget.set(Calendar.MINUTE, Integer.parseInt(iSleepUntil.substring(3)));
		}
		lSleepTime = lTarget.getTimeInMillis() - lNow.getTimeInMillis();
		lSleepTime += 3000; // extra wait of 3 sec, to assure calculation is
							// correct
		return lSleepTime;
	}

	private static String NowAshhmm(final Calendar aNow) { // caller is
															// responsible that
															// 'now' is in the
															// correct zone
		String lHour = aNow.get(Calendar.HOUR_OF_DAY) + "";
		// Zero-padding keeps string comparison valid. For example, 9:05 becomes "09:05".
		if (lHour.length() < 2) {
			lHour = "0" + lHour;
		}
		String lMinute = aNow.get(Calendar.MINUTE) + "";
		if (lMinute.length() < 2) {
			lMinute = "0" + lMinute;
		}
		return lHour + ":" + lMinute;
	}

	/**
	 * Idle times are [begin, end) pairs at even and odd indexes. Now is idle if it falls in any
	 * pair. The next boundary is a begin still ahead or the end of the current interval.
	 */
	private boolean CalcNowIsIdle(final String aNow, final Vector aIdleTimes) {
		boolean lIsIdle = false;
		if (aIdleTimes != null) {
			final String[] lIdleTimes = new String[aIdleTimes.size()];
			aIdleTimes.toArray(lIdleTimes); // hh:mm strings.
			for (int i = 0; i < lIdleTimes.length; i = i + 2) {
				if (!lIsIdle) { // maybe already found idle
					lIsIdle = aNow.compareTo(lIdleTimes[i]) >= 0 && aNow.compareTo(lIdleTimes[i + 1]) < 0;
				}
				if (aNow.compareTo(lIdleTimes[i]) < 0) {
					if (lIdleTimes[i].compareTo(iSleepUntil) <= 0) {
						iSleepUntil = lIdleTimes[i]; // lIdleTimes are not
														// sorted, hence check
														// more carefully.
					}
				}
				else { // now >= idle-times[i] --> in next interval
					if (aNow.compareTo(lIdleTimes[i + 1]) < 0) { // now < idle-times[i+1]
						if (lIdleTimes[i + 1].compareTo(iSleepUntil) <= 0) {
							iSleepUntil = lIdleTimes[i + 1]; // lIdleTimes are
																// not sorted,
																// hence check
																// more
																// carefully.
						}
					}
				}
			}
		}
		return lIsIdle;
	}

	void CheckIdleTimes(final Vector aIdleTimes) throws Exception {
		// throws Exception, with reason if wrong
		// format: consecutive hh:mm strings (2)
		if (aIdleTimes == null) {
			return;
		}
		final String[] lIdleTimes = new String[aIdleTimes.size()];
		aIdleTimes.toArray(lIdleTimes);
		// Consecutive pairs are checked. Begin must be strictly before end, so an interval cannot
		// wrap past midnight, but "24:00" is allowed as an end.
		for (int i = 0; i < lIdleTimes.length; i = i + 2) {
			Checkhhmm(lIdleTimes[i]);
			Checkhhmm(lIdleTimes[i + 1]);
			if (lIdleTimes[i].compareTo(lIdleTimes[i + 1]) >= 0) { // begin not
																	// before
																	// end.
				throw new Exception("Interval: begin must be before end.");
			}
		}
	}

	void Checkhhmm(String aHHMM) throws Exception {
		// Needs exactly five characters with ':' at index 2. Non-numeric parts throw
		// NumberFormatException from parseInt.
		if (aHHMM.length() != 5 || aHHMM.charAt(2) != ':') {
			throw new Exception("Format must be hh:mm");
		}
		int lHours = Integer.parseInt(aHHMM.substring(0, 2));
		int lMinutes = Integer.parseInt(aHHMM.substring(3));
		if (lHours > 24 || lHours < 0) {
			throw new Exception("Wrong hours:" + lHours);
		}
		if (lMinutes > 59 || lMinutes < 0) {
			throw new Exception("Wrong minutes:" + lMinutes);
		}
		// 24 is accepted only as "24:00".
		if (lHours == 24 && lMinutes > 0) {
			throw new Exception("Wrong minutes:" + lMinutes);
		}
	}
}
