package com.dorviza.server.softwareupdate.clientapps;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;

public class SU_TWorkspacesSettings {

	private static final String WFK_CFS_PATH = "Servers/WorkflowKits/Properties/";

	private static SU_TWorkspacesSettings sInstance;

	private int mPort = 9000;

	private boolean mUseHttps = false;

	private String mServerHost;

	/**
	 * Create or retrieve the unique instance of the workspaces settings.
	 * 
	 * @param serverHost
	 *            the host where the WFK is running, either a FQDN, IP address, etc.
	 * @return the found or created workspaces settings instance.
	 */
	public static synchronized SU_TWorkspacesSettings get(String serverHost) {
		// Only one instance is cached. A different host replaces it, so alternating hosts re-read
		// the settings each time. A null host throws.
		if (sInstance == null || !serverHost.equals(sInstance.getServerHost())) {
			sInstance = new SU_TWorkspacesSettings(serverHost);
		}
		return sInstance;
	}

	public SU_TWorkspacesSettings(String serverHost) {
		mServerHost = serverHost;

		String key = "wfk.https.enable";
		CFS_TProxy cfsProxy = null;
		try {
			cfsProxy = new CFS_TProxy(serverHost);
			String v = (String) cfsProxy.Get(WFK_CFS_PATH + key);
			mUseHttps = "1".equals(v);

			key = mUseHttps ? "wfk.https.port" : "wfk.http.port";
			String port = (String) cfsProxy.Get(WFK_CFS_PATH + key);
			// On any failure the fields keep what was set so far: 9000 over HTTP, or HTTPS still
			// on port 9000 if only the port read fails.
			mPort = Integer.parseInt(port);
		} catch (Exception e) {
			System.out.println("Problem reading CFS key " + key);
			e.printStackTrace();
		} finally {
			if (cfsProxy != null) {
				cfsProxy.CancelConnection();
			}

		}
	}

	public boolean getUseHTTPS() {
		return mUseHttps;
	}

	public int getPort() {
		return mPort;
	}

	public String getServerHost() {
		return mServerHost;
	}

}
