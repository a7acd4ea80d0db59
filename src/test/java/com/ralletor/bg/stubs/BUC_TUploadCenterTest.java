package com.ralletor.bg.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * The UploadCenter stand-in through BUC_TProxy: two access points made, a name taken refused, the
 * points listed, filtered and changed, the web service point served as the web plug-in's mapping,
 * one point removed.
 */
public class BUC_TUploadCenterTest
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

	/**
	 * Every point made here is active and has the same AC2 destination, which comes back as the
	 * web mapping's ticket.
	 */
	private static BUC_TPoint Point(String name, String protocol)
	{
		BUC_TPoint p = new BUC_TPoint();
		p.setName(name);
		p.setProtocol(protocol);
		p.setActive("Y");
		p.setAc2Type("LWF");
		p.setAc2Dest("aworkflow/monitor/super");
		p.setAc2Prio("3");
		return p;
	}

	@Test
	public void keepsAccessPoints() throws Exception
	{
		iRun = new StubProcesses(null);
		iRun.StartBGMD().StartServer(BUC_TUploadCenter.sServerName, BUC_TUploadCenter.class.getName());
		BUC_TProxy buc = new BUC_TProxy(StubProcesses.sHost);
		try
		{
			String ws = buc.CreatePoint(Point("Orders", "H_POST"));
			String ftp = buc.CreatePoint(Point("Inbox", "FTP"));
			// The name is taken even though the protocol differs, so CreatePoint answers "exists"
			// instead of an id.
			assertEquals("exists", buc.CreatePoint(Point("Orders", "FTP")));
			// The names do not come back in the order they were created.
			assertEquals("[Inbox, Orders]", Arrays.toString(buc.GetPointNames()));

			DB_TFilterSet ftpOnly = new DB_TFilterSet();
			ftpOnly.Add(new DB_TFilter(BUC_TProxy.PColumnName((short)4), " = ", "FTP"));
			assertEquals(1, buc.QueryPointsOpen(ftpOnly, null));
			assertEquals(1, buc.QueryPoints(1, 10).length);
			// The one matching row is the FTP point, identified by the id CreatePoint returned.
			assertEquals(ftp, buc.QueryPoints(1, 10)[0].getId());
			buc.QueryPointsClose();

			// Asked here with a leading slash and below without one; both find the same point.
			Hashtable<String, Object> mapping = buc.FetchWebAccessPostPoint("/Orders");
			assertEquals("aworkflow/monitor/super", mapping.get("ticket"));
			assertEquals(Boolean.TRUE, mapping.get("active"));
			assertEquals(1, buc.ActivatePoint(ws, false));
			assertEquals(Boolean.FALSE, buc.FetchWebAccessPostPoint("Orders").get("active"));
			// The FTP point has no web post mapping, so the lookup gives null.
			assertNull(buc.FetchWebAccessPostPoint("Inbox"));

			assertEquals(1, buc.DeletePoint(ftp));
			assertEquals("[Orders]", Arrays.toString(buc.GetPointNames()));
		}
		finally
		{
			// Runs in finally, so the proxy connection ends before @After stops the servers.
			buc.CancelConnection();
		}
	}
}
