/*
 * A Swing panel under a titled border that shows three label and combo-box rows, each combo bound
 * to one option of a shared options model: "ImportPixelImages", "DisplayImages" and "SaveIcon".
 * Each combo pairs a Vector of BG_TUInt32 values with a String array of translated captions of the
 * same length and order, so index k of one matches index k of the other. The panel listens to the
 * model, and when "ForceInternalCT" changes it swaps the import combo between a three-choice list
 * and a two-choice list that leaves out the value 1.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class PSIn_TimagesPanel extends JPanel {

	private psin_toptionsmodel iModel;
	private JLabel iL_ImportPixelImages;
	private TGC_TComboBox iCoB_ImportPixelImages;
	private JLabel iL_CTDisplayImages;
	private TGC_TComboBox iCoB_CTDisplayImages;
	private JLabel iL_GRSDisplayImages;
	private TGC_TComboBox iCoB_GRSDisplayImages;
	private String[] sImportPixelImages2;
	private Vector vImportPixelImages2;
	private String[] sImportPixelImages3;
	private Vector vImportPixelImages3;
	private String[] sCTDisplayImages;
	private Vector vCTDisplayImages;
	private String[] sGRSDisplayImages;
	private Vector vGRSDisplayImages;
	

	public PSIn_TimagesPanel(TGF_TAbstractOptionsModel pm) {
		super();
		
		// The cast needs the passed model to be a psin_toptionsmodel; any other subtype throws
		// ClassCastException here.
		iModel = (psin_toptionsmodel) pm;
		iModel.addPropertyChangeListener(new ModelListener());
		
		iL_ImportPixelImages = new JLabel(Loc.translate("psin.other.caption.L_ImportPixelImages"));
		// The two-choice list keeps only 0 (Intern) and 2 (Contour), keeping the same numeric
		// values as the three-choice list so a stored 0 or 2 keeps its meaning in either list.
		sImportPixelImages2 = new String[2];
			sImportPixelImages2[0] = new String(Loc.translate("psin.other.caption.CoB_ImportPixelImages_Intern"));
			sImportPixelImages2[1] = new String(Loc.translate("psin.other.caption.CoB_ImportPixelImages_Contour"));
		vImportPixelImages2 = new Vector(2);
			vImportPixelImages2.addElement(new BG_TUInt32(0L));
			vImportPixelImages2.addElement(new BG_TUInt32(2L));
		sImportPixelImages3 = new String[3];
			sImportPixelImages3[0] = new String(Loc.translate("psin.other.caption.CoB_ImportPixelImages_Intern"));
			sImportPixelImages3[1] = new String(Loc.translate("psin.other.caption.CoB_ImportPixelImages_Extern"));
			sImportPixelImages3[2] = new String(Loc.translate("psin.other.caption.CoB_ImportPixelImages_Contour"));
		vImportPixelImages3 = new Vector(3);
			vImportPixelImages3.addElement(new BG_TUInt32(0L));
			vImportPixelImages3.addElement(new BG_TUInt32(1L));
			vImportPixelImages3.addElement(new BG_TUInt32(2L));
		// The combo starts on the three-choice list; update_ImportPixelImages may later replace it
		// with the two-choice list.
		iCoB_ImportPixelImages = new TGC_TComboBox(iModel, "ImportPixelImages", vImportPixelImages3, sImportPixelImages3);
		
		iL_CTDisplayImages = new JLabel(Loc.translate("psin.other.caption.L_CTDisplayImages"));
		sCTDisplayImages = new String[2];
			sCTDisplayImages[0] = new String(Loc.translate("psin.other.caption.CoB_CTDisplayImages_No"));
			sCTDisplayImages[1] = new String(Loc.translate("psin.other.caption.CoB_CTDisplayImages_Yes"));
		vCTDisplayImages = new Vector(2);
			vCTDisplayImages.addElement(new BG_TUInt32(0L));
			vCTDisplayImages.addElement(new BG_TUInt32(1L));
		iCoB_CTDisplayImages = new TGC_TComboBox(iModel, "DisplayImages", vCTDisplayImages, sCTDisplayImages);
		
		iL_GRSDisplayImages = new JLabel(Loc.translate("psin.other.caption.L_GRSDisplayImages"));
		sGRSDisplayImages = new String[3];
			sGRSDisplayImages[0] = new String(Loc.translate("psin.other.caption.CoB_GRSDisplayImages_None"));
			sGRSDisplayImages[1] = new String(Loc.translate("psin.other.caption.CoB_GRSDisplayImages_Thumbnail"));
			sGRSDisplayImages[2] = new String(Loc.translate("psin.other.caption.CoB_GRSDisplayImages_Image"));
		vGRSDisplayImages = new Vector(3);
			vGRSDisplayImages.addElement(new BG_TUInt32(0L));
			vGRSDisplayImages.addElement(new BG_TUInt32(1L));
			vGRSDisplayImages.addElement(new BG_TUInt32(2L));
		iCoB_GRSDisplayImages = new TGC_TComboBox(iModel, "SaveIcon", vGRSDisplayImages, sGRSDisplayImages);
		
		layoutonpanel();
	}
	
	private void layoutonpanel() {
		setBorder(new TitledBorder(Loc.translate("psin.other.caption.Images")));
		
		// With both weights set to 1, spare space is spread over both columns and all three rows;
		// the insets give 5 pixels on the left and 3 on the right.
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 5, 0, 3);
		
		// The same constraints object is reused, so fill HORIZONTAL and the insets carry over to
		// all six components; only position and anchor change, labels in column 0 anchored
		// northeast and combos in column 1 anchored northwest.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(iL_ImportPixelImages, gbc);
		
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		add(iCoB_ImportPixelImages, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		add(iL_CTDisplayImages, gbc);
		
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		add(iCoB_CTDisplayImages, gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		add(iL_GRSDisplayImages, gbc);
		
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		add(iCoB_GRSDisplayImages, gbc);
	}
	
	/**
	 * The choice list is refreshed first so the import combo holds the right list before its value
	 * is shown; any exception is swallowed and stops the combos after it from refreshing.
	 */
	public void update() {
		try {
			update_ImportPixelImages();
			
			iCoB_ImportPixelImages.update();
			iCoB_CTDisplayImages.update();
			iCoB_GRSDisplayImages.update();
		} catch (Exception e) {
		}
	}
	
	public void launch() {
	}

	public void print() {
	}
	
	/**
	 * Chooses the import list from "ForceInternalCT": 0 or missing gives the three-choice list,
	 * anything else the two-choice list. Example: ImportPixelImages 1 with ForceInternalCT 0
	 * selects index 1 (Extern); the same value with ForceInternalCT 1 is not found in {0, 2}, so
	 * indexOf returns -1 and index 0 (Intern) is selected.
	 */
	public void update_ImportPixelImages() {
		int i = 0;
		BG_TUInt32 uin = null;
		
		uin = (BG_TUInt32)iModel.getOption("ImportPixelImages");
		
		try {
			// A missing option comes back as null, so intValue throws NullPointerException, which
			// is caught and treated as 0.
			i = ((BG_TUInt32)iModel.getOption("ForceInternalCT")).intValue();
		} catch (NullPointerException npe) {
			i = (new BG_TUInt32(0L)).intValue();
		}
		if(i==0) {
			// indexOf compares with equals, so a match depends on how BG_TUInt32 defines equality.
			i = vImportPixelImages3.indexOf(new BG_TUInt32(uin));
			if(i<0) 
				i = 0;
			iCoB_ImportPixelImages.SetChoices(vImportPixelImages3, sImportPixelImages3, i);
		} else {
			i = vImportPixelImages2.indexOf(uin);
			if(i<0) 
				i = 0;
			iCoB_ImportPixelImages.SetChoices(vImportPixelImages2, sImportPixelImages2, i);
		}
		iCoB_ImportPixelImages.update();
	}
	
	/* 
	 * inner class for handling events from the model
	 */
	public class ModelListener implements PropertyChangeListener {
		/**
		 * Only "ForceInternalCT" is acted on here; other property names are ignored, and any
		 * exception from the rebuild is swallowed.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			String o = evt.getPropertyName();
			
			try {
				if (o.equals("ForceInternalCT")) {
					update_ImportPixelImages();
				} 
			} catch (Exception ex) {
			}				
		}
	}
}
