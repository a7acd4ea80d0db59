/*
 * Shows a modal preferences dialog whose widgets mirror values held by the parent window's
 * preferences manager. Each time the dialog is shown, `Update` and `UpdatePressSyncPrefs` copy the
 * stored values into the widgets. The OK path (`yes` and then `savePressSyncPrefs`) writes back
 * only the values that differ and fires one property change per changed key; cancel just hides the
 * dialog. `LayoutOnPanel` uses the features manager and the press-sync-only flag to decide which
 * groups appear. The CMYK and spot delta E widgets sit in parallel two-element arrays indexed by
 * `kDE_CMYK` and `kDE_OTHER`.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

//=======================================================================
public class ICPro_TPreferencesDialog extends BG_TOptionDialog
{
	/**
	 * Parent window; it supplies both the preferences manager and the features manager that drive
	 * loading, saving and layout.
	 */
	private ICPro_TApplWindow iApplParent;
	/**
	 * Fetched once in the constructor; every load and save in this dialog goes through this one
	 * manager.
	 */
	private ICPro_TPreferencesManager	iPreferencesManager;
	
	/**
	 * Selecting the density button corresponds to a stored density mode of true; selecting the
	 * percentage button corresponds to false.
	 */
	private JRadioButton iPercentageButton;
	private JRadioButton iDensityButton;
	private ButtonGroup iPercDensGroup;
	/**
	 * Offers fixed counts but is made editable, so the user can type other values, which `yes()`
	 * parses.
	 */
	private JComboBox<Object> iNoCompValsCombo;
	/**
	 * Items are the point and comma Character constants from the manager; `DecSepRenderer` shows
	 * localized labels for them.
	 */
	private JComboBox<Object> iDecSepTextFileCombo;

	/**
	 * Indexes into `iDeltaETolerance` and `iDeltaEFormulasCombo`; `kDE_OTHER` is the entry
	 * labelled SPOT in the layout.
	 */
	private static int kDE_CMYK = 0;
	private static int kDE_OTHER = 1;

	/**
	 * Two-element arrays indexed by `kDE_CMYK` and `kDE_OTHER`.
	 */
	private BG_TFormattedTextField[] iDeltaETolerance;
	private JComboBox<Object>[] iDeltaEFormulasCombo;
	/**
	 * The selected index, not the displayed name, is what gets stored.
	 */
	private JComboBox<Object> iDensityFilterStandardCombo;
	private BG_TFormattedTextField iDensityTolerance;
	/**
	 * Relative selected corresponds to a stored value of true, absolute to false.
	 */
	private ButtonGroup iDensityFromPaperGroup;
	private JRadioButton iDensityAbsoluteButton;
	private JRadioButton iDensityRelativeButton;

	/**
	 * When true, the layout shows only the press-sync group, even if the features manager is not
	 * in press-sync view mode.
	 */
	private boolean mOnlyPressSync = false;
	/**
	 * Maps to a stored Integer: any value above zero shows as checked.
	 */
	private JCheckBox iFlexiblePressSyncEnabled;
	//-------------------------------------------------------------------
	public ICPro_TPreferencesDialog(ICPro_TApplWindow parent)
	{
		// Passes false, so the layout depends only on the features manager.
		this(parent, false);
	}

	/**
	 * Builds every widget first, then lays them out and packs the dialog; the stored values are
	 * loaded later, on each `setVisible(true)`.
	 */
	public ICPro_TPreferencesDialog(ICPro_TApplWindow parent, boolean pOnlyPressSync)
	{
		super(parent);
		setModal(true);
		setTitle(Loc.translate("dgceditor.title.PREFERENCES"));

		mOnlyPressSync = pOnlyPressSync;

		iApplParent = parent;

		iPreferencesManager = iApplParent.GetPreferencesManager();

		iPercDensGroup = new ButtonGroup();
		
		iPercentageButton = new JRadioButton("Percentages");
		iDensityButton = new JRadioButton("Densities");
		
		iPercDensGroup.add(iPercentageButton);
		iPercDensGroup.add(iDensityButton);		
		
		Object decSepTextFileArray[] = new Object[] {ICPro_TPreferencesManager.sPoint, ICPro_TPreferencesManager.sComma}; 
		iDecSepTextFileCombo = new JComboBox<>(decSepTextFileArray);
		iDecSepTextFileCombo.setRenderer(new ICPro_TPreferencesDialog.DecSepRenderer());
		iDecSepTextFileCombo.setMinimumSize(iDecSepTextFileCombo.getPreferredSize());
		
		// The items are Integers so that `Update` can match a stored Integer by equals. Because
		// the combo is editable, a stored count outside this list, e.g. 500, is still accepted by
		// `setSelectedItem` and appears in the editor.
		Integer compValsArray[] = new Integer[] { new Integer(11), new Integer(101), new Integer(201), new Integer(256) };
		iNoCompValsCombo = new JComboBox<>(compValsArray);
		iNoCompValsCombo.setEditable(true);
		
		iNoCompValsCombo.setRenderer(new MarginizedListCellRenderer());
		// Replaces the plain text editor with a numeric field that accepts integers only.
		iNoCompValsCombo.setEditor(new NumericComboBoxEditor());
		iNoCompValsCombo.setMinimumSize(iNoCompValsCombo.getPreferredSize());
		
		// The position of each name must match the integer stored for the filter standard, because
		// the selection is saved as an index.
		iDensityFilterStandardCombo = new JComboBox<>(PSC_TCurveSet.getDensityFilterStandardNames());
		iDensityFilterStandardCombo.setRenderer(new MarginizedListCellRenderer());
		iDensityFilterStandardCombo.setSize(getPreferredSize());
		iDensityFilterStandardCombo.setMinimumSize(iDensityFilterStandardCombo.getPreferredSize());

		iDeltaETolerance = new BG_TFormattedTextField[2];
		// One format object is shared by both delta E fields: range 0 to 99 with exactly one
		// fraction digit, so an entry of 2 displays as 2.0.
		BG_TDecimalRangeFormat fmtDecimalRange = new BG_TDecimalRangeFormat();
		fmtDecimalRange.setMinimumValue(0.0);
		fmtDecimalRange.setMaximumValue(99.0);
		fmtDecimalRange.setMaximumFractionDigits(1);
		fmtDecimalRange.setMinimumFractionDigits(1);
		// The initial values only fill the fields until `UpdatePressSyncPrefs` replaces them when
		// the dialog is shown.
		for (int i : new int[]{kDE_CMYK, kDE_OTHER}) 
		{
			iDeltaETolerance[i] = new BG_TFormattedTextField(5, fmtDecimalRange);		
			iDeltaETolerance[i].setValue(ICPro_TPreferencesManager.sDeltaEToleranceDefCMYK);
		}

		// make c-array of my combo boxes:
		iDeltaEFormulasCombo = (JComboBox<Object>[])new JComboBox[2];

		// Both combos list the same names, and each saves its selected index, so the name order
		// must stay consistent with the stored indexes.
		iDeltaEFormulasCombo[kDE_CMYK] = new JComboBox<>(PSC_TCurveSet.getDeltaEFunctionNames());
		iDeltaEFormulasCombo[kDE_CMYK].setRenderer(new MarginizedListCellRenderer());
		iDeltaEFormulasCombo[kDE_CMYK].setSize(getPreferredSize());
		iDeltaEFormulasCombo[kDE_CMYK].setMinimumSize(iDeltaEFormulasCombo[kDE_CMYK].getPreferredSize());

		iDeltaEFormulasCombo[kDE_OTHER] = new JComboBox<>(PSC_TCurveSet.getDeltaEFunctionNames());
		iDeltaEFormulasCombo[kDE_OTHER].setRenderer(new MarginizedListCellRenderer());
		iDeltaEFormulasCombo[kDE_OTHER].setSize(getPreferredSize());
		iDeltaEFormulasCombo[kDE_OTHER].setMinimumSize(iDeltaEFormulasCombo[kDE_CMYK].getPreferredSize());

		// The density tolerance uses its own range, 0 to 10, also with one fraction digit.
		BG_TDecimalRangeFormat fmtDensity = new BG_TDecimalRangeFormat();
		fmtDensity.setMinimumValue(0.0);
		fmtDensity.setMaximumValue(10.0);
		fmtDensity.setMaximumFractionDigits(1);
		fmtDensity.setMinimumFractionDigits(1);

		iDensityTolerance = new BG_TFormattedTextField(5, fmtDensity);
		iDensityTolerance.setValue(ICPro_TPreferencesManager.sDensityToleranceDef);

		iDensityFromPaperGroup = new ButtonGroup();
		iDensityAbsoluteButton = new JRadioButton(Loc.translate("dgceditor.label.pref.DENSITYFROMPAPERABSOLUTE"));
		iDensityRelativeButton = new JRadioButton(Loc.translate("dgceditor.label.pref.DENSITYFROMPAPERRELATIVE"));
		iDensityFromPaperGroup.add(iDensityAbsoluteButton);
		iDensityFromPaperGroup.add(iDensityRelativeButton);
		
		iFlexiblePressSyncEnabled = new JCheckBox(Loc.translate("dgceditor.label.pref.FLEXIBLEPRESSSYNCENABLED"));
		// Default state only; `UpdatePressSyncPrefs` overwrites it from the stored value.
		iFlexiblePressSyncEnabled.setSelected(ICPro_TPreferencesManager.sFlexiblePressSyncDef.intValue() > 0);
		
		getYesButton().setText(Loc.translate("dgceditor.label.OK"));
		getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		// Must run after every widget exists, because it adds them to panels; `pack` then sizes
		// the dialog to the resulting content.
		LayoutOnPanel();
		pack();
		setResizable(false);
		setLocation(new Point(400,200));	
	}

	/**
	 * Grid of three columns: column 0 holds section labels, column 1 holds field labels, and
	 * column 2 holds the controls with `weightx` 1 so they take the extra width. Row 0 is the
	 * flexible checkbox, followed by the CMYK block, the spot block and the density block.
	 */
	private BG_TGroup createPressSyncPrefGroup() 
	{
		JPanel pressSyncPanel = new JPanel(new GridBagLayout());
		pressSyncPanel.setBorder(new EmptyBorder(5, 10, 8, 8));
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 0; gc.gridy = 0; gc.insets.top = 0; gc.insets.left = 0;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.FLEXIBLEPRESSSYNCPREFS")), gc);
		gc.gridx++;gc.insets.left = 5;
		pressSyncPanel.add(iFlexiblePressSyncEnabled, gc);

		gc.anchor = GridBagConstraints.WEST;
		gc.gridy++;
		gc.gridx = 0; gc.insets.top = 15; gc.insets.left = 0;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DELTAELBL") + " (CMYK)"), gc);
		gc.gridx++;gc.insets.left = 5;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DELTAEFORMULA")), gc);
		gc.gridx++;
		gc.weightx = 1;
		pressSyncPanel.add(iDeltaEFormulasCombo[kDE_CMYK], gc);
		gc.insets.top = 5;
		// The second row of each block restarts at column 1, leaving column 0 empty beneath the
		// section label so the rows read as one block.
		gc.gridx = 1; gc.gridy++; gc.weightx = 0;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DELTAETOLERANCE")), gc);
		gc.gridx++;
		gc.weightx = 1;
		pressSyncPanel.add(iDeltaETolerance[kDE_CMYK], gc);

		gc.anchor = GridBagConstraints.WEST;
		gc.gridy++;
		gc.gridx = 0; gc.insets.top = 5; gc.insets.left = 0;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DELTAELBL") + " (SPOT)"), gc);
		gc.gridx++;gc.insets.left = 5;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DELTAEFORMULA")), gc);
		gc.gridx++;
		gc.weightx = 1;
		pressSyncPanel.add(iDeltaEFormulasCombo[kDE_OTHER], gc);
		gc.insets.top = 5;
		gc.gridx = 1; gc.gridy++; gc.weightx = 0;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DELTAETOLERANCE")), gc);
		gc.gridx++;
		gc.weightx = 1;
		pressSyncPanel.add(iDeltaETolerance[kDE_OTHER], gc);

		gc.insets.top = 15; gc.gridx = 0; gc.gridy++; gc.insets.left = 0; gc.weightx = 0;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DENSITYLBL")), gc);
		gc.gridx = 1; gc.insets.left = 5;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DENSITYFILTERSTANDARD")), gc);
		gc.gridx++; gc.weightx = 1;
		pressSyncPanel.add(iDensityFilterStandardCombo, gc);

		gc.insets.left = 5;
		gc.insets.top = 5; gc.gridx = 1; gc.gridy++; gc.weightx = 0;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DENSITYFROMPAPER")), gc);
		// The absolute and relative buttons are stacked in column 2 on consecutive rows; the zero
		// top inset on the second row keeps the pair close together.
		gc.gridx = 2;
		pressSyncPanel.add(iDensityAbsoluteButton, gc);
		gc.insets.top = 0; gc.gridy++;
		pressSyncPanel.add(iDensityRelativeButton, gc);
		gc.gridx = 1; gc.gridy++; gc.insets.top = 5; gc.insets.left = 5; gc.weightx = 0;
		pressSyncPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DENSITYTOLERANCE")), gc);
		gc.gridx++;
		gc.weightx = 1;
		pressSyncPanel.add(iDensityTolerance, gc);
		
		// A single-cell `GridLayout` makes the inner panel fill the titled group.
		BG_TGroup pressSyncGrp = new BG_TGroup(" " + Loc.translate("dgceditor.label.pref.PRESSSYNCPREFS") + " ");
		pressSyncGrp.setLayout(new GridLayout(1, 1));
		pressSyncGrp.add(pressSyncPanel);
		
		return pressSyncGrp;
	}

	//-------------------------------------------------------------------
	private void UpdatePressSyncPrefs()
	{
		Object obj;

		// Delta E Formulas
		obj = iPreferencesManager.getPreference(iPreferencesManager.sDeltaEFormulaCMYK) ; 
		if (obj instanceof Integer)
			iDeltaEFormulasCombo[kDE_CMYK].setSelectedIndex((Integer) obj);
		else
			iDeltaEFormulasCombo[kDE_CMYK].setSelectedIndex(ICPro_TPreferencesManager.sDeltaEFormulaDefCMYK);

		obj = iPreferencesManager.getPreference(iPreferencesManager.sDeltaEFormulaOTHER) ; 
		if (obj instanceof Integer)
			iDeltaEFormulasCombo[kDE_OTHER].setSelectedIndex((Integer) obj);
		else
			iDeltaEFormulasCombo[kDE_OTHER].setSelectedIndex(ICPro_TPreferencesManager.sDeltaEFormulaDefOTHER);
		
		obj = iPreferencesManager.getPreference(iPreferencesManager.sDeltaEToleranceCMYK) ; 
		if (obj instanceof Double)
			iDeltaETolerance[kDE_CMYK].setValue((Double) obj);
		else
			iDeltaETolerance[kDE_CMYK].setValue(ICPro_TPreferencesManager.sDeltaEToleranceDefCMYK);

		obj = iPreferencesManager.getPreference(iPreferencesManager.sDeltaEToleranceOTHER) ; 
		if (obj instanceof Double)
			iDeltaETolerance[kDE_OTHER].setValue((Double) obj);
		else
			iDeltaETolerance[kDE_OTHER].setValue(ICPro_TPreferencesManager.sDeltaEToleranceDefOTHER);

		obj = iPreferencesManager.getPreference(iPreferencesManager.sDensityFilterStandard) ; 
		if (obj instanceof Integer)
			iDensityFilterStandardCombo.setSelectedIndex((Integer) obj);
		else
			iDensityFilterStandardCombo.setSelectedIndex(ICPro_TPreferencesManager.sDensityFilterStandardDef);

		obj = iPreferencesManager.getPreference(iPreferencesManager.sDensityPaperRelative) ; 
		// A single Boolean drives both radio buttons: true selects relative, false selects
		// absolute.
		Boolean bool = (obj instanceof Boolean) ? (Boolean)obj : ICPro_TPreferencesManager.sDensityModeDef;
		iDensityAbsoluteButton.setSelected(!bool);
		iDensityRelativeButton.setSelected(bool);

		obj = iPreferencesManager.getPreference(iPreferencesManager.sDensityTolerance) ;
		if (obj instanceof Double)
			iDensityTolerance.setValue((Double) obj);
		else
			iDensityTolerance.setValue(ICPro_TPreferencesManager.sDensityToleranceDef);
		
		obj = iPreferencesManager.getPreference(iPreferencesManager.sFlexiblePressSync) ; 
		// Any positive stored value checks the box, e.g. 3 and 7 both show as enabled.
		if (obj instanceof Integer)
			iFlexiblePressSyncEnabled.setSelected(((Integer) obj).intValue() > 0);
		else 
			iFlexiblePressSyncEnabled.setSelected(ICPro_TPreferencesManager.sFlexiblePressSyncDef.intValue() > 0);
	}
	//-------------------------------------------------------------------
	private void savePressSyncPrefs()
	{
		String propName;
		Integer oldVal, newVal;
		Double oldValD, newValD;

		// DELTA_E_FORMULA_CMYK
		propName = iPreferencesManager.sDeltaEFormulaCMYK;
		oldVal = (Integer) iPreferencesManager.getPreference(propName);
		assert (oldVal != null);
		newVal = iDeltaEFormulasCombo[kDE_CMYK].getSelectedIndex();
		if (oldVal.intValue() != newVal.intValue()) 
		{
			iPreferencesManager.setPreference(propName, newVal);
			firePropertyChange(propName, oldVal, newVal);
		}

		// DELTA_E_TOLERANCE_CMYK
		propName = iPreferencesManager.sDeltaEToleranceCMYK;
		oldValD = (Double) iPreferencesManager.getPreference(propName);
		assert (oldValD != null);
		// The formatted field's value is read as a Number and compared exactly; for example, 2.0
		// stored and 2.0 shown produces no write and no event.
		newValD = ((Number) iDeltaETolerance[kDE_CMYK].getValue()).doubleValue(); 

		if (oldValD.doubleValue() != newValD.doubleValue()) 
		{
			iPreferencesManager.setPreference(propName, newValD);
			firePropertyChange(propName, oldValD, newValD);
		}

		// DELTA_E_FORMULA_OTHER
		propName = iPreferencesManager.sDeltaEFormulaOTHER;
		oldVal = (Integer) iPreferencesManager.getPreference(propName);
		assert (oldVal != null);
		newVal = iDeltaEFormulasCombo[kDE_OTHER].getSelectedIndex();
		
		if (oldVal.intValue() != newVal.intValue()) 
		{
			iPreferencesManager.setPreference(propName, newVal);
			firePropertyChange(propName, oldVal, newVal);
		}	

		// DELTA_E_TOLERANCE_OTHER
		propName = iPreferencesManager.sDeltaEToleranceOTHER;
		oldValD = (Double) iPreferencesManager.getPreference(propName);
		assert (oldValD != null);
		newValD = ((Number) iDeltaETolerance[kDE_OTHER].getValue()).doubleValue(); 
		
		if (oldValD.doubleValue() != newValD.doubleValue()) 
		{
			iPreferencesManager.setPreference(propName, newValD);
			firePropertyChange(propName, oldValD, newValD);
		}

		// DENSITY_FILTER_STANDARD
		propName = iPreferencesManager.sDensityFilterStandard;
		oldVal = (Integer) iPreferencesManager.getPreference(propName);
		assert (oldVal != null);
		newVal = iDensityFilterStandardCombo.getSelectedIndex();
		
		if (oldVal.intValue() != newVal.intValue()) 
		{
			iPreferencesManager.setPreference(propName, newVal);
			firePropertyChange(propName, oldVal, newVal);
		}	

		// DENSITY_PAPER_RELATIVE
		propName = iPreferencesManager.sDensityPaperRelative;
		Boolean oldValB = (Boolean) iPreferencesManager.getPreference(propName);
		assert (oldValB != null);
		// Only the relative button is read; the button group makes absolute its complement.
		Boolean newValB = new Boolean(iDensityRelativeButton.isSelected()); 

		if (! newValB.equals(oldValB)) 
		{
			iPreferencesManager.setPreference(propName, newValB);
			firePropertyChange(propName, oldValB, newValB);
		}	

		// DENSITY_TOLERANCE
		propName = iPreferencesManager.sDensityTolerance;
		oldValD = (Double) iPreferencesManager.getPreference(propName);
		assert (oldValD != null);
		newValD = ((Number) iDensityTolerance.getValue()).doubleValue(); 

		if (oldValD.doubleValue() != newValD.doubleValue()) 
		{
			iPreferencesManager.setPreference(propName, newValD);
			firePropertyChange(propName, oldValD, newValD);
		}
		
		// FLEXIBLE_PRESS_SYNC
		propName = iPreferencesManager.sFlexiblePressSync;
		oldVal = (Integer) iPreferencesManager.getPreference(propName);
		if (null == oldVal)
			oldVal = ICPro_TPreferencesManager.sFlexiblePressSyncDef;
		assert (oldVal != null);
		// The checkbox is saved as 7 or 0. Trace: a stored value of 3 shows as checked, and
		// pressing OK without changes stores 7 and fires an event, because 3 differs from 7.
		newVal = iFlexiblePressSyncEnabled.isSelected() ? 7 : 0; 
		
		if (oldVal.intValue() != newVal.intValue()) 
		{
			iPreferencesManager.setPreference(propName, newVal);
			firePropertyChange(propName, oldVal, newVal);
		}
	}
	
	//-------------------------------------------------------------------
	private void LayoutOnPanel()
	{  
		// The features manager decides both the layout mode and which optional groups appear.
		ICPro_TFeaturesManager fm = iApplParent.GetFeaturesManager();
		
		JPanel panel = new JPanel();
		// Built in both branches, so the press-sync widgets always exist; `Update` and `yes` load
		// and save them even when their group is not displayed.
		BG_TGroup pressSyncGrp = createPressSyncPrefGroup();
						
		// Press-sync view: the dialog holds only the press-sync group, filling the panel.
		if (fm.isPressSyncViewMode() || mOnlyPressSync) 
		{
			panel.setLayout(new BorderLayout());
			panel.add(pressSyncGrp, BorderLayout.CENTER);
		}
		else
		{
			GridBagConstraints constraints;
			constraints = new GridBagConstraints();
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(0, 20, 0, 0);

			GridBagConstraints constraintsGbgFile = new GridBagConstraints();	
			constraintsGbgFile.gridwidth = GridBagConstraints.REMAINDER;
			constraintsGbgFile.anchor = GridBagConstraints.WEST;
			constraintsGbgFile.insets = new Insets(0, 5, 0, 0);

			GridBagConstraints constraintsNumOfBytes = new GridBagConstraints();
			constraintsNumOfBytes.gridwidth = GridBagConstraints.REMAINDER;
			constraintsNumOfBytes.anchor = GridBagConstraints.WEST;
			constraintsNumOfBytes.fill = GridBagConstraints.HORIZONTAL;
			constraintsNumOfBytes.weightx = 1;
			constraintsNumOfBytes.insets = new Insets(0, 5, 0, 45);

			// Used for each inner panel so that it fills its titled group in both directions.
			GridBagConstraints constraintsRecentFiles = new GridBagConstraints();
			constraintsRecentFiles.gridwidth = GridBagConstraints.REMAINDER;
			constraintsRecentFiles.fill = GridBagConstraints.BOTH;
			constraintsRecentFiles.weightx = 1;
			constraintsRecentFiles.weighty = 1;

			//======================================================================================
			JPanel psDGCPanel = new JPanel(new GridBagLayout());
			psDGCPanel.setBorder(new EmptyBorder(5, 10, 8, 8));

			GridBagConstraints psDGCgc = new GridBagConstraints();
			psDGCgc.anchor = GridBagConstraints.WEST;
			psDGCgc.weightx = 0;

			// The DGC panel puts its label in column 0 and stacks the two radio buttons in column
			// 1.
			psDGCgc.gridx = 0; psDGCgc.gridy = 0; psDGCgc.gridwidth = 1; psDGCgc.insets.left = 0; psDGCgc.insets.top = 0;
			psDGCPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DENSMEAS")), psDGCgc);

			psDGCgc.gridx = 1; psDGCgc.gridwidth = GridBagConstraints.REMAINDER; psDGCgc.insets.left = 5;
			psDGCPanel.add(iPercentageButton, psDGCgc);

			psDGCgc.gridy++;
			psDGCPanel.add(iDensityButton, psDGCgc);

			psDGCgc.gridy++;
			psDGCgc.gridx = 0; psDGCgc.gridwidth = 2; psDGCgc.insets.left = 0; psDGCgc.insets.top = 5;
			psDGCPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.NUMCOMPVAL")), psDGCgc);
			psDGCgc.gridwidth = GridBagConstraints.REMAINDER;
			psDGCgc.gridx = 2; psDGCgc.gridwidth = 1; psDGCgc.insets.left = 5;
	
			psDGCPanel.add(iNoCompValsCombo, psDGCgc);

			//Dummy component to take up remaining width
			psDGCgc.gridx = 2; psDGCgc.weightx = 1;
			psDGCPanel.add(new JLabel(""), psDGCgc);

			BG_TGroup psDGCGrp = new BG_TGroup(" DGC ");
			psDGCGrp.setLayout(new GridBagLayout());
			psDGCGrp.add(psDGCPanel, constraintsRecentFiles);
		
			//======================================================================================
			JPanel importExportPanel = new JPanel(new GridBagLayout());
			importExportPanel.setBorder(new EmptyBorder(5, 10, 8, 8));
			// The same constraints object is reused here; `gridwidth` 1 and `weightx` 1 carry over
			// from the filler label, and only the anchor, insets and position are reset.
			psDGCgc.anchor = GridBagConstraints.WEST;
			psDGCgc.insets.left = 0; psDGCgc.insets.top = 0;
			psDGCgc.gridx = 0; psDGCgc.gridy = 0; 
			importExportPanel.add(new JLabel(Loc.translate("dgceditor.label.pref.DECSEP")), psDGCgc);
		
			psDGCgc.gridx = 1; psDGCgc.insets.left = 5;
			importExportPanel.add(iDecSepTextFileCombo, psDGCgc);
			BG_TGroup importExportGrp = new BG_TGroup(" " + Loc.translate("dgceditor.label.pref.IMPEXPGRP") + " ");
			importExportGrp.setLayout(new GridBagLayout());
			importExportGrp.add(importExportPanel, constraintsRecentFiles);

			//======================================================================================
			// Begin: build panel/layout for dialog's contents
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

			// In the full layout the DGC group always appears; the press-sync and import/export
			// groups depend on features, and each group is followed by a 10-pixel gap.
			panel.add(psDGCGrp);
			panel.add(Box.createVerticalStrut(10));
			
			if (fm.getFeature("PressSync"))
			{
				panel.add(pressSyncGrp);
				panel.add(Box.createVerticalStrut(10));
			}
			
			if (fm.getFeature("TextExport"))
			{
				panel.add(importExportGrp);
				panel.add(Box.createVerticalStrut(10));
			}
		}
		
		// End: build panel/layout for dialog's contents
		//======================================================================================

		setContent(panel);
	}

	// ..................................................................
	/** Sync the variable to the visual state.
	 */
	private void Update()
	{		                                                                                                                               
		// Reads the general preferences by casting the stored values directly, without the default
		// fallbacks that `UpdatePressSyncPrefs` applies, and then loads the press-sync part.
		String propName = iPreferencesManager.sDensityMode;
		Boolean densityPreferred = (Boolean) iPreferencesManager.getPreference(propName);
		iPercentageButton.setSelected(!densityPreferred);
		iDensityButton.setSelected(densityPreferred);
				
		propName = iPreferencesManager.sNoOfShownCompVals;
		Integer noOfVals = (Integer) iPreferencesManager.getPreference(propName);		
		// Selected by equals, so the stored Integer is matched against the Integer items, or shown
		// in the editor if it is not among them.
		iNoCompValsCombo.setSelectedItem(noOfVals);
		
		propName = iPreferencesManager.sDecimalSepTextFile;
		Character decChar = (Character) iPreferencesManager.getPreference(propName);		
		iDecSepTextFileCombo.setSelectedItem(decChar);

		UpdatePressSyncPrefs();
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void setVisible(boolean value)
	{
		// Reloading before each show makes every opening reflect the manager, so edits left from a
		// cancelled session are discarded.
		if(value) Update();
		super.setVisible(value);
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void cancel()
	{
		// Writes nothing back; the next show reloads every widget through `Update`.
		setVisible(false);
	}

	//-------------------------------------------------------------------------
	@Override
	public void yes()
	{
		String propName = null;
		Object oldVal = null;
		Object newVal = null;

		propName = iPreferencesManager.sDensityMode;
		Object pref = (Boolean) iPreferencesManager.getPreference(propName);
		oldVal = pref;
		// True when densities are chosen, matching what `Update` reads back into the buttons.
		newVal= new Boolean(iDensityButton.isSelected());

		if (!newVal.equals(oldVal)) 
		{
			iPreferencesManager.setPreference(propName, newVal);
			firePropertyChange(propName, oldVal, newVal);
		}		
									 
		propName = iPreferencesManager.sNoOfShownCompVals;
		pref = (Integer) iPreferencesManager.getPreference(propName);
		oldVal = pref;
		NumberFormat nf = NumberFormat.getInstance();
		// Falls back to 256 when parsing fails. `NumberFormat` parses the leading number in the
		// default locale, so "201" gives 201, while text that does not start with a number throws
		// `ParseException` and leaves 256.
		newVal= new Integer(256);

		try
		{
			// The selected item may be an Integer from the list or text typed into the editor;
			// `toString` covers both before parsing.
			newVal = new Integer(nf.parse(iNoCompValsCombo.getSelectedItem().toString()).intValue());
		}
		catch (ParseException e)
		{
		}

		if (!newVal.equals(oldVal)) 
		{
			iPreferencesManager.setPreference(propName, newVal);
			firePropertyChange(propName, oldVal, newVal);
		}
		
		propName = iPreferencesManager.sDecimalSepTextFile;
		pref = (Character) iPreferencesManager.getPreference(propName);
		oldVal = pref;
		// The combo only holds the point and comma Characters, so the cast matches its items.
		newVal= (Character) iDecSepTextFileCombo.getSelectedItem();
		
		if (!newVal.equals(oldVal)) 
		{
			iPreferencesManager.setPreference(propName, newVal);
			firePropertyChange(propName, oldVal, newVal);
		}
		
		// Saves the press-sync settings even when their group was not shown; because those widgets
		// were loaded from the manager, unchanged values produce no events.
		savePressSyncPrefs();
	
		// The dialog hides only after all writes and property-change events are done.
		setVisible(false);
	}

	//===================================================================
	public class DecSepRenderer extends MarginizedListCellRenderer
	{
		/**
		 * Replaces the text after the superclass has prepared the cell. Any Character other than
		 * the point constant is labelled as comma, and non-Character values such as null get empty
		 * text.
		 */
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,boolean cellHasFocus)
		{
			MarginizedListCellRenderer cell = (MarginizedListCellRenderer)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value instanceof Character)
			if  (value.equals(ICPro_TPreferencesManager.sPoint))
			{
				this.setText(Loc.translate("dgceditor.label.pref.DECSEP_POINT") + " ");
			}
			else
			{
				this.setText(Loc.translate("dgceditor.label.pref.DECSEP_COMMA") + " ");
			}
			else
				this.setText("");

			return cell;
		}
	}

	//===================================================================
	public class NumericComboBoxEditor extends BasicComboBoxEditor
	{
		/**
		 * Installs a numeric field as the editor that `BasicComboBoxEditor` exposes: integers
		 * only, capped at 10001, five columns wide, with 3 pixels of left padding.
		 */
		public NumericComboBoxEditor()
		{
			BG_TNumericTextField nf = new BG_TNumericTextField((DecimalFormat) NumberFormat.getInstance());
			nf.setColumns(5);
			nf.SetParseIntegerOnly(true);
			nf.setMax(10001);
			nf.setBorder(new EmptyBorder(0,3,0,0));

			this.editor = nf;
		}
	}
}
