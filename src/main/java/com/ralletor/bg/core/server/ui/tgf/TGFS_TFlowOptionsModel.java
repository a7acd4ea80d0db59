/*
 * Treats the options models of a flow's steps as one unit. SetAbstractOptionsModel stores the
 * array, marks the first non-null model and subscribes F2D models to device-state events. Reset
 * undoes that subscription before dropping the array. Most calls skip null slots and forward to
 * each model in array order. The launch checks combine the models' answers (any model needing
 * immediate launch, all models OK to launch), while NeedInputSection and TicketsToLaunch ask only
 * the first non-null model.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;

class TGFS_TFlowOptionsModel
{
	private TGF_TAbstractOptionsModel[] iModels = null;
	
	void SetAbstractOptionsModel(TGF_TAbstractOptionsModel[] aModels)
	{
		iModels = aModels;
		if (iModels != null)
		{
			// Only the first non-null entry gets true, so leading null slots do not take the first
			// role: {null, A, B} marks A first.
			boolean bFirst = true;
			for (int i = 0; i < iModels.length; i++)
				if (iModels[i] != null)
				{
					iModels[i].SetFirst(bFirst);
					bFirst = false;
					if (iModels[i].IsF2D())
					{
						TGFS_TFripInfo.GetInstance().AddDeviceStateListener(iModels[i]);
					}
				}
		}
	}
	
	void Reset()
	{
		if (iModels != null)
			for (int i = 0; i < iModels.length; i++)
				if (iModels[i] != null)
				{
					// Reset should run before a new array is set, so that F2D models subscribed in
					// SetAbstractOptionsModel are unsubscribed from the shared device-state
					// source.
					iModels[i].setMain(null);
					if(iModels[i].IsF2D())
					{
						TGFS_TFripInfo.GetInstance().RemoveDeviceStateListener(iModels[i]);
					}
				}
		iModels = null;
	}
	
	void SetJobFolder(BG_TJFRef aRef)
	{
		if(iModels != null)
			for(int i = 0; i < iModels.length; ++i)
				if(iModels[i] != null)
					iModels[i].SetJobFolder(aRef);
	}
	
	boolean IsChain()
	{
		if(iModels == null)
			return false;
		// Null slots count toward the length, so {A, null} is still a chain.
		return iModels.length>1;
	}
	
	void newOptions(java.util.Hashtable apParams) throws Exception
	{
		if(iModels == null)
			return;
		// Declared outside the loop; when apParams is null every step gets null.
		java.util.ArrayList lpParams=null;
		for (int i = 0; i < iModels.length; i++)
			if(iModels[i] != null)
			{
				TGFS_TMainForFlowStep main = (TGFS_TMainForFlowStep)iModels[i].getMain();
				if(apParams!=null)
					lpParams=(java.util.ArrayList)apParams.get(main.GetTicket().TaskName());
				iModels[i].SetAppliedJobParams(lpParams);
				iModels[i].$newOptions();
			}
	}
	
	void $getLaunchOptions(boolean aFirstInputSection)
	{
		if(iModels == null)
			return;
		for (int i = 0; i < iModels.length; i++)
			if(iModels[i] != null)
				iModels[i].$getLaunchOptions(aFirstInputSection);
	}

	boolean NeedImmediateLaunching()
	{
		boolean b = false;
		if(iModels == null)
			return b;
		for (int i = 0; i < iModels.length; i++)
		{
			// A null slot yields false and the loop continues; the first model that needs
			// immediate launching ends the loop with true.
			b = iModels[i] != null && iModels[i].NeedImmediateLaunching();
			if (b)
				break;
		}
		return b;
	}
	
	boolean OKToLaunch() throws Exception
	{
		boolean b = true;
		if(iModels == null)
			return b;
		for (int i = 0; i < iModels.length; i++)
		{
			// Null slots count as ready; the first model that refuses ends the loop with false.
			b = iModels[i] == null || iModels[i].OKToLaunch();
			if (!b)
				break;
		}
		return b;
	}

	boolean NeedInputSection()
	{
		if(iModels == null)
			return true;
		// The first non-null model alone decides for the whole flow.
		for (int i = 0; i < iModels.length; i++)
			if (iModels[i] != null)
				return iModels[i].NeedInputSection();
		return true;
	}
	
	AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] apSelection,AT_TTicket aOriginalTicket,TGFS_ITaskLaunchOptionsModel apTaskLaunchOptionsModel)
	{
		if(iModels == null)
			return null;
		for (int i = 0; i < iModels.length; i++)
			if (iModels[i] != null)
				return iModels[i].TicketsToLaunch(apSelection,aOriginalTicket,apTaskLaunchOptionsModel);
		return null;
	}
	
	void SaveOutputInTicket()
	{
		if(iModels == null)
			return;
		for (int i = 0; i < iModels.length; i++)
		{
			// Each step is saved in its own try, so a failure in one step is printed and the
			// remaining steps are still saved.
			try
			{
				TGFS_TMainForFlowStep main = (TGFS_TMainForFlowStep)iModels[i].getMain();
				if(main != null)
					main.SaveOutputInTicket();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	TGF_TAbstractOptionsModel getModelForFlowStep(String aFlowStep)
	{
		TGF_TAbstractOptionsModel pModel = null;
		if(iModels != null)
		{
			// aFlowStep carries a task name plus an occurrence index. iOurOccur is incremented
			// only when the task name matches, because && short-circuits, so the Nth model with
			// that name is returned. Example: occurrence 1 of a task found at indexes 0 and 3
			// returns index 3.
			int iOccur = TGFS_TTicketStepModel.OccurTaskName(aFlowStep);
			String sTaskName = TGFS_TTicketStepModel.RealTaskName(aFlowStep);
			int iOurOccur = -1;
			for (int i = 0; i < iModels.length; i++)
				if(iModels[i] != null && iModels[i].getMain() != null && sTaskName.equals(((TGFS_TMainForFlowStep)iModels[i].getMain()).GetTicket().TaskName()) && iOccur == ++iOurOccur)
					return iModels[i];
			return pModel;
		}
		else
			return pModel;
	}
}
