/*
 * Exception that carries the BG_TURL it concerns, returned by getUrl, and is built without a
 * message.
 */
package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

public class TW_EOutsideContainer extends TW_ETaskException
{

	private BG_TURL iUrl; 
	
	public TW_EOutsideContainer (BG_TURL theUrl)
	{
		super();
		iUrl=theUrl;
	}

	public BG_TURL getUrl ()
	{
		return iUrl;
	}
}
