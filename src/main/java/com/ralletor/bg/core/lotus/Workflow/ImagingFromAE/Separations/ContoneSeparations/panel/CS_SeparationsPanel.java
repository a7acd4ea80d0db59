/*
 * Shows a separations tab with plate and press curve pickers and a separations preview, all
 * sharing one SN model and template. A listener on the options model calls update() whenever the
 * printing condition or screening type changes. update() defaults UsePressCurvesFromFile to
 * "false" and, on its first call only, swaps in the model's template names. It then refreshes
 * every control and sets which curve controls are enabled from the printing condition.
 * setLabelForPressCurve lets callers rename the press curve row.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel.HS_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

public class CS_SeparationsPanel extends JPanel {
	private static final long						serialVersionUID			= 1L;
	private CS_OptionsModel							iModel;
	protected TGC_TParameterGroup					iLayout;
	protected T_TName								iSNTemplate;
	protected SN_TModel								iSNModel;

	/* STRINGS */
	protected static String							sSeparationsBase			= "ie.separations.option.";

	public static String[]							sScreenSettingOptions		= { "none", "all", "angle", "ruling", "angleAndRuling" };
	public TGC_TParameterManager					iParameterManager;
	/**
	 * Guards the one-time template setup in update().
	 */
	private Boolean									initialized					= false;
	public static String[]							sYRulingOptions				= { "no", "conventional" };

	/* COMPONENTS */
	private CS_CurvePanel							iPlatePanel;
	protected TGC_TParameterContainer				iPlateContainer;
	private CS_CurvePanel							iPressPanel;
	protected TGC_TParameterContainer				iPressContainer;
	protected CS_SeparationsPreviewPanel			iSeparationsPreviewPanel;

	private TGC_TTemplateCheckBox					iUsePressCurvesFromFile;
	protected TGC_TParameterContainer				iUsePressCurvesFromFileContainer;

	public CS_SeparationsPanel(CS_OptionsModel model) {
		iModel = model;
		iModel.addOptionChangeListener(new SeparationsPanelListener());
		initializeComponents();
		buildOnPanel();
	}

	// intialization
	/* PRIVATE */
	private void initializeComponents() {
		iSNTemplate = new T_TName();
		iSNModel = new SN_TModel();
		iParameterManager = new TGC_TParameterManager();

		iLayout = new TGC_TParameterGroup(true);
		// PlateCurve
		iPlatePanel = new CS_CurvePanel(iModel, "PlateCurve", iSNModel, iSNTemplate, false);
		// Container labels carry a trailing colon, while the curve panel's display name does not.
		iPlateContainer = new TGC_TParameterContainer(iLayout, iPlatePanel, Loc.translate("ie.separations.label.plateCurve") + ":", true);
		iPlatePanel.setDisplayName(Loc.translate("ie.separations.label.plateCurve"));

		// PressCurve
		iPressPanel = new CS_CurvePanel(iModel, "PressCurve", iSNModel, iSNTemplate, true);
		iPressContainer = new TGC_TParameterContainer(iLayout, iPressPanel, Loc.translate("ie.separations.label.pressCurve") + ":", true);
		iPressPanel.setDisplayName(Loc.translate("ie.separations.label.pressCurve"));
		iPressContainer.getLabel().setVerticalAlignment(SwingConstants.TOP);

		iUsePressCurvesFromFile = new TGC_TTemplateCheckBox(iModel, "UsePressCurvesFromFile", Loc.translate("ie.output.label.usepresscurvesfromfile"), iSNModel);
		iUsePressCurvesFromFileContainer = new TGC_TParameterContainer(iLayout, iUsePressCurvesFromFile, "", true);

		// Shares the same SN model as the curve panels.
		iSeparationsPreviewPanel = new CS_SeparationsPreviewPanel(iSNModel, iModel, false);
	}

	private void buildOnPanel() {
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(iPlateContainer);
		add(iPressContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iSeparationsPreviewPanel);
	}

	protected void setLabelForPressCurve(String label) {
		// Keeps the "name:" form used at initialization and reapplies top alignment after the text
		// change.
		iPressContainer.getLabel().setText(label + ":");
		iPressPanel.setDisplayName(label);
		iPressContainer.getLabel().setVerticalAlignment(SwingConstants.TOP);
	}

	public void update() {
		// A null or empty value becomes "false" before the checkbox is refreshed.
		if (StringUtils.isEmpty((String) iModel.getOption("UsePressCurvesFromFile"))) {
			iModel.setOption("UsePressCurvesFromFile", Boolean.toString(false));
		}

		if (!initialized) {
			// Replaces the template created in initializeComponents with the model's template
			// names and hands it to the SN model and both curve panels.
			iSNTemplate = iModel.getTemplateNames();
			iSNModel.SetTName(iSNTemplate);
			iPlatePanel.setSNTemplate(iSNTemplate);
			iPressPanel.setSNTemplate(iSNTemplate);

			initialized = true;
		}
		iPlatePanel.update();
		iPressPanel.update();

		iUsePressCurvesFromFile.update();

		// With a valid printing condition, the plate curve follows
		// overruleDefaultsEnabled("PlateCurve"), and the press curve stays enabled if PressCurve
		// has a value but otherwise follows the plate curve. The file checkbox is then disabled.
		// For example, an empty PressCurve with overruling off disables both curves; in the other
		// branch all three controls are enabled.
		if (iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, true)) {

			Boolean enablePlateCurve = iModel.overruleDefaultsEnabled("PlateCurve");
			iPlatePanel.setEnabled(enablePlateCurve);
			String pressCurve = (String) iModel.getOption("PressCurve");
			if (!pressCurve.isEmpty()) {
				iPressPanel.setEnabled(true);
			} else {
				iPressPanel.setEnabled(enablePlateCurve);
			}

			iUsePressCurvesFromFile.setEnabled(false);
		} else {
			iPlatePanel.setEnabled(true);
			iPressPanel.setEnabled(true);
			iUsePressCurvesFromFile.setEnabled(true);
		}

		// The preview is refreshed only after the enabled states are set.
		iSeparationsPreviewPanel.update();

		iParameterManager.update();
	}

	/**
	 * Return true if the values of the combo contain choice.
	 */
	protected static boolean comboboxContains(TGC_TSmartCombo combo, String choice) {
		// Searches only the first element of GetChoices() using equals, so the match is exact and
		// case-sensitive.
		return ((Vector<?>) combo.getCombo().GetChoices()[0]).contains(choice);
	}

	private class SeparationsPanelListener implements TGF_IOptionChangeListener {

		public SeparationsPanelListener() {
		}

		public void optionChange(TGF_TOptionChangeEvent event) {

			String optionName = event.getOptionName();
			// Names are matched ignoring case, and any of the three triggers a full update() of
			// the outer panel.
			if (optionName.equalsIgnoreCase(IE_OptionsModel.sPrintingConditionChangedOption) || optionName.equalsIgnoreCase("PrintingCondition") || optionName.equalsIgnoreCase("ScreeningType")) {
				update();
			}
		}
	}
}
