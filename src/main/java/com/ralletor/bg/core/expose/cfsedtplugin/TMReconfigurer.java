/*
 * Runs a Task Manager reconfigure on its own thread, one run at a time under the class lock, then
 * hides the info box.
 */
package com.ralletor.bg.core.expose.cfsedtplugin;

import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;

class TMReconfigurer implements Runnable
{
	TMReconfigurer() {}
	public void run()
	{
		Thread.yield();
		synchronized(TMReconfigurer.class)
		{
			try
			{
				Finder.getTaskMgrServer().Reconfigure();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		Msg.hideInfoBox();
	}
}
