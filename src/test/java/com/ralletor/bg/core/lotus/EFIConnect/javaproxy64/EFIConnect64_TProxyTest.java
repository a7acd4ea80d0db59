package com.ralletor.bg.core.lotus.EFIConnect.javaproxy64;

import static org.junit.Assert.assertEquals;

import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.stubs.PRF_TProofEngine;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The proof engine's proxy, for a proof server reached through an agent. */
public class EFIConnect64_TProxyTest
{
	/** Resetting a hung XF behind an agent asks the agent for a reset, not for the end of XF. */
	@Test(timeout = 120000)
	public void resetThroughAnAgentAsksForAReset() throws Exception
	{
		// what the agent is asked for, through the devices server
		final List<String> sent = new ArrayList<String>();
		final DEV_TProxy devices = new DEV_TProxy(StubProcesses.sHost)
		{
			@Override
			public Object sendToProofServerViaAgent(String toAgent, String toProofServerID, Object... toParams)
			{
				sent.add(toAgent);
				return 1;
			}
		};
		BG_TResourceContainer.setInstance(new BG_IResourceContainer()
		{
			public <T> T getResource(Class<T> key)
			{
				return key.cast(devices);
			}

			public Object RegisterResource(String aName, Object aResourceObject)
			{
				return null;
			}

			public Object GetResource(String aName)
			{
				return null;
			}

			public String GetHost()
			{
				return StubProcesses.sHost;
			}
		});
		try (StubProcesses p = new StubProcesses(null))
		{
			p.StartBGMD().StartCFS().StartServer(PRF_TProofEngine.sServerName, PRF_TProofEngine.class.getName());
			EFIConnect64_TProxy proxy = EFIConnect64_TProxy.getEFIConnectProxy(StubProcesses.sHost);

			proxy.reset(DEV_TAgentUtils.buildAgentUriString("agent1", "proofer1"), 0);

			assertEquals("[AGTPRF_XFReset]", sent.toString());
		}
		finally
		{
			BG_TResourceContainer.setInstance(null);
		}
	}
}
