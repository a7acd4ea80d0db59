/*
 * Lays out the scale-strategy radio buttons, the scale percentage field, the tiling checkbox and
 * the overlap field, and keeps their selection and enabled state consistent with the shared
 * options model. The model's "ScaleStrategy" is 0 for scale, 1 for fit job and 2 for fit oversized
 * job. Whenever tiling is on, or the paper is "job", the strategy is forced back to 0.
 * ModelListener reacts to "Tiling", "paper" and "ScaleStrategy" changes, and update() rechecks all
 * of these rules together. Tiling controls can be hidden through setShowTiling, which also stops
 * updateTiling from touching them.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

public class PSOut_TTilingScalingPanel extends JPanel{
   
   private PSOut_TOptionsModel iModel;
   /**
    * Records whether the tiling checkbox and overlap field are shown; updateTiling does nothing
    * while this is false.
    */
   private boolean iShowTiling;
   private TGC_TCheckBox iChB_tiling;
   private TGC_NumericUnitEditField iNE_overlap;
   private TGC_NumericUnitEditField iNF_scale;
   private TGC_TRadioGroup2 iScalingRB;
   private JRadioButton iRB_scale;
   private JRadioButton iRB_fitjob;
   private JRadioButton iRB_fitoversizedjob;
   /**
    * The same 5 px left and 2 px bottom insets used for the other cells; the overlap field alone
    * uses a wider 20 px left inset so it sits indented under the tiling checkbox.
    */
   private static final Insets DEFAULT_INSETS = new Insets(0, 5, 2, 1);

   public PSOut_TTilingScalingPanel(PSOut_TOptionsModel model) {
      this.iModel = model;
      this.iModel.addPropertyChangeListener(new PSOut_TTilingScalingPanel.ModelListener());
      // setShowTiling runs after initialize because it needs the tiling checkbox and overlap field
      // to exist.
      this.initialize();
      this.setShowTiling(true);
   }

   private void initialize() {
      this.setLayout(new GridBagLayout());
      this.setBorder(new TitledBorder(Loc.translate("apdlout.ps.caption.general.tilescale")));
      int row = 0;
      // The three values follow the order of the labels, so radio button index 0, 1 and 2 map to
      // strategies 0, 1 and 2, which the later GetRadioButtons()[i] lookups rely on.
      Integer[] strategies = new Integer[]{Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2)};
      String[] labels = new String[]{Loc.translate("apdlout.ps.caption.general.scale"), Loc.translate("apdlout.ps.caption.general.fitjob"), Loc.translate("apdlout.ps.caption.general.fitoversizedjob")};
      this.iScalingRB = new TGC_TRadioGroup2(this.iModel, "ScaleStrategy", strategies, labels);
      GridBagConstraints scaleConstraints = new GridBagConstraints();
      scaleConstraints.insets = DEFAULT_INSETS;
      scaleConstraints.gridx = 0;
      scaleConstraints.gridy = row;
      scaleConstraints.anchor = GridBagConstraints.WEST;
      this.iRB_scale = this.iScalingRB.GetRadioButtons()[0];
      this.add(this.iRB_scale, scaleConstraints);
      // Bound to "scale" in relative units with the "percent_one" unit and limited to 0 to 100; it
      // has no caption because the scale radio button on the same row serves as its label.
      this.iNF_scale = new TGC_NumericUnitEditField(this.iModel, "scale", (String)null, TGC_NumericUnitEditField.UNITSET_RELATIVE, "percent_one");
      this.iNF_scale.setMin(0);
      this.iNF_scale.setMax(100);
      GridBagConstraints scaleFieldConstraints = new GridBagConstraints();
      scaleFieldConstraints.insets = DEFAULT_INSETS;
      scaleFieldConstraints.gridx = 1;
      scaleFieldConstraints.gridy = row;
      scaleFieldConstraints.anchor = GridBagConstraints.WEST;
      this.add(this.iNF_scale, scaleFieldConstraints);
      ++row;
      GridBagConstraints fitJobConstraints = new GridBagConstraints();
      fitJobConstraints.insets = DEFAULT_INSETS;
      fitJobConstraints.gridx = 0;
      fitJobConstraints.gridy = row;
      fitJobConstraints.gridwidth = 2;
      fitJobConstraints.fill = GridBagConstraints.HORIZONTAL;
      this.iRB_fitjob = this.iScalingRB.GetRadioButtons()[1];
      this.add(this.iRB_fitjob, fitJobConstraints);
      ++row;
      GridBagConstraints fitOversizedConstraints = new GridBagConstraints();
      fitOversizedConstraints.insets = DEFAULT_INSETS;
      fitOversizedConstraints.gridx = 0;
      fitOversizedConstraints.gridy = row;
      fitOversizedConstraints.gridwidth = 2;
      fitOversizedConstraints.fill = GridBagConstraints.HORIZONTAL;
      this.iRB_fitoversizedjob = this.iScalingRB.GetRadioButtons()[2];
      this.add(this.iRB_fitoversizedjob, fitOversizedConstraints);
      ++row;
      JSeparator separator = new JSeparator();
      GridBagConstraints separatorConstraints = new GridBagConstraints();
      separatorConstraints.insets = DEFAULT_INSETS;
      separatorConstraints.gridx = 0;
      separatorConstraints.gridy = row;
      separatorConstraints.gridwidth = 2;
      separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
      this.add(separator, separatorConstraints);
      ++row;
      this.iChB_tiling = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.general.tilejob"), "Tiling");
      GridBagConstraints tilingConstraints = new GridBagConstraints();
      tilingConstraints.insets = DEFAULT_INSETS;
      tilingConstraints.gridx = 0;
      tilingConstraints.gridy = row;
      tilingConstraints.gridwidth = 2;
      tilingConstraints.weightx = 1.0D;
      tilingConstraints.fill = GridBagConstraints.HORIZONTAL;
      this.add(this.iChB_tiling, tilingConstraints);
      ++row;
      this.iNE_overlap = new TGC_NumericUnitEditField(this.iModel, "Overlap", Loc.translate("apdlout.ps.caption.general.overlap"), TGC_NumericUnitEditField.UNITSET_DIMENSION);
      GridBagConstraints overlapConstraints = new GridBagConstraints();
      overlapConstraints.insets = new Insets(0, 20, 2, 1);
      overlapConstraints.gridx = 0;
      overlapConstraints.gridy = row;
      overlapConstraints.gridwidth = 2;
      overlapConstraints.anchor = GridBagConstraints.WEST;
      this.add(this.iNE_overlap, overlapConstraints);
      ++row;
      // The empty panel in the last row takes all extra vertical space, so the controls stay
      // packed at the top.
      GridBagConstraints fillerConstraints = new GridBagConstraints();
      fillerConstraints.gridx = 0;
      fillerConstraints.gridy = row;
      fillerConstraints.weighty = 1.0D;
      fillerConstraints.fill = GridBagConstraints.BOTH;
      this.add(new JPanel(), fillerConstraints);
   }

   public void setShowTiling(boolean showTiling) {
      this.iShowTiling = showTiling;
      this.iChB_tiling.setVisible(showTiling);
      this.iNE_overlap.setVisible(showTiling);
   }

   public boolean getShowTiling() {
      return this.iShowTiling;
   }

   public void launch() {
   }

   /**
    * The order matters: the tiling and paper steps may reset "ScaleStrategy" to 0 before
    * setOptionsEnabled reads it to choose the radio selection.
    */
   public void update() {
      this.iScalingRB.update();
      this.updateTiling();
      this.updatePaper();
      this.iNF_scale.update();
      this.setOptionsEnabled();
   }

   /**
    * Fit job (1) cannot be combined with tiling. Example: with strategy 1 and Tiling true, the
    * fit-job radio is selected and the scale field disabled, then the strategy is reset to 0 and
    * the user gets an info message. Strategy 2 is not checked here.
    */
   private void setOptionsEnabled() {
      int scaleStrategy = ((Integer)this.iModel.getOption("ScaleStrategy")).intValue();
      this.setOptionSelect(scaleStrategy);
      if(scaleStrategy == 1 && ((Boolean)this.iModel.getOption("Tiling")).booleanValue()) {
         this.iModel.setOption("ScaleStrategy", Integer.valueOf(0));
         Msg.info(this, Loc.translate("apdlout.ps.message.fitToPaperNotAllowedWhenTilingIsUsed"), new Object[0]);
      }

   }

   /**
    * Only strategy 0 enables the percentage field; any value outside 0 to 2 leaves all three
    * radios unselected.
    */
   private void setOptionSelect(int scaleStrategy) {
      this.iNF_scale.setEnabled(scaleStrategy == 0);
      this.iRB_scale.setSelected(scaleStrategy == 0);
      this.iRB_fitjob.setSelected(scaleStrategy == 1);
      this.iRB_fitoversizedjob.setSelected(scaleStrategy == 2);
   }

   /**
    * Copies the tiling flag and overlap from the model into the visible controls; the model must
    * hold a Boolean "Tiling" and a Double "Overlap".
    */
   private void updateTiling() {
      if(this.getShowTiling()) {
         Boolean tiling = (Boolean)this.iModel.getOption("Tiling");
         Double overlap = (Double)this.iModel.getOption("Overlap");
         this.iChB_tiling.setSelected(tiling.booleanValue());
         this.iNE_overlap.setValue(overlap);
         this.iNE_overlap.setEnabled(tiling.booleanValue());
         if(tiling.booleanValue()) {
            // Tiling is only allowed with plain scaling, so turning it on forces strategy 0, and
            // both fit radios are disabled for as long as it stays on.
            this.iModel.setOption("ScaleStrategy", Integer.valueOf(0));
         }

         this.iRB_fitjob.setEnabled(!tiling.booleanValue());
         this.iRB_fitoversizedjob.setEnabled(!tiling.booleanValue());
      }
   }

   /**
    * A nil paper counts as not "job".
    */
   private void updatePaper() {
      boolean jobPaper = !this.iModel.isOptionNil("paper") && "job".equals(this.iModel.getOption("paper"));
      if(jobPaper) {
         // With "job" paper the strategy is forced to 0 and tiling is shown cleared and disabled,
         // along with the overlap field and both fit radios; only the tiling checkbox's selection
         // is changed, not the model's "Tiling" option.
         this.iModel.setOption("ScaleStrategy", Integer.valueOf(0));
         this.iChB_tiling.setSelected(!jobPaper);
         this.iChB_tiling.setEnabled(!jobPaper);
         this.iNE_overlap.setEnabled(!jobPaper);
         this.iRB_fitjob.setEnabled(!jobPaper);
         this.iRB_fitoversizedjob.setEnabled(!jobPaper);
      } else {
         Boolean tiling = (Boolean)this.iModel.getOption("Tiling");
         Integer scaleStrategy = (Integer)this.iModel.getOption("ScaleStrategy");
         this.iChB_tiling.setSelected(tiling.booleanValue());
         // Outside "job" paper, tiling can be chosen only under strategy 0, and the overlap field
         // needs both tiling on and strategy 0.
         this.iChB_tiling.setEnabled(scaleStrategy.intValue() == 0);
         this.iNE_overlap.setEnabled(tiling.booleanValue() && scaleStrategy.intValue() == 0);
         this.iRB_fitjob.setEnabled(!tiling.booleanValue());
         this.iRB_fitoversizedjob.setEnabled(!tiling.booleanValue());
      }

   }

   private class ModelListener implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent event) {
         String propertyName = event.getPropertyName();
         if("Tiling".equals(propertyName)) {
            PSOut_TTilingScalingPanel.this.updateTiling();
         } else if("paper".equals(propertyName)) {
            PSOut_TTilingScalingPanel.this.updatePaper();
         } else if("ScaleStrategy".equals(propertyName)) {
            // A strategy change first runs the tiling check in setOptionsEnabled, which may reset
            // the strategy to 0, and then updatePaper, so the tiling controls' enabled state
            // follows the final strategy.
            PSOut_TTilingScalingPanel.this.setOptionsEnabled();
            PSOut_TTilingScalingPanel.this.updatePaper();
         }

      }
   }
}
