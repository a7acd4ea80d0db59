package com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of an output folder that already bear a given output file name (case is
 * ignored, as on the file servers of the DFE). Used by IE_TJDFHandler to find a free name.
 */
class dfeFilenameFilter implements FilenameFilter
{
	/** Output file template the name was made from. */
	private String iBaseURL;
	/** File name looked for. */
	private String iFileName;

	/**
	 * @param aBaseURL output file template the name was made from
	 * @param aFileName file name looked for
	 */
	dfeFilenameFilter(String aBaseURL, String aFileName)
	{
		iBaseURL = aBaseURL;
		iFileName = aFileName;
	}

	public boolean accept(File aDir, String aName)
	{
		return iFileName != null && iFileName.equalsIgnoreCase(aName);
	}

	public String toString()
	{
		return iFileName + " (" + iBaseURL + ")";
	}
}
