/*
 * Builds a tab with an image encoding combo, an image compression combo and a subsampling panel,
 * all given the same PSOut_TOptionsModel. The compression choices follow the model's PPD
 * LanguageLevel: level 1 or below offers only none, level 2 adds LZW, and level 3 or above adds
 * Flate. A listener on the model rebuilds the compression list whenever the "printer" property
 * changes, and update() refreshes all three controls from the model. Until update() or a printer
 * change runs, the compression combo shows the level-2 list that initialize() puts in.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TSubsamplePanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;

public class PSOut_TCompressionPanel extends JPanel
{
    /**
     * Shared with the combos and the subsample panel; updateCompression reads the PPD
     * LanguageLevel and the current "compression" option from it.
     */
    protected PSOut_TOptionsModel iModel;
    // image compression and encoding combos
    protected TGC_TComboBox iCoB_compression;
    /**
     * Kept as a field so update() can refresh it; its values 0, 1 and 2 pair with the binary, hex
     * and ASCII85 captions.
     */
    private TGC_TComboBox iCoB_encoding;
    // subsampling panel
    private APDL_TSubsamplePanel iP_subsample;
    private static final Insets DEFAULT_INSETS = new Insets(0, 5, 3, 3);
    
    static {
      // Static blocks run in text order, so these databases are added before the later static
      // blocks call Loc.translate to fill the caption arrays.
      Loc.addDatabase("apdlout");
      Loc.addDatabase("psout");
    }


    /*********************************
     *  All for PPDOption Compression options */
    /** Levels 1, 1.5, 1.y */
    protected static final Vector<Integer> iV_compression1 = new Vector<Integer>(1);
    static {
        // Each Vector holds option values and the String array of the same level holds their
        // captions at the same index; updateCompression passes the two to SetChoices as a pair.
        iV_compression1.addElement(new Integer(0));
    }
    /** Array of strings describing PPD options */
    protected static final String[] iS_compression1 = new String[1];
    static {
        // Translated once, when the class loads, so these captions keep the text found at that
        // moment.
        iS_compression1[0] = Loc.translate("apdlout.caption.list.none");
    }
    /** Levels 2, 2.5, 2.y */
    protected static final Vector<Integer> iV_compression2 = new Vector<Integer>(2);
    static {
        iV_compression2.addElement(new Integer(0));
        // Value 5 sits beside the LZW caption and, at level 3, value 2 beside the Flate caption;
        // Vector order sets the order shown in the combo.
        iV_compression2.addElement(new Integer(5));
    }
    
    /** Array of strings describing PPD options */
    protected static final String[] iS_compression2 = new String[2];
    static {
        iS_compression2[0] = Loc.translate("apdlout.caption.list.none");
        iS_compression2[1] = Loc.translate("apdlout.caption.compression.lzw");
    }
    /** Levels 3, 3.5, 3.y */
    protected static final Vector<Integer> iV_compression3 = new Vector<Integer>(3);
    static {
        iV_compression3.addElement(new Integer(0));
        iV_compression3.addElement(new Integer(5));
        iV_compression3.addElement(new Integer(2));
    }
    /** Array of strings describing PPD options */
    protected static final String[] iS_compression3 = new String[3];
    static {
        iS_compression3[0] = Loc.translate("apdlout.caption.compression.none");
        iS_compression3[1] = Loc.translate("apdlout.caption.compression.lzw");
        iS_compression3[2] = Loc.translate("apdlout.caption.compression.flate");
    }

    private class ModelListener implements PropertyChangeListener
    {
        /**
         * Only a "printer" change is handled, since that is when the PPD LanguageLevel read by
         * updateCompression may differ; other properties are ignored.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
          if ("printer".equals(evt.getPropertyName())) {
            updateCompression();
          }
        }
    }

public PSOut_TCompressionPanel (PSOut_TOptionsModel iModel) throws java.lang.Exception {
	super();
	this.iModel = iModel;
	// The listener is added before initialize() creates iCoB_compression, which updateCompression
	// later needs.
	this.iModel.addPropertyChangeListener (new ModelListener ());
	initialize();
}

private void initialize () {
  setLayout( new GridBagLayout() );
	// Row counter for the GridBagLayout; each control pair takes column 0 for the label and column
	// 1 for the combo.
	int row = 0;

  // image encoding combo label
  TGC_TLabel l_encoding = new TGC_TLabel(Loc.translate("apdlout.ps.caption.image.encoding"));
  GridBagConstraints gbc_l_encoding = new GridBagConstraints();
  gbc_l_encoding.insets = DEFAULT_INSETS;
  gbc_l_encoding.gridx = 0;
  gbc_l_encoding.gridy = row;
  gbc_l_encoding.anchor = GridBagConstraints.WEST;
  add(l_encoding, gbc_l_encoding);
  // image encoding combo
  Vector<Integer> V_encodingIntegers = new Vector<Integer>( 3 );
  V_encodingIntegers.addElement(new Integer(0));
  V_encodingIntegers.addElement(new Integer(1));
  V_encodingIntegers.addElement(new Integer(2));
  String [] S_encodings = new String[3];
  S_encodings[0] = Loc.translate("apdlout.caption.encoding.binary");
  S_encodings[1] = Loc.translate("apdlout.caption.encoding.hex");
  S_encodings[2] = Loc.translate("apdlout.caption.encoding.ascii85");
  // The combo is given the model and the option key "data" together with the three values and
  // their captions at matching indexes.
  iCoB_encoding = new TGC_TComboBox(iModel, "data", V_encodingIntegers, S_encodings);
  l_encoding.setLabelFor(iCoB_encoding);
  GridBagConstraints gbc_CoB_encoding = new GridBagConstraints();
  gbc_CoB_encoding.insets = DEFAULT_INSETS;
  gbc_CoB_encoding.gridx = 1;
  gbc_CoB_encoding.gridy = row;
  gbc_CoB_encoding.fill = GridBagConstraints.HORIZONTAL;
  add(iCoB_encoding, gbc_CoB_encoding);
  
  row++;

  // image compression combo label
  TGC_TLabel l_compression = new TGC_TLabel (Loc.translate("apdlout.ps.caption.image.compression"));
  GridBagConstraints gbc_l_compression = new GridBagConstraints();
  gbc_l_compression.insets = DEFAULT_INSETS;
  gbc_l_compression.gridx = 0;
  gbc_l_compression.gridy = row;
  gbc_l_compression.anchor = GridBagConstraints.WEST;
  add(l_compression, gbc_l_compression);
  // image compression combo
  iCoB_compression = new TGC_TComboBox(iModel, "compression", iV_compression2, iS_compression2);
  l_compression.setLabelFor(iCoB_compression);
  GridBagConstraints gbc_CoB_compression = new GridBagConstraints();
  gbc_CoB_compression.insets = DEFAULT_INSETS;
  gbc_CoB_compression.gridx = 1;
  gbc_CoB_compression.gridy = row;
  gbc_CoB_compression.fill = GridBagConstraints.HORIZONTAL;
  add(iCoB_compression, gbc_CoB_compression);
  
  row++;
  
  //subsample panel
  iP_subsample = new APDL_TSubsamplePanel(iModel);
  GridBagConstraints gbc_p_subsample = new GridBagConstraints();
  gbc_p_subsample.insets = DEFAULT_INSETS;
  gbc_p_subsample.gridx = 0;
  gbc_p_subsample.gridy = row;
  // Spans three columns so the subsample panel can stretch across the label and combo columns.
  gbc_p_subsample.gridwidth = 3;
  gbc_p_subsample.fill = GridBagConstraints.HORIZONTAL;
  add(iP_subsample , gbc_p_subsample );
  row++;
  
  // filler to eat all extra space
  JPanel p_filler = new JPanel();
  GridBagConstraints gbc_p_filler = new GridBagConstraints();
  gbc_p_filler.gridx = 0;
  gbc_p_filler.gridy = row;
  // The filler takes all extra weight in both directions, so the controls above stay packed at the
  // top left when the tab grows.
  gbc_p_filler.gridwidth = 4;
  gbc_p_filler.weightx = 1.0;
  gbc_p_filler.weighty = 1.0;
  gbc_p_filler.fill = GridBagConstraints.BOTH;
  add(p_filler, gbc_p_filler);
}

/**
 * Static method returning the string that appears 
 * on this panel's tab in the main window.
 */
static public String CaptionForTab()
{
    // Static so the tab caption can be had without building the panel.
    return Loc.translate("apdlout.caption.compression");

}

/**
 * update the combo-box objects so that they show the correct 
 * values that are cached by the model object.
 */
public void update () {
    // The encoding combo and subsample panel refresh themselves; the compression list is rebuilt
    // because its choices depend on the language level.
    iCoB_encoding.update();
    iP_subsample.update();
    updateCompression();
}

protected void updateCompression()
{
    // A missing LanguageLevel is treated as level 1; any other value must be an Integer or the
    // cast fails.
    Object o_level = iModel.getPPDOption("LanguageLevel");
    int i_level =  (o_level != null) ? ((Integer)o_level).intValue() : 1;
    updateCompression(i_level);
}

/**
 * updates the list of entries of the compression combo box
 * according to the PostScript language level; currently
 * the entries on the list are: Level 1 - uncompressed only;
 * Level 2 - either uncompressed or LZW; Level 3 - either
 * uncompressed, LZW or Flate.
 */
protected void updateCompression(int i_level)
{
    Vector<Integer> V_compression;
    String [] S_compression;

    // Example: level 2 falls to the else branch and gets values {0, 5}; level 0 or 1 gets {0};
    // level 3 or 4 gets {0, 5, 2}.
    if(i_level >= 3)
      {
        V_compression = iV_compression3;
        S_compression = iS_compression3;
      }
    else if (i_level <= 1)
      {
        V_compression = iV_compression1;
        S_compression = iS_compression1;
      }
    else
      {
        V_compression = iV_compression2;
        S_compression = iS_compression2;
      }

    // Example: at level 2 with "compression" set to 2, indexOf gives -1 and Math.max turns it into
    // 0, so the combo falls back to its first entry; a value of 5 gives index 1.
    int i_indexofcompression = V_compression.indexOf(iModel.getOption("compression"));
    iCoB_compression.SetChoices( V_compression, S_compression, Math.max(i_indexofcompression, 0));
}
}
