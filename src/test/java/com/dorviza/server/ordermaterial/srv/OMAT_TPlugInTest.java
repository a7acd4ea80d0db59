/*
 * Exercises the order material plug-in end to end. It starts the stub services, with the
 * ElemServer last, and reaches the plug-in through an OMAT_TProxy layered on an ELM_TProxy. One
 * material then goes through add, lookup by name and by ID, refusal of a taken name on add and on
 * modify, a sorted paged query, and removal. The steps depend on each other: the ID returned by
 * the first add is the key for every later find, modify and remove. The query count of 2 expects
 * only the two added materials.
 */
package com.dorviza.server.ordermaterial.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.stubs.StubProcesses;
import com.dorviza.server.ordermaterial.clt.OMAT_EException;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;
import com.dorviza.server.ordermaterial.clt.OMAT_TProxy;

import java.util.List;

import org.junit.Test;

/**
 * ElemServer started as ELM_TServerTest starts it: its order material plug-in answers OMAT_TProxy
 * from the BSOrderMaterial table of stubs/db.
 */
public class OMAT_TPlugInTest
{
	@Test
	public void addFindListRemove() throws Exception
	{
		// StubProcesses is closed by try-with-resources, so the started processes are shut down
		// even when an assertion fails.
		try (StubProcesses run = new StubProcesses(null))
		{
			// Each Start call returns the same runner so the calls chain, and every service is
			// started before a proxy connects.
			run.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer");
			// The order material proxy below is built on this connection, so this one must exist
			// first.
			ELM_TProxy elm = new ELM_TProxy(StubProcesses.sHost, true);
			OMAT_TProxy omat = new OMAT_TProxy(elm);
			try
			{
				OMAT_TOrderMaterialWrapper paper = new OMAT_TOrderMaterialWrapper();
				paper.setName("Paper");
				paper.setWeight(80);
				// The returned wrapper replaces paper so that it carries the ID given on add,
				// which every later call keys on.
				paper = omat.addOrderMaterial(paper);
				OMAT_TOrderMaterialWrapper foil = new OMAT_TOrderMaterialWrapper();
				foil.setName("Foil");
				// The result is dropped; only the stored name "Foil" matters later, for the rename
				// clash and the sort order.
				omat.addOrderMaterial(foil);
				// The three-argument assertEquals compares as floating point with zero tolerance,
				// so the weight must come back as exactly 80.
				assertEquals(80, omat.findOrderMaterialByName("Paper").getWeight(), 0);
				assertEquals("Paper", omat.findOrderMaterialByID(paper.getID()).getName());

				// a second material of a taken name is refused, as the edit dialog expects
				try
				{
					// The same wrapper is sent again, still named "Paper", so the clash is found
					// by name and the exception reports that name.
					omat.addOrderMaterial(paper);
					fail("name taken twice");
				}
				catch (OMAT_EException.OrderMaterialNameExists e)
				{
					assertEquals("Paper", e.getName());
				}

				// the edit dialog's change: its own name kept, another's refused
				paper.setWeight(90);
				// Keeping its own name is not a clash with itself, and the changed weight comes
				// back in the returned wrapper.
				assertEquals(90, omat.modifyOrderMaterial(paper).getWeight(), 0);
				paper.setName("Foil");
				try
				{
					// "Foil" was stored by the second add, so renaming Paper to it must be
					// refused.
					omat.modifyOrderMaterial(paper);
					fail("renamed to a taken name");
				}
				catch (OMAT_EException.OrderMaterialNameExists e)
				{
					assertEquals("Foil", e.getName());
				}

				// the view's query: sorted by name (column 1), rows 1 to 10
				assertEquals(2, omat.QueryOrderMaterialsOpen(null, new short[] { 1 }));
				// Rows are asked for 1 to 10 (counted from 1), more than exist, so the list holds
				// both; the query is closed before the rows are checked.
				List<OMAT_TOrderMaterialWrapper> rows = omat.QueryOrderMaterials(1, 10);
				omat.QueryOrderMaterialsClose();
				// "Foil" sorts before "Paper". Finding "Paper" at index 1 also shows that the
				// refused rename left the stored name unchanged.
				assertEquals("Foil", rows.get(0).getName());
				assertEquals("Paper", rows.get(1).getName());

				// Remove reports true when a row went away; a second remove of the same ID gives
				// false instead of throwing.
				assertTrue(omat.removeOrderMaterial(paper.getID()));
				assertNull(omat.findOrderMaterialByID(paper.getID()));
				assertFalse(omat.removeOrderMaterial(paper.getID()));
			}
			finally
			{
				// The order material proxy rides on elm, so it is cancelled first.
				omat.CancelConnection();
				elm.CancelConnection();
			}
		}
	}
}
