package com.dorviza.utl.ssl;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory and host name verifier for https connections to the system's own servers, which
 * use self-signed certificates: every certificate and every host name is accepted. Callers use
 * them only where the code asks for it (e.g. H_TUtl with trust-all set).
 */
public final class SSLTrustAll
{
	private static SSLSocketFactory sFactory;

	private SSLTrustAll()
	{
	}

	public static synchronized SSLSocketFactory getSSLSocketFactory()
	{
		if (sFactory == null)
		{
			try
			{
				SSLContext lContext = SSLContext.getInstance("TLS");
				lContext.init(null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());
				sFactory = lContext.getSocketFactory();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("no TLS context", e);
			}
		}
		return sFactory;
	}

	public static HostnameVerifier getHostnameVerifier()
	{
		return (aHost, aSession) -> true;
	}

	private static final class TrustAllManager implements X509TrustManager
	{
		@Override
		public void checkClientTrusted(X509Certificate[] aChain, String aAuthType)
		{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] aChain, String aAuthType)
		{
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
