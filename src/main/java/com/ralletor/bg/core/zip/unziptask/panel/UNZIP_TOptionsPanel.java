package com.ralletor.bg.core.zip.unziptask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * An option panel for the unzip task.
 */
public class UNZIP_TOptionsPanel extends TGF_TAbstractOptionsPanel {

    static {
        // Initializes the localization database for the zip module.
        Loc.addDatabase("zip");
    }

    /**
     * Construct a new UNZIP_TOptionsPanel.
     */
    public UNZIP_TOptionsPanel(){
        super(new UNZIP_TOptionsModel());

        // The cast relies on getModel returning the model passed to super above.
        UNZIP_TOptionsModel lModel = (UNZIP_TOptionsModel) getModel();

        // Initializes the components
        iRadios = new TGC_TRadioGroup(
                lModel,
                "EXISTING",
                new Object[] {
                    "ERROR",
                    "OVERWRITEWARN",
                    "OVERWRITE"},
                new String[] {
                    Loc.translate("unzip.cap.error"),
                    Loc.translate("unzip.cap.overwriteandwarning"),
                    Loc.translate("unzip.cap.overwrite")},
                Loc.translate("unzip.tit.existing"));


        TGC_TLabel lCharSetLabel = new TGC_TLabel(Loc.translate("unzip.cap.charset"));
        iCharSet = new TGC_TTextField(lModel, "CharSet");
        iCharSet.setToolTipText(Loc.translate("unzip.tt.charset"));
        lCharSetLabel.setLabelFor(iCharSet);

        // Creates the panel with all the components.
        setLayout(new GridBagLayout());
        GridBagConstraints lC = new GridBagConstraints();
        lC.anchor = GridBagConstraints.NORTHWEST;
        // The constraints object is reused, so these 10-pixel bottom and left insets apply to all
        // three components.
        lC.insets.bottom += 10;
        lC.insets.left += 10;
        lC.gridy = 1;
        add(lCharSetLabel, lC);

        lC.weightx = 1;
        lC.fill = GridBagConstraints.HORIZONTAL;
        // The radio group spans both columns of row 0, above the label and the text field.
        lC.gridwidth = 2;
        lC.gridy = 0;
        add(iRadios, lC);

        lC.gridwidth = 1;
        // weightx and fill carry over, so the text field stretches horizontally; weighty gives the
        // last row the spare height, keeping everything anchored at the top.
        lC.weighty = 1;
        lC.gridx = 1;
        lC.gridy = 1;
        add(iCharSet, lC);
    }


    /**
     * Updates the option panel.
     */
    public void update(){
        iRadios.update();
        iCharSet.update();
    }

    /**
     * Does nothing.
     */
    public void launch(){}

    /**
     * The radios to select the action for existing output files.
     */
    private TGC_TRadioGroup iRadios;

    /**
     * The character set.
     */
    private TGC_TTextField iCharSet;
}
