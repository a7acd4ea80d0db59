package com.dorviza.server.load.utl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JPanel;

/**
 * A combination of a date selector (month selector) with a 
 * time of day selector to make the standard date-time
 * selector panel. Focus listeners added to the panel are
 * registered on both text fields, and a "date" property change
 * is fired whenever the date or the time changes.
 */
class DateSelectorPanel extends JPanel {
	
	/** A TextField that shows the date and provides a calendar selector */
	private DateTextField iDateField;
	/** A TextField that shows the time of day and provides auto completion */
	private TimeTextField iTimeField;
	/** The current date. This is set to null if the date cannot be parsed */
	private Date iDate;

	/**
	 * An empty constructor that creates a DateSelectorPanel that
	 * shows an editable text field with a date selector, as well
	 * as a time selector.
	 */
	public DateSelectorPanel() {
		this(true);
	}


	/**
	 * Creates a new date selector panel with a date field and a
	 * time field
	 * 
	 * @param dateTime  Selects the initial mode of the date field:
	 * 					2 if set to true, 0 otherwise
	 */
	public DateSelectorPanel(boolean dateTime) {
		super();
		setOpaque(false);
		// The date field starts in mode 2 when dateTime is true, otherwise in mode 0.
		iDateField = new DateTextField(dateTime);
		iDateField.setInheritsPopupMenu(true);
		iTimeField = new TimeTextField();
		iTimeField.setInheritsPopupMenu(true);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// GridBagLayout copies the constraints on add, so c can be changed for the next field. The
		// 2-pixel gap sits only to the right of the date field.
		c.insets = new Insets(0, 0, 0, 2);
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		add(iDateField, c);
		c.insets.right = 0;
		c.gridx = 1;
		add(iTimeField, c);
		// Both fields feed updateDate, so a change to either fires one combined "date" change from
		// this panel.
		iDateField.addPropertyChangeListener("date", new DateChangeHandler());
		iTimeField.addPropertyChangeListener("time", new TimeChangeHandler());
	}


	/**
	 * Sets whether the date field is enabled
	 * 
	 * @param enabled   If set to true, the date field is enabled. If not,
	 * 					the date field is disabled
	 */
	public void SetDateFieldEnabled(boolean enabled) {
		iDateField.setEnabled(enabled);
	}


	/**
	 * Sets whether the time field is enabled
	 * 
	 * @param enabled If set to true, the time field is enabled. If not,
	 * 				  the time field is disabled
	 */
	public void SetTimeFieldEnabled(boolean enabled) {
		iTimeField.setEnabled(enabled);
	}


	/**
	 * Get the date field mode
	 * 
	 * @return The current mode. 
	 * 
	 * @see DateTextField#SetMode(short)
	 */
	public short GetMode() {
		return iDateField.GetMode();
	}


	/**
	 * Sets the maximum date
	 * 
	 * @param d     The new maximum date
	 * 
	 * @see DateTextField#SetMaximum(Date)
	 */
	public void SetMaximum(Date d) {
		System.out.println("Set maximum on dateselectorpanel");
		iDateField.SetMaximum(d);
	}


	/**
	 * Set the mode of the date field
	 * 
	 * @param mode The mode to set
	 * 
	 * @see DateTextField#SetMode(short)
	 */
	public void SetMode(short mode) {
		 iDateField.SetMode(mode);
	}


	/**
	 * Sets the minimum date
	 * 
	 * @param d	The new minimum date
	 * 
	 * @see DateTextField#SetMinimum(Date)
	 */
	public void SetMinimum(Date d) {
		iDateField.SetMinimum(d);
	}
	
	
	/**
	 * Overrides the setEnabled method of {@link Component}. Sets the two
	 * underlying text fields to enabled respectively disabled.
	 * 
	 * @param enabled Set to true if the date and time text fields must 
	 * 					be enabled. Set to false if the date and time text
	 *                  fields must be disabled.
	 */
	public void setEnabled(boolean enabled) {
		// Only the two fields change. super.setEnabled is not called, so isEnabled() on the panel
		// keeps its previous value.
		iDateField.setEnabled(enabled);
		iTimeField.setEnabled(enabled);
	}


	/**
	 * Adds a listener to the date field and time field. If the
	 * date or time field is focused, the listener is informed of the 
	 * focus.
	 * 
	 * @param listener  The new focus listener
	 */
	public void addFocusListener(FocusListener listener) {
		// The fields are still null before the constructor assigns them. Listeners go to the
		// fields only, never to the panel itself.
		if (iDateField != null) {
			iDateField.addFocusListener(listener);
		}
		if (iTimeField != null) {
			iTimeField.addFocusListener(listener);
		}
	}


	/**
	 * Removes a focus listener from the date field and time field.
	 * 
	 * @param listener  The focus listener to remove
	 */
	public void removeFocusListener(FocusListener listener) {
		iDateField.removeFocusListener(listener);
		iTimeField.removeFocusListener(listener);
	}


	/**
	 * Check whether the date field or time field has focus
	 * 
	 * @return True if either the date or time field have focus
	 */
	public boolean isFocusOwner() {
		return iDateField.isFocusOwner() || iTimeField.isFocusOwner();
	}


	/**
	 * Set the current date. The time field is set to the time, and the 
	 * date field is set to the date.
	 * 
	 * @param date The new date
	 */
	public void setDate(Date date) {
		iDateField.setDate(date);
		iTimeField.setTime(date);
	}


	/**
	 * Get the current date, combining the date of the date field with
	 * the time of the time field. If the time field is empty, it is set
	 * to the current time.
	 * 
	 * @return  The selected date, or null if no date is set
	 * @throws ParseException 
	 * 
	 * @see DateTextField#getDate()
	 * @see TimeTextField#getTime()
	 */
	public Date getDate() throws ParseException {
		Date date = iDateField.getDate();
		Date time = iTimeField.getTime();

		// No date gives null without touching the time field.
		if (date == null) {
			return null; // The date is not properly set.
		}
		// An empty time becomes now and is written back, so later calls see the same time.
		if (time == null) {
			time = new Date();
			iTimeField.setTime(time);
		}

		if ((Object)date instanceof String) {
			throw new ParseException((String)(Object)date, 0);
		}
		if ((Object)time instanceof String) {
			throw new ParseException((String)(Object)time, 0);
		}

		// bring the two together in one date
		GregorianCalendar dateCal = new GregorianCalendar();
		dateCal.setTime(date);
		GregorianCalendar timeCal = new GregorianCalendar();
		timeCal.setTime(time);
		dateCal.set(Calendar.HOUR_OF_DAY, timeCal
				.get(Calendar.HOUR_OF_DAY));
		dateCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
		dateCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
		return dateCal.getTime();
	}


	/**
	 * Commits any pending editing operation in the date field
	 * 
	 * @see DateTextField#commitEdit()
	 */
	public void commitEdit() {
		iDateField.commitEdit();
	}
	
	
	/**
	 * Update the current date, and fire a property change event to those
	 * listeners who listen to the "date" property
	 */
	private void updateDate() {
		// A ParseException leaves newDate null, which is stored and fired like any other value.
		Date oldDate = iDate;
		Date newDate = null;
		try {
			newDate = getDate();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		iDate = newDate;
		// No event fires when old and new are equal and non-null. null to null still fires.
		firePropertyChange("date", oldDate, newDate);
	}
	
	
	/**
	 * Listens for date changes
	 */
	private class DateChangeHandler implements PropertyChangeListener {
		
		/**
		 * Update the current date
		 * 
		 * @param e  The property change event
		 */
		public void propertyChange(PropertyChangeEvent e) {
			updateDate();
		}
	}
	
	
	/**
	 * Listens for time changes
	 */
	private class TimeChangeHandler implements PropertyChangeListener {
		
		/**
		 * Update the current date
		 * 
		 * @param e  The property change event
		 */
		public void propertyChange(PropertyChangeEvent e) {
			updateDate();
		}
	}
}
