/*
 * Shows proof export options as tabs over one shared options model. The constructor registers the
 * localization databases, builds each subpanel on the model, listens for Fit and Composite
 * changes, and lays out the tabs. update() copies screen values into the model panel by panel,
 * then shows or hides the merge tab and sets the Registration, separate-inks and scale settings to
 * match. launch() passes the launch on to each subpanel. Errors in either are printed, and update
 * also reports them through Msg.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TDefaultInkSelection;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpAdvancedPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPreRipPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class FRPProof_TExpOptionsPanel extends TGF_TAbstractOptionsPanel {

	private static final long serialVersionUID = 1L;
	protected JTabbedPane iTabGroup;

	protected FRPProof_TExpGeneralPanel iGeneralPanel;
	protected TGC_InkPanel iInksPanel;
	protected FRPGen_TExpAdvancedPanel iAdvancedPanel;
	protected TGC_TPreRipPanel iPreRipPanel;
	protected FRPProof_TExpOutputPanel iOutputPanel;
	protected FRPProof_TColorPanel iColorPanel;
	protected FRPProof_TVerificationPanel iVerificationPanel;
	protected TGC_TMergePanel iMergePanel;

	/**
	 * Taken from getModel() after super, so it is the base panel's model; every subpanel is built
	 * on it.
	 */
	protected FRPProof_TExpOptionsModel iOptionsModel;

	/** Creates a new instance of FRPProof_TExpOptionsPanel */
	public FRPProof_TExpOptionsPanel() {
		this(new FRPProof_TExpOptionsModel());
	}

	/** Creates a new instance of FRPProof_TExpOptionsPanel */
	public FRPProof_TExpOptionsPanel(FRPProof_TExpOptionsModel options) {
		super(options);

		iOptionsModel = (FRPProof_TExpOptionsModel) getModel();

		// Registered before layoutOnPanel calls Loc.translate for the tab titles.
		Loc.addDatabase("FRPGen");
		Loc.addDatabase("FRPProof");
		Loc.addDatabase("tgc");
		Loc.addDatabase("FlexProof");
		Loc.addDatabase("imposesm");

		iGeneralPanel = new FRPProof_TExpGeneralPanel(iOptionsModel, true, true);
		iGeneralPanel.setDistortionVisible(false);
		iGeneralPanel.setAutoRotate(false);

		iAdvancedPanel = new FRPGen_TExpAdvancedPanel(iOptionsModel, false);

		iInksPanel = createSeparationPanel();

		iInksPanel.setOptionsVisible(true, false, true, true, true);
		iInksPanel.setHideTechsOptionDefault(false);
		iInksPanel.setSeparateInksEnabled(false);

		iMergePanel = new TGC_TMergePanel(iOptionsModel);
		
		iPreRipPanel = new TGC_TPreRipPanel(iOptionsModel);

		iOutputPanel = new FRPProof_TExpOutputPanel(iOptionsModel);

		iColorPanel = new FRPProof_TColorPanel(iOptionsModel);

		iVerificationPanel = new FRPProof_TVerificationPanel(iOptionsModel);

		iTabGroup = new JTabbedPane();
		// Keeps scale and separate-inks enablement in step with the model between update calls.
		iOptionsModel.addPropertyChangeListener("Fit", new Fitlistener());
		iOptionsModel.addPropertyChangeListener("Composite", new Complistener());

		layoutOnPanel();

	}

	/**
	 * Wraps each subpanel in a see-through BorderLayout panel with a 5-pixel border. The tab order
	 * is general, inks, advanced, merge, prepress, output, color, verification.
	 */
	protected void layoutOnPanel() {

		JPanel generalwrapper = new JPanel(new BorderLayout());
		generalwrapper.setOpaque(false);
		generalwrapper.setBorder(new EmptyBorder(5, 5, 5, 5));
		generalwrapper.add(BorderLayout.CENTER, iGeneralPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.general"), null, generalwrapper, "General Options");

		JPanel inkswrapper = new JPanel(new BorderLayout());
		inkswrapper.setOpaque(false);
		inkswrapper.setBorder(new EmptyBorder(5, 5, 5, 5));
		inkswrapper.add(BorderLayout.CENTER, iInksPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.inks"), inkswrapper);

		JPanel advancedwrapper = new JPanel(new BorderLayout());
		advancedwrapper.setOpaque(false);
		advancedwrapper.setBorder(new EmptyBorder(5, 5, 5, 5));
		advancedwrapper.add(BorderLayout.CENTER, iAdvancedPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.advanced"), advancedwrapper);

		JPanel mergewrapper = new JPanel(new BorderLayout());
		mergewrapper.setOpaque(false);
		mergewrapper.setBorder(new EmptyBorder(5, 5, 5, 5));
		mergewrapper.add(BorderLayout.CENTER, iMergePanel);
		iTabGroup.addTab(TGC_TMergePanel.CaptionForTab(), mergewrapper);

		JPanel prepressWrapper = new JPanel(new BorderLayout());
		prepressWrapper.setOpaque(false);
		prepressWrapper.setBorder(new EmptyBorder(5, 5, 5, 5));
		prepressWrapper.add(BorderLayout.CENTER, iPreRipPanel);
		iTabGroup.addTab(TGC_TPreRipPanel.CaptionForTab(), prepressWrapper);

		JPanel outputwrapper = new JPanel(new BorderLayout());
		outputwrapper.setOpaque(false);
		outputwrapper.setBorder(new EmptyBorder(5, 5, 5, 5));
		outputwrapper.add(BorderLayout.CENTER, iOutputPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.output"), outputwrapper);
		
		JPanel colorwrapper = new JPanel(new BorderLayout());
		colorwrapper.setOpaque(false);
		colorwrapper.setBorder(new EmptyBorder(5, 5, 5, 5));
		colorwrapper.add(BorderLayout.CENTER, iColorPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.color"), colorwrapper);

		JPanel verificationwrapper = new JPanel(new BorderLayout());
		verificationwrapper.setOpaque(false);
		verificationwrapper.setBorder(new EmptyBorder(5, 5, 5, 5));
		verificationwrapper.add(BorderLayout.CENTER, iVerificationPanel);
		iTabGroup.addTab(FRPProof_TVerificationPanel.CaptionForTab(), verificationwrapper);

		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, iTabGroup);

		// the merge tab stays hidden until update() finds merging enabled
		int iTabIndex2 = -1;
		iTabIndex2 = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
		iTabGroup.removeTabAt(iTabIndex2);
	}

	protected TGC_InkPanel createSeparationPanel() {
		FRPGen_TDefaultInkSelection theSepSelection = new FRPGen_TDefaultInkSelection(iOptionsModel, "InkSelection", null, null);
		TGC_InkPanel theInkPanel = new TGC_InkPanel(theSepSelection, "InkSelection", true, true, true, false);
		theInkPanel.setOpaque(false);
		theInkPanel.addPlugin(getModel().GetGrxPlugIn());
		theInkPanel.addPlugin(getModel().GetIMPPlugIn());
		theInkPanel.setInksFromInputs(true);
		theInkPanel.setInkEditable(false);
		theInkPanel.setScreeningEditable(false);
		theInkPanel.setInkTypeEditable(false);
		theInkPanel.setIsLicensed(true);
		theInkPanel.setMergeType(TGC_InkTableModel.EMergeType.ALL_INKS);
		return theInkPanel;
	}

	/**
	 * Copies the screen values in the model and applies depending on the data
	 * in the model.
	 */
	public void update() {
		try {
			iGeneralPanel.update();
			iAdvancedPanel.update();
			
			iInksPanel.update();
			iMergePanel.update();
			iPreRipPanel.update();
			iOutputPanel.update();
			iColorPanel.update();
			iVerificationPanel.update();
			
			boolean mergingenabled = iOptionsModel.mergingEnabled();
			int iTabIndex = -1;

			iTabIndex = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());

			if (mergingenabled && iTabIndex < 0) {

				// Index 3 puts the merge tab back after advanced, where layoutOnPanel first placed
				// it.
				iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null, iMergePanel.getParent(), "", 3);
			}

			if (!mergingenabled && iTabIndex >= 0) {
				iTabGroup.removeTabAt(iTabIndex);
				// Hiding the tab also turns merging off in the model.
				iOptionsModel.setOption("Merge", Boolean.FALSE);
			}
			iInksPanel.setSeparateInksEnabled(mergingenabled);

			// Registration is any-null without merging and "N" with it.
			if (!mergingenabled) {
				iOptionsModel.setOption("Registration", BG_TAnyNull.sInstance);
			} else {
				iOptionsModel.setOption("Registration", "N");
			}
			
			iGeneralPanel.setAutoRotate(false);

			// A Fit value that is missing or not a Boolean throws here, and the catch enables
			// scaling.
			try {

				if (((Boolean) iOptionsModel.getOption("Fit")).booleanValue()) {
					iGeneralPanel.setScaleEnabled(false);
				} else {
					iGeneralPanel.setScaleEnabled(true);
				}

			} catch (Exception e) {
				iGeneralPanel.setScaleEnabled(true);
			}

		} catch (TGC_EDispatcherNotRunning error) {
			error.printStackTrace();
			Msg.error(this, error.getMnemonic(), new Object[] { error.getDispatcherNode(), error.getInfoPort() });

		} catch (TGC_EFripInfoException error) {
			error.printStackTrace();
			Msg.error(this, error.getMnemonic(), new Object[] { error.getKey(), error.getReason() });
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			Msg.error(this, "FRPProof_TExpOptionsPanel.update:" + throwable.toString(), new Object[0]);
		}
	}

	public boolean isPackable() {
		return true;
	}

	/**
	 * The inks panel is saved rather than launched. The first exception stops the remaining panels
	 * and is only printed.
	 */
	public void launch() {
		try {
			iGeneralPanel.launch();
			iAdvancedPanel.launch();
			
			iInksPanel.save();
			iMergePanel.launch();
			iPreRipPanel.launch();
			iOutputPanel.launch();
			iColorPanel.launch();
			iVerificationPanel.launch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same Fit rule as update but has no catch, so a Fit value that is not a Boolean
	 * throws from the listener.
	 */
	private class Fitlistener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent pce) {
			if (((Boolean) iOptionsModel.getOption("Fit")).booleanValue()) {
				iGeneralPanel.setScaleEnabled(false);
			} else {
				iGeneralPanel.setScaleEnabled(true);
			}

		}

	}

	private class Complistener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			// Composite 0 enables separate inks and any other value disables them; update also
			// sets this from mergingEnabled, and whichever runs last wins.
			if (((BG_TUInt32) iOptionsModel.getOption("Composite")).intValue() == 0)
				iInksPanel.setSeparateInksEnabled(true);

			else
				iInksPanel.setSeparateInksEnabled(false);
		}

	}

}
