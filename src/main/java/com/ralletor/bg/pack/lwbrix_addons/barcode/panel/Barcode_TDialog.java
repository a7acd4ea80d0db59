/*
 * Edits one Barcode in a modal dialog and writes changes back only on confirmation. The
 * constructor prepares the combo models and percent formats, build() lays out the form, update()
 * copies the barcode's values into the fields, and updateEnabledState() enables, hides or relabels
 * fields from the selected type's feature flags. Each change of the type combo re-runs
 * updateEnabledState(), which also swaps the size and error-correction models. yes() calls
 * commit() to write the usable fields back into the barcode and makes Show() return true. Code and
 * XML pass through a small hashtable options model shared with the template text field.
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

class Barcode_TDialog extends BG_TOptionDialog {

	/**
	 * The barcode being edited; commit() changes this object in place, so whoever passed it in
	 * sees the edits through its own reference.
	 */
	private Barcode iBarcode;
	/**
	 * Set to true only in yes(), so closing or cancelling the dialog leaves Show() returning
	 * false.
	 */
	private boolean iResult = false;
	private BG_TComboBox<String> iType;
	private BG_TComboBox<String> iSubType;
	private BG_TTextField iCompositeCode;
	private BG_TTextField iExpppi;
	private BG_TTextField iBwr;
	private BG_TTextField iDevC;
	private BG_TFormattedTextField iMagn;
	private BG_TUnitFormat iPercentFormat;
	private BG_TUnitFormat iECPercentFormat;
	private BG_TTextField iNarrow;
	private BG_TTextField iRatio;
	private BG_TComboBox<String> iErrorCorrectionCombo;
	private BG_TFormattedTextField iErrorCorrectionValue;
	private JLabel iLabXDimension;
	/**
	 * Each type family has its own combo model, created once in the constructor, so a selection
	 * made in one model survives switching the type away and back.
	 */
	private DefaultComboBoxModel<String> iDatamatrixSizes;
	private DefaultComboBoxModel<String> iQRSizes;
	private DefaultComboBoxModel<String> iMicroQRSizes;
	private DefaultComboBoxModel<String> iAztecSizes;
	private DefaultComboBoxModel<String> iQRErrorCorrectionLevels;
	private DefaultComboBoxModel<String> iMicroQRErrorCorrectionLevels;
	private DefaultComboBoxModel<String> iPDF417ErrorCorrectionLevels;
	private TGC_TTemplateText iCode;
	private OptionsModel iBC_Options;
	
	
	public Barcode_TDialog(Window owner, Barcode bc, ArrayList<String> alreadyUsedBarcodeTypes, boolean isNew) {
		super(owner);
		setModal(true);
		iBarcode = bc;
		// The models must exist before build() runs, because build() calls update(), which
		// installs them into the combos through fillSubTypeModel().
		iDatamatrixSizes = new DefaultComboBoxModel<String>(BarCode_TTypes.getDatamatrixSizes());
		iQRSizes = new DefaultComboBoxModel<String>(BarCode_TTypes.getQRSizes());
		iMicroQRSizes = new DefaultComboBoxModel<String>(BarCode_TTypes.getMicroQRSizes());
		iAztecSizes = new DefaultComboBoxModel<String>(BarCode_TTypes.getAztecSizes());
		iQRErrorCorrectionLevels = new DefaultComboBoxModel<String>(BarCode_TTypes.sQRErrorCorrectionLevels);
		iMicroQRErrorCorrectionLevels = new DefaultComboBoxModel<String>(BarCode_TTypes.sMicroQRErrorCorrectionLevels);
		iPDF417ErrorCorrectionLevels = new DefaultComboBoxModel<String>(BarCode_TTypes.getPDF417ErrorCorrectionLevels());	
		iPercentFormat = new BG_TUnitFormat();
		iPercentFormat.setPositiveSuffix("%");
		iECPercentFormat = new BG_TUnitFormat();
		iECPercentFormat.setPositiveSuffix("%");
		// Only the error-correction format gets the bounds 5 and 95; the magnification format has
		// none.
		iECPercentFormat.setMinimumValue(5.0); 
		iECPercentFormat.setMaximumValue(95.0);
		build(isNew, alreadyUsedBarcodeTypes);
	}
	
	@Override
	public void yes() {
		// The window-wide commit comes ahead of commit() reading getText() and getValue() from the
		// fields, and iResult is set before super.yes() so Show() sees true once the dialog
		// closes.
		BG_TSwingUtilities.commitWindow(this);
		iResult = true;
		commit();
		super.yes();
	}
	
	/**
	 * Because the dialog is modal, setVisible(true) blocks until it is closed, so iResult read
	 * afterwards tells whether yes() ran.
	 */
	public boolean Show() {
		setLocationRelativeTo(null);
		setVisible(true);
		return iResult;
	}
	
	@Override
	public void dispose() {
		BG_TFree.BGFree(getContentPane());
		super.dispose();
	}
	
	private void build(boolean isNew, ArrayList<String> alreadyUsedBarcodeTypes) {
		setTitle(Loc.translate(isNew ? "bc.tit.ADDBARCODE" : "bc.tit.EDTBARCODE"));
		setContent(createContent(alreadyUsedBarcodeTypes));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		// update() runs before pack() because updateEnabledState() decides which of the
		// error-correction combo and value field is visible, and pack() sizes the dialog from the
		// visible components.
		update();
		
		pack();
		// The packed size becomes the minimum, so the dialog can grow but not shrink below its
		// initial layout.
		setMinimumSize(getSize());
	}
	
	private void update() {
		
		// Type:
		String type = iBarcode.getType();
		// A null type falls back to the first listed type, but the local type stays null, so
		// fillSubTypeModel() below does nothing and the error correction is converted with a null
		// type.
		if(type != null) {
			iType.setSelectedItem(type);
		} else {
			iType.setSelectedIndex(0);
		}
		
		// SubType:
		if (iBarcode.getSymbolType() != null) {
			
			// Installs the model for this type before an index is chosen, because the index refers
			// to that model's entries.
			fillSubTypeModel(type);
			
			// DATAMATRIX & GS1_DATAMATRIX store the subtype name, the others its index
			if("DATAMATRIX".equals(type) || "GS1_DATAMATRIX".equals(type)){
				
				List<String> mlist = Arrays.asList(BarCode_TTypes.sDatamatrixSubTypes);
				// indexOf gives -1 for a name not in sDatamatrixSubTypes, and setSelectedIndex(-1)
				// leaves the combo with no selection.
				int index = mlist.indexOf(iBarcode.getSymbolType());
				iSubType.setSelectedIndex(index);
				
			} else {
				
				// For the other types the stored symbol type must be a decimal index, for example
				// "3" selects the fourth entry; text that Integer.valueOf cannot parse throws
				// NumberFormatException.
				iSubType.setSelectedIndex(Integer.valueOf(iBarcode.getSymbolType()));	
			}
			
		} else {
			iSubType.setSelectedIndex(0);
		}
		
		// Code:
		if (iBarcode.getCode() != null) {
			// The options map is a Hashtable, which rejects null values, so a missing code is
			// stored as an empty string; commit() turns it back into null.
			iBC_Options.setOption("CODE",iBarcode.getCode());
		} else {
			iBC_Options.setOption("CODE","");
		}
		// Refreshes the template field from the options map just filled.
		iCode.update();
		
		// CompositeCode:
		iCompositeCode.setText(iBarcode.getCompositeCode());
		
		// Output Resolution:
		iExpppi.setText(iBarcode.getResolution());
		
		// BarWidthReduction: 
		iBwr.setText(iBarcode.getBarWidthReduction());
		
		// DeviceCompensation: 
		iDevC.setText(iBarcode.getDeviceCompensation());
		
		// Magnification: (value is formatted with factor 0.01 = 1%)
		String magn = iBarcode.getMagnification();
		if (magn != null && !magn.isEmpty()) {
			// The text is set first so it stays in the field if parsing fails; on success the
			// parsed factor is scaled to percent, for example a stored 1.5 shows as 150.
			iMagn.setText(magn);
			try {
				Number number = iPercentFormat.parse(magn);
				iMagn.setValue(number.doubleValue() * 100.0);
			} catch (ParseException ex) {}
		} else {
			iMagn.setText("");
		}
		
		// X-Dimension:
		iNarrow.setText(iBarcode.getNarrow());
		
		// Ratio:
		iRatio.setText(iBarcode.getRatio());
		
		// XML:
		if (iBarcode.getXML() != null) {
			// XML has no field of its own here; it is kept in the options map so commit() can
			// write it back, again with null stored as an empty string.
			iBC_Options.setOption("XML",iBarcode.getXML());
		} else {
			iBC_Options.setOption("XML","");
		}
		
		// ErrorCorrection: (value is formatted with factor 0.01 = 1%)
		String ecl = iBarcode.getErrorCorrection();
		if (ecl != null) {
			// The stored value is mapped to the combo's display entry for this type and also
			// placed in the value field, so whichever of the two updateEnabledState() shows holds
			// it.
			String guiSel = BarCode_TTypes.ErrorCorrectionToGUIString(type, ecl);
			iErrorCorrectionCombo.setSelectedItem(guiSel);
			iErrorCorrectionValue.setText(ecl);
			try {
				Number number = iECPercentFormat.parse(ecl);
				// Unlike magnification, the parsed number is set as is, without scaling by 100; if
				// parsing fails the raw text set just before remains.
				iErrorCorrectionValue.setValue(number);
			} catch (ParseException ex) {}
		} else {
			iErrorCorrectionCombo.setSelectedIndex(0);
			iErrorCorrectionValue.setText("");
		}

		// Runs last so the enabled and visible state matches the type selected above.
		updateEnabledState();
	}
	
	/**
	 * Disabled text fields are skipped, so the barcode keeps its previous value for them, while
	 * subtype and error correction are set to null when their controls are unusable; empty strings
	 * are stored as null throughout.
	 */
	private void commit() {
		
		// Type:
		String type = (String)iType.getSelectedItem();
		iBarcode.setType(type);

		// SubType:
		String subtype = null;
		// A disabled subtype combo leaves subtype null, so types without sizes clear any stored
		// symbol type.
		if (iSubType.isEnabled() ) {
			
			// DATAMATRIX & GS1_DATAMATRIX store the subtype name, the others its index
			if ("DATAMATRIX".equals(type) || "GS1_DATAMATRIX".equals(type)) {
				// Index 0 means no subtype and is stored as null; for Data Matrix the entry name
				// is stored, for the other types the index itself, so the third QR entry (index 2)
				// is stored as "2".
				subtype = (iSubType.getSelectedIndex() > 0) ? BarCode_TTypes.sDatamatrixSubTypes[iSubType.getSelectedIndex()] : null;
			} else {
				subtype = (iSubType.getSelectedIndex() > 0) ? String.valueOf(iSubType.getSelectedIndex()) : null;
			}
			
			if (subtype != null && subtype.equals("")) {
				subtype = null;
			}
		}
		iBarcode.setSymbolType(subtype);
		
		// Code:
		String code = (String)iBC_Options.getOption("CODE");
		if (code != null && code.equals("")) {
			code = null;
		}
		iBarcode.setCode(code);
	
		// CompositeCode:
		if (iCompositeCode.isEnabled()) {
			String compositecode = iCompositeCode.getText();
			if (compositecode != null && compositecode.equals("")) {
				compositecode = null;
			}
			iBarcode.setCompositeCode(compositecode);
		}
		
		// Output Resolution:
		if (iExpppi.isEnabled()) {
			String expppi = iExpppi.getText();
			if (expppi != null && expppi.equals("")) {
				expppi = null;
			}
			iBarcode.setResolution(expppi);
		}
		
		// BarWidthReduction: 
		if (iBwr.isEnabled()) {
			String bwr = iBwr.getText();
			if (bwr != null && bwr.equals("")) {
				bwr = null;
			}
			iBarcode.setBarWidthReduction(bwr);
		}
		
		// DeviceCompensation:
		if (iDevC.isEnabled()) {
			String devc = iDevC.getText();
			if (devc != null && devc.equals("")) {
				devc = null;
			}
			iBarcode.setDeviceCompensation(devc);
		}
		
		// Magnification: (value is formatted with factor 0.01 = 1%)
		if (iMagn.isEnabled()) {
			String magn = iMagn.getText();
			if (magn == null || magn.equals("")) {
				magn = null;
			} else {
				Object mv = iMagn.getValue();
				if (mv instanceof Number) {
					Number mn = (Number)mv;
					// Converts the percent back to a factor, for example 150 becomes "1.5"; if the
					// field holds no Number the raw text is stored unchanged.
					magn = (Double.valueOf(mn.doubleValue() / 100.0)).toString();  // converts 100% into 1
				}
			}
			iBarcode.setMagnification(magn);
		}
		
		// X-Dimension:
		if (iNarrow.isEnabled()) {
			String narrow = iNarrow.getText();
			if (narrow != null && narrow.equals("")) {
				narrow = null;
			}
			iBarcode.setNarrow(narrow);
		}
		
		// Ratio:
		if (iRatio.isEnabled()) {
			String ratio = iRatio.getText();
			if (ratio != null && ratio.equals("")) {
				ratio = null;
			}
			iBarcode.setRatio(ratio);
		}
		
		// ErrorCorrection: 
		String ecl = null;
		// The combo wins when it is both visible and enabled; otherwise the percentage field is
		// used if enabled, and when the type lacks feature 64 both are disabled and the stored
		// value is cleared to null.
		if (iErrorCorrectionCombo.isVisible() && iErrorCorrectionCombo.isEnabled()) {
			// take value from the combo
			String guiSel = (String)iErrorCorrectionCombo.getSelectedItem();
			ecl = BarCode_TTypes.ErrorCorrectionToValue(type, guiSel);
			
		} else if (iErrorCorrectionValue.isEnabled()) {
			// take value from the formattedtextfield // (value is formatted with factor 0.01 = 1%) 
			ecl = iErrorCorrectionValue.getText();
			if (ecl == null || ecl.isEmpty()) {
				ecl = null;
			} else {
				Object ov = iErrorCorrectionValue.getValue();
				if (ov instanceof Number) {
					Number on = (Number)ov;
					// The number is written without scaling, matching how update() loaded it.
					ecl = on.toString();
				}
			}
		}
		iBarcode.setErrorCorrection(ecl);
				
		// XML:
		String xml = (String)iBC_Options.getOption("XML");
		if (xml != null && xml.equals("")) {
			xml = null;
		}
		iBarcode.setXML(xml);
	}
	
	private JPanel createContent(ArrayList<String> alreadyUsedBarcodeTypes) {
		
		JPanel panel;
		GridBagConstraints glabel;
		GridBagConstraints gcomp;
		GridBagConstraints gcode;
		
		// Holds only the "CODE" and "XML" entries, hence the capacity of 2; iCode reads and writes
		// the code through it.
		iBC_Options = new OptionsModel(new Hashtable<String, Object>(2));
		
		ActionHandler ah = new ActionHandler();
		
		//== Components ==//

		JLabel labelType = new JLabel(Loc.translate("bc.caption.Type"));		
		// Offers every type not in alreadyUsedBarcodeTypes, plus this barcode's own type even if
		// it is in that list, so an edited barcode can keep its type; the computed size is only an
		// initial capacity.
		Vector<String> typeVector = new Vector<String>(BarCode_TTypes.sTypes.length - alreadyUsedBarcodeTypes.size() + 1);
		for (int i = 0; i < BarCode_TTypes.sTypes.length; i++) {
			String t = BarCode_TTypes.sTypes[i];
			if (!alreadyUsedBarcodeTypes.contains(t)) {
				typeVector.add(t);
			} else if (t.equals(iBarcode.getType())) {
				typeVector.add(t);
			}
		}
		iType = new BG_TComboBox<String>(typeVector);
		// Every selection change re-runs updateEnabledState() through this listener.
		iType.addActionListener(ah);
		
		JLabel labelSubType = new JLabel(Loc.translate("bc.caption.SubType"));
		// Starts with the Data Matrix subtype names; fillSubTypeModel() replaces the model once a
		// type with sizes is chosen.
		iSubType = new BG_TComboBox<String>(BarCode_TTypes.sDatamatrixSubTypes);		

		JLabel labelCode = new JLabel(Loc.translate("bc.caption.Code"));
		iCode = new TGC_TTemplateText(iBC_Options, "CODE", 25);
		
		JLabel labelCompositeCode = new JLabel(Loc.translate("bc.caption.CompositeCode"));
		iCompositeCode = new BG_TTextField(30);

		JLabel labelExpppi = new JLabel(Loc.translate("bc.caption.OutputResolution"));
		iExpppi = new BG_TTextField(10);
		
		JLabel labelBwr = new JLabel(Loc.translate("bc.caption.BarWidthReduction"));
		iBwr = new BG_TTextField(10);
		
		JLabel labelDevC = new JLabel(Loc.translate("bc.caption.DeviceCompensation"));
		iDevC = new BG_TTextField(10);
		
		JLabel labelMagn = new JLabel(Loc.translate("bc.caption.Magnification"));//(value is formatted with factor 0.01 = 1%)
		iMagn = new BG_TFormattedTextField(10);
		iMagn.setFormat(iPercentFormat);
		
		iLabXDimension = new JLabel(Loc.translate("bc.caption.XDimension"));
		iNarrow = new BG_TTextField(10);
		
		JLabel labelRatio = new JLabel(Loc.translate("bc.caption.Ratio"));
		iRatio = new BG_TTextField(10);

		JLabel labelErrorCorrection = new JLabel(Loc.translate("bc.caption.ErrorCorrection"));
		iErrorCorrectionValue = new BG_TFormattedTextField(10);
		iErrorCorrectionValue.setFormat(iECPercentFormat); // (value is formatted with factor 0.01 = 1%)
		// Starts with the QR levels; fillSubTypeModel() swaps in the MicroQR or PDF417 levels for
		// those types.
		iErrorCorrectionCombo = new BG_TComboBox<String>(BarCode_TTypes.sQRErrorCorrectionLevels);

		
		//== initial settings ==//
		iCode.setTemplate(Barcode.GetTName());
		
		//== Layout ==//
		
		panel = new JPanel(new GridBagLayout());
		
		// Labels take one cell and align right; each field after them uses REMAINDER to close the
		// row, giving a two-column form.
		glabel = new GridBagConstraints();
		glabel.insets = new Insets(5,5,0,0);
		glabel.anchor = GridBagConstraints.EAST;
		glabel.gridwidth = 1;
		
		// Lets the code template field stretch across the remaining width, while the other fields
		// keep their preferred size.
		gcode = new GridBagConstraints();
		gcode.insets = new Insets(5,5,0,0);
		gcode.anchor = GridBagConstraints.WEST;
		gcode.gridwidth = GridBagConstraints.REMAINDER;
		gcode.weightx = 1.0;
		gcode.fill = GridBagConstraints.HORIZONTAL;
		
		gcomp = new GridBagConstraints();
		gcomp.insets = new Insets(5,5,0,0);
		gcomp.anchor = GridBagConstraints.WEST;
		gcomp.fill = GridBagConstraints.NONE;
		gcomp.gridwidth = GridBagConstraints.REMAINDER;

		GridBagConstraints gsep = new GridBagConstraints();
		gsep.insets = new Insets(10,0,5,0);
		gsep.anchor = GridBagConstraints.WEST;
		gsep.weightx = 1.0;
		gsep.fill = GridBagConstraints.HORIZONTAL;
		gsep.gridwidth = GridBagConstraints.REMAINDER;
		
		GridBagConstraints glast = new GridBagConstraints();
		glast.gridwidth = GridBagConstraints.REMAINDER;
		glast.weighty = 1.0;
		glast.weightx = 1.0;
		glast.fill = GridBagConstraints.BOTH;

		panel.add(labelType, glabel);
		panel.add(iType, gcomp);
		
		panel.add(labelSubType, glabel);
		panel.add(iSubType, gcomp);
		
		panel.add(labelErrorCorrection, glabel);
		panel.add(iErrorCorrectionCombo, gcomp);
		// Combo and value field each end a row, but updateEnabledState() keeps only one of them
		// visible at a time, and GridBagLayout leaves invisible components out.
		panel.add(iErrorCorrectionValue, gcomp);
		
		panel.add(labelCode, glabel);
		panel.add(iCode, gcode);
		
		panel.add(labelCompositeCode, glabel);
		panel.add(iCompositeCode, gcomp);

		panel.add(BG_TSeparator.createGradientSeparator(), gsep);

		panel.add(labelExpppi, glabel);
		panel.add(iExpppi, gcomp);
		 
		panel.add(labelBwr, glabel);
		panel.add(iBwr, gcomp);

		panel.add(labelDevC, glabel);
		panel.add(iDevC, gcomp);

		panel.add(iLabXDimension, glabel);
		panel.add(iNarrow, gcomp);
				
		panel.add(labelMagn, glabel);
		panel.add(iMagn, gcomp);
		
		panel.add(labelRatio, glabel);
		panel.add(iRatio, gcomp);
		
		// This empty panel takes all extra height and width, pushing the rows to the top.
		panel.add(new JPanel(), glast);

		// outer panel keeps the form in the top left corner
		JPanel outer = new JPanel(new GridBagLayout());
		GridBagConstraints gouter = new GridBagConstraints();
		gouter.anchor = GridBagConstraints.NORTHWEST;
		gouter.gridy = 0;
		gouter.gridx = 0;
		gouter.fill = GridBagConstraints.BOTH;
		gouter.weightx = 1.0;
		gouter.weighty = 1.0;
		outer.add(panel, gouter);

		return outer;
	}
	
	private class ActionHandler implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			updateEnabledState();
		}
	}
	
	/**
	 * Only swaps models, so types not listed keep whichever subtype and error-correction models
	 * were last installed; AZTEC keeps the old error-correction model because its value goes in
	 * the percentage field, and PDF417 keeps the old subtype model, which stays disabled.
	 */
	private void fillSubTypeModel(String type){
		
		if(type == null)
			return;

		if("DATAMATRIX".equals(type)|| "GS1_DATAMATRIX".equals(type)){
			iSubType.setModel(iDatamatrixSizes);
		}
		else if("QR".equals(type) || "GS1_QR".equals(type)){
			iSubType.setModel(iQRSizes);
			iErrorCorrectionCombo.setModel(iQRErrorCorrectionLevels);
		}
		else if("MicroQR".equals(type)){
			iSubType.setModel(iMicroQRSizes);
			iErrorCorrectionCombo.setModel(iMicroQRErrorCorrectionLevels);
		}
		else if("AZTEC".equals(type)){
			iSubType.setModel(iAztecSizes);
		}
		else if("PDF417".equals(type)){
			iErrorCorrectionCombo.setModel(iPDF417ErrorCorrectionLevels);
		}
	}
	
	/**
	 * Resets to defaults first: subtype disabled, combo shown, value field hidden; the type
	 * branches then override only what differs, so any type not named keeps those defaults, and
	 * with a null type the feature checks run with null.
	 */
	private void updateEnabledState() {
		String type = (String)iType.getSelectedItem();

		iSubType.setEnabled(false);
		iErrorCorrectionValue.setVisible(false);
		iErrorCorrectionCombo.setVisible(true);
		// feature 64: error correction
		iErrorCorrectionCombo.setEnabled(BarCode_TTypes.hasFeature(type, 64));
		iErrorCorrectionValue.setEnabled(BarCode_TTypes.hasFeature(type, 64));
		if (type != null) {
			fillSubTypeModel(type);
			
			if ("DATAMATRIX".equals(type) || type.equals("GS1_DATAMATRIX")) {
				iSubType.setEnabled(true);
				
			} else if (type.equals("QR") || type.equals("GS1_QR")) {
				iSubType.setEnabled(true);
				iErrorCorrectionValue.setVisible(false);
				iErrorCorrectionCombo.setVisible(true);
				
			} else if (type.equals("MicroQR")) {
				iSubType.setEnabled(true);
				iErrorCorrectionValue.setVisible(false);
				iErrorCorrectionCombo.setVisible(true);
				
			} else if (type.equals("AZTEC")) {
				// AZTEC is the only type that uses the percentage field instead of the combo for
				// error correction.
				iSubType.setEnabled(true);
				iErrorCorrectionValue.setVisible(true);
				iErrorCorrectionCombo.setVisible(false);
				
			} else if (type.equals("PDF417")) {
				iErrorCorrectionValue.setVisible(false);
				iErrorCorrectionCombo.setVisible(true);
			}
		}

		// Each field follows one feature: 1 composite code, 16 output resolution, 8 magnification,
		// 4 ratio; bar width reduction and device compensation are not touched here and keep the
		// enabled state they were created with.
		iCompositeCode.setEnabled(BarCode_TTypes.hasFeature(type, 1));
		iExpppi.setEnabled(BarCode_TTypes.hasFeature(type, 16));
		iMagn.setEnabled(BarCode_TTypes.hasFeature(type, 8));
		iRatio.setEnabled(BarCode_TTypes.hasFeature(type, 4));
		
		

		// feature 2: 1D x-dimension, feature 32: 2D x-dimension
		if (BarCode_TTypes.hasFeature(type, 2)) {
			// The same field serves features 2 and 32; only its label switches between the 1D and
			// 2D wording.
			iNarrow.setEnabled(true);
			iLabXDimension.setText(Loc.translate("bc.caption.XDimension"));			
		} else if (BarCode_TTypes.hasFeature(type, 32)) {
			iNarrow.setEnabled(true);
			iLabXDimension.setText(Loc.translate("bc.caption.2DXDimension"));
		} else {
			// The label keeps the text set for the previously selected type.
			iNarrow.setEnabled(false);
		}
	}
	
	public interface ITypeSelectionListener {
		public void TypeSelected(String type);
		public void TypeChanged(String oldtype, String newtype);
	}
	
	// Holds the options edited through iCode
	private class OptionsModel implements TGF_IOptions {

		/**
		 * Backing map; Hashtable throws on null keys or values, which is why update() passes empty
		 * strings instead of null.
		 */
		private Hashtable<String, Object> iOptions;
		
		public OptionsModel(Hashtable<String, Object> options) {
			iOptions = options;
		}
		
		public Object getOption(String key) {
			return iOptions.get(key);
		}

		/**
		 * Returns the previous value for the key, or null if there was none, as Hashtable.put
		 * does.
		 */
		public Object setOption(String key, Object value) {
			return iOptions.put(key, value);
		}

		/**
		 * No public parameters model is provided for these options.
		 */
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			return null;
		}
		
	}
}
