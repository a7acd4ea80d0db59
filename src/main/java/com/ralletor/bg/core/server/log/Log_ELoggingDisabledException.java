/*
 * Exception that tells callers logging is turned off; it is recognised by its subclass name rather
 * than its Java type. Packing and unpacking wrap the base fields in a header and trailer named
 * BG_EException, so on the stream it looks like a plain base exception.
 */
package com.ralletor.bg.core.server.log;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;

//-------------------------------------------
//
// class declaration
//
//-------------------------------------------
public class Log_ELoggingDisabledException extends BG_EException
{
	public Log_ELoggingDisabledException()
	{
		super();
		// Log_TProxy compares this simple name with GetSubClassName to recognise the exception
		// after transport.
		SetSubClassName( Log_ELoggingDisabledException.class.getSimpleName() );
	}

	@Override
	public void BG_Pack( BG_IOutputStream pOut ) throws IOException
	{
		pOut.InsertClassHeader( BG_EException.class.getSimpleName() );
		super.BG_Pack( pOut );
		pOut.InsertClassTrailer( BG_EException.class.getSimpleName() );
	}

	@Override
	public void BG_UnPack( BG_IInputStream pIn ) throws IOException
	{
		pIn.ExtractClassHeader( BG_EException.class.getSimpleName() );
		super.BG_UnPack( pIn );
		pIn.ExtractClassTrailer( BG_EException.class.getSimpleName() );
	}
}
