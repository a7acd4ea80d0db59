/*
 * Runs tasks at the times a ScheduleIterator yields, using one java.util.Timer shared by every
 * task of this scheduler. schedule takes the first time and arms a one-shot SchedulerTimerTask.
 * When that fires, it runs the task and calls reschedule again, so each run arms the next until
 * the iterator returns null. The state checks and the arming happen under the task's iLock.
 */
package com.dorviza.utl.scheduling.engine;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class Scheduler{

	private final Timer iTimer = new Timer();

	private static Logger sLogger = Logger.getLogger(Scheduler.class);
	public void schedule(SchedulerTask task, ScheduleIterator iterator) {
		reschedule(task, iterator, true);
	}
	/**
	 * Stops the shared Timer. As java.util.Timer does, it drops the pending runs, and later
	 * schedule calls on this scheduler fail.
	 */
	public void cancel() {
		iTimer.cancel();
	}

	private void reschedule(SchedulerTask schedulerTask, 
			ScheduleIterator iterator, boolean fromScratch) {
		Date time = iterator.next();
		// A null time means the sequence has ended, so the task is cancelled and not armed again.
		if (time == null)
			schedulerTask.cancel();
		else {
			// Reschedule task. Also check if task was cancelled.
			synchronized (schedulerTask.iLock) {
				// Only the first call needs a task in the virgin state; calls made from the timer
				// thread skip this check.
				if (fromScratch) {
					if (!schedulerTask.isStateVirgin()) {
						throw new IllegalStateException(
								"Task already scheduled or canceled");
					}
				}
				if (!schedulerTask.isStateCanceled()) {
					if (fromScratch)
						schedulerTask.setState(1); // scheduled state
					schedulerTask.setTimerTask(new SchedulerTimerTask(
							schedulerTask, iterator));
					sLogger.info("Task <"+
							schedulerTask.getTaskName()+"> next run scheduled for: "
							+ time);
					iTimer.schedule(schedulerTask.getTimerTask(),
							time);
				}
			}
		}
	}

	private class SchedulerTimerTask extends TimerTask {
		private SchedulerTask iSchedulerTask;
		private ScheduleIterator iIterator;

		SchedulerTimerTask(SchedulerTask schedulerTask,
				ScheduleIterator iterator) {
			this.iSchedulerTask = schedulerTask;
			this.iIterator = iterator;
		}

		@Override
		public void run() {
			if (iSchedulerTask == null)
				return;
			try {
				// Throwables are logged and not rethrown, so one failing run does not stop the
				// next run from being armed.
				iSchedulerTask.run();
			} catch (Throwable t) {
				sLogger.error("Problem running scheduled task "+iSchedulerTask.getTaskName(), t);
			}
			reschedule(iSchedulerTask, iIterator, false);
		}
	}
	protected int purgeTimer() {
		return iTimer.purge();
	}

}
