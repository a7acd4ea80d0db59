package com.ralletor.bg.core.server.todo.utl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * The to-do viewer opened as README starts it (the shipped bg.properties, which names the icon
 * folder; no other icon setting) against the ElemServer: a red alert created while it is open
 * shows in its list without Refresh, through its EventBroker listener.
 */
public class TDV_TViewerTest
{
	@Test
	public void showsANewRedAlert() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null); GuiProcess gui = new GuiProcess())
		{
			run.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer");
			File props = new File(run.DataRoot(), "bg.properties");
			Files.copy(new File(StubProcesses.Root(), "stubs/client/dat/custom/bg.properties").toPath(), props.toPath());
			// Runs on another thread so that this one can create the to-do while the viewer is
			// open; an exception is turned into its text, which has none of the probe lines and so
			// fails the checks below.
			CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> {
				try
				{
					return gui.Run(run.Log("TDV_TViewer"), Arrays.asList("-Dbg.properties=" + props.getPath(),
							"-Dprobe.settle=8000"), "Red Alert viewer", TDV_TViewer.class.getName());
				}
				catch (Exception e)
				{
					return e.toString();
				}
			});
			// Polls the viewer's log every 200 ms for up to 60 seconds; if the listener line never
			// shows, the test goes on anyway and the later checks decide.
			long end = System.currentTimeMillis() + 60000;
			while (!run.Output("TDV_TViewer").contains("Instantiating BG_TEBListener") && System.currentTimeMillis() < end)
			{
				Thread.sleep(200);
			}
			Thread.sleep(3000);
			TD_TTodoWrapper todo = new TD_TTodoWrapper();
			todo.setType("RedAlert");
			todo.setSubject("Plate missing");
			todo.setSender(new BG_TUserInfo("operator", "", "Operator", ""));
			todo.setReceiver(new BG_TUserInfo("operator", "", "Operator", ""));
			TD_TProxy todos = new TD_TProxy(StubProcesses.sHost);
			todos.CreateTodo(todo);
			todos.CancelConnection();
			// Blocks until gui.Run has returned the viewer's output or the text of its exception.
			String shown = out.get();
			assertFalse(shown, shown.contains("PROBE MAIN FAILED") || shown.contains("Host: null"));
			assertTrue(shown, shown.contains("PROBE WINDOW Red Alert viewer"));
			assertTrue(shown, shown.contains("PROBE CELL "));
		}
	}
}
