/*
 * Swing options panel that shows ten option panels as tabs and keeps them in step with two models.
 * The impose-proof, mock-up and tiling panels edit the impose model, the inks panel edits the ink
 * selection, and the rest edit the proof options model. update() refreshes every panel, then shows
 * or hides the merge tab and sets Registration from whether merging is enabled. launch() writes
 * each panel back. Property listeners re-run checkOptions on ImposeProof or LayerSelection
 * changes, and toggle the scale and separate-inks controls on Fit and Composite changes.
 */
package com.ralletor.bg.print.proof.fripproof.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpAdvancedPanel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TColorPanel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TExpGeneralPanel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TExpOptionsModel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TExpOutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TImposeProofOptionsPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPreRipPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Groups in one class all option panels + a grouping panel
 */
public class IFRPPROOF_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener {

	// the grouping panel
	protected JTabbedPane iTabGroup;

	// the option panels
	protected FRPProof_TExpGeneralPanel iGeneralPanel;

	protected FRPGen_TExpAdvancedPanel iAdvancedPanel;

	protected FRPProof_TExpOutputPanel iOutputPanel;

	protected TGC_InkPanel iInksPanel;

	protected TGC_TMergePanel iMergePanel;

	protected TGC_TPreRipPanel iPreRipPanel;

	protected TGC_TIMPTilingPanel iTilingPanel;

	protected TGC_TImposeProofOptionsPanel iImposeProofPanel;

	protected TGC_TMockUpPanel iMockUpPanel;

	protected FRPProof_TColorPanel iColorPanel;

	// the model is of the same type for all
	private IFRPPROOF_TOptionsModel iModel = (IFRPPROOF_TOptionsModel) getModel();

	/**
	 * Proof options model held by that model; the general, advanced, merge, pre-RIP, output and
	 * color panels all edit it.
	 */
	private FRPProof_TExpOptionsModel iGRSModel = (FRPProof_TExpOptionsModel) (Object) iModel.GetGRSModel();

	/**
	 * constructor
	 */
	public IFRPPROOF_TOptionsPanel() {
		super(new IFRPPROOF_TOptionsModel());
		// Routes impose-model events to propertyChange, which reacts only to ImposeProof and
		// LayerSelection.
		iModel.getIMP2GRSModel().addPropertyChangeListener(this);

		iGRSModel.addPropertyChangeListener("Fit", new Fitlistener());
		iGRSModel.addPropertyChangeListener("Composite", new Complistener());

		// The localization databases are added before layoutOnPanel calls Loc.translate for the
		// tab captions.
		Loc.addDatabase("FRPGen");
		Loc.addDatabase("FRPProof");

		Loc.addDatabase("tgc");
		Loc.addDatabase("FlexProof");

		iGeneralPanel = new FRPProof_TExpGeneralPanel(iGRSModel, true, true);
		iGeneralPanel.enableDistFromFile(false);

		// no distortion in IFRPPROOF
		iGeneralPanel.setDistortionVisible(false);
		// Auto-rotate starts off, and update turns it off again on every refresh.
		iGeneralPanel.setAutoRotate(false);

		iAdvancedPanel = new FRPGen_TExpAdvancedPanel(iGRSModel, false);

		iImposeProofPanel = new TGC_TImposeProofOptionsPanel(iModel.getIMP2GRSModel(), iModel.getIMP2GRSModel(), iModel
				.getIMP2GRSModel());
		iMockUpPanel = new TGC_TMockUpPanel(iModel.getIMP2GRSModel());
		iTilingPanel = new TGC_TIMPTilingPanel(iModel.getIMP2GRSModel());

		// the Inks panel
		iInksPanel = new TGC_InkPanel(iModel.getInkSelection(), "InkSelection", true, true, true, false);
		// Inks come from the inputs and cannot be edited here. Separate inks start disabled and
		// are later set by update and Complistener.
		iInksPanel.addPlugin(this.getModel().GetIMPPlugIn());
		iInksPanel.setInksFromInputs(true);
		iInksPanel.setInkEditable(false);
		iInksPanel.setScreeningEditable(false);
		iInksPanel.setInkTypeEditable(false);
		iInksPanel.setOptionsVisible(true, false, true, true, true);
		iInksPanel.setHideTechsOptionDefault(false);
		iInksPanel.setSeparateInksEnabled(false);
		iInksPanel.setIsLicensed(true);
		iInksPanel.setMergeType(TGC_InkTableModel.EMergeType.ALL_INKS);

		iMergePanel = new TGC_TMergePanel(iGRSModel);

		iPreRipPanel = new TGC_TPreRipPanel(iGRSModel);

		iOutputPanel = new FRPProof_TExpOutputPanel(iGRSModel);
		iColorPanel = new FRPProof_TColorPanel(iGRSModel);

		iTabGroup = new JTabbedPane();

		// Runs last because it needs iTabGroup and every panel created above.
		layoutOnPanel();
	}

	/**
	 * add a tab <HR>
	 * 
	 * @param caption :
	 *            String, title of the tab
	 * @param outPanel :
	 *            JPanel, the options panel in the Grouping panel
	 * @return JPanel, the grouping panel
	 */
	private JPanel addTab(String caption, JPanel outPanel) {
		// The wrapper panel, not the options panel, becomes the tab component; update relies on
		// this when it reinserts iMergePanel.getParent().
		JPanel innerPanel = new JPanel(new BorderLayout());
		innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		innerPanel.setOpaque(false);
		// Both panels are made non-opaque so the tab background shows through.
		outPanel.setOpaque(false);

		innerPanel.add("Center", outPanel);
		iTabGroup.addTab(caption, innerPanel);
		return innerPanel;
	}

	/**
	 * layout all the objects in the grouping panel <HR>
	 */
	private void layoutOnPanel() {
		addTab(Loc.translate("tgc.tab.general"), iGeneralPanel);
		addTab(Loc.translate("tgc.tab.advanced"), iAdvancedPanel);

		addTab(Loc.translate("tgc.tab.inks"), iInksPanel);

		addTab(TGC_TImposeProofOptionsPanel.CaptionForTab(), iImposeProofPanel);
		addTab(TGC_TMockUpPanel.CaptionForTab(), iMockUpPanel);

		addTab(TGC_TMergePanel.CaptionForTab(), iMergePanel);

		addTab(TGC_TPreRipPanel.CaptionForTab(), iPreRipPanel);

		addTab(TGC_TIMPTilingPanel.CaptionForTab(), iTilingPanel);

		addTab(Loc.translate("tgc.tab.output"), iOutputPanel);
		addTab(Loc.translate("tgc.tab.color"), iColorPanel);

		setLayout(new BorderLayout());
		add("Center", iTabGroup);
	}

	/**
	 * need to overload this for take into account inks, ... <HR>
	 */
	public void update() {
		try {
			iGeneralPanel.update();
			iAdvancedPanel.update();
			iInksPanel.update();
			iMergePanel.update();
			iPreRipPanel.update();
			iOutputPanel.update();

			iImposeProofPanel.update();
			iTilingPanel.update();
			iMockUpPanel.update();
			iColorPanel.update();

			// This one flag drives the merge tab, the separate-inks setting and Registration.
			boolean mergingEnabled = iGRSModel.mergingEnabled();

			// A negative index means the merge tab is not currently shown.
			int i = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
			if (mergingEnabled && i < 0) {
				// Reinserts the wrapper from addTab at index 3, right after the inks tab. Removing
				// the tab detaches only the wrapper from the tab pane, so the merge panel is still
				// inside it.
				iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null, iMergePanel.getParent(), "", 3);
			}

			if (!mergingEnabled && i >= 0) {
				iTabGroup.removeTabAt(i);
				// Merge is forced off when its tab is hidden, so options that cannot be seen do
				// not stay active.
				iGRSModel.setOption("Merge", Boolean.FALSE);

			}

			// Complistener also writes this setting; whichever runs last decides it.
			iInksPanel.setSeparateInksEnabled(mergingEnabled);

			if (!mergingEnabled) {
				// Without merging, Registration is cleared with the null sentinel; with merging,
				// it is set to "N".
				iGRSModel.setOption("Registration", BG_TAnyNull.sInstance);
			} else {
				iGRSModel.setOption("Registration", "N");
			}

			iGeneralPanel.setAutoRotate(false);

			try {
				// Any failure reading Fit, such as a missing or non-Boolean value, falls back to
				// leaving scale enabled.
				if ((Boolean) iGRSModel.getOption("Fit") == true) {
					iGeneralPanel.setScaleEnabled(false);
				} else {
					iGeneralPanel.setScaleEnabled(true);
				}
			} catch (Exception e) {
				iGeneralPanel.setScaleEnabled(true);
			}

			// Runs after any merge-tab change because checkOptions finds tabs by caption.
			checkOptions();
		} catch (TGC_EDispatcherNotRunning ex) {
			// Each failure is reported through Msg.error using the exception's mnemonic and its
			// arguments. Any other Throwable is reported with its text.
			ex.printStackTrace();
			Msg.error(this, ex.getMnemonic(), new Object[] { ex.getDispatcherNode(), ex.getInfoPort() });
		} catch (TGC_EFripInfoException fex) {
			fex.printStackTrace();
			Msg.error(this, fex.getMnemonic(), new Object[] { fex.getKey(), fex.getReason() });
		} catch (Throwable e) {
			e.printStackTrace();
			Msg.error(this, "IFRPPROOF_TOptionsPanel.update:" + e.toString(), new Object[] {});
		}
	}

	/**
	 * no problem with inks ... <HR>
	 */
	public void launch() {
		try {
			iGeneralPanel.launch();
			iAdvancedPanel.launch();
			// The inks panel is written back with save() rather than launch().
			iInksPanel.save();
			iMergePanel.launch();
			iPreRipPanel.launch();
			iOutputPanel.launch();

			iImposeProofPanel.launch();
			iTilingPanel.launch();
			iMockUpPanel.launch();
			iColorPanel.launch();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-checks the options when the impose proof option or the layer
	 * selection changes.
	 */
	public void propertyChange(PropertyChangeEvent ev) {
		String propName = ev.getPropertyName();
		try {

			// ImposeProof and LayerSelection both lead to checkOptions; every other property is
			// ignored.
			if (propName.equals("ImposeProof")) {
				checkOptions();
				return;
			}

			if (propName.equals("LayerSelection") == false) {
				return;
			}

			checkOptions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPackable() {
		return true;
	}

	/*
	 * displays imposeproof options that are appropriate
	 */
	private void checkOptions() {
		// Impose proof on hides rotation and disables the tiling tab. The mock-up tab is enabled
		// only while trim boxes are selected.
		Boolean imposeProof = (Boolean) iModel.getIMP2GRSModel().getImposeProofOption("ImposeProof");

		iGeneralPanel.setRotateVisible(!imposeProof.booleanValue());

		// check the various options required by the base imposeproof plugin

		// tiling panel
		int tileIndex = iTabGroup.indexOfTab(TGC_TIMPTilingPanel.CaptionForTab());
		// Only the merge tab is ever removed, so the tiling and mock-up captions are always found.
		iTabGroup.setEnabledAt(tileIndex, !imposeProof.booleanValue());

		// mockup panel
		int mockUpIndex = iTabGroup.indexOfTab(TGC_TMockUpPanel.CaptionForTab());
		iTabGroup.setEnabledAt(mockUpIndex, iModel.getIMP2GRSModel().isTrimBoxesSelected());

	}

	/**
	 * Repeats the Fit check from update but has no exception fallback, so a failure here
	 * propagates to the code that fires the event.
	 */
	private class Fitlistener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent ev) {
			if ((Boolean) iGRSModel.getOption("Fit") == true) {
				iGeneralPanel.setScaleEnabled(false);
			} else {
				iGeneralPanel.setScaleEnabled(true);
			}
		}
	}

	private class Complistener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent ev) {
			// A Composite value of 0 enables separate inks; any other value disables them.
			if (((BG_TUInt32) iGRSModel.getOption("Composite")).intValue() == 0) {
				iInksPanel.setSeparateInksEnabled(true);
			} else {
				iInksPanel.setSeparateInksEnabled(false);
			}
		}
	}

}
