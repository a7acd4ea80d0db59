/*
 * Builds the general options panel of an imaging workflow: page box with its measured size, page
 * parity and page range, negative and mirror toggles, and, when the model asks for marks, a mark
 * type and a mark set chooser. Every control is bound to a named option of the shared
 * IE_OptionsModel, and an option change listener refreshes the size label, toggles and mark lists
 * when the model reports a change. The constructor only creates and lays out the controls;
 * update() must then be called, and its first call binds the model's template names before any
 * values are refreshed. Mark sets are fetched lazily from the marks server by an inner data
 * provider, and page ranges are checked and normalised by an inner Format.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.marks.server.MARKS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateToggleGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.CardLayout;
import java.awt.Component;
import java.text.Collator;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class IE_GeneralPanel extends JPanel {

	// Default serial version id
	private static final long serialVersionUID = 1L;

	/**
	 * Shared option model; each control reads and writes its own option name, such as "PageBox",
	 * "Pages", "PageSelection", "Reverse", "Left", "MarkSet" and "MarkType".
	 */
	private IE_OptionsModel iModel;
	/**
	 * Replaced in the first update() by the model's template names, so the combos built in
	 * initializeComponents hold a fresh T_TName until then.
	 */
	private T_TName iSNTemplate;
	private TGC_TSmartCombo iPageBoxCombo;
	private JLabel iPageBoxSizes;
	private TGC_TSmartCombo iPagesCombo;
	/**
	 * Card panel that shows either the editable range field (card "0") or a greyed label (card
	 * "1"), switched by setPageSelectionEnabled.
	 */
	private JPanel iPageRangePanel;
	private CardLayout iPageRangeLayout;
	private TGC_TFormattedTemplateTextField iPageRangeField;
	private TGC_TParameterContainer iPageBoxContainer, iPageBoxSizesContainer, iPagesContainer, iPageRangeContainer;
	private JPanel iPageRangeInfoPanel;
	private TGC_TParameterContainer iPageRangeInfoContainer;
	private TGC_TParameterContainer iReadingContainer;
	private TGC_TTemplateToggleGroup iReadingPanel;
	private TGC_TParameterContainer iMirrorContainer;
	private TGC_TTemplateToggleGroup iMirrorPanel;
	private TGC_TSmartCombo iMarkSetCombo;
	private TGC_TParameterContainer iMarkSetContainer;
	private TGC_TSmartCombo iMarkTypeCombo;
	private TGC_TParameterContainer iMarkTypeContainer;

	/**
	 * One smart name model shared by the page range field and both toggle groups; its template
	 * names and URL setting are set once in update().
	 */
	private SN_TModel iSNModel = null;

	private static String sPageboxBase = "ie.general.pagebox.";
	/**
	 * Option values stored in the model; the display text of each comes from the localisation key
	 * built by appending the value to the matching base key.
	 */
	protected static String[] sPageboxOptions = new String[] { "Media", "Trim" };

	private static String sPagesBase = "ie.general.pages.";
	protected static String[] sPagesOptions = new String[] { "All", "Odd", "Even" };

	/**
	 * Mark types offered for normalized PDFs hold only smart marks, while standard PDFs also get
	 * dynamic marks; updateMarkSets picks one of these two arrays.
	 */
	private static String[] sMarkTypeOptionsNormPdf = new String[] { IE_OptionsModel.sSmartMark };
	private static String[] sMarkTypeOptionsStandPdf = new String[] { IE_OptionsModel.sSmartMark, IE_OptionsModel.sDynamicMark };

	/**
	 * Set at the end of the first update(), so later calls skip the one-time binding and only
	 * refresh values.
	 */
	private boolean initialized = false;
	/**
	 * Guard held while updateMarkSets rebuilds the mark choices, so that a nested call skips the
	 * rebuild.
	 */
	private boolean iIgnoreModelEvents = false;

	/**
	 * Registers the option listener, creates the controls and adds them in display order; no model
	 * values are shown until update() runs.
	 */
	public IE_GeneralPanel(IE_OptionsModel aModel) {
		iModel = aModel;
		GeneralPanelListener optionListener = new GeneralPanelListener();
		iModel.addOptionChangeListener(optionListener);
		initializeComponents();
		buildOnPanel();
	}

	private void initializeComponents() {
		// Initialize the parameter group
		final TGC_TParameterGroup group = new TGC_TParameterGroup(true);
		String locString = null;

		iSNModel = new SN_TModel();
		iSNTemplate = new T_TName();

		// Page Box
		Vector<String> pageboxOptionsVec = new Vector<String>();
		// Values and labels are kept as parallel arrays: the value at index i is shown with the
		// translated text at index i.
		String[] translatedPageboxOptions = new String[sPageboxOptions.length];
		for (int i = 0; i < sPageboxOptions.length; i++) {
			String option = sPageboxOptions[i];
			pageboxOptionsVec.add(option);
			translatedPageboxOptions[i] = Loc.translate(sPageboxBase + option);
		}
		iPageBoxCombo = new TGC_TSmartCombo(iModel, "PageBox", pageboxOptionsVec, translatedPageboxOptions, iSNTemplate);
		locString = Loc.translate("ie.general.label.pagebox") + ":";
		iPageBoxContainer = new TGC_TParameterContainer(group, iPageBoxCombo, locString, true);
		iPageBoxContainer.getLabel().setLabelFor(iPageBoxCombo);

		// Page Size
		iPageBoxSizes = new JLabel();
		// Has no label; its text is the "width x height" string written by setPageSize.
		iPageBoxSizesContainer = new TGC_TParameterContainer(group, iPageBoxSizes, "", true);

		// Pages
		String pagesString = Loc.translate("ie.general.label.pages") + ":";
		Vector<String> pagesVec = new Vector<String>();
		String[] translatedPages = new String[sPagesOptions.length];
		for (int i = 0; i < sPagesOptions.length; i++) {
			String option = sPagesOptions[i];
			pagesVec.add(option);
			translatedPages[i] = Loc.translate(sPagesBase + option);
		}
		iPagesCombo = new TGC_TSmartCombo(iModel, "Pages", pagesVec, translatedPages, iSNTemplate);
		iPagesContainer = new TGC_TParameterContainer(group, iPagesCombo, pagesString, true);
		iPagesContainer.getLabel().setLabelFor(iPagesCombo);

		// Page range
		iPageRangeField = new TGC_TFormattedTemplateTextField(iModel, "PageSelection", iSNModel);
		// SNPageRangeFormat lets template strings through unparsed and hands plain input to
		// PageRangeFormat for checking.
		iPageRangeField.setFormat(new SNPageRangeFormat());
		JLabel disabledField = new JLabel(Loc.translate("ie.general.value.all"));
		disabledField.setEnabled(false);
		iPageRangePanel = new JPanel();
		iPageRangePanel.setOpaque(false);
		iPageRangeLayout = new CardLayout();
		iPageRangePanel.setLayout(iPageRangeLayout);
		iPageRangePanel.add(iPageRangeField, "0");
		iPageRangePanel.add(disabledField, "1");
		// addPadding reads the pages combo's first child, so iPagesCombo must already be built at
		// this point.
		iPageRangeContainer = new TGC_TParameterContainer(group, addPadding(iPageRangePanel),
				Loc.translate("ie.general.label.pagerange") + ":", true);
		iPageRangeContainer.getLabel().setLabelFor(iPageRangeField);

		// Information label for page range
		JLabel pageRangeInfo1 = new JLabel(Loc.translate("ie.general.pagerange.info1"));
		JLabel pageRangeInfo2 = new JLabel(Loc.translate("ie.general.pagerange.info2"));

		iPageRangeInfoPanel = new JPanel();
		iPageRangeInfoPanel.setLayout(new BoxLayout(iPageRangeInfoPanel, BoxLayout.PAGE_AXIS));
		iPageRangeInfoPanel.setOpaque(false);
		iPageRangeInfoPanel.add(pageRangeInfo1);
		iPageRangeInfoPanel.add(pageRangeInfo2);

		iPageRangeInfoContainer = new TGC_TParameterContainer(group, iPageRangeInfoPanel, "", true);

		// Negative print
		BG_TImageIcon positiveIcon = new BG_TImageIcon("Proof_positive");
		BG_TImageIcon negativeIcon = new BG_TImageIcon("Proof_negative");
		// The model stores the strings "false" and "true"; index 0 is the positive print, index 1
		// the negative one.
		Object[] reverseValues = new Object[] { "false", "true" };
		String[] reverseTooltips = new String[] { Loc.translate("ie.general.image.positive"), Loc.translate("ie.general.image.negative") };
		Icon[] reverseIcons = new Icon[] { positiveIcon, negativeIcon };
		String[] reverseOptions = new String[] { "false", "true" };
		iReadingPanel = new TGC_TTemplateToggleGroup(iModel, "Reverse", reverseValues, reverseIcons, reverseOptions, reverseTooltips, iSNModel);
		iReadingPanel.setDisplayName(Loc.translate("ie.general.negative.print"));
		iReadingContainer = new TGC_TParameterContainer(group, iReadingPanel, "", false);

		// Mirror
		BG_TImageIcon leftIcon = new BG_TImageIcon("Proof_right");
		BG_TImageIcon rightIcon = new BG_TImageIcon("Proof_left");
		// Same two-value scheme for the "Left" option, with index 0 using the right-reading
		// tooltip and index 1 the wrong-reading one.
		Object[] leftValues = new Object[] { "false", "true" };
		String[] leftTooltips = new String[] { Loc.translate("ie.general.reading.right"), Loc.translate("ie.general.reading.wrong") };
		Icon[] leftIcons = new Icon[] { leftIcon, rightIcon };
		String[] leftOptions = new String[] { "false", "true" };
		iMirrorPanel = new TGC_TTemplateToggleGroup(iModel, "Left", leftValues, leftIcons, leftOptions, leftTooltips, iSNModel);
		iMirrorPanel.setDisplayName(Loc.translate("ie.general.mirror.print"));
		iMirrorContainer = new TGC_TParameterContainer(group, iMirrorPanel, "", false);

		// The mark controls exist only when showMark() is true; every later use of them is guarded
		// by the same call.
		if (iModel.showMark()) {
			// Mark set
			iMarkSetCombo = new TGC_TSmartCombo(iModel, "MarkSet", new MarkSetProvider(), iSNTemplate);
			iMarkSetCombo.setAutoCompleteAllowed(true);

			iMarkSetContainer = new TGC_TParameterContainer(group, iMarkSetCombo, Loc.translate("ie.general.label.mark") + ":", true);
			iMarkSetContainer.getLabel().setLabelFor(iMarkSetCombo);

			// Mark type
			Vector<String> markTypeVec = new Vector<String>();
			// Starts with no choices; updateMarkSets fills them according to the PDF type.
			String[] markTypeTooltips = new String[] {};
			iMarkTypeCombo = new TGC_TSmartCombo(iModel, "MarkType", markTypeVec, markTypeTooltips, iSNTemplate);
			iMarkTypeCombo.setAllowPublicParameterSupport(false);
			locString = Loc.translate("ie.general.label.markSelection") + ":";
			iMarkTypeContainer = new TGC_TParameterContainer(group, iMarkTypeCombo, locString, true);
			iMarkTypeContainer.getLabel().setLabelFor(iMarkTypeCombo);

		}
	}

	// Dirty way of forcing the page range field in a position where it belongs
	private JPanel addPadding(Component aComp) {

		// Create the Border Panel with a HorizontalLayout
		JPanel horizontalPanel = new JPanel();
		horizontalPanel.setOpaque(false);
		horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.LINE_AXIS));

		// The strut after the range field is as wide as the preferred width of the pages combo's
		// first child. For a bordered JButton of preferred width 18 this gives 18 + 2 = 20, then
		// 19 off Mac or 30 on Mac; a child that is not a button adds its preferred width as is.
		Component firstComp = iPagesCombo.getCombo().getComponent(0);
		int border = 20;
		if (firstComp instanceof JButton) {
			JButton firstButton = (JButton) firstComp;
			border = Double.valueOf(firstButton.getPreferredSize().getWidth()).intValue();
			if (firstButton.getBorder() != null) {
				border += 2;
			}
		} else {
			border = firstComp.getPreferredSize().width;
		}

		// Mac adds 10 px to the strut, other platforms take 1 px away.
		if (BG_TUtils.RunningOnMac()) {
			border += 10;
		} else
			// Otherwise, take 1 px from the border
			border--;

		horizontalPanel.add(aComp);
		horizontalPanel.add(Box.createHorizontalStrut(border));

		// Return the padded panel
		return horizontalPanel;
	}

	/**
	 * Stacks the containers vertically with gradient separators between the page box, page
	 * selection, print orientation and mark groups; the mark type row sits above the mark set row,
	 * 5 px apart.
	 */
	private void buildOnPanel() {

		// Initialize the panel itself
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// Add the PageBox container
		add(iPageBoxContainer);
		// Add the PageBoxSizes container
		add(iPageBoxSizesContainer);
		// Space it up
		add(TGC_TParameterSeparator.createGradientSeparator());
		// Add the Pages container
		add(iPagesContainer);
		// Add the PageRange container
		add(iPageRangeContainer);
		// Add the informative label about the field
		add(iPageRangeInfoContainer);
		// Space it up
		add(TGC_TParameterSeparator.createGradientSeparator());
		// Add the negative print container
		add(iReadingContainer);
		// Add the image mirror orientation container
		add(iMirrorContainer);

		if (iModel.showMark()) {
			// Space it up
			add(TGC_TParameterSeparator.createGradientSeparator());
			// Add the mark type container
			add(iMarkTypeContainer);
			add(Box.createVerticalStrut(5));
			// Add the mark set container
			add(iMarkSetContainer);
		}
	}

	public void update() {

		// One-time binding: the model's template names go into every smart combo and the shared
		// smart name model, the size label is filled and JDF input locks the page box and pages
		// combos.
		if (!initialized) {
			// Set the template names
			iSNTemplate = iModel.getTemplateNames();
			iPagesCombo.setSNTemplate(iSNTemplate);
			iPageBoxCombo.setSNTemplate(iSNTemplate);

			// SNModel that is used in several SNComponents
			iSNModel.SetURLAllowed(false);
			iSNModel.SetTName(iSNTemplate);

			if (iModel.showMark()) {
				iMarkTypeCombo.setSNTemplate(iSNTemplate);
				iMarkSetCombo.setSNTemplate(iSNTemplate);
			}

			// Set the PageBox
			setPageSize();

			// The input type may be null; the null checks keep equalsIgnoreCase from being called
			// on it.
			String inputType = iModel.getInputType();

			// When we have a JDF, the pagebox and the pages cannot be adapted
			if ((inputType != null) && (inputType.equalsIgnoreCase("JDF"))) {
				iPagesCombo.setEnabled(false);
				iPageBoxCombo.setEnabled(false);
			}

			// Should the mark fields be enabled or not?
			if (iModel.showMark()) {

				// If there is only the empty choice, disable the smart combo
				if (((Vector<?>) iMarkSetCombo.getCombo().GetChoices()[0]).size() == 1) {
					iMarkSetCombo.setEnabled(false);
				}

				if ((inputType != null) && (inputType.equalsIgnoreCase("JDF")) && iModel.showMark()) {
					iMarkTypeCombo.setEnabled(false);
					iMarkSetCombo.setEnabled(false);
				}
			}
			initialized = true;
		}

		// Runs on every call, re-reading each control from the model.
		iPageBoxCombo.update();
		iPagesCombo.update();
		iPageRangeField.update();
		iReadingPanel.update();
		iMirrorPanel.update();

		if (iModel.showMark()) {
			updateMarkSets();
		}

		// Enable or disable page selection based on single/multi page flag
		setPageSelectionEnabled(iModel.isMultiPageFile());
		// When we have a JDF, the pages cannot be adapted
		if ("JDF".equalsIgnoreCase(iModel.getInputType())) {
			iPagesCombo.setEnabled(false);
		}
	}

	/**
	 * Enable/Disable page selection UI elements.
	 * 
	 * @param aEnabled <code>true</code> if page selection UI elements should be enabled, else <code>false</code>.
	 */
	private void setPageSelectionEnabled(boolean aEnabled) {

		// Pages
		iPagesContainer.setEnabled(aEnabled);
		// The combo's child components are switched one by one as well as the combo itself, so its
		// button and editor follow the same state.
		Component[] cb = iPagesCombo.getComponents();
		for (Component c : cb) {
			c.setEnabled(aEnabled);
		}
		iPagesCombo.setEnabled(aEnabled);

		// Page Range
		iPageRangeContainer.setEnabled(aEnabled);
		iPageRangeField.setEnabled(aEnabled);
		// Shows the edit field when enabled and the greyed "all" label otherwise.
		iPageRangeLayout.show(iPageRangePanel, aEnabled ? "0" : "1");

		// Page Range Info
		Component[] components = iPageRangeInfoPanel.getComponents();
		for (Component c : components) {
			c.setEnabled(aEnabled);
		}
	}

	// Find the actual pageSize and report it in the desired unit and precision
	private void setPageSize() {

		// Null clears the label; otherwise indexes 0 and 1 are the two dimensions in millimetres,
		// converted to the user's DIST_UNIT preference with at most DIST_PREC fraction digits, so
		// precision 1 shows each side with one decimal at most.
		double sizes[] = iModel.getSizesOfSelectedPageBox();

		if (sizes == null) {
			iPageBoxSizes.setText("");
		} else {
			String unit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
			int precision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
			// Converts from "mm" to the preferred unit, labelled with the translated name of that
			// unit.
			SN_TUnitFormat unitFormat = new SN_TUnitFormat("mm", unit, Loc.translate("tgc.units." + unit));

			unitFormat.setMaximumFractionDigits(precision);

			String dim1 = unitFormat.format(String.valueOf(sizes[0]));
			String dim2 = unitFormat.format(String.valueOf(sizes[1]));

			iPageBoxSizes.setText(dim1 + " x " + dim2);
		}
	}

	// Option change listener for this panel
	private class GeneralPanelListener implements TGF_IOptionChangeListener {
		/**
		 * Reacts to four option names only; any other change is ignored here. A "MarkType" change
		 * rebuilds the mark lists because the mark set choices depend on it.
		 */
		public void optionChange(TGF_TOptionChangeEvent evt) {
			String optname = evt.getOptionName();

			if (optname.equals("PageBox")) {
				setPageSize();
			} else if (optname.equals("Left")) {
				iMirrorPanel.update();
			} else if (optname.equals("Reverse")) {
				iReadingPanel.update();
			} else if (optname.equals("MarkType")) {
				updateMarkSets();
			}
		}
	}

	/**
	 * Update the available mark sets.
	 */
	private void updateMarkSets() {
		// If an option set below notifies the listener and re-enters this method, the flag makes
		// the inner call skip the rebuild and only refresh the two combos.
		if (!iIgnoreModelEvents) {
			iIgnoreModelEvents = true;

			iModel.setInitialMarkValue();

			// Fill the mark type choices based on the PDF type
			String base = "ie.general.label.";
			// Normalized PDFs get one mark type, other PDFs two.
			String[] mtOptions = iModel.isNormalizedPDF() ? sMarkTypeOptionsNormPdf : sMarkTypeOptionsStandPdf;
			Vector<String> markTypeVec = new Vector<String>();
			String[] translatedMarkType = new String[mtOptions.length];
			for (int i = 0; i < mtOptions.length; i++) {
				String option = mtOptions[i];
				markTypeVec.add(option);
				translatedMarkType[i] = Loc.translate(base + option);
			}
			iMarkTypeCombo.getCombo().SetChoices(markTypeVec, translatedMarkType);

			// If only 1 mark type is available, disable it
			if (mtOptions.length == 1) {
				iMarkTypeCombo.setEnabled(false);
				iModel.setOption("MarkType", mtOptions[0]);
			}

			// If the current mark set is not active on the new mark type, clear it up
			final String mark = (String) iModel.getOption("MarkSet");
			// A mark set containing templates is kept as is; a plain name is cleared when the mark
			// set combo's value vector does not hold it.
			if (!SmartName.ContainsTemplates(mark) && !comboboxContains(iMarkSetCombo, mark)) {
				iModel.setOption("MarkSet", "");
			}

			// Force smart name to update
			iMarkSetCombo.updateChoices();

			iIgnoreModelEvents = false;
		}
		iMarkTypeCombo.update();
		iMarkSetCombo.update();
	}

	/**
	 * Checks with equals against the first element of the combo's choices, read as the value
	 * vector.
	 */
	protected static boolean comboboxContains(TGC_TSmartCombo aCombo, String aStringToCheck) {
		return ((Vector<?>) aCombo.getCombo().GetChoices()[0]).contains(aStringToCheck);
	}

	/**
	 * Supplies the mark set combo with values and labels. The lists are loaded from the marks
	 * server on the first request, and getChoices and getLocalizedChoices pick the same list by
	 * the "MarkType" option so values and labels stay index-aligned.
	 */
	private class MarkSetProvider extends TGC_TSmartCombo.TAbstractDataProvider {

		/**
		 * Becomes true after the first load attempt, whether it succeeded or not.
		 */
		private boolean iInitialized = false;
		private Vector<String> iSmartMarks = null;
		private String[] iSmartMarksLocalized = null;
		private Vector<String> iDynamicMarks = null;
		private String[] iDynamicMarksLocalized = null;
		/**
		 * Union of dynamic marks followed by smart marks, with "" at index 0.
		 */
		private Vector<String> iMarks = null;
		private String[] iMarksLocalized = null;

		/**
		 * Initialize all mark sets.
		 */
		private void initializeMarks() {
			// Both listings go through one proxy to the host Finder returns; the finally block
			// cancels its connection whether listing succeeded or not.
			MARKS_TProxy marksProxy = null;
			try {
				marksProxy = new MARKS_TProxy(Finder.getHost());
				String[] dynamicMarks = marksProxy.List("PDFDMK");
				// Collator sorts by the current locale's rules, so the order follows what the user
				// reads.
				Arrays.sort(dynamicMarks, Collator.getInstance());

				// Index 0 of each label array is the translated "none", matching the "" value at
				// index 0 of each value vector. Dynamic marks "b" and "a" sort to "a", "b", giving
				// values "", "a", "b" and labels none, "a", "b".
				iDynamicMarksLocalized = new String[dynamicMarks.length + 1];
				iDynamicMarksLocalized[0] = Loc.translate("ie.general.markset.none");

				for (int i = 0; i < dynamicMarks.length; i++) {
					iDynamicMarksLocalized[i + 1] = dynamicMarks[i];
				}

				iDynamicMarks = new Vector<String>(Arrays.asList(dynamicMarks));
				iDynamicMarks.add(0, "");

				String[] smartMarks = marksProxy.List("GRS");
				Arrays.sort(smartMarks, Collator.getInstance());

				iSmartMarksLocalized = new String[smartMarks.length + 1];
				iSmartMarksLocalized[0] = Loc.translate("ie.general.markset.none");

				for (int i = 0; i < smartMarks.length; i++) {
					iSmartMarksLocalized[i + 1] = smartMarks[i];
				}

				iSmartMarks = new Vector<String>(Arrays.asList(smartMarks));
				iSmartMarks.add(0, "");

				iMarks = new Vector<String>();
				iMarks.addAll(new Vector<String>(Arrays.asList(dynamicMarks)));
				iMarks.addAll(new Vector<String>(Arrays.asList(smartMarks)));
				iMarks.add(0, "");

				// Smart marks in the union get a space and the translated classic label appended,
				// so dynamic "a" and smart "c" give values "", "a", "c" and labels none, "a", "c"
				// plus that suffix.
				iMarksLocalized = new String[dynamicMarks.length + smartMarks.length + 1];
				iMarksLocalized[0] = Loc.translate("ie.general.markset.none");

				for (int i = 0; i < dynamicMarks.length; i++) {
					iMarksLocalized[i + 1] = dynamicMarks[i];
				}

				for (int i = 0; i < smartMarks.length; i++) {
					iMarksLocalized[dynamicMarks.length + i + 1] = smartMarks[i] + " " + Loc.translate("ie.general.label.Classic");
				}
			} catch (Exception ex) {
				Msg.warning(iMarkSetCombo, Loc.translate("ie.general.marks.warning"));
			} finally {
				if (marksProxy != null) {
					marksProxy.CancelConnection();
				}
			}
			// Set even after a failure, so the listing is not retried.
			iInitialized = true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getChoices(boolean)
		 */
		@Override
		public Vector<String> getChoices(final boolean aAll) {

			if (!iInitialized) {
				initializeMarks();
			}

			// With aAll the union is returned; otherwise the list is chosen by mark type, and a
			// type holding templates or matching neither known type gets the union.
			if (aAll) {
				return iMarks;
			} else {
				// Get the mark type of the current file
				String markType = (String) iModel.getOption("MarkType");

				if (!SmartName.ContainsTemplates(markType)) {
					if (StringUtils.equalsIgnoreCase(markType, IE_OptionsModel.sDynamicMark)) {
						return this.iDynamicMarks;
					} else if (StringUtils.equalsIgnoreCase(markType, IE_OptionsModel.sSmartMark)) {
						return this.iSmartMarks;
					} else {
						// Neither smart nor dynamic: offer all marks
						return this.iMarks;
					}
				} else {
					return this.iMarks;
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getLocalizedChoices(boolean)
		 */
		@Override
		public String[] getLocalizedChoices(final boolean aAll) {

			if (!iInitialized) {
				initializeMarks();
			}

			// Same branch order as getChoices, so each label array lines up with the value vector
			// returned there.
			if (aAll) {
				return iMarksLocalized;
			} else {
				// Get the mark type of the current file
				String markType = (String) iModel.getOption("MarkType");

				if (!SmartName.ContainsTemplates(markType)) {
					if (StringUtils.equalsIgnoreCase(markType, IE_OptionsModel.sDynamicMark)) {
						return this.iDynamicMarksLocalized;
					} else if (StringUtils.equalsIgnoreCase(markType, IE_OptionsModel.sSmartMark)) {
						return this.iSmartMarksLocalized;
					} else {
						// Neither smart nor dynamic: offer all marks
						return this.iMarksLocalized;
					}
				} else {
					return this.iMarksLocalized;
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#isRPC()
		 */
		@Override
		public boolean isRPC() {
			// This and the three getRPC methods describe a remote call for this provider: server
			// "MarksServer", method "ListMarksFiles", parameters from getRPCParameters.
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#isLocalized()
		 */
		@Override
		public boolean isLocalized() {
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getRPCServer()
		 */
		@Override
		public String getRPCServer() {
			return "MarksServer";
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getRPCMethod()
		 */
		@Override
		public String getRPCMethod() {
			return "ListMarksFiles";
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getRPCParameters()
		 */
		@Override
		public Hashtable<String, Object> getRPCParameters() {
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			String postFix = " " + Loc.translate("ie.general.label.Classic");
			// P1 holds pairs of mark type and label suffix, matching initializeMarks: dynamic
			// marks without a suffix, smart marks with the translated classic suffix.
			params.put("P1", new Vector<String>(Arrays.asList(new String[] { "PDFDMK", "", "GRS", postFix })));
			return params;
		}
	}

	/**
	 * Wraps PageRangeFormat so smart names with templates pass through formatting and parsing
	 * untouched.
	 */
	private class SNPageRangeFormat extends PageRangeFormat {

		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(Object aObject, StringBuffer aStringBuffer, FieldPosition aFieldPosition) {
			String value = (String) aObject;
			// Template strings are written unchanged; other strings go to PageRangeFormat, which
			// appends them as they are.
			if (SmartName.ContainsTemplates(value)) {
				aStringBuffer.append(value);
			} else {
				aStringBuffer = super.format(value, aStringBuffer, aFieldPosition);
			}
			return aStringBuffer;
		}

		@Override
		public Object parseObject(String aString, ParsePosition aParsePosition) {
			Object result = null;
			if (SmartName.ContainsTemplates(aString)) {
				// Moving the index to the end marks the whole template string as parsed.
				aParsePosition.setIndex(aString.length());
				result = aString;
			} else {
				result = super.parseObject(aString, aParsePosition);
			}

			// A failed parse stays null; anything else is returned as a String.
			return result == null ? null : result.toString();
		}
	}

	/**
	 * Checks a comma list of page numbers and ranges and rewrites it in a normal form.
	 */
	private class PageRangeFormat extends Format {

		private static final long serialVersionUID = 1L;
		// Format => pageRange,
		// pageRange = NR
		// or NR, NR
		// or NR-NR
		private String represenatation = "\\s*(\\d+(\\s*-\\s*\\d+)?)\\s*(,\\s*(\\d+(\\s*-\\s*\\d+)?)\\s*)*,?\\s*";

		@Override
		public StringBuffer format(Object aObject, StringBuffer aStringBuffer, FieldPosition aFieldPosition) {
			// Null and non-string objects append nothing.
			if ((aObject != null) && (aObject instanceof String))
				aStringBuffer.append(aObject);

			return aStringBuffer;
		}

		@Override
		public Object parseObject(String aString, ParsePosition aParsePosition) {

			// Empty input after removing spaces yields "", meaning no range; invalid input shows a
			// warning and yields null; valid input is rebuilt item by item.
			String returnString = "";
			// The length is taken before spaces are removed, so the index is set to the end of the
			// original text, even when the result is null.
			int inputLength = aString.length();
			aString = removeSpaces(aString);
			if (!aString.equalsIgnoreCase("")) {
				if (!aString.matches(represenatation)) {
					Msg.warning(iPageRangeField, Loc.translate("ie.general.pagerange.warning"));
					returnString = null;
				} else {
					// String.split drops trailing empty items, so a trailing comma vanishes.
					// Tracing " 7 , 5-3 ": spaces go to give "7,5-3", items "7" and "5-3", result
					// "7,3-5".
					String[] a = aString.split(",");
					int i;
					for (i = 0; i < a.length; i++) {
						if (i != 0)
							returnString += ",";
						String[] b = a[i].split("-");
						if (b.length == 1) {
							// Integer.parseInt drops leading zeros, so "05" is written back as
							// "5".
							returnString += (Integer.parseInt(b[0]));
						} else {
							// Switch if b[0] > b[1]. eg.: 4-2=>2-4
							int i0 = Integer.parseInt(b[0]);
							int i1 = Integer.parseInt(b[1]);
							// Reversed bounds are swapped so the lower page comes first.
							if (i0 > i1)
								returnString += (i1 + "-" + i0);
							else
								returnString += (i0 + "-" + i1);
						}
					}
				}
			}
			aParsePosition.setIndex(inputLength);
			return returnString;
		}

		/**
		 * Removes only the space character; other whitespace is left for the pattern to judge.
		 */
		private String removeSpaces(String aString) {
			return aString.replaceAll(" ", "");
		}
	}
}
