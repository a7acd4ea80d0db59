package com.ralletor.bg.core.server.workflowtasks.deletefile;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

/**
 * This task does exactly the same as the <code>DeleteFileTask</code> task...
 * The only difference is that the <code>IgnoreMarked</code> parameter always
 * equals 'true' (=1) and therefore we never have to rely on the parameter 
 * which we obtain from the Workflow definition...
 */
public class WF_TDeleteTask extends WF_DeleteFileTask {

	public static final String sTaskName = "DeleteFile";
	
	public WF_TDeleteTask() {
	    super();
	}
	
	/**
	 * Always passes true, so any IgnoreMarked value in the ticket is overridden and the task
	 * inputs themselves are deleted.
	 */
	public int Execute(AT_TTicket aTicket) throws Exception {
		return super.Execute(aTicket, true);
	}


}
