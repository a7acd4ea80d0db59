/*
 * Builds a three-row Swing panel for choosing an ink set, whether colour management is used, and a
 * colour strategy. Each choice is a TGC_TSmartCombo bound to an option of DFE_TOptionsModel, with
 * a small info label beside it. Ink sets come from the device capabilities provider. Colour
 * strategies are looked up for the resolved ink set and workflow type, and the results are cached.
 * When an option holds the "<dfe:FromDFETicket/>" marker, the values from the ticket parameters
 * passed to setDFETicketParameters are shown in the info labels and used to pick strategies. The
 * strategy row is locked unless use resolves to colorStrategy or a template, and strategy choices
 * refresh on inkSet changes while the panel sits in a shown hierarchy.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class DFE_TColorManagementTabPanel extends JPanel implements BG_IFreeable {

	private TGC_TSmartCombo iInkSet;
	private TGC_TSmartCombo iUse;
	private TGC_TSmartCombo iColorStrategy;
	private JLabel iInkSetInfo;
	private JLabel iUseInfo;
	private JLabel iColorStrategyInfo;
	/**
	 * Maps use IDs to their translated labels for profile, noCMS and colorStrategy, so that a
	 * ticket's useCMS value can be shown as readable text.
	 */
	private HashMap<String, String> iUseInfoMap;
	/**
	 * Holds the ticket parameters from the last setDFETicketParameters call. While this is null,
	 * every "<dfe:FromDFETicket/>" option stays unresolved and is tested as the marker itself.
	 */
	private Map<String, Object> iDFETicketParameters = null;
	/**
	 * Holds the ticket's workflow type, where null means none. getColorStrategies treats null as
	 * dynamicWorkflow when the provider is a DFE_IDevCapsProvider2.
	 */
	private String iWorkflowType = null;
	/**
	 * Stays false until the first setDFEWorkflowType call, so that call only records the type and
	 * leaves public parameter support untouched.
	 */
	private boolean iWorkflowTypeInitialized = false;

	private DFE_TOptionsModel iModel;
	private DFE_IDevCapsProvider iProvider;
	private InkSetsProvider iInkSetsProvider;
	private ColorStrategiesProvider iColorStrategiesProvider;
	/**
	 * Kept as one instance so that removePropertyChangeListener drops exactly the listener added
	 * in ancestorAdded.
	 */
	private InkSetChangeHandler iInkSetChangeHandler;

	public DFE_TColorManagementTabPanel(DFE_TOptionsModel model, HashSet<String> filter, DFE_IDevCapsProvider dcp, T_TName nameWrapper, TGC_TParameterManager parameterManager) {
		super();
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 0, 0 ,0));

		iModel = model;
		// iProvider must be assigned before InkSetsProvider is built, because that constructor
		// reads the ink sets from it.
		iProvider = dcp;
		iInkSetChangeHandler = new InkSetChangeHandler();
		SN_TModel smartNames = new SN_TModel();
		smartNames.SetURLAllowed(false);
		smartNames.SetTName(nameWrapper);
		iInkSetsProvider = new InkSetsProvider();
		iInkSet = new TGC_TSmartCombo(model, "inkSet", iInkSetsProvider, nameWrapper);
		// The regex "." matches every character, so the label starts as wide as the longest ink
		// set name written in 'm's; for example, "CMYK" gives "(mmmm)".
		String lPlaceholder = "(" + iInkSetsProvider.getInkSetInfoPlaceholder().replaceAll(".", "m") + ")";
		iInkSetInfo = new JLabel(lPlaceholder);

		// Use IDs are noCMS, colorStrategy and then the external ticket choices. The labels run in
		// parallel, and the ticket choices serve as their own untranslated labels.
		Vector<String> uIDs = new Vector<String>(2+DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length);
		uIDs.add("noCMS");
		uIDs.add("colorStrategy");
		uIDs.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
		Vector<String> uLabels = new Vector<String>(uIDs.size());
		uLabels.add(Loc.translate("dfetaskpanel.choice.none"));
		uLabels.add(Loc.translate("dfetaskpanel.choice.colorstrategy"));
		uLabels.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
		// The capacity is 1 + 2: the profile entry plus the two fixed IDs. The loop bound,
		// uIDs.size() minus the ticket choice count, is also 2, so ticket choices never enter the
		// map.
		iUseInfoMap = new HashMap<String, String>(1+uIDs.size()-DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length);
		// lMaxLabelString ends as the longest of the profile, none and colorstrategy labels, and
		// it sizes the use info placeholder.
		String lMaxLabelString = Loc.translate("dfetaskpanel.choice.profile");
		iUseInfoMap.put("profile", lMaxLabelString);
		for (int ii=0; ii<uIDs.size()-DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length; ++ii) {
			String key = uIDs.get(ii);
			String value = uLabels.get(ii);
			iUseInfoMap.put(key, value);
			if (value.length() > lMaxLabelString.length()) {
				lMaxLabelString = value;
			}
		}
		iUse = new TGC_TSmartCombo(model, "useCMS", uIDs, uLabels.toArray(new String[uLabels.size()]), nameWrapper);
		lPlaceholder = "(" + lMaxLabelString.replaceAll(".", "m") + ")";
		iUseInfo = new JLabel(lPlaceholder);

		// Reuses the ink sets already fetched, so the strategy provider knows which names get a
		// per-ink-set lookup.
		iColorStrategiesProvider = new ColorStrategiesProvider(iInkSetsProvider.getInkSets());
		iColorStrategy = new TGC_TSmartCombo(model, "colorStrategy", iColorStrategiesProvider, nameWrapper);
		lPlaceholder = "(" + iColorStrategiesProvider.getColorStrategyInfoPlaceholder().replaceAll(".", "m") + ")";
		iColorStrategyInfo = new JLabel(lPlaceholder);

		iInkSet.setColumns(25);
		iUse.setColumns(25);
		iColorStrategy.setColumns(25);

		TGC_TParameterGroup lGroup = new TGC_TParameterGroup();
		TGC_TParameterBox lInkSet = new TGC_TParameterBox();
		lInkSet.add(iInkSet);
		lInkSet.add(Box.createHorizontalStrut(5));
		lInkSet.add(iInkSetInfo);
		TGC_TParameterBox lUse = new TGC_TParameterBox();
		lUse.add(iUse);
		lUse.add(Box.createHorizontalStrut(5));
		lUse.add(iUseInfo);
		TGC_TParameterBox lColorStrategy = new TGC_TParameterBox();
		lColorStrategy.add(iColorStrategy);
		lColorStrategy.add(Box.createHorizontalStrut(5));
		lColorStrategy.add(iColorStrategyInfo);
		TGC_TParameterContainer lInkSetRow = new TGC_TParameterContainer(lGroup, lInkSet, Loc.translate("dfetaskpanel.label.inkset"));
		TGC_TParameterContainer lUseRow = new TGC_TParameterContainer(lGroup, lUse, Loc.translate("dfetaskpanel.label.use"));
		TGC_TParameterContainer lColorStrategyRow = new TGC_TParameterContainer(lGroup, lColorStrategy, Loc.translate("dfetaskpanel.label.colorstrategy"));
		lInkSetRow.getLabel().setLabelFor(iInkSet);
		lUseRow.getLabel().setDisplayName(Loc.translate("dfetaskpanel.pp.use"));
		lUseRow.getLabel().setLabelFor(iUse);
		lColorStrategyRow.getLabel().setLabelFor(iColorStrategy);

		setBorder(BorderFactory.createEmptyBorder(8, 20, 20, 20));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(lInkSetRow);
		add(lUseRow);
		add(lColorStrategyRow);
		add(Box.createVerticalGlue());

		// The info labels ask look and feels that honour this client property to draw them in a
		// small size.
		iInkSetInfo.putClientProperty("JComponent.sizeVariant", "small");
		iUseInfo.putClientProperty("JComponent.sizeVariant", "small");
		iColorStrategyInfo.putClientProperty("JComponent.sizeVariant", "small");

		// ColorStrategyLocker decides whether the strategy row is locked, based on the use option
		// or on the ticket's useCMS value.
		parameterManager.addLocker(lColorStrategyRow, new ColorStrategyLocker());

		// The inkSet listener is attached only while the panel is in a displayed ancestor
		// hierarchy and is detached when it leaves.
		addAncestorListener(new AncestorHandler());
	}

	/**
	 * Refreshes the ink set and use combos first, then rebuilds the strategy choices, which depend
	 * on the current ink set.
	 */
	public void update() {
		iInkSet.update();
		iUse.update();
		updateColorStrategy();
	}

	public void BGFree() {
		iInkSet.BGFree(); iUse.BGFree(); iColorStrategy.BGFree();
	}

	void setDFEWorkflowType(String theTicketWorkflowType) {
		// A change is a switch between null and a value or between two unequal values; for
		// example, null to "dynamicWorkflow" counts as a change, while null to null does not.
		boolean lWorkflowTypeChanged = false;
		if (((iWorkflowType == null) && (theTicketWorkflowType != null)) ||
				((iWorkflowType != null) && !iWorkflowType.equals(theTicketWorkflowType))) {
			lWorkflowTypeChanged = true;
		}
		iWorkflowType = theTicketWorkflowType;
		// After the first call, a changed type with a public parameter on the strategy option
		// turns that combo's public parameter support off and back on.
		if (iWorkflowTypeInitialized) {
			if (lWorkflowTypeChanged &&
					iModel.getPublicParametersModel().getPublicParameter(iColorStrategy.getOptionName()) != null) {
				iColorStrategy.setAllowPublicParameterSupport(false);
				iColorStrategy.setAllowPublicParameterSupport(true);
			}
		} else {
			iWorkflowTypeInitialized = true;
		}
	}

	void setDFETicketParameters(Map<String, Object> theTicketParameters) {
		// Must be stored first, because both the info labels and the strategy lookup read
		// iDFETicketParameters.
		iDFETicketParameters = theTicketParameters;
		updateInfo();
		updateColorStrategy();
	}

	void updateInfo() {
		updateInkSetInfo();
		updateUseInfo();
		updateColorStrategyInfo();
	}

	private void updateInkSetInfo() {
		// Shows "(value)" only when the inkSet option is the ticket marker and ticket parameters
		// exist. Any other option, or a missing ticket value, clears the label.
		if ("<dfe:FromDFETicket/>".equals(iModel.getOption("inkSet")) && (iDFETicketParameters != null)) {
			Object value = iDFETicketParameters.get("inkSet");
			iInkSetInfo.setText(value == null ? "" : "("+value.toString()+")");
		} else {
			iInkSetInfo.setText("");
		}
	}

	private void updateUseInfo() {
		if ("<dfe:FromDFETicket/>".equals(iModel.getOption("useCMS")) && (iDFETicketParameters != null)) {
			Object value = iDFETicketParameters.get("useCMS");
			// The ticket's useCMS ID is shown through iUseInfoMap; for example, "colorStrategy"
			// shows the translated colorstrategy label in parentheses.
			iUseInfo.setText(value == null ? "" : "("+iUseInfoMap.get(value.toString())+")");
		} else {
			iUseInfo.setText("");
		}
	}

	private void updateColorStrategyInfo() {
		if ("<dfe:FromDFETicket/>".equals(iModel.getOption("colorStrategy")) && (iDFETicketParameters != null)) {
			Object value = iDFETicketParameters.get("colorStrategy");
			iColorStrategyInfo.setText(value == null ? "" : "("+value.toString()+")");
		} else {
			iColorStrategyInfo.setText("");
		}
	}

	private void updateColorStrategy() {
		// updateChoices re-reads ColorStrategiesProvider.getChoices for the current ink set and
		// workflow type before update refreshes the combo.
		iColorStrategy.updateChoices();
		iColorStrategy.update();
	}

	private class AncestorHandler implements AncestorListener {
		 public void ancestorAdded(AncestorEvent event) {
			 iModel.addPropertyChangeListener("inkSet", iInkSetChangeHandler);
		 }
		 public void ancestorRemoved(AncestorEvent evt) {
			 iModel.removePropertyChangeListener("inkSet", iInkSetChangeHandler);
		 }
		 public void ancestorMoved(AncestorEvent evt) {}
	}

	private class InkSetChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			// Ignores events while the model has no options, because the strategy lookup reads the
			// inkSet option from them.
			if (iModel.getOptions() == null) return;
			updateColorStrategy();
		}
	}

	private class ColorStrategyLocker implements TGC_ILocker {
		public boolean isLocked() {
			// The row is locked by default. For example, "noCMS" stays locked and "colorStrategy"
			// unlocks it. A marker with ticket useCMS "colorStrategy" also unlocks, while a marker
			// without ticket parameters is tested as the marker itself.
			boolean lLocked = true;
			String lValue = (String)iModel.getOption("useCMS");
			if ("<dfe:FromDFETicket/>".equals(lValue) && (iDFETicketParameters != null)) {
				lValue = (String)iDFETicketParameters.get("useCMS");
			}
			if ("colorStrategy".equals(lValue) || SmartName.ContainsTemplates(lValue)) {
				lLocked = false;
			}
			return lLocked;
		}
	}

	// Data provider for the ink set choices, including the external ticket choices.
	private class InkSetsProvider extends TGC_TSmartCombo.TAbstractDataProvider {
		private Collection<String> iInkSets;
		private Vector<String> iInkSetModel;
		private String iInkSetInfoPlaceholder;

		public InkSetsProvider() {
			// Ink sets are fetched once here, and no code in this panel refreshes this list
			// afterwards.
			iInkSets = iProvider.getInkSets();
			iInkSetModel = new Vector<String>(iInkSets);
			// The choice list holds the device ink sets followed by the external ticket choices.
			iInkSetModel.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
			// The placeholder becomes the longest ink set name, or stays empty when there are
			// none.
			iInkSetInfoPlaceholder = "";
			for (String line : iInkSets) {
				if (line.length() > iInkSetInfoPlaceholder.length()) {
					iInkSetInfoPlaceholder = line;
				}
			}
		}

		public Vector<?> getChoices(boolean localized) {
			// Returns the same shared vector whatever the localized flag is.
			return iInkSetModel;
		}
		public String[] getLocalizedChoices(boolean localized) {
			return iInkSetModel.toArray(new String[iInkSetModel.size()]);
		}
		public boolean isLocalized() {
			return false;
		}

		public boolean isRPC() {
			return true;
		}
		public String getRPCServer() {
			return "dfe";
		}
		public String getRPCMethod() {
			return "GetInkSets";
		}
		public Hashtable<String, Object> getRPCParameters() {
			Hashtable<String, Object> params = new Hashtable<String, Object>(2);
			// If reading the server or press ID throws, the stack trace is printed and the entries
			// gathered so far are returned, so P1 or P2 can be absent.
			try {
				params.put("P1", iModel.getDFEServer());
				params.put("P2", iModel.getPressID());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return params;
		}

		Collection<String> getInkSets() {
			return iInkSets;
		}
		String getInkSetInfoPlaceholder() {
			return iInkSetInfoPlaceholder;
		}
	}

	// Data provider for the color strategy choices of the selected ink set.
	private class ColorStrategiesProvider extends TGC_TSmartCombo.TAbstractDataProvider {
		/**
		 * Caches strategy names per ink set, kept separately for classic and dynamic lookups.
		 */
		private HashMap<String, Collection<String>> iInkSet2ColorStrategiesClassic;
		private HashMap<String, Collection<String>> iInkSet2ColorStrategiesDynamic;
		private String iColorStrategyInfoPlaceholder;
		/**
		 * Lazily filled lists of all strategies, used when the ink set is not one of the known
		 * names.
		 */
		private Collection<String> iAllColorStrategiesClassic = null;
		private Collection<String> iAllColorStrategiesDynamic = null;
		private HashSet<String> iAvailableInkSets;

		public ColorStrategiesProvider(Collection<String> theInkSets) {
			iInkSet2ColorStrategiesClassic = new HashMap<String, Collection<String>>(theInkSets.size());
			iInkSet2ColorStrategiesDynamic = new HashMap<String, Collection<String>>(theInkSets.size());
			iAvailableInkSets = new HashSet<String>(theInkSets);
			// The placeholder starts at 15 'm's, and only a longer strategy name replaces it.
			iColorStrategyInfoPlaceholder = "mmmmmmmmmmmmmmm"; // 15 characters
			// Runs a lookup while the outer panel's ticket parameters and workflow type are still
			// null, which also seeds the caches.
			Collection<String> lStrategyNames = getColorStrategies();
			if (lStrategyNames != null) {
				for (String line : lStrategyNames) {
					if (line.length() > iColorStrategyInfoPlaceholder.length()) {
						iColorStrategyInfoPlaceholder = line;
					}
				}
			}
		}

		public Vector<?> getChoices(boolean localized) {
			// Builds a fresh vector on each call: the strategies for the current ink set, or none
			// when the lookup gives null, followed by the external ticket choices.
			Vector<String> lReturn = new Vector<String>();
			Collection<String> lStrategies = getColorStrategies();
			if (lStrategies != null) {
				lReturn.addAll(lStrategies);
			}
			lReturn.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
			return lReturn;
		}

		public String[] getLocalizedChoices(boolean localized) {
			Vector<?> lReturn = getChoices(localized);
			return lReturn.toArray(new String[lReturn.size()]);
		}

		public boolean isLocalized() {
			return false;
		}

		public boolean isRPC() {
			return true;
		}

		public String getRPCServer() {
			return "dfe";
		}

		public String getRPCMethod() {
			return "GetColorStrategies";
		}

		public Hashtable<String, Object> getRPCParameters() {
			Hashtable<String, Object> params = new Hashtable<String, Object>(2);
			try {
				params.put("P1", iModel.getDFEServer());
				params.put("P2", iModel.getPressID());
				// P3 is sent only when a workflow type has been set.
				if (iWorkflowType != null) {
					params.put("P3", iWorkflowType);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return params;
		}

		String getColorStrategyInfoPlaceholder() {
			return iColorStrategyInfoPlaceholder;
		}

		// Converts the color strategies to their names; null stays null.
		private Collection<String> toStringCollection(Collection<? extends DFE_IColorStrategy> theColorStrategies) {
			if (theColorStrategies == null) {
				return null;
			}
			Collection<String> lReturn = new ArrayList<>(theColorStrategies.size());
			for (DFE_IColorStrategy lColorStrategy : theColorStrategies) {
				lReturn.add(lColorStrategy.getName());
			}
			return lReturn;
		}

		private Collection<String> getColorStrategies() {
			Collection<String> lReturn = null;
			String lColorSet = (String)iModel.getOption("inkSet");
			// Resolves the ticket marker to the ticket's inkSet value when ticket parameters
			// exist; otherwise the marker stays.
			if ("<dfe:FromDFETicket/>".equals(lColorSet) && (iDFETicketParameters != null)) {
				lColorSet = (String)iDFETicketParameters.get("inkSet");
			}
			String lWorkflowType = iWorkflowType;
			// With no workflow type, a DFE_IDevCapsProvider2 defaults to dynamicWorkflow, so the
			// dynamic cache is only ever filled for that type.
			if (lWorkflowType == null) {
				if (iProvider instanceof DFE_IDevCapsProvider2) {
					lWorkflowType = "dynamicWorkflow";
				}
			}
			// For a known ink set, the cached list is used. A null result is stored but still
			// counts as a miss, so the provider is asked again on the next call.
			if (iAvailableInkSets.contains(lColorSet)) {
				if ("dynamicWorkflow".equals(lWorkflowType) && (iProvider instanceof DFE_IDevCapsProvider2)) {
					lReturn = iInkSet2ColorStrategiesDynamic.get(lColorSet);
					if (lReturn == null) {
						lReturn = toStringCollection(((DFE_IDevCapsProvider2)iProvider).getColorStrategies(lColorSet, lWorkflowType));
						iInkSet2ColorStrategiesDynamic.put(lColorSet, lReturn);
					}
				} else {
					lReturn = iInkSet2ColorStrategiesClassic.get(lColorSet);
					if (lReturn == null) {
						lReturn = toStringCollection(iProvider.getColorStrategies(lColorSet));
						iInkSet2ColorStrategiesClassic.put(lColorSet, lReturn);
					}
				}
			} else if (!"<dfe:FromDFETicket/>".equals(lColorSet)) {
				if ("dynamicWorkflow".equals(lWorkflowType) && (iProvider instanceof DFE_IDevCapsProvider2)) {
					if (iAllColorStrategiesDynamic == null) {
						iAllColorStrategiesDynamic = toStringCollection(((DFE_IDevCapsProvider2)iProvider).getAllColorStrategies(lWorkflowType));
					}
					lReturn = iAllColorStrategiesDynamic;
				} else {
					if (iAllColorStrategiesClassic == null) {
						iAllColorStrategiesClassic = toStringCollection(iProvider.getAllColorStrategies());
					}
					lReturn = iAllColorStrategiesClassic;
				}
			}
			return lReturn;
		}
	}
}
