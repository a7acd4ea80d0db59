/*
 * Extends the scan options model with two trap settings, registered after the inherited ones, and
 * keeps the output section enabled.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Hashtable;

public class T2K_TTrapOptionsModel extends T2K_TScanOptionsModel {
  /**
   * Method IsOutputSectionDisabled
   *
   * @return boolean
   */
	public boolean IsOutputSectionDisabled() {
		return false;
	}

	protected void registerOptions(Hashtable options) {
		super.registerOptions(options);

		registerOption(options, "deleteOriginalLayers", new Boolean(false));
		registerOption(options, "imagingModel", new BG_TUInt32((long) 1));
	}
}
