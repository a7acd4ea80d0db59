/*
 * Keeps one lazily created file server proxy for a configurable host, shared through static
 * fields, and uses it to query file metadata. SetHost only affects proxies created later, since an
 * existing proxy is reused until a failed query resets it.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.Hashtable;

abstract public class MRG_TFS {

private static FS_TProxy sFSProxy = null;
private static String sHost = "localhost";

public MRG_TFS() {
}

public static void SetHost(String cpHost) {
	sHost = cpHost;
}

/********************************************************************
Queries the file server; on failure the proxy is reset and the
query is tried once more.
********************************************************************/
static Hashtable GetFSData(BG_TURL paFile, Hashtable paAttr) throws Exception {
	// Two attempts: a failed query cancels and drops the proxy so the second pass builds a new
	// one; if both fail, null is returned.
	FS_TProxy lT = null;
	Hashtable lMeta = null;
	for (int i = 1; i <= 2; i++) {
		lT = GetFSProxy();
		try {
			lMeta = lT.Query(paFile, paAttr);
		} catch (Exception e) {
			e.printStackTrace();
			ResetFSProxy();
			continue;
		}
		break;
	}
	return lMeta;
}

private static FS_TProxy GetFSProxy() throws Exception {
	if (sFSProxy == null) {
		sFSProxy = new FS_TProxy(sHost);
	}
	return sFSProxy;
}

private static void ResetFSProxy() {
	if (sFSProxy != null) {
		sFSProxy.CancelConnection();
	}
	sFSProxy = null;
}


}
