package com.dorviza.pilotviewer;

/**
 * Hooks the viewer calls back into for selectors, authorization, properties and info dialogs.
 */
public interface PV_IViewerSupport {
	/**
	 * Keys accepted by getProperty. The returned Object's type is up to the implementation, so
	 * callers must check it before casting.
	 */
	public static final String sPropDeepZoomEnabled	= "DeepZoomEnabled";
	public static final String sPropAntiAliasing	= "AntiAliasing"; 
	public static final String sPropMergeSeps		= "MergeSeps"; 
	/**
	 * Create new url selector instance.
	 * @param zParent Parent window for new url selector instance.
	 * @return New instance of PV_IURLSelector or null.
	 */
	public PV_IURLSelector MakeURLSelector(java.awt.Window zParent);
	/**
	 * Get viewer bean address.
	 */
	public String GetViewerBeanAddress();
	/**
	 * Authorization header, like 'Basic xyz' or null for no authorization settings
	 */
	public String getAuthorizationHeader();
	/**
	 * Get the property value for the given key.
	 * Please refer to:
	 * 		PV_IViewerSupport.sPropDeepZoomEnabled
	 * 		PV_IViewerSupport.sPropAntiAliasing
	 * 		PV_IViewerSupport.sPropMergeSeps
	 */
	public Object getProperty(String zKey);
	/**
	 * Get view engine name
	 */
	public String getViewEngine(String zETU);
	//=========================================================================
	// Compare support method block
	/**
	 * Check whether viewer supports result compare functionalitity or not.
	 * @return "true" if compare of results is supported, "false" if not.
	 */
	public boolean isCompareSupported();
	//=========================================================================
	/**
	 * Shows info dialog for the given file.
	 */
	public javax.swing.JDialog ShowInfoDialog(java.awt.Window zParent, java.net.URI zS2JFile);
	/**
	 * Shows info dialog for the given files.
	 */
	public javax.swing.JDialog ShowInfoDialog(java.awt.Window zParent, java.net.URI[] zS2JFile);
	/**
	 * Shows info summary dialog for the given files.
	 */
	public javax.swing.JDialog ShowInfoSummaryDialog(java.awt.Window zParent, java.net.URI[] zS2JFile);
	
	//=========================================================================
	public Object[] GetUnits();
	/**
	 * Takes an array of URIs and returns an array of URIs. The Observer has the same type as the
	 * reporter from CreateDefaultErrorReporter, so that reporter can be passed here.
	 */
	public java.net.URI[] VerifyForViewing(java.net.URI[] zURI, java.util.Observer zConsumer);
	/** Create a default error reporter */
	public java.util.Observer CreateDefaultErrorReporter(java.awt.Window zParent);
}
