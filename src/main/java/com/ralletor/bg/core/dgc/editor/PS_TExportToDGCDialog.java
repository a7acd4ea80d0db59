/*
 * Asks for a file prefix and an overwrite choice. On OK, it calculates PressSync curves for the
 * measurement of the owning measurement frame and exports them, and keeps the dialog open when the
 * export fails.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import javax.swing.JDialog;

public class PS_TExportToDGCDialog extends BG_TOptionDialog
{
    private PS_TExportToDGCPanel mExportToDGCPanel;
    private PSC_IMeasurement mMeasurement;
    /**
     * Names returned by the export; null until an OK succeeds, and null after a cancel or a failed
     * attempt.
     */
    private String[] mExportedCurves;

    public PS_TExportToDGCDialog(PS_MeasurementFrame measurementFrame)
    {
        super(measurementFrame);

        mMeasurement = measurementFrame.getMeasurement();
        mExportedCurves = null;

        this.setTitle(Loc.translate("dgceditor.results.exportdgc.DialogTitleSave"));
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        getYesButton().setText(Loc.translate("dgceditor.label.OK"));
        getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));

        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        mExportToDGCPanel = new PS_TExportToDGCPanel();
        setContent(mExportToDGCPanel);

        pack();
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(measurementFrame);
    }

    public String[] getExportedCurves()
    {
        return mExportedCurves;
    }

    @Override
    public void yes()
    {
        // Reset first so that a failed retry cannot leave the result of an earlier attempt
        // visible.
        mExportedCurves = null;
        PSC_ICalculateOptions options = mMeasurement.getCalculateOptions();
        String prefix = mExportToDGCPanel.getPrefix();
        boolean overwrite = mExportToDGCPanel.isOverwriteExistingFilesAllowed();
        // A null result means nothing was exported; the error message depends on whether
        // overwriting was allowed.
        mExportedCurves = mMeasurement.calculatePressSyncCurvesAndExport(options, prefix, overwrite);
        if (mExportedCurves == null)
        {
            if (overwrite)
            {
                Msg.error(this, "dgceditor.results.exportdgc.errorCouldNotExportDGCFiles_Fatal");
            }
            else
            {
                Msg.error(this, "dgceditor.results.exportdgc.errorCouldNotExportDGCFiles");
            }
            // Returning without super.yes keeps the dialog open, so the user can change the prefix
            // or the overwrite choice and try again.
            return;
        }
        super.yes();
    }
}
