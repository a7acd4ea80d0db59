/*
 * Builds and caches one client object per requested type for a single host, shared by all later
 * requests. getResource looks up the canonical class name under the instance lock and otherwise
 * calls newResource, which picks a recipe: some proxies reuse the job proxy's BGM client, several
 * monitors are built by reflection from a dependency plus the shared event listener, some
 * interface names redirect to an implementation, and other classes get a constructor taking the
 * host. GetResource and RegisterResource give name-based access to the same table, and the typed
 * getters return null on failure. Server time zone and FQDN are fetched once by RPC through the
 * job proxy and cached in that table.
 */
package com.ralletor.bg.core.server.ui.pilot2.fw;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_IUARChecker;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TDefaultProxyProvider;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.util.Hashtable;
import java.util.TimeZone;

public class PL_TProxyProvider implements BG_IResourceContainer,BG_IFreeable
{
	@Deprecated
	public final static String	 sCFSProxy				 = "com.ralletor.bg.core.server.configserver.CFS_TProxy";

	@Deprecated
	public final static String	 sCMSProxy				 = "com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy";

	@Deprecated
	public final static String	 sHFProxy					= "com.ralletor.bg.core.server.hotfolders.server.HF_TProxy";

	/**
	 * Class names held as strings; newResource compares them to the requested class's canonical
	 * name, and GetResource loads them with Class.forName.
	 */
	private final static String	sTProxy					 = "com.ralletor.bg.core.server.templatenames.T_TProxy";
	private final static String	sSmartNameMonitor = "com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor";
	private final static String  sJobParamMonitor = "com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobParamMonitor";
	private final static String	 sCWProxy					= "com.ralletor.bg.core.server.containerserver.server.CW_TProxy";
	private final static String	sPrintingMethodsMonitor = "com.ralletor.bg.core.server.siteprefs.printingmethods.AE_TPrintingMethodsMonitor";
	private final static String	 sOMATProxy				= "com.dorviza.server.ordermaterial.clt.OMAT_TProxy";
	private final static String	 sTDProxy					= "com.ralletor.bg.core.server.todo.todoserver.TD_TProxy";
	private final static String	 sWProxy						= "com.ralletor.bg.core.server.elm.web.W_TProxy";
	private final static String	sTicketMonitor		 = "com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor";
	private final static String	sEBListener				= "com.ralletor.bg.core.server.gen.eb.BG_TEBListener";
	private final static String  sSNProxies 				= "com.ralletor.bg.core.server.templatenames.T_TDefaultProxyProvider";
	private final static String	sContainerMonitor = "com.ralletor.bg.core.server.containerserver.monitor.CW_TContainerMonitor";
	private final static String	sNotificationMonitor = "com.ralletor.bg.core.server.ui.tgf.TGFS_TNotificationMonitor";
	private final static String  sAProxy				  = "com.dorviza.server.auth.clt.A_TProxy";

	public final static String	 sViewerHandler		 = "com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerHandler";
	public final static String	sTaskBrowser			= "com.ralletor.bg.core.server.monitor.application.table.TM_ITaskBrowser";

	/**
	 * Keys under which GetServerTimeZone and GetServerFQDN cache their values in iResources,
	 * alongside the proxies.
	 */
	private final static String  SERVER_TIME_ZONE = "ServerTimeZone";
	private final static String  SERVER_FQDN = "ServerFQDN";
	
	private String			iHost;
	/**
	 * Keyed by canonical class name or by RegisterResource keys; Hashtable rejects null keys and
	 * values, and its single get and put calls are synchronized.
	 */
	private Hashtable<String, Object> iResources;

	public PL_TProxyProvider(String aHost)
	{
		iHost = aHost;
		iResources = new Hashtable<String, Object>(10);
	}

	@SuppressWarnings("unchecked")
	public <T> T getResource(Class<T> aClass) throws Exception
	{
		// The whole check-then-create runs under the lock so two threads cannot build two
		// instances; calls back into getResource from newResource re-enter the same lock.
		synchronized (this)
		{
			String key = aClass.getCanonicalName();
			Object res = iResources.get(key);
			if (res != null)
				return (T) res;
			
			// A null from newResource makes Hashtable.put throw NullPointerException, so nothing
			// null is ever cached.
			res = newResource(aClass);
			iResources.put(key,res);
			return (T) res;
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> T newResource(Class<T> aClass) throws Exception
	{
		Object res = null;
		String key = aClass.getCanonicalName();
		
		if (aClass.equals(ELM_TProxy.class))
		{
			// The ELM_TProxy key ends up mapped to the same object that is cached under J_TProxy.
			res = getResource(J_TProxy.class); // J_TProxy contains ELM_TProxy
		}
		else if (aClass.equals(P_TProxy.class))
		{
			J_TProxy proxy = getResource(J_TProxy.class);
			res = new P_TProxy(proxy.GetBGMClient());
		}
		else if (aClass.equals(MS_TProxy.class))
		{
			J_TProxy proxy = getResource(J_TProxy.class);
			res = new MS_TProxy(proxy.GetBGMClient());
		}
		else if (key.equals(sOMATProxy))
		{
			ELM_TProxy proxy = getResource(ELM_TProxy.class);
			res = aClass.getConstructor(ELM_TProxy.class).newInstance(proxy);
		}
		else if (key.equals(sTDProxy))
		{
			J_TProxy proxy = getResource(J_TProxy.class);
			res = aClass.getConstructor(BGM_TClient.class).newInstance(proxy.GetBGMClient());
		}
		else if (key.equals(sWProxy))
		{
			J_TProxy proxy = getResource(J_TProxy.class);
			res = aClass.getConstructor(BGM_TClient.class).newInstance(proxy.GetBGMClient());
		}
		else if (aClass.equals(FS_TProxy.class))
		{
			// Only the file server proxy gets the access-rights checker that gates delete, copy
			// and move.
			res = new FS_TProxy(iHost);
			((FS_TProxy) res).SetUARChecker( new UserAccessRightsChecker());
		}
		else if (key.equals("com.ralletor.bg.core.server.templatenames.T_ISmartNameProvider"))
		{
			// Interface name redirected to the monitor's entry, so both keys end up sharing one
			// instance.
			res = GetResource(sSmartNameMonitor);
		}
		else if (key.equals(sSmartNameMonitor))
		{
			Object tProxy = GetResource(sTProxy);
			// The class is loaded by name only to look up the matching constructor.
			Class cls = Class.forName(sTProxy);
			res = aClass.getConstructor(cls,BG_TEBListener.class).newInstance(tProxy,BG_TEBListener.GetInstance());
		}
		else if (key.equals(sTicketMonitor))
		{
			res = aClass.getConstructor(BG_TEBListener.class).newInstance(BG_TEBListener.GetInstance());
		}
		else if (key.equals(sEBListener) || key.equals("com.ralletor.bg.core.server.eventbroker.EB_TListener") )
		{
			// Both listener names resolve to the BG_TEBListener singleton.
			res = BG_TEBListener.GetInstance();
		}
		else if (key.equals(sContainerMonitor))
		{
			Object proxy = GetResource(sCWProxy);
			Class cls = Class.forName(sCWProxy);
			res = aClass.getConstructor(cls,BG_TEBListener.class).newInstance(proxy,BG_TEBListener.GetInstance());
		}
		else if (key.equals("com.ralletor.bg.core.server.templatenames.T_IProxyProvider"))
		{
			res = GetResource(sSNProxies);
		}
		else if (key.equals(sSNProxies))
		{
			Logon_TProxy logon = getResource(Logon_TProxy.class);
			T_TDefaultProxyProvider p = new T_TDefaultProxyProvider();
			// With tunneling, the provider is pointed at the logon proxy's host as its public
			// host.
			if (logon.IsTunnelingEnabled())
				p.SetPublicHost(logon.GetHost());
			res = p;
		}
		else if (key.equals(sJobParamMonitor))
		{
			J_TProxy proxy = getResource(J_TProxy.class);
			res = aClass.getConstructor(J_TProxy.class,BG_TEBListener.class).newInstance(proxy,BG_TEBListener.GetInstance());
		}
		else if (key.equals(sNotificationMonitor))
		{
			CFS_TProxy proxy = getResource(CFS_TProxy.class);
			res = aClass.getConstructor(CFS_TProxy.class,BG_TEBListener.class).newInstance(proxy,BG_TEBListener.GetInstance());
		}
		else if (key.equals(sPrintingMethodsMonitor))
		{
			CFS_TProxy proxy = getResource(CFS_TProxy.class);
			res = aClass.getConstructor(CFS_TProxy.class,BG_TEBListener.class).newInstance(proxy,BG_TEBListener.GetInstance());
		}
		else if (key.equals("com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler"))
		{
			res = GetResource(sViewerHandler);
		}
		else if (key.equals(sAProxy))
		{
			// This name is always refused here, so it is never cached.
			throw new IllegalArgumentException("Use UserInfo.getAuthenticateServer for retrieving the A_TProxy");
		}
		else
		{
			// Fallback needs a public constructor taking the host string; otherwise the reflection
			// exception reaches the caller.
			res = aClass.getConstructor(String.class).newInstance(iHost);
		}

		return (T) res;
	}

	public String GetHost()
	{
		return iHost;
	}

	/**
	 * Returns the previous value; lets a caller preload or replace an entry so later lookups
	 * return it, without taking the instance lock.
	 */
	public Object RegisterResource(String aKey, Object aVal)
	{
		return iResources.put(aKey, aVal);
	}

	/**
	 * Unknown class names yield null silently; any other failure is printed and also yields null.
	 */
	public Object GetResource(String aClassName)
	{
		Object res = iResources.get(aClassName);
		if (res != null)
			return res;

		try
		{
			@SuppressWarnings("unchecked")
			Class<Object> cls = (Class<Object>) Class.forName(aClassName);
			res = getResource(cls);
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return res;
	}

	public TimeZone GetServerTimeZone()
	{
	  // Checks the cache, then rechecks under the lock so only one thread performs the RPC.
	  TimeZone tz = (TimeZone)iResources.get(SERVER_TIME_ZONE);
	  if (tz == null)
	  {
	    synchronized(SERVER_TIME_ZONE)
      {
        tz = (TimeZone)iResources.get(SERVER_TIME_ZONE);
        if (tz == null)
        {
          try 
          {
            J_TProxy proxy = GetJobProxy();
            if (proxy != null)
            {
              Hashtable request = new Hashtable(2);
              request.put("M", "TimeZone");
              // The reply is used as a zone ID; TimeZone.getTimeZone returns GMT for an
              // unrecognized ID, so that result is cached as well.
              tz = TimeZone.getTimeZone((String)proxy.GetBGMClient().RPC(5000, request));
              if (tz != null)
                iResources.put(SERVER_TIME_ZONE, tz);
            }
          }
          catch (Throwable e)
          {
            // On any failure nothing is cached and null is returned, so the next call retries the
            // RPC.
            e.printStackTrace();
          }
        }
      }
	  }
	  return tz;
	}
	
  public String GetServerFQDN()
  {
    String fqdn = (String)iResources.get(SERVER_FQDN);
    if (fqdn == null)
    {
      synchronized(SERVER_FQDN)
      {
        fqdn = (String)iResources.get(SERVER_FQDN);
        if (fqdn == null)
        {
          try 
          {
            J_TProxy proxy = GetJobProxy();
            if (proxy != null)
            {
              Hashtable request = new Hashtable(2);
              request.put("M", "FQDN");
              // Same pattern as the time zone; a null reply is not cached and will be requested
              // again.
              fqdn = (String)proxy.GetBGMClient().RPC(5000, request);
              if (fqdn != null)
                iResources.put(SERVER_FQDN, fqdn);
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    return fqdn;
  }
	
	public J_TProxy GetJobProxy()
	{
		return getProxy(J_TProxy.class);
	}
	
	public ELM_TProxy GetElemServerProxy()
	{
		return getProxy(ELM_TProxy.class);
	}

	public FS_TProxy GetFileServerProxy()
	{
		return getProxy(FS_TProxy.class);
	}

	public P_TProxy getProductProxy()
	{
		return getProxy(P_TProxy.class);
	}

	public MS_TProxy getMilestoneProxy()
	{
		return getProxy(MS_TProxy.class);
	}

	public CFS_TProxy GetConfigServerProxy()
	{
		return getProxy(CFS_TProxy.class);
	}

	public TM_TProxy GetTMProxy()
	{
		return getProxy(TM_TProxy.class);
	}
	
	// BG_IFreeable implementation
	@Override
	public void BGFree()
	{
	}

	/**
	 * Shared by the typed getters: creation failures are printed and turned into null, so callers
	 * must check for null.
	 */
	private <T> T getProxy(Class<T> aProxyClass)
	{
		try
		{
			return getResource(aProxyClass);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Each check returns true only when the user holds files.manage; otherwise it throws
	 * BG_EUARException, so false is never returned.
	 */
	private static class UserAccessRightsChecker implements FS_IUARChecker
	{
    private static final String UAR_MANAGE_FILES = "files.manage";
   
    @Override
    public boolean deleteAllowed() throws Exception
    {
      if (BG_TPerm.UAR(UAR_MANAGE_FILES))
      {
        return true;
      }
      throw new BG_EUARException(UAR_MANAGE_FILES);
    }
    @Override
    public boolean copyAllowed() throws Exception
    {
      if (BG_TPerm.UAR(UAR_MANAGE_FILES))
      {
        return true;
      }
      throw new BG_EUARException(UAR_MANAGE_FILES);
    }
    @Override
    public boolean moveAllowed() throws Exception
    {
      if (BG_TPerm.UAR(UAR_MANAGE_FILES))
      {
        return true;
      }
      throw new BG_EUARException(UAR_MANAGE_FILES);
    }
	}
}
