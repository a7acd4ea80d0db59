package com.ralletor.bg.core.lotus.Workflow.Imaging.task.Utils;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.Hashtable;

/**
 * Picks an IFileInfo implementation from the "Type" that the file server reports for the URL.
 */
public class FileInfoFactory {
	
	//--------------------------------------------------------------------------
	private FS_TProxy 	iFsProxy;
	private String 		iServerName;
	
	//--------------------------------------------------------------------------
	public FileInfoFactory (FS_TProxy inpFsProxy, String inpServerName) {
		this.iFsProxy 			= inpFsProxy;
		this.iServerName		= inpServerName;
	}

	/**
	 * Without a server name, PDF files are not asked of the PDFFileInfoServer.
	 */
	public FileInfoFactory (FS_TProxy inpFsProxy) {
		this(inpFsProxy, null);
	}

	//--------------------------------------------------------------------------
	public IFileInfo getFileInfo (BG_TURL inpUrl) throws Exception {
		IFileInfo 			fileInfo 		= null;	
		Object 			o;
		
		
		//get the filetype to determine what kind of filetype handler can be used
		String[] 			keys = {"Type"};
		// The query result must contain "Type", or this line throws.
		Hashtable			fileInfoQuery = iFsProxy.Query(inpUrl, keys);
		String				fileType = fileInfoQuery.get("Type").toString();
		
		if(fileType == null){
			throw new Exception("Unknown File Type");
		}
			//create the apropriate handler
		if(fileType.equalsIgnoreCase("JDF")){
			try{
				o = new JdfFileInfo(iFsProxy, inpUrl);
			}catch(Exception e){
				// Any failure while building the handler is rethrown with the input URL in the
				// message, and the original cause is dropped.
				throw new Exception("Could not get file info for input file '" + inpUrl.toString() + "'");
			}			
		}else{
			//use pdffileinfo unless there is a specific handler for the filetype
			try{					
				// Every type other than JDF, compared case-insensitively, goes to PdfFileInfo.
				o = new PdfFileInfo(iFsProxy, iServerName, inpUrl);
			}catch(Exception e){
				throw new Exception("Could not get file info for input file '" + inpUrl.toString() + "'");
			}
		}
		
			fileInfo = (IFileInfo)o;

		
		return fileInfo;
	}
}
