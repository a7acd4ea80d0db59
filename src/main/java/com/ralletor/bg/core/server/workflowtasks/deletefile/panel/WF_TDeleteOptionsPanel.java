/*
 * Options panel for a delete task that has no editable options of its own. Its model reports the
 * output section as disabled and uses grouped launching. The panel only sets a transparent titled
 * border, and update() does nothing.
 */
package com.ralletor.bg.core.server.workflowtasks.deletefile.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

/**
* @stereotype    UserInterface
*/
public
class  WF_TDeleteOptionsPanel
    extends  TGF_TAbstractOptionsPanel
{
    private
    static
    class  OptionsModel
        extends  TGF_TDefaultOptionsModel
    {
        public
        boolean
        IsOutputSectionDisabled()
        {
            // Always true for this task, whereas the folder-watcher model returns false.
            return true;
        }

        public
        AT_TTicket
        []
        TicketsToLaunch(BG_TFileInfo[] iInputInfos, AT_TTicket iInputTicket, TGFS_ITaskLaunchOptionsModel iOptionsXmlModel)
        {
            // Grouped launching, as in the copy/move panel.
            return (GroupedLaunching(iInputInfos,iInputTicket,iOptionsXmlModel));
        }
    }

    public
    WF_TDeleteOptionsPanel()
    {
        super(new OptionsModel());
        // Set in the constructor because this panel has no lazy initialize step.
        setOpaque(false);
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
    }

    /**
     * Empty because the panel has no components to refresh.
     */
    public
    void
    update()
    {
    }
}
