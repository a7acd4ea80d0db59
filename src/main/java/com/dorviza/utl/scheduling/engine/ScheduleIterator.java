package com.dorviza.utl.scheduling.engine;

import java.util.Date;

/**
 * The times at which a SchedulerTask runs, for Scheduler.
 */
public interface ScheduleIterator {

	/**
	 * @return the next time to run, after now; null when there is none (the task ends)
	 */
	public Date next();
}
