/*
 * Holds warning and error thresholds for a disk space test, with value-based equals and hashCode.
 */
package com.dorviza.server.serveradminreact.server;

public class DiskSpaceTestSettings
{
	public static final double DEFAULT_WARNING_THRESHOLD = 90.0;
	public static final double DEFAULT_ERROR_THRESHOLD = 99.0;
	
	/**
	 * Both start at 0.0; the DEFAULT constants of 90.0 and 99.0 are not applied by this class.
	 */
	private double iWarningThreshold;
	private double iErrorThreshold;

	public double getWarningThreshold()
	{
		return iWarningThreshold;
	}

	public void setWarningThreshold(double threshold)
	{
		this.iWarningThreshold = threshold;
	}

	public double getErrorThreshold()
	{
		return iErrorThreshold;
	}

	public void setErrorThreshold(double threshold)
	{
		this.iErrorThreshold = threshold;
	}

	@Override
	public int hashCode()
	{
		int result = Double.valueOf(iWarningThreshold).hashCode();
		result = result * 17 + Double.valueOf(iErrorThreshold).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof DiskSpaceTestSettings)
		{
			DiskSpaceTestSettings a = (DiskSpaceTestSettings)o;
			// Compares the primitive values with ==, while hashCode uses Double.hashCode of the
			// same values.
			return getWarningThreshold() == a.getWarningThreshold()
					&& getErrorThreshold() == a.getErrorThreshold();
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "DiskSpaceTestSettings [WarningThreshold=" + iWarningThreshold + ", ErrorThreshold=" + iErrorThreshold + "]";
	}
}
