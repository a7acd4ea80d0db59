/*
 * Pools TResource objects for one server host. Each resource creates proxies to several services
 * on that host on first use and keeps them. Callers borrow a resource, use its getters, and then
 * either return it for reuse or give it up, which cancels its connections. Stop shuts the pool
 * down. Resources are validated without any check.
 */
package com.dorviza.server.aewebapps;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;

import java.util.Hashtable;

public class WA_TProxyProvider
{
	private final TResourcePool iResourcePool;
	private final String iBSServer;

	
	public WA_TProxyProvider(String pBSServer) {
		iBSServer = pBSServer;
		// 4 is passed as pMin, which TResourcePool forwards twice to DB_TResourcePool.
		iResourcePool = new TResourcePool(iBSServer, 4);
	}


	Hashtable<String,Object> GetDebugInfo() {
		Hashtable<String,Object> ret = new Hashtable<String,Object>(5);
		ret.put("ResourcePool", iResourcePool.GetDebugInfo());
		return ret;
	}


	/**
	 * Disconnects all connections.
	 */
	public void Stop(long pMaxWaitIn) {
		iResourcePool.ShutDown(pMaxWaitIn);
	}


	public String GetBSServer() { return iBSServer; }


	public TResource BorrowResource() { return iResourcePool.CheckOut(); }


	public void ReturnResource(TResource pResourceP) {
		// Null is ignored, so a failed borrow can be passed back without checking it first.
		if (pResourceP != null) iResourcePool.CheckIn(pResourceP);
	}


	public void GiveUpResource(TResource pResourceP) {
		if (pResourceP != null) iResourcePool.ThrowOut(pResourceP);
		// ExpireResource frees the resource's proxies and cancels every open connection. A null
		// resource passes through both calls with no effect.
		iResourcePool.ExpireResource(pResourceP);
	}


	/**
	 * Simple HP resource pool.
	 */
	private static class TResourcePool extends DB_TResourcePool<TResource>
	{
		private final String iHost;


		@SuppressWarnings("boxing")
		TResourcePool(String pHost, int pMin) {
			// Passes the pool name, a one-hour value in milliseconds (3,600,000), and pMin twice.
			super("WA_TProxyProvider", 60 * 60 * 1000L, pMin, pMin);
			iHost = pHost;
		}


		@Override
		public TResource CreateResource() { return new TResource(iHost); }


		@Override
		public void ExpireResource(TResource pResource) {
			if (pResource != null) pResource.Free();
		}


		@Override
		public boolean ValidateResource(TResource pResource) {
			// Every resource is reported valid without any check.
			return true;
		}

	}



	/**
	 * HP Resource.
	 */
	public final static class TResource
	{
		private String iHost;
		private CFS_TProxy iCFSProxy;
		private Logon_TProxy iLogonProxy;
		private AT_TProxy iATProxy;
		private TM_TProxy iTMProxy;
		private WA_TAuthProxy iAuthProxy;
		private ELM_TProxy iLMProxy;
		private CW_TProxy iCWProxy;


		private TResource(String pHost) {
			iHost = pHost;
		}


		/**
		 * Cancels the connection of each proxy that was opened and clears its field, so a later
		 * getter call builds a new proxy.
		 */
		private void Free() {
			if (iCFSProxy != null) {
				iCFSProxy.CancelConnection();
				iCFSProxy = null;
			}

			if (iATProxy != null) {
				iATProxy.CancelConnection();
				iATProxy = null;
			}

			if (iTMProxy != null) {
				iTMProxy.CancelConnection();
				iTMProxy = null;
			}

			if (iLogonProxy != null) {
				iLogonProxy.CancelConnection();
				iLogonProxy = null;
			}

			if (iAuthProxy != null) {
				iAuthProxy.CancelConnection();
				iAuthProxy = null;
			}

			if (iCWProxy != null) {
				iCWProxy.CancelConnection();
				iCWProxy = null;
			}

			if (iLMProxy != null) {
				iLMProxy.CancelConnection();
				iLMProxy = null;
			}
		}

		public String GetHost() { return iHost; }

		public CFS_TProxy GetCFSProxy() {
			if (iCFSProxy == null) {
				try {
					// The CFS proxy registers cacheable paths: the task temp directory, and
					// "Resources/" plus the lowercased product tree name. When that name contains
					// "bg_prog_", it also adds "Resources/tname_" plus the text after it, so
					// "bg_prog_demo" adds "Resources/tname_demo".
					iCFSProxy = new CFS_TProxy(iHost, false);
					final String TEMPDIR = "Resources/Tasks/TempDir";
					final String prefix = "bg_prog_";
					String product = BG_TUtils.ProductTreeName().toLowerCase();
					iCFSProxy.addCacheabledPath(TEMPDIR);
					iCFSProxy.addCacheabledPath("Resources/" + product);
					int idx = product.indexOf(prefix);
					if (idx >= 0) {
						String tname = product.substring(idx + prefix.length());
						iCFSProxy.addCacheabledPath("Resources/tname_" + tname);
					}
				} catch (Exception e) {
					// Checked exceptions from building a proxy are rethrown as unchecked here and
					// in every getter below. If the constructor throws, the field stays null and
					// the next call tries again.
					throw new RuntimeException(e);
				}
			}
			return iCFSProxy;
		}

		public AT_TProxy GetATProxy() {
			if (iATProxy == null) {
				try { iATProxy = new AT_TProxy(iHost); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
			return iATProxy;
		}

		public TM_TProxy GetTMProxy() {
			if (iTMProxy == null) {
				try { iTMProxy = new TM_TProxy(iHost); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
			return iTMProxy;
		}

		public Logon_TProxy GetLogonProxy() {
			if (iLogonProxy == null) {
				try { iLogonProxy = new Logon_TProxy(iHost); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
			return iLogonProxy;
		}

		public WA_TAuthProxy GetAuthProxy() {
			if (iAuthProxy == null) {
				try { iAuthProxy = new WA_TAuthProxy(iHost); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
			return iAuthProxy;
		}

		public ELM_TProxy GetELMProxy() {
			if (iLMProxy == null) {
				try { iLMProxy = new ELM_TProxy(iHost); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
			return iLMProxy;
		}

		public CW_TProxy GetCWProxy() {
			if (iCWProxy == null) {
				try { iCWProxy = new CW_TProxy(iHost); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
			return iCWProxy;
		}

	}

}
