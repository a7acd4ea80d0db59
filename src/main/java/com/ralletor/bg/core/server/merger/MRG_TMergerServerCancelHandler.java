package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;

/** This class is a handler to react on maintenance commands of the operator
 ** The main task is to cancel a task.
 **/

final class MRG_TMergerServerCancelHandler implements TW_ITaskCancelHandler
{
	MRG_TBGMMergerServer iServer;	
	
	//====================	CONSTRUCTOR ==============================================================

	MRG_TMergerServerCancelHandler(MRG_TBGMMergerServer aServer)
	{
		iServer = aServer;
	}
	
	
	//====================	Methods	 ==============================================================
	
	public boolean Cancel(String aJobId)
	{
		// Cancellation is only passed on to the server here.
		MRG_TDBG.TypeC(2, this, "cancelation request received for ", aJobId);
		iServer.CancelMainTask(aJobId);
		// This is always false, even after the cancel request has been forwarded.
		return false;
	}

}
