/*
 * Declares a read-only view of a file's properties (type, pages, page size, bleed margins, scale,
 * inks, dependencies and flags), so PDF and JDF inputs can be handled alike once FileInfoFactory
 * has picked the implementation from the file server's Type query.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task.Utils;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The IFileInfo interface defines the interface to get information of the files dependencies
 * 
 */

public interface IFileInfo {
	
	public String getFileType() throws Exception;
	public BG_TUInt32 getNumberOfPages() throws Exception;
	/**
	 * Callers must expect an exception here, since JdfFileInfo always throws while PdfFileInfo
	 * returns an empty vector.
	 */
	public Vector<BG_TUInt32> getPages() throws Exception;
	
	public double getHSize() throws Exception;
	public double getVSize() throws Exception;

	public double getLeftMargin() throws Exception;
	public double getRightMargin() throws Exception;
	public double getTopMargin() throws Exception;
	public double getBottomMargin() throws Exception;

	public double getHScale() throws Exception;
	public double getVScale() throws Exception;
	
	public Vector<Hashtable<String, Object>> getInks() throws Exception;
	public Vector<String> getUsedInks() throws Exception;

	public BG_TList getDependencies() throws Exception;
	public Boolean getScreenReg() throws Exception;
	
	Boolean isProxy() throws Exception;
	Vector<Hashtable> getSurfacesInfo() throws Exception;

	/**
	 * May return null, as JdfFileInfo always does.
	 */
	Hashtable getColorSpace() throws Exception;
}
