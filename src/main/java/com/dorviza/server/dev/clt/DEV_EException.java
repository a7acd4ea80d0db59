/*
 * Device-side exception family built on BG_EException: the base class tags itself with its own
 * simple name, and its nested DeviceNameExists and DestinationOutsideAgentContainerException carry
 * one string as data and retag themselves with their own names. Each class wraps its parent's
 * packed form in a header and trailer bearing a fixed class name, so a nested exception is written
 * as DEV_EException header, BG_EException header, base fields, BG_EException trailer,
 * DEV_EException trailer. Unpacking must read the same nesting in the same order.
 */
package com.dorviza.server.dev.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;

public class DEV_EException extends BG_EException {
	public DEV_EException () {
		super();
		SetSubClassName(DEV_EException.class.getSimpleName());
	}

	//-----------------------------------------------------------------------------
	// Specific exceptions
	//-----------------------------------------------------------------------------
	public static class DeviceNameExists extends DEV_EException {
		/**
		 * super() first tags the sub class name as DEV_EException; the later SetSubClassName call
		 * replaces it with this nested class's name.
		 */
		public DeviceNameExists (String pName) {
			super();
			SetData( pName );
			SetSubClassName(DEV_EException.DeviceNameExists.class.getSimpleName());
		}
		/**
		 * Leaves the data unset and the sub class name as DEV_EException, as set by the parent
		 * constructor.
		 */
		public DeviceNameExists () {
			super();
		}
		/**
		 * Casts the stored data to String, so data of any other type throws ClassCastException.
		 */
		public String getName () {
			return (String) GetData();
		}


		//-----------------------------------------------------------------------------
		// Packing (serializing)
		//-----------------------------------------------------------------------------
		@Override
		public void BG_Pack(BG_IOutputStream pOutStream) throws IOException {
			// The DEV_EException header goes outside the BG_EException header that super.BG_Pack
			// writes, giving two nested layers.
			pOutStream.InsertClassHeader(DEV_EException.class.getSimpleName());
			super.BG_Pack(pOutStream);
			pOutStream.InsertClassTrailer(DEV_EException.class.getSimpleName());
		}

		//-----------------------------------------------------------------------------
		// Unpacking (un-serializing)
		//-----------------------------------------------------------------------------
		@Override
		public void BG_UnPack(BG_IInputStream pInStream) throws IOException {
			// Mirrors BG_Pack: the outer DEV_EException header must be read before the parent
			// reads its own BG_EException header.
			pInStream.ExtractClassHeader(DEV_EException.class.getSimpleName());
			super.BG_UnPack(pInStream);
			pInStream.ExtractClassTrailer(DEV_EException.class.getSimpleName());
		}

	}

	//-----------------------------------------------------------------------------
	// Specific exceptions
	//-----------------------------------------------------------------------------
	public static class DestinationOutsideAgentContainerException extends DEV_EException {
		/**
		 * Same tagging as DeviceNameExists, with the destination string stored as the data.
		 */
		public DestinationOutsideAgentContainerException (String pDestination) {
			super();
			SetData( pDestination );
			SetSubClassName(DEV_EException.DestinationOutsideAgentContainerException.class.getSimpleName());
		}
		public DestinationOutsideAgentContainerException () {
			super();
		}
		public String getDestination () {
			return (String) GetData();
		}


		//-----------------------------------------------------------------------------
		// Packing (serializing)
		//-----------------------------------------------------------------------------
		@Override
		public void BG_Pack(BG_IOutputStream pOutStream) throws IOException {
			pOutStream.InsertClassHeader(DEV_EException.class.getSimpleName());
			super.BG_Pack(pOutStream);
			pOutStream.InsertClassTrailer(DEV_EException.class.getSimpleName());
		}

		//-----------------------------------------------------------------------------
		// Unpacking (un-serializing)
		//-----------------------------------------------------------------------------
		@Override
		public void BG_UnPack(BG_IInputStream pInStream) throws IOException {
			pInStream.ExtractClassHeader(DEV_EException.class.getSimpleName());
			super.BG_UnPack(pInStream);
			pInStream.ExtractClassTrailer(DEV_EException.class.getSimpleName());
		}

	}

	
	//-----------------------------------------------------------------------------
	// Packing (serializing)
	//-----------------------------------------------------------------------------
	@Override
	public void BG_Pack(BG_IOutputStream pOutStream) throws IOException {
		// Wraps the BG_EException fields in a BG_EException header and trailer; the nested classes
		// add one more layer around this.
		pOutStream.InsertClassHeader(BG_EException.class.getSimpleName());
		super.BG_Pack(pOutStream);
		pOutStream.InsertClassTrailer(BG_EException.class.getSimpleName());
	}

	//-----------------------------------------------------------------------------
	// Unpacking (un-serializing)
	//-----------------------------------------------------------------------------
	@Override
	public void BG_UnPack(BG_IInputStream pInStream) throws IOException {
		pInStream.ExtractClassHeader(BG_EException.class.getSimpleName());
		super.BG_UnPack(pInStream);
		pInStream.ExtractClassTrailer(BG_EException.class.getSimpleName());
	}
}
