package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import java.util.Hashtable;

/**
 * Estimate information provider
 */
public interface D_IEstimateProvider {
	/**
	 * Return the estimated time to complete the given job in seconds.
	 * 
	 * @param job Job properties
	 * @return Estimated time in seconds or -1 if estimation cannot be provided.
	 */
	public int getEstimate(Hashtable<String,Object> job);
}
