/*
 * Checked exception that carries a message about an invalid date.
 */
package com.ralletor.bg.core.server.gen.xml;

public class InvalidDateException extends Exception
{
	public InvalidDateException(String pMessage)
	{
		super(pMessage);
	}
}
