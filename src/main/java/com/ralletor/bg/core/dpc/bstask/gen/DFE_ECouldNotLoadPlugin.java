package com.ralletor.bg.core.dpc.bstask.gen;

import java.net.URL;

/**
 * A {@link DFE_ECouldNotLoadPlugin} exception is thrown by the
 * {@link DFE_TPluginLoader} class to signal that the creation of a
 * {@link DFE_TPluginLoader} object wasn't successful.
 */
@SuppressWarnings("serial")
public class DFE_ECouldNotLoadPlugin extends Exception {
	
	protected URL iPluginJarUrl = null;

	/**
	 * Construct a new {@link DFE_ECouldNotLoadPlugin} object with the given
	 * plugin jar {@link URL}.
	 * 
	 * @param pluginJarUrl
	 *            The url from which the plugin jar is loaded
	 */
	public DFE_ECouldNotLoadPlugin(URL pluginJarUrl) {
		// String.valueOf lets a null URL give the message "null" instead of throwing.
		super(String.valueOf(pluginJarUrl));
		iPluginJarUrl = pluginJarUrl;
	}

	/**
	 * Construct a new {@link DFE_ECouldNotLoadPlugin} object with the given
	 * plugin jar {@link URL} and the given {@link Throwable}.
	 * 
	 * @param pluginJarUrl
	 *            The url from which the plugin jar is loaded
	 * @param t
	 *            The throwable which resulted into this
	 *            {@link DFE_ECouldNotLoadPlugin} exception object
	 */
	public DFE_ECouldNotLoadPlugin(URL pluginJarUrl, Throwable t) {
		// t must not be null because getMessage() is called on it. A cause without a message
		// yields "(null)" in the text.
		super("Could not open " + pluginJarUrl + " (" + t.getMessage() + ")", t);
		iPluginJarUrl = pluginJarUrl;
	}

	/**
	 * Get the url of the plugin jar that could not be loaded
	 * 
	 * @return The url of the plugin jar that could not be loaded
	 */
	public URL getUrl() {
		return iPluginJarUrl;
	}
}
