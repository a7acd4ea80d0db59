package com.ralletor.bg.print.publish.utils;

/**
 * Defines a WCR error. 
 *
 */
public class WCRError
{
	/**
	 * The code of the error.
	 */
	private final String iCode;
	
	/**
	 * The human-readable error message.
	 */
	private final String iMessage;
	
	/**
	 * Constructs a WCR error with the given parameters.
	 * @param pCode The error code, a string.
	 * @param pMessage The human-readable error message.
	 */
	public WCRError(String pCode, String pMessage)
	{
		iCode = pCode;
		iMessage = pMessage;
	}

	/**
	 * @return The error code, a string.
	 */
	public String getCode()
	{
		return iCode;
	}

	/**
	 * @return The human-readable error message.
	 */
	public String getMessage()
	{
		return iMessage;
	}
	
	/**
	 * Returns a string representing the current error.
	 * @return A string representing the current error.
	 */
	public String toString()
	{
		return "WCRError [iCode=" + iCode + ", iMessage=" + iMessage + "]";
	}
}
