/*
 * Shows a "factory settings" label and a use-case combo box bound to the model option "UseCase",
 * and applies a preset block of output options when the user picks an entry. The constructor first
 * reads the model's output type (PS/Print or PDF/PDFX) to choose parallel lists of translated
 * labels and integer use-case values, then fills one Hashtable of preset option values per use
 * case. A choice in the combo runs CBActionListener: checkUseCase vets it, the model's "UseCase"
 * is set, and setOptionsUseCase merges the matching table into the model and refreshes the parent
 * panel. Whenever the model reports a "UseCase" change, ModelListener (and also update()) derives
 * the string option "UseCaseType" from the integer use case.
 */
package com.ralletor.bg.core.apdlout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel's state is built once in the constructor; only the profile entries of tables 2, 10 and
 * 15 change afterwards, in setOptionsUseCase.
 */
public class APDL_TUseCasesPanel extends JPanel {
	/**
	 * Options store that every method reads and writes; the panel listens to it for "UseCase"
	 * changes.
	 */
	private APDL_TOptionsModel		iModel;
	/**
	 * Refreshed after every preset merge, and used as the owner of the incompatibility warning.
	 */
	private TGF_TAbstractOptionsPanel iParent;
	private JLabel			iL_factorySettings;
	/**
	 * Its items are integer use-case values, which CBActionListener casts to Integer.
	 */
	private TGC_TComboBox	iCoB_useCases;
	private CBActionListener iAL_useCases;
	/**
	 * Each table maps an option name to its factory value, and the number in the field name equals
	 * the use-case value that setOptionsUseCase merges it for. Fields 10 to 19 are also looked up
	 * by name through reflection in PrepareHashingTables, so renaming one silently leaves that
	 * table without its path-limit entries.
	 */
	private Hashtable		iOptionsList0	= null;
	private Hashtable		iOptionsList1	= null;
	private Hashtable		iOptionsList2	= null;
	private Hashtable		iOptionsList10	= null;
	private Hashtable		iOptionsList11	= null;
	private Hashtable		iOptionsList12	= null;
	private Hashtable		iOptionsList13	= null;
	private Hashtable		iOptionsList14	= null;
	private Hashtable		iOptionsList15	= null;
	private Hashtable		iOptionsList16	= null;
	private Hashtable		iOptionsList17	= null;
	private Hashtable		iOptionsList18	= null;
	private Hashtable		iOptionsList19	= null;
	// factory settings for BmpRIP client
	private Hashtable		iOptionsList20	= null;
	/**
	 * Labels for PDF/PDFX output, empty for unknown types, and left null for PS/Print, whose combo
	 * uses useCaseTypes3 instead.
	 */
	private String[]		useCaseTypes;
	/**
	 * Use-case values stored in the same positions as the labels in useCaseTypes.
	 */
	private Vector			vUseCaseTypes ;
	private String[]		useCaseTypes2;
	private Vector			vUseCaseTypes2;
	/**
	 * PS/Print labels, paired by position with the values 0, 1 and 2 in vUseCaseTypes3.
	 */
	private String[]		useCaseTypes3;
	private Vector			vUseCaseTypes3;
	
	// Constructor of APDL_TUseCasesPanel
	public APDL_TUseCasesPanel(APDL_TOptionsModel model, TGF_TAbstractOptionsPanel parent) {
		super(new BorderLayout(5, 5));
		iModel = model;
		// Registered before the other fields are set; this is harmless because the listener only
		// calls setUseCaseType, which touches iModel alone.
		iModel.addPropertyChangeListener(new ModelListener());
		iParent = parent;
	
		// Every table is created and later filled whatever the output type, so a PS panel also
		// holds the PDF presets.
		iOptionsList0 = new Hashtable();
		iOptionsList1 = new Hashtable();
		iOptionsList2 = new Hashtable();
		iOptionsList10 = new Hashtable();
		iOptionsList11 = new Hashtable();
		iOptionsList12 = new Hashtable();
		iOptionsList13 = new Hashtable();
		iOptionsList14 = new Hashtable();
		iOptionsList15 = new Hashtable();
		iOptionsList16 = new Hashtable();
		iOptionsList17 = new Hashtable();
		iOptionsList18 = new Hashtable();
		iOptionsList19 = new Hashtable();
		iOptionsList20	= new Hashtable();

		iL_factorySettings = new JLabel(Loc.translate("apdlout.usecases.factorySettings"));
		// The output type decides which label/value lists exist; it is checked again below when
		// the combo is built, so both tests must stay in step.
		if (iModel.isAPDLOutputType("PS") || iModel.isAPDLOutputType("Print")) {
			 useCaseTypes2 = new String[] {
					 		Loc.translate("apdlout.usecases.PSforPressSeparated"),  		// 0: PSSepPress 
				            Loc.translate("apdlout.usecases.PSforViewingProofing")  		// 2: PSDevN
			 };
			vUseCaseTypes2 = new Vector(2);
			vUseCaseTypes2.addElement(0);
			vUseCaseTypes2.addElement(2);
			
			useCaseTypes3 = new String[] {
					 		Loc.translate("apdlout.usecases.PSforPressSeparated"),  		// 0: PSSepPress 
					 		Loc.translate("apdlout.usecases.PSforPressDeviceNComposite"),  		// 1: PSDevNPress 
				            Loc.translate("apdlout.usecases.PSforViewingProofing")  		// 2: PSDevN
			 };
			vUseCaseTypes3 = new Vector(3);
			vUseCaseTypes3.addElement(0);
			vUseCaseTypes3.addElement(1);
			vUseCaseTypes3.addElement(2);
		}
		else  if (iModel.isAPDLOutputType("PDFX") || iModel.isAPDLOutputType("PDF")) {
			// The label order here must match the value order in vUseCaseTypes, because the two
			// are paired by position.
			useCaseTypes = new String[] {
					 		Loc.translate("apdlout.usecases.PDFforDataInterchange13"),  		// 0: PDFforDataInterchange13
					 		Loc.translate("apdlout.usecases.PDFforDataInterchange14"),  		// 1: PDFforDataInterchange14 
					 		Loc.translate("apdlout.usecases.PDFforDataInterchange15"),  		// 2: PDFforDataInterchange15
					 		Loc.translate("apdlout.usecases.PDFforDataInterchange16"),  		// 3: PDFforDataInterchange16
					 		Loc.translate("apdlout.usecases.PDFforDataInterchangeX"),  		// 4: PDFforDataInterchangeX
					 		Loc.translate("apdlout.usecases.PDFforDataInterchangeX3"),  	// 5: PDFforDataInterchangeX3
					 		Loc.translate("apdlout.usecases.PDFforIllustrator9"),  			// 6: PDFforIllustrator9 
				            Loc.translate("apdlout.usecases.PDFforViewingProofingCMYK"),  	// 7: PDFforViewingProofingCMYK
				            Loc.translate("apdlout.usecases.PDFforViewingProofingRGB"),  	// 8: PDFforViewingProofingRGB
				            Loc.translate("apdlout.usecases.PDFforViewingProofingDEVN")  	// 9: PDFforViewingProofingDEVN
			                     };
			// The values are not ascending because they follow the label order: position 0
			// ("DataInterchange13") holds 11, which setUseCaseType maps to "PDF13"; position 2
			// ("DataInterchange15") holds 16, giving "PDF15"; position 7 (viewing CMYK) holds 10,
			// giving "PDFCMYK".
			vUseCaseTypes = new Vector(10);
			vUseCaseTypes.addElement(11);
			vUseCaseTypes.addElement(12);
			vUseCaseTypes.addElement(16);
			vUseCaseTypes.addElement(19);
			vUseCaseTypes.addElement(13);
			vUseCaseTypes.addElement(18);
			vUseCaseTypes.addElement(14);
			vUseCaseTypes.addElement(10);
			vUseCaseTypes.addElement(15);
			vUseCaseTypes.addElement(17);
		}
		else {
			 // For any other output type the combo gets no entries, so no preset can be selected.
			 useCaseTypes = new String[] {
			 				};
			vUseCaseTypes = new Vector(0);
		}
			
		// PS or Print output
		if (iModel.isAPDLOutputType("PS") || iModel.isAPDLOutputType("Print")) {
			// The PS/Print combo offers all three values 0, 1 and 2; checkUseCase may still reject
			// 1.
			iCoB_useCases = new TGC_TComboBox(iModel, "UseCase", vUseCaseTypes3, useCaseTypes3);
		}
		// else PDF format
		else { 
			// This branch also covers unknown output types, which get the empty lists built above.
			iCoB_useCases = new TGC_TComboBox(iModel, "UseCase", vUseCaseTypes, useCaseTypes);
		}

		// Caps the visible rows at 9, which is fewer than the 10 PDF entries but more than the 3
		// PS entries.
		iCoB_useCases.setMaximumRowCount(9);
		iCoB_useCases.setAllowPublicParameterSupport(false); 

		// The listener runs on every combo action, and each accepted action re-merges the full
		// preset table.
		iAL_useCases = new CBActionListener();
		iCoB_useCases.addActionListener(iAL_useCases);

		// add options to the hashtables
		PrepareHashingTables();		
		// The tables must be filled before any selection reaches setOptionsUseCase, and layout
		// comes last so that the label and combo already exist.
		layoutOnPanel();
	}
	/**
	 * Places the label and combo on one row of a bevelled inner panel and adds an empty filler
	 * that takes up the spare width.
	 */
	private void layoutOnPanel() {
		GridBagLayout gbl = new GridBagLayout();
		JPanel p = new JPanel(gbl);
		p.setBorder(BorderFactory.createRaisedBevelBorder());
		this.add(p);
		
		// The same constraints object is reused for every component; GridBagLayout.setConstraints
		// stores a copy, so changing c afterwards does not affect components already placed.
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth  = 1;
		c.gridheight = 1;
		c.fill   = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(1, 5, 1, 3);

		// Factory Settings
		c.gridx = 0; 
		c.gridy = 0;
		gbl.setConstraints(iL_factorySettings, c);
		p.add(iL_factorySettings);
		
		// TGC_TComboBox iCoB_useCases
		c.gridx = 1;
		c.gridy = 0;
		gbl.setConstraints(iCoB_useCases, c);
		p.add(iCoB_useCases);
	
			// Extra panel to fill the additional surface (resizing!)
		JPanel p2    = new JPanel(gbl);
		// Column 2 stays empty. Spare width is shared by column weight, 1.0, 1.0 and 1000.0, so
		// 1002 extra pixels give 1 each to the label and combo cells and 1000 to the filler, which
		// keeps both controls at their natural size against the left edge.
		c.gridx      = 3;
		c.gridy      = 0;
		c.weightx    = 1000.0;
		c.weighty    = 1.00;
		gbl.setConstraints(p2, c);
		p.add(p2);
	}
	/**
	 * Runs in this order: UseCaseType is derived from the model's current UseCase first, and then
	 * the combo refreshes from the model.
	 */
	public void update() {
		setUseCaseType();
		iCoB_useCases.update();	
		setOptionsEnabled();
	}
	private void setOptionsEnabled() {
	
	}
	/**
	 * setUseCaseType()
	 * set the option UseCaseType matching the selected use case
	 */
	private void setUseCaseType() { 
		// Maps the integer "UseCase" to the string "UseCaseType" for the current output family; it
		// writes no other option and merges no table.
		Object o = iModel.getOption("UseCase");
		int useCase;

		// no use case selected yet: 
		// select PDF16 (or PSSepPress for PS)
		if(o == null || o == BG_TAnyNull.sInstance) { 
			// With no use case chosen yet, a default type is written, and for an unknown output
			// type nothing is written at all.
			if (iModel.isAPDLOutputType("PS") || iModel.isAPDLOutputType("Print")) { 
				iModel.setOption("UseCaseType", "PSSepPress");				
			}
			if (iModel.isAPDLOutputType("PDFX") || iModel.isAPDLOutputType("PDF")) { 
			 	iModel.setOption("UseCaseType", "PDF16");				

			}
			// The early return keeps BG_TAnyNull away from the Integer cast below.
			return;
		}
		// Any value other than null or BG_TAnyNull must be an Integer here.
		useCase = ((Integer)o).intValue();
		if (iModel.isAPDLOutputType("PS") || iModel.isAPDLOutputType("Print")) {
			switch (useCase) { 
			case  0:
				iModel.setOption("UseCaseType",   "PSSepPress"); 
				break;
			case  1:
				iModel.setOption("UseCaseType",   "PSDevNPress"); 
				break;
			case  2:
				iModel.setOption("UseCaseType",   "PSDevN");
				break;
			// For PS/Print, any value outside 0 to 2, for example a PDF value such as 16, falls
			// back to "PSSepPress".
			default:
				iModel.setOption("UseCaseType",   "PSSepPress");
				break;
			} 
		}
		else if (iModel.isAPDLOutputType("PDFX") || iModel.isAPDLOutputType("PDF")) { 
			switch (useCase) { 
			case 10:
				iModel.setOption("UseCaseType",   "PDFCMYK"); break;
			case 11:
				iModel.setOption("UseCaseType",   "PDF13");  break;
			case 12:
				iModel.setOption("UseCaseType",   "PDF14");  break;
			case 13:
				iModel.setOption("UseCaseType",   "PDFX-1a");break;
			case 14:
				iModel.setOption("UseCaseType",   "PDFAI10");break;
			case 15:
				iModel.setOption("UseCaseType",   "PDFRGB"); break;
			case 16:
				iModel.setOption("UseCaseType",   "PDF15");break;
			case 17:
				iModel.setOption("UseCaseType",   "PDFDEVN");break;
			case 18:
				iModel.setOption("UseCaseType",   "PDFX-3"); break;
			case 19:
				iModel.setOption("UseCaseType",   "PDF16");  break;
			// For PDF/PDFX, any value outside 10 to 19, for example 0 or 20, falls back to
			// "PDF13".
			default:
				iModel.setOption("UseCaseType",   "PDF13");  break;
			}
		} 
	}
	/**
	 * Fills every preset table once, from the constructor. Table 14 gets its path limits before
	 * the loop, and the loop gives the other PDF tables their own path limits.
	 */
	private void PrepareHashingTables() {
		// Two ["toggle", flag] prototypes. Each table receives its own clone, so no two tables
		// hold the same Vector object.
		Vector v = new Vector(2);
		v.addElement("toggle");
		v.addElement(false);
		Vector vtrue = new Vector(2);
		vtrue.addElement("toggle");
		vtrue.addElement(true);
		// 0: PSSepPress 
		registerOption(iOptionsList0, "outputtype", "sep");
		registerOption(iOptionsList0, "paper", "job");
		// Literals are autoboxed, so 1219.2 is stored as a Double and 2 as an Integer; the type
		// stored is the type the model receives on merge.
		registerOption(iOptionsList0, "bitmaplpi", 1219.2);
		registerOption(iOptionsList0, "imagelpi",  609.6);
		registerOption(iOptionsList0 ,"subsamplebitmaps", Boolean.FALSE); 
		registerOption(iOptionsList0 ,"subsamplecontones", Boolean.FALSE); 
		registerOption(iOptionsList0 ,"UseColorManagement", Boolean.FALSE); 
		registerOption(iOptionsList0, "ctresolution", 24.0);
		registerOption(iOptionsList0, "data", 2);
		registerOption(iOptionsList0, "compression", 5); 
		// additional: include fonts
		registerOption(iOptionsList0, "includefonts", 1);  
		registerOption(iOptionsList0, "includebg", Boolean.TRUE);
		registerOption(iOptionsList0, "includeat1", Boolean.TRUE);  
		// BG_TAnyNull stands in for "no value", since a Hashtable cannot hold null values.
		registerOption(iOptionsList0, "image",  BG_TAnyNull.sInstance); 
		registerOption(iOptionsList0, "emulsionup", BG_TAnyNull.sInstance);
		registerOption(iOptionsList0, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList0, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList0, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList0, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList0,  "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList0,  "bitmapmode", Boolean.FALSE);

//		 1: PSDevN  --> deviceN
		registerOption(iOptionsList1, "outputtype", "deviceN");
		// Table 1 has the same keys as table 0 but uses outputtype "deviceN", data 0 and
		// compression 2.
		registerOption(iOptionsList1, "paper", "job");
		registerOption(iOptionsList1 ,"subsamplebitmaps", Boolean.FALSE); 
		registerOption(iOptionsList1 ,"subsamplecontones", Boolean.FALSE);
		registerOption(iOptionsList1 ,"UseColorManagement", Boolean.FALSE);
	
		registerOption(iOptionsList1, "ctresolution", 24.0);
		registerOption(iOptionsList1, "data", 0);
		registerOption(iOptionsList1, "compression", 2);
		registerOption(iOptionsList1, "includefonts", 1);  // additional: include fonts
		registerOption(iOptionsList1, "includebg", Boolean.TRUE);
		registerOption(iOptionsList1, "includeat1", Boolean.TRUE);
		registerOption(iOptionsList1, "image", BG_TAnyNull.sInstance);
		registerOption(iOptionsList1, "emulsionup", BG_TAnyNull.sInstance);
		registerOption(iOptionsList1, "bitmaplpi", 1219.2);
		registerOption(iOptionsList1, "imagelpi", 609.6);
		registerOption(iOptionsList1, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList1, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList1, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList1, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList1, "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList1,  "bitmapmode", Boolean.FALSE);

	// 2: PSDevN --> viewing
		registerOption(iOptionsList2, "outputtype", BG_TAnyNull.sInstance);
		// Table 2 enables subsampling and colour management at 152.4 line resolution. Its source
		// and proofer profiles start as BG_TAnyNull and are rewritten in setOptionsUseCase case 2.
		registerOption(iOptionsList2, "paper", "job");
		registerOption(iOptionsList2 ,"subsamplebitmaps", Boolean.TRUE); 
		registerOption(iOptionsList2 ,"subsamplecontones", Boolean.TRUE); 
		registerOption(iOptionsList2 ,"UseColorManagement", Boolean.TRUE); 
		registerOption(iOptionsList2, "ctresolution", 6.0);
		registerOption(iOptionsList2, "data", 2);
		registerOption(iOptionsList2, "compression", 5);
		registerOption(iOptionsList2, "includefonts", 1); // additional: include fonts
		registerOption(iOptionsList2, "includebg", Boolean.TRUE);
		registerOption(iOptionsList2, "includeat1", Boolean.TRUE);
		registerOption(iOptionsList2, "image", BG_TAnyNull.sInstance);
		registerOption(iOptionsList2, "emulsionup", BG_TAnyNull.sInstance);
		registerOption(iOptionsList2, "bitmaplpi", 152.4);
		registerOption(iOptionsList2, "imagelpi",  152.4);
		registerOption(iOptionsList2, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList2, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList2, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList2, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList2, "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList2, "bitmapmode", Boolean.FALSE);

		// PDF
		//10: PDFforViewingProofing CMYK
		registerOption(iOptionsList10, "pdfversion", new BG_TUInt32(9L));
		// The PDF tables use different keys from the PS ones: lpres/ctres instead of
		// bitmaplpi/imagelpi, fntincl instead of includefonts, and pdfversion instead of
		// outputtype.
		registerOption(iOptionsList10, "subsamplebitmaps",     Boolean.TRUE);
		registerOption(iOptionsList10, "subsamplecontones",     Boolean.TRUE);
		registerOption(iOptionsList10, "UseColorManagement",    Boolean.TRUE);
		registerOption(iOptionsList10, "ctresolution", 6.0);
		registerOption(iOptionsList10, "lpres", 152.4);
		registerOption(iOptionsList10, "ctres", 152.4);
		registerOption(iOptionsList10, "data", 0);
		registerOption(iOptionsList10, "bitmapcomp", Integer.valueOf(6)); 
		registerOption(iOptionsList10, "colorcomp", Integer.valueOf(4));
		registerOption(iOptionsList10, "txtcomp", Integer.valueOf(2));
		registerOption(iOptionsList10, "fntincl", Boolean.TRUE);
		registerOption(iOptionsList10, "includebg", Boolean.TRUE);
		registerOption(iOptionsList10,"includeat1", Boolean.TRUE); 
		registerOption(iOptionsList10, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList10, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList10, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList10, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList10, "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList10,  "bitmapmode", Boolean.FALSE);
		// Tables 10 to 14, 16, 18 and 19 get the true toggle, while tables 15 and 17 get the false
		// one.
		registerOption(iOptionsList10,  "resolveblackoverprint", vtrue.clone());
		registerOption(iOptionsList10,  "cropimages", Boolean.TRUE);


		// 11: PDF 1.3
		registerOption(iOptionsList11, "pdfversion", new BG_TUInt32(4L));
		registerOption(iOptionsList11, "subsamplebitmaps", Boolean.FALSE);
		registerOption(iOptionsList11, "subsamplecontones", Boolean.FALSE);
		registerOption(iOptionsList11, "UseColorManagement",Boolean.FALSE);
		registerOption(iOptionsList11, "ctresolution", 24.0);
		registerOption(iOptionsList11, "colorcomp", Integer.valueOf(10));
		registerOption(iOptionsList11, "fntincl", Boolean.TRUE);
		registerOption(iOptionsList11, "includebg", Boolean.TRUE);
		registerOption(iOptionsList11, "includeat1",  Boolean.TRUE);
		registerOption(iOptionsList11, "data", 0);
		registerOption(iOptionsList11, "bitmapcomp", Integer.valueOf(4)); 
		registerOption(iOptionsList11, "lpres", 1219.20);
		registerOption(iOptionsList11, "ctres", 609.60);
		registerOption(iOptionsList11, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList11, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList11, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList11, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList11, "resolveoverprint", Boolean.TRUE);

		registerOption(iOptionsList11,  "bitmapmode", Boolean.FALSE);
		registerOption(iOptionsList11,  "resolveblackoverprint", vtrue.clone());
		registerOption(iOptionsList11,  "cropimages", Boolean.TRUE);

		// 12: PDF 1.4
		registerOption(iOptionsList12, "pdfversion", new BG_TUInt32(9L));
		registerOption(iOptionsList12, "subsamplebitmaps", Boolean.FALSE);
		registerOption(iOptionsList12, "subsamplecontones", Boolean.FALSE);
		registerOption(iOptionsList12, "UseColorManagement",Boolean.FALSE);
		registerOption(iOptionsList12, "ctresolution", 24.0);
		registerOption(iOptionsList12, "colorcomp", Integer.valueOf(10));
		registerOption(iOptionsList12, "fntincl", Boolean.TRUE);
		registerOption(iOptionsList12, "includebg", Boolean.TRUE);
		registerOption(iOptionsList12,"includeat1",  Boolean.TRUE); 
		registerOption(iOptionsList12, "data", 0);
		registerOption(iOptionsList12, "bitmapcomp", Integer.valueOf(4)); 
		registerOption(iOptionsList12, "lpres", 1219.20);
		registerOption(iOptionsList12, "ctres", 609.60);
		registerOption(iOptionsList12, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList12, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList12, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList12, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList12, "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList12,  "bitmapmode", Boolean.FALSE);
		registerOption(iOptionsList12,  "resolveblackoverprint", vtrue.clone());
		registerOption(iOptionsList12,  "cropimages", Boolean.TRUE);


		// 13: PDFx1a
		registerOption(iOptionsList13, "pdfversion", new BG_TUInt32(6L));
		registerOption(iOptionsList13, "subsamplebitmaps", Boolean.FALSE);
		registerOption(iOptionsList13, "subsamplecontones", Boolean.FALSE);
		registerOption(iOptionsList13, "UseColorManagement",Boolean.FALSE);
		registerOption(iOptionsList13, "ctresolution", 24.0);
		registerOption(iOptionsList13, "colorcomp", Integer.valueOf(10));
		registerOption(iOptionsList13, "fntincl", Boolean.TRUE);
		registerOption(iOptionsList13, "includebg", Boolean.TRUE);
		registerOption(iOptionsList13,"includeat1",  Boolean.TRUE); 
		registerOption(iOptionsList13, "data", 0);
		registerOption(iOptionsList13, "bitmapcomp", Integer.valueOf(4)); 
		registerOption(iOptionsList13, "lpres", 1219.20);
		registerOption(iOptionsList13, "ctres", 609.60);
		registerOption(iOptionsList13, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList13, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList13, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList13, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList13, "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList13,  "bitmapmode", Boolean.FALSE);
		registerOption(iOptionsList13,  "resolveblackoverprint", vtrue.clone());
		registerOption(iOptionsList13,  "cropimages", Boolean.TRUE);



		// 14: PDF for Illustrator
		registerOption(iOptionsList14, "pdfversion", new BG_TUInt32(10L));
		registerOption(iOptionsList14, "subsamplebitmaps", Boolean.FALSE);
		registerOption(iOptionsList14, "subsamplecontones", Boolean.FALSE);
		registerOption(iOptionsList14, "UseColorManagement",Boolean.FALSE);
		registerOption(iOptionsList14, "ctresolution", 24.0);
		registerOption(iOptionsList14, "colorcomp", Integer.valueOf(10));
		registerOption(iOptionsList14, "fntincl", Boolean.TRUE);
		registerOption(iOptionsList14, "includebg", Boolean.TRUE);
		registerOption(iOptionsList14,"includeat1",  Boolean.TRUE);
 		registerOption(iOptionsList14, "data", 0);
		registerOption(iOptionsList14, "bitmapcomp", Integer.valueOf(4)); 
		registerOption(iOptionsList14, "lpres", 1219.20);
		registerOption(iOptionsList14, "ctres", 609.60);
		registerOption(iOptionsList14, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList14, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList14, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList14, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList14, "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList14,  "bitmapmode", Boolean.FALSE);
		registerOption(iOptionsList14,  "resolveblackoverprint", vtrue.clone());
		registerOption(iOptionsList14,  "cropimages", Boolean.FALSE);
	
		// 15: PDFforViewingProofing rgb
		registerOption(iOptionsList15, "pdfversion", new BG_TUInt32(9L));
		registerOption(iOptionsList15, "subsamplebitmaps",     Boolean.TRUE);
		registerOption(iOptionsList15, "subsamplecontones",     Boolean.TRUE);
		registerOption(iOptionsList15, "UseColorManagement",    Boolean.TRUE);
		registerOption(iOptionsList15, "ctresolution", 6.0);
		registerOption(iOptionsList15, "lpres", 152.4);
		registerOption(iOptionsList15, "ctres", 152.4);
		registerOption(iOptionsList15, "data", 0);
		registerOption(iOptionsList15, "bitmapcomp", Integer.valueOf(6)); 
		registerOption(iOptionsList15, "colorcomp", Integer.valueOf(4));
		registerOption(iOptionsList15, "txtcomp", Integer.valueOf(2));
		registerOption(iOptionsList15, "fntincl", Boolean.TRUE);
		registerOption(iOptionsList15, "includebg", Boolean.TRUE);
		registerOption(iOptionsList15, "includeat1", Boolean.TRUE);
 		registerOption(iOptionsList15, "UseLinkProfile", Boolean.FALSE);
		// Table 15 is the only table here with cmsconverttype 1; all the others use 0.
		registerOption(iOptionsList15, "cmsconverttype", new BG_TUInt32(1L)); 
		registerOption(iOptionsList15, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList15, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList15, "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList15,  "bitmapmode", Boolean.FALSE);
		registerOption(iOptionsList15,  "resolveblackoverprint", v.clone());
		registerOption(iOptionsList15,  "cropimages", Boolean.TRUE);


		// 16: PDF 1.5
		registerOption(iOptionsList16, "pdfversion", new BG_TUInt32(12L)); 
		registerOption(iOptionsList16, "subsamplebitmaps", Boolean.FALSE);
		registerOption(iOptionsList16, "subsamplecontones", Boolean.FALSE);
		registerOption(iOptionsList16, "UseColorManagement",Boolean.FALSE);
		registerOption(iOptionsList16, "ctresolution", 24.0);
		registerOption(iOptionsList16, "colorcomp", Integer.valueOf(10));
		registerOption(iOptionsList16, "fntincl", Boolean.TRUE);
		registerOption(iOptionsList16, "includebg", Boolean.TRUE);
		registerOption(iOptionsList16,"includeat1",  Boolean.TRUE); 
		registerOption(iOptionsList16, "data", 0);
		registerOption(iOptionsList16, "bitmapcomp", Integer.valueOf(4)); 
		registerOption(iOptionsList16, "lpres", 1219.20);
		registerOption(iOptionsList16, "ctres", 609.60);
		registerOption(iOptionsList16, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList16, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList16, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList16, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList16, "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList16,  "bitmapmode", Boolean.FALSE);
		registerOption(iOptionsList16,  "resolveblackoverprint", vtrue.clone());
		registerOption(iOptionsList16,  "cropimages", Boolean.TRUE);


		// 17: PDFforViewingProofing DEVN
		registerOption(iOptionsList17, "pdfversion", new BG_TUInt32(12L)); 
		// bitmaps: 152 dpi
		// vector images:  152 dpi 
		registerOption(iOptionsList17, "subsamplebitmaps",     Boolean.TRUE);
		registerOption(iOptionsList17, "subsamplecontones",     Boolean.TRUE);
		registerOption(iOptionsList17, "UseColorManagement",    Boolean.FALSE);
		registerOption(iOptionsList17, "ctresolution", 6.0);    
		registerOption(iOptionsList17, "lpres", 152.4); // for vector images
		registerOption(iOptionsList17, "ctres", 152.4); // for bitmap images 
		registerOption(iOptionsList17, "data", 0);
		registerOption(iOptionsList17, "bitmapcomp", Integer.valueOf(6)); 
		registerOption(iOptionsList17, "colorcomp", Integer.valueOf(4));
		registerOption(iOptionsList17, "txtcomp", Integer.valueOf(2));
		registerOption(iOptionsList17, "fntincl", Boolean.TRUE);
		registerOption(iOptionsList17, "includebg", Boolean.TRUE);
		registerOption(iOptionsList17,"includeat1",  Boolean.TRUE); 
		registerOption(iOptionsList17, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList17, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList17, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList17, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList17, "resolveoverprint", Boolean.FALSE); 
		registerOption(iOptionsList17,  "bitmapmode", Boolean.FALSE);
		registerOption(iOptionsList17,  "resolveblackoverprint", v.clone());
		registerOption(iOptionsList17,  "cropimages", Boolean.TRUE);


		// 18: PDF/X-3
		registerOption(iOptionsList18, "pdfversion", new BG_TUInt32(8L));
		registerOption(iOptionsList18, "subsamplebitmaps", Boolean.FALSE);
		registerOption(iOptionsList18, "subsamplecontones", Boolean.FALSE);
		registerOption(iOptionsList18, "UseColorManagement",Boolean.FALSE);
		registerOption(iOptionsList18, "ctresolution", 24.0);
		registerOption(iOptionsList18, "colorcomp", Integer.valueOf(10));
		registerOption(iOptionsList18, "fntincl", Boolean.TRUE);
		registerOption(iOptionsList18, "includebg", Boolean.TRUE);
		registerOption(iOptionsList18,"includeat1",  Boolean.TRUE);
		registerOption(iOptionsList18, "data", 0);
		registerOption(iOptionsList18, "bitmapcomp", Integer.valueOf(4)); 
		registerOption(iOptionsList18, "lpres", 1219.20);
		registerOption(iOptionsList18, "ctres", 609.60);
		registerOption(iOptionsList18, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList18, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList18, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList18, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList18, "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList18,  "bitmapmode", Boolean.FALSE);
		registerOption(iOptionsList18,  "resolveblackoverprint", vtrue.clone());
		registerOption(iOptionsList18,  "cropimages", Boolean.TRUE);


		// 19: PDF 1.6
		registerOption(iOptionsList19, "pdfversion", new BG_TUInt32(13L));
		registerOption(iOptionsList19, "subsamplebitmaps", Boolean.FALSE);
		registerOption(iOptionsList19, "subsamplecontones", Boolean.FALSE);
		registerOption(iOptionsList19, "UseColorManagement",Boolean.FALSE);
		registerOption(iOptionsList19, "ctresolution", 24.0);
		registerOption(iOptionsList19, "colorcomp", Integer.valueOf(10));
		registerOption(iOptionsList19, "fntincl", Boolean.TRUE);
		registerOption(iOptionsList19, "includebg", Boolean.TRUE);
		registerOption(iOptionsList19,"includeat1",  Boolean.TRUE);
		registerOption(iOptionsList19, "data", 0);
		registerOption(iOptionsList19, "bitmapcomp", Integer.valueOf(4)); 
		registerOption(iOptionsList19, "lpres", 1219.20);
		registerOption(iOptionsList19, "ctres", 609.60);
		registerOption(iOptionsList19, "UseLinkProfile", Boolean.FALSE);
		registerOption(iOptionsList19, "cmsconverttype", new BG_TUInt32(0L)); 
		registerOption(iOptionsList19, "sourceprofile", BG_TAnyNull.sInstance);
		registerOption(iOptionsList19, "prooferprofile", BG_TAnyNull.sInstance); 
		registerOption(iOptionsList19, "resolveoverprint", Boolean.TRUE);
		registerOption(iOptionsList19,  "bitmapmode", Boolean.FALSE);
		registerOption(iOptionsList19,  "resolveblackoverprint", vtrue.clone());
		registerOption(iOptionsList19,  "cropimages", Boolean.TRUE); 

		// Table 14 alone gets path limits on and both limits set to 32000; the loop below skips it
		// so these values survive.
		registerOption(iOptionsList14, "pathlimits", Boolean.TRUE);
		registerOption(iOptionsList14, "splitgpathlimit", Boolean.TRUE);
		registerOption(iOptionsList14, "splitcpathlimit", Boolean.TRUE);
		registerOption(iOptionsList14, "gpathlimit", 32000);
		registerOption(iOptionsList14, "cpathlimit", 32000); 
		
		// all others
		for (int i = 10; i < 20; i++) {
			// Skipping 14 keeps the 32000 limits set above; without it they would be overwritten
			// with 5000 and 2000.
			if (i==14) continue;  
			try {
				// Looks up the field by its name, "iOptionsList" plus the index, so each of the
				// nine tables 10 to 13 and 15 to 19 gets the same defaults. Tables 0, 1, 2 and 20
				// get no path-limit keys.
				final Hashtable iOptions = (Hashtable)getClass().getDeclaredField("iOptionsList" + i).get(this);
				registerOption(iOptions, "pathlimits", Boolean.FALSE);
				registerOption(iOptions, "splitgpathlimit", Boolean.FALSE);
				registerOption(iOptions, "splitcpathlimit", Boolean.FALSE);
				registerOption(iOptions, "gpathlimit", 5000);
				registerOption(iOptions, "cpathlimit", 2000); 
			} catch (final Throwable e) {
				// A failed lookup is only printed; the loop goes on and the affected table simply
				// lacks these five keys.
				e.printStackTrace();
			}
		}


	// 20: bitmap RIP settings
		registerOption(iOptionsList20, "version", new BG_TUInt32(6L));
		// Bitmap Resolution
		registerOption(iOptionsList20, "Resolution", 24.0);
		// include fonts yes/no
		registerOption(iOptionsList20, "includefonts", Integer.valueOf(1));
		// Table 20 uses its own key set ("version", "Resolution"), and neither combo value list
		// contains 20.
		registerOption(iOptionsList20, "includebg", Boolean.TRUE);
		registerOption(iOptionsList20, "includeat1", Boolean.TRUE);
		registerOption(iOptionsList20, "resolveoverprint", Boolean.TRUE);
		// set black bitmap yes/no
		registerOption(iOptionsList20, "bitmapmode", Boolean.FALSE);
		}

	/**
	 * Merges the preset for one use-case value into the model and then refreshes the parent.
	 * Values 2, 10 and 15 first adjust the profile entries of their table, which persists those
	 * changes for later calls.
	 */
	private void setOptionsUseCase(int useCase) {
		switch(useCase) {
		case 0: // PSSepPress 
			// The table is passed to the model directly, so keys removed from it beforehand are
			// left out of the merge.
			iModel.mergeOptions(iOptionsList0);
			break;
		case 1: // PSDevN  --> deviceN
   			iModel.mergeOptions(iOptionsList1);
			break;
		// The default profiles are written into the shared table only when the model holds
		// BG_TAnyNull for the profile at the moment of selection. Otherwise the profile is taken
		// out of the table, so the merge keeps the model's profile. Cases 10 and 15 follow the
		// same rule, but case 15 uses a different proofer default.
		case 2: // PSDevN --> viewing
			// sourceprofile must be set!!
			if(iModel.getOption("sourceprofile") == BG_TAnyNull.sInstance)
				registerOption(iOptionsList2, "sourceprofile", "crom_offs");
			else
				iOptionsList2.remove("sourceprofile");
			// prooferprofile must be set!!
			if(iModel.getOption("prooferprofile") == BG_TAnyNull.sInstance)
				registerOption(iOptionsList2, "prooferprofile", "crom_offs");
			else
				iOptionsList2.remove("prooferprofile");
			iModel.mergeOptions(iOptionsList2);
			break;

  // PDF	
		case 10: //10: PDFforViewingProofing CMYK
			// sourceprofile must be set!!
			if(iModel.getOption("sourceprofile") == BG_TAnyNull.sInstance)
				registerOption(iOptionsList10, "sourceprofile", "crom_offs");
			else
				iOptionsList10.remove("sourceprofile");
			// prooferprofile must be set!!
			if(iModel.getOption("prooferprofile") == BG_TAnyNull.sInstance)
				registerOption(iOptionsList10, "prooferprofile", "crom_offs");
			else
				iOptionsList10.remove("prooferprofile");
			iModel.mergeOptions(iOptionsList10);
			break;
		case 11: //11: PDF 1.3
			iModel.mergeOptions(iOptionsList11);
			break;
		case 12: //12: PDF 1.4
			iModel.mergeOptions(iOptionsList12);
			break;
		case 13: // 13: PDFx1a
			iModel.mergeOptions(iOptionsList13);
			break;
		case 14: // 14: PDF for Illustrator
			iModel.mergeOptions(iOptionsList14);
			break;
		case 15: //15: PDFforViewingProofing rgb
			// sourceprofile must be set!!
			if(iModel.getOption("sourceprofile") == BG_TAnyNull.sInstance)
				registerOption(iOptionsList15, "sourceprofile", "crom_offs");
			else
				iOptionsList15.remove("sourceprofile");
			// prooferprofile must be set!!
			if(iModel.getOption("prooferprofile") == BG_TAnyNull.sInstance)
				registerOption(iOptionsList15, "prooferprofile", "calibrator");
			else
				iOptionsList15.remove("prooferprofile");
			iModel.mergeOptions(iOptionsList15);
			break;
		case 16: // 16: PDF 1.5
			iModel.mergeOptions(iOptionsList16);
			break;
		case 17: //17: PDFforViewingProofing DEVN
			iModel.mergeOptions(iOptionsList17);
			break;
		case 18: // 18: PDF/X-3
			iModel.mergeOptions(iOptionsList18);
			break;
		case 19: // 19: PDF 1.6
			iModel.mergeOptions(iOptionsList19);
			break;
		case 20: // 20: bmpRIP settings
			iModel.mergeOptions(iOptionsList20);
			break;

		// An unknown value merges nothing, but the parent is still refreshed below.
		default: break;
		}
		// Runs after every call, so the parent shows the merged values.
		iParent.update();
	}
	/**
	 * Returns false only for PS/Print output when the printer description reports LanguageLevel 2
	 * and the use case is 1; PDF output and every other value always pass.
	 */
	private boolean checkUseCase(int useCase) {
		/* To prevent from selecting deviceN output for LanguageLevel 2 */  
		if (iModel.isAPDLOutputType("PS") || iModel.isAPDLOutputType("Print")) { 
			// The PPD value must be an Integer or null; a null result lets the use case pass.
			Integer languageLevel = (Integer)iModel.getPPDOption("LanguageLevel");
			// For example, LanguageLevel 2 with use case 1 returns false, while LanguageLevel 3
			// with use case 1 returns true.
			if ((languageLevel != null) && (languageLevel.intValue() == 2)
				&&  useCase  == 1) { 
				return false;
			}
		}
		return true;
	}
	/**
	 * Adds or replaces one preset entry, and a null key is ignored without any error. The value
	 * must not be null, because Hashtable rejects null values; BG_TAnyNull serves as the empty
	 * marker.
	 */
	private void registerOption(Hashtable optionsList, String key, Object val) {
		if ( key == null )
			return;

		// only single valued options in the list (option key inserted twice)
		optionsList.put(key, key);
		// This replaces the placeholder written just above, so each key ends up holding val.
		// Registering the same key again on the same table overwrites the earlier value.
		optionsList.put(key, val);
	} 

	/**
	 * Keeps "UseCaseType" consistent with any "UseCase" change the model reports, whether it comes
	 * from this combo or from elsewhere. It does not merge presets.
	 */
	private class ModelListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if("UseCase".equals(evt.getPropertyName())) {
				setUseCaseType();
			}
		}
	}	
	/**
	 * Turns a combo selection into the model's use case and its preset options, or shows a warning
	 * when checkUseCase refuses it.
	 */
	private class CBActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
	    	Object full = iCoB_useCases.getSelectedItem();
			// With no selection, the model's current value is used instead, and it must also be an
			// Integer for the casts below.
			if(full == null) full = iModel.getOption("UseCase");
			// The check runs before anything is written, so a refused choice leaves "UseCase" and
			// the options unchanged.
			if (checkUseCase(((Integer)full).intValue())) {
				// "UseCase" is set before the preset merge, and setOptionsUseCase then ends with
				// the parent refresh.
				iModel.setOption("UseCase", full);
				setOptionsUseCase(((Integer)full).intValue());
			}
			else { 
				// Reached, for example, when use case 1 is picked for a LanguageLevel 2 printer;
				// no option is changed.
				Msg.warning(iParent, "apdlout.usecases.warning.deviceNotCompatibleWithFactorySetting", new Object[0]);
			}
		}
	}
}
