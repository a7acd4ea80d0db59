package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Receives navigation requests from the monitor table, either to a file or to a task.
 */
public interface TM_IEventConsumer
{
    /**
     * Results in opening a pdfpresenter for to the given URL
     * @param aURL
     */
	 public void GoToFile(BG_TURL aURL);
    /**
     * Results in scrolling the monitor to the given task
     * @param aExtHandle
     */
    public void GoToTask(String aExtHandle);
    
    public void GoToTask(String aExtHandle, boolean aDeactivateFilters);
}
