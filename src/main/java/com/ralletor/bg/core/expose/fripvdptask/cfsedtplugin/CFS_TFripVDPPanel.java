package com.ralletor.bg.core.expose.fripvdptask.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import javax.swing.JPanel;

/**
 * Config editor panel of the HP Indigo variable data devices: the FRIP device panel (general,
 * queue and merge settings) under the device picture.
 */
public class CFS_TFripVDPPanel extends CFS_TFripPanel implements BG_IFreeable
{
  private static final long serialVersionUID = 1L;

  public CFS_TFripVDPPanel(JPanel devPanel, CFS_TFripVDPModel model)
  {
    super(devPanel, model);
  }

  /**
   * Releases nothing here.
   */
  public void BGFree()
  {
  }
}
