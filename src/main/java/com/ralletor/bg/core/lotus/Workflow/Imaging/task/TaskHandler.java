/*
 * Runs the task wrapper for PM_TServer on a daemon thread and exits the JVM when the wrapper
 * returns or fails.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

class TaskHandler implements Runnable
{

	private Thread	iThread;
	private String iServerName;
	
	void start(String aServerName)
	{
		// A second start call is ignored while a thread exists.
		if (iThread == null)
		{
			iServerName = aServerName;
			iThread = new Thread(this, iServerName);
			iThread.setDaemon(true);
			iThread.start();
		}
	}
		
	public void run()
	{
		try
		{
			TW_TTask.Init(new String[] {}, PM_TServer.class.getName(), iServerName, true, -1);
			}
			catch (Exception e)
			{
			}
			iThread = null;
			// Status 1 is used whether Init returned normally or threw.
			System.exit(1);
	}
	
}
