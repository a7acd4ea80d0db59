package com.ralletor.bg.core.server.elm.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Default tickets of stubs/tickets fired at the TaskManager as FireTickets fires them, with the
 * shipped config tree: the Hosts of the ElemServer's tasks name ElemTasks, the task server its
 * plug-in T_TPlugIn (Servers/ElemServer/PlugIns) starts; those of SelectFile and WaitOnFiles name
 * WFTasks, which the BGMD starts. Each task reaches its process and stops at its licence check; a
 * checkpoint stores its to-do and ends when the to-do is done.
 */
public class T_TPlugInFireTest
{
	private static StubProcesses	sRun;

	private static TM_TProxy		sTM;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("LogServer", "com.ralletor.bg.core.server.log.Log_TServer")
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer");
		BGM_TProxy bgmd = new BGM_TProxy(StubProcesses.sHost);
		try
		{
			for (int i = 0; i < 300 && !bgmd.IsRunning("ElemTasks"); i++)
			{
				Thread.sleep(100);
			}
		}
		finally
		{
			bgmd.CancelConnection();
		}
		sTM = new TM_TProxy(StubProcesses.sHost);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sTM != null)
		{
			sTM.CancelConnection();
		}
		if (sRun != null)
		{
			sRun.close();
		}
	}

	/** The task's shipped default ticket. */
	private static AT_TTicket Load(String task) throws Exception
	{
		File file = new File(StubProcesses.Root(), "stubs/tickets/" + task + ".ticket");
		try (FileInputStream in = new FileInputStream(file))
		{
			return (AT_TTicket)new BG_THumanReadableInputStream(in).ReadObject();
		}
	}

	/** Fires the task's shipped default ticket and waits for its end; the task's log. */
	private static String Fire(String task) throws Exception
	{
		return Wait(sTM.CreateTask(Load(task), new BG_TList(), false));
	}

	/** Waits for the task's end; its log. */
	private static String Wait(String id) throws Exception
	{
		for (int i = 0; i < 60 && !sTM.WaitForTask(id, 1000); i++)
		{
		}
		Hashtable<String, Object> info = sTM.GetTaskInfo(id);
		assertEquals(info + sRun.Output("TaskManager"), "6", info.get("State"));
		File log = new File(sRun.DataRoot(), "LOGGING/" + id + ".log");
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	@Test
	public void anElemServerTaskRunsInElemTasks() throws Exception
	{
		String log = Fire("jobcreation");
		assertTrue(log, log.contains("No license to run jobcreation task"));
		assertTrue(log, log.contains("JC_TTask.DoExecute"));
	}

	@Test
	public void aCheckpointStoresItsTodoAndEndsWhenItIsDone() throws Exception
	{
		// launched as the editor launches a ticket: by the signed-in user, who receives the to-do
		AT_TTicket ticket = Load("checkpoint");
		ticket.SetUserName(new BG_TUserInfo("operator", "", "Operator", ""));
		String id = sTM.CreateTask(ticket, new BG_TList(), false);
		TD_TProxy todos = new TD_TProxy(StubProcesses.sHost);
		try
		{
			DB_TFilterSet ofTask = new DB_TFilterSet();
			ofTask.Add(new DB_TFilter(TD_TProxy.TodoColumnName((short) 2), " = ", id));
			Vector<TD_TTodoWrapper> listed = new Vector<>();
			for (int i = 0; i < 60 && listed.isEmpty(); i++)
			{
				Thread.sleep(500);
				listed = todos.QueryTodos(ofTask, null);
			}
			assertEquals(sRun.Output("ElemServer"), 1, listed.size());
			assertEquals("operator", listed.get(0).getReceiver().GetUserId());
			assertFalse(sTM.WaitForTask(id, 1000));
			// the receiver marks it done (a checkpoint outside a workflow offers no outputs)
			listed.get(0).setState((short) 2);
			todos.UpdateTodo(listed.get(0), "operator");
		}
		finally
		{
			todos.CancelConnection();
		}
		String log = Wait(id);
		assertTrue(log, log.contains("cp.state.finished"));
	}

	@Test
	public void selectFileRunsInWFTasks() throws Exception
	{
		String log = Fire("SelectFile");
		assertTrue(log, log.contains("TW_ENoLic: ae_selectfile"));
		assertTrue(sRun.Output("BGMD"), sRun.Output("BGMD").contains("registered WFTasks-1"));
	}
}
