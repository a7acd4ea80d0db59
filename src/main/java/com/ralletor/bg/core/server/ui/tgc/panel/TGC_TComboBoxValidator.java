/*
 * Reports the wrapped combo box as invalid while it holds a choice that is no longer available,
 * and builds the explanation tooltip from the selected item.
 */
package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;

public class TGC_TComboBoxValidator implements TGC_IValidator
{
  private TGC_TComboBox mComboBox = null;

  public TGC_TComboBoxValidator(final TGC_TComboBox comboBox)
  {
    mComboBox = comboBox;
  }

  @Override
  public boolean isValid()
  {
    return !mComboBox.isUnavailableChoiceSelected();
  }


  @Override
  public String getToolTipText()
  {
    // The selected item is passed as the message argument.
    return Loc.translate("tgc.tooltip.COMBOBOX_CHOICE_NO_LONGER_AVAILABLE", getComboBox().getSelectedItem());
  }


  public TGC_TComboBox getComboBox()
  {
    return mComboBox;
  }
}
