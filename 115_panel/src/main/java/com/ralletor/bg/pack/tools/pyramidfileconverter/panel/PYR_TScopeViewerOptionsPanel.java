/*
 * Builds a Swing panel whose widgets each read and write a key of a shared options model. Two
 * radio buttons store TRUE or FALSE under one key, a numeric field with resolution units holds a
 * custom value, and three check boxes hold boolean flags. The constructor creates the bound
 * widgets and then lays them out on a grid. update reloads every widget from the model and then
 * recomputes enablement, and a listener on both radio buttons repeats that check on each click, so
 * the numeric field is editable only while the second radio is selected.
 */
package com.ralletor.bg.pack.tools.pyramidfileconverter.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

/**
 * Panel for setting the options of a PYR file.
 */
public class PYR_TScopeViewerOptionsPanel extends TGF_TAbstractOptionsPanel {

   //-- Private fields ------------------------------------------------------------
   // Model
   private PYR_TScopeViewerOptionsModel iModel;

   // Components
   private TGC_TLabel               iResolutionLabel;
   private TGC_TRadioGroup2         iResolutionRadios;
   private TGC_NumericUnitEditField iResolution;
   private TGC_TLabel               iImageInfoLabel;

   private JSeparator               iSeparator2;

   private TGC_TCheckBox            iAntiAlias;
   private TGC_TCheckBox            iMergeSimilarInks;
   private TGC_TCheckBox            iAutoFilmSet;

   // Model property keys
   private static final String sAutoPPI    = "AutoPyrResolution";
   /**
    * The radio group, the numeric field and the first check box use these keys; the other two
    * check boxes pass literal keys in the constructor.
    */
   private static final String sPPI        = "PyrResolution";
   private static final String sAntiAlias  = "PyrAntiAlias";

   //=========================================================================================================
   /**
    * Panel for setting the options of a PYR file.
    */
   public PYR_TScopeViewerOptionsPanel() {
      // Creates a fresh model, so a panel built this way starts from that model's own defaults.
      this(new PYR_TScopeViewerOptionsModel());
   }

   //=========================================================================================================
   /**
    * Panel for setting the options of a PYR file.
    * @param pModel the options' model
    */
   private PYR_TScopeViewerOptionsPanel(PYR_TScopeViewerOptionsModel pModel) {
      super(pModel);
      // Kept as its concrete type because layoutOnPanel calls its addItem helpers.
      iModel = pModel;
      // Both databases must be registered before the Loc.translate calls that follow.
      Loc.addDatabase("tgc"); // For TGC widgets
      Loc.addDatabase("pyr"); // For the labels in this panel.

      iResolutionLabel  = new TGC_TLabel(Loc.translate("pyr.caption.resolution"));
      // The arrays pair by index: TRUE goes with the first (optimal) caption and FALSE with the
      // second (custom) one; checkOptions relies on index 1 being the custom choice.
      Boolean[] resBool = new Boolean[] { Boolean.TRUE, Boolean.FALSE };
      String[]  resName = new String[] { Loc.translate("pyr.caption.optimalresolution"), Loc.translate("pyr.caption.customresolution") };      
      iResolutionRadios = new TGC_TRadioGroup2(iModel, sAutoPPI, resBool, resName);
      iResolutionLabel.setLabelFor(iResolutionRadios.GetRadioButtons()[0]);
      // Take out final ":" from the label to avoid it appearing on the Options dialog which displays the label of the 
      // RadioGroup2, not of the JLabel.
      String label = iResolutionLabel.getText().trim();
      // The text is trimmed first, so "Resolution: " becomes "Resolution"; only one trailing colon
      // is removed.
      if (label.endsWith(":")) {
         label = label.substring(0, label.length() - 1);
      }
      iResolutionRadios.setDisplayName(label);
      
      // checkOptions is needed after the value of the RadioGroup2 is selected
      ResolutionListener listener = new ResolutionListener();
      // Clicks change the selection without going through update, so each button needs the
      // listener to keep the field's enabled state current.
      JRadioButton[] buttons = iResolutionRadios.GetRadioButtons();
      for (JRadioButton button : buttons) {
         button.addActionListener(listener);
      }
      
      iResolution      = new TGC_NumericUnitEditField(iModel, sPPI, null,
            TGC_NumericUnitEditField.UNITSET_RESOLUTION, "ppmm");
      // 1/25.4 ≈ 0.0394; with 25.4 mm to the inch, this is one per inch when expressed in the
      // per-millimetre unit given above. The upper bound is 100000 in that same unit.
      iResolution.setMin(new Double(1 / 25.4));
      iResolution.setMax(new Integer(100000));
      // GridBagLayout falls back to minimum sizes when space is short, so pinning it to the
      // preferred size stops the field from collapsing.
      iResolution.setMinimumSize(iResolution.getPreferredSize());
      iResolution.setDisplayName(Loc.translate("pyr.publicparameter.customresolution"));

      iImageInfoLabel  = new TGC_TLabel(Loc.translate("pyr.caption.imageresolutioninfo"));

      iSeparator2      = new JSeparator();

      iAntiAlias       = new TGC_TCheckBox(iModel, Loc.translate("pyr.caption.antialias"), sAntiAlias, false);
      iMergeSimilarInks  = new TGC_TCheckBox(iModel, Loc.translate("pyr.caption.mergesimilarinks"), "MergeSimilarInks", false );
      iAutoFilmSet   = new TGC_TCheckBox(iModel, Loc.translate("pyr.caption.autofilmset"), "AutoFilmSet", false );
      
      layoutOnPanel();
   }

   //=========================================================================================================
   /**
    * Layout all components in this panel.
    */
   private void layoutOnPanel() {

      setLayout(new BorderLayout());

      JPanel first = new JPanel();
      first.setLayout(new BorderLayout());

      // Placing the content at North keeps it at its natural height instead of stretching to fill
      // the panel.
      this.add("North", first);

      // left side.
      JPanel left = new BG_TGroup();
      // Wraps the group's existing border with 5 pixels of padding on each side.
      left.setBorder(BorderFactory.createCompoundBorder(left.getBorder(),
            BorderFactory.createEmptyBorder(5,5,5,5)));
      first.add("West", left);
      left.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      // Subtracts the check box's own left inset so the visible boxes line up with the labels
      // above; the result can be negative.
      Insets caption  = new Insets(2, 2 - iAntiAlias.getInsets().left, 2, 2);
      // Indents the radio buttons 15 pixels under their label.
      Insets caption2  = new Insets(2, 15, 2, 2);
      Insets widget   = new Insets(2,  2, 2, 2);
      int yPos        = 0;

      JRadioButton[] buttons = iResolutionRadios.GetRadioButtons();
      iModel.addItem(left, iResolutionLabel,     gbc, widget ,   0, yPos++);
      iModel.addItem(left, buttons[0],           gbc, caption2,  0, yPos++, 1);
      // yPos is not advanced here, so the numeric field sits in column 1 on the same row as the
      // custom radio button.
      iModel.addItem(left, buttons[1],           gbc, caption2,  0, yPos, 1);
      iModel.addItem(left, iResolution,          gbc, widget ,   1, yPos++);
      iModel.addItem(left, iImageInfoLabel,      gbc, widget ,   0, yPos++);
      iModel.addItem(left, iSeparator2,          gbc, widget ,   0, yPos++, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

      iModel.addItem(left, iAntiAlias,           gbc, caption,   0, yPos++);
      iModel.addItem(left, iMergeSimilarInks,    gbc, caption,   0, yPos++);
      iModel.addItem(left, iAutoFilmSet,         gbc, caption,   0, yPos++);
   }

   //---------------------------------------------------------------------------------------------------------
   /**
    * Update the options in this panel.
    */
   public void update() {
      // Every widget is reloaded before checkOptions, so enablement reflects the model's stored
      // choice.
      iResolution.update();
      iResolutionRadios.update();
      
      iAntiAlias.update();
      iMergeSimilarInks.update();
      iAutoFilmSet.update();

      checkOptions();
   }

   //---------------------------------------------------------------------------------------------------------
   /**
    * Launches the check boxes of this panel.
    */
   public void launch() {
      iAntiAlias.launch();
      iMergeSimilarInks.launch();
      iAutoFilmSet.launch();
   }
   
   //---------------------------------------------------------------------------------------------------------
   /**
    * Check the options to disable/enable the corresponding ones when necessary
    */
   private void checkOptions() {

      // If neither button is selected, the field is disabled as well.
      iResolution.setEnabled(iResolutionRadios.GetRadioButtons()[1].isSelected());
   }

   //=========================================================================================================
   /**
    * Update the states of the resolution options when optimal or custom resolution is selected. 
    * 
    * @see checkOptions
    */
   private class ResolutionListener implements ActionListener {
      @Override
      public void actionPerformed( ActionEvent e ) {
         checkOptions();
      }
   }
}
