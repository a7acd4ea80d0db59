package com.ralletor.bg.core.server.ui.DateSelector;

import com.dorviza.server.load.utl.DatePopup;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxRenderer;
import com.sun.java.swing.plaf.motif.MotifComboBoxUI;
import com.sun.java.swing.plaf.windows.WindowsComboBoxUI;

import java.awt.Component;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class DateTextField extends JComboBox
{

	static
	{
		Loc.addDatabase ("dateselector") ;
	}

	class Prototype
	{
		public String toString ()
		{
			// Month 2 is March, since Calendar months start at 0; the day 30 gives a two-digit
			// day, and two spaces are appended to leave room when sizing the combo.
			GregorianCalendar cal = new GregorianCalendar () ;
			cal.set (Calendar.DATE, 30) ;
			cal.set (Calendar.MONTH, 2) ;
			return DateFormat.getDateInstance ().format (cal.getTime ()) + "  " ;
		}
	}

	class MetalDateComboBoxUI extends MetalComboBoxUI
	{
		protected ComboPopup createPopup ()
		{
			// createPopup runs only when the UI is installed, so the setters below call updateUI
			// to rebuild the popup with new values.
			DatePopup p = new DatePopup (comboBox) ;
			p.SetMode (iMode) ;
			p.SetCurrentCalendar (iCurrentDate) ;
			p.SetMaximum (iMaximum) ;
			p.SetMinimum (iMinimum) ;
			return p ;
		}
	}

	class WindowsDateComboBoxUI extends WindowsComboBoxUI
	{
		protected ComboPopup createPopup ()
		{
			DatePopup p = new DatePopup (comboBox) ;
			p.SetMode (iMode) ;
			p.SetCurrentCalendar (iCurrentDate) ;
			p.SetMaximum (iMaximum) ;
			p.SetMinimum (iMinimum) ;
			return p ;
		}
	}

	class MotifDateComboBoxUI extends MotifComboBoxUI
	{
		protected ComboPopup createPopup ()
		{
			DatePopup p = new DatePopup (comboBox) ;
			p.SetMode (iMode) ;
			p.SetCurrentCalendar (iCurrentDate) ;
			p.SetMaximum (iMaximum) ;
			p.SetMinimum (iMinimum) ;
			return p ;
		}
	}

	protected DateFormat		iDateFormat	= DateFormat.getDateInstance () ;
	private GregorianCalendar	iCurrentDate ;
	private short			iMode		= 0 ;
	private Date			iMaximum ;
	private Date			iMinimum ;
	private DateTextFieldEditor	iEditor ;
	private BG_TComboBoxRenderer	iRenderer ;

	private PopupMenuListener	iPopupMenuListener ;

	private static int		sStyles[]	= new int[]
									{ DateFormat.SHORT, DateFormat.MEDIUM,
											DateFormat.LONG, DateFormat.FULL, DateFormat.DEFAULT } ;

	private static final String	sMetalComboBoxUIClassName	= "javax.swing.plaf.metal.MetalComboBoxUI" ;

	private static final String	sMotifComboBoxUIClassName	= "com.sun.java.swing.plaf.motif.MotifComboBoxUI" ;

	private static final String	sWindowsComboBoxUIClassName	= "com.sun.java.swing.plaf.windows.WindowsComboBoxUI" ;

	private static final String	sAquaComboBoxUIClassName	= "apple.laf.AquaComboBoxUI" ;

	private static final String	sCUIAquaComboBoxClassName	= "apple.laf.CUIAquaComboBox" ;

	class DateTextFieldEditor extends JFormattedTextField implements ComboBoxEditor
	{
		public DateTextFieldEditor ()
		{
			super (iDateFormat) ;
			// On lost focus the edited text is committed
			setFocusLostBehavior (JFormattedTextField.COMMIT) ;
			setFont (UIManager.getFont ("TextField.font")) ;
			setMargin ((Insets) UIManager.get ("TextField.margin")) ;
			// The empty left border is applied on every platform except Mac.
			if (! BG_TUtils.RunningOnMac ())
				setBorder (new EmptyBorder (0, 2, 0, 0)) ;
		}

		public Component getEditorComponent ()
		{
			return this ;
		}

		public Object getItem ()
		{
			return getText () ;
		}

		public void setItem ( Object o )
		{
			if (o == null)
			{
				super.setValue (null) ;
			}
			else if (o instanceof String)
			{
				// Parse the string, set the value of the editor, and sync it towards the combo box date
				String s = (String) o ;
				// An empty string clears both the editor value and the combo date.
				if (s != null && ! s.equals (""))
				{
					try
					{
						// A successful parse also updates the combo's selected date and
						// iCurrentDate through setDate.
						Date date = ParseAllStyles (s) ;
						super.setValue (date) ;
						setDate (date) ;
					}
					catch (ParseException pe)
					{
						pe.printStackTrace () ;
						Msg.error (DateTextField.this, Loc.translate ("ds.err.PARSE_ERROR", s)) ;
						// The rejected text is restored and selected so the user can correct it.
						setText (s) ;
						grabFocus () ;
						selectAll () ;
						// The user needs to edit the textfield and has to do this manually !
					}
				} // end of is not empty
				else
				{
					super.setValue (null) ;
					setDate (null) ;
				}
			} // end of is a string
			else
			{
				// Non-string items, such as a Date, go straight to the formatted field.
				super.setValue (o) ;
			}
		}

		/**
		 * Tries iDateFormat first, then each entry of sStyles: 1 + 5 = 6 attempts, after which the
		 * last ParseException is thrown.
		 */
		private Date ParseAllStyles ( String s ) throws ParseException
		{
			DateFormat format = iDateFormat ;
			Date result = null ;
			int i = - 1 ;

			while (i < sStyles.length)
			{
				i++ ;
				try
				{
					result = format.parse (s) ;
					break ;
				}
				catch (ParseException pe)
				{
					if (i < sStyles.length)
						format = DateFormat.getDateInstance (sStyles[i]) ;
					else
						throw pe ;
				}
			}
			return result ;
		}
	}

	public DateTextField ()
	{
		this (false) ;
	}

	/**
	 * columns param is ignored; it is present to provide backwards compatibility
	 */
	public DateTextField ( int columns )
	{
		this (false) ;
	}

	/**
	 * columns and alignRight are ignored; they are present to provide backwards compatibility
	 */
	public DateTextField ( boolean alignRight , int columns )
	{
		this (false) ;
	}

	/**
	 * columns and alignRight are ignored; they are present to provide backwards compatibility
	 */
	public DateTextField ( boolean alignRight , int columns , boolean showNonEdits )
	{
		this (showNonEdits) ;
	}

	/**
	 * showNonEdits selects the mode passed to the date popup
	 */
	public DateTextField ( boolean showNonEdits )
	{
		// The mode is 2 with showNonEdits and 0 otherwise, and is handed to every DatePopup.
		if (showNonEdits)
			iMode = 2 ;
		else
			iMode = 0 ;
		iPopupMenuListener = new PopupMenuListener ()
		{
			private DatePopup	iDatePopup	= null ;

			public void popupMenuWillBecomeVisible ( PopupMenuEvent e )
			{
				// Hide the combo's own popup and show the date popup in its place
				SwingUtilities.invokeLater (new Runnable ()
				{
					public void run ()
					{
						setPopupVisible (false) ;
						if (iDatePopup == null)
						{
							iDatePopup = new DatePopup (DateTextField.this) ;
							iDatePopup.SetMode (iMode) ;
							iDatePopup.SetCurrentCalendar (iCurrentDate) ;
							iDatePopup.SetMaximum (iMaximum) ;
							iDatePopup.SetMinimum (iMinimum) ;
						}
						iDatePopup.show () ;
					}
				}) ;
			}

			public void popupMenuWillBecomeInvisible ( PopupMenuEvent e )
			{}

			public void popupMenuCanceled ( PopupMenuEvent e )
			{}
		} ;

		setEditable (true) ;

		// The JComboBox constructor already called updateUI while iPopupMenuListener was still
		// null; this call installs the listener where needed.
		updateUI () ;

		iRenderer = new BG_TComboBoxRenderer () ;
		setRenderer (iRenderer) ;
		iEditor = new DateTextFieldEditor () ;
		setEditor (iEditor) ;

		setPrototypeDisplayValue (new Prototype ()) ;
	}

	void commitEdit ()
	{
		try
		{
			// A ParseException is only printed, so the previous value is kept.
			iEditor.commitEdit () ;
		}
		catch (ParseException pe)
		{
			pe.printStackTrace () ;
		}
	}

	/**
	 * set the maximum date that is allowed to be selected
	 * 
	 * @param date
	 *            maximum allowed date
	 * @see #SetMinimum(Date)
	 */
	public void SetMaximum ( Date date )
	{
		iMaximum = date ;
		updateUI () ;
	}

	/**
	 * set the minimum allowed date
	 * 
	 * @param date
	 *            minimum allowed date
	 * @see #SetMaximum(Date)
	 */
	public void SetMinimum ( Date date )
	{
		iMinimum = date ;
		updateUI () ;
	}

	/**
	 * Set the mode passed to the date popup
	 */
	public void SetMode ( short mode )
	{
		iMode = mode ;
		updateUI () ;
	}

	/**
	 * Get the mode used by this DateTextField
	 */
	public short GetMode ()
	{
		return iMode ;
	}

	public void setDateFormat ( DateFormat dateFormat )
	{
		// Both the editor formatter and later getDate and ParseAllStyles calls use the new format.
		iDateFormat = dateFormat ;
		JFormattedTextField.AbstractFormatter formatter = new DateFormatter (iDateFormat) ;
		DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory (formatter) ;
		iEditor.setFormatterFactory (formatterFactory) ;
	}

	/**
	 * Get the date format of the text field
	 */
	public DateFormat getFormat ()
	{
		return iDateFormat ;
	}

	/**
	 * Get the current date in this control
	 */
	public Date getDate () throws ParseException
	{
		Object item = getSelectedItem () ;
		if (item != null)
		{
			if (item instanceof String)
			{
				String s = (String) item ;
				if (! s.equals (""))
					return iDateFormat.parse (s) ;
			}
			else if (item instanceof Date)
				return (Date) item ;
		}
		return null ;
	}

	/**
	 * Set the current date in this control
	 */
	public void setDate ( Date aDate )
	{
		if (aDate != null)
		{
			GregorianCalendar cal = new GregorianCalendar () ;
			cal.setTime (aDate) ;
			iCurrentDate = cal ;
			setSelectedItem (iDateFormat.format (iCurrentDate.getTime ())) ;
		}
		else
		{
			// A null date resets iCurrentDate to now, so the popup opens on today, and clears the
			// selection.
			iCurrentDate = new GregorianCalendar () ;
			setSelectedItem (null) ;
		}
	}

	public void updateUI ()
	{
		ComboBoxUI old = (ComboBoxUI) UIManager.getUI (this) ;
		ComboBoxUI updateUI = null ;
		String classname = old.getClass ().getName () ;
		// The listener is removed first so it is never registered twice; it is used only for
		// look-and-feels without a matching DateComboBoxUI.
		removePopupMenuListener (iPopupMenuListener) ;
		// Class names are matched exactly, so subclasses of these UIs take the listener path.
		if (classname.equals (sMetalComboBoxUIClassName))
			updateUI = new MetalDateComboBoxUI () ;
		else if (classname.equals (sMotifComboBoxUIClassName))
			updateUI = new MotifDateComboBoxUI () ;
		else if (classname.equals (sWindowsComboBoxUIClassName))
			updateUI = new WindowsDateComboBoxUI () ;
		else
		{
			addPopupMenuListener (iPopupMenuListener) ;
			updateUI = old ;
		}
		setUI (updateUI) ;
	}

	GregorianCalendar getCurrentDate ()
	{
		return iCurrentDate ;
	}

	/**
	 * Indicate if this DateTextField has the focus or not. DateTextfield is build up from different components, so the
	 * DateTextfield itself may not show a difference between being selected or not. However, the sub - components do
	 * change color such that the DateTextfield looks different whether it's in focus or not.
	 * 
	 * @return Whether this DateTextfield is in keyboard focus
	 */
	public boolean isFocusOwner ()
	{
		boolean focus = super.isFocusOwner () ; // true when the DateTextField itself has the focus
		// The editor and renderer are null until the constructor assigns them, so both are checked
		// before use.
		if (iEditor != null && iEditor.isFocusOwner ())
			focus = true ;
		if (iRenderer != null && iRenderer.isFocusOwner ())
			focus = true ;
		return focus ;
	}
}
