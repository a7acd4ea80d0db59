/*
 * Builds the white-coloring section of a proof options panel: a mode combo, a "set custom values"
 * link that opens a CMYK dialog, and an info pane showing the resulting percentages. All state
 * lives in the PD_OptionsModel as named options. The combo and the four dialog fields write to it,
 * and WhiteColoringListener reacts to changes by recomputing the info text, clamping
 * color-management values or re-checking device support. update() has to be called before the
 * section reacts to option changes, because its first call installs the model's template names and
 * registers the listener. Visibility and enablement are pushed down to the child components by the
 * overridden setVisible and setEnabled.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_SingleSNUnitFormat;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TBaselineAlignedPanel;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class PD_WhiteColoring extends JPanel {

	private PD_OptionsModel iModel;
	private TGC_TSmartCombo iWhiteColoringModeCombo;
	private IE_CustomValuesPanel iCustomValues;
	private BG_TInfoPane iWhiteColoringFeedback;

	private TGC_TParameterContainer iWhiteColoringContainer;
	private TGC_TParameterManager iParameterManager;
	private T_TName iSNTemplate;
	private SN_TModel iSNModel;
	private IE_SingleSNUnitFormat iPercentFormat;
	/**
	 * Set by the first update() call, so the template-name setup there runs once.
	 */
	private boolean iInitialized = false;
	/**
	 * Re-entry guard for updateWhiteColoringComponents, which sets the same options the listener
	 * watches; if a setOption call there reaches the listener, the nested call returns at once
	 * instead of recursing.
	 */
	private boolean iWhiteColoringIsUpdating = false;
	private WhiteColoringListener iWhiteColoringListener;

	public PD_WhiteColoring(PD_OptionsModel model, TGC_TParameterGroup container) {

		iModel = model;

		initializeComponents(container);
		buildOnPanel();
	}

	private void initializeComponents(TGC_TParameterGroup container) {
		iSNTemplate = new T_TName();

		iSNModel = new SN_TModel(iSNTemplate);
		// The decimal places shown for percentages come from the current user's DIST_PREC
		// preference; the cast expects the preference to be stored as an Integer.
		int percentPrecision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
				"DIST_PREC")).intValue();
		iPercentFormat = new IE_SingleSNUnitFormat("percent", "percent");
		iPercentFormat.setMaximumFractionDigits(percentPrecision);
		// 0 to 20 percent is the same range that whiteColoringCMYKValuesWithingRange and
		// updateWhiteColoringCMYKValues apply to color-management values.
		iPercentFormat.setMinimumValue(0);
		iPercentFormat.setMaximumValue(20);

		String panelTitle = Loc.translate("ie.rendering.label.WhiteColoring") + ":";

		// The combo's values are the raw mode names, and its display texts are their translations
		// under "ie.rendering.option.<mode>", index for index; e.g. "CustomValues" is shown with
		// the text for key ie.rendering.option.CustomValues.
		Vector whiteColoringValues = new Vector();
		String[] whiteColoringTexts = new String[sWhiteColoringModes.length];
		for (int i = 0; i < sWhiteColoringModes.length; i++) {
			String whiteColoringMode = sWhiteColoringModes[i];
			whiteColoringValues.add(whiteColoringMode);

			String key = "ie.rendering.option." + whiteColoringMode;
			whiteColoringTexts[i] = Loc.translate(key);
		}
		iWhiteColoringModeCombo = new TGC_TSmartCombo(iModel, "WhiteColoringMode", whiteColoringValues,
				whiteColoringTexts, iSNTemplate);

		iCustomValues = new IE_CustomValuesPanel();

		BaselineAlignedLinePanel basePanel = new BaselineAlignedLinePanel(iWhiteColoringModeCombo, iCustomValues);

		iWhiteColoringFeedback = new BG_TInfoPane(basePanel, "");

		// The info pane wraps the combo-and-link row, so its info text appears with that row
		// inside the titled container.
		iWhiteColoringContainer = new TGC_TParameterContainer(container, iWhiteColoringFeedback, panelTitle, true);

		iWhiteColoringContainer.getLabel().setLabelFor(iWhiteColoringModeCombo);

		// The custom values link is hidden for the "NoColoring" and "FromColorManagement" modes
		iParameterManager = new TGC_TParameterManager();
		// Indexes 0 and 2 are NoColoring and FromColorManagement; combining both concealers leaves
		// the link revealed only for CustomValues.
		TGC_TParameterConcealer cpConcealerNoColoring = new TGC_TParameterConcealer(iModel, "WhiteColoringMode",
				sWhiteColoringModes[0]);
		TGC_TParameterConcealer cpConcealerFromCM = new TGC_TParameterConcealer(iModel, "WhiteColoringMode",
				sWhiteColoringModes[2]);

		iParameterManager.addRevealer(iCustomValues, new TGC_TCompoundRevealer(cpConcealerNoColoring, cpConcealerFromCM));
	}

	private void buildOnPanel() {

		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(iWhiteColoringContainer);
	}

	/**
	 * Hides the section when no device offers white coloring; otherwise enablement is refreshed
	 * first, so the contents are current when the section appears.
	 */
	private void updateWhiteColoringVisibilty() {
		if (iModel.whiteColoringDevicesAvailable()) {
			updateWhiteColoringEnablement();
			setVisible(true);
		} else {
			setVisible(false);
		}
	}

	/**
	 * For a device without support, the mode is forced back to NoColoring and the info pane
	 * explains why before the section is disabled. The parameter manager then re-applies the
	 * link's reveal rules for the possibly changed mode.
	 */
	private void updateWhiteColoringEnablement() {
		if (iModel.selectedDeviceHasWhiteColoringSupport()) {
			setEnabled(true);
			updateWhiteColoringComponents();
		} else {
			iModel.setOption("WhiteColoringMode", sWhiteColoringModes[0]);
			iWhiteColoringFeedback.setInfo(Loc.translate("ie.rendering.info.WhiteColoring"));
			setEnabled(false);
		}
		iParameterManager.update();
	}

	/**
	 * Recomputes the CMYK percentages for the current mode and shows them as "C: x    M: y    Y: z
	 * K: w" in the info pane, or shows the info message when there are no values.
	 */
	private void updateWhiteColoringComponents() {
		if (!iWhiteColoringIsUpdating) {
			iWhiteColoringIsUpdating = true;
			String info = Loc.translate("ie.rendering.info.WhiteColoringSN");
			// Stays empty, and so selects the plain info text below, for an unknown mode or when
			// the color strategy holds templates.
			Vector valuesCMYK = new Vector();
			String selectedMode = (String) iModel.getOption("WhiteColoringMode");
			// NoColoring writes zero into all four options and shows four zeros.
			if (selectedMode.equalsIgnoreCase(sWhiteColoringModes[0])) {
				iModel.setOption("WhiteColoring_Cyan", "0");
				iModel.setOption("WhiteColoring_Magenta", "0");
				iModel.setOption("WhiteColoring_Yellow", "0");
				iModel.setOption("WhiteColoring_Black", "0");
				for (int i = 0; i < 4; i++)
					valuesCMYK.add("0");
			} else if (selectedMode.equalsIgnoreCase(sWhiteColoringModes[1])) {
				// CustomValues reads the four options the dialog edits, without changing them.
				valuesCMYK = iCustomValues.getCMYKValues();
			} else if (selectedMode.equalsIgnoreCase(sWhiteColoringModes[2])) {
				String colorStrategy = (String) iModel.getOption("ColorStrategy");
				// Values are fetched from color management only when the color strategy is a
				// literal name; with smart-name templates, only an explanatory message is shown.
				if (!SmartName.ContainsTemplates(colorStrategy)) {
					valuesCMYK = iModel.getWhiteColoringCMYKValuesFromCM();
					boolean valuesWithinRange = whiteColoringCMYKValuesWithingRange(valuesCMYK);
					// Out-of-range or unparsable values are clamped, the user is warned, and the
					// mode switches to CustomValues so the clamped numbers become editable; e.g.
					// CM values 25, 10, -2, 0 become 20, 10, 0, 0.
					if (!valuesWithinRange) {
						valuesCMYK = updateWhiteColoringCMYKValues(valuesCMYK);
						Msg.warning(iWhiteColoringModeCombo,
								Loc.translate("ie.rendering.warning.ColoredWhiteOutOfRange"), new Object[0]);
						iModel.setOption("WhiteColoringMode", sWhiteColoringModes[1]);
						iWhiteColoringModeCombo.update();
					}
					// The possibly clamped values are copied into the four options; the four get
					// calls expect the color-management list to have at least four entries.
					iModel.setOption("WhiteColoring_Cyan", (String) valuesCMYK.get(0));
					iModel.setOption("WhiteColoring_Magenta", (String) valuesCMYK.get(1));
					iModel.setOption("WhiteColoring_Yellow", (String) valuesCMYK.get(2));
					iModel.setOption("WhiteColoring_Black", (String) valuesCMYK.get(3));
				} else {
					info = Loc.translate("ie.rendering.info.WhiteColoringColorStrategySN");
				}

			}

			if (valuesCMYK.isEmpty()) {
				iWhiteColoringFeedback.setInfo(info);
			} else {
				// Each value is replaced in place by its display form. A value holding templates
				// shows its smart name's GUI string when one matches, otherwise the raw text;
				// plain numbers go through the percent format with the DIST_PREC precision.
				for (int i = 0; i < valuesCMYK.size(); i++) {
					String value = (String) valuesCMYK.get(i);
					String formattedString;
					if (SmartName.ContainsTemplates(value)) {
						SmartName smartName = getSmartNameOf(value);
						formattedString = (smartName != null) ? smartName.getGUIString() : value;
					} else {
						formattedString = iPercentFormat.format(value);
					}
					valuesCMYK.set(i, formattedString);
				}
				// Expects four entries in C, M, Y, K order, as written by the option calls above
				// and produced by the dialog's getCMYKValues.
				String infoText = "C: " + ((String) valuesCMYK.get(0)) + "    " + "M: "
						+ ((String) valuesCMYK.get(1)) + "    " + "Y: " + ((String) valuesCMYK.get(2)) + "    " + "K: "
						+ ((String) valuesCMYK.get(3));
				iWhiteColoringFeedback.setInfo(infoText);
				iWhiteColoringFeedback.updateUI();
			}
			iParameterManager.update();
			iWhiteColoringIsUpdating = false;
		}
	}

	/**
	 * Returns false at the first value that is below 0, above 20 or not parseable as a double.
	 * Both bounds are inclusive, so "20" passes and "20.5" fails; an empty list returns true.
	 */
	private static boolean whiteColoringCMYKValuesWithingRange(Vector<String> values) {
		boolean valuesWithinRange = true;
		for (Iterator iter = values.iterator(); iter.hasNext();) {
			String value = (String) iter.next();
			try {
				Double percent = Double.valueOf(value);
				if ((percent.doubleValue() < 0.0D) || (percent.doubleValue() > 20.0D)) {
					valuesWithinRange = false;
					break;
				}
			} catch (Exception e) {
				valuesWithinRange = false;
				break;
			}
		}

		return valuesWithinRange;
	}

	/**
	 * Clamps in place and returns the same vector: below 0 becomes "0", above 20 becomes "20",
	 * unparsable becomes "0", and in-range values keep their text; e.g. ["25", "7.5", "x", "-1"]
	 * gives ["20", "7.5", "0", "0"].
	 */
	private static Vector<String> updateWhiteColoringCMYKValues(Vector<String> values) {
		for (int i = 0; i < values.size(); i++) {
			try {
				String value = values.get(i);

				Double percent = Double.valueOf(value);

				if (percent.doubleValue() < 0.0D)
					values.set(i, "0");
				else if (percent.doubleValue() > 20.0D)
					values.set(i, "20");
			} catch (Exception e) {
				values.set(i, "0");
			}

		}

		return values;
	}

	/**
	 * Linear, case-insensitive search of the smart-name model for an entry whose model string
	 * equals the given value; returns null when none matches, which makes the caller show the raw
	 * value.
	 */
	private SmartName getSmartNameOf(String modelString) {
		SmartName sName = null;
		for (Iterator it = iSNModel.GetSmartNames().iterator(); it.hasNext();) {
			Object obj = it.next();
			if ((obj instanceof SmartName)) {
				SmartName smartName = (SmartName) obj;
				if (modelString.equalsIgnoreCase(smartName.getModelString())) {
					sName = smartName;
					break;
				}
			}
		}
		return sName;
	}

	/**
	 * Forwards the flag to the child components rather than hiding this panel itself. The listener
	 * tests iWhiteColoringContainer.isVisible(), so the container's state is what later events
	 * check.
	 */
	public void setVisible(boolean visible) {
		iWhiteColoringContainer.setVisible(visible);
		iWhiteColoringModeCombo.setVisible(visible);
		iWhiteColoringFeedback.setVisible(visible);
		iCustomValues.setVisible(visible);
	}

	public void setEnabled(boolean enabled) {
		iWhiteColoringContainer.setEnabled(enabled);
		iWhiteColoringModeCombo.setEnabled(enabled);
		iWhiteColoringFeedback.setEnabled(enabled);
		iCustomValues.setEnabled(enabled);
	}

	public void update() {
		// First call only: replaces the T_TName built in initializeComponents with the model's
		// template names in both the combo and the smart-name model, so smart names resolve
		// against the model's templates.
		if (!iInitialized) {
			iWhiteColoringModeCombo.setEditable(false);
			iSNTemplate = iModel.getTemplateNames();
			iWhiteColoringModeCombo.setSNTemplate(iSNTemplate);
			iSNModel.SetTName(iSNTemplate);
			iInitialized = true;
		}

		String whiteColoringMode = (String) iModel.getOption("WhiteColoringMode");
		// A missing mode defaults to NoColoring, so later reads in updateWhiteColoringComponents
		// find a mode.
		if (whiteColoringMode == null) {
			iModel.setOption("WhiteColoringMode", sWhiteColoringModes[0]);
		}

		iWhiteColoringModeCombo.update();
		iCustomValues.update();
		updateWhiteColoringVisibilty();
		iParameterManager.update();
		// Registers the listener once, on the first call to update.
		if (iWhiteColoringListener == null) {
			iWhiteColoringListener = new WhiteColoringListener();
			iModel.addOptionChangeListener(iWhiteColoringListener);
		}
	}

	/**
	 * Code throughout refers to these modes by index (0 NoColoring, 1 CustomValues, 2
	 * FromColorManagement), so reordering the array changes behavior.
	 */
	public static String[] sWhiteColoringModes = { "NoColoring", "CustomValues", "FromColorManagement" };

	/**
	 * Lays out the combo and the custom values link side by side, separated by a 10-pixel strut.
	 */
	class BaselineAlignedLinePanel extends BG_TBaselineAlignedPanel {
		public BaselineAlignedLinePanel(Component leftComp, Component rightComp) {
			setOpaque(false);
			// The combo is the baseline component, so the link lines up with the combo text.
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			add(leftComp);
			add(Box.createHorizontalStrut(10));
			add(rightComp);

			setBaselineComponent(leftComp);
		}
	}

	/**
	 * Two-card holder for the link: card "0" is an empty panel and card "1" is the link, so hiding
	 * the link keeps the row's layout in place instead of removing the component.
	 */
	class IE_CustomValuesPanel extends JPanel {

		public IE_CustomValuesPanel() {
			initializeCustomValuesPanel();
			buildCustomValuesPanel();
		}

		private void initializeCustomValuesPanel() {
			iCardLayout = new CardLayout();
			iCustomValuesLink = new PD_WhiteColoring.IE_CustomValuesLabel();
			iHideCustomValuesPanel = new JPanel();
			iHideCustomValuesPanel.setOpaque(false);
			// The blank card's minimum size is the link's preferred size, so switching cards does
			// not change the row's minimum width.
			iHideCustomValuesPanel.setMinimumSize(iCustomValuesLink.getPreferredSize());
		}

		private void buildCustomValuesPanel() {
			setOpaque(false);
			setLayout(iCardLayout);
			add(iHideCustomValuesPanel, sHidLink);
			add(iCustomValuesLink, sShowLink);
			iCardLayout.show(this, sHidLink);
		}

		public void update() {
			iCustomValuesLink.update();
		}

		public Vector<String> getCMYKValues() {
			return iCustomValuesLink.getCMYKValues();
		}

		/**
		 * Switches cards instead of hiding the panel; PD_WhiteColoring.setVisible reaches this
		 * override with its flag.
		 */
		public void setVisible(boolean visible) {
			if (visible)
				iCardLayout.show(this, sShowLink);
			else
				iCardLayout.show(this, sHidLink);
		}

		/**
		 * Capping at the preferred size stops the row's horizontal BoxLayout from stretching the
		 * link area.
		 */
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		private PD_WhiteColoring.IE_CustomValuesLabel iCustomValuesLink;
		private JPanel iHideCustomValuesPanel;
		private CardLayout iCardLayout;
		private String sHidLink = "0";
		private String sShowLink = "1";
	}

	/**
	 * Link-styled label with underlined HTML text in blue and a hand cursor on hover; a click
	 * opens the custom values dialog.
	 */
	class IE_CustomValuesLabel extends TGC_TLabel {

		public IE_CustomValuesLabel() {
			super("<html><u>" + Loc.translate("ie.rendering.label.SetCustomValues") + "…</u></html>");
			setForeground(Color.BLUE);

			// The dialog panel is built once here and reused on every click, so its text fields
			// stay bound to the same model options.
			iCustomValuesFrame = new PD_WhiteColoring.IE_CustomValuesFrame();

			addMouseListener(new MouseListener() {
				public void mouseClicked(MouseEvent e) {
					openCustomValuesFrame();
				}

				public void mouseEntered(MouseEvent e) {
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}

				public void mouseExited(MouseEvent e) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}

				public void mousePressed(MouseEvent e) {
				}

				public void mouseReleased(MouseEvent e) {
				}
			});
		}

		/**
		 * Gray marks the link as disabled, since the blue foreground set in the constructor would
		 * otherwise stay.
		 */
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (enabled)
				setForeground(Color.BLUE);
			else
				setForeground(Color.GRAY);
		}

		/**
		 * Does nothing when the link is disabled; otherwise it snapshots the four options before
		 * showing the modal dialog.
		 */
		private void openCustomValuesFrame() {
			if (isEnabled()) {
				iCustomValuesFrame.update();
				// getCMYKValues builds a new vector from the model, so this snapshot does not
				// follow the edits made in the dialog.
				Vector valuesCMYKOnOpen = iCustomValuesFrame.getCMYKValues();

				// Changes a global UIManager default, so every option pane shown later also gets
				// its buttons aligned to the right.
				UIManager.getDefaults().put("OptionPane.buttonOrientation", Integer.valueOf(SwingConstants.RIGHT));
				// The text fields write into iModel as they are edited, so the model changes before
				// the dialog returns.
				int optionResult = JOptionPane.showOptionDialog(null, iCustomValuesFrame,
						Loc.translate("ie.rendering.label.SetCustomValues"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

				// Stays "?" for OK, which keeps the edited values. Only CLOSED_OPTION and
				// CANCEL_OPTION lead to a restore.
				String buttonPressed = "?";

				switch (optionResult) {
				case JOptionPane.CLOSED_OPTION:
					buttonPressed = "Close";
					break;
				case JOptionPane.CANCEL_OPTION:
					buttonPressed = "Cancel";
				}

				// Restore the values from before the dialog when it was cancelled or closed
				if ((buttonPressed.equalsIgnoreCase("Cancel")) || (buttonPressed.equalsIgnoreCase("Close")))
					iCustomValuesFrame.setCMYKValues(valuesCMYKOnOpen);
			}
		}

		public Vector<String> getCMYKValues() {
			return iCustomValuesFrame.getCMYKValues();
		}

		public void update() {
			iCustomValuesFrame.update();
		}

		private PD_WhiteColoring.IE_CustomValuesFrame iCustomValuesFrame;
	}

	/**
	 * Dialog content: four percent fields, each bound to one WhiteColoring_* option of the model
	 * and sharing the 0 to 20 percent format and the smart-name model.
	 */
	class IE_CustomValuesFrame extends JPanel {

		public IE_CustomValuesFrame() {
			initializeCustomValueComponents();
			buildCustomValuePanel();
		}

		private void initializeCustomValueComponents() {
			AT_TUnitType percentUnit = new AT_TUnitType(AT_TUnitType.Unit.Percent, true);

			iCyanValue = new TGC_TFormattedTemplateTextField(iModel, iOptions[0], iSNModel, sNumberOfColumns);
			iCyanValue.setFormat(iPercentFormat);
			iCyanValue.setTypeInfo(percentUnit);

			iMagentaValue = new TGC_TFormattedTemplateTextField(iModel, iOptions[1], iSNModel, sNumberOfColumns);
			iMagentaValue.setFormat(iPercentFormat);
			iMagentaValue.setTypeInfo(percentUnit);

			iYellowValue = new TGC_TFormattedTemplateTextField(iModel, iOptions[2], iSNModel, sNumberOfColumns);
			iYellowValue.setFormat(iPercentFormat);
			iYellowValue.setTypeInfo(percentUnit);

			iBlackValue = new TGC_TFormattedTemplateTextField(iModel, iOptions[3], iSNModel, sNumberOfColumns);
			iBlackValue.setFormat(iPercentFormat);
			iBlackValue.setTypeInfo(percentUnit);

			TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup();

			iCyanContainer = new TGC_TParameterContainer(parameterGroup, iCyanValue, "Cyan: ", true);
			iCyanContainer.getLabel().setLabelFor(iCyanValue);
			iMagentaContainer = new TGC_TParameterContainer(parameterGroup, iMagentaValue, "Magenta: ", true);
			iMagentaContainer.getLabel().setLabelFor(iMagentaValue);
			iYellowContainer = new TGC_TParameterContainer(parameterGroup, iYellowValue, "Yellow: ", true);
			iYellowContainer.getLabel().setLabelFor(iYellowValue);
			iBlackContainer = new TGC_TParameterContainer(parameterGroup, iBlackValue, "Black: ", true);
			iBlackContainer.getLabel().setLabelFor(iBlackValue);
		}

		private void buildCustomValuePanel() {
			setOpaque(false);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			add(iCyanContainer);
			add(iMagentaContainer);
			add(iYellowContainer);
			add(iBlackContainer);
		}

		/**
		 * Reads the four options in iOptions order (C, M, Y, K) into a new vector; entries may be
		 * null before update() has defaulted them.
		 */
		public Vector<String> getCMYKValues() {
			Vector valuesCMYK = new Vector();
			for (int i = 0; i < iOptions.length; i++) {
				String option = iOptions[i];
				String value = (String) iModel.getOption(option);
				valuesCMYK.add(value);
			}

			return valuesCMYK;
		}

		/**
		 * Writes back by position, so the vector needs at least four entries in the same C, M, Y,
		 * K order; each setOption may reach the option listener.
		 */
		public void setCMYKValues(Vector<String> values) {
			for (int i = 0; i < iOptions.length; i++) {
				String option = iOptions[i];
				String value = values.get(i);
				iModel.setOption(option, value);
			}
		}

		public void update() {
			// First call only: options missing from the model are set to "0" so the fields and
			// getCMYKValues start from numbers, while values already present are kept.
			if (!iOptionsInitialized) {
				for (int i = 0; i < iOptions.length; i++) {
					String option = iOptions[i];
					String value = (String) iModel.getOption(option);
					if (value == null)
						iModel.setOption(option, "0");
				}
				iOptionsInitialized = true;
			}
			iCyanValue.update();
			iMagentaValue.update();
			iYellowValue.update();
			iBlackValue.update();
		}

		private String[] iOptions = { "WhiteColoring_Cyan", "WhiteColoring_Magenta", "WhiteColoring_Yellow",
				"WhiteColoring_Black" };
		private boolean iOptionsInitialized = false;
		private TGC_TFormattedTemplateTextField iCyanValue;
		private TGC_TFormattedTemplateTextField iMagentaValue;
		private TGC_TFormattedTemplateTextField iYellowValue;
		private TGC_TFormattedTemplateTextField iBlackValue;
		private TGC_TParameterContainer iCyanContainer;
		private TGC_TParameterContainer iMagentaContainer;
		private TGC_TParameterContainer iYellowContainer;
		private TGC_TParameterContainer iBlackContainer;
		/**
		 * Width in columns passed to each text field.
		 */
		private int sNumberOfColumns = 25;
		private static final String sCyan = "Cyan: ";
		private static final String sMagenta = "Magenta: ";
		private static final String sYellow = "Yellow: ";
		private static final String sBlack = "Black: ";
	}

	/**
	 * Routes model option changes to the matching refresh.
	 */
	class WhiteColoringListener implements TGF_IOptionChangeListener {
		public void optionChange(TGF_TOptionChangeEvent event) {
			String optionName = event.getOptionName();

			// A mode change or any single CMYK component change rebuilds the info text;
			// updateWhiteColoringComponents ignores calls made while it is itself writing these
			// options.
			if ((optionName.equals("WhiteColoringMode")) || (optionName.equals("WhiteColoring_Cyan"))
					|| (optionName.equals("WhiteColoring_Magenta")) || (optionName.equals("WhiteColoring_Yellow"))
					|| (optionName.equals("WhiteColoring_Black"))) {
				updateWhiteColoringComponents();
			} else if ((optionName.equals("ProofWorkflow")) && (iWhiteColoringContainer.isVisible())) {
				updateWhiteColoringEnablement();
			} else if ((optionName.equals("ColorStrategy")) && (iWhiteColoringContainer.isVisible()))
				updateWhiteColoringComponents();
		}
	}
}
