package com.dorviza.utl.ftp;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for secure FTP (FTPS) sessions to a host whose certificate is not to be checked
 * (the Ftp task uses it when the property host.&lt;host&gt;.trust is 1): every certificate chain is
 * accepted.
 */
public class TrustAllManager implements X509TrustManager
{
	public void checkClientTrusted(X509Certificate[] aChain, String aAuthType)
	{
	}

	public void checkServerTrusted(X509Certificate[] aChain, String aAuthType)
	{
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}
}
