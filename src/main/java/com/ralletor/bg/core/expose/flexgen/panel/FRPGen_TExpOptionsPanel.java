/*
 * Builds an options editor that puts five sub-panels (general, inks, advanced, merge and pre-RIP)
 * into a tabbed pane, all bound to one options model. Each constructor registers a change listener
 * on the model, loads translation databases, creates every sub-panel and only then lays them out.
 * The listener and update keep the ink panel's dot shape in step with the Dotshape option, and the
 * listener turns Merge off when the two distortion values differ. update, unscreenedUpdate and
 * launch fan out to each sub-panel in turn and report failures through message boxes or printed
 * stack traces.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModelTIFF;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPreRipPanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Expose options dialog
 */
public abstract class FRPGen_TExpOptionsPanel extends TGF_TAbstractOptionsPanel {

	private static final long	serialVersionUID	= 1L;
	/**
	 * Filled by layoutOnPanel, so it has to be created before that call.
	 */
	protected JTabbedPane iTabGroup;
	protected FRPGen_TExpSetterGeneralPanel iGeneralPanel;
	protected FRPGen_TExpAdvancedPanel iAdvancedPanel;
	protected FRPGen_TExpOutputPanel iOutputPanel;
	protected TGC_InkPanel iInksPanel;
	protected TGC_TMergePanel iMergePanel;
	protected TGC_TPreRipPanel iPreRipPanel;

	// Reacts to dot shape and distortion changes
	private class ExpOptionsPropertyChangeListener implements PropertyChangeListener {
		public ExpOptionsPropertyChangeListener() {
		}

		/**
		 * A null property name is treated like a Dotshape change. For either distortion property,
		 * both values are re-read from the model, and null or "*" counts as 1.0. For example, top
		 * "1.002" and down "*" give 1.002 against 1.0; these differ, so Merge is switched off if
		 * it was on. Any exception is only printed, such as a distortion string that is not a
		 * number or a Merge option that is not a Boolean.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			String propertyName = event.getPropertyName();
			try {
				if (propertyName == null || propertyName.equals("Dotshape")) {
					forceDotshape();
				}else if("HDownDistortion".equals(propertyName) || "HTopDistortion".equals(propertyName)){
					Object topDistortionStr = getModel().getOption("HTopDistortion");
					Object downDistortionStr = getModel().getOption("HDownDistortion");
					Double top = 1.0;
					Double down = 1.0;
					if(topDistortionStr != null && !topDistortionStr.toString().equalsIgnoreCase("*")){
						top = Double.valueOf(topDistortionStr.toString());
					}
					if(downDistortionStr != null && !downDistortionStr.toString().equalsIgnoreCase("*")){
						down = Double.valueOf(downDistortionStr.toString());
					}
					Boolean merge = ((Boolean)getModel().getOption("Merge")).booleanValue();
					// Double.equals compares exact values, so even a tiny difference counts as a
					// mismatch.
					if(!top.equals(down) && merge){
						// set the unchecked options on UI
						getModel().setOption("Merge", false);
						Msg.warning(iGeneralPanel, Loc.translate("frpgen.error.TrapDistortionError"), new Object[0]);
						// set again after showing the message box
						getModel().setOption("Merge", false);
						// Refreshes the merge tab so its controls show the cleared Merge option.
						iMergePanel.update();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// The constructor
	public FRPGen_TExpOptionsPanel() {
		this(new FRPGen_TExpOptionsModel());
	}

	/**
	 * Constructor for TIFF export.
	 */
	public FRPGen_TExpOptionsPanel(FRPGen_TExpTIFFOptionsModel aModel) {
		super(aModel);
		// Only Dotshape is listened to here, so distortion changes never clear Merge on this path.
		// Every sub-panel except the ink panel is bound to the wrapped model from getGRSModel().
		// createInkPanel instead reads the panel's own model.
		aModel.addPropertyChangeListener("Dotshape", new ExpOptionsPropertyChangeListener());
		Loc.addDatabase("FRPGen");
		Loc.addDatabase("tgc");
		Loc.addDatabase("imposesm");

		iGeneralPanel = new FRPGen_TExpSetterGeneralPanel((FRPGen_TExpOptionsModel)aModel.getGRSModel());
		iAdvancedPanel = new FRPGen_TExpAdvancedPanel((FRPGen_TExpOptionsModel)aModel.getGRSModel());
		iInksPanel = createInkPanel();
		iInksPanel.setMergeType(TGC_InkTableModel.EMergeType.SIMILAR_INKS);
		iInksPanel.setOptionsVisible(true, false, false, true);
		iInksPanel.setHideTechsOptionDefault(true);
		iInksPanel.setSeparateInksEnabled(true);
		iMergePanel = new TGC_TMergePanel((FRPGen_TExpOptionsModel)aModel.getGRSModel());
		iPreRipPanel = new TGC_TPreRipPanel((FRPGen_TExpOptionsModel)aModel.getGRSModel());

		// layoutOnPanel adds every sub-panel to this pane, so the pane and all sub-panels must
		// exist before the call.
		iTabGroup = new JTabbedPane();
		layoutOnPanel();

		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Construction done.");
	}

	// The constructor
	public FRPGen_TExpOptionsPanel(FRPGen_TExpOptionsModel aModel) {
		super(aModel);
		ExpOptionsPropertyChangeListener l = new ExpOptionsPropertyChangeListener();
		aModel.addPropertyChangeListener("Dotshape", l);
		aModel.addPropertyChangeListener("HDownDistortion", l);
		aModel.addPropertyChangeListener("HTopDistortion", l);
		Loc.addDatabase("FRPGen");
		Loc.addDatabase("tgc");

		iGeneralPanel = new FRPGen_TExpSetterGeneralPanel(aModel);
		iAdvancedPanel = new FRPGen_TExpAdvancedPanel(aModel);
		iInksPanel = createInkPanel();
		iInksPanel.setMergeType(TGC_InkTableModel.EMergeType.SIMILAR_INKS);
		iInksPanel.setOptionsVisible(true, false, false, true);
		iInksPanel.setHideTechsOptionDefault(true);
		iInksPanel.setSeparateInksEnabled(true);
		iMergePanel = new TGC_TMergePanel(aModel);
		iPreRipPanel = new TGC_TPreRipPanel(aModel);

		iTabGroup = new JTabbedPane();
		layoutOnPanel();

		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Construction done.");
	}

	/**
	 * The constructor
	 * @param aModel
	 * @param ait show all ink types and merge all inks
	 */
	public FRPGen_TExpOptionsPanel(FRPGen_TExpOptionsModel aModel, boolean ait) {
		super(aModel);
		ExpOptionsPropertyChangeListener l = new ExpOptionsPropertyChangeListener();
		aModel.addPropertyChangeListener("Dotshape", l);
		aModel.addPropertyChangeListener("HDownDistortion", l);
		aModel.addPropertyChangeListener("HTopDistortion", l);
		Loc.addDatabase("FRPGen");
		Loc.addDatabase("tgc");

		iGeneralPanel = new FRPGen_TExpSetterGeneralPanel(aModel);
		iAdvancedPanel = new FRPGen_TExpAdvancedPanel(aModel);
		iInksPanel = createInkPanel();
		// With ait set, the ink panel uses ALL_INKS merging and a different set of visible
		// options, and it does not hide the techs option by default. Otherwise it is set up
		// exactly as in the single-argument constructor.
		if (ait) {
			iInksPanel.setOptionsVisible(true, false, true, false);
			iInksPanel.setHideTechsOptionDefault(false);
			iInksPanel.setMergeType(TGC_InkTableModel.EMergeType.ALL_INKS);
		} else {
			iInksPanel.setOptionsVisible(true, false, false, true);
			iInksPanel.setHideTechsOptionDefault(true);
			iInksPanel.setMergeType(TGC_InkTableModel.EMergeType.SIMILAR_INKS);
		}
		iMergePanel = new TGC_TMergePanel(aModel);
		iPreRipPanel = new TGC_TPreRipPanel(aModel);

		iTabGroup = new JTabbedPane();
		layoutOnPanel();

		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Construction done.");
	}

	/**
	 * Wraps each sub-panel in a transparent BorderLayout panel with a 5-pixel empty border and
	 * adds it as a tab. Only the general tab gets a tooltip. The merge and pre-RIP captions come
	 * from their panel classes rather than from Loc.
	 */
	private void layoutOnPanel() {
		// General
		JPanel generalPanel = new JPanel(new BorderLayout());
		generalPanel.setOpaque(false);
		generalPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		generalPanel.add("Center", iGeneralPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.general"), null, generalPanel, "General Options");

		// Inks
		JPanel inkPanel = new JPanel(new BorderLayout());
		inkPanel.setOpaque(false);
		inkPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		inkPanel.add("Center", iInksPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.inks"), inkPanel);

		// Advanced
		JPanel advancedPanel = new JPanel(new BorderLayout());
		advancedPanel.setOpaque(false);
		advancedPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		advancedPanel.add("Center", iAdvancedPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.advanced"), advancedPanel);

		// Merge
		JPanel mergePanel = new JPanel(new BorderLayout());
		mergePanel.setOpaque(false);
		mergePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		mergePanel.add("Center", iMergePanel);
		iTabGroup.addTab(TGC_TMergePanel.CaptionForTab(), mergePanel);

		// Pre-RIP
		JPanel preRipPanel = new JPanel(new BorderLayout());
		preRipPanel.setOpaque(false);
		preRipPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		preRipPanel.add("Center", iPreRipPanel);
		iTabGroup.addTab(TGC_TPreRipPanel.CaptionForTab(), preRipPanel);
	}

	/**
	 * Builds the ink table bound to the InkSelection option. If casting the model to
	 * TGC_TDeviceOutputOptionsModel throws ClassCastException, the TIFF ink selection and TIFF
	 * model type are used instead; any other failure reaches the constructor. Inks come from the
	 * inputs, and of ink, ink type and screening only screening is editable. It runs during
	 * construction, before layoutOnPanel, and subclasses may override it.
	 */
	protected TGC_InkPanel createInkPanel() {
		TGC_InkPanel panel = null;
		try {
			FRPGen_TDefaultInkSelection inkModel = new FRPGen_TDefaultInkSelection(
					(TGC_TDeviceOutputOptionsModel) getModel(), "InkSelection", null, null);
			panel = new TGC_InkPanel(inkModel, "InkSelection", true, true, true, false);
		} catch (ClassCastException e) {
			FRPGen_TDefaultInkSelectionTIFF inkModel = new FRPGen_TDefaultInkSelectionTIFF(
					(TGC_TDeviceOutputOptionsModelTIFF) getModel(), "InkSelection", null, null);
			panel = new TGC_InkPanel(inkModel, "InkSelection", true, true, true, false);
		}
		panel.addPlugin(getModel().GetGrxPlugIn());
		panel.addPlugin(getModel().GetIMPPlugIn());
		panel.setInksFromInputs(true);
		panel.setInkEditable(false);
		panel.setScreeningEditable(true);
		panel.setInkTypeEditable(false);
		panel.setIsLicensed(true);
		panel.setMarkChanged(true);
		panel.setOpaque(false);
		return panel;
	}

	public boolean isPackable() {
		return true;
	}

	/**
	 * Refreshes the sub-panels in sequence, so a failure skips the rest. A stopped dispatcher is
	 * reported with the output name, node and info port. A TGC_EFripInfoException is reported with
	 * its key and reason, and anything else with its toString text.
	 */
	public void update() {
		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Update started.");

		try {
			// Update all the panels
			iGeneralPanel.update();
			iAdvancedPanel.update();
			iInksPanel.update();
			iMergePanel.update();
			iPreRipPanel.update();

			// Forcing runs after iInksPanel.update(), so the forced value and the editing lock are
			// applied last. A null or "job" value leaves the ink panel as the refresh left it.
			String dotShape = (String) getModel().getOption("Dotshape");
			if (dotShape != null && !dotShape.equalsIgnoreCase("job")) {
				forceDotshape();
			}
		} catch (TGC_EDispatcherNotRunning ex) {
			ex.printStackTrace();
			Msg.error(this, "Dispatcher " + getModel().getOutputName() + ": " + ex.getMnemonic(), new Object[] {
					ex.getDispatcherNode(), ex.getInfoPort() });
		} catch (TGC_EFripInfoException e) {
			e.printStackTrace();
			Msg.error(this, e.getMnemonic(), new Object[] { e.getKey(), e.getReason() });
		} catch (Throwable e) {
			e.printStackTrace();
			Msg.error(this, "FRPGen_TExpOptionsPanel.update:" + e.toString(), new Object[0]);
			TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Update done.");
		}
	}

	/**
	 * Like update, but the general panel takes its unscreened path and the ink panel's screening
	 * is made non-editable after its refresh. Dotshape is not re-applied, and the dispatcher error
	 * omits the output name.
	 */
	public void unscreenedUpdate() {
		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Update started.");

		try {
			// Update the general panel
			iGeneralPanel.unscreenedUpdate();

			// Update all the other panels
			iAdvancedPanel.update();
			iInksPanel.update();
			iInksPanel.setScreeningEditable(false);
			iMergePanel.update();
			iPreRipPanel.update();
		} catch (TGC_EDispatcherNotRunning ex) {
			ex.printStackTrace();
			Msg.error(this, ex.getMnemonic(), new Object[] {ex.getDispatcherNode(), ex.getInfoPort()});
		} catch (TGC_EFripInfoException e) {
			e.printStackTrace();
			Msg.error(this, e.getMnemonic(), new Object[] { e.getKey(), e.getReason() });
		} catch (Throwable e) {
			e.printStackTrace();
			Msg.error(this, "FRPGen_TExpOptionsPanel.update:" + e.toString(), new Object[0]);
			TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Update done.");
		}
	}

	/**
	 * The ink panel commits through save() rather than launch(). The first exception skips the
	 * remaining sub-panels and is only printed, so the user sees no message.
	 */
	public void launch() {
		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Launch started.");

		try {
			// Launch all the panels
			iGeneralPanel.launch();
			iAdvancedPanel.launch();
			iInksPanel.save();
			iMergePanel.launch();
			iPreRipPanel.launch();
		} catch (Exception e) {
			e.printStackTrace();
		}

		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Launch done.");
	}

	/**
	 * "job" in any case clears the shape and allows editing per ink. Any other value is set and
	 * locked. Null leaves the ink panel untouched.
	 */
	private void forceDotshape() {
		String dotShape = (String) getModel().getOption("Dotshape");
		if (dotShape != null) {
			if (dotShape.equalsIgnoreCase("job")) {
				iInksPanel.setDotshape("");
				iInksPanel.setDotShapeEditable(true);
			} else {
				iInksPanel.setDotshape(dotShape);
				iInksPanel.setDotShapeEditable(false);
			}
		}
	}
}
