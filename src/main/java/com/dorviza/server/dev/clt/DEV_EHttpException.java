/*
 * HTTP-style exception whose data is a map holding the status code under "StatusCode" and, when
 * given, a body under "Body", with the message set separately. The getters read those entries back
 * and fall back to 0 or null when the data is not a map.
 */
package com.dorviza.server.dev.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DEV_EHttpException extends BG_EException {
	public DEV_EHttpException () {
		super();
		SetSubClassName( DEV_EHttpException.class.getSimpleName() );
	}

	public DEV_EHttpException (int pStatusCode, String pMessage) {
		// Delegates with a null body, so no "Body" entry is stored.
		this( pStatusCode, pMessage, null);
	}

	public DEV_EHttpException (int pStatusCode, String pMessage, Object pBody) {
		super();
		SetSubClassName( DEV_EHttpException.class.getSimpleName() );

		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put( "StatusCode", pStatusCode );
		if ( pBody != null ) {
			dataMap.put( "Body", pBody );
		}
		SetData( dataMap );

		SetMessage( pMessage );
	}

	/**
	 * Returns 0 when the data is not a Map, for example after the no-arg constructor; reading
	 * through Number accepts any numeric type, while a map without "StatusCode" throws
	 * NullPointerException.
	 */
	public int getStatusCode () {
		int statusCode = 0;
		Object data = GetData();
		if ( data instanceof Map ) {
			Map dataMap = (Map) data;
			statusCode = ((Number) dataMap.get( "StatusCode" )).intValue();
		}
		return statusCode;
	}

	/**
	 * Returns null both when no body was given and when the data is not a Map.
	 */
	public Object getBody () {
		Object body = null;
		Object data = GetData();
		if ( data instanceof Map ) {
			Map dataMap = (Map) data;
			body = dataMap.get( "Body" );
		}
		return body;
	}

	//-----------------------------------------------------------------------------
	// Packing (serializing)
	//-----------------------------------------------------------------------------
	@Override
	public void BG_Pack (BG_IOutputStream pOutStream) throws IOException {
		pOutStream.InsertClassHeader(BG_EException.class.getSimpleName());
		super.BG_Pack(pOutStream);
		pOutStream.InsertClassTrailer(BG_EException.class.getSimpleName());
	}

	//-----------------------------------------------------------------------------
	// Unpacking (un-serializing)
	//-----------------------------------------------------------------------------
	@Override
	public void BG_UnPack (BG_IInputStream pInStream) throws IOException {
		pInStream.ExtractClassHeader(BG_EException.class.getSimpleName());
		super.BG_UnPack(pInStream);
		pInStream.ExtractClassTrailer(BG_EException.class.getSimpleName());
	}
}
