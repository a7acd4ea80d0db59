/*
 * Shows the files produced by a DGC export in a dialog with one button, which closes it; opening
 * files is handled by the panel through the application window of the measurement frame's parent
 * document.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import javax.swing.JDialog;

class PS_TExportToDGCOpenDialog extends BG_TOptionDialog
{
    private PS_TExportToDGCOpenPanel mExportToDGCOpenPanel;

    public PS_TExportToDGCOpenDialog(PS_MeasurementFrame measurementFrame, String[] exportedCurves)
    {
        super(measurementFrame);
        this.setTitle(Loc.translate("dgceditor.results.exportdgc.DialogTitleOpen"));
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        getYesButton().setVisible(true);
        getYesButton().setText(Loc.translate("dgceditor.results.exportdgc.closeDialogOpen_BTN"));
        // Only one button is offered, and yes just closes the dialog.
        getCancelButton().setVisible(false);

        mExportToDGCOpenPanel = new PS_TExportToDGCOpenPanel(measurementFrame.getParentDoc().getApplParent(), exportedCurves);
        setContent(mExportToDGCOpenPanel);

        pack();
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(measurementFrame);
    }
}
