/*
 * Package-private callback handed the TGFS_TTaskLaunchRequest that was launched.
 */
package com.ralletor.bg.core.server.ui.tgf;

interface TGFS_ITaskLaunchListener

{
	public void TaskLaunched(TGFS_TTaskLaunchRequest launchRequest);
}
