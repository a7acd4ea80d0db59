/*
 * Builds a Swing options panel for choosing which files a workflow step selects: inputs, marked
 * files, product files or a name pattern, each tied to an option key in a
 * WF_TSelectFileOptionsModel. The constructor creates the model, lays out the rows in Build, and
 * then registers PL1, which re-enables or disables a mode's sub-panel whenever that mode's option
 * changes. update() loads model values into every control, hides the marked group when
 * getSWFTModel is non-null, and shows the product controls according to a license check. It then
 * runs the Recall methods so that enabled states match the loaded values. The Recall and
 * visibility code finds each sub-panel as the nearest JPanel ancestor of one of its checkboxes, so
 * Build must nest those checkboxes in their own panels.
 */
package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class WF_TSelectFileOptionsPanel extends TGF_TAbstractOptionsPanel {
	/**
	 * Hide the Use marked checkbox
	 */
	private void DisableSelectMarked() {
		// The option is forced off before the checkbox is hidden, so an invisible checkbox cannot
		// leave marked selection switched on.
		iModel.setOption("sel.marked", Boolean.FALSE);
		iCBMarked.setVisible(false);
		iMarkSep.setVisible(false);

		// Hide the marked-panel
		JPanel p = (JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, iCBMarkedFilePat);
		// The ancestor is the panel that CreateWhenNamMatchesPanel built around the marked
		// checkbox and its pattern field. SetVisible hides that panel's children, not the panel
		// itself.
		if (p != null) {
			SetVisible(p, false);
		}

	}

	/**
	 * If the license lookup throws, visible stays false, so the product controls stay hidden.
	 */
	private void handleProductLicense() {
		boolean visible = false;
		try {
			visible = BG_TPerm.FlexInfo("bsproducts");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.iCBProduct.setVisible(visible);
		this.iTTJobName.setVisible(visible);

		// Show or hide the product-panel
		JPanel p = (JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, iCBProductFilePat);
		// This ancestor is the row built by createProductFilesPanel; its children follow the same
		// license result as the product checkbox and job name.
		if (p != null) {
			SetVisible(p, visible);
		}

	}

	/**
	 * Call to refresh the panel
	 */
	public void update() {

		// Hide the marked-panel?
		if (iModel.getSWFTModel() != null) {
			// This runs on every refresh, so whenever getSWFTModel is non-null the marked option
			// is reset to false each time.
			DisableSelectMarked();
		}

		// Check product license and show the product options accordingly
		handleProductLicense();

		iErrWhenNoSel.update();
		iCBInputs.update();
		iCBMarked.update();
		iCBPattern.update();
		iCBProduct.update();
		iCBMarkedFilePat.update();
		iCBInputsFilePat.update();
		iCBProductFilePat.update();
		iTTInputsFilePat.update();
		// The marked pattern field is given the shared template again before it reloads its value.
		iTTMarkedFilePat.setTemplate(iTemplate);
		iTTMarkedFilePat.update();
		iTTJobName.update();
		iTTProductFilePat.update();
		iFltGrp.update();
		iDeepFolder.update();
		iFileOrFolder.update();
		try {
			// If allowTemplate fails, the trace is printed and the browser still reloads its
			// folder and pattern below.
			iTNURLPattern.allowTemplate(iTemplate);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		iTNURLPattern.Update();

		// The Recall calls come after all the control updates so that enabled states reflect the
		// values just loaded.
		RecallInputsPanel();
		RecallMarkedPanel();
		RecallPatternPanel();
		RecallProducts();
	}

	// ===========================================
	// Private
	// ===========================================
	//
	private static final String sInputs = "sel.inputs";
	/**
	 * PL1 compares change-event property names against these keys, while Build passes the same
	 * keys as literals, so a renamed key must change in both places.
	 */
	private static final String sPattern = "sel.pattern";
	private static final String sMarked = "sel.marked";
	private static final String sProduct = "sel.product";
	private static final String smAnyFiles = "pattern.selmode";
	private static final String sErrWhenNoSel = "errwhennosel";

	private static final String sMarkedUseFilePat = "marked.usefilepat";

	private static final String sInputsUseFilePat = "inputs.usefilepat";

	private static final String sProductUseFilePat = "product.usefilepat";

	/**
	 * These are the stored values of the files/folders combo under pattern.selmode, and
	 * FireModeChanged compares against them.
	 */
	private static final String sCFFileOrFolder_Files = "FILES";
	private static final String sCFFileOrFolder_Folders = "FOLDERS";

	private static final String sNamespace = "workflowtasks";
	static {
		// Runs once when the class loads, so the translations are available before Build calls
		// Loc.translate.
		Loc.addDatabase(WF_TSelectFileOptionsPanel.sNamespace);
	}

	private WF_TSelectFileOptionsModel iModel = null;

	/**
	 * The control fields are created in Build and its helper methods and stay null until the
	 * constructor has run Build.
	 */
	private TGC_TCheckBox iCBInputs;
	private TGC_TCheckBox iCBMarked;
	private TGC_TCheckBox iCBPattern;
	private TGC_TCheckBox iErrWhenNoSel;
	private WF_TFilterFTypePanel2 iFltGrp;
	private TGC_TCheckBox iCBMarkedFilePat;
	private JSeparator iMarkSep;

	private TGC_TCheckBox iCBInputsFilePat;

	private TGC_TTemplateText iTTInputsFilePat;

	private TGC_TTemplateText iTTMarkedFilePat;

	/**
	 * The template returned by the inputs pattern field. It is shared with the marked, job-name
	 * and product pattern fields and with the pattern browser.
	 */
	private T_TName iTemplate;

	private TGC_TCheckBox iDeepFolder;
	private WF_TTemplateBrowser iTNURLPattern;
	private TGC_TComboBox iFileOrFolder;

	private TGC_TCheckBox iCBProduct;
	private TGC_TTemplateText iTTJobName;
	private TGC_TCheckBox iCBProductFilePat;
	private TGC_TTemplateText iTTProductFilePat;

	/** Constructor.
	 * 
	 */
	public WF_TSelectFileOptionsPanel() {

		// The model is handed to the superclass first and read back through getModel, so iModel is
		// the same instance.
		super(new WF_TSelectFileOptionsModel());

		iModel = (WF_TSelectFileOptionsModel) getModel();

		// Build runs before the listener is added, because PL1 uses controls that Build creates.
		Build();

		iModel.addPropertyChangeListener(new PL1());
	}

	private void Build() {

		String a_sSelInputs = Loc.translate("selfil.radio.inputs");
		String a_sSelMarked = Loc.translate("selfil.radio.marked");
		String a_sSelPattern = Loc.translate("selfil.radio.pattern");
		String whenNamMatches = Loc.translate("selfil.cap.whennammatch");
		// An empty set, so setIllegalCharacterSet lists no characters as illegal in these fields.
		char[] a_illegalChars = { };

		JLabel label = new JLabel(Loc.translate("selfil.cap.ft"));
		iFltGrp = new WF_TFilterFTypePanel2(iModel);
		// File-type row: the label keeps its natural width and the filter panel in column 1 takes
		// the extra width.
		JPanel jfgp = new JPanel(new GridBagLayout());

		GridBagConstraints gc2 = new GridBagConstraints();
		gc2.anchor = GridBagConstraints.WEST;
		gc2.insets.left += 5;
		gc2.gridx = 0;
		jfgp.add(label, gc2);
		gc2.fill = GridBagConstraints.HORIZONTAL;
		gc2.weightx = 1;
		gc2.gridx = 1;
		jfgp.add(iFltGrp, gc2);

		iCBInputs = new TGC_TCheckBox(iModel, a_sSelInputs, "sel.inputs", false);

		iCBInputsFilePat = new TGC_TCheckBox(iModel, whenNamMatches, "inputs.usefilepat", false);
		iTTInputsFilePat = new TGC_TTemplateText(true, iModel, "inputs.filepat");
		// iTemplate is set here and used later in Build by the job-name, product, marked and
		// pattern controls, so this call must come first.
		iTemplate = iTTInputsFilePat.setTemplate("SelectFile", true, true);

		iCBMarked = new TGC_TCheckBox(iModel, a_sSelMarked, "sel.marked", false);
		iCBMarkedFilePat = new TGC_TCheckBox(iModel, whenNamMatches, "marked.usefilepat", false);
		iTTMarkedFilePat = new TGC_TTemplateText(true, iModel, "marked.filepat");

		iTTInputsFilePat.setDisplayName(Loc.translate("selfil.ppdn.pat1"));
		iTTMarkedFilePat.setDisplayName(Loc.translate("selfil.ppdn.pat2"));

		// Product
		iCBProduct = new TGC_TCheckBox(iModel, Loc.translate("selfil.radio.product"), "sel.product");
		// The job-name field shares the row with the product checkbox rather than the
		// product-files panel, so RecallProducts enables it separately.
		iTTJobName = new TGC_TTemplateText(true, iModel, "product.jobname");
		iTTJobName.setIllegalCharacterSet(a_illegalChars);
		iTTJobName.setTemplate(iTemplate);
		iTTJobName.setDisplayName(Loc.translate("selfil.ppdn.pat3"));
		// Besides returning the panel, this assigns iCBProductFilePat and iTTProductFilePat.
		JPanel productFilesPanel = createProductFilesPanel(iTemplate);

		iCBPattern = new TGC_TCheckBox(iModel, a_sSelPattern, "sel.pattern", false);

		iTTMarkedFilePat.setTemplate(iTemplate);

		iTTInputsFilePat.setIllegalCharacterSet(a_illegalChars);
		iTTMarkedFilePat.setIllegalCharacterSet(a_illegalChars);

		// The marked checkbox, its pattern checkbox and its field are all built without
		// public-parameter support.
		iCBMarked.setAllowPublicParameterSupport(false);
		iCBMarkedFilePat.setAllowPublicParameterSupport(false);
		iTTMarkedFilePat.setAllowPublicParameterSupport(false);

		// Each pattern checkbox becomes a child of its own panel, which the Recall methods later
		// locate through getAncestorOfClass.
		JPanel inputsFilePatPanel = CreateWhenNamMatchesPanel(iCBInputsFilePat, iTTInputsFilePat);
		JPanel markedFilePatPanel = CreateWhenNamMatchesPanel(iCBMarkedFilePat, iTTMarkedFilePat);

		// Anyfiles/folders
		Vector vFMode = new Vector(3);
		// Stored values and display texts pair up by index: FILES with the files label, and
		// FOLDERS with the folders label.
		vFMode.addElement(WF_TSelectFileOptionsPanel.sCFFileOrFolder_Files);
		vFMode.addElement(WF_TSelectFileOptionsPanel.sCFFileOrFolder_Folders);
		String[] itemText = { Loc.translate("selfil.radio.files"), Loc.translate("selfil.radio.folders") };
		iFileOrFolder = new TGC_TComboBox(iModel, WF_TSelectFileOptionsPanel.smAnyFiles, vFMode, itemText);
		iFileOrFolder.setDisplayName(Loc.translate("selfil.grp.selmod"));

		// Also creates iTNURLPattern and iDeepFolder.
		JPanel filesFromPatternPanel = CreateSmartFilesPanel(iTemplate);

		// Pattern row: the checkbox, then the mode combo, then an empty panel that absorbs the
		// spare width so the first two stay left-aligned.
		JPanel filesPanel2 = new JPanel(new GridBagLayout());
		{
			GridBagConstraints gcc = new GridBagConstraints();
			gcc.anchor = GridBagConstraints.WEST;
			gcc.gridx = 0;
			filesPanel2.add(iCBPattern, gcc);
			gcc.insets.left += 5;
			gcc.gridx = 1;
			filesPanel2.add(iFileOrFolder, gcc);
			gcc.weightx = 1;
			gcc.fill = GridBagConstraints.HORIZONTAL;
			gcc.gridx = 2;
			filesPanel2.add(new JPanel(), gcc);
		}

		iErrWhenNoSel = new TGC_TCheckBox(iModel, Loc.translate("selfil.cap.errnosel"),
				WF_TSelectFileOptionsPanel.sErrWhenNoSel);

		// Product row: the checkbox sits at the west edge and the job-name field fills the rest.
		JPanel noLinePanel = null;
		{
			noLinePanel = new JPanel(new BorderLayout(2, 2));
			noLinePanel.add(iCBProduct, BorderLayout.WEST);
			noLinePanel.add(iTTJobName, BorderLayout.CENTER);
		}

		// Rows are fixed by gridy, not by the order of the add calls: 0 separator, 1 file types, 2
		// separator, 3 inputs, 4 inputs pattern, 5 separator, 6 marked, 7 marked pattern, 8
		// iMarkSep, 9 product, 10 product files, 11 separator, 12 pattern row, 13 pattern details,
		// 14 separator, 15 error checkbox, 16 filler.
		GridBagConstraints gc;
		this.setLayout(new GridBagLayout());
		gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.weightx = 1;
		gc.gridy = 3;
		this.add(iCBInputs, gc);
		gc.gridy = 6;
		this.add(iCBMarked, gc);
		gc.gridy = 12;
		this.add(filesPanel2, gc);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridy = 1;
		this.add(jfgp, gc);
		gc.gridy = 15;
		this.add(iErrWhenNoSel, gc);

		// The shared insets accumulate. Row 9 gets top 2, left 0. Rows 4 and 7 get left 21, top 0.
		// Rows 13 and 10 keep left 21 and get top 5, because top was raised before both.
		gc.insets.top += 2;
		gc.gridy = 9;
		this.add(noLinePanel, gc);
		gc.insets.left += 21;
		gc.insets.top -= 2;

		if (inputsFilePatPanel != null) {
			gc.gridy = 4;
			this.add(inputsFilePatPanel, gc);
		}
		if (markedFilePatPanel != null) {
			gc.gridy = 7;
			this.add(markedFilePatPanel, gc);
		}
		gc.insets.top += 5;
		gc.gridy = 13;
		this.add(filesFromPatternPanel, gc);

		gc.gridy = 10;
		this.add(productFilesPanel, gc);

		// Separators use fresh constraints that span the width. The row-0 separator has bottom 4
		// only, and every later separator has both top 4 and bottom 4.
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 1;
		// Kept in a field, unlike the other separators, so that DisableSelectMarked can hide it.
		iMarkSep = new JSeparator();
		gc.insets.bottom += 4;
		gc.gridy = 0;
		this.add(new JSeparator(), gc);
		gc.insets.top += 4;
		gc.gridy = 2;
		this.add(new JSeparator(), gc);
		gc.gridy = 5;
		this.add(new JSeparator(), gc);
		gc.gridy = 8;
		this.add(iMarkSep, gc);
		gc.gridy = 11;
		this.add(new JSeparator(), gc);
		gc.gridy = 14;
		this.add(new JSeparator(), gc);
		// The filler in row 16 takes all vertical slack, which keeps the rows above packed at the
		// top.
		gc.fill = GridBagConstraints.BOTH;
		gc.weighty = 1;
		gc.gridy = 16;
		this.add(new JPanel(), gc);

	} // Build()

	/**
	 * Assigns the two product-pattern fields as a side effect. The pattern field starts disabled
	 * until RecallProducts decides its state.
	 */
	private JPanel createProductFilesPanel(T_TName a_template) {
		char[] a_illegalChars = { };
		iCBProductFilePat = new TGC_TCheckBox(iModel,
				Loc.translate("selfil.cap.whenfilenammatch"),
				"product.usefilepat");

		iTTProductFilePat = new TGC_TTemplateText(true, iModel,
				"product.filepat");
		iTTProductFilePat.setIllegalCharacterSet(a_illegalChars);
		iTTProductFilePat.setTemplate(a_template);
		iTTProductFilePat.setEnabled(false);
		iTTProductFilePat.setDisplayName(Loc.translate("selfil.ppdn.pat4"));

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		// The checkbox keeps its preferred width (weightx 0) and the text field in column 1 takes
		// the extra width (weightx 1).
		gc.weightx = 0.0;
		gc.weighty = 0.0;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridy = 0;
		gc.gridx = 0;
		gc.weightx = 0;
		panel.add(this.iCBProductFilePat, gc);
		gc.gridx = 1;
		gc.weightx = 1;
		panel.add(this.iTTProductFilePat, gc);
		return panel;
	}

	/**
	 * Create the panel which let the user select file by their names For
	 * example; *.jpg + subfolder option
	 */
	private JPanel CreateSmartFilesPanel(T_TName a_template) {
		// Folder browsing is allowed and file browsing is not, according to the constructor
		// arguments (true, false).
		iTNURLPattern = new WF_TTemplateBrowser(iModel, a_template, true, false);

		// Set names in ui
		iTNURLPattern.setTextOutputInLabel(Loc.translate("selfil.cap.lookin"));
		iTNURLPattern.setTextFileNameLabel(Loc.translate("selfil.cap.filepat"));

		iTNURLPattern.setFolderDisplayName(Loc.translate("selfil.cap.lookin"));
		iTNURLPattern.setFileDisplayName(Loc.translate("selfil.cap.filepat"));

		// add public parameters
		iTNURLPattern.setPublicParametersModel(iModel.getPublicParametersModel());

		// Create labels for panel
		JLabel labFolder = new JLabel(Loc.translate("selfil.cap.filepat"));
		// Despite the variable names, row 0 shows the file-pattern label beside the file-name
		// container c1, and row 1 shows the look-in label beside the directory container c2.
		JLabel labOutPutName = new JLabel(Loc.translate("selfil.cap.lookin"));

		Container c1 = iTNURLPattern.getOutputFileNameContainer();
		Container c2 = iTNURLPattern.getOutputDirectoryContainer();

		// Include sub folders
		iDeepFolder = new TGC_TCheckBox(iModel, Loc.translate("selfil.cap.inclsubf"), "pattern.inclsubfolders", false);

		JPanel pnl = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		// Labels are right-aligned in column 0 and the containers stretch in column 1. iDeepFolder
		// sits unstretched in column 1, row 2, so this panel is its JPanel ancestor for
		// RecallPatternPanel.
		gc.anchor = GridBagConstraints.EAST;
		gc.insets.bottom += 3;
		gc.gridy = 0;
		pnl.add(labFolder, gc);
		gc.gridy = 1;
		pnl.add(labOutPutName, gc);

		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 1;
		gc.gridx = 1;
		gc.gridy = 0;
		pnl.add(c1, gc);

		gc.gridy = 1;
		pnl.add(c2, gc);

		gc.fill = GridBagConstraints.NONE;
		gc.gridy = 2;
		pnl.add(iDeepFolder, gc);

		return pnl;
	} // CreateSmartFilesPanel()

	/**
	 * Get the panel combining the specified checkbox and its field
	 */
	private JPanel CreateWhenNamMatchesPanel(JComponent a_cp, JComponent a_c) {
		// Two columns: the checkbox at its natural width and the field taking the remaining width.
		JPanel pnl = new JPanel();
		pnl.setLayout(new GridBagLayout());
		GridBagConstraints gc;
		gc = new GridBagConstraints();
		gc.gridx = 0;
		pnl.add(a_cp, gc);
		gc.weightx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridx = 1;
		pnl.add(a_c, gc);
		return pnl;
	}

	/** Enable/disable all the comps according to the pattern selection
	 * 
	 */
	private void RecallPatternPanel() {
		// The ancestor of iDeepFolder is the pattern-details panel. The mode combo lives in the
		// pattern row instead, so it is enabled separately.
		JPanel p = (JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, iDeepFolder);
		boolean isOn = iModel.IsPatternSelectionOn();
		if (p != null) {
			SetEnabled(p, isOn);
		}
		iFileOrFolder.setEnabled(isOn);
	}

	/**
	 * Enable/disable all the comps according to the marked selection
	 */
	private void RecallMarkedPanel() {

		JPanel p = (JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, iCBMarkedFilePat);
		if (p != null) {
			boolean isOn = iModel.IsMarkedSelectionOn();
			SetEnabled(p, isOn);
			// SetEnabled first enables the whole panel, then narrows the pattern field to its own
			// checkbox. Marked on with the pattern option off therefore leaves the checkbox usable
			// but the field disabled. Marked off disables both.
			if (isOn) {
				SetEnabled(iTTMarkedFilePat, iModel.IsMarkedFilePatSelectionOn());
			}
		}
	}

	/**
	 * Enable/disable all the comps according to the inputs selection
	 */
	private void RecallInputsPanel() {

		JPanel p = (JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, iCBInputsFilePat);
		if (p != null) {
			boolean isOn = iModel.IsInputsSelectionOn();
			SetEnabled(p, isOn);

			if (isOn) {
				// Same two-step narrowing as the marked panel, driven by the inputs options.
				SetEnabled(iTTInputsFilePat, iModel.IsInputsFilePatSelectionOn());
			}

		}
	}

	private void RecallProducts() {

		JPanel p = (JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, this.iCBProductFilePat);
		if (p != null) {
			boolean flag = iModel.IsProductSelectionOn();
			// The job-name field is outside the product-files panel, so the panel-wide SetEnabled
			// below does not reach it.
			this.iTTJobName.setEnabled(flag);
			SetEnabled(p, flag);

			if (flag) {
				SetEnabled(this.iTTProductFilePat, this.iModel.IsProductFilePatSelectionOn());
			}

		}
	}

	private class PL1 implements PropertyChangeListener {
		PL1() {
		}

		public void propertyChange(PropertyChangeEvent a_e) {
			String n = a_e.getPropertyName();
			// A mode change relabels the browser; the other keys re-run the matching Recall
			// method. Property names that match none of these are ignored.
			if (n.equals(smAnyFiles)) {
				FireModeChanged((String) a_e.getNewValue());
			} else if (n.equals(sPattern)) {
				RecallPatternPanel();
			} else if ((n.equals(sMarked)) || (n.equals(sMarkedUseFilePat))) {
				RecallMarkedPanel();
			} else if ((n.equals(sInputs)) || (n.equals(sInputsUseFilePat))) {
				RecallInputsPanel();
			} else if ((n.equals(sProduct)) || (n.equals(sProductUseFilePat))) {
				WF_TSelectFileOptionsPanel.this.RecallProducts();
			}
		}
	} // class

	/**
	 * Mode values other than FILES and FOLDERS leave the browser label unchanged.
	 */
	private void FireModeChanged(String a_mode) {
		if (a_mode.equals(sCFFileOrFolder_Files))
			iTNURLPattern.setTextFileNameLabel(Loc.translate("selfil.cap.filepat"));
		else if (a_mode.equals(sCFFileOrFolder_Folders)) {
			iTNURLPattern.setTextFileNameLabel(Loc.translate("selfil.cap.foldpat"));
		}
	}

	/**
	 * Recurses depth-first through the descendants and sets each one, but never changes a_c
	 * itself. Calling it on a text field therefore toggles only that field's children.
	 */
	private static void SetEnabled(JComponent a_c, boolean a_e) {
		Component[] cps = a_c.getComponents();

		for (int i = 0; i < cps.length; ++i) {
			if (cps[i] instanceof JComponent) {
				SetEnabled((JComponent) cps[i], a_e);
			}

			cps[i].setEnabled(a_e);
		} // for (i = ...
	} // SetEnabled(JComponent a_c, boolean a_e)

	/**
	 * Like SetEnabled, this changes every descendant's visibility but leaves a_c as it was.
	 */
	private static void SetVisible(JComponent a_c, boolean a_e) {
		Component[] cps = a_c.getComponents();
		for (int i = 0; i < cps.length; ++i) {
			if (cps[i] instanceof JComponent) {
				SetVisible((JComponent) cps[i], a_e);
			}

			cps[i].setVisible(a_e);
		} // for (i = ...

	} // SetVisible(JComponent a_c, boolean a_e)
} // class WF_TSelectFileOptionsPanel
