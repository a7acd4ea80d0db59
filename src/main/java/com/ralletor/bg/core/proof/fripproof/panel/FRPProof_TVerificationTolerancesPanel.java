/*
 * A modal Swing dialog edits fifteen verification tolerances, each shown as a checkbox and a
 * numeric field bound by string key to the options model's merge model. They are grouped into
 * General, Primary, Hue, Tone and Chroma sections. The caller runs startUsingPanel to copy the
 * current values into iSavedValues and apply the selected preset, then update or launch, which
 * fill any missing options through convertOptions. Values arrive either from a named preset
 * fetched through the CMS proxy, in setOptionsEnabledforPreset, or from checkbox toggles that
 * ModelListener passes to setOptionsEnabledforID. In both paths a nonzero tolerance means the box
 * is checked and the field enabled, and zero means unchecked and disabled. OK renames the
 * selection to Custom if something changed while a named preset was active, and Cancel writes the
 * copied values back.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * <!-- FRPProof_TVerificationTolerancesPanel-->
 * <p>Class for tolerances</p>
 */
public class FRPProof_TVerificationTolerancesPanel extends JDialog
{
   /**
    * Every value shown here is read from and written to this model by string key. The widgets are
    * bound to its merge model, and its property changes drive ModelListener.
    */
   protected FRPProof_IOptionsModel iOptionsModel;
   
   
//   Tab Tolerances
   
   private JPanel iWhitePatch;
   /**
    * Colored swatches that AddColor places beside the paper-white and primary checkboxes. They
    * show a color only and hold no option value.
    */
   private JPanel iCyanPatch;
   private JPanel iMagentaPatch;
   private JPanel iYellowPatch;
   private JPanel iBlackPatch;
   
   /**
    * Section headings. The constructor draws them with the bold bit of the default label font
    * flipped.
    */
   private JLabel   iLabel_General;
   private JLabel   iLabel_Primary;
   private JLabel   iLabel_Hue;
   private JLabel   iLabel_Tone;
   private JLabel   iLabel_Chroma;

   
   
   /**
    * Each tolerance is a pair: a checkbox bound to a key ending in _ChB and a Double field bound
    * to the matching value key. setOptionsEnabledforPreset and setOptionsEnabledforID keep the
    * field enabled only while its box is checked or its value is nonzero.
    */
   private TGC_TCheckBox  iChB_Average_dE_over_all_patches; 
   private TGC_TNumericField iAverage_dE_over_all_patches;
   
   private TGC_TCheckBox  iChB_Max_dE_over_all_patches;
   private TGC_TNumericField iMax_dE_over_all_patches;
         
   private TGC_TCheckBox iChB_OuterGamut;
   private TGC_TNumericField iOuterGamut;
        
   private TGC_TCheckBox iChB_Peak95Pro;
   private TGC_TNumericField iPeak95Pro;
     
   private TGC_TCheckBox  iChB_Paper_white;
   private TGC_TNumericField iPaper_white;
      
   private TGC_TCheckBox iChB_Cyan;
   private TGC_TNumericField iCyan;
      
   private TGC_TCheckBox iChB_Magenta;
   private TGC_TNumericField iMagenta;
      
   private TGC_TCheckBox iChB_Yellow;
   private TGC_TNumericField iYellow;
      
   private TGC_TCheckBox iChB_Black;
   private TGC_TNumericField iBlack;
   
   private TGC_TCheckBox iChB_Average_dE_over_CMYK_patches;
   private TGC_TNumericField iAverage_dE_over_CMYK_patches;
      
   private TGC_TCheckBox iChB_Max_CMYK_patches_hue;
   private TGC_TNumericField iMax_CMYK_patches_hue;
      
   private TGC_TCheckBox iChB_AverageCMYRGBK_hue;
   private TGC_TNumericField iAverageCMYRGBK_hue;

   private TGC_TCheckBox iChB_Max_Gray_patches_hue;
   private TGC_TNumericField  iMax_Gray_patches_hue;
      
   private TGC_TCheckBox iChB_Max_peak_CMYK_tone;
   private TGC_TNumericField iMax_peak_CMYK_tone;
      
   private TGC_TCheckBox iChB_DeltaEc_chroma;
   private TGC_TNumericField iDeltaEc_chroma;
      
   /**
    * Both buttons share DialogButtonListener, which tells them apart by comparing the event source
    * to these two references. These fields must therefore be the same objects that ButtonsGroup
    * adds to the dialog.
    */
   private JButton iButton_OK;
   private JButton iButton_Cancel;
   
   /**
    * Name of the selected preset, taken from the VerificationPresetGUI option and starting as the
    * empty string. The name custom, in any letter case, makes setOptionsEnabledforPreset(false)
    * return without loading anything.
    */
   private String iPresetName;
   
   /**
    * ModelListener sets this on any model change while a preset other than custom is selected.
    * do_OK then renames the selection to Custom, and do_OK, do_Cancel and startUsingPanel all
    * clear it.
    */
   private boolean iChangedSettings;
   
  
   /**
    * Defaults used for re-checked boxes and for missing options, indexed in their own order. Slot
    * 0 is average all, 1 max all, 2 paper white, 3 to 6 cyan, magenta, yellow and black, 7 average
    * CMYK, 8 max CMYK hue, 9 max gray, 10 max peak tone, 11 outer gamut, 12 peak 95, 13 average
    * CMYRGBK hue and 14 DeltaEc.
    */
   private Double [] iDefaultValues;
   /**
    * Copy taken by startUsingPanel, in the slot order that setOptionsEnabledforPreset writes back
    * and that toleranceIndex follows, so Cancel restores each option to its own earlier value. It
    * stays null until startUsingPanel runs, so do_Cancel depends on that call having come first.
    */
   private Double [] iSavedValues;
   
   protected TGC_TParameterGroup iToleranceGroupLayout;
   
// tab Tolerances
   
   private final String sTolerancesAverageAllPatches          = "tolerances_averageAllPatches";
   /**
    * Option keys come in pairs: one for the value and one with the _ChB suffix for the checkbox.
    * The widgets bind to these names, and ModelListener receives them as property names. That is
    * why setOptionsEnabledforID can match the event's property name directly against the _ChB
    * entries.
    */
   private final String sTolerancesAverageAllPatches_ChB      = "tolerances_averageAllPatches_ChB";
   private final String sTolerancesMaxAllPatches              = "tolerances_maxAllPatches";
   private final String sTolerancesMaxAllPatches_ChB          = "tolerances_maxAllPatches_ChB";
   private final String sTolerancesOuterGamut                 = "tolerances_outerGamut";
   private final String sTolerancesOuterGamut_ChB             = "tolerances_outerGamut_ChB";
   private final String sTolerancesPeak95Pro                  = "tolerances_peak95Pro";
   private final String sTolerancesPeak95Pro_ChB              = "tolerances_peak95Pro_ChB";
   private final String sTolerancesWhite                      = "tolerances_white";
   private final String sTolerancesWhite_ChB                  = "tolerances_white_ChB";
   private final String sTolerancesCyan                       = "tolerances_cyan";
   private final String sTolerancesCyan_ChB                   = "tolerances_cyan_ChB";
   private final String sTolerancesMagenta                    = "tolerances_magenta";
   private final String sTolerancesMagenta_ChB                = "tolerances_magenta_ChB";
   private final String sTolerancesYellow                     = "tolerances_yellow";
   private final String sTolerancesYellow_ChB                 = "tolerances_yellow_ChB";
   private final String sTolerancesBlack                      = "tolerances_black";
   private final String sTolerancesBlack_ChB                  = "tolerances_black_ChB";
   private final String sTolerancesAverageCMYKPatches         = "tolerances_averageCMYKPatches";
   private final String sTolerancesAverageCMYKPatches_ChB     = "tolerances_averageCMYKPatches_ChB";
   private final String sTolerancesMaxCMYKPatches             = "tolerances_maxCMYKPatches";
   private final String sTolerancesMaxCMYKPatches_ChB         = "tolerances_maxCMYKPatches_ChB";
   private final String sTolerancesAverageCMYRGBK_hue         = "tolerances_AverageCMYRGBK_hue";
   private final String sTolerancesAverageCMYRGBK_hue_ChB     = "tolerances_AverageCMYRGBK_hue_ChB";
   private final String sTolerancesMaxGrayPatches             = "tolerances_maxGrayPatches";
   private final String sTolerancesMaxGrayPatches_ChB         = "tolerances_maxGrayPatches_ChB";
   private final String sTolerancesMaxPeakCMYK                = "tolerances_maxPeakCMYK";
   private final String sTolerancesMaxPeakCMYK_ChB            = "tolerances_maxPeakCMYK_ChB";
   private final String sTolerancesDeltaEc_chroma             = "tolerances_DeltaEc_chroma";
   private final String sTolerancesDeltaEc_chroma_ChB         = "tolerances_DeltaEc_chroma_ChB";
   /**
    * Taken from Finder in the constructor and used only in setOptionsEnabledforPreset, to fetch a
    * preset's tolerance table by name.
    */
   private CMS_TProxy      iCMSProxy;

/* 0-14 DefaultValues.
* 0 - Average of all patches, is position in iSavedValues and id
* */
   
   private String[] toleranceIndex = {"AverageAll","MaxAll","OuterGamut","Peak95Pro","PaperWhite",
                                      "AverageCMYK","Cyan","Magenta","Yellow","Black",
                                      "HueAverageAll", "HueAverageCMYRGBK", "HueAverageGray",
                                      "DeltaT", "DeltaEc"};
   
   
   

   /**
    * <!-- FRPProof_TVerificationTolerancesPanel -->
    * <p>Constructor of the verification tolerances panel</p>
    */
   
   public FRPProof_TVerificationTolerancesPanel(FRPProof_IOptionsModel iOptionsModel)
   {
      // The cast selects the JDialog(Frame, String) constructor, since a bare null would match
      // several overloads. The empty title is replaced on the next lines by the translated
      // caption.
      super((JFrame)null, "");
      // Registers the FRPProof translation database ahead of every Loc.translate call in this
      // constructor.
      Loc.addDatabase("FRPProof");
      setTitle(Loc.translate("frpproof.output.caption.TOLERANCES"));
      
      this.iOptionsModel = iOptionsModel;
      iCMSProxy = Finder.getCMSServer();
      

      
      iToleranceGroupLayout = new TGC_TParameterGroup(true);
      
      iLabel_General      = new JLabel(Loc.translate("frpproof.verification.generalTolerances"));
      Font fontLabel_General = iLabel_General.getFont();
      // XOR flips the bold bit: a plain base font becomes bold, but a base font that is already
      // bold would become plain. The other four headings reuse this same base font, so all five
      // look alike.
      iLabel_General.setFont(fontLabel_General.deriveFont( fontLabel_General.getStyle() ^ Font.BOLD));
      iLabel_Primary      = new JLabel(Loc.translate("frpproof.verification.primaryTolerances"));
      iLabel_Primary.setFont(fontLabel_General.deriveFont( fontLabel_General.getStyle() ^ Font.BOLD));
      iLabel_Hue          = new JLabel(Loc.translate("frpproof.verification.hueTolerances"));
      iLabel_Hue.setFont(fontLabel_General.deriveFont( fontLabel_General.getStyle() ^ Font.BOLD));
      iLabel_Tone         = new JLabel(Loc.translate("frpproof.verification.toneTolerances"));
      iLabel_Tone.setFont(fontLabel_General.deriveFont( fontLabel_General.getStyle() ^ Font.BOLD));
      iLabel_Chroma       = new JLabel(Loc.translate("frpproof.verification.chromaTolerances"));
      iLabel_Chroma.setFont(fontLabel_General.deriveFont( fontLabel_General.getStyle() ^ Font.BOLD));
      
      //General
      iAverage_dE_over_all_patches    = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesAverageAllPatches,  4, Double.class);
      // Each widget gets the merge model and its option key. From here on the rest of the class
      // reads and writes the option by key, not through the Java field. The last argument is false
      // for every checkbox built here.
      iChB_Average_dE_over_all_patches= new TGC_TCheckBox(this.iOptionsModel.getMergeModel(),Loc.translate("frpproof.verification.averageAll"), sTolerancesAverageAllPatches_ChB, false);
      iAverage_dE_over_all_patches.SetMinimumFractionDigits(2);
      
      iMax_dE_over_all_patches        = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesMaxAllPatches , 4, Double.class);
      iChB_Max_dE_over_all_patches    = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.maxAll"), sTolerancesMaxAllPatches_ChB, false);
      iMax_dE_over_all_patches.SetMinimumFractionDigits(2);
    
      iOuterGamut                     = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesOuterGamut, 4, Double.class);
      iChB_OuterGamut                 = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.OuterGamut"), sTolerancesOuterGamut_ChB, false);
      iOuterGamut.SetMinimumFractionDigits(2);
      
      iPeak95Pro                      = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesPeak95Pro, 4, Double.class);
      iChB_Peak95Pro                  = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.Peak95Pro"), sTolerancesPeak95Pro_ChB, false);
      iPeak95Pro.SetMinimumFractionDigits(2);
      
      iPaper_white                    = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesWhite, 4, Double.class);
      iChB_Paper_white                = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.paperWhite"), sTolerancesWhite_ChB, false);
      iPaper_white.SetMinimumFractionDigits(2);
      
      //Primary        
      iCyan                           = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesCyan, 4, Double.class);
      iChB_Cyan                       = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.cyan"), sTolerancesCyan_ChB, false);
      iCyan.SetMinimumFractionDigits(2);
          
      iMagenta                        = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesMagenta, 4, Double.class);
      iChB_Magenta                    = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.magenta"), sTolerancesMagenta_ChB, false);
      iMagenta.SetMinimumFractionDigits(2);
      
      iYellow                         = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesYellow, 4, Double.class);
      iChB_Yellow                     = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.yellow"), sTolerancesYellow_ChB, false);
      iYellow.SetMinimumFractionDigits(2);
      
      iBlack                          = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesBlack, 4, Double.class);
      iChB_Black                      = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.black"), sTolerancesBlack_ChB, false);
      iBlack.SetMinimumFractionDigits(2);
      
      iAverage_dE_over_CMYK_patches   = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesAverageCMYKPatches, 4, Double.class);
      iChB_Average_dE_over_CMYK_patches = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(),Loc.translate("frpproof.verification.averageCMYK"), sTolerancesAverageCMYKPatches_ChB, false);
      iAverage_dE_over_CMYK_patches.SetMinimumFractionDigits(2);
            
      //Hue
      iMax_CMYK_patches_hue           = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesMaxCMYKPatches, 4, Double.class);
      iChB_Max_CMYK_patches_hue       = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.maxCMYK"), sTolerancesMaxCMYKPatches_ChB, false);
      iMax_CMYK_patches_hue.SetMinimumFractionDigits(2);
      
      iAverageCMYRGBK_hue             = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesAverageCMYRGBK_hue, 4, Double.class);
      iChB_AverageCMYRGBK_hue         = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.AverageCMYRGBK_hue"), sTolerancesAverageCMYRGBK_hue_ChB, false);
      iAverageCMYRGBK_hue.SetMinimumFractionDigits(2);
      
      iMax_Gray_patches_hue           = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesMaxGrayPatches, 4, Double.class);
      iChB_Max_Gray_patches_hue       = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.maxGray"), sTolerancesMaxGrayPatches_ChB, false);
      iMax_Gray_patches_hue.SetMinimumFractionDigits(2);
         
      //Tone   
      iMax_peak_CMYK_tone             = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesMaxPeakCMYK, 4, Double.class);
      iChB_Max_peak_CMYK_tone         = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.maxPeak"), sTolerancesMaxPeakCMYK_ChB, false);
      iMax_peak_CMYK_tone.SetMinimumFractionDigits(2);
      
      //Chroma   
      iDeltaEc_chroma                   = new TGC_TNumericField(this.iOptionsModel.getMergeModel(), sTolerancesDeltaEc_chroma, 4, Double.class);
      iChB_DeltaEc_chroma               = new TGC_TCheckBox(this.iOptionsModel.getMergeModel(), Loc.translate("frpproof.verification.DeltaEc_chroma"), sTolerancesDeltaEc_chroma_ChB, false);
      iDeltaEc_chroma.SetMinimumFractionDigits(2);
      
   // end tab Tolerances
                  
      
      iWhitePatch    = new JPanel();
      // Fixed AWT colors. Only the background is set, so each swatch's size comes from the layout
      // and from AddColor's insets.
      iWhitePatch.setBackground(Color.WHITE);
      iCyanPatch     = new JPanel();
      iCyanPatch.setBackground(Color.CYAN);
      iMagentaPatch  = new JPanel();
      iMagentaPatch.setBackground(Color.MAGENTA);
      iYellowPatch   = new JPanel();
      iYellowPatch.setBackground(Color.YELLOW);
      iBlackPatch    = new JPanel();
      iBlackPatch.setBackground(Color.BLACK);
     
      
      
      
      iButton_OK     = new JButton(Loc.translate("frpproof.output.caption.OK"));
      iButton_Cancel = new JButton(Loc.translate("frpproof.output.caption.CANCEL"));
      
      // Two separate listener instances work because each one decides by event source, not by
      // which button it was attached to.
      iButton_OK.addActionListener(new DialogButtonListener());
      iButton_Cancel.addActionListener(new DialogButtonListener());
      // Every property change from the options model reaches ModelListener, which then acts on the
      // property name.
      this.iOptionsModel.addPropertyChangeListener(new ModelListener());
 
      
      // Default Preset Name "", changedsetting false
      
      iPresetName = "";
      iChangedSettings = false;
      
      // Slots 10 to 14 are zero. Re-checking max peak tone, outer gamut, peak 95, average CMYRGBK
      // hue or DeltaEc in setOptionsEnabledforID therefore stores 0.0 for them.
      iDefaultValues = new  Double[15];
      
      iDefaultValues[0] = 3.00000;
      iDefaultValues[1] = 6.00000;
      iDefaultValues[2] = 3.00000;
      iDefaultValues[3] = 5.00000;
      iDefaultValues[4] = 5.00000;
      iDefaultValues[5] = 5.00000;
      iDefaultValues[6] = 5.00000;
      iDefaultValues[7] = 5.00000;
      iDefaultValues[8] = 2.50000;
      iDefaultValues[9] = 1.50000;
      iDefaultValues[10] = 0.00000;
      iDefaultValues[11] = 0.00000;
      iDefaultValues[12] = 0.00000;
      iDefaultValues[13] = 0.00000;
      iDefaultValues[14] = 0.00000;
      
      
      // buildpanel adds the widgets created above, so it has to run after all of them exist.
      // setModal(true) makes setVisible(true) block its caller until the dialog is hidden again.
      buildpanel();
      setModal(true);
      // A click on the dialog's own surface hides it without running do_OK or do_Cancel.
      addMouseListener(new ClickListener());
   }



   /**
    * Call before showing the dialog. It clears the change flag, copies the fifteen current values
    * for do_Cancel, then applies the preset named by iPresetName. If that name is custom, the
    * method returns early and leaves the values as they are.
    */
   public void startUsingPanel ()
   {
     iChangedSettings = false;
     iSavedValues     = new  Double[15];
     // Each result is cast to Double, so an option of another type throws ClassCastException here,
     // and a missing option stores null in its slot.
     iSavedValues[0] = (Double) iOptionsModel.getOption(sTolerancesAverageAllPatches);
     iSavedValues[1] = (Double) iOptionsModel.getOption(sTolerancesMaxAllPatches);
     iSavedValues[2] = (Double) iOptionsModel.getOption(sTolerancesOuterGamut);
     iSavedValues[3] = (Double) iOptionsModel.getOption(sTolerancesPeak95Pro);
     iSavedValues[4] = (Double) iOptionsModel.getOption(sTolerancesWhite);
     iSavedValues[5] = (Double) iOptionsModel.getOption(sTolerancesAverageCMYKPatches);
     iSavedValues[6] = (Double) iOptionsModel.getOption(sTolerancesCyan);
     iSavedValues[7] = (Double) iOptionsModel.getOption(sTolerancesMagenta);
     iSavedValues[8] = (Double) iOptionsModel.getOption(sTolerancesYellow);
     iSavedValues[9] = (Double) iOptionsModel.getOption(sTolerancesBlack);
     iSavedValues[10]= (Double) iOptionsModel.getOption(sTolerancesMaxCMYKPatches);
     iSavedValues[11]= (Double) iOptionsModel.getOption(sTolerancesAverageCMYRGBK_hue);
     iSavedValues[12]= (Double) iOptionsModel.getOption(sTolerancesMaxGrayPatches);
     iSavedValues[13]= (Double) iOptionsModel.getOption(sTolerancesMaxPeakCMYK);
     iSavedValues[14]= (Double) iOptionsModel.getOption(sTolerancesDeltaEc_chroma);     
     // Applying the preset after the copy means Cancel returns to the values as they were before
     // the preset was applied.
     setOptionsEnabledforPreset(false);
   }

   /**
    * Builds a one-row panel with the checkbox in column 0 and the swatch in column 1, both
    * anchored top-left. The swatch gets an 8-pixel top and 3-pixel left inset, against the
    * checkbox's 2-pixel top.
    */
   private JPanel AddColor(TGC_TCheckBox aCheckbox,JPanel aPatch)
   {
      JPanel panel = new JPanel();
     
      GridBagLayout gblayout = new GridBagLayout();
      panel.setLayout(gblayout);
      GridBagConstraints gbc = new GridBagConstraints();
      
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(2,0, 0, 0);
      gbc.anchor = GridBagConstraints.NORTHWEST;
      // setConstraints stores a copy, so gbc can be changed for the swatch without moving the
      // checkbox.
      gblayout.setConstraints(aCheckbox,gbc);
      panel.add(aCheckbox);   
      
      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.insets = new Insets(8,3, 0, 0);
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gblayout.setConstraints(aPatch,gbc);
      panel.add(aPatch); 
      return panel;
      
   }
  
   /**
    * Two equal cells with 5-pixel gaps. On Mac the order is Cancel then OK; elsewhere it is OK
    * then Cancel.
    */
   private JPanel ButtonsGroup()
   {
      JPanel panButtons = new JPanel(new GridLayout(1, 2, 5, 5));

      if (BG_TUtils.RunningOnMac())
      {
         panButtons.add(iButton_Cancel);
         panButtons.add(iButton_OK);
      }
      else
      {
         panButtons.add(iButton_OK);
         panButtons.add(iButton_Cancel);
      }
      return panButtons;
   }
   
   /**
    * <!-- buildpanel -->
    * <p>Buildup the panel with the tolerance fields.</p>
    */
   
   private void buildpanel()
   {
      // Lays out a two-column grid. Column 0 holds headings, checkboxes and separators, and column
      // 1 holds the numeric fields. Each section first fills the left column downwards, then
      // rewinds gridy to a saved row so every field lands on the same row as its checkbox.
      // setLayout and add on a JDialog go to its content pane.
      setMinimumSize(new Dimension(290,700));
      
      
      GridBagLayout gblayout = new GridBagLayout();
      setLayout(gblayout);
      // One constraints object is reused for every component below. This works because
      // setConstraints keeps its own copy each time.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(5,15,5,5);
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = 1;
      // With weightx 1 on both columns, GridBagLayout splits any extra width evenly between them.
      gbc.weightx = 1;

      // Built first but added last, on the bottom row.
      JPanel  panelButtons = ButtonsGroup();
      
    
// Tolerances tab Start     
      
      JSeparator jSeparatorAverage = new JSeparator(SwingConstants.HORIZONTAL);
      JSeparator jSeparatorPrimary = new JSeparator(SwingConstants.HORIZONTAL);
      JSeparator jSeparatorHue     = new JSeparator(SwingConstants.HORIZONTAL);
      JSeparator jSeparatorTone    = new JSeparator(SwingConstants.HORIZONTAL);
      JSeparator jSeparatorChroma  = new JSeparator(SwingConstants.HORIZONTAL);
     
       // General Tolerances
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(8, 15, 8, 5);
      gblayout.setConstraints(iLabel_General,gbc);
      add(iLabel_General);  
          
      gbc.insets = new Insets(0,15, 0, 5);
      gbc.gridy++;
      // Saves the first checkbox row, row 1 here, since the heading took row 0, so the value
      // column can restart at it.
      int lGrayPatchesRow = gbc.gridy;
      gblayout.setConstraints(iChB_Average_dE_over_all_patches,gbc);
      add(iChB_Average_dE_over_all_patches);
      gbc.gridy ++;
      gblayout.setConstraints(iChB_Max_dE_over_all_patches, gbc);
      add(iChB_Max_dE_over_all_patches);
      gbc.gridy ++;
      gblayout.setConstraints(iChB_OuterGamut,gbc);
      add(iChB_OuterGamut);
      gbc.gridy ++;
      gblayout.setConstraints(iChB_Peak95Pro,gbc);
      add(iChB_Peak95Pro);
      gbc.gridy ++;
      // Paper white goes in as a sub-panel with its white swatch, so row 5 holds that panel rather
      // than the bare checkbox.
      JPanel panelWhite = AddColor(iChB_Paper_white, iWhitePatch);     
      gblayout.setConstraints(panelWhite, gbc);
      add(panelWhite);  
      
      // Value column: no left inset, 15 pixels on the right, anchored top-right. gridx becomes 1
      // and gridy goes back to row 1, so the five fields sit on rows 1 to 5 beside their boxes.
      gbc.insets = new Insets(0, 0, 0, 15);
      gbc.anchor = GridBagConstraints.NORTHEAST;
      gbc.gridx ++;
      gbc.gridy = lGrayPatchesRow;
      gblayout.setConstraints(iAverage_dE_over_all_patches,gbc);
      add(iAverage_dE_over_all_patches);
      gbc.gridy ++;
      gblayout.setConstraints(iMax_dE_over_all_patches, gbc);
      add(iMax_dE_over_all_patches);
      gbc.gridy ++;
      gblayout.setConstraints(iOuterGamut,gbc);
      add(iOuterGamut);
      gbc.gridy++;
      gblayout.setConstraints(iPeak95Pro,gbc);
      add(iPeak95Pro);
      gbc.gridy++;
      gblayout.setConstraints(iPaper_white,gbc);
      add(iPaper_white);
      
      // Row 6. The separator spans both columns, and fill switches to HORIZONTAL so it does not
      // stretch vertically.
      gbc.gridy ++;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets = new Insets(8, 15, 8, 5);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gblayout.setConstraints(jSeparatorAverage,gbc);
      add(jSeparatorAverage);
      
      // primary tolerances
      gbc.gridwidth = 1;
      gbc.gridy ++;
      gbc.fill =  GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(8, 15, 8, 5);
      gbc.gridx = 0;
      gblayout.setConstraints(iLabel_Primary,gbc);
      add(iLabel_Primary);  
          
      gbc.insets = new Insets(0,15, 0, 5);
      gbc.gridy ++;
      // Average CMYK takes row 8 and the four colored sub-panels take rows 9 to 12. The value
      // column restarts at row 8 in the same order, and the separator follows on row 13.
      int lCyanPatchesRow = gbc.gridy;
      gblayout.setConstraints(iChB_Average_dE_over_CMYK_patches,gbc);
      add(iChB_Average_dE_over_CMYK_patches);
      gbc.gridy ++;
      JPanel panelCyan = AddColor(iChB_Cyan, iCyanPatch);
      gblayout.setConstraints(panelCyan, gbc);
      add(panelCyan);
      gbc.gridy ++;
      JPanel panelMagenta = AddColor(iChB_Magenta, iMagentaPatch);
      gblayout.setConstraints(panelMagenta, gbc);
      add(panelMagenta);
      gbc.gridy ++;
      JPanel panelYellow = AddColor( iChB_Yellow, iYellowPatch); 
      gblayout.setConstraints(panelYellow, gbc);
      add(panelYellow);
      gbc.gridy ++;
      JPanel panelBlack = AddColor(iChB_Black, iBlackPatch);
      gblayout.setConstraints(panelBlack, gbc);
      add(panelBlack); 
          
      gbc.insets = new Insets(0, 0, 0, 15);
      gbc.anchor = GridBagConstraints.NORTHEAST;
      gbc.gridx ++;
      gbc.gridy = lCyanPatchesRow;
      gblayout.setConstraints(iAverage_dE_over_CMYK_patches,gbc);
      add(iAverage_dE_over_CMYK_patches);
      gbc.gridy ++;
      gblayout.setConstraints(iCyan,gbc);
      add(iCyan);
      gbc.gridy ++;
      gblayout.setConstraints(iMagenta,gbc);
      add(iMagenta);
      gbc.gridy ++;
      gblayout.setConstraints(iYellow,gbc);
      add(iYellow);
      gbc.gridy ++;
      gblayout.setConstraints(iBlack,gbc);
      add(iBlack);
      
      gbc.gridy ++;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets = new Insets(8, 15, 8, 5);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gblayout.setConstraints(jSeparatorPrimary,gbc);
      add(jSeparatorPrimary);

       // hue tolerances
      gbc.gridwidth = 1;
      gbc.gridy ++;
      gbc.fill =  GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(8, 15, 8, 5);
      gbc.gridx = 0;
      gblayout.setConstraints(iLabel_Hue,gbc);
      add(iLabel_Hue);  
    
      gbc.insets = new Insets(0,15, 0, 5);    
      gbc.gridy ++;
      // The Hue heading is on row 14, so this saved row is 15. The three hue pairs fill rows 15 to
      // 17, and the separator falls on row 18.
      int lGrayPatchesHueRow = gbc.gridy;
      gblayout.setConstraints(iChB_Max_CMYK_patches_hue,gbc);
      add(iChB_Max_CMYK_patches_hue);
      gbc.gridy ++;
      gblayout.setConstraints(iChB_AverageCMYRGBK_hue, gbc);
      add(iChB_AverageCMYRGBK_hue);
      gbc.gridy ++;
      gblayout.setConstraints(iChB_Max_Gray_patches_hue, gbc);
      add(iChB_Max_Gray_patches_hue);
      
      gbc.insets = new Insets(0, 0, 0, 15);
      gbc.anchor = GridBagConstraints.NORTHEAST;   
      gbc.gridx ++;
      gbc.gridy = lGrayPatchesHueRow;
      gblayout.setConstraints(iMax_CMYK_patches_hue,gbc);
      add(iMax_CMYK_patches_hue);
      gbc.gridy ++;
      gblayout.setConstraints(iAverageCMYRGBK_hue,gbc);
      add(iAverageCMYRGBK_hue);
      gbc.gridy ++;
      gblayout.setConstraints(iMax_Gray_patches_hue, gbc);
      add(iMax_Gray_patches_hue);
      
   
      gbc.gridy ++;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets = new Insets(8, 15, 8, 5);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gblayout.setConstraints(jSeparatorHue,gbc);
      add(jSeparatorHue);
     
      // Tone tolerances
      gbc.gridwidth = 1;
      gbc.gridy ++;
      gbc.fill =  GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(8, 15, 8, 5);
      gbc.gridx = 0;
      gblayout.setConstraints(iLabel_Tone,gbc);
      add(iLabel_Tone); 
          
      gbc.insets = new Insets(0, 15, 0, 5);
      gbc.gridy ++;
      // The Tone heading is on row 19, so its single pair sits on row 20 and its separator on row
      // 21.
      int lPeakRow = gbc.gridy;
      gblayout.setConstraints(iChB_Max_peak_CMYK_tone,gbc);
      add(iChB_Max_peak_CMYK_tone);

      gbc.insets = new Insets(0, 0, 0, 15);
      gbc.anchor = GridBagConstraints.NORTHEAST;    
      gbc.gridx ++;
      gbc.gridy = lPeakRow;

      gblayout.setConstraints(iMax_peak_CMYK_tone,gbc);
      add(iMax_peak_CMYK_tone);
      gbc.gridy ++;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets = new Insets(8, 15, 8, 5);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gblayout.setConstraints(jSeparatorTone,gbc);
      add(jSeparatorTone);
      
      // Chroma tolerances
      gbc.gridwidth = 1;
      gbc.gridy ++;
      gbc.fill =  GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(8, 15, 8, 5);
      gbc.gridx = 0;
      gblayout.setConstraints(iLabel_Chroma,gbc);
      add(iLabel_Chroma); 
      gbc.insets = new Insets(0, 15, 0, 5);    
      gbc.gridy ++;
      // The Chroma heading is on row 22, its pair on row 23, and its separator on row 24.
      int lChromaRow = gbc.gridy;
      gblayout.setConstraints(iChB_DeltaEc_chroma,gbc);
      add(iChB_DeltaEc_chroma); 
      gbc.insets = new Insets(0, 0, 0, 15);
      gbc.anchor = GridBagConstraints.NORTHEAST;
      gbc.gridx ++;
      gbc.gridy = lChromaRow;
      gblayout.setConstraints(iDeltaEc_chroma,gbc);
      add(iDeltaEc_chroma);   

      gbc.gridy ++;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets = new Insets(8, 15, 8, 5);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gblayout.setConstraints(jSeparatorChroma,gbc);
      add(jSeparatorChroma);
   
      
      // Finish
      gbc.gridwidth = 1;
      gbc.gridy ++;
      gbc.fill =  GridBagConstraints.BOTH;
      gbc.gridwidth = 2;  
      gbc.gridx = 0;
      // The second increment puts the buttons on row 26. Row 25 holds no component, so
      // GridBagLayout gives it no height.
      gbc.gridy ++;
      // The buttons span both columns with an 80-pixel left inset, so they sit toward the right
      // edge.
      gbc.insets = new Insets(10, 80, 3, 15);
      gblayout.setConstraints(panelButtons,gbc);
      add(panelButtons);
   }

   
   
   
   /**
    * <!-- convertOptions -->
    *  Converts the PST options to the Tolerance dialog fields.
    */
   private void convertOptions()
   {
                  
      
    // Tolerances tab Start
   
    // General tb
    
      if (iOptionsModel.getOption(sTolerancesAverageAllPatches)  == null) 
         iOptionsModel.setOption(sTolerancesAverageAllPatches, iDefaultValues[0]);
      // For each tolerance, a missing value option gets its iDefaultValues entry and a missing
      // checkbox option gets a fixed state; options that already exist stay untouched. The numeric
      // field is then set from the model. Example: with no outer gamut option, the value becomes
      // slot 11, 0.0, and its box false.
      iAverage_dE_over_all_patches.setValue((Double)iOptionsModel.getOption(sTolerancesAverageAllPatches));
      // The checkbox option is only filled in here and its widget is not touched. The update
      // method refreshes the checkbox widgets afterwards.
      if (iOptionsModel.getOption(sTolerancesAverageAllPatches_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesAverageAllPatches_ChB, true);
      
     
      if (iOptionsModel.getOption(sTolerancesMaxAllPatches)  == null) 
         iOptionsModel.setOption(sTolerancesMaxAllPatches, iDefaultValues[1]);
      iMax_dE_over_all_patches.setValue((Double)iOptionsModel.getOption(sTolerancesMaxAllPatches));
      
      if (iOptionsModel.getOption(sTolerancesMaxAllPatches_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesMaxAllPatches_ChB, true);
     
      
      // Defaults follow iDefaultValues' own order, not toleranceIndex. Outer gamut reads slot 11
      // and peak 95 reads slot 12, both 0.0, which matches their boxes defaulting to false.
      if (iOptionsModel.getOption(sTolerancesOuterGamut)  == null) 
         iOptionsModel.setOption(sTolerancesOuterGamut, iDefaultValues[11]);
      iOuterGamut.setValue((Double)iOptionsModel.getOption(sTolerancesOuterGamut));    
      if (iOptionsModel.getOption(sTolerancesOuterGamut_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesOuterGamut_ChB, false);
      
      if ( iOptionsModel.getOption(sTolerancesPeak95Pro) == null) 
         iOptionsModel.setOption(sTolerancesPeak95Pro,  iDefaultValues[12]);
      iPeak95Pro.setValue((Double)iOptionsModel.getOption(sTolerancesPeak95Pro));
      if (iOptionsModel.getOption(sTolerancesPeak95Pro_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesPeak95Pro_ChB, false);
      
      if (iOptionsModel.getOption(sTolerancesWhite)  == null) 
         iOptionsModel.setOption(sTolerancesWhite, iDefaultValues[2]);
      // Paper white reads slot 2, 3.0, and its box defaults to true.
      iPaper_white.setValue((Double)iOptionsModel.getOption(sTolerancesWhite));
      if (iOptionsModel.getOption(sTolerancesWhite_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesWhite_ChB, true);
      
     
      // primary
      
      if (iOptionsModel.getOption(sTolerancesCyan)  == null) 
         iOptionsModel.setOption(sTolerancesCyan, iDefaultValues[3]);
      // The primaries read slots 3 to 6, giving cyan, magenta and yellow 5.0 and black 5.0, all
      // with boxes true. Average CMYK below reads slot 7, also 5.0.
      iCyan.setValue((Double)iOptionsModel.getOption(sTolerancesCyan));
      if (iOptionsModel.getOption(sTolerancesCyan_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesCyan_ChB, true);
      
      if (iOptionsModel.getOption(sTolerancesMagenta)  == null) 
         iOptionsModel.setOption(sTolerancesMagenta, iDefaultValues[4]);
      iMagenta.setValue((Double)iOptionsModel.getOption(sTolerancesMagenta));
      if (iOptionsModel.getOption(sTolerancesMagenta_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesMagenta_ChB, true);
      
      if (iOptionsModel.getOption(sTolerancesYellow)  == null) 
         iOptionsModel.setOption(sTolerancesYellow, iDefaultValues[5]);
      iYellow.setValue((Double)iOptionsModel.getOption(sTolerancesYellow));
      if (iOptionsModel.getOption(sTolerancesYellow_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesYellow_ChB, true);
      
      if (iOptionsModel.getOption(sTolerancesBlack)  == null) 
         iOptionsModel.setOption(sTolerancesBlack, iDefaultValues[6]);
      iBlack.setValue((Double)iOptionsModel.getOption(sTolerancesBlack));
      if (iOptionsModel.getOption(sTolerancesBlack_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesBlack_ChB, true);
      
      if (iOptionsModel.getOption(sTolerancesAverageCMYKPatches)  == null) 
         iOptionsModel.setOption(sTolerancesAverageCMYKPatches, iDefaultValues[7]);
      iAverage_dE_over_CMYK_patches.setValue((Double)iOptionsModel.getOption(sTolerancesAverageCMYKPatches));
      if (iOptionsModel.getOption(sTolerancesAverageCMYKPatches_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesAverageCMYKPatches_ChB, true);
      
      // hue tolerances
      
      if (iOptionsModel.getOption(sTolerancesMaxCMYKPatches)  == null) 
         iOptionsModel.setOption(sTolerancesMaxCMYKPatches, iDefaultValues[8]);
      // Max CMYK hue reads slot 8, 2.5. Max gray further down reads slot 9, 1.5. Both boxes
      // default to true.
      iMax_CMYK_patches_hue.setValue((Double)iOptionsModel.getOption(sTolerancesMaxCMYKPatches));
      if (iOptionsModel.getOption(sTolerancesMaxCMYKPatches_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesMaxCMYKPatches_ChB, true);
      
      if (iOptionsModel.getOption(sTolerancesAverageCMYRGBK_hue)  == null) 
         iOptionsModel.setOption(sTolerancesAverageCMYRGBK_hue, iDefaultValues[13]);
      // Average CMYRGBK hue reads slot 13, 0.0, and its box defaults to false.
      iAverageCMYRGBK_hue.setValue((Double)iOptionsModel.getOption(sTolerancesAverageCMYRGBK_hue));
      if (iOptionsModel.getOption(sTolerancesAverageCMYRGBK_hue_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesAverageCMYRGBK_hue_ChB, false);
      
      if (iOptionsModel.getOption(sTolerancesMaxGrayPatches)  == null) 
         iOptionsModel.setOption(sTolerancesMaxGrayPatches, iDefaultValues[9]);
      iMax_Gray_patches_hue.setValue((Double)iOptionsModel.getOption(sTolerancesMaxGrayPatches));
      if (iOptionsModel.getOption(sTolerancesMaxGrayPatches_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesMaxGrayPatches_ChB, true);
      
     
      // Tone tolerances
      if (iOptionsModel.getOption(sTolerancesMaxPeakCMYK)  == null) 
         iOptionsModel.setOption(sTolerancesMaxPeakCMYK,iDefaultValues[10]);
      // Tone and chroma read slots 10 and 14, both 0.0, with boxes false, so on a fresh model
      // these two start unchecked.
      iMax_peak_CMYK_tone.setValue((Double)iOptionsModel.getOption(sTolerancesMaxPeakCMYK));
      if (iOptionsModel.getOption(sTolerancesMaxPeakCMYK_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesMaxPeakCMYK_ChB, false);
      
      
      // chroma tolerance
      if (iOptionsModel.getOption(sTolerancesDeltaEc_chroma)  == null) 
         iOptionsModel.setOption(sTolerancesDeltaEc_chroma, iDefaultValues[14]);
      iDeltaEc_chroma.setValue((Double)iOptionsModel.getOption(sTolerancesDeltaEc_chroma));
      
      if (iOptionsModel.getOption(sTolerancesDeltaEc_chroma_ChB)  == null) 
         iOptionsModel.setOption(sTolerancesDeltaEc_chroma_ChB, false);
   }
   
   /**
    * <!-- setOptionsEnabledforPreset -->
    *  Applies the saved values or the tolerances of the selected preset to the options.
    */
   
   public void setOptionsEnabledforPreset(boolean usecustom)
   {
      // With usecustom true it reapplies iSavedValues. Otherwise it fetches the preset named
      // iPresetName from the CMS proxy, but returns at once, changing nothing, if that name is
      // custom in any case. For each of the fifteen values it then sets the checkbox option to
      // value != 0, enables the field on the same test, and stores the value.
      Hashtable <String, Double> toleranceValues;

      Double [] Tolerances;
       
      Tolerances = new  Double[15];
   
      if (usecustom)
      {
         // Slot i of the copy becomes slot i here, because iSavedValues was filled in the same
         // order as the writes below.
         for (int i = 0; i< iSavedValues.length; i++)
            Tolerances[i] = iSavedValues[i];
      }
      else
      {
         
         // For a custom selection nothing is fetched and the current values stay as they are.
         if (iPresetName.toLowerCase().equals("custom")) 
            return;
         
       
         toleranceValues = null;
         try
         {
            // Exceptions from the lookup are printed. The table is then read below by the names in
            // toleranceIndex.
            toleranceValues = iCMSProxy.GetVerificationPresetTolerances(iPresetName);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
        
         for ( int i = 0;i<15;i++)
           {
           // A name missing from the table counts as 0.0, which below unchecks that tolerance and
           // disables its field. Example: a table without DeltaT leaves slot 13 at zero, so max
           // peak CMYK tone ends up unchecked.
           if (!toleranceValues.containsKey(toleranceIndex[i]))
              Tolerances[i] = 0.00000;
           else
              Tolerances[i] = toleranceValues.get(toleranceIndex[i]);
           }
      }
      // Comparing the Double with 0 unboxes it, so 0.0 and -0.0 both count as off and 0.01 counts
      // as on. The slot order here fixes what each index means: 5 is average CMYK, 10 max CMYK
      // hue, 13 max peak tone.
      iOptionsModel.setOption(sTolerancesAverageAllPatches_ChB , Tolerances[0] != 0 );
      iAverage_dE_over_all_patches.setEnabled(Tolerances[0] != 0);
      iOptionsModel.setOption(sTolerancesAverageAllPatches,Tolerances[0]);
          
      iOptionsModel.setOption(sTolerancesMaxAllPatches_ChB ,Tolerances[1] != 0);
      iMax_dE_over_all_patches.setEnabled(Tolerances[1] != 0);
      iOptionsModel.setOption(sTolerancesMaxAllPatches,Tolerances[1]);
         
      iOptionsModel.setOption(sTolerancesOuterGamut_ChB, Tolerances[2] != 0);
      iOuterGamut.setEnabled(Tolerances[2] != 0);
      iOptionsModel.setOption(sTolerancesOuterGamut,Tolerances[2]);
         
      iOptionsModel.setOption(sTolerancesPeak95Pro_ChB, Tolerances[3] != 0);
      iPeak95Pro.setEnabled(Tolerances[3] != 0);
      iOptionsModel.setOption(sTolerancesPeak95Pro,Tolerances[3]);
         
      iOptionsModel.setOption(sTolerancesWhite_ChB,  Tolerances[4] != 0);
      iPaper_white.setEnabled(Tolerances[4] != 0);
      iOptionsModel.setOption(sTolerancesWhite,Tolerances[4]);
         
      iOptionsModel.setOption(sTolerancesAverageCMYKPatches_ChB,  Tolerances[5] != 0);
      iAverage_dE_over_CMYK_patches.setEnabled(Tolerances[5] != 0);
      iOptionsModel.setOption(sTolerancesAverageCMYKPatches,Tolerances[5]);
         
      iOptionsModel.setOption(sTolerancesCyan_ChB, Tolerances[6] != 0);
      iCyan.setEnabled(Tolerances[6] != 0);
      iOptionsModel.setOption(sTolerancesCyan,Tolerances[6]);
           
      iOptionsModel.setOption(sTolerancesMagenta_ChB, Tolerances[7] != 0);
      iMagenta.setEnabled(Tolerances[7] != 0);
      iOptionsModel.setOption(sTolerancesMagenta,Tolerances[7]);
           
      iOptionsModel.setOption(sTolerancesYellow_ChB, Tolerances[8] != 0);
      iYellow.setEnabled(Tolerances[8] != 0);
      iOptionsModel.setOption(sTolerancesYellow,Tolerances[8]);
      
      iOptionsModel.setOption(sTolerancesBlack_ChB, Tolerances[9] != 0);
      iBlack.setEnabled(Tolerances[9] != 0);
      iOptionsModel.setOption(sTolerancesBlack,Tolerances[9]);
           
      iOptionsModel.setOption(sTolerancesMaxCMYKPatches_ChB,Tolerances[10] != 0);
      iMax_CMYK_patches_hue.setEnabled(Tolerances[10] != 0);
      iOptionsModel.setOption(sTolerancesMaxCMYKPatches,Tolerances[10]);
           
      iOptionsModel.setOption(sTolerancesAverageCMYRGBK_hue_ChB,Tolerances[11] != 0);
      iAverageCMYRGBK_hue.setEnabled(Tolerances[11] != 0);
      iOptionsModel.setOption(sTolerancesAverageCMYRGBK_hue,Tolerances[11]);
           
      iOptionsModel.setOption(sTolerancesMaxGrayPatches_ChB,Tolerances[12] != 0);
      iMax_Gray_patches_hue.setEnabled(Tolerances[12] != 0);
      iOptionsModel.setOption(sTolerancesMaxGrayPatches,Tolerances[12]);
           
      iOptionsModel.setOption(sTolerancesMaxPeakCMYK_ChB, Tolerances[13] != 0);
      iMax_peak_CMYK_tone.setEnabled(Tolerances[13] != 0);
      iOptionsModel.setOption(sTolerancesMaxPeakCMYK,Tolerances[13]);
                
      
      iOptionsModel.setOption(sTolerancesDeltaEc_chroma_ChB, Tolerances[14] != 0);
      iDeltaEc_chroma.setEnabled(Tolerances[14] != 0);
      iOptionsModel.setOption(sTolerancesDeltaEc_chroma,Tolerances[14]);
   }
   
   /**
    * Acts only when the property name is one of the _ChB keys; any other name matches no branch
    * and does nothing. It reads the box's new state, then either disables the field and stores
    * 0.0, or enables it and stores the iDefaultValues entry, so re-checking replaces any value
    * typed earlier. Example: unchecking cyan stores 0.0, and checking it again stores slot 3, 5.0.
    */
   public void setOptionsEnabledforID(String id)
   {
  
      if (id.equals(sTolerancesAverageAllPatches_ChB))
      {
         // The cast unboxes the option, so at this point it must hold a Boolean; a null option
         // throws NullPointerException here.
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesAverageAllPatches_ChB) )
         {
            iAverage_dE_over_all_patches.setEnabled(false);
            iOptionsModel.setOption(sTolerancesAverageAllPatches, (Double) 0.0000);
           
         }
         else
         {
            iAverage_dE_over_all_patches.setEnabled(true);
            iOptionsModel.setOption(sTolerancesAverageAllPatches, iDefaultValues[0]);
         }
      }
      
      if (id.equals(sTolerancesMaxAllPatches_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesMaxAllPatches_ChB) )
         {
            iMax_dE_over_all_patches.setEnabled(false);
            iOptionsModel.setOption(sTolerancesMaxAllPatches, (Double) 0.0000);
         }
         else
         {
            iMax_dE_over_all_patches.setEnabled(true);
            iOptionsModel.setOption(sTolerancesMaxAllPatches, iDefaultValues[1]);
         }
      }
      
      if (id.equals(sTolerancesOuterGamut_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesOuterGamut_ChB) )
         {
            iOuterGamut.setEnabled(false);
            iOptionsModel.setOption(sTolerancesOuterGamut, (Double) 0.0000);
         }
         else
         {
            iOuterGamut.setEnabled(true);
            // Re-checking outer gamut restores slot 11, which is 0.0.
            iOptionsModel.setOption(sTolerancesOuterGamut, iDefaultValues[11]);
         }
      }
      
      if (id.equals(sTolerancesPeak95Pro_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesPeak95Pro_ChB) )
         {
            iPeak95Pro.setEnabled(false);
            iOptionsModel.setOption(sTolerancesPeak95Pro, (Double) 0.0000);
         }
         else
         {
            iPeak95Pro.setEnabled(true);
            // Re-checking peak 95 restores slot 12, which is 0.0.
            iOptionsModel.setOption(sTolerancesPeak95Pro, iDefaultValues[12]);
         }
      }
      
      if (id.equals(sTolerancesWhite_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesWhite_ChB) )
         {
            iPaper_white.setEnabled(false);
            iOptionsModel.setOption(sTolerancesWhite, (Double) 0.0000);
         }
         else
         {
            iPaper_white.setEnabled(true);
            iOptionsModel.setOption(sTolerancesWhite, iDefaultValues[2]);
         }
      }
      
      if (id.equals(sTolerancesCyan_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesCyan_ChB) )
         {
            iCyan.setEnabled(false);
            iOptionsModel.setOption(sTolerancesCyan, (Double) 0.0000);
         }
         else
         {
            iCyan.setEnabled(true);
            iOptionsModel.setOption(sTolerancesCyan, iDefaultValues[3]);
         }
      }
      
      if (id.equals(sTolerancesMagenta_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesMagenta_ChB) )
         {
            iMagenta.setEnabled(false);
            iOptionsModel.setOption(sTolerancesMagenta, (Double) 0.0000);
         }
         else
         {
            iMagenta.setEnabled(true);
            iOptionsModel.setOption(sTolerancesMagenta, iDefaultValues[4]);
         }
      }
      
      if (id.equals(sTolerancesYellow_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesYellow_ChB) )
         {
            iYellow.setEnabled(false);
            iOptionsModel.setOption(sTolerancesYellow, (Double) 0.0000);
         }
         else
         {
            iYellow.setEnabled(true);
            iOptionsModel.setOption(sTolerancesYellow, iDefaultValues[5]);
         }
      }
      
      if (id.equals(sTolerancesBlack_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesBlack_ChB) )
         {
            iBlack.setEnabled(false);
            iOptionsModel.setOption(sTolerancesBlack, (Double) 0.0000);
         }
         else
         {
            iBlack.setEnabled(true);
            iOptionsModel.setOption(sTolerancesBlack, iDefaultValues[6]);
         }
      }
      
      if (id.equals(sTolerancesAverageCMYKPatches_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesAverageCMYKPatches_ChB) )
         {
            iAverage_dE_over_CMYK_patches.setEnabled(false);
            iOptionsModel.setOption(sTolerancesAverageCMYKPatches, (Double) 0.0000);
         }
         else
         {
            iAverage_dE_over_CMYK_patches.setEnabled(true);
            iOptionsModel.setOption(sTolerancesAverageCMYKPatches, iDefaultValues[7]);
         }
      }
      
      if (id.equals(sTolerancesMaxCMYKPatches_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesMaxCMYKPatches_ChB) )
         {
            iMax_CMYK_patches_hue.setEnabled(false);
            iOptionsModel.setOption(sTolerancesMaxCMYKPatches, (Double) 0.0000);
         }
         else
         {
            iMax_CMYK_patches_hue.setEnabled(true);
            iOptionsModel.setOption(sTolerancesMaxCMYKPatches, iDefaultValues[8]);
         }
      }   
      
      if (id.equals(sTolerancesAverageCMYRGBK_hue_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesAverageCMYRGBK_hue_ChB) )
         {
            iAverageCMYRGBK_hue.setEnabled(false);
            iOptionsModel.setOption(sTolerancesAverageCMYRGBK_hue, (Double) 0.0000);
         }
         else
         {
            iAverageCMYRGBK_hue.setEnabled(true);
            // Re-checking average CMYRGBK hue restores slot 13, which is 0.0.
            iOptionsModel.setOption(sTolerancesAverageCMYRGBK_hue, iDefaultValues[13]);
         }
      }
      
      if (id.equals(sTolerancesMaxGrayPatches_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesMaxGrayPatches_ChB) )
         {
            iMax_Gray_patches_hue.setEnabled(false);
            iOptionsModel.setOption(sTolerancesMaxGrayPatches, (Double) 0.0000);
         }
         else
         {
            iMax_Gray_patches_hue.setEnabled(true);
            iOptionsModel.setOption(sTolerancesMaxGrayPatches, iDefaultValues[9]);
         }
      }
      
      if (id.equals(sTolerancesMaxPeakCMYK_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesMaxPeakCMYK_ChB) )
         {
            iMax_peak_CMYK_tone.setEnabled(false);
            iOptionsModel.setOption(sTolerancesMaxPeakCMYK, (Double) 0.0000);
         }
         else 
         {
            iMax_peak_CMYK_tone.setEnabled(true);
            // Re-checking max peak tone restores slot 10, and DeltaEc below restores slot 14, both
            // 0.0.
            iOptionsModel.setOption(sTolerancesMaxPeakCMYK, iDefaultValues[10]);
         }
      }
      
      if (id.equals(sTolerancesDeltaEc_chroma_ChB))
      {
         if ( !(Boolean)iOptionsModel.getOption(sTolerancesDeltaEc_chroma_ChB) )
         {
            iDeltaEc_chroma.setEnabled(false);
            iOptionsModel.setOption(sTolerancesDeltaEc_chroma, (Double) 0.0000);
         }
         else
         {
            iDeltaEc_chroma.setEnabled(true);
            iOptionsModel.setOption(sTolerancesDeltaEc_chroma, iDefaultValues[14]);
         }
      }
      

   }
   
   /**
    * <!-- update -->
    *  updates field panel.
    */
   public void update()
   {
      
      // The preset name is taken only when the option exists, so a missing option keeps the
      // previous name. The method then fills missing options and refreshes every widget from the
      // model.
      if (iOptionsModel.getOption("VerificationPresetGUI") != null)
         iPresetName = iOptionsModel.getOption("VerificationPresetGUI").toString();
      
      
      // Runs before the widget refreshes, so each widget refreshes from an option that has already
      // been filled in.
      convertOptions();
      
      //tab tolerances
      
      iChB_Average_dE_over_all_patches.update();
      // Each checkbox and its numeric field are refreshed as a pair.
      iAverage_dE_over_all_patches.update();
      
      iChB_Max_dE_over_all_patches.update();
      iMax_dE_over_all_patches.update();
            
      iChB_OuterGamut.update();
      iOuterGamut.update();
           
      iChB_Peak95Pro.update();
      iPeak95Pro.update();
         
      iChB_Paper_white.update();
      iPaper_white.update();
       
      iChB_Cyan.update();
      iCyan.update();
           
      iChB_Magenta.update();
      iMagenta.update();
           
      iChB_Yellow.update();
      iYellow.update();
          
      iChB_Black.update();
      iBlack.update();

      iChB_Average_dE_over_CMYK_patches.update();
      iAverage_dE_over_CMYK_patches.update();
          
      iChB_Max_CMYK_patches_hue.update();
      iMax_CMYK_patches_hue.update();
          
      iChB_AverageCMYRGBK_hue.update();
      iAverageCMYRGBK_hue.update();
    
      iChB_Max_Gray_patches_hue.update();
      iMax_Gray_patches_hue.update();
          
      iChB_Max_peak_CMYK_tone.update();
      iMax_peak_CMYK_tone.update();
          
      iChB_DeltaEc_chroma.update();
      iDeltaEc_chroma.update();

     
   }
   
   public void launch( )
   {
      // Fills missing options and sets the numeric fields, without the per-widget refresh that
      // update adds.
      convertOptions();
   }
   
   /**
    * <!-- Do OK -->
    * <p> Do the OK button </p>
    */
   
   public void do_OK()
   {
      // Fills any missing options and hides the dialog. If a change came in while a named preset
      // was selected, it renames the selection to Custom. An exception from convertOptions skips
      // the hide and is caught silently, leaving the dialog shown.
      try
      {
         convertOptions();    
         setVisible(false);
         // If this change reaches ModelListener, its custom check keeps it from loading a preset.
         if (iChangedSettings)
            iOptionsModel.setOption("VerificationPresetGUI", new String ("Custom"));
      
         // Clears the flag, so the next session starts unchanged unless startUsingPanel or
         // ModelListener says otherwise.
         iChangedSettings = false;
      }
      catch (Exception e)
      {
      }
   }
   /**
    * <!-- Do Cancel-->
    * <p> Do the Cancel Tolerances button </p>
    */
   public void do_Cancel()
   {
      // Hides the dialog, drops the change flag and writes back the copy made by startUsingPanel.
      // Each checkbox is re-derived from whether its saved value is nonzero.
      setVisible(false);
      iChangedSettings = false;
      setOptionsEnabledforPreset(true);
      
   }
   
   /**
    * Only mouseClicked acts: it hides the dialog and leaves the options and iChangedSettings as
    * they are. The other four methods are empty because MouseListener requires them.
    */
   class ClickListener implements MouseListener
   {
      public void mouseClicked(MouseEvent e)
      {
         setVisible(false);
      }
       
      public void mouseEntered(MouseEvent e)
      {
       
      }
       
      public void mouseReleased(MouseEvent e)
      {
         
      }
       
      public void mousePressed(MouseEvent e)
      {
        
      }
       
      public void mouseExited(MouseEvent e)
      {
         
      }
   }

   /**
    * <!-- DialogButtonListener -->
    * <p>listen to the buttons pressed on this dialog</p>
    */
   
   class DialogButtonListener implements ActionListener
   {
      /**
       * Compares the event source by reference with the two button fields. An exception from
       * either handler is caught and dropped.
       */
      public void actionPerformed(ActionEvent e) 
      {
         try
         {
            if (e.getSource() == iButton_OK) 
            {
               do_OK();
            }
            
            else if (e.getSource() == iButton_Cancel) 
            {
               do_Cancel();
            }
         }
         catch (Exception exception)
         {
            
         }
      }
   }
   
 
   /**
    * <!-- ModelListener -->
    * <p>listen to the model and update the screen accordingly</p>
    */
   
   public class ModelListener implements PropertyChangeListener
   {
      /**
       * Runs for every model property change. A change to VerificationPresetGUI that names a
       * preset other than custom stores that name and loads its tolerances. Next, while the
       * selection is a preset other than custom, any change sets iChangedSettings; selecting a
       * named preset therefore sets the flag too. Last, the property name goes to
       * setOptionsEnabledforID and the whole panel is refreshed.
       */
      public void propertyChange(PropertyChangeEvent ev) 
      {
         String propName = ev.getPropertyName();
         try
         {
            // toLowerCase makes Custom, CUSTOM and custom all count as the custom selection,
            // matching the test in setOptionsEnabledforPreset.
            if (propName.equals("VerificationPresetGUI"))
            {
              if (   iOptionsModel.getOption("VerificationPresetGUI") != null && 
            		  !iOptionsModel.getOption("VerificationPresetGUI").toString().toLowerCase().equals("custom"))
               {
                  iPresetName = iOptionsModel.getOption("VerificationPresetGUI").toString();
                  setOptionsEnabledforPreset(false);
               }
                
               
            } 
            
            // This flag is what do_OK later turns into a Custom selection.
            if (  iOptionsModel.getOption("VerificationPresetGUI") != null &&
                  !iOptionsModel.getOption("VerificationPresetGUI").toString().toLowerCase().equals("custom"))
               iChangedSettings = true;
          

            // Only names equal to a _ChB key have any effect there. Value keys and the preset key
            // pass through unchanged.
            setOptionsEnabledforID(propName);
            update();
         } 
         catch (Exception e)
         {
            // An exception is printed and the remaining steps for this event are skipped,
            // including the refresh.
            e.printStackTrace();
         }
     }
   }
}
