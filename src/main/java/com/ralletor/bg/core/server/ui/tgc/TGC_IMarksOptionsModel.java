/*
 * Reads and writes the named options of a marks task, and gives access to its public parameters
 * model and marks templates.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

public interface TGC_IMarksOptionsModel
{
	/**
	 * Interface fields are implicitly static and final, so this is a constant although final is
	 * not written.
	 */
	public static String MarksTaskName = "batchbrix.marks";
	
	// Common options
	public Object getMarksOption(String option);
	public Object setMarksOption(String option, Object value);
	public TGFS_TPublicParametersModel getPublicParametersModel();

	// Other options
	public T_TName getMarksTemplates(); 
}
