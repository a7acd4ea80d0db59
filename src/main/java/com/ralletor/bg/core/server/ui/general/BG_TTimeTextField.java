/*
 * Formatted text field for a time of day, with a popup list of half-hour times to pick from.
 * Parsing and display go through TimeFormatAdapter, which wraps a DateFormat, falls back to the
 * standard time styles and shifts each parsed result by one day. EditAction, reached through
 * getEditAction, commits the typed text, opens a popup below the field with the 48 entries from
 * getTimesOfDay, and preselects the entry that matches the current time. Picking an entry parses
 * it with mDateFormat, stores it with setTime and hides the popup.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;

import java.awt.event.ActionEvent;
import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class BG_TTimeTextField extends BG_TJFormattedTextField
{
    private class EditAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // A failed commit is ignored, so the value stays the last valid time, or null.
                commitEdit();
            }
            catch (ParseException ignored)
            {
            }
            Date date = getTime();
            if (date == null)
                date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Example: 14:45 gives 885 minutes, so entry = 29 (the 14:30 entry). Because
            // 885 % 30 = 15, nothing is selected, but the list is scrolled to entry 29.
            int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            int entry = minutes / 30;
            // Only select an entry when the time is on a half-hour boundary
            int selectedEntry = entry;
            if (minutes % 30 != 0)
                selectedEntry = -1;
            Vector<String> times = BG_TTimeTextField.getTimesOfDay();
            BG_TDefaultListCellRenderer renderer = new BG_TDefaultListCellRenderer();
            renderer.setHorizontalAlignment(SwingConstants.RIGHT);
            BG_TList<String> list = new BG_TList(times);
            // The prototype value from getPrototypeString fixes the cell size, so the list does
            // not measure every entry.
            list.setPrototypeCellValue(getPrototypeString());
            list.setCellRenderer(renderer);
            JScrollPane scrollPane = new JScrollPane(list);
            scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
            // The scroll pane gets its preferred size before it goes into the popup.
            scrollPane.setSize(scrollPane.getPreferredSize());
            if (selectedEntry >= 0)
                list.setSelectedIndex(selectedEntry);
            BG_TTimeTextField textField = BG_TTimeTextField.this;
            JPopupMenu popup = new JPopupMenu();
            popup.add(scrollPane);
            // The popup opens 3 pixels below the field's bottom edge, in line with its left edge.
            popup.show(textField, 0, textField.getHeight() + 3);
            list.ensureIndexIsVisible(entry, true);
            // The listener is added after setSelectedIndex, so the preselection neither sets the
            // time nor closes the popup.
            list.addListSelectionListener(new ListSelectionHandler(popup, list));
        }

        private class ListSelectionHandler
            implements ListSelectionListener
        {

            private JPopupMenu mPopup;
            private BG_TList<String> mList;

            public void valueChanged(ListSelectionEvent aEvent)
            {
                // Events sent while the selection is still changing are skipped; only the final
                // one sets the time.
                if (aEvent.getValueIsAdjusting())
                    return;
                int index = mList.getSelectedIndex();
                String time = mList.getModel().getElementAt(index);
                try
                {
                    // Parsing goes through mDateFormat, the format the field itself uses, so the
                    // stored Date carries the same one-day shift as typed input.
                    Date date = mDateFormat.parse(time);
                    setTime(date);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                // The popup is hidden even when parsing failed.
                mPopup.setVisible(false);
            }

            public ListSelectionHandler(JPopupMenu aPopup, BG_TList<String> aList)
            {
                mPopup = aPopup;
                mList = aList;
            }
        }


        private EditAction()
        {
        }

    }

    /**
     * Formatting and settings go to the wrapped format. Parsing tries the wrapped format, then the
     * SHORT, MEDIUM, LONG and FULL time styles.
     */
    private static class TimeFormatAdapter extends DateFormat
    {

        /**
         * Getters and setters pass straight to the wrapped format rather than using the adapter's
         * own inherited fields.
         */
        public Calendar getCalendar()
        {
            return mDelegate.getCalendar();
        }

        public NumberFormat getNumberFormat()
        {
            return mDelegate.getNumberFormat();
        }

        public TimeZone getTimeZone()
        {
            return mDelegate.getTimeZone();
        }

        public AttributedCharacterIterator formatToCharacterIterator(Object aObject)
        {
            return mDelegate.formatToCharacterIterator(aObject);
        }

        public StringBuffer format(Date aDate, StringBuffer aBuffer, FieldPosition aPosition)
        {
            return mDelegate.format(aDate, aBuffer, aPosition);
        }

        /**
         * DateFormat's own parseObject calls the positional parse below, so this entry point also
         * gets the fallback and the day shift.
         */
        public Object parseObject(String aSource) throws ParseException
        {
            return super.parseObject(aSource);
        }

        public Object parseObject(String aSource, ParsePosition aPosition)
        {
            return super.parseObject(aSource, aPosition);
        }

        /**
         * DateFormat's version calls the positional parse below and throws ParseException when
         * that returns null.
         */
        public Date parse(String aSource) throws ParseException
        {
            return super.parse(aSource);
        }

        public Date parse(String aSource, ParsePosition aPosition)
        {
            // The start index is kept so that every retry begins where the delegate began.
            int start = aPosition.getIndex();
            Date date = mDelegate.parse(aSource, aPosition);
            if (date != null)
            {
                // Every successful parse is moved forward by one full day; format does not undo
                // this.
                date.setTime(MILLISECONDS_IN_ONE_DAY + date.getTime());
                return date;
            }
            // Retry with each of the standard time styles
            for (int style : FORMAT_STYLES)
            {
                // Resetting the index before each style makes every attempt read from the same
                // start.
                aPosition.setIndex(start);
                // A new standard-style format is made on each try, so settings passed to the
                // delegate, such as lenient mode, time zone and calendar, do not apply to these
                // retries.
                date = DateFormat.getTimeInstance(style).parse(aSource, aPosition);
                if (date != null)
                {
                    date.setTime(MILLISECONDS_IN_ONE_DAY + date.getTime());
                    return date;
                }
            }
            // All styles failed by this point, so this returns null.
            return date;
        }

        public void setCalendar(Calendar aCalendar)
        {
            mDelegate.setCalendar(aCalendar);
        }

        public void setLenient(boolean aLenient)
        {
            mDelegate.setLenient(aLenient);
        }

        public void setNumberFormat(NumberFormat aFormat)
        {
            mDelegate.setNumberFormat(aFormat);
        }

        public void setTimeZone(TimeZone aZone)
        {
            mDelegate.setTimeZone(aZone);
        }

        public boolean isLenient()
        {
            return mDelegate.isLenient();
        }

        private static final long MILLISECONDS_IN_ONE_DAY = 0x5265c00L;
        private static int FORMAT_STYLES[] = {
            DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL
        };
        private DateFormat mDelegate;


        public TimeFormatAdapter(DateFormat aFormat)
        {
            mDelegate = aFormat;
        }
    }


    public BG_TTimeTextField()
    {
        setColumns(8);
        // The default format is the SHORT time style inside the adapter, so typed text can also
        // match the longer styles.
        TimeFormatAdapter format = new TimeFormatAdapter(DateFormat.getTimeInstance(DateFormat.SHORT));
        setDateFormat(format);
    }

    public void setDateFormat(DateFormat aFormat)
    {
        mDateFormat = aFormat;
        // Through DefaultFormatterFactory, one DateFormatter serves display, editing and null
        // values; mDateFormat is also kept for parsing popup picks.
        DateFormatter formatter = new DateFormatter(mDateFormat);
        AbstractFormatterFactory factory = new DefaultFormatterFactory(formatter);
        setFormatterFactory(factory);
    }

    public void setTime(Date aTime)
    {
        setValue(aTime);
    }

    public Date getTime()
    {
        // The cast assumes the value is a Date or null, which is what setTime and the
        // DateFormatter store.
        return (Date)getValue();
    }

    public Action getEditAction()
    {
        // Created once and then shared, so every button that uses it acts on this field.
        if (mEditAction == null)
            mEditAction = new EditAction();
        return mEditAction;
    }

    public String getPrototypeString()
    {
        // The prototype is 11:00:00 in the default style plus three spaces, and it sets the list
        // cell width.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 11);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        DateFormat format = DateFormat.getTimeInstance();
        String text = format.format(calendar.getTime());
        return text + "   ";
    }

    /**
     * The list has 48 entries at half-hour steps from 00:00 to 23:30, in SHORT style. The index
     * equals minutes since midnight divided by 30, matching entry in EditAction.
     */
    private static Vector<String> getTimesOfDay()
    {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        Vector<String> times = new Vector(48);
        // Example: i = 3 formats 01:30, and the calendar then moves on to 02:00.
        for (int i = 0; i < 48; i++)
        {
            String time = format.format(calendar.getTime());
            times.addElement(time);
            calendar.add(Calendar.MINUTE, 30);

        }

        return times;
    }

    private DateFormat mDateFormat;
    private Action mEditAction;
}
