package com.ralletor.bg.core.ftp.task;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

class FtpTaskCancelHandler implements TW_ITaskCancelHandler
{
	/**
	Interrupts the thread executing the named task, unless the server is shutting down.
	*/
	public boolean Cancel(String apTaskName)
	{
		try
		{
			// A cancel during shutdown does nothing but still reports success.
			if (!TW_TTask.ShuttingDown()) 
			{
				TW_TTask lTask = new TW_TTask(apTaskName);
				lTask.AddMessage("INFO", "cancel request was received on " + Thread.currentThread().getName());
				lTask.GetExecutingThread().interrupt();
			}
		}
		catch (Throwable lThrowable) {}
		
		return (true);
	}
}
