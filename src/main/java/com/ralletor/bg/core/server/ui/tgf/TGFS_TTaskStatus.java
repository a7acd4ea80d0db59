/*
 * Pairs a task-info table with a workflow-paused flag. The table is stored and returned as the
 * same reference, and only the flag can be changed afterwards.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.Hashtable;

public class TGFS_TTaskStatus {

    private Hashtable<String, Object> mTaskInfo;

    private boolean mWFPaused;

    public TGFS_TTaskStatus( Hashtable<String, Object> taskInfo, boolean wfPaused ){
        mTaskInfo = taskInfo;
        mWFPaused = wfPaused;
    }

    public Hashtable<String, Object> getTaskInfo() {
        return mTaskInfo;
    }

    public boolean isWFPaused() {
        return mWFPaused;
    }

    public void setWFPaused(boolean wfPaused) {
        mWFPaused = wfPaused;
    }

}
