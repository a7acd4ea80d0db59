/*
 * Holds the current file selection as an array, putting a shared empty BG_TFileInfo array in place
 * of null, and returns either the live array or a copy typed as BG_TFileInfo[].
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;

class TGFS_TDataInputModel {
	private static BG_TFileInfo[] sNoInputs = new BG_TFileInfo[0];

	private Object[] iData = (Object[]) sNoInputs;

	TGFS_TDataInputModel() {
	}

	// note: return value must be cast to BG_TFileInfo [] 
	Object[] getData() {
		return iData != null ? iData : sNoInputs;
	}

	void FileSelectionChanged(Object[] aNewInputs) {
		if (aNewInputs == null)
			aNewInputs = (Object[]) sNoInputs;
		// Arrays compare by identity here, so the field is replaced unless the very same array
		// object is passed in.
		if (iData == null || !iData.equals(aNewInputs))
			iData = aNewInputs;
	}

	Object[] getInputDataCopy() {
		if (iData == null)
			return null;
		// Any element that is not a BG_TFileInfo makes arraycopy throw ArrayStoreException.
		BG_TFileInfo[] res = new BG_TFileInfo[iData.length];
		System.arraycopy(iData, 0, res, 0, iData.length);
		return (Object[]) res;
	}

}
