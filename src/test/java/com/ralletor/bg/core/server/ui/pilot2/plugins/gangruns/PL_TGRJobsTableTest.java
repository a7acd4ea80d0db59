package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import static org.junit.Assert.assertEquals;

import com.dorviza.server.snd.clt.SD_IIF;
import com.dorviza.server.snd.clt.SD_TJob;
import com.dorviza.server.snd.clt.SD_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.stubs.SD_TGangServer;
import com.ralletor.bg.stubs.StubProcesses;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** The jobs table's data reader finds a job's 0-based row from the gang server's 1-based position. */
public class PL_TGRJobsTableTest
{
	@Test
	public void foundPositionBecomesZeroBasedRow() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartEventBroker().StartServer(SD_TGangServer.sServerName, SD_TGangServer.class.getName());
			BG_TEBListener.SetHost(StubProcesses.sHost);
			Vector<SD_TJob> jobs = new Vector<>();
			for (String file : new String[] {"a.pdf", "b.pdf"})
			{
				SD_TJob j = new SD_TJob();
				j.setSubstrate("Vinyl");
				j.setFileName(file);
				jobs.add(j);
			}
			Vector<?> ids = (Vector<?>) new BGM_TClient(StubProcesses.sHost, SD_TGangServer.sServerName).RPC(SD_IIF.sSnDJInsert, new Object[] {jobs});
			SD_TProxy proxy = new SD_TProxy(StubProcesses.sHost);
			proxy.QuerySnDJobsOpen(new DB_TFilterSet(), new short[0]);
			// the server counts found positions from 1
			assertEquals(1, RowOf(proxy, (String) ids.get(1)));
		}
	}

	private static int RowOf(SD_TProxy proxy, String id) throws Exception
	{
		Class<?> readerClass = Class.forName(PL_TGRJobsTable.class.getName() + "$JobsDataReader");
		Constructor<?> constructor = readerClass.getDeclaredConstructor();
		constructor.setAccessible(true);
		BG_ITableDataReader reader = (BG_ITableDataReader) constructor.newInstance();
		Field field = readerClass.getDeclaredField("iSDProxy");
		field.setAccessible(true);
		field.set(reader, proxy);
		field = readerClass.getDeclaredField("iQueryStarted");
		field.setAccessible(true);
		field.set(reader, Boolean.TRUE);
		return reader.getRow(id);
	}
}
