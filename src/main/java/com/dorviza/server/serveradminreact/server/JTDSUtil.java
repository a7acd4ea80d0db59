/*
 * Builds jTDS SQL Server JDBC URLs for Windows authentication via NTLMv2 or for SQL authentication
 * with user and password. A server is addressed by host plus either a port or a named instance.
 * The static block loads the driver class once, when the class is first used, so the driver
 * registers itself; a failure there is only logged, so the URLs are still built.
 */
package com.dorviza.server.serveradminreact.server;

import org.apache.log4j.Logger;

public class JTDSUtil {

	private static final Logger sLogger = Logger.getLogger(JTDSUtil.class);

	static {
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			sLogger.error("Failed to load jtds jdbc driver", e);
		}
	}

	public static String makeJDBCUrlWindowsAuth(String host) {
		return makeJDBCUrlWindowsAuth(host, -1);
	}

	public static String makeJDBCUrlWindowsAuth(String host, int port) {
		StringBuffer url = new StringBuffer(50);
		url.append("jdbc:jtds:sqlserver://");
		url.append(host);

		if (port != -1) {
			url.append(":");
			url.append(port);
		}

		// for windows NTLM authentication, this should be added
		url.append(";useNTLMv2=true");

		return url.toString();
	}

	public static String makeJDBCUrlWindowsAuth(String host, String instance) {
		StringBuffer url = new StringBuffer(50);
		url.append("jdbc:jtds:sqlserver://");
		url.append(host);

		if (instance != null) {
			url.append(";instance=");
			url.append(instance);
		}

		// for windows NTLM authentication, this should be added
		url.append(";useNTLMv2=true");

		return url.toString();
	}

	@Deprecated
	public static String makeJDBCUrlWindowsAuth(String host, String instance, int port) {
		// A port other than -1 wins, and the instance is then dropped.
		if (port != -1) {
			return makeJDBCUrlWindowsAuth(host, port);
		}
		return makeJDBCUrlWindowsAuth(host, instance);
	}

	public static String makeJDBCUrlSQLAuth(String host, String user, String password) {
		return makeJDBCUrlSQLAuth(host, -1, user, password);
	}

	public static String makeJDBCUrlSQLAuth(String host, int port, String user, String password) {
		StringBuffer url = new StringBuffer(60);
		url.append("jdbc:jtds:sqlserver://");
		url.append(host);

		if (port != -1) {
			url.append(":");
			url.append(port);
		}

		url.append(";user=");
		url.append(user);
		url.append(";password=");
		url.append(password);

		return url.toString();
	}

	public static String makeJDBCUrlSQLAuth(String host, String instance, String user, String password) {
		StringBuffer url = new StringBuffer(60);
		url.append("jdbc:jtds:sqlserver://");
		url.append(host);

		if (instance != null) {
			url.append(";instance=");
			url.append(instance);
		}

		url.append(";user=");
		url.append(user);
		url.append(";password=");
		url.append(password);

		return url.toString();
	}

	@Deprecated
	public static String makeJDBCUrlSQLAuth(String host, String instance, int port, String user, String password) {
		// As with Windows authentication, a given port takes precedence over the instance.
		if (port != -1) {
			return makeJDBCUrlSQLAuth(host, port, user, password);
		}
		return makeJDBCUrlSQLAuth(host, instance, user, password);
	}

}
