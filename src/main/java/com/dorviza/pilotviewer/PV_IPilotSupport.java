package com.dorviza.pilotviewer;

/**
 * Entry point of a viewer implementation for Pilot: the class named in the configuration is
 * instantiated with its no-argument constructor, and makes the viewers.
 */
public interface PV_IPilotSupport
{
	/**
	 * @param zContainer the container the viewer puts its components in (the content pane of the
	 *            viewer frame)
	 * @return a new viewer, not yet started
	 */
	public PV_IViewer MakeViewer(java.awt.Container zContainer) throws Exception;
}
