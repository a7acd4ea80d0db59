/*
 * Builds the gray balance entry panel from a measurement: it reads the gray measurement, its
 * desired patches and the gray setup, then lays out a gray strip above three measured rows and
 * three desired rows, one per Lab channel. When the measurement is complete the fields are filled
 * from it first, and only afterwards are the focus order and value listeners installed. After
 * that, edits flow back out through two handlers. Paper and solid edits are pushed to the
 * measurement and refresh the desired rows. Midtone edits are copied into the shared patch array
 * and pushed once every midtone field has a value. The midtone fields are enabled only while all
 * six paper and solid fields contain text.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGrayMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLabRange;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * The GUI used to make Gray Balance measurements.
 */
class PS_TPSGrayBalancePanel extends PS_IMeasuredFieldsController {
   private static int kFieldWith = 50; //The width of all collumns of fields (paper, solid range)
   
   /**
    * The measurement this panel reads from and writes edits back to; both change handlers call its
    * setters.
    */
   private PSC_IGrayMeasurement mGrayMeasurement;
   /**
    * Desired patches read once at construction; their count sets the number of midtone fields in
    * every row, and entry i also carries the measured Lab of midtone field i.
    */
   private PSC_TGrayPatch[] mPatches;
   
   /**
    * Strip drawn above the rows; each ink's column values run from paper at 0, through each
    * patch's composition, to solid at 1.
    */
   private PS_TPSGrayStrip mStrip;
   
   /**
    * Measured rows, one per Lab channel; each holds a paper field, a solid field and one midtone
    * field per patch, and the three rows are always read together by the same index.
    */
   private PS_TPSDensityFields mL;
   private PS_TPSDensityFields mA;
   private PS_TPSDensityFields mB;
   
   /**
    * Desired rows per Lab channel, seeded with the setup's paper and solid Lab and refilled from
    * getDesiredValues.
    */
   private PS_TPSDesiredValues mLDesired;
   private PS_TPSDesiredValues mADesired;
   private PS_TPSDesiredValues mBDesired;
   
   /**
    * Constructor
    * 
    * @param aMeasurement the measurement to show measurements for
    */
   public PS_TPSGrayBalancePanel(PSC_IMeasurement aMeasurement) {
      this.setBorder(new EmptyBorder(20, 20, 20, 20));
      
      // Get information about the measurements that were made
      mGrayMeasurement = null;
      mPatches = null;
      PSC_IGraySetup setup = null;
      // An error-level or warning-level exception ends the constructor here, after its message is
      // shown, leaving only the border set.
      try {
         mGrayMeasurement = aMeasurement.getGrayMeasurement();
         mPatches = mGrayMeasurement.getDesiredValues();
         setup = aMeasurement.getSetup().getGraySetup();
      } catch (PSC_TCurveSet.CPressSyncCalc_Exception error) {
         if (error.isError()) {
            Msg.error(this, error.getLocalizedMessage());
            return;
         }
         Msg.warning(this, error.getLocalizedMessage());
         return;
      }
      
      // setup is non-null here because every exception path above returns; its condition string is
      // inserted into the info text.
      String graySpace = setup.getCondition();
   
      // Create labels
      JLabel infoLabel = new JLabel(Loc.translate("dgceditor.productionsheet.graybalance.infotext", graySpace));
      
      JLabel helpLabel = new JLabel(Loc.translate("dgceditor.productionsheet.graybalance.helptext"));
      // The help text is drawn two points smaller than the label's default font.
      helpLabel.setFont(helpLabel.getFont().deriveFont(helpLabel.getFont().getSize() - 2F));
      
      // Get parameters to be used when creating components 
      mStrip = new PS_TPSGrayStrip(Color.black);

      PSC_TLabRange labRange = setup.getRange();
      // Each channel gets its own minimum and maximum from the setup's range, while one
      // fraction-digit limit is shared by all three channels.
      int fractionDigits = setup.getMaximumFractionDigits();
      
      BG_TDecimalRangeFormat lRange = new BG_TDecimalRangeFormat();
      lRange.setMinimumValue(labRange.getMinimum().getL());
      lRange.setMaximumValue(labRange.getMaximum().getL());
      lRange.setMaximumFractionDigits(fractionDigits);
      
      BG_TDecimalRangeFormat aRange = new BG_TDecimalRangeFormat();
      aRange.setMinimumValue(labRange.getMinimum().getA());
      aRange.setMaximumValue(labRange.getMaximum().getA());
      aRange.setMaximumFractionDigits(fractionDigits);
      
      BG_TDecimalRangeFormat bRange = new BG_TDecimalRangeFormat();
      bRange.setMinimumValue(labRange.getMinimum().getB());
      bRange.setMaximumValue(labRange.getMaximum().getB());
      bRange.setMaximumFractionDigits(fractionDigits);
      
      // Create the components
      mL = new PS_TPSDensityFields(mPatches.length, lRange, lRange, kFieldWith);
      mA = new PS_TPSDensityFields(mPatches.length, aRange, aRange, kFieldWith);
      mB = new PS_TPSDensityFields(mPatches.length, bRange, bRange, kFieldWith);
      
      PSC_TLab[] paperAndSolidLab = setup.getLabPaperSolids();
      // getLabPaperSolids is read as paper at index 0 and solid at index 1.
      mLDesired = new PS_TPSDesiredValues(mPatches.length, lRange, paperAndSolidLab[0].getL(), paperAndSolidLab[1].getL(), kFieldWith);
      mADesired = new PS_TPSDesiredValues(mPatches.length, aRange, paperAndSolidLab[0].getA(), paperAndSolidLab[1].getA(), kFieldWith);
      mBDesired = new PS_TPSDesiredValues(mPatches.length, bRange, paperAndSolidLab[0].getB(), paperAndSolidLab[1].getB(), kFieldWith);
      
      // Add the colors to our gray strip. CMYK are the only legal inks.
      int inks = 0;
      // The ink count comes from the first patch's composition; with no patches no ink is added
      // and the strip paints only its border.
      if (mPatches.length > 0) inks = mPatches[0].getComposition().length; 
      String[] inkNames = { "C", "M", "Y", "K"};

      // Each ink list gets mPatches.length + 2 entries; e.g. two patches with cyan 0.25 and 0.5
      // give 0, 0.25, 0.5, 1, which the strip labels 0, 25, 50, 100.
      for (int i = 0; i < inks; i++) {
         ArrayList<Double> densitiesArray = new ArrayList<Double>();
         densitiesArray.add(0d);
         for (PSC_TGrayPatch p : mPatches) {
            densitiesArray.add(p.getComposition()[i]);
         }
         densitiesArray.add(1d);
         mStrip.addInk(inkNames[i], densitiesArray);
      }
      
      // Setup main panel
      JPanel mainPanel = new JPanel();
      mainPanel.setOpaque(true);
      mainPanel.setBackground(Color.white);
      mainPanel.setLayout(new GridBagLayout());
      mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
      
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(0, 0, 10, 10);
      // The first label is anchored top-right to line up with the strip; the labels after it are
      // anchored to the right edge.
      gbc.anchor = GridBagConstraints.FIRST_LINE_END;
      
      gbc.gridx = 0;
      gbc.gridy = 0;
      
      // Labels
      mainPanel.add(new JLabel(Loc.translate("dgceditor.productionsheet.gray")), gbc);
      
      gbc.anchor = GridBagConstraints.EAST;
      ++gbc.gridy;
      mainPanel.add(new JLabel(Loc.translate("dgceditor.productionsheet.measuredL")), gbc);
      ++gbc.gridy;
      mainPanel.add(new JLabel("a:"), gbc);
      ++gbc.gridy;
      mainPanel.add(new JLabel("b:"), gbc);
      ++gbc.gridy;
      mainPanel.add(new JLabel(Loc.translate("dgceditor.productionsheet.desiredL")), gbc);
      ++gbc.gridy;
      mainPanel.add(new JLabel("a:"), gbc);
      ++gbc.gridy;
      // The last label drops its bottom inset so no gap is left below the final row.
      gbc.insets = new Insets(0, 0, 0, 10);
      mainPanel.add(new JLabel("b:"), gbc);
      ++gbc.gridy;
      
      // The glue sits in row 7 under the labels and takes all extra vertical space, keeping the
      // rows at the top of the scroll view.
      gbc.weighty = 1;
      gbc.insets = new Insets(0, 0, 0, 0);
      mainPanel.add(Box.createVerticalGlue(), gbc);
      gbc.weighty = 0;
      gbc.insets = new Insets(0, 0, 10, 0);
      // Components in column 1 stretch horizontally to the width of their cell.
      gbc.fill = GridBagConstraints.HORIZONTAL;
      
      gbc.gridx = 1;
      gbc.gridy = 0;
      mainPanel.add(mStrip, gbc);
      gbc.gridy = 1;
      mainPanel.add(mL, gbc);
      ++gbc.gridy;
      mainPanel.add(mA, gbc);
      ++gbc.gridy;
      mainPanel.add(mB, gbc);
      ++gbc.gridy;
      mainPanel.add(mLDesired, gbc);
      ++gbc.gridy;
      mainPanel.add(mADesired, gbc);
      ++gbc.gridy;
      mainPanel.add(mBDesired, gbc);

      // Scroll pane
      JScrollPane scrollPane = new JScrollPane(mainPanel);
      
      // No horizontal bar is ever shown; the vertical bar moves 10 pixels per unit step.
      scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setBackground(mainPanel.getBackground());
      
      JScrollBar bar = scrollPane.getVerticalScrollBar();
      bar.setUnitIncrement(10);

      // Add to this panel
      this.setLayout(new BorderLayout(0, 10));
      this.add(infoLabel, BorderLayout.NORTH);
      this.add(scrollPane, BorderLayout.CENTER);
      this.add(helpLabel, BorderLayout.SOUTH);

      // Fill in the density values if we have them
      if (mGrayMeasurement.isComplete()) {
         
         // Measured values
         PSC_TGrayPatch[] measuredPatches = null;
         try {
            measuredPatches = mGrayMeasurement.getMeasuredValues();
         } catch (PSC_TCurveSet.CPressSyncCalc_Exception error) {
            if (error.isError()) {
               PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, error, null, "");
               // An error returns from the constructor, so the focus order and change listeners
               // below are never installed.
               return;
            }
            PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, error, null, "");
         }
         // In the measured array, index 0 is paper, the last entry is solid, and the entries
         // between are midtones. After a warning no values were read and the fields stay empty.
         if (measuredPatches != null) {
            PSC_TLab paperLab = measuredPatches[0].getMeasuredLab();
            mL.getPaperTextField().setValue(paperLab.getL());
            mA.getPaperTextField().setValue(paperLab.getA());
            mB.getPaperTextField().setValue(paperLab.getB());
            
            PSC_TLab solidLab = measuredPatches[measuredPatches.length-1].getMeasuredLab();
            mL.getSolidTextField().setValue(solidLab.getL());
            mA.getSolidTextField().setValue(solidLab.getA());
            mB.getSolidTextField().setValue(solidLab.getB());
            
            // As in the paper and solid handler, filled paper and solid values unlock the midtone
            // fields.
            mL.setMidtoneTextFieldsEnabled(true);
            mA.setMidtoneTextFieldsEnabled(true);
            mB.setMidtoneTextFieldsEnabled(true);
         }

         // Desired values. Get raw values first and format them.
         PSC_TGrayPatch[] desiredPatches = null;
         try {
            desiredPatches = mGrayMeasurement.getDesiredValues();
         } catch (PSC_TCurveSet.CPressSyncCalc_Exception error) {
            if (error.isError()) {
               PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, error, null, "");
               // Same as above: an error ends the constructor before focus and listeners are set
               // up.
               return;
            }
            PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, error, null, "");
            // After a warning, the desired patches read at the start of the constructor are used
            // instead.
            desiredPatches = mPatches;
         }
         
         // Each desired row shows a single channel, so the patch Lab values are split into one
         // array per channel.
         Number[] lDesiredValues = new Number[desiredPatches.length]; 
         Number[] aDesiredValues = new Number[desiredPatches.length]; 
         Number[] bDesiredValues = new Number[desiredPatches.length];
         for (int i = 0; i < desiredPatches.length; i++) {
            PSC_TLab lab = desiredPatches[i].getLab();
            lDesiredValues[i] = lab.getL();
            aDesiredValues[i] = lab.getA();
            bDesiredValues[i] = lab.getB();
         }
         mLDesired.setDesiredValues(lDesiredValues);
         mADesired.setDesiredValues(aDesiredValues);
         mBDesired.setDesiredValues(bDesiredValues);
         
         // Copy measuredMidtoneLab to mPatches
         for (int i = 1; measuredPatches != null && i < measuredPatches.length-1; i++) {
            PSC_TLab lab = measuredPatches[i].getMeasuredLab();
            
            BG_TFormattedTextField textField = mL.getMidToneTextFields().get(i-1);
            textField.setValue(lab.getL());
            
            textField = mA.getMidToneTextFields().get(i-1);
            textField.setValue(lab.getA());
            
            textField = mB.getMidToneTextFields().get(i-1);
            textField.setValue(lab.getB());
            
            // Keeping the Lab in mPatches as well keeps it in step with the fields, since the
            // midtone handler rewrites and resends mPatches as a whole.
            mPatches[i-1].setMeasuredLab(lab);
         }
      }
      
      // Setup focus traversal policy
      ArrayList<BG_TFormattedTextField> textFields = new ArrayList<BG_TFormattedTextField>();
      
      textFields.add(mL.getPaperTextField());
      textFields.add(mA.getPaperTextField());
      textFields.add(mB.getPaperTextField());
      
      textFields.add(mL.getSolidTextField());
      textFields.add(mA.getSolidTextField());
      textFields.add(mB.getSolidTextField());
      
      // The midtone count is taken from the L row; the a and b rows are built with the same count.
      for (int i = 0; i < mL.getMidToneTextFields().size(); i++) {
         textFields.add(mL.getMidToneTextFields().get(i));
         textFields.add(mA.getMidToneTextFields().get(i));
         textFields.add(mB.getMidToneTextFields().get(i));
      }

      mainPanel.setFocusTraversalPolicy(new PS_TArrayListFocusPolicy(new ArrayList<Component>(textFields), this)); // We prefer our descendants but otherwise default to this component, then the previous ordering is implied
      // As a policy provider that is not a cycle root, mainPanel supplies its own order while
      // focus can still leave it for the rest of the window.
      mainPanel.setFocusCycleRoot(false);
      mainPanel.setFocusTraversalPolicyProvider(true);
      
      // Need to enter this panels traversal keys so we can catch enter
      Set<java.awt.AWTKeyStroke> keystrokes = this.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
      // getFocusTraversalKeys returns an unmodifiable set, so it is copied before Enter is added;
      // afterwards Enter moves focus forward like Tab.
      Set<java.awt.AWTKeyStroke> newKeystrokes = new HashSet<java.awt.AWTKeyStroke>(keystrokes);
      
      newKeystrokes.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newKeystrokes);
      
      // Add change handlers
      PaperAndSolidChangeHandler paperAndSolidChangeHandler = new PaperAndSolidChangeHandler();
      MidToneChangeHandler midToneChangeHandler = new MidToneChangeHandler();
      
      mL.getPaperTextField().addPropertyChangeListener("value", paperAndSolidChangeHandler);
      mL.getSolidTextField().addPropertyChangeListener("value", paperAndSolidChangeHandler);
      mA.getPaperTextField().addPropertyChangeListener("value", paperAndSolidChangeHandler);
      mA.getSolidTextField().addPropertyChangeListener("value", paperAndSolidChangeHandler);
      mB.getPaperTextField().addPropertyChangeListener("value", paperAndSolidChangeHandler);
      mB.getSolidTextField().addPropertyChangeListener("value", paperAndSolidChangeHandler);
      
      for (BG_TFormattedTextField t : mL.getMidToneTextFields()) {
         t.addPropertyChangeListener("value", midToneChangeHandler);
      }
      for (BG_TFormattedTextField t : mA.getMidToneTextFields()) {
         t.addPropertyChangeListener("value", midToneChangeHandler);
      }
      for (BG_TFormattedTextField t : mB.getMidToneTextFields()) {
         t.addPropertyChangeListener("value", midToneChangeHandler);
      }
   }

   /**
    * Get the paper Lab value from the text fields
    * 
    * @return the Lab value, or null if a field is empty
    */
   private PSC_TLab getPaperLab() {
      // Stops at the first channel with no value; any non-null value is cast to Number.
      Number l = (Number)mL.getPaperTextField().getValue();
      if (l == null) return null;
      Number a = (Number)mA.getPaperTextField().getValue();
      if (a == null) return null;
      Number b = (Number)mB.getPaperTextField().getValue();
      if (b == null) return null;
      
      return new PSC_TLab(l.doubleValue(), a.doubleValue(), b.doubleValue());
   }
   
   /**
    * Get the solid Lab value from the text fields
    * 
    * @return the Lab value, or null if a field is empty
    */
   private PSC_TLab getSolidLab() {
      Number l = (Number)mL.getSolidTextField().getValue();
      if (l == null) return null;
      Number a = (Number)mA.getSolidTextField().getValue();
      if (a == null) return null;
      Number b = (Number)mB.getSolidTextField().getValue();
      if (b == null) return null;
      
      return new PSC_TLab(l.doubleValue(), a.doubleValue(), b.doubleValue());
   }

   // From IMeasuredFieldsController
   /*
    * (non-Javadoc)
    * @see com.ralletor.bg.core.dgc.editor.PS_IMeasuredFieldsController#isPaperOrSolidValid()
    */
   public boolean isPaperOrSolidValid() {
      // Checks the typed text rather than the committed value, and despite the "Or" it returns
      // true only when all six paper and solid fields are non-empty.
      if (mL.getPaperTextField().getText().length() == 0) return false;
      if (mA.getPaperTextField().getText().length() == 0) return false;
      if (mB.getPaperTextField().getText().length() == 0) return false;
      
      if (mL.getSolidTextField().getText().length() == 0) return false;
      if (mA.getSolidTextField().getText().length() == 0) return false;
      if (mB.getSolidTextField().getText().length() == 0) return false;
      
      return true;
   }
   
   // From IMeasuredFieldsController
   /*
    * (non-Javadoc)
    * @see com.ralletor.bg.core.dgc.editor.PS_IMeasuredFieldsController#isPaperOrSolidComponent(java.awt.Component)
    */
   public boolean isPaperOrSolidComponent(Component component) {
     // Compares identity against the six paper and solid fields; a midtone field or any other
     // component gives false.
     if (component == mL.getPaperTextField()) return true;
     if (component == mA.getPaperTextField()) return true;
     if (component == mB.getPaperTextField()) return true;
     
     if (component == mL.getSolidTextField()) return true;
     if (component == mA.getSolidTextField()) return true;
     if (component == mB.getSolidTextField()) return true;
     
     return false;
   }
   
   /**
    * Called when paper or solid Lab values are changed
    */
   private class PaperAndSolidChangeHandler implements PropertyChangeListener {
      /* (non-Javadoc)
       * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
       */
      public void propertyChange(PropertyChangeEvent e) {
         if (PS_TPSGrayBalancePanel.this.isPaperOrSolidValid()) {
            PSC_TLab paperLab = getPaperLab();
            PSC_TLab solidLab = getSolidLab();
            
            // Paper and solid are pushed before the desired values are fetched, so the fetch below
            // sees this update.
            mGrayMeasurement.setMeasuredPaperAndSolidValue(paperLab, solidLab);
            
            mL.setMidtoneTextFieldsEnabled(true);
            mA.setMidtoneTextFieldsEnabled(true);
            mB.setMidtoneTextFieldsEnabled(true);
            
            // Need to update desired values
            PSC_TGrayPatch[] patches = null;
            try {
               patches = mGrayMeasurement.getDesiredValues();
            } catch (PSC_TCurveSet.CPressSyncCalc_Exception error) {
               // On an error or a warning the message is shown and the desired rows keep their old
               // values, while the midtones stay enabled.
               if (error.isError()) {
                  PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, error, PS_TPSGrayBalancePanel.this, "");
                  return;
               }
               PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, error, PS_TPSGrayBalancePanel.this, "");
               return;
            }
            
            Number[] lDesiredValues = new Number[patches.length]; 
            Number[] aDesiredValues = new Number[patches.length]; 
            Number[] bDesiredValues = new Number[patches.length];
            for (int i = 0; i < patches.length; i++) {
               PSC_TLab lab = patches[i].getLab();
               lDesiredValues[i] = lab.getL();
               aDesiredValues[i] = lab.getA();
               bDesiredValues[i] = lab.getB();
            }
            mLDesired.setDesiredValues(lDesiredValues);
            mADesired.setDesiredValues(aDesiredValues);
            mBDesired.setDesiredValues(bDesiredValues);
         } else {
            // When any paper or solid field is empty, the midtone rows are disabled and the
            // measurement is left unchanged.
            mL.setMidtoneTextFieldsEnabled(false);
            mA.setMidtoneTextFieldsEnabled(false);
            mB.setMidtoneTextFieldsEnabled(false);
         }
      }
   }
   
   /**
    * Called when one of the midtone Lab values are changed
    */
   private class MidToneChangeHandler implements PropertyChangeListener {
      /* (non-Javadoc)
       * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
       */
      public void propertyChange(PropertyChangeEvent e) {
         // Midtone i of each channel belongs to mPatches[i]. The first empty channel ends the
         // handler before anything is sent, but patches before it have already been updated
         // locally. For example, with three patches and an empty a-field at midtone 1, patch 0
         // gets its new Lab and nothing is pushed.
         for (int i = 0; i < mPatches.length; i++) {
            Number l = (Number)mL.getMidToneTextFields().get(i).getValue();
            if (l == null) return;
            Number a = (Number)mA.getMidToneTextFields().get(i).getValue();
            if (a == null) return;
            Number b = (Number)mB.getMidToneTextFields().get(i).getValue();
            if (b == null) return;
            
            mPatches[i].setMeasuredLab(new PSC_TLab(l.doubleValue(), a.doubleValue(), b.doubleValue()));
         }
         // The measurement gets all patches at once, and only when every midtone field of every
         // channel has a value.
         mGrayMeasurement.setMeasuredLabValues(mPatches);
      }
   }
}
