/*
 * Base for device information providers: it keeps the device string given at construction and
 * answers optional queries with fallbacks (null, false or "?"), so a subclass overrides only what
 * its device supports. Resolutions, dot shapes, distortions, speeds, configurations, media sizes
 * and getGroVersion have no fallback and must come from each subclass.
 */
package com.ralletor.bg.core.server.ui.tgc;

import java.util.Hashtable;
import java.util.Vector;

public abstract class TGC_TAbstractFripInfo implements TGC_IFripInfo
{
	protected String 		iDevice;

	/**
	 * The constructor only stores the device, but the declared exception forces every subclass
	 * constructor chaining here to declare or handle it.
	 */
	public TGC_TAbstractFripInfo(String device) throws TGC_EFripInfoException
	{
		iDevice = device;
	}

	public String getDevice()
	{
		return iDevice;
	}

	public abstract Hashtable getResolutions()
		throws TGC_EFripInfoException;

	/**
	 * A null result means nothing is known for that configuration, so callers must test for null
	 * rather than expect an empty table.
	 */
	public Hashtable getResolutionsForConfiguration(String configuration)
		throws TGC_EFripInfoException
	{
		return null;
	}
	
	public Vector getRulings()
		throws TGC_EFripInfoException
	{
		return null;
	}

	public String getType()
		throws TGC_EFripInfoException
	{
		// Unlike the other fallbacks, this one returns a non-null placeholder.
		return "?";
	}

	public abstract Hashtable getDotshapes()
		throws TGC_EFripInfoException;

	public abstract Hashtable getDistortions(String configuration, int groVersion, int subtype)
		throws TGC_EFripInfoException;

	public abstract Vector getSpeeds(String resolution, int mode)
		throws TGC_EFripInfoException;

	public abstract Vector getConfigurations()
		throws TGC_EFripInfoException;

	public abstract double[] getMediaSizes(String config, double rollWidth, double rollLength, String[] mediaTypes)
		throws TGC_EFripInfoException;

	public abstract int getGroVersion()
		throws TGC_EFripInfoException;

	public String getOutdir(String configuration)
		throws TGC_EFripInfoException
	{
		return null;
	}

	public Hashtable getPixelClock()
		throws TGC_EFripInfoException
	{
		return null;
	}

	public Double getPerimeter(String configuration)
		throws TGC_EFripInfoException
	{
		return null;
	}

	public Hashtable getChameleonDict()
		throws TGC_EFripInfoException
	{
		return null;
	}

	/**
	 * Merging stays off unless a subclass overrides this.
	 */
	public boolean getMerging()
		throws TGC_EFripInfoException
	{
		return false;
	}
	
	public Hashtable getCompressions()
		throws TGC_EFripInfoException
	{
		return null;
	}

	public Hashtable getEncodings()
		throws TGC_EFripInfoException
	{
		return null;
	}			

	public Hashtable getPDFVersions()
		throws TGC_EFripInfoException
	{
		return null;
	}			
	
	public Hashtable getPPDs()
		throws TGC_EFripInfoException
	{
		return null;
	}

	public Hashtable getInfoForConfig(String aConfiguration)
		throws TGC_EFripInfoException
	{
		return null;
	}

	public Hashtable getSubmitBeh()
		throws TGC_EFripInfoException
	{
		return null;
	}

	public Hashtable getQueueSettings()
		throws TGC_EFripInfoException
	{
		return null;
	}


    public boolean showExtraOptions()
    {
        return false;
    }


  /**
   * This declares plain Exception rather than TGC_EFripInfoException, so callers must catch the
   * broader type.
   */
  public Integer getBeams(String aConfiguration, Double aResolution) throws Exception
  {
    return null;
  }
  
	public String getOptics() throws Exception
	{
		return null;
	}
}
