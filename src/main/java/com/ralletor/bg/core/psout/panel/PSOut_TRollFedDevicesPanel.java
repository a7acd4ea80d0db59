/*
 * Lays out the roll-fed media controls and keeps the roll options in the shared options model in
 * step with them. Registering ModelListener lets printer changes run setOptions, which reads the
 * printer's PPD paper list and maximum media width. Changes to "mediawidth" or
 * "accountformediawidth" recompute "rollwidth" through setOptionAccountForMediaWidth. The three
 * controls read and write the model themselves by option key, and update() pulls their displayed
 * values back from it.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Package-private panel that is built from and reports through a PSOut_TOptionsModel; it holds no
 * option values of its own.
 */
class PSOut_TRollFedDevicesPanel extends JPanel {
   private PSOut_TOptionsModel iModel;
   private TGC_TCheckBox iChB_accountForMediaWidth;
   private TGC_NumericUnitEditField iNE_extraGap;
   private TGC_NumericUnitEditField iNE_accountForMediaWidth;
   /**
    * Shared by every cell: 5 px on the left and 2 px below, so the rows line up down the panel.
    */
   private static final Insets DEFAULT_INSETS = new Insets(0, 5, 2, 1);

   PSOut_TRollFedDevicesPanel(PSOut_TOptionsModel model) {
      this.iModel = model;
      this.iModel.addPropertyChangeListener(new PSOut_TRollFedDevicesPanel.ModelListener());
      this.initialize();
   }

   private void initialize() {
      this.setLayout(new GridBagLayout());
      this.setBorder(new TitledBorder(Loc.translate("apdlout.ps.caption.rollFedDevices")));
      int row = 0;
      // The checkbox is bound to model key "accountformediawidth", which
      // setOptionAccountForMediaWidth later reads as a Boolean.
      this.iChB_accountForMediaWidth = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.rollFedDevices.accountForMediaWidth"), "accountformediawidth");
      GridBagConstraints checkBoxConstraints = new GridBagConstraints();
      checkBoxConstraints.insets = DEFAULT_INSETS;
      checkBoxConstraints.gridx = 0;
      checkBoxConstraints.gridy = row;
      checkBoxConstraints.anchor = GridBagConstraints.WEST;
      this.add(this.iChB_accountForMediaWidth, checkBoxConstraints);
      // No caption is given because the checkbox in column 0 of the same row serves as its label;
      // the width is limited to the range 0 to 1E06.
      this.iNE_accountForMediaWidth = new TGC_NumericUnitEditField(this.iModel, "mediawidth", (String)null, TGC_NumericUnitEditField.UNITSET_DIMENSION);
      this.iNE_accountForMediaWidth.setMin(0.0);
      this.iNE_accountForMediaWidth.setMax(1E06);
      this.iNE_accountForMediaWidth.setDisplayName(Loc.translate("apdlout.pubparam.AccountForMediaWidth"));
      GridBagConstraints mediaWidthConstraints = new GridBagConstraints();
      mediaWidthConstraints.insets = DEFAULT_INSETS;
      mediaWidthConstraints.gridx = 1;
      mediaWidthConstraints.gridy = row;
      mediaWidthConstraints.weightx = 1.0;
      mediaWidthConstraints.fill = GridBagConstraints.HORIZONTAL;
      this.add(this.iNE_accountForMediaWidth, mediaWidthConstraints);
      ++row;
      // The gap field spans both columns on its own row and is bound to "extragap", the value
      // later copied into "rollgap".
      this.iNE_extraGap = new TGC_NumericUnitEditField(this.iModel, "extragap", Loc.translate("apdlout.ps.caption.rollFedDevices.extraGap"), TGC_NumericUnitEditField.UNITSET_DIMENSION);
      GridBagConstraints extraGapConstraints = new GridBagConstraints();
      extraGapConstraints.insets = DEFAULT_INSETS;
      extraGapConstraints.gridx = 0;
      extraGapConstraints.gridy = row;
      extraGapConstraints.gridwidth = 2;
      extraGapConstraints.weightx = 1.0;
      extraGapConstraints.anchor = GridBagConstraints.WEST;
      this.add(this.iNE_extraGap, extraGapConstraints);
   }

   /**
    * Refreshes each control from the current model values, for instance after the model was
    * changed without going through these controls.
    */
   void update() {
      this.iChB_accountForMediaWidth.update();
      this.iNE_accountForMediaWidth.update();
      this.iNE_extraGap.update();
   }

   /**
    * Runs on a printer change and decides from the printer's PPD "papers" option whether the
    * device is roll fed.
    */
   private void setOptions() {
      Vector papers = (Vector)this.iModel.getPPDOption("papers");
      // A missing or empty paper list counts as not roll fed, and so does a list without "job" (in
      // one of the three spellings tested) or "custom".
      boolean rollFed = papers != null && papers.size() > 0 && (papers.contains("job") || papers.contains("JOB") || papers.contains("Job") || papers.contains("custom"));
      if(rollFed) {
         Integer maxMediaWidth = (Integer)this.iModel.getPPDOption("MaxMediaWidth");
         if(maxMediaWidth != null) {
            // points (1/72 inch) to millimetres, rounded
            int mediaWidth = (int)(maxMediaWidth.intValue() * 0.35277777777777775D + 0.5D);
            this.iModel.setOption("mediawidth", new BG_TUInt32(mediaWidth));
         }

         this.setOptionAccountForMediaWidth();
         // "rollgap" takes the value "extragap" holds at the time of the printer change.
         this.iModel.setOption("rollgap", this.iModel.getOption("extragap"));
         this.iNE_accountForMediaWidth.update();
      } else {
         // Non-roll-fed printers get a null roll width and a zero gap, so no roll values are
         // carried over from the previous printer.
         this.iModel.setOption("rollwidth", BG_TAnyNull.sInstance);
         this.iModel.setOption("rollgap", new BG_TUInt32(0L));
      }

      this.SetEnableAllComponents(rollFed);
   }

   private void SetEnableAllComponents(boolean enabled) {
      this.iChB_accountForMediaWidth.setEnabled(enabled);
      this.iNE_extraGap.setEnabled(enabled);
      this.iNE_accountForMediaWidth.setEnabled(enabled);
   }

   /**
    * Enables the media-width field only while the checkbox option is set. It then stores either
    * the current "mediawidth" or 0 as "rollwidth". The option must hold a Boolean, because a null
    * value throws on unboxing.
    */
   private void setOptionAccountForMediaWidth() {
      Boolean accountForMediaWidth = (Boolean)this.iModel.getOption("accountformediawidth");
      this.iNE_accountForMediaWidth.setEnabled(accountForMediaWidth.booleanValue());
      this.iModel.setOption("rollwidth", accountForMediaWidth.booleanValue()?this.iModel.getOption("mediawidth"):new BG_TUInt32(0L));
   }

   private class ModelListener implements PropertyChangeListener {
      /**
       * Events for any other property are ignored here.
       */
      public void propertyChange(PropertyChangeEvent event) {
         String propertyName = event.getPropertyName();
         if("printer".equals(propertyName)) {
            PSOut_TRollFedDevicesPanel.this.setOptions();
         } else if("mediawidth".equals(propertyName) || "accountformediawidth".equals(propertyName)) {
            PSOut_TRollFedDevicesPanel.this.setOptionAccountForMediaWidth();
         }

      }
   }
}
