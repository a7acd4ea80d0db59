/*
 * Starts stub BGMD, config server, EventBroker, TaskManager and ElemServer processes, then points
 * the event listener and resource container at the stub host. Two order materials are added
 * through the proxy, and the table is built and refreshed on the event dispatch thread.
 * WaitForNames polls the table's Name column until it matches, once after the additions and once
 * after a removal made through the proxy. The table is disposed before try-with-resources closes
 * the stub processes.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.ordermaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.stubs.StubProcesses;
import com.dorviza.server.ordermaterial.clt.OMAT_IIF;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;
import com.dorviza.server.ordermaterial.clt.OMAT_TProxy;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Pilot's order-materials table (the view of OMAT_TPilotPlugin) on the ElemServer's order
 * material plug-in, with the proxies Pilot's resource container makes: it lists what was added,
 * by name, and follows the removal event the plug-in broadcasts through the EventBroker.
 */
public class OMAT_TTableTest
{
	/**
	 * Runs the callable on the event dispatch thread and hands back its result; a checked
	 * exception is wrapped in RuntimeException, which invokeAndWait reports to the caller as
	 * InvocationTargetException.
	 */
	private static <T> T OnEdt(Callable<T> c) throws Exception
	{
		AtomicReference<T> r = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				r.set(c.call());
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		return r.get();
	}

	/** Waits until the table's Name column lists these names, in this order (asking for a row fetches its page). */
	private static void WaitForNames(OMAT_TTable table, String names) throws Exception
	{
		Callable<String> listed = () -> {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < table.getRowCount(); i++)
			{
				sb.append(i > 0 ? "," : "").append(table.getModel().getValueAt(i, OMAT_IIF.OrderMaterialCol.Name.ordinal()));
			}
			return sb.toString();
		};
		// Polls up to 100 times at 100 ms, about ten seconds, because the table may fill after the
		// call returns; the assertion after the loop reports the last listing when it never
		// matched.
		for (int i = 0; i < 100 && !names.equals(OnEdt(listed)); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(names, OnEdt(listed));
	}

	@Test
	public void listsAddedAndFollowsRemoval() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer");
			BG_TEBListener.SetHost(StubProcesses.sHost);
			BG_TResourceContainer.setInstance(new PL_TProxyProvider(StubProcesses.sHost));
			OMAT_TProxy omat = BG_TResourceContainer.getInstance().getResource(OMAT_TProxy.class);
			OMAT_TOrderMaterialWrapper paper = new OMAT_TOrderMaterialWrapper();
			paper.setName("Paper");
			// The wrapper returned by addOrderMaterial is kept, because its getID() is what the
			// removal below passes.
			paper = omat.addOrderMaterial(paper);
			OMAT_TOrderMaterialWrapper foil = new OMAT_TOrderMaterialWrapper();
			foil.setName("Foil");
			omat.addOrderMaterial(foil);

			OMAT_TTable table = OnEdt(OMAT_TTable::new);
			OnEdt(() -> {
				table.setSuspended(false);
				table.refresh();
				return null;
			});
			WaitForNames(table, "Foil,Paper");

			assertTrue(omat.removeOrderMaterial(paper.getID()));
			// No refresh is called here, so the table has to pick up the removal on its own.
			WaitForNames(table, "Foil");
			OnEdt(() -> {
				table.dispose();
				return null;
			});
		}
	}
}
