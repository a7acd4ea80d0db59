/*
 * Shows a modal prompt for a date and a time of day, both prefilled from one given Date. The yes
 * button reads both fields, reports any bad or missing value in an error message and keeps the
 * dialog open; otherwise it merges the two values into iResult and closes. Cancel clears iResult,
 * so getResult is null unless yes has succeeded.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TDateTextField;
import com.ralletor.bg.core.server.ui.general.BG_TDateTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Window;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;

/**
 * Popup dialog
 *
 */
public class HoldUntilDialog extends BG_TAlertDialog
{
  static
  { Loc.addDatabase("dialogs");
  }

  private BG_TTimeTextField iTimeTextField;
  private BG_TDateTextField iDateTextField;
  private Date iResult;

  /**
   * Constructor
   */
  public HoldUntilDialog(Window pParent, Date pInitialDateTime)
  { super(pParent);
    setModal(true);
    setTitleVisible(true);
    setTitle(Loc.translate("monitor.dialogtitle.holdUntil"));

    iTimeTextField = new BG_TTimeTextField();
    iDateTextField = new BG_TDateTextField();

    BG_TParameterGroup group = new BG_TParameterGroup(true);

    BG_TDateTextFieldPane datePane = new BG_TDateTextFieldPane(iDateTextField);
    BG_TParameterContainer timeContainer = new BG_TParameterContainer(
        group,
        new BG_TTimeTextFieldPane(iTimeTextField),
        new JLabel(Loc.translate("dialogs.caption.hour") + ":"),
        1);

    BG_TParameterContainer dateContainer = new BG_TParameterContainer(
        group,
        datePane,
        new JLabel(Loc.translate("dialogs.caption.date") + ":"),
        1);

    timeContainer.setBorder(BG_TParameterContainer.NO_BORDER);

    BG_TPageBox mainBox = new BG_TPageBox();
    mainBox.add(timeContainer);
    mainBox.add(dateContainer);

    // The same Date fills both fields, and each field shows its own part of it.
    iTimeTextField.setTime(pInitialDateTime);
    iDateTextField.setDate(pInitialDateTime);

    setIcon(BG_TImageIcon.LoadImageFor("f_clock_hold"));

    setMessageColumns(0);
    setOptionalContent(mainBox);

    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);

    pack();

    setLocationRelativeTo(null);
  }

  /**
   * @return the result Date
   */
  public Date getResult() { return iResult; }

  /** validate the input, show error messages and combine date and time */
  public void yes()
  { Object date = null, time = null;
    // A getter that throws shows a general error and returns early, leaving the dialog open and
    // iResult unchanged.
    try
    { date = iDateTextField.getDate();
    }
    catch (Exception e)
    { e.printStackTrace();
      Msg.error(this, Loc.translate("dialogs.caption.incorrectdate"));
      return;
    }

    try
    { time = iTimeTextField.getTime();
    }
    catch (Exception e)
    { e.printStackTrace();
      Msg.error(this, Loc.translate("dialogs.caption.incorrecttime"));
      return;
    }

    // The getters return Object: null means the field is empty, and a String holds text that could
    // not be parsed, which is placed into the error message.
    if ((date == null) || (time == null)) {
      Msg.error(this, Loc.translate("dialogs.caption.nodateortime"));
    } else if (date instanceof String){
        Msg.error(this, Loc.translate("dialogs.caption.incorrectdate", date));
    } else if (time instanceof String){
        Msg.error(this, Loc.translate("dialogs.caption.incorrecttime", time));
    }else{
        // The day comes from the date field and the hour, minute and second come from the time
        // field; for example, a date at 00:00 and a time of 14:30:15 give that day at 14:30:15.
        // Milliseconds are kept from the date field's value.
        GregorianCalendar lTime = new GregorianCalendar();
        lTime.setTime((Date)time);
        GregorianCalendar lDate = new GregorianCalendar();
        lDate.setTime((Date)date);
        lDate.set(GregorianCalendar.HOUR_OF_DAY, lTime.get(GregorianCalendar.HOUR_OF_DAY));
        lDate.set(GregorianCalendar.MINUTE, lTime.get(GregorianCalendar.MINUTE));
        lDate.set(GregorianCalendar.SECOND, lTime.get(GregorianCalendar.SECOND));
        
        // Stored before super.yes so the value can be read after the dialog closes.
        iResult = lDate.getTime();
      super.yes();
    }
  }

  /** clear the result */
  public void cancel()
  { iResult = null;
    super.cancel();
  }
}
