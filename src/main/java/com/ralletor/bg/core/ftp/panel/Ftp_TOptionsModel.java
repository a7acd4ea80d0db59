/*
 * Adds to the default options model a launch flag, set by the panel, which OKToLaunch checks after
 * the base class's own checks. The output section is always reported as disabled, and tickets are
 * launched grouped.
 */
package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;

class Ftp_TOptionsModel extends TGF_TDefaultOptionsModel {

	private boolean iOKToLaunch;

	public Ftp_TOptionsModel() {
		iOKToLaunch = false;
	}

	public boolean IsOutputSectionDisabled() {
		return true;
	}
	
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] selectedFiles, AT_TTicket inputticket, TGFS_ITaskLaunchOptionsModel ioptions) {
			
			return GroupedLaunching(selectedFiles, inputticket, ioptions);
			
			
	}
	
	/**
	 * Any exception from the base check propagates first. When no session exists, a localized
	 * message is thrown instead of returning false.
	 */
	public boolean OKToLaunch() throws Exception
    {
        // call the super's OKToLaunch:
        super.OKToLaunch();
        
        if (iOKToLaunch)
        {
        	return true;
        }
        else
        {
            throw new Exception(Loc.translate("ftp.message.nosession"));
        }
    }
	
	protected void removeOption(String key) {
		
		Hashtable options = getOptions();
		
		options.remove(key);	
		
	}
	
	
	void setOKToLaunch(boolean _OKToLaunch) {
		iOKToLaunch = _OKToLaunch;
	}
}
