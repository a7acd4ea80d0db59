/*
 * A device settings panel for CDI devices: it hands the fixed label "CDI" and all constructor
 * arguments to the common settings panel, then updates the agent status icon once that setup is
 * done.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TCommonDeviceSettingsPanel;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import javax.swing.JButton;

public class D_TCDIDeviceSettingsPanel extends D_TCommonDeviceSettingsPanel
{	
	public D_TCDIDeviceSettingsPanel(DEV_TDevice model, DEV_TProxy proxy, JButton editInfoButton, BG_TParameterGroup controlsGroup)
	{
		super("CDI", model, proxy, editInfoButton, controlsGroup);
		updateAgentStatusIcon();
	}

}
