/*
 * Gives static access to server proxies. Most getters ask the shared resource container for an
 * instance of their proxy class. If no container is installed, a DefaultResourceContainer is
 * created and installed; it builds each proxy once by calling its String constructor with the host
 * from Context, then caches it. Failures are printed and rethrown as a RuntimeException labelled
 * with the service name. The event broker listener and the logon server come from their own
 * sources. Context must be set before the default container builds a proxy.
 */
package com.ralletor.bg.core.server.gen.Finder;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.io.dim.server.DIM_TProxy;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.dorviza.jdf.srv.JDF_TProxy;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class Finder {

	/**
	 * Used in place of a missing exception message.
	 */
	private static final String sUnknown = "unknown";

	private Finder() {
	}

	public static void Clear() {
	}

	public static AT_TProxy getTicketServer() {
		return getProxy(AT_TProxy.class, "Ticket Server");
	}

	public static CFS_TProxy getConfigServer() {
		return getProxy(CFS_TProxy.class, "Configuration Server");
	}

	public static FS_TProxy getFileServer() {
		return getProxy(FS_TProxy.class, "File Server");
	}

	public static TM_TProxy getTaskMgrServer() {
		return getProxy(TM_TProxy.class, "Task Manager");
	}

	public static J_TProxy getJobServer() {
		return getProxy(J_TProxy.class, "JobServer");
	}

	public static HF_TProxy getHotFolderServer() {
		return getProxy(HF_TProxy.class, "HotFolder Server");
	}
	
	public static CW_TProxy getContainerServer() {
		return getProxy(CW_TProxy.class, "Container Server");
	}

	public static JDF_TProxy getJDFServer() {
		return getProxy(JDF_TProxy.class, "JDF Server");
	}

	public static CMS_TProxy getCMSServer() {
		return getProxy(CMS_TProxy.class, "CMS Server");
	}

	public static BG_TEBListener getEBListener() {
		BG_TEBListener proxy = null;
		try {
			proxy = BG_TEBListener.GetInstance();
		} catch (Exception x) {
			// The listener comes from its own singleton, not the container, but failures are
			// reported the same way.
			HandleException(x, "Event Broker", null);
		}
		return proxy;
	}

	public static DIM_TProxy getDIMProxy() {
		return getProxy(DIM_TProxy.class, "DIM Proxy");
	}
	
	public static P_TProxy getProductProxy() {
		return getProxy(P_TProxy.class, "Product Proxy");
	}
	
	public static DEV_TProxy getDevicesProxy() {
		return getProxy(DEV_TProxy.class, "Devices Proxy");
	}

	public static Logon_TProxy getLogonServer() {
		// The logon server comes from UserInfo; its exceptions pass through without being wrapped.
		return UserInfo.GetLogonServer();
	}

	public static String getHost() {
		// Throws NullPointerException if no context has been set yet.
		return Context.getContext().getServerHost();
	}

	/**
	 * The first call with no container installed creates and installs the default one; later calls
	 * reuse whatever is installed.
	 */
	private static BG_IResourceContainer getResourceContainer() {
		BG_IResourceContainer resourceContainer = BG_TResourceContainer.getInstance();
		if (resourceContainer == null) {
			resourceContainer = new DefaultResourceContainer();
			BG_TResourceContainer.setInstance(resourceContainer);
		}
		return resourceContainer;
	}

	private static <T> T getProxy(Class<T> clazz, String iProxyTypeName) {
		T proxy = null;
		try {
			proxy = getResourceContainer().getResource(clazz);
		} catch (Exception x) {
			// HandleException always throws, so a failed lookup never returns null here; a null
			// result can only come from the container itself.
			HandleException(x, iProxyTypeName, null);
		}
		return proxy;
	}

	private static void HandleException(Exception ex, String what, Component requester) {
		ex.printStackTrace();
		String workRsc = ex.getMessage();
		if (workRsc == null) {// some exceptions have no message!!!
			workRsc = sUnknown;
		}
		// For example, an exception without a message gives "File Server:unknown", and the
		// original exception is kept as the cause.
		throw new RuntimeException(what + ":" + workRsc, ex);
	}

	/**
	 * Very simple implementation of the resource container that is used when need to work without it.
	 * It doesn't support registering of objects or passing other except the host to the constructor
	 */
	private static class DefaultResourceContainer implements BG_IResourceContainer {

		/**
		 * Caches proxies keyed by canonical class name, one instance per class.
		 */
		private Map<String, Object> iResources;

		public DefaultResourceContainer() {
			iResources = new HashMap<String, Object>();
		}

		@Override
		public Object RegisterResource(String iId, Object iResource) {
			// Only the class-keyed getResource is supported; the string-id methods and GetHost
			// throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public Object GetResource(String iId) {
			throw new UnsupportedOperationException();
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T getResource(Class<T> type) throws Exception {
			Object resource = null;
			// Lookup, construction and caching happen under one lock, so concurrent first calls
			// for the same class build a single proxy.
			synchronized (this) {
				resource = iResources.get(type.getCanonicalName());
				if (resource == null) {
					// The proxy class needs a public constructor taking one String. Otherwise
					// NoSuchMethodException is thrown, which getProxy wraps.
					Constructor<T> constructor = type.getConstructor(String.class);
					resource = constructor.newInstance(Finder.getHost());
					iResources.put(type.getCanonicalName(), resource);
				}
			}
			return (T) resource;
		}

		@Override
		public String GetHost() {
			throw new UnsupportedOperationException();
		}

	}


}
