package com.ralletor.bg.core.server.ui.tgc;

/**
 * Lets callers ask a model which device it belongs to.
 */
public interface TGC_IDevice {
	/**
	 * Get the device associated with this
	 * Job Bag model.
	 * 
	 * @return device (TGC_Config.SPP)
	 */
	public String getDevice();
}
