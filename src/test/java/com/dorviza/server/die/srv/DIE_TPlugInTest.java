/*
 * Starts BGMD, the config server, the event broker, a TaskManager and an ElemServer as separate
 * processes, then drives the die plug-in through DIE_TProxy. It adds a die, finds it by name, adds
 * a grid to it and checks that a second grid with the same name is refused. It then lists dies
 * matching a LIKE filter, removes the die and confirms it can no longer be found by id.
 */
package com.dorviza.server.die.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.stubs.StubProcesses;
import com.dorviza.server.die.clt.DIE_EException;
import com.dorviza.server.die.clt.DIE_TDieWrapper;
import com.dorviza.server.die.clt.DIE_TGridWrapper;
import com.dorviza.server.die.clt.DIE_TProxy;

import org.junit.Test;

/**
 * ElemServer started as ELM_TServerTest starts it: its die plug-in answers DIE_TProxy from the
 * BSDie and BSGrid tables of stubs/db, as CreateData uses it.
 */
public class DIE_TPlugInTest
{
	@Test
	public void addFindListRemove() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer");
			ELM_TProxy elm = new ELM_TProxy(StubProcesses.sHost, true);
			DIE_TProxy dies = new DIE_TProxy(elm);
			try
			{
				DIE_TDieWrapper die = new DIE_TDieWrapper();
				die.setName("Die_BT");
				die.setHSize(300);
				// The returned wrapper replaces the local one, since every later step takes the
				// die's id from it.
				die = dies.addDie(die);
				assertEquals(300, dies.findDieByName("Die_BT").getHSize(), 0);

				DIE_TGridWrapper grid = new DIE_TGridWrapper();
				grid.setDieID(die.getID());
				grid.setGridName("Grid 1");
				grid.setNRows(3);
				assertEquals(3, dies.addGrid(grid).getNRows());
				try
				{
					dies.addGrid(grid);
					fail("grid name taken twice");
				}
				catch (DIE_EException.GridNameExists e)
				{
					assertEquals("Grid 1", e.getName());
				}

				// CreateData's clean-up: the dies named like %_BT, listed and removed
				DB_TFilterSet named = new DB_TFilterSet();
				named.Add(new DB_TFilter("Name", " like ", "%_BT"));
				// QueryDiesOpen returns the match count, here one. QueryDies(1, 1) is expected to
				// yield that die, and QueryDiesClose ends the query before the removal.
				assertEquals(1, dies.QueryDiesOpen(named, null));
				assertEquals(die.getID(), dies.QueryDies(1, 1).get(0).getID());
				dies.QueryDiesClose();
				assertTrue(dies.removeDie(die.getID()));
				assertNull(dies.findDieByID(die.getID()));
			}
			finally
			{
				dies.CancelConnection();
				elm.CancelConnection();
			}
		}
	}
}
