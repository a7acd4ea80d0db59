/*
 * Options model behind the move-or-copy panel. It turns on public parameters when it is built and
 * launches tickets through the inherited grouped launching, passing the file infos, template
 * ticket and launch model straight through.
 */
package com.ralletor.bg.core.server.workflowtasks.copyfile.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;



class WF_TCopyMoveOptionsModel extends TGF_TDefaultOptionsModel {

    WF_TCopyMoveOptionsModel() {
        setAllowPublicParameters(true);
    }





    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aBGFileInfo, AT_TTicket aTemplateTicket, TGFS_ITaskLaunchOptionsModel aLaunchModel) {
        return GroupedLaunching(aBGFileInfo,
                                aTemplateTicket,
                                aLaunchModel);
    }

}
