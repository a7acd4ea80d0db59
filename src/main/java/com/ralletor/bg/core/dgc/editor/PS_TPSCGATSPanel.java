/*
 * Swing panel that collects measurement sources into one list and imports that whole list into the
 * measurement object. There are three kinds of source: files returned by the auto-measurement
 * window, CGATS files chosen from disk, and a profile picked in a dialog. The three add buttons go
 * through actionPerformed to addAutoMeasurement, which calls the matching loader. When that loader
 * adds entries, importMeasurementFiles re-imports every listed entry, reports warnings or invalid
 * files, drops invalid entries and updates the status label. Removing entries re-imports the rest
 * too, and valueChanged enables the remove and view buttons from the current selection.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_MeasuredDataElement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMeasureImport;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PS_TPSCGATSPanel extends JPanel implements ActionListener, ListSelectionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so it is shared by every panel instance; it holds the full path of the first
	 * readable file added by the last CGATS load and is given to the file chooser as its starting
	 * location.
	 */
	static String sLoadCGATSPath = "";
	private PS_MeasurementFrame mMeasurementFrame;
	
	private PSC_IMeasurement mMeasurement;

	private JList<PSC_MeasuredDataElement> mCGATSFiles;
	private DefaultListModel<PSC_MeasuredDataElement> mImportMeasurementsModel;
	private JButton mAutoMeasure;
	private JButton mAddCgatsToList;
	private JButton mAddProfileToList;
	private JButton mRemoveMeasuredItemBtn;
	private JButton mViewMeasuredItemBtn;
	private JButton mCgatsInfoBtn;
	private JLabel mLastActionStatusLbl;
	/**
	 * Status text written by importMeasurementFiles and shown in mLastActionStatusLbl.
	 */
	private String mLastActionStatusInfo;
	/**
	 * Import report shown by the info button; it is replaced only when importMeasurementFiles gets
	 * past the import without an exception, so a failed import leaves the previous report.
	 */
	private String mImportInfo;
	
	/**
	 * Receives the file names produced by the auto-measurement window.
	 */
	private PS_ITempFilesContainer mTempFilesContainer;
	
	/**
	 * Both extensions are accepted by the file filter built in loadCGATSAsMeasurement, and both
	 * appear in the filter's display text.
	 */
	static String sCgatsFileExtension		= "it8";	/** CGATS Filename extension */
	static String sCgatsTextFileExtension		= "txt";	/** CGATS Filename extension */
	static String sCgatsFileDescription		= "CGATS files";

	public PS_TPSCGATSPanel(PS_MeasurementFrame parent, PSC_IMeasurement measurement, PS_TCMSProxy proxy, PS_ITempFilesContainer tempFilesContainer) {
		
		mTempFilesContainer = tempFilesContainer;
		mLastActionStatusInfo = Loc.translate("dgceditor.measure.NOMEASLOADED");
		mImportInfo = Loc.translate("dgceditor.measure.NOMEASLOADED");
		
		mMeasurementFrame = parent;
		mMeasurement = measurement;

		mImportMeasurementsModel = new DefaultListModel<>();
		
		mCGATSFiles = new JList<>(mImportMeasurementsModel);
		mCGATSFiles.addListSelectionListener(this);
		mCGATSFiles.setCellRenderer(new PS_DataListCellRenderer());
		
		mAutoMeasure = new JButton(Loc.translate("dgceditor.measure.cgats_startautomeasbtn"));
		mAutoMeasure.addActionListener(this);
		
		mAddCgatsToList = new JButton(Loc.translate("dgceditor.measure.cgats_addbtn"));
		mAddCgatsToList.addActionListener(this);
		
		mAddProfileToList = new JButton(Loc.translate("dgceditor.measure.cgats_addProfileBtn"));
		mAddProfileToList.addActionListener(this);
		
		JPanel importButtonsPanel = new JPanel(new GridLayout(2,1,5,5));
		importButtonsPanel.setOpaque(false);
		
		mRemoveMeasuredItemBtn = new JButton(Loc.translate("dgceditor.measure.cgats_removebtn"));
		mRemoveMeasuredItemBtn.addActionListener(this);
		// Stays disabled until valueChanged sees a selection.
		mRemoveMeasuredItemBtn.setEnabled(false);
		importButtonsPanel.add(mRemoveMeasuredItemBtn);
		
		mViewMeasuredItemBtn = new JButton(Loc.translate("dgceditor.measure.cgats_showselectemeas"));
		mViewMeasuredItemBtn.addActionListener(this);
		// Stays disabled until valueChanged sees exactly one CGATS or auto-measured entry
		// selected.
		mViewMeasuredItemBtn.setEnabled(false);
		importButtonsPanel.add(mViewMeasuredItemBtn);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		
		buttonPanel.add(mAutoMeasure);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(mAddCgatsToList);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(mAddProfileToList);
	
	
		//second line
		JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		statusPanel.setOpaque(false);
		
		mLastActionStatusLbl = new JLabel(mLastActionStatusInfo);
		statusPanel.add(mLastActionStatusLbl);
		statusPanel.add(Box.createHorizontalStrut(5));
		
		mCgatsInfoBtn = new JButton();
		mCgatsInfoBtn.setIcon(new BG_TImageIcon("f_info"));
		mCgatsInfoBtn.setContentAreaFilled(false);
		mCgatsInfoBtn.setBorder(null);
		mCgatsInfoBtn.addActionListener(this);
		statusPanel.add(mCgatsInfoBtn);


		//panel for fields
		setBorder(new EmptyBorder(20,20,20,20));
		setOpaque(true);
		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.fill = GridBagConstraints.NONE;
		c.insets.top = 5;
		c.insets.bottom = 5;
		add(new JLabel(Loc.translate("dgceditor.measure.cgats_label")), c);
		
		c.gridx =0;
		c.gridy++;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// RELATIVE lets the list span every column but the last, and its weights of 1.0 make it
		// take all extra space when the panel is resized.
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.BOTH;
		c.insets.left = 0;
		c.insets.right = 0;
		c.insets.top = 0;
		c.insets.bottom = 0;
		add(new JScrollPane(mCGATSFiles), c);
				
		c.gridx++;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.left = 5;
		c.insets.right = 0;
		c.insets.top = 0;
		c.insets.bottom = 0;
		c.fill = GridBagConstraints.NONE;
		add(importButtonsPanel, c);
		
		//line with buttons - left side
		c.gridx = 0;
		c.gridy++;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = 1;
		c.insets.left = 0;
		c.insets.right = 0;
		c.insets.top = 10;
		c.insets.bottom = 0;
		c.fill = GridBagConstraints.NONE;
		add(buttonPanel, c);
		
		//line with buttons - right side
		c.anchor = GridBagConstraints.FIRST_LINE_END;
		add(statusPanel, c);
		

	}

	/**
	 * Adds one auto-measured entry for each file name the auto-measurement window returns and
	 * returns that count; a null result gives 0, and so does an empty array, so the caller does
	 * not start an import.
	 */
	public int startAutomatedMeasurement() {
			String[] cgatsCollectedFileNames = mMeasurement.startAutoMeasurementWindow();
			
			if(cgatsCollectedFileNames != null) {
				for(String cgatsFileName: cgatsCollectedFileNames) {
					PS_TDataFile autoMeasurement = new PS_TDataFile(PS_AutoMeasuredDataTypes.kMeasuredDataType_Auto, cgatsFileName);
					PSC_MeasuredDataElement measuredObject = new PSC_MeasuredDataElement(autoMeasurement);
					this.mImportMeasurementsModel.addElement(measuredObject);
					//register the file for later cleanup
					mTempFilesContainer.addTempFile(cgatsFileName);
				}
				return cgatsCollectedFileNames.length;
			}
			return 0;
		}

	/**
	 * Opens a multi-select chooser and adds each readable file as a CGATS entry, skipping any
	 * unreadable one; the number added is returned. For example, with 3 files selected and 1
	 * unreadable, 2 entries are added, 2 differs from 3 so one error message is shown, and 2 is
	 * returned. A cancelled dialog returns 0 without a message.
	 */
	public int loadCGATSAsMeasurement() {
		int retCount = 0;
		JFileChooser fileDlg = new JFileChooser(sLoadCGATSPath);
		fileDlg.setDialogTitle(Loc.translate("dgceditor.measure.cgats_OpenCgatsDialogTitle"));
		fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileDlg.setMultiSelectionEnabled(true);
		Vector<String> extensions = new Vector<String>(2);
		extensions.addElement(sCgatsFileExtension);
		extensions.addElement(sCgatsTextFileExtension);
		String DisplayExtensions = 
				sCgatsFileDescription + " (*." + sCgatsFileExtension + ", *." + sCgatsTextFileExtension + ")";
		fileDlg.setFileFilter(new ICPro_TFileFilter(extensions, DisplayExtensions, true));

		if(fileDlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File[] selectedFiles = fileDlg.getSelectedFiles();
			if(selectedFiles != null && selectedFiles.length > 0) {
				for(File selectedFile: selectedFiles) {
					if(selectedFile.canRead()) {
						PS_TDataFile fileForImport = new PS_TDataFile(PS_AutoMeasuredDataTypes.kMeasuredDataType_CGATS, selectedFile.getPath());
						PSC_MeasuredDataElement measuredObject = new PSC_MeasuredDataElement(fileForImport);
						this.mImportMeasurementsModel.addElement(measuredObject);
						retCount++;
						// Only the first readable file of the selection sets the start path for
						// the next dialog.
						if (retCount == 1)
							sLoadCGATSPath = selectedFile.getPath();
					}
				}
				if (retCount != selectedFiles.length) {
					Msg.error(this, "dgceditor.prsync.ERR_COULDNOTLOADCGATS");
				}
			}
		}
		
		return retCount; 
	}
	
	/**
	 * Get profile object and add it to importMeasurementsModel
	 * @return Number of object added to importMeasurementsModel 
	 */
	public int loadProfileAsMeasurement() { 
		int retCount = 0;
		PS_ManageCurveSetsPanel profilePickerPanel = null;
		PS_TProfilePickerDialog profilePicker = null;
		Frame owner = null;
		// If the setup cannot be read, the stack trace is printed and 0 is returned without the
		// dialog ever being shown.
		try {
			owner = JOptionPane.getFrameForComponent(this);
			
			profilePicker = new PS_TProfilePickerDialog(owner, mMeasurement.getSetup());
		} catch (PSC_TCurveSet.CPressSyncCalc_Exception e1) {
			e1.printStackTrace();
			return retCount;
		}
		
		profilePicker.setModal(true);
		
		//wait till user finish work with profilePicker dialog (show, cancel or ok without any exceptions if profilePicker is modal) 
		profilePicker.setVisible(true);
		
		//if ok button is pressed
		if(profilePicker.getOption() == BG_TOptionPane.Option.YES) {	
			PS_TDataFile pickedProfile = profilePicker.getPickedProfile();
			if(pickedProfile == null) {
				//User pressed YES but didn't select profile.
				return retCount;
			}
			//Get picked profile and store it
			PSC_MeasuredDataElement measuredObject = new PSC_MeasuredDataElement(pickedProfile);
			mImportMeasurementsModel.addElement(measuredObject);
			retCount++;
		}
		// Returns 1 only when YES was chosen and a profile was picked, otherwise 0.
		return retCount;
	}
	
	/**
	 * Imports every entry currently in the list, not only the new ones, and returns the list size
	 * as it was on entry. That same size is the count written into the status text. The import
	 * report, the curve set's last info and the measure pool's warning or invalid-file flags
	 * decide which message, if any, is shown.
	 */
	private int importMeasurementFiles(String MeasTypeName) {
		int nSize = mImportMeasurementsModel.getSize();
		PSC_TMeasureImport measurePool = new PSC_TMeasureImport();
		// With an empty list, nothing is passed to the measurement object, but the fresh pool is
		// still asked for its report and flags and the status reads "Loaded 0".
		if (nSize > 0) {
			measurePool.addMeasurementFiles(mImportMeasurementsModel);
			try {
				mMeasurement.setMeasuredValuesFromCGATSFile(measurePool);
			} catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
				String additionalInfo = Loc.translate("dgceditor.prsync.ERR_COULDNOTLOADCGATS");
				String errorInvalidFileInfo = measurePool.getInvalidFilesInfo();
				
				PS_ManageCurveSetsPanel.showErrorOrWarningMessage(false, e, this, String.format("%s\n%s\n", additionalInfo, errorInvalidFileInfo));
				e.ResetErrorWarning();
				
				mLastActionStatusInfo = Loc.translate("dgceditor.measure.ERRINFO.LoadingFailed");
				
				// On a failed import the whole list is cleared, not only the invalid files, and 0
				// is returned before the status label and mImportInfo are updated.
				mImportMeasurementsModel.clear();
				return 0;
			}
			
		}
		
		mImportInfo = measurePool.getImportReport();
		
		// The curve set's last info is appended to whichever warning text is shown, or used on its
		// own when the pool reports no warnings.
		String infoStr = this.mMeasurementFrame.getParentDoc().getCurveSet().getLastInfo();
		
		// The warnings case is checked first, so when both flags are set only the warnings message
		// is shown; only the not-all-files case removes entries from the list.
		if(measurePool.isImportedWithWarnings()) {
			String additionalInfo = Loc.translate("dgceditor.prsync.WARNING_COLLECTINGMEASUREMENTS");
			String errorInvalidFileInfo = measurePool.getWarnings();
			if(errorInvalidFileInfo.isEmpty()) {
				errorInvalidFileInfo = infoStr;
			} else {
				errorInvalidFileInfo += "\n" + infoStr;
			}
			Msg.info(this, String.format("%s\n%s", additionalInfo, errorInvalidFileInfo), new Object[0]);
		} else if (measurePool.isImportedNotAllFiles()) {
			String additionalInfo = Loc.translate("dgceditor.prsync.WARNING_COULDNOTLOADCGATS");
			String errorInvalidFileInfo = measurePool.getInvalidFilesInfo();

			String additionalInfo2 = Loc.translate("dgceditor.prsync.WARNING_COLLECTINGMEASUREMENTS");
			String errorInvalidFileInfo2 = measurePool.getWarnings();
			
			if(errorInvalidFileInfo2.isEmpty()) {
				errorInvalidFileInfo2 = infoStr;
			} else {
				errorInvalidFileInfo2 += "\n" + infoStr;
			}
			Msg.warning(this, String.format("%s\n%s\n\n%s\n%s", additionalInfo, errorInvalidFileInfo, additionalInfo2, errorInvalidFileInfo2), new Object[0]);
			//remove from the back so the remaining indices stay valid
			for (int i=nSize-1; i>=0; i--) {
				// The indices checked are model positions 0 to nSize-1, matching the order in
				// which the model was given to addMeasurementFiles.
				if (measurePool.isInvalidFile(i)) {
					mImportMeasurementsModel.remove(i);
				}
			}
		}
		
		// With a null type name the generic "listed" wording is used; the callers here always pass
		// the translated "Measurements" text.
		if (MeasTypeName != null)
			mLastActionStatusInfo = Loc.translate("dgceditor.measure.Loaded") + " " + nSize + " " + MeasTypeName;
		else 
			mLastActionStatusInfo = Loc.translate("dgceditor.measure.Loaded") + " " + nSize + " " + Loc.translate("dgceditor.measure.listed") + ".";
		mLastActionStatusLbl.setText(mLastActionStatusInfo);
		return nSize;
	}
	
	/**
	 * @param measureType
	 * @return Number of object added to importMeasurementsModel 
	 */
	public int addAutoMeasurement(PS_AutoMeasuredDataTypes measureType) {
		// None is rejected before the switch. An import runs only when the loader added at least
		// one entry, so a cancelled dialog leaves the list, the report and the status label as
		// they were.
		if(measureType == PS_AutoMeasuredDataTypes.kMeasuredDataType_None) { 
			return 0;
		}
		int nResultObjects = 0;
		switch(measureType) {
			case kMeasuredDataType_Auto:
				nResultObjects = this.startAutomatedMeasurement();
				break;
			case kMeasuredDataType_CGATS:
				nResultObjects = this.loadCGATSAsMeasurement();
				break;
			case kMeasuredDataType_EskoProfile:
				nResultObjects = this.loadProfileAsMeasurement();
				break;
			default:
				break;
		}
		
		if(nResultObjects > 0) {
			importMeasurementFiles(Loc.translate("dgceditor.measure.Measurements")); 		
		}
			
		return nResultObjects;
	}

	/**
	 * The three add buttons are mapped to a data type first; the remove, info and view buttons are
	 * handled only when the type is still None.
	 */
	public void actionPerformed(ActionEvent e) {
		
		PS_AutoMeasuredDataTypes measureType = PS_AutoMeasuredDataTypes.kMeasuredDataType_None;
				
		if(e.getSource() == mAutoMeasure) {
			measureType = PS_AutoMeasuredDataTypes.kMeasuredDataType_Auto;
		} else if(e.getSource() == mAddCgatsToList) {
			measureType = PS_AutoMeasuredDataTypes.kMeasuredDataType_CGATS;
		} else if(e.getSource() == mAddProfileToList) {
			measureType = PS_AutoMeasuredDataTypes.kMeasuredDataType_EskoProfile;
		}
		if(measureType != PS_AutoMeasuredDataTypes.kMeasuredDataType_None) {
			this.addAutoMeasurement(measureType);
		} else if(e.getSource() == mRemoveMeasuredItemBtn) {
			int curSelItem[] = mCGATSFiles.getSelectedIndices();
			// Removes the first selected index and reads the selection again each time, because
			// every removal shifts the later indices; the loop ends when nothing is selected. The
			// remaining list, even an empty one, is then re-imported.
			while (curSelItem.length > 0) {
				mImportMeasurementsModel.remove(curSelItem[0]);
				curSelItem = mCGATSFiles.getSelectedIndices();
			}
			importMeasurementFiles(Loc.translate("dgceditor.measure.Measurements"));
		} else if (e.getSource() == mCgatsInfoBtn) {	
			Dimension dim = new Dimension(740, 640);
			// The report's placeholder token is turned into a Greek capital delta, and every
			// "Warning:" prefix is dropped before the report is shown in the info box.
			String info = mImportInfo.replaceAll("__DeltaChar__", "\u0394");
			info = info.replace("Warning:", "");
			
			String iconText = Loc.translate("dgceditor.measure.auto.title");
			String title = mMeasurementFrame.getParentDoc().getCurveSet().GetName();
			PS_InfoBox inbTemp = new PS_InfoBox();
			inbTemp.showReport(this.mCgatsInfoBtn, "", info, dim, iconText, title, null);	
		} else if (e.getSource() == mViewMeasuredItemBtn) {
			int curSelItem[] = mCGATSFiles.getSelectedIndices();
			// Viewing needs exactly one selected entry of CGATS or auto type; profile entries
			// cannot be opened. This is the same rule valueChanged uses to enable the button.
			if (curSelItem.length == 1) {
				PSC_MeasuredDataElement cgatsObj = mCGATSFiles.getModel().getElementAt(curSelItem[0]);
				if (cgatsObj.getFileTypeID() == PS_AutoMeasuredDataTypes.kMeasuredDataType_CGATS ||
					cgatsObj.getFileTypeID() == PS_AutoMeasuredDataTypes.kMeasuredDataType_Auto)
				{
					String fileName = cgatsObj.getFileName();
					this.mMeasurement.showAutoMeasurementWindow(fileName);
				}
			}
		}
	}

	/**
	 * Skips events sent while the selection is still adjusting. The remove button is enabled for
	 * any selection, and the view button only for a single CGATS or auto-measured entry.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if(e.getValueIsAdjusting()) {
			return;
		}
		
		if(e.getSource() == mCGATSFiles) {
			if(mCGATSFiles.getSelectedIndex() >= 0) {
				mRemoveMeasuredItemBtn.setEnabled(true);
			} else {
				mRemoveMeasuredItemBtn.setEnabled(false);
			}
			
			boolean isItViewable = false;
			
			if (mCGATSFiles.getSelectedIndices().length == 1) {
				PSC_MeasuredDataElement cgatsObj = mCGATSFiles.getSelectedValue();
				if (cgatsObj.getFileTypeID() == PS_AutoMeasuredDataTypes.kMeasuredDataType_CGATS || 
					cgatsObj.getFileTypeID() == PS_AutoMeasuredDataTypes.kMeasuredDataType_Auto)
					isItViewable = true;
			}
			
			mViewMeasuredItemBtn.setEnabled(isItViewable);
		}
	}
}
