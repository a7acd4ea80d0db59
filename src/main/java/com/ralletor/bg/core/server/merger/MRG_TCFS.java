/*
 * Reads configuration values through a single, lazily created static CFS_TProxy bound to sHost. A
 * failed read discards the proxy and retries once with a new one. A "value not set" answer from
 * the server ends the attempt at once and yields null instead of an exception.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

public abstract class MRG_TCFS {
	private static CFS_TProxy sCFSProxy = null;
	private static String sHost = "localhost";

	private MRG_TCFS() {
	
	}
	
	/**
	 * Takes effect only when the next proxy is created, that is, on the first call or after a
	 * reset.
	 */
	public static void SetHost(String aHost) {
		sHost = aHost;
	}

	public static Object GetCFSData(String aKey) 
							throws Exception  {
		Object aData = null;
		boolean aRetry = true;
		int aRetryCount = 1;

		// Trace: the first failure raises aRetryCount to 2 and retries, and a second failure
		// raises it to 3 and rethrows. CFS_EValueNotSet sets it to 10, which ends the loop with
		// aData null.
		while ( (aRetry) && (aRetryCount <= 2) ) {
			aRetry = false;
			CFS_TProxy aProxy = GetCFSProxy();
			try {
				aData = aProxy.Get(aKey);
			} catch (Exception  aException) {
				boolean aReset = false; 
				if (aException instanceof BG_EException) {
					String aSubClass = ((BG_EException)aException).GetSubClassName();
					if ( (aSubClass != null) && 
						 (aSubClass.equals("CFS_EValueNotSet")) ) {
						aReset = true; // don't reset, this is what the configserver returned.
						aRetryCount = 10; // stop retry
					}
				}
				if (!aReset) {
					aException.printStackTrace();
					ResetCFSProxy();
					aRetry = true;
					aRetryCount++;
					if (aRetryCount > 2) {
						throw aException;
					}
				}
			}
		}
		return aData;
	}
	
	private static CFS_TProxy GetCFSProxy() 
						throws Exception {
		if (sCFSProxy == null) {
			// Not synchronized, so concurrent first calls may each create a proxy.
			sCFSProxy = new CFS_TProxy(sHost);
		}
		return sCFSProxy;				
	}

	private static void ResetCFSProxy() {
		sCFSProxy = null;
	}
}
