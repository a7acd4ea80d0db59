/*
 * Turns an array of BG_TFileInfo into an untyped array of link objects.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;

public interface TGFS_IFile2JobLinker
{
	public Object [] GetFile2JobLinks(BG_TFileInfo [] fileinfos);
}
