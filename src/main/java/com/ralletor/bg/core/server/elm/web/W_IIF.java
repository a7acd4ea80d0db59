package com.ralletor.bg.core.server.elm.web;

public interface W_IIF {
	String sElemTyp = "WEB";

	String sHTTPEnabled = "http.enabled";
	String sHTTPPort = "http.port";
	String sHTTPSEnabled = "https.enabled";
	String sHTTPSPort = "https.port";

	String sKSRef = "keystore.ref";
	String sKSPath = "keystore.path";
	String sKSPassword = "keystore.pw";
	String sKSAlias = "keystore.alias";

	String sLoginServiceNone = "none";
	String sLoginServiceAELogon = "AELogonService";
	String sAuthMethBasic = "basic";
	String sAccessPointsLoginService = "AccessPoints.loginservice";
	String sAccessPointsAuthMeth = "AccessPoints.auth-method";


	   // This cmd retrieves the server configuration:
	 String sElemDefGetCfg = "getElemDefaultConfig";

	   // This cmd sets the server configuration:
	 String sElemDefSetCfg = "setElemDefaultConfig";

	// This cmd lists available KeyStores and Certificates:
	String sListCertificates = "lc";

	// This command gets the WebShuttle Address.
	String sGetWebShuttleAddress = "getWebShuttleAddress";

//	 This command creates a url that shows a file
	String sCreateViewerUrl = "createViewerUrl";

}
