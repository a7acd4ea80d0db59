/*
 * Specializes the multiple-components dialog to one text field per label, optionally pre-filled
 * with default values, and reads the entries back as strings by row index.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Window;

import javax.swing.JTextField;

public class BG_TMultipleTextFieldsDialog extends BG_TMultipleComponentsDialog {
    public static void main(String[] args) {
        String[] labels = new String[] { "Name:", "Full Name:", "Description:" };
        BG_TMultipleTextFieldsDialog dialog = new BG_TMultipleTextFieldsDialog(null, "Product Parameter", labels);

        dialog.setVisible(true);

        // Values are printed only when the user confirmed with Yes.
        if (dialog.getOption().equals(BG_TOptionPane.Option.YES)) {
            for (int i = 0; i < labels.length; i++) {
                System.out.println(labels[i] + ": " + dialog.getValue(i));
            }
        }
    }


    public BG_TMultipleTextFieldsDialog(Window aParent, String aTitle, String[] aLabels) {
        this(aParent, aTitle, aLabels, null);
    }


    public BG_TMultipleTextFieldsDialog(Window aParent, String aTitle, String[] aLabels, String[] aDefaultValues) {
        // createTextFields is static because it must run inside the super call, before this
        // instance exists.
        super(aParent, aTitle, aLabels, createTextFields(aLabels, aDefaultValues));
    }


    public String getValue(int aIndex) {
        return getTextField(aIndex).getText();
    }


    public JTextField getTextField(int aIndex) {
        // Casts back the component that createTextFields built for that row.
        return (JTextField) getComponent(aIndex);
    }


    private static BG_TTextField[] createTextFields(String[] aLabels, String[] aDefaultValues) {
        // A null default array means empty fields, while a non-null one must match the label
        // count; for example, 3 labels with 2 defaults throws.
        if (aDefaultValues != null && aLabels.length != aDefaultValues.length) {
            throw new IllegalArgumentException("The number of labels (" + aLabels.length + ") should be the same as the number of default values (" + aDefaultValues.length + ").");
        }

        BG_TTextField[] fields = new BG_TTextField[aLabels.length];

        for (int i = 0; i < aLabels.length; i++) {
            fields[i] = new BG_TTextField(20);
            if (aDefaultValues != null) {
                fields[i].setText(aDefaultValues[i]);
            }
        }

        return fields;
    }
}
