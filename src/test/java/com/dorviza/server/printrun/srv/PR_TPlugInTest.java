/*
 * Exercises the print run plug-in through a PR_TProxy on an ELM_TProxy, with the stub services and
 * the ElemServer started first. A run is created, read back field by field, found again by a
 * filtered query on its name, and deleted. The ID string returned on create is the key for fetch,
 * the query check and delete. A second test checks that assign copies lane info, working only on
 * wrappers with no server.
 */
package com.dorviza.server.printrun.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.stubs.StubProcesses;
import com.dorviza.server.printrun.clt.PR_IIF;
import com.dorviza.server.printrun.clt.PR_TProxy;
import com.dorviza.server.printrun.clt.PR_TWrapper;

import java.util.List;

import org.junit.Test;

/**
 * ElemServer started as ELM_TServerTest starts it: its print run plug-in answers PR_TProxy from
 * the PrintRuns table of stubs/db, as CreateData uses it.
 */
public class PR_TPlugInTest
{
	@Test
	public void createFetchListDelete() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer");
			ELM_TProxy elm = new ELM_TProxy(StubProcesses.sHost, true);
			PR_TProxy prs = new PR_TProxy(elm);
			try
			{
				PR_TWrapper pr = new PR_TWrapper();
				pr.setName("Run_BT");
				pr.setJid("JID-1");
				pr.setDie("DIE-1");
				pr.setVisible(false);
				// CreatePrintRun returns the new run's ID as a string, used by every later call.
				String id = prs.CreatePrintRun(pr);
				PR_TWrapper read = prs.FetchPrintRun(id);
				assertEquals("Run_BT", read.getName());
				assertEquals("JID-1", read.getJid());
				assertEquals("DIE-1", read.getDie());
				assertFalse(read.isVisible());
				// The anchor was never set on pr, so the default stored for it is expected to come
				// back as TLTL.
				assertEquals(PR_IIF.Anchor.TLTL, read.getDieToRepeatAnchor());

				DB_TFilterSet named = new DB_TFilterSet();
				// The operator string keeps its surrounding spaces. In the LIKE pattern "%_BT", %
				// matches any run and _ any one character, so "Run_BT" matches with % = "Run" and
				// _ = "_".
				named.Add(new DB_TFilter(PR_IIF.PrintRunCol.Name.toString(), " like ", "%_BT"));
				// The count of 1 expects no other row of the table to match the pattern.
				assertEquals(1, prs.QueryPrintRunsOpen(named, null));
				// Rows 1 to 50 are asked for; the query is closed before its first row is compared
				// with the created ID.
				List<PR_TWrapper> rows = prs.QueryPrintRuns(1, 50);
				prs.QueryPrintRunsClose();
				assertEquals(id, rows.get(0).getId());

				// Delete returns true for a run that existed, and fetching it afterwards gives
				// null rather than throwing.
				assertTrue(prs.DeletePrintRun(id));
				assertNull(prs.FetchPrintRun(id));
			}
			finally
			{
				// The print run proxy depends on elm, so it is cancelled first.
				prs.CancelConnection();
				elm.CancelConnection();
			}
		}
	}

	/** assign takes the other print run's lane info over too. */
	@Test
	public void assignCopiesTheLaneInfo()
	{
		PR_TWrapper from = new PR_TWrapper();
		from.setLaneInfo("2 lanes");
		PR_TWrapper to = new PR_TWrapper();
		to.setLaneInfo("1 lane");
		// to starts with another value, so the expected "2 lanes" can only come from assign.
		to.assign(from);
		assertEquals("2 lanes", to.getLaneInfo());
	}
}
