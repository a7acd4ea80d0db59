/*
 * Options model for the copy-file task panel. It keeps the output section enabled and launches
 * tickets through the inherited grouped launching. It also lets the panel package test for and
 * drop single option keys.
 */
package com.ralletor.bg.core.server.workflowtasks.copyfile.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;



class WF_CopyFileTaskOptionsModel extends TGF_TDefaultOptionsModel {



	public boolean IsOutputSectionDisabled() {
        return false;
    }



    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aBGFileInfo, AT_TTicket aTemplateTicket, TGFS_ITaskLaunchOptionsModel aLaunchModel){
        return GroupedLaunching(aBGFileInfo,
                                aTemplateTicket,
                                aLaunchModel);
    }





    /**
     * The panel uses this to drop the FileTypes filter when the user turns it off.
     */
    protected void removeOption(String aParameter) {
        getOptions().remove(aParameter);
    }





    protected boolean containsOption(String aParameter) {
        return getOptions().containsKey(aParameter);
    }

}
