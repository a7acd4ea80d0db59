package com.ralletor.bg.core.server.integrate.integrateviahf.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

/**
 * Options model for Integrate Via Hot Folder task.
 */
class I_TIntegrateViaHFOptionsModel extends TGF_TDefaultOptionsModel
{
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel#TicketsToLaunch(com.ralletor.bg.core.server.bgtypes.BG_TFileInfo[], com.ralletor.bg.core.server.ticket.AT_TTicket, com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel)
	 */
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] iOriginalFiles, AT_TTicket iTemplate, TGFS_ITaskLaunchOptionsModel iTicketLaunchModel)
	{
		// files are launched as a group
		return GroupedLaunching(iOriginalFiles, iTemplate, iTicketLaunchModel);
	}
	
	
    //================================================
	// Methods
	//================================================
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel#OKToLaunch()
	 */
	public boolean OKToLaunch() throws Exception
	{
		// The base check's result is returned unchanged. The checks below can only abort the
		// launch with an exception; they never turn a true result into false.
		boolean iResult = super.OKToLaunch();

		// Hot and OK destinations are always required. Warning and error destinations are checked
		// only when their toggle is on.
		if (!isFolderSpecified(I_TIntegrateViaHFOptionsPanel.sOptionKeyHotFolder, I_TIntegrateViaHFOptionsPanel.sOptionKeyHotFile))
			throw new TGFS_ELaunchException(Loc.translate("i.hf.pnl.msg.nohotfolder"));
		if (!isFolderSpecified(I_TIntegrateViaHFOptionsPanel.sOptionKeyOKFolder, I_TIntegrateViaHFOptionsPanel.sOptionKeyOKFile))
			throw new TGFS_ELaunchException(Loc.translate("i.hf.pnl.msg.nookfolder"));

		// The toggle stays null until the panel's update has stored a default, so null is treated
		// as off.
		Object lUseFolder = getOption(I_TIntegrateViaHFOptionsPanel.sOptionKeyWarningToggle);
		if (lUseFolder == null)
			lUseFolder = Boolean.FALSE;
		if ((Boolean) lUseFolder && !isFolderSpecified(I_TIntegrateViaHFOptionsPanel.sOptionKeyWarningFolder, I_TIntegrateViaHFOptionsPanel.sOptionKeyWarningFile))
			throw new TGFS_ELaunchException(Loc.translate("i.hf.pnl.msg.nowarningfolder"));
		lUseFolder = getOption(I_TIntegrateViaHFOptionsPanel.sOptionKeyErrorToggle);
		if (lUseFolder == null)
			lUseFolder = Boolean.FALSE;
		if ((Boolean) lUseFolder && !isFolderSpecified(I_TIntegrateViaHFOptionsPanel.sOptionKeyErrorFolder, I_TIntegrateViaHFOptionsPanel.sOptionKeyErrorFile))
			throw new TGFS_ELaunchException(Loc.translate("i.hf.pnl.msg.noerrorfolder"));

		return iResult;
	}


	/**
	 * Tests if an output directory and file name are correctly specified.
	 * @param iFolderKey Folder key.
	 * @param iFileKey File key.
	 * @return True if a folder is specified.
	 */
	private boolean isFolderSpecified(String iFolderKey, String iFileKey)
	{
		// Any non-null folder option counts as specified, whatever the file option holds.
		boolean iResult = true;

		Object o = getOption(iFolderKey);
		String lFile = (String) getOption(iFileKey);

		// Without a folder, the file name alone must serve. "out/job" passes; "/out" or "" fails.
		if (o == null)
		{
			// directory is not specified
			if (lFile == null || lFile.length() <= 0)
				iResult = false;
		
			else
			{
				// test if a file name can be used as a directory
				if (lFile.startsWith("/"))
					iResult = false;
			}
		}
			
		return iResult;
	}
};
