/*
 * Modal dialog for building a six-field cron expression (seconds, minutes, hours, day of month,
 * month, day of week) from an hourly, daily, weekly or monthly form. setCron parses the caller's
 * expression into the matching form. If it cannot, it adds a "custom" choice that keeps the
 * original text. Listeners on every input then rebuild the expression through updateCron into the
 * read-only mCron field, and getCron returns that text. The frequency combo picks both the visible
 * overlaid page and the branch that builds the expression.
 */
package com.ralletor.bg.core.server.ui.general.cron;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BG_TCronBuilderDialog
	extends BG_TOptionDialog
{
	static {
		// Runs once when the class initialises, so the cron translations are loaded before the
		// constructor's first Loc.translate call.
		Loc.addDatabase( "cron" );
	}
	
	public BG_TCronBuilderDialog(Window pParent)
	{
		super( pParent );
		
		setModal( true );
		
		setTitle( Loc.translate( "cron.title.editcron" ) );
		
		mCron = new BG_TTextField( 25 );
		// Disabled so the expression can only come from setCron or from the form fields, never
		// from direct typing.
		mCron.setEnabled( false );
		
		Vector<BG_TLocalizedValue<String>> theFrequencies = new Vector<BG_TLocalizedValue<String>>();
		theFrequencies.add( new BG_TLocalizedValue<String>( "hourly", Loc.translate( "cron.frequency.hourly" ) ) );
		theFrequencies.add( new BG_TLocalizedValue<String>( "daily", Loc.translate( "cron.frequency.daily" ) ) );
		theFrequencies.add( new BG_TLocalizedValue<String>( "weekly", Loc.translate( "cron.frequency.weekly" ) ) );
		theFrequencies.add( new BG_TLocalizedValue<String>( "monthly", Loc.translate( "cron.frequency.monthly" ) ) );
		// The initial model has no "custom" entry; setCron adds one only when it cannot parse its
		// input.
		mFrequency = new BG_TComboBox<BG_TLocalizedValue<String>>( theFrequencies );
		
		// Ranges accepted by the interval fields: hours 1–23, days 1–31, months 1–12, and day of
		// month 1–31 for the monthly day field.
		BG_TDecimalRangeFormat theHourlyFormat = new BG_TDecimalRangeFormat();
		theHourlyFormat.setParseIntegerOnly( true );
		theHourlyFormat.setMinimumValue( 1L );
		theHourlyFormat.setMaximumValue( 23L );
		
		BG_TDecimalRangeFormat theDailyFormat = new BG_TDecimalRangeFormat();
		theDailyFormat.setParseIntegerOnly( true );
		theDailyFormat.setMinimumValue( 1L );
		theDailyFormat.setMaximumValue( 31L );
		
		BG_TDecimalRangeFormat theMonthlyFormat = new BG_TDecimalRangeFormat();
		theMonthlyFormat.setParseIntegerOnly( true );
		theMonthlyFormat.setMinimumValue( 1L );
		theMonthlyFormat.setMaximumValue( 12L );
		
		BG_TDecimalRangeFormat theMonthlyDayFormat = new BG_TDecimalRangeFormat();
		theMonthlyDayFormat.setParseIntegerOnly( true );
		theMonthlyDayFormat.setMinimumValue( 1L );
		theMonthlyDayFormat.setMaximumValue( 31L );
		
		mHourlyInterval = new BG_TFormattedTextField();
		mHourlyInterval.setFormat( theHourlyFormat );
		mHourlyInterval.setColumns( 5 );
		mHourlyInterval.setValue( 1L );
		
		mHourlyStartAt = new BG_TTimeTextField();
		mHourlyStartAt.setTime( getTime( 0, 0 ) );
		
		BG_TLineBox theHourlyLine = new BG_TLineBox();
		theHourlyLine.add( mHourlyInterval );
		theHourlyLine.add( new JLabel( " " + Loc.translate( "cron.sentence.hoursstartingat" ) + " " ) );
		theHourlyLine.add( new BG_TTimeTextFieldPane( mHourlyStartAt ) );
		
		mDailyInterval = new BG_TFormattedTextField();
		mDailyInterval.setFormat( theDailyFormat );
		mDailyInterval.setColumns( 5 );
		mDailyInterval.setValue( 1L );
		
		mDailyAt = new BG_TTimeTextField();
		mDailyAt.setTime( getTime( 23, 0 ) );
		
		BG_TLineBox theDailyLine = new BG_TLineBox();
		theDailyLine.add( mDailyInterval );
		theDailyLine.add( new JLabel( " " + Loc.translate( "cron.sentence.daysat" ) + " " ) );
		theDailyLine.add( new BG_TTimeTextFieldPane( mDailyAt ) );
		
		Vector<BG_TLocalizedValue<String>> theWeekdays = new Vector<BG_TLocalizedValue<String>>();
		theWeekdays.add( new BG_TLocalizedValue<String>( "mon", Loc.translate( "cron.weekday.name.mon" ) ) );
		theWeekdays.add( new BG_TLocalizedValue<String>( "tue", Loc.translate( "cron.weekday.name.tue" ) ) );
		theWeekdays.add( new BG_TLocalizedValue<String>( "wed", Loc.translate( "cron.weekday.name.wed" ) ) );
		theWeekdays.add( new BG_TLocalizedValue<String>( "thu", Loc.translate( "cron.weekday.name.thu" ) ) );
		theWeekdays.add( new BG_TLocalizedValue<String>( "fri", Loc.translate( "cron.weekday.name.fri" ) ) );
		theWeekdays.add( new BG_TLocalizedValue<String>( "sat", Loc.translate( "cron.weekday.name.sat" ) ) );
		theWeekdays.add( new BG_TLocalizedValue<String>( "sun", Loc.translate( "cron.weekday.name.sun" ) ) );
		mWeeklyOn = new BG_TComboBox<BG_TLocalizedValue<String>>( theWeekdays );
		
		mWeeklyAt = new BG_TTimeTextField();
		mWeeklyAt.setTime( getTime( 23, 0 ) );
		
		BG_TLineBox theWeeklyLine = new BG_TLineBox();
		theWeeklyLine.add( mWeeklyOn );
		theWeeklyLine.add( new JLabel( " " + Loc.translate( "cron.sentence.at" ) + " " ) );
		theWeeklyLine.add( new BG_TTimeTextFieldPane( mWeeklyAt ) );
		
		mMonthlyInterval = new BG_TFormattedTextField();
		mMonthlyInterval.setFormat( theMonthlyFormat );
		mMonthlyInterval.setColumns( 5 );
		mMonthlyInterval.setValue( 1L );
		
		mMonthlyDay = new BG_TFormattedTextField();
		mMonthlyDay.setFormat( theMonthlyDayFormat );
		mMonthlyDay.setColumns( 5 );
		mMonthlyDay.setValue( 1L );
		
		mMonthlyAt = new BG_TTimeTextField();
		mMonthlyAt.setTime( getTime( 23, 0 ) );
		
		BG_TLineBox theMonthlyIntervalLine = new BG_TLineBox();
		theMonthlyIntervalLine.add( mMonthlyInterval );
		theMonthlyIntervalLine.add( new JLabel( " " + Loc.translate( "cron.sentence.months" ) ) );
		
		BG_TLineBox theMonthlyDayLine = new BG_TLineBox();
		theMonthlyDayLine.add( mMonthlyDay );
		theMonthlyDayLine.add( new JLabel( " " + Loc.translate( "cron.sentence.at" ) + " " ) );
		theMonthlyDayLine.add( new BG_TTimeTextFieldPane( mMonthlyAt ) );
		
		// A single group is shared by every parameter container on all pages.
		BG_TParameterGroup theParameterGroup = new BG_TParameterGroup( true );
		
		BG_TPageBox thePageCustom = new BG_TPageBox();
		
		BG_TPageBox thePageHourly = new BG_TPageBox();
		thePageHourly.add( new BG_TParameterContainer( theParameterGroup, theHourlyLine, new JLabel( Loc.translate( "cron.sentence.every" ) ) ) );
		
		BG_TPageBox thePageDaily = new BG_TPageBox();
		thePageDaily.add( new BG_TParameterContainer( theParameterGroup, theDailyLine, new JLabel( Loc.translate( "cron.sentence.every" ) ) ) );
		
		BG_TPageBox thePageWeekly = new BG_TPageBox();
		thePageWeekly.add( new BG_TParameterContainer( theParameterGroup, theWeeklyLine, new JLabel( Loc.translate( "cron.sentence.every" ) ) ) );
		
		BG_TPageBox thePageMonthly = new BG_TPageBox();
		thePageMonthly.add( new BG_TParameterContainer( theParameterGroup, theMonthlyIntervalLine, new JLabel( Loc.translate( "cron.sentence.every" ) ) ) );
		thePageMonthly.add( new BG_TParameterContainer( theParameterGroup, theMonthlyDayLine, new JLabel( Loc.translate( "cron.sentence.onday" ) ) ) );
		
		BG_TInsetablePanel theOptionsPanel = new BG_TInsetablePanel();
		// The overlay layout stacks all five pages in one place; update() shows only the one for
		// the selected frequency.
		theOptionsPanel.setLayout( new BG_TOverlayLayout() );
		theOptionsPanel.add( thePageCustom );
		theOptionsPanel.add( thePageHourly );
		theOptionsPanel.add( thePageDaily );
		theOptionsPanel.add( thePageWeekly );
		theOptionsPanel.add( thePageMonthly );
		
		// Keys match the frequency keys in the combo, plus "custom", whose page is empty because a
		// custom expression has no form fields.
		mOptionPanels = new HashMap<String,JComponent>();
		mOptionPanels.put( "custom", thePageCustom );
		mOptionPanels.put( "hourly", thePageHourly );
		mOptionPanels.put( "daily", thePageDaily );
		mOptionPanels.put( "weekly", thePageWeekly );
		mOptionPanels.put( "monthly", thePageMonthly );
		
		BG_TPageBox thePage = new BG_TPageBox();
		thePage.add( new BG_TParameterContainer( theParameterGroup, mFrequency, new JLabel( Loc.translate( "cron.label.frequency" ) ) ) );
		thePage.add( theOptionsPanel );
		thePage.add( BG_TParameterSeparator.createGradientSeparator() );
		// The trailing 1 is passed only for the expression row and is not given to the other
		// containers.
		thePage.add( new BG_TParameterContainer( theParameterGroup, mCron, new JLabel( Loc.translate( "cron.label.cronexpression" ) ), 1 ) );
		
		setContent( thePage );
		
		getYesButton().setVisible( true );
		getCancelButton().setVisible( true );
		
		DocumentChangedHandler theDocumentChangedHandler = new DocumentChangedHandler();
		
		mDailyInterval.getDocument().addDocumentListener( theDocumentChangedHandler );
		mDailyAt.getDocument().addDocumentListener( theDocumentChangedHandler );
		mHourlyInterval.getDocument().addDocumentListener( theDocumentChangedHandler );
		mHourlyStartAt.getDocument().addDocumentListener( theDocumentChangedHandler );
		mWeeklyAt.getDocument().addDocumentListener( theDocumentChangedHandler );
		// The weekday combo has no document, so it needs an action listener to trigger a rebuild.
		mWeeklyOn.addActionListener( new ActionChangedHandler() );
		mMonthlyInterval.getDocument().addDocumentListener( theDocumentChangedHandler );
		mMonthlyDay.getDocument().addDocumentListener( theDocumentChangedHandler );
		mMonthlyAt.getDocument().addDocumentListener( theDocumentChangedHandler );
		// A frequency change must switch the visible page and rebuild the expression; field edits
		// only rebuild.
		mFrequency.addActionListener( new FrequencyChangedHandler() );
	}
	
	public void setCron( String pCron )
	{
		// Kept so that the "custom" choice can restore this exact text later.
		mOriginalCron = pCron;
		
		try {
			// Splitting on one space means double spaces produce empty parts and a wrong count,
			// which sends the input to the custom fallback.
			String[] theParts = pCron.split( " " );
			if ( theParts.length!=6 )
			{
				throw new IllegalArgumentException( "The cron expression should have 6 parts. (" + pCron + ")" );
			}
			
			String theSeconds = theParts[0];
			String theMinutes = theParts[1];
			String theHours = theParts[2];
			String theDayOfMonth = theParts[3];
			String theMonth = theParts[4];
			String theDayOfWeek = theParts[5];
			
			// The branches are tested in order: an hours field with "/" or "*" means hourly,
			// otherwise a concrete day of week means weekly, otherwise a day of month with "/" or
			// "*" means daily, and anything left is monthly.
			if ( theHours.contains( "/" ) || theHours.equals( "*" ) )
			{
				requireEquals( theSeconds, "0" );
				requireEquals( theDayOfMonth, "*" );
				requireEquals( theMonth, "*" );
				requireEquals( theDayOfWeek, "?" );
				
				String theFirstHour;
				String theInterval;
				
				if ( theHours.contains( "/" ) )
				{
					String[] theHourParts = theHours.split( "/" );
					theFirstHour = theHourParts[0];
					theInterval = theHourParts[1];
				}
				else
				{
					theFirstHour = "0";
					theInterval = "1";
				}
				
				// The lookup item carries only the key with a null label, so it selects the
				// matching entry only if BG_TLocalizedValue equality compares keys.
				mFrequency.setSelectedItem( new BG_TLocalizedValue<String>( "hourly", null ) );
				mHourlyInterval.setValue( Long.valueOf( theInterval ) );
				Date theTime = getTime( Integer.parseInt( theFirstHour ), Integer.parseInt( theMinutes ) );
				mHourlyStartAt.setTime( theTime );
			}
			else if ( !theDayOfWeek.equals( "?" ) && !theDayOfWeek.equals( "*" ) )
			{
				// Weekly basis
				requireEquals( theSeconds, "0" );
				// A weekday schedule must leave the day of month as "?" and the month as "*".
				// Example: "0 0 23 ? * MON" selects Monday at 23:00.
				requireEquals( theDayOfMonth, "?" );
				requireEquals( theMonth, "*" );
				
				mFrequency.setSelectedItem( new BG_TLocalizedValue<String>( "weekly", null ) );
				mWeeklyOn.setSelectedItem( new BG_TLocalizedValue<String>( parseDayOfWeek( theDayOfWeek ), null ) );
				Date theTime = getTime( Integer.parseInt( theHours ), Integer.parseInt( theMinutes ) );
				mWeeklyAt.setTime( theTime );
			}
			else if ( theDayOfMonth.contains( "/" ) || theDayOfMonth.equals( "*" ) )
			{
				// Daily basis
				
				requireEquals( theSeconds, "0" );
				requireEquals( theMonth, "*" );
				requireEquals( theDayOfWeek, "?" );
				
				String theFirstDay;
				String theInterval;
				
				// Example: "0 0 23 1/2 * ?" gives interval 2 at 23:00. The step must start on day
				// 1, because the builder always writes "1/".
				if ( theDayOfMonth.contains( "/" ) )
				{
					String[] theDayParts = theDayOfMonth.split( "/" );
					theFirstDay = theDayParts[0];
					theInterval = theDayParts[1];
					
					requireEquals( theFirstDay, "1" );
				}
				else
				{
					requireEquals( theDayOfMonth, "*" );
					theFirstDay = "1";
					theInterval = "1";
				}
				
				mFrequency.setSelectedItem( new BG_TLocalizedValue<String>( "daily", null ) );
				mDailyInterval.setValue( Integer.parseInt( theInterval ) );
				Date theTime = getTime( Integer.parseInt( theHours ), Integer.parseInt( theMinutes ) );
				mDailyAt.setTime( theTime );
			}
			else
			{
				// Monthly basis

				requireEquals( theSeconds, "0" );
				// Day of month must be a plain number here, because parseInt below fails on
				// anything else. Example: "0 0 23 15 1/3 ?" gives day 15, every 3 months, at
				// 23:00.
				requireEquals( theDayOfWeek, "?" );
				
				String theFirstMonth;
				String theInterval;
				
				if ( theMonth.contains( "/" ) )
				{
					String[] theMonthParts = theMonth.split( "/" );
					theFirstMonth = theMonthParts[0];
					theInterval = theMonthParts[1];
					
					// The month step must start at 1, matching the "1/" the builder writes.
					requireEquals( theFirstMonth, "1" );
				}
				else
				{
					requireEquals( theMonth, "*" );
					theFirstMonth = "1";
					theInterval = "1";
				}
				
				mFrequency.setSelectedItem( new BG_TLocalizedValue<String>( "monthly", null ) );
				mMonthlyInterval.setValue( Integer.parseInt( theInterval ) );
				mMonthlyDay.setValue( Integer.parseInt( theDayOfMonth ) );
				Date theTime = getTime( Integer.parseInt( theHours ), Integer.parseInt( theMinutes ) );
				mMonthlyAt.setTime( theTime );
			}
		} catch ( Exception ex )
		{
			// Any failure, whether a wrong part count, a failed requireEquals, a failed number
			// parse or an out-of-range weekday, lands here. Fields already set by a branch keep
			// their values.
			Vector<BG_TLocalizedValue<String>> theFrequencies = new Vector<BG_TLocalizedValue<String>>();
			theFrequencies.add( new BG_TLocalizedValue<String>( "custom", Loc.translate( "cron.frequency.custom" ) ) );
			theFrequencies.add( new BG_TLocalizedValue<String>( "hourly", Loc.translate( "cron.frequency.hourly" ) ) );
			theFrequencies.add( new BG_TLocalizedValue<String>( "daily", Loc.translate( "cron.frequency.daily" ) ) );
			theFrequencies.add( new BG_TLocalizedValue<String>( "weekly", Loc.translate( "cron.frequency.weekly" ) ) );
			theFrequencies.add( new BG_TLocalizedValue<String>( "monthly", Loc.translate( "cron.frequency.monthly" ) ) );
			// A DefaultComboBoxModel built from a non-empty vector selects its first element, so
			// "custom" becomes the selection.
			mFrequency.setModel( new DefaultComboBoxModel<BG_TLocalizedValue<String>>( theFrequencies ) );
		}
		
		// Setting fields and the selection above fires listeners that rewrite mCron through
		// updateCron, so the original text is put back afterwards.
		mCron.setText( mOriginalCron );
		
		// Shows the page for whatever frequency is now selected.
		update();
	}
	
	public String getCron()
	{
		return mCron.getText();
	}
	
	public void yes()
	{
		// Runs before super.yes() so that this step acts on the fields while the dialog is still
		// open.
		BG_TSwingUtilities.commitWindow( this );
		super.yes();
	}
	
	/**
	 * Hides every option page except the one whose key equals the selected frequency key. The
	 * custom page is shown when the fallback is selected.
	 */
	private void update()
	{
		BG_TLocalizedValue<String> theFrequency = (BG_TLocalizedValue<String>)mFrequency.getSelectedItem();
		
		for ( Map.Entry<String,JComponent> theEntry : mOptionPanels.entrySet() )
		{
			boolean isSelected = theEntry.getKey().equals( theFrequency.get() );
			theEntry.getValue().setVisible( isSelected );
		}
	}
	
	/**
	 * Rebuilds the expression from the page of the selected frequency. Seconds are always 0, and
	 * hours and minutes come from the time fields through the Date getters, which use the local
	 * time zone. Each output is accepted by the matching setCron branch, so a built expression
	 * parses back to the same form.
	 */
	private void updateCron()
	{
		try {
			BG_TLocalizedValue<String> theFrequency = (BG_TLocalizedValue<String>)mFrequency.getSelectedItem();
			// Custom has no fields, so it only restores the expression given to setCron.
			if ( "custom".equals( theFrequency.get() ) )
			{
				mCron.setText( mOriginalCron );
			}
			else if ( "hourly".equals( theFrequency.get() ) )
			{
				Number theInterval = (Number)mHourlyInterval.getValue();
				Date theTime = mHourlyStartAt.getTime();
				
				int theIntInterval = theInterval.intValue();
				int theMinutes = theTime.getMinutes();
				int theHours = theTime.getHours();
				
				StringBuilder theBuilder = new StringBuilder();
				theBuilder.append( "0" ).append( " " );
				theBuilder.append( theMinutes ).append( " " );
				// Example: start 02:30 with interval 3 builds "0 30 2/3 * * ?". Start 00:15 with
				// interval 1 builds "0 15 * * * ?", which setCron reads back as first hour 0 and
				// interval 1.
				if ( theHours==0 && theIntInterval==1 ){
					theBuilder.append( "*" );
				}else{
					theBuilder.append( theHours + "/" + theIntInterval );
				}
				theBuilder.append( " " ).append( "*" ).append( " " );
				theBuilder.append( "*" ).append( " " );
				theBuilder.append( "?" );
				
				mCron.setText( theBuilder.toString() );
			}
			else if ( "daily".equals( theFrequency.get() ) )
			{
				Number theInterval = (Number)mDailyInterval.getValue();
				Date theTime = mDailyAt.getTime();
				
				int theIntInterval = theInterval.intValue();
				int theMinutes = theTime.getMinutes();
				int theHours = theTime.getHours();
				
				StringBuilder theBuilder = new StringBuilder();
				theBuilder.append( "0" ).append( " " );
				theBuilder.append( theMinutes ).append( " " );
				theBuilder.append( theHours ).append( " " );
				// Example: 23:00 with interval 1 builds "0 0 23 * * ?". Interval 2 builds "0 0 23
				// 1/2 * ?".
				if ( theIntInterval==1 )
				{
					theBuilder.append( "*" );
				}
				else
				{
					theBuilder.append( "1/" + theIntInterval );
				}
				theBuilder.append( " " ).append( "*" ).append( " " );
				theBuilder.append( "?" );
				
				mCron.setText( theBuilder.toString() );
			}
			else if ( "weekly".equals( theFrequency.get() ) )
			{
				Date theTime = mWeeklyAt.getTime();
				String theDay = ((BG_TLocalizedValue<String>)mWeeklyOn.getSelectedItem()).get();
				
				int theMinutes = theTime.getMinutes();
				int theHours = theTime.getHours();
				
				StringBuilder theBuilder = new StringBuilder();
				theBuilder.append( "0" ).append( " " );
				theBuilder.append( theMinutes ).append( " " );
				theBuilder.append( theHours ).append( " " );
				theBuilder.append( "?" ).append( " " );
				theBuilder.append( "*" ).append( " " );
				// The weekday keys are lower-case three-letter names, so "mon" becomes "MON" in
				// the day-of-week field. Locale.ROOT keeps the result independent of the default
				// locale.
				theBuilder.append( theDay.toUpperCase( Locale.ROOT ) );
				
				mCron.setText( theBuilder.toString() );
			}
			else if ( "monthly".equals( theFrequency.get() ) )
			{
				Number theInterval = (Number)mMonthlyInterval.getValue();
				Number theDay = (Number)mMonthlyDay.getValue();
				Date theTime = mMonthlyAt.getTime();
				
				int theIntInterval = theInterval.intValue();
				int theMinutes = theTime.getMinutes();
				int theHours = theTime.getHours();
				
				StringBuilder theBuilder = new StringBuilder();
				theBuilder.append( "0" ).append( " " );
				theBuilder.append( theMinutes ).append( " " );
				theBuilder.append( theHours ).append( " " );
				theBuilder.append( theDay ).append( " " );
				// Example: day 15, interval 3, at 23:00 builds "0 0 23 15 1/3 ?". With interval 1
				// the month field is "*".
				if ( theIntInterval==1 )
				{
					theBuilder.append( "*" );
				}
				else
				{
					theBuilder.append( "1/" + theIntInterval );
				}
				theBuilder.append( " " ).append( "?" );
				
				mCron.setText( theBuilder.toString() );
			}
		} catch ( Exception ex )
		{
			// On any failure the exception is printed and mCron keeps its previous text.
			ex.printStackTrace();
		}
	}
	
	private BG_TTextField mCron;
	private BG_TComboBox<BG_TLocalizedValue<String>> mFrequency;
	private BG_TFormattedTextField mHourlyInterval;
	private BG_TTimeTextField mHourlyStartAt;
	private BG_TFormattedTextField mDailyInterval;
	private BG_TTimeTextField mDailyAt;
	private BG_TComboBox<BG_TLocalizedValue<String>> mWeeklyOn;
	private BG_TTimeTextField mWeeklyAt;
	private BG_TFormattedTextField mMonthlyInterval;
	private BG_TFormattedTextField mMonthlyDay;
	private BG_TTimeTextField mMonthlyAt;
	/**
	 * The expression last passed to setCron, and the text the custom choice shows.
	 */
	private String mOriginalCron;
	private Map<String,JComponent> mOptionPanels;
	
	private class ActionChangedHandler
		implements ActionListener
	{
		public void actionPerformed(ActionEvent pE)
		{
			updateCron();
		}
	}
	
	private class FrequencyChangedHandler
		implements ActionListener
	{
		public void actionPerformed(ActionEvent pE)
		{
			update();
			updateCron();
		}
	}
	
	/**
	 * Fires on every text edit in the interval, day and time fields.
	 */
	private class DocumentChangedHandler
		implements DocumentListener
	{
		public void insertUpdate(DocumentEvent pE)
		{
			update();
		}

		public void removeUpdate(DocumentEvent pE)
		{
			update();
		}

		public void changedUpdate(DocumentEvent pE)
		{
			update();
		}
		
		/**
		 * This inner update() hides the outer one, so calls in this class only rebuild the
		 * expression and never change page visibility.
		 */
		private void update()
		{
			updateCron();
		}
	}
	
	/**
	 * Starts from the current date and time and replaces only the hour and minute, so seconds and
	 * milliseconds keep their current values. Callers read back just hours and minutes.
	 */
	private static Date getTime( int pHour, int pMinute )
	{
		GregorianCalendar theCalendar = new GregorianCalendar();
		theCalendar.set( Calendar.HOUR_OF_DAY, pHour );
		theCalendar.set( Calendar.MINUTE, pMinute );
		return theCalendar.getTime();
	}
	
	/**
	 * Accepts a weekday name in any case or a number from 1 to 7 counted from Sunday. Example:
	 * "MON" gives "mon", "2" gives "mon" and "1" gives "sun". A number outside 1–7 throws
	 * ArrayIndexOutOfBoundsException, and any other non-number throws NumberFormatException;
	 * setCron catches both.
	 */
	private static String parseDayOfWeek( String pDayOfWeek )
	{
		String[] theDays = new String[]{ "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
		int theIdx = Arrays.asList( theDays ).indexOf( pDayOfWeek.toLowerCase( Locale.ROOT ) );
		if ( theIdx>=0 )
			return theDays[theIdx];
		return theDays[Integer.parseInt( pDayOfWeek )-1];
	}
	
	/**
	 * Throws instead of returning false, so one failed check ends the parse and sends setCron to
	 * its custom fallback.
	 */
	private static void requireEquals( String pPart, String pEquals )
		throws IllegalArgumentException
	{
		if ( !pPart.equals( pEquals ) )
			throw new IllegalArgumentException( pPart + " should equal " + pEquals );
	}
}
