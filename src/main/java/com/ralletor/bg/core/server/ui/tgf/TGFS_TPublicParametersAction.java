/*
 * Defines a menu or button action that opens the public parameters dialog, labeled with a
 * localized title plus "...". It uses the command key "PUBS" and does nothing unless the options
 * model has registered publishables.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

class TGFS_TPublicParametersAction extends AbstractAction
{
    TGFS_TPublicParametersAction(TGFS_TMain iMain)
    {
        super(Loc.translate("tgf.tit.ManagePublicParameters") + "...");

        putValue(ACTION_COMMAND_KEY, sAcPubs);

        this.iMain = iMain;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The model is fetched on each invocation rather than once at construction, so later
        // changes to registrations are seen.
        TGFS_TPublicParametersModel model = iMain.getOptionsModel().getPublicParametersModel();

        List<TGFS_IPublishable> publishables = model.getRegisteredPublishables();

        // A null or empty publishables list makes the action a no-op, and no dialog appears.
        if (publishables != null && !publishables.isEmpty())
        {
            // The event source must be a JComponent; any other source type causes a
            // ClassCastException here.
            JComponent component = (JComponent) e.getSource();
            Window ancestor = BGUtilities.WindowForComponent(component);

            TGFS_TPublicParametersDialog dialog = new TGFS_TPublicParametersDialog(ancestor, iMain, null);
            dialog.setVisible(true);
        }
    }

    static final String sAcPubs = "PUBS";

    private TGFS_TMain iMain;
}
