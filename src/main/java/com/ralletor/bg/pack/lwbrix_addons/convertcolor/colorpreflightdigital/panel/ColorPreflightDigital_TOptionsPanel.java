/*
 * Builds a Swing options panel with three controls bound to model parameters: a color strategy
 * combo, a Delta E formula combo and a tolerance text field. The controls are created lazily: the
 * first update() call runs initialize() once, and every update() then refreshes all three controls
 * from the model. Strategy choices come from a CMS proxy query for the digital transform type and
 * are sorted case-insensitively. Formula choices come from a fixed list.
 */
package com.ralletor.bg.pack.lwbrix_addons.convertcolor.colorpreflightdigital.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BoxLayout;

/**
 * Options panel for the digital color preflight plugin. 
 */
public class ColorPreflightDigital_TOptionsPanel extends TGF_TAbstractOptionsPanel {

	static {
		// Runs once when the class loads, before any instance calls Loc.translate with the
		// colorpreflight keys.
		Loc.addDatabase("colorpreflightpanel");		
	}
	
	public ColorPreflightDigital_TOptionsPanel() throws Exception {
		super(new ColorPreflightDigital_TOptionsModel());
	}
	
	/**
	 * Called only from update() on its first run. mTemplateModel must exist before mDeltaE is
	 * built, and each combo must exist before its update method writes choices into it.
	 */
	void initialize() {		
		setOpaque(false);
		SN_TUnitFormat format;

		mDeltaEType = new AT_TUnitType(AT_TUnitType.Unit.MM, true);		
		mTemplateModel = new SN_TModel(getModel().getTemplateNames());
		
		// build combo box listing the color strategy names
		mColorStrategy = new TGC_TSmartCombo(getModel(), "ColorStrategy", new Vector<String>(), new String[0], getModel().getTemplateNames());
		// The combo starts with no choices; updateColorStrategies fills it, and on failure the
		// empty list text is shown instead.
		mColorStrategy.setUnavailableChoiceAllowed(true);
		mColorStrategy.setAutoSelectAllowed(false);
		mColorStrategy.setEditable(false);
		mColorStrategy.setPlaceholderText(Loc.translate("colorpreflight.panel.caption.NoStrategySelected"));
		mColorStrategy.setEmptyListText(Loc.translate("colorpreflight.panel.caption.NoStrategiesFound"));
		updateColorStrategies();

		// build combo box listing the Delta E formulas
		mDeltaEFormula = new TGC_TSmartCombo(getModel(), "DeltaEFormula", new Vector<String>(), new String[0], getModel().getTemplateNames());
		// Unlike the strategy combo, this one does not accept a stored value that is missing from
		// its choices.
		mDeltaEFormula.setUnavailableChoiceAllowed(false);
		mDeltaEFormula.setAutoSelectAllowed(false);
		mDeltaEFormula.setEditable(false);
		updateDeltaEFormulas();
		
		// build edit field to get the tolerance from
		format = new SN_TUnitFormat("percent_one", "percent_one", Loc.translate("tgc.units."));
		// Tolerance cannot go below zero.
		format.setMinimumValue(0.0);		
		mDeltaE = new TGC_TFormattedTemplateTextField(getModel(), "DeltaETolerance", mTemplateModel);
		mDeltaE.setFormat(format);
		mDeltaE.setTypeInfo(mDeltaEType);
		mDeltaE.setDisplayName(Loc.translate("colorpreflight.panel.caption.DeltaETolerance"));
		
		// build parameter group using the previously created controls
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);
		// Each container places its control in the shared group under a translated caption
		// followed by a colon.
		TGC_TParameterContainer contColorStrategy = new TGC_TParameterContainer(group, mColorStrategy, Loc.translate("colorpreflight.panel.caption.ColorStrategy") + ":", true);
		TGC_TParameterContainer contDeltaEFormula = new TGC_TParameterContainer(group, mDeltaEFormula, Loc.translate("colorpreflight.panel.caption.DeltaEFormula") + ":", true);
		TGC_TParameterContainer contDeltaE = new TGC_TParameterContainer(group, mDeltaE, Loc.translate("colorpreflight.panel.caption.DeltaETolerance") + ":", true);

		// build the layout
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(contColorStrategy);
		add(contDeltaEFormula);
		add(contDeltaE);
		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
		
	}

	private void updateColorStrategies() {
		try {
			// A new proxy is opened on each call, and the finally block cancels its connection
			// even if the query throws. Exceptions are printed and swallowed, so the panel still
			// builds.
			CMS_TProxy cms = new CMS_TProxy(Finder.getHost());
			try {
				Vector<String> strategies = cms.ColorStrategiesForType(new BG_TUInt32(CMS_TProxy.ColTransfType_Digital.intValue()));

		        // Sorts a copy, leaving the vector returned by the proxy untouched, e.g. "beta",
		        // "Alpha" becomes "Alpha", "beta".
		        Vector<String> sortedStrategies = new Vector<String>(strategies);
		        Collections.sort(sortedStrategies, String.CASE_INSENSITIVE_ORDER);
		        
				// The same sorted names serve as both arguments to setChoices.
				String[] sortedStrategyNames = new String[sortedStrategies.size()];
				sortedStrategies.toArray(sortedStrategyNames);
				mColorStrategy.setChoices(sortedStrategies, sortedStrategyNames);
				mColorStrategy.update();

			} finally {
				if (cms != null) {
					 cms.CancelConnection();
				 }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateDeltaEFormulas() {

		// Index-matched with the choices below, in the same order. The entries differ only in
		// using ":" rather than "-" in the CMC and 2000 ratio labels.
		String[] values = new String[]{	"CIELAB Delta E",
        								"Delta E 94",
										"Delta E 2000",
										"CMC (1:1)",
										"CMC (2:1)",
										"Delta E 2000 (2:1:1)"};
		Vector<String> choices = new Vector<String>(Arrays.asList(new String[]{	"CIELAB Delta E",
											       						   "Delta E 94",
											       						   "Delta E 2000",
											       						   "CMC (1-1)",
											       						   "CMC (2-1)",
	            														   "Delta E 2000 (2-1-1)"}));
		mDeltaEFormula.setChoices(choices, values);
		mDeltaEFormula.update();
	}
	
	
	@Override
	public void update() {
		// The flag ensures the controls are built, and the strategy list fetched, only once per
		// panel instance.
		if(!mInitialized) {
			initialize();
			mInitialized = true;
		}
		mColorStrategy.update();
		mDeltaEFormula.update();
		mDeltaE.update();
	}
	
	
	private SN_TModel					mTemplateModel;
	private AT_TUnitType				mDeltaEType;
	/**
	 * Set after the first initialize() so later update() calls only refresh.
	 */
	private boolean					mInitialized  = false;

	private TGC_TSmartCombo mColorStrategy;
	private TGC_TSmartCombo mDeltaEFormula;
	private TGC_TFormattedTemplateTextField mDeltaE;
}
