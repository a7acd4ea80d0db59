/*
 * Builds an options panel with one labelled text field for a drive, tied to a new XXX_TModel
 * through the key "Drive". The label text comes from the "xxx" localization database, the label,
 * field and an empty filler are placed on a two-column grid, and update passes a refresh on to the
 * field.
 */
package com.ralletor.bg.core.expose.XXXfile_task.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

public class XXX_TOptionsPanel extends TGF_TAbstractOptionsPanel {
    JLabel iDriveLabel;
    TGC_TTextField iDriveField;
    XXX_TModel iModel;

    /**
     * Creates a new panel that can be used by XXX task options dialog
     */
    public XXX_TOptionsPanel() {
        super(new XXX_TModel());
        iModel = (XXX_TModel)getModel();
        // Registers the "xxx" database before the label text is looked up with the key
        // "xxx.drive".
        Loc.addDatabase("xxx");
        iDriveLabel = new JLabel(Loc.translate("xxx.drive"));
        iDriveField = new TGC_TTextField(iModel, "Drive");
        layoutonPanel();
    }

    private void layoutonPanel() {
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(iDriveLabel, gridBagConstraints);
        add(iDriveLabel);
        // The field column gets weightx 10 against the label's 1, so extra width goes mostly to
        // the field, which also fills horizontally.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.weightx = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        gbl.setConstraints(iDriveField, gridBagConstraints);
        add(iDriveField);
        JLabel fill = new JLabel();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weighty = 10;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gbl.setConstraints(fill, gridBagConstraints);
        add(fill);
    }

    /**
     * Refreshes only the drive field, the panel's one component built with the model.
     */
    @Override
    public void update() {
        iDriveField.update();
    }
}
