/*
 * Edits the schedule of a point that uses the 'Scheduled' protocol. The schedule is a six-field
 * Quartz cron string stored in the point's Opt2, and the user sets it through guided forms
 * (hourly, daily, weekly, monthly) or as a raw expression. setCron parses an incoming string into
 * the form fields and falls back to the custom page when the string does not fit a guided pattern.
 * updateCron works the other way: it rebuilds the string in iCron whenever a form field or the
 * weekday choice changes. iCron holds the value that getPoint stores, and its document listener
 * refreshes the readable description and the next run time; a Swing timer also refreshes the next
 * run time each minute while the panel is attached.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextFieldPane;
import com.ralletor.bg.core.server.ui.general.cron.BG_TCronFormatter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;
import org.quartz.CronExpression;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/***********************************************************************************************************************
* Panel for modifying point settings for the 'Scheduled' protocol.
* 
* Note that a CRON string does not correspond with the 'local time' on the host's machine. Instead, a CRON
* expression requires a time zone to be set, and handles events in that time zone only. Here, it is the server's
* time zone.
* 
* In the panel, we represent this by displaying the used time zone next to the next execution time, and displaying
* the local time as a tool tip.
***********************************************************************************************************************/

public class UPLC_TScheduledPointSettingsPanel extends UPLC_TAbstractPointSettingsPanel {
   // -------------------------------------------------------------- CONSTANTS ------------------------------------------------------------

   private static final String DEFAULT_SCHEDULE = "0 0 23 * * ?";

   static { Loc.addDatabase("cron"); }

   // ------------------------------------------------------------- ATTRIBUTES ------------------------------------------------------------

   private BUC_TPoint iPoint;
   /**
    * Holds the keys hourly, daily, weekly, monthly and custom; the key of the selected entry
    * decides which option page is visible and which branch updateCron takes.
    */
   private BG_TComboBox<BG_TLocalizedValue<String>> iFrequency;
   /**
    * Hourly form: the interval in hours (1 to 23) and a start time whose hour and minute become
    * the hours and minutes fields of the cron string.
    */
   private BG_TFormattedTextField iHourlyInterval;
   private BG_TTimeTextField iHourlyStartAt;
   /**
    * Daily form: the interval in days (1 to 31) and the time of day.
    */
   private BG_TFormattedTextField iDailyInterval;
   private BG_TTimeTextField iDailyAt;
   /**
    * Weekly form: one weekday key and the time of day.
    */
   private BG_TComboBox<BG_TLocalizedValue<String>> iWeeklyOn;
   private BG_TTimeTextField iWeeklyAt;
   /**
    * Monthly form: the interval in months (1 to 12), the day of month (1 to 31) and the time of
    * day.
    */
   private BG_TFormattedTextField iMonthlyInterval;
   private BG_TFormattedTextField iMonthlyDay;
   private BG_TTimeTextField iMonthlyAt;
   /**
    * Has no entry for the empty page, so updateParameterVisibility never shows or hides that page.
    */
   private Map<String, JComponent> iOptionPanels; // Frequency --> (Option panel)
   /**
    * Shown beside the cron label while the expression does not parse; otherwise a placeholder
    * sized from this icon takes its place.
    */
   private Icon iWarningIcon;
   private Icon iWarningIconPlaceholder;
   private BG_TTextField iCron;
   private JLabel iCronLabel;
   /**
    * Shows the readable description that BG_TCronFormatter produces from the current iCron text.
    */
   private BG_TInfoTextArea iCronInfo;
   /**
    * Shows the next run time in the server zone, or '--' when the expression does not parse.
    */
   private BG_TLabel iNextAt;
   /**
    * A new timer is created on each addNotify and stopped on removeNotify.
    */
   private Timer iUpdateTimer;

   // ----------------------------------------------------------- CONSTRUCTOR -------------------------------------------------------------

   public UPLC_TScheduledPointSettingsPanel(PL_TProxyProvider proxyProvider, BG_TParameterGroup group) {
      super(proxyProvider);

      // @formatter:off
      {
         // Each entry pairs a fixed key with its translated label; setCron selects entries by key,
         // and updateCron and updateParameterVisibility compare against the same keys.
         Vector<BG_TLocalizedValue<String>> list = new Vector<BG_TLocalizedValue<String>>();
         list.add(new BG_TLocalizedValue<String>("hourly", Loc.translate("cron.frequency.hourly")));
         list.add(new BG_TLocalizedValue<String>("daily", Loc.translate("cron.frequency.daily")));
         list.add(new BG_TLocalizedValue<String>("weekly", Loc.translate("cron.frequency.weekly")));
         list.add(new BG_TLocalizedValue<String>("monthly", Loc.translate("cron.frequency.monthly")));
         list.add(new BG_TLocalizedValue<String>("custom", Loc.translate("cron.frequency.custom")));
         iFrequency = new BG_TComboBox<BG_TLocalizedValue<String>>(list);
      }
      // @formatter:on

      // --------------------------------------------------------------------------------------------------------------------------------------

      BG_TDecimalRangeFormat hourlyFormat = new BG_TDecimalRangeFormat();
      // The range formats limit what each numeric field accepts; updateCron writes the values into
      // the cron string as these fields return them.
      hourlyFormat.setParseIntegerOnly(true);
      hourlyFormat.setMinimumValue(1L);
      hourlyFormat.setMaximumValue(23L);

      BG_TDecimalRangeFormat dailyFormat = new BG_TDecimalRangeFormat();
      dailyFormat.setParseIntegerOnly(true);
      dailyFormat.setMinimumValue(1L);
      dailyFormat.setMaximumValue(31L);

      BG_TDecimalRangeFormat monthlyFormat = new BG_TDecimalRangeFormat();
      monthlyFormat.setParseIntegerOnly(true);
      monthlyFormat.setMinimumValue(1L);
      monthlyFormat.setMaximumValue(12L);

      BG_TDecimalRangeFormat monthlyDayFormat = new BG_TDecimalRangeFormat();
      monthlyDayFormat.setParseIntegerOnly(true);
      monthlyDayFormat.setMinimumValue(1L);
      monthlyDayFormat.setMaximumValue(31L);

      // --------------------------------------------------------------------------------------------------------------------------------------

      iHourlyInterval = new BG_TFormattedTextField();
      iHourlyInterval.setFormat(hourlyFormat);
      iHourlyInterval.setColumns(5);
      // The default of every 1 hour starting at 00:00 makes updateCron write a plain '*' in the
      // hours field.
      iHourlyInterval.setValue(1L);
      iHourlyStartAt = new BG_TTimeTextField();
      iHourlyStartAt.setTime(getTime(0, 0));

      BG_TLineBox hourlyPanel = new BG_TLineBox();
      hourlyPanel.add(iHourlyInterval);
      hourlyPanel.add(new JLabel(" " + Loc.translate("cron.sentence.hoursstartingat") + " "));
      hourlyPanel.add(new BG_TTimeTextFieldPane(iHourlyStartAt));

      // --------------------------------------------------------------------------------------------------------------------------------------

      iDailyInterval = new BG_TFormattedTextField();
      iDailyInterval.setFormat(dailyFormat);
      iDailyInterval.setColumns(5);
      iDailyInterval.setValue(1L);
      iDailyAt = new BG_TTimeTextField();
      // The defaults of every 1 day at 23:00 give the same string as DEFAULT_SCHEDULE.
      iDailyAt.setTime(getTime(23, 0));

      BG_TLineBox dailyPanel = new BG_TLineBox();
      dailyPanel.add(iDailyInterval);
      dailyPanel.add(new JLabel(" " + Loc.translate("cron.sentence.daysat") + " "));
      dailyPanel.add(new BG_TTimeTextFieldPane(iDailyAt));

      // -------------------------------------------------------------------------------------------------------------------------------------

      // @formatter:off
      {
         // Keys are lowercase three-letter day names; updateCron upper-cases them for the
         // day-of-week field, and parseDayOfWeek maps parsed values back to these keys.
         Vector<BG_TLocalizedValue<String>> list = new Vector<BG_TLocalizedValue<String>>();
         list.add(new BG_TLocalizedValue<String>("mon", Loc.translate("cron.weekday.name.mon")));
         list.add(new BG_TLocalizedValue<String>("tue", Loc.translate("cron.weekday.name.tue")));
         list.add(new BG_TLocalizedValue<String>("wed", Loc.translate("cron.weekday.name.wed")));
         list.add(new BG_TLocalizedValue<String>("thu", Loc.translate("cron.weekday.name.thu")));
         list.add(new BG_TLocalizedValue<String>("fri", Loc.translate("cron.weekday.name.fri")));
         list.add(new BG_TLocalizedValue<String>("sat", Loc.translate("cron.weekday.name.sat")));
         list.add(new BG_TLocalizedValue<String>("sun", Loc.translate("cron.weekday.name.sun")));
         iWeeklyOn = new BG_TComboBox<BG_TLocalizedValue<String>>(list);
      }
      // @formatter:on
      
      iWeeklyAt = new BG_TTimeTextField();
      iWeeklyAt.setTime(getTime(23, 0));


      BG_TLineBox weeklyPanel = new BG_TLineBox();
      weeklyPanel.add(iWeeklyOn);
      weeklyPanel.add(new JLabel(" " + Loc.translate("cron.sentence.at") + " "));
      weeklyPanel.add(new BG_TTimeTextFieldPane(iWeeklyAt));

      // --------------------------------------------------------------------------------------------------------------------------------------

      iMonthlyInterval = new BG_TFormattedTextField();
      iMonthlyInterval.setFormat(monthlyFormat);
      iMonthlyInterval.setColumns(5);
      iMonthlyInterval.setValue(1L);
      iMonthlyDay = new BG_TFormattedTextField();
      iMonthlyDay.setFormat(monthlyDayFormat);
      iMonthlyDay.setColumns(5);
      iMonthlyDay.setValue(1L);
      
      iMonthlyAt = new BG_TTimeTextField();
      iMonthlyAt.setTime(getTime(23, 0));
      
      BG_TLineBox monthlyIntervalPanel = new BG_TLineBox();
      monthlyIntervalPanel.add(iMonthlyInterval);
      monthlyIntervalPanel.add(new JLabel(" " + Loc.translate("cron.sentence.months")));

      BG_TLineBox monthlyDayPanel = new BG_TLineBox();
      monthlyDayPanel.add(iMonthlyDay);
      monthlyDayPanel.add(new JLabel(" " + Loc.translate("cron.sentence.at") + " "));
      monthlyDayPanel.add(new BG_TTimeTextFieldPane(iMonthlyAt));

      // --------------------------------------------------------------------------------------------------------------------------------------

      iWarningIcon = BG_TImageIcon.LoadImageFor("rule-warning"); 
      // Sized from the warning icon so the cron label takes the same space whether or not the
      // warning is shown.
      iWarningIconPlaceholder = BG_TImageIcon.GetEmptyIcon(iWarningIcon.getIconHeight(), iWarningIcon.getIconWidth());
      iCron = new BG_TTextField(25);
      iCronLabel = new JLabel(Loc.translate("cron.label.cronexpression"));
      iCronLabel.setIconTextGap(6);
      iCronInfo = new BG_TInfoTextArea();
      iCronInfo.setRows(5);

      // Custom page: the raw expression field and its readable description beneath it.
      BG_TPageBox customPanel = new BG_TPageBox();
      customPanel.add(new BG_TParameterContainer(group, iCron, iCronLabel, 1));
      customPanel.add(new BG_TParameterContainer(group, iCronInfo, null, 1));

      // --------------------------------------------------------------------------------------------------------------------------------------

      BG_TPageBox emptyPanel = new BG_TPageBox();
      BG_TPageBox hourlyPage = new BG_TPageBox();
      BG_TPageBox dailyPage = new BG_TPageBox();
      BG_TPageBox weeklyPage = new BG_TPageBox();
      BG_TPageBox monthlyPage = new BG_TPageBox();
      
      {
         hourlyPage.add(new BG_TParameterContainer(group, hourlyPanel, new JLabel(Loc.translate("cron.sentence.every"))));

         dailyPage.add(new BG_TParameterContainer(group, dailyPanel, new JLabel(Loc.translate("cron.sentence.every"))));
         
         weeklyPage.add(new BG_TParameterContainer(group, weeklyPanel, new JLabel(Loc.translate("cron.sentence.every"))));

         monthlyPage.add(new BG_TParameterContainer(group, monthlyIntervalPanel, new JLabel(Loc.translate("cron.sentence.every"))));
         monthlyPage.add(new BG_TParameterContainer(group, monthlyDayPanel, new JLabel(Loc.translate("cron.sentence.onday"))));
      }
      
      // --------------------------------------------------------------------------------------------------------------------------------------

      BG_TInsetablePanel optionPanels = new BG_TInsetablePanel();
      optionPanels.setOpaque(false);
      optionPanels.setLayout(new BG_TOverlayLayout());
      optionPanels.add(emptyPanel);
      optionPanels.add(hourlyPage);
      optionPanels.add(dailyPage);
      optionPanels.add(weeklyPage);
      optionPanels.add(monthlyPage);
      optionPanels.add(customPanel);

      // --------------------------------------------------------------------------------------------------------------------------------------

      iOptionPanels = new HashMap<String, JComponent>();
      iOptionPanels.put("hourly", hourlyPage);
      iOptionPanels.put("daily", dailyPage);
      iOptionPanels.put("weekly", weeklyPage);
      iOptionPanels.put("monthly", monthlyPage);
      iOptionPanels.put("custom", customPanel);

      // Filled only by updateNextAt, either from an iCron change or a timer tick.
      iNextAt = BG_TLabel.createValueLabel();

      // ---------------------------------------------------------------------------------------------------------------------------------------

      setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

      // Rows from top to bottom: the frequency choice, the stacked option pages, then the next run
      // time.
      add(new BG_TParameterContainer(group, iFrequency, new JLabel(Loc.translate("cron.label.frequency"))));
      add(optionPanels);
      add(new BG_TParameterContainer(group, iNextAt, new JLabel(Loc.translate("upl.point.scheduled.nextat")), 0));

      // --------------------------------------------------------------------------------------------------------------------------------------

      iCron.getDocument().addDocumentListener(new ScheduleChangedHandler());
      
      // Each guided-form edit rebuilds the cron string, and that rebuild reaches
      // ScheduleChangedHandler through iCron's document. The listeners are attached after all
      // defaults are set, so the setValue and setTime calls above rebuild nothing.
      DocumentChangedHandler dch = new DocumentChangedHandler();
      iDailyInterval.getDocument().addDocumentListener(dch);
      iDailyAt.getDocument().addDocumentListener(dch);
      iHourlyInterval.getDocument().addDocumentListener(dch);
      iHourlyStartAt.getDocument().addDocumentListener(dch);
      
      iWeeklyAt.getDocument().addDocumentListener(dch);
      // The weekday combo reports changes as actions, not as document edits.
      iWeeklyOn.addActionListener(new ActionChangedHandler());

      iMonthlyInterval.getDocument().addDocumentListener(dch);
      iMonthlyDay.getDocument().addDocumentListener(dch);
      iMonthlyAt.getDocument().addDocumentListener(dch);
      
      // Attached last, so setting up the lists above fires no visibility or cron update.
      iFrequency.addActionListener(new FrequencyChangedHandler());
   }

   // ---------------------------------------------------------------------- API ------------------------------------------------------------

   public void setPoint(BUC_TPoint point) {
      // With no point the panel shows DEFAULT_SCHEDULE, which setCron reads as daily, interval 1,
      // at 23:00.
      iPoint = point;

      if (iPoint != null) {
         setCron(point.getOpt2());
      }
      else {
         setCron(DEFAULT_SCHEDULE);
      }
   }

   public BUC_TPoint getPoint() {
      // When no point was set, a new one is created on the first read: an active 'SCHED' point
      // stamped with the current time. Later calls return the same instance.
      if (iPoint == null) {
         iPoint = new BUC_TPoint();
         iPoint.setProtocol("SCHED");
         iPoint.setCreationDate(new Date());
         iPoint.setActive("Y");
      }

      // Opt2 is refreshed from iCron on every call, so what gets stored is either the custom text
      // or the last string built from the form.
      iPoint.setOpt2(getCron());
      return iPoint;
   }

   public boolean isValidPoint() {
      return true;
   }

   // ----------------------------------------------------------------- INSTANCE METHODS -----------------------------------------------------
   //
   //

   public void addNotify() {
      super.addNotify();

      // Refreshes the next run time every 60 000 ms, so the shown time moves on once the previous
      // one has passed, even if iCron is not edited.
      iUpdateTimer = new Timer(60000, new TimerActionHandler());
      iUpdateTimer.start();
   }

   public void removeNotify() {
      // Stops the refresh while the panel is detached; addNotify starts a fresh timer when the
      // panel is attached again.
      iUpdateTimer.stop();

      super.removeNotify();
   }

   private void setCron(String cron) {
      try {
         // Splits on single spaces and sorts by field pattern: a '/' or '*' in hours means hourly,
         // a '?' or '*' day of week means monthly or daily, and anything else is read as weekly.
         // Any failed check or parse throws into the catch below.
         String[] parts = cron.split(" ");
         if (parts.length != 6) {
            throw new IllegalArgumentException("The cron expression should have 6 parts. (" + cron + ")");
         }

         String seconds = parts[0];
         String minutes = parts[1];
         String hours = parts[2];
         String dayOfMonth = parts[3];
         String month = parts[4];
         String dayOfWeek = parts[5];

         // @formatter:off
         if (hours.contains("/") || hours.equals("*")) {
            // Hourly is recognised only when seconds is 0, day of month and month are '*', and day
            // of week is '?', which is the shape updateCron writes.
            requireEquals(seconds, "0");
            requireEquals(dayOfMonth, "*");
            requireEquals(month, "*");
            requireEquals(dayOfWeek, "?");
            
            String startHour;
            String interval;
            if (hours.contains("/")) {
               String[] intervalParts = hours.split("/");
               startHour = intervalParts[0];
               interval = intervalParts[1];
            } else {
               startHour = "0";
               interval = "1";
            }
            
            // Selecting the frequency fires the frequency listener, which can rebuild iCron from
            // form values that are not set yet. That intermediate text is overwritten by the
            // setText at the end.
            iFrequency.setSelectedItem(new BG_TLocalizedValue<String>("hourly", null));
            iHourlyInterval.setValue(Long.valueOf(interval));
            Date startAt = getTime(Integer.parseInt(startHour), Integer.parseInt(minutes));
            iHourlyStartAt.setTime(startAt);
            
         } else if (dayOfWeek.equals("?") || dayOfWeek.equals("*")) { 
            // A fixed day of month means monthly: '0 30 8 15 1/2 ?' becomes day 15 every 2 months
            // at 08:30. The month interval must start at 1 because updateCron always writes '1/n'.
            if (!dayOfMonth.contains("/") && !dayOfMonth.equals("*")) {
               requireEquals(seconds, "0");
               requireEquals(dayOfWeek, "?");
 
               String base, interval;
               if (month.contains("/")) {
                  String[] intervalParts = month.split("/");
                  base = intervalParts[0];
                  interval = intervalParts[1];
                  
                  requireEquals(base, "1");
               } else {
                  requireEquals(month, "*");
                  
                  base = "1";
                  interval = "1";
               }
               
               iFrequency.setSelectedItem(new BG_TLocalizedValue<String>("monthly", null));
               iMonthlyInterval.setValue(Integer.parseInt(interval));
               iMonthlyDay.setValue(Integer.parseInt(dayOfMonth));
               Date time = getTime(Integer.parseInt(hours), Integer.parseInt(minutes));
               iMonthlyAt.setTime(time);
               
            } else {
               // Daily accepts '*' or '1/n' as day of month. A day of week of '*' also reaches
               // this branch, but it fails the '?' check and falls back to custom.
               requireEquals(seconds, "0");
               requireEquals(month, "*");
               requireEquals(dayOfWeek, "?");
  
               String base, interval;
               if (dayOfMonth.contains("/")) {
                  String[] intervalParts = dayOfMonth.split("/");
                  base = intervalParts[0];
                  interval = intervalParts[1];
                  
                  requireEquals(base, "1");
               } else {
                  requireEquals(dayOfMonth, "*");
                  
                  base = "1";
                  interval = "1";
               }
               
               iFrequency.setSelectedItem(new BG_TLocalizedValue<String>("daily", null));
               iDailyInterval.setValue(Integer.parseInt(interval));
               Date time = getTime(Integer.parseInt(hours), Integer.parseInt(minutes));
               iDailyAt.setTime(time);            
            }
           
         } else { 
            // Only a single day fits here, a name such as 'MON' or a number from 1 to 7. A range
            // such as 'MON-FRI' fails inside parseDayOfWeek and ends on the custom page.
            requireEquals(seconds, "0");
            requireEquals(dayOfMonth, "?");
            requireEquals(month, "*");
            
            iFrequency.setSelectedItem(new BG_TLocalizedValue<String>("weekly", null));
            iWeeklyOn.setSelectedItem(new BG_TLocalizedValue<String>(parseDayOfWeek(dayOfWeek), null));
            Date time = getTime(Integer.parseInt(hours), Integer.parseInt(minutes));
            iWeeklyAt.setTime(time);
         }
         // @formatter:on

      } catch (Exception e) {
         // Set the frequency to custom if we are not able to read the expression.

         iFrequency.setSelectedItem(new BG_TLocalizedValue<String>("custom", null));
      }

      // Written last so the incoming string wins over any text updateCron produced while the
      // fields above were set. It also fires iCron's document listener, which refreshes the
      // description and the next run time. Form fields set before a failing check keep their new
      // values.
      iCron.setText(cron);
      // Visibility is set here directly instead of relying on the frequency listener having run.
      updateParameterVisibility();
   }

   private String getCron() {
      // Returns the raw text, whether or not Quartz can parse it.
      return iCron.getText();
   }

   private void updateInfo() {
      try {
         String cron = iCron.getText();
         // A formatting failure is only printed, and the previous description stays in place.
         BG_TCronFormatter f = new BG_TCronFormatter();
         String info = f.getString(cron);
         iCronInfo.setText(info);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void updateNextAt() {
      String cronExpression = iCron.getText();
      try {
         // An invalid expression throws here, and the catch shows '--' and puts the warning icon
         // on the cron label.
         CronExpression cron = new CronExpression(cronExpression);

         // The expression and the main text both use the server zone, so the shown time is when
         // the server will run the schedule.
         TimeZone timeZone = iProxyProvider.GetServerTimeZone();
         cron.setTimeZone(timeZone);

         Date nextValidTimeAfter = cron.getNextValidTimeAfter(new Date());
         DateFormat df = BG_TDateFormats.getPanelInstance();
         df.setTimeZone(timeZone);

         // For example, the formatted time followed by the server zone's display name in
         // parentheses.
         String text = df.format(nextValidTimeAfter) + " " + "(" + timeZone.getDisplayName() + ")";
         // The tool tip formats the same instant with a fresh formatter whose zone is not changed
         // here, and labels it as local time.
         String toolTipText = BG_TDateFormats.getPanelInstance().format(nextValidTimeAfter) + " " + "(" + Loc.translate("cron.timezone.localtime") + ")";

         iNextAt.setText(text);
         iNextAt.setToolTipText(toolTipText);

         iCronLabel.setToolTipText(null);
         // Clears the warning when the expression parses; the placeholder keeps the label's layout
         // steady.
         iCronLabel.setIcon(iWarningIconPlaceholder);
      } catch (Exception e) {
         iNextAt.setText("--");
         iCronLabel.setToolTipText(Loc.translate("cron.tooltip.invalidcronexpression"));
         iCronLabel.setIcon(iWarningIcon);
      }
   }

   @SuppressWarnings("unchecked")
   private void updateParameterVisibility() {
      BG_TLocalizedValue<String> lv = (BG_TLocalizedValue<String>) iFrequency.getSelectedItem();

      // Shows only the page whose key equals the selected key and hides the others.
      for (Map.Entry<String, JComponent> entry : iOptionPanels.entrySet()) {
         boolean b = entry.getKey().equals(lv.get());
         entry.getValue().setVisible(b);
      }
   }

   @SuppressWarnings("unchecked")
   private void updateCron() {
      try {
         // Reads the selected key and builds the six-field string for that form. Any exception
         // while reading the fields is printed, and iCron keeps its previous text.
         BG_TLocalizedValue<String> lv = (BG_TLocalizedValue<String>) iFrequency.getSelectedItem();

         if ("custom".equals(lv.get())) {
            // The custom expression is edited directly in its text field.
            ;

         } else if ("hourly".equals(lv.get())) { 
            Number interval = (Number) iHourlyInterval.getValue();
            Date date = iHourlyStartAt.getTime();
            
            int h = interval.intValue();
            int m = date.getMinutes();
            int hh = date.getHours();
   
            StringBuilder cron = new StringBuilder();
            cron.append("0");
            cron.append(" ");
            cron.append(m);
            cron.append(" ");
            
            // Start 00:00 with interval 1 gives '0 0 * * * ?'; start 06:30 with interval 4 gives
            // '0 30 6/4 * * ?'. setCron reads both back as hourly.
            if (hh == 0 && h == 1) {
               cron.append("*");
            } else {
               cron.append(hh + "/" + h);
            }
            
            cron.append(" * * ?");
            
            iCron.setText(cron.toString());
            
         } else if ("daily".equals(lv.get())) { 
            Number interval = (Number) iDailyInterval.getValue();
            Date at = iDailyAt.getTime();
            
            int days = interval.intValue();
            int min = at.getMinutes();
            int hour = at.getHours();

            StringBuilder cron = new StringBuilder();
            cron.append("0");
            cron.append(" ");
            cron.append(min);
            cron.append(" ");
            cron.append(hour);
            cron.append(" ");

            // Interval 2 at 23:00 gives '0 0 23 1/2 * ?'; interval 1 gives '0 0 23 * * ?', the
            // same as DEFAULT_SCHEDULE.
            if (days ==1) {
               cron.append("*");
            } else {
               cron.append("1/" + days);
            }

            cron.append(" ");
            cron.append("* ?");

            iCron.setText(cron.toString());

         } else if ("weekly".equals(lv.get())) {
            Date at = iWeeklyAt.getTime();
            BG_TLocalizedValue<String> dayOfWeek_ = (BG_TLocalizedValue<String>) iWeeklyOn.getSelectedItem();
            String dayOfWeek = dayOfWeek_.get();
            int min = at.getMinutes();
            int hour = at.getHours();

            StringBuilder cron = new StringBuilder();
            cron.append("0");
            cron.append(" ");
            cron.append(min);
            cron.append(" ");
            cron.append(hour);
            cron.append(" ");
            // Day of month is '?' because a weekday is set; Tuesday at 07:05 gives '0 5 7 ? *
            // TUE'.
            cron.append("? * ");
            cron.append(dayOfWeek.toUpperCase(Locale.ROOT));
            iCron.setText(cron.toString());

         } else if ("monthly".equals(lv.get())) {
            Number intervalMonth = (Number) iMonthlyInterval.getValue();
            Number at = (Number) iMonthlyDay.getValue();
            Date time = iMonthlyAt.getTime();
            
            int monthFreq = intervalMonth.intValue();
            int min = time.getMinutes();
            int hour = time.getHours();

            StringBuilder cron = new StringBuilder();
            cron.append("0");
            cron.append(" ");
            cron.append(min);
            cron.append(" ");
            cron.append(hour);
            cron.append(" ");
            cron.append(at);
            cron.append(" ");

            // Day 10 every 3 months at 12:00 gives '0 0 12 10 1/3 ?'. setCron accepts '1/n' and
            // '*' in the month field, which matches what this writes.
            if (monthFreq ==1) {
               cron.append("*");
            } else {
               cron.append("1/" + monthFreq);
            }

            cron.append(" ");
            cron.append("?");

            iCron.setText(cron.toString());

         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   private static Date getTime(int hour, int minutes) {
      // Keeps today's date and replaces only the hour and minute; the code here reads back only
      // hours and minutes.
      GregorianCalendar gregorianCalendar = new GregorianCalendar();
      gregorianCalendar.set(Calendar.HOUR_OF_DAY, hour);
      gregorianCalendar.set(Calendar.MINUTE, minutes);
      Date time = gregorianCalendar.getTime();
      return time;
   }
   
   private static String parseDayOfWeek(String day) {
      // Accepts a day name in any case, or a number where 1 is Sunday and 7 is Saturday: 'MON' and
      // '2' both give 'mon'. Other input throws NumberFormatException or
      // ArrayIndexOutOfBoundsException, which setCron turns into the custom page.
      String[] weekdays = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
      int indexOf = Arrays.asList(weekdays).indexOf(day.toLowerCase(Locale.ROOT));
      if (indexOf >= 0) {
         return weekdays[indexOf];
      } else {
         return weekdays[Integer.parseInt(day) - 1];
      }
   }

   private static void requireEquals(String s1, String s2) {
      // A mismatch throws so that setCron's catch falls back to the custom page.
      if (!s1.equals(s2)) {
         throw new IllegalArgumentException(s1 + " should equal " + s2);
      }
   }

   // ------------------------------------------------------------------------------------------------------------------------------------------------
   //
   // inner-classes
   //
   // ------------------------------------------------------------------------------------------------------------------------------------------------

   private class ActionChangedHandler implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         // Changing the weekday rebuilds the weekly cron string.
         updateCron();
      }
   }
   
   private class DocumentChangedHandler implements DocumentListener {
      /**
       * Each insert, removal or attribute change in a form field's text rebuilds iCron, so typing
       * updates the expression on every keystroke.
       */
      public void insertUpdate(DocumentEvent e) {
         updateCron();
      }

      public void removeUpdate(DocumentEvent e) {
         updateCron();
      }

      public void changedUpdate(DocumentEvent e) {
         updateCron();
      }
   }

   private class FrequencyChangedHandler implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         // Updates visibility first, then builds the string for the newly chosen form. Choosing
         // custom keeps the current text, so a guided schedule can be edited by hand from where it
         // was.
         updateParameterVisibility();
         updateCron();
      }
   }

   private class TimerActionHandler implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         // Only the next run time is refreshed; the description depends on iCron alone and changes
         // only when iCron does.
         updateNextAt();
      }
   }

   private class ScheduleChangedHandler implements DocumentListener {
      public void insertUpdate(DocumentEvent e) {
         update();
      }

      public void removeUpdate(DocumentEvent e) {
         update();
      }

      public void changedUpdate(DocumentEvent e) {
         update();
      }

      private void update() {
         // The description and the next run time are refreshed together whenever iCron's text
         // changes, whether the user typed it or updateCron or setCron wrote it.
         updateInfo();
         updateNextAt();
      }
   }
}
