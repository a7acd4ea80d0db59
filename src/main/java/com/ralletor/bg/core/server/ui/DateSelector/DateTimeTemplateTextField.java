package com.ralletor.bg.core.server.ui.DateSelector;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ComboBoxEditor;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.xml.bind.DatatypeConverter;

/** A date field that accepts either a date/time or a SmartName template string
 */
public class DateTimeTemplateTextField extends JPanel
{
   /** Create a template-aware date textfield.
    * @param aTemplateModel  A template model with the templates to use
    */
   public DateTimeTemplateTextField( SN_TModel aTemplateModel )
   {
	   mTemplateModel = aTemplateModel;
	   // The default-locale date-time format is used until setFormat replaces it.
	   DateFormat lDateTimeInstance = DateFormat.getDateTimeInstance();
	   SN_TDateFormat lFormat = new SN_TDateFormat( lDateTimeInstance );
	   
	   mDateTextField = new DateTextField();
	   // Editor and renderer share one format so a value reads the same in the field and in the
	   // list.
	   mDateTextField.setEditor( new SN_TDateComboBoxEditor ( mTemplateModel, lFormat ) );
	   mDateTextField.setRenderer( new SN_TDateListCellRenderer( mTemplateModel, lFormat ) );
	   setLayout( new BorderLayout() );
	   add( mDateTextField, BorderLayout.CENTER );

	   mDateTextField.addActionListener (new ValueChangeHandler());
   }

   
   public void setFormat ( DateFormat aDateTimeInstance )
   {
	   // The format is fixed when the editor and renderer are built, so changing it means
	   // replacing both.
	   SN_TDateFormat lFormat = new SN_TDateFormat( aDateTimeInstance );
	   
	   mDateTextField.setEditor( new SN_TDateComboBoxEditor ( mTemplateModel, lFormat ) );
	   mDateTextField.setRenderer( new SN_TDateListCellRenderer( mTemplateModel, lFormat ) );
   }

   /** Set the time mode for the date selector: 
	*               DAY, 
	*               WEEK, 
	*               MONTH, 
	*               YEAR or
	*               PERIOD
	*/
   public void setMode ( short aMode )
   {
	   mDateTextField.SetMode( aMode );
   }
   
   /** Set the minimum allowed date
    * @param aMin  The minimum date
    */
   public void setMinimum ( Date aMin )
   {
	   mDateTextField.SetMinimum( aMin );
   }
   
   /** Set the maximum allowed date
    * @param aMax  The maximum date
    */
   public void setMaximum ( Date aMax )
   {
	   mDateTextField.SetMaximum( aMax );
   }
   
   /** Set the current value
    * @param aDate A string containing an XML formatted DateTime() or a template string 
    */
   public void setValue( String aDate )
   {
	   mDateTextField.setSelectedItem( aDate );
   }
   
   /** Get the current value
    * @return A string containing an XML formatted DateTime() or a template string 
    */
   public String getValue()
   {
	   Object lItem = mDateTextField.getSelectedItem();
	   // Returns null when nothing is selected or the selected item is not a String.
	   if ( lItem instanceof String )
		   return (String) lItem;
	   
	   return null;
   }
   
   /** Set the date of the field
    * @param aDate  A DateTime to set for the field
    */
   public void setDate ( Date aDate )
   {
	   Calendar lCal = GregorianCalendar.getInstance();
	   lCal.setTime( aDate );
	   // aDate must not be null. It is stored as an XML DateTime string in the default time zone.
	   setValue ( DatatypeConverter.printDateTime( lCal ));
   }

   
   /** This class is called on every 'enter' from the user.
    * It reads the current value and fires a change event.
    */   
   private class ValueChangeHandler implements ActionListener
   {
       public void actionPerformed(ActionEvent anEvent)
       {
           String lNewValue = getValue();
           // No event fires when the old and new values are equal and non-null, so pressing enter
           // without a change is silent.
           firePropertyChange("value", mOldValue, lNewValue);
           mOldValue = lNewValue;
       }
   }
   private String mOldValue;
   private DateTextField mDateTextField;
   private SN_TModel mTemplateModel;
   
   /**
    * Helper class to format a Date using SmartName templates 
    * and combine them into some text
    */
   private class SN_TDateFormat extends Format
   {
	   public SN_TDateFormat( DateFormat aFormat)
	   {
		   mDelegate = aFormat;
	   }
	   
	   /* (non-Javadoc)
	    * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
	    * 
	    * Format an XML-formatted date string or a date template in a string
	    */
	   public StringBuffer format(Object aDateTemplateItem, StringBuffer aBuffer, FieldPosition aPosition)
	   {
		   if ( aDateTemplateItem instanceof String )
		   {
			   String lDTTemplate = (String) aDateTemplateItem;
			   // Template strings are shown verbatim; only other strings are parsed as XML
			   // DateTime.
			   if ( SmartName.ContainsTemplates( lDTTemplate ))
			   {
				   aBuffer.append( lDTTemplate );
			   }
			   else
			   {
				   try
				   {
					   // A string that is not XML DateTime is reported, and the buffer is returned
					   // with no text added.
					   Calendar lCal = DatatypeConverter.parseDateTime( lDTTemplate );
					   Date lDate = lCal.getTime();  // Make a Date()
					   aBuffer = mDelegate.format( lDate, aBuffer, aPosition );
				   }
				   catch ( IllegalArgumentException e )
				   {
					   e.printStackTrace();
				   }
			   }
		   }
		   return aBuffer;
	   }

	   /* (non-Javadoc)
	    * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
	    * 
	    * Return a template string unchanged, otherwise parse it as a date
	    * and return it as an XML formatted DateTime string
	    */
	   public Object parseObject( String aSource, ParsePosition aPos )
	   {
		   if ( SmartName.ContainsTemplates( aSource ) )
		   {
			   // Marking the whole source as consumed stops Format.parseObject(String) from
			   // treating the template as a parse failure.
			   aPos.setIndex( aSource.length() );
			   return aSource;
		   }
		   else
		   {
			   // On success the delegate advances aPos; on failure it leaves the index unchanged
			   // and returns null.
			   Object lResult = mDelegate.parseObject( aSource, aPos );
			   
			   if ( lResult instanceof Date )
			   {
				   Calendar lCal = GregorianCalendar.getInstance();
				   lCal.setTime( (Date) lResult );
			       return DatatypeConverter.printDateTime( lCal );
			   }
		   }
		   // Null tells the caller that parsing failed.
		   return null;
	   }
	   
	   private DateFormat mDelegate;
   }
   
   private class SN_TDateListCellRenderer extends SN_TFormattedTextField implements ListCellRenderer
   {
	   public SN_TDateListCellRenderer(SN_TModel aModel, SN_TDateFormat aFormat)
	{
		super ( aModel, true, aFormat );
	      setBorder(new EmptyBorder((Insets)UIManager.get("TextField.margin")));
	}
	   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	   {
	      setValue(value);
	      // Unselected cells always use white and black, not the look-and-feel colours.
	      setBackground(isSelected ? getSelectionColor() : Color.white);
	      setForeground(isSelected ? getSelectedTextColor() : Color.black);
	      setTemplateForeground( isSelected ? getSelectedTextColor() : null );
	      return this;
	   }
   }
   
   private class SN_TDateComboBoxEditor extends SN_TFormattedTextField implements ComboBoxEditor
   {
	   /**
	    * Creates a new date/template combo box editor
	    */
	   public SN_TDateComboBoxEditor(SN_TModel aModel, Format aFormat)
	   {
	      super( aModel, true, aFormat );
	      if ( !BG_TSystem.MAC_OS_X )
	         setBorder(new EmptyBorder((Insets)UIManager.get("TextField.margin")));
	      // The combo box enables or disables the editor component, which is the scroll pane, so
	      // the scroll pane's enabled state is copied to the field.
	      iScroll.addPropertyChangeListener( "enabled", new PropertyChangeListener() { public void propertyChange( PropertyChangeEvent evt ) {
	    	    if ( "enabled".equals( evt.getPropertyName() ) && evt.getNewValue() instanceof Boolean )
	    	    {
	    	    	setEnabled( ((Boolean)evt.getNewValue()).booleanValue() );
	    	    }
	      	} } );
	      // Enter hands the edit to the combo box through the registered action listeners.
	      registerKeyboardAction( new ActionListener() { public void actionPerformed( ActionEvent e ) {
	    	    for ( ActionListener l : listenerList.getListeners( ActionListener.class ) )
	    	    	l.actionPerformed( new ActionEvent( SN_TDateComboBoxEditor.this, ActionEvent.ACTION_PERFORMED, "" ) );
	      	} }, KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), WHEN_FOCUSED );
	   }
	   
	   /** Returns the scroll pane wrapping this field as the editor component
	    */
	   public Component getEditorComponent()
	   {
		   return iScroll;
	   }

	   /**
	    * Return the item being edited in this comboBox
	    * @return the current value of this component
	    */
	   public Object getItem()
	   {
	      // Push a commit event
	      commitEdit();
	      return getValue();
	   }
	   
	   /**
	    * Set the item that should be edited when this component is offered as a ComboBoxEditor. 
	    * The following are accepted:
	    * -	template strings
	    * -	localized date strings
	    * -	XML DateTime strings
	    * 
	    * @param anItem the given initialization string
	    */
	   public void setItem(Object anItem)
	   {
         // Items that are not Strings are ignored.
         if (anItem instanceof String)
		 {
		    String lDTTemplate = (String) anItem;
			if ( SmartName.ContainsTemplates( lDTTemplate ))
		    {
				setValue ( anItem );
		    }
		    else
		    {
				Date lDate = null;
				try
				{
					// A localized date is tried first, then XML DateTime. A localized date carries
					// no time, so it becomes midnight in the default time zone.
					lDate = DateFormat.getDateInstance().parse( (String)anItem );
				}
				catch ( ParseException e )
				{
					try
					{
						Calendar lCal = DatatypeConverter.parseDateTime( (String)anItem );
						lDate = lCal.getTime();  // Make a Date()
					}
					catch ( IllegalArgumentException e1 )
					{
						e1.printStackTrace();
					}
				}
				
				// Text that neither parse accepts leaves the field and the selection unchanged.
				if ( lDate != null )
				{
					Calendar lCal = GregorianCalendar.getInstance();
					lCal.setTime( lDate );
					String lDTTemplateOut = DatatypeConverter.printDateTime( lCal );
					setValue ( lDTTemplateOut );
					// The normalized XML string also becomes the combo box selection, so getValue
					// returns it.
					mDateTextField.setSelectedItem( lDTTemplateOut );
				}
		    }
		 }
	   }
	   
	   public void selectAll()
	   {
	      select(0, getText().length());
	   }
	
	   /**
	    * Listeners passed here are registered with the field.
	    */
	   public void addActionListener(ActionListener l)
	   {
	      listenerList.add(ActionListener.class, l);
	   }
	
	   public void removeActionListener(ActionListener l)
	   {
	      listenerList.remove(ActionListener.class, l);
	   }
	   
	   // Scroll pane wrapping this field, offered as the editor component
	   private JScrollPane iScroll = GetScrollPane();
   }
}
