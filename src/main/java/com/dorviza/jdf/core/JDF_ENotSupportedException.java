package com.dorviza.jdf.core;

/**
 * Thrown by a JMF message handler for a message it does not support (or could not handle).
 * The JMF controller answers such a message with return code 5 (query/command not implemented).
 * Unchecked, so handlers whose handle() declares nothing may still throw it.
 */
public class JDF_ENotSupportedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param aMessage what is not supported
	 */
	public JDF_ENotSupportedException(String aMessage)
	{
		super(aMessage);
	}

	/**
	 * @param aCause the failure that made the message unsupported
	 */
	public JDF_ENotSupportedException(Throwable aCause)
	{
		super(aCause);
	}
}
