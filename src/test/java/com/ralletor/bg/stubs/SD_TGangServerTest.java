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
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns.PL_TGRSubstratesListModel;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The gang-run server stand-in ("iCutAutomate") through SD_TProxy: two queues made, one given a stock
 * size, jobs come in (sdins) and are queried by queue (pages counted from 1, as the GangRuns jobs table
 * asks), held, moved and removed; a queue removed, which the GangRuns view's queue list follows.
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
		iRun.StartBGMD().StartEventBroker().StartServer(SD_TGangServer.sServerName, SD_TGangServer.class.getName());
		// Set before BG_TEBListener.GetInstance is first called below.
		BG_TEBListener.SetHost(StubProcesses.sHost);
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
			// Paper comes first even though Vinyl was made first.
			assertEquals("[Paper, Vinyl]", sd.ListNestingSettings().toString());
			assertEquals("Vinyl run", sd.FetchNestingSetting("Vinyl").getName());
			SD_TStockEntry size = new SD_TStockEntry();
			size.setSubstrate("Vinyl");
			size.setName("A1");
			sd.CreateStockEntry(size);
			// Only Vinyl has a stock entry, so Paper is the only one listed.
			assertEquals("[Paper]", sd.ListSubstratesWithoutStockEntries().toString());

			Vector<SD_TJob> jobs = new Vector<>();
			jobs.add(Job("Vinyl", "a.pdf"));
			jobs.add(Job("Vinyl", "b.pdf"));
			jobs.add(Job("Paper", "c.pdf"));
			// The RPC takes the job Vector as its only argument and answers with the new ids.
			Vector<?> ids = (Vector<?>)raw.RPC(SD_IIF.sSnDJInsert, new Object[] {jobs});
			// Substrate names alternate with their job counts: Paper holds 1 job and Vinyl holds
			// 2.
			assertEquals("[Paper, 1, Vinyl, 2]", sd.ListKnownSubstrates().toString());

			DB_TFilterSet vinyl = new DB_TFilterSet();
			vinyl.Add(new DB_TFilter(SD_TProxy.SndJobColumnName(SD_IIF.sSnDJobsColSubstrate), " = ", "Vinyl"));
			// The filter keeps only the two Vinyl jobs.
			assertEquals(2, sd.QuerySnDJobsOpen(vinyl, null));
			Vector<?> page = sd.QuerySnDJobs(1, 10);
			assertEquals(2, page.size());
			assertEquals("a.pdf", ((SD_TJob)page.get(0)).getFileName());
			sd.QuerySnDJobsClose();

			Vector<String> first = new Vector<>();
			// The first id is a Vinyl job, as the counts after the move show: Vinyl drops from 2
			// to 1 and Paper rises from 1 to 2.
			first.add((String)ids.get(0));
			assertEquals(1, sd.HoldEntries(first, true));
			assertEquals(1, sd.MoveSnDJobs2Queue("", "", "Vinyl", "Paper", first));
			assertEquals("[Paper, 2, Vinyl, 1]", sd.ListKnownSubstrates().toString());
			// The job is removed from the queue it was moved to.
			assertEquals(1, sd.DeleteEntries("Paper", first));
			PL_TGRSubstratesListModel queues = new PL_TGRSubstratesListModel();
			// the gang runs plug-in (PL_TGRPlugin) listens to the SnD events so
			Hashtable<String, String> snd = new Hashtable<>();
			// Only events of the SnD type pass this filter.
			snd.put("Type", SD_IIF.sSDEventType);
			BG_TEBListener.GetInstance().AddFilter(snd);
			queues.setSDProxy(sd);
			// refresh runs on the Swing event thread, and invokeAndWait returns only once it has
			// finished.
			SwingUtilities.invokeAndWait(queues::refresh);
			// The two queues come first, and the all-queues entry comes last.
			assertEquals("[Paper, Vinyl, @@ALL_SUBSTRATE_QUEUEUS@@]", queues.getSubstrates().toString());
			assertEquals(true, sd.DeleteNestingSetting("Paper"));
			assertEquals("[Vinyl]", sd.ListNestingSettings().toString());
			// The model learns of the deletion through the event, so this waits up to 100 times
			// 100 ms, which is 10 seconds, for Paper to go.
			for (int i = 0; i < 100 && queues.contains("Paper"); i++)
			{
				Thread.sleep(100);
			}
			assertEquals("[Vinyl, @@ALL_SUBSTRATE_QUEUEUS@@]", queues.getSubstrates().toString());
			queues.dispose();
		}
		finally
		{
			// Both connections end in finally, before @After stops the processes.
			raw.CancelConnection();
			sd.CancelConnection();
		}
	}
}
