/*
 * FileLoadException fixed to the MALFORMED_BAG_FILE reason; the static helper builds one with a
 * message and throws it in a single call.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class MalformedBagFileException extends FileLoadException
{
	public MalformedBagFileException(String message)
	{
		super(FileLoadException.Reason.MALFORMED_BAG_FILE, message);
	}

	public static void throwMalformedBagFileException(String message) throws MalformedBagFileException
    {
        throw new MalformedBagFileException(message);
    }
}
