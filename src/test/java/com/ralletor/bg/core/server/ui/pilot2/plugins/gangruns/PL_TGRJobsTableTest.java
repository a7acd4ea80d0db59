package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import static org.junit.Assert.assertEquals;

import com.dorviza.server.snd.clt.SD_TProxy;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.stubs.SD_TGangServer;
import com.ralletor.bg.stubs.StubProcesses;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Test;

/** The jobs table's data reader turns the server's 1-based find position into a 0-based row. */
public class PL_TGRJobsTableTest
{
	@Test
	public void foundPositionBecomesZeroBasedRow() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartServer(SD_TGangServer.sServerName, SD_TGangServer.class.getName());
			// the server counts found positions from 1
			SD_TProxy proxy = new SD_TProxy(StubProcesses.sHost)
			{
				@Override
				public int QuerySnDJobsFind(String pRowID)
				{
					return 5;
				}
			};
			assertEquals(4, RowOf(proxy));
		}
	}

	private static int RowOf(SD_TProxy proxy) throws Exception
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
		return reader.getRow("job5");
	}
}
