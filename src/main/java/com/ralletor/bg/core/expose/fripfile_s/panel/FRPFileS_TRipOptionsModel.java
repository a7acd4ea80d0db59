/*
 * Decides whether a rip with this model may start, from the device's dispatcher type. FlexRipC
 * dispatchers defer to the inherited check, and FlexRipT4 dispatchers always pass. Any other type
 * fails, as does a failed lookup, which leaves the empty default.
 */
package com.ralletor.bg.core.expose.fripfile_s.panel;

import com.ralletor.bg.core.expose.fripcdi.panel.FRPCDI_TRipOptionsModel;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

public class
  FRPFileS_TRipOptionsModel
extends
  FRPCDI_TRipOptionsModel
{


 public
   FRPFileS_TRipOptionsModel()
{
  // Compression changes fire events from construction onward.
  setFireEvent("Compression",true);
  TGFS_TDBG.Type(2," FRPFileS_TRipOptionsModel: Construction done.");
}


public boolean
  OKToLaunch()
throws
  Exception
{
String device = getDevice();
boolean result;
CFS_TProxy configServer = Finder.getConfigServer();
String dispatcherTypePath = "Devices/Instances/" + device
                            + "/Rip/Dispatcher/Type";
String dispatcherType = "";
try{
  dispatcherType = (String) configServer.Get(dispatcherTypePath);
} catch (Exception ex){
  ex.printStackTrace();
}

if(dispatcherType.startsWith("FlexRipC"))
  {
  result = super.OKToLaunch();
  }
else if(dispatcherType.startsWith("FlexRipT4"))
  {
  result = true;
  }
else
  {
  result = false;
  }
return result;
}
}
