package com.dorviza.dfs.cdid.clt;

/**
 * An event of the CDI device daemon (CDIDServer), passed to Frip2JDF with the RPC "CDIDEv"
 * (P1). Holds the event as the daemon reported it.
 */
public class CDID_TEvent
{
	/** The event as reported by the daemon. */
	private String iRawData;

	public CDID_TEvent()
	{
	}

	/**
	 * @param aRawData the event as reported by the daemon
	 */
	public CDID_TEvent(String aRawData)
	{
		iRawData = aRawData;
	}

	/**
	 * @return the event as reported by the daemon, may be null
	 */
	public String getRawData()
	{
		return iRawData;
	}

	public String toString()
	{
		return "CDID_TEvent[" + iRawData + "]";
	}
}
