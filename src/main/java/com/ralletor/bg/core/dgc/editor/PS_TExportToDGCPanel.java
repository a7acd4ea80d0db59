/*
 * Collects the two export settings, a file prefix and whether existing files may be overwritten,
 * and gives them to the export dialog through two getters.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

class PS_TExportToDGCPanel extends JPanel
{
    private JTextField mExportToDGCPrefix;
    private JCheckBox mOverwriteCheckBox;

    public PS_TExportToDGCPanel()
    {
        // The prefix starts as "tmp" with 20 columns, and the overwrite box starts unchecked, so a
        // default export passes false for overwrite.
        mExportToDGCPrefix = new JTextField("tmp", 20);
        mOverwriteCheckBox = new JCheckBox(Loc.translate("dgceditor.results.exportdgc.AllowFileOverwrite_CHK"), false);
        // Get GridbagContraints ready for use
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(5,5,5,5));

        GridBagConstraints gridbagconstraints = new GridBagConstraints();

        // Row 0 holds the heading across all columns, row 1 the prefix label and field, and row 2
        // the checkbox across all columns.
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridx = 0;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.insets = new Insets(0, 0, 0, 0);
        gridbagconstraints.gridwidth = GridBagConstraints.REMAINDER;

        add(new JLabel(Loc.translate("dgceditor.results.exportdgc.DialogSave_LBL")), gridbagconstraints);

        gridbagconstraints.gridy++;
        gridbagconstraints.insets = new Insets(15, 20, 0, 0);
        gridbagconstraints.gridwidth = 1;

        add(new JLabel(Loc.translate("dgceditor.results.exportdgc.dgcprefix_LBL")), gridbagconstraints);

        gridbagconstraints.gridx = 1;
        // A right inset of 20 on the field and the checkbox matches the 20-pixel left indent.
        gridbagconstraints.insets = new Insets(15, 5, 0, 20);
        add(mExportToDGCPrefix, gridbagconstraints);

        gridbagconstraints.gridy++;
        gridbagconstraints.gridx = 0;
        gridbagconstraints.insets = new Insets(15, 20, 0, 20);
        gridbagconstraints.gridwidth = GridBagConstraints.REMAINDER;

        add(mOverwriteCheckBox, gridbagconstraints);
    }

    public String getPrefix()
    {
        // Returned as typed, with no trimming and no check for an empty prefix.
        return mExportToDGCPrefix.getText();
    }

    public boolean isOverwriteExistingFilesAllowed()
    {
        return mOverwriteCheckBox.isSelected();
    }
}
