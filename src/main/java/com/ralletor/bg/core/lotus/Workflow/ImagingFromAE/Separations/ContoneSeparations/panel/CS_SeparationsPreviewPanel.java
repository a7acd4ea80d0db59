/*
 * Shows a scrollable preview table of ink separations for the inks selected in the options model,
 * with one or two info lines beneath it and an optional heading above. The constructor builds the
 * components, stacks them, and then registers a listener on the model. Callers invoke update() to
 * push the model's template names into the SmartName model once and refresh the preview. After
 * that, changes to the listed options refresh the table and labels again. The table, scroll pane
 * and labels are shared by update() and the listener, and both toggle their visibility.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_InkSelectionPublishable;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CS_SeparationsPreviewPanel extends JPanel implements BG_IFreeable {
	private static final long serialVersionUID = 1L;
	private CS_OptionsModel iModel = null;
	private T_TName iSNTemplate = null;
	private SN_TModel iSNModel = null;
	/**
	 * Set by the first update() call so that the template names and the screening-editable switch
	 * are applied only once.
	 */
	private Boolean initialized = false;
	/**
	 * When true, no heading label is created, so iPreviewLabel stays null.
	 */
	private boolean iShowPreviewToggle = false;
	/**
	 * Created by setAllowPublicParameterSupport and released by BGFree.
	 */
	private IE_InkSelectionPublishable iPublishable = null;

	private SeparationsOverviewTable iSeparationsPreviewTable;
	private BG_TScrollPane iScrollableSeparationsPreviewTable;
	private JLabel iPreviewLabel = null;
	private JLabel iInfoLabel1;
	private JLabel iInfoLabelLine2;

	/**
	 * Creates a new panel <code>CS_SeparationsPreviewPanel</code> to display
	 * the preview of the separations
	 * 
	 * @param snTModel
	 *            SmartName model
	 * @param aModel
	 *            contains the values to be displayed in the preview
	 * @param aShowPreviewToggle
	 *            indicates whether the preview toggle must be shown
	 */
	public CS_SeparationsPreviewPanel(SN_TModel snTModel, CS_OptionsModel aModel, boolean aShowPreviewToggle) {
		super(new BorderLayout());
		iModel = aModel;
		iSNModel = snTModel;
		iShowPreviewToggle = aShowPreviewToggle;
		initializeComponents();
		buildOnPanel();

		// Registered only after the components exist, because the listener's callback uses the
		// table and labels built above.
		PreviewPanelListener listener = new PreviewPanelListener();
		iModel.addOptionChangeListener(listener);
	}

	private void initializeComponents() {
		iSeparationsPreviewTable = new SeparationsOverviewTable(iModel, iSNModel);
		iSeparationsPreviewTable.setVisibleRowCount(10);
		iScrollableSeparationsPreviewTable = new BG_TScrollPane(iSeparationsPreviewTable);
		iInfoLabel1 = new JLabel(Loc.translate("ie.separations.info.preview1"));
		iInfoLabel1.setOpaque(false);

		// The "Preview:" heading is only built when there is no preview toggle.
		if (!iShowPreviewToggle) {
			iPreviewLabel = new JLabel(Loc.translate("ie.separations.label.preview") + ":");
			iPreviewLabel.setOpaque(false);
		}
	}

	private void buildOnPanel() {
		setOpaque(false);
		JPanel panel;
		// Children stack top to bottom: the optional heading row, then the scrollable table, then
		// the info-line block.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		if (iPreviewLabel != null) {
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
			panel.setOpaque(false);
			panel.add(iPreviewLabel);
			// The glue takes up the spare width, so the heading stays at the left edge.
			panel.add(Box.createHorizontalGlue());
			add(panel);
		}
		add(iScrollableSeparationsPreviewTable);
		// The text of the second info line is chosen once here, from whether the model supports
		// screening parameters.
		if (iModel.supportsScreeningParameters()) {
			iInfoLabelLine2 = new JLabel(Loc.translate("ie.separations.info.previewLine2Screened"));
		} else {
			iInfoLabelLine2 = new JLabel(Loc.translate("ie.separations.info.previewLine2Unscreened"));
		}
		iInfoLabelLine2.setAlignmentX(Component.LEFT_ALIGNMENT);

		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setOpaque(false);
		panel.add(iInfoLabel1);
		panel.add(iInfoLabelLine2);

		// Wraps the two-line column with trailing glue so the info lines sit at the left.
		JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout(panel2, BoxLayout.LINE_AXIS));
		panel2.setOpaque(false);
		panel2.add(panel);
		panel2.add(Box.createHorizontalGlue());
		add(panel2);
	}

	/**
	 * Builds the publishable over the preview table and model; BGFree later deactivates it.
	 */
	public void setAllowPublicParameterSupport(boolean allowPublicParameterSupport) {
		iPublishable = new IE_InkSelectionPublishable(iSeparationsPreviewTable, iModel);
	}

	/**
	 * A second call does nothing, because the field is cleared after deactivation.
	 */
	public void BGFree() {
		if (iPublishable != null) {
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}

	/**
	 * On the first call, the model's template names go to the SmartName model and screening cells
	 * become editable when supported. Every call then refreshes the preview.
	 */
	public void update() {
		if (!initialized) {
			iSNTemplate = iModel.getTemplateNames();
			iSNModel.SetTName(iSNTemplate);
			if (iModel.supportsScreeningParameters()) {
				iSeparationsPreviewTable.setScreeningSettingsEditable();
			}
			initialized = true;
		}
		updateSeparationsPreview();
	}

	private void updateSeparationsPreview() {
		Vector selectedInks = iModel.getSelectedInks();
		// With a non-null ink list, the table and the first info line are shown. An empty list
		// swaps the first line to the no-inks message and hides the second line. A null list hides
		// the table and every label.
		if (selectedInks != null && iModel.getNrOfSelectedInks() >= 0) {
			if (selectedInks.isEmpty()) {
				iInfoLabel1.setText(Loc.translate("ie.separations.info.noSelectedInks"));
				iInfoLabelLine2.setVisible(false);
			} else {
				iInfoLabel1.setText(Loc.translate("ie.separations.info.preview1"));
				iInfoLabelLine2.setVisible(true);
			}
			iSeparationsPreviewTable.update(selectedInks);
			// The press-sync flag is true only when the PressCurve option matches
			// CS_ExceptionsPanel's press-sync value, ignoring case.
			String aCurveModeValues = (String) iModel.getOption("PressCurve");
			iSeparationsPreviewTable.setPressSyncCurvesUsed(aCurveModeValues
					.equalsIgnoreCase(CS_ExceptionsPanel.sPressSyncCurve));
			iScrollableSeparationsPreviewTable.setVisible(true);
			iInfoLabel1.setVisible(true);
		} else {
			// The heading exists only when there is no preview toggle.
			if (iPreviewLabel != null) {
				iPreviewLabel.setVisible(false);
			}
			iInfoLabel1.setVisible(false);
			iInfoLabelLine2.setVisible(false);
			iScrollableSeparationsPreviewTable.setVisible(false);
		}
	}

	private class PreviewPanelListener implements TGF_IOptionChangeListener {
		public PreviewPanelListener() {
		}

		/**
		 * Any listed option refreshes the whole preview, and ScreenAngleDirection only updates the
		 * table's angle direction. All other options are ignored. PressCurve and the selected-inks
		 * option are matched ignoring case, and the rest exactly.
		 */
		public void optionChange(TGF_TOptionChangeEvent event) {
			String optionName = event.getOptionName();
			if (optionName.equalsIgnoreCase("PressCurve")
					|| optionName.equals("UsePressCurvesFromFile")
					|| optionName.equals("PressSyncSeries")
					|| optionName.equals("PressSyncMidPoint")
					|| optionName.equals("SeparationsExceptionsCriteria")
					|| optionName.equals("Ruling") || optionName.equals("AngleSet")
					|| optionName.equals("Dotshape") || optionName.equals("Resolution")
					|| optionName.equals("ScreenSettingsFromFile")
					|| optionName.equals("YellowMoire") || optionName.equals("YMSteps")
					|| optionName.equals("ShowPreview")
					|| optionName.equals("LayerSelection")
					|| optionName.equalsIgnoreCase(IE_OptionsModel.sSelectedInksChangedOption)) {
				updateSeparationsPreview();
			} else if (optionName.equals("ScreenAngleDirection")) {
				iSeparationsPreviewTable.setScreenAngleDirection();
			}
		}
	}
}
