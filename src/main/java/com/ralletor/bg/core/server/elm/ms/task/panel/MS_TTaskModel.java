/*
 * Options model for a milestone task: loading the class registers the "mstask" localization
 * database, and launching is blocked unless a non-empty "MSName" option is set. It asks for no
 * input section, reports its output section as disabled and builds its tickets with the inherited
 * grouped launching.
 */
package com.ralletor.bg.core.server.elm.ms.task.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class MS_TTaskModel extends TGF_TDefaultOptionsModel
{
    public boolean iUpdate = false;

    public boolean iOkToLaunch = true;    

    /**
     * A failure to register the database is only printed, so the class still loads.
     */
    static
    {
        try
        {
            Loc.addDatabase("mstask");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public MS_TTaskModel()
    {
    }

    public boolean IsOutputSectionDisabled()
    {
        return true;
    }

    public boolean OKToLaunch() throws Exception
    {
        Object msname = getOption("MSName");
        System.out.println("OKToLaunch: msname = " + msname);
        // The method never returns false: a missing or empty name throws with the translated
        // message, and a non-String value fails the cast.
        if (msname == null || ((String)msname).equals(""))
        {
            throw new Exception(Loc.translate("ms.err.noname"));
        }
        return true;                
    }

    public boolean NeedInputSection()
    {
        return false;
    }

    public void update()
    {
    }

    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] infos,
                                        AT_TTicket parentTicket,
                                        TGFS_ITaskLaunchOptionsModel taskLaunchOptionsModel)
    {
        return GroupedLaunching(infos, parentTicket, taskLaunchOptionsModel);
    }
}
