/*
 * Settings panel for one device that passes the fixed type string "GENIDP" and its other arguments
 * to the shared IDP settings panel base, then refreshes the agent status icon.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.genidp;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceEditDialog;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TIDPSettingsPanel;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import javax.swing.JButton;

public class D_TGENIDPSettingsPanel extends D_TIDPSettingsPanel {

  public D_TGENIDPSettingsPanel(DEV_TDevice device, DEV_TProxy devsProxy, JButton okButton,
      D_TDeviceEditDialog editDialog) {
    super("GENIDP", device, devsProxy, okButton, editDialog);
    updateAgentStatusIcon();
  }

}
