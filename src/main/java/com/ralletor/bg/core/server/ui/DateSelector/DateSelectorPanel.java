package com.ralletor.bg.core.server.ui.DateSelector;

import com.ralletor.bg.core.server.ui.general.BG_TDateTextField;
import com.ralletor.bg.core.server.ui.general.BG_TDateTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Box;

/**
 * Date and time text fields side by side. A "date" property change fires whenever either field's
 * value changes.
 */
public class DateSelectorPanel extends BG_TParameterBox
{
	private BG_TDateTextField	iDateField;
	private BG_TDateTextFieldPane iDateFieldPane;
	private BG_TTimeTextField	iTimeField;
	private BG_TTimeTextFieldPane	iTimeFieldPane;

	private	Date				iDate;

	/**
	 * This defaults to no-past mode.
	 */
	public	DateSelectorPanel()
	{
		this(true);
	}

	public	DateSelectorPanel(
			boolean	aNoPast)
	{
		super();
		setOpaque(false);

		//	Create the date/time text fields
		//========================
		iDateField = new BG_TDateTextField();
		iDateField.setEmptyAllowed(true);
		iDateField.setMode(aNoPast ? DS_IIF.sModeNoPast : DS_IIF.sModeDefault);
		iDateFieldPane = new BG_TDateTextFieldPane (iDateField);
		iDateFieldPane.setInheritsPopupMenu(true);

		iTimeField = new BG_TTimeTextField();
		iTimeField.setEmptyAllowed(true);
		iTimeFieldPane = new BG_TTimeTextFieldPane (iTimeField);
		iTimeFieldPane.setInheritsPopupMenu(true);

		//	Setup the layout
		//========================
		add(iDateFieldPane, "None");

		//	4px gap between date and time
		//========================
		add(Box.createHorizontalStrut(4));

		add(iTimeFieldPane, "None");

		// add property change listeners to both the date panel and time panel
		// so that if the date or time changes, we can update the entire date iDate
		iDateField.addPropertyChangeListener("value",
											 new DateChangeHandler());
		iTimeField.addPropertyChangeListener("value",
										     new TimeChangeHandler());
	}

	public void SetDateFieldEnabled(boolean aEnabled)
	{
		iDateFieldPane.setEnabled(aEnabled);
	}

	public void SetTimeFieldEnabled(boolean aEnabled)
	{
		iTimeFieldPane.setEnabled(aEnabled);
	}

	public short GetMode()
	{
		return iDateField.getMode();
	}

	public void SetMaximum(Date aDate)
	{
		iDateField.setMaximumDate(aDate);
	}

	public void SetMode(short aMode)
	{
		iDateField.setMode(aMode);
	}

	public void SetMinimum(Date aDate)
	{
		iDateField.setMinimumDate(aDate);
	}

	//**************************************************
	//Get and set methods
	//**************************************************
	@Override
	public void setEnabled(boolean aEnabled)
	{
		iDateFieldPane.setEnabled(aEnabled);
		iTimeFieldPane.setEnabled(aEnabled);
		super.setEnabled(aEnabled);
	}

	/**
	 * Listeners go only to the two inner fields and never to the panel itself. A field that is
	 * still null is skipped.
	 */
	@Override
	public void addFocusListener(FocusListener l)
	{
		if(iDateField != null)
		{
			iDateField.addFocusListener(l);
		}
		if(iTimeField != null)
		{
			iTimeField.addFocusListener(l);
		}
	}

	@Override
	public void removeFocusListener(FocusListener l)
	{
		iDateField.removeFocusListener(l);
		iTimeField.removeFocusListener(l);
	}		
	
	public void setPlaceholderText(String aText)
	{
		iDateField.setPlaceholderText(aText);
	}
	
	public String getPlaceholderText()
	{
		return iDateField.getPlaceholderText();
	}

	@Override
	public boolean isFocusOwner()
	{
		// This is true when either inner field has focus.
		return iDateField.isFocusOwner() || iTimeField.isFocusOwner();
	}

	//**************************************************
	//Public methods
	//**************************************************

	/**
	 * @param aDate The Date to use as the displayed date in this DateSelector
	 */
	public void setDate(Date aDate)
	{
		// The same Date fills both fields; each field keeps its own part.
		iDateField.setDate(aDate);
		iTimeField.setTime(aDate);
	}

	/**
	 * Returns null while the date field is empty. It may write a default into the time field as a
	 * side effect.
	 */
	public	Date
	getDate() throws ParseException
	{
		Date bDate = iDateField.getDate();
		Date bTime = iTimeField.getTime();

		// If there is no date set, we return null. This will occur on startup when the fields
		// are empty. Note that it is an error to leave the date field empty and fill in the time field.
		if (bDate == null)
		{
			return null;
		}

		//	If time field left blank, default to the next half hour
		if (bTime == null)
		{
			// At 10:17 this gives 10:30, at 10:30 it keeps 10:30, and at 10:45 it gives 11:00. A
			// roll past midnight does not matter, because only the hour, minute and second are
			// used below.
			Calendar bCal = Calendar.getInstance();
			if (bCal.get(Calendar.MINUTE) <= 30)
			{
				bCal.set(Calendar.MINUTE, 30);
			}
			else
			{
				bCal.set(Calendar.MINUTE, 0);
				bCal.add(Calendar.HOUR, 1);
			}

			bTime = bCal.getTime();
			// The default is written back, so later calls read it from the field instead of
			// recomputing it.
			iTimeField.setTime(bTime);
		}

		// Ensure the date and time are parsed properly
		if((Object)bDate instanceof String)
		{
			throw new ParseException((String)(Object)bDate, 0);
		}
		
		if((Object)bTime instanceof String)
		{
			throw new ParseException((String)(Object)bTime, 0);
		}

		//	Combine the date and time together to create an unbiased DateTime object
		GregorianCalendar bDateCal = new GregorianCalendar();
		bDateCal.setTime(bDate);

		GregorianCalendar bTimeCal = new GregorianCalendar();
		bTimeCal.setTime(bTime);

		// The day comes from the date field and the hour, minute and second from the time field.
		// The date part of bTime is ignored.
		bDateCal.set(Calendar.HOUR_OF_DAY, bTimeCal.get(Calendar.HOUR_OF_DAY));
		bDateCal.set(Calendar.MINUTE, bTimeCal.get(Calendar.MINUTE));
		bDateCal.set(Calendar.SECOND, bTimeCal.get(Calendar.SECOND));

		return bDateCal.getTime();
	}

	public void commitEdit()
	{
		try
		{
			// Parse failures are only printed here, not passed to the caller.
			iDateField.commitEdit();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * Inner class
	 * Called when the date field changes.
	 * Update the central iDate which will notify any listeners
	 * that the date has indeed changed.
	 */

	private class DateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			updateDate();
		}
	}

    /*
     * Inner class
     * Called when the time field changes.
     * Update the central iDate which will notify any listeners
     * that the date has indeed changed.
     */

	private class TimeChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			updateDate();
		}
    }

	/*
	 * Private method
	 * Updates the central iDate and fires a PropertyChangeEvent
	 * so that listeners can check whether the date has changed.
	 */

	private void updateDate()
	{
		Date bOldDate = iDate;
		Date bNewDate = null;
		try
		{
			// A parse failure leaves bNewDate null, so the listeners see null.
			bNewDate = getDate();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		iDate = bNewDate;

		// No event fires when the old and new values are equal and non-null.
		firePropertyChange("date", bOldDate, bNewDate);
	}
}
