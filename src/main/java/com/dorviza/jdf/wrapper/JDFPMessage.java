package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.jmf.JDFMessage;

/**
 * An incoming JMF message (query, command, signal, acknowledge or response) as handed to the
 * JMF message handlers.
 */
public class JDFPMessage
{
	/** The message element. */
	private JDFMessage iMessage;

	/**
	 * @param aMessage the message element of the JMF
	 */
	public JDFPMessage(JDFMessage aMessage)
	{
		iMessage = aMessage;
	}

	/**
	 * @return the message element
	 */
	public JDFMessage getMessage()
	{
		return iMessage;
	}

	/**
	 * @return the message type, e.g. "ReturnQueueEntry", "KnownMessages"
	 */
	public String getType()
	{
		return iMessage.getType();
	}

	/**
	 * @return the message family: "Query", "Command", "Signal", "Acknowledge" or "Response"
	 */
	public String getFamily()
	{
		return iMessage.getLocalName();
	}

	/**
	 * @return the whole JMF holding the message, as XML text
	 */
	public String write2String()
	{
		org.cip4.jdflib.core.KElement vRoot = iMessage.getDocRoot();
		return (vRoot != null ? vRoot : iMessage).toXML();
	}
}
