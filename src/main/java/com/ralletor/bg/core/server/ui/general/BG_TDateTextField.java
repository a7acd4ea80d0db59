/*
 * Formatted text field that edits a Date through a DateFormatter. The edit action opens a calendar
 * popup under the field. That popup starts from the committed value, or from now if there is none,
 * and is limited by the min/max dates. A listener on the pane's calendar property writes the
 * picked date back and hides the popup.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class BG_TDateTextField extends BG_TJFormattedTextField {

  static {
    // Loads the "dateselector" localization database once, when the class is initialized.
    Loc.addDatabase("dateselector");
  }

  /**
   * Takes over the date chosen in the calendar pane and closes the popup.
   */
  private class DateChoosenHandler implements PropertyChangeListener {
    private JPopupMenu mPopup;

    public DateChoosenHandler(JPopupMenu pPopup) {
      super();

      mPopup = pPopup;
    }

    public void propertyChange(PropertyChangeEvent pEvent) {
      // The new calendar value must be a GregorianCalendar; it is stored as a Date.
      GregorianCalendar lCalendar = (GregorianCalendar) pEvent.getNewValue();
      setValue(lCalendar.getTime());
      mPopup.setVisible(false);
    }
  }

  /**
   * Opens a calendar pane below the text field to choose a date.
   */
  private class EditAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent pEvent) {
      try {
        // Commits the typed text so the popup starts from it; unparsable text is reset to the last
        // valid value instead.
        commitEdit();
      } catch (ParseException e) {
        revert();
      }

      Date lDate = (Date) BG_TDateTextField.this.getValue();

      if (lDate == null) {
        lDate = new Date();
      }

      GregorianCalendar lCalendar = new GregorianCalendar();
      lCalendar.setTime(lDate);

      BG_TCalendarPane lCalendarPane = new BG_TCalendarPane();
      lCalendarPane.setMinimumDate(mMinimum);
      lCalendarPane.setMaximumDate(mMaximum);
      lCalendarPane.setCalendar(lCalendar);

      BG_TDateTextField lTextField = BG_TDateTextField.this;
      JPopupMenu lPopup = new JPopupMenu();
      lPopup.add(lCalendarPane);
      // Places the popup left-aligned, 3 pixels below the field's bottom edge.
      lPopup.show(lTextField, 0, lTextField.getHeight() + 3);

      // Added after setCalendar, so seeding the pane does not itself fire the handler and close
      // the popup.
      lCalendarPane.addPropertyChangeListener("calendar",
          new DateChoosenHandler(lPopup));
    }
  }

  private DateFormat mDateFormat;
  private Action mEditAction;
  private short mMode = 0;

  private Date mMaximum;
  private Date mMinimum;

  public BG_TDateTextField() {
    super();

    setColumns(10);
    // Default: the locale's date-only format wrapped in the adapter, so text in other date styles
    // still parses.
    setDateFormat(new BG_TDateFormatAdapter(DateFormat.getDateInstance()));
  }

  public void setMode(short pMode) {
    mMode = pMode;
  }

  public short getMode() {
    return mMode;
  }

  public void setMinimumDate(Date pDate) {
    mMinimum = pDate;
  }

  public void setMaximumDate(Date pDate) {
    mMaximum = pDate;
  }

  public void setDate(Date pDate) {
    setValue(pDate);
  }

  public Date getDate() {
    return (Date) getValue();
  }

  public void setDateFormat(DateFormat pFormat) {
    mDateFormat = pFormat;

    DateFormatter lFormatter = new DateFormatter(mDateFormat);

    // One formatter in the factory serves as the default for display, editing and null values
    // alike.
    setFormatterFactory(new DefaultFormatterFactory(lFormatter));
  }

  public DateFormat getDateFormat() {
    return mDateFormat;
  }

  public Action getEditAction() {
    if (mEditAction == null) {
      mEditAction = new EditAction();
    }

    return mEditAction;
  }

  /**
   * Resets the text to the current value.
   */
  private void revert() {
    JFormattedTextField.AbstractFormatter lFormatter = getFormatter();

    if (lFormatter != null) {
      try {
        // A failure from valueToString is ignored, leaving the text as it was.
        setText(lFormatter.valueToString(getValue()));
      } catch (ParseException pe) {
      }
    }
  }

  public static void main(String[] args) {
    BG_TDateTextField lTextField = new BG_TDateTextField();
    lTextField.setValue(new GregorianCalendar().getTime());

    JFrame lFrame = new JFrame();
    lFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    lFrame.getContentPane().add(new BG_TDateTextFieldPane(lTextField));
    lFrame.pack();
    lFrame.setLocationRelativeTo(null);
    lFrame.setVisible(true);
  }
}
