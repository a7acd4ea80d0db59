package com.ralletor.bg.core.lotus.Workflow.Imaging.task.Utils;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

/**
 * This is a simple implementation of a facotry utility wich is used to create JDFFileInfo and PdfFileInfo objects.
 * 
 */

public class FileInfoFactory {

	/**
	 * Used for the type query and handed unchanged to every JdfFileInfo and PdfFileInfo this
	 * factory creates.
	 */
	private FS_TProxy iFsProxy;

	public FileInfoFactory(FS_TProxy FsProxy) {
		iFsProxy = FsProxy;
	}

	/**
	 * Returns a FileInfo object, containing information of the chosen URL file. The FileInfo object is of either type JdfFileInfo or PdfFileInfo.
	 */
	public IFileInfo getFileInfo(BG_TURL aURL) throws Exception {
		IFileInfo lfi = null;

		String[] ss = new String[] { "Type" };
		// Only the "Type" key is queried here; the full file info is fetched later by PdfFileInfo
		// itself.
		String type = iFsProxy.Query(aURL, ss).get("Type").toString();

		if (type == null) {
			throw new Exception("Unknown File Type");
		} else if (type.equalsIgnoreCase("JDF")) {
			lfi = new JdfFileInfo(iFsProxy, aURL);
		} else {
			lfi = new PdfFileInfo(iFsProxy, aURL);
		}
		return lfi;
	}
}
