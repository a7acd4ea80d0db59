/*
 * Creates JMF message handlers: GetHandler returns a new F2J_TReturnQEHandler for ReturnQueueEntry
 * messages and null for any other type. A single static BGM_IHandler, set through setBGMIHandler,
 * is shared by every factory instance and handed to each handler created. The device-manager and
 * proxy setters ignore their arguments.
 */
package com.ralletor.bg.core.expose.Frip2JDF.task;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.dorviza.jdf.core.DeviceManagerFactory;
import com.dorviza.jdf.core.JDF_TProxyProvider;
import com.dorviza.jdf.core.JMF_IMessageHandler;
import com.dorviza.jdf.core.JMF_IMessageHandlerFactory;
import com.dorviza.jdf.wrapper.JDFPMessage;

/**
 * T-Marshall make message handler for F2J_TReturnQEFactory task
 ******************************************************************************/
public class F2J_TReturnQEFactory implements JMF_IMessageHandlerFactory
  {
  /**
   * It is read on each GetHandler call, so handlers created before setBGMIHandler get null and
   * later ones get the new value.
   */
  private static BGM_IHandler sBGMIHandler=null;
  static void setBGMIHandler(BGM_IHandler bgmihandler){sBGMIHandler=bgmihandler;}

  /**
   * Constructor;
   */
  public F2J_TReturnQEFactory()
    {
    }

  public void setDeviceManagerFactory(DeviceManagerFactory deviceMgrFactory)
    {
    }

  public void setProxyProvider(JDF_TProxyProvider proxyProvider)
    {
    }

  /******************************************************************************
   * get a handler for the incoming message
   * @param msg to handle
   * @return handler for a ReturnQueueEntry message, otherwise null
   ******************************************************************************/
  public JMF_IMessageHandler GetHandler(JDFPMessage msg)
    {
    F2J_TReturnQEHandler handler = null;
    if (F2J_TReturnQEHandler.sReturnQueueEntry.equals(msg.getType()))
      {
      handler=new F2J_TReturnQEHandler(msg);
      handler.setBGMIHandler(sBGMIHandler);
      }
    return handler;
    }
  }
