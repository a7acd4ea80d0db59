/*
 * Builds the contone separations output options on top of the inherited output controls, adding a
 * checkbox for skip-area information and a whole-number threshold field below a separator. The
 * constructor creates and lays out the controls before it registers its listener on the shared
 * options model, so events only reach controls that already exist. Each update() fills empty
 * options with defaults, refreshes the inherited and local controls, and then lets the parameter
 * manager reapply its lock rules. When FileAssembly changes to a literal value other than
 * FilePerSeparation, skip-area generation is forced off.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_OutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.Box;
import javax.swing.JLabel;

import org.apache.commons.lang.StringUtils;

public class CS_OutputPanel extends IESep_OutputPanel {
	private static final long serialVersionUID = 1L;

	private CS_OptionsModel				iModel;
	private TGC_TTemplateCheckBox				iGenerateSkipAreasInfo;
	private TGC_TParameterContainer				iGenerateSkipAreasInfoContainer;
	private TGC_TFormattedTemplateTextField		iSkipAreasLinesThreshold;
	private TGC_TParameterContainer				iSkipAreasLinesThresholdContainer;
	/**
	 * Holds the two lockers built in initializeComponents; they take effect only when its update()
	 * runs.
	 */
	private TGC_TParameterManager				iParameterManager;

	private boolean								initialized				= false;

	public CS_OutputPanel(CS_OptionsModel model) {
		super(model);
		iModel = model;
		initializeComponents();
		buildOnPanel();
		OutputPanelListener listener = new OutputPanelListener();
		iModel.addOptionChangeListener(listener);
	}

	private void initializeComponents() {
		iParameterManager = new TGC_TParameterManager();

		// GenerateSkipAreasFile
		iGenerateSkipAreasInfo = new TGC_TTemplateCheckBox(iModel, "GenerateSkipAreasFile", Loc.translate("ie.output.label.generateSkipAreasInfo"), iSNModel);
		iGenerateSkipAreasInfoContainer = new TGC_TParameterContainer(iLayout, iGenerateSkipAreasInfo, "", true);

		// SkipAreasLineThreshold
		iSkipAreasLinesThreshold = new TGC_TFormattedTemplateTextField(iModel, "SkipAreasLineThreshold", iSNModel);
		// Restricted so the threshold is entered as a whole number no smaller than 1.
		SN_TUnitFormat format = new SN_TUnitFormat("percent_one", "percent_one", null);
		format.setMinimumValue(1);
		format.setMaximumFractionDigits(0);
		format.setParseIntegerOnly(true);
		iSkipAreasLinesThreshold.setFormat(format);

		JLabel percentageLabel = new JLabel(Loc.translate("ie.output.label.emptylines"));
		// The field and its translated suffix share one box, so the container locks and unlocks
		// them together.
		BG_TParameterBox percentageContainer = new BG_TParameterBox(5);
		percentageContainer.add(iSkipAreasLinesThreshold);
		percentageContainer.add(percentageLabel);

		String name = Loc.translate("ie.output.label.skipAreasLinesthreshold") + ":";
		iSkipAreasLinesThresholdContainer = new TGC_TParameterContainer(iLayout, percentageContainer, name, true);
		// Associates the row label with the editable field rather than with the surrounding box.
		iSkipAreasLinesThresholdContainer.getLabel().setLabelFor(iSkipAreasLinesThreshold);

		// The threshold row is keyed to GenerateSkipAreasFile being "false", and the checkbox row
		// below is keyed to FileAssembly being "FilePerPage".
		TGC_TParameterLocker thresholdLock = new TGC_TParameterLocker(iModel, "GenerateSkipAreasFile", "false");
		iParameterManager.addLocker(iSkipAreasLinesThresholdContainer, thresholdLock);

		TGC_TParameterLocker assemblyLock = new TGC_TParameterLocker(iModel, "FileAssembly", "FilePerPage");
		iParameterManager.addLocker(iGenerateSkipAreasInfoContainer, assemblyLock);
	}

	private void buildOnPanel() {
		// Removes whatever is already on the panel so the inherited containers are re-added in
		// this panel's order, with the skip-area rows last.
		removeAll();

		add(iFileNameContainer);
		add(iFolderContainer);

		add(iOverwriteContainer);

		add(Box.createVerticalStrut(5));
		
		add(iFileTypeContainer);
		add(iFileAssemblyContainer);
		add(iOutputTypeContainer);
		add(iCompressionContainer);
		
		add(iPrepareForViewingContainer);

		add(TGC_TParameterSeparator.createGradientSeparator());

		add(iGenerateSkipAreasInfoContainer);
		add(iSkipAreasLinesThresholdContainer);
	}

	@Override
	public void update() {
		// Defaults go in before any control is refreshed, so no control reads an empty option.
		setDefaultValues();
		super.update();
		if (!initialized) {
			initialized = true;
		}
		iGenerateSkipAreasInfo.update();
		iSkipAreasLinesThreshold.update();

		iParameterManager.update();
	}

	/**
	 * Writes a default only where an option is null or empty, so chosen values are kept: an empty
	 * SkipAreasLineThreshold becomes "240", while "100" stays.
	 */
	private void setDefaultValues() {
		if (StringUtils.isEmpty((String) iModel.getOption("GenerateSkipAreasFile"))) {
			iModel.setOption("GenerateSkipAreasFile", Boolean.toString(false));
		}

		if (StringUtils.isEmpty((String) iModel.getOption("SkipAreasLineThreshold"))) {
			iModel.setOption("SkipAreasLineThreshold", Integer.toString(240));
		}

		if (StringUtils.isEmpty((String) iModel.getOption("OutputType"))) {
			iModel.setOption("OutputType", "Separate");
		}

		if (StringUtils.isEmpty((String) iModel.getOption("FileAssembly"))) {
			iModel.setOption("FileAssembly", "FilePerSeparation");
		}
	}

	private class OutputPanelListener implements TGF_IOptionChangeListener {

		public OutputPanelListener() {
		}

		public void optionChange(TGF_TOptionChangeEvent event) {
			String name = event.getOptionName();

			// Toggling skip-area generation changes the threshold row's lock, so the field is
			// refreshed and the locks are reapplied.
			if (name.equals("GenerateSkipAreasFile")) {
				iSkipAreasLinesThreshold.update();
				iParameterManager.update();
			} else if (name.equals("FileAssembly")) {
				String assembly = (String) iModel.getOption("FileAssembly");
				// A value containing templates is left alone, and a literal value is compared
				// ignoring case: "FilePerPage" turns skip-area generation off, while
				// "fileperseparation" keeps it.
				if (!SmartName.ContainsTemplates(assembly) && !StringUtils.equalsIgnoreCase(assembly, "FilePerSeparation")) {
					iModel.setOption("GenerateSkipAreasFile", Boolean.toString(false));
					iGenerateSkipAreasInfo.update();
				}
				iParameterManager.update();
			}
		}
	}
}
