/*
 * Pairs the set of currently executing tasks with a count of waiting tasks; only this package can
 * construct it, and the set is returned as passed in.
 */
package com.dorviza.server.serveradminreact.server;

import java.util.HashSet;

public class TaskInfos {

    private final HashSet<TaskInfo> iExecutingTasks;
    private final int iNrOfWaitingTasks;

    TaskInfos(HashSet<TaskInfo> aExecutingTasks, int aNrOfWaitingTasks) {

        this.iExecutingTasks = aExecutingTasks;
        this.iNrOfWaitingTasks = aNrOfWaitingTasks;
    }

    public HashSet<TaskInfo> getExecutingTasks() {
        return this.iExecutingTasks;
    }

    public int getNrOfWaitingTasks() {
        return this.iNrOfWaitingTasks;
    }
}
