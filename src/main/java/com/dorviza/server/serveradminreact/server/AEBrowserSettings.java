/*
 * Holds a protocol and a port, both kept as strings, set once by the constructor and then only
 * read.
 */
package com.dorviza.server.serveradminreact.server;

public class AEBrowserSettings {
	private String iProtocol;
	private String iPort;
	
	public AEBrowserSettings(String protocol, String port) {
		super();
		iProtocol = protocol;
		iPort = port;
	}
	
	public String getProtocol() {
		return iProtocol;
	}
	
	public String getPort() {
		return iPort;
	}

}
