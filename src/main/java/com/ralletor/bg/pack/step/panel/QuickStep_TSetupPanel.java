/*
 * Builds a Swing form that edits an options model: an output format, a four-corner origin, a
 * distance unit, a mark set, several check boxes, and plate and sheet sizes, shrinks and offsets
 * entered in formula fields. Most controls receive the model and an option key when created, and
 * the formula and name fields also share the model's formula controller. The constructor registers
 * a model listener, so a change to the "Format" option enables or disables the screen registration
 * and save check boxes. update() refreshes every control from the model and then reapplies that
 * rule. launch() copies the selected unit back into the model as "Unit".
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_T3DRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TUnitsComboBox;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class QuickStep_TSetupPanel extends JPanel {
	private QuickStep_TOptionsModel					iModel;
	private QuickStep_TFormulaField 				iPlateVSize;
	private QuickStep_TFormulaField 				iPlateHSize;
	private QuickStep_TFormulaField 				iSheetVSize;
	private QuickStep_TFormulaField 				iSheetHSize;
	private QuickStep_TFormulaField 				iSheetVOffset;
	private QuickStep_TFormulaField 				iSheetHOffset;
	private T_TName									iTNameBag;
	private QuickStep_TFormulaController			iController;
	private TGC_TSmartNameTextField 				iVShrink;
	private TGC_TSmartNameTextField 				iHShrink;
	private QuickStep_TSheetPositionPanel			iSheetOnPlate;
	private TGC_TUnitsComboBox						iDefUnit;
	private TGC_T3DRadioGroup    					iOrigin;
	private TGC_TMarksComboBox    		    		iCoB_regMark;
	private TGC_TCheckBox 							iCB_MarksAtBottom;
	/**
	 * Read once, as the panel is built, from the current user's "DIST_UNIT" preference and cast to
	 * String.
	 */
	private String iPrefUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
	private TGC_TCheckBox 							iCB_ScreenReg;
	private TGC_TCheckBox							iCB_SaveCCP;
	private TGC_TComboBox 							iCmb_Format;


	
	
	public QuickStep_TSetupPanel(final QuickStep_TOptionsModel aModel) {
		iModel = aModel;
		// The listener is an inner class, so it can call formatChanged on this panel; the model
		// keeps a reference to it, and through it to this panel.
		iModel.addPropertyChangeListener(new ModelListener());
		// Every formula field and shrink field below is built with this one controller, so all of
		// them are evaluated against the same controller.
		iController = iModel.getFormulaController();
		setLayout(new GridBagLayout());
		
		// One constraints object is reused for every add. GridBagLayout copies the constraints
		// when a component is added, so any field not reset carries over into the next add, which
		// is why the same fields are set again and again below.
		GridBagConstraints g = new GridBagConstraints();
		g.insets = new Insets(3,3,3,3);

		JPanel panel1 = new JPanel(new GridBagLayout());
		
		JPanel iOpts_panel = new JPanel(new GridBagLayout());
		
		TGC_TLabel formatLabel = new TGC_TLabel(Loc.translate("step.caption.format")+": ");
		g.gridx = 0;
		g.gridy = 0;
		g.weightx = 0;
		g.weighty = 0;
		g.gridwidth = 1;
		g.gridheight = 1;
		g.fill = GridBagConstraints.NONE;
		iOpts_panel.add(formatLabel,g);
		
		// The values stored under the "Format" option, index-aligned with the display strings in
		// descr. formatChanged tests for the third value, "FatPDF".
		Vector vals = new Vector(3);
		String[] descr = new String[3];
		vals.addElement("PDFPLA");
		vals.addElement("FatNPDF");
		vals.addElement("FatPDF");
		
		descr[0] = Loc.translate("step.caption.format.sPDFPLA");
		descr[1] = Loc.translate("step.caption.format.sSelfContainedNPDF");
		descr[2] = Loc.translate("step.caption.format.sPDF");
		
		iCmb_Format = new TGC_TComboBox(iModel,"Format",vals,descr);
		formatLabel.setLabelFor(iCmb_Format);
		g.gridx = 1;
		g.gridwidth = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		iOpts_panel.add(iCmb_Format,g);
		
		
		
		// The format row spans columns 0 to 4 of panel1, above the origin, unit and mark rows.
		g.gridx = 0;
		g.gridy = 0;
		g.weightx = 0;
		g.gridwidth = 5;
		g.gridheight = 1;
		g.fill = GridBagConstraints.NONE;
		g.anchor = GridBagConstraints.NORTHWEST;
		
		panel1.add(iOpts_panel,g);
		
		g.gridx = 0;
		
		
		// gridy goes from 0 to 1 here, so the origin label starts on the row under the format
		// combo and spans rows 1 and 2.
		g.gridy++;
		g.weightx = 0;
		g.weighty = 0;
		g.gridheight = 2;
		g.gridwidth = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.anchor = GridBagConstraints.NORTHWEST;
		
		TGC_TLabel originlab = new TGC_TLabel(Loc.translate("quickstep.caption.origin")+": ");
		panel1.add(originlab,g);
		
		// The vertical separator sits in column 2 across rows 1 and 2, between the origin group
		// and the unit and mark column.
		g.gridx = 2;
		g.gridy = 1;
		g.gridheight = 2;
		g.fill = GridBagConstraints.VERTICAL;
		g.anchor = GridBagConstraints.WEST;
		panel1.add(new JSeparator(SwingConstants.VERTICAL),g);
		
		g.gridx = 3;
		g.gridy = 1;
		g.gridheight = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.anchor = GridBagConstraints.WEST;
		TGC_TLabel jl = new TGC_TLabel(Loc.translate("quickstep.caption.unit")+": ");
		panel1.add(jl,g);
			
		TGC_TLabel jl2 = new TGC_TLabel(Loc.translate("step2k.panel.caption.regmark")+":");
		
		
		g.gridx = 3;
		g.gridy = 2;
		g.gridwidth = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		
		panel1.add(jl2,g);
		
		
		// Created here but placed later, at row 3, column 4. It is bound to "SRMarkSetAtBack" with
		// a default of false.
		iCB_MarksAtBottom = new TGC_TCheckBox(iModel,Loc.translate("step2k.panel.caption.marksatbottom"), "SRMarkSetAtBack", false);
		
		
		// Corner codes stored as the "Origin" option, index-aligned with the tooltip keys. With
		// GridLayout(2,2), TL and TR fill the top row and BL and BR the bottom row, so each button
		// sits in the corner it names.
		String[] options = new String[4];
		options[0] = new String("TL");
		options[1] = new String("TR");
		options[2] = new String("BL");
		options[3] = new String("BR");
		
		String[] tooltips = new String[4];
		tooltips[0] = "origin_tl";
		tooltips[1] = "origin_tr";
		tooltips[2] = "origin_bl";
		tooltips[3] = "origin_br";
		
		
		
		iOrigin = new TGC_T3DRadioGroup(iModel,"Origin",options,tooltips);
		iOrigin.setLayout(new GridLayout(2,2));
		originlab.setLabelFor(iOrigin);
		g.gridx = 1;
		g.gridy = 1;
		g.gridheight = 2;
		g.fill = GridBagConstraints.NONE;
		panel1.add(iOrigin,g);
		
		
		String[] unitcodes = new String[2];
		unitcodes[0] = "mm";
		unitcodes[1] = "inch";
		// The units combo is not given the model. It starts on "mm", update() replaces that with
		// the model's "Unit" when it is non-null, and only launch() writes the choice back.
		iDefUnit = new TGC_TUnitsComboBox(unitcodes);
		iDefUnit.setUnit("mm");
		
		jl.setLabelFor(iDefUnit);
		g.gridx = 4;
		g.gridy = 1;
		g.gridheight = 1;
		g.fill = GridBagConstraints.NONE;
		g.insets = new Insets(0,4,0,0);
		
		
		panel1.add(iDefUnit,g);

		// Bound to the "MarkSet" option. update() also hands it the model's GetJID value after
		// refreshing it.
		iCoB_regMark = new TGC_TMarksComboBox("MarkSet",iModel);
		jl2.setLabelFor(iCoB_regMark);
		g.gridx = 4;
		g.gridy = 2;
		g.fill = GridBagConstraints.HORIZONTAL;
		// The mark set combo spans columns 4 to 7 with weightx 1, and the filler at column 8 takes
		// the remaining width. This weight and the HORIZONTAL fill stay set for the later adds to
		// panel1 until weightx is reset for the screen registration box.
		g.gridwidth = 4;
		g.weightx = 1.0;
		g.insets = new Insets(0,4,0,0);
		panel1.add(iCoB_regMark,g);
		
		// empty filler to the right of the mark set combo
		JPanel rem1 = new JPanel();
		g.gridx = 8;
		g.gridwidth = 2;
		panel1.add(rem1,g);
		
		
		g.insets = new Insets(0,0,0,0);
		
		
		
		// Row 3, column 4 still has gridwidth 2 and weightx 1.0 left over from the filler, so the
		// marks check box stretches under the mark set combo.
		g.gridx = 4;
		g.gridy = 3;
		g.anchor = GridBagConstraints.NORTHWEST;
		
		
		
		
		panel1.add(iCB_MarksAtBottom,g);
		
		
		g.insets = new Insets(0,3,0,3);
		// The screen registration and save check boxes go in column 0, on rows 3 and 4. These are
		// the two controls formatChanged enables and disables.
		iCB_ScreenReg    = new TGC_TCheckBox(iModel,Loc.translate("quickstep.panel.caption.screenregistration"),"ScreenRegistration",false);
		g.gridx = 0;
		g.gridy = 3;				  		
		g.weightx = 0;
		panel1.add(iCB_ScreenReg,g);
		
		g.insets = new Insets(0,3,0,3);
		iCB_SaveCCP    = new TGC_TCheckBox(iModel,Loc.translate("quickstep.panel.caption.saveccp"),"SaveCCP",false);
		g.gridx = 0;
		g.gridy = 4;				  		
		g.weightx = 0;
		panel1.add(iCB_SaveCCP,g);
		
		
		



		
		g.fill = GridBagConstraints.HORIZONTAL;
		g.insets = new Insets(3,3,3,3);

		
		
		// Plate group layout: rows 0 and 1 hold the vertical and horizontal sizes, and row 2 holds
		// both shrinks. The labels sit in column 0 and the size fields span columns 1 to 5.
		JPanel panel2 = new JPanel(new GridBagLayout());
		panel2.setBorder(new TitledBorder(Loc.translate("quickstep.panel.caption.plate")));
	
		g.gridx = 0;
		g.gridy = 0;
		g.gridwidth = 1;

		//////////VSize///////////////////
		JPanel tmp = new JPanel(new BorderLayout());
		tmp.add(new JLabel(Loc.translate("quickstep.caption.size")+": "),BorderLayout.WEST);
		TGC_TLabel label9 = new TGC_TLabel(new BG_TImageIcon("mc_vsize"));
		tmp.add(label9,BorderLayout.EAST);
		panel2.add(tmp,g);
		
		g.gridy = 1;
		///////////HSize/////////////////
		TGC_TLabel label10 = new TGC_TLabel(new BG_TImageIcon("mc_hsize"),SwingConstants.RIGHT);
		panel2.add(label10,g);
		
		g.gridy = 2;
		/////////VShrink/////////////////
		tmp = new JPanel(new BorderLayout());
		tmp.add(new JLabel(Loc.translate("quickstep.caption.shrink")+": "),BorderLayout.WEST);
		TGC_TLabel label11 = new TGC_TLabel(new BG_TImageIcon("mc_vsize"));
		tmp.add(label11,BorderLayout.EAST);
		panel2.add(tmp,g);

		
		// A formula field is placed through its GetScrollPane, not added directly. Each label's
		// setLabelFor points at the field itself.
		iPlateVSize = new QuickStep_TFormulaField(iController,iModel,"VPlate",10);
		iPlateHSize = new QuickStep_TFormulaField(iController,iModel,"HPlate",10);
		iPlateVSize.setDisplayName(Loc.translate("quickstep.parameter.vplate"));
		iPlateHSize.setDisplayName(Loc.translate("quickstep.parameter.hplate"));
		label9.setLabelFor(iPlateVSize);
		label10.setLabelFor(iPlateHSize);
		g.gridy = 0;
		g.gridx = 1;
		g.gridwidth = 5;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.weightx = 1.0;
		panel2.add(iPlateVSize.GetScrollPane(),g);
		
		g.gridy = 1;
		panel2.add(iPlateHSize.GetScrollPane(),g);
		
		g.gridy = 2;
		iVShrink = new TGC_TSmartNameTextField(iController,iModel,"VShrink",10,false);
		iHShrink = new TGC_TSmartNameTextField(iController,iModel,"HShrink",10,false);
		// The shrink fields share one set of characters they reject.
		char[] illegals = {'?','"','|','\n','\t'};
		iVShrink.DefineIllegalCharacters(illegals);
		iHShrink.DefineIllegalCharacters(illegals);
		iVShrink.setDisplayName(Loc.translate("quickstep.parameter.vshrink"));
		iHShrink.setDisplayName(Loc.translate("quickstep.parameter.hshrink"));
		label11.setLabelFor(iVShrink);
		TGC_TLabel label12 = new TGC_TLabel(new BG_TImageIcon("mc_hsize"));
		label12.setLabelFor(iHShrink);
		
		// Shrink row: the vertical field spans columns 1 and 2, "%" plus the horizontal icon sit
		// at column 3, the horizontal field spans columns 4 and 5, and the last "%" is at column
		// 6.
		g.weightx = 1.0;
		g.gridwidth = 2;
		panel2.add(iVShrink.GetScrollPane(),g);
		
		g.gridx = 4;
		panel2.add(iHShrink.GetScrollPane(),g);
		
		g.weightx = 0.0;
		g.gridwidth = 1;
		g.gridx = 3;
		g.gridy = 2;
		g.fill = GridBagConstraints.NONE;
		
		tmp = new JPanel(new BorderLayout());
		tmp.add(new JLabel("%  "),BorderLayout.WEST);
		tmp.add(label12,BorderLayout.EAST);
		panel2.add(tmp,g);
		
		g.gridx = 6;
		panel2.add(new JLabel("%"),g);
		JPanel bool = new JPanel();
		
		
		g.weightx = 0;
		g.weighty = 0;
		// Sheet group layout: sizes on rows 0 and 1 span columns 1 to 6, and the two offsets on
		// row 2 take columns 1 and 2 and columns 4 and 5. The offset icons sit in columns 0 and 3.
		JPanel panel3 = new JPanel(new GridBagLayout());
		panel3.setBorder(new TitledBorder(Loc.translate("quickstep.panel.caption.sheet")));
		
		g.gridx = 0;
		g.gridy = 0;
		g.gridwidth = 1;
		
		g.fill = GridBagConstraints.HORIZONTAL;
		
		tmp = new JPanel(new BorderLayout());
		tmp.add(new JLabel(Loc.translate("quickstep.caption.size")+": "),BorderLayout.WEST);
		TGC_TLabel label13 = new TGC_TLabel(new BG_TImageIcon("mc_vsize"));
		tmp.add(label13,BorderLayout.EAST);
		panel3.add(tmp,g);
		
		
		g.gridy = 1;
		
		TGC_TLabel label14 = new TGC_TLabel(new BG_TImageIcon("mc_hsize"),SwingConstants.RIGHT);
		panel3.add(label14,g);
		
		
		
		
		g.gridy = 2;
		tmp = new JPanel(new BorderLayout());
		tmp.add(new JLabel(Loc.translate("quickstep.caption.offset")+": "),BorderLayout.WEST);
		TGC_TLabel label15 = new TGC_TLabel(new BG_TImageIcon("mc_vsize"));
		tmp.add(label15,BorderLayout.EAST);
		panel3.add(tmp,g);
		
		
		g.gridx = 3;
		tmp = new JPanel(new BorderLayout());
		tmp.add(new JLabel("  "),BorderLayout.WEST);
		TGC_TLabel label16 = new TGC_TLabel(new BG_TImageIcon("mc_hsize"));
		tmp.add(label16,BorderLayout.EAST);
		panel3.add(tmp,g);
		
		
		iSheetVSize = new QuickStep_TFormulaField(iController,iModel,"VSheet",10);
		iSheetHSize = new QuickStep_TFormulaField(iController,iModel,"HSheet",10);
		iSheetVOffset = new QuickStep_TFormulaField(iController,iModel,"VSheetOffset",20);
		iSheetHOffset = new QuickStep_TFormulaField(iController,iModel,"HSheetOffset",30);
		iSheetVSize.setDisplayName(Loc.translate("quickstep.parameter.vsheet"));
		iSheetHSize.setDisplayName(Loc.translate("quickstep.parameter.hsheet"));
		iSheetVOffset.setDisplayName(Loc.translate("quickstep.parameter.vsheetoffset"));
		iSheetHOffset.setDisplayName(Loc.translate("quickstep.parameter.hsheetoffset"));
		label13.setLabelFor(iSheetVSize);
		label14.setLabelFor(iSheetHSize);
		label15.setLabelFor(iSheetVOffset);
		label16.setLabelFor(iSheetHOffset);
		g.gridx = 1;
		g.gridy = 0;
		g.gridwidth = 6;
		g.weightx = 1.0;
		panel3.add(iSheetVSize.GetScrollPane(),g);
		g.gridy = 1;
		panel3.add(iSheetHSize.GetScrollPane(),g);
		
		g.gridx = 1;
		g.gridy = 2;
		g.weightx = 1.0;
		g.gridwidth = 2;
		panel3.add(iSheetVOffset.GetScrollPane(),g);
		g.gridx = 4;
		g.gridy = 2;
		g.gridwidth = 2;
		panel3.add(iSheetHOffset.GetScrollPane(),g);
		
		
		//Sheet on Plate
		
		iSheetOnPlate = new QuickStep_TSheetPositionPanel(iModel);
		// The sheet position panel fills column 7 across rows 0 to 2. Its label is placed at
		// column 6, row 2, anchored east so it sits against the panel.
		g.fill = GridBagConstraints.BOTH;
		g.gridy = 0;
		g.gridx = 7;
		g.weightx = 1.0;
		g.gridwidth = 1;
		g.gridheight = 3;
		panel3.add(iSheetOnPlate,g);
		
		
		g.gridx = 6;
		g.gridwidth = 1;
		g.weightx = 0;
		g.fill = GridBagConstraints.NONE;
		g.anchor = GridBagConstraints.EAST;
		g.gridy = 2;
		panel3.add(new JLabel("   "+Loc.translate("quickstep.caption.sheetposition")+":"),g);
		
		// Outer layout: panel1 on row 0, a separator on row 1, the plate group on row 2, the sheet
		// group on row 3 and the tip on row 4. Each takes two columns and weightx 1.
		g.insets = new Insets(1,2,1,2);
		g.anchor = GridBagConstraints.NORTHWEST;
		g.fill = GridBagConstraints.BOTH;
		g.weightx = 1.0;
		g.gridheight = 1;
		g.gridwidth = 2;
		g.gridx = 0;
		g.gridy = 0;
		add(panel1,g);
		g.gridy = 1;
		add(new JSeparator(),g);
		g.gridy = 2;
		add(panel2,g);
		g.gridy = 3;
		add(panel3,g);

		
		
		
		g.fill = GridBagConstraints.NONE;
		g.gridx = 1;
		g.gridwidth = 1;
		g.gridy = 4;
		g.anchor = GridBagConstraints.EAST;
		// The tip text key depends on BG_TUtils.RunningOnMac(). The gridx and anchor set just
		// above are overwritten before the add, so the tip lands at column 0, anchored west.
		JLabel tiplabel= new JLabel(Loc.translate( BG_TUtils.RunningOnMac() ? "quickstep.tip.editbox.mac" : "quickstep.tip.editbox"),new BG_TImageIcon("get_info_small"),SwingConstants.LEFT);
		g.gridx = 0;
		g.gridy = 4;
		g.anchor = GridBagConstraints.WEST;
		add(tiplabel,g);
		
		QuickStep_TFormulaField iVCount = new QuickStep_TFormulaField(iController,iModel,"VCount",10);
		iVCount.setDisplayName(Loc.translate("quickstep.parameter.vcount1"));
		QuickStep_TFormulaField iHCount = new QuickStep_TFormulaField(iController,iModel,"HCount",10);
		iHCount.setDisplayName(Loc.translate("quickstep.parameter.hcount1"));
		QuickStep_TFormulaField iVStep = new QuickStep_TFormulaField(iController,iModel,"VStep",10);
		iVStep.setDisplayName(Loc.translate("quickstep.parameter.vstep1"));
		QuickStep_TFormulaField iHStep = new QuickStep_TFormulaField(iController,iModel,"HStep",10);
		iHStep.setDisplayName(Loc.translate("quickstep.parameter.hstep1"));
		QuickStep_TFormulaField iVOffset = new QuickStep_TFormulaField(iController,iModel,"VOffset",10);
		iVOffset.setDisplayName(Loc.translate("quickstep.parameter.voffset1"));
		QuickStep_TFormulaField iHOffset = new QuickStep_TFormulaField(iController,iModel,"HOffset",10);
		iHOffset.setDisplayName(Loc.translate("quickstep.parameter.hoffset1"));
		QuickStep_TFormulaField iAngle = new QuickStep_TFormulaField(iController,iModel,"Angle",10);
		iAngle.setDisplayName(Loc.translate("quickstep.parameter.angle1"));
		QuickStep_TFormulaField iBleed = new QuickStep_TFormulaField(iController,iModel,"Bleed",10);
		iBleed.setDisplayName(Loc.translate("quickstep.parameter.bleed1"));
		
		final String[] english_code = new String[2];
		english_code[0] = "UNDEFINED";
		english_code[1] = "BORDERS";
		String[] display_name = new String[2];
		display_name[0] = Loc.translate("quickstep.mask.none");
		display_name[1] = Loc.translate("quickstep.mask.borders");
		Vector v = new Vector(2);
		v.addElement(english_code[0]);
		v.addElement(english_code[1]);
		
		TGC_TComboBox iMask = new TGC_TComboBox(iModel,"Mask",v,display_name);
		iMask.setDisplayName(Loc.translate("quickstep.parameter.mask1"));
	} //end of constructor


	private void formatChanged() {
		// The two check boxes are disabled only when Format equals "FatPDF". For example, "PDFPLA"
		// leaves them enabled. The Format option must be a non-null String, because equals is
		// called on it.
		boolean enable = !((String)iModel.getOption("Format")).equals("FatPDF");
		iCB_ScreenReg.setEnabled(enable);
		iCB_SaveCCP.setEnabled(enable);
	}
	
	
	/**
	 * Pulls the model's current values into every bound control. formatChanged runs last so that
	 * the enabled state matches the refreshed Format.
	 */
	public void update() {
			iCoB_regMark.update();
			iCoB_regMark.SetJID(iModel.GetJID());
			iCB_MarksAtBottom.update();
		
			
			iPlateVSize.update();
			iPlateHSize.update();
			iVShrink.update();
			iHShrink.update();

			iSheetVSize.update();
			iSheetHSize.update();
			iSheetVOffset.update();
			iSheetHOffset.update();
			iSheetOnPlate.update();
			
			iOrigin.update();

			// When the model has no "Unit", the combo keeps its current selection, which is "mm"
			// on first use.
			String s = (String)iModel.getOption("Unit");
			if (s != null) {
				iDefUnit.setUnit(s);
			}

			iCB_ScreenReg.update();
			iCB_SaveCCP.update();

			iCmb_Format.update();
		
		
		formatChanged();
	}



	public void launch() {
		// Because the units combo was built without the model, this is the only place where its
		// choice reaches the model.
		iModel.setOption("Unit",iDefUnit.getUnit());
	}



	
	
	public void onTabClicked() {
	}
	
	
	
	public class ModelListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			// Only "Format" events are handled; changes to every other property are ignored.
			if (evt.getPropertyName().equals("Format")) {
				formatChanged();
			}
		} 
	} //end of class ModelListener

}
