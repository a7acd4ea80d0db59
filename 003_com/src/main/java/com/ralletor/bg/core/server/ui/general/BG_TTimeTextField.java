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

/**
 * Text field for a time of day, with a popup list of half-hour times opened by the edit action.
 */
public class BG_TTimeTextField extends BG_TJFormattedTextField
{
    private class EditAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // Typed text that does not parse is ignored, and the last valid value is used.
                commitEdit();
            }
            catch (ParseException parseexception)
            {
            }
            Date date = getTime();
            if (date == null)
                date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Example: 14:45 gives 885 minutes, so j = 29 (the 14:30 entry). Because
            // 885 % 30 = 15, nothing is selected, but the list is scrolled to entry 29.
            int i = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            int j = i / 30;
            // Only select an entry when the time is on a half-hour boundary
            int k = j;
            if (i % 30 != 0)
                k = -1;
            Vector<String> vector = BG_TTimeTextField.getTimesOfDay();
            BG_TDefaultListCellRenderer bg_tdefaultlistcellrenderer = new BG_TDefaultListCellRenderer();
            bg_tdefaultlistcellrenderer.setHorizontalAlignment(SwingConstants.RIGHT);
            BG_TList<String> bg_tlist = new BG_TList(vector);
            bg_tlist.setPrototypeCellValue(getPrototypeString());
            bg_tlist.setCellRenderer(bg_tdefaultlistcellrenderer);
            JScrollPane jscrollpane = new JScrollPane(bg_tlist);
            jscrollpane.setBorder(new EmptyBorder(0, 0, 0, 0));
            jscrollpane.setSize(jscrollpane.getPreferredSize());
            if (k >= 0)
                bg_tlist.setSelectedIndex(k);
            BG_TTimeTextField jtextfield = BG_TTimeTextField.this;
            JPopupMenu jpopupmenu = new JPopupMenu();
            jpopupmenu.add(jscrollpane);
            jpopupmenu.show(jtextfield, 0, jtextfield.getHeight() + 3);
            // Scrolling happens after show so the list has a size to scroll within.
            bg_tlist.ensureIndexIsVisible(j, true);
            // The listener is added after the preselection, so setSelectedIndex does not set the
            // time and close the popup at once.
            bg_tlist.addListSelectionListener(new ListSelectionHandler(jpopupmenu, bg_tlist));
        }

        private class ListSelectionHandler
            implements ListSelectionListener
        {

            private JPopupMenu mPopup;
            private BG_TList<String> mList;

            public void valueChanged(ListSelectionEvent listselectionevent)
            {
                // Adjusting events are ignored; only a settled selection sets the time and closes
                // the popup.
                if (listselectionevent.getValueIsAdjusting())
                    return;
                int i = mList.getSelectedIndex();
                String s = (String)mList.getModel().getElementAt(i);
                try
                {
                    Date date = mDateFormat.parse(s);
                    setTime(date);
                }
                catch (ParseException parseexception)
                {
                    parseexception.printStackTrace();
                }
                mPopup.setVisible(false);
            }

            public ListSelectionHandler(JPopupMenu jpopupmenu, BG_TList<String> bg_tlist)
            {
                mPopup = jpopupmenu;
                mList = bg_tlist;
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

        public AttributedCharacterIterator formatToCharacterIterator(Object obj)
        {
            return mDelegate.formatToCharacterIterator(obj);
        }

        public StringBuffer format(Date date, StringBuffer stringbuffer, FieldPosition fieldposition)
        {
            return mDelegate.format(date, stringbuffer, fieldposition);
        }

        /**
         * The single-argument and parseObject forms go through DateFormat, which ends in
         * parse(String, ParsePosition) below. That way the fallback and the day shift apply to
         * them too.
         */
        public Object parseObject(String s) throws ParseException
        {
            return super.parseObject(s);
        }

        public Object parseObject(String s, ParsePosition parseposition)
        {
            return super.parseObject(s, parseposition);
        }

        public Date parse(String s) throws ParseException
        {
            return super.parse(s);
        }

        public Date parse(String s, ParsePosition parseposition)
        {
            // The start index is saved so each retry starts from the same position.
            int i = parseposition.getIndex();
            Date date = mDelegate.parse(s, parseposition);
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
                parseposition.setIndex(i);
                date = DateFormat.getTimeInstance(style).parse(s, parseposition);
                if (date != null)
                {
                    date.setTime(MILLISECONDS_IN_ONE_DAY + date.getTime());
                    return date;
                }
            }
            // This is null when no style matches.
            return date;
        }

        public void setCalendar(Calendar calendar)
        {
            mDelegate.setCalendar(calendar);
        }

        public void setLenient(boolean flag)
        {
            mDelegate.setLenient(flag);
        }

        public void setNumberFormat(NumberFormat numberformat)
        {
            mDelegate.setNumberFormat(numberformat);
        }

        public void setTimeZone(TimeZone timezone)
        {
            mDelegate.setTimeZone(timezone);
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


        public TimeFormatAdapter(DateFormat dateformat)
        {
            mDelegate = dateformat;
        }
    }


    /**
     * Eight columns, with SHORT time style by default.
     */
    public BG_TTimeTextField()
    {
        setColumns(8);
        TimeFormatAdapter timeformatadapter = new TimeFormatAdapter(DateFormat.getTimeInstance(DateFormat.SHORT));
        setDateFormat(timeformatadapter);
    }

    /**
     * mDateFormat is also used to parse the popup entries, so it should accept the SHORT strings
     * the popup lists.
     */
    public void setDateFormat(DateFormat dateformat)
    {
        mDateFormat = dateformat;
        DateFormatter dateformatter = new DateFormatter(mDateFormat);
        AbstractFormatterFactory abstractformatterfactory = new DefaultFormatterFactory(dateformatter);
        setFormatterFactory(abstractformatterfactory);
    }

    public void setTime(Date date)
    {
        setValue(date);
    }

    public Date getTime()
    {
        // The value must be a Date or null; anything else fails the cast.
        return (Date)getValue();
    }

    /**
     * Created lazily; every caller shares the one instance.
     */
    public Action getEditAction()
    {
        if (mEditAction == null)
            mEditAction = new EditAction();
        return mEditAction;
    }

    public String getPrototypeString()
    {
        // The prototype is 11:00:00 in the default style plus three spaces, and it sets the list
        // cell width.
        GregorianCalendar gregoriancalendar = new GregorianCalendar();
        gregoriancalendar.set(Calendar.HOUR_OF_DAY, 11);
        gregoriancalendar.set(Calendar.MINUTE, 0);
        gregoriancalendar.set(Calendar.SECOND, 0);
        DateFormat dateformat = DateFormat.getTimeInstance();
        String s = dateformat.format(gregoriancalendar.getTime());
        return s + "   ";
    }

    /**
     * The list has 48 entries at half-hour steps from 00:00 to 23:30, in SHORT style. The index
     * equals minutes since midnight divided by 30, matching j in EditAction.
     */
    private static Vector<String> getTimesOfDay()
    {
        GregorianCalendar gregoriancalendar = new GregorianCalendar();
        gregoriancalendar.set(Calendar.HOUR_OF_DAY, 0);
        gregoriancalendar.set(Calendar.MINUTE, 0);
        gregoriancalendar.set(Calendar.SECOND, 0);
        gregoriancalendar.set(Calendar.MILLISECOND, 0);
        DateFormat dateformat = DateFormat.getTimeInstance(DateFormat.SHORT);
        Vector<String> vector = new Vector(48);
        for (int i = 0; i < 48; i++)
        {
            String s = dateformat.format(gregoriancalendar.getTime());
            vector.addElement(s);
            gregoriancalendar.add(Calendar.MINUTE, 30);

        }

        return vector;
    }

    private DateFormat mDateFormat;
    private Action mEditAction;
}
