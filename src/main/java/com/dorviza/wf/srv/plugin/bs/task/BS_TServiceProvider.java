package com.dorviza.wf.srv.plugin.bs.task;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelper;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.wf.eng.WF_ITerminationHandler;
import com.dorviza.wf.eng.WF_TEngine;
import com.dorviza.wf.eng.WF_TToken;
import com.dorviza.wf.swft.db.WM_TDBProvider;
import com.dorviza.wf.swft.ticket.SWFT_TTicketHandler;
import com.dorviza.wf.swft.ticket.SWFT_ITicketProxyProvider;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The services the workflow nodes use outside the engine: the TaskManager (launching, watching,
 * canceling tasks, finishing the swft task when its workflow ends), tickets, jobs, and the
 * workflow state behind WM_TServer's calls.
 */
public class BS_TServiceProvider implements AT_ISWFTPPHelperFactory, SWFT_ITicketProxyProvider, WF_ITerminationHandler
{
	private static Logger sLogger = Logger.getLogger(BS_TServiceProvider.class);

	private WF_TEngine iWFEngine;
	private String iHost;
	private DocumentBuilder iXMLParser;
	private WM_TDBProvider iPP;
	private BGM_TServer iTasksBGMServer;
	private Vector<TM_TProxy> iTMProxies = new Vector<TM_TProxy>();
	// swft tasks whose Execute still runs, with the end status when their workflow ended meanwhile
	private Hashtable<String, Integer> iExecuting = new Hashtable<String, Integer>();
	private boolean iStarted;

	public BS_TServiceProvider()
	{
	}

	public void setWFEngine(WF_TEngine aEngine)
	{
		iWFEngine = aEngine;
		aEngine.setTerminationHandler(this);
	}

	public void setHost(String aHost)
	{
		iHost = aHost;
	}

	public void setXMLParser(DocumentBuilder aParser)
	{
		iXMLParser = aParser;
	}

	public void setPersistencyProvider(WM_TDBProvider aPP)
	{
		iPP = aPP;
	}

	public void setTasksBGMServer(BGM_TServer aServer)
	{
		iTasksBGMServer = aServer;
	}

	public WF_TEngine getWFEngine()
	{
		return iWFEngine;
	}

	public void Start()
	{
		iStarted = true;
	}

	public void Stop()
	{
		iStarted = false;
		synchronized (iTMProxies)
		{
			for (TM_TProxy p : iTMProxies)
				p.CancelConnection();
			iTMProxies.clear();
		}
	}

	// ------------------------------------------------------------------ TaskManager

	public TM_TProxy BorrowTMProxy() throws Exception
	{
		synchronized (iTMProxies)
		{
			if (!iTMProxies.isEmpty())
				return iTMProxies.remove(iTMProxies.size() - 1);
		}
		return new TM_TProxy(iHost);
	}

	public void ReturnTMProxy(TM_TProxy aProxy)
	{
		if (aProxy != null)
			iTMProxies.add(aProxy);
	}

	/**
	 * Creates a task for the ticket with the files as its inputs, as a sub-task of the workflow's
	 * swft task.
	 * @return its task id
	 */
	public String LaunchTask(AT_TTicket aTicket, Vector<String> aFiles, String aWFId) throws Exception
	{
		Vector<BG_TURL> inputs = new Vector<BG_TURL>();
		for (String f : aFiles)
			inputs.add(new BG_TURL(f));
		aTicket.SetInputs(inputs);
		BG_TList<String> parents = new BG_TList<String>();
		parents.addElement((String) iPP.FetchWF(aWFId)[1]);
		TM_TProxy tm = BorrowTMProxy();
		try
		{
			return tm.CreateTask(aTicket, parents, false);
		}
		finally
		{
			ReturnTMProxy(tm);
		}
	}

	/**
	 * @return the exit status of the task (0 ok, 1 warning, 3 error, 5 canceled) once it has
	 *         ended, null while it runs
	 */
	public Integer GetTaskEndStatus(String aTaskId) throws Exception
	{
		Hashtable<String, Object[]> rows = QueryTasks(aTaskId);
		Object[] row = rows.get(aTaskId);
		if (row == null)
			return null;
		String state = String.valueOf(row[0]);
		if (!"5".equals(state) && !"6".equals(state) && !"d".equals(state))
			return null;
		return row[1] instanceof Number ? Integer.valueOf(((Number) row[1]).intValue()) : Integer.valueOf(3);
	}

	/**
	 * @return the outputs the TaskManager recorded for the ended task: per output context, a Vector
	 *         of its name, its BG_TURLs and its data
	 */
	public Vector GetTaskOutputs(String aTaskId) throws Exception
	{
		TM_TProxy tm = BorrowTMProxy();
		try
		{
			return tm.GetTaskOutputs(aTaskId, "", false);
		}
		finally
		{
			ReturnTMProxy(tm);
		}
	}

	// { state, exit status } by task id, from the TaskManager's task list
	private Hashtable<String, Object[]> QueryTasks(String... aTaskIds) throws Exception
	{
		Hashtable<String, Object[]> result = new Hashtable<String, Object[]>();
		TM_TProxy tm = BorrowTMProxy();
		try
		{
			for (String id : aTaskIds)
			{
				DB_TFilterSet filter = new DB_TFilterSet();
				filter.Add(new DB_TFilter("TaskID", " = ", id));
				int n = tm.QueryTasksOpen(filter, new short[] {});
				try
				{
					Object[][] rows = tm.Query(1, n);
					if (rows == null || rows.length < 2)
						continue;
					// rows after the first hold the task columns by their TM_IIF.sCol index
					result.put(id, new Object[] { rows[1][TM_IIF.sColState], rows[1][TM_IIF.sColExecState] });
				}
				finally
				{
					tm.QueryTasksClose();
				}
			}
		}
		finally
		{
			ReturnTMProxy(tm);
		}
		return result;
	}

	/**
	 * @return those of the tasks that have ended
	 */
	public String[] FindFinishedTasks(ArrayList aTaskIds)
	{
		ArrayList<String> done = new ArrayList<String>();
		for (Object id : aTaskIds)
		{
			try
			{
				if (GetTaskEndStatus((String) id) != null)
					done.add((String) id);
			}
			catch (Throwable t)
			{
				sLogger.error("Problem asking task " + id, t);
			}
		}
		return done.toArray(new String[done.size()]);
	}

	public void CancelTask(String aTaskId)
	{
		TM_TProxy tm = null;
		try
		{
			tm = BorrowTMProxy();
			tm.CancelTask(aTaskId);
		}
		catch (Throwable t)
		{
			sLogger.error("Problem canceling task " + aTaskId, t);
		}
		finally
		{
			ReturnTMProxy(tm);
		}
	}

	/**
	 * Sets the priority of the swft task that runs the workflow.
	 */
	public void SetWFPriority(String aWFId, Byte aPriority) throws Exception
	{
		Object[] wf = iPP.FetchWF(aWFId);
		TM_TProxy tm = BorrowTMProxy();
		try
		{
			tm.SetPriority((String) wf[1], aPriority);
		}
		finally
		{
			ReturnTMProxy(tm);
		}
	}

	/**
	 * The steps of canceling a swft task: considered canceled (its stage says so), canceled
	 * before the workflow ended (the task is finished as canceled), or delayed (its stage says so).
	 */
	public void ReportAsCanceled(String aTaskId, boolean aConsider, boolean aFinish, boolean aDelayed)
	{
		TM_TProxy tm = null;
		try
		{
			tm = BorrowTMProxy();
			if (aConsider || aDelayed)
				tm.SetStage(aTaskId, aDelayed ? "Canceling" : "Canceled");
			if (aFinish)
				tm.FinishTask(aTaskId, 5);
		}
		catch (Throwable t)
		{
			sLogger.error("Problem reporting " + aTaskId + " as canceled", t);
		}
		finally
		{
			ReturnTMProxy(tm);
		}
	}

	/**
	 * @return the workflow the swft task runs, or null
	 */
	public String GetLinkedWFID(String aTaskId)
	{
		try
		{
			Vector<String> wfs = iPP.ListWFsOfTask(aTaskId);
			return wfs.isEmpty() ? null : wfs.get(wfs.size() - 1);
		}
		catch (Throwable t)
		{
			sLogger.error("Problem finding the workflow of " + aTaskId, t);
			return null;
		}
	}

	// ------------------------------------------------------------------ swft tasks

	public void BeginSWFT(String aTaskId)
	{
		iExecuting.put(aTaskId, Integer.valueOf(-1));
	}

	/**
	 * @return the end status when the workflow already ended while the task started it, else null
	 *         (the task is then finished when it ends)
	 */
	public Integer EndSWFT(String aTaskId)
	{
		synchronized (iExecuting)
		{
			Integer status = iExecuting.remove(aTaskId);
			return status == null || status.intValue() < 0 ? null : status;
		}
	}

	public void WFEnded(String aWFId, final String aTaskId, final int aStatus)
	{
		synchronized (iExecuting)
		{
			if (iExecuting.containsKey(aTaskId))
			{
				iExecuting.put(aTaskId, Integer.valueOf(aStatus));
				return;
			}
		}
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					TW_TTask.FinishTask(aTaskId, TW_TTask.Task2TicketStatus(aStatus));
				}
				catch (Throwable t)
				{
					sLogger.error("Problem finishing task " + aTaskId, t);
				}
			}
		}, "FinishSWFT-" + aTaskId);
		t.start();
	}

	// ------------------------------------------------------------------ workflow state

	public boolean PauseWFBlock(String aWFId, String aNode, boolean aPause) throws Exception
	{
		if (iPP.FetchWF(aWFId) == null)
			return false;
		iPP.SetPausedBlock(aWFId, aNode, aPause);
		if (!aPause)
			iWFEngine.Resume(aWFId, aNode);
		return true;
	}

	public Vector<String> ListPausedWFBlocks(String aWFId) throws Exception
	{
		return iPP.ListPausedBlocks(aWFId);
	}

	/**
	 * @return the first file the workflow started with, or null
	 */
	public BG_TURL CalcOrigin1(String aWFId, String aTaskId) throws Exception
	{
		for (WF_TToken t : iPP.ListTokens(aWFId))
		{
			Vector origin = (Vector) t.getData().get("origin");
			if (origin != null && !origin.isEmpty())
				return new BG_TURL((String) origin.get(0));
		}
		return null;
	}

	public Hashtable<String, Object> CalcPublicParameterValues(AT_TTicket aTicket) throws Exception
	{
		return AT_TPublicParameterHelper.getParameterValues(aTicket, this);
	}

	public Document Str2XMLDoc(String aXML) throws Exception
	{
		synchronized (iXMLParser)
		{
			return iXMLParser.parse(new InputSource(new StringReader(aXML)));
		}
	}

	public AT_ISWFTPPHelper MakeSWFTPPHelper()
	{
		return new SWFT_TTicketHandler(this, iXMLParser, this);
	}

	public AT_TProxy BorrowATProxy()
	{
		try
		{
			return new AT_TProxy(iHost);
		}
		catch (Exception e)
		{
			sLogger.error("No ticket server", e);
			return null;
		}
	}

	public boolean ReturnATProxy(AT_TProxy aProxy)
	{
		if (aProxy != null)
			aProxy.CancelConnection();
		return true;
	}

	public J_TProxy BorrowJobProxy()
	{
		try
		{
			return new J_TProxy(iHost);
		}
		catch (Exception e)
		{
			sLogger.error("No job server", e);
			return null;
		}
	}

	public boolean ReturnJobProxy(J_TProxy aProxy)
	{
		if (aProxy != null)
			aProxy.CancelConnection();
		return true;
	}

	public Hashtable GetDebugInfo()
	{
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("host", String.valueOf(iHost));
		info.put("started", Boolean.valueOf(iStarted));
		info.put("tmproxies", Integer.valueOf(iTMProxies.size()));
		info.put("executing", new Vector<String>(iExecuting.keySet()));
		info.put("tasksbgmserver", String.valueOf(iTasksBGMServer));
		return info;
	}
}
