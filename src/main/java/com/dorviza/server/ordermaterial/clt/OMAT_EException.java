/*
 * Defines this package's exception type and one subtype that carries a conflicting order material
 * name as its data. At each level, packing writes a class header and trailer around the parent's
 * packing, and unpacking expects the same nesting. For OrderMaterialNameExists the stream holds
 * the OMAT_EException header, then the BG_EException header, the base data, the BG_EException
 * trailer, and finally the OMAT_EException trailer.
 */
package com.dorviza.server.ordermaterial.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;

public class OMAT_EException extends BG_EException {
	public OMAT_EException() {
		super();
		// Records this class's simple name as the subclass name through the base type.
		SetSubClassName(OMAT_EException.class.getSimpleName());	
	}
	
	public void BG_Pack(BG_IOutputStream aOut) throws IOException {
		// The header and trailer use the parent's simple name, and BG_UnPack expects that same
		// name.
		aOut.InsertClassHeader(BG_EException.class.getSimpleName());
		super.BG_Pack(aOut);
		aOut.InsertClassTrailer(BG_EException.class.getSimpleName());		
	}
	  
	public void BG_UnPack(BG_IInputStream aIn) throws IOException {
		aIn.ExtractClassHeader(BG_EException.class.getSimpleName());
		super.BG_UnPack(aIn);
		aIn.ExtractClassTrailer(BG_EException.class.getSimpleName());		
	}
	
    public static class OrderMaterialNameExists extends OMAT_EException {
    	
    	public OrderMaterialNameExists() {
    		super();
    		SetSubClassName(OrderMaterialNameExists.class.getSimpleName());
    	}
    	
    	public OrderMaterialNameExists(String pName) {
    		// Runs the no-argument constructor first, so the subclass name is set before the name
    		// is stored as data.
    		this();
    		SetData(pName);
    	}
    	    	
	   /**
	     * Returns the order material name stored in the exception data
	     */
	    public String getName() {
	        // The cast holds only when the data was set by the String constructor.
	        return (String)GetData();
	    }

    	public void BG_Pack(BG_IOutputStream aOut) throws IOException {
    		aOut.InsertClassHeader(OMAT_EException.class.getSimpleName());
    		super.BG_Pack(aOut);
    		aOut.InsertClassTrailer(OMAT_EException.class.getSimpleName());
    	}
    	  
    	public void BG_UnPack(BG_IInputStream aIn) throws IOException {
    		aIn.ExtractClassHeader(OMAT_EException.class.getSimpleName());
    		super.BG_UnPack(aIn);
    		aIn.ExtractClassTrailer(OMAT_EException.class.getSimpleName());
    	}
    }
}
