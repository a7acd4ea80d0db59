/*
 * Builds a Swing panel that edits color-management options kept in a shared options model: a
 * manage-color checkbox with a normal/emulation combo, a card panel of workflow diagrams, and a
 * simulation sub-panel. Three listeners on the model call update(), which migrates older option
 * keys into "Use", "UseCMS", "UseColorStrategy", "CMSGUI1" and "CMSGUI2" and then refreshes
 * enabled states, combo choices and the shown card. When the user changes CMSGUI1 or CMSGUI2,
 * ModelListener calls setOptionsCMS to write the full derived option set. The loadMode flag is
 * raised only inside update, and it stops setOptionsCMS from writing while stored values are being
 * loaded. Dispatcher queue settings, then the config server, decide whether the emulation entry is
 * offered.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Color panel
 */
public class FRPProof_TColorPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Every option read and write goes through this model, and the constructor registers all three
	 * listeners on it; the image panel is given this same object.
	 */
	private FRPProof_IOptionsModel iOptionsModel;

	/**
	 * Receives the same options model and is refreshed after every change to CMSGUI1 or CMSGUI2
	 * and at the end of update.
	 */
	private FRPProof_TColorMgtSimPanel iColorMgtSimPanel;
	private FRPProof_TColorPanelImages iImagesPanel;

	/** 
	 * Manage colors 
	 */
	protected TGC_TCheckBox iChB_CMS_GUI_1;
	/** reflecting which image is shown */
	private TGC_TComboBox iCB_CMS_GUI_2;

	/**
	 * Set to true and never reassigned in this class, so localized captions from Loc are used
	 * instead of the English literals in the else branches.
	 */
	private boolean useLoc = true;
	/**
	 * True only between the start of update and its refresh of the sub-panels; setOptionsCMS
	 * returns at once while it is set, so loading stored options cannot overwrite them with
	 * derived values.
	 */
	private boolean loadMode = false;

	/** use for manage color to be selected */
	private String[] iOptions_CMS_GUI2_1;
	/**
	 * Choice values paired by index with iOptions_CMS_GUI2_1; each value equals its index and is
	 * the value stored under "CMSGUI2".
	 */
	private Vector<Integer> iChoices_CMS_GUI2_1;

	/** use for manage color to be selected */
	private String[] iOptions_CMS_GUI2_2;
	/**
	 * Values 0 and 1 here are the CMSGUI2 values for normal and emulation proof, the same as their
	 * positions, so update_CB_CMS_GUI_2 can use an index as the selection.
	 */
	private Vector<Integer> iChoices_CMS_GUI2_2;

	/** to know if it is necessary to treat the changes to CB for CMSGUI2 */
	private int iLastCMSGUI2 = -1;

	/**
	 * Constructor
	 * 
	 * @param aOptionsModel the options model the panel works on
	 */
	public FRPProof_TColorPanel(FRPProof_IOptionsModel aOptionsModel) {

		// The FRPProof translation database must be registered before any Loc.translate call
		// below.
		Loc.addDatabase("FRPProof");

		iOptionsModel = aOptionsModel;
		// ModelListener hears every property, while the two listeners that follow are bound to the
		// "Conf" and "PrepareRemoteProofing" keys only.
		iOptionsModel.addPropertyChangeListener(new ModelListener());
		ColorPropertyChangeListener cpcl = new ColorPropertyChangeListener();
		iOptionsModel.addPropertyChangeListener("Conf", cpcl);
		iOptionsModel.addPropertyChangeListener("PrepareRemoteProofing", new RemoteProofPropertyChangeListener());

		iColorMgtSimPanel = new FRPProof_TColorMgtSimPanel(iOptionsModel);

		if (useLoc) {
			iChB_CMS_GUI_1 = new TGC_TCheckBox(iOptionsModel.getMergeModel(),Loc.translate("frpproof.output.caption.ManageColor"),"CMSGUI1", false);
		} else
			iChB_CMS_GUI_1 = new TGC_TCheckBox(iOptionsModel.getMergeModel(),"Manage Color:","CMSGUI1", false);

		/** init normal and emulation proof combo */
		iOptions_CMS_GUI2_2 = new String[2];
		// Index 0 is the normal proof and index 1 the emulation proof, matching CMSGUI2 values 0
		// and 1.
		if (useLoc) {
			iOptions_CMS_GUI2_2[0] = new String (Loc.translate("frpproof.output.caption.forNormalProof"));
			iOptions_CMS_GUI2_2[1] = new String (Loc.translate("frpproof.output.caption.forEmulationProof"));
		} else {
			iOptions_CMS_GUI2_2[0] = new String ("for Normal Proof");
			iOptions_CMS_GUI2_2[1] = new String ("for Emulation Proof");
		}
		iChoices_CMS_GUI2_2 = new Vector<Integer>();
		iChoices_CMS_GUI2_2.addElement(0);
		iChoices_CMS_GUI2_2.addElement(1);

		/** init normal-only proof combo */
		iOptions_CMS_GUI2_1 = new String[1];
		// The one-entry list is used when getUseSimulation is false, so only normal proof can be
		// chosen.
		if (useLoc)
			iOptions_CMS_GUI2_1[0] = new String (Loc.translate("frpproof.output.caption.forNormalProof"));
		else
			iOptions_CMS_GUI2_1[0] = new String ("for Normal Proof");
		iChoices_CMS_GUI2_1 = new Vector<Integer>();
		iChoices_CMS_GUI2_1.addElement(0);

		/** combo box bound to the merge model */
		iCB_CMS_GUI_2 = new TGC_TComboBox(iOptionsModel.getMergeModel(), "CMSGUI2", iChoices_CMS_GUI2_1, iOptions_CMS_GUI2_1);
		// The combo starts with the one-entry list; update_CB_CMS_GUI_2 swaps in the two-entry
		// list when emulation is allowed.
		if (useLoc)
			iCB_CMS_GUI_2.setDisplayName(Loc.translate("frpproof.output.displayName.CMSmode"));
		else
			iCB_CMS_GUI_2.setDisplayName("Color Management Mode");

		/** Update CB with Merge model */
		iOptionsModel.setFireEvent("CMSGUI1", true);
		iOptionsModel.setFireEvent("CMSGUI2", true);

		// The image panel needs the option model before rebuild; if either CMSGUI key is still
		// missing, rebuild shows the empty card 0.
		iImagesPanel = new FRPProof_TColorPanelImages(iOptionsModel);
		iImagesPanel.rebuild();

		// Layout runs last because it adds the checkbox, combo and both sub-panels, which must all
		// exist by now.
		layoutpanel();
	}

	/**
	 * Stacks three parameter containers of one group top to bottom: the checkbox and combo row,
	 * the diagram cards, then the simulation panel.
	 */
	private void layoutpanel() {

		/** Create and fill checkbox panel */
		JPanel cmsPanel1 = new JPanel();
		cmsPanel1.setOpaque(false);
		cmsPanel1.setLayout(new BoxLayout(cmsPanel1,BoxLayout.LINE_AXIS));
		cmsPanel1.add(iChB_CMS_GUI_1);
		cmsPanel1.add(Box.createHorizontalStrut(5));
		cmsPanel1.add(iCB_CMS_GUI_2);
		TGC_TParameterGroup cmsPanel2 = new TGC_TParameterGroup(true);
		TGC_TParameterContainer cmsPanel3 = new TGC_TParameterContainer(cmsPanel2, cmsPanel1, "", false);
		TGC_TParameterContainer cmsPanel4 = new TGC_TParameterContainer(cmsPanel2, iImagesPanel, "", true);

		TGC_TParameterContainer cmsPanel5 = new TGC_TParameterContainer(cmsPanel2, iColorMgtSimPanel, "", true);

		setOpaque(false);
		// Empty margins of 5 pixels at the top, 10 at left and right and 20 at the bottom.
		setBorder(BorderFactory.createEmptyBorder(5, 10, 20, 10));
		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
		add(cmsPanel3);
		add(cmsPanel4);
		add(cmsPanel5);

	}

	/**
	 * Decides whether the emulation entry is offered. When the dispatcher's "emulation_mode" key
	 * exists, the result is false for exactly "NOEMULATION" and true for any other value. The
	 * config server's "useEmulation" is read only when that key is absent or the lookup threw.
	 * There "yes" gives true, while "no", any other value or a failure gives false.
	 */
	public boolean getUseSimulation() {
		
		boolean res = false;
		
			try {
				
				// A TGC_EFripInfoException is logged; any other exception, including a null value
				// that fails the equals call, is silently ignored, and the config server is asked
				// next.
				Hashtable ht = iOptionsModel.getDispatcherQueueSettings();
				if (ht.containsKey("emulation_mode")) {
				
					String emulGUIenabled = (String)ht.get("emulation_mode");
					// The comparison is exact and case-sensitive, so "noemulation" counts as
					// emulation allowed.
					if (emulGUIenabled.equals("NOEMULATION")) {
						System.out.println("License for emulation was set to NOEMULATION by the dispatcher");
						if (res)
							return true;
						else
							return false;
					}
					else {
						System.out.println("License for emulation was set to EMULATION by the dispatcher");
						return true;
					}
				}
			} catch (TGC_EFripInfoException fie) {
				System.out.println("No license for emulation was found in the dispatcher");
			}
			catch (Exception e) {}

			// search for emulation key configured in CFS
			try {
				// A missing key returns null, and the equals call then throws into the empty
				// catch, giving false.
				String emulationMode = (String) Finder.getConfigServer().Get("useEmulation");
				if (emulationMode.equals("yes")) {
					System.out.println("The license for emulation was overruled by a license found in CFS");
					return true;
				}
				else if (emulationMode.equals("no")) {
					System.out.println("The license for emulation was overruled by no license set in CFS");
					if (res)
						return true;
					else
						return false;
				}
			} catch (Exception e) {}
		
		// Reached when neither source gave an answer.
		if (res)
			return true;
		else
			return false;
	}

	/** Enable/disable panel content */
	public void update() throws TGC_EFripInfoException {
		// Runs for "Conf" changes, for remote-proofing changes and from outside callers. A missing
		// "Composite" defaults to 1 first.
		if (iOptionsModel.getOption("Composite") == null)
			iOptionsModel.setOption("Composite",new BG_TUInt32(1L));

		/** Ensure downward compatibility */
		String cms = (String)iOptionsModel.getOption("ColorManagement");
		// Maps the legacy "ColorManagement" string, ignoring case: "no_cms" to Use 0, "strategy"
		// to 1 and "profile" to 2. Any other text leaves "Use" untouched, and initCMSOptions may
		// still overwrite it.
		if (cms != null) {
			if (cms.toLowerCase().equals("no_cms")) {
				iOptionsModel.setOption("Use", 0);
			} else if (cms.toLowerCase().equals("strategy")) {
				iOptionsModel.setOption("Use", 1);
			} else if (cms.toLowerCase().equals("profile")) {
				iOptionsModel.setOption("Use", 2);
			}
		}
		
		// setOptionsCMS is blocked from here until the sub-panels are refreshed, so the writes
		// made by initCMSOptions and by the Mono branch cannot trigger a full rewrite of the CMS
		// options.
		loadMode = true;
		/** Ensure downward compatibility for CMS options */
		initCMSOptions();
		
		// A missing or non-Boolean value is treated as not preparing.
		boolean preparingRP = false;
		try {
			preparingRP = ((Boolean) iOptionsModel.getOption("PrepareRemoteProofing")).booleanValue();
		} catch (Exception e) {}
		// Mono equal to 1 forces manage color off and locks the combo. A missing "Mono" makes the
		// cast throw out of update, and the calling listeners discard that exception.
		if (((Integer)iOptionsModel.getOption("Mono")).intValue() == 1) {
			// Disable manage color
			iOptionsModel.setOption("CMSGUI1", false);
			iCB_CMS_GUI_2.setEnabled(false);
		} else if (preparingRP) {
			// Manage color forced to be selected!
			iChB_CMS_GUI_1.setEnabled(false);
		} else {
			// CMSGUI1 is non-null here because initCMSOptions fills both GUI keys when either is
			// missing.
			iChB_CMS_GUI_1.setEnabled(true); 
			boolean useManageColor = ((Boolean)iOptionsModel.getOption("CMSGUI1")).booleanValue();
			iCB_CMS_GUI_2.setEnabled(useManageColor);
		}

		// Order matters: the checkbox takes its state from the model, then the combo list is
		// rebuilt around the stored CMSGUI2, and only then are the diagram card and simulation
		// panel refreshed.
		iChB_CMS_GUI_1.update();
		update_CB_CMS_GUI_2();
		iImagesPanel.rebuild();
		iColorMgtSimPanel.update();

		// Cleared before the dispatcher override, so that setting CMSGUI1 to true below is not
		// blocked from reaching setOptionsCMS.
		loadMode = false;

		/** Dispatcher may force color management on */
		try {
			Hashtable ht = iOptionsModel.getDispatcherQueueSettings();
			// "Color Strategy" or "Profile", ignoring case, forces manage color on and locks both
			// controls. Any other value re-enables only the checkbox, and every failure is
			// swallowed.
			if (ht.containsKey("proof_cms_use")) {
				String use_color_strategy = (String)ht.get("proof_cms_use");
				if (use_color_strategy.equalsIgnoreCase("Color Strategy") || use_color_strategy.equalsIgnoreCase("Profile")) {
					iOptionsModel.setOption("CMSGUI1", true);
					iChB_CMS_GUI_1.setEnabled(false);
					iCB_CMS_GUI_2.setEnabled(false);
				} else {
					iChB_CMS_GUI_1.setEnabled(true);
				}
			}
		} catch (Throwable t) {}
	}

	/** Ensure downward compatibility */
	private void initCMSOptions() {
		// Derives "Use", "UseCMS" and "UseColorStrategy" from whichever source exists first:
		// UseCMS, then Use, then ColorManagement, then defaults. For example, UseCMS "true" with
		// UseColorStrategy "false" gives Use 2, and a missing UseColorStrategy gives Use 1.
		if (iOptionsModel.getOption("UseCMS") != null) {
			if (iOptionsModel.getOption("UseCMS").toString().equals("false")) {
				iOptionsModel.setOption("Use", 0);
			}  else { // CMS activated
				if (iOptionsModel.getOption("UseColorStrategy") != null) {
					if (iOptionsModel.getOption("UseColorStrategy").toString().equals("false")) {
						iOptionsModel.setOption("Use", 2);
					} else {
						iOptionsModel.setOption("Use", 1);
					}
				} else {
					iOptionsModel.setOption("Use", 1);
				}
			}
		} else if (iOptionsModel.getOption("Use") != null) { // "Use" is set
			// Values are compared through toString, so an Integer 2 and a String "2" both match;
			// any value other than 0, 1 or 2 leaves both flags unset.
			if (iOptionsModel.getOption("Use").toString().equals("0")) {
				iOptionsModel.setOption("UseColorStrategy", true);
				iOptionsModel.setOption("UseCMS", false);
			} else if (iOptionsModel.getOption("Use").toString().toLowerCase().equals("2")) {
				iOptionsModel.setOption("UseColorStrategy", false);
				iOptionsModel.setOption("UseCMS", true);
			} else if (iOptionsModel.getOption("Use").toString().toLowerCase().equals("1")) {
				iOptionsModel.setOption("UseColorStrategy", true);
				iOptionsModel.setOption("UseCMS", true);
			}
		} else if (iOptionsModel.getOption("Use") == null) {
			// Here an empty string means no CMS with strategy off, while "profile" and
			// "colorstrategy" are matched ignoring case; any other text sets nothing.
			if (iOptionsModel.getOption("ColorManagement") != null) {
				if (iOptionsModel.getOption("ColorManagement").toString().equals("")) {
					iOptionsModel.setOption("Use", 0);
					iOptionsModel.setOption("UseColorStrategy", false);
					iOptionsModel.setOption("UseCMS", false);
				} else if (iOptionsModel.getOption("ColorManagement").toString().toLowerCase().equals("profile")) {
					iOptionsModel.setOption("Use", 2);
					iOptionsModel.setOption("UseColorStrategy", false);
					iOptionsModel.setOption("UseCMS", true);
				} else if (iOptionsModel.getOption("ColorManagement").toString().toLowerCase().equals("colorstrategy")) {
					iOptionsModel.setOption("Use", 1);
					iOptionsModel.setOption("UseColorStrategy", true);
					iOptionsModel.setOption("UseCMS", true);
				}
			} else { // default
				// With nothing stored, the result is no CMS, with the strategy flag true.
				iOptionsModel.setOption("Use", 0);
				iOptionsModel.setOption("UseColorStrategy", true);
				iOptionsModel.setOption("UseCMS", false);
			}
		}

		/** Ensure downward compatibility, "CMSGUI1" and "CMSGUI2" are not set yet */
		if ((iOptionsModel.getOption("CMSGUI1") == null) || (iOptionsModel.getOption("CMSGUI2") == null)) {

			// Only a stored Boolean TRUE counts; a String "true" gives false here.
			boolean useManageColor = Boolean.TRUE.equals(iOptionsModel.getOption("UseCMS"));
			// Without a simulation setting, the checkbox follows UseCMS and the combo is set to
			// normal. With one, the checkbox is forced on whatever the simulation value is.
			if (iOptionsModel.getOption("UseSimulation") == null) {
				iOptionsModel.setOption("CMSGUI2", 0);
				iOptionsModel.setOption("CMSGUI1", useManageColor);
			} else {
				boolean isSimulEnabled = ((Boolean)iOptionsModel.getOption("UseSimulation")).booleanValue();
				if (isSimulEnabled) {
					// Simulation on selects the emulation entry, 1.
					iOptionsModel.setOption("CMSGUI2", 1);
					iOptionsModel.setOption("UseCMSForSimulation", true);
				} else {
					iOptionsModel.setOption("CMSGUI2", 0);
					
					// take over the strategy/profile choice stored for simulation
					if (iOptionsModel.getOption("UseColorStrategyForSimulation") != null) {
						// When simulation is off, its stored strategy choice becomes the main one:
						// true gives Use 1 and false gives Use 2, with CMS on.
						boolean emulRec = ((Boolean)iOptionsModel.getOption("UseColorStrategyForSimulation")).booleanValue();
						// Color Strategy or Profile
						if (emulRec)
							iOptionsModel.setOption("Use", 1);
						else
							iOptionsModel.setOption("Use", 2);
						iOptionsModel.setOption("UseColorStrategy", emulRec);
						iOptionsModel.setOption("UseCMS", true);
					}
				}
				iOptionsModel.setOption("CMSGUI1", true);
			}
		} else if (!((Boolean)iOptionsModel.getOption("CMSGUI1")).booleanValue()) {
			// Manage color is off: back to normal mode
			iOptionsModel.setOption("CMSGUI2", 0);
		}
	}

	/**
	 * Writes every CMS-related option from the two GUI keys. Unchecked turns all CMS flags off
	 * with strategy everywhere. Checked sets the simulation flags from CMSGUI2 and strategy or
	 * profile from UseColorStrategy. Example: CMSGUI1 true, CMSGUI2 1 and UseColorStrategy false
	 * give four true CMS flags, Use 2 and "Profile" for all three ColorManagement keys.
	 */
	private void setOptionsCMS() {

		// Does nothing until both GUI keys exist, since they are cast and unboxed below.
		if ((iOptionsModel.getOption("CMSGUI1") == null) || (iOptionsModel.getOption("CMSGUI2") == null)) {
			return;
		}

		/** set Options */
		if (loadMode)
			return;

		// get values
		boolean useColorManagementGUI1 = ((Boolean)iOptionsModel.getOption("CMSGUI1")).booleanValue();
		// Only 0 means normal proof; any other value is treated as emulation below.
		int cmsMethodGUI2 = ((Integer)iOptionsModel.getOption("CMSGUI2")).intValue();

		if (!useColorManagementGUI1) {
			iOptionsModel.setOption("UseSimulation",false);
			iOptionsModel.setOption("UseCMS",false);
			iOptionsModel.setOption("UseCMSForSimulation",false);
			iOptionsModel.setOption("UseCMSForProofer",false);
			iOptionsModel.setOption("Use", 0);
			iOptionsModel.setOption("UseColorStrategy",true);
			iOptionsModel.setOption("ColorManagement","Strategy");
			iOptionsModel.setOption("UseColorStrategyForSimulation",true);
			iOptionsModel.setOption("ColorManagementForSimulation","Strategy");
			iOptionsModel.setOption("UseColorStrategyForProofer",true);
			iOptionsModel.setOption("ColorManagementForProofer","Strategy");
		} else {

			// A missing UseColorStrategy defaults to the strategy path.
			boolean isColorStrategy = true;
			if (iOptionsModel.getOption("UseColorStrategy") != null) {
				isColorStrategy = ((Boolean)iOptionsModel.getOption("UseColorStrategy")).booleanValue();
			}

			if (cmsMethodGUI2 == 0) {
				iOptionsModel.setOption("UseSimulation",false);
				iOptionsModel.setOption("UseCMS",true);
				iOptionsModel.setOption("UseCMSForSimulation",false);
				iOptionsModel.setOption("UseCMSForProofer",false);
			} else {
				iOptionsModel.setOption("UseSimulation",true);
				iOptionsModel.setOption("UseCMS",true);
				iOptionsModel.setOption("UseCMSForSimulation",true);
				iOptionsModel.setOption("UseCMSForProofer",true);
			}

			if (isColorStrategy) {
				iOptionsModel.setOption("Use", 1);
				iOptionsModel.setOption("ColorManagement","Strategy");
				iOptionsModel.setOption("UseColorStrategyForSimulation",true);
				iOptionsModel.setOption("ColorManagementForSimulation","Strategy");
				iOptionsModel.setOption("UseColorStrategyForProofer",true);
				iOptionsModel.setOption("ColorManagementForProofer","Strategy");
			} else {
				iOptionsModel.setOption("Use", 2);
				iOptionsModel.setOption("ColorManagement","Profile");
				iOptionsModel.setOption("UseColorStrategyForSimulation",false);
				iOptionsModel.setOption("ColorManagementForSimulation","Profile");
				iOptionsModel.setOption("UseColorStrategyForProofer",false);
				iOptionsModel.setOption("ColorManagementForProofer","Profile");
			}
		}
	}

	/** update combo box for CMS mode: normal or emulation */
	private void update_CB_CMS_GUI_2() {
		/** Actualize optionlist on basis of simulation on or off */
		boolean useSimulation = getUseSimulation();

		// getUseSimulation is queried on every call, so each combo refresh re-reads the dispatcher
		// settings and config server and prints to the console. Example: a stored CMSGUI2 of 1
		// while emulation is not allowed is not found in the one-entry list, indexOf gives -1, and
		// the selection falls back to 0.
		if (iOptionsModel.getOption("CMSGUI2") != null) {
			int prevSel = ((Integer)iOptionsModel.getOption("CMSGUI2")).intValue();
			Vector choices;
			String options[];
			int choice;
			if (useSimulation) {
				choices = iChoices_CMS_GUI2_2;
				options = iOptions_CMS_GUI2_2;

				// Keep the old option
				int index = iChoices_CMS_GUI2_2.indexOf(Integer.valueOf(prevSel));
				if (index < 0)
					index = 0;
				choice = index;
			} else {
				choices = iChoices_CMS_GUI2_1;
				options = iOptions_CMS_GUI2_1;
				// Keep the old option if available, else the first one
				int index = iChoices_CMS_GUI2_1.indexOf(Integer.valueOf(prevSel));

				if (index < 0) {
					index = 0;
				}
				choice = index;
			}

			// Because each choice value equals its position, the index passed here also equals the
			// CMSGUI2 value it selects.
			iCB_CMS_GUI_2.SetChoices(choices, options, choice);

			iCB_CMS_GUI_2.update();
		}
	}

	/** Launch the color panel */
	public void launch() {
	}

	/** Updates the panel when the configuration changes */
	protected class ColorPropertyChangeListener implements PropertyChangeListener {
		/**
		 * Returns early when the old and new values have equal string forms, so re-setting the
		 * same configuration does not rerun update. Exceptions from update are discarded.
		 */
		public void propertyChange(PropertyChangeEvent event) 
		{
			String eventName = event.getPropertyName();

			// Check if event is something we are looking for
			if (event.getOldValue() != null && event.getNewValue() != null
					&& event.getOldValue().toString().equals(event.getNewValue().toString()))
				return;
			try {
				if (eventName == null || eventName.equals("Conf")) {
					// Update ColorPanel
					FRPProof_TColorPanel.this.update();
				}
			} catch (Exception aEx) {
			}
		}
	}

	/** Forces manage color on when remote proofing is prepared */
	private class RemoteProofPropertyChangeListener implements PropertyChangeListener {
		/**
		 * Runs whenever "PrepareRemoteProofing" is present, even when false. True forces CMSGUI1
		 * on, and update then locks the checkbox; false leads update to unlock it. A non-Boolean
		 * value counts as false.
		 */
		public void propertyChange(PropertyChangeEvent event) 
		{
			// Check if event is something we are looking for
			if (iOptionsModel.getOption("PrepareRemoteProofing") != null) {
				boolean doProofing = false;
				try {
					doProofing = (Boolean)iOptionsModel.getOption("PrepareRemoteProofing");
				} catch (Exception e) {}
				if (doProofing)
					iOptionsModel.setOption("CMSGUI1", true);
				try {
					FRPProof_TColorPanel.this.update();
				} catch (Exception aEx) {}
			}
		}
	}

	/** ModelListener: Listen on model change */
	public class ModelListener implements PropertyChangeListener {

		/** Constructor */
		public ModelListener() {}

		/** Event handler */
		public void propertyChange(PropertyChangeEvent event) {

			// Hears every model property. A null property name makes the equals calls below throw,
			// which is caught and printed at the end.
			String optionName = event.getPropertyName();

			/** Update image display (message from Mng color and Mng color mode change) */
			try {

				// Both GUI keys must exist before the casts below can run.
				if ((iOptionsModel.getOption("CMSGUI1") != null) && (iOptionsModel.getOption("CMSGUI2") != null)) {
					if (optionName.equals("CMSGUI1")) {
						boolean useManageColor = ((Boolean)iOptionsModel.getOption("CMSGUI1")).booleanValue();
						// Turning manage color off resets the mode to normal before the combo list
						// is rebuilt, so no emulation selection survives.
						if (useManageColor == false)
							iOptionsModel.setOption("CMSGUI2", 0);
						// Order: combo list and enabled state first, then the derived options are
						// written, then the diagram card and simulation panel redraw from the
						// updated model.
						update_CB_CMS_GUI_2();
						iCB_CMS_GUI_2.setEnabled(useManageColor);
						setOptionsCMS();
						iImagesPanel.rebuild();
						iColorMgtSimPanel.update();
					} else if (optionName.equals("CMSGUI2")) {
						int cmsMethodGUI2 = ((Integer)iOptionsModel.getOption("CMSGUI2")).intValue();
						// iLastCMSGUI2 starts at -1, so the first CMSGUI2 event always writes
						// options. A repeat of the same value skips setOptionsCMS but still
						// refreshes the card and simulation panel.
						if (iLastCMSGUI2 !=  cmsMethodGUI2) {
							iLastCMSGUI2 = cmsMethodGUI2;
							setOptionsCMS();
						}
						iImagesPanel.rebuild();
						iColorMgtSimPanel.update();
					}

				}

				// Checked apart from the GUI keys. Mono 1 clears and locks the checkbox, and any
				// other value unlocks it; a missing Mono throws and is printed.
				if (optionName.equals("Mono")){
					if(((Integer)iOptionsModel.getOption("Mono")).intValue() == 1 ) {
						iOptionsModel.setOption("CMSGUI1", false);
						iChB_CMS_GUI_1.update();
						iChB_CMS_GUI_1.setEnabled(false);
					} else {
						iChB_CMS_GUI_1.setEnabled(true);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}


		}
	}

	/** 
	 * FRPProof_TColorPanelImages: Panel that contains all images for the CMS configuration 
	 * */
	class FRPProof_TColorPanelImages extends JPanel {

		// *********************
		// *  Declarations     *
		// *********************

		private static final long serialVersionUID = 1L;
		/**
		 * The outer panel passes its own options model, so rebuild's null checks on iModel and its
		 * reads through the outer iOptionsModel use the same object.
		 */
		private FRPProof_IOptionsModel iModel;

		// Panels shown for the different CMS modes
		private JPanel iPanel0;
		/**
		 * Card 0 is empty and shown when manage color is off, card 1 is the normal-proof diagram
		 * and card 2 is the emulation-proof diagram.
		 */
		private JPanel iPanel1;
		private JPanel iPanel2;

		// Images that are included in panel 1 (Simple Proofer)
		private JLabel iNbr1_1;

		private JLabel iSample1_1;
		private JLabel iSample2_1;

		private JLabel iDashes1_1;
		private JLabel iDashes2_1;

		private JLabel iString1_1;	// press
		private JLabel iString2_1;	// digital press source color profile
		private JLabel iString3_1;	// proofer
		private JLabel iString4_1;	// proofer profile

		// Images that are included in panel 2 (Simulation Proofer)
		private JLabel iNbr1_2;
		private JLabel iNbr2_2;

		private JLabel iSample1_2;
		private JLabel iSample2_2;
		private JLabel iSample3_2;

		private JLabel iDashes1_2;
		private JLabel iDashes2_2;

		private JLabel iString1_2;	// press
		private JLabel iString2_2;	// digital press source color profile
		private JLabel iString3_2;	// emulation
		private JLabel iString4_2;	// emulation profile
		private JLabel iString5_2;	// proofer
		private JLabel iString6_2;	// proofer profile


		// **********************
		// *  Constructor       * 
		// **********************

		FRPProof_TColorPanelImages(FRPProof_IOptionsModel aModel) {

			/** init the privates */
			iModel = aModel;

			iPanel0 = new JPanel();
			iPanel0.setOpaque(false);

			iPanel1 = new JPanel();
			iPanel1.setOpaque(false);

			iPanel2 = new JPanel();
			iPanel2.setOpaque(false);

			iNbr1_1 = new JLabel(new BG_TImageIcon("number_1"),JLabel.LEFT);

			iSample1_1 = new JLabel(new BG_TImageIcon("sample_image"),JLabel.LEFT);
			iSample2_1 = new JLabel(new BG_TImageIcon("sample_image"),JLabel.LEFT);

			iDashes1_1 = new JLabel(new BG_TImageIcon("dashed_line161x1"),JLabel.LEFT);
			iDashes2_1 = new JLabel(new BG_TImageIcon("dashed_line161x1"),JLabel.LEFT);

			// These captions are fixed English text and are not passed through Loc.
			iString1_1 = new JLabel("Press");
			iString2_1 = new JLabel("Source Profile");
			iString3_1 = new JLabel("Proofer");
			iString4_1 = new JLabel("Destination Profile");

			iNbr1_2 = new JLabel(new BG_TImageIcon("number_1"),JLabel.LEFT);
			iNbr2_2 = new JLabel(new BG_TImageIcon("number_2"),JLabel.LEFT);

			iSample1_2 = new JLabel(new BG_TImageIcon("sample_image"),JLabel.LEFT);
			iSample2_2 = new JLabel(new BG_TImageIcon("sample_image"),JLabel.LEFT);
			iSample3_2 = new JLabel(new BG_TImageIcon("sample_image"),JLabel.LEFT);

			iDashes1_2 = new JLabel(new BG_TImageIcon("dashed_line161x1"),JLabel.LEFT);
			iDashes2_2 = new JLabel(new BG_TImageIcon("dashed_line161x1"),JLabel.LEFT);

			iString1_2 = new JLabel("Conventional Press");
			iString2_2 = new JLabel("Source Profile");
			iString3_2 = new JLabel("Digital Press");
			iString4_2 = new JLabel("Emulation Profile");
			iString5_2 = new JLabel("Proofer");
			iString6_2 = new JLabel("Destination Profile");

			// The CardLayout is set before the cards are added, and showPanel casts getLayout to
			// it; the card names "0", "1" and "2" are the strings showPanel builds from a number.
			this.setBorder(new BevelBorder(BevelBorder.LOWERED));
			this.setLayout(new CardLayout());
			this.setOpaque(false);

			// Cards are filled before being added so each is fully laid out when first shown.
			buildPanels();
			this.add(iPanel0,"0");
			this.add(iPanel1,"1");
			this.add(iPanel2,"2");

			// Starts on the empty card until the owner calls rebuild.
			showPanel(0);
		}

		/** Update the panel depending on the Manage Color settings */
		public void rebuild() {

			// Maps the GUI keys to a card: missing keys or manage color off give 0, CMSGUI2 0
			// gives 1, and any other value gives 2. Example: CMSGUI1 true with CMSGUI2 1 shows
			// card 2.
			int currentPanel = 0;

			if ((iModel.getOption("CMSGUI1") != null) && (iModel.getOption("CMSGUI2") != null)) {
				boolean useManageColor = ((Boolean)FRPProof_TColorPanel.this.iOptionsModel.getOption("CMSGUI1")).booleanValue();
				int useEmulationMode   = ((Integer)FRPProof_TColorPanel.this.iOptionsModel.getOption("CMSGUI2")).intValue();

				if (!useManageColor) {
					currentPanel = 0;
				} else {
					if (useEmulationMode == 0) {
						currentPanel = 1;
					} else {
						currentPanel = 2;
					}
				}

			} else {
				currentPanel = 0;
			}
			showPanel(currentPanel);
		}


		/** display a given panel */
		private void showPanel(int num) {
			CardLayout card = (CardLayout)this.getLayout();
			card.show(this,Integer.valueOf(num).toString());
		}

		private void buildPanels() {
			buildPanel0();
			buildPanel1();
			buildPanel2();
		}

		/** Panel 0 */
		private void buildPanel0() {}

		/** Panel 1 */
		private void buildPanel1() {

			// Row 0 holds the top captions, row 1 shows sample, dashes, number, dashes, sample in
			// columns 0 to 4, and row 2 holds the profile captions. All cells anchor to the top
			// left.
			GridBagLayout layout = new GridBagLayout();
			iPanel1.setLayout(layout);

			GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(5,0,5,0);
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridwidth = 1;

			// This weight applies to every real cell until the fillers below replace it.
			constraints.weightx = 1.0;

			int sampleWidth  = 167;
			int sampleHeight = 70;
			int dashesWidth  = 37;
			int dashesHeight = 1;
			int proofWidth   = 550;
			int string1Width = iString1_1.getPreferredSize().width;
			int string2Width = iString2_1.getPreferredSize().width;
			int string3Width = iString3_1.getPreferredSize().width;
			int string4Width = iString4_1.getPreferredSize().width;
			// With these sizes, inset = (550 - 334 - 74) / 2 = 71 pixels of left margin, and
			// hInset = (70 - 37) / 2 = 16.
			int inset = (proofWidth - 2*sampleWidth - 2*dashesWidth)/2;
			int hInset = (sampleHeight - dashesWidth)/2;

			constraints.gridx = 0;
			constraints.gridy = 0;
			// Top inset is 16 minus the label height minus 1, which is negative for labels taller
			// than 15 pixels. The left inset 71 + (18 - width/2) centres the label on an 18-pixel
			// point.
			constraints.insets = new Insets(hInset-iString1_1.getPreferredSize().height-1, inset + (dashesWidth/2 - string1Width/2), 0, 0);
			layout.setConstraints(iString1_1, constraints);
			iPanel1.add(iString1_1);

			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.insets = new Insets(0, inset, 0, 0);
			layout.setConstraints(iSample1_1, constraints);
			iPanel1.add(iSample1_1);

			constraints.gridx = 1;
			constraints.gridy = 1;
			// dashesWidth/2 - (1 + 4) = 13 pixels down; the number icon below uses 18 - 10 = 8.
			constraints.insets = new Insets(dashesWidth/2-(dashesHeight+4), 0, 0, 0);
			layout.setConstraints(iDashes1_1, constraints);
			iPanel1.add(iDashes1_1);

			constraints.gridx = 2;
			constraints.gridy = 1;
			constraints.insets = new Insets(dashesWidth/2-(dashesHeight+9), 0, 0, 0);
			layout.setConstraints(iNbr1_1, constraints);
			iPanel1.add(iNbr1_1);

			constraints.gridx = 3;
			constraints.gridy = 1;
			constraints.insets = new Insets(dashesWidth/2-(dashesHeight+4), 0, 0, 0);
			layout.setConstraints(iDashes2_1, constraints);
			iPanel1.add(iDashes2_1);

			constraints.gridx = 4;
			constraints.gridy = 1;
			constraints.insets = new Insets(0, 0, 0, 0);
			layout.setConstraints(iSample2_1, constraints);
			iPanel1.add(iSample2_1);


			constraints.gridx = 4;
			constraints.gridy = 0;
			// The negative left inset, -(width/2 - 18), shifts the caption left so it centres near
			// its column.
			constraints.insets = new Insets(0, -(string3Width/2 - dashesWidth/2), 0, 0);
			layout.setConstraints(iString3_1, constraints);
			iPanel1.add(iString3_1);

			constraints.gridx = 0;
			constraints.gridy = 2;
			constraints.insets = new Insets(0, inset - (string2Width/2 - dashesWidth/2), 0, 0);
			layout.setConstraints(iString2_1, constraints);
			iPanel1.add(iString2_1);

			constraints.gridx = 4;
			constraints.gridy = 2;
			constraints.insets = new Insets(0, -(string4Width/2 - dashesWidth/2), 0, 0);
			layout.setConstraints(iString4_1, constraints);
			iPanel1.add(iString4_1);

			// Inserting empty space on the right
			JPanel panel = new JPanel();
			panel.setOpaque(false);
			constraints.gridx = 5;
			constraints.gridy = 0;
			constraints.gridwidth = 1;
			constraints.insets = new Insets(0, 0, 0, 0);
			// A weight of 1000 against 1.0 gives this filler almost all extra width, keeping the
			// diagram packed at the left.
			constraints.weightx = 1000.0;
			constraints.weighty =    0.0;
			constraints.fill = GridBagConstraints.BOTH;
			layout.setConstraints(panel, constraints);
			iPanel1.add(panel);

			// Inserting empty space on the bottom
			panel = new JPanel();
			panel.setOpaque(false);
			constraints.gridx = 0;
			constraints.gridy = 10;
			constraints.weightx =    0.0;
			// This filler takes almost all extra height, so the rows stay at the top.
			constraints.weighty = 1000.0;
			constraints.fill = GridBagConstraints.BOTH;
			layout.setConstraints(panel, constraints);
			iPanel1.add(panel);
		}

		/** Panel 2 */
		private void buildPanel2() {

			GridBagLayout layout = new GridBagLayout();
			iPanel2.setLayout(layout);

			GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(5,0,5,0);
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridwidth = 1;

			constraints.weightx = 1.0;

			int sampleWidth  = 167;
			int sampleHeight = 70;
			int dashesWidth  = 37;
			int dashesHeight = 1;
			int proofWidth   = 550;
			int string1Width = iString1_2.getPreferredSize().width;
			int string2Width = iString2_2.getPreferredSize().width;
			int string3Width = iString3_2.getPreferredSize().width;
			int string4Width = iString4_2.getPreferredSize().width;
			int string5Width = iString5_2.getPreferredSize().width;
			int string6Width = iString6_2.getPreferredSize().width;
			// inset = (550 - 334 - 111) / 2 = 52, so this chain starts further left than panel 1.
			int inset = (proofWidth - 2*sampleWidth - 3*dashesWidth)/2;
			int hInset = (sampleHeight - dashesWidth)/2;

			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.insets = new Insets(hInset-iString1_2.getPreferredSize().height-1, inset + (dashesWidth/2 - string1Width/2), 0, 0);
			layout.setConstraints(iString1_2, constraints);
			iPanel2.add(iString1_2);

			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.insets = new Insets(0, inset, 0, 0);
			layout.setConstraints(iSample1_2, constraints);
			iPanel2.add(iSample1_2);

			constraints.gridx = 1;
			constraints.gridy = 1;
			constraints.insets = new Insets(dashesWidth/2-(dashesHeight+4), -(string1Width/2 - dashesWidth/2), 0, 0);
			layout.setConstraints(iDashes1_2, constraints);
			iPanel2.add(iDashes1_2);

			constraints.gridx = 2;
			constraints.gridy = 1;
			// The left inset of -167/2 = -83 pulls the number icon back over the preceding cell;
			// the top inset is 18 + 5 = 23.
			constraints.insets = new Insets(dashesWidth/2+5, -sampleWidth/2, 0, 0);
			layout.setConstraints(iNbr1_2, constraints);
			iPanel2.add(iNbr1_2);

			constraints.gridx = 3;
			constraints.gridy = 1;
			constraints.insets = new Insets(0, 0, 0, 0);
			layout.setConstraints(iSample2_2, constraints);
			iPanel2.add(iSample2_2);

			constraints.gridx = 3;
			constraints.gridy = 0;
			constraints.insets = new Insets(hInset-iString1_2.getPreferredSize().height-1, -(string2Width/2 - dashesWidth/2), 0, 0);
			layout.setConstraints(iString3_2, constraints);
			iPanel2.add(iString3_2);

			constraints.gridx = 0;
			constraints.gridy = 2;
			// A top inset of -5 pulls the row 2 profile captions up toward the samples.
			constraints.insets = new Insets(-5, inset - (string3Width/2 - dashesWidth/2), 0, 0);
			layout.setConstraints(iString2_2, constraints);
			iPanel2.add(iString2_2);

			constraints.gridx = 3;
			constraints.gridy = 2;
			constraints.insets = new Insets(-5, -(string4Width/2 - dashesWidth/2), 0, 0);
			layout.setConstraints(iString4_2, constraints);
			iPanel2.add(iString4_2);

			constraints.gridx = 4;
			constraints.gridy = 1;
			constraints.insets = new Insets(dashesWidth/2-(dashesHeight+4), -(string4Width/2 - dashesWidth/2), 0, 0);
			layout.setConstraints(iDashes2_2, constraints);
			iPanel2.add(iDashes2_2);

			constraints.gridx = 5;
			constraints.gridy = 1;
			constraints.insets = new Insets(dashesWidth/2+5, -sampleWidth/2, 0, 0);
			layout.setConstraints(iNbr2_2, constraints);
			iPanel2.add(iNbr2_2);

			constraints.gridx = 6;
			constraints.gridy = 0;
			constraints.insets = new Insets(hInset-iString1_2.getPreferredSize().height-1, -(string5Width/2 - dashesWidth/2), 0, 0);
			layout.setConstraints(iString5_2, constraints);
			iPanel2.add(iString5_2);

			constraints.gridx = 6;
			constraints.gridy = 1;
			constraints.insets = new Insets(0, 0, 0, 0);
			layout.setConstraints(iSample3_2, constraints);
			iPanel2.add(iSample3_2);

			constraints.gridx = 6;
			constraints.gridy = 2;
			constraints.insets = new Insets(-5, -(string6Width/2 - dashesWidth/2), 0, 0);
			layout.setConstraints(iString6_2, constraints);
			iPanel2.add(iString6_2);

			// Inserting empty space on the right
			JPanel panel = new JPanel();
			panel.setOpaque(false);
			// The filler is placed in column 10; columns 7 to 9 hold nothing and take no width.
			constraints.gridx = 10;
			constraints.gridy = 0;
			constraints.gridwidth = 1;
			constraints.insets = new Insets(0, 0, 0, 0);
			constraints.weightx = 1000.0;
			constraints.weighty =    0.0;
			constraints.fill = GridBagConstraints.BOTH;
			layout.setConstraints(panel, constraints);
			iPanel2.add(panel);

			// Inserting empty space on the bottom
			panel = new JPanel();
			panel.setOpaque(false);
			constraints.gridx = 0;
			constraints.gridy = 10;
			constraints.weightx =    0.0;
			constraints.weighty = 1000.0;
			constraints.fill = GridBagConstraints.BOTH;
			layout.setConstraints(panel, constraints);
			iPanel2.add(panel);

		}

	}
}
