/*
 * A settings panel for one device: it passes "EGIDP" and its arguments to D_TIDPSettingsPanel and
 * refreshes the agent status icon after that constructor finishes.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.egidp;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceEditDialog;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TIDPSettingsPanel;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import javax.swing.JButton;

public class D_TEGIDPSettingsPanel
  extends D_TIDPSettingsPanel
{
  public D_TEGIDPSettingsPanel(DEV_TDevice device, DEV_TProxy proxy, JButton advancedOptionsButton, D_TDeviceEditDialog editDialog)
  {
    super("EGIDP", device, proxy, advancedOptionsButton, editDialog);
    // Called after super so the inherited fields it uses are already set up.
    updateAgentStatusIcon();
  }
}
