package com.dorviza.server.serveradminreact.server;

/**
 * Satellite information: the configuration and the hostname of a satellite
 * server.
 */
public class SatelliteInfo
{
	private ServerTasks.Configuration iConfiguration;
	private String iHost;

	public SatelliteInfo()
	{
	}

	public SatelliteInfo(ServerTasks.Configuration aConfiguration, String aHost)
	{
		iConfiguration = aConfiguration;
		iHost = aHost;
	}

	/**
	 * 
	 * @return Satellite configuration
	 */
	public ServerTasks.Configuration getConfiguration()
	{
		return iConfiguration;
	}

	/**
	 * Sets the satellite configuration
	 * 
	 * @param aConfiguration
	 */
	public void setConfiguration(ServerTasks.Configuration aConfiguration)
	{
		iConfiguration = aConfiguration;
	}

	/**
	 * 
	 * @return hostname of the satellite
	 */
	public String getHost()
	{
		return iHost;
	}

	/**
	 * Sets the hostname of the satellite
	 * 
	 * @param aHost
	 *            hostname or IP addresss of the satellite
	 */
	public void setHost(String aHost)
	{
		iHost = aHost;
	}

	@Override
	public String toString()
	{
		return "SatelliteInfo [iConfiguration=" + iConfiguration + ", iHost=" + iHost + "]";
	}

	/**
	 * Null fields count as 0. Changing host or configuration while the object is in a hash set or
	 * map key leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((iConfiguration == null) ? 0 : iConfiguration.hashCode());
		result = prime * result + ((iHost == null) ? 0 : iHost.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SatelliteInfo other = (SatelliteInfo) obj;
		// Configurations are compared by identity, so two instances are equal only when they share
		// the same Configuration object.
		if (iConfiguration != other.iConfiguration)
			return false;
		if (iHost == null)
		{
			if (other.iHost != null)
				return false;
		}
		else if (!iHost.equals(other.iHost))
			return false;
		return true;
	}

}
