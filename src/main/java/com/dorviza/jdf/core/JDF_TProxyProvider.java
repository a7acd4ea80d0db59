package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.templatenames.T_TName;

/**
 * Gives the JMF message handler factories the services of the JMF controller that owns them
 * (passed to JMF_IMessageHandlerFactory.setProxyProvider): the smart names it resolves with.
 */
public class JDF_TProxyProvider
{
	/** Smart names of the controller. */
	private T_TName iNames;

	/**
	 * @param aNames smart names of the controller, may be null
	 */
	public JDF_TProxyProvider(T_TName aNames)
	{
		iNames = aNames;
	}

	/**
	 * @return the smart names of the controller, may be null
	 */
	public T_TName GetNames()
	{
		return iNames;
	}
}
