package com.ralletor.bg.core.server.taskwrapper;

/**
 * Interface that can shutdown every task.
 *
 */

public interface TW_ITaskShutDownHandler
{
    /**
     * ShutDown every task.
     */
    boolean ShutDown();
}
