package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;

/**
 * Thrown by a server handler that refuses a request because the licence it
 * needs is not available; the message names the licence feature.
 * <p>
 * It only reports a refusal: it checks nothing and grants nothing.
 * Thrown from BGM_IHandler.Process, it reaches the caller as a BG_EException
 * with sub-class name "BGM_ENoLicException" (as this class when the name is
 * registered in BG_TBGTypes).
 * </p>
 */
public class BGM_ENoLicException extends BG_EException
{
	public BGM_ENoLicException()
	{
		super();
		SetSubClassName(BGM_ENoLicException.class.getSimpleName());
	}

	/**
	 * @param pFeature
	 * 		the licence feature that is missing, e.g. "fljobhistory"
	 */
	public BGM_ENoLicException(String pFeature)
	{
		this();
		SetMessage(pFeature);
	}

	/**
	 * The base fields go between a header and a trailer named BG_EException,
	 * so that a reader that does not know this class still gets the
	 * BG_EException.
	 */
	public void BG_Pack(BG_IOutputStream pOutStream) throws IOException
	{
		pOutStream.InsertClassHeader(BG_EException.class.getSimpleName());
		super.BG_Pack(pOutStream);
		pOutStream.InsertClassTrailer(BG_EException.class.getSimpleName());
	}

	public void BG_UnPack(BG_IInputStream pInStream) throws IOException
	{
		pInStream.ExtractClassHeader(BG_EException.class.getSimpleName());
		super.BG_UnPack(pInStream);
		pInStream.ExtractClassTrailer(BG_EException.class.getSimpleName());
	}
}
