package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

/**
 * Interface that generates a task.
 *
 */

public interface TW_ITaskFactory
{
    /**
     * Create a task.
     * @param ticket the input.
     * @return the task.
     */
    TW_TTask CreateTask(
        AT_TTicket ticket)
        throws Exception;
}
