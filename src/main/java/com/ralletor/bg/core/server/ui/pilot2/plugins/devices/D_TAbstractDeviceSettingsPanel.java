package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

/**
 * Abstract class to be used by the plugins as a generic device settings panel to provide default behavior.
 */
public abstract class D_TAbstractDeviceSettingsPanel extends BG_TInsetablePanel
{
	/**
	 * Fixed at construction with no setter, so subclasses reach the same proxy through
	 * getDeviceProxy for the panel's whole life.
	 */
	private DEV_TProxy mDeviceProxy;
	
	protected D_TAbstractDeviceSettingsPanel(DEV_TProxy deviceProxy) {
		mDeviceProxy = deviceProxy;
	}
	
	protected DEV_TProxy getDeviceProxy() {
		return mDeviceProxy;
	}
	
	/**
	 * Checks if the current data in the panel represents a valid device.
	 * 
	 * @return True if it is valid, false otherwise.
	 */
	public abstract boolean isDeviceValid();
	
	/**
	 * Returns true if there is a 'Next' step.
	 * The default is no.
	 * 
	 * @return true if the dialog has a next button, false otherwise
	 */
	public boolean hasNext() {
		// Subclasses with a further step override this together with next().
		return false;
	}
	
	/**
	 * Handle 'Next' button press.
	 * The default is no-op.
	 */
	public void next() {		
	}
	
	/**
	 * Creates a device representing the information added by the user.
	 * 
	 * @return The device.
	 */
	public abstract DEV_TDevice createDevice();
}
