package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;

/**
 * Provides input file data.
 */

public interface TGFS_IDataInputProvider {
	/**
	 * Supplies the current input files as an array of file infos.
	 */
	public BG_TFileInfo[] getData();
};
