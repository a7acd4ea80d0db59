package com.ralletor.bg.core.server.products.bs.test.db;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.stubs.StubProcesses;
import com.dorviza.server.die.clt.DIE_TProxy;
import com.dorviza.server.ordermaterial.clt.OMAT_TProxy;

import java.io.File;

import org.junit.Test;

/**
 * CreateData from its main, as the README runs it, on the shipped stubs/createdata/createdata.properties:
 * it fills the ElemServer's database with its dies and order materials (named with the suffix _BT),
 * and -clean removes them again.
 */
public class CreateDataTest
{
	/** "order materials dies" named like %_BT. */
	private static String Counts(ELM_TProxy elm) throws Exception
	{
		DB_TFilterSet named = new DB_TFilterSet();
		named.Add(new DB_TFilter("Name", " like ", "%_BT"));
		OMAT_TProxy omat = new OMAT_TProxy(elm);
		DIE_TProxy dies = new DIE_TProxy(elm);
		String n = omat.QueryOrderMaterialsOpen(named, null) + " " + dies.QueryDiesOpen(named, null);
		omat.CancelConnection();
		dies.CancelConnection();
		return n;
	}

	@Test
	public void fillsAndCleans() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer");
			String props = new File(StubProcesses.Root(), "stubs/createdata/createdata.properties").getPath();
			CreateData.main(new String[] { props });
			ELM_TProxy elm = new ELM_TProxy(StubProcesses.sHost, true);
			try
			{
				// as many as the properties count
				assertEquals("5 5", Counts(elm));
				CreateData.main(new String[] { "-clean", props });
				assertEquals("0 0", Counts(elm));
			}
			finally
			{
				elm.CancelConnection();
			}
		}
	}
}
