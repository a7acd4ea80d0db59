package com.dorviza.utl.scheduling.engine;

import java.util.TimerTask;

/**
 * A task that Scheduler runs at the times of a ScheduleIterator. It is scheduled once; cancel()
 * ends it (the run under way, if any, goes on to its end).
 */
public abstract class SchedulerTask implements Runnable {

	static final int sStateVirgin = 0;
	static final int sStateScheduled = 1;
	static final int sStateCanceled = 2;

	/** Guards the state and the timer task; Scheduler holds it while it reschedules. */
	final Object iLock = new Object();

	private final String iTaskName;
	private int iState = sStateVirgin;
	private TimerTask iTimerTask;

	protected SchedulerTask(String aTaskName) {
		iTaskName = aTaskName;
	}

	public String getTaskName() {
		return iTaskName;
	}

	/** Runs the task. */
	public abstract void run();

	/**
	 * Ends the task: no run after this one.
	 *
	 * @return true when a run was still to come
	 */
	public boolean cancel() {
		synchronized (iLock) {
			boolean pending = false;
			if (iTimerTask != null)
				pending = iTimerTask.cancel();
			iState = sStateCanceled;
			return pending;
		}
	}

	/**
	 * @return the time (ms) of the most recent scheduled run, the one under way or the last one
	 *         (0 before the first run is scheduled)
	 */
	public long scheduledExecutionTime() {
		synchronized (iLock) {
			return iTimerTask == null ? 0 : iTimerTask.scheduledExecutionTime();
		}
	}

	boolean isStateVirgin() {
		return iState == sStateVirgin;
	}

	boolean isStateCanceled() {
		return iState == sStateCanceled;
	}

	void setState(int aState) {
		iState = aState;
	}

	TimerTask getTimerTask() {
		return iTimerTask;
	}

	void setTimerTask(TimerTask aTimerTask) {
		iTimerTask = aTimerTask;
	}
}
