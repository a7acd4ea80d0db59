/*
 * A combo box that edits a single date as text and swaps the usual dropdown for a DatePopup.
 * updateUI installs a Metal, Motif or Windows subclass whose createPopup builds that popup; any
 * other look and feel keeps its UI and gets a popup listener that hides the standard list and
 * shows a DatePopup instead. Typed text goes through the editor's setItem, which parses it, stores
 * it through setDate and fires a "date" property change via updateDate. Action events and
 * permanent focus loss also run updateDate.
 */
package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxRenderer;
import com.sun.java.swing.plaf.motif.MotifComboBoxUI;
import com.sun.java.swing.plaf.windows.WindowsComboBoxUI;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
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

/**
 *
 * note: besides the default constructor, there are constructors taking a style
 * and calendar flags; these ignore those arguments and just call the simpler ones.
 */
@SuppressWarnings("unused")
public class DateTextField extends JComboBox
{	
	/**
	 * Runs once when the class loads, so the "dateselector" database is registered before setItem
	 * translates ds.err.PARSE_ERROR through Loc.
	 */
	static
	{
		Loc.addDatabase("dateselector");
	}

	/**
	 * Fallback styles for ParseAllStyles, tried in array order after the field's own format has
	 * failed.
	 */
	private static int sStyles[]=
	{
			DateFormat.SHORT
			, DateFormat.MEDIUM
			, DateFormat.LONG
			, DateFormat.FULL
			, DateFormat.MEDIUM
	};
	
    /**
     * updateUI compares these with the exact class name of the look and feel's combo UI, so
     * subclasses of these UIs do not match.
     */
    private static final String 		sMetalComboBoxUIClassName	= "javax.swing.plaf.metal.MetalComboBoxUI";
    private static final String			sMotifComboBoxUIClassName	= "com.sun.java.swing.plaf.motif.MotifComboBoxUI";
    private static final String			sWindowsComboBoxUIClassName	= "com.sun.java.swing.plaf.windows.WindowsComboBoxUI";
    private static final String			sAquaComboBoxUIClassName	= "apple.laf.AquaComboBoxUI";
    private static final String			sCUIAquaComboBoxClassName	= "apple.laf.CUIAquaComboBox";
    
	/**
	 * Shared by getDate, setDate and the editor's constructor; setDateFormat replaces it and also
	 * swaps the editor's formatter.
	 */
	protected DateFormat				iDateFormat					= DateFormat.getDateInstance();
	
    /**
     * Stays null until setDate runs; setDate(null) resets it to the current time. Each popup is
     * handed this calendar when it is built.
     */
    private GregorianCalendar			iCurrentDate;
    /**
     * The popup constructor sets 0, or 2 when popup is true; it is only passed on to each
     * DatePopup.
     */
    private short						iMode						= 0;
    private Date						iMaximum;
    private Date						iMinimum;
	private DateTextFieldEditor			iEditor;
	private BG_TComboBoxRenderer		iRenderer;
	private PopupMenuListener			iPopupMenuListener;
	/**
	 * Last date reported by updateDate; it becomes the old value of the next "date" property
	 * change.
	 */
	private Date iDate;
	
	public DateTextField()
	{
		this(false);
	}

	public DateTextField(int style)
	{
		this(false);
	}
	
	public DateTextField(boolean calParts, int style)
	{
		this(false);
	}
	
	public DateTextField(boolean calParts, int style, boolean popup)
	{
		this(popup);
	}

	public DateTextField(boolean popup)
	{
		if (popup)
			iMode = 2;
		else
			iMode = 0;
		
		// Used only when updateUI keeps the look and feel's own UI. It replaces the standard list
		// with a DatePopup.
		iPopupMenuListener = new PopupMenuListener()
		{
			private DatePopup iDatePopup = null;
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Deferred until after the current event, so the standard popup is closed only
				// after it has finished opening.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setPopupVisible(false);
						
						// The DatePopup is built on the first opening and then reused. Later calls
						// to the setters do not reach it.
						if (iDatePopup == null)
						{
							iDatePopup = new DatePopup(DateTextField.this);
							iDatePopup.SetMode(iMode);
							iDatePopup.SetCurrentCalendar(iCurrentDate);
							iDatePopup.SetMaximum(iMaximum);
							iDatePopup.SetMinimum(iMinimum);
						}
						
						iDatePopup.show();
					}
				});
			}
		};
		
        setEditable(true);
        // The JComboBox constructor already ran updateUI before this listener existed; running it
        // again lets the listener be attached when the look and feel needs it.
        updateUI();
        
        iRenderer = new BG_TComboBoxRenderer();
        setRenderer(iRenderer);
        iEditor = new DateTextFieldEditor();
        setEditor(iEditor);
        // Sizes the combo box from Prototype's text rather than from any list item.
        setPrototypeDisplayValue(new Prototype());
        addFocusListener(new FocusHandler());
        addActionListener(new ActionHandler());
	}
	
	/**
	 * Commits the current text of the editor; parse errors are only printed.
	 */
	void commitEdit()
	{
		try
		{
			iEditor.commitEdit();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reinstalls the UI so the date UIs' createPopup builds a new popup with the new bound;
	 * SetMinimum and SetMode work the same way.
	 */
	public void SetMaximum(Date aMax)
	{
		iMaximum = aMax;
		updateUI();
	}
	
	public void SetMinimum(Date aMin)
	{
		iMinimum = aMin;
		updateUI();
	}
	
	public void SetMode(short aMode)
	{
		iMode = aMode;
		updateUI();
	}
	
	public short GetMode()
	{
		return iMode;
	}
	
	
	/**
	 * Sets the format that will be used in this text field.
	 * @param aDateFormat the date format to use
	 */
	public void setDateFormat(DateFormat aDateFormat)
	{
        // The editor then parses and formats with the new format, and getDate and setDate use it
        // too.
        iDateFormat = aDateFormat;
        DateFormatter tFormatter = new DateFormatter(iDateFormat);
        DefaultFormatterFactory tFormFact = new DefaultFormatterFactory(tFormatter);
        iEditor.setFormatterFactory(tFormFact);
	}
	
	public DateFormat getFormat()
	{
		return iDateFormat;
	}
	
	public Date getDate()
		throws ParseException
	{
		// In editable use the item is the editor's text. A non-blank string is parsed with
		// iDateFormat alone, with no fallback styles, and a ParseException reaches the caller.
		// Blank text or null gives null.
		Object o = getSelectedItem();
		
		if (o != null)
		{
        	if (o instanceof String)
        	{
        	    String s = (String) o;
        	    if (s.equals("") == false)
        	        return iDateFormat.parse(s);
        	}
        	else if (o instanceof Date)
        	    return (Date) o;
		}
			
		return null;
	}
	
	/**
	 * Copies the date into a new calendar and shows it formatted by iDateFormat, then reports the
	 * change through updateDate.
	 */
	public void setDate(Date aDate)
	{
		if (aDate != null)
		{
			GregorianCalendar tCal = new GregorianCalendar();
			tCal.setTime(aDate);
			iCurrentDate = tCal;
            setSelectedItem(iDateFormat.format(iCurrentDate.getTime()));
		}
		else
		{
			iCurrentDate = new GregorianCalendar();
			setSelectedItem(null);
		}
		
		updateDate();
	}
	
	@Override
	public void updateUI()
	{
		// The default UI is fetched first only so its class can be tested; on a match it is
		// replaced by a date subclass.
		ComboBoxUI tUI = (ComboBoxUI) UIManager.getUI(this);
        Class<? extends ComboBoxUI> tClass = tUI.getClass();
        String tClassName = tClass.getName();
        
        // Removed before any re-adding, so repeated updateUI calls never register the listener
        // twice.
        removePopupMenuListener(iPopupMenuListener);
        
        if (tClassName.equals(sMetalComboBoxUIClassName))
        	tUI = new MetalDateComboBoxUI();
        else if (tClassName.equals(sMotifComboBoxUIClassName))
        	tUI = new MotifDateComboBoxUI();
        else if (tClassName.equals(sWindowsComboBoxUIClassName))
        	tUI = new WindowsDateComboBoxUI();
        else
		{
            // Other look and feels keep their UI; the date popup is shown via the listener
            addPopupMenuListener(iPopupMenuListener);
		}
        
        setUI(tUI);
	}

    GregorianCalendar getCurrentDate()
    { return iCurrentDate; }
    
    @Override
    public boolean isFocusOwner()
    {
    	boolean tFocusOwner = super.isFocusOwner();
    	
    	// Also report focus when the editor or the renderer holds it.
    	if (iEditor != null && iEditor.isFocusOwner())
    		tFocusOwner = true;

    	if (iRenderer != null && iRenderer.isFocusOwner())
    		tFocusOwner = true;

    	return tFocusOwner;
    }
    
    private class Prototype
    {
    	public String toString()
    	{
            GregorianCalendar tCal = new GregorianCalendar();
            tCal.set(Calendar.DATE, 30);
            tCal.set(Calendar.MONTH, 2);
            return DateFormat.getDateInstance().format(tCal.getTime()) + "  ";
    	}
    }
    
    /**
     * comboBox is the combo this UI is installed on. The Windows and Motif subclasses build the
     * popup the same way.
     */
    private class MetalDateComboBoxUI extends MetalComboBoxUI
    {
        protected ComboPopup createPopup()
        {
            DatePopup popup = new DatePopup(comboBox);
            popup.SetMode(iMode);
            popup.SetCurrentCalendar(iCurrentDate);
            popup.SetMaximum(iMaximum);
            popup.SetMinimum(iMinimum);
            return popup;
        }
    }
    
    /**
     * ComboBox UI for Windows Look and Feel.
     */
    private class WindowsDateComboBoxUI extends WindowsComboBoxUI
    {
        protected ComboPopup createPopup()
        {
            DatePopup popup = new DatePopup(comboBox);
            popup.SetMode(iMode);
            popup.SetCurrentCalendar(iCurrentDate);
            popup.SetMaximum(iMaximum);
            popup.SetMinimum(iMinimum);
            return popup;
        }
    }

    private class MotifDateComboBoxUI extends MotifComboBoxUI
    {
        protected ComboPopup createPopup()
        {
            DatePopup popup = new DatePopup(comboBox);
            popup.SetMode(iMode);
            popup.SetCurrentCalendar(iCurrentDate);
            popup.SetMaximum(iMaximum);
            popup.SetMinimum(iMinimum);
            return popup;
        }
    }
    
    private class DateTextFieldEditor extends JFormattedTextField
    implements ComboBoxEditor
	{
    	/**
    	 * Runs inside the DateTextField constructor after field initializers, so iDateFormat is
    	 * still the default date instance here.
    	 */
    	public DateTextFieldEditor()
    	{
    		super(iDateFormat);
            
    		// When focus leaves, valid text is committed as the value; invalid text stays shown
    		// and the value is left unchanged.
    		setFocusLostBehavior(JFormattedTextField.COMMIT);
    		setFont(UIManager.getFont("TextField.font"));
            setMargin((Insets) UIManager.get("TextField.margin"));
            
            if (!BG_TUtils.RunningOnMac())
            	setBorder(new EmptyBorder(0,2,0,0));
    	}
    	
		public Component getEditorComponent()
		{
			return this;
		}
		
		/**
		 * Returns the raw text, so getSelectedItem and getDate see a String rather than a Date.
		 */
		public Object getItem()
		{
			return getText();
		}
		
		/**
		 * null clears only the value. Empty text also calls setDate(null). Other text is parsed
		 * with every style, and on success it is stored and reformatted through setDate. Objects
		 * that are not strings are set as the value directly.
		 */
		public void setItem(Object o)
		{
		    if (o == null)
		    { 
		        super.setValue(null);
		    }
		    else if (o instanceof String)
		    {
		        String dstr = (String) o;
		    
		        if (dstr == null || dstr.equals(""))
		        {
		            super.setValue(null);
                    setDate(null);
		        }
		        else
				{
		            try
		            {
                        Date tDate = ParseAllStyles(dstr);
                        super.setValue(tDate);
		            	setDate(tDate);
		            }
                    catch (ParseException pe)
		            {
		                // After a failed parse the typed text is put back, focused and fully
		                // selected, so the user can correct it after the error message.
		                pe.printStackTrace();
                        Msg.error(DateTextField.this, Loc.translate("ds.err.PARSE_ERROR", dstr));
                        setText(dstr);
                        grabFocus();
		                selectAll();
		            }
				}
		    }
		    else
                super.setValue(o);
		}

        /**
         * Try to parse the date in multiple styles.
         * 
         * @param aDate The date string to parse
         */
        private Date ParseAllStyles(String aDate) throws ParseException
        {
            Date tDate = null;
            DateFormat df = iDateFormat;
            int tIndx = -1;

            // For example, text that matches no style gets at most six attempts: iDateFormat, then
            // SHORT, MEDIUM, LONG, FULL and MEDIUM. When tIndx reaches 5, the last ParseException
            // is rethrown.
            while (tIndx < sStyles.length)
            {
                tIndx++;
                try
                {
                    tDate = df.parse(aDate);
                    break;
                }
                catch (ParseException pe)
                {
                    if (tIndx < sStyles.length)
                    {
                        df = DateFormat.getDateInstance(sStyles[tIndx]);
                    }
                    else
                    {
                        throw pe;
                    }
                }
            }                
            return tDate;
        }
	}
    
	private class FocusHandler implements FocusListener
	{
		public void focusGained(FocusEvent evt)
		{}

		public void focusLost(FocusEvent evt)
		{
			// Temporary losses, such as focus moving to a popup, are ignored; only a permanent
			// loss rereads the date.
			if (evt.isTemporary())
				return;
				
			updateDate();
		}
	}
	
	private class ActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			updateDate();
		}
	}
	
	/**
	 * A parse error is printed and counts as no date.
	 */
	private void updateDate()
	{
		Date tOldDate = iDate;
		Date tNewDate = null;
		
		try
		{
			tNewDate = getDate();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		iDate = tNewDate;
		
		// Component skips the event when old and new are equal and non-null, so repeated calls
		// with the same date notify no one.
		firePropertyChange("date", tOldDate, tNewDate);
	}
}
