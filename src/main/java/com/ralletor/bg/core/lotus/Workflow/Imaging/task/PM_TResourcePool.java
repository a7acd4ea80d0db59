/*
 * Keeps three pools of server proxies (config server, task manager and CMS), all bound to the host
 * from the bg.server system property, which defaults to localhost. All three pools take their size
 * from one maximum. Callers borrow a proxy, use it, then return it to the matching pool, as
 * PM_TServer does in a finally block. Each inner pool extends DB_TResourcePool and supplies
 * creation, expiry and validation. Creation returns null when the proxy cannot be built, and
 * validation accepts every resource.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;

public class PM_TResourcePool
{
	private TCFSProxyPool iCfsResourcePool;
	private TTMProxyPool iTmResourcePool;
	private TCMSProxyPool iCmsResourcePool;
    
	/**
	 * A field initializer, so it is read before the constructor body builds the pools from it.
	 */
	private String iHost = System.getProperty("bg.server", "localhost");
	private int iMax = 0;

	public PM_TResourcePool(int aMax)
	{
		this.iMax = aMax;
		// aMax is stored first, because the pools are built from iMax.
		iCfsResourcePool = new TCFSProxyPool(iHost, iMax);
		iTmResourcePool = new TTMProxyPool(iHost, iMax);
		iCmsResourcePool = new TCMSProxyPool(iHost, iMax);
	}
	
	public CFS_TProxy borrowCFSProxy()
	{
		// The cast relies on this pool handing out only what TCFSProxyPool.CreateResource builds.
		CFS_TProxy proxy = (CFS_TProxy) iCfsResourcePool.CheckOut();
		return proxy;
	}

	public void returnCFSProxy(CFS_TProxy aProxy)
	{
		iCfsResourcePool.CheckIn(aProxy);
	}

	public TM_TProxy borrowTMProxy()
	{
		TM_TProxy proxy = (TM_TProxy) iTmResourcePool.CheckOut();
		return proxy;
	}

	public void returnTMProxy(TM_TProxy aProxy)
	{
		iTmResourcePool.CheckIn(aProxy);
	}

	public CMS_TProxy borrowCMSProxy()
	{
		CMS_TProxy proxy = (CMS_TProxy) iCmsResourcePool.CheckOut();
		return proxy;
	}

	public void returnCMSProxy(CMS_TProxy aProxy)
	{
		iCmsResourcePool.CheckIn(aProxy);
	}
	
	private class TCFSProxyPool extends DB_TResourcePool
	{
		private String iHost;

		TCFSProxyPool(String aHost, int aMax)
		{
			// The same aMax is passed for both size arguments of DB_TResourcePool.
			super("CFSProxyProvider", 3600000L, aMax, aMax);
			this.iHost = aHost;
		}

		/**
		 * Returns null when iHost is null or the proxy constructor throws; the exception is
		 * discarded.
		 */
		public Object CreateResource()
		{
			CFS_TProxy proxy = null;
			if (iHost != null)
			{
				try
				{
					proxy = new CFS_TProxy(iHost);
				}
				catch (Exception e)
				{
				}
			}
			return proxy;
		}

		/**
		 * Closes the proxy's connection; any failure is swallowed, so expiry never throws.
		 */
		public void ExpireResource(Object aResource)
		{
			try
			{
				if (aResource != null)
					((CFS_TProxy) aResource).CancelConnection();
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * Always true, so pooled proxies are never rejected by validation.
		 */
		public boolean ValidateResource(Object aResource)
		{
			return true;
		}
	}
	
	private class TTMProxyPool extends DB_TResourcePool
	{
		private String iHost;

		TTMProxyPool(String aHost, int aMax)
		{
			super("TMProxyProvider", 3600000L, aMax, aMax);
			this.iHost = aHost;
		}

		/**
		 * Same as the config-server pool: null on a null host or a failed construction.
		 */
		public Object CreateResource()
		{
			TM_TProxy proxy = null;
			if (iHost != null)
			{
				try
				{
					proxy = new TM_TProxy(iHost);
				}
				catch (Exception e)
				{
				}
			}
			return proxy;
		}

		/**
		 * Cancels the task-manager connection and ignores any exception.
		 */
		public void ExpireResource(Object aResource)
		{
			try
			{
				if (aResource != null)
					((TM_TProxy) aResource).CancelConnection();
			}
			catch (Exception e)
			{
			}
		}

		public boolean ValidateResource(Object aResource)
		{
			return true;
		}
	}
	
	private class TCMSProxyPool extends DB_TResourcePool
	{
		private String iHost;

		TCMSProxyPool(String aHost, int aMax)
		{
			super("CMSProxyProvider", 3600000L, aMax, aMax);
			this.iHost = aHost;
		}

		public Object CreateResource()
		{
			CMS_TProxy proxy = null;
			if (iHost != null)
			{
				try
				{
					proxy = new CMS_TProxy(iHost);
				}
				catch (Exception e)
				{
					// Unlike the other two pools, the CMS pool prints the failure before returning
					// null.
					e.printStackTrace();
				}
			}
			return proxy;
		}

		public void ExpireResource(Object aResource)
		{
			try
			{
				// Null resources, such as those from a failed CreateResource, are skipped.
				if (aResource != null)
					((CMS_TProxy) aResource).CancelConnection();
			}
			catch (Exception e)
			{
			}
		}

		public boolean ValidateResource(Object aResource)
		{
			return true;
		}
	}
}
