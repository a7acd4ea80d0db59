/*
 * Package-private listener with two argument-less callbacks, update and launch.
 */
package com.ralletor.bg.core.server.ui.tgf;

interface TGFS_IModelListener
{
	public void update();
	public void launch();
}
