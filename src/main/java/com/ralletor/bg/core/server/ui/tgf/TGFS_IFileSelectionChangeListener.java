/*
 * Callback given the newly selected BG_TFileInfo array; it may throw any Exception.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;

public interface TGFS_IFileSelectionChangeListener
{
	public void FileSelectionChanged(BG_TFileInfo [] fileinfos)
			throws Exception;
}
