package com.ralletor.bg.core.server.workflowtasks.selectfile.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;

import java.util.Enumeration;
import java.util.Hashtable;

/** Reconsider job: force a recalculation of the job status.
 * It creates as output result the received output.
 */
public class WF_TReconJob extends WF_TTask
{
	/** The name of the task.
	 */
	public static final String sTaskName = "ReconJob";

	/** This task is to be run during a workflow. It initiates the task
	 * on behalf of a workflow.
	 *
	 * @param pAnalyzerDC Ticket of the task
	 * @return Is to be ignored.
	 * @exception Exception Thrown when an internal exception occurred.
	 */
	@Override
	public int Execute(AT_TTicket pAnalyzerDC) throws Exception
	{
		int res = 0;

		BeginTask(pAnalyzerDC, "flworkflow");

		SetSCIF();
		SetReconsiderJobInfoAndBreakWFOnJCC();

		TW_TTask.TW_TTaskOutput lOutputFiles = new TW_TTask.TW_TTaskOutput("file");
		// Every input of the ticket is passed on unchanged as an output file.
		for (Enumeration e=pAnalyzerDC.Inputs().elements(); e.hasMoreElements(); ) {
			BG_TURL lCurInput = (BG_TURL)e.nextElement();
			lOutputFiles.AddOutputFile(lCurInput);
		}
		AddTaskOutputContext(lOutputFiles);
		Hashtable lResults = pAnalyzerDC.Results();
		// Results from the previous task are merged into this ticket's results. Keys that are
		// already present are overwritten by the previous task's values.
		Hashtable lResFromPrevTask = (Hashtable)pAnalyzerDC.TaskInfo().get("ResultsFromPreviousTask");
		if (lResFromPrevTask!=null)
			lResults.putAll(lResFromPrevTask);
		EndTask(pAnalyzerDC);

		return res;
	}
}
