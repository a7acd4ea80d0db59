/*
 * Text field pane for a BG_TTimeTextField that adds a non-focusable clock icon button which runs
 * the field's edit action, so a click opens the time popup without taking focus from the field.
 * setEnabled keeps the button, the field and the pane in step.
 */
package com.ralletor.bg.core.server.ui.general;

import javax.swing.JButton;

public class BG_TTimeTextFieldPane extends BG_TTextFieldPane
{

    public BG_TTimeTextFieldPane(BG_TTimeTextField aField)
    {
        super(aField);
        mEditButton = new JButton(aField.getEditAction());
        mEditButton.setUI(new BG_TIconButtonUI());
        mEditButton.setIcon(BG_TImageIcon.LoadImageFor("clock_textfield_button"));
        mEditButton.setText(null);
        mEditButton.setFocusable(false);
        addButton(mEditButton);
    }

    public BG_TTimeTextField getTimeTextField()
    {
        return (BG_TTimeTextField)getTextComponent();
    }

    public void setEnabled(boolean flag)
    {
        mEditButton.setEnabled(flag);
        getTimeTextField().setEnabled(flag);
        super.setEnabled(flag);
    }

    private JButton mEditButton;
}
