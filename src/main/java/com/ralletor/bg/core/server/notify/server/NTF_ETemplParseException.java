/*
 * Checked exception that callers must catch or declare; its message is optional.
 */
package com.ralletor.bg.core.server.notify.server;

public class NTF_ETemplParseException extends Exception
{
	public NTF_ETemplParseException()
	{
		super();
	}
	public NTF_ETemplParseException( String aMsg )
	{
		super( aMsg );
	}
}
