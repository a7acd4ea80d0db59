package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

/**
 * Formats a ticket as its task name. Chain tickets get a translated workflow suffix.
 */
public class TGFS_TTicketTaskNameFormatter implements BG_IFormatter<TGFS_ITicketProxy>
{
	//
	// statics
	private static String 	WORKFLOW_POSTFIX = null;
	
	/**
	 * @see com.ralletor.bg.core.server.ui.general.BG_IFormatter#getString(java.lang.Object)
	 */
	public String getString(TGFS_ITicketProxy aObject)
	{
		//
		// initialize the postfix if necessary
		if(WORKFLOW_POSTFIX == null)
		{
			// The suffix is translated on first use and then reused by every instance. Example:
			// task "Check" becomes "Check" + " " + translation.
			WORKFLOW_POSTFIX = " " + Loc.translate("tgf.cap.wf");
		}
		//
		// fetch the task of the object
		TGFS_ITaskProxy tTaskProxy = aObject.getTask();
		if(aObject.isChain())
		{
			//
			// add as postfix workflow
			return tTaskProxy.getName() + WORKFLOW_POSTFIX;
		}
		else
		{
			//
			// simply the name of the object
			return tTaskProxy.getName();
		}
	}
}
