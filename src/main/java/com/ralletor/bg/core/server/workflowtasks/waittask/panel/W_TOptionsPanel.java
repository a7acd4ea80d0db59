/*
 * Swing panel that edits when a wait task releases: after a duration, between two clock times, or
 * on a date. The first update() builds the controls once and, when the model has no "operation"
 * yet, seeds the options from "towait". launch() then turns the selected mode into a single
 * "towait" value: milliseconds, a "day+N@HH:mm AB day+N@HH:mm" text, or a Date. A parameter
 * manager unlocks only the row whose value matches "operation", and an option-change listener
 * refreshes it after every model change. The time fields write back to the model as the user
 * types.
 */
package com.ralletor.bg.core.server.workflowtasks.waittask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextFieldPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * Options panel for the wait task editor
 */
public class W_TOptionsPanel extends TGF_TAbstractOptionsPanel {
	
	/**
	 * Registers the "workflowtasks" localization database when the class loads, so the "wait.*"
	 * keys used in initialize() can be translated. A failure is only printed, and the class still
	 * loads.
	 */
	static
    {
        try {
            Loc.addDatabase("workflowtasks");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Guards initialize() so the controls are built and listeners added only once, on the first
	 * update().
	 */
	private boolean mInitialized = false;
	private TGC_TRadioGroup2 mRadioButtonGroup;
	private TGC_TNumericField mAfterHours;
	private TGC_TNumericField mAfterMinutes;
	private TGC_TNumericField mAfterSeconds;
	private TimeTextField mBetweenBegin;
	private TimeTextField mBetweenEnd;
	private DateSelectorPanel mOnDate;
	private TGC_TParameterManager mParameterManager;

	public W_TOptionsPanel () {
		// The model is the private OptionsModel subclass, which is why the cast to
		// TGF_TDefaultOptionsModel in initialize() holds.
		super (new OptionsModel ());
	}

	/**
	 * Update the panel from the options model
	 */
	public void update () {
		if (!mInitialized) {
			initialize ();
			mInitialized = true;
		}
		try {
			mRadioButtonGroup.update ();
			mAfterHours.update ();
			mAfterMinutes.update ();
			mAfterSeconds.update ();
			mBetweenBegin.update ();
			mBetweenEnd.update ();
			// Only a Date is copied into the selector. This also puts a stored date back after
			// initialize() has reset the selector to the current time.
			Object lOption = getModel().getOption ("towait");
			if (lOption instanceof Date) {
				mOnDate.setDate ((Date) lOption);
			}
			// at the end update the parameter manager
			mParameterManager.update ();
		} catch (Exception e) {
			e.printStackTrace ();
		}		
	}

	/**
	 * Update the model from the panel
	 */
	public void launch () {
		try {
			String lOperation = (String) getModel().getOption ("operation");
			if ("after".equals (lOperation)) {
				// Sums the three fields into milliseconds, e.g. 1 h 30 min 15 s gives 3600000 +
				// 1800000 + 15000 = 5415000. A missing option fails the cast, and the catch below
				// leaves "towait" unchanged.
				long lMillis = ((Number) getModel().getOption ("after.hours")).longValue () * 60l * 60l * 1000l +
								((Number) getModel().getOption ("after.minutes")).longValue () * 60l * 1000l +
								((Number) getModel().getOption ("after.seconds")).longValue () * 1000l;
				getModel().setOption ("towait", lMillis);
			} else if ("between".equals (lOperation)) {
				Date lBefore = (Date) getModel().getOption ("between.begin");
				Date lUntil = (Date) getModel().getOption ("between.end");
				// With begin 20:00 and end 06:00 the text is "day+0@20:00 AB day+0@06:00". Only
				// the clock time of each Date is kept.
				RelativeTimeIntervalFormat lTimeFormat = new RelativeTimeIntervalFormat ();
				String lText = lTimeFormat.format (new RelativeTimeInterval (lBefore, lUntil));
				getModel().setOption ("towait", lText);
			} else if ("ondate".equals (lOperation)) {
				// mOnDate exists only after update() has run initialize(), so update() must be
				// called before launch().
				Date lOnDate = mOnDate.getDate();
				getModel().setOption ("towait", lOnDate);
			}
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}

	/**
	 * Initialize the panel
	 */
	private void initialize () {
		if (getModel().getOption ("operation") == null) {
			// no operation stored yet: derive the options from the "towait" value
			Object lOption = getModel().getOption ("towait");
			// Default values: a one-hour wait, and a window from 20:00 to 06:00 built on today's
			// calendar date. The date part is lost once launch() formats the window.
			getModel().setOption ("operation", "after");
			getModel().setOption ("after.hours", 1);
			getModel().setOption ("after.minutes", 0);
			GregorianCalendar lCalendar = new GregorianCalendar ();
			lCalendar.set (Calendar.HOUR_OF_DAY, 20);
			lCalendar.set (Calendar.MINUTE, 0);
			lCalendar.set (Calendar.SECOND, 0);
			lCalendar.set (Calendar.MILLISECOND, 0);
			getModel().setOption ("between.begin", lCalendar.getTime ());
			lCalendar.set (Calendar.HOUR_OF_DAY, 6);
			getModel().setOption ("between.end", lCalendar.getTime ());
			getModel().setOption ("operation", "after");
			if (lOption instanceof Number) {
				long lMillis = ((Number) lOption).longValue ();
				// Whole hours and leftover minutes, e.g. 5415000 ms gives 5415 s, so 1 hour and
				// (5415 % 3600) / 60 = 30 minutes. The remaining 15 seconds are not carried into
				// the fields.
				int lHours = (int) ((lMillis / 1000) / 3600);
				int lMinutes = (int) ((lMillis / 1000 % 3600) / 60);
				getModel().setOption ("after.hours", lHours);
				getModel().setOption ("after.minutes", lMinutes);
				getModel().setOption ("operation", "after");
			} else if (lOption instanceof Date) {
				Date lDate = (Date) lOption;
				mOnDate = new DateSelectorPanel ();
				mOnDate.setDate (lDate);
				getModel().setOption ("operation", "ondate");
			} else {
				System.err.println ("Unexpected value for towait when updating the panel: "+lOption);
				System.err.println ("towait is set to 1 hour");
			}
		}
		// Runs for both new and stored models, so models without "after.seconds" get 0. The Number
		// cast in launch() needs this.
		getModel().setOptionIfAbsent ("after.seconds", 0);

		setBorder (BG_TBorderFactory.createDefaultTitledBorder(null));

		mRadioButtonGroup = new TGC_TRadioGroup2 (
			getModel(), "operation",
			new Object[] { "after", "between", "ondate" },
			new String[] { Loc.translate ("wait.after"), Loc.translate ("wait.between"), Loc.translate ("wait.ondate") }
		);
		mAfterHours = new TGC_TNumericField (getModel(), "after.hours", 4, Integer.class);
		mAfterHours.SetMin (0);
		mAfterMinutes = new TGC_TNumericField (getModel(), "after.minutes", 4, Integer.class);
		mAfterMinutes.SetMin (0);
                mAfterSeconds = new TGC_TNumericField (getModel(), "after.seconds", 4, Integer.class);
                mAfterSeconds.SetMin (0);

		mBetweenBegin = new TimeTextField (getModel(), "between.begin");
		mBetweenEnd = new TimeTextField (getModel(), "between.end");

		// The selector starts at the current time. update() then copies "towait" into it when that
		// option is a Date.
		mOnDate = new DateSelectorPanel ();
		mOnDate.setDate (new GregorianCalendar ().getTime ());

		TGC_TParameterBox lReleaseAfter = new TGC_TParameterBox ();
		lReleaseAfter.add (mAfterHours);
		// The gap between a field and its label is 4 pixels on Windows and none elsewhere.
		lReleaseAfter.add (Box.createHorizontalStrut ((BG_TSystem.WINDOWS)?4:0));
		lReleaseAfter.add (new JLabel (Loc.translate ("wait.hours")));
		lReleaseAfter.add (Box.createHorizontalStrut (4));
		lReleaseAfter.add (mAfterMinutes);
		lReleaseAfter.add (Box.createHorizontalStrut ((BG_TSystem.WINDOWS)?4:0));
                lReleaseAfter.add (new JLabel (Loc.translate ("wait.minutes")));
		lReleaseAfter.add (Box.createHorizontalStrut (4));
		lReleaseAfter.add (mAfterSeconds);
		lReleaseAfter.add (Box.createHorizontalStrut ((BG_TSystem.WINDOWS)?4:0));
		lReleaseAfter.add (new JLabel (Loc.translate ("wait.seconds")));

		TGC_TParameterBox lReleaseBetween = new TGC_TParameterBox ();
		lReleaseBetween.add (mBetweenBegin);
		lReleaseBetween.add (Box.createHorizontalStrut (4));
		lReleaseBetween.add (new JLabel (Loc.translate ("wait.and")));
		lReleaseBetween.add (Box.createHorizontalStrut (4));
		lReleaseBetween.add (mBetweenEnd);
		
		TGC_TParameterBox lReleaseAfterBox = new TGC_TParameterBox ();
		// The indexes 0, 1 and 2 follow the order of the values array given to the radio group, so
		// reordering that array moves the buttons between rows.
		lReleaseAfterBox.add (mRadioButtonGroup.GetRadioButtons()[0]);
		lReleaseAfterBox.add (lReleaseAfter);
		
		TGC_TParameterBox lReleaseBetweenBox = new TGC_TParameterBox ();
		lReleaseBetweenBox.add (mRadioButtonGroup.GetRadioButtons()[1]);
		lReleaseBetweenBox.add (lReleaseBetween);
		
		TGC_TParameterBox lReleaseOnDateBox = new TGC_TParameterBox ();
		lReleaseOnDateBox.add (mRadioButtonGroup.GetRadioButtons()[2]);
		lReleaseOnDateBox.add (mOnDate);
		
		TGC_TParameterGroup lParameterGroup = new TGC_TParameterGroup ();
		
		setLayout (new BG_TPageBoxLayout());
		// All three rows share one parameter group. Only the first row carries the "release"
		// label.
		add (new TGC_TParameterContainer (lParameterGroup, lReleaseAfterBox, Loc.translate ("wait.label.release")));
		add (new TGC_TParameterContainer (lParameterGroup, lReleaseBetweenBox));
		add (new TGC_TParameterContainer (lParameterGroup, lReleaseOnDateBox));
		
		// create the parameter manager
		mParameterManager = new TGC_TParameterManager ();
		// Each unlocker ties a row to one value of "operation". The date row locks the selector
		// itself rather than its box.
		mParameterManager.addLocker (lReleaseAfter, new TGC_TParameterUnlocker (getModel(), "operation", "after"));
		mParameterManager.addLocker (lReleaseBetween, new TGC_TParameterUnlocker (getModel(), "operation", "between"));
		mParameterManager.addLocker (mOnDate, new TGC_TParameterUnlocker (getModel(), "operation", "ondate"));
		
		((TGF_TDefaultOptionsModel)getModel()).addOptionChangeListener (new OptionChangedHandler());
	}

	/**
	 * A time interval with a start and an optional end
	 */
	private class RelativeTimeInterval {
		
		private Date mFrom;
		private Date mUntil;
		
		/**
		 * Either date may be null. format() treats a null end as an open interval and a null start
		 * as unformattable.
		 */
		public RelativeTimeInterval (Date pFrom, Date pUntil) {
			mFrom = pFrom;
			mUntil = pUntil;
		}
		
		public Date getFromDate () {
			return mFrom;
		}
		
		public Date getUntilDate () {
			return mUntil;
		}
	}

	/**
	 * Formats and parses intervals as "day+N@HH:mm AB day+N@HH:mm"
	 */
	private class RelativeTimeIntervalFormat extends Format {

		/**
		 * HH:mm is formatted in the default time zone, so seconds and the calendar date are
		 * dropped.
		 */
		private SimpleDateFormat mTimeFormat = new SimpleDateFormat ("HH:mm");

		public StringBuffer format (Object pObj, StringBuffer pBuffer, FieldPosition pPosition) {
			// Returning null makes Format.format(Object) fail with a NullPointerException, which
			// launch() catches and prints.
			if (!(pObj instanceof RelativeTimeInterval)) {
				return null;
			}
			RelativeTimeInterval lInterval = (RelativeTimeInterval) pObj;
			Date lFromDate = lInterval.getFromDate ();
			if (lFromDate == null) {
				return null;
			}
			pBuffer.append (formatRelativeDate (lFromDate));
			Date lUntilDate = lInterval.getUntilDate ();
			if (lUntilDate != null) {
				pBuffer.append (" AB ");
				pBuffer.append (formatRelativeDate (lUntilDate));
			}
			return pBuffer;
		}

		public Object parseObject (String pStr, ParsePosition pPosition) {
			Date lFrom = null;
			Date lUntil = null;
			try {
				// For "day+0@20:00 AB day+1@06:00" the first space is at 11 and the second at 14,
				// giving the operation "AB". A text with one space but no second one throws in
				// substring; the error is printed and both dates stay null.
				int lFindOp = pStr.indexOf (" ");
				if (lFindOp < 0) {
					lFrom = parseRelativeDate (pStr);
				} else {
					int lFindUntil = pStr.indexOf (" ", lFindOp+1);
					String lOperation = pStr.substring (lFindOp+1, lFindUntil).trim ();
					lFrom = parseRelativeDate (pStr.substring (0, lFindOp).trim ());
					// Any operation word other than "AB" leaves the end date null.
					if ("AB".equals (lOperation)) {
						lUntil = parseRelativeDate (pStr.substring (lFindUntil+1).trim ());
					}
				}
			} catch (Exception e) {
				e.printStackTrace ();
			}
			return new RelativeTimeInterval (lFrom, lUntil);
		}
		
		private Date parseRelativeDate (String pDate) {
			int lFindAt = pDate.indexOf ("@");
			int lFindMinutes = pDate.indexOf (":", lFindAt);
			// For "day+1@06:30" the offset text sits between "day+" and '@' ("1"), the hours
			// between '@' and ':' ("06"), and the minutes follow (30).
			int lDays = Integer.parseInt (pDate.substring ("day+".length (), lFindAt));
			int lHours = Integer.parseInt (pDate.substring (lFindAt+1, lFindMinutes));
			int lMinutes = Integer.parseInt (pDate.substring (lFindMinutes+1));
			GregorianCalendar lCalendar = new GregorianCalendar ();
			// The offset is added to today's date only when positive, so zero or negative values
			// keep today. Seconds and milliseconds keep the current clock values.
			if (lDays > 0) {
				lCalendar.add (Calendar.DAY_OF_YEAR, lDays);
			}
			lCalendar.set (Calendar.HOUR_OF_DAY, lHours);
			lCalendar.set (Calendar.MINUTE, lMinutes);
			return lCalendar.getTime ();
		}
		
		private String formatRelativeDate (Date pDate) {
			StringBuffer lBuf = new StringBuffer ();
			// The day offset is always written as 0, whatever the Date's calendar day.
			lBuf.append ("day+0@");
			lBuf.append (mTimeFormat.format (pDate));
			return lBuf.toString ();
		}
	};

	/**
	 * A time text field for setting the begin and end
	 */
	private class TimeTextField extends BG_TTimeTextFieldPane {
		/**
		 * The model and the option key this field reads from and writes to.
		 */
		private TGF_IOptions iModel;
		private String iOption;

		public TimeTextField (TGF_IOptions pModel, String pOption) {
			super (new BG_TTimeTextField());
			iModel = pModel;
			iOption = pOption;
			getTimeTextField ().addPropertyChangeListener ("value", new PropertyChangeHandler());
		}

		public void update () {
			// Leaves the field as it is when the model is null or the option is not a Date.
			if (iModel == null) {
				return;
			}
			Object lObj = iModel.getOption (iOption);
			if (!(lObj instanceof Date)) {
				return;
			}
			getTimeTextField().setTime ((Date) lObj);
		}

		private void save () {
			try {
				// An empty or unreadable entry restores the model's value into the field instead
				// of storing it.
				Date lDate = getTimeTextField ().getTime ();
				if (lDate == null) {
					update ();
				} else {
					iModel.setOption (iOption, lDate);
				}
			} catch (Exception e) {
				update ();
			}
		}
		/**
		 * Class to update the model if a different value is entered in the timefield
		 */
		private class PropertyChangeHandler implements PropertyChangeListener {
			public void propertyChange (PropertyChangeEvent e) {
				// Fires on every change of the field's "value" property, so edits reach the model
				// without waiting for launch().
				save ();
			}
		}
	};

	/**
	 * Refreshes the parameter locks when an option changes
	 */
	private class OptionChangedHandler implements TGF_IOptionChangeListener {
		public void optionChange (TGF_TOptionChangeEvent e) {
			// Re-evaluates every locker, so choosing a radio button unlocks its row at once.
			mParameterManager.update ();
		}
	}
	
	/**
	 * Options model that disables the output section on the UI.
	 */
	private static class OptionsModel extends TGF_TDefaultOptionsModel
	{
		public boolean IsOutputSectionDisabled()
		{
			// Always true for this panel, so the options framework hides its output section.
			return true;
		}
	}
}
