package com.ralletor.bg.core.server.workflowtasks.selectfile.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This task verifies if there is a collection of files that fulfills the already stored criteria and passes to the next step...
 */
public class WF_TWaitOnFiles extends WF_TSelectFile
{
	private static Logger sLogger = Logger.getLogger(WF_TWaitOnFiles.class);

	public WF_TWaitOnFiles()
	{
		iFeedbackInterceptor = new WF_TTask.TFeedbackInterceptor();
		iOutputTypeInterceptor = new WF_TTask.TOutputTypeInterceptor();
	}

	/**
	 * The name of the task.
	 */
	public static final String sTaskName = "WaitOnFiles";

	/** This task is to be run during a workflow. It initiates the task
	 * on behalf of a workflow.
	 *
	 * @param pDC Ticket of the task
	 * @return result of the verification
	 */
	@Override
	public int Execute(AT_TTicket pDC) throws Exception
	{
		BeginTask(pDC, "aewaitfiles");
		// Only the first run begins the task. Re-executions from WF_TWOFHandler call DoExecute
		// directly with pFirstTime false.
		return DoExecute(pDC, true);
	}

	/**
	 * Performs one verification of the collected files.
	 * @param pDC
	 * @param pFirstTime true on the first execution, false when re-executed by the WOF handler
	 * @return  0 or 2 when finished, 127 when still waiting
	 * @exception Exception
	 */
	int DoExecute(AT_TTicket pDC, boolean pFirstTime) throws Exception
	{
		Log2(0, true, "New verification started ...");
		int lEndRes = 0;
		TW_TTask.TW_TTaskOutput lOutput = DoSearch(pDC, pFirstTime);
		boolean lCollected = VerifyFullFillment(lOutput, pDC);
		//If we are out of time we must break and report specific message..
		boolean lOutOfTime = false;
		// The time check here is done only on the first run. A numeric cont.time.val of at most
		// 1000 ends the task at once instead of waiting: the result is 2 with errwhennoout and 0
		// otherwise. On later runs the handler checks the time limit.
		if(!lCollected && pFirstTime && Boolean.TRUE.equals(pDC.Parameters().get("cont.time")))
		{
			Object o = pDC.Parameters().get("cont.time.val");
			if(o instanceof java.lang.Number && ((Number)o).intValue() <= 1 * 1000)
			{
				lOutOfTime = true;
				if(!lCollected && Boolean.TRUE.equals(pDC.Parameters().get("errwhennoout")))
					lEndRes = 2;
			}
		}
		if(!lCollected && !lOutOfTime)
		{
			// Only the first run posts the retry message, finishes the feedback and registers with
			// the handler. Re-executions just return 127, so the handler keeps the task open.
			if(pFirstTime)
			{
				AddMessage2("INFO", "waitfil.msg.rtr");
				//Let the thread know it.
				WF_TTask.TFeedbackInterceptor lFInter = (WF_TTask.TFeedbackInterceptor)iFeedbackInterceptor;
				lFInter.DoFinish();
				SetStage("waitfil.stg.waiting");
				iWOFHandler.AddWOF(pDC);
			}
			lEndRes = 127;
		}
		else
		{
			// This runs both when enough was collected and when out of time, so an incomplete
			// selection can be passed on.
			DoFinish(lOutput, pDC);
		}
		return lEndRes;
	}

	private TW_TTask.TW_TTaskOutput DoSearch(AT_TTicket pDC, boolean pFirstTime) throws Exception
	{
		//Initially nothing is selected
		SetSCIF();

		//Get values
		Hashtable lParams = pDC.Parameters();
		Object lPatternFolder = lParams.get("pattern.folder");
		Object lPatternFile = lParams.get("pattern.file");
		Object lContCol = lParams.get("cont.col.filespages");
		Object lContColValue = null;
		int lContColNumber = CalcNumberToWaitOn(lParams.get("cont.col.filespages.nbr"));
		String lWhatWaitingFor = "F".equals(lContCol) ? "" + lContColNumber + " files" : "" + lContColNumber + " pages";

		String lFeedback = "Verifying (" + lWhatWaitingFor + ") in " + (lPatternFolder != null ? lPatternFolder : "") + " :" +
			lPatternFile;

		if(pFirstTime)
			AddMessage2("INFO", lFeedback);
		else
			sLogger.debug(ShortTaskID() + ": " + lFeedback);

		if(NumberTaskInputs() > 0)
		{
			GetTaskInputContext(0);
		}

		//First step: collect the list of urls to be used..
		if(Canceled())
			throw new TW_ETaskCanceled(sTaskName);

		TCollector lCollector = new TCollector(false, sMaxSel);
		CollectPatternMatchedFiles(lCollector, lParams);

		if(Canceled())
			throw new TW_ETaskCanceled(sTaskName);

		Object lFileTypes = lParams.get("FileFilter");
		Vector lTypesVector = null;
		// "@any" turns type filtering off. "@FileTypes" takes the Vector under FileTypes, and a
		// value that is not a Vector leaves no filter. Any other non-null value is used as a
		// single type.
		if("@any".equals(lFileTypes))
		{
			lTypesVector = null;
		}
		else if("@FileTypes".equals(lFileTypes))
		{
			lFileTypes = lParams.get("FileTypes");
			if(lFileTypes != null && lFileTypes instanceof Vector)
				lTypesVector = (Vector)lFileTypes;
		}
		else if(lFileTypes != null)
		{
			lTypesVector = new Vector(2);
			lTypesVector.addElement(lFileTypes);
		}

		BG_TURL[] lSel = lCollector.getCollected();

		String lInfoMsg = "Selected urls:";
		if(lTypesVector != null)
			lInfoMsg += "(before applying filetypes filter):";

		lInfoMsg += lSel.length;
		AddMessage2("INFO", lInfoMsg);

		TW_TTask.TW_TTaskOutput lOutput = new TW_TTask.TW_TTaskOutput("file");

		int lMatching = FilterCandidates(lOutput, lSel, lTypesVector);

		if(lTypesVector != null)
		{
			AddMessage2("INFO", "Selected urls (after applying filetypes filter):" + lMatching);
		}

		return lOutput;
	}

	/**
	 * Verify if we have collected enough in order to continue.
	 * @param pOutput
	 * @param pDC
	 * @return  boolean
	 * @exception Exception
	 */
	private boolean VerifyFullFillment(TW_TTask.TW_TTaskOutput pOutput, AT_TTicket pDC) throws Exception
	{
		boolean lRes = false;
		Hashtable lParams = pDC.Parameters();
		// A missing cont.col counts as true, and a missing cont.col.filespages counts as files
		// ("F").
		Boolean lContCol = (Boolean)lParams.get("cont.col");
		if(lContCol == null)
			lContCol = Boolean.TRUE;

		if(lContCol.booleanValue())
		{
			String lHow = (String)lParams.get("cont.col.filespages");
			if(lHow == null)
				lHow = "F";
			int lAlreadyIn = pOutput.NumberOfOutputs();
			if("F".equals(lHow))
			{
				lRes = lAlreadyIn >= CalcNumberToWaitOn(lParams.get("cont.col.filespages.nbr"));
			}
			else if("P".equals(lHow))
			{
				int lNbrPagesIn = CalcNumberToWaitOn(lParams.get("cont.col.filespages.nbr"));
				//If each file has at least 1 page we can certainly do an optimization
				if(lAlreadyIn >= lNbrPagesIn)
					lRes = true;
				else
				{
					//Get the number of pages for each file; a file counts as 1 page when the query fails.
					int lPageCounter = 0;

					//Now count
					Vector lVec = pOutput.ToUrlVec();
					FS_TProxy lFSProxy = null;
					Hashtable lParams2 = new Hashtable<String, Object>(3);

					// Querying stops as soon as enough pages have been counted. A file whose page
					// query fails counts as 1 page.
					for(Iterator it = lVec.iterator(); lPageCounter < lNbrPagesIn && it.hasNext();)
					{
						BG_TURL lCurURL = (BG_TURL)it.next();
						int lPages = 1;
						try
						{
							//We need to access the data
							if(lFSProxy == null)
								lFSProxy = GetFSProxy();
							//Make the special query
							lParams2.clear();
							lParams2.put("NrPages", BG_TAnyNull.sInstance);
							BG_TUInt32 lNrPages = (BG_TUInt32)lFSProxy.Query(lCurURL, lParams2).get("NrPages");
							lPages = lNrPages.intValue();
						}
						catch(Throwable t)
						{
						}

						lPageCounter += lPages;
					}
					lRes = lPageCounter >= lNbrPagesIn;
				}
			}
		}
		return lRes;
	}

	/** Calculate how many items we are waiting for..
	 * @param pWhat number, or string that resolves to a number
	 * @return int
	 */
	private int CalcNumberToWaitOn(Object pWhat) throws Exception
	{
		// A null value or a value of another type leaves -1 and throws an exception. Numbers are
		// truncated by intValue. Strings are resolved first, so a name resolving to "12" gives 12.
		// A non-numeric string makes parseInt throw. A target of 0 is fulfilled at once.
		int lRes = -1;
		if(pWhat != null)
		{
			if(pWhat instanceof java.lang.Number)
				lRes = ((Number)pWhat).intValue();
			else if(pWhat instanceof String)
			{
				String lnbr = (String)pWhat;
				if(!T_TName.IsFullyResolved(lnbr))
				{
					String lPrevNbr = lnbr;
					lnbr = ResolveSmartNames(lnbr);
					if(!WasFullyResolved(lnbr, lPrevNbr))
						throw new Exception("Problem resolving number to wait on : " + pWhat);
				}
				lRes = Integer.parseInt(lnbr);
			}
		}
		if(lRes < 0)
			throw new Exception("Wait on negative number: not handled");
		return lRes;
	}

}
