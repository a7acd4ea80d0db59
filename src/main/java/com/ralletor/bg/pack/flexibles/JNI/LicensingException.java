/*
 * Checked exception for licensing errors, with an optional message.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class LicensingException extends Exception
{
    public LicensingException()
    {
        super();
    }

    public LicensingException(String s)
    {
        super(s);
    }
}
