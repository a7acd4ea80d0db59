/*
 * Checked exception that carries only an optional message, passed straight to Exception.
 */
package com.ralletor.bg.core.server.hotfolders.server;

public class HF_ENotExistsException extends Exception
{
    public HF_ENotExistsException()
    {
        super();
    }

    public HF_ENotExistsException(String s)
    {
        super(s);
    }
}
