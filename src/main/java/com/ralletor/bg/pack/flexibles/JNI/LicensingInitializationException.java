/*
 * Licensing exception declared by LicensingContext's native create call and by initialize.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class LicensingInitializationException extends LicensingException
{
    public LicensingInitializationException()
    {
        super();
    }

    public LicensingInitializationException(String s)
    {
        super(s);
    }
}
