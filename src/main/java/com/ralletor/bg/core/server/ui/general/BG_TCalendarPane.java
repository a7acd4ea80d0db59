/*
 * Shows a month as a 6-by-7 grid of day buttons for picking a date, with arrows to step between
 * months and a button to pick today. build() lays out the fixed parts once; each call to
 * setCalendar, setMode or a month arrow runs updateCalendarDisplay, which has calculateCalendar
 * fill mDateElements with 42 consecutive days and then makes one DateButton per cell.
 * ActionHandler serves every button, keeping mYear and mMonth as the shown month and mCalendar as
 * the chosen date. Choosing a day or today replaces mCalendar, keeps the old time of day, and
 * fires a "calendar" property change. Mode and the minimum and maximum dates disable arrows and
 * day buttons.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Calendar pane
 */
public class BG_TCalendarPane extends JPanel {

   /**
    * Indexed by the Calendar.MONTH value, so index 0 is January and 11 is December.
    */
   private static final String[] MONTHS;
   /**
    * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (value 1) is at index 0.
    */
   private static final String[] WEEKDAYS;

   static {
      // The database is registered before any translate call in this block, so the lookups below
      // can find the dateselector keys.
      Loc.addDatabase("dateselector");
      MONTHS = new String[] {

            Loc.translate("dateselector.month.january"), Loc.translate("dateselector.month.february"),
            Loc.translate("dateselector.month.march"), Loc.translate("dateselector.month.april"),
            Loc.translate("dateselector.month.may"), Loc.translate("dateselector.month.june"),
            Loc.translate("dateselector.month.july"), Loc.translate("dateselector.month.august"),
            Loc.translate("dateselector.month.september"), Loc.translate("dateselector.month.october"),
            Loc.translate("dateselector.month.november"), Loc.translate("dateselector.month.december")

      };

      WEEKDAYS = new String[] {
            Loc.translate("dateselector.weekday.sunday"), Loc.translate("dateselector.weekday.monday"),
            Loc.translate("dateselector.weekday.tuesday"), Loc.translate("dateselector.weekday.wednesday"),
            Loc.translate("dateselector.weekday.thursday"), Loc.translate("dateselector.weekday.friday"),
            Loc.translate("dateselector.weekday.saturday")

      };
   }

   private static final BG_TImageIcon PREVIOUS_ICON = BG_TImageIcon.LoadImageFor("arrow_left_w9");
   private static final BG_TImageIcon NEXT_ICON = BG_TImageIcon.LoadImageFor("arrow_right_w9");

   /**
    * Row and column of each cell, in the same 6x7 shape as the loops in calculateCalendar and
    * updateCalendarDisplay; the indices also form the day buttons' action commands.
    */
   private DateElement[][] mDateElements;
   private JLabel mMonthLabel;
   private JButton mNextMonthButton;
   private JButton mPreviousMonthButton;
   private JPanel mCalendarPanel;
   /**
    * Day of month of the last choice; -1 until setCalendar or a click sets it.
    */
   private int mDay;
   /**
    * Zero-based month on display, kept in 0..11 by the wrap logic in ActionHandler.
    */
   private int mMonth;
   private int mYear;
   /**
    * Chosen date; its hour, minute, second and millisecond carry over to each new choice.
    */
   private GregorianCalendar mCalendar;
   private GregorianCalendar mMinimum;
   private GregorianCalendar mMaximum;

   /**
    * 0 means no limit, 1 disables days after today, 2 disables days before today.
    */
   private short mMode;
   private ActionHandler mActionHandler;

   public BG_TCalendarPane() {
      super();
      // Six weeks of seven days, which holds every month once its first day is placed in its
      // weekday column.
      mDateElements = new DateElement[6][7];
      mDay = -1;
      mMode = 0;
      mActionHandler = new ActionHandler();
      build();
   }

   /**
    * 
    * @param pMode
    *        0 for no restriction, 1 to disable future dates, 2 to disable past dates
    */
   public void setMode(short pMode) {
      // The grid is only rebuilt once a calendar is set, because building day buttons reads
      // mCalendar.
      mMode = pMode;
      if (mCalendar != null) {
         updateCalendarDisplay();
      }
   }

   public void setCalendar(GregorianCalendar pCalendar) {

      // Keeps the given object itself, not a copy, and shows its month.
      mCalendar = pCalendar;

      mYear = mCalendar.get(Calendar.YEAR);
      mMonth = mCalendar.get(Calendar.MONTH);
      mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

      updateCalendarDisplay();
   }

   public GregorianCalendar getCalendar() {
      return mCalendar;
   }

   /**
    * Sets the maximum date available, after this date the panel cannot go
    * 
    * @param pDate
    */
   public void setMaximumDate(Date pDate) {
      // Only stores the limit; it takes effect on the next updateCalendarDisplay call.
      if (pDate != null) {
         mMaximum = new GregorianCalendar();
         mMaximum.setTime(pDate);
      }
      else {
         mMaximum = null;
      }
   }

   /**
    * Sets the minimum date available, before this date the panel cannot go
    * 
    * @param pDate
    */
   public void setMinimumDate(Date pDate) {
      // Only stores the limit; it takes effect on the next updateCalendarDisplay call.
      if (pDate != null) {
         mMinimum = new GregorianCalendar();
         mMinimum.setTime(pDate);
      }
      else {
         mMinimum = null;
      }
   }

   /**
    * Builds the fixed layout; mCalendarPanel stays empty until updateCalendarDisplay fills it.
    */
   private void build() {
      mNextMonthButton = new JButton(NEXT_ICON);
      mNextMonthButton.setFocusable(false);
      mNextMonthButton.setActionCommand("Next");
      mNextMonthButton.setContentAreaFilled(false);

      mPreviousMonthButton = new JButton(PREVIOUS_ICON);
      mPreviousMonthButton.setFocusable(false);
      mPreviousMonthButton.setActionCommand("Prev");
      mPreviousMonthButton.setContentAreaFilled(false);

      mCalendarPanel = new JPanel();

      JButton todayButton = new JButton(Loc.translate("dateselector.button.today"));
      todayButton.setFocusable(false);
      todayButton.putClientProperty("JComponent.sizeVariant", "small");
      todayButton.putClientProperty("JButton.buttonType", "roundRect");
      // Until a calendar is set, the header shows the current month.
      GregorianCalendar todayDate = new GregorianCalendar();
      mMonth = todayDate.get(Calendar.MONTH);
      mYear = todayDate.get(Calendar.YEAR);

      mMonthLabel = new JLabel();
      mMonthLabel.putClientProperty("JComponent.sizeVariant", "small");
      mMonthLabel.setFont(mMonthLabel.getFont().deriveFont(Font.BOLD));
      mMonthLabel.setText(MONTHS[mMonth] + " " + mYear);
      mMonthLabel.setBackground(mPreviousMonthButton.getBackground());

      mPreviousMonthButton.setBorder(new EmptyBorder(2, 10, 2, 2));
      mMonthLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
      mNextMonthButton.setBorder(new EmptyBorder(2, 2, 2, 10));

      JPanel topPanel = new JPanel(new GridBagLayout());
      topPanel.setBackground(UIManager.getColor("Button.background"));

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.insets = new Insets(0, 0, 0, 0);
      constraints.anchor = GridBagConstraints.WEST;
      // Both arrows get weight 0.5 and the label gets 0, so the spare width pushes the arrows to
      // the edges and leaves the label centred.
      constraints.weightx = 0.5;
      topPanel.add(mPreviousMonthButton, constraints);
      constraints.anchor = GridBagConstraints.EAST;
      constraints.gridx = 2;
      topPanel.add(mNextMonthButton, constraints);
      constraints.gridx = 1;
      constraints.weightx = 0.0;
      constraints.anchor = GridBagConstraints.CENTER;
      topPanel.add(mMonthLabel, constraints);

      JPanel weekDayPanel = new JPanel(new GridLayout(1, 7, 2, 2));
      weekDayPanel.setBackground(Color.white);

      // The two loops rotate the weekday letters so the first column is the locale's first day;
      // with Monday first (value 2), the first loop adds Monday to Saturday and the second adds
      // Sunday.
      int firstDayReference = GregorianCalendar.getInstance().getFirstDayOfWeek();

      for (int index = firstDayReference; index <= 7; index++) {
         JLabel label = new JLabel(WEEKDAYS[index - 1].toUpperCase().substring(0, 1), SwingConstants.RIGHT);
         label.putClientProperty("JComponent.sizeVariant", "small");
         label.setFont(mMonthLabel.getFont().deriveFont(Font.BOLD));
         label.setBorder(new EmptyBorder(0, 0, 0, 1));
         weekDayPanel.add(label);
      }
      for (int index = 1; index < firstDayReference; index++) {
         JLabel label = new JLabel(WEEKDAYS[index - 1].toUpperCase().substring(0, 1), SwingConstants.RIGHT);
         label.putClientProperty("JComponent.sizeVariant", "small");
         label.setFont(mMonthLabel.getFont().deriveFont(Font.BOLD));
         label.setBorder(new EmptyBorder(0, 0, 0, 1));
         weekDayPanel.add(label);
      }

      JPanel mainPanel = new JPanel(new GridBagLayout());
      mainPanel.setBackground(Color.white);

      constraints = new GridBagConstraints();
      constraints.insets = new Insets(BG_TSystem.MAC_OS_X ? 5 : 0, 10, 0, 10);
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.fill = GridBagConstraints.BOTH;
      mainPanel.add(weekDayPanel, constraints);
      constraints.gridy = 1;
      constraints.insets = new Insets(0, 0, 0, 0);
      mainPanel.add(new JSeparator(), constraints);
      constraints.gridy = 2;
      constraints.insets = new Insets(0, 10, 0, 10);
      mainPanel.add(mCalendarPanel, constraints);
      constraints.gridy = 3;
      constraints.insets = new Insets(0, 0, 0, 0);
      mainPanel.add(new JSeparator(), constraints);
      constraints.gridy = 4;
      constraints.weighty = 0.0;
      constraints.weightx = 0.0;
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.CENTER;
      // This command string must match the one tested in ActionHandler.
      todayButton.setActionCommand("today");
      mainPanel.add(todayButton, constraints);

      setLayout(new BorderLayout());
      add(topPanel, BorderLayout.NORTH);
      add(mainPanel, BorderLayout.CENTER);

      mPreviousMonthButton.addActionListener(mActionHandler);
      mNextMonthButton.addActionListener(mActionHandler);
      todayButton.addActionListener(mActionHandler);
   }

   /**
    * Builds the day buttons again each time instead of updating them; validate and repaint are
    * needed after removeAll so the new buttons are laid out and shown.
    */
   private void updateCalendarDisplay() {

      calculateCalendar();

      mMonthLabel.setText(MONTHS[mMonth] + " " + String.valueOf(mYear));
      mCalendarPanel.removeAll();
      mCalendarPanel.setLayout(new GridLayout(6, 7, 2, 2));
      mCalendarPanel.setBackground(Color.white);
      for (int row = 0; row < 6; row++) {
         for (int column = 0; column < 7; column++) {
            DateElement element = mDateElements[row][column];

            if (element.isInMonth(mMonth)) {
               addDateButton(element, true);
            }
            else {
               addDateButton(element, false);
            }
         }

      }
      mCalendarPanel.validate();
      mCalendarPanel.repaint();
   }

   private void calculateCalendar() {
      GregorianCalendar today = new GregorianCalendar();
      // Définir une date à la position 1
      GregorianCalendar firstDay = new GregorianCalendar(mYear, mMonth, 1);
      GregorianCalendar lastDay = new GregorianCalendar(mYear, mMonth, firstDay.getMaximum(Calendar.DAY_OF_MONTH));
      int month = lastDay.get(Calendar.MONTH);
      while (month > mMonth) {
         lastDay.add(Calendar.DATE, -1);
         month = lastDay.get(Calendar.MONTH);
      }

      // Steps back from the 1st to the locale's first day of the week so the grid starts on a full
      // week. With Sunday first (1) and a month starting on Wednesday (4), it subtracts 3 days.
      // With Monday first (2) and a month starting on Sunday (1), the lenient calendar takes day
      // -6+2-1 = -5, six days before the 1st, which is the Monday before. If both match, the grid
      // starts on the 1st.
      int day = firstDay.get(Calendar.DAY_OF_WEEK);
      int firstDayOfWeek = GregorianCalendar.getInstance().getFirstDayOfWeek();
      GregorianCalendar calendar = new GregorianCalendar(mYear, mMonth, 1);

      if (firstDayOfWeek < day) {
         calendar.add(GregorianCalendar.DAY_OF_MONTH, -(day - firstDayOfWeek));
      }
      else if (firstDayOfWeek > day) {
         calendar.set(GregorianCalendar.DAY_OF_MONTH, -6 + firstDayOfWeek - day);
      }
      for (int row = 0; row < 6; row++) {
         for (int column = 0; column < 7; column++) {
            // Each DateElement clones the calendar, so moving on by one day does not change cells
            // already made.
            mDateElements[row][column] = new DateElement(calendar, row, column);
            calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
         }
      }

      // Both arrows are enabled first and then disabled one by one, so a limit from an earlier
      // month does not stay in force.
      mNextMonthButton.setEnabled(true);
      mPreviousMonthButton.setEnabled(true);
      // In the current month, mode 2 blocks going back and mode 1 blocks going forward.
      if ((mMonth == today.get(Calendar.MONTH)) && (mYear == today.get(Calendar.YEAR))) {
         if (mMode == 2) {
            mPreviousMonthButton.setEnabled(false);
         }
         else if (mMode == 1) {
            mNextMonthButton.setEnabled(false);
         }
      }

      // The minimum and maximum compare only month and year here, blocking the arrow on the
      // limit's own month.
      if (mMinimum != null) {
         if ((mMonth == mMinimum.get(Calendar.MONTH)) && (mYear == mMinimum.get(Calendar.YEAR))) {
            mPreviousMonthButton.setEnabled(false);
         }
      }
      if (mMaximum != null) {
         if ((mMonth == mMaximum.get(Calendar.MONTH)) && (mYear == mMaximum.get(Calendar.YEAR))) {
            mNextMonthButton.setEnabled(false);
         }
      }
   }

   /**
    * Cells outside the shown month are still added, only greyed, and stay clickable unless a limit
    * applies.
    */
   private void addDateButton(DateElement pElement, boolean pIsActive) {
      GregorianCalendar today = new GregorianCalendar();
      boolean isToday = pElement.equalsDate(today);
      DateButton button = new DateButton(String.valueOf(pElement.getDayOfMonth()));
      // The "row_column" command lets ActionHandler find the cell again in mDateElements.
      button.setActionCommand(pElement.getRow() + "_" + pElement.getColumn());
      button.setTodayDate(isToday);
      button.setSelectedDate(pElement.equalsDate(mCalendar));
      button.setMonthDate(pIsActive);
      button.addActionListener(mActionHandler);
      // Cell calendars hold midnight, so today's cell would test as before or after the current
      // moment; the isToday check keeps today enabled in modes 1 and 2.
      if ((!isToday) && (mMode == 2) && pElement.getCalendar().before(today)) {
         button.setEnabled(false);
      }
      else if ((!isToday) && (mMode == 1) && pElement.getCalendar().after(today)) {
         button.setEnabled(false);
      }
      if (mMinimum != null) {
         if (pElement.getCalendar().before(mMinimum)) {
            button.setEnabled(false);
         }
      }
      if (mMaximum != null) {
         if (pElement.getCalendar().after(mMaximum)) {
            button.setEnabled(false);
         }
      }
      mCalendarPanel.add(button);
   }

   /**
    * Handles four kinds of command: "Prev", "Next", "today", and "row_column" from a day button.
    */
   private class ActionHandler implements ActionListener {
      @Override
      public void actionPerformed(ActionEvent pEvent) {
         String action = pEvent.getActionCommand();
         if (action.compareTo("Prev") == 0) {
            // Moving back from January (0) wraps to December (11) of the year before.
            mMonth--;

            if (mMonth < 0) {
               mMonth = 11;
               mYear--;
            }
            updateCalendarDisplay();
         }
         else if (action.compareTo("Next") == 0) {
            // Moving on from December (11) wraps to January (0) of the next year.
            mMonth++;
            if (mMonth == 12) {
               mMonth = 0;
               mYear++;
            }
            updateCalendarDisplay();
         }
         else if (action.compareTo("today") == 0) {
            GregorianCalendar todayCal = new GregorianCalendar();
            mYear = todayCal.get(Calendar.YEAR);
            mMonth = todayCal.get(Calendar.MONTH);
            mDay = todayCal.get(Calendar.DAY_OF_MONTH);
            GregorianCalendar oldDate = mCalendar;
            mCalendar = todayCal;
            // The new choice keeps the time of day of the previous mCalendar, so a calendar must
            // already be set.
            mCalendar.set(Calendar.HOUR_OF_DAY, oldDate.get(Calendar.HOUR_OF_DAY));
            mCalendar.set(Calendar.MINUTE, oldDate.get(Calendar.MINUTE));
            mCalendar.set(Calendar.SECOND, oldDate.get(Calendar.SECOND));
            mCalendar.set(Calendar.MILLISECOND, oldDate.get(Calendar.MILLISECOND));
            // With a null old value the change is always fired, even if the same day is picked
            // again.
            firePropertyChange("calendar", null, mCalendar);

         }
         else {
            // A day button's command such as "3_5" gives row 3 and column 5.
            StringTokenizer tok = new StringTokenizer(action, "_");
            int row = Integer.parseInt(tok.nextToken());
            int column = Integer.parseInt(tok.nextToken());
            DateElement dateElement = mDateElements[row][column];
            mDay = dateElement.getDay();
            // A greyed cell from a nearby month moves the shown month too; clicking the 30th shown
            // in a January view sets mMonth to 11 and decreases mYear.
            if (dateElement.isInPreviousMonth(mMonth)) {
               mMonth--;
               if (mMonth < 0) {
                  mMonth = 11;
                  mYear--;
               }
            }
            else if (dateElement.isInNextMonth(mMonth)) {
               mMonth++;
               if (mMonth == 12) {
                  mMonth = 0;
                  mYear++;
               }
            }
            // Built from the current time, so year, month and day are set here and the time fields
            // are taken from the old choice below.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(mYear, mMonth, mDay);
            GregorianCalendar oldDate = mCalendar;
            mCalendar = calendar;
            mCalendar.set(Calendar.HOUR_OF_DAY, oldDate.get(Calendar.HOUR_OF_DAY));
            mCalendar.set(Calendar.MINUTE, oldDate.get(Calendar.MINUTE));
            mCalendar.set(Calendar.SECOND, oldDate.get(Calendar.SECOND));
            mCalendar.set(Calendar.MILLISECOND, oldDate.get(Calendar.MILLISECOND));
            firePropertyChange("calendar", null, mCalendar);
         }
      }
   }

   /**
    * Day cell drawn as text on a rounded background when it is the chosen day, red if it is also
    * today.
    */
   private class DateButton extends JButton {

      private boolean mSelectedDate = false;
      private boolean mTodayDate = false;

      public DateButton(String pText) {
         super(pText);
         setFocusable(false);
         setHorizontalAlignment(SwingConstants.RIGHT);
         setBorder(new EmptyBorder(1, 1, 1, 1));
         setContentAreaFilled(false);
      }

      public void setSelectedDate(boolean pFlag) {
         mSelectedDate = pFlag;
         update();
      }

      public void setTodayDate(boolean pFlag) {
         mTodayDate = pFlag;
         update();
      }

      public void setMonthDate(boolean pFlag) {

         // Only greys the text; each button is made anew for every display, so nothing needs
         // resetting.
         if (!pFlag) {
            setForeground(Color.LIGHT_GRAY);
         }

      }

      @Override
      protected void paintComponent(Graphics pGraphics) {
         // Drawing goes through a copy, so the antialiasing hint and translation do not reach the
         // graphics passed to super.paintComponent.
         Graphics2D g2d = (Graphics2D) pGraphics.create();
         try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (BG_TSystem.QUARTZ_RENDERING) {
               g2d.translate(-0.5, -0.5);
            }
            if (mSelectedDate) {
               if (mTodayDate) {
                  g2d.setColor(Color.RED);
               }
               else {
                  g2d.setColor(UIManager.getColor("TextField.selectionBackground"));
               }
               g2d.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 5, 5));

            }
         } finally {
            g2d.dispose();
         }
         // The text is drawn after the background fill so it sits on top of it; the content area
         // fill is off, so the fill is not painted over.
         super.paintComponent(pGraphics);

      }

      /**
       * Chosen today gets white text on red, any other chosen day gets the text-field selection
       * colours, and an unchosen today gets red text.
       */
      private void update() {
         if (mSelectedDate) {
            if (mTodayDate) {
               setForeground(Color.WHITE);
            }
            else {
               Color selectedText = UIManager.getColor("TextField.selectionForeground");
               setForeground(new Color(selectedText.getRGB()));
            }
         }
         else if (mTodayDate) {
            setForeground(Color.RED);
         }
         repaint();
      }
   }

   /**
    * One grid cell: a copy of its date plus its row and column.
    */
   private static class DateElement {
      private GregorianCalendar mCalendar;
      private int mRow;
      private int mColumn;

      public DateElement(GregorianCalendar pCalendar, int pRow, int pColumn) {
         mCalendar = (GregorianCalendar) pCalendar.clone();
         mRow = pRow;
         mColumn = pColumn;
      }

      public boolean isInMonth(int pMonth) {
         return (mCalendar.get(Calendar.MONTH) == pMonth);
      }

      /**
       * December (11) wraps to January (0); other months compare with the next month number.
       */
      public boolean isInNextMonth(int pMonth) {
         int month = mCalendar.get(Calendar.MONTH);
         if (pMonth == 11) {
            return (month == 0);
         }
         else {
            return (month == (pMonth + 1));
         }

      }

      /**
       * January (0) wraps to December (11); other months compare with the month number before.
       */
      public boolean isInPreviousMonth(int pMonth) {
         int month = mCalendar.get(Calendar.MONTH);
         if (pMonth == 0) {
            return (month == 11);
         }
         else {
            return (month == (pMonth - 1));
         }
      }

      public int getDayOfMonth() {
         return mCalendar.get(Calendar.DAY_OF_MONTH);
      }

      public GregorianCalendar getCalendar() {
         return mCalendar;
      }

      public int getDay() {
         return mCalendar.get(Calendar.DAY_OF_MONTH);
      }

      public int getRow() {
         return mRow;
      }

      public int getColumn() {
         return mColumn;
      }

      /**
       * Compares only day, month and year, so the time of day is ignored.
       */
      public boolean equalsDate(GregorianCalendar pCalendar) {
         return ((mCalendar.get(Calendar.DAY_OF_MONTH) == pCalendar.get(Calendar.DAY_OF_MONTH))
               && (mCalendar.get(Calendar.MONTH) == pCalendar.get(Calendar.MONTH)) && (mCalendar
               .get(Calendar.YEAR) == pCalendar.get(Calendar.YEAR)));
      }
   }
}
