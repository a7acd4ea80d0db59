/*
 * Options model for the split-XML task; it allows public parameters and leaves ticket creation for
 * input files to the inherited GroupedLaunching.
 */
package com.ralletor.bg.core.server.workflowtasks.splitxml.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class WF_TSplitXMLOptionsModel extends TGF_TDefaultOptionsModel {

    public WF_TSplitXMLOptionsModel() {
        super();
        setAllowPublicParameters(true);
    }

    @Override
    public AT_TTicket[] TicketsToLaunch(
            BG_TFileInfo[] ainputfileinfos,
            AT_TTicket aKwfTicket,
            TGFS_ITaskLaunchOptionsModel aModel) {
        return GroupedLaunching(ainputfileinfos, aKwfTicket, aModel);
    }
}
