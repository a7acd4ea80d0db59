/*
 * Builds a Swing options panel in which each input widget is bound by a string key to one shared
 * options model. On construction it looks up a host, asks a remote proxy for the plate setting and
 * press configuration names, and fills two combo boxes with them and a third with a fixed
 * page-side list. It then lays out labelled fields in two groups, nested inside GridBagLayouts,
 * and binds the text fields to the model's template names. update() refreshes every input widget
 * from the model. If the plate setting or press configuration option is unset, empty or "none",
 * update() selects the first combo entry and writes it back to the model.
 */
package com.ralletor.bg.core.expose.IPL.panel;

import com.ralletor.bg.core.expose.IPL.Server.IPLS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.measure.Unit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

class IPL_TGeneralPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared with every widget, which reads and writes its value under a key such as
	 * "PlateSettingFile"; initTemplates() and update() use it too.
	 */
	private TGF_TAbstractOptionsModel iOptionsModel;
	private static final String sTaskName = "ipltask";

	
	// Components of the General panel
	TGC_TComboBox iCIP3PlateSettingCombo;
	TGC_TLabel iCIP3PlateSettingLabel;
	TGC_TComboBox iCIP3PressConfigCombo;
	TGC_TLabel iCIP3PressConfigLabel;
	TGC_TComboBox iCIP3PageSideCombo;
	TGC_TLabel iCIP3PageSideLabel;
	TGC_TTemplateText iCIP3OutputFilename;
	TGC_TLabel iCIP3OutputFileLabel;

	// Components of the CIP3 general information panel
	TGC_TTemplateText iCIP3JobName;
	TGC_TLabel iCIP3JobNameLabel;
	TGC_TTemplateText iCIP3SheetName;
	TGC_TLabel iCIP3SheetNameLabel;
	TGC_TTemplateText iCIP3JobCode;
	TGC_TLabel iCIP3JobCodeLabel;
	TGC_TTemplateText iCIP3Make;
	TGC_TLabel iCIP3MakeLabel;
	TGC_TTemplateText iCIP3Artist;
	TGC_TLabel iCIP3ArtistLabel;
	TGC_TTemplateText iCIP3Customer;
	TGC_TLabel iCIP3CustomerLabel;
	TGC_TTextField iCIP3Software;
	TGC_TLabel iCIP3SoftwareLabel;

	/**
	 * Remains null if the host lookup or proxy construction throws; it is only used inside the
	 * constructor.
	 */
	IPLS_TProxy iIPLProxy;
	
	TGC_TFormattedTemplateTextField iCIP3PaperWeight;
	TGC_TLabel iCIP3PaperWeightLabel;
	TGC_TFormattedTemplateTextField iCIP3PaperThickness;
	TGC_TLabel iCIP3PaperThicknessLabel;
	TGC_TTemplateText iCIP3PaperGrade;
	TGC_TLabel iCIP3PaperGradeLabel;
	/**
	 * One smart-name model shared by the paper weight and paper thickness fields; initTemplates()
	 * configures it after both fields exist.
	 */
	SN_TModel iSmartNameModel;
	
	private boolean mInitialized = false;
	
	/**
	 * The order of steps matters: every template field must be constructed before initTemplates()
	 * runs, and both groups must exist before they are placed on the control panel.
	 */
	IPL_TGeneralPanel( TGF_TAbstractOptionsModel iOptionsModel)
	{
		this.iOptionsModel = iOptionsModel;
		BG_TList plateSettings = new BG_TList();
		BG_TList pressConfigs = new BG_TList();
		
		// connect to the ipl service
		try{
			String host = Finder.getHost();
			iIPLProxy = new IPLS_TProxy( host );
			plateSettings = iIPLProxy.GetPlateSettingList();
			pressConfigs = iIPLProxy.GetPressConfigList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// convert the BG_TList and copy the entries to a Vector that we can pass to
		// the combo box constructor		
		Vector calibrationCurveNames = new Vector();

		// Each element is cast to String, so a non-String entry throws ClassCastException out of
		// the constructor.
		for (int i = 0; i < plateSettings.size(); i++)
			calibrationCurveNames.addElement( (String)plateSettings.elementAt( i ) );

		Vector printerConfigNames = new Vector();

		for (int i = 0; i < pressConfigs.size(); i++)
			printerConfigNames.addElement( (String)pressConfigs.elementAt( i ) );
		
		// The pageSides array below is sized 3 and copied with a fixed loop of 3, so it must
		// change together with this list.
		Vector pageSideNames = new Vector();
		 
		pageSideNames.addElement( "Automatic" );
		pageSideNames.addElement( "Front" );
		pageSideNames.addElement( "Back" );

		// Create string arrays from the vectors for the representative comboboxes
		String plateSettingNames[] = new String[plateSettings.size()];
		String pressConfigNames[] = new String[pressConfigs.size()];
		String pageSides[] = new String[3];
		
		for(int i=0;i<3;i++) pageSides[i]=(String)pageSideNames.elementAt(i);
		for(int i=0;i<plateSettings.size();i++) plateSettingNames[i]=(String)calibrationCurveNames.elementAt(i);
		for(int i=0;i<pressConfigs.size();i++) pressConfigNames[i]=(String)printerConfigNames.elementAt(i);
		
		// Define the GUI widgets, their labels and add them to the appropriate panel
		iCIP3PlateSettingCombo = new TGC_TComboBox( iOptionsModel, "PlateSettingFile", calibrationCurveNames, plateSettingNames );
		iCIP3PlateSettingCombo.addItemListener(new IPL_TPlateController(this, iOptionsModel));
		
		iCIP3PlateSettingLabel = new TGC_TLabel(Loc.translate("ipl.cap.plate"), SwingConstants.LEFT );
		iCIP3PlateSettingLabel.setLabelFor(iCIP3PlateSettingCombo);

		iCIP3PressConfigCombo = new TGC_TComboBox( iOptionsModel, "PressConfigFile", printerConfigNames, pressConfigNames );
		iCIP3PressConfigLabel = new TGC_TLabel(Loc.translate("ipl.cap.press"), SwingConstants.LEFT );
		iCIP3PressConfigLabel.setLabelFor(iCIP3PressConfigCombo);

		iCIP3PageSideCombo = new TGC_TComboBox( iOptionsModel, "PageSide", pageSideNames, pageSides );
		iCIP3PageSideLabel = new TGC_TLabel(Loc.translate("ipl.cap.pageside"), SwingConstants.LEFT );
		iCIP3PageSideLabel.setLabelFor(iCIP3PageSideCombo);

		// AllowURLNever is called here and again in initTemplates() after setTemplate.
		iCIP3OutputFilename = new TGC_TTemplateText( iOptionsModel, "OutputFileName" );
		iCIP3OutputFilename.AllowURLNever();
		iCIP3OutputFileLabel = new TGC_TLabel(Loc.translate("ipl.cap.output"), SwingConstants.LEFT );
		iCIP3OutputFileLabel.setLabelFor(iCIP3OutputFilename);

		//////////////////////////////////////////////////////////////////////////////////// 
		// Construct the general group
		//////////////////////////////////////////////////////////////////////////////////// 		

		BG_TGroup iGeneralGroup = new BG_TGroup("");

		// Layout manager and constraints for the general group
		GridBagConstraints iGeneralConstraints = new GridBagConstraints();
		GridBagLayout iGeneralLayout;
		iGeneralLayout = new GridBagLayout();
		iGeneralGroup.setLayout(iGeneralLayout);

		// Fill the group with widgets.
		iGeneralConstraints.anchor = GridBagConstraints.NORTHWEST;
		iGeneralConstraints.fill = GridBagConstraints.BOTH;
		iGeneralConstraints.gridy = 0;
		iGeneralConstraints.insets = new Insets(0, 10, 0, 0);
		iGeneralConstraints.weightx = 0.0;
		iGeneralConstraints.gridx = 0;
		iGeneralConstraints.ipadx = 0;
		iGeneralLayout.setConstraints(iCIP3PlateSettingLabel, iGeneralConstraints);
		iGeneralGroup.add(iCIP3PlateSettingLabel);

		iGeneralConstraints.weightx = 1.0;
		iGeneralConstraints.gridx = 1;
		iGeneralConstraints.ipadx = 200;
		iGeneralLayout.setConstraints(iCIP3PlateSettingCombo, iGeneralConstraints);
		iGeneralGroup.add(iCIP3PlateSettingCombo);

		iGeneralConstraints.gridy = 1;
		iGeneralConstraints.weightx = 0.0;
		iGeneralConstraints.gridx = 0;
		iGeneralConstraints.ipadx = 0;
		iGeneralLayout.setConstraints(iCIP3PressConfigLabel, iGeneralConstraints);
		iGeneralGroup.add(iCIP3PressConfigLabel);

		iGeneralConstraints.weightx = 1.0;
		iGeneralConstraints.gridx = 1;
		iGeneralConstraints.ipadx = 200;
		iGeneralLayout.setConstraints(iCIP3PressConfigCombo, iGeneralConstraints);
		iGeneralGroup.add(iCIP3PressConfigCombo);

		iGeneralConstraints.gridy = 2;
		iGeneralConstraints.weightx = 0.0;
		iGeneralConstraints.gridx = 0;
		iGeneralConstraints.ipadx = 0;
		iGeneralLayout.setConstraints(iCIP3OutputFileLabel, iGeneralConstraints);
		iGeneralGroup.add(iCIP3OutputFileLabel);

		iGeneralConstraints.weightx = 1.0;
		// 1 is already the default gridwidth, so this leaves the layout unchanged.
		iGeneralConstraints.gridwidth = 1;
		iGeneralConstraints.gridx = 1;
		iGeneralConstraints.ipadx = 200;
		iGeneralLayout.setConstraints(iCIP3OutputFilename, iGeneralConstraints);
		iGeneralGroup.add(iCIP3OutputFilename);

		iGeneralConstraints.gridy = 3;
		iGeneralConstraints.weightx = 0.0;
		iGeneralConstraints.gridx = 0;
		iGeneralConstraints.ipadx = 0;
		iGeneralLayout.setConstraints(iCIP3PageSideLabel, iGeneralConstraints);
		iGeneralGroup.add(iCIP3PageSideLabel);

		iGeneralConstraints.weightx = 1.0;
		iGeneralConstraints.gridx = 1;
		iGeneralConstraints.ipadx = 200;
		iGeneralLayout.setConstraints(iCIP3PageSideCombo, iGeneralConstraints);
		iGeneralGroup.add(iCIP3PageSideCombo);
		
		// END General Group
		
		//////////////////////////////////////////////////////////////////////////////////// 
		// Construct the CIP3 group
		//////////////////////////////////////////////////////////////////////////////////// 		

		BG_TGroup iCIP3Group = new BG_TGroup("CIP3");

		GridBagConstraints iCIP3Constraints = new GridBagConstraints();
		GridBagLayout iCIP3Layout;
		iCIP3Layout = new GridBagLayout();
		iCIP3Group.setLayout(iCIP3Layout);
		
		iCIP3Constraints.anchor = GridBagConstraints.NORTHWEST;
		iCIP3Constraints.fill = GridBagConstraints.BOTH;

		// Each CIP3 text input follows the same pattern: a template field bound to a "Cip_" option
		// key, URLs disallowed, then a localized label linked to it.
		iCIP3JobName = new TGC_TTemplateText(iOptionsModel, "Cip_JobName");
		iCIP3JobName.AllowURLNever();
		iCIP3JobNameLabel = new TGC_TLabel(Loc.translate("ipl.cap.job"), SwingConstants.LEFT );
		iCIP3JobNameLabel.setLabelFor(iCIP3JobName);
		iCIP3Constraints.gridy = 0;
		iCIP3Constraints.insets = new Insets(0, 10, 0, 0);
		iCIP3Constraints.weightx = 0.0;
		iCIP3Constraints.gridx = 0;
		iCIP3Layout.setConstraints(iCIP3JobNameLabel, iCIP3Constraints);
		iCIP3Group.add(iCIP3JobNameLabel);

		iCIP3Constraints.weightx = 1.0;
		iCIP3Constraints.insets = new Insets(0, 68, 0, 0);
		iCIP3Constraints.gridx = 1;
		iCIP3Layout.setConstraints(iCIP3JobName, iCIP3Constraints);
		iCIP3Group.add(iCIP3JobName);

		iCIP3SheetName = new TGC_TTemplateText(iOptionsModel, "Cip_SheetName");
		iCIP3SheetName.AllowURLNever();
		iCIP3SheetNameLabel = new TGC_TLabel(Loc.translate("ipl.cap.sheet"), SwingConstants.LEFT );
		iCIP3SheetNameLabel.setLabelFor(iCIP3SheetName);
		iCIP3Constraints.gridy = 1;
		iCIP3Constraints.insets = new Insets(0, 10, 0, 0);
		iCIP3Constraints.weightx = 0.0;
		iCIP3Constraints.gridx = 0;
		iCIP3Layout.setConstraints(iCIP3SheetNameLabel, iCIP3Constraints);
		iCIP3Group.add(iCIP3SheetNameLabel);

		iCIP3Constraints.weightx = 1.0;
		iCIP3Constraints.insets = new Insets(0, 68, 0, 0);
		iCIP3Constraints.gridx = 1;
		iCIP3Layout.setConstraints(iCIP3SheetName, iCIP3Constraints);
		iCIP3Group.add(iCIP3SheetName);

		iCIP3JobCode = new TGC_TTemplateText(iOptionsModel, "Cip_JobCode");
		iCIP3JobCode.AllowURLNever();
		iCIP3JobCodeLabel = new TGC_TLabel(Loc.translate("ipl.cap.jc"), SwingConstants.LEFT );
		iCIP3JobCodeLabel.setLabelFor(iCIP3JobCode);
		iCIP3Constraints.gridy = 2;
		iCIP3Constraints.insets = new Insets(0, 10, 0, 0);
		iCIP3Constraints.weightx = 0.0;
		iCIP3Constraints.gridx = 0;
		iCIP3Layout.setConstraints(iCIP3JobCodeLabel, iCIP3Constraints);
		iCIP3Group.add(iCIP3JobCodeLabel);

		iCIP3Constraints.weightx = 1.0;
		iCIP3Constraints.insets = new Insets(0, 68, 0, 0);
		iCIP3Constraints.gridx = 1;
		iCIP3Layout.setConstraints(iCIP3JobCode, iCIP3Constraints);
		iCIP3Group.add(iCIP3JobCode);

		iCIP3Make = new TGC_TTemplateText(iOptionsModel, "Cip_Make");
		iCIP3Make.AllowURLNever();
		iCIP3MakeLabel = new TGC_TLabel(Loc.translate("ipl.cap.mak"), SwingConstants.LEFT );
		iCIP3MakeLabel.setLabelFor(iCIP3Make);
		iCIP3Constraints.gridy = 3;
		iCIP3Constraints.insets = new Insets(0, 10, 0, 0);
		iCIP3Constraints.weightx = 0.0;
		iCIP3Constraints.gridx = 0;
		iCIP3Layout.setConstraints(iCIP3MakeLabel, iCIP3Constraints);
		iCIP3Group.add(iCIP3MakeLabel);

		iCIP3Constraints.weightx = 1.0;
		iCIP3Constraints.insets = new Insets(0, 68, 0, 0);
		iCIP3Constraints.gridx = 1;
		iCIP3Layout.setConstraints(iCIP3Make, iCIP3Constraints);
		iCIP3Group.add(iCIP3Make);

		iCIP3Artist = new TGC_TTemplateText(iOptionsModel, "Cip_Artist");
		iCIP3Artist.AllowURLNever();
		iCIP3ArtistLabel = new TGC_TLabel(Loc.translate("ipl.cap.art"), SwingConstants.LEFT );
		iCIP3ArtistLabel.setLabelFor(iCIP3Artist);
		iCIP3Constraints.gridy = 4;
		iCIP3Constraints.insets = new Insets(0, 10, 0, 0);
		iCIP3Constraints.weightx = 0.0;
		iCIP3Constraints.gridx = 0;
		iCIP3Layout.setConstraints(iCIP3ArtistLabel, iCIP3Constraints);
		iCIP3Group.add(iCIP3ArtistLabel);

		iCIP3Constraints.weightx = 1.0;
		iCIP3Constraints.insets = new Insets(0, 68, 0, 0);
		iCIP3Constraints.gridx = 1;
		iCIP3Layout.setConstraints(iCIP3Artist, iCIP3Constraints);
		iCIP3Group.add(iCIP3Artist);

		iCIP3Customer = new TGC_TTemplateText(iOptionsModel, "Cip_Customer");
		iCIP3Customer.AllowURLNever();
		iCIP3CustomerLabel = new TGC_TLabel(Loc.translate("ipl.cap.cus"), SwingConstants.LEFT );
		iCIP3CustomerLabel.setLabelFor(iCIP3Customer);
		iCIP3Constraints.gridy = 5;
		iCIP3Constraints.insets = new Insets(0, 10, 0, 0);
		iCIP3Constraints.weightx = 0.0;
		iCIP3Constraints.gridx = 0;
		iCIP3Layout.setConstraints(iCIP3CustomerLabel, iCIP3Constraints);
		iCIP3Group.add(iCIP3CustomerLabel);

		iCIP3Constraints.weightx = 1.0;
		iCIP3Constraints.insets = new Insets(0, 68, 0, 0);
		iCIP3Constraints.gridx = 1;
		iCIP3Layout.setConstraints(iCIP3Customer, iCIP3Constraints);
		iCIP3Group.add(iCIP3Customer);

		// A plain text field, not a template field, so initTemplates() does not bind it to
		// template names.
		iCIP3Software = new TGC_TTextField(iOptionsModel, "Cip_Software");
		iCIP3SoftwareLabel = new TGC_TLabel(Loc.translate("ipl.cap.sw"), SwingConstants.LEFT );
		iCIP3SoftwareLabel.setLabelFor(iCIP3Software);
		iCIP3Constraints.gridy = 6;
		iCIP3Constraints.insets = new Insets(0, 10, 0, 0);
		iCIP3Constraints.weightx = 0.0;
		iCIP3Constraints.gridx = 0;
		iCIP3Layout.setConstraints(iCIP3SoftwareLabel, iCIP3Constraints);
		iCIP3Group.add(iCIP3SoftwareLabel);

		iCIP3Constraints.weightx = 1.0;
		iCIP3Constraints.insets = new Insets(0, 68, 0, 0);
		iCIP3Constraints.gridx = 1;
		iCIP3Layout.setConstraints(iCIP3Software, iCIP3Constraints);
		iCIP3Group.add(iCIP3Software);
		
		iSmartNameModel = new SN_TModel();
		
		// Formatted field bound to "Cip_PaperWeight" that also takes the shared smart-name model.
		iCIP3PaperWeight = new TGC_TFormattedTemplateTextField(iOptionsModel, "Cip_PaperWeight", iSmartNameModel);   
		PL_TPreferenceModel preferences = PL_TPreferenceModel.getInstance();

		// Fraction digits come from the user's "DIST_PREC" preference. Setting both the minimum
		// and the maximum to it fixes the shown digits; with precision 2, 80 is shown as 80.00.
		int precision = (Integer) preferences.GetPreference(UserInfo.Who(), "DIST_PREC");

		// Both constructor arguments use the gram-per-square-millimetre unit.
		SN_TMeasureFormat format = new SN_TMeasureFormat(Unit.getGramPerSquareMillimeterUnit(), Unit.getGramPerSquareMillimeterUnit());

		format.setMaximumFractionDigits( precision );
		format.setMinimumFractionDigits( precision );
		iCIP3PaperWeight.setFormat(format);
		iCIP3PaperWeightLabel = new TGC_TLabel(Loc.translate("ipl.cap.weight"), SwingConstants.LEFT );
		iCIP3PaperWeightLabel.setLabelFor(iCIP3PaperWeight);
		iCIP3Constraints.gridy = 7;
		iCIP3Constraints.insets = new Insets(0, 10, 0, 0);
		iCIP3Constraints.weightx = 0.0;
		iCIP3Constraints.gridx = 0;
		iCIP3Layout.setConstraints(iCIP3PaperWeightLabel, iCIP3Constraints);
		iCIP3Group.add(iCIP3PaperWeightLabel);

		iCIP3Constraints.weightx = 1.0;
		iCIP3Constraints.insets = new Insets(0, 68, 0, 0);
		iCIP3Constraints.gridx = 1;
		iCIP3Layout.setConstraints(iCIP3PaperWeight, iCIP3Constraints);
		iCIP3Group.add(iCIP3PaperWeight);

		iCIP3PaperThickness = new TGC_TFormattedTemplateTextField(iOptionsModel, "Cip_PaperThickness", iSmartNameModel);   
		// The displayed unit comes from the user's "DIST_UNIT" preference. The format is built
		// from "mm", that unit, and the localized caption found under "tgc.units." plus the unit,
		// so unit "in" looks up "tgc.units.in".
		String unit = (String) preferences.GetPreference(UserInfo.Who(), "DIST_UNIT");

		// Precision is read again under the same "DIST_PREC" key, so it has the same value as for
		// the weight field.
		precision = (Integer) preferences.GetPreference(UserInfo.Who(), "DIST_PREC");
		SN_TUnitFormat unitFormat = new SN_TUnitFormat("mm", unit, Loc.translate("tgc.units." + unit));

		unitFormat.setMaximumFractionDigits( precision );
		unitFormat.setMinimumFractionDigits( precision );
		iCIP3PaperThickness.setFormat(unitFormat);
		iCIP3PaperThicknessLabel = new TGC_TLabel(Loc.translate("ipl.cap.thickness"), SwingConstants.LEFT );
		iCIP3PaperThicknessLabel.setLabelFor(iCIP3PaperThickness);
		iCIP3Constraints.gridy = 8;
		iCIP3Constraints.insets = new Insets(0, 10, 0, 0);
		iCIP3Constraints.weightx = 0.0;
		iCIP3Constraints.gridx = 0;
		iCIP3Layout.setConstraints(iCIP3PaperThicknessLabel, iCIP3Constraints);
		iCIP3Group.add(iCIP3PaperThicknessLabel);

		iCIP3Constraints.weightx = 1.0;
		iCIP3Constraints.insets = new Insets(0, 68, 0, 0);
		iCIP3Constraints.gridx = 1;
		iCIP3Layout.setConstraints(iCIP3PaperThickness, iCIP3Constraints);
		iCIP3Group.add(iCIP3PaperThickness);

		iCIP3PaperGrade = new TGC_TTemplateText(iOptionsModel, "Cip_PaperGrade");
		iCIP3PaperGrade.AllowURLNever();
		iCIP3PaperGradeLabel = new TGC_TLabel(Loc.translate("ipl.cap.grade"), SwingConstants.LEFT );
		iCIP3PaperGradeLabel.setLabelFor(iCIP3PaperGrade);
		iCIP3Constraints.gridy = 9;
		iCIP3Constraints.insets = new Insets(0, 10, 0, 0);
		iCIP3Constraints.weightx = 0.0;
		iCIP3Constraints.gridx = 0;
		iCIP3Layout.setConstraints(iCIP3PaperGradeLabel, iCIP3Constraints);
		iCIP3Group.add(iCIP3PaperGradeLabel);

		iCIP3Constraints.weightx = 1.0;
		iCIP3Constraints.insets = new Insets(0, 68, 0, 0);
		iCIP3Constraints.gridx = 1;
		iCIP3Layout.setConstraints(iCIP3PaperGrade, iCIP3Constraints);
		iCIP3Group.add(iCIP3PaperGrade);

		// END CIP3 group
		initTemplates();
		
		//////////////////////////////////////////////////////////////////////////////////// 
		// Collect the panels into a panel
		// This is a little panel so we can use a subpanel to layout the General Group
		// and the CIP3 Group
		// Layout manager and constraints for the Control Panel
		////////////////////////////////////////////////////////////////////////////////////
		
		GridBagLayout iM_GridBag = new GridBagLayout();
		GridBagConstraints iM_Constraints = new GridBagConstraints();
		JPanel iControlPanel = new JPanel( iM_GridBag );

		// HORIZONTAL is overwritten by BOTH before any widget is placed; only the insets (3 px
		// below and to the right) carry over to all three children.
		iM_Constraints.fill = GridBagConstraints.HORIZONTAL;
		iM_Constraints.insets = new Insets(0, 0, 3, 3);
		
		iM_Constraints.gridx = 0;
		iM_Constraints.gridy = 0;
		iM_Constraints.fill = GridBagConstraints.BOTH;
		iM_GridBag.setConstraints(iGeneralGroup, iM_Constraints);
		iControlPanel.add(iGeneralGroup);

		iM_Constraints.gridx = 0;
		iM_Constraints.gridy = 1;
		iM_Constraints.fill = GridBagConstraints.BOTH;
		iM_GridBag.setConstraints(iCIP3Group, iM_Constraints);
		iControlPanel.add(iCIP3Group);

		
        // Add a filler at the end.
        iM_Constraints.gridy           = 3;
        iM_Constraints.gridx = 2;
        iM_Constraints.weightx         = 0.2;
        iM_Constraints.weighty         = 1.0;
        iM_Constraints.fill            = GridBagConstraints.BOTH;
        JPanel lFiller = new JPanel();
        iM_GridBag.setConstraints(lFiller, iM_Constraints);
        iControlPanel.add(lFiller);

		//////////////////////////////////////////////////////////////////////////////////// 
		// Add everything to us
		////////////////////////////////////////////////////////////////////////////////////

		GridBagLayout iGridbag = new GridBagLayout();
		GridBagConstraints iC = new GridBagConstraints();

		// The panel itself holds only the control panel, stretched both ways and anchored to the
		// north-west.
		setLayout(iGridbag);

		iC.fill = GridBagConstraints.BOTH;
		iC.anchor = GridBagConstraints.NORTHWEST;
		iC.weightx = 1.0f;
		iC.weighty = 1.0f;
		iC.gridx = 0;
		iC.gridy = 0;
		iGridbag.setConstraints(iControlPanel, iC);
		add(iControlPanel);
		
	}

	/**
	 * update
	 *
	 * The update method of the GUI Widget.
	 */
	public void update()
	{
		
		iCIP3JobName.update();
		iCIP3SheetName.update();
		iCIP3JobCode.update();
		iCIP3Make.update();
		iCIP3Artist.update();
		iCIP3Customer.update();
		iCIP3PaperWeight.update();
		iCIP3PaperThickness.update();
		iCIP3PaperGrade.update();
		
		try
		{
			iCIP3OutputFilename.update();
			iCIP3Software.update();
			
			iCIP3PressConfigCombo.update();
			iCIP3PageSideCombo.update();
			
			// Keep a copy of the press configuration, then fall back to the first
			// combo box entry when no plate setting or press configuration is set
			Object pllsnItem = iOptionsModel.getOption( "PlateSettingFile" );
			Object prsscnfgItem = iOptionsModel.getOption( "PressConfigFile" );
			Object selectedPrsscfgItem;
			
			if (prsscnfgItem!=null)
				selectedPrsscfgItem = UTL_TObjectCopier.Copy(prsscnfgItem);
			else
				selectedPrsscfgItem=null;
						
			// null, "" and "none" all count as no plate setting. For example, with option "none"
			// and entries ["A", "B"], index 0 is selected and "PlateSettingFile" becomes "A".
			if (pllsnItem==null || pllsnItem.toString().equals("") || pllsnItem.toString().equals("none")){
				iCIP3PlateSettingCombo.setSelectedIndex(0);
				iOptionsModel.setOption("PlateSettingFile",iCIP3PlateSettingCombo.getSelectedItem());
			}
			
			// Runs after any fallback above, so the combo is refreshed from the value just written
			// to the model.
			iCIP3PlateSettingCombo.update();
			
			// A saved press configuration that is not null, "" or "none" is reselected. Otherwise
			// the first entry is selected and written back under "PressConfigFile", in the same
			// way as the plate setting.
			if (selectedPrsscfgItem!=null && !selectedPrsscfgItem.toString().equals("") && !selectedPrsscfgItem.toString().equals("none"))
				iCIP3PressConfigCombo.setSelectedItem(selectedPrsscfgItem);
			else{
				iCIP3PressConfigCombo.setSelectedIndex(0);
				iOptionsModel.setOption("PressConfigFile",iCIP3PressConfigCombo.getSelectedItem());
			}	
				
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
	}

	public void launch()
	{
	}

	
	/**
	 * Gives each template field, which are the output file name and the seven CIP3 text fields,
	 * the model's template names, then disallows URLs on it. The shared smart-name model gets the
	 * same names with URLs disallowed; it serves the two formatted fields, which have no
	 * setTemplate call here. Software is skipped because it is a plain text field.
	 */
	private void initTemplates()
	{
		T_TName templateNames = iOptionsModel.getTemplateNames();
		
		iCIP3OutputFilename.setTemplate(templateNames);
		iCIP3OutputFilename.AllowURLNever();
		iCIP3JobName.setTemplate(templateNames);		
		iCIP3JobName.AllowURLNever();
		iCIP3SheetName.setTemplate(templateNames);		
		iCIP3SheetName.AllowURLNever();
		iCIP3JobCode.setTemplate(templateNames);		
		iCIP3JobCode.AllowURLNever();
		iCIP3Make.setTemplate(templateNames);		
		iCIP3Make.AllowURLNever();
		iCIP3Artist.setTemplate(templateNames);		
		iCIP3Artist.AllowURLNever();
		iCIP3Customer.setTemplate(templateNames);		
		iCIP3Customer.AllowURLNever();
		iCIP3PaperGrade.setTemplate(templateNames);		
		iCIP3PaperGrade.AllowURLNever();

		iSmartNameModel.SetURLAllowed(false);
		iSmartNameModel.SetTName(templateNames);
	}
}
