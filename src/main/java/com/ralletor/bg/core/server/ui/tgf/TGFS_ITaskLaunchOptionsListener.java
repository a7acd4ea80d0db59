/*
 * Callback given a TGFS_ITaskLaunchOptionsModel and a name string.
 */
package com.ralletor.bg.core.server.ui.tgf;

interface TGFS_ITaskLaunchOptionsListener
{
	public void TaskLaunchOptionsChanged(
			TGFS_ITaskLaunchOptionsModel model,
			String name);
}
