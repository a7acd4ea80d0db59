package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Frame;

/**
 * Dialog to pick a profile.
 *
 */
public class PS_TProfilePickerDialog extends BG_TOptionDialog {
    private PS_TProfilePickerPanel mProfilePickerPanel;

    /**
     * Ctor. Create a profile picker dialog.
     * @param owner
     *      The owner frame.
     * @param setup
     *      The profile container to provide the list of all profiles.
     */
    public PS_TProfilePickerDialog(Frame owner, PSC_ISetup setup) {
        // Picker for adding a profile.
        super(owner);
        // create title
        String title = Loc.translate(
                "dgceditor.measure.cgats_addProfileDialogTitle");
        setTitle(title);

        // The yes button first gets the OK label, which is then overwritten below with the
        // add-profile label.
        this.getYesButton().setText(
                Loc.translate("dgceditor.label.OK"));
        this.getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
        this.getYesButton().setVisible(true);
        title = Loc.translate(
                "dgceditor.measure.cgats_addProfileDialogBtn");
        this.getYesButton().setText( title );
        this.getCancelButton().setVisible(true);

        mProfilePickerPanel = new PS_TProfilePickerPanel(setup);
        setContent(mProfilePickerPanel);
        // The minimum size is taken from the preferred size before pack() sets the final size.
        setMinimumSize(getPreferredSize());
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Ctor. Create a profile picker dialog.
     * @param owner
     *      The owner frame.
     * @param setup
     *      The profile container to provide the list of all profiles.
     * @param initialProductType
     *      The initial product type displayed.
     */
    public PS_TProfilePickerDialog(Frame owner,
                                   PSC_ISetup setup,
                                   String initialProductType) {
        // Picker for exporting a target setup profile, starting on the given product type. The yes
        // button keeps the OK label.
        super(owner);
        // create title
        String title = Loc.translate(
                "dgceditor.prsync.setup.general.targetsetupprofileexptitle" );
        setTitle(title);

        this.getYesButton().setText(
                Loc.translate("dgceditor.label.OK"));
        this.getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
        this.getYesButton().setVisible(true);

        this.getCancelButton().setVisible(true);

        mProfilePickerPanel =
                new PS_TProfilePickerPanel(setup,
                        initialProductType);
        setContent(mProfilePickerPanel);
        setMinimumSize(getPreferredSize());
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Returns whatever the picker panel reports as picked. Both constructors create that panel.
     */
    public PS_TDataFile getPickedProfile() {
        return mProfilePickerPanel.getPickedProfile();
    }
}
