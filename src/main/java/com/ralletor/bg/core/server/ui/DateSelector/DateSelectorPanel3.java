package com.ralletor.bg.core.server.ui.DateSelector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TBaselineAlignedPanel;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorRendererComponent;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Combo of due-date presets with a calendar field that is shown only for the "on" entry; getDate
 * turns the selected preset into a concrete time.
 */
public class DateSelectorPanel3 extends BG_TParameterBox
{	
	 // Localization of the DateSelectorPanel3 
    static
    {
        Loc.addDatabase("dateselector");
    }
	
	/**
	 * Placeholder item for divider rows; the combo refuses to select it and the renderer draws it
	 * as a divider.
	 */
	public final static Object sSeparator=(char)61441;
	// The combo items descriptions
	static private final Object[] sDescriptions=new Object[]
    {
     Loc.translate("dateselector.item.on"),
     sSeparator,
     Loc.translate("dateselector.item.Immediate"),
     sSeparator,
     Loc.translate("dateselector.item.Inhalfanhour"),
     Loc.translate("dateselector.item.Inonehour"),
     Loc.translate("dateselector.item.Intwohours"),
     sSeparator,
     Loc.translate("dateselector.item.today"),
     Loc.translate("dateselector.item.tomorrow"),
     sSeparator,
     Loc.translate("dateselector.item.Nextmonday"),
     Loc.translate("dateselector.item.Nexttuesday"),
     Loc.translate("dateselector.item.Nextwednesday"),
     Loc.translate("dateselector.item.Nextthursday"),
     Loc.translate("dateselector.item.Nextfriday"),
     Loc.translate("dateselector.item.Nextsaturday"),
     Loc.translate("dateselector.item.Nextsunday")
    };
	// DateSelectorPanel: the calendar panel 
	private DateSelectorPanel iDate;
	// A layout that shows or hide the iDate depending on the combo's value
	private BG_TBaselineAlignedPanel iDateContainer;
	// The combo box
	private Combo iCombo=new Combo();
	public DateSelectorPanel3()
	{
		// Add action listener
		iCombo.addActionListener(new AL());
		// Create DateSelectorPanel
		iDate=new DateSelectorPanel();
		iDate.setEnabled(false);
		// Set up the date field container. Use a CardLayout for that
		// so we just switch between the date and an empty card
		iDateContainer=new BG_TBaselineAlignedPanel();
	    iDateContainer.setOpaque(false);
		iDateContainer.setLayout(new CardLayout());
		// CardLayout shows the first card added, so the disabled date card is visible until a
		// selection or setDate switches cards.
		iDateContainer.add(iDate,"date");
		iDateContainer.add(Box.createGlue(),"nothing");
		// alignement
		iDateContainer.setBaselineComponent(iDate);
		// add sub components to this paremeter box
		add(iCombo);
		add(Box.createHorizontalStrut(2));
		add(iDateContainer);
	}
	 /**
     * Enables/disables editing.
     */
	public void setEnabled(boolean b)
	{
	    super.setEnabled(b);
	    iCombo.setEnabled(b);
	    iDate.setEnabled(b && iCombo.getSelectedIndex()==0);
	}
	/**
     * Sets the maximum possible due date.
     */
	public void SetMaximum(Date date)
	{
		iDate.SetMaximum(date);
	}
	/**
     * Returns the due date.
     */
	public Date getDate() throws Exception
	{
		// Index -1 (nothing selected) takes the default case and yields the current time, rounded.
		return calculateDueDate(iCombo.getSelectedIndex());
	}

	 /**
     * Sets the due date.
     */
	public void setDate(Date date)
	{
		// Null clears the selection and hides the calendar. Any non-null date switches to the "on"
		// entry.
		if (date==null)
		{
			iCombo.setSelectedItem(null);
			iDate.setEnabled(false);
			((CardLayout)iDateContainer.getLayout()).show(iDateContainer,"nothing");
		}
		else // As soon as non-null date is set, we set the combo box to 'on' index 0
		{
			// Selecting index 0 fires AL, which may prefill the current time. The given date is
			// set afterwards, so it wins.
			iCombo.setSelectedIndex(0);
			iDate.setEnabled(true);
			iDate.setDate(date);
			((CardLayout)iDateContainer.getLayout()).show(iDateContainer,"date");
		}
	}
	// Calculate the due date based on the current date & the combo box index
    private Date calculateDueDate(int aType) throws Exception
    {
        // Separators, Immediate (index 2) and -1 take the default case: now, then rounding.
        Date due=new Date();
        Calendar gcal=GregorianCalendar.getInstance();
        gcal.setTime(due);
        
        int currentKindOfDay=gcal.get(Calendar.DAY_OF_WEEK);
        int v=-1;
        
        switch (aType)
        {
        	case 0:
        		// Index 0 takes the calendar field's date as the base; only rounding is applied
        		// afterwards.
        		due=iDate.getDate();
        		gcal.setTime(due);
        		break;
            case 4: //Inhalfanhour
                gcal.add(Calendar.MINUTE,30);
                break;
            case 5: //Inonehour
                // HOUR is the 12-hour field, but adding to it moves the absolute time the same way
                // as HOUR_OF_DAY.
                gcal.add(Calendar.HOUR,1);
                break;
            case 6: //Intwohours:
                gcal.add(Calendar.HOUR,2);
                break;
            case 8: // today
            	gcal.set(Calendar.HOUR_OF_DAY, 23);
            	gcal.set(Calendar.MINUTE, 30); 
                gcal.set(Calendar.SECOND, 0);
                break;
            case 9: // tomorrow
            	gcal.add(Calendar.DAY_OF_MONTH, 1);
                gcal.set(Calendar.HOUR_OF_DAY, 23);
                gcal.set(Calendar.MINUTE, 30); 
                gcal.set(Calendar.SECOND, 0);
                break;
            case 11: // Look out for the next Monday
               v=2;
               break;
            case 12: // Tuesday
                v=3;
                break;
            case 13: // Wednesday
                v=4;
                break;
            case 14: // Thursday
                v=5;
                break;
            case 15: // Friday
                v=6;
                break;
            case 16: //Saturday
                v=7;
                break;
            case 17: //Sunday
                v=1;
                break;
            default:
                break;
        }
        if (v!=-1)
        {
        	// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. The same weekday gives j=0, which
        	// becomes 7, so "next" is never today. Example: on Wednesday (4), next Monday (2)
        	// gives 2-4=-2, +7 = 5 days ahead.
        	int j=v-currentKindOfDay;
            if (j<=0) j+=7;
            gcal.add(Calendar.DAY_OF_MONTH,j);
            gcal.set(Calendar.HOUR_OF_DAY, 23);
            gcal.set(Calendar.MINUTE,30);
            gcal.set(Calendar.SECOND, 0);
        }
        
        // Round to the nearest half hour and cut seconds and milliseconds
        int min=gcal.get(Calendar.MINUTE);
        // Under 15 minutes rounds down to :00, over 45 rounds to the next hour, and 15 to 45
        // rounds to :30. Examples: 10:14→10:00, 10:15→10:30, 10:46→11:00. Times already on :00 or
        // :30 skip this block, so their seconds and milliseconds stay as set.
        if (min!=30 && min!=0)
        {
	        boolean plushour=false;
	        if (min<15)
	        	min=0; 
	        else if(min>45)
	        {
	            min=0;
	            plushour=true;
	        }
	        else
	            min=30;
	        gcal.set(Calendar.MINUTE, min);
	        // The hour is added after the minute is zeroed, so 23:50 carries into 00:00 of the
	        // next day.
	        if(plushour) gcal.add(Calendar.HOUR,1);
	        gcal.set(Calendar.SECOND, 0);
	        gcal.set(Calendar.MILLISECOND,0);
        }
        
		return gcal.getTime();
    }
    // *************************************************************************************
	// Inner classes

	private class Combo extends BG_TComboBox
	{
		public Combo()
		{
			super(sDescriptions);
			setRenderer(new Renderer(getRenderer()));
			setMaximumRowCount(30);
		}
		/**
		 * Ensures that selected item cannot be set to separator.
		 */
		public void setSelectedItem(Object ob)
		{
			// Picking a separator is ignored, leaving the previous item selected.
			if (sSeparator.equals(ob)) return;
			
			super.setSelectedItem(ob);
		}
	}
	
	private class Renderer implements ListCellRenderer
	{
		private ListCellRenderer iDelegate;

		private BG_TSeparatorRendererComponent iSep;

		public Renderer(ListCellRenderer aDelegate)
		{
			iDelegate=aDelegate;
			iSep=new BG_TSeparatorRendererComponent();
		}

		/**
		 * @see ListCellRenderer#getListCellRendererComponent(JList, Object, int, boolean, boolean)
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Identity check; only the shared sSeparator instance gets the divider component.
			if (value==sSeparator)
				return iSep;
			
			return iDelegate.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
		}
	}
	
	/** Action listener for combo box element change */
	private class AL implements ActionListener
	{
	    /** @see ActionListener#actionPerformed(ActionEvent) */
	    public void actionPerformed(ActionEvent e)
	    {
	       // Only index 0 needs the date card. An empty date is prefilled with the current time so
	       // getDate has a base, and exceptions from reading it are ignored.
	       if (iCombo.getSelectedIndex()==0)
	       {
	    	   iDate.setEnabled(true);
	    	   try
	    	   {
	    		   if (iDate.getDate()==null) iDate.setDate(new Date());
	    	   }
	    	   catch(Exception ex) {}
	    	   	((CardLayout)iDateContainer.getLayout()).show(iDateContainer,"date");
	       }
	       else
	       {
	    	   	iDate.setEnabled(false);
	    	   	// The date is cleared on leaving "on", so returning to it refills with the current
	    	   	// time.
	    	   	iDate.setDate(null);
	            ((CardLayout)iDateContainer.getLayout()).show(iDateContainer, "nothing");
	       }
	    }
	}
}
