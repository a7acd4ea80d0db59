/*
 * Answers license questions for imaging output by building license identifiers from the
 * technology, output format and page size, and passing each to the subclass's checkLicense.
 * isTechnologySupported checks a license only for "Crystal". The two size methods map some formats
 * to others before building the identifier.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

abstract class ImagingAccess {

	//*****
	//Footprint technology support
	//*****
	public boolean isTechnologySupported(String nTechnology) {
		//return true is technology is supported
		boolean isSupported = true;
		// check technology
		
		final String licence_name = "rss" + "crc" +  "00" + "wspm";
		// Any technology other than "Crystal" (case-insensitive) is reported as supported without
		// a license check.
		if (nTechnology.equalsIgnoreCase("Crystal"))
			isSupported =this.checkLicense(licence_name);
		return isSupported;
	}
	
	//*****
	//Footprint maximum output image support
	//*****
	public boolean hasUnlimitedSizeLicense(String nOutputFormat)  {
		//return true if the output format allows unlimited size.
		String format;
		format = nOutputFormat;
		// "jpeg" is checked under the "tiff" identifier and "lenx" under "len"; other formats are
		// used as given.
		if (nOutputFormat.equalsIgnoreCase("jpeg")) {
			format = "tiff";
		}
		else if (nOutputFormat.equalsIgnoreCase("lenx")) {
			format = "len";
		}
		
		final String licence_name = "iepm" + format + "output";
		return this.checkLicense(licence_name);
	}
	
	public boolean hasSizeLicense(String nOutputFormat, double nOutputWidth, double nOutputWeight ) {
		boolean result = false;
		try
	    {
	        String format;
	        format = nOutputFormat;
	        if (nOutputFormat.equalsIgnoreCase("len")  || nOutputFormat.equalsIgnoreCase("lenx")) {
	            format = "cdi";
	        }
	        
	        // width is the larger dimension, height the smaller one
	        double width;
	        double height;
	        // Orders the two dimensions so one table check works in either orientation, e.g. 20 x
	        // 29 becomes width 29, height 20.
	        if(nOutputWidth < nOutputWeight ) {
	        	width = nOutputWeight;
	        	height = nOutputWidth;
	        }
	        else {
	        	width = nOutputWidth;
	        	height = nOutputWeight;
	        }
	        
	        int[] SIZES1 = {25,24,21,17} ;
	        int[] SIZES2 = {30,20,20,12} ;
	        
	        assert(SIZES1.length== SIZES2.length) ;
	        int[] SIZES1_S = SIZES1.clone() ;
	        int[] SIZES2_S = SIZES2.clone() ;     
	        // Swaps each pair in the copies so the first value is the larger, while the license
	        // name keeps the unswapped SIZES1/SIZES2 order.
	        for (int i =0 ; i< (SIZES1_S.length); i++ ) {
	         if (SIZES1_S[i] < SIZES2_S[i] ) {
	             int temp = SIZES1_S[i];
	             SIZES1_S[i]  = SIZES2_S[i];
	             SIZES2_S[i]  = temp;
	         }
	        }
	        
	        int i = 0 ;
	        // Pairs are tried in table order, stopping at the first granted license; 0.5 is
	        // allowed above each size. Example: 29 x 20 fits 30/25, so "iepm" + format + "2530" is
	        // checked.
	        while (i< SIZES1_S.length  &&  result == false) {
	            double sz1 = SIZES1_S[i];
	            double sz2 = SIZES2_S[i];
	            if (width < (sz1+0.5) && height < (sz2+0.5)) {
	                final String name = "iepm" + format + Integer.toString(SIZES1[i]) + Integer.toString(SIZES2[i]);
	                result = this. checkLicense(name);
	            }
	            i = i + 1 ;
	       }    
	    }
	    catch(Exception  e)
	    {
	    }
	    return result;
	}
	

	public boolean sizeLicenseExists(String nOutputFormat) {
		//return true if the output format must use size licence.
		boolean exists = false;
		// Only "len" returns true; "lenx" does not.
		if(nOutputFormat.equalsIgnoreCase("len")) {
			exists = true;
		}
		
		return exists;
	}
	
	abstract boolean checkLicense(final String id );
}
