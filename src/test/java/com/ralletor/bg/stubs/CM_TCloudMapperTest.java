package com.ralletor.bg.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorviza.server.cloud.map.clt.CM_TFolderEntry;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The CloudMapper stand-in through CM_TProxy: no account, so no domain or location, a folder of the
 * cloud lists nothing, and signing in (linking the equipment) is refused.
 */
public class CM_TCloudMapperTest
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

	@Test
	public void hasNoAccount() throws Exception
	{
		iRun = new StubProcesses(null);
		iRun.StartBGMD().StartServer(CM_TCloudMapper.sServerName, CM_TCloudMapper.class.getName());
		CM_TProxy cm = new CM_TProxy(StubProcesses.sHost);
		try
		{
			assertNull(cm.getDomain());
			List<CM_TFolderEntry> files = new ArrayList<>();
			assertEquals(0, cm.ListFolderInCloudViaPath(files, "/", 0, 50));
			assertEquals(0, files.size());
			try
			{
				cm.link2Equipment("AE", "SIGNIN", 15000);
				fail("signed in without an account");
			}
			catch (Exception e)
			{
				// refused
			}
		}
		finally
		{
			cm.CancelConnection();
		}
	}
}
