/*
 * Builds a Swing panel for imaging settings: a rosette choice, a ruling behavior choice, a
 * minimum/maximum ruling range and a difference tolerance, each read and written through the
 * panel's public getters and setters. Every tolerance row pairs a checkbox with a formatted field,
 * and its value counts only while the box is checked and the value is nonzero. After construction
 * the minimum and maximum rows are linked: whenever one row updates, it passes its own value as a
 * bound into the other row's format. That format then shows a warning icon when text parsed
 * against the bound differs from the same text parsed without it.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CFS_TImagingSettingsPanel extends JPanel {

   private static final long serialVersionUID = 1L;

   /**
    * Translated once, when the class loads; the option keys below are translated separately for
    * each panel instance.
    */
   private static String sRosetteSettingLabel = Loc.translate("cfsimaging.label.rosetteSetting");
   /**
    * Index 0 is clear-centered and index 1 is dot-centered; useDotCenteredRosette and setRosette
    * depend on this order.
    */
   private static String[] sRosetteSettingOptions = { "cfsimaging.label.rosette.clearCentered", "cfsimaging.label.rosette.dotCentered" };

   private BG_TComboBox iRosetteSettingCombo;
   private TGC_TParameterContainer iRosetteSettingContainer;

   private BG_TComboBox iRulingSettingCombo;
   private TGC_TParameterContainer iRulingSettingContainer;

   private RulingTolerance iDifferenceTolerance;
   private MinimumRulingTolerance iMinimumTolerance;
   private MaximumRulingTolerance iMaximumTolerance;

   private TGC_TParameterContainer iRulingRangeContainer;
   private TGC_TParameterContainer iToleranceContainer;

   /**
    * Combo indices equal enum ordinals, because getAVailableValues fills its array by ordinal;
    * reordering the constants changes which stored name each combo index maps to.
    */
   public static enum RulingBehavior {
      jump("Jump", "cfsimaging.label.ruling.jump"), fail("Fail", "cfsimaging.label.ruling.fail");

      private String iInternalValue;
      private String iLocalizedValue;

      /**
       * The internal value is what getRulingBehavior returns and setRulingBehavior accepts; the
       * localized value is only what the combo displays.
       */
      private RulingBehavior(String pValue, String pKey) {
         iInternalValue = pValue;
         iLocalizedValue = Loc.translate(pKey);
      }

      public static String[] getAVailableValues() {
         String[] tValues = new String[RulingBehavior.values().length];
         for (RulingBehavior rt : RulingBehavior.values()) {
            tValues[rt.ordinal()] = rt.iLocalizedValue;
         }
         return tValues;
      }

      /**
       * Returns an empty string for an index that matches no constant, such as -1 when the combo
       * has no selection.
       */
      public static String getInternalName(int pIndex) {
         for (RulingBehavior rt : RulingBehavior.values()) {
            if (rt.ordinal() == pIndex) {
               return rt.iInternalValue;
            }
         }
         return "";
      }

      /**
       * Returns -1 for an unknown or null name, and setRulingBehavior passes that -1 straight to
       * the combo.
       */
      public static int getIndex(String pInternalValue) {
         for (RulingBehavior rt : RulingBehavior.values()) {
            if (rt.iInternalValue.equals(pInternalValue)) {
               return rt.ordinal();
            }
         }
         return -1;
      }
   }

   public CFS_TImagingSettingsPanel() {
      initializeComponents();
      buildOnPanel();
   }

   /**
    * Every container shares one parameter group, and the minimum and maximum rows must be
    * cross-linked before the user can edit them.
    */
   private void initializeComponents() {
      TGC_TParameterGroup tGroup = new TGC_TParameterGroup(true);
      String[] tRosetteSettingOptions = new String[sRosetteSettingOptions.length];
      for (int i = 0; i < sRosetteSettingOptions.length; i++) {
         tRosetteSettingOptions[i] = Loc.translate(sRosetteSettingOptions[i]);
      }
      iRosetteSettingCombo = new BG_TComboBox(tRosetteSettingOptions);
      iRosetteSettingContainer = new TGC_TParameterContainer(tGroup, iRosetteSettingCombo, sRosetteSettingLabel, true);

      String tRulingBehaviorLabel = Loc.translate("cfsimaging.label.rulingSetting") + ":";
      iRulingSettingCombo = new BG_TComboBox(RulingBehavior.getAVailableValues());
      iRulingSettingContainer = new TGC_TParameterContainer(tGroup, iRulingSettingCombo, tRulingBehaviorLabel, true);

      String tRulingUnit;
      int tRulingPrecision;
      // Without a preference model the fields fall back to lpi with one fraction digit; otherwise
      // the unit and precision come from the RULING_UNIT and DIST_PREC preferences.
      PL_TPreferenceModel tRulingPreferenceModel = PL_TPreferenceModel.getInstance();
      if (tRulingPreferenceModel != null) {
         tRulingUnit = (String) tRulingPreferenceModel.GetPreference("RULING_UNIT");
         tRulingPrecision = (Integer) tRulingPreferenceModel.GetPreference("DIST_PREC");
      } else {
         tRulingUnit = "lpi";
         tRulingPrecision = 1;
      }

      iDifferenceTolerance = new RulingTolerance(Loc.translate("cfsimaging.label.tolerances.difference"), tRulingUnit, tRulingPrecision);
      iMinimumTolerance = new MinimumRulingTolerance(Loc.translate("cfsimaging.label.tolerances.minimum"), tRulingUnit, tRulingPrecision);
      iMaximumTolerance = new MaximumRulingTolerance(Loc.translate("cfsimaging.label.tolerances.maximum"), tRulingUnit, tRulingPrecision);

      // Each row gets the other row's format, so editing the minimum bounds the maximum's parsing
      // and the reverse. The casts hold because these two subclasses construct those format types.
      iMinimumTolerance.setMaximumFormat((MaximumRulingFormat) iMaximumTolerance.getFormat());
      iMaximumTolerance.setMinimumFormat((MinimumRulingFormat) iMinimumTolerance.getFormat());

      BG_TPageBox tRulingRange = new BG_TPageBox();
      tRulingRange.setOpaque(false);
      tRulingRange.add(iMinimumTolerance);
      tRulingRange.add(iMaximumTolerance);

      String tRulingRangeLabel = Loc.translate("cfsimaging.label.rulingRange") + ":";
      iRulingRangeContainer = new TGC_TParameterContainer(tGroup, tRulingRange, tRulingRangeLabel, false);

      // The difference row has an empty label because its checkbox carries its own label text.
      iToleranceContainer = new TGC_TParameterContainer(tGroup, iDifferenceTolerance, "", false);

      // Visibility is only recalculated here and in setRulingBehavior, so the difference row
      // follows the combo only after an action or a setter call.
      iRulingSettingCombo.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            updateTolerancesVisibility();

         }
      });
   }

   private void buildOnPanel() {
      setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
      setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
      add(iRosetteSettingContainer);
      add(TGC_TParameterSeparator.createGradientSeparator());
      add(iRulingRangeContainer);
      add(iRulingSettingContainer);
      add(iToleranceContainer);
   }

   /**
    * Only the jump behavior shows the difference tolerance; fail, or no selection, hides it.
    */
   private void updateTolerancesVisibility() {
      if (iRulingSettingCombo.getSelectedIndex() == RulingBehavior.jump.ordinal()) {
         iToleranceContainer.setVisible(true);
      } else {
         iToleranceContainer.setVisible(false);
      }

   }

   /**
    * True only for index 1 (dot-centered); index 0 and an empty selection both give false.
    */
   public Boolean useDotCenteredRosette() {
      if (iRosetteSettingCombo.getSelectedIndex() == 1) {
         return true;
      }
      return false;
   }

   /**
    * Unboxes its argument, so a null value cannot be passed.
    */
   public void setRosette(Boolean pValue) {
      if (pValue) {
         iRosetteSettingCombo.setSelectedIndex(1);
      } else {
         iRosetteSettingCombo.setSelectedIndex(0);
      }
   }

   public String getRulingBehavior() {
      return RulingBehavior.getInternalName(iRulingSettingCombo.getSelectedIndex());
   }

   /**
    * Refreshes visibility explicitly, so the difference row matches the new behavior even when no
    * action event is fired.
    */
   public void setRulingBehavior(String pValue) {
      iRulingSettingCombo.setSelectedIndex(RulingBehavior.getIndex(pValue));
      updateTolerancesVisibility();
   }

   /**
    * These tolerance getters return 0 whenever the row's checkbox is unchecked, so 0 means "not
    * set" to the caller.
    */
   public double getDifferenceTolerance() {
      return iDifferenceTolerance.getTolerance();
   }

   /**
    * A zero value always unchecks and disables the row, whatever pEnabled says.
    */
   public void setDifferenceTolerance(double pToleranceValue, boolean pEnabled) {
      iDifferenceTolerance.setTolerance(pToleranceValue, pEnabled);
   }

   public double getMinimumTolerance() {
      return iMinimumTolerance.getTolerance();
   }

   public void setMinimumTolerance(double pToleranceValue, boolean pEnabled) {
      iMinimumTolerance.setTolerance(pToleranceValue, pEnabled);
   }

   public double getMaximumTolerance() {
      return iMaximumTolerance.getTolerance();
   }

   public void setMaximumTolerance(double pToleranceValue, boolean pEnabled) {
      iMaximumTolerance.setTolerance(pToleranceValue, pEnabled);
   }

   /**
    * A checkbox, glue and a formatted field in one row; the field is editable only while the box
    * is checked.
    */
   private class RulingTolerance extends BG_TParameterBox {

      protected BG_TCheckBox iCheckBox;
      protected BG_TFormattedTextField iTextField;
      /**
       * Stored value that marks a disabled tolerance; it is compared by double value, so an
       * Integer 0 and a Double 0.0 count as equal.
       */
      private final Number sDisabledValue = 0;
      protected RulingFormat iFormat;

      public RulingTolerance(String pCheckBoxLabel, String pUnit, int pPrecision) {
         this(pCheckBoxLabel, new RulingFormat(pUnit, pPrecision));
      }

      public RulingTolerance(String pCheckBoxLabel, RulingFormat pFormat) {
         iCheckBox = new BG_TCheckBox(pCheckBoxLabel + ":");
         iCheckBox.setOpaque(false);

         iFormat = pFormat;
         // Sizes the field to the longest expected text; for example, precision 1 and unit "lpi"
         // give 3 + 1 + 3 = 7 columns.
         int tColumns = 3 + iFormat.getPreferredPrecision() + iFormat.getNumberOfCharactersOfUnit();
         iTextField = new BG_TFormattedTextField(tColumns, iFormat);
         // Capping the maximum size at the preferred size stops the box layout from stretching the
         // field across the row.
         iTextField.setMaximumSize(iTextField.getPreferredSize());

         layoutOnPanel();

         // When the box is checked, the current text is parsed and set again as the value if it
         // differs, ignoring case, from the formatted value, so the field shows the format's own
         // text. Text that cannot be parsed leaves the field unchanged.
         iCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
               updateTextField();

               if (iCheckBox.isSelected()) {
                  String tCurrentValue = iTextField.getText();
                  try {
                     Object tValue = iFormat.parseObject(iTextField.getText());
                     if (!tCurrentValue.equalsIgnoreCase(iFormat.format(tValue))) {
                        iTextField.setValue(tValue);
                     }
                  } catch (ParseException e1) {
                  }
               }
            }

         });

         // Re-running updateTextField on focus loss lets the minimum and maximum subclasses push
         // the newly edited value to the linked row.
         iTextField.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
               updateTextField();
            }

            @Override
            public void focusGained(FocusEvent e) {
            }
         });

      }

      /**
       * Overridden by the minimum and maximum rows to also update the linked format's bound and
       * their warning icon.
       */
      protected void updateTextField() {
         iTextField.setEnabled(iCheckBox.isSelected());
      }

      private void layoutOnPanel() {
         setOpaque(false);
         this.add(iCheckBox);
         this.add(Box.createHorizontalGlue());
         this.add(iTextField);
      }

      /**
       * Example: setTolerance(150, false) shows 150 in a disabled field with the box unchecked,
       * and getTolerance then returns 0 until the user checks the box.
       */
      public void setTolerance(double pValue, boolean pEnabled) {
         if (pValue == 0) {
            iTextField.setEnabled(false);
            iTextField.setValue(sDisabledValue);
            iCheckBox.setSelected(false);
         } else {
            iTextField.setEnabled(pEnabled);
            iTextField.setValue(pValue);
            iCheckBox.setSelected(pEnabled);
         }
         // Runs last so the subclasses pass the new value or state on to the linked row.
         updateTextField();
      }

      /**
       * Reads the field's value object, not its text, so text that has not been committed yet is
       * not seen.
       */
      public double getTolerance() {
         Number tValue = (Number) iTextField.getValue();
         double tValueDoubleValue = 0;
         if (iCheckBox.isSelected() && tValue.doubleValue() != sDisabledValue.doubleValue()) {
            tValueDoubleValue = tValue.doubleValue();
         }
         return tValueDoubleValue;
      }

      public RulingFormat getFormat() {
         return iFormat;
      }
   }

   /**
    * The minimum row; its checked value becomes the lower bound of the maximum row's format.
    */
   private class MinimumRulingTolerance extends RulingTolerance {

      private MaximumRulingFormat iMaximumRulingFormat = null;
      /**
       * Field initializers run after the superclass constructor has set iFormat, so this gets the
       * minimum format's warning icon.
       */
      private WarningLabel iWarningLabel = iFormat.getWarningIcon();

      public MinimumRulingTolerance(String pCheckBoxLabel, String pUnit, int pPrecision) {
         super(pCheckBoxLabel, new MinimumRulingFormat(pUnit, pPrecision));
         // The base format returns no icon, so a row whose format has none simply gets no warning
         // slot.
         if (iWarningLabel != null) {
            add(Box.createHorizontalStrut(5));
            add(iWarningLabel);
         }
      }

      /**
       * Stays null until the panel links the rows; until then updateTextField skips the
       * cross-update.
       */
      public void setMaximumFormat(MaximumRulingFormat pMaximumRulingFormat) {
         iMaximumRulingFormat = pMaximumRulingFormat;
      }

      @Override
      protected void updateTextField() {
         super.updateTextField();
         // When unchecked, the maximum format gets a lower bound of 1 with checking off, which
         // also hides its warning icon.
         Double tLimit = 1d;
         boolean tLimitCheck = false;
         if (iCheckBox.isSelected()) {
            tLimit = ((Number) iTextField.getValue()).doubleValue();
            tLimitCheck = true;
         } else if (iWarningLabel != null) {
            iWarningLabel.setVisible(false);
         }

         if (iMaximumRulingFormat != null) {
            iMaximumRulingFormat.setMinimumValue(tLimit, tLimitCheck);
         }
      }
   }

   /**
    * The mirror of the minimum row: its checked value becomes the upper bound of the minimum row's
    * format.
    */
   private class MaximumRulingTolerance extends RulingTolerance {

      private MinimumRulingFormat iMinimumRulingFormat = null;
      private WarningLabel iWarningLabel = iFormat.getWarningIcon();

      public MaximumRulingTolerance(String pCheckBoxLabel, String pUnit, int pPrecision) {
         super(pCheckBoxLabel, new MaximumRulingFormat(pUnit, pPrecision));
         if (iWarningLabel != null) {
            add(Box.createHorizontalStrut(5));
            add(iWarningLabel);
         }
      }

      public void setMinimumFormat(MinimumRulingFormat pMinimumRulingFormat) {
         iMinimumRulingFormat = pMinimumRulingFormat;
      }

      @Override
      protected void updateTextField() {
         super.updateTextField();
         // When unchecked, the minimum format gets Double.MAX_VALUE as its upper bound with
         // checking off, which also hides its warning.
         Double tLimit = Double.MAX_VALUE;
         boolean tLimitCheck = false;
         if (iCheckBox.isSelected()) {
            tLimit = ((Number) iTextField.getValue()).doubleValue();
            tLimitCheck = true;
         } else if (iWarningLabel != null) {
            iWarningLabel.setVisible(false);
         }

         if (iMinimumRulingFormat != null) {
            iMinimumRulingFormat.setMaximumValue(tLimit, tLimitCheck);
         }
      }
   }

   /**
    * Shared number format for all ruling fields, with a lower bound of 1 and the preferred number
    * of fraction digits.
    */
   private class RulingFormat extends BG_TMeasureFormatAdapter {

      private int iPreferredPrecision;
      private int iNumberOfCharactersOfPreferredUnit;

      public RulingFormat(String pUnit, int pPreferredPrecision) {
         super("lpi", pUnit);
         iPreferredPrecision = pPreferredPrecision;
         iNumberOfCharactersOfPreferredUnit = pUnit.length();
         setMaximumFractionDigits(iPreferredPrecision);
         setMinimumFractionDigits(0);
         setMinimumValue(1);
      }

      /**
       * The plain format has no warning icon; only the minimum and maximum formats override this.
       */
      public WarningLabel getWarningIcon() {
         return null;
      }

      public int getPreferredPrecision() {
         return iPreferredPrecision;
      }

      public int getNumberOfCharactersOfUnit() {
         return iNumberOfCharactersOfPreferredUnit;
      }

   }

   /**
    * Format for the minimum field, bounded above by the maximum field's value; it keeps an
    * unbounded copy for comparison.
    */
   private class MinimumRulingFormat extends RulingFormat {

      private RulingFormat iNoMaximumRulingFormat;
      private WarningLabel iWarningIcon;
      private boolean iCheckMaxLimit = false;

      public MinimumRulingFormat(String pUnit, int pPreferredPrecision) {
         super(pUnit, pPreferredPrecision);

         iWarningIcon = new WarningLabel();
         iWarningIcon.setToolTipText(Loc.translate("cfsimaging.warning.tolerances.minimum"));
         iNoMaximumRulingFormat = new RulingFormat(pUnit, pPreferredPrecision);
      }

      /**
       * Turning checking off hides the warning at once, since parseObject no longer updates it.
       */
      public void setMaximumValue(Double pValue, boolean pCheckLimit) {
         super.setMaximumValue(pValue);
         iCheckMaxLimit = pCheckLimit;
         if (!pCheckLimit) {
            iWarningIcon.setVisible(false);
         }
      }

      @Override
      public WarningLabel getWarningIcon() {
         return iWarningIcon;
      }

      /**
       * Parses the text twice from the same start index, once with the upper bound and once
       * without. If the unbounded result is larger, the entered minimum went past the maximum and
       * the warning is shown. Any exception in that comparison is ignored, and the warning keeps
       * its previous state.
       */
      @Override
      public Object parseObject(String text, ParsePosition pos) {
         int tPosition = pos.getIndex();
         Object tResult = super.parseObject(text, pos);
         if (iCheckMaxLimit) {
            try {
               // Rewinds the parse position so the second parse reads the same text; on return,
               // pos holds where the unbounded parse stopped.
               pos.setIndex(tPosition);
               Double tNoMaxLimit = (Double) iNoMaximumRulingFormat.parseObject(text, pos);
               iWarningIcon.setVisible(tNoMaxLimit > (Double) tResult);
            } catch (Exception ex) {
            }
         }
         return tResult;
      }
   }

   /**
    * Format for the maximum field, bounded below by the minimum field's value; it keeps an
    * unbounded copy for comparison.
    */
   private class MaximumRulingFormat extends RulingFormat {

      private RulingFormat iNoMinimumRulingFormat;
      private WarningLabel iWarningIcon;
      private boolean iCheckMinLimit = false;

      public MaximumRulingFormat(String pUnit, int pPreferredPrecision) {
         super(pUnit, pPreferredPrecision);

         iWarningIcon = new WarningLabel();
         iWarningIcon.setToolTipText(Loc.translate("cfsimaging.warning.tolerances.maximum"));
         iNoMinimumRulingFormat = new RulingFormat(pUnit, pPreferredPrecision);
      }

      public void setMinimumValue(Double pValue, boolean pCheckLimit) {
         super.setMinimumValue(pValue);
         iCheckMinLimit = pCheckLimit;
         if (!pCheckLimit) {
            iWarningIcon.setVisible(false);
         }
      }

      @Override
      public WarningLabel getWarningIcon() {
         return iWarningIcon;
      }

      /**
       * Like the minimum format, but the warning is shown when the unbounded result is smaller
       * than the bounded one, meaning the entered maximum is below the minimum.
       */
      @Override
      public Object parseObject(String text, ParsePosition pos) {
         int tPosition = pos.getIndex();
         Object tResult = super.parseObject(text, pos);
         if (iCheckMinLimit) {
            try {
               pos.setIndex(tPosition);
               Double tNoMinLimit = (Double) iNoMinimumRulingFormat.parseObject(text, pos);
               iWarningIcon.setVisible(tNoMinLimit < (Double) tResult);
            } catch (Exception ex) {
            }
         }
         return tResult;
      }
   }

   /**
    * An icon slot that keeps a fixed size whether or not the icon shows, so the rows do not shift
    * when a warning appears.
    */
   private class WarningLabel extends JPanel {

      /**
       * Card names for the empty placeholder and for the icon.
       */
      private String sInvisible = "0";
      private String sVisible = "1";

      private CardLayout iLayout;
      private JLabel iIconLabel;

      public WarningLabel() {
         super();
         setOpaque(false);
         iLayout = new CardLayout();
         setLayout(iLayout);

         iIconLabel = new JLabel(new BG_TImageIcon("rule-warning"));
         Dimension tIconPreferredSize = iIconLabel.getPreferredSize();
         // The strut is as wide as the icon, so the empty card takes the same width as the visible
         // one.
         add(Box.createHorizontalStrut(tIconPreferredSize.width), sInvisible);
         add(iIconLabel, sVisible);

         // Calls the overridden setVisible below, so this shows the empty card; the panel itself
         // stays visible.
         setVisible(false);

         // Fixing every size to the icon's preferred size keeps box layouts from resizing the
         // slot.
         setPreferredSize(tIconPreferredSize);
         setMinimumSize(tIconPreferredSize);
         setMaximumSize(tIconPreferredSize);
         setSize(tIconPreferredSize);
      }

      @Override
      public void setToolTipText(String text) {
         iIconLabel.setToolTipText(text);
      }

      // Switches between the empty placeholder card and the icon card instead of hiding the panel
      @Override
      public void setVisible(boolean pVisible) {
         if (pVisible) {
            iLayout.show(this, sVisible);
         } else {
            iLayout.show(this, sInvisible);
         }
      }
   }

}
