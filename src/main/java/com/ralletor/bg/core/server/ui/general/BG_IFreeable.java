package com.ralletor.bg.core.server.ui.general;

/**
 * Implemented by components, models and plug-ins that hold resources beyond what garbage
 * collection takes care of: listeners registered with long-living objects (event broker,
 * preference model, other models), threads, timers, proxies. Whoever disposes of the object calls
 * BGFree once, after which the object is no longer used. BG_TFree walks a container and frees
 * every BG_IFreeable component in it.
 */
public interface BG_IFreeable
{
	/**
	 * Releases what the object holds: removes its listeners, stops its threads and frees its
	 * children.
	 */
	public void BGFree();
}
