/*
 * Grx plug-in that fills its inherited type list with the single type ArtP.
 */
package com.ralletor.bg.core.server.ui.tgc;

import java.util.Vector;

public class TGC_TAPPlugIn extends TGC_TGrxPlugIn {

	private static String sTypes[] = { "ArtP" }; //$NON-NLS-1$

	public TGC_TAPPlugIn() {
		super();
        // Sized one larger than the type table, so for one type the capacity is two.
        iTypes = new Vector(1 + (sTypes.length));
        for(int i=0;i<sTypes.length;i++) {
        	iTypes.addElement(sTypes[i]);
        }
	}
}
