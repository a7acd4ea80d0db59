package com.ralletor.bg.core.server.products.bs.task.rmp;

/**
 * A constant list of {@link com.ralletor.bg.core.server.products.bs.task.rmp.task.RMP_TTask} option names.
 * 
 */

public final class RMP_TOptionNames
{

	/**
	 * Constants only. Both options are read as Boolean, and a missing key means true.
	 */
	private RMP_TOptionNames()
	{

	}

	/**
	 * (BOOLEAN - DEFAULT: TRUE)<br/>
	 * Removes the part's files.
	 */
	public final static String sRemoveFile = "REMOVE_FILE";

	/**
	 * (BOOLEAN - DEFAULT: TRUE)<br/>
	 * Removes the part's datazone.
	 */
	public final static String sRemoveDataZone = "REMOVE_DATAZONE";

}
