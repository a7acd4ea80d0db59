package com.dorviza.pilotviewer;

/**
 * A viewer shown inside a host window (Pilot's viewer frame). Made by
 * PV_IPilotSupport.MakeViewer; the host sets its support and user, starts it, then hands it the
 * files to view.
 */
public interface PV_IViewer
{
	/**
	 * @param zSupport the hooks back into the host application
	 */
	public void SetViewerSupport(PV_IViewerSupport zSupport);

	/**
	 * @param zUser the logged-on user (BG_TUserInfo.toString2())
	 */
	public void SetUser(String zUser);

	/**
	 * @return true when the viewer runs; the host calls it again later when false
	 */
	public boolean Start();

	/**
	 * Stops the viewer and frees what it holds.
	 */
	public void Stop();

	/**
	 * @param zDistanceUnit unit of distances
	 * @param zResolutionUnit unit of resolutions
	 * @param zRulingUnit unit of rulings
	 * @param zPrecision number of decimals shown for distances
	 */
	public void SetUnits(String zDistanceUnit, String zResolutionUnit, String zRulingUnit, Integer zPrecision);

	/**
	 * @param zURIs the files to view
	 * @param zCompare [0]: true when the files are to be compared; the viewer may update it
	 */
	public void ViewURL(java.net.URI[] zURIs, boolean[] zCompare) throws Exception;
}
