package com.ralletor.bg.core.server.bgmware;

/**
 * Address of a BGM server: host, port and (optionally) the server name.
 * <p>
 * Made by BGM_TClient from its host and port, or from the answer of the
 * BGMD to "LocateEx", which is "host:port". Also accepted: "port" alone
 * (no host: the client connects to the local host), an IPv6 literal in
 * brackets ("[::1]:8100"), a leading "tcp://" and a trailing "/name".
 * </p>
 */
final class BGM_TAddress
{
	private String		iHost;
	private int			iPort;
	private String		iName;

	/**
	 * host name from the BGMD's host table, used instead of iHost
	 */
	private String		iResolvedHost;

	BGM_TAddress(String pHost, int pPort, String pName)
	{
		iHost = pHost;
		iPort = pPort;
		iName = pName;
	}

	/**
	 * @param pLocated
	 * 		the answer of the BGMD to "LocateEx", e.g. "srv01:8102"
	 */
	BGM_TAddress(String pLocated)
	{
		if (pLocated == null)
		{
			throw new IllegalArgumentException("no server address");
		}

		String s = pLocated.trim();

		int schemeEnd = s.indexOf("://");
		if (schemeEnd >= 0)
		{
			s = s.substring(schemeEnd + 3);
		}

		int slash = s.indexOf('/');
		if (slash >= 0)
		{
			String name = s.substring(slash + 1);
			iName = name.length() > 0 ? name : null;
			s = s.substring(0, slash);
		}

		String portStr;
		if (s.startsWith("["))
		{
			// IPv6 literal
			int close = s.indexOf(']');
			if (close < 0 || close + 1 >= s.length() || s.charAt(close + 1) != ':')
			{
				throw new IllegalArgumentException(
									"bad server address: " + pLocated);
			}
			iHost = s.substring(1, close);
			portStr = s.substring(close + 2);
		}
		else
		{
			int colon = s.lastIndexOf(':');
			if (colon < 0)
			{
				iHost = null;
				portStr = s;
			}
			else
			{
				iHost = s.substring(0, colon);
				portStr = s.substring(colon + 1);
			}
		}

		if (iHost != null && iHost.length() == 0)
		{
			iHost = null;
		}

		try
		{
			iPort = Integer.parseInt(portStr.trim());
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException(
									"bad server address: " + pLocated, e);
		}

		if (iPort <= 0 || iPort > 0xFFFF)
		{
			throw new IllegalArgumentException(
									"bad server address: " + pLocated);
		}
	}

	/**
	 * @return
	 * 		the host to connect to (the resolved one when set); may be null
	 * 		(local host)
	 */
	String Host()
	{
		return iResolvedHost != null ? iResolvedHost : iHost;
	}

	int Port()
	{
		return iPort;
	}

	/**
	 * @param pHost
	 * 		the host to use instead of the one given by the BGMD
	 */
	void SetResolvedHost(String pHost)
	{
		iResolvedHost = pHost;
	}

	public String toString()
	{
		StringBuilder b = new StringBuilder(40);
		b.append(iHost);
		b.append(":");
		b.append(iPort);
		if (iName != null)
		{
			b.append("/");
			b.append(iName);
		}
		if (iResolvedHost != null)
		{
			b.append(" (");
			b.append(iResolvedHost);
			b.append(")");
		}
		return b.toString();
	}
}
