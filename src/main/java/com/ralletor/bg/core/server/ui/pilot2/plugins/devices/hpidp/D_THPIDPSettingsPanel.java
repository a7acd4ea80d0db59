/*
 * Settings panel that passes the fixed "HPIDP" label, with its other arguments, to the shared IDP
 * panel, then refreshes the agent status icon after the base constructor finishes.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.hpidp;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceEditDialog;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TIDPSettingsPanel;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import javax.swing.JButton;

public class D_THPIDPSettingsPanel extends D_TIDPSettingsPanel
{
	public D_THPIDPSettingsPanel(DEV_TDevice device, DEV_TProxy proxy, JButton agentButton, D_TDeviceEditDialog containerDialog)
	{
		super("HPIDP", device, proxy, agentButton, containerDialog);
		updateAgentStatusIcon();
	}
}
