package com.dorviza.pilotviewer;

/**
 * Lets the viewer ask its host application for files to view (the file selector of Pilot).
 * Made by PV_IViewerSupport.MakeURLSelector.
 */
public interface PV_IURLSelector
{
	/**
	 * Shows the selector and waits for the choice.
	 *
	 * @return the URIs of the files chosen, an empty array when cancelled; an entry is null when
	 *         its file could not be converted
	 */
	public java.net.URI[] SelectURLs();
}
