/*
 * An editable combo box for picking a time of day. Its list holds the 48 half-hour times of a day,
 * and typed or picked text is parsed back into a Date. Edits reach updateTime through the action
 * listener and through a permanent loss of focus; updateTime parses the text, stores the result in
 * iTime and fires a "time" property change. setTime goes the other way: it formats a Date into the
 * field and then runs the same update. Focus listeners are forwarded to the editor and renderer,
 * so focus on either counts for the whole field.
 */
package com.ralletor.bg.core.server.ui.DateSelector;

import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxEditor;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import java.util.GregorianCalendar;
import java.util.Vector;

public class TimeTextField extends BG_TComboBox
{
	/**
	 * Styles that getTime tries in this order. SHORT comes first because the list and setTime both
	 * write that style.
	 */
	private static int[] sStyles					= {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG,
															DateFormat.FULL,DateFormat.DEFAULT};
	// one day in milliseconds, added to every parsed time
	private static long  sBG_TTimeWorkAround		= 24*60*60*1000;
	private BG_TComboBoxRenderer		iRenderer;
	private BG_TComboBoxEditor			iEditor;
	private Date						iTime;

	public TimeTextField()
	{
		super(CreateContentsVector());
		setEditable(true);
		this.iRenderer = new BG_TComboBoxRenderer();
		this.iEditor = new BG_TComboBoxEditor();
		setEditor(this.iEditor);
		// The prototype's text fixes the width the combo box reserves for its items.
		setPrototypeDisplayValue(new Prototype());
		setRenderer(this.iRenderer);
		// Starts empty, so getTime returns null until something is chosen or typed.
		setSelectedItem(null);
		// Registered after the editor and renderer exist, so the override passes this handler to
		// them as well. A listener added while they are still null reaches only the combo box
		// itself.
		addFocusListener(new FocusHandler());
		addActionListener(new ActionHandler());
	}

	/**
	 * Builds 48 entries from midnight in 30-minute steps, and 48 × 30 = 1440 minutes is one full
	 * day. The SHORT style is the same style setTime writes.

	 */
	private static Vector CreateContentsVector()
	{
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		Vector contents = new Vector(50);
		synchronized (contents)
		{
			for (int i = 0; i < 48; i++)
			{
				contents.addElement(timeFormat.format(calendar.getTime()));
				calendar.add(Calendar.MINUTE, 30);
			}
		}
		return contents;
	}

	public void addFocusListener(FocusListener listener)
	{
		super.addFocusListener(listener);
		if (this.iEditor != null) this.iEditor.addFocusListener(listener);
		if (this.iRenderer != null) this.iRenderer.addFocusListener(listener);
	}

	public void removeFocusListener(FocusListener listener)
	{
		super.removeFocusListener(listener);
		if (this.iEditor != null) this.iEditor.removeFocusListener(listener);
		if (this.iRenderer != null) this.iRenderer.removeFocusListener(listener);
	}

	public boolean isFocusOwner()
	{
		boolean focusOwner = super.isFocusOwner();
		if ((this.iEditor != null) && (this.iEditor.isFocusOwner())) focusOwner = true;
		if ((this.iRenderer != null) && (this.iRenderer.isFocusOwner())) focusOwner = true;
		return focusOwner;
	}

	public Date getTime() throws ParseException
	{
		String selectedItem = (String)getSelectedItem();
		if ((selectedItem == null) || (selectedItem.equals("")))
			return null;
		// Starts with SHORT; each ParseException moves on to the next style. Text that fails every
		// style, up to DEFAULT, rethrows the last exception to the caller.
		int style = sStyles[0];
		int i = 0;
		while (i < sStyles.length)
		{
			i++;
			try
			{
				Date date = DateFormat.getTimeInstance(style).parse(selectedItem);
				date.setTime(sBG_TTimeWorkAround + date.getTime());
				return date;
			}
			catch (ParseException e)
			{
				if (i < sStyles.length)
				{
					style = sStyles[i];
				}
				else
				{
					throw e;
				}
			}
		}
		return null;
	}

	public void setTime(Date date)
	{
		if (date == null)
		{
			setSelectedItem(null);
		}
		else
		{
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			String text = timeFormat.format(date);
			setSelectedItem(text);
		}
		// Also runs for a null date, so listeners see the cleared value.
		updateTime();
	}

	private void updateTime()
	{
		Date oldTime = this.iTime;
		Date newTime = null;
		try
		{
			newTime = getTime();
		}
		catch (ParseException e)
		{
			// A parse failure is only printed. iTime becomes null, and listeners receive null for
			// unreadable text instead of an exception.
			e.printStackTrace();
		}
		this.iTime = newTime;
		// Component skips the event when the old and new values are equal or both null, so
		// committing the same time twice notifies nobody.
		firePropertyChange("time", oldTime, newTime);
	}

	private class ActionHandler
		implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			TimeTextField.this.updateTime();
		}
	}

	private class FocusHandler implements FocusListener
	{
		public void focusGained(FocusEvent event)
		{
		}

		public void focusLost(FocusEvent event)
		{
			// Temporary losses, such as to a popup, are ignored; only a permanent loss commits the
			// text.
			if (!event.isTemporary()) TimeTextField.this.updateTime();
		}
	}

	private class Prototype
	{
		public String toString()
		{
			String text = "";
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.set(Calendar.HOUR_OF_DAY, 11);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			// The default time style for 11:00, plus three spaces of padding.
			text = DateFormat.getTimeInstance().format(calendar.getTime()) + "   ";
			return text;
		}

		private Prototype()
		{
		}
	}
}
