package com.ralletor.bg.core.server.ui.general;

import javax.swing.JButton;

/**
 * A date text field with a button that opens a calendar pane. This component does not care about
 * labeling.
 */
public class BG_TDateTextFieldPane extends BG_TTextFieldPane {

  private JButton mEditButton;

  public BG_TDateTextFieldPane(BG_TDateTextField pTextField) {
    super(pTextField);

    // The button takes its behaviour from the field's edit action.
    mEditButton = new JButton(pTextField.getEditAction());
    mEditButton.setUI(new BG_TIconButtonUI());
    mEditButton.setIcon(BG_TImageIcon.LoadImageFor("calendar_textfield_button"));
    // Text cleared so only the icon shows.
    mEditButton.setText(null);
    // Not focusable, so a click leaves focus in the text field.
    mEditButton.setFocusable(false);

    addButton(mEditButton);
  }

  public BG_TDateTextField getDateTextField() {
    return (BG_TDateTextField) getTextComponent();
  }

  @Override
  public void setEnabled(boolean pEnabled) {
    // The button and the field follow the pane's enabled state.
    mEditButton.setEnabled(pEnabled);
    getDateTextField().setEnabled(pEnabled);
    super.setEnabled(pEnabled);
  }
}
