package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import java.util.Hashtable;

/**
 * Progress information provider
 */
public interface D_IProgressProvider {
	/**
	 * Return the progress (percentage) for the given job.
	 * 
	 * @param job Job properties
	 * @return Progress in the range 0 to 100 or -1 if progress cannot be provided.
	 */
	public double getProgress(Hashtable<String,Object> job);
}
