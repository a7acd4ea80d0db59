/*
 * Builds a two-tab Swing options panel for a task and its options model. The preflight tab holds
 * an actions list, a profile selector, a report destination and two radio groups rating failures
 * and warnings. The settings tab holds an ICC enable box, four colour-space process combos and
 * report unit, language and type combos. Each control is bound to the shared model by an option
 * key, and update() asks every control to refresh, then hides both radio groups when the model
 * carries an SWFT model. The nested model returns null for lookups before options exist and
 * refuses launch unless a profile or at least one action is set.
 */
package com.ralletor.bg.core.io.pitstoptask.client;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

/**
 * Panel whose controls all hang off the model passed to super, so every builder below reaches it
 * through getModel().
 */
public class PitStopTask_TOptionsPanel
	extends TGF_TAbstractOptionsPanel
{

	/** Template used by the report and profile selectors */
	private T_TName iTName;

	// Generic panel items
	private javax.swing.JLabel lblWarning;
	private TGC_TLabel lblProfile;
	private TGC_TLabel lblAction;
	private TGC_TRadioGroup rgpFailError;
	private TGC_TRadioGroup rgpWarningError;
	private TGC_TLabel lblReport;
	private TGC_TSmartDestinationSelector edtReport;
	private TGC_TCheckBox chkEnableICC;
	private TGC_TProcessComboBox cmbICCGray;
	private TGC_TProcessComboBox cmbICCRGB;
	private TGC_TProcessComboBox cmbICCCMYK;
	private TGC_TProcessComboBox cmbICCLab;
	private TGC_TLabel lblICCGray, lblICCRGB, lblICCCMYK, lblICCLab;
	private TGC_TComboBox cmbReportUnits, cmbReportTypes, cmbReportLangs;
	private TGC_TLabel lblReportUnits, lblReportTypes, lblReportLangs;

	private PitStopTask_TActionsList lstActions;
	private PitStopTask_TProfileSelector selProfile;

	private JTabbedPane iTabbedPane;
	private JPanel iPreflightTab;
	private JPanel iSettingsTab;

	/** Cached platform identifier */
	private boolean iOnMac = BG_TUtils.RunningOnMacX();

	/**
	 *  Constructor function.  Builds the interface for the PitStop task.
	 */
	public PitStopTask_TOptionsPanel()
	{
		// The model is created inline here, so it already exists when the build methods call
		// getModel() for every control.
		super(new PitstopOptionsModel());

		// Must run before initComponents, because every label, title and combo entry built there
		// is looked up in this database.
		Loc.addDatabase("pitstoptask"); // Add our localization database

		// Must precede initComponents: buildPreflightTab hands iTName to the report and profile
		// selectors, which would otherwise receive null.
		iTName = buildTName();
		this.initComponents();
	}

	/**
	 *  Creates the components of the preflight tab.
	 */
	private JPanel buildPreflightTab()
	{
		JPanel preflightPanel = new JPanel(new GridBagLayout());

		// The value and label arrays are built in step: FALSE sits beside the fail-as-warning
		// label and TRUE beside the fail-as-error label, stored under PitStopTask.FailError.
		Boolean[] pattern1 = new Boolean[2];
		pattern1[0] = Boolean.FALSE;
		pattern1[1] = Boolean.TRUE;
		String[] label1 = new String[2];
		label1[0] = Loc.translate("PitStopTask.Preflight.rbFailWarning.text");
		label1[1] = Loc.translate("PitStopTask.Preflight.rbFailError.text");
		rgpFailError = new TGC_TRadioGroup(
			this.getModel(),
			"PitStopTask.FailError",
			pattern1,
			label1,
			Loc.translate("PitStopTask.Preflight.pnlFailError.title"),
			true);

		// Three values in step with three labels: 0 beside OK, 1 beside warning and 2 beside
		// error, stored under PitStopTask.WarnError.
		Integer[] pattern2 = new Integer[3];
		pattern2[0] = Integer.valueOf(0);
		pattern2[1] = Integer.valueOf(1);
		pattern2[2] = Integer.valueOf(2);
		String[] label2 = new String[3];
		label2[0] = Loc.translate("PitStopTask.Preflight.rbWarnOK.text");
		label2[1] = Loc.translate("PitStopTask.Preflight.rbWarnWarning.text");
		label2[2] = Loc.translate("PitStopTask.Preflight.rbWarnError.text");
		rgpWarningError = new TGC_TRadioGroup(
			this.getModel(),
			"PitStopTask.WarnError",
			pattern2,
			label2,
			Loc.translate("PitStopTask.Preflight.pnlWarning.title"),
			true);

		// The label is created now but placed only later, at grid row 3, once it has been tied to
		// the report field.
		lblReport = new TGC_TLabel(Loc.translate("PitStopTask.Preflight.lblReport.text"));
		lblReport.setDisplayName(Loc.translate("PitStopTask.Preflight.lblReport.longtext"));

		// Report destination is bound to PitStopTask.Report, uses the config-server template and
		// may browse to either a file or a directory.
		edtReport = new TGC_TSmartDestinationSelector(getModel(), "PitStopTask.Report", true, true);
		edtReport.setTemplate(iTName);
		edtReport.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_AND_DIRECTORIES);

		lstActions = new PitStopTask_TActionsList(getModel(), "PitStopTask.Actions", null);

		// The profile selector writes PitStopTask.Profile, the same key checkForValidPaths reads
		// to decide whether launch may go ahead.
		selProfile = new PitStopTask_TProfileSelector(getModel(), "PitStopTask.Profile");
		selProfile.setDisplayName(Loc.translate("PitStopTask.Preflight.lblProfile.longtext"));
		selProfile.setTemplate(iTName);

		lblAction = new TGC_TLabel(Loc.translate("PitStopTask.Preflight.lblAction.text"));
		lblAction.setDisplayName(Loc.translate("PitStopTask.Preflight.lblAction.longtext"));
		lblAction.setLabelFor(lstActions);

		// Grid plan: column 0 holds labels and column 1 holds controls. Row 1 is actions, 2
		// profile, 3 report, 4 and 5 the radio groups, and 6 the warning label spanning both
		// columns.
		GridBagConstraints gbc;

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.BASELINE;
		preflightPanel.add(lblAction, gbc);

		lblProfile = new TGC_TLabel(Loc.translate("PitStopTask.Preflight.lblProfile.text"));
		lblProfile.setDisplayName(Loc.translate("PitStopTask.Preflight.lblProfile.longtext"));
		lblProfile.setLabelFor(selProfile);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.BASELINE;
		preflightPanel.add(lblProfile, gbc);

		// The actions list is the only cell that fills both ways with weighty 0.5, while row 6
		// carries 0.1. Extra height is shared by row weight, so for 60 spare pixels row 1 gets 50
		// and row 6 gets 10.
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.BASELINE;
		gbc.weightx = 0.5;
		gbc.weighty = 0.5;
		// The Mac look gets wider padding around the list than other platforms.
		if (iOnMac)
		{
			gbc.insets = new Insets( 3, 6, 3, 6 );
		}
		else
		{
			gbc.insets = new Insets( 2, 2, 0, 2 );
		}
		preflightPanel.add(lstActions, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		if (iOnMac)
		{
			gbc.insets = new Insets( 3, 3, 3, 6 );
		}
		else
		{
			gbc.insets = new Insets(0, 2, 0, 2 );
		}
		gbc.weightx = 0.5;
		preflightPanel.add(selProfile, gbc);

		// The label is given no text here; top alignment keeps any later text pinned to the top of
		// its stretched row.
		lblWarning = new javax.swing.JLabel();
		lblWarning.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		lblWarning.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 6;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.BASELINE;
		gbc.weighty = 0.1;
		preflightPanel.add(lblWarning, gbc);

		// Hook up the report label to the report edit field
		lblReport.setLabelFor(edtReport);
		lblReport.setText(Loc.translate("PitStopTask.Preflight.lblReport.text"));

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.BASELINE;
		preflightPanel.add(lblReport, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets( 0, 2, 0, 2 );
		gbc.weightx = 0.5;
		preflightPanel.add(edtReport, gbc);

		// The radio groups sit in column 1 with nothing in column 0, because each carries its own
		// title from its constructor.
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		preflightPanel.add(rgpFailError, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		preflightPanel.add(rgpWarningError, gbc);

		return preflightPanel;
	}

	/**
	 * Builds the settings tab as two titled sub-panels stacked in column 0: ICC profiles in row 0
	 * and report options in row 1.
	 */
	private JPanel buildSettingsTab()
	{
		JPanel settingsPanel = new JPanel(new GridBagLayout());
		JPanel iccPanel = new JPanel(new GridBagLayout());
		iccPanel.setBorder(new TitledBorder(Loc.translate("PitStopTask.ICC.Title")));

		// The enable box spans both columns of the ICC panel and is bound to
		// PitStopTask.ICC.Enable.
		chkEnableICC = new TGC_TCheckBox(getModel(), Loc.translate("PitStopTask.ICC.Enable"), "PitStopTask.ICC.Enable", false, false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new java.awt.Insets( 2, 2, 2, 2 );
		iccPanel.add(chkEnableICC, gbc);

		// Create/Place ICC Profile drop down lists
		cmbICCGray = new TGC_TProcessComboBox(getModel(), "PitStopTask.ICC.Grayscale", true);
		// Each ICC combo is filled from a colour-space-specific process list and given
		// setProcList(5); the matching label sits to its left in column 0.
		cmbICCGray.setProcesses(cmbICCGray.get_ICC_GrayProcs(""));
		cmbICCGray.setProcList(5);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		gbc.insets = new java.awt.Insets( 2, 2, 2, 2 );
		iccPanel.add(cmbICCGray, gbc);
		lblICCGray = new TGC_TLabel(Loc.translate("PitStopTask.ICC.Gray"));
		lblICCGray.setDisplayName(Loc.translate("PitStopTask.ICC.Gray.long"));
		lblICCGray.setLabelFor(cmbICCGray);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		iccPanel.add(lblICCGray, gbc);

		cmbICCRGB = new TGC_TProcessComboBox(getModel(), "PitStopTask.ICC.RGB", true);
		cmbICCRGB.setProcesses(cmbICCRGB.get_ICC_RGBProcs(""));
		cmbICCRGB.setProcList(5);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		gbc.insets = new java.awt.Insets( 2, 2, 2, 2 );
		iccPanel.add(cmbICCRGB, gbc);
		lblICCRGB = new TGC_TLabel(Loc.translate("PitStopTask.ICC.RGB"));
		lblICCRGB.setDisplayName(Loc.translate("PitStopTask.ICC.RGB.long"));
		lblICCRGB.setLabelFor(cmbICCRGB);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		iccPanel.add(lblICCRGB, gbc);

		cmbICCCMYK = new TGC_TProcessComboBox(getModel(), "PitStopTask.ICC.CMYK", true);
		cmbICCCMYK.setProcesses(cmbICCCMYK.get_ICC_CMYKProcs(""));
		cmbICCCMYK.setProcList(5);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		gbc.insets = new java.awt.Insets( 2, 2, 2, 2 );
		iccPanel.add(cmbICCCMYK, gbc);
		lblICCCMYK = new TGC_TLabel(Loc.translate("PitStopTask.ICC.CMYK"));
		lblICCCMYK.setDisplayName(Loc.translate("PitStopTask.ICC.CMYK.long"));
		lblICCCMYK.setLabelFor(cmbICCCMYK);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		iccPanel.add(lblICCCMYK, gbc);

		cmbICCLab = new TGC_TProcessComboBox(getModel(), "PitStopTask.ICC.Lab", true);
		// Unlike the gray, RGB and CMYK combos, the Lab combo is filled from the full ICC process
		// list rather than a space-specific one.
		cmbICCLab.setProcesses(cmbICCLab.get_ICC_AllProcs());
		cmbICCLab.setProcList(5);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		gbc.insets = new java.awt.Insets( 2, 2, 2, 2 );
		iccPanel.add(cmbICCLab, gbc);
		lblICCLab = new TGC_TLabel(Loc.translate("PitStopTask.ICC.Lab"));
		lblICCLab.setDisplayName(Loc.translate("PitStopTask.ICC.Lab.long"));
		lblICCLab.setLabelFor(cmbICCLab);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		iccPanel.add(lblICCLab, gbc);

		// The ICC panel gets weighty 0, so it keeps its preferred height and the report panel
		// below takes any spare height.
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		settingsPanel.add(iccPanel, gbc);

		JPanel reportPanel = new JPanel(new GridBagLayout());
		reportPanel.setBorder(new TitledBorder(Loc.translate("PitStopTask.Report.Title")));

		// The unit codes and translated labels are parallel by index. Reordering one list without
		// the other would pair, say, MM with the inch label.
		Vector<String> unitTypes = new Vector<String>(5);
		unitTypes.add("INCH");
		unitTypes.add("MM");
		unitTypes.add("CM");
		unitTypes.add("POINT");
		unitTypes.add("PICA");
		String[] ss = new String[5];
		ss[0] = Loc.translate("PitStopTask.Report.Units.INCH");
		ss[1] = Loc.translate("PitStopTask.Report.Units.MM");
		ss[2] = Loc.translate("PitStopTask.Report.Units.CM");
		ss[3] = Loc.translate("PitStopTask.Report.Units.POINT");
		ss[4] = Loc.translate("PitStopTask.Report.Units.PICA");
		cmbReportUnits =
			new TGC_TComboBox(getModel(), "PitStopTask.Report.Units", unitTypes, ss);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		gbc.insets = new java.awt.Insets( 2, 2, 2, 2 );
		reportPanel.add(cmbReportUnits, gbc);
		lblReportUnits = new TGC_TLabel(Loc.translate("PitStopTask.Report.Units"));
		lblReportUnits.setDisplayName(Loc.translate("PitStopTask.Report.Units.long"));
		lblReportUnits.setLabelFor(cmbReportUnits);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		reportPanel.add(lblReportUnits, gbc);

		// Eight language codes paired by index with eight labels; note code jaJA pairs with label
		// key JA and zhCN with CN.
		Vector<String> langTypes = new Vector<String>(8);
		langTypes.add("enUS");
		langTypes.add("deDE");
		langTypes.add("esES");
		langTypes.add("frFR");
		langTypes.add("itIT");
		langTypes.add("jaJA");
		langTypes.add("nlNL");
		langTypes.add("zhCN");
		String[] ss1 = new String[8];
		ss1[0] = Loc.translate("PitStopTask.Report.Language.EN");
		ss1[1] = Loc.translate("PitStopTask.Report.Language.DE");
		ss1[2] = Loc.translate("PitStopTask.Report.Language.ES");
		ss1[3] = Loc.translate("PitStopTask.Report.Language.FR");
		ss1[4] = Loc.translate("PitStopTask.Report.Language.IT");
		ss1[5] = Loc.translate("PitStopTask.Report.Language.JA");
		ss1[6] = Loc.translate("PitStopTask.Report.Language.NL");
		ss1[7] = Loc.translate("PitStopTask.Report.Language.CN");
		cmbReportLangs =
			new TGC_TComboBox(getModel(), "PitStopTask.Report.Language", langTypes, ss1);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		gbc.insets = new java.awt.Insets( 2, 2, 2, 2 );
		reportPanel.add(cmbReportLangs, gbc);
		lblReportLangs = new TGC_TLabel(Loc.translate("PitStopTask.Report.Language"));
		lblReportLangs.setDisplayName(Loc.translate("PitStopTask.Report.Language.long"));
		lblReportLangs.setLabelFor(cmbReportLangs);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		reportPanel.add(lblReportLangs, gbc);

		// Report type codes PDF, PDFXML and XML are paired by index with their translated labels.
		Vector<String> types = new Vector<String>(3);
		types.add("PDF");
		types.add("PDFXML");
		types.add("XML");
		String[] ss2 = new String[3];
		ss2[0] = Loc.translate("PitStopTask.Report.Type.PDF");
		ss2[1] = Loc.translate("PitStopTask.Report.Type.PDFXML");
		ss2[2] = Loc.translate("PitStopTask.Report.Type.XML");
		cmbReportTypes =
			new TGC_TComboBox(getModel(), "PitStopTask.Report.Type", types, ss2);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		gbc.insets = new java.awt.Insets( 2, 2, 2, 2 );
		reportPanel.add(cmbReportTypes, gbc);
		lblReportTypes = new TGC_TLabel(Loc.translate("PitStopTask.Report.Type"));
		lblReportTypes.setDisplayName(Loc.translate("PitStopTask.Report.Type.long"));
		lblReportTypes.setLabelFor(cmbReportTypes);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.BASELINE;
		reportPanel.add(lblReportTypes, gbc);

		// weighty 1.0 with northwest anchoring lets this panel absorb all spare height, keeping
		// both panels packed at the top of the tab.
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		settingsPanel.add(reportPanel, gbc);

		return settingsPanel;
	}

	/**
	 * Wraps a tab's content in a BorderLayout centre so it stretches to fill the tab; protected so
	 * subclasses can change the wrapping.
	 */
	protected JPanel makeTabPanel(JPanel subPanel)
	{
		final JPanel panel = new JPanel(new BorderLayout(5, 5));
		
		panel.add(subPanel, BorderLayout.CENTER);
		
		return panel;
	}
	
	/**
	 * Builds both tabs, wraps each with makeTabPanel and shows the preflight tab first; all
	 * controls exist only after this returns, so update() must not run earlier.
	 */
	private void initComponents(
		 )
	{
		this.setLayout(new BorderLayout(5, 5));

		// Create the tabbed pane 
		iTabbedPane = new JTabbedPane();

		iPreflightTab = this.makeTabPanel(this.buildPreflightTab());
		iSettingsTab = this.makeTabPanel(this.buildSettingsTab());

		iTabbedPane.addTab(Loc.translate("PitStopTask.PreflightTab"), iPreflightTab);
		iTabbedPane.addTab(Loc.translate("PitStopTask.SettingsTab"), iSettingsTab);
		iTabbedPane.setSelectedIndex(0);

		this.add(iTabbedPane, BorderLayout.CENTER);
	}

	/**
	 * Refreshes every control that holds a model option; a control added to either tab must also
	 * be added here or it will not refresh. The SWFT check runs after the refresh.
	 */
	public void update(
		)
	{
		// Writes a trace line to standard output on every call.
		System.out.println("PitStopTask_TOptionsPanel::update()");

		lstActions.update();
		selProfile.update();
		edtReport.update();
		rgpFailError.update();
		rgpWarningError.update();

		chkEnableICC.update();

		cmbICCGray.update();
		cmbICCRGB.update();
		cmbICCCMYK.update();
		cmbICCLab.update();
		cmbReportTypes.update();
		cmbReportUnits.update();
		cmbReportLangs.update();
		
		// Some options are not applicable in SWFTs
		if (this.getModel().getSWFTModel() != null)
		{
			rgpFailError.setVisible(false);
			rgpWarningError.setVisible(false);	
		}
	}
	
	/**
	 * Builds the template name from the config server.
	 */
	private static T_TName buildTName()
	{
		// Starts from an empty name; if anything below throws, the trace is printed and this
		// possibly partly filled name is still returned, so construction never fails here.
		T_TName name = new T_TName();
		
		try
		{
			// Any Throwable from finding the config server or filling the template is caught
			// below, including errors, not just exceptions.
			CFS_TProxy configServer = Finder.getConfigServer();
			// The server tree name is lower-cased before it is passed in.
			T_TCFS.FillTempl(
				name,
				configServer,
				configServer.GetServerTreeName().toLowerCase(),
				null, null, null);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return name;
	}

	/**
	 * Manages the model for the Pitstop options panel.
	 */
	private static class PitstopOptionsModel
		extends TGF_TDefaultOptionsModel
	{

		/**
		 * Constructor 
		 */
		public PitstopOptionsModel() { }

		/**
		 * @see TGF_TDefaultOptionsModel#getOption(java.lang.String)
		 */
		public Object getOption(final String key)
		{
			final Object value;

			// Before any option set is loaded, every key yields null instead of reaching the base
			// lookup; checkForValidPaths treats that null as a missing option.
			if (super.getOptions() != null)
			{
				value = super.getOption(key);
			}
			else
			{
				value = null;
			}

			return value;
		}

		/**
		 * Always reports the output section as enabled.
		 */
		public boolean IsOutputSectionDisabled()
		{
			return false;
		}

		/**
		 * Always allows public parameters.
		 */
		public boolean getAllowPublicParameters()
		{
			return true;
		}

		/**
		 * @see TGF_TDefaultOptionsModel#OKToLaunch()
		 */
		public boolean OKToLaunch()
			throws Exception
		{
			// The path check runs first and the base check only if it passes. Because
			// checkForValidPaths throws instead of returning false, a failed check surfaces as a
			// TGFS_ELaunchException.
			boolean okToLaunch = this.checkForValidPaths();

			if	(okToLaunch)
			{
				okToLaunch = super.OKToLaunch();
			}

			return okToLaunch;
		}

		/**
		 * Requires a profile or at least one action; throws otherwise.
		 */
		private boolean checkForValidPaths()
			throws Exception
		{
			// Example: profile null and actions an empty list throws. Profile set with actions
			// null passes, and so does profile null with one action. Only null is tested, so an
			// empty-string profile passes.
			boolean okToLaunch = true;

			// Both casts throw ClassCastException if the model holds a value of another type under
			// these keys.
			String profile = (String)this.getOption("PitStopTask.Profile");
			BG_TList actions = (BG_TList)this.getOption("PitStopTask.Actions");

			if	(
				(profile == null) &&
				((actions == null) || (actions.isEmpty()))
				)
			{
				okToLaunch = false;

				// The message comes from the localization database added in the panel constructor.
				throw new TGFS_ELaunchException	(
					 Loc.translate("PitStopTask.Error.launchBadProfileOrAction")
					 );
			}

			return okToLaunch;
		}
	}
}
