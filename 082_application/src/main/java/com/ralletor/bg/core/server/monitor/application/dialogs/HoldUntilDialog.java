/*
 * Asks the user for a date and a time in one shared option dialog and combines them into a single
 * Date. The date, time and icon panel is built once and reused as the JOptionPane message. Each
 * showDialog prefills both fields from the given date. It repeats the prompt while the entered
 * values cannot be read, and returns the combined value on OK or null when the user cancels or
 * closes.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.DateSelector.DateTextField;
import com.ralletor.bg.core.server.ui.DateSelector.TimeTextField;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class HoldUntilDialog 
{
	private static Dimension sStartUpsize = new Dimension(300, 150);
	/**
	 * A lazily created single instance. GetInstance overwrites its title on every call, so the
	 * last caller's title is the one shown.
	 */
	private static HoldUntilDialog sInstance;
	private DateTextField iTFDate = new DateTextField(true, 10);
	private TimeTextField iTFTime = new TimeTextField();
	private String[] iOptions =	{Loc.translate("dialogs.button.ok"), Loc.translate("dialogs.button.cancel")};
	/**
	 * This holds the one panel passed to JOptionPane on every call, so the same field components
	 * are reused and keep what the user typed between retries.
	 */
	private Object[] iMessage = null;
	private String	 iTitle = "";

	static
	{
		Loc.addDatabase("dialogs");
	}

	public static HoldUntilDialog GetInstance(String title)
	{
	    if (sInstance == null)
	    	sInstance = new HoldUntilDialog();
		sInstance.iTitle = title;
	    return(sInstance);
	}
	
	private HoldUntilDialog()
	{
		Build();
	}

	private void Build() 
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));

		BG_TGridPanel centerPanel = new BG_TGridPanel(10, 2, false);
		centerPanel.add(0, 0, new JLabel(Loc.translate("dialogs.caption.hour")), GridBagConstraints.EAST, GridBagConstraints.NONE);
		centerPanel.add(0, 1, iTFTime, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		centerPanel.add(1, 0, new JLabel(Loc.translate("dialogs.caption.date")), GridBagConstraints.EAST, GridBagConstraints.NONE);
		centerPanel.add(1, 1, iTFDate, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

	    panel.add(new JLabel(BG_TImageIcon.LoadImageFor("f_clock_hold")), BorderLayout.WEST);
		panel.add(centerPanel, BorderLayout.CENTER);

		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		mainPanel.add(panel, BorderLayout.CENTER);

		iMessage = new Object[1];
		iMessage[0] = mainPanel;
	}	

	public Date showDialog(Frame frame, Date date)
	{
		boolean done = false;
		// Both fields start from the same date, one showing its time part and the other its date
		// part.
		iTFTime.setTime(date);
		iTFDate.setDate(date);
		// Option index 0 is OK. Cancel (1) or closing the window (CLOSED_OPTION, -1) ends the loop
		// with a null result, and so does a pass that left done true without returning.
		while (!done && JOptionPane.showOptionDialog(frame, iMessage, iTitle, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, iOptions, iOptions[0]) == 0)
		{
			done = true;
			Date realHour = null;
			Date realDate = null;
			try 
			{
				realDate = iTFDate.getDate();
			} 
			catch (Exception ex)
			{
				// A date that cannot be read shows its own error and clears done. The time is
				// still checked, so both errors can appear before the prompt is shown again.
				ex.printStackTrace();
				Msg.error(frame, Loc.translate("dialogs.caption.incorrectdate"));
				done = false;
			}
			try 
			{
				realHour = iTFTime.getTime();
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
				Msg.error(frame, Loc.translate("dialogs.caption.incorrecttime"));
				done = false;
			}
			if (done)
			{
				if (realDate != null && realHour != null)
				{
					if ((Object) realDate instanceof String)
					{
						Msg.error(frame, Loc.translate("dialogs.caption.incorrectdate", realDate));
						done = false;
					}					
					else if ((Object) realHour instanceof String)
					{
						Msg.error(frame, Loc.translate("dialogs.caption.incorrecttime", realHour));
						done = false;
					}
					else
					{
						// The calendar starts from the date field, then takes hour, minute and
						// second from the time field. For example, day D with time 14:30:15 gives
						// D at 14:30:15, with milliseconds left as they were in the date field's
						// value.
						GregorianCalendar cal = new GregorianCalendar();
						cal.setTime(realDate);
						GregorianCalendar calHour = new GregorianCalendar();
						calHour.setTime(realHour);
						cal.set(Calendar.HOUR_OF_DAY, calHour.get(Calendar.HOUR_OF_DAY));
						cal.set(Calendar.MINUTE, calHour.get(Calendar.MINUTE));
						cal.set(Calendar.SECOND, calHour.get(Calendar.SECOND));
						return cal.getTime();
					}
				}
				else
				{
					// done stays true here, so after this message the loop ends and the method
					// returns null instead of asking again.
					Msg.error(frame, Loc.translate("dialogs.caption.nodateortime"));
				}
			}
		}
		return null;
	}
}
