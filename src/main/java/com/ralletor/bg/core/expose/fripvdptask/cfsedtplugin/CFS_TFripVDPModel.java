package com.ralletor.bg.core.expose.fripvdptask.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripModel;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

/**
 * Model of the HP Indigo variable data devices: the FRIP device model; CFS_TFripVDP sets the
 * merge parameters of its default tree itself.
 */
public class CFS_TFripVDPModel extends CFS_TFripModel implements BG_IFreeable
{
  public void BGFree()
  {
    super.BGFree();
  }
}
