package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

public class MRG_TAddMergeTask extends TW_TTask
{
	private static MRG_TBGMMergerServer sServer;
	static void SetServer(MRG_TBGMMergerServer pServer)
	{	
		sServer= pServer;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralletor.bg.core.server.taskwrapper.TW_TTask#Execute(com.ralletor.bg.core.server.ticket.AT_TTicket)
	 */
	public int Execute(AT_TTicket pRipTicket)
		throws Exception
	{
		/* Remove the ink remapping information and put the remapped
		 * ink names in InkSelection.
		 */	
		Hashtable lTiOptions= pRipTicket.Parameters();
		// InkSelection is overwritten only when a remapped selection exists. Otherwise the
		// original selection stays.
		lTiOptions.remove("InkRemapInfo");
		Object lLCops= lTiOptions.remove("RemappedInkSelection");
		if (lLCops != null)
		{
			lTiOptions.put("InkSelection",lLCops);
		}

		/* Indicate that the output of the merger engine must be in PSATES
		 */
		pRipTicket.TaskInfo().put("PSATES", Boolean.TRUE);
		// SetServer must have been called first, since sServer is static and shared by every task.
		return sServer.Execute(this, pRipTicket);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralletor.bg.core.server.taskwrapper.TW_TTask#IsCaptureOutput()
	 */
	public boolean IsCaptureOutput()
	{
		return false;
	}

}
