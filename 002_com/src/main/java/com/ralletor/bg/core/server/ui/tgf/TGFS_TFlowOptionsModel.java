/*
 * Holds the options models of a flow's steps and passes most calls on to each non-null model;
 * launch checks either combine the models' answers or ask only the first model.
 * SetAbstractOptionsModel must run before the other calls. It flags the first non-null model and
 * registers F2D models as device-state listeners on the shared TGFS_TFripInfo instance. Reset
 * undoes both and drops the array. Flow-step names are matched to models by task name plus an
 * occurrence count.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;

import java.util.ArrayList;
import java.util.Hashtable;

class TGFS_TFlowOptionsModel
{
	private TGF_TAbstractOptionsModel[] iModels;
	
	TGFS_TFlowOptionsModel()
	{
		super();
		iModels = null;
	}
	
	void SetAbstractOptionsModel(TGF_TAbstractOptionsModel[] aModels)
	{
		iModels = aModels;
		// mark the first non-null model as first
		if (iModels != null)
		{
			boolean first = true;
			for (int i=0; i<iModels.length; i++)
			{
				if (iModels[i] != null)
				{
					iModels[i].SetFirst(first);
					// Only the first non-null entry gets true; for [null, A, B], A is first and B
					// is not.
					first = false;
					// F2D models listen to the fripinfo for device state changes
					if (iModels[i].IsF2D())
					{
						TGFS_TFripInfo.GetInstance().AddDeviceStateListener(iModels[i]);
					}
				}
			}
		}
	}
	
	void Reset()
	{
		if (iModels != null)
		{
			// detach the models from their main
			for (int i=0; i<iModels.length; i++)
			{
				if (iModels[i] != null)
				{
					iModels[i].setMain(null);
					if (iModels[i].IsF2D())
					{
						TGFS_TFripInfo.GetInstance().RemoveDeviceStateListener(iModels[i]);
					}
				}
			}
		}
		// Listeners are removed before the array is cleared, because afterwards nothing here
		// refers to the models to unregister them.
		iModels = null;
	}
	
	void SetJobFolder(BG_TJFRef aJobFolderRef)
	{
		if (iModels != null)
		{
			for (int i=0; i<iModels.length; i++)
			{
				if (iModels[i] != null) iModels[i].SetJobFolder(aJobFolderRef);
			}
		}
	}

	boolean IsChain()
	{
		if (iModels == null) return false;
		return iModels.length > 1;
	}
	
	void NewOptions(Hashtable aJobParams) throws Exception
	{
		if (iModels == null) return;
		
		ArrayList list = null;
		for (int i=0; i<iModels.length; i++)
		{
			if (iModels[i] != null)
			{
				TGFS_TMainForFlowStep main = (TGFS_TMainForFlowStep)iModels[i].getMain();
				if (aJobParams != null)
				{
					// The parameters are keyed by the task name of the step's ticket; a task with
					// no entry gets a null list.
					list = (ArrayList)aJobParams.get(main.GetTicket().TaskName());
				}
				// apply the job params of the flowstep's task to its model
				iModels[i].SetAppliedJobParams(list);
				iModels[i].$newOptions();
			}
		}
	}

	void $getLaunchOptions(boolean aWithOptions)
	{
		if (iModels == null) return;
		
		for (int i=0; i<iModels.length; i++)
		{
			if (iModels[i] != null)
			{
				iModels[i].$getLaunchOptions(aWithOptions);
			}
		}
	}

	boolean NeedImmediateLaunching()
	{
		boolean result = false;
		if (iModels == null) return result;
		
		for (int i=0; i<iModels.length; i++)
		{
			// A null entry counts as not needing launch, and the loop stops at the first model
			// that does.
			result = iModels[i] != null && iModels[i].NeedImmediateLaunching();
			if (result) break;
		}
		return result;
	}

	boolean OKToLaunch() throws Exception
	{
		boolean result = true;
		if (iModels == null) return result;
		
		for (int i=0; i<iModels.length; i++)
		{
			// A null entry counts as OK, and the first model that refuses ends the check with
			// false.
			result = iModels[i] == null || iModels[i].OKToLaunch();
			if (!result) break;
		}
		return result;
	}
	
	boolean NeedInputSection()
	{
		// Without models, the input section is treated as needed.
		if (iModels == null) return true;
		// only the first is checked
		return iModels[0].NeedInputSection();
	}
	
	AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aFileInfos, AT_TTicket aTargetTicket, TGFS_ITaskLaunchOptionsModel aInputOptionsModel)
	{
		if (iModels == null) return null;
		// only the first launches
		return iModels[0].TicketsToLaunch(aFileInfos, aTargetTicket, aInputOptionsModel);
	}
	
	void SaveOutputInTicket()
	{
		if (iModels == null) return;
		for (int i = 0; i < iModels.length; i++) 
		{
			try
			{
				TGFS_TMainForFlowStep main = (TGFS_TMainForFlowStep)iModels[i].getMain();
				if (main != null)
				{
					main.SaveOutputInTicket();
				}
			}
			catch (Exception e)
			{
				// A failing step is only printed, so the remaining steps still save their output.
				e.printStackTrace();
			}
		}
	}

	TGF_TAbstractOptionsModel getModelForFlowStep(String aFlowstepName)
	{
		TGF_TAbstractOptionsModel result = null;
		if (iModels == null) return result;
		// The occurrence from OccurTaskName picks among models sharing a task name: with tasks X,
		// Y, X and occurrence 1, n is 0 at index 0 and 1 at index 2, so index 2 is returned.
		int occ = TGFS_TTicketStepModel.OccurTaskName(aFlowstepName);
		String taskName = TGFS_TTicketStepModel.RealTaskName(aFlowstepName);
		for (int i = 0, n = 0; i < iModels.length; i++) 
		{
			if (iModels[i] != null && taskName.equals(((TGFS_TMainForFlowStep)iModels[i].getMain()).GetTicket().TaskName()))
			{
				if (occ == n++)
				{
					result = iModels[i];
					break;
				}
			}
		}
		return result;
	}
}
