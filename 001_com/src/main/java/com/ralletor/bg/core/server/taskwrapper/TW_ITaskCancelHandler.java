package com.ralletor.bg.core.server.taskwrapper;

/**
 * Interface that can cancel tasks.
 *
 */

public interface TW_ITaskCancelHandler
{
    /**
     * Cancel a task, which was started from a taskfactory, belonging to
     * a taskcontroller.
     * @param task the taskname.
     */
    boolean Cancel(
        String task);
}
