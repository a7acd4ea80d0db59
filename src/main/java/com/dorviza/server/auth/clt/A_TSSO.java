/*
 * Client-side helpers that call HTTPS endpoints under /ae/auth on a given host, using H_TUtl with
 * a trust setting. They read version data, list login methods, request a password-reset mail, log
 * in with a password, log out, and run a browser-based IDP login. Login results come back as a
 * Hashtable holding either a session id with an authenticator that sends that id in a header, or a
 * status with error entries. For the IDP login, triggerIDPLogon returns a random token, and the
 * caller must pass that token to waitUntilLoggedIn, which polls until the session starts.
 */
package com.dorviza.server.auth.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TBasicHeader;
import com.dorviza.utl.http.H_TUtl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class A_TSSO {
	/**
	 * Header that carries the session id, both for the authenticator on later calls and for
	 * logout.
	 */
	private static final String sHeaderField = "AutomationEngine-Session";
	/**
	 * Keys of the result tables built by doExtractInfoFromResponse.
	 */
	final static String sAASession = "session.id";
	final static String sAuthenticator = "authenticator";
	final static String sStatus = "status";
	final static String sError = "err";
	final static String sErrorExc = "errExc";

	private A_TSSO() {
		;
	}

	static ObjectNode getVersionInfo(String lTrustsn, String lHost) throws Exception {
		ObjectNode ret = null;
		Object[] resp = H_TUtl.doHttpsGetCall(lTrustsn, new URL("https://" + lHost + "/ae/auth/version.idp"));

		// Index 0 of the H_TUtl result is read as the HTTP status and index 1 as the body. Only a
		// 200 whose body parses to a JSON object gives a result; anything else gives null.
		if (((Number) resp[0]).intValue() == 200) {
			JsonNode n = new ObjectMapper().readTree((String) resp[1]);

			ret = ((n != null) && n.isObject())? (ObjectNode) n : null;
		}
		return ret;
	}

	static ArrayNode ListAuthenticationMethods(String lTrustsn, String lHost) throws Exception {
		ArrayNode ret = null;
		Object[] resp = H_TUtl.doHttpsGetCall(lTrustsn, new URL("https://" + lHost + "/ae/auth/auth-methods.idp"));

		if (((Number) resp[0]).intValue() == 200) {
			JsonNode n = new ObjectMapper().readTree((String) resp[1]);

			ret = ((n != null) && n.isArray())? (ArrayNode) n : null;
		}
		return ret;
	}

	static boolean sendResetPasswordMail(String lTrustsn, String lHost, String user, String lang) throws Exception {
		// Any status below 400 counts as success, including redirects.
		return ((Number) H_TUtl.doHttpsPostForm(lTrustsn, new URL("https://" + lHost + "/ae/auth/forgotpw.idp"), "email", user, "lang", lang, "lnk", "0")[0]).intValue() < 400;
	}

	static class TAASessionAuthenticator extends BGM_TAuthenticator {
		private BGM_TBasicHeader iHeader;

		TAASessionAuthenticator(String username, String session) {
			// Each request gets the same header object, holding the session id.
			iHeader = new BGM_TBasicHeader(sHeaderField, session);
		}

		public BGM_TBasicHeader getAuthorizationHeader(String Method) {
			return iHeader;
		}
	}

	static boolean unregisterSession(String pTrustsn, String pHost, String pSession) throws Exception {
		// Success is judged by the response body alone, not by the status.
		return "".equals(H_TUtl.doHttpsGetCall(pTrustsn, new URL("https://" + pHost + "/ae/auth/logout.idp?ur=1"), sHeaderField, pSession)[1]);
	}

	static Hashtable<String, Object> doLoginAA(String pTrustsn, String pHost, String pUser, String pPwd) throws Exception {
		Object[] resp = H_TUtl.doHttpsPostForm(pTrustsn, new URL("https://" + pHost + "/ae/auth/login.idp"), "user", pUser, "pw", pPwd);

		return doExtractInfoFromResponse(((Number) resp[0]).intValue(), (String) resp[1]);
	}

	static String triggerIDPLogon(String lHost, String lClientTrustsn) throws Exception {
		// The random UUID becomes the private token in the OIDC state, and it is returned so that
		// waitUntilLoggedIn can rebuild the same state.
		String ret = UUID.randomUUID().toString();
		String url4Logon = getIDPLogonUrl("A_TSSO", lHost, lClientTrustsn, ret);

		// Desktop browsing needs a desktop session; in a headless environment the Desktop API
		// throws.
		Desktop.getDesktop().browse(new URI(url4Logon));
		return ret;
	}

	static Hashtable<String, Object> waitUntilLoggedIn(String pTrustsn, String pHost, String pClientTrustsn, String pPrivToken) throws Exception {
		Hashtable<String, Object> ret = null;
		long theTimeOut = 180000L;     // 3min
		long startedAt = System.currentTimeMillis();

		// After a first one-second pause, the loop runs until success, a 410 or a 401. Each pass
		// first checks whether 180000 ms (3 minutes) have elapsed and throws TimeoutException if
		// so. Other error statuses send the loop straight to the next poll without a pause.
		Thread.sleep(1000);
		while (ret == null) {
			if ((System.currentTimeMillis() - startedAt) > theTimeOut) { // exceeding timeout
				throw new TimeoutException();
			}
			try {
				Hashtable<String, Object> credentials = whenIdpLoginSucceeded(pTrustsn, pHost, pClientTrustsn, pPrivToken);

				// An entry under sError marks a failure, so its absence means a session was
				// created.
				if (((String) credentials.get(A_TSSO.sError)) == null) { // success
					ret = credentials;
				} else {
					int status = ((Number) credentials.get(A_TSSO.sStatus)).intValue();

					// Both 410 and 401 end polling and hand the error table to the caller, who
					// reads sStatus to tell them apart.
					if (status == 410) {
						ret = credentials;
					} else if (status == 401) {
						ret = credentials;
					}
				}
			} catch (Exception e) {
				// Request failures are printed and retried after two seconds, until the timeout.
				e.printStackTrace();
				Thread.sleep(2000);
			}
		}
		return ret;
	}

	/*
	 * Generate an OpenID Connect 'state' parameter
	 */
	private static String oidcStateParameter(String pClientTrustsn, String pPrivToken, String pProtocol) throws Exception {
		// The state has the form client,token,protocol. For example, a null client, token "t" and
		// protocol "tnl" give ",t,tnl". Only the client part is URL-encoded, so a comma inside it
		// becomes %2C and cannot split the fields.
		StringBuilder ret = new StringBuilder(80);

		if (pClientTrustsn != null) {
			ret.append(URLEncoder.encode(pClientTrustsn, "UTF-8"));
		}
		ret.append(",");
		ret.append(pPrivToken);
		ret.append(",");
		ret.append(pProtocol);
		return ret.toString();
	}

	private static String getIDPLogonUrl(String pTrustsn, String pHost, String pClientTrustsn, String pPrivToken) throws Exception {
		StringBuilder url = new StringBuilder(80);

		url.append("https://");
		url.append(pHost);
		url.append("/ae/auth/auth-uri.idp?state=");
		url.append(oidcStateParameter(pClientTrustsn, pPrivToken, "tnl"));

		Object[] resp = H_TUtl.doHttpsGetCall(pTrustsn, new URL(url.toString()));
		int status = ((Number) resp[0]).intValue();
		String ret;

		// A 2xx body is taken as the URL to open in the browser; any other status raises
		// "EXC-NOIDPConfigured".
		if ((status >= 200) && (status <= 299)) {
			ret = (String) resp[1];
		} else {
			throw new Exception("EXC-NOIDPConfigured");
		}
		return ret;
	}

	/*
	 * A_TSSO.waitUntilLoggedIn uses this to check whether user completed IDP logon
	 */
	private static Hashtable<String, Object> whenIdpLoginSucceeded(String pTrustsn, String pHost, String pClientTrustsn, String pPrivToken) throws Exception {
		StringBuilder url = new StringBuilder(100);

		url.append("https://");
		url.append(pHost);
		url.append("/ae/auth/startsession.idp?state=");
		url.append(oidcStateParameter(pClientTrustsn, pPrivToken, "tnl"));

		Object[] resp = H_TUtl.doHttpsGetCall(pTrustsn, new URL(url.toString()));
		return doExtractInfoFromResponse(((Number) resp[0]).intValue(), (String) resp[1]);
	}

	private static Hashtable<String, Object> doExtractInfoFromResponse(int status, String resp) { // helper for A_TSSO.doLoginAA() and A_TSSO.whenIdpLoginSucceeded()
		Hashtable<String, Object> ret = new Hashtable<String, Object>(3);

		// On a 2xx with a body, the body with its newlines removed becomes the session id.
		if (((status >= 200) && (status <= 299)) && (resp != null)) {
			// success :-)
			String sessionId = resp.replaceAll("\\n", ""); // due to source with ending \n
			
			ret.put(A_TSSO.sAASession, sessionId);
			ret.put(A_TSSO.sAuthenticator, new A_TSSO.TAASessionAuthenticator(null, sessionId));
		} else {
			ret.put(A_TSSO.sStatus, status);
			// With no body, the status number is stored as the error. A 401 with a body also gets
			// a parsed exception code under sErrorExc.
			if (resp == null) {
				ret.put(A_TSSO.sError, status);
			} else {
				ret.put(A_TSSO.sError, resp);
				if (status == 401) {
					ret.put(A_TSSO.sErrorExc, parseLoginExc(resp));
				}
			}
		}
		return ret;
	}

	private static String parseLoginExc(String pString) { // helper
		String ret = "EXC-LOGINFAILED";

		try {
			// Takes text from the first "EXC-" and keeps its leading run of letters, digits and
			// hyphens. For example, "Denied: EXC-PW-EXPIRED now" gives "EXC-PW-EXPIRED". If no
			// "EXC-" is found, or a line break after it stops the whole-string match (since .
			// skips newlines), the default is kept.
			int exci = pString.indexOf("EXC-");

			if (exci >= 0) {
				Matcher m = Pattern.compile("([a-zA-Z0-9[-]]+).*").matcher(pString.substring(exci));

				if (m.matches()) {
					ret = m.group(1);
				}
			}
		} catch(Throwable ignored) {
			; // throws if pString == null -> will return EXC-LOGINFAILED
		}
		return ret;
	}
}
