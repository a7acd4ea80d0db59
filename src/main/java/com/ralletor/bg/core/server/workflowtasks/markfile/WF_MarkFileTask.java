package com.ralletor.bg.core.server.workflowtasks.markfile;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;

import java.io.File;

/**
 * Marks the files.
 */
public class WF_MarkFileTask extends WF_TTask
{
	/** The name of the mark file task.
	 */
	public static final String sMarkFileTaskName = "MarkFileTask";

	/** This task is to be run during a workflow. It initiates the task
	 * on behalf of a workflow.
	 *
	 * @param pAnalyzerDC Ticket of the task
	 * @return 0 when all input files were marked, 2 when an input file does not exist.
	 */
	@Override
	public int Execute(AT_TTicket pAnalyzerDC) throws Exception
	{
		int res = 0;
		StringBuffer ls = new StringBuffer(80);

		SetStage("markfile.stage.start");
		TW_TTask.TW_TTaskOutput lOutputFiles = new TW_TTask.TW_TTaskOutput("file");
		// The loop stops at the first input file that does not exist, so later inputs are neither
		// marked nor reported. Files marked before it stay in the output.
		for (int i=0; i < NumberTaskInputs() && (res==0); i++) {
			BG_TURL lInFile = GetTaskInputContext(i).InputFile();
			String lLocFN = lInFile.LocalName();
			File lFileInfo = new File(lLocFN);
			if (!lFileInfo.exists())
				res = 2;

			if (res==0) {
				AddMessage("INFO","markfile.markedfile",lInFile.toString2());
				ls.setLength(0);
				ls.append("Marked file: ").append(lInFile.toString2());
				Log2(0,true,ls.toString());
				lOutputFiles.AddOutputFile(lInFile);
			}
			else {
				AddMessage("INFO","markfile.nomarkedfile",lInFile.toString2());
			}
		}
		// Output and registration also run when res is 2, so the files marked before the missing
		// one are still passed on.
		AddTaskOutputContext(lOutputFiles);
		RegisterMarkedFiles(lOutputFiles);
		EndTask(pAnalyzerDC);
		return res;
	}

}
