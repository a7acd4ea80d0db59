/*
 * Shows an 'Options' group with two checkboxes, both ticked at start, and reports each user click
 * to a COptionsHandler with the option's id and new state. Callers can read, set or hide each
 * option, and the group hides itself once both options are hidden.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

class CAL_TOptionsPanel extends BG_TGroup implements ActionListener {
    JCheckBox mShowRelative;
    JCheckBox mShowTVI;

    /**
     * Called from actionPerformed on every user click, so it must be set before the panel is used.
     */
    COptionsHandler mOptionsChangedHandler;

    public CAL_TOptionsPanel(COptionsHandler optionsChangedHandler) {
        super("Options");
        mOptionsChangedHandler = optionsChangedHandler;

        mShowRelative = new JCheckBox("Fit Solid", true);
        mShowRelative.setOpaque(false);
        mShowRelative.addActionListener(this);

        mShowTVI = new JCheckBox(Loc.translate("dgceditor.measure.ShowTVI"), true);
        mShowTVI.setOpaque(false);
        mShowTVI.addActionListener(this);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(mShowRelative);
        add(Box.createVerticalStrut(5));
        add(mShowTVI);
    }

    public boolean isOptionSelected(CAL_TOptionsPanelID optionID) {
        // Any other id returns false; a null id throws NullPointerException at the switch.
        switch (optionID) {
            case CAL_TOptionsPanel_ShowRelative:
                return mShowRelative.isSelected();
            case CAL_TOptionsPanel_ShowTVI:
                return mShowTVI.isSelected();
        }
        return false;
    }

    /**
     * Hides or shows the checkbox only; its tick stays as it is.
     */
    public void showOption(CAL_TOptionsPanelID optionID, boolean selected) {
        switch (optionID) {
            case CAL_TOptionsPanel_ShowRelative:
                mShowRelative.setVisible(selected);
                break;
            case CAL_TOptionsPanel_ShowTVI:
                mShowTVI.setVisible(selected);
                break;
        }

        checkSetHidden();
    }

    private void checkSetHidden() {
        // The panel stays visible while at least one option is visible.
        setVisible(mShowRelative.isVisible() || mShowTVI.isVisible());
    }

    /**
     * JCheckBox.setSelected fires no ActionEvent, so the handler is not told of changes made here.
     */
    public void setOption(CAL_TOptionsPanelID optionID, boolean selected) {
        switch (optionID) {
            case CAL_TOptionsPanel_ShowRelative:
                mShowRelative.setSelected(selected);
                break;
            case CAL_TOptionsPanel_ShowTVI:
                mShowTVI.setSelected(selected);
                break;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Compares by identity to tell the two checkboxes apart and reports the state after the
        // click.
        if (e.getSource() == mShowRelative) {
            mOptionsChangedHandler.opionChanged(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, mShowRelative.isSelected());
        } else if (e.getSource() == mShowTVI) {
            mOptionsChangedHandler.opionChanged(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, mShowTVI.isSelected());
        }
    }
}
