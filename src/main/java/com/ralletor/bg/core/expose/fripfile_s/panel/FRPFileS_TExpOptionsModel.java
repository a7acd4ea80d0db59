/*
 * Decides whether an exposure with this model may start. It reads the device's dispatcher type
 * from the config server and applies a check chosen by the type's prefix. Public parameters are
 * always allowed.
 */
package com.ralletor.bg.core.expose.fripfile_s.panel;

import com.ralletor.bg.core.expose.fripcdi.panel.FRPCDI_TExpOptionsModel;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;

public class
  FRPFileS_TExpOptionsModel
extends
  FRPCDI_TExpOptionsModel
{
 public boolean
  getAllowPublicParameters()
{
  return true;
}


public boolean
  OKToLaunch()
throws
  Exception
{
  // The inherited check must pass before the dispatcher type is read at all.
  if (!super.OKToLaunch())
    return false;
  String device = getDevice();
  CFS_TProxy configServer = Finder.getConfigServer();
  String dispatcherTypePath = "Devices/Instances/" + device
                              + "/Rip/Dispatcher/Type";
  // If the lookup below fails, this empty default matches neither prefix, so the method returns
  // false.
  String dispatcherType = "";
  try
  {
    dispatcherType = (String) configServer.Get(dispatcherTypePath);
  } catch (Exception ex) {
    ex.printStackTrace();
  }

  // FlexRipC dispatchers use the default check
  if (dispatcherType.startsWith("FlexRipC"))
  {
    boolean result = super.OKToLaunch();
    return result;
  }

  // FlexRipT4 dispatchers need a valid plate size when merging
  else if (dispatcherType.startsWith("FlexRipT4"))
  {
    double[] sizes = getFilmSizesFromTicket();
    // When merging is on, both film sizes must be nonzero; for example sizes {0, 297} throw
    // instead of returning false.
    if (mergingEnabled() && ((sizes[0] == 0) || (sizes[1] == 0)))
    {
      throw new Exception(
        "PlateSize has no valid value."
      );
    }
    return true;
  }
  else
  {
    return false;
  }
}
}
