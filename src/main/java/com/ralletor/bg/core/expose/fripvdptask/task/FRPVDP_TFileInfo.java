/*
 * Asks the file server for a file's horizontal and vertical size and its four margins, then
 * converts each from millimetres to mils so that two files can be compared field by field.
 */
package com.ralletor.bg.core.expose.fripvdptask.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

import java.util.Hashtable;

class FRPVDP_TFileInfo {

	/**
	 * Queries the file server for the size and margins of a file
	 * @param fURL
	 * @throws Exception
	 */
	public FRPVDP_TFileInfo(BG_TURL fURL) throws Exception {
		//Get info
		FS_TProxy fs = new FS_TProxy(TW_TTask.BGServerHost());
		Hashtable fileFields = new Hashtable();
 		// Each requested key maps to the shared null marker, and the result is read back under the
 		// same keys.
 		BG_TAnyNull aAnyNULL = BG_TAnyNull.sInstance;
		fileFields.put("HSize", aAnyNULL);
		fileFields.put("VSize", aAnyNULL);
		fileFields.put("LeftMargin", aAnyNULL);
		fileFields.put("BottomMargin", aAnyNULL);
		fileFields.put("RightMargin", aAnyNULL);
		fileFields.put("TopMargin", aAnyNULL);
 		Hashtable htFileInfo = fs.Query(fURL, fileFields);
		//Convert info
		iHSize = mm2mil((Double)htFileInfo.get("HSize"));
		iVSize = mm2mil((Double)htFileInfo.get("VSize"));
		
		iML = mm2mil((Double)htFileInfo.get("LeftMargin"));
		iMB = mm2mil((Double)htFileInfo.get("BottomMargin"));
		iMR = mm2mil((Double)htFileInfo.get("RightMargin"));
		iMT = mm2mil((Double)htFileInfo.get("TopMargin"));
	}
	
	/**
	 * Takes this class as its parameter, so it overloads Object.equals rather than overriding it,
	 * and compares all six doubles with exact ==.
	 */
	public boolean equals(FRPVDP_TFileInfo thatFileInfo) {
		return (	( iHSize == thatFileInfo.iHSize ) &&
					( iVSize == thatFileInfo.iVSize ) &&
					( iML == thatFileInfo.iML ) &&
					( iMB == thatFileInfo.iMB ) &&
					( iMR == thatFileInfo.iMR ) &&
					( iMT == thatFileInfo.iMT )
		);
	}
	
	protected double mm2mil(double d) {
		// For example, 25.4 mm gives 1000 mils and 10 mm gives about 393.7.
		return d*1000.0/25.4;
	}

	public double iHSize;
	public double iVSize;
	
	public double iML;
	public double iMB;
	public double iMR;
	public double iMT;
}
