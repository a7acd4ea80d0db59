/*
 * Answers a task shutdown request by printing the calling thread's name to standard output,
 * calling PM_TManager.callForShutdown and always returning true.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskShutDownHandler;

class PM_TServerShutDownHandler implements TW_ITaskShutDownHandler
{
    public PM_TServerShutDownHandler() {
    }

    public boolean ShutDown() {
        System.out.println("PM_TServerShutDownHandler shutdown received on " + Thread.currentThread().getName());
        PM_TManager.callForShutdown();
        return true;
    }
}
