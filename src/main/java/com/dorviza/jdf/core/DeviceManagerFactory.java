package com.dorviza.jdf.core;

/**
 * Gives the JMF message handler factories access to the devices the JMF controller manages
 * (passed to JMF_IMessageHandlerFactory.setDeviceManagerFactory).
 */
public interface DeviceManagerFactory
{
}
