/*
 * Asks the user for a single date in a modal dialog prefilled with the current date, and
 * showDialog returns that date. Cancelling clears the field before closing, so showDialog reads
 * back the cleared field rather than the date that was shown.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDateTextField;
import com.ralletor.bg.core.server.ui.general.BG_TDateTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Window;
import java.util.Date;

import javax.swing.JLabel;

public class PL_TMSGoToDate extends BG_TOptionDialog
{
  private BG_TDateTextField iDateTextField;

  public PL_TMSGoToDate(Window pOwner)
  {
    super(pOwner, Loc.translate("ms.title.selectdate"));
    setModal(true);
    iDateTextField = new BG_TDateTextField();
    iDateTextField.setColumns(20);
    iDateTextField.setDate(new Date());

    BG_TParameterGroup pGroup = new BG_TParameterGroup(true);
    BG_TPageBox pPageBox = new BG_TPageBox();

    pPageBox.add(
                    new BG_TParameterContainer(pGroup, new BG_TDateTextFieldPane(iDateTextField),
                                    new JLabel(Loc.translate("ms.selectdate")), 1));
    setContent(pPageBox);

    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);

    pack();
    setMinimumSize(getSize());
    setLocationRelativeTo(null);
  }

  public Date showDialog()
  {
    // Blocks while the modal dialog is open, so the field is read only after the dialog closes.
    setVisible(true);
    Date date = null;
    try
    {
      date = iDateTextField.getDate();
    }
    catch (Exception ex)
    {
      // A date that cannot be read is printed, and null is returned in its place.
      ex.printStackTrace();
    }
    return date;
  }

  @Override
  public void cancel()
  {
    iDateTextField.setDate(null);
    super.cancel();
  }
}
