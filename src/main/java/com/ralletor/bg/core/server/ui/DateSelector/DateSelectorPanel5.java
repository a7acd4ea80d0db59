/*
 * A Swing panel for picking a date as one of several kinds: none, immediate, today or tomorrow at
 * a time, a number of hours or days from now, a fixed date, a job due date, caller-supplied custom
 * values, or a smart-name template. The combo box holds the kind. OperatorActionHandler shows the
 * editors that kind needs (number field, labels, time pane, date panel). getDateDescription turns
 * the widget state into a Hashtable keyed by "Val" plus kind-specific keys, and setDateDescription
 * loads one back in. Edits to the number, time or date, and combo actions, go through
 * fireDateDescriptionChange. It caches the table in iDateDescription and fires a "dateDescription"
 * property change. updateValues rebuilds the parallel value and label vectors that the renderer
 * reads.
 */
package com.ralletor.bg.core.server.ui.DateSelector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorRendererComponent;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_THTMLFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A widget to select absolute and relative dates.
 */
public class DateSelectorPanel5 extends BG_TParameterBox {
  static {
    Loc.addDatabase("dateselector");
  }

  private static final String sDS4_TodayPlusHours = "TodayPlusHours";
  private static final String sDS4_TodayPlusDays = "TodayPlusDays";
  /**
   * A boxed Character, so it never equals any String item; the combo refuses to select it and the
   * renderer draws it as a separator row.
   */
  public static final Object sSeparator = '\uf001';

  private ComboBox iCombo;
  /**
   * Width measured once after the first model fill; built-in kinds pin the combo to it, while
   * smart names set -1 so the combo sizes itself to the longer text.
   */
  private int iComboPreferredWidth;
  private SN_TFormattedTextField iNum;
  private JLabel iHours;
  private JLabel iDaysAt;
  private DateSelectorPanel iDate;
  private JLabel iAt;
  private BG_TTimeTextField iTime;
  private BG_TTimeTextFieldPane iTimePane;
  private int iGap;
  /**
   * Paired by index with iLocalizedCustomValues; the localized list must be at least as long, or
   * the loop in updateValues throws IndexOutOfBoundsException.
   */
  private List<String> iCustomValues;
  private List<String> iLocalizedCustomValues;

  /**
   * Same length as iLocalizedValues; separator slots carry a null label, and the renderer finds a
   * label by the item's position here.
   */
  private Vector<Object> iValues;
  private Vector<String> iLocalizedValues;
  private SN_TModel iTemplateModel;
  private boolean iEmptyAllowed;
  private boolean iJobDueDateAllowed;
  /**
   * Last description fired; setDateDescription compares against it by reference, not by content.
   */
  private Hashtable<String, Object> iDateDescription;

  public DateSelectorPanel5(SN_TModel aModel) {
    this(aModel, false);
  }

  public DateSelectorPanel5(SN_TModel aModel, boolean empty) {
    this(aModel, empty, true);
  }

  public DateSelectorPanel5(SN_TModel aModel, boolean empty, boolean aJobDueDateAllowed) {
    // A null model is replaced here, so iTemplateModel is non-null from now on and updateValues
    // always appends the smart-name entries.
    iTemplateModel = aModel == null ? new SN_TModel() : aModel;
    iEmptyAllowed = empty;
    iJobDueDateAllowed = aJobDueDateAllowed;
    if (BG_TSystem.MAC_OS_X) {
      iGap = 2;
    }
    else {
      iGap = 5;
    }
    iCombo = new ComboBox();
    iCombo.setInheritsPopupMenu(true);
    iDate = new DateSelectorPanel();
    iDate.setInheritsPopupMenu(true);
    iDate.setDate(new Date());
    iAt = new JLabel(Loc.translate("dateselector.sentence.at")); //$NON-NLS-1$
    iDaysAt = new JLabel(Loc.translate("dateselector.sentence.daysat")); //$NON-NLS-1$
    iHours = new JLabel(Loc.translate("dateselector.unit.hours")); //$NON-NLS-1$
    iTime = new BG_TTimeTextField();
    iTime.setEmptyAllowed(true);
    iTime.setInheritsPopupMenu(true);
    iTime.setTime(new Date());
    iTimePane = new BG_TTimeTextFieldPane(iTime);

    SN_TUnitFormat format = new SN_TUnitFormat("percent_one", "percent_one", ""); //$NON-NLS-1$ //$NON-NLS-2$
    format.setParseIntegerOnly(true);
    format.setMinimumValue(0);
    // Integer-only input with a floor of 0; the initial "2" matches the default setDateDescription
    // uses when "Num" is missing.
    iNum = new SN_TFormattedTextField(iTemplateModel, format, 3);
    iNum.setValue("2"); //$NON-NLS-1$
    Vector v = new Vector();
    v.add(Loc.translate("dateselector.unit.minutes")); //$NON-NLS-1$
    v.add(Loc.translate("dateselector.unit.hours")); //$NON-NLS-1$
    v.add(Loc.translate("dateselector.unit.days")); //$NON-NLS-1$
    setGap(iGap);
    add(iCombo, "None");
    add(iNum.GetScrollPane(), "Horizontal");
    add(iHours, "None");
    add(iAt, "None");
    add(iDaysAt, "None");
    add(iDate, "None");
    add(iTimePane, "None");
    // Only the combo shows at first; the selected kind later decides which editors appear.
    iDate.setVisible(false);
    iTimePane.setVisible(false);
    iAt.setVisible(false);
    iDaysAt.setVisible(false);
    iHours.setVisible(false);
    iNum.setVisible(false);

    // The combo is filled before its width is read, so the stored width reflects the listed items.
    updateValues(null);
    iComboPreferredWidth = iCombo.getPreferredSize().width;

    // Listeners are attached after the initial fill, so building the model in the constructor
    // fires no description change.
    iCombo.addActionListener(new OperatorActionHandler());

    iNum.addPropertyChangeListener("value", new NumberChangeHandler());
    iTime.addPropertyChangeListener("value", new TimeChangeHandler());
    iDate.addPropertyChangeListener("date", new DateChangeHandler());
  }

  public void setSmartNameEditor(SN_ISmartNameEditor aEditor) {
    iNum.setSmartNameEditor(aEditor);
  }

  public void setTemplate(T_TName aTemplate) {
    iTemplateModel.SetTName(aTemplate);
  }

  /**
   * Rebuilds the item list through updateValues(), which keeps the current selection where it
   * still exists.
   */
  public void setCustomChoices(List<String> aValues, List<String> aLocalizedValues) {
    iCustomValues = aValues;
    iLocalizedCustomValues = aLocalizedValues;
    updateValues();
  }

  /**
   * Enables or disables the selector
   */
  public void setEnabled(boolean aEnabled) {
    iCombo.setEnabled(aEnabled);
    iNum.setEnabled(aEnabled);
    iAt.setEnabled(aEnabled);
    iDaysAt.setEnabled(aEnabled);
    iHours.setEnabled(aEnabled);
    iDate.setEnabled(aEnabled);
    iTimePane.setEnabled(aEnabled);
    super.setEnabled(aEnabled);
  }

  public boolean isEmptyAllowed() {
    return iEmptyAllowed;
  }

  public boolean isJobDueDateAllowed() {
    return iJobDueDateAllowed;
  }

  /**
   * Maps the combo selection to a table; for example TodayPlusDays with 3 gives {Val=TodayPlus,
   * Num=3, Time=<time>, Unit=days}, while hours omit Time. Built-in keys are tested first, then
   * custom values, and any other String counts as a smart name. Anything else returns null.
   * Hashtable rejects null values, so a null from getTime or getValue makes put throw
   * NullPointerException, which the private callers catch and print.
   */
  public Hashtable<String, Object> getDateDescription() throws Exception {
    Object selected = iCombo.getSelectedItem();

    Hashtable<String, Object> h = null;
    if ("None".equals(selected)) { //$NON-NLS-1$
      h = new Hashtable<String, Object>();
      h.put("Val", "None"); //$NON-NLS-1$//$NON-NLS-2$
    }
    else if ("Immediate".equals(selected)) { //$NON-NLS-1$
      h = new Hashtable<String, Object>();
      h.put("Val", "Immediate"); //$NON-NLS-1$//$NON-NLS-2$
    }
    else if ("Today".equals(selected)) { //$NON-NLS-1$
      h = new Hashtable<String, Object>();
      h.put("Val", "Today"); //$NON-NLS-1$//$NON-NLS-2$
      h.put("Time", iTime.getTime()); //$NON-NLS-1$
    }
    else if ("Tomorrow".equals(selected)) { //$NON-NLS-1$
      h = new Hashtable<String, Object>();
      h.put("Val", "Tomorrow"); //$NON-NLS-1$//$NON-NLS-2$
      h.put("Time", iTime.getTime()); //$NON-NLS-1$
    }
    else if (sDS4_TodayPlusHours.equals(selected)) {
      h = new Hashtable<String, Object>();
      h.put("Val", "TodayPlus"); //$NON-NLS-1$//$NON-NLS-2$
      h.put("Num", iNum.getValue()); //$NON-NLS-1$
      h.put("Unit", "hours");  //$NON-NLS-1$//$NON-NLS-2$
    }
    else if (sDS4_TodayPlusDays.equals(selected)) {
      h = new Hashtable<String, Object>();
      h.put("Val", "TodayPlus"); //$NON-NLS-1$//$NON-NLS-2$
      h.put("Num", iNum.getValue()); //$NON-NLS-1$
      h.put("Time", iTime.getTime()); //$NON-NLS-1$
      h.put("Unit", "days");  //$NON-NLS-1$//$NON-NLS-2$
    }
    else if ("JobDueDate".equals(selected)) {
      h = new Hashtable<String, Object>();
      h.put("Val", "JobDueDate"); //$NON-NLS-1$//$NON-NLS-2$
    }
    else if ("Other".equals(selected)) { //$NON-NLS-1$
      h = new Hashtable<String, Object>();
      h.put("Val", "Other"); //$NON-NLS-1$//$NON-NLS-2$
      h.put("Date", iDate.getDate()); //$NON-NLS-1$
    }
    else if (iCustomValues != null && iCustomValues.indexOf(selected) >= 0) {
      h = new Hashtable<String, Object>();
      h.put("Val", "Custom");
      h.put("CustomVal", selected);
    }
    else if (selected instanceof String) {
      h = new Hashtable<String, Object>();
      h.put("Val", "SmartName");
      h.put("SmartNameVal", selected);
    }
    return h;
  }

  /**
   * Expects a non-null table whose "Val" is a String. Each branch sets the editor values first,
   * then the visibility, then the combo item. Because value is always a String, the final branch
   * takes any unrecognized Val and tries to select it as an item.
   */
  public void setDateDescription(Hashtable<?, ?> aHashtable) {
    String value = (String) aHashtable.get("Val"); //$NON-NLS-1$

    if (value.equals("None")) { //$NON-NLS-1$
      iNum.setVisible(false);
      iAt.setVisible(false);
      iDaysAt.setVisible(false);
      iHours.setVisible(false);
      iTimePane.setVisible(false);
      iDate.setVisible(false);
      iCombo.setSelectedItem("None");
    }
    else if (value.equals("Immediate")) { //$NON-NLS-1$
      iNum.setVisible(false);
      iAt.setVisible(false);
      iDaysAt.setVisible(false);
      iHours.setVisible(false);
      iTimePane.setVisible(false);
      iDate.setVisible(false);
      iCombo.setSelectedItem("Immediate");
    }
    else if (value.equals("Today")) { //$NON-NLS-1$
      Date d = (Date) aHashtable.get("Time"); //$NON-NLS-1$
      iTime.setTime(d);
      iAt.setVisible(true);
      iTimePane.setVisible(true);
      iDate.setVisible(false);
      iNum.setVisible(false);
      iDaysAt.setVisible(false);
      iHours.setVisible(false);
      iCombo.setSelectedItem("Today");
    }
    else if (value.equals("Tomorrow")) { //$NON-NLS-1$
      Date d = (Date) aHashtable.get("Time"); //$NON-NLS-1$
      iTime.setTime(d);
      iAt.setVisible(true);
      iTimePane.setVisible(true);
      iDate.setVisible(false);
      iNum.setVisible(false);
      iDaysAt.setVisible(false);
      iHours.setVisible(false);
      iCombo.setSelectedItem("Tomorrow");
    }
    else if (value.equals("TodayPlus")) {
      // Missing entries fall back to 2 and "days", matching the constructor defaults; the time is
      // only applied for days, since hours have no time field.
      Object num = aHashtable.get("Num");
      if (num == null) {
        num = "2";
      }
      java.util.Date d = (Date) aHashtable.get("Time");
      String unit = (String) aHashtable.get("Unit");
      if (unit == null) {
        unit = "days";
      }
      if ("days".equals(unit)) {
        iTime.setTime(d);
      }
      iNum.setValue(num);
      iDaysAt.setVisible("days".equals(unit));
      iAt.setVisible(false);
      iHours.setVisible(!"days".equals(unit));
      iTimePane.setVisible("days".equals(unit));
      iDate.setVisible(false);
      iNum.setVisible(true);
      if ("days".equals(unit)) {
        iCombo.setSelectedItem(sDS4_TodayPlusDays);
      }
      else {
        iCombo.setSelectedItem(sDS4_TodayPlusHours);
      }
    }
    else if (value.equals("JobDueDate")) {
      iAt.setVisible(false);
      iTimePane.setVisible(false);
      iDate.setVisible(false);
      iNum.setVisible(false);
      iDaysAt.setVisible(false);
      iHours.setVisible(false);
      iCombo.setSelectedItem("JobDueDate");
    }
    else if (value.equals("Other")) { //$NON-NLS-1$
      Date d = (Date) aHashtable.get("Date"); //$NON-NLS-1$
      iDate.setDate(d);
      iAt.setVisible(false);
      iTimePane.setVisible(false);
      iDate.setVisible(true);
      iNum.setVisible(false);
      iDaysAt.setVisible(false);
      iHours.setVisible(false);
      iCombo.setSelectedItem("Other");
    }
    else if (value.equals("SmartName")) { //$NON-NLS-1$
      String smartName = (String) aHashtable.get("SmartNameVal"); //$NON-NLS-1$
      // The smart name is added to the list before it is selected, so the combo list contains it.
      updateValues(smartName);
      iAt.setVisible(false);
      iTimePane.setVisible(false);
      iDate.setVisible(false);
      iNum.setVisible(false);
      iDaysAt.setVisible(false);
      iHours.setVisible(false);
      iCombo.setSelectedItem(smartName);
    }
    else if (value.equals("Custom")) {
      String customValue = (String) aHashtable.get("CustomVal");
      iAt.setVisible(false);
      iTimePane.setVisible(false);
      iDate.setVisible(false);
      iNum.setVisible(false);
      iDaysAt.setVisible(false);
      iHours.setVisible(false);
      iCombo.setSelectedItem(customValue);
    }
    else if (value instanceof String) {
      iAt.setVisible(false);
      iTimePane.setVisible(false);
      iDate.setVisible(false);
      iNum.setVisible(false);
      iDaysAt.setVisible(false);
      iHours.setVisible(false);
      iCombo.setSelectedItem(value);
    }
    // Passing the cached table back, as the smart-name cancel path does, fires nothing here. Any
    // other table fires, with the new value recomputed from the widgets rather than taken from the
    // argument.
    if (aHashtable != iDateDescription) {
      fireDateDescriptionChange();
    }
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension d = super.getMinimumSize();
    // Height is fixed to the preferred height so layouts cannot squeeze the row vertically.
    d.height = getPreferredSize().height;
    return d;
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    // Reserves the widest row any kind can need, whether or not those parts are visible, so the
    // panel does not resize when the kind changes. For example combo 150, gap 5, number 40, "days
    // at" 50, time 80 gives 150+5+40+5+50+5+80 = 335.
    int aShouldWidth = iComboPreferredWidth + iGap + iNum.GetScrollPane().getPreferredSize().width + iGap + iDaysAt.getPreferredSize().width + iGap + iTimePane.getPreferredSize().width;
    d.width = Math.max(d.width, aShouldWidth);
    aShouldWidth = iComboPreferredWidth + iGap + iDate.getPreferredSize().width;
    d.width = Math.max(d.width, aShouldWidth);
    return d;
  }

  private void updateValues() {
    // The selection is read before setModel replaces the model; a current smart name is kept as an
    // entry so it survives the rebuild.
    Object selected = iCombo.getSelectedItem();
    String smartName = null;
    try {
      Hashtable hashtable = getDateDescription();
      if (hashtable != null && "SmartName".equals(hashtable.get("Val"))) { //$NON-NLS-1$ //$NON-NLS-2$
        smartName = (String) hashtable.get("SmartNameVal"); //$NON-NLS-1$
      }
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }
    updateValues(smartName);
    // The "SmartName" command entry is not restored, since selecting it opens the dialog.
    if (selected != null && !"SmartName".equals(selected)) { //$NON-NLS-1$
      iCombo.setSelectedItem(selected);
    }
  }

  /**
   * Builds the fixed kinds, then an optional group of job due date, custom values and the given
   * smart name, which shares a single leading separator. A second separator comes before the
   * "SmartName" command. For example, with empty allowed and only smart name X: None, sep,
   * Immediate, Today, Tomorrow, TodayPlusHours, TodayPlusDays, Other, sep, X, sep, SmartName,
   * twelve entries.
   */
  private void updateValues(String aSmartName) {
    iValues = new Vector<Object>();
    iLocalizedValues = new Vector<String>();
    if (iEmptyAllowed) {
      iValues.add("None"); //$NON-NLS-1$
      iLocalizedValues.add(Loc.translate("dateselector.item.None")); //$NON-NLS-1$
      iValues.add(sSeparator);
      iLocalizedValues.add(null);
    }
    iValues.add("Immediate");
    iLocalizedValues.add(Loc.translate("dateselector.item.Immediate"));
    iValues.add("Today"); //$NON-NLS-1$
    iLocalizedValues.add(Loc.translate("dateselector.item.today")); //$NON-NLS-1$
    iValues.add("Tomorrow");
    iLocalizedValues.add(Loc.translate("dateselector.item.tomorrow"));
    iValues.add(sDS4_TodayPlusHours);
    // Both TodayPlus kinds share this label; in the popup the renderer appends a per-kind text to
    // tell them apart.
    iLocalizedValues.add(Loc.translate("dateselector.item.in"));
    iValues.add(sDS4_TodayPlusDays);
    iLocalizedValues.add(Loc.translate("dateselector.item.in"));
    iValues.add("Other");
    iLocalizedValues.add(Loc.translate("dateselector.item.on"));
    boolean flag4separator = false;

    // Needs both the constructor flag and BG_TPerm.FlexInfo("fljobenabled") returning true.
    if (iJobDueDateAllowed && BG_TPerm.FlexInfo("fljobenabled")) {
      if (!flag4separator) {
        iValues.add(sSeparator);
        iLocalizedValues.add(null);
        flag4separator = true;
      }
      iValues.add("JobDueDate"); //$NON-NLS-1$
      iLocalizedValues.add(Loc.translate("dateselector.item.jobduedate")); //$NON-NLS-1$
    }

    if (iCustomValues != null && iLocalizedCustomValues != null) {
      if (!flag4separator) {
        iValues.add(sSeparator);
        iLocalizedValues.add(null);
        flag4separator = true;
      }
      for (int i = 0; i < iCustomValues.size(); i++) {
        String value = iCustomValues.get(i);
        String label = iLocalizedCustomValues.get(i);
        iValues.add(value);
        iLocalizedValues.add(label);
      }
    }

    if (iTemplateModel != null || aSmartName != null) {
      if (aSmartName != null) {
        if (!flag4separator) {
          iValues.add(sSeparator);
          iLocalizedValues.add(null);
          flag4separator = true;
        }
        iValues.add(aSmartName);
        // The smart name is its own label; the renderer formats it through SN_THTMLFormat when it
        // contains templates.
        iLocalizedValues.add(aSmartName);
      }
      iValues.add(sSeparator);
      iLocalizedValues.add(null);
      iValues.add("SmartName"); //$NON-NLS-1$
      iLocalizedValues.add(Loc.translate("dateselector.item.selectsmartname")); //$NON-NLS-1$
    }

    iCombo.setModel(new DefaultComboBoxModel<Object>(iValues));
  }

  private void fireDateDescriptionChange() {
    // The old table is copied so listeners get a snapshot. Component.firePropertyChange skips the
    // event when both values are non-null and equal, so an edit that leaves the table's contents
    // the same notifies no one. If getDateDescription throws, the cache becomes null.
    Hashtable oldDateDescription = iDateDescription != null ? new Hashtable(iDateDescription) : null;
    Hashtable newdateDescription = null;
    try {
      newdateDescription = getDateDescription();
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }
    iDateDescription = newdateDescription;

    firePropertyChange("dateDescription", oldDateDescription, newdateDescription);
  }

  /**
   * Renderer helper that paints a delegate label and then draws extra text just right of the
   * delegate's preferred width. The text is white when the row is selected, otherwise gray.
   */
  private class BorderedLabel extends JLabel {
    private JComponent mDelegate;
    private String mText;
    private boolean mSelected;

    public void setDelegate(JComponent aComponent) {
      mDelegate = aComponent;
    }

    public void setAlternateText(String aText) {
      mText = aText;
    }

    public void setSelected(boolean aSelected) {
      mSelected = aSelected;
    }

    public Dimension getPreferredSize() {
      if (mDelegate == null) {
        return new Dimension(0, 0);
      }
      return mDelegate.getPreferredSize();
    }

    protected void paintComponent(Graphics g) {
      if (mDelegate == null) {
        return;
      }

      // The delegate is painted in this label's bounds, since it is not itself part of the visible
      // hierarchy.
      mDelegate.setBounds(getBounds());
      mDelegate.paint(g);

      Toolkit t = Toolkit.getDefaultToolkit();
      // Desktop font hints, when the toolkit supplies them, make the extra text render like the
      // rest of the desktop.
      Map desktopHints = (Map) (t.getDesktopProperty("awt.font.desktophints"));
      Graphics2D g2 = (Graphics2D) g.create();
      if (desktopHints != null)
        g2.addRenderingHints(desktopHints);

      if (mSelected) {
        g2.setColor(Color.WHITE);
      }
      else {
        g2.setColor(new Color(128, 128, 128));
      }
      FontMetrics metrics = g2.getFontMetrics();
      g2.drawString(mText, mDelegate.getPreferredSize().width, metrics.getMaxAscent() + 1);
      g2.dispose();
    }
  }

  /**
   * DateChangeHandler, TimeChangeHandler and NumberChangeHandler all re-derive and fire the
   * description whenever their widget's value changes.
   */
  private class DateChangeHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent aEvent) {
      fireDateDescriptionChange();
    }
  }

  private class TimeChangeHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent aEvent) {
      fireDateDescriptionChange();
    }
  }

  private class NumberChangeHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent aEvent) {
      fireDateDescriptionChange();
    }
  }

  private class Renderer extends JLabel implements ListCellRenderer<Object> {
    private ListCellRenderer<Object> iDelegate;
    private SN_THTMLFormat iFormat;
    private BG_TSeparatorRendererComponent iSep;
    private BorderedLabel iBorderedLabel;

    public Renderer(ListCellRenderer<Object> aDelegate) {
      iBorderedLabel = new BorderedLabel();
      iDelegate = aDelegate;
      iFormat = new SN_THTMLFormat();
      iSep = new BG_TSeparatorRendererComponent();
    }

    /**
     * Separator items get the separator component. Template strings become HTML with a template
     * color chosen by enabled state and selection, where aIndex >= 0 means a popup row and -1 the
     * closed combo's display. Other strings are swapped for their localized label when found in
     * iValues. The wrapped renderer then draws the result.
     */
    public Component getListCellRendererComponent(JList<? extends Object> aList, Object aObject, int aIndex, boolean aSelected, boolean aHasFocus) {
      Object objToRender = aObject;
      if (sSeparator.equals(aObject)) {
        return iSep;
      }
      if (aObject instanceof String) {
        String stringValue = (String) aObject;
        if (SmartName.ContainsTemplates(stringValue)) {
          iFormat.setModel(iTemplateModel);
          if (!isEnabled()) {
            iFormat.setTemplateForeground(UIManager.getColor("ComboBox.disabledForeground"));
          }
          else if (aSelected && aIndex >= 0) {
            iFormat.setTemplateForeground(UIManager.getColor("ComboBox.selectionForeground"));
          }
          else {
            iFormat.setTemplateForeground(null);
          }
          objToRender = iFormat.format(stringValue);
        }
        else {
          int index = iValues.indexOf(aObject);
          if (index >= 0) {
            String localizedValue = iLocalizedValues.get(index);
            objToRender = localizedValue;
          }
        }
      }

      Component c = iDelegate.getListCellRendererComponent(aList, objToRender, aIndex, aSelected, aHasFocus);
      // The "some hours"/"some days" suffix is added only in popup rows. The single shared
      // BorderedLabel is reused for each call because a returned component is painted before the
      // next call.
      if (aIndex >= 0 && c instanceof JLabel) {
        JLabel label = (JLabel) c;
        if (aObject.equals(sDS4_TodayPlusHours)) {
          iBorderedLabel.setDelegate(label);
          iBorderedLabel.setAlternateText(Loc.translate("dateselector.sentence.somehours"));
          iBorderedLabel.setSelected(aSelected);
          return iBorderedLabel;
        }
        else if (aObject.equals(sDS4_TodayPlusDays)) {
          iBorderedLabel.setDelegate(label);
          iBorderedLabel.setAlternateText(Loc.translate("dateselector.sentence.somedays"));
          iBorderedLabel.setSelected(aSelected);
          return iBorderedLabel;
        }
      }
      return c;
    }
  }

  private class ComboBox extends BG_TComboBox<Object> {
    private int mPreferredWidth = -1;

    public ComboBox() {
      // The look-and-feel renderer already on the combo becomes the delegate, so normal item
      // painting is kept.
      setRenderer(new Renderer((ListCellRenderer) getRenderer()));
      setMaximumRowCount(20);
    }

    public void setSelectedItem(Object anObject) {
      // Ignoring the separator keeps the previous item selected when a separator row is clicked.
      if (sSeparator.equals(anObject))
        return;
      super.setSelectedItem(anObject);
    }

    public void setPreferredWidth(int aPreferredWidth) {
      // Revalidates only on a real change; -1 restores the combo's own preferred width.
      if (mPreferredWidth == aPreferredWidth) {
        return;
      }
      mPreferredWidth = aPreferredWidth;
      revalidate();
    }

    public Dimension getPreferredSize() {
      Dimension d = super.getPreferredSize();
      if (mPreferredWidth != -1) {
        d.width = mPreferredWidth;
      }
      return d;
    }
  }

  /**
   * Shows the editors the chosen kind needs, updates the combo width, and always ends by firing
   * the description change.
   */
  private class OperatorActionHandler implements ActionListener {
    public void actionPerformed(ActionEvent aEvent) {
      Object selected = iCombo.getSelectedItem();
      if (selected == null) {
        return;
      }
      if ("None".equals(selected) || "Immediate".equals(selected)) { //$NON-NLS-1$
        iAt.setVisible(false);
        iTimePane.setVisible(false);
        iDate.setVisible(false);
        iNum.setVisible(false);
        iDaysAt.setVisible(false);
        iHours.setVisible(false);
        iCombo.setPreferredWidth(iComboPreferredWidth);
      }
      else if ("Today".equals(selected) || "Tomorrow".equals(selected)) { //$NON-NLS-1$
        iAt.setVisible(true);
        iTimePane.setVisible(true);
        iDate.setVisible(false);
        iNum.setVisible(false);
        iDaysAt.setVisible(false);
        iHours.setVisible(false);
        iCombo.setPreferredWidth(iComboPreferredWidth);
      }
      else if (sDS4_TodayPlusHours.equals(selected)) {
        iDaysAt.setVisible(false);
        iHours.setVisible(true);
        iAt.setVisible(false);
        iTimePane.setVisible(false);
        iDate.setVisible(false);
        iNum.setVisible(true);
        iCombo.setPreferredWidth(iComboPreferredWidth);
      }
      else if (sDS4_TodayPlusDays.equals(selected)) {
        iAt.setVisible(false);
        iDaysAt.setVisible(true);
        iHours.setVisible(false);
        iTimePane.setVisible(true);
        iDate.setVisible(false);
        iNum.setVisible(true);
        iCombo.setPreferredWidth(iComboPreferredWidth);
      }
      else if ("Other".equals(selected)) { //$NON-NLS-1$
        iAt.setVisible(false);
        iTimePane.setVisible(false);
        iDate.setVisible(true);
        iNum.setVisible(false);
        iDaysAt.setVisible(false);
        iHours.setVisible(false);
        iCombo.setPreferredWidth(iComboPreferredWidth);
      }
      else if ("JobDueDate".equals(selected)) { //$NON-NLS-1$
        iAt.setVisible(false);
        iTimePane.setVisible(false);
        iDate.setVisible(false);
        iNum.setVisible(false);
        iDaysAt.setVisible(false);
        iHours.setVisible(false);
        iCombo.setPreferredWidth(iComboPreferredWidth);

      }
      else if (iCustomValues != null && iCustomValues.indexOf(selected) >= 0) {
        iAt.setVisible(false);
        iTimePane.setVisible(false);
        iDate.setVisible(false);
        iNum.setVisible(false);
        iDaysAt.setVisible(false);
        iHours.setVisible(false);
        iCombo.setPreferredWidth(iComboPreferredWidth);

      }
      else if ("SmartName".equals(selected)) {
        // The dialog's result is read after setVisible returns. A null result restores the
        // previous description from the cache. A chosen name is added to the list and selected,
        // and the combo width is freed to fit it.
        iCombo.hidePopup();
        SN_TDlg dlg = new SN_TDlg(SwingUtilities.getWindowAncestor(DateSelectorPanel5.this), true, iTemplateModel);
        dlg.pack();
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);
        SmartName smartName = dlg.getSmartName();
        if (smartName == null) {
          setDateDescription(iDateDescription);
        }
        else {
          updateValues(smartName.getModelString());
          iAt.setVisible(false);
          iTimePane.setVisible(false);
          iDate.setVisible(false);
          iNum.setVisible(false);
          iDaysAt.setVisible(false);
          iHours.setVisible(false);
          iCombo.setSelectedItem(smartName.getModelString());
          iCombo.setPreferredWidth(-1);
        }
      }
      else {
        // Reached for other strings, such as a smart name picked from the list; no editors are
        // needed and the combo width is freed.
        iAt.setVisible(false);
        iTimePane.setVisible(false);
        iDate.setVisible(false);
        iNum.setVisible(false);
        iDaysAt.setVisible(false);
        iHours.setVisible(false);
        iCombo.setPreferredWidth(-1);
      }
      fireDateDescriptionChange();
    }
  }
}
