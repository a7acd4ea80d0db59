package com.ralletor.bg.core.server.ui.tgc;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Device information queries. Callers must handle TGC_EFripInfoException, which includes its
 * subclass TGC_EDispatcherNotRunning.
 */
public interface TGC_IFripInfo {
	// get resolutions for the resolution popup
	Hashtable getResolutions() throws TGC_EFripInfoException;

	// get resolutions for the given configuration
	Hashtable getResolutionsForConfiguration(String configuration) throws TGC_EFripInfoException;
	
	// get rulings for imagesetter engines
	Vector getRulings() throws TGC_EFripInfoException;
	
	// get Chameleon device name and version
	String getType() throws TGC_EFripInfoException;
	
	// get imagesetter dotshapes for the dotshape popup
	Hashtable getDotshapes() throws TGC_EFripInfoException;
	
	// get imagesetter ext dotshapes for the dotshape popup
	Hashtable getDotshapesExt() throws TGC_EFripInfoException;
	
	// get language needed for document encoding popup
	Hashtable getEncodings() throws TGC_EFripInfoException;
	
	// get pdf versions for pdf options
	Hashtable getPDFVersions() throws TGC_EFripInfoException;
	
	// get PPDs
	Hashtable getPPDs() throws TGC_EFripInfoException;
	
	// get Queue Settings
	Hashtable getQueueSettings() throws TGC_EFripInfoException;

	// get License Key for RIP
    public Hashtable getLicenses() throws TGC_EFripInfoException;

	// get The dgc.cal.xml for this configuration
	public String getPlatemakingdgc(String configuration) throws TGC_EFripInfoException;

	// get Distortions for the selected configuration
	public Hashtable getDistortions(String configuration, int imageWidth, int imageHeight) throws TGC_EFripInfoException;

	// get Speeds for the selected configuration
	public Vector getSpeeds(String configuration, int dpi) throws TGC_EFripInfoException;

	// get the configurations
	public Vector getConfigurations() throws TGC_EFripInfoException;

	public double[] getMediaSizes(String configuration, double width, double height, String[] names) throws TGC_EFripInfoException;

	/**
	 * The version is returned as an int here, while getKernelVersion returns a String.
	 */
	public int getGroVersion() throws TGC_EFripInfoException;
	
	public String getKernelVersion() throws TGC_EFripInfoException;
	
    public String getOutdir(String configuration)throws TGC_EFripInfoException;

	public Hashtable getPixelClock() throws TGC_EFripInfoException;
	
	public Double getPerimeter(String configuration)throws TGC_EFripInfoException;
	
	public Hashtable getChameleonDict() throws TGC_EFripInfoException;
	
	/**
	 * The result is a primitive boolean, so there is no "unknown" value; a failed query can only
	 * show up as an exception.
	 */
	public boolean getMerging()throws TGC_EFripInfoException;
	
	public Hashtable getCompressions() throws TGC_EFripInfoException;
	
	public Hashtable getInfoForConfig(String configuration) throws TGC_EFripInfoException;

	public Hashtable getSubmitBeh() throws TGC_EFripInfoException;
	
	/**
	 * Unlike the other queries this one declares no exception, so it cannot report a failed
	 * lookup.
	 */
	public boolean showExtraOptions();

	/**
	 * getBeams and getOptics throw plain Exception, not TGC_EFripInfoException. Catching only the
	 * latter does not cover them.
	 */
	public Integer getBeams(String configuration, Double resolution) throws Exception;
	
	public String getOptics() throws Exception;
	
    public String getNoGlobalDGC() throws TGC_EFripInfoException;
}
