package com.ralletor.bg.pack.ui.licensing;

/**
 * The HTTP proxy through which licence activation reaches the activation server: server, port and,
 * when the proxy asks for it, user name and password. Entered on the proxy page (ProxyPanel) and
 * handed to the Activator, Deactivator and ConnectionTest (the licensing library reads it).
 */
public class HTTPProxySettings {
	private final String server;
	private final int port;
	private final String username;
	private final String password;

	/** A proxy without authentication. */
	public HTTPProxySettings(String server, int port) {
		this(server, port, null, null);
	}

	/** A proxy with authentication. */
	public HTTPProxySettings(String server, int port, String username, String password) {
		this.server = server;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	/** @return the user name; null without authentication */
	public String getUsername() {
		return username;
	}

	/** @return the password; null without authentication */
	public String getPassword() {
		return password;
	}

	/** @return true when the proxy asks for user name and password */
	public boolean isAuthenticating() {
		return username != null;
	}

	public String toString() {
		return (username != null ? username + "@" : "") + server + ":" + port;
	}
}
