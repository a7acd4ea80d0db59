/*
 * Builds the compression options tab as a Swing panel with four titled sub-panels (general,
 * contones, bitmaps, text) on a two-by-two grid, and gives each widget the shared options model
 * and an option key. update() fills in missing resolution values and splits the stored contone
 * code colorcomp into a method and a quality for display. It then rebuilds the method list for the
 * PDF version, refreshes the widgets and sets their enabled states last. The inner listener reacts
 * to model property changes by name: a change of the displayed method or quality is folded back
 * into colorcomp and copied to grayscalecomp, and changes of bitmap mode, downsampling or
 * optimization re-run the enable logic. The static tables pair each stored integer with a caption
 * by list position.
 */
package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * <p>Description: This class describes the panel for the setting of the compression options </p>
 */

public class PDFXOut_TCompressionPanel extends JPanel {

  /**
   * Shared by every grid cell here and in the sub-panels: no top gap, five pixels left, two below
   * and one right.
   */
  private static final Insets DEFAULT_INSETS = new Insets(0,5,2,1);
  
  /**
   * The options store that every widget is built with; update() and the listener read and write it
   * by option key.
   */
  private PDFXOut_TOptionsModel iModel;
  
  private TGC_TCheckBox         iChB_optCompression;
  private TGC_TCheckBox         iChB_cropimages;
  /**
   * Stores 2, 1 or 0 under the option key "hex", even though that key holds any of the three
   * encodings.
   */
  private TGC_TComboBox         iCB_encoding;
  
  private TGC_TCheckBox         iChB_bitmap;
  private TGC_NumericUnitEditField iNEU_bitmap;
  private TGC_TComboBox         iCB_bitmaps;
  
  private TGC_TCheckBox         iChB_contone;
  private TGC_NumericUnitEditField iNEU_contone;
  /**
   * Shows only the compression method under "colorcompGUI"; a JPEG quality folded into colorcomp
   * is split off into iCB_jpeg.
   */
  private TGC_TComboBox         iCB_contones;
  /**
   * Shows either the JPEG or the JPEG 2000 quality list, swapped by setJpegComboBox; both lists
   * store into the single option "jpeg2000quality".
   */
  private TGC_TComboBox         iCB_jpeg;
  /**
   * Contone method codes including 12 (JPEG 2000); each entry pairs by index with sContones7, so
   * both must keep the same length and order.
   */
  private static final Vector<Integer> vContones7;
  private static final String []       sContones7;
  /**
   * Same codes as vContones7 without 12, used when the PDF version is neither 12 nor 13; 10 sits
   * at index 4 here but at index 5 in the seven-entry list.
   */
  private static final Vector<Integer> vContones6;
  private static final String []       sContones6;
  /**
   * JPEG qualities 9 down to 3, which are also the colorcomp codes meaning JPEG at that quality;
   * index 3 holds 6, the fallback used by saveJPEG and setJpegComboBox.
   */
  private static final Vector<Integer> vjpeg;
  private static final String []       sjpeg;
  /**
   * JPEG 2000 qualities: 0 paired with the lossless caption, then 5 down to 1; index 3 holds 3.
   */
  private static final Vector<Integer> vjpeg2000;
  private static final String []       sjpeg2000;
  
  /**
   * Kept as a field, unlike the other labels, so that setOptionsEnabled can disable it together
   * with iCB_text.
   */
  private TGC_TLabel            iL_text;
  private TGC_TComboBox         iCB_text;


  static {
    // Registers the localization database before any translate call below; the whole block runs
    // once when the class loads.
    Loc.addDatabase("apdlout");

    vContones7 = new Vector<Integer>(7);
    vContones7.addElement( 0 );
    vContones7.addElement( 1 );
    vContones7.addElement( 2 );
    vContones7.addElement( 3 );
    vContones7.addElement( 12 );
    vContones7.addElement( 10 );
    vContones7.addElement( 11 );
    sContones7 = new String[] {Loc.translate("apdlout.caption.compression.none"),
                               Loc.translate("apdlout.caption.compression.lzw"),
                               Loc.translate("apdlout.caption.compression.lzwdiff"),
                               Loc.translate("apdlout.caption.compression.jpeg"),
                               Loc.translate("apdlout.caption.compression.jpeg2000"),
                               Loc.translate("apdlout.caption.compression.flateZip"),
                               Loc.translate("apdlout.caption.compression.flatediffZip")};

    vContones6 = new Vector<Integer>(6);
    vContones6.addElement( 0 );
    vContones6.addElement( 1 );
    vContones6.addElement( 2 );
    vContones6.addElement( 3 );
    vContones6.addElement( 10 );
    vContones6.addElement( 11 );
    sContones6 = new String[] {Loc.translate("apdlout.caption.compression.none"),
                               Loc.translate("apdlout.caption.compression.lzw"),
                               Loc.translate("apdlout.caption.compression.lzwdiff"),
                               Loc.translate("apdlout.caption.compression.jpeg"),
                               Loc.translate("apdlout.caption.compression.flateZip"),
                               Loc.translate("apdlout.caption.compression.flatediffZip")};

    vjpeg = new Vector<Integer>(7);
    vjpeg.addElement( 9 );
    vjpeg.addElement( 8 );
    vjpeg.addElement( 7 );
    vjpeg.addElement( 6 );
    vjpeg.addElement( 5 );
    vjpeg.addElement( 4 );
    vjpeg.addElement( 3 );
    sjpeg = new String[] {Loc.translate("apdlout.caption.compression.jpeglimited"),  
                          Loc.translate("apdlout.caption.compression.jpeglow"),  
                          Loc.translate("apdlout.caption.compression.jpegstandardlow"),  
                          Loc.translate("apdlout.caption.compression.jpegstandard"),
                          Loc.translate("apdlout.caption.compression.jpegstandardhigh"),
                          Loc.translate("apdlout.caption.compression.jpeghigh"),
                          Loc.translate("apdlout.caption.compression.jpegextreme")};

    vjpeg2000 = new Vector<Integer>(6);
    vjpeg2000.addElement( 0 );
    vjpeg2000.addElement( 5 );
    vjpeg2000.addElement( 4 );
    vjpeg2000.addElement( 3 );
    vjpeg2000.addElement( 2 );
    vjpeg2000.addElement( 1 );
    sjpeg2000 = new String[] {Loc.translate("apdlout.caption.compression.jpeg2000lossless"),  
                              Loc.translate("apdlout.caption.compression.jpeg2000limited"),  
                              Loc.translate("apdlout.caption.compression.jpeg2000low"),  
                              Loc.translate("apdlout.caption.compression.jpeg2000standard"),
                              Loc.translate("apdlout.caption.compression.jpeg2000high"),
                              Loc.translate("apdlout.caption.compression.jpeg2000extreme")};
  }


  /**
   * Registers the model listener, then builds the widgets; no model values are loaded into them
   * here, which is done by update().
   */
  public PDFXOut_TCompressionPanel(PDFXOut_TOptionsModel aModel) throws Exception {
    iModel = aModel;
    iModel.addPropertyChangeListener( new ModelListener() );
    initialize();
  }


  /**
   * The two sub-panels in each row take half of the extra width each, and the third-row filler
   * with weighty 1.0 takes all extra height so the sub-panels stay at the top.
   */
  private void initialize() {

    this.setLayout(new GridBagLayout());

    //
    // first row
    //
    int vRow = 0;

    JPanel vGeneralPanel = createGeneralPanel();
    GridBagConstraints vConstr1 = new GridBagConstraints();
    vConstr1.insets  = DEFAULT_INSETS;
    vConstr1.gridx   = 0;
    vConstr1.gridy   = vRow;
    vConstr1.weightx = 0.5;
    vConstr1.fill    = GridBagConstraints.BOTH;
    this.add( vGeneralPanel, vConstr1 );

    JPanel vContonesPanel = createContonesPanel();
    GridBagConstraints vConstr2 = new GridBagConstraints();
    vConstr2.insets  = DEFAULT_INSETS;
    vConstr2.gridx   = 1;
    vConstr2.gridy   = vRow;
    vConstr2.weightx = 0.5;
    vConstr2.fill    = GridBagConstraints.BOTH;
    this.add( vContonesPanel, vConstr2 );

    //
    // second row
    //
    vRow++;

    JPanel vBitmapsPanel = createBitmapsPanel();
    GridBagConstraints vConstr4 = new GridBagConstraints();
    vConstr4.insets  = DEFAULT_INSETS;
    vConstr4.gridx   = 0;
    vConstr4.gridy   = vRow;
    vConstr4.weightx = 0.5;
    vConstr4.fill    = GridBagConstraints.BOTH;
    this.add( vBitmapsPanel, vConstr4 );

    JPanel vTextPanel = createTextPanel();
    GridBagConstraints vConstr5 = new GridBagConstraints();
    vConstr5.insets  = DEFAULT_INSETS;
    vConstr5.gridx   = 1;
    vConstr5.gridy   = vRow;
    vConstr5.weightx = 0.5;
    vConstr5.fill    = GridBagConstraints.BOTH;
    this.add( vTextPanel, vConstr5 );

    //
    // third row
    //
    vRow++;

    GridBagConstraints vGlueConstr = new GridBagConstraints();
    vGlueConstr.gridx    = 0;
    vGlueConstr.gridy    = vRow;
    vGlueConstr.weighty  = 1.0;
    vGlueConstr.fill     = GridBagConstraints.BOTH;
    JPanel glue = new JPanel();
    add(glue, vGlueConstr);
  }

  private JPanel createGeneralPanel() {

    JPanel aPanel = new JPanel(new GridBagLayout());
    aPanel.setBorder(new TitledBorder( Loc.translate("apdlout.pdf.caption.image.general")));

    int vRow = 0;

    // Spans both columns because this row has no second control, and the next check box does the
    // same.
    iChB_optCompression = new TGC_TCheckBox(iModel, Loc.translate("apdlout.pdf.caption.image.optimizelosslesscomp"), "optimizelosslesscomp");
    GridBagConstraints vConstr1 = new GridBagConstraints();
    vConstr1.insets   = DEFAULT_INSETS;
    vConstr1.gridx    = 0;
    vConstr1.gridy    = vRow;
    vConstr1.gridwidth = 2;
    vConstr1.weightx  = 1.0;
    vConstr1.fill     = GridBagConstraints.HORIZONTAL;
    aPanel.add( iChB_optCompression, vConstr1 );
    vRow++;

    iChB_cropimages = new TGC_TCheckBox(iModel,    Loc.translate("apdlout.pdf.caption.image.cropimages") , "cropimages");
    GridBagConstraints vConstr2 = new GridBagConstraints();
    vConstr2.insets   = DEFAULT_INSETS;
    vConstr2.gridx    = 0;
    vConstr2.gridy    = vRow;
    vConstr2.gridwidth = 2;
    vConstr2.weightx  = 1.0;
    vConstr2.fill     = GridBagConstraints.HORIZONTAL;
    aPanel.add( iChB_cropimages, vConstr2 );
    vRow++;

    TGC_TLabel vL_encoding = new TGC_TLabel( Loc.translate("apdlout.ps.caption.image.encoding") );
    GridBagConstraints vConstrEnc1 = new GridBagConstraints();
    vConstrEnc1.insets   = DEFAULT_INSETS;
    vConstrEnc1.gridx    = 0;
    vConstrEnc1.gridy    = vRow;
    vConstrEnc1.anchor   = GridBagConstraints.WEST;
    aPanel.add( vL_encoding, vConstrEnc1 );

    // Values in display order 2, 1, 0, paired by index with the binary, hex and ASCII85 captions;
    // setOptionEncoding relies on 2 being the binary entry.
    Vector<BG_TUInt32> vEncodingChoices = new Vector<BG_TUInt32>(3);
    vEncodingChoices.addElement( new BG_TUInt32(2L) );
    vEncodingChoices.addElement( new BG_TUInt32(1L) );
    vEncodingChoices.addElement( new BG_TUInt32(0L) );
    String [] sEncodingText = {Loc.translate("apdlout.caption.encoding.binary"),
                               Loc.translate("apdlout.caption.encoding.hex"),
                               Loc.translate("apdlout.caption.encoding.ascii85")};
    iCB_encoding = new TGC_TComboBox(iModel, "hex", vEncodingChoices, sEncodingText);
    vL_encoding.setLabelFor( iCB_encoding );
    GridBagConstraints vConstrEnc2 = new GridBagConstraints();
    vConstrEnc2.insets   = DEFAULT_INSETS;
    vConstrEnc2.gridx    = 1;
    vConstrEnc2.gridy    = vRow;
    vConstrEnc2.weightx  = 1.0;
    vConstrEnc2.fill     = GridBagConstraints.HORIZONTAL;
    aPanel.add( iCB_encoding, vConstrEnc2 );
    vRow++;

    //
    // fill the rest of the config panel with a filler which takes all space
    //
    GridBagConstraints vGlueConstr = new GridBagConstraints();
    vGlueConstr.gridx    = 0;
    vGlueConstr.gridy    = vRow;
    vGlueConstr.weighty  = 1.0;
    vGlueConstr.fill     = GridBagConstraints.BOTH;
    JPanel glue = new JPanel();
    aPanel.add(glue, vGlueConstr);

    return aPanel;
  }


 private JPanel createBitmapsPanel() {

    JPanel aPanel = new JPanel(new GridBagLayout());
    aPanel.setBorder(new TitledBorder(Loc.translate("apdlout.pdf.compression.bitmaps2")));

    int vRow = 0;

    iChB_bitmap = new TGC_TCheckBox(iModel, Loc.translate( "apdlout.caption.subsample.downsample"), "subsamplebitmaps");
    iChB_bitmap.setDisplayName( Loc.translate( "apdlout.pubparam.DownsampleBitmaps") );
    GridBagConstraints vConstr1 = new GridBagConstraints();
    vConstr1.insets   = DEFAULT_INSETS;
    vConstr1.gridx    = 0;
    vConstr1.gridy    = vRow;
    vConstr1.anchor   = GridBagConstraints.WEST;
    aPanel.add(iChB_bitmap, vConstr1);

    // Bitmap downsampling resolution under "lpres", limited to 1 to 3200; update() replaces a zero
    // or missing value before this field is refreshed.
    iNEU_bitmap = new TGC_NumericUnitEditField(iModel, "lpres", null, TGC_NumericUnitEditField.UNITSET_RESOLUTION);
    iNEU_bitmap.setMin(1);
    iNEU_bitmap.setMax(3200);
    iNEU_bitmap.setDisplayName( Loc.translate( "apdlout.pubparam.lpres") );
    GridBagConstraints vConstr2 = new GridBagConstraints();
    vConstr2.insets   = DEFAULT_INSETS;
    vConstr2.gridx    = 1;
    vConstr2.gridy    = vRow;
    vConstr2.anchor   = GridBagConstraints.WEST;
    aPanel.add(iNEU_bitmap, vConstr2);
    vRow++;

    TGC_TLabel vL_comp = new TGC_TLabel(Loc.translate("apdlout.pdf.compression.compression"));
    vL_comp.setDisplayName( Loc.translate( "pdfxout.pubparam.compressionMethodForBitmaps") );
    GridBagConstraints vConstr3 = new GridBagConstraints();
    vConstr3.insets   = DEFAULT_INSETS;
    vConstr3.gridx    = 0;
    vConstr3.gridy    = vRow;
    vConstr3.anchor   = GridBagConstraints.WEST;
    aPanel.add(vL_comp, vConstr3);

    // Codes 0 to 7 in order, so the list index equals the stored value; the eight captions below
    // must stay in the same order.
    Vector<Integer> vChoices = new Vector<Integer>(8);
    for (int i=0; i<8; i++) {
      vChoices.addElement(i);
    }
    String [] sChoices = {Loc.translate("apdlout.caption.compression.none"),
                          Loc.translate("apdlout.caption.compression.ccittGroup3"),
                          Loc.translate("apdlout.caption.compression.ccittGroup4"),
                          Loc.translate("apdlout.caption.compression.runLength"),
                          Loc.translate("apdlout.caption.compression.lzw"),
                          Loc.translate("apdlout.caption.compression.lzwdiff"),
                          Loc.translate("apdlout.caption.compression.flateZip"),
                          Loc.translate("apdlout.caption.compression.flatediffZip")};
    // Stored under "bitmapcomp"; setOptionsEnabled disables it while lossless optimization is on.
    iCB_bitmaps  = new TGC_TComboBox( iModel, "bitmapcomp", vChoices , sChoices);
    vL_comp.setLabelFor( iCB_bitmaps );
    GridBagConstraints vConstr4 = new GridBagConstraints();
    vConstr4.insets   = DEFAULT_INSETS;
    vConstr4.gridx    = 1;
    vConstr4.gridy    = vRow;
    vConstr4.weightx  = 1.0;
    vConstr4.fill     = GridBagConstraints.HORIZONTAL;
    aPanel.add( iCB_bitmaps, vConstr4 );
    vRow++;

    //
    // fill the rest of the config panel with a filler which takes all space
    //
    GridBagConstraints vGlueConstr = new GridBagConstraints();
    vGlueConstr.gridx    = 0;
    vGlueConstr.gridy    = vRow;
    vGlueConstr.weighty  = 1.0;
    vGlueConstr.fill     = GridBagConstraints.BOTH;
    JPanel glue = new JPanel();
    aPanel.add(glue, vGlueConstr);

    return aPanel;
  }

  private JPanel createContonesPanel() {

    JPanel aPanel = new JPanel(new GridBagLayout());
    aPanel.setBorder(new TitledBorder( Loc.translate("apdlout.pdf.compression.contones2")) );

    int vRow = 0;

    // While this option is false, setOptionsEnabled keeps iNEU_contone disabled.
    iChB_contone = new TGC_TCheckBox(iModel, Loc.translate("apdlout.caption.subsample.downsample"),
                                          "subsamplecontones", false);
    iChB_contone.setDisplayName( Loc.translate("apdlout.pubparam.DownsampleContones") );
    GridBagConstraints vConstr1 = new GridBagConstraints();
    vConstr1.insets   = DEFAULT_INSETS;
    vConstr1.gridx    = 0;
    vConstr1.gridy    = vRow;
    vConstr1.anchor   = GridBagConstraints.WEST;
    aPanel.add(iChB_contone, vConstr1);

    // Contone downsampling resolution under "ctres", limited to 1 to 3200 and refreshed again by
    // the listener when a resolution-related option changes.
    iNEU_contone = new TGC_NumericUnitEditField(iModel, "ctres", null, TGC_NumericUnitEditField.UNITSET_RESOLUTION);
    iNEU_contone.setMin(1);
    iNEU_contone.setMax(3200);
    iNEU_contone.setDisplayName( Loc.translate("apdlout.pubparam.ctres") );
    GridBagConstraints vConstr2 = new GridBagConstraints();
    vConstr2.insets   = DEFAULT_INSETS;
    vConstr2.gridx    = 1;
    vConstr2.gridy    = vRow;
    vConstr2.weightx  = 1.0;
    vConstr2.anchor   = GridBagConstraints.WEST;
    aPanel.add(iNEU_contone, vConstr2);
    vRow++;

    TGC_TLabel vL_comp = new TGC_TLabel(Loc.translate("apdlout.pdf.compression.compression"));
    vL_comp.setDisplayName( Loc.translate( "pdfxout.pubparam.compressionMethodForContones") );
    GridBagConstraints vConstr3 = new GridBagConstraints();
    vConstr3.insets   = DEFAULT_INSETS;
    vConstr3.gridx    = 0;
    vConstr3.gridy    = vRow;
    vConstr3.anchor   = GridBagConstraints.WEST;
    aPanel.add(vL_comp, vConstr3);

    // Starts with the seven-entry list; setJPEG2000Option swaps in the six-entry list for PDF
    // versions other than 12 and 13.
    iCB_contones  = new TGC_TComboBox(
      iModel, "colorcompGUI", vContones7, sContones7);
    vL_comp.setLabelFor( iCB_contones );
    GridBagConstraints vConstr4 = new GridBagConstraints();
    vConstr4.insets   = DEFAULT_INSETS;
    vConstr4.gridx    = 1;
    vConstr4.gridy    = vRow;
    vConstr4.weightx  = 1.0;
    vConstr4.fill     = GridBagConstraints.HORIZONTAL;
    aPanel.add( iCB_contones, vConstr4 );
    vRow++;

    // Unlabelled row below the method combo; it starts with the JPEG list and setJpegComboBox
    // swaps lists whenever the method changes.
    iCB_jpeg = new TGC_TComboBox(
        iModel, "jpeg2000quality", vjpeg, sjpeg);
    iCB_jpeg.setDisplayName( Loc.translate("pdfxout.pubparam.JPEG2000quality") );
    GridBagConstraints vConstr7 = new GridBagConstraints();
    vConstr7.insets   = DEFAULT_INSETS;
    vConstr7.gridx    = 1;
    vConstr7.gridy    = vRow;
    vConstr7.weightx  = 1.0;
    vConstr7.fill     = GridBagConstraints.HORIZONTAL;
    aPanel.add( iCB_jpeg, vConstr7 );
    vRow++;

    //
    // fill the rest of the config panel with a filler which takes all space
    //
    GridBagConstraints vGlueConstr = new GridBagConstraints();
    vGlueConstr.gridx    = 0;
    vGlueConstr.gridy    = vRow;
    vGlueConstr.weighty  = 1.0;
    vGlueConstr.fill     = GridBagConstraints.BOTH;
    JPanel glue = new JPanel();
    aPanel.add(glue, vGlueConstr);

    return aPanel;
  }

  private JPanel createTextPanel() {
    JPanel aPanel = new JPanel(new GridBagLayout());
    aPanel.setBorder(new TitledBorder( Loc.translate("apdlout.pdf.compression.text2")) );

    int vRow = 0;

    iL_text = new TGC_TLabel(Loc.translate("apdlout.pdf.compression.compression"));
    iL_text.setDisplayName( Loc.translate( "pdfxout.pubparam.compressionMethodForText") );
    GridBagConstraints vConstr2 = new GridBagConstraints();
    vConstr2.insets   = DEFAULT_INSETS;
    vConstr2.gridx    = 0;
    vConstr2.gridy    = vRow;
    vConstr2.anchor   = GridBagConstraints.WEST;
    aPanel.add(iL_text, vConstr2);

    // Codes 0, 1 and 2 in order, so the index equals the value; 2 pairs with the Flate caption.
    Vector<Integer> vChoices = new Vector<Integer>(3);
    vChoices.addElement(0);
    vChoices.addElement(1);
    vChoices.addElement(2);
    String [] sChoices = {Loc.translate("apdlout.caption.compression.none"),
                          Loc.translate("apdlout.caption.compression.lzw"),
                          Loc.translate("apdlout.caption.compression.flateZip")};
    iCB_text = new TGC_TComboBox( iModel, "txtcomp", vChoices, sChoices);
    iL_text.setLabelFor(iCB_text);
    GridBagConstraints vConstr3 = new GridBagConstraints();
    vConstr3.insets   = DEFAULT_INSETS;
    vConstr3.gridx    = 1;
    vConstr3.gridy    = vRow;
    vConstr3.weightx  = 1.0;
    vConstr3.fill     = GridBagConstraints.HORIZONTAL;
    aPanel.add(iCB_text, vConstr3);
    vRow++;

    //
    // fill the rest of the config panel with a filler which takes all space
    //
    GridBagConstraints vGlueConstr = new GridBagConstraints();
    vGlueConstr.gridx    = 0;
    vGlueConstr.gridy    = vRow;
    vGlueConstr.weighty  = 1.0;
    vGlueConstr.fill     = GridBagConstraints.BOTH;
    JPanel glue = new JPanel();
    aPanel.add(glue, vGlueConstr);

    return aPanel;
  }

  /**
   * Static, so the tab title can be read without creating the panel.
   */
  public static String CaptionForTab() {
    return Loc.translate("apdlout.caption.compression");
  }

  /**
   * Call after construction and whenever the model is reloaded; the step order below matters
   * because later steps read options written by earlier ones.
   */
  public void update() {
    Object vVal = iModel.getOption("lpres");
    // A missing, null-marker or zero bitmap resolution turns downsampling off and writes 1219.2 as
    // the resolution; any other value must be a Double or the cast fails.
    if ( vVal == null || BG_TAnyNull.sInstance.equals(vVal) || (((Double)vVal).doubleValue() == 0) ) {
      iModel.setOption("subsamplebitmaps",  Boolean.FALSE);
      iModel.setOption("lpres", Double.valueOf(1219.2));
    }

    vVal = iModel.getOption("ctres");
    // The same repair for contones, with 609.8 as the written resolution.
    if ( vVal == null || BG_TAnyNull.sInstance.equals(vVal) || (((Double)vVal).doubleValue() == 0) ) {
      iModel.setOption("subsamplecontones",  Boolean.FALSE);
      iModel.setOption("ctres", Double.valueOf(609.8));
    }

    iChB_bitmap.update();
    iNEU_bitmap.update();

    iChB_contone.update();
    iNEU_contone.update();

    // loadJPEG runs before setJPEG2000Option because it derives colorcompGUI from colorcomp, and
    // setJPEG2000Option then looks that value up to place the selection.
    loadJPEG();

    setJPEG2000Option();
    iCB_bitmaps.update();

    iCB_text.update();

    // The encoding is forced before its combo refreshes, and setOptionsEnabled runs last so the
    // enabled states reflect every option set above.
    setOptionEncoding();
    iChB_cropimages.update();
    iChB_optCompression.update();
    setOptionsEnabled();
  }


  // 12 selects the JPEG 2000 quality choices, anything else the JPEG ones
  private void setJpegComboBox(int vColorComp, int vQuality) {
    Vector<Integer> vChoices;
    String []       sChoices;
    
    if (vColorComp == 12) {
      vChoices = vjpeg2000;
      sChoices = sjpeg2000;
    }
    else {
      vChoices = vjpeg;
      sChoices = sjpeg;
    }
    
    // A quality missing from the chosen list falls back to index 3, which shows quality 6 for JPEG
    // and 3 for JPEG 2000; for example, lossless quality 0 shown after switching to JPEG lands on
    // 6.
    int iPos = vChoices.indexOf(vQuality);
    if (iPos < 0) {
      iPos = 3;
    }
    iCB_jpeg.SetChoices(vChoices, sChoices, iPos);
    // Only the JPEG (3) and JPEG 2000 (12) methods make the quality combo usable.
    iCB_jpeg.setEnabled( vColorComp == 3 
                          || vColorComp == 12);
  }

  /**
   * Splits colorcomp, which must be a non-null Integer, into the method and quality the GUI shows:
   * colorcomp 7 becomes colorcompGUI 3 with quality 7, while colorcomp 12 stays 12 and keeps the
   * stored jpeg2000quality.
   */
  private void loadJPEG() {
    // get combobox settings
    Integer vColorComp = (Integer) iModel.getOption("colorcomp");
    Integer vQuality   = (Integer) iModel.getOption("jpeg2000quality");
    if (vQuality == null) {
      // Default quality 6 is the JPEG list's index-3 entry.
      vQuality = Integer.valueOf(6);
    }
    
    // colorcomp values 3..9 encode JPEG with its quality
    if (vColorComp.intValue() >= 3
        && vColorComp.intValue() <= 9) {
      vQuality = vColorComp;
      vColorComp = Integer.valueOf(3);
    }
    setJpegComboBox(vColorComp.intValue(), vQuality.intValue());
    
    // Writes the split values back so that the two combo refreshes below show them.
    iModel.setOption("colorcompGUI", vColorComp);
    iModel.setOption("jpeg2000quality", vQuality);
    
    iCB_contones.update();
    iCB_jpeg.update();
  }
  

  /**
   * Picks the contone method list by PDF version, with a missing version counted as 12 and a
   * missing method as 10. With colorcompGUI 12 and version 14, 12 is not in the six-entry list, so
   * the selection falls to index 0, code 0.
   */
  private void setJPEG2000Option() {
    Integer vColorComp = (Integer) iModel.getOption("colorcompGUI");
    if (vColorComp == null)  {
      vColorComp = Integer.valueOf(10);
    }

    Vector<Integer> vChoices;
    String []       sChoices;
    BG_TUInt32 vPdfVersion = (BG_TUInt32) iModel.getOption("pdfversion");
    int iPdfVersion = (vPdfVersion != null ? vPdfVersion.intValue() : 12);
    if(  iPdfVersion != 12
     &&  iPdfVersion != 13) {     // exclude JPEG2000 from choices
      vChoices = vContones6;
      sChoices = sContones6;
    }
    else {
      vChoices = vContones7;
      sChoices = sContones7;
    }

    int iPos = vChoices.indexOf(vColorComp);
    if (iPos < 0) {
      iPos = 0;
    }

    iCB_contones.SetChoices(vChoices, sChoices, iPos);

    iCB_contones.update();
  }


  /**
   * Inverse of loadJPEG: GUI method 3 with quality 5 stores colorcomp 5, and method 12 with
   * quality 2 stores colorcomp 12 while the quality stays in jpeg2000quality. Method 3 with JPEG
   * 2000 quality 1 becomes quality 6, giving colorcomp 6.
   */
  private void saveJPEG() {
    // get combobox settings
    Integer vColorComp = (Integer) iModel.getOption("colorcompGUI");
    if (vColorComp == null)  {
        vColorComp = Integer.valueOf(10);
    }

    Integer vQuality   = (Integer) iModel.getOption("jpeg2000quality");
    if (vQuality == null) {
        vQuality = Integer.valueOf(6);
    }
    // A quality outside the JPEG list falls back to the quality shown at position 3.
    if (vColorComp.intValue() == 3 && !vjpeg.contains(vQuality)) {
        vQuality = vjpeg.elementAt(3);
    }
    setJpegComboBox(vColorComp.intValue(), vQuality.intValue());    
    // JPEG folds its quality into the code itself; every other method is stored unchanged.
    int iNewColorComp = vColorComp.intValue() == 3 ? vQuality.intValue() : vColorComp.intValue();
    iModel.setOption("colorcomp", Integer.valueOf(iNewColorComp));
    iCB_contones.update();
    iCB_jpeg.update();
}


  /**
   * Needs bitmapmode, subsamplebitmaps, subsamplecontones and optimizelosslesscomp to be non-null
   * Booleans. Bitmap mode disables downsampling and text controls, and each resolution field also
   * needs its own downsampling option on.
   */
  private void setOptionsEnabled() {
    boolean bimgmode = ((Boolean) iModel.getOption("bitmapmode")).booleanValue();
    boolean bsbit    = ((Boolean) iModel.getOption("subsamplebitmaps")).booleanValue();
    boolean bctss    = ((Boolean) iModel.getOption("subsamplecontones")).booleanValue();

    iChB_contone.setEnabled( !bimgmode );
    iNEU_contone.setEnabled( !bimgmode && bctss);
    iChB_bitmap.setEnabled( !bimgmode );
    iNEU_bitmap.setEnabled( !bimgmode && bsbit);

    iCB_text.setEnabled( !bimgmode);
    iL_text.setEnabled( !bimgmode);

    boolean bOptCompress = ((Boolean) iModel.getOption("optimizelosslesscomp")).booleanValue();
    // Lossless optimization disables both method combos, independent of bitmap mode.
    iCB_contones.setEnabled(!bOptCompress);
    iCB_bitmaps.setEnabled(!bOptCompress);

    // Optimization overrides the method; otherwise this reads the folded colorcomp, where 3 to 9
    // means JPEG at that quality and 12 means JPEG 2000, with null counted as 0.
    if (bOptCompress) {
      iCB_jpeg.setEnabled(false);
    }
    else {
      Integer vColorComp = (Integer) iModel.getOption("colorcomp");
      int iColorComp = (vColorComp != null) ? vColorComp.intValue() : 0;
      iCB_jpeg.setEnabled(
          (iColorComp >= 3 && iColorComp <= 9)
          || iColorComp == 12
      );
    }
  }


  /**
   * Keeps grayscalecomp equal to colorcomp; the listener calls this after each change that can
   * alter colorcomp.
   */
  private void setOptionGrayscale() {
    iModel.setOption("grayscalecomp", iModel.getOption("colorcomp"));
  }

  
  /**
   * With optimization on, the encoding is forced to 2, the value paired with the binary caption;
   * with it off, the current encoding is left alone.
   */
  private void setOptionEncoding() {
    boolean bOptCompress = ((Boolean) iModel.getOption("optimizelosslesscomp")).booleanValue();
    if (bOptCompress) {
      iModel.setOption("hex", new BG_TUInt32(2l));
    }
    iCB_encoding.update();
  }


  /**
   * Dispatches model property changes by name; the checks are separate ifs, and each name matches
   * only its own block.
   */
  private class ModelListener implements PropertyChangeListener {

    public ModelListener() {
      super();
    }


    public void propertyChange(PropertyChangeEvent e) {
      String sPropName = e.getPropertyName();

      if ("pdfversion".equals(sPropName)) {
        // Rebuilds the method list for the new version before saveJPEG recomputes colorcomp from
        // the GUI options, and copies grayscalecomp last so it sees that result.
        setJPEG2000Option();
        saveJPEG();
        setOptionGrayscale();
      }

      if ("bitmapmode".equals(sPropName)) {
        setOptionsEnabled();
      }

      // A change of either half of the GUI pair is folded back into colorcomp, then mirrored to
      // grayscale.
      if ("colorcompGUI".equals(sPropName) || "jpeg2000quality".equals(sPropName)) {
        saveJPEG();
        setOptionGrayscale();
      }

      if ("colorcomp".equals(sPropName)) {
         setOptionGrayscale();
       }

      // These resolution-related names refresh only the contone resolution field.
      if ("imageresolution".equals(sPropName) || "ctres".equals(sPropName) || "imagelpi".equals(sPropName)) {
         iNEU_contone.update();
      }

      if ("subsamplebitmaps".equals(sPropName)||"subsamplecontones".equals(sPropName)) {
        setOptionsEnabled();
      }

      // Forces the encoding first, then updates which combos stay enabled.
      if ("optimizelosslesscomp".equals(sPropName)) {
        setOptionEncoding();
        setOptionsEnabled();
      }

    }

  }

}
