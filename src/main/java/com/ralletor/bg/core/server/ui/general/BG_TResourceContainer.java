package com.ralletor.bg.core.server.ui.general;

/**
 * This class provides a static accessor for a resource container instance for given environment (the current application).
 */
public class BG_TResourceContainer {

	/**
	 * Returns null until setInstance is called; each call replaces the previous instance for the
	 * whole application.
	 */
	private static BG_IResourceContainer mCurrentResourceContainer;
	
	/**
	 * Set an instance of {@link BG_IResourceContainer}.
	 * @param aResourceContainer - the resource container, may be {@code null}.
	 */
	public static void setInstance(BG_IResourceContainer aResourceContainer) {
		mCurrentResourceContainer = aResourceContainer;
	}

	/**
	 * @return The {@link BG_IResourceContainer} for the current application.
	 */
	public static BG_IResourceContainer getInstance() {
		return mCurrentResourceContainer;
	}

}
