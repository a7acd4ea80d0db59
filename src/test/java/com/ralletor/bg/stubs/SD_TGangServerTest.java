package com.ralletor.bg.stubs;

import static org.junit.Assert.assertEquals;

import com.dorviza.server.snd.clt.SD_IIF;
import com.dorviza.server.snd.clt.SD_TJob;
import com.dorviza.server.snd.clt.SD_TNestingSetting;
import com.dorviza.server.snd.clt.SD_TProxy;
import com.dorviza.server.snd.clt.SD_TStockEntry;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The gang-run server stand-in ("iCutAutomate") through SD_TProxy: two queues made, one given a stock
 * size, jobs come in (sdins) and are queried by queue, held, moved and removed; a queue removed.
 */
public class SD_TGangServerTest
{
	private StubProcesses iRun;

	@After
	public void stop() throws Exception
	{
		if (iRun != null)
		{
			iRun.close();
		}
	}

	private static SD_TJob Job(String substrate, String file)
	{
		SD_TJob j = new SD_TJob();
		j.setSubstrate(substrate);
		j.setFileName(file);
		j.setQuantity(2);
		return j;
	}

	@Test
	public void keepsGangRunsAndJobs() throws Exception
	{
		iRun = new StubProcesses(null);
		iRun.StartBGMD().StartServer(SD_TGangServer.sServerName, SD_TGangServer.class.getName());
		SD_TProxy sd = new SD_TProxy(StubProcesses.sHost);
		BGM_TClient raw = new BGM_TClient(StubProcesses.sHost, SD_TGangServer.sServerName);
		try
		{
			for (String substrate : new String[] {"Vinyl", "Paper"})
			{
				SD_TNestingSetting ns = new SD_TNestingSetting();
				ns.setSubstrate(substrate);
				ns.setName(substrate + " run");
				sd.CreateNestingSetting(ns);
			}
			assertEquals("[Paper, Vinyl]", sd.ListNestingSettings().toString());
			assertEquals("Vinyl run", sd.FetchNestingSetting("Vinyl").getName());
			SD_TStockEntry size = new SD_TStockEntry();
			size.setSubstrate("Vinyl");
			size.setName("A1");
			sd.CreateStockEntry(size);
			assertEquals("[Paper]", sd.ListSubstratesWithoutStockEntries().toString());

			Vector<SD_TJob> jobs = new Vector<>();
			jobs.add(Job("Vinyl", "a.pdf"));
			jobs.add(Job("Vinyl", "b.pdf"));
			jobs.add(Job("Paper", "c.pdf"));
			Vector<?> ids = (Vector<?>)raw.RPC(SD_IIF.sSnDJInsert, new Object[] {jobs});
			assertEquals("[Paper, 1, Vinyl, 2]", sd.ListKnownSubstrates().toString());

			DB_TFilterSet vinyl = new DB_TFilterSet();
			vinyl.Add(new DB_TFilter(SD_TProxy.SndJobColumnName(SD_IIF.sSnDJobsColSubstrate), " = ", "Vinyl"));
			assertEquals(2, sd.QuerySnDJobsOpen(vinyl, null));
			assertEquals("b.pdf", ((SD_TJob)sd.QuerySnDJobs(1, 10).get(0)).getFileName());
			sd.QuerySnDJobsClose();

			Vector<String> first = new Vector<>();
			first.add((String)ids.get(0));
			assertEquals(1, sd.HoldEntries(first, true));
			assertEquals(1, sd.MoveSnDJobs2Queue("", "", "Vinyl", "Paper", first));
			assertEquals("[Paper, 2, Vinyl, 1]", sd.ListKnownSubstrates().toString());
			assertEquals(1, sd.DeleteEntries("Paper", first));
			assertEquals(true, sd.DeleteNestingSetting("Paper"));
			assertEquals("[Vinyl]", sd.ListNestingSettings().toString());
		}
		finally
		{
			raw.CancelConnection();
			sd.CancelConnection();
		}
	}
}
