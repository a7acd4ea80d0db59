/*
 * Returns task information as a BG_TTree, and may throw any Exception.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;

interface TGFS_ITaskInfoProvider
{
	public BG_TTree GetTaskInfo() throws Exception;
}
