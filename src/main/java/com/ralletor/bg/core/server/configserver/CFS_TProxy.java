/*
 * Client-side proxy for a configuration service reached through a BGM_TClient under the service
 * name "CFS". Most methods forward to a remote call with the path and return the result cast to
 * the expected type. Get can also answer from a local cache: addCacheabledPath registers path
 * prefixes, and getCacheableValue finds the nearest registered ancestor of a path, fetches that
 * whole subtree once, stores it, and walks down to the requested child. The nested exception
 * classes carry the errors the service reports, including missing values.
 */
package com.ralletor.bg.core.server.configserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CFS_TProxy implements BG_TUtils.TResourceRootLocator {

	/**
	 * Each exception level sets its own subclass name and wraps its parent's packing in a header
	 * and trailer named after that parent, so the levels nest in the stream. Pack and UnPack must
	 * use the same names in the same order.
	 */
	public static class CFS_EConfigException extends BG_EException {
		public CFS_EConfigException() {
			SetSubClassName(CFS_EConfigException.class.getSimpleName());
		}

		@Override
		public void BG_Pack(BG_IOutputStream aStream) throws IOException {
			aStream.InsertClassHeader(BG_EException.class.getSimpleName());
			super.BG_Pack(aStream);
			aStream.InsertClassTrailer(BG_EException.class.getSimpleName());
		}

		@Override
		public void BG_UnPack(BG_IInputStream aStream) throws IOException {
			aStream.ExtractClassHeader(BG_EException.class.getSimpleName());
			super.BG_UnPack(aStream);
			aStream.ExtractClassTrailer(BG_EException.class.getSimpleName());
		}

	}

	public static class CFS_EIllegalPath extends CFS_EConfigException {
		public CFS_EIllegalPath() {
			SetSubClassName(CFS_EIllegalPath.class.getSimpleName());
		}

		@Override
		public void BG_Pack(BG_IOutputStream aStream) throws IOException {
			aStream.InsertClassHeader(CFS_EConfigException.class.getSimpleName());
			super.BG_Pack(aStream);
			aStream.InsertClassTrailer(CFS_EConfigException.class.getSimpleName());
		}

		@Override
		public void BG_UnPack(BG_IInputStream aStream) throws IOException {
			aStream.ExtractClassHeader(CFS_EConfigException.class.getSimpleName());
			super.BG_UnPack(aStream);
			aStream.ExtractClassTrailer(CFS_EConfigException.class.getSimpleName());
		}
	}

	public static class CFS_EValueNotSet extends CFS_EConfigException {
		public CFS_EValueNotSet() {
			SetSubClassName(CFS_EValueNotSet.class.getSimpleName());
		}

		@Override
		public void BG_Pack(BG_IOutputStream aStream) throws IOException {
			aStream.InsertClassHeader(CFS_EConfigException.class.getSimpleName());
			super.BG_Pack(aStream);
			aStream.InsertClassTrailer(CFS_EConfigException.class.getSimpleName());
		}

		@Override
		public void BG_UnPack(BG_IInputStream aStream) throws IOException {
			aStream.ExtractClassHeader(CFS_EConfigException.class.getSimpleName());
			super.BG_UnPack(aStream);
			aStream.ExtractClassTrailer(CFS_EConfigException.class.getSimpleName());
		}
	}


	private BGM_TClient iCfg;
	private String iServerTreeName;

	/**
	 * Both collections stay null until the first addCacheabledPath, and Get uses that null to skip
	 * the cache. Prefixes are stored without a leading slash.
	 */
	private Set<String> iCacheblePaths;
	/**
	 * Keyed by registered prefix. A null value records a subtree that was fetched but not set, so
	 * it is not requested again.
	 */
	private Map<String, Object> iCachedData;

	public CFS_TProxy(String aHost) {
		iCfg = new BGM_TClient();
		iCfg.SetConnectionAddress(aHost, "CFS");
		// Default timeout of 15000 ms; the constructor that takes an existing client keeps that
		// client's own timeout.
		iCfg.SetDefaultTimeOut(15000);
	}

	public CFS_TProxy(String aHost, boolean aConnect) throws Exception {
		// With aConnect the client comes from the constructor taking host and service; otherwise
		// only the address is set.
		if (aConnect) {
			iCfg = new BGM_TClient(aHost, "CFS");
		} else {
			this.iCfg = new BGM_TClient();
			this.iCfg.SetConnectionAddress(aHost, "CFS");
		}
		iCfg.SetDefaultTimeOut(15000);
	}

	public CFS_TProxy(BGM_TClient aCfg) {
		iCfg = aCfg;
	}

	/**
	 * Synchronized with getCacheableValue because both change the cache collections. Stripping the
	 * slash makes "/a/b" and "a/b" the same prefix.
	 */
	public synchronized void addCacheabledPath(String aPath) {
		if (iCacheblePaths == null) {
			iCacheblePaths = new HashSet<>();
			iCachedData = new HashMap<>();
		}
		if (aPath.startsWith("/"))
			aPath = aPath.substring(1);
		iCacheblePaths.add(aPath);
	}

	public void CancelConnection() {
		iCfg.CancelConnection();
	}

	public BGM_TClient getClient() {
		return iCfg;
	}

	public String GetHost() {
		return iCfg != null ? iCfg.GetHost() : null;
	}

	public int GetTimeOut() {
		return iCfg != null ? iCfg.GetDefaultTimeOut() : 15000;
	}

	public void SetTimeOut(int aMillis) {
		if (iCfg != null)
			iCfg.SetDefaultTimeOut(aMillis);
	}

	public Object Get(String aPath) throws Exception {
		// A null here means no registered prefix covers the path, so the call falls through to the
		// zipped "[]" request. A cached "not set" throws CFS_EValueNotSet from getCacheableValue
		// instead of falling through.
		if (iCacheblePaths != null) {
			Object lCached = getCacheableValue(aPath);
			if (lCached != null) {
				return lCached;
			}
		}
		BGM_TRequest req = BGM_TRequest.builder().timeout(iCfg.GetDefaultTimeOut()).method("[]", aPath).zipped().build();
		Object res = iCfg.RPC(req);
		return res;
	}

	public Hashtable<String, Object> Get(Vector<String> aPaths) throws Exception {
		// This batch lookup always goes to the server and does not use the cache.
		BGM_TRequest req = BGM_TRequest.builder().timeout(iCfg.GetDefaultTimeOut()).method("[]", aPaths).zipped().build();
		return (Hashtable<String, Object>) iCfg.RPC(req);
	}

	public Object Expand(String aPath) throws Exception {
		return iCfg.RPC("Expand", new Object[] { aPath });
	}

	public Object Retrieve(String aPath) throws Exception {
		return iCfg.RPC("Retrieve", new Object[] { aPath });
	}

	public BG_TList KeysAt(String aPath) throws Exception {
		return (BG_TList) iCfg.RPC("KeysAt", new Object[] { aPath });
	}

	public Hashtable KeyInfo(String aPath) throws Exception {
		return (Hashtable) iCfg.RPC("KeyInfo", new Object[] { aPath });
	}

	public CFS_TProxy SetAt(String aPath, Object aVal) throws Exception {
		// The write goes straight to the server; iCachedData entries are left as they are.
		iCfg.RPC("SetAt", new Object[] { aPath, aVal });
		return this;
	}

	public CFS_TProxy SetAtNoNotify(String aPath, Object aVal) throws Exception {
		iCfg.RPC("SetAtNoNotify", new Object[] { aPath, aVal });
		return this;
	}

	public CFS_TProxy BranchAt(String aPath) throws Exception {
		iCfg.RPC("BranchAt", new Object[] { aPath });
		return this;
	}

	public CFS_TProxy Delete(String aPath) throws Exception {
		iCfg.RPC("Delete", new Object[] { aPath });
		return this;
	}

	public String GetServerTreeName() throws Exception {
		// Fetched on first use and kept for the life of the proxy.
		if (iServerTreeName == null)
			iServerTreeName = (String) iCfg.RPC("ServerTreeName");
		return iServerTreeName;
	}

	public BG_TURL GetRootDirectory(String aConfigServerUrl) throws Exception {
		return (BG_TURL) iCfg.RPC("GetRootDirectory", new Object[] { aConfigServerUrl });
	}

	public BG_TURL GetRootDirectory(String aConfigServerUrl, String aAppName) throws Exception {
		return (BG_TURL) iCfg.RPC("GetRootDirectory", new Object[] { aConfigServerUrl, aAppName });
	}

	public String getJBossServer() throws Exception {
		String lRes = ((BG_TTree) Get("FastTrack/Configuration")).GetDataOfChild("JBossServer",
				47).toString();
		// A "localhost" value (any letter case) is replaced by the host this proxy's client points
		// at.
		if ("localhost".equalsIgnoreCase(lRes)) {
			lRes = GetHost();
		}
		return lRes;
	}

	/**
	 * Trims the last segment until a registered prefix matches, which gives the longest registered
	 * ancestor. Example: with "a/b" registered, "a/b/c/d" becomes "a/b/c" and then "a/b". A path
	 * with no slash that is not registered returns null.
	 */
	private String getCacheablePathPart(String aPath) {
		while (!iCacheblePaths.contains(aPath)) {
			int index = aPath.lastIndexOf("/");
			if (index == -1)
				return null;
			aPath = aPath.substring(0, index);
		}
		return aPath;
	}

	/**
	 * Empty segments from doubled or trailing slashes are skipped. A key is only applied while the
	 * data is a BG_TTree, and a missing child throws CFS_EValueNotSet. A leaf tree at the end is
	 * unwrapped to its data.
	 */
	private Object getChildData(Object aData, String aKeyPath, String aPath) throws CFS_EValueNotSet {
		for (String key : aKeyPath.split("/")) {
			if (!key.isEmpty()) {
				if (aData instanceof BG_TTree)
					aData = ((BG_TTree) aData).GetChild(key);
				if (aData == null)
					throw new CFS_EValueNotSet();
			}
		}
		if (aData instanceof BG_TTree && ((BG_TTree) aData).IsLeaf())
			aData = ((BG_TTree) aData).GetData();
		return aData;
	}

	private synchronized Object getCacheableValue(String aPath) throws Exception {
		if (aPath.startsWith("/"))
			aPath = aPath.substring(1);
		String lCachablePath = getCacheablePathPart(aPath);
		if (lCachablePath == null)
			return null;
		Object lCached = iCachedData.get(lCachablePath);
		// Checking containsKey tells "never fetched" apart from "fetched and null". A not-set
		// error from the server is caught and a null is stored, so later lookups throw without
		// another call.
		if (lCached == null && !iCachedData.containsKey(lCachablePath)) {
			try {
				lCached = iCfg.RPC("[]", new Object[] { lCachablePath });
			} catch (CFS_EValueNotSet e) {
			}
			iCachedData.put(lCachablePath, lCached);
		}
		if (lCached == null)
			throw new CFS_EValueNotSet();

		// Example: with aPath "a/b/c/d" and prefix "a/b", the rest is "/c/d", which becomes "c/d"
		// for the tree walk.
		String lSubKeyPath = aPath.substring(lCachablePath.length());
		if (lSubKeyPath.startsWith("/"))
			lSubKeyPath = lSubKeyPath.substring(1);
		lCached = getChildData(lCached, lSubKeyPath, aPath);
		return lCached;
	}

}
