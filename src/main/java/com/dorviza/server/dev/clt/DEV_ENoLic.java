/*
 * Exception with no data of its own that tags itself with the DEV_ENoLic simple name, optionally
 * carries a message, and packs its parent's fields inside a BG_EException header and trailer.
 */
package com.dorviza.server.dev.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;

public class DEV_ENoLic extends BG_EException {


	public DEV_ENoLic () {
		super();
		SetSubClassName(DEV_ENoLic.class.getSimpleName());
	}

	/**
	 * Sets the sub class name before the message; the no-arg form leaves the message unset.
	 */
	public DEV_ENoLic (String pMessage) {
		super();
		SetSubClassName(DEV_ENoLic.class.getSimpleName());
		SetMessage(pMessage);
	}


	//-----------------------------------------------------------------------------
	// Packing (serializing)
	//-----------------------------------------------------------------------------
	@Override
	public void BG_Pack(BG_IOutputStream pOutStream) throws IOException {
		pOutStream.InsertClassHeader(BG_EException.class.getSimpleName());
		super.BG_Pack(pOutStream);
		pOutStream.InsertClassTrailer(BG_EException.class.getSimpleName());
	}

	//-----------------------------------------------------------------------------
	// Unpacking (un-serializing)
	//-----------------------------------------------------------------------------
	@Override
	public void BG_UnPack(BG_IInputStream pInStream) throws IOException {
		// Must read the header, parent fields and trailer in the same order BG_Pack wrote them.
		pInStream.ExtractClassHeader(BG_EException.class.getSimpleName());
		super.BG_UnPack(pInStream);
		pInStream.ExtractClassTrailer(BG_EException.class.getSimpleName());
	}


}
