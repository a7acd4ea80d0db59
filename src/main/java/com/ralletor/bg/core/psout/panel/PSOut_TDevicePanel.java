/*
 * Builds the device tab: a block with resolution, dot shape and halftoning combos, then dot gain
 * and roll-fed device panels side by side, then a device-specific options panel that takes the
 * leftover space. The resolution and dot shape lists are rebuilt from the model's PPD options when
 * the model fires a "printer" change, together with the three sub-panels, while an "outputtype"
 * change only sets whether halftoning is enabled. update() runs the whole refresh, including
 * turning old halftone values into the current ones, and sets the enabled state last. Every list
 * these methods build starts with the BG_TAnyNull.sInstance entry, shown as the default or none
 * choice.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PSOut_TDevicePanel extends JPanel {
	private PSOut_TOptionsModel iModel; 
	private TGC_TComboBox iCoB_resolution;
	private TGC_TComboBox iCoB_dotShape;
	private TGC_TComboBox iCoB_halftoning;
	/**
	 * Kept as a field, not a local, so setOptionsEnabled can grey it out along with its combo.
	 */
	private TGC_TLabel iL_halftoning;

	/**
	 * These three sub-panels are refreshed by both the printer listener and update(), so they must
	 * exist before the model fires events.
	 */
	private PSOut_TDeviceSpecificOptionsPanel iP_deviceSpecOpt;
	private PSOut_TRollFedDevicesPanel        iP_rollfeddevices;
	private PSOut_TDotGainPanel               iP_dotgain;

	private class ModelListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			String prop = evt.getPropertyName();
			// The halftoning combo is not rebuilt here because its two choices are fixed in
			// initialize().
			if ("printer".equals(prop)) {
				updateResolution();
				updateDotshape();
				iP_deviceSpecOpt.update();
				iP_rollfeddevices.update();
				iP_dotgain.update();
			}
			// Output type only changes whether halftoning may be used, so no list is rebuilt.
			if ("outputtype".equals(prop)) {
				setOptionsEnabled();
			}
		}
	}

	// ****************************************************************
	// * Loc stuff */
	static {
		// The database is added when the class loads, before the constructor's Loc.translate
		// calls.
		Loc.addDatabase("apdlout");
	}
	
	// ****************************************************************
	// * Constructor */
	public PSOut_TDevicePanel(PSOut_TOptionsModel model) {
	  super();
	  this.iModel = model;
	  // The listener goes on before initialize() creates the combos and sub-panels it uses.
	  this.iModel.addPropertyChangeListener(new ModelListener());
	  initialize();
	}

    /**
     * Static method returning the string that appears 
     * on this panel's tab in the main window.
     */
    public static String CaptionForTab(){
      return Loc.translate("apdlout.caption.device");
    }
	
	// ****************************************************************
	// * Initialization Methods */
	private void initialize () {
	  // main layout
	  setLayout( new GridBagLayout());
	  // Leaves a five-pixel margin on every side of the tab.
	  setBorder(new EmptyBorder(5, 5, 5, 5));

	  // p0
	  // simply to hold following controls
	  JPanel p0 = new JPanel() {
		  // GridBagLayout falls back to minimum sizes when space runs short; returning the
		  // preferred size keeps this block from shrinking.
		  @Override
      public Dimension getMinimumSize() {
        return getPreferredSize();
      }
	  };
	  p0.setLayout( new GridBagLayout());

	  int rowOfP0 = 0;
	  // resolution label
	  TGC_TLabel l_resolution = new TGC_TLabel(Loc.translate("apdlout.caption.device.resolution"));
	  GridBagConstraints gbc_l_resolution = new GridBagConstraints();
	  gbc_l_resolution.insets = new Insets(0, 5, 3, 3);
	  gbc_l_resolution.gridx = 0;
	  gbc_l_resolution.gridy = rowOfP0;
	  gbc_l_resolution.anchor = GridBagConstraints.WEST;
	  p0.add(l_resolution, gbc_l_resolution);
	  // resolution combo
	  iCoB_resolution = new TGC_TComboBox(iModel, "resolution", new Vector<Integer>(0), new String[0]);
	  l_resolution.setLabelFor(iCoB_resolution);
	  GridBagConstraints gbc_CoB_resolution = new GridBagConstraints();
	  gbc_CoB_resolution.insets = new Insets(0, 5, 3, 3);
	  gbc_CoB_resolution.gridx = 1;
	  gbc_CoB_resolution.gridy = rowOfP0;
	  gbc_CoB_resolution.fill = GridBagConstraints.HORIZONTAL;
	  p0.add(iCoB_resolution, gbc_CoB_resolution);
	  // ppi label
	  TGC_TLabel l_ppi = new TGC_TLabel(Loc.translate("apdlout.caption.ppi"));
          l_ppi.setLabelFor (l_resolution);
	  GridBagConstraints gbc_l_ppi = new GridBagConstraints();
	  gbc_l_ppi.insets = new Insets(0, 5, 3, 3);
	  gbc_l_ppi.gridx = 2;
	  gbc_l_ppi.gridy = rowOfP0;
	  gbc_l_ppi.anchor = GridBagConstraints.WEST;
	  p0.add(l_ppi, gbc_l_ppi);

	  rowOfP0++;
	  // dotshape label
	  TGC_TLabel l_dotshape = new TGC_TLabel(Loc.translate("apdlout.caption.device.dotshape"));
	  GridBagConstraints gbc_l_dotshape = new GridBagConstraints();
	  gbc_l_dotshape.insets = new Insets(0, 5, 3, 3);
	  gbc_l_dotshape.gridx = 0;
	  gbc_l_dotshape.gridy = rowOfP0;
	  gbc_l_dotshape.anchor = GridBagConstraints.WEST;
	  p0.add(l_dotshape, gbc_l_dotshape);
	  // dotshape combo
	  iCoB_dotShape = new TGC_TComboBox(iModel, "screenproc", new Vector<String>(0), new String[0]);
	  l_dotshape.setLabelFor(iCoB_dotShape);
	  GridBagConstraints gbc_CoB_dotshape = new GridBagConstraints();
	  gbc_CoB_dotshape.insets = new Insets(0, 5, 3, 3);
	  gbc_CoB_dotshape.gridx = 1;
	  gbc_CoB_dotshape.gridy = rowOfP0;
	  gbc_CoB_dotshape.fill = GridBagConstraints.HORIZONTAL;
	  p0.add(iCoB_dotShape, gbc_CoB_dotshape);

          rowOfP0++;
	  // halftoning label
	  iL_halftoning = new TGC_TLabel(Loc.translate("apdlout.caption.halftoning"));
	  GridBagConstraints gbc_l_halftoning = new GridBagConstraints();
	  gbc_l_halftoning.insets = new Insets(0, 5, 3, 3);
	  gbc_l_halftoning.gridx = 0;
	  gbc_l_halftoning.gridy = rowOfP0;
	  gbc_l_halftoning.anchor = GridBagConstraints.WEST;
	  p0.add(iL_halftoning, gbc_l_halftoning);
	  // halftoning combo
	  Vector<Object> vHalftoneChoices = new Vector<Object>(2);
	  // The sentinel stands for the printer default and "()" for taking over halftoning;
	  // updateHalftoning maps old "0" and "1" values onto these two.
	  vHalftoneChoices.addElement (BG_TAnyNull.sInstance);
	  vHalftoneChoices.addElement ("()");
	  String choiceStrings[] = new String[2];
	  choiceStrings[0] = Loc.translate ("apdlout.caption.halftoning.printerdefault");
	  choiceStrings[1] = Loc.translate ("apdlout.caption.halftoning.takeover");
	  iCoB_halftoning = new TGC_TComboBox(iModel, "halftone", vHalftoneChoices, choiceStrings);
	  iL_halftoning.setLabelFor (iCoB_halftoning);
	  GridBagConstraints gbc_CoB_halftoning = new GridBagConstraints();
	  gbc_CoB_halftoning.insets = new Insets(0, 5, 3, 3);
	  gbc_CoB_halftoning.gridx = 1;
	  gbc_CoB_halftoning.gridy = rowOfP0;
	  gbc_CoB_halftoning.fill = GridBagConstraints.HORIZONTAL;
	  p0.add(iCoB_halftoning, gbc_CoB_halftoning);

          
          // layout p0
          int rowOfMain = 0;
          // No weights are set, so this block keeps its preferred height and stays in the top row.
          GridBagConstraints gbc_P0 = new GridBagConstraints();
          gbc_P0.gridx = 0;
          gbc_P0.gridy = rowOfMain;
          gbc_P0.fill = GridBagConstraints.HORIZONTAL;
          add(p0, gbc_P0);

          ++rowOfMain;

	  // dot gain
	  iP_dotgain = new PSOut_TDotGainPanel(iModel);
	  GridBagConstraints gbc_dotgain = new GridBagConstraints();
	  gbc_dotgain.insets = new Insets(0, 5, 3, 3);
	  gbc_dotgain.gridx = 0;
	  gbc_dotgain.gridy = rowOfMain;
          // Dot gain spans columns 0 to 3 and shares the horizontal space equally with the
          // roll-fed panel in column 4.
          gbc_dotgain.gridwidth = 4;
	  gbc_dotgain.weightx = 0.5;
	  gbc_dotgain.fill = GridBagConstraints.BOTH;
	  add (iP_dotgain, gbc_dotgain);

          // rollfed devices
	  iP_rollfeddevices = new PSOut_TRollFedDevicesPanel(iModel);
	  GridBagConstraints gbc_rollfeddevices = new GridBagConstraints();
	  gbc_rollfeddevices.insets = new Insets(0, 5, 3, 3);
	  gbc_rollfeddevices.gridx = 4;
	  gbc_rollfeddevices.gridy = rowOfMain;
	  gbc_rollfeddevices.weightx = 0.5;
	  gbc_rollfeddevices.fill = GridBagConstraints.BOTH;
	  add (iP_rollfeddevices, gbc_rollfeddevices);


          ++rowOfMain;

	  // device specific options
	  iP_deviceSpecOpt = new PSOut_TDeviceSpecificOptionsPanel(iModel);
	  GridBagConstraints gbc_deviceSpecOpt = new GridBagConstraints();
	  gbc_deviceSpecOpt.insets = new Insets(0, 5, 3, 3);
	  gbc_deviceSpecOpt.gridx = 0;
	  gbc_deviceSpecOpt.gridy = rowOfMain;
	  // Spans all five columns and carries all vertical weight, so it grows with the tab.
	  gbc_deviceSpecOpt.gridwidth = 5; 
	  gbc_deviceSpecOpt.weightx = 1.0;
	  gbc_deviceSpecOpt.weighty = 1.0;
	  gbc_deviceSpecOpt.fill = GridBagConstraints.BOTH;
	  add (iP_deviceSpecOpt, gbc_deviceSpecOpt);
	}
	// Initialization Methods *
	// ****************************************************************

	/**
	 * Cause the panel to refresh all of its contents among other
	 * based on the model (Vectors in this case). 
	 */
	public void update() {
		// Resolution and dot shape are rebuilt from PPD data before halftoning is converted; the
		// enabled state is set last so it reflects the current output type.
		updateResolution();
		iP_deviceSpecOpt.update();
		updateDotshape();
		updateHalftoning();
		iP_rollfeddevices.update();
		iP_dotgain.update();
		setOptionsEnabled();
	}
	
        private void updateHalftoning () {
          // convert the old halftone values "0" (off) and "1" (on) to the new format;
          // other values are left unchanged
          if ((iModel.getOption ("halftone") != BG_TAnyNull.sInstance) && (iModel.isOptionNil ("halftone") == false)) {
	    // The String cast is reached only when the option is neither the sentinel nor reported nil
	    // by the model.
	    String s_halftoning = new String ((String) iModel.getOption ("halftone") );
            if (s_halftoning.compareTo ("0") == 0) {
              iModel.setOption ("halftone", BG_TAnyNull.sInstance );
            } else if (s_halftoning.compareTo ("1") == 0) {
              iModel.setOption ("halftone", "()" );
            }
          }
          // Runs after the conversion so the combo shows the new value.
          iCoB_halftoning.update ();
        }

	private void setOptionsEnabled () {
	  // Halftoning is disabled only when the output type is "sep"; a null output type leaves it
	  // enabled.
	  boolean enabled = !"sep".equals (iModel.getOption ("outputtype"));
	  iCoB_halftoning.setEnabled (enabled);
	  iL_halftoning.setEnabled (enabled);
	}

	private void updateDotshape() {
		 String choiceStrings[];
		 Vector<Object> vDotShapeChoices;

		 // ScreenProcs holds pairs: the even index is the option value, the odd index its
		 // hex-encoded caption.
		 Vector<?> vScreen = (Vector<?>) iModel.getPPDOption ("ScreenProcs");
		 Object defaultScreen = iModel.getPPDOption ("DefaultScreenProc");
		 int nScreenEntriesTimes2 = vScreen.size ();
		 int nScreenEntries = nScreenEntriesTimes2 / 2;
		 int idxCurrentScreen = 0;
		 // With no entries or no default screen, the else branch leaves only the none entry.
		 if (nScreenEntries != 0 && defaultScreen != null ) {
		   // One entry gives none plus the default row; more entries add a row each after those
		   // two.
		   if (nScreenEntries == 1) {
		     choiceStrings = new String[nScreenEntries + 1];
		     vDotShapeChoices = new Vector<Object>(nScreenEntries + 1);
		   } else {
		     choiceStrings = new String[nScreenEntries + 2];
		     vDotShapeChoices = new Vector<Object>(nScreenEntries + 2);
		   }
		   choiceStrings[0] = Loc.translate("apdlout.caption.list.none");
		   vDotShapeChoices.addElement (BG_TAnyNull.sInstance);
		   if (nScreenEntries != 0) {
		     String currentScreen = null;
		     if (iModel.isOptionNil ("screenproc") == false ) {
		       currentScreen = (String) iModel.getOption ("screenproc");
		     }
		     // Row 1 always shows the default; its value is inserted at index 1 once the matching
		     // entry is found in the loop.
		     choiceStrings[1] = makeDefaultString (defaultScreen.toString ());
		     for (int i = 0; i < nScreenEntries; i++) {
		       if (nScreenEntries > 1) {
	                 // The caption may come as a data block or as a String; both are decoded with
	                 // TranslateFromHex.
	                 Object obj = vScreen.elementAt (2*i+1);
			 if((obj!=null) && (obj instanceof BG_TDataBlock)) {
                           BG_TDataBlock ns = (BG_TDataBlock) obj;
                           choiceStrings[i + 2] = iModel.TranslateFromHex(ns.GetData(),ns.GetSize());
                         } else {
			   choiceStrings[i + 2] = iModel.TranslateFromHex ((String) obj);
			 }
			 vDotShapeChoices.addElement (vScreen.elementAt (2*i));
		       }
		       // Example with three entries where the default is entry 1: after the loop the
		       // values read [sentinel, e1, e0, e1, e2], lined up with [none, default, s0, s1,
		       // s2].
		       if (defaultScreen.equals (vScreen.elementAt (2*i))) {
		         vDotShapeChoices.insertElementAt (vScreen.elementAt (2*i), 1);
		       }
		       if (currentScreen != null && currentScreen.equals (vScreen.elementAt (2*i))) {
		         // Example: with three entries and the current screen equal to entry 1, the index
		         // is 1 + 1 + 1 = 3, the explicit row, not the default row; with one entry a match
		         // gives 1.
		         idxCurrentScreen = i + 1 + (nScreenEntries > 1 ? 1 : 0);
		       }
		     }
		   }
		 } else {
		   // no screen entries
		   choiceStrings = new String[1];
		   vDotShapeChoices = new Vector<Object>(1);
		   // Without screen data only the none choice is offered, so index 0 stays selected.
		   choiceStrings[0] = Loc.translate("apdlout.caption.list.none");
		   vDotShapeChoices.addElement (BG_TAnyNull.sInstance);
  	         }
		 // screen combo
		 iCoB_dotShape.SetChoices (vDotShapeChoices, choiceStrings, idxCurrentScreen);
	}

	private void updateResolution () {
		// Resolutions is read as a Vector of Integers and Resolution as the printer default.
		Vector<?> vRes = (Vector<?>) iModel.getPPDOption ("Resolutions");
		int nResChoices = vRes.size ();
		Object oDefaultRes = iModel.getPPDOption ("Resolution");
		Object oCurrentRes = iModel.getOption ("resolution");
		int idxCurrentRes = 0;
		// Without a default resolution the combo keeps whatever choices it already had.
		if (oDefaultRes == null) {
		  return;
		}
		Vector<Object> vChoices;
		int nCurrentRes;
		String choiceStrings[];
		// With one resolution or none, the list is just the default row carrying the sentinel
		// value.
		if ( nResChoices  <= 1) {
			choiceStrings = new String[1];
			vChoices = new Vector<Object>(1);
			choiceStrings[0] = makeDefaultString (oDefaultRes.toString ());
			vChoices.addElement (BG_TAnyNull.sInstance);
		} else {
			// A missing or "ILLEGAL" current value becomes 0, which keeps the default row selected
			// unless a resolution of 0 is listed.
			if (oCurrentRes == null || oCurrentRes.toString().equals("ILLEGAL")) {
				nCurrentRes = 0;
			} else {
			  nCurrentRes = ((Integer)oCurrentRes).intValue();
			}
			choiceStrings = new String[nResChoices + 1];
			vChoices = new Vector<Object>(nResChoices + 1);
			vChoices.addElement(BG_TAnyNull.sInstance);	
			choiceStrings[0] = makeDefaultString (((Integer)oDefaultRes).toString());
			for (int i = 0; i < nResChoices; i++) { 
			    choiceStrings[i+1] = ((Integer)(vRes.elementAt(i))).toString();
			    vChoices.addElement(vRes.elementAt(i));
    			    // Example: Resolutions [300, 600, 1200] with current 600 gives the rows
    			    // [default, 300, 600, 1200] and selects index 2.
    			    if (((Integer)vRes.elementAt(i)).intValue() == nCurrentRes) {
    			      idxCurrentRes = i + 1;
    			    }
			}
		}
		// resolution combo
		iCoB_resolution.SetChoices(vChoices, choiceStrings, idxCurrentRes);
	}


	/**
	 * Builds the caption for a default row: null gives the plain default caption, and "600" gives
	 * the default caption and the value inside angle brackets.
	 */
	private String makeDefaultString (String s) {
	  if (s == null) {
	    return Loc.translate("apdlout.caption.list.default");
	  } 
	  
	  return "<" + Loc.translate("apdlout.caption.default") + ":" + s + ">";
	}

}
