package com.dorviza.jdf.core;

import com.dorviza.jdf.wrapper.JDFPMessage;

/**
 * Makes the handler of an incoming JMF message. Factories are named by class in the
 * configuration of the JMF web interface (JMF_TWebInterface) and registered with its
 * JMF_TController, which asks them in turn for a handler.
 */
public interface JMF_IMessageHandlerFactory
{
	/**
	 * @param aMessage the incoming message
	 * @return the handler for the message, or null if this factory does not handle it
	 */
	JMF_IMessageHandler GetHandler(JDFPMessage aMessage);

	/**
	 * @param aFactory the device managers of the controller
	 */
	void setDeviceManagerFactory(DeviceManagerFactory aFactory);

	/**
	 * @param aProvider the services of the controller
	 */
	void setProxyProvider(JDF_TProxyProvider aProvider);
}
