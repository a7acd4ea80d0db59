package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskShutDownHandler;

import java.util.Date;

/** This class is a handler to react to the ShutDown command of the monitor.
 ** The task is to shut down the server software
 **/

final class MRG_TMergerServerShutDownHandler implements TW_ITaskShutDownHandler
{
	MRG_TBGMMergerServer iServer;

	//====================	CONSTRUCTOR ==============================================================
	
	MRG_TMergerServerShutDownHandler(MRG_TBGMMergerServer aServer)
	{
		iServer = aServer;
	}

	//====================	Methods	 ==============================================================
	
	public boolean ShutDown()
	{
		MRG_TDBG.TypeC(2, this, "ShutDown received ");		
	    iServer.Log(0, "Shutdown received at " + new Date());
		
		// Each component is shut down only if it was created, in this order: worker, merger
		// interface, contents provider.
		if (iServer.iWorker != null)
			iServer.iWorker.ShutDown();
		
		if (iServer.iMergerInterface != null)
			iServer.iMergerInterface.ShutDown();
		
		if (iServer.iContentsProvider != null)
			iServer.iContentsProvider.ShutDown();

		try
		{
			// Waits for the monitors thread to end before reporting completion.
			iServer.iMonitorsThread.join();
		}
		catch (Exception ex)
		{
			// A failed join is only printed, and shutdown still reports true.
			ex.printStackTrace();
		}
		
		MRG_TDBG.TypeC(2, this, "ShutDown done ");		
		return true;
	}
}
