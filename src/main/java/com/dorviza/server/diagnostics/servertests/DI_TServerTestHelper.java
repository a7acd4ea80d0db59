/*
 * Gathers the connections and configuration data that server diagnostics tests need, and caches
 * every result in one string-keyed shared map so repeated lookups reuse one proxy or one file
 * read. Configuration values come from the live configuration server proxy, or from the Config.db
 * file under the data root's CFS folder when a data root is set. The live server is tried first
 * only while Config.chg holds pending changes. Cache keys are a prefix such as "CFSChild:" or
 * "ServerTasks:" plus a path or host. close() cancels the proxies and disposes the server-task
 * objects it finds in the map.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.dorviza.server.load.srv.LD_TProxy;
import com.dorviza.server.serveradminreact.server.SatelliteInfo;
import com.dorviza.server.serveradminreact.server.ServerInfo;
import com.dorviza.server.serveradminreact.server.ServerTasks;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public class DI_TServerTestHelper implements AutoCloseable
{
	private String mHost;

	private File mDataRoot;

	/**
	 * Cache shared by every lookup method and by close(). A null value is stored like any other,
	 * but reads as a miss, so such lookups are repeated on the next call.
	 */
	private HashMap<String, Object> mSharedContext;

	/**
	 * Used as the reflective class name and as the lock in flexInfo; string literals are interned,
	 * so every helper instance locks the same object.
	 */
	private static final String sFlexJniClass = "com.ralletor.bg.core.base.flex.flexjni.FlexJni";

	public DI_TServerTestHelper()
	{
		mHost = "localhost";
		mSharedContext = new HashMap<String, Object>();
	}

	public void close() throws Exception
	{
		// The default-host proxy lives under the exact key "CFSProxy"; the loop below handles only
		// load-server proxies and server-task objects.
		CFS_TProxy cfsProxy = (CFS_TProxy)mSharedContext.get("CFSProxy");
		if (cfsProxy != null) {
			cfsProxy.CancelConnection();
			mSharedContext.remove("CFSProxy");
		}

		TM_TProxy tmProxy = (TM_TProxy)mSharedContext.get("TMProxy");
		if (tmProxy != null) {
			tmProxy.CancelConnection();
			mSharedContext.remove("TMProxy");
		}

		// Keys are collected first and removed after the loop, because removing from the map while
		// iterating its entry set would throw ConcurrentModificationException.
		ArrayList<String> toRemove = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : mSharedContext.entrySet()) {
			if (entry.getKey().startsWith("LoadServerProxy")) {
				((LD_TProxy)entry.getValue()).CancelConnection();
				toRemove.add(entry.getKey());
			}
			else if (entry.getKey().startsWith("ServerTasks")) {
				((ServerTasks)entry.getValue()).dispose();
				toRemove.add(entry.getKey());
			}
		}

		for (String key : toRemove) {
			mSharedContext.remove(key);
		}
	}

	public void setDataRoot(File dataRoot)
	{
		this.mDataRoot = dataRoot;
	}

	public File getDataRoot()
	{
		return mDataRoot;
	}

	public void setHost(String host)
	{
		this.mHost = host;
	}

	public String getHost()
	{
		return mHost;
	}

	/**
	 * The configured host comes first, followed by the satellite hosts, which are queried once and
	 * then served from the cache.
	 */
	public String[] getHosts() throws Exception
	{
		ArrayList<String> result = new ArrayList<String>();
		result.add(mHost);
		result.addAll(Arrays.asList(getSatelliteHosts()));

		return result.toArray(new String[result.size()]);
	}

	/**
	 * close() acts only on the map held at that time, so entries left in a replaced map are not
	 * released by this helper.
	 */
	public void setSharedContext(HashMap<String, Object> sharedContext)
	{
		this.mSharedContext = sharedContext;
	}

	public HashMap<String, Object> getSharedContext()
	{
		return mSharedContext;
	}

	public BG_TTree getCFSChild(String path) throws Exception
	{
		// Without a data root the live proxy is used. With a data root and an empty change file,
		// the file tree is used. Otherwise the live server is tried and the file tree is the
		// fallback.
		BG_TTree result = (BG_TTree)mSharedContext.get("CFSChild:" + path);

		if (result == null) {
			if (mDataRoot == null) {
				result = (BG_TTree)getCFSProxy().Get(path);
			}
			else if (isCFSChangeFileEmpty()) {
				result = getCFSTree().GetChild(path, '/');
			}
			else {
				// Any failure from the live server is swallowed, and the lookup falls through to
				// the file tree.
				try {
					// Once the file tree is in the cache, the live server is no longer asked, so
					// later lookups read the same source.
					if (mSharedContext.get("CFSTree") == null) {
						result = (BG_TTree)getCFSProxy().Get(path);
					}
				}
				catch (Throwable e) {
				}

				if (result == null) {
					result = getCFSTree().GetChild(path, '/');
				}
			}
			mSharedContext.put("CFSChild:" + path, result);
		}

		return result;
	}

	public Object getCFSDataOfChild(String path) throws Exception
	{
		// Follows the same source choice as getCFSChild but returns the raw node data without a
		// cast, under its own "CFSDataOfChild:" key.
		Object result = mSharedContext.get("CFSDataOfChild:" + path);

		if (result == null) {
			if (mDataRoot == null) {
				result = getCFSProxy().Get(path);
			}
			else if (isCFSChangeFileEmpty()) {
				result = getCFSTree().GetDataOfChild(path, '/');
			}
			else {
				try {
					if (mSharedContext.get("CFSTree") == null) {
						result = getCFSProxy().Get(path);
					}
				}
				catch (Throwable e) {
				}

				if (result == null) {
					result = getCFSTree().GetDataOfChild(path, '/');
				}
			}
			mSharedContext.put("CFSDataOfChild:" + path, result);
		}

		return result;
	}

	public TM_TProxy getTMProxy() throws Exception
	{
		TM_TProxy result = (TM_TProxy)mSharedContext.get("TMProxy");

		if (result == null) {
			result = new TM_TProxy(mHost);
			mSharedContext.put("TMProxy", result);
		}

		return result;
	}

	public ServerTasks getServerTasks(String host)
	{
		ServerTasks result = (ServerTasks)mSharedContext.get("ServerTasks:" + host);

		if (result == null) {
			result = new ServerTasks(host, new Properties());
			mSharedContext.put("ServerTasks:" + host, result);
		}

		return result;
	}

	/**
	 * <p> Invokes <code>flex_info()</code> of the FlexJni class; the outcome is cached in the shared context.
	 *
	 * @param externalID - external ID of key
	 * @return <code>true</code> if <code>flex_info()</code> returned 0
	 * @throws Throwable - when the JNI class was not found, or any other issue occurred during the JNI call
	 */
	public boolean flexInfo(String externalID) throws Throwable
	{
		// Both outcomes are cached: a stored Boolean is returned, and a stored Throwable is
		// rethrown, so a failed probe is not retried for that ID.
		Object result = mSharedContext.get("FlexInfo:" + externalID);
		if (result instanceof Boolean) {
			return (Boolean)result;
		}
		else if (result instanceof Throwable) {
			throw (Throwable)result;
		}

		int ret = -1;
		// Serialises the init, info and exit sequence across all helper instances. An exception
		// from any step skips the remaining steps, and that exception is cached.
		synchronized (sFlexJniClass) {
			try {
				Class<?> flexJni = Class.forName(sFlexJniClass);
				// The class object is passed as the receiver; for static methods the receiver is
				// ignored.
				flexJni.getMethod("flex_init").invoke(flexJni);
				ret = (Integer)flexJni.getMethod("flex_info", String.class).invoke(flexJni, externalID);
				flexJni.getMethod("flex_exit").invoke(flexJni);
			}
			catch (Throwable t) {
				mSharedContext.put("FlexInfo:" + externalID, t);
				throw t;
			}
		}

		// Only a return code of exactly 0 counts as true; any other value, including the initial
		// -1, gives false.
		mSharedContext.put("FlexInfo:" + externalID, ret == 0);
		return ret == 0;
	}

	public int getProcessorCoreCount(String host) throws Exception
	{
		// Returns 0 when the system info has no "Cpu.length" entry or the entry is not a Number.
		int result = 0;
		Map<String, Object> sysInfo = getSystemInfo(host);
		Object value = sysInfo.get("Cpu.length");
		
		if (value instanceof Number) {
			result = ((Number)value).intValue();
		}
		
		return result;
	}
	
	public long getMemory(String host) throws Exception
	{
		// Returns 0 when "Mem.RAM" is absent or not a Number, passing on the value's unit
		// unchanged.
		long result = 0;
		Map<String, Object> sysInfo = getSystemInfo(host);
		Object value = sysInfo.get("Mem.RAM");
		
		if (value instanceof Number) {
			result = ((Number)value).longValue();
		}
		
		return result;
	}
	
	public boolean isUseMasterVersionAndBuildNumber(String host)
	{
		boolean result = false;
		
		// Any exception yields false, including the NullPointerException from unboxing a null Get
		// result.
		try {
			result = (Boolean)getCFSProxy(host).Get("Servers/LoadServer/UseMasterVersionAndBuildNumber");
		}
		catch (Exception e) {
		}
		
		return result;
	}
	
	private BG_TTree getCFSTree() throws Exception
	{
		BG_TTree result = (BG_TTree)mSharedContext.get("CFSTree");

		if (result == null) {
			result = readCFSTree();
			mSharedContext.put("CFSTree", result);
		}

		return result;
	}

	/**
	 * Throws when Config.db is missing. Close errors are ignored so they cannot replace the read's
	 * own result or exception.
	 */
	private BG_TTree readCFSTree() throws Exception
	{
		BG_TTree result = null;
		FileInputStream is = null;

		File cfsFolder = new File(mDataRoot, "CFS");
		File configFile = new File(cfsFolder, "Config.db");
		if (!configFile.exists()) {
			throw new Exception("Could not find file " + configFile.toString());
		}

		try {
			is = new FileInputStream(configFile);
			BufferedInputStream bis = new BufferedInputStream(is);
			BG_TInputStream istream = new BG_TInputStream(bis);
			result = (BG_TTree)istream.ReadObject();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Throwable e) {
				}
			}
		}

		return result;
	}

	/**
	 * Keyed as plain "CFSProxy" for the configured host, separate from the "CFSProxy:"+host
	 * entries of the overload below, so even the same host gets two proxies.
	 */
	private CFS_TProxy getCFSProxy() throws Exception
	{
		CFS_TProxy result = (CFS_TProxy)mSharedContext.get("CFSProxy");

		if (result == null) {
			result = new CFS_TProxy(mHost);
			mSharedContext.put("CFSProxy", result);
		}

		return result;
	}

	private CFS_TProxy getCFSProxy(String host) throws Exception
	{
		CFS_TProxy result = (CFS_TProxy)mSharedContext.get("CFSProxy:" + host);

		if (result != null) {
			return result;
		}

		result = new CFS_TProxy(host);
		mSharedContext.put("CFSProxy:" + host, result);

		return result;
	}

	private boolean isCFSChangeFileEmpty()
	{
		// Checked once per shared map and not re-checked later. Example: a missing Config.chg or a
		// 0-byte one gives true, while a 10-byte one gives false.
		Boolean result = (Boolean)mSharedContext.get("CFSChangeFileEmpty");

		if (result == null) {
			File cfsFolder = new File(mDataRoot, "CFS");
			File changeFile = new File(cfsFolder, "Config.chg");
			result = !changeFile.exists() || changeFile.length() <= 0;
			mSharedContext.put("CFSChangeFileEmpty", result);
		}

		return result;
	}

	public ServerInfo getServerInfo(String host) throws Exception
	{
		ServerInfo result = (ServerInfo)mSharedContext.get("ServerInfo:" + host);

		if (result == null) {
			result = getServerTasks(host).getServerInfo(host);
			// A null ServerInfo is not cached, so the next call asks the server again.
			if (result != null) {
				mSharedContext.put("ServerInfo:" + host, result);
			}
		}

		return result;
	}

	private LD_TProxy getLoadServerProxy(String host) throws Exception
	{
		LD_TProxy result = (LD_TProxy)mSharedContext.get("LoadServerProxy:" + host);

		if (result != null) {
			return result;
		}

		result = new LD_TProxy(host);
		mSharedContext.put("LoadServerProxy:" + host, result);

		return result;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getSystemInfo(String host) throws Exception
	{
		Map<String, Object> result = (Map<String, Object>)mSharedContext.get("SystemInfo:" + host);

		if (result != null) {
			return result;
		}

		// Queries the load server once per host; getProcessorCoreCount and getMemory both read
		// from this map.
		result = getLoadServerProxy(host).SysInfo();
		mSharedContext.put("SystemInfo:" + host, result);

		return result;
	}

	private String[] getSatelliteHosts() throws Exception
	{
		String[] result = (String[])mSharedContext.get("SatelliteHosts");
		if (result != null) {
			return result;
		}

		ServerTasks tasks = null;
		try {
			// A temporary ServerTasks is used instead of the cached one and is disposed in
			// finally. If getSatellites throws, nothing is cached.
			tasks = new ServerTasks(mHost, new Properties());
			HashSet<SatelliteInfo> satellites = tasks.getSatellites(false, false);

			result = new String[satellites.size()];
			int cnt = 0;
			// Hosts appear in HashSet iteration order, which is not defined.
			for (SatelliteInfo satellite : satellites) {
				result[cnt] = satellite.getHost();
				cnt++;
			}

			mSharedContext.put("SatelliteHosts", result);
		}
		finally {
			if (tasks != null) {
				tasks.dispose();
			}
		}

		return result;
	}
}
