/*
 * Builds the Swing options panel for a color conversion function, binding two combo boxes, two
 * checkboxes and a three-way radio group to a ConvertColor_TOptionsModel under ticket option
 * names. The constructor creates the controls, fills the color strategy list from the color
 * management proxy according to two license flags, and stacks the controls vertically. update()
 * first writes defaults for any missing options into the model and then has each control and the
 * parameter manager refresh from it. Any exception in either path is printed and swallowed.
 */
package com.ralletor.bg.pack.lwbrix_addons.convertcolor.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TComboBoxValidator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.util.Collections;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JRadioButton;

public class ConvertColor_TOptionsPanel extends TGF_TAbstractOptionsPanel {
	/**
	 * Keys under which the radio group and the flatten checkbox store their values in the model.
	 */
	public static final String sTicketOptionNameImagesOrLinework = "ImagesOrLinework";
	public static final String sTicketOptionNameFlatten = "FlattenDocument";

	/**
	 * Values stored for the ImagesOrLinework option, one per radio button, in the order of the
	 * buttons.
	 */
	public static final String sTicketValueImagesAndLinework = "ImagesAndLinework";
	public static final String sTicketValueLineworkOnly = "LineworkOnly";
	public static final String sTicketValueImagesOnly = "ImagesOnly";

	private ConvertColor_TOptionsModel iModel;
	private TGC_TSmartCombo iColorStrategy;
	private TGC_TSmartCombo iInkNotInStrategyPolicy;
	private TGC_TCheckBox iHideTechnicalInks;
	private TGC_TCheckBox iFlattenDocument;
	private TGC_TRadioGroup2 iConvertImagesOrLinework;

	private TGC_TParameterManager iParameterManager;

	static {
		// Runs once when the class is initialized, so the "convertcolor" translations are
		// registered before the constructor calls Loc.translate.
		Loc.addDatabase("convertcolor");
	}

	public ConvertColor_TOptionsPanel() throws Exception {
		super(new ConvertColor_TOptionsModel());
		setOpaque(false);
		// The cast holds because the model handed to super is the ConvertColor_TOptionsModel
		// created on the line above.
		iModel = (ConvertColor_TOptionsModel) getModel();

		// These stored values and the translated captions below are parallel: entry i is written
		// to the model and caption i is shown for it, so both must keep the same order.
		Vector vInkNotInStrategyPolicyChoices = new Vector();
		vInkNotInStrategyPolicyChoices.add("Keep in Output");
		vInkNotInStrategyPolicyChoices.add("Convert");
		vInkNotInStrategyPolicyChoices.add("Error");

		String[] sInkNotInStrategyPolicyChoices = new String[] {
				Loc.translate("ConvertColor.panel.caption.InkNotInStrategyPolicy_Keep_In_Output"),
				Loc.translate("ConvertColor.panel.caption.InkNotInStrategyPolicy_Convert"),
				Loc.translate("ConvertColor.panel.caption.InkNotInStrategyPolicy_Error") };

		// The strategy combo starts with no choices; updateColorStrategies fills it from the
		// server.
		iColorStrategy = new TGC_TSmartCombo(iModel, "ColorStrategy", new Vector(), new String[0], getModel()
				.getTemplateNames());
		iColorStrategy.setUnavailableChoiceAllowed(true);
		iColorStrategy.setAutoSelectAllowed(false);
		iColorStrategy.setEditable(false);
		iColorStrategy.setPlaceholderText(Loc.translate("ConvertColor.panel.caption.NoStrategySelected"));
		iColorStrategy.setEmptyListText(Loc.translate("ConvertColor.panel.caption.NoStrategiesFound"));

		// Must run after iColorStrategy is built, because it calls setChoices and update on it.
		updateColorStrategies();

		iInkNotInStrategyPolicy = new TGC_TSmartCombo(iModel, "InkNotInStrategyPolicy", vInkNotInStrategyPolicyChoices,
				sInkNotInStrategyPolicyChoices, getModel().getTemplateNames());
		iInkNotInStrategyPolicy.setEditable(false);

		iHideTechnicalInks = new TGC_TCheckBox(iModel, Loc.translate("ConvertColor.panel.caption.HideTechnicalInks"),
				"HideTechnicalInks", false);

		iFlattenDocument = new TGC_TCheckBox(iModel, Loc.translate("ConvertColor.panel.caption.FlattenDocument"),
				sTicketOptionNameFlatten, false);
		// The checkbox stores "0" or "1" rather than a boolean, which matches the "1" default
		// written in update().
		iFlattenDocument.setUseStringValues(new String[] { "0", "1" });


		Object[] values = new Object[] { sTicketValueImagesAndLinework, sTicketValueLineworkOnly, sTicketValueImagesOnly };

		String[] iRadioGroupCaptions = {
			Loc.translate("ConvertColor.panel.caption.ImagesAndLinework"),
			Loc.translate("ConvertColor.panel.caption.LineworkOnly"),
			Loc.translate("ConvertColor.panel.caption.ImagesOnly") };
		
		iConvertImagesOrLinework = new TGC_TRadioGroup2(iModel, sTicketOptionNameImagesOrLinework, values, iRadioGroupCaptions);
		// The three buttons are taken by index, matching the order of values and captions: 0 is
		// both, 1 is linework only, 2 is images only.
		JRadioButton[] radioButtons = iConvertImagesOrLinework.GetRadioButtons();
		JRadioButton iConvertImagesAndLinework = radioButtons[0];
		JRadioButton iConvertLineworkOnly = radioButtons[1];
		JRadioButton iConvertImagesOnly = radioButtons[2];

		
		// All parameter containers share this single group.
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);

		BG_TInfoPane iInkNotInStrategyPolicyPane = new BG_TInfoPane(iInkNotInStrategyPolicy, Loc
				.translate("ConvertColor.panel.caption.InkNotInStrategyPolicyExplanation"),
				BG_TInfoPane.ComponentPlacementPolicy.LEADING);

		TGC_TParameterContainer iColorStrategyPc = new TGC_TParameterContainer(group, iColorStrategy, Loc
				.translate("ConvertColor.panel.caption.ColorStrategy") + ":", true);
		TGC_TParameterContainer iInkNotInStrategyPolicyPc = new TGC_TParameterContainer(group,
				iInkNotInStrategyPolicyPane, Loc.translate("ConvertColor.panel.caption.InkNotInStrategyPolicy") + ":",
				true);
		TGC_TParameterContainer iHideTechnicalInksPc = new TGC_TParameterContainer(group, iHideTechnicalInks);
		TGC_TParameterContainer iFlattenDocumentPc = new TGC_TParameterContainer(group, iFlattenDocument);
		// Only the first radio button carries the "Convert:" label; the other two get mini borders
		// so they line up beneath it as one choice.
		TGC_TParameterContainer iConvertImagesOrLineworkPc = new TGC_TParameterContainer(group, iConvertImagesAndLinework, Loc.translate("ConvertColor.panel.caption.Convert") + ":");
		TGC_TParameterContainer iConvertImagesOrLineworkPcLW = new TGC_TParameterContainer(group, iConvertLineworkOnly);
		iConvertImagesOrLineworkPcLW.setBorder(TGC_TParameterContainer.MINI_BORDER);
		TGC_TParameterContainer iConvertImagesOrLineworkPcIMG = new TGC_TParameterContainer(group, iConvertImagesOnly);
		iConvertImagesOrLineworkPcIMG.setBorder(TGC_TParameterContainer.MINI_BORDER);

		// With PAGE_AXIS the components stack top to bottom in the order they are added below.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(iColorStrategyPc);
		add(iInkNotInStrategyPolicyPc);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iHideTechnicalInksPc);
		add(iFlattenDocumentPc);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iConvertImagesOrLineworkPc);
		add(iConvertImagesOrLineworkPcLW);
		add(iConvertImagesOrLineworkPcIMG);

		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

		iParameterManager = new TGC_TParameterManager();

		// Ties a combo box validator for the strategy combo to the strategy label, so
		// iParameterManager.update() also re-checks that selection.
		iParameterManager.addValidator(iColorStrategyPc.getLabel(), new TGC_TComboBoxValidator(iColorStrategy.getCombo()));

	}

	/**
	 * Writes a default only where an option is null, so values already in the model are kept; for
	 * example, a model without FlattenDocument gets "1" and the checkbox shows checked. Defaults
	 * are set before the controls update so the controls display them.
	 */
	public void update() {
		try {
			// Set to safe values
			if (iModel.getOption(sTicketOptionNameFlatten) == null)
				iModel.setOption(sTicketOptionNameFlatten, "1");
			if (iModel.getOption("InkNotInStrategyPolicy") == null)
				iModel.setOption("InkNotInStrategyPolicy", "Convert");
			if (iModel.getOption(sTicketOptionNameImagesOrLinework) == null)
				iModel.setOption(sTicketOptionNameImagesOrLinework, sTicketValueImagesAndLinework);

			iColorStrategy.update();
			iInkNotInStrategyPolicy.update();
			iHideTechnicalInks.update();
			iFlattenDocument.update();
			iConvertImagesOrLinework.update();

			iParameterManager.update();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Intentionally does nothing for this panel.
	 */
	public void launch() {
	}

	/**
	 * Maps the two license flags to a strategy type: both give 0, only flcolorconvertstrat gives
	 * 1, only flequistrat gives 2, and neither leaves -1, so no proxy call is made and the combo
	 * keeps its empty list.
	 */
	private void updateColorStrategies() {
		try {
			boolean proofification = BG_TPerm.FlexInfo("flcolorconvertstrat");
			boolean equinox = BG_TPerm.FlexInfo("flequistrat");
			System.out.println("Proof license = " + proofification);
			System.out.println("Equinox license = " + equinox);
			BG_TUInt32 type = new BG_TUInt32(-1L);
			if (proofification && equinox)
				type = new BG_TUInt32(0L);
			else if (proofification)
				type = new BG_TUInt32(1L);
			else if (equinox)
				type = new BG_TUInt32(2L);
			System.out.println("Loading strategies of type " + type.intValue());
			if (type.intValue() >= 0) {
				CMS_TProxy proxy = new CMS_TProxy(Finder.getHost());
				try {
					Vector vStrategies = proxy.ColorStrategiesForType(type);
					// Sorting a copy leaves the vector returned by the proxy unchanged.
					Vector vActuallyListedStrategies = new Vector(vStrategies);

					// Case-insensitive order puts "alpha" before "Beta", where plain String order
					// would not.
					Collections.sort(vActuallyListedStrategies, String.CASE_INSENSITIVE_ORDER);

					// Each strategy name serves as both stored value and displayed caption.
					String[] sTroops = new String[vActuallyListedStrategies.size()];
					vActuallyListedStrategies.toArray(sTroops);
					iColorStrategy.setChoices(vActuallyListedStrategies, sTroops);
					iColorStrategy.update();
				} finally {
					if (proxy != null)
						proxy.CancelConnection();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
