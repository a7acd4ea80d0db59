package com.ralletor.bg.stubs;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.server.CW_IIF;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.stubs.fs.FS_TFileServer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

/**
 * The container server stand-in ("Containerserver") through CW_TProxy: two containers added on the
 * data root's disk, a duplicate refused; the file selector's resource manager (FileResourceMgr) shows
 * them as roots and lists a container's files through the file server stand-in; one is removed.
 */
public class CW_TContainerServerTest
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
	 * Keeps the array's order, so the assertions below check order as well as names.
	 */
	private static List<String> Names(IResource[] resources)
	{
		List<String> rv = new ArrayList<>();
		for (IResource r : resources)
		{
			rv.add(r.getName());
		}
		return rv;
	}

	@Test
	public void addsListsAndRemovesContainers() throws Exception
	{
		iRun = new StubProcesses(null);
		iRun.StartBGMD().StartEventBroker().StartServer(CW_TContainerServer.sServerName, CW_TContainerServer.class.getName())
				.StartServer(FS_TFileServer.sServerName, FS_TFileServer.class.getName());
		Context.setContext(new IContext() {
			public Properties getBGProperties() { return System.getProperties(); }
			public boolean isApplication() { return true; }
			public boolean isApplet() { return false; }
			public URL getCodeBase() { return null; }
			public URL getDocumentBase() { return null; }
			public String getServerHost() { return StubProcesses.sHost; }
			public void setServerHost(String aServerHost) { }
			public String getParameter(String aName) { return null; }
		});
		CW_TProxy cw = new CW_TProxy(StubProcesses.sHost);
		try
		{
			String disk = (String)((Map<?, ?>)cw.GetDisksAndContainers().get(0)).get("DriveLetter");
			// Compared as canonical paths, because the temporary data root may be reached through
			// a link.
			assertEquals(iRun.DataRoot().getCanonicalPath(), new File(disk).getCanonicalPath());
			// the wizard sends the name, the disk and its type
			assertEquals(new BG_TUInt32(CW_IIF.ACTION_OK), cw.AddLocal("Jobs", disk, "Fixed").get("Result"));
			assertEquals(new BG_TUInt32(CW_IIF.ACTION_OK), cw.AddLocal("Proofs", disk, "Fixed").get("Result"));
			// "jobs" differs from "Jobs" only in case and is still refused; the reason comes back
			// in AddInfo, not in Result.
			assertEquals(new BG_TUInt32(CW_IIF.ACTION_ERR_CONTAINERDUPLICATE), cw.AddLocal("jobs", disk, "Fixed").get("AddInfo"));
			// createNewFile needs the Jobs folder to exist, so this also shows that AddLocal made
			// the container's folder on the disk.
			new File(disk, "Jobs/a.pdf").createNewFile();

			FileResourceMgr mgr = new FileResourceMgr();
			assertEquals("[Jobs, Proofs]", Names(mgr.getRoots()).toString());
			// The first root is Jobs, which holds only the file made above.
			assertEquals("[a.pdf]", Names(mgr.getResources(mgr.getRoots()[0], false)).toString());
			BG_TURL file = BG_TURL.LocalToBG_TURL(new File(disk, "Jobs/a.pdf").getAbsolutePath());
			assertEquals("Jobs", cw.FindParentContainer(file).get("Name"));

			// RemJob takes the URL that the server itself reports for the container.
			cw.RemJob("Jobs", (BG_TURL)cw.GetJobContainers().get("Jobs").get("URL"), new BG_TUInt32(0));
			// Copied into a TreeSet so the printed order does not depend on the map's order.
			assertEquals("[Proofs]", new TreeSet<>(cw.GetJobContainers().keySet()).toString());
			// Once the container is gone, no parent is found and the map is empty.
			assertEquals(0, cw.FindParentContainer(file).size());
		}
		finally
		{
			cw.CancelConnection();
		}
	}
}
