package com.ralletor.bg.core.expose.Frip2JDF.task;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.dorviza.jdf.core.DeviceManagerFactory;
import com.dorviza.jdf.core.JDF_TProxyProvider;
import com.dorviza.jdf.core.JMF_IMessageHandler;
import com.dorviza.jdf.core.JMF_IMessageHandlerFactory;
import com.dorviza.jdf.wrapper.JDFPMessage;

/**
 * This class is used to create the signal listener for input queue events.
 */
public class F2J_TSignalListenerFactory implements JMF_IMessageHandlerFactory {

  /**
   * Shared by every factory instance and every listener it creates; it stays null until
   * setBGMIHandler is called.
   */
  private static BGM_IHandler sBGMIHandler;

  @Override
  public void setDeviceManagerFactory(DeviceManagerFactory f) {
    // f not needed for frip2jdf;
    // the setter is needed to implement interface JMF_IMessageHandlerFactory
  }

  @Override
  public void setProxyProvider(JDF_TProxyProvider pP) {
    // pP not needed for frip2jdf;
    // the setter is needed to implement interface JMF_IMessageHandlerFactory
  }

  @Override
  public JMF_IMessageHandler GetHandler(JDFPMessage m) {
    F2J_TSignalListener SL = new F2J_TSignalListener(m);
    // The listener receives whatever handler is stored at this moment, which is null if
    // setBGMIHandler has not run yet.
    SL.setBGMIHandler(sBGMIHandler);
    return SL;
  }

  static void setBGMIHandler(BGM_IHandler bghandler) {
    F2J_TSignalListenerFactory.sBGMIHandler = bghandler;
  }

}
