/*
 * Lets SWFT components open a child or parent workflow by ID, and launch.
 */
package com.ralletor.bg.core.server.ui.tgf;

public interface TGFS_ISWFTContext
{
	public void openChildWorkflow(String aID);
	public void openParentWorkflow(String aID);
    public void doLaunch();
}
