/*
 * Builds the colour management options panel for a proof job and keeps its Swing controls in step
 * with the shared options model iModel, where each control is bound to one option key. The
 * constructor builds the main group of strategy, source, destination, rendering intent and black
 * mapping controls. The simulation and proofer groups (the 4Sim and 4Proof fields) are built once
 * by InitForSimulation, which update() calls the first time UseSimulation is not "false". update()
 * is the full refresh: it reloads templates, shows one of the two sub-panels, runs
 * updateWithoutSimulation, then updateWithSimulation once simulation exists, and then refreshes
 * the output-inks button. Listeners on the model enable, disable or reset controls as options
 * change, and most of them read iIsWindowsPrinter and iConfHasDestProf, which ConfListener,
 * setProfiles and setProfilesForProofer keep in line with the selected configuration "Conf".
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TColorStrategyComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox_SNenabled;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JSeparator;
import java.awt.Dimension;
import javax.swing.JComboBox;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;


// Colour management panel. Its property-change listeners react to changes in the
// colour management options, enabling or disabling controls and reloading
// profiles and colour strategies.
/**
 * Colour management simulation panel. Holds the license checks for destination
 * profiles and colour strategies, and the grid layouts that place the panel
 * components with and without simulation.
 */
/*
 * Panel with the colour management options for proofing; the simulation
 * controls are created on demand by InitForSimulation().
 *
 * Panel for the colour management settings in two layouts, one with simulation and one without.
 * Each layout has its own set of components, and each is fixed to explicit sizes by one of the two
 * sizing methods below.
 *
 * Panel with three groups of color management controls: one used without simulation, one for the
 * simulation step (the 4Sim fields) and one for the proofer (the 4Proof fields). iCMSLicense
 * starts as "MULTICHANNEL" and is handed to the strategy combo as its constraint.
 *
 * Holds three sets of color management controls read from and written to iModel: one for jobs
 * without simulation, one for the simulation step (fields ending in 4Sim or 4sim), and one for the
 * proofer step (fields ending in 4Proof).
 *
 * Panel that enables and fills the colour management, simulation and proofer option controls from
 * iModel. The "Use" option picks the mode: 0 is off, 1 is strategy-driven and 2 is manual
 * profiles.
 *
 * Colour management panel for the proof options. It holds one panel for use without simulation and
 * one for use with simulation, and keeps their controls' enabling in step with the options model.
 *
 * Panel with the color management settings for the output, the simulation and the proofer.
 * Its listeners enable or disable the related controls when the options change.
 *
 * Colour management options panel with three groups of controls: the main source and destination
 * group, a simulation group ("4Sim") and a proofer group ("4Proof"). The listeners below read
 * options from iModel and enable, disable or reset the controls to match them.
 */
public class FRPProof_TColorMgtSimPanel extends JPanel {

	// Updates the simulation colour strategy options when the strategy changes
	class ColorStrategyForSimulationListener implements PropertyChangeListener {
		/**
		 * Registered in InitForSimulation on ColorStrategyForSimulation, so every simulation field
		 * it reaches already exists. It copies the new strategy's source profile, simulation
		 * profile, rendering intent and black mapping into the simulation options, then
		 * re-evaluates the output-inks button.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (FRPProof_TColorMgtSimPanel.this.ignoreEvent(event.getPropertyName()))
				return;
			FRPProof_TColorMgtSimPanel.this.setcolorstratOptionsForSimulation();
			// The button depends on the simulation strategy through getProfileMC, so it is
			// re-evaluated on every strategy change.
			FRPProof_TColorMgtSimPanel.this.setMCButtonEnabled();
		}
}

    /**
     * ColorStrategyForProoferListener is the propertychange listener that listen to the colorstrategy dropdown list
     */
	// Updates the proofer colour strategy options when the strategy changes
	class ColorStrategyForProoferListener implements PropertyChangeListener {
		/**
		 * Registered in InitForSimulation on ColorStrategyForProofer. It copies the proofer
		 * strategy's destination profile, rendering intent and black mapping into the proofer
		 * options. It does not refresh the output-inks button, because that button belongs to the
		 * simulation group.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (FRPProof_TColorMgtSimPanel.this.ignoreEvent(event.getPropertyName()))
				return;
			FRPProof_TColorMgtSimPanel.this.setcolorstratOptionsForProofer();
		}
}

    /**
     * Reacts to a new SimulationProfile. It refreshes the simulation profile list and the proofer
     * strategy combo, and enables rendering intent and black mapping only in manual profile mode
     * with a profile chosen. It also empties stored output inks that belong to a different
     * profile.
     */
    class ProfileForSimulationListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }
            try {
                // Rebuilds the simulation profile list from proofer processes only, as
                // setProfilesForSimulation does. Any exception in this block is swallowed, so the
                // enabling logic below still runs.
                Vector lListProofers = iDestinationProcessCombo4Sim.getAllProoferProcs();
                iDestinationProcessCombo4Sim.setProcesses(lListProofers);
                iDestinationProcessCombo4Sim.setProcList(5);
                iDestinationProcessCombo4Sim.update();
                iCStratCombo4Proof.update();
                setMCButtonEnabled();
            } catch (Exception exc) {

            }
            // toString() here needs SimulationProfile to be present; updateWithSimulation seeds it
            // with an empty string when it is missing.
            String lSimulatonProfile = iModel.getOption("SimulationProfile").toString();
            // Recall followed by update is the pair this class calls after every profile change;
            // here it targets the combo bound to RenderingIntentForSimulation and
            // SimulationProfile.
            iRendIntCombo4Sim.Recall();
            iRendIntCombo4Sim.update();
            // The marker becomes "2" only when UseCMSForSimulation is "true" and
            // UseColorStrategyForSimulation is "false". Any lookup failure leaves it empty, which
            // counts as not manual.
            String lUseCMSForSimualtion = new String("");
            try {
                if (iModel.getOption("UseCMSForSimulation").toString().equals("true")) {
                    if (iModel.getOption("UseColorStrategyForSimulation").toString().equals("false")) {
                        lUseCMSForSimualtion = new String("2");
                    }
                }
            } catch (Exception Exc) {
                lUseCMSForSimualtion = new String("");
            }

            // Example: in mode "2" with SimulationProfile "Press", rendering intent is enabled,
            // and black mapping is enabled too unless iIsWindowsPrinter is true. With
            // SimulationProfile "" or any other mode, both are disabled. Every path that disables
            // black mapping also writes false to KMappingForSimulation and refreshes its combo, so
            // the model does not keep a value the user can no longer change.
            if ((lSimulatonProfile.equals(""))
                || (!(lUseCMSForSimualtion.equals("2")))) {
                iRend2.setEnabled(false);
                iRendIntCombo4Sim.setEnabled(false);
                iBlack4Sim.setEnabled(false);
                iKMappingCombo4Sim.setEnabled(false);
                iModel.setOption("KMappingForSimulation", Boolean.valueOf(false));
                iKMappingCombo4Sim.update();
            } else {
                iRend2.setEnabled(true);
                iRendIntCombo4Sim.setEnabled(true);
                if (iIsWindowsPrinter.booleanValue() == false) {
                    iBlack4Sim.setEnabled(true);
                    iKMappingCombo4Sim.setEnabled(true);
                } else {
                    iBlack4Sim.setEnabled(false);
                    iKMappingCombo4Sim.setEnabled(false);
                    iModel.setOption("KMappingForSimulation", Boolean.valueOf(false));
                    iKMappingCombo4Sim.update();
                }
            }

            // Runs only when OutputInks4Sim is a non-empty Vector and OutputInks4SimProfile is
            // set. If that profile name differs from the new simulation profile, ignoring case,
            // the stored list is replaced by an empty Vector, and ButtonListener then fetches inks
            // from the CMS server instead of showing the stored ones. Cast and null errors are
            // swallowed.
            try {
                if ((iModel.getOption("OutputInks4Sim") != null)
                    && (iModel.getOption("OutputInks4SimProfile") != null)
                    && (((Vector) iModel.getOption("OutputInks4Sim")).size() > 0)) {
                    String lInksProfileName = (String) iModel.getOption("OutputInks4SimProfile");
                    if (!(lSimulatonProfile.toLowerCase().equals(lInksProfileName.toLowerCase()))) {
                        iModel.setOption("OutputInks4Sim", new Vector());
                    }
                }
            } catch (Exception lEx) {

            }
        }
    }

    /**
     * Proofer counterpart of ProfileForSimulationListener for DestinationProfileForProofer. It
     * does not rebuild a list or check output inks; it only reloads the rendering intent and
     * applies the mode-dependent enabling of rendering intent and black mapping.
     */
    class ProfileForProoferListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }
            String lProofingProfile = iModel.getOption("DestinationProfileForProofer").toString();
            iRendIntCombo4Proof.Recall();
            iRendIntCombo4Proof.update();
            // The marker is "2" only when UseCMSForProofer is "true" and
            // UseColorStrategyForProofer is "false"; a lookup failure leaves it empty.
            String lUseCMSForSimualtion = new String("");
            try {
                if (iModel.getOption("UseCMSForProofer").toString().equals("true")) {
                    if (iModel.getOption("UseColorStrategyForProofer").toString().equals("false")) {
                        lUseCMSForSimualtion = new String("2");
                    }
                }
            } catch (Exception Exc) {
                lUseCMSForSimualtion = new String("");
            }

            // Same rule as for simulation. Example: DestinationProfileForProofer "X" in mode "2"
            // enables rendering intent, and black mapping unless iIsWindowsPrinter is true, in
            // which case KMappingForProofer is forced to false.
            if ((lProofingProfile.equals(""))
                || (!(lUseCMSForSimualtion.equals("2")))) {
                iRend3.setEnabled(false);
                iRendIntCombo4Proof.setEnabled(false);
                iBlack4Proof.setEnabled(false);
                iKMappingCombo4Proof.setEnabled(false);
                iModel.setOption("KMappingForProofer", Boolean.valueOf(false));
                iKMappingCombo4Proof.update();
            } else {
                iRend3.setEnabled(true);
                iRendIntCombo4Proof.setEnabled(true);

                if (iIsWindowsPrinter.booleanValue() == false) {
                    iBlack4Proof.setEnabled(true);
                    iKMappingCombo4Proof.setEnabled(true);
                } else {
                    iBlack4Proof.setEnabled(false);
                    iKMappingCombo4Proof.setEnabled(false);
                    iModel.setOption("KMappingForProofer", Boolean.valueOf(false));
                    iKMappingCombo4Proof.update();
                }
            }
        }
    }

    /**
     * Registered in the constructor on DestinationProfile, so it only touches controls that always
     * exist. Manual mode is read from the Use option, which UseCMSListener and
     * UseColorStrategyListener write.
     */
    class ProfileListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }
            String lProfile = iModel.getOption("DestinationProfile").toString();
            iRendIntCombo.Recall();
            iRendIntCombo.update();

            // Use is stored as an Integer by the listeners, so it is compared through toString().
            // A missing Use throws, and the catch leaves an empty string, which counts as not
            // manual.
            String Use_option = new String("");
            try {
                Use_option = iModel.getOption("Use").toString();
            } catch (Exception Exc) {
                Use_option = new String("");
            }

            // Unlike setEnblingCorrect, this check ignores iConfHasDestProf: an empty
            // DestinationProfile disables rendering intent and black mapping even when the
            // configuration supplies a profile.
            if ((lProfile.equals(""))
                || (!(Use_option.equals("2")))) {
                iRend.setEnabled(false);
                iRendIntCombo.setEnabled(false);
                iBlack.setEnabled(false);
                iKMappingCombo.setEnabled(false);
                iModel.setOption("KMapping", Boolean.valueOf(false));
                iKMappingCombo.update();

            } else {
                iRend.setEnabled(true);
                iRendIntCombo.setEnabled(true);
                if (iIsWindowsPrinter.booleanValue() == false) {
                    iBlack.setEnabled(true);
                    iKMappingCombo.setEnabled(true);
                } else {
                    iBlack.setEnabled(false);
                    iKMappingCombo.setEnabled(false);
                    iModel.setOption("KMapping", Boolean.valueOf(false));
                    iKMappingCombo.update();
                }
            }
        }
    }

	private static final long serialVersionUID = 1L;

	// Variables declaration
	private FRPProof_IOptionsModel iModel;
	/**
	 * Chosen in update() from the ticket name and passed to the card-layout wrappers for values
	 * that come from the dispatcher queue settings. It stays null until the first update() call.
	 */
	private TGC_TOptionSource iDispatcherIcon;
	
  // dynamic fields
	private TGC_TCheckBox    iCStratCheckBox;
	/**
	 * Each control is wrapped in a TGC_TLabelFieldCardLayout. The layouts add the wrapper rather
	 * than the bare control, and the update methods call update(source, text) on the wrapper to
	 * show where a value came from.
	 */
	private TGC_TLabelFieldCardLayout iCStratCheckBoxPanel;
	/**
	 * Bound to ColorStrategy. updateWithoutSimulation refreshes its constraint from iCMSLicense
	 * and its ink count from the configuration's NRInks.
	 */
	private TGC_TColorStrategyComboBox_SNenabled iCStratCombo;
	private TGC_TLabelFieldCardLayout iCStratComboPanel;
	/**
	 * Info pane around iCStratComboPanel; this pane, not the combo wrapper, is what the main
	 * layout places in row 0.
	 */
	private BG_TInfoPane             iCStratComboWithInfoPanel;
	private TGC_TCheckBox    iSourceProcessFromFileCheckBox;
	private TGC_TLabelFieldCardLayout iSourceProcessFromFilePanel;
	/**
	 * Its list is rebuilt in updateWithoutSimulation from proofer processes plus every other
	 * process not already present, sorted case-insensitively.
	 */
	private TGC_TProcessComboBox_SNenabled     iSourceProcessCombo;
	private TGC_TLabelFieldCardLayout iSourceProcessPanel;
	/**
	 * Its list is filtered by ink count and license in setProfiles, and it is locked to the
	 * configuration's ProoferProfile when that is non-empty.
	 */
	private TGC_TProcessComboBox_SNenabled     iDestinationProcessCombo;
	private TGC_TLabelFieldCardLayout iDestinationProcessPanel;
	/**
	 * Built with the one-argument constructor; the 4Sim and 4Proof variants get explicit option
	 * and profile keys.
	 */
	private FRPProof_TRenderingIntentCombo   iRendIntCombo;
	private TGC_TLabelFieldCardLayout iRendIntPanel;
	/**
	 * Yes/No combo over Boolean false and true. Every branch that disables it on a Windows printer
	 * also writes false to KMapping.
	 */
	private TGC_TComboBox    iKMappingCombo;
	private TGC_TLabelFieldCardLayout iKMappingPanel;
	private JButton            iMCButton;
	/**
	 * This box and iErrorUnregisteredCheckBox4sim are bound to the same ErrorUnregistered option.
	 * There are two components because a Swing component can sit in only one parent, and update()
	 * refreshes both.
	 */
	private TGC_TCheckBox    iErrorUnregisteredCheckBox;
	private JLabel           iUnregisteredInfo;

//COLOR MANAGEMENT components for simulation
  // dynamic fields
	private TGC_TCheckBox    iCStratCheckBox4Sim;
	/**
	 * The simulation group mirrors the main group but is bound to the ...ForSimulation option
	 * keys. All of these fields stay null until InitForSimulation runs.
	 */
	private TGC_TLabelFieldCardLayout iCStratCheckBoxPanel4Sim;
	/**
	 * Created with the constraint "NO" instead of iCMSLicense; setConstraint is called only on the
	 * main strategy combo.
	 */
	private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Sim;
	private TGC_TLabelFieldCardLayout iCStratComboPanel4Sim;
	private BG_TInfoPane             iCStratComboWithInfoPanel4Sim;
	/**
	 * Bound to useSourceProfileFromFile, the same key as the main from-file check box, so both
	 * always show one shared value.
	 */
	private TGC_TCheckBox    iSourceProcessFromFileCheckBox4Sim;
	private TGC_TLabelFieldCardLayout iSourceProcessFromFilePanel4Sim;
	private TGC_TProcessComboBox_SNenabled     iSourceProcessCombo4Sim;
	private TGC_TLabelFieldCardLayout iSourceProcessPanel4Sim;
	/**
	 * Its value is the SimulationProfile option. setProfilesForSimulation gives it proofer
	 * processes only, and updateWithSimulation later replaces that with the merged source list.
	 */
	private TGC_TProcessComboBox_SNenabled     iDestinationProcessCombo4Sim;
	private TGC_TLabelFieldCardLayout iDestinationProcessPanel4Sim;
	/**
	 * Built with RenderingIntentForSimulation as its option and SimulationProfile as the profile
	 * it depends on.
	 */
	private FRPProof_TRenderingIntentCombo   iRendIntCombo4Sim;
	private TGC_TLabelFieldCardLayout iRendIntPanel4Sim;
	private TGC_TComboBox    iKMappingCombo4Sim;
	private TGC_TLabelFieldCardLayout iKMappingPanel4Sim;
	/**
	 * The only button that ButtonListener acts on. setMCButtonEnabled enables it when getProfileMC
	 * finds a profile with more than eight output-ink entries.
	 */
	private JButton            iMCButton4Sim;
	private TGC_TCheckBox    iErrorUnregisteredCheckBox4sim;
	private JLabel           iUnregisteredInfo4sim;

//COLOR MANAGEMENT components for proof
  // dynamic fields
	private TGC_TCheckBox    iCStratCheckBox4Proof;
	private TGC_TLabelFieldCardLayout iCStratCheckBoxPanel4Proof;
	/**
	 * Created with the constraint "NO"; setProfilesForProofer sets its ink count from the
	 * configuration.
	 */
	private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Proof;
	private TGC_TLabelFieldCardLayout iCStratComboPanel4Proof;
	private BG_TInfoPane             iCStratComboWithInfoPanel4Proof;
	/**
	 * Its value is DestinationProfileForProofer. setProfilesForProofer filters its list by ink
	 * count and locks it to the configuration's ProoferProfile when that is non-empty.
	 */
	private TGC_TProcessComboBox_SNenabled     iDestinationProcessCombo4Proof;
	private TGC_TLabelFieldCardLayout iDestinationProcessPanel4Proof;
	private FRPProof_TRenderingIntentCombo   iRendIntCombo4Proof;
	private TGC_TLabelFieldCardLayout iRendIntPanel4Proof;
	private TGC_TComboBox    iKMappingCombo4Proof;
	private TGC_TLabelFieldCardLayout iKMappingPanel4Proof;
	private JButton            iMCButton4Proof;
	/**
	 * Output-inks dialog, recreated for the current Conf on every updateWithSimulation.
	 * ButtonListener fills and shows it, and closing its window only hides it.
	 */
	private FRPPROOF_TOutputInksDialog            iMCPanel;

	/**
	 * CMS server proxy fetched once in the constructor and used for strategy output info,
	 * rendering intent names, ICC checks and output inks. colorStrategyAllowedByLicense fetches
	 * its own proxy instead.
	 */
	private CMS_TProxy       iCMSProxy;
	
	/**
	 * Set on the first warning in destinationProfileAllowedByLicense and never reset, so that
	 * method warns at most once for the panel's lifetime.
	 */
	private boolean          iWarnedAboutProfile;

	// label names from the simulation panel...
	private TGC_TLabel iSource, iDestination, iRend, iSource2, iDestination2, iRend2, iDestination3, iRend3;
	/**
	 * Step icons: iNbr1 heads the main group, and iNbr1sim and iNbr2sim head the simulation and
	 * proofer blocks. Each is enabled and disabled with its group's strategy controls.
	 */
	private TGC_TLabel iNbr1, iNbr1sim, iNbr2sim; 
	/**
	 * Black mapping captions, enabled and disabled together with their KMapping combos.
	 */
	private TGC_TLabel iBlack, iBlack4Sim, iBlack4Proof;
	
	private static final String sProoferProfile                = "ProoferProfile";
	/**
	 * Option keys for the simulation and proofer groups. Many methods spell the same keys as
	 * literals, for example "SimulationProfile", so a key rename has to cover both forms.
	 */
	private static final String sUseSimulation                 = "UseSimulation";
	private static final String sUseCMSForSimulation           = "UseCMSForSimulation";
	private static final String sUseCMSForProofer              = "UseCMSForProofer";
	private static final String sUseColorStrategyForSimulation = "UseColorStrategyForSimulation";
	private static final String sUseColorStrategyForProofer    = "UseColorStrategyForProofer";
	private static final String sColorStrategyForSimulation    = "ColorStrategyForSimulation";
	private static final String sColorStrategyForProofer       = "ColorStrategyForProofer";
	private static final String sUseSourceProfileFromFile      = "useSourceProfileFromFile";
	private static final String sSourceProfileForSimulation    = "SourceProfileForSimulation";
	private static final String sSimulationProfile             = "SimulationProfile";
	private static final String sDestinationProfileForProofer  = "DestinationProfileForProofer";
	private static final String sRenderingIntentForSimulation  = "RenderingIntentForSimulation";
	private static final String sRenderingIntentForProofer     = "RenderingIntentForProofer";
	private static final String sKMappingForSimulation         = "KMappingForSimulation";
	private static final String sKMappingForProofer            = "KMappingForProofer";
		
    /**
     * When true, every black mapping combo stays disabled and its KMapping option is set to false.
     *
     * Both flags are unboxed by the listeners, so they must be set before any listener runs.
     */
	private Boolean iIsWindowsPrinter;
	/**
	 * Set by setProfiles and read by UseCMSForSimulationListener when it decides whether rendering
	 * controls are enabled.
	 *
     * When true, the destination combos stay disabled, and rendering intent and black mapping are
     * enabled even with no destination profile chosen.
	 */
	private Boolean iConfHasDestProf;
	/**
	 * Ink count used whenever the configuration's NRInks cannot be read; the constructor sets it
	 * to 4.
	 */
	private int               iDefaultNumberOfOutputInks;
	/**
	 * Per-property mask read by ignoreEvent, keyed by property name; it is created empty in the
	 * constructor.
	 */
	private Hashtable<Object, Boolean>         iEvents;
	
	/**
	 * Recognized values are MULTICHANNEL, CMYK and NOCMS. A null value throws in both license
	 * checks.
	 *
     * "NOCMS" switches setProfiles to the ICC-only process lists.
	 */
	protected String iCMSLicense = "MULTICHANNEL";
	
	public static int AllStrategies = -1;
	
	/**
	 * Set true in the constructor. setProfiles and setProfilesForProofer re-enable a disabled
	 * destination combo in manual mode only while this is true.
	 */
	private boolean iAllEnabled;
	/**
	 * While false, layoutonPanel adds only the panel without simulation.
	 *
     * Guards every access to iPanelWithSimulation in the listeners.
	 */
	private boolean iSimulationInitialized = false;
    //
    // private data members...
	private JPanel iPanelWithoutSimulation;
	/**
	 * Built by layoutonPanelWithSimulation. Once built, both sub-panels stay children of this
	 * panel, and update() or UseSimulationListener decides which one is visible.
	 */
	private JPanel iPanelWithSimulation;

	/**
	 * Builds the main group, binds each control to its option key in the merge model, registers
	 * the listeners that work without simulation, then lays out, sizes and adds the main
	 * sub-panel. The simulation and proofer groups are left for InitForSimulation.
	 */
	public FRPProof_TColorMgtSimPanel(FRPProof_IOptionsModel aModel) {
		super();

		// Set up localization
		Loc.addDatabase("FRPProof");

		iModel = aModel;
		iDefaultNumberOfOutputInks = 4;
		iCMSLicense = "MULTICHANNEL";
		
		iWarnedAboutProfile = false;
		iAllEnabled = true;
		
		/*
		 * Set up option components.
		 */

		Vector values = new Vector();
		// Value list shared by the main KMapping combo: index 0 is false, shown as "No", and index
		// 1 is true, shown as "Yes". InitForSimulation builds its own copy for the other two
		// combos.
		values.addElement(false);
		values.addElement(true);
		String[] dispValues = {"No", "Yes"};

		// Each key listened to here, except DestinationProfile, Conf and Mono, first gets
		// setFireEvent(key, true) before its listener is added.
		iModel.setFireEvent(sUseSimulation, true);
		iModel.addPropertyChangeListener(sUseSimulation, new UseSimulationListener());
		
		// Bound to UseColorStrategy with a default of false; UseColorStrategyListener reacts when
		// it changes.
		iCStratCheckBox = new TGC_TCheckBox(iModel.getMergeModel(),Loc.translate("frpproof.output.caption.COLORSTRAT"),    // use color strategy?
											"UseColorStrategy",false);

		// updateWithoutSimulation later calls getCMSLicense and then setConstraint, so the
		// constraint is refreshed on every update().
		iCStratCombo = new TGC_TColorStrategyComboBox_SNenabled("ColorStrategy", iModel.getMergeModel(), iCMSLicense, null);
		iCStratCombo.setDisplayName(Loc.translate("frpproof.output.displayName.startegyComboBox"));

		iSourceProcessFromFileCheckBox = new TGC_TCheckBox(iModel.getMergeModel(),Loc.translate("frpproof.output.caption.UseDocProfile"),           // use source color profile
		 										sUseSourceProfileFromFile,false);
		
		iSourceProcessCombo = new TGC_TProcessComboBox_SNenabled("SourceProfile", iModel.getMergeModel(), null, true);  // exclude system profiles from source color profiles dialog
		iSourceProcessCombo.setDisplayName(Loc.translate("frpproof.output.displayName.sourceProfileComboBox"));
		iDestinationProcessCombo = new TGC_TProcessComboBox_SNenabled("DestinationProfile", iModel.getMergeModel(), null, true);  // exclude system profiles from destination color profiles dialog  
		iDestinationProcessCombo.setDisplayName(Loc.translate("frpproof.output.displayName.destinationProfileComboBox"));

		iRendIntCombo = new FRPProof_TRenderingIntentCombo(iModel.getMergeModel());
		iRendIntCombo.setDisplayName(Loc.translate("frpproof.output.displayName.RendIntCombo"));

		iKMappingCombo = new TGC_TComboBox(iModel.getMergeModel(),"KMapping",values, dispValues); // K-mapping yes/no combo box
		iKMappingCombo.setDisplayName(Loc.translate("frpproof.output.displayName.KMappingCombo"));

		iMCButton = new JButton(Loc.translate("frpproof.output.caption.OUTPUTINKS"));
		// The main button gets a ButtonListener too, but the listener ignores every source other
		// than iMCButton4Sim.
		iMCButton.addActionListener(new ButtonListener());

		// Two check boxes on one option key so that each sub-panel has its own component.
		iErrorUnregisteredCheckBox = new TGC_TCheckBox(iModel.getMergeModel(), Loc.translate("frpproof.output.caption.ErrorUnregistered"), "ErrorUnregistered");
		iErrorUnregisteredCheckBox4sim = new TGC_TCheckBox(iModel.getMergeModel(), Loc.translate("frpproof.output.caption.ErrorUnregistered"), "ErrorUnregistered");

		String info = Loc.translate("frpproof.output.caption.UnregisteredInfo");
		// Same text and icon in two labels, one for each sub-panel, for the same reason as the
		// check boxes.
		iUnregisteredInfo = new JLabel(info, new BG_TImageIcon("get_info_small"), JLabel.LEFT);
		iUnregisteredInfo4sim = new JLabel(info, new BG_TImageIcon("get_info_small"), JLabel.LEFT);

		// UseCMS drives the main mode: UseCMSListener writes Use and ColorManagement from it and
		// from UseColorStrategy.
		iModel.setFireEvent("UseCMS", true);
		iModel.addPropertyChangeListener("UseCMS", new UseCMSListener());

		iModel.setFireEvent("UseColorStrategy", true);
		iModel.addPropertyChangeListener("UseColorStrategy", new UseColorStrategyListener());
		
		iModel.addPropertyChangeListener("DestinationProfile", new ProfileListener());		

		// Color strategy update
		iModel.setFireEvent("ColorStrategy", true);
		// One ConfListener instance serves both Conf and ColorStrategy and branches on the
		// property name.
		ConfListener confListener = new ConfListener();
		iModel.addPropertyChangeListener("Conf", confListener);
		iModel.addPropertyChangeListener("ColorStrategy", confListener);
		
		// Watches Mono: "0" re-enables colour management, and any other value disables it and
		// resets the selections.
		ExpGenPropertyChangeListener expGenListener= new ExpGenPropertyChangeListener();
		iModel.addPropertyChangeListener("Mono", expGenListener);

		// Both flags start false. ConfListener sets iIsWindowsPrinter from the configuration's
		// OutputType, and setProfiles and setProfilesForProofer set iConfHasDestProf from
		// ProoferProfile.
		iIsWindowsPrinter = false;
		iConfHasDestProf = false;
		
		/*
		 * Set up layout components
		 */
		// without MC simulation
		iCStratCheckBoxPanel = new TGC_TLabelFieldCardLayout(iCStratCheckBox);
		iCStratComboPanel = new TGC_TLabelFieldCardLayout(iCStratCombo);
		// The info pane, not the combo wrapper, is added to the layout and given the strategy
		// cell.
		iCStratComboWithInfoPanel = new BG_TInfoPane(iCStratComboPanel, Loc.translate("frpproof.output.info.COLORSTRAT"));
		iSourceProcessFromFilePanel = new TGC_TLabelFieldCardLayout(iSourceProcessFromFileCheckBox);
		iSourceProcessPanel = new TGC_TLabelFieldCardLayout(iSourceProcessCombo); // source color profile
		iDestinationProcessPanel = new TGC_TLabelFieldCardLayout(iDestinationProcessCombo); // destination color profile
		iRendIntPanel = new TGC_TLabelFieldCardLayout(iRendIntCombo); // rendering intent
		iKMappingPanel = new TGC_TLabelFieldCardLayout(iKMappingCombo); // k-mapping

		// Created empty, so until an entry is added, ignoreEvent lets every event through.
		iEvents = new Hashtable<Object, Boolean>();

		// Setup layout labels
		iSource = new TGC_TLabel(Loc.translate("frpproof.output.caption.SOURCE_PROFILE"),JLabel.LEFT);
		iDestination = new TGC_TLabel(Loc.translate("frpproof.output.caption.DEST_PROFILE"),JLabel.LEFT);
		iRend = new TGC_TLabel(Loc.translate("frpproof.output.caption.RENDERING_INTENT"),JLabel.LEFT);

 		iSource2 = new TGC_TLabel(Loc.translate("frpproof.output.caption.SOURCE_PROFILE"),JLabel.LEFT);  //sim
		iDestination2 = new TGC_TLabel(Loc.translate("frpproof.output.caption.EMULATION_PROFILE"),JLabel.LEFT);
		iRend2 = new TGC_TLabel(Loc.translate("frpproof.output.caption.RENDERING_INTENT"),JLabel.LEFT);
		iDestination3 = new TGC_TLabel(Loc.translate("frpproof.output.caption.DEST_PROFILE"),JLabel.LEFT);
		iRend3 = new TGC_TLabel(Loc.translate("frpproof.output.caption.RENDERING_INTENT"),JLabel.LEFT);

		// numbering labels
		iNbr1 = new TGC_TLabel(new BG_TImageIcon("number_1"),JLabel.LEFT);
		iNbr1sim = new TGC_TLabel(new BG_TImageIcon("number_1"),JLabel.LEFT);
		iNbr2sim = new TGC_TLabel(new BG_TImageIcon("number_2"),JLabel.LEFT);

		// K-mapping
		iBlack = new TGC_TLabel(Loc.translate("frpproof.output.caption.KMAPPING"), JLabel.RIGHT);
		iBlack4Sim = new TGC_TLabel(Loc.translate("frpproof.output.caption.KMAPPING"), JLabel.RIGHT);
		iBlack4Proof = new TGC_TLabel(Loc.translate("frpproof.output.caption.KMAPPING"), JLabel.RIGHT);

		iCMSProxy = Finder.getCMSServer();

		// the layout for the simulation section is done dynamically when we call InitForSimulation
		layoutonPanelWithoutSimulation();
		// Fixes the main cells to widths of 140, 130 and 450 pixels at the height of a default
		// JComboBox.
		setSizesObjsWithoutSimulation();
	
		// setLabelFor ties each caption to its control for accessibility and mnemonics.
		iSource.setLabelFor(iSourceProcessCombo);
		iDestination.setLabelFor(iDestinationProcessCombo);
		iRend.setLabelFor(iRendIntCombo);
		iBlack.setLabelFor(iKMappingCombo);

		// Adds the main sub-panel. InitForSimulation calls this again to add the simulation
		// sub-panel as well.
		layoutonPanel();

		setOpaque(false);
	}



	/**
	 * Builds the simulation and proofer groups once; the flag check turns later calls into no-ops.
	 * The order is controls, model listeners, wrappers, the flag, labels, layout and sizing, and
	 * finally layoutonPanel, which adds the simulation panel only because the flag is already true
	 * by then.
	 */
	protected void InitForSimulation() {
		if(iSimulationInitialized)
		return;
		
		Vector values = new Vector();
		values.addElement(false);
		values.addElement(true);
		String[] dispValues = {"No", "Yes"};		
		
		iCStratCheckBox4Sim = new TGC_TCheckBox(iModel.getMergeModel(),Loc.translate("frpproof.output.caption.COLORSTRAT"),    // use color strategy?
										sUseColorStrategyForSimulation,false);
		iCStratCheckBox4Sim.setDisplayName(Loc.translate("frpproof.output.displayName.startegyCheckBox4sim"));

		// Both strategy combos of this method use the constraint "NO".
		iCStratCombo4Sim = new TGC_TColorStrategyComboBox_SNenabled(sColorStrategyForSimulation, iModel.getMergeModel(), "NO", null);
		iCStratCombo4Sim.setDisplayName(Loc.translate("frpproof.output.displayName.startegyComboBox4sim"));

		iSourceProcessFromFileCheckBox4Sim = new TGC_TCheckBox(iModel.getMergeModel(),Loc.translate("frpproof.output.caption.UseDocProfile"),           // use source color profile
										sUseSourceProfileFromFile,false);

		iSourceProcessCombo4Sim = new TGC_TProcessComboBox_SNenabled(sSourceProfileForSimulation, iModel.getMergeModel(), null, true);  // exclude system profiles from source color profiles dialog

		iDestinationProcessCombo4Sim = new TGC_TProcessComboBox_SNenabled(sSimulationProfile, iModel.getMergeModel(), null, true);              // exclude system profiles from destination color profiles dialog  
		
		// Three-argument form: the option key for the intent and the option key of the profile it
		// depends on. The proofer combo below uses the proofer keys.
		iRendIntCombo4Sim = new FRPProof_TRenderingIntentCombo(iModel.getMergeModel(), sRenderingIntentForSimulation, sSimulationProfile);

		iKMappingCombo4Sim = new TGC_TComboBox(iModel.getMergeModel(),sKMappingForSimulation,values, dispValues); // K-mapping yes/no combo box

		iMCButton4Sim = new JButton(Loc.translate("frpproof.output.caption.OUTPUTINKS"));
		iMCButton4Sim.setOpaque(false);
		iMCButton4Sim.addActionListener(new ButtonListener());

		// define components used to choose color seperations & gcr for the proofer:
		iCStratCheckBox4Proof = new TGC_TCheckBox(iModel.getMergeModel(),Loc.translate("frpproof.output.caption.COLORSTRAT"),    // use color strategy?
										sUseColorStrategyForProofer,false);
		iCStratCheckBox4Proof.setDisplayName(Loc.translate("frpproof.output.displayName.startegyCheckBox4Proof"));

		iCStratCombo4Proof = new TGC_TColorStrategyComboBox_SNenabled(sColorStrategyForProofer, iModel.getMergeModel(), "NO", null);
		iCStratCombo4Proof.setDisplayName(Loc.translate("frpproof.output.displayName.startegyComboBox4Proof"));

		// separate field for destination profile and its rendering intent & color strategies, without simulation
		iDestinationProcessCombo4Proof =  new TGC_TProcessComboBox_SNenabled(sDestinationProfileForProofer, iModel.getMergeModel(), null, true);   // exclude system profiles from destination color profiles dialog  
		iRendIntCombo4Proof = new FRPProof_TRenderingIntentCombo(iModel.getMergeModel(), sRenderingIntentForProofer, sDestinationProfileForProofer);
		iKMappingCombo4Proof = new TGC_TComboBox(iModel.getMergeModel(),sKMappingForProofer,values, dispValues); // K-mapping yes/no combo box

		iMCButton4Proof = new JButton(Loc.translate("frpproof.output.caption.OUTPUTINKS"));
		iMCButton4Proof.addActionListener(new ButtonListener());

		// property change listeners
		iModel.setFireEvent(sUseCMSForSimulation, true);
		iModel.addPropertyChangeListener(sUseCMSForSimulation, new UseCMSForSimulationListener());

		iModel.setFireEvent(sUseCMSForProofer, true);
		iModel.addPropertyChangeListener(sUseCMSForProofer, new UseCMSForProoferListener());  
		
		iModel.setFireEvent(sUseColorStrategyForProofer, true);
		iModel.addPropertyChangeListener(sUseColorStrategyForProofer, new UseColorStrategyForProoferListener());

		iModel.setFireEvent(sUseColorStrategyForSimulation, true);
		iModel.addPropertyChangeListener(sUseColorStrategyForSimulation, new UseColorStrategyForSimulationListener());
		
		iModel.setFireEvent(sSimulationProfile, true);
		iModel.addPropertyChangeListener(sSimulationProfile, new ProfileForSimulationListener());
		
		iModel.setFireEvent(sDestinationProfileForProofer, true);
		iModel.addPropertyChangeListener(sDestinationProfileForProofer, new ProfileForProoferListener());
		
		iModel.setFireEvent(sColorStrategyForSimulation, true);
		iModel.addPropertyChangeListener(sColorStrategyForSimulation, new ColorStrategyForSimulationListener());

		iModel.setFireEvent(sColorStrategyForProofer, true);
		iModel.addPropertyChangeListener(sColorStrategyForProofer,  new ColorStrategyForProoferListener());
		
		// create additional layout components and assign values

		//Creat Panel
		iCStratCheckBoxPanel4Sim = new TGC_TLabelFieldCardLayout(iCStratCheckBox4Sim);
		iCStratComboPanel4Sim = new TGC_TLabelFieldCardLayout(iCStratCombo4Sim);
		iCStratComboWithInfoPanel4Sim = new BG_TInfoPane(iCStratComboPanel4Sim, Loc.translate("frpproof.output.info.COLORSTRAT"));
		iSourceProcessFromFilePanel4Sim = new TGC_TLabelFieldCardLayout(iSourceProcessFromFileCheckBox4Sim);
		iSourceProcessPanel4Sim = new TGC_TLabelFieldCardLayout(iSourceProcessCombo4Sim);
		iDestinationProcessPanel4Sim = new TGC_TLabelFieldCardLayout(iDestinationProcessCombo4Sim);
		iRendIntPanel4Sim = new TGC_TLabelFieldCardLayout(iRendIntCombo4Sim);
		iKMappingPanel4Sim = new TGC_TLabelFieldCardLayout(iKMappingCombo4Sim);
		
		iCStratCheckBoxPanel4Proof = new TGC_TLabelFieldCardLayout(iCStratCheckBox4Proof);
		iCStratComboPanel4Proof = new TGC_TLabelFieldCardLayout(iCStratCombo4Proof);
		iCStratComboWithInfoPanel4Proof = new BG_TInfoPane(iCStratComboPanel4Proof, Loc.translate("frpproof.output.info.COLORSTRAT"));
		iDestinationProcessPanel4Proof = new TGC_TLabelFieldCardLayout(iDestinationProcessCombo4Proof);
		iRendIntPanel4Proof = new TGC_TLabelFieldCardLayout(iRendIntCombo4Proof);
		iKMappingPanel4Proof = new TGC_TLabelFieldCardLayout(iKMappingCombo4Proof);
	
		// Must be set before layoutonPanel, which reads it to decide whether to add
		// iPanelWithSimulation.
		iSimulationInitialized = true;

		iSource2.setDisplayName(Loc.translate("frpproof.output.displayName.sourceProfileComboBox4sim"));
		iSource2.setLabelFor(iSourceProcessCombo4Sim);

		iDestination2.setDisplayName(Loc.translate("frpproof.output.displayName.destinationProfileComboBox4sim"));
		iDestination2.setLabelFor(iDestinationProcessCombo4Sim);
		iDestination3.setDisplayName(Loc.translate("frpproof.output.displayName.destinationProfileComboBox4Proof"));
		iDestination3.setLabelFor(iDestinationProcessCombo4Proof);

		iRend2.setDisplayName(Loc.translate("frpproof.output.displayName.RendIntCombo4sim"));
		iRend2.setLabelFor(iRendIntCombo4Sim);
		iRend3.setDisplayName(Loc.translate("frpproof.output.displayName.RendIntCombo4Proof"));
		iRend3.setLabelFor(iRendIntCombo4Proof);

		iBlack4Sim.setDisplayName(Loc.translate("frpproof.output.displayName.KMappingCombo4Sim"));
		iBlack4Sim.setLabelFor(iKMappingCombo4Sim);
		iBlack4Proof.setDisplayName(Loc.translate("frpproof.output.displayName.KMappingCombo4Proof"));
		iBlack4Proof.setLabelFor(iKMappingCombo4Proof);

		// set up the layout for all simulation-related objects
		layoutonPanelWithSimulation();
		setSizesObjsWithSimulation();

		// Rebuilds this panel's children so that the simulation sub-panel now follows the main
		// one.
		layoutonPanel();
		
	} // InitForSimulation
	
	/**
	 * Sets the license string to "MULTICHANNEL" whatever it held before. updateWithoutSimulation
	 * calls it before using iCMSLicense, and being protected it can be overridden.
	 */
	protected void getCMSLicense() {
		iCMSLicense = "MULTICHANNEL";
	}

	/**
	 * Returns true if the given profile is available in the destination
	 * profile combo box. Warns the user once when it is not.
	 * 
	 * @param profile the destination profile to check
	 * @param context "queue" when the profile comes from the dispatcher queue settings,
	 *                otherwise it comes from the job parameter settings
	 * @return true if the profile may be used
	 */
	protected boolean destinationProfileAllowedByLicense(String profile, String context){

		// MULTICHANNEL or CMYK and NOCMS run the same membership test on the destination combo's
		// current list and differ only in the warning text. Any other license string returns false
		// without a warning.
		if(iCMSLicense.equals("MULTICHANNEL") || iCMSLicense.equals("CMYK")){
			/**
			 * We have a valid license, validate if the current profile is available in the destination
			 * profile selection combo box
			 */
			Vector profiles = iDestinationProcessCombo.getProcList();
			for(int i=0; i < profiles.size(); i++){
				// equals compares exactly, including case. A null profile matches nothing and
				// leads to the warning with a null argument.
				if(profiles.elementAt(i).equals(profile)){
					return true;
				}
			}
			// Only the first rejection shows a Msg warning; later rejections return false silently
			// because iWarnedAboutProfile stays true.
			if(!iWarnedAboutProfile){
				iWarnedAboutProfile = true;
				// context picks the wording: "queue" for dispatcher queue values, and any other
				// string for job parameters.
				if(context.equals("queue")){
					Msg.warning(this, "The destination profile <{0}>, set in dispatcher queue settings is not valid with the currently selected configuration \nPlease select your destination profile", 
							new Object[]{profile});
				}
				else{
					Msg.warning(this, "The destination profile <{0}>, set in job parameter settings is not valid with the currently selected configuration \nPlease select your destination profile", 
							new Object[]{profile});
				}
			}
			return false;
		}
		else if(iCMSLicense.equals("NOCMS")){
			/**
			 * We have a limited license, validate if the current profile is available in the destination
			 * profile selection combo box
			 */
			Vector profiles = iDestinationProcessCombo.getProcList();
			for(int i=0; i < profiles.size(); i++){
				if(profiles.elementAt(i).equals(profile)){
					return true;
				}
			}
			if(!iWarnedAboutProfile){
				iWarnedAboutProfile = true;
				if(context.equals("queue")){
					Msg.warning(this, "The destination profile <{0}>, set in dispatcher queue settings is not valid when no CMS license is available \nPlease select your destination profile", 
							new Object[]{profile});
				}
				else{
					Msg.warning(this, "The destination profile <{0}>, set in job parameter settings is not valid when no CMS license is available \nPlease select your destination profile", 
							new Object[]{profile});
				}
			}
			return false;
		}
		else{
			/**
			 * Invalid license or no valid license
			 */
			return false;
		}		
	}

	/**
	 * Returns true if the given color strategy is valid.
	 * 
	 * @param strategyName the color strategy to check
	 * @param context the settings the strategy comes from
	 * @return true if the color strategy may be used
	 */
	protected boolean colorStrategyAllowedByLicense(String strategyName, String context){
		// Under MULTICHANNEL or CMYK, asks the CMS server which strategies exist for the
		// configuration's ink count and accepts only an exact name match.
		if(iCMSLicense.equals("MULTICHANNEL") || iCMSLicense.equals("CMYK")){
			/**
			 * We have a valid license, check the strategy against the ones the CMS server
			 * offers for the number of inks
			 */
			Vector strategies = new Vector();
			CMS_TProxy cmsServer = Finder.getCMSServer();
			Integer inkChannels = null;
			/**
			 * Get nr of inDevices that has to be checked
			 */
			try{
				// If reading NRInks throws, for example with no Conf or a non-Integer value, it
				// falls back to 7 under MULTICHANNEL and 4 under CMYK. A missing NRInks entry
				// instead gives null, whose intValue() call in the next try throws and returns
				// false.
				inkChannels = (Integer)iModel.getInfoForConfig(iModel.getOption("Conf").toString()).get("NRInks");
			}catch(Exception e){
				if(iCMSLicense.equals("MULTICHANNEL")){
					inkChannels = new Integer(7);
				}
				else{
					inkChannels = new Integer(4);
				}
			}
			try{
				// The arguments are passed as they stand. Any Throwable from the call is printed
				// and the strategy is rejected.
				strategies = cmsServer.ColorStrategiesExt("", new BG_TUInt32(inkChannels.intValue()), new BG_TUInt32(0L));
			}catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
			for(int i=0; i < strategies.size(); i++){
				if(strategies.elementAt(i).equals(strategyName)){
					return true;
				}
			}
			return false;
		}
		else if(iCMSLicense.equals("NOCMS")){
			/**
			 * Validate if the current color strategy is the "Linear" of "Preview" colorstrategy.
			 */
			if(strategyName.equals("linear") || strategyName.equals("preview")){
				// Under NOCMS only the exact lowercase names linear and preview pass, because
				// equals is case-sensitive; "Linear" is rejected.
				return true;
			}
			else{
				return false;
			}
		}
		else{
			/**
			 * Invalid license or no valid license
			 */
			return false;
		}
	}

	/**
	 * Returns true, meaning the listener should skip the event, only when iEvents maps the
	 * property name to FALSE. No entry or TRUE returns false. Every property listener here except
	 * CompositeListener calls it first.
	 */
	private boolean ignoreEvent(String className){
		final Boolean mask = iEvents.get(className);
		if (mask == null) return false;
		if(mask.booleanValue()) return false;
		return true;
	}

	/**
	 * Places the main group on a GridBagLayout. Column 0 holds the step icon, column 1 the
	 * captions and columns 2 to 5 the fields; rendering intent, the black mapping caption and its
	 * combo share row 4. The one constraints object c1 is changed between adds, so each component
	 * takes whatever insets, width, weight and fill were set last, and reordering the adds changes
	 * the layout.
	 */
	private void layoutonPanelWithoutSimulation() {

		/**
		 * PANEL WITHOUT SIMULATION
		 */
		iPanelWithoutSimulation = new JPanel();
		iPanelWithoutSimulation.setOpaque(false);
		GridBagLayout gridbag1 = new GridBagLayout();
		iPanelWithoutSimulation.setLayout(gridbag1);
		GridBagConstraints c1 = new GridBagConstraints();
		// Rows get 3 pixels above and below. Caption cells later add a 5-pixel left inset, and
		// field cells reset it to 0.
		c1.insets = new Insets(3,0,3,0);
		c1.fill = GridBagConstraints.NONE;
		c1.anchor = GridBagConstraints.NORTHWEST;
		c1.gridwidth = 1;
		// weightx 1.0 is shared by all cells; the fillers at the end take weight 100 and so absorb
		// most of the spare width.
		c1.weightx = 1.0;

		/**
		 * Add title
		 */
		c1.gridx = 0;
		c1.gridy = 0;
		c1.gridwidth = 1;
		gridbag1.setConstraints(iNbr1, c1);
		iPanelWithoutSimulation.add(iNbr1);
		c1.gridx = 1;
		c1.gridy = 0;
		c1.gridwidth = 1;
		gridbag1.setConstraints(iCStratCheckBoxPanel, c1);
		iPanelWithoutSimulation.add(iCStratCheckBoxPanel);
		c1.gridx = 2;
		c1.gridy = 0;
		// The strategy info pane spans columns 2 to 5.
		c1.gridwidth = 4;
		gridbag1.setConstraints(iCStratComboWithInfoPanel, c1);
		iPanelWithoutSimulation.add(iCStratComboWithInfoPanel);

		/**
		 * Add Source settings
		 */
		c1.gridx = 1;
		c1.gridy = 1;
		// Captions are indented 5 pixels; the field added next puts the inset back to 0.
		c1.insets = new Insets(3,5,3,0);
		c1.gridwidth = 1;
		gridbag1.setConstraints(iSource, c1);
		iPanelWithoutSimulation.add(iSource);
		c1.gridx = 2;
		c1.gridy = 1;
		c1.insets = new Insets(3,0,3,0);
		c1.gridwidth = 4;
		gridbag1.setConstraints(iSourceProcessPanel, c1);
		iPanelWithoutSimulation.add(iSourceProcessPanel);

		// The from-file check box sits under the source profile and spans columns 1 to 5, with the
		// field inset still at 0.
		c1.gridx = 1;
		c1.gridy = 2;
		c1.weightx = 1.0;
		c1.gridwidth = 5;
		gridbag1.setConstraints(iSourceProcessFromFilePanel, c1);
		iPanelWithoutSimulation.add(iSourceProcessFromFilePanel);

		/**
		 * Add Destination settings
		 */
		c1.gridx = 1;
		c1.gridy = 3;
		c1.insets = new Insets(3,5,3,0);
		c1.gridwidth = 1;
		gridbag1.setConstraints(iDestination, c1);
		iPanelWithoutSimulation.add(iDestination);
		c1.gridx = 2;
		c1.gridy = 3;
		c1.insets = new Insets(3,0,3,0);
		c1.gridwidth = 4;
		gridbag1.setConstraints(iDestinationProcessPanel, c1);
		iPanelWithoutSimulation.add(iDestinationProcessPanel);

		/**
		 * Add Rendering intent settings
		 */

		c1.gridx = 1;
		c1.gridy = 4;
		c1.insets = new Insets(3,5,3,0);
		c1.gridwidth = 1;
		gridbag1.setConstraints(iRend, c1);
		iPanelWithoutSimulation.add(iRend);

		c1.gridx = 2;
		c1.gridy = 4;
		c1.insets = new Insets(3,0,3,0);
		// gridwidth is still 1 from the caption, which leaves columns 3 and 4 for the black
		// mapping caption and combo.
		gridbag1.setConstraints(iRendIntPanel, c1);
		iPanelWithoutSimulation.add(iRendIntPanel);

		/**
		 * Black preservation
		 */
		c1.gridx = 3;
		c1.gridy = 4;
		// A 25-pixel left inset separates the black mapping caption from the rendering intent
		// combo.
		c1.insets = new Insets(3,25,3,5);
		gridbag1.setConstraints(iBlack, c1);
		iPanelWithoutSimulation.add(iBlack);

		/**
		 * K mapping
		 */
		c1.gridx = 4;
		c1.gridy = 4;
		c1.insets = new Insets(3,0,3,0);
		gridbag1.setConstraints(iKMappingPanel, c1);
		iPanelWithoutSimulation.add(iKMappingPanel);
		
		// Empty label in column 5 of row 4 with weight 100 and horizontal fill; it takes the row's
		// spare width so the controls stay packed to the left.
		JLabel headerFiller = new JLabel();
		c1.gridx = 5;
		c1.gridy = 4;
		c1.weightx = 100;
		c1.weighty = 0;
		c1.fill = GridBagConstraints.HORIZONTAL;
		gridbag1.setConstraints(headerFiller, c1);
		iPanelWithoutSimulation.add(headerFiller);

		// The check box and its info label sit in a horizontal box with a 15-pixel gap and are
		// placed as one cell in row 5 across columns 1 to 5; weighty is 1 from here on.
		JPanel unRegisteredPanel = new JPanel();
		unRegisteredPanel.setOpaque(false);
		unRegisteredPanel.setLayout(new BoxLayout(unRegisteredPanel, BoxLayout.LINE_AXIS));
		/**
		 * Check box for allowing unregistered profiles
		 */
		unRegisteredPanel.add(iErrorUnregisteredCheckBox);
		unRegisteredPanel.add(Box.createHorizontalStrut(15));
		/**
		 * Label to describe the check box
		 */
		unRegisteredPanel.add(iUnregisteredInfo);

		c1.gridx = 1;
		c1.gridy = 5;
		c1.weightx = 1;
		c1.weighty = 1;
		c1.fill = GridBagConstraints.NONE;
		c1.gridwidth = 5;
		gridbag1.setConstraints(unRegisteredPanel, c1);
		iPanelWithoutSimulation.add(unRegisteredPanel);

		// Filler in row 10 with weighty 100 and fill BOTH pushes the rows above to the top.
		JLabel fillerRight = new JLabel();
		c1.gridx = 0;
		c1.gridy = 10;
		c1.insets = new Insets(0,0,0,0);
		c1.weightx = 0.0;
		c1.weighty = 100;
		c1.fill = GridBagConstraints.BOTH;
		gridbag1.setConstraints(fillerRight, c1);
		iPanelWithoutSimulation.add(fillerRight);

		// Filler in column 20 of row 0 with weightx 100 takes the spare width to the right of the
		// header.
		JLabel fillerFront = new JLabel();
		c1.gridx = 20;
		c1.gridy = 0;
		c1.weightx = 100;
		c1.weighty = 0;
		c1.fill = GridBagConstraints.BOTH;
		gridbag1.setConstraints(fillerFront, c1);
		iPanelWithoutSimulation.add(fillerFront);
	}

	/**
	 * Builds one GridBagLayout with two stacked blocks: rows 0 to 5 for the simulation group under
	 * step icon 1, a separator in row 6, and rows 7 to 9 for the proofer group under step icon 2,
	 * followed by fillers. It uses the same change-and-add pattern with c2 as the main layout.
	 */
	private void layoutonPanelWithSimulation(){
		/**
		 * PANEL WITH SIMULATION
		 */
		iPanelWithSimulation = new JPanel();
		iPanelWithSimulation.setOpaque(false);
		GridBagLayout gridbag2 = new GridBagLayout();
		iPanelWithSimulation.setLayout(gridbag2);
		GridBagConstraints c2 = new GridBagConstraints();
		c2.insets = new Insets(3,0,3,0);
		c2.fill = GridBagConstraints.NONE;
		c2.anchor = GridBagConstraints.NORTHWEST;
		c2.gridwidth = 1;
		c2.weightx = 1.0;

		/**
		 * Add title
		 */
		c2.gridx = 0;
		c2.gridy = 0;
		c2.gridwidth = 1;
		gridbag2.setConstraints(iNbr1sim, c2);
		iPanelWithSimulation.add(iNbr1sim);
		c2.gridx = 1;
		c2.gridy = 0;
		c2.gridwidth = 1;
		gridbag2.setConstraints(iCStratCheckBoxPanel4Sim, c2);
		iPanelWithSimulation.add(iCStratCheckBoxPanel4Sim);
		c2.gridx = 2;
		c2.gridy = 0;
		// gridwidth 5 here, against 4 in the main layout and the proofer block, because column 5
		// of row 4 holds the output-inks button.
		c2.gridwidth = 5;
		gridbag2.setConstraints(iCStratComboWithInfoPanel4Sim, c2);
		iPanelWithSimulation.add(iCStratComboWithInfoPanel4Sim);

		/**
		 * Add Source settings
		 */
		c2.gridx = 1;
		c2.gridy = 1;
		c2.gridwidth = 1;
		c2.insets = new Insets(3,5,3,0);
		gridbag2.setConstraints(iSource2, c2);
		iPanelWithSimulation.add(iSource2);
		c2.gridx = 2;
		c2.gridy = 1;
		c2.gridwidth = 5;
		c2.insets = new Insets(3,0,3,0);
		gridbag2.setConstraints(iSourceProcessPanel4Sim, c2);
		iPanelWithSimulation.add(iSourceProcessPanel4Sim);
		
		/**
		 * Add Source from file settings
		 */
		c2.gridx = 1;
		c2.gridy = 2;
		c2.gridwidth = 5;
		gridbag2.setConstraints(iSourceProcessFromFilePanel4Sim, c2);
		iPanelWithSimulation.add(iSourceProcessFromFilePanel4Sim);
		

		/**
		 * Add Destination settings
		 */
		c2.gridx = 1;
		c2.gridy = 3;
		c2.gridwidth = 1;
		c2.insets = new Insets(3,5,3,0);
		gridbag2.setConstraints(iDestination2, c2);
		iPanelWithSimulation.add(iDestination2);
		c2.gridx = 2;
		c2.gridy = 3;
		c2.gridwidth = 5;
		c2.insets = new Insets(3,0,3,0);
		gridbag2.setConstraints(iDestinationProcessPanel4Sim, c2);
		iPanelWithSimulation.add(iDestinationProcessPanel4Sim);

		/**
		 * Add Rendering intent settings
		 */
		c2.gridx = 1;
		c2.gridy = 4;
		c2.gridwidth = 1;
		c2.insets = new Insets(3,5,3,0);
		gridbag2.setConstraints(iRend2, c2);
		iPanelWithSimulation.add(iRend2);
		c2.gridx = 2;
		c2.gridy = 4;
		c2.insets = new Insets(3,0,3,0);
		gridbag2.setConstraints(iRendIntPanel4Sim, c2);
		iPanelWithSimulation.add(iRendIntPanel4Sim);

		/**
		 * Black preservation
		 */
		c2.gridx = 3;
		c2.gridy = 4;
		// Negative left insets of 40, 110 and 100 pixels shift the black mapping caption, its
		// combo and the button left within their cells. Their final positions depend on the fixed
		// widths set in setSizesObjsWithSimulation, so changing one means checking the other.
		c2.insets = new Insets(3,-40,3,5);
		gridbag2.setConstraints(iBlack4Sim, c2);
		iPanelWithSimulation.add(iBlack4Sim);

		/**
		 * K mapping
		 */
		c2.gridx = 4;
		c2.gridy = 4;
		c2.insets = new Insets(3,-110,3,0);
		gridbag2.setConstraints(iKMappingPanel4Sim, c2);
		iPanelWithSimulation.add(iKMappingPanel4Sim);

		c2.gridx = 5;
		c2.gridy = 4;
		c2.insets = new Insets(3,-100,3,0);
		// The output-inks button exists only in the simulation rendering row; the proofer block
		// has none.
		gridbag2.setConstraints(iMCButton4Sim, c2);
		iPanelWithSimulation.add(iMCButton4Sim);

		JPanel unRegisteredPanel4Sim = new JPanel();
		unRegisteredPanel4Sim.setOpaque(false);
		unRegisteredPanel4Sim.setLayout(new BoxLayout(unRegisteredPanel4Sim, BoxLayout.LINE_AXIS));
		/**
		 * Check box for allowing unregistered profiles
		 */
		unRegisteredPanel4Sim.add(iErrorUnregisteredCheckBox4sim);
		unRegisteredPanel4Sim.add(Box.createHorizontalStrut(15));
		/**
		 * Label to describe the check box
		 */
		unRegisteredPanel4Sim.add(iUnregisteredInfo4sim);

		c2.gridx = 1;
		c2.gridy = 5;
		c2.gridwidth = 5;
		c2.insets = new Insets(0,0,0,0);
		gridbag2.setConstraints(unRegisteredPanel4Sim, c2);
		iPanelWithSimulation.add(unRegisteredPanel4Sim);
		
		// Horizontal separator across columns 1 to 5 between the two blocks. fill stays HORIZONTAL
		// for the proofer rows that follow until the fillers set BOTH.
		JSeparator sep = new JSeparator();
		c2.gridx = 1;
		c2.gridy = 6;
		c2.gridwidth = 5;
		c2.insets = new Insets(5,5,5,5);
		c2.fill = GridBagConstraints.HORIZONTAL;
		gridbag2.setConstraints(sep, c2);
		iPanelWithSimulation.add(sep);


		/**
		 * Add title
		 */
		c2.gridx = 0;
		c2.gridy = 7;
		c2.gridwidth = 1;
		c2.insets = new Insets(3,0,3,0);
		gridbag2.setConstraints(iNbr2sim, c2);
		iPanelWithSimulation.add(iNbr2sim);
		c2.gridx = 1;
		c2.gridy = 7;
		c2.gridwidth = 1;
		gridbag2.setConstraints(iCStratCheckBoxPanel4Proof, c2);
		iPanelWithSimulation.add(iCStratCheckBoxPanel4Proof);
		c2.gridx = 2;
		c2.gridy = 7;
		c2.gridwidth = 4;
		gridbag2.setConstraints(iCStratComboWithInfoPanel4Proof, c2);
		iPanelWithSimulation.add(iCStratComboWithInfoPanel4Proof);
		/**
		 * Add Destination settings
		 */
		c2.gridx = 1;
		c2.gridy = 8;
		c2.gridwidth = 1;
		c2.insets = new Insets(3,5,3,0);
		gridbag2.setConstraints(iDestination3, c2);
		iPanelWithSimulation.add(iDestination3);
		c2.gridx = 2;
		c2.gridy = 8;
		c2.gridwidth = 4;
		c2.insets = new Insets(3,0,3,0);
		gridbag2.setConstraints(iDestinationProcessPanel4Proof, c2);
		iPanelWithSimulation.add(iDestinationProcessPanel4Proof);
		/**
		 * Add Rendering intent settings
		 */

		c2.gridx = 1;
		c2.gridy = 9;
		c2.gridwidth = 1;
		c2.insets = new Insets(3,5,0,0);
		gridbag2.setConstraints(iRend3, c2);
		iPanelWithSimulation.add(iRend3);
		c2.gridx = 2;
		c2.gridy = 9;
		c2.insets = new Insets(3,0,0,0);
		gridbag2.setConstraints(iRendIntPanel4Proof, c2);
		iPanelWithSimulation.add(iRendIntPanel4Proof);

		/**
		 * Black preservation
		 */
		c2.gridx = 3;
		c2.gridy = 9;
		c2.insets = new Insets(3,75,0,5);
		gridbag2.setConstraints(iBlack4Proof, c2);
		iPanelWithSimulation.add(iBlack4Proof);

		/**
		 * K mapping
		 */
		c2.gridx = 4;
		c2.gridy = 9;
		c2.insets = new Insets(3,0,0,0);
		gridbag2.setConstraints(iKMappingPanel4Proof, c2);
		iPanelWithSimulation.add(iKMappingPanel4Proof);



		// Fillers in row 11 and column 10 take the spare height and width, as in the main layout.
		JLabel fillerRight2 = new JLabel();
		c2.gridx = 0;
		c2.gridy = 11;
		c2.insets = new Insets(0,0,0,0);
		c2.weightx = 0.0;
		c2.weighty = 100;
		c2.fill = GridBagConstraints.BOTH;
		gridbag2.setConstraints(fillerRight2, c2);
		iPanelWithSimulation.add(fillerRight2);

		JLabel fillerFront2 = new JLabel();
		c2.gridx = 10;
		c2.gridy = 0;
		c2.weightx = 100;
		c2.weighty = 0;
		c2.fill = GridBagConstraints.BOTH;
		gridbag2.setConstraints(fillerFront2, c2);
		iPanelWithSimulation.add(fillerFront2);
	}

	/**
	 * Rebuilds the children from scratch, so repeated calls never add a sub-panel twice. A
	 * vertical BoxLayout stacks the sub-panels, and update() hides whichever one is not in use.
	 */
	private void layoutonPanel(){
		removeAll();
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(iPanelWithoutSimulation);
		if(iSimulationInitialized){
			add(iPanelWithSimulation);
		}
	}

   /**
    * Pins each simulation and proofer cell to one size by setting the size, preferred, minimum and
    * maximum to the same value, so neither layout stretches or shrinks them. Heights come from a
    * default JComboBox; widths are 140 for captions and check boxes, 100 for black mapping and the
    * button, 120 for rendering intent, and 445 for the wide fields.
    */
   private void setSizesObjsWithSimulation() {
      Dimension dim = new Dimension();
      Dimension nbr = new Dimension();
      Dimension kMap = new Dimension();
      Dimension rend = new Dimension();
      Dimension nbrButton = new Dimension();

      // A throwaway JComboBox supplies the look and feel's combo height, so every row matches it.
      Dimension panelDim = new JComboBox<>().getPreferredSize();
      dim.height = panelDim.height;
      dim.width = 140;

      iCStratCheckBoxPanel4Sim.setSize(dim);
      iCStratCheckBoxPanel4Sim.setPreferredSize(dim);
      iCStratCheckBoxPanel4Sim.setMaximumSize(dim);
      iCStratCheckBoxPanel4Sim.setMinimumSize(dim);
      iSource2.setSize(dim);
      iSource2.setPreferredSize(dim);
      iSource2.setMaximumSize(dim);
      iSource2.setMinimumSize(dim);
      iDestination2.setSize(dim);
      iDestination2.setPreferredSize(dim);
      iDestination2.setMaximumSize(dim);
      iDestination2.setMinimumSize(dim);
      iRend2.setSize(dim);
      iRend2.setPreferredSize(dim);
      iRend2.setMaximumSize(dim);
      iRend2.setMinimumSize(dim);
      iBlack4Sim.setSize(dim);
      iBlack4Sim.setPreferredSize(dim);
      iBlack4Sim.setMaximumSize(dim);
      iBlack4Sim.setMinimumSize(dim);

      kMap.height = panelDim.height;
      kMap.width = 100;
      iKMappingPanel4Sim.setSize(kMap);
      iKMappingPanel4Sim.setPreferredSize(kMap);
      iKMappingPanel4Sim.setMaximumSize(kMap);
      iKMappingPanel4Sim.setMinimumSize(kMap);

      rend.height = panelDim.height;
      rend.width = 120;
      iRendIntPanel4Sim.setSize(rend);
      iRendIntPanel4Sim.setPreferredSize(rend);
      iRendIntPanel4Sim.setMaximumSize(rend);
      iRendIntPanel4Sim.setMinimumSize(rend);

      iCStratCheckBoxPanel4Proof.setSize(dim);
      iCStratCheckBoxPanel4Proof.setPreferredSize(dim);
      iCStratCheckBoxPanel4Proof.setMaximumSize(dim);
      iCStratCheckBoxPanel4Proof.setMinimumSize(dim);
      iDestination3.setSize(dim);
      iDestination3.setPreferredSize(dim);
      iDestination3.setMaximumSize(dim);
      iDestination3.setMinimumSize(dim);
      iRend3.setSize(dim);
      iRend3.setPreferredSize(dim);
      iRend3.setMaximumSize(dim);
      iRend3.setMinimumSize(dim);
      iBlack4Proof.setSize(dim);
      iBlack4Proof.setPreferredSize(dim);
      iBlack4Proof.setMaximumSize(dim);
      iBlack4Proof.setMinimumSize(dim);

      iKMappingPanel4Proof.setSize(kMap);
      iKMappingPanel4Proof.setPreferredSize(kMap);
      iKMappingPanel4Proof.setMaximumSize(kMap);
      iKMappingPanel4Proof.setMinimumSize(kMap);

      iRendIntPanel4Proof.setSize(rend);
      iRendIntPanel4Proof.setPreferredSize(rend);
      iRendIntPanel4Proof.setMaximumSize(rend);
      iRendIntPanel4Proof.setMinimumSize(rend);

      nbrButton.height = panelDim.height;
      nbrButton.width = 100;
      iMCButton4Sim.setSize(nbrButton);
      iMCButton4Sim.setPreferredSize(nbrButton);
      iMCButton4Sim.setMaximumSize(nbrButton);
      iMCButton4Sim.setMinimumSize(nbrButton);

      final Dimension panelDim4SimDestAndProof = new Dimension();

      panelDim4SimDestAndProof.height = panelDim.height;
      panelDim4SimDestAndProof.width = 445;
      iCStratComboPanel4Sim.setSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Sim.setPreferredSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Sim.setMaximumSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Sim.setMinimumSize(panelDim4SimDestAndProof);

      // The strategy info panes are three combo heights tall, for example 3 x 24 = 72 pixels when
      // a combo is 24 high, at the 445-pixel width.
      final Dimension dimStratCombo =
            new Dimension(panelDim4SimDestAndProof.width, panelDim4SimDestAndProof.height * 3);

      iCStratComboWithInfoPanel4Sim.setSize(dimStratCombo);
      iCStratComboWithInfoPanel4Sim.setPreferredSize(dimStratCombo);
      iCStratComboWithInfoPanel4Sim.setMaximumSize(dimStratCombo);
      iCStratComboWithInfoPanel4Sim.setMinimumSize(dimStratCombo);

      iSourceProcessPanel4Sim.setSize(panelDim4SimDestAndProof);
      iSourceProcessPanel4Sim.setPreferredSize(panelDim4SimDestAndProof);
      iSourceProcessPanel4Sim.setMaximumSize(panelDim4SimDestAndProof);
      iSourceProcessPanel4Sim.setMinimumSize(panelDim4SimDestAndProof);

      iSourceProcessFromFilePanel4Sim.setSize(panelDim4SimDestAndProof);
      iSourceProcessFromFilePanel4Sim.setPreferredSize(panelDim4SimDestAndProof);
      iSourceProcessFromFilePanel4Sim.setMaximumSize(panelDim4SimDestAndProof);
      iSourceProcessFromFilePanel4Sim.setMinimumSize(panelDim4SimDestAndProof);

      iDestinationProcessPanel4Sim.setSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Sim.setPreferredSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Sim.setMaximumSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Sim.setMinimumSize(panelDim4SimDestAndProof);

      iCStratComboPanel4Proof.setSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Proof.setPreferredSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Proof.setMaximumSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Proof.setMinimumSize(panelDim4SimDestAndProof);

      iCStratComboWithInfoPanel4Proof.setSize(dimStratCombo);
      iCStratComboWithInfoPanel4Proof.setPreferredSize(dimStratCombo);
      iCStratComboWithInfoPanel4Proof.setMaximumSize(dimStratCombo);
      iCStratComboWithInfoPanel4Proof.setMinimumSize(dimStratCombo);

      iDestinationProcessPanel4Proof.setSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Proof.setPreferredSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Proof.setMaximumSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Proof.setMinimumSize(panelDim4SimDestAndProof);

      // Step icons are pinned at their own preferred size, read from iNbr1.
      final Dimension nbrPref = iNbr1.getPreferredSize();
      nbr.height = nbrPref.height;
      nbr.width = nbrPref.width;
      iNbr1.setSize(nbr);
      iNbr1.setPreferredSize(nbr);
      iNbr1.setMaximumSize(nbr);
      iNbr1.setMinimumSize(nbr);

      iNbr2sim.setSize(nbr);
      iNbr2sim.setPreferredSize(nbr);
      iNbr2sim.setMaximumSize(nbr);
      iNbr2sim.setMinimumSize(nbr);
   }

   /**
    * Same pinning for the main group: 140 pixels for captions, the strategy check box and
    * rendering intent, 130 for black mapping, and 450 for the strategy, source, destination and
    * from-file fields. The strategy info pane is not sized here.
    */
   private void setSizesObjsWithoutSimulation() {
      Dimension dim = new Dimension();
      Dimension nbr = new Dimension();
      Dimension kMap = new Dimension();

      Dimension panelDim = new JComboBox<>().getPreferredSize();
      dim.height = panelDim.height;
      dim.width = 140;

      iCStratCheckBoxPanel.setSize(dim);
      iCStratCheckBoxPanel.setPreferredSize(dim);
      iCStratCheckBoxPanel.setMaximumSize(dim);
      iCStratCheckBoxPanel.setMinimumSize(dim);
      iSource.setSize(dim);
      iSource.setPreferredSize(dim);
      iSource.setMaximumSize(dim);
      iSource.setMinimumSize(dim);
      iDestination.setSize(dim);
      iDestination.setPreferredSize(dim);
      iDestination.setMaximumSize(dim);
      iDestination.setMinimumSize(dim);
      iRend.setSize(dim);
      iRend.setPreferredSize(dim);
      iRend.setMaximumSize(dim);
      iRend.setMinimumSize(dim);

      iRendIntPanel.setSize(dim);
      iRendIntPanel.setPreferredSize(dim);
      iRendIntPanel.setMaximumSize(dim);
      iRendIntPanel.setMinimumSize(dim);

      iBlack.setSize(dim);
      iBlack.setPreferredSize(dim);
      iBlack.setMaximumSize(dim);
      iBlack.setMinimumSize(dim);

      kMap.height = panelDim.height;
      kMap.width = 130;
      iKMappingPanel.setSize(kMap);
      iKMappingPanel.setPreferredSize(kMap);
      iKMappingPanel.setMaximumSize(kMap);
      iKMappingPanel.setMinimumSize(kMap);

      final Dimension panelDim4Simul = new Dimension();

      panelDim4Simul.height = panelDim.height;
      panelDim4Simul.width = 450;

      iCStratComboPanel.setSize(panelDim4Simul);
      iCStratComboPanel.setPreferredSize(panelDim4Simul);
      iCStratComboPanel.setMaximumSize(panelDim4Simul);
      iCStratComboPanel.setMinimumSize(panelDim4Simul);

      iSourceProcessPanel.setSize(panelDim4Simul);
      iSourceProcessPanel.setPreferredSize(panelDim4Simul);
      iSourceProcessPanel.setMaximumSize(panelDim4Simul);
      iSourceProcessPanel.setMinimumSize(panelDim4Simul);

      iDestinationProcessPanel.setSize(panelDim4Simul);
      iDestinationProcessPanel.setPreferredSize(panelDim4Simul);
      iDestinationProcessPanel.setMaximumSize(panelDim4Simul);
      iDestinationProcessPanel.setMinimumSize(panelDim4Simul);

      iSourceProcessFromFilePanel.setSize(panelDim4Simul);
      iSourceProcessFromFilePanel.setPreferredSize(panelDim4Simul);
      iSourceProcessFromFilePanel.setMaximumSize(panelDim4Simul);
      iSourceProcessFromFilePanel.setMinimumSize(panelDim4Simul);

      final Dimension nbrPref = iNbr1.getPreferredSize();
      nbr.height = nbrPref.height;
      nbr.width = nbrPref.width;
      iNbr1sim.setSize(nbr);
      iNbr1sim.setPreferredSize(nbr);
      iNbr1sim.setMaximumSize(nbr);
      iNbr1sim.setMinimumSize(nbr);

      iNbr2sim.setSize(nbr);
      iNbr2sim.setPreferredSize(nbr);
      iNbr2sim.setMaximumSize(nbr);
      iNbr2sim.setMinimumSize(nbr);
   }

   /**
    * Full refresh of the main group, in this order: templates and license, ink count, strategy
    * controls, destination list through setProfiles, source list, rendering intent and black
    * mapping, and the UseCMS-driven enabling. It then marks each field as coming from the
    * dispatcher queue, the job parameters or the ticket, applies queue-forced enabling, and caps
    * the strategy version for grayscale inputs. Later steps rely on earlier ones: the license
    * check on queue and job destinations needs the list that setProfiles built.
    */
   private void updateWithoutSimulation() {

      initTemplates();
      getCMSLicense();
      // The constraint is refreshed from the license on every update.
      iCStratCombo.setConstraint( iCMSLicense );

      try
      {
         // The ink count for strategy filtering comes from the configuration's NRInks; any
         // failure, including a missing Conf, uses the default of 4.
         Hashtable lTcfgClass = iModel.getInfoForConfig( iModel.getOption( "Conf" ).toString() );
         Integer lNrInksInt = (Integer) lTcfgClass.get( "NRInks" );
         iCStratCombo.setNumberOfOutputInks( lNrInksInt );
      }
      catch( Exception e )
      {
         iCStratCombo.setNumberOfOutputInks( iDefaultNumberOfOutputInks );
      }

      //-- Color Strategies --//
      iCStratCheckBox.update();
      iCStratCombo.update();

      //-- Source and destination profiles --//
      try {
         // A failure in setProfiles is printed, and the refresh goes on with whatever list the
         // destination combo already held.
         setProfiles();
      } catch (Exception e) 
      { 
         e.printStackTrace(); 
      }

      //-- Source procs --//
      SortVector sortVector = new SortVector( new StringCompareCaseInsensitive() );
      // Source list: proofer processes first, then every other process not already among them,
      // then one case-insensitive sort over the whole list. Example: proofer [B, a] and all [a, C]
      // give [B, a, C], which sorts to [a, B, C].
      Vector lAllProcessVector = iSourceProcessCombo.getAllProcs();
      Vector lAllProofProcessVector = iSourceProcessCombo.getAllProoferProcs();

      //-- Put proof procs at beginning of vector --//
      for( int j=0 ; j < lAllProofProcessVector.size() ; j++ )
      {
         sortVector.addElement( lAllProofProcessVector.elementAt( j ) );
      }

      //-- Add the other procs, but no doubles --//
      for( int i=0 ; i < lAllProcessVector.size() ; i++ )
      {
         if( lAllProofProcessVector.indexOf( lAllProcessVector.elementAt( i ) ) == -1 )
         {
            sortVector.addElement( lAllProcessVector.elementAt( i ) );
         }
      }

      sortVector.Sort();

      // Seeds the from-file flag with false when it is missing, so the check box update below has
      // a value to show.
      if(iModel.getOption("useSourceProfileFromFile")== null) iModel.setOption("useSourceProfileFromFile", false);

      iSourceProcessFromFileCheckBox.update();
      iSourceProcessCombo.setProcesses( sortVector );
      iSourceProcessCombo.setProcList( 5 );
      iSourceProcessCombo.update();

      //-- Destination procs --//
      iDestinationProcessCombo.update();

      //-- Rendering intent --//
      iRendIntCombo.Recall();
      iRendIntCombo.update();

      //-- K Mapping --//
      try{
         // A KMapping stored as BG_TUInt32 becomes a Boolean: 1 gives true and any other value
         // false. A value that is already a Boolean makes the cast throw, and the catch leaves it
         // unchanged.
         BG_TUInt32 bg_Tuint = (BG_TUInt32) iModel.getOption( "KMapping" );
         iModel.setOption( "KMapping", ( bg_Tuint.intValue() == 1 ) );} catch(Exception e){}
      iKMappingCombo.update();

      try
      {
         Hashtable lTcfgClass = iModel.getInfoForConfig( iModel.getOption( "Conf" ).toString() );
         Integer lNrInksInt = (Integer) lTcfgClass.get( "NRInks" );
         iCStratCombo.setNumberOfOutputInks( lNrInksInt );
      }
      catch( Exception e )
      {
         iCStratCombo.setNumberOfOutputInks( iDefaultNumberOfOutputInks );
      }

      // UseCMS "false" disables the whole group; any other value enables it and lets
      // setEnblingCorrect apply the Use mode. A missing UseCMS makes toString() throw out of this
      // method.
      if(null != iModel.getOption("UseCMS").toString() && iModel.getOption("UseCMS").toString().equals("false"))
      {
          setEnabledAll(false);
      }
      else
      {
          setEnabledAll(true);

          setEnblingCorrect();
      }

      //-- Check the dispatcher queue parameters --//
      Hashtable lJobParameters = iModel.getJobParameters();
      // An exception while reading the queue settings leaves this empty table, so only the job
      // parameters then decide.
      Hashtable lQueueParameters = new Hashtable();

      try {

         lQueueParameters = iModel.getDispatcherQueueSettings();

      } catch( TGC_EFripInfoException e ) { e.printStackTrace(); }

      // Every field below follows the same priority: a queue key wins and shows iDispatcherIcon,
      // then a job parameter shows JOBPARAMETER, and otherwise TICKET is shown with empty text.
      if( lQueueParameters.containsKey( "proof_cms_use" ) )
         iCStratCheckBoxPanel.update( iDispatcherIcon, Loc.translate( "frpproof.output.caption.COLORSTRAT" ) );
      else
      {
         if( lJobParameters.containsKey( "ColorManagement" ) )
         {
            String   lDescription = (String)lJobParameters.get( "ColorManagement" );

            // A ColorManagement job parameter of "Profile" also forces UseColorStrategy to false
            // and disables the strategy check box, the step icon and the unregistered controls.
            if( lDescription.equalsIgnoreCase( "Strategy" ) )
                iCStratCheckBoxPanel.update( TGC_TOptionSource.JOBPARAMETER, Loc.translate( "frpproof.output.caption.COLORSTRAT" ) );
            else if( lDescription.equalsIgnoreCase( "Profile" ) )
            {
               iCStratCheckBoxPanel.update( TGC_TOptionSource.TICKET, "" );

               //-- Disable the checkbox and label for the color strategy --//
               iModel.setOption( "UseColorStrategy", false );
               iCStratCheckBox.setEnabled( false );
               iNbr1.setEnabled( false );
               iErrorUnregisteredCheckBox.setEnabled( false );
               iUnregisteredInfo.setEnabled( false );
            }
            else
               iCStratCheckBoxPanel.update( TGC_TOptionSource.JOBPARAMETER, Loc.translate( "frpproof.output.caption.COLORSTRAT" ) );
         }
         else
            iCStratCheckBoxPanel.update( TGC_TOptionSource.TICKET, "" );
      }

      iSourceProcessFromFilePanel.update( TGC_TOptionSource.TICKET, "" );
      if( lQueueParameters.containsKey( "proof_cms_srcproc" ) )
      {
         String lProfile = (String)lQueueParameters.get( "proof_cms_srcproc" );
         iSourceProcessPanel.update( iDispatcherIcon, lProfile );
      }
      else
      {
         if( lJobParameters.containsKey( "SourceProfile" ) )
         {
            String lProfile = (String)lJobParameters.get( "SourceProfile" );
            iSourceProcessPanel.update( TGC_TOptionSource.JOBPARAMETER, lProfile );
         }
         else
            iSourceProcessPanel.update( TGC_TOptionSource.TICKET, "" );
      }

      if( lQueueParameters.containsKey( "proof_cms_dstproc" ) )
      {
         String lProfile = (String)lQueueParameters.get( "proof_cms_dstproc" );

         // Destination values from the queue or job parameters are shown only if they are in the
         // current destination list. Otherwise the field falls back to the ticket display, and the
         // first rejection warns the user.
         if( destinationProfileAllowedByLicense(lProfile, "queue") )
           iDestinationProcessPanel.update( iDispatcherIcon, lProfile );
         else
           iDestinationProcessPanel.update( TGC_TOptionSource.TICKET, "" );
      }
      else
      {
         if( lJobParameters.containsKey( "DestinationProfile" ) )
         {
            String lProfile = (String)lJobParameters.get( "DestinationProfile" );

            if( destinationProfileAllowedByLicense(lProfile, "jobparameters") )
                iDestinationProcessPanel.update( TGC_TOptionSource.JOBPARAMETER, lProfile );
            else
                iDestinationProcessPanel.update( TGC_TOptionSource.TICKET, "" );
         }
         else
            iDestinationProcessPanel.update( TGC_TOptionSource.TICKET, "" );
      }

      if( lQueueParameters.containsKey( "proof_cms_rendint" ) )
      {
         String  lRenderingIntent = (String)lQueueParameters.get( "proof_cms_rendint" );
         iRendIntPanel.update( iDispatcherIcon, lRenderingIntent );
      }
      else
      {
         if( lJobParameters.containsKey( "RenderingIntent" ) )
         {
            String  lRenderingIntent = (String)lJobParameters.get( "RenderingIntent" );
            iRendIntPanel.update( TGC_TOptionSource.JOBPARAMETER, lRenderingIntent );
         }
         else
            iRendIntPanel.update( TGC_TOptionSource.TICKET, "" );
      }

      // proof_cms_blckmap "yes" or "no" selects the caption, ignoring case; any other value leaves
      // the wrapper's display as it was.
      if( lQueueParameters.containsKey( "proof_cms_blckmap" ) )
      {
         String   lDescription = (String)lQueueParameters.get( "proof_cms_blckmap" );
         if( lDescription.equalsIgnoreCase( "yes" ) )
            iKMappingPanel.update( iDispatcherIcon, "Black Mapping" );
         else if( lDescription.equalsIgnoreCase( "no" ) )
            iKMappingPanel.update( iDispatcherIcon, "No Black Mapping" );
      }
      else
      {
         if( lJobParameters.containsKey( "KMapping" ) )
         {
            // A KMapping job parameter must be a Boolean; any other type throws a
            // ClassCastException out of this method.
            if( ( (Boolean)lJobParameters.get( "KMapping" ) ).booleanValue() )
               iKMappingPanel.update( TGC_TOptionSource.JOBPARAMETER, "Black Mapping" );
            else
               iKMappingPanel.update( TGC_TOptionSource.JOBPARAMETER, "No Black Mapping" );
         }
         else
            iKMappingPanel.update( TGC_TOptionSource.TICKET, "" );
      }

      // Queue and job strategies are checked with colorStrategyAllowedByLicense, which asks the
      // CMS server. Rejected ones show as ticket values without a warning.
      if( lQueueParameters.containsKey( "proof_cms_strategy" ) )
      {
         String lColorStrategy = (String)lQueueParameters.get( "proof_cms_strategy" );
         if( colorStrategyAllowedByLicense(lColorStrategy, "queue") )
         iCStratComboPanel.update( iDispatcherIcon, lColorStrategy );
         else
        iCStratComboPanel.update( TGC_TOptionSource.TICKET, "" );
      }
      else
      {
         if( lJobParameters.containsKey( "ColorStrategy" ) )
         {
            String lColorStrategy = (String)lJobParameters.get( "ColorStrategy" );
            if( colorStrategyAllowedByLicense(lColorStrategy, "jobparameters") )
            iCStratComboPanel.update( TGC_TOptionSource.JOBPARAMETER, lColorStrategy );
            else
            iCStratComboPanel.update( TGC_TOptionSource.TICKET, "" );
         }
         else
            iCStratComboPanel.update( TGC_TOptionSource.TICKET, "" );
      }

      //-- Output Inktype --//
      if( lQueueParameters.containsKey( "proof_cms_output" ) )
      {
         // Runs only when the queue names an output type. "Composite Greyscale" or "Separate Black
         // & White", ignoring case, disables the group. Any other type applies the Use mode and
         // then the Mono setting.
         String   lOutputType = (String)lQueueParameters.get( "proof_cms_output" );
         if( !lOutputType.equalsIgnoreCase( "Composite Greyscale" ) &&
             !lOutputType.equalsIgnoreCase( "Separate Black & White" ) )
         {
            int lUse = ( (Integer)iModel.getOption( "Use" ) ).intValue();

            //-- 1: color strategy controls, 2: profile controls --//
            if( lUse == 1 )
            {
               iNbr1.setEnabled( true );
               iErrorUnregisteredCheckBox.setEnabled( true );
               iUnregisteredInfo.setEnabled( true );

               iCStratCheckBoxPanel.setEnabled( true );
               iCStratComboPanel.setEnabled( true );
               iCStratComboWithInfoPanel.setEnabled( true );

                           iSource.setEnabled( false );
                           iSourceProcessPanel.setEnabled( false );
                           iDestination.setEnabled( false );
                           iDestinationProcessPanel.setEnabled( false );
                           iRend.setEnabled( false );
                           iRendIntPanel.setEnabled( false );
                           iBlack.setEnabled( false );
                           iKMappingPanel.setEnabled( false );
            } 


            if( lUse == 2 )
            {
                iNbr1.setEnabled( false );
                iErrorUnregisteredCheckBox.setEnabled( false );
                iUnregisteredInfo.setEnabled( false );

                iCStratCheckBoxPanel.setEnabled( false );
                iCStratComboPanel.setEnabled( false );
                iCStratComboWithInfoPanel.setEnabled( false );
                             
                            iSource.setEnabled( true );
                            iSourceProcessPanel.setEnabled( true );
                            iDestination.setEnabled( true );
                            iDestinationProcessPanel.setEnabled( true );
                            iRend.setEnabled( true );
                            iRendIntPanel.setEnabled( true );
                            iBlack.setEnabled( true );
                            iKMappingPanel.setEnabled( true );
            }
            
                    //-- Color or mono proof --//
                    try
                    {
                       // Mono "0" re-enables the group and reapplies its mode. Any other value
                       // disables it and resets its selections, and an exception re-enables it.
                       if( iModel.getOption( "Mono" ).toString().equals( "0" ) )
                       {
                         setEnabledAll( true );
                         setEnblingCorrect();
                       }
                       else
                       {
                          setEnabledAll( false );
                          initColorManagement();
                       }
                    }
                    catch( Exception e )
                    {
                       setEnabledAll( true );
                       setEnblingCorrect();
                    }
         }
         else
            setEnabledAll( false );
      }

      //-- Grayscale input file: limit the color strategy version --//
      try {
         // An input whose file type contains "gr", in any case, caps the strategy combo at version
         // 76. Any error, such as having no inputs, is ignored.
         if (iModel.getInputs()[0].GetFileType().toLowerCase().contains("gr"))
            iCStratCombo.setHighestAllowedVersion(76);
      } catch (Throwable t) {}

   }
   
   /**
    * Refreshes the simulation group and then the proofer group, each in the same order: seed
    * missing options, refresh the strategy controls, rebuild the profile lists, convert black
    * mapping, refresh the combos, show every field as a ticket value, then apply enabling. It ends
    * by recreating the output-inks dialog and reapplying the proofer enabling.
    */
   private void updateWithSimulation() {

      initTemplates();

      //-- Color correctionfor simulation--//
     if(iModel.getOption("UseCMSForSimulation")== null) iModel.setOption("UseCMSForSimulation", false);
     // Defaults for first use: simulation CMS off, strategy on with "none", and empty source and
     // simulation profiles. Seeding them lets the later toString() calls in the listeners and
     // enabling methods succeed.
     if(iModel.getOption("UseColorStrategyForSimulation")== null) iModel.setOption("UseColorStrategyForSimulation", true);
     if(iModel.getOption("ColorStrategyForSimulation")== null) iModel.setOption("ColorStrategyForSimulation", "none");
     if(iModel.getOption("useSourceProfileFromFile")== null) iModel.setOption("useSourceProfileFromFile", false);
     if(iModel.getOption("SourceProfileForSimulation")== null) iModel.setOption("SourceProfileForSimulation", "");
     if(iModel.getOption("SimulationProfile")== null) iModel.setOption("SimulationProfile", "");
     if(iModel.getOption("RenderingIntentForSimulation")== null) iModel.setOption("RenderingIntentForSimulation", "");
     if(iModel.getOption("KMappingForSimulation")== null) iModel.setOption("KMappingForSimulation", "");

      //-- Color Strategies --//
      iCStratCheckBox4Sim.update();
      iCStratCombo4Sim.update();

      //-- Source and destination profiles --//
      try {

          // setProfilesForSimulation limits the simulation profile list to proofer processes; the
          // source list below is built the same way as the main group's.
          setProfilesForSimulation();

      } catch (Exception e)
      {
          e.printStackTrace();
      }

      //-- Source procs --//
      SortVector sortVector = new SortVector( new StringCompareCaseInsensitive() );
      Vector lAllProcessVector = iSourceProcessCombo4Sim.getAllProcs();
      Vector lAllProofProcessVector = iSourceProcessCombo4Sim.getAllProoferProcs();

      //-- Put proof procs at beginning of vector --//
      for( int j=0 ; j < lAllProofProcessVector.size() ; j++ )
      {
         sortVector.addElement( lAllProofProcessVector.elementAt( j ) );
      }

      //-- Add the other procs, but no doubles --//
      for( int i=0 ; i < lAllProcessVector.size() ; i++ )
      {
         if( lAllProofProcessVector.indexOf( lAllProcessVector.elementAt( i ) ) == -1 )
         {
            sortVector.addElement( lAllProcessVector.elementAt( i ) );
         }
      }

      sortVector.Sort();

      //-- K Mapping --//
      try{

        if(iModel.getOption("KMappingForSimulation")== null) iModel.setOption("KMappingForSimulation", false);

        // Only a BG_TUInt32 value is converted. The empty string seeded above, or a Boolean, makes
        // the cast throw and leaves the option as it is.
        BG_TUInt32 bg_Tuint = (BG_TUInt32) iModel.getOption( "KMappingForSimulation" );
        iModel.setOption( "KMappingForSimulation", ( bg_Tuint.intValue() == 1 ) );} catch(Exception e){}

      iSourceProcessFromFileCheckBox4Sim.update();
      iSourceProcessCombo4Sim.setProcesses( sortVector );
      iSourceProcessCombo4Sim.setProcList( 5 );
      iSourceProcessCombo4Sim.update();

      //-- Destination procs --//
      iDestinationProcessCombo4Sim.setProcesses( sortVector );
      iDestinationProcessCombo4Sim.setProcList( 5 );
      iDestinationProcessCombo4Sim.update();

      //-- Rendering intent --//
      iRendIntCombo4Sim.Recall();
      iRendIntCombo4Sim.update();

      //-- K Mapping --//
      iKMappingCombo4Sim.update();

      //-- Display of explanations --//
      iCStratCheckBoxPanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      // Simulation and proofer fields always show the ticket as their source; no queue or job
      // parameter lookup is done for them.
      iSourceProcessFromFilePanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      iSourceProcessPanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      iDestinationProcessPanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      iRendIntPanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      iKMappingPanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      iCStratComboPanel4Sim.update( TGC_TOptionSource.TICKET, "" );


      // Everything is enabled first, then setEnblingCorrectForSimulation disables what the current
      // simulation mode does not use.
      setEnabledAllwithSimulation(true);
      setEnblingCorrectForSimulation();

      //-- Color correction for the proofer --//
      if(iModel.getOption("UseCMSForProofer")== null) iModel.setOption("UseCMSForProofer", true);
      // Proofer defaults: CMS on, strategy on with "none", and no destination profile.
      if(iModel.getOption("UseColorStrategyForProofer")== null) iModel.setOption("UseColorStrategyForProofer", true);
      if(iModel.getOption("ColorStrategyForProofer")== null) iModel.setOption("ColorStrategyForProofer", "none");
      if(iModel.getOption("DestinationProfileForProofer")== null) iModel.setOption("DestinationProfileForProofer", "");
      if(iModel.getOption("RenderingIntentForProofer")== null) iModel.setOption("RenderingIntentForProofer", "");
      if(iModel.getOption("KMappingForProofer")== null) iModel.setOption("KMappingForProofer", "");

      //-- Color Strategies --//
      iCStratCheckBox4Proof.update();
      iCStratCombo4Proof.update();

      //-- Source and destination profiles --//
      try {

          // setProfilesForProofer also sets iConfHasDestProf, which setEnblingCorrectForProofer
          // reads at the end of this method.
          setProfilesForProofer();

      } catch (Exception e)
      {
          e.printStackTrace();
      }

      //-- K Mapping --//
      try
      {
        if(iModel.getOption("KMappingForProofer")== null) iModel.setOption("KMappingForProofer", false);

        BG_TUInt32 bg_Tuint = (BG_TUInt32) iModel.getOption("KMappingForProofer");
        iModel.setOption( "KMappingForProofer", ( bg_Tuint.intValue() == 1 ) );
      } catch(Exception e)
      {
      }

      //-- Destination procs --//
      iDestinationProcessCombo4Proof.update();

      //-- Rendering intent  --//
      iRendIntCombo4Proof.Recall();
      iRendIntCombo4Proof.update();

      //-- K Mapping --//
      iKMappingCombo4Proof.update();

      //-- Display of explanations --//
      iCStratCheckBoxPanel4Proof.update( TGC_TOptionSource.TICKET, "" );
      iDestinationProcessPanel4Proof.update( TGC_TOptionSource.TICKET, "" );
      iRendIntPanel4Proof.update( TGC_TOptionSource.TICKET, "" );
      iKMappingPanel4Proof.update( TGC_TOptionSource.TICKET, "" );
      iCStratComboPanel4Proof.update( TGC_TOptionSource.TICKET, "" );

      //-- Grayscale input file: limit the color strategy version --//
      try {
         if (iModel.getInputs()[0].GetFileType().toLowerCase().contains("gr"))
         {
            iCStratCombo4Sim.setHighestAllowedVersion(76);
            iCStratCombo4Proof.setHighestAllowedVersion(76);
         }
      } catch (Throwable t) {}

     // A new dialog is created for the current Conf on every refresh and replaces the previous
     // one. The cast requires iModel to implement FRPProof_IUIitems.
     iMCPanel = new FRPPROOF_TOutputInksDialog((FRPProof_IUIitems) iModel, iModel.getOption("Conf").toString());
     iMCPanel.addWindowListener(new WindowAdapter(){
        @Override
        public void windowClosing(WindowEvent evt)
        {
            iMCPanel.setVisible( false );
        }
     });

     // Runs last, after setProfilesForProofer has set iConfHasDestProf for the current
     // configuration.
     setEnblingCorrectForProofer();

   }
   
   /**
    * Gives template names from the options model to every combo that exists; the null checks let
    * it run before InitForSimulation. Strategy combos get the model's names directly. Process
    * combos get a separate copy extended from the configuration server, or the plain copy if that
    * lookup throws.
    */
   private void initTemplates() {

      // The cast requires iModel to be a TGF_TAbstractOptionsModel.
      T_TName lTName = ((TGF_TAbstractOptionsModel) iModel).getTemplateNames();

      if( iCStratCombo != null )
         iCStratCombo.setTemplate( lTName );

      if(iCStratCombo4Sim != null)
          iCStratCombo4Sim.setTemplate( lTName );

      if(iCStratCombo4Proof != null)
          iCStratCombo4Proof.setTemplate( lTName );


      //-- Procs --//
      T_TName lTName2 = new T_TName();
      // The model's keys are imported into a separate T_TName, and FillTempl then extends that one
      // for the process combos.
      lTName2.ImportKeys(lTName);
      try {
         CFS_TProxy lProxy = ((TGF_TAbstractOptionsModel) iModel).GetProxyProvider().GetConfigServerProxy();
         // Arguments are passed as given. Any Throwable is printed, and the process combos still
         // receive the copy without the server additions.
         T_TCFS.FillTempl( lTName2, lProxy, lProxy.GetServerTreeName().toLowerCase(),
                           "TaskTemplateNames", "batchbrix.marks", null);
      } catch( Throwable t ) { t.printStackTrace(); }

      if( iSourceProcessCombo != null )
         iSourceProcessCombo.setTemplate( lTName2 );

      if( iDestinationProcessCombo != null )
         iDestinationProcessCombo.setTemplate( lTName2 );

      if(iSourceProcessCombo4Sim != null)
          iSourceProcessCombo4Sim.setTemplate( lTName2 );

      if(iDestinationProcessCombo4Sim != null)
          iDestinationProcessCombo4Sim.setTemplate( lTName2 );

      if(iDestinationProcessCombo4Proof != null)
          iDestinationProcessCombo4Proof.setTemplate( lTName2 );

   }
  
  
  
  /**
   * Public entry point for a full refresh. It picks the dispatcher icon, refreshes both
   * unregistered check boxes, shows the sub-panel that matches UseSimulation (building the
   * simulation group the first time it is needed), then refreshes the main group, the simulation
   * group if it exists, and the output-inks button.
   */
  public void update()
  {
    
    initTemplates();
    iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iModel.getTicketInfo().get("Name"));
    iErrorUnregisteredCheckBox.update();
    iErrorUnregisteredCheckBox4sim.update();
    // Only the exact string "false" selects the main panel. "true" or any other non-null value
    // selects simulation, and a missing option is treated like "false".
    if (iModel.getOption("UseSimulation")!=null)
    {
      if (iModel.getOption("UseSimulation").toString().equals("false"))
      {
        iPanelWithoutSimulation.setVisible(true);
        if (iSimulationInitialized)
          iPanelWithSimulation.setVisible(false);
      }
      else
      {
        iPanelWithoutSimulation.setVisible(false);
        // The first switch to simulation builds the group, so its listeners and layout exist only
        // from then on.
        if (!iSimulationInitialized)
          InitForSimulation();
        iPanelWithSimulation.setVisible(true);
      }
    }
    else
    {
      iPanelWithoutSimulation.setVisible(true);
      if (iSimulationInitialized)
        iPanelWithSimulation.setVisible(false);
    }

    
    // The main group is refreshed even while its panel is hidden.
    updateWithoutSimulation();
    if (iSimulationInitialized)
      updateWithSimulation();
    setMCButtonEnabled();
    
  }
  
  /**
   * this method enables or not the MC button (profile defined button) <BR>
   * depending if we have desired profile or not <BR>
   */
  public void setMCButtonEnabled()
  {
    // Without the simulation group there is no button to update. Otherwise the button is enabled
    // exactly when getProfileMC returns a non-empty name.
    if (iSimulationInitialized)
    {
      boolean lEnable = false;
      
      if (getProfileMC().length()>0){
      	lEnable = true;
      }
      iMCButton4Sim.setEnabled(lEnable);
    } 
  }
  
  /**
   * This method returns the simulation profile for the MC button,
   *  or "" when there is no such profile
   * @return	String the profile for MC button
   */
  private String getProfileMC()
  {
    // Returns a name only in simulation mode. The name is the simulation strategy's output
    // profile, or SimulationProfile when the strategy is off, and it is kept only if IsICCProcess
    // returns 0 for it and its output-ink list has more than eight entries. Failures in the CMS
    // calls give an empty string.
    String stgy=null, lReturn ="";
    if (iModel.getOption("UseSimulation")!=null)
    {
      if (iModel.getOption("UseSimulation").toString().equals("true"))
      {
        String strat = "";

        // UseColorStrategyForSimulation must be present, because toString() on a missing option is
        // not caught here and propagates to the caller.
        if (iModel.getOption("UseColorStrategyForSimulation").toString().equals("true")){
          stgy = iModel.getOption("ColorStrategyForSimulation").toString();
          if (stgy != null)
          {
            // A templated strategy name is cut at the first "<" when that is not its first
            // character, so "Std<Job>" becomes "Std". Placeholder names such as none are still
            // passed on uncut.
            if (!stgy.toLowerCase().equals("preview") && 
                !stgy.toLowerCase().equals("linear") &&
                !stgy.toLowerCase().equals("none")&&
                !stgy.toLowerCase().equals(""))
            {
              if(SmartName.ContainsTemplates(stgy))
              {
             		// remove insert string
                int j = stgy.indexOf("<") ;
                if (j > 0)
                  stgy = stgy.substring(0,j) ;
              }
            	
            }
            try
            {
              // Element 4 of the strategy info is taken as the output profile, the same index that
              // setcolorstratOptions copies into DestinationProfile.
              Vector pInfo = iCMSProxy.GetOutputInfoForStrategy(stgy);
              if (pInfo != null  && pInfo.elementAt(4)!=null){
              	strat = pInfo.elementAt(4).toString();
              	
                }
            }catch(Exception pEx)
            {
            }
          }
        }
        else
        {
          strat = iModel.getOption("SimulationProfile").toString();
        }
        try
        {
           // Example: an output profile with IsICCProcess 0 and twelve ink entries is returned. An
           // empty name, a non-zero IsICCProcess, or eight entries or fewer gives "".
           if ((iCMSProxy.IsICCProcess(strat).intValue()==0) && (strat.length()>0))
           {
            Vector theInks = iCMSProxy.GetOutputInksForProfile(strat);  
            if (theInks!=null)      	
            {
              if (theInks.size()>8)
              {
                lReturn = strat;
              }
            }
         }
        } 
        catch(Exception pEx)
        {
          // nothing to do
        }
      }
    }
    return lReturn;
  }
  
  /**
   * Clears the simulation profile choice and SourceProfileForSimulation, sets
   * KMappingForSimulation to false, refreshes the dependent combos and selects the first rendering
   * intent. Callers use it when simulation CMS is off, when the simulation strategy mode is
   * chosen, and for placeholder strategies.
   */
  public void setProfileOptionsForSimulation(){
	String tmpProf="";

	 iDestinationProcessCombo4Sim.setSelectedItem(tmpProf);
 		 iModel.setOption("SourceProfileForSimulation",tmpProf);
 		 iModel.setOption("KMappingForSimulation",false);
	 iSourceProcessCombo4Sim.update();
	 iDestinationProcessCombo4Sim.update();

    
	 try{
		 BG_TUInt32 tmp=(BG_TUInt32)iModel.getOption("KMappingForSimulation");
		 iModel.setOption("KMapping4Simulation",(tmp.intValue()==1));
	   }catch(Exception pExc)
	   {
	   }
	 
	 
	 iKMappingCombo4Sim.update();

	 // Recall and update run before setSelectedIndex(0), so the first entry is taken from the
	 // refreshed list.
	 iRendIntCombo4Sim.Recall();

   
	iRendIntCombo4Sim.update();
  
	iRendIntCombo4Sim.setSelectedIndex(0);
	iCStratCombo4Sim.update();
	iCStratCheckBox4Sim.update();
  }
  
  /**
   * Resets the proofer destination to the configuration's ProoferProfile when that name is in the
   * combo's current list, and to the empty item otherwise. It then sets proofer black mapping to
   * false and selects the first rendering intent. Unlike the simulation reset, it keeps a profile
   * supplied by the configuration.
   */
  public void setProfileOptionsForProofer(){
	
	try{
		 // Uses the no-argument getInfoForConfig(), unlike the Conf-keyed lookups elsewhere; any
		 // exception selects the empty item.
		 String tmpProf = (String)iModel.getInfoForConfig().get("ProoferProfile");
		 Vector procList = iDestinationProcessCombo4Proof.getProcList();
		 if (procList != null && procList.lastIndexOf(tmpProf) >=0)
 		   iDestinationProcessCombo4Proof.setSelectedItem(tmpProf);
		 else 		   
		   iDestinationProcessCombo4Proof.setSelectedItem("");
	   }catch(Exception pExc)
	   {
		 iDestinationProcessCombo4Proof.setSelectedItem("");
	   }
	
	 iModel.setOption("KMappingForProofer",false);
	 iDestinationProcessCombo4Proof.update();

	 try{
		 BG_TUInt32 tmp=(BG_TUInt32)iModel.getOption("KMappingForProofer");
		 iModel.setOption("KMapping4Proofer",(tmp.intValue()==1));
	   }catch(Exception pExc)
	   {
	   }
	 
	 
	 iKMappingCombo4Proof.update();

	 iRendIntCombo4Proof.Recall();

   
	iRendIntCombo4Proof.update();
  
	iRendIntCombo4Proof.setSelectedIndex(0);
	iCStratCombo4Proof.update();
	iCStratCheckBox4Proof.update();
  } 
  
  /**
   * Main-group reset: destination back to the configuration's ProoferProfile if it is listed,
   * otherwise empty; SourceProfile cleared; KMapping false; then the combos refresh and the first
   * rendering intent is selected. Called when CMS is switched off, when strategy mode is chosen,
   * and for placeholder strategies.
   */
  public void setProfileOptions(){
		
	 try{
		 String tmpProf = (String)iModel.getInfoForConfig().get("ProoferProfile");
		 Vector procList = iDestinationProcessCombo.getProcList();
		 if (procList != null && procList.lastIndexOf(tmpProf) >=0)
 		   iDestinationProcessCombo.setSelectedItem(tmpProf);
		 else 		   
		   iDestinationProcessCombo.setSelectedItem("");
	   }catch(Exception pExc)
	   {
		 iDestinationProcessCombo.setSelectedItem("");
	   }
		
	 
	 iModel.setOption("SourceProfile","");

	 iModel.setOption("KMapping",false);
	 iSourceProcessCombo.update();
	 iDestinationProcessCombo.update();
	 
	 try{
		 BG_TUInt32 tmp=(BG_TUInt32)iModel.getOption("KMapping");
		 iModel.setOption("KMapping",(tmp.intValue()==1));
	   }catch(Exception pExc)
	   {
		   //ignore
	   }
	 
	 
	   iKMappingCombo.update();

	   iRendIntCombo.Recall();

   
	iRendIntCombo.update();
  
	iRendIntCombo.setSelectedIndex(0);
	iCStratCombo.update();
	iCStratCheckBox.update();
  }
  
  /**
   * method for setting enabeling components not related to Simulation
   * 
   * @param isEnabled
   *           if "true" components are enabled
   */  
  public void setEnabledAll(boolean isEnabled)
  {
   // Switches every main-group control, caption and step icon the same way, with no regard to the
   // Use mode. Callers that enable follow it with setEnblingCorrect, which disables the part the
   // mode does not use.
   iNbr1.setEnabled(isEnabled);
   iErrorUnregisteredCheckBox.setEnabled(isEnabled);
   iUnregisteredInfo.setEnabled(isEnabled);
   iCStratCheckBox.setEnabled(isEnabled);
   iCStratCombo.setEnabled(isEnabled);
   iCStratComboWithInfoPanel.setEnabled(isEnabled);
   iSourceProcessFromFileCheckBox.setEnabled(isEnabled);
   iSource.setEnabled(isEnabled);
   iSourceProcessCombo.setEnabled(isEnabled);
   iDestination.setEnabled(isEnabled);
   iDestinationProcessCombo.setEnabled(isEnabled);
   iRend.setEnabled(isEnabled);
   iRendIntCombo.setEnabled(isEnabled);
   iBlack.setEnabled(isEnabled);
   iKMappingCombo.setEnabled(isEnabled);
  }

  /**
   * method for setting enabeling components related to Simulation
   * 
   * @param isEnabled
   *           if "true" components are enabled
   */  
  public void setEnabledAllwithSimulation(boolean isEnabled)
  {
   // Same for the simulation and proofer blocks together. Callers check iSimulationInitialized
   // first, because these fields are null before InitForSimulation.
   iNbr1sim.setEnabled(isEnabled);
   iErrorUnregisteredCheckBox4sim.setEnabled(isEnabled);
   iUnregisteredInfo4sim.setEnabled(isEnabled);
   iCStratCheckBox4Sim.setEnabled(isEnabled);
   iCStratCombo4Sim.setEnabled(isEnabled);
   iCStratComboWithInfoPanel4Sim.setEnabled(isEnabled);
   iSourceProcessFromFileCheckBox4Sim.setEnabled(isEnabled);
   iSource2.setEnabled(isEnabled);
   iSourceProcessCombo4Sim.setEnabled(isEnabled);
   iDestination2.setEnabled(isEnabled);
   iDestinationProcessCombo4Sim.setEnabled(isEnabled);
   iRend2.setEnabled(isEnabled);
   iRendIntCombo4Sim.setEnabled(isEnabled);
   iBlack4Sim.setEnabled(isEnabled);
   iKMappingCombo4Sim.setEnabled(isEnabled);
   
   iNbr2sim.setEnabled(isEnabled);
   iCStratCheckBox4Proof.setEnabled(isEnabled);
   iCStratCombo4Proof.setEnabled(isEnabled);
   iCStratComboWithInfoPanel4Proof.setEnabled(isEnabled);
   iDestination3.setEnabled(isEnabled);
   iDestinationProcessCombo4Proof.setEnabled(isEnabled);
   iRend3.setEnabled(isEnabled);
   iRendIntCombo4Proof.setEnabled(isEnabled);
   iBlack4Proof.setEnabled(isEnabled);
   iKMappingCombo4Proof.setEnabled(isEnabled);
  }

  /**
   * method for initializing the color management panel <BR>
   *
   */
  private void initColorManagement()
  {
    // Called after setEnabledAll(false) for monochrome output, and by UseSimulationListener when
    // leaving simulation before setEnblingCorrect runs. It locks the strategy side and black
    // mapping and moves the strategy, source, destination and rendering intent combos to their
    // first entries. If any step throws, for example on an empty combo, a message is printed and
    // the rest is skipped.
    try
    {
     iNbr1.setEnabled(false); 
     iErrorUnregisteredCheckBox.setEnabled(false); 
     iUnregisteredInfo.setEnabled(false); 
     iCStratCheckBox.setEnabled(false); 
     iCStratCombo.setSelectedIndex(0);
     iSourceProcessCombo.setSelectedIndex(0);
     iDestinationProcessCombo.setSelectedIndex(0);
     iRendIntCombo.setSelectedIndex(0);
     iBlack.setEnabled(false);
     iKMappingCombo.setEnabled(false);
    }
    catch(Exception e)
    {
      System.out.println("Something was not OK during FlexProof_TColorManPanel::initColorManagement");  
    }
  }
  
  /**
   * method for initializing the color management panel <BR>
   *
   */
  private void initColorManagementWithSimulation()
  {
    try
    {
     // Simulation and proofer counterpart. The proofer step icon and strategy check box are left
     // as they are.
     iNbr1sim.setEnabled(false);
     iErrorUnregisteredCheckBox4sim.setEnabled(false); 
     iUnregisteredInfo4sim.setEnabled(false); 
     iCStratCheckBox4Sim.setEnabled(false); 
     iCStratCombo4Sim.setSelectedIndex(0);
     iSourceProcessCombo4Sim.setSelectedIndex(0);
     iDestinationProcessCombo4Sim.setSelectedIndex(0);
     iRendIntCombo4Sim.setSelectedIndex(0);
     iBlack4Sim.setEnabled(false);
     iKMappingCombo4Sim.setEnabled(false);
     
     iCStratCombo4Proof.setSelectedIndex(0);
     iDestinationProcessCombo4Proof.setSelectedIndex(0);
     iRendIntCombo4Proof.setSelectedIndex(0);
     iBlack4Proof.setEnabled(false);
     iKMappingCombo4Proof.setEnabled(false);

    }
    catch(Exception e)
    {
      System.out.println("Something was not OK during FlexProof_TColorManPanel::initColorManagementWithSimulation");  
    }
  }

  /**
   * Works out the simulation mode and applies it. The mode comes from UseCMSForSimulation and
   * UseColorStrategyForSimulation when the first is present, and otherwise from
   * colorManagementForSimulation ("", "profile" or "strategy", compared case-insensitively).
   * Anything missing or unreadable means "0".
   */
  public void setEnblingCorrectForSimulation(){

	  
	  // These four are switched on first so that mode "2", which keeps them on, needs no separate
	  // step; modes "0" and "1" set them again below.
	  iNbr1sim.setEnabled(true);
	   iErrorUnregisteredCheckBox4sim.setEnabled(true); 
	   iUnregisteredInfo4sim.setEnabled(true); 
	   iCStratCheckBox4Sim.setEnabled(true); 
	  
	  // "0": no color management, "1": color strategy, "2": profiles
	  String state;
	  try
	  {
	  	// Example: UseCMSForSimulation "true" with no UseColorStrategyForSimulation gives "1".
	  	// UseCMSForSimulation missing with colorManagementForSimulation "Profile" gives "2".
	  	if (iModel.getOption("UseCMSForSimulation")!=null)
	  	{
	  		if (iModel.getOption("UseCMSForSimulation").toString().equals("false"))
	  	  {
	  	  	state = new String("0");
	  	  }else
	  	  {
	  		if (iModel.getOption("UseColorStrategyForSimulation")!=null)
	  		{
	  			if (iModel.getOption("UseColorStrategyForSimulation").toString().equals("false"))
	  			{
	  			  state = new String("2");
	  			}else
	  			  state = new String("1");
	  		}else
	  		  state = new String("1");
	  	  }
	  	}else{
	  		if (iModel.getOption("colorManagementForSimulation")!=null)
	  		{
	  			if (iModel.getOption("colorManagementForSimulation").toString().equals("")){
			  	  	state = new String("0");
	  			}else{
	  				if (iModel.getOption("colorManagementForSimulation").toString().toLowerCase().equals("profile")){
	  					state = new String("2");
	  				}else{
	  					if (iModel.getOption("colorManagementForSimulation").toString().toLowerCase().equals("strategy")){
	  			  	  	state = new String("1");
	  					}else{
	  					  state = new String("0");
	  					}
	  				}
	  			}
				
	  		}else
	  	  	{
	  		  state = new String("0");
	  	  	} 
	  	}
	  }
	  catch(Exception e)
	  {
		  state = new String("0");
	  } 

	
	try{
	   if (state.equals("0"))
	   {
		   // Mode "0" resets the simulation profiles, selects the default strategy and locks every
		   // simulation control.
		   setProfileOptionsForSimulation();

		   iNbr1sim.setEnabled(false);
		   iErrorUnregisteredCheckBox4sim.setEnabled(false); 
		   iUnregisteredInfo4sim.setEnabled(false); 
		   iCStratCheckBox4Sim.setEnabled(false); 
		   iCStratCombo4Sim.selecteDefaultStrategy();
		   iCStratCombo4Sim.setEnabled(false);
		   iCStratComboWithInfoPanel4Sim.setEnabled(false);
		   iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
		   iSource2.setEnabled(false);
		   iSourceProcessCombo4Sim.setEnabled(false);
		   iDestination2.setEnabled(false);
		   iDestinationProcessCombo4Sim.setEnabled(false);
		   iRend2.setEnabled(false);
		   iRendIntCombo4Sim.setEnabled(false);
		   iBlack4Sim.setEnabled(false);
		   iKMappingCombo4Sim.setEnabled(false);
	    }
	   else if (state.equals("1"))
	   {
		   // Mode "1" resets the profiles first, then setcolorstratOptionsForSimulation fills them
		   // from the selected strategy; the manual profile controls stay locked.
		   setProfileOptionsForSimulation();


		   iNbr1sim.setEnabled(true);
		   iErrorUnregisteredCheckBox4sim.setEnabled(true); 
		   iUnregisteredInfo4sim.setEnabled(true); 
		   iCStratCheckBox4Sim.setEnabled(true); 
		   iCStratCombo4Sim.setEnabled(true);
		   iCStratComboWithInfoPanel4Sim.setEnabled(true);
		   setcolorstratOptionsForSimulation();
		   iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
		   iSource2.setEnabled(false);
		   iSourceProcessCombo4Sim.setEnabled(false);
		   iDestination2.setEnabled(false);
		   iDestinationProcessCombo4Sim.setEnabled(false);
		   iRend2.setEnabled(false);
		   iRendIntCombo4Sim.setEnabled(false);
		   iBlack4Sim.setEnabled(false);
		   iKMappingCombo4Sim.setEnabled(false);
	   }
	   else if (state.equals("2"))
	   {	     
	     iNbr1sim.setEnabled(true);
	     iErrorUnregisteredCheckBox4sim.setEnabled(true); 
	     iUnregisteredInfo4sim.setEnabled(true); 
	     iCStratCheckBox4Sim.setEnabled(true);
	     iCStratCombo4Sim.setEnabled(false);
	     iCStratComboWithInfoPanel4Sim.setEnabled(false);
	     iCStratCombo4Sim.selecteDefaultStrategy();
	       
	     iSourceProcessFromFileCheckBox4Sim.setEnabled(true); 
	     iSource2.setEnabled(true);
	     iSourceProcessCombo4Sim.setEnabled(true);

	     
	     // Mode "2": with no simulation profile, rendering intent and black mapping follow
	     // iConfHasDestProf; with a profile, both are enabled. Black mapping stays off on a
	     // Windows printer, and the destination combo is enabled in both cases.
	     if (iModel.getOption("SimulationProfile").toString().equals(""))
	     {
	       // NO profile defined for destination
	         if (!iConfHasDestProf)
	         {
	           //Config has no profile at all
	           iRend2.setEnabled(false);
	           iRendIntCombo4Sim.setEnabled(false);
	           iBlack4Sim.setEnabled(false);
	           iKMappingCombo4Sim.setEnabled(false);
	         }else
	         {
	           iRend2.setEnabled(true);
	           iRendIntCombo4Sim.setEnabled(true);
	           //Config has a profile
	           if (!iIsWindowsPrinter)
	           {
	             iBlack4Sim.setEnabled(true);
	             iKMappingCombo4Sim.setEnabled(true);
	           }else
	           {
	             iBlack4Sim.setEnabled(false);
	             iKMappingCombo4Sim.setEnabled(false);
	             // and put the correct value in the model!
	             iModel.setOption("KMappingForSimulation",false);
	             iKMappingCombo4Sim.update();
	           }
	         }
	       iDestination2.setEnabled(true);
	       iDestinationProcessCombo4Sim.setEnabled(true);
	     }else
	     {
	        iRend2.setEnabled(true);
	        iRendIntCombo4Sim.setEnabled(true);
	         // A Profile IS DEFINED
	         if (!iIsWindowsPrinter)
	         {
	           iBlack4Sim.setEnabled(true);
	           iKMappingCombo4Sim.setEnabled(true);
	         }
	         else
	         {
	           iBlack4Sim.setEnabled(false);
	           iKMappingCombo4Sim.setEnabled(false);
	           // and put the correct value in the model!
	           iModel.setOption("KMappingForSimulation",false);
	           iKMappingCombo4Sim.update();
	         }
	       iDestination2.setEnabled(true);
	       iDestinationProcessCombo4Sim.setEnabled(true); 
	     }
	   }
     }catch(Exception e)  
	  {
         
	  }

   
  }     //end setEnblingCorrect(ForSimulation)
  
  /**
   * Proofer counterpart of setEnblingCorrectForSimulation, reading UseCMSForProofer,
   * UseColorStrategyForProofer and colorManagementForProofer. In mode "2" the destination combo is
   * enabled only when the configuration supplies no proofer profile.
   */
  public void setEnblingCorrectForProofer(){

	  
		 iNbr2sim.setEnabled(true);
		 iCStratCheckBox4Proof.setEnabled(true);
		  
		  // "0": no color management, "1": color strategy, "2": profiles
		  String state;
		  try
		  {
		  	if (iModel.getOption("UseCMSForProofer")!=null)
		  	{
		  		if (iModel.getOption("UseCMSForProofer").toString().equals("false"))
		  	  {
		  	  	state = new String("0");
		  	  }else
		  	  {
		  		if (iModel.getOption("UseColorStrategyForProofer")!=null)
		  		{
		  			if (iModel.getOption("UseColorStrategyForProofer").toString().equals("false"))
		  			{
		  			  state = new String("2");
		  			}else
		  			  state = new String("1");
		  		}else
		  		  state = new String("1");
		  	  }
		  	}else{
		  		if (iModel.getOption("colorManagementForProofer")!=null)
		  		{
		  			if (iModel.getOption("colorManagementForProofer").toString().equals("")){
				  	  	state = new String("0");
		  			}else{
		  				if (iModel.getOption("colorManagementForProofer").toString().toLowerCase().equals("profile")){
		  					state = new String("2");
		  				}else{
		  					if (iModel.getOption("colorManagementForProofer").toString().toLowerCase().equals("strategy")){
		  			  	  	state = new String("1");
		  					}else{
		  					  state = new String("0");
		  					}
		  				}
		  			}
					
		  		}else
		  	  	{
		  		  state = new String("0");
		  	  	} 
		  	}
		  }
		  catch(Exception e)
		  {
			  state = new String("0");
		  } 

		
		try{
		   if (state.equals("0"))
		   {
			          
			   setProfileOptionsForProofer();

			   iNbr2sim.setEnabled(false);
			   iCStratCheckBox4Proof.setEnabled(false); 
			   iCStratCombo4Proof.selecteDefaultStrategy();
			   iCStratCombo4Proof.setEnabled(false);
			   iCStratComboWithInfoPanel4Proof.setEnabled(false);
			   iDestination3.setEnabled(false);
			   iDestinationProcessCombo4Proof.setEnabled(false);
			   iRend3.setEnabled(false);
			   iRendIntCombo4Proof.setEnabled(false);
			   iBlack4Proof.setEnabled(false);
			   iKMappingCombo4Proof.setEnabled(false);
		    }
		   else if (state.equals("1"))
		   {
			   setProfileOptionsForProofer();


			   iNbr2sim.setEnabled(true);
			   iCStratCheckBox4Proof.setEnabled(true); 
			   iCStratCombo4Proof.setEnabled(true);
			   iCStratComboWithInfoPanel4Proof.setEnabled(true);
			   setcolorstratOptionsForProofer();
			   iDestination3.setEnabled(false);
			   iDestinationProcessCombo4Proof.setEnabled(false);
			   iRend3.setEnabled(false);
			   iRendIntCombo4Proof.setEnabled(false);
			   iBlack4Proof.setEnabled(false);
			   iKMappingCombo4Proof.setEnabled(false);
		   }
		   else if (state.equals("2"))
		   {	     
		     iNbr2sim.setEnabled(true);
		     iCStratCheckBox4Proof.setEnabled(true);
		     iCStratCombo4Proof.setEnabled(false);
		     iCStratComboWithInfoPanel4Proof.setEnabled(false);
		     iCStratCombo4Proof.selecteDefaultStrategy();
		        
		     if (iModel.getOption("DestinationProfileForProofer").toString().equals(""))
		     {
		       // NO profile defined for destination
		         if (!iConfHasDestProf)
		         {
		           //Config has no profile at all
		           iRend3.setEnabled(false);
		           iRendIntCombo4Proof.setEnabled(false);
		           iBlack4Proof.setEnabled(false);
		           iKMappingCombo4Proof.setEnabled(false);
		         }else
		         {
		           //Config has a profile
		           iRend3.setEnabled(true);
		           iRendIntCombo4Proof.setEnabled(true);
		           if (!iIsWindowsPrinter)
		           {
		             iBlack4Proof.setEnabled(true);
		             iKMappingCombo4Proof.setEnabled(true);
		           }else
		           {
		             iBlack4Proof.setEnabled(false);
		             iKMappingCombo4Proof.setEnabled(false);
		             // and put the correct value in the model!
		             iModel.setOption("KMappingForProofer",false);
		             iKMappingCombo4Proof.update();
		           }
		         }
		         
		       // true && x is just x: the destination stays locked while the configuration fixes
		       // the proofer profile.
		       iDestination3.setEnabled(true && !iConfHasDestProf);
		       iDestinationProcessCombo4Proof.setEnabled(true && !iConfHasDestProf);
		     }else
		     {
		        iRend3.setEnabled(true);
		        iRendIntCombo4Proof.setEnabled(true);
		         // A Profile IS DEFINED
		         if (!iIsWindowsPrinter)
		         {
		           iBlack4Proof.setEnabled(true);
		           iKMappingCombo4Proof.setEnabled(true);
		         }
		         else
		         {
		           iBlack4Proof.setEnabled(false);
		           iKMappingCombo4Proof.setEnabled(false);
		           // and put the correct value in the model!
		           iModel.setOption("KMappingForProofer",false);
		           iKMappingCombo4Proof.update();
		         }
		       iDestination3.setEnabled(true && !iConfHasDestProf);
		       iDestinationProcessCombo4Proof.setEnabled(true && !iConfHasDestProf); 
		     }
		     
		     
		     
		   }
	     }catch(Exception e)  
		  {

		  }

	   
	  }     //end setEnblingCorrect(ForProofer)
	
	
	/**
	 * The main mode is read straight from Use, which the UseCMS and UseColorStrategy listeners
	 * store. A missing Use falls back to "0", and a value other than 0, 1 or 2 leaves the four
	 * controls enabled above and changes nothing else.
	 */
	public void setEnblingCorrect() {

		iNbr1.setEnabled(true);
		iErrorUnregisteredCheckBox.setEnabled(true);
		iUnregisteredInfo.setEnabled(true);

		
		iCStratCheckBox.setEnabled(true);
		String result = null;
		try {
			// Lookup of the colour management usage, key = "Use"
			result = iModel.getOption("Use").toString();	
		} catch (Exception e1) {
			result = new String("0");
		}

		if (result.equals("0")) {

			// Mode "0" resets the manual choices, selects the default strategy and locks every
			// control.
			setProfileOptions();

			iNbr1.setEnabled(false);
			iErrorUnregisteredCheckBox.setEnabled(false);
			iUnregisteredInfo.setEnabled(false);
			
			iCStratCheckBox.setEnabled(false);
			iCStratCombo.selecteDefaultStrategy();
			iCStratCombo.setEnabled(false);
			iCStratComboWithInfoPanel.setEnabled(false);
			iSourceProcessFromFileCheckBox.setEnabled(false);
			iSource.setEnabled(false);
			iSourceProcessCombo.setEnabled(false);
			iDestination.setEnabled(false);
			iDestinationProcessCombo.setEnabled(false);
			iRend.setEnabled(false);
			iRendIntCombo.setEnabled(false);
			iBlack.setEnabled(false);
			iKMappingCombo.setEnabled(false);
		}
		else if (result.equals("1")) {

			// Mode "1": setProfileOptions clears the manual choices before setcolorstratOptions
			// copies the strategy's profiles, intent and black mapping into the model.
			setProfileOptions();
			
			iNbr1.setEnabled(true);			
			iErrorUnregisteredCheckBox.setEnabled(true);
			iUnregisteredInfo.setEnabled(true);

			iCStratCheckBox.setEnabled(true);
			iCStratCombo.setEnabled(true);
			iCStratComboWithInfoPanel.setEnabled(true);
			setcolorstratOptions();
			iSourceProcessFromFileCheckBox.setEnabled(false);
			iSource.setEnabled(false);
			iSourceProcessCombo.setEnabled(false);
			iDestination.setEnabled(false);
			iDestinationProcessCombo.setEnabled(false);
			iRend.setEnabled(false);
			iRendIntCombo.setEnabled(false);
			iBlack.setEnabled(false);
			iKMappingCombo.setEnabled(false);
		}
		else if (result.equals("2")) {
			iNbr1.setEnabled(true);			
			iErrorUnregisteredCheckBox.setEnabled(true);
			iUnregisteredInfo.setEnabled(true);
			
			iCStratCheckBox.setEnabled(true);
			iCStratCombo.setEnabled(false);
			iCStratComboWithInfoPanel.setEnabled(false);
			iCStratCombo.selecteDefaultStrategy();
			iSourceProcessFromFileCheckBox.setEnabled(true);
			iSource.setEnabled(true);
			iSourceProcessCombo.setEnabled(true);
			
			// Rendering intent and black mapping stay off only when there is neither a chosen
			// destination profile nor one from the configuration.
			if (iModel.getOption("DestinationProfile").toString().equals("") && !iConfHasDestProf)
			{
				iRend.setEnabled(false);
				iRendIntCombo.setEnabled(false);
				iBlack.setEnabled(false);
				iKMappingCombo.setEnabled(false);
			}
			else
			{
				iRendIntCombo.setEnabled(true);
				if (iIsWindowsPrinter == false)
				{
					iBlack.setEnabled(true);
					iKMappingCombo.setEnabled(true);
				}
				else
				{
					iBlack.setEnabled(false);
					iKMappingCombo.setEnabled(false);
					iModel.setOption("KMapping", false);
					iKMappingCombo.update();
				}		
			}
			// The destination combo is locked whenever the configuration supplies its profile;
			// setProfiles has already selected that profile.
			iDestination.setEnabled(!iConfHasDestProf);
			iDestinationProcessCombo.setEnabled(!iConfHasDestProf);
		}
	}

	/**
	 * Fills the main manual fields from the selected strategy. Placeholders (preview, linear,
	 * none, empty or templated names) reset them through setProfileOptions. A real strategy is
	 * looked up on the CMS server, its profiles, rendering intent and black mapping are written to
	 * SourceProfile, DestinationProfile, RenderingIntent and KMapping, and the manual fields are
	 * locked.
	 */
	public void setcolorstratOptions() {
		String key = "ColorStrategy";
		try {

			// Lookup of the color stratgy name, key = "ColorStrategy"
			String csName = iModel.getOption(key).toString();

			// The name is lower-cased before the comparisons, so "None" or "PREVIEW" also count as
			// placeholders.
			if (csName.toLowerCase().equals("preview") || csName.toLowerCase().equals("linear") || csName.toLowerCase().equals("none") || csName.toLowerCase().equals("") || SmartName.ContainsTemplates(csName)) {
				// if the colour strategy is preview, linear, none, empty or contains templates,
				// the profile options are reset
				setProfileOptions();
			} else {
				// in all other cases (real strategy), the strategy is checked in order to determine the source and output profile
				// associated with it
				try {
					// lookup of the source and output profile
					Vector vct = iCMSProxy.GetOutputInfoForStrategy(csName);
					// A null answer only shows an error; the model keeps its previous profile
					// values.
					if (vct == null) {
						Msg.error(this, Loc.translate("frpproof.output.error.NoColorStratInfo"), new Object[0]);
					} else {

						if (vct.elementAt(0) != null) {
							iModel.setOption("SourceProfile", vct.elementAt(0).toString()); // key = 0
						} else {
							iModel.setOption("SourceProfile", "");
						}
						if (vct.elementAt(4) != null) {
							iModel.setOption("DestinationProfile", vct.elementAt(4).toString()); // key = 4
						} else {
							iModel.setOption("DestinationProfile", "");
						}

						// refresh source process combo box
						iSourceProcessCombo.update();
						
						// refresh destination process combo box
						iDestinationProcessCombo.update();
						
						// refresh rendering intent combo box
						iRendIntCombo.Recall();
						iRendIntCombo.update();
						
						// setting the rendering intent name
						String rendIntName = iCMSProxy.TCMS_MatchId2MatchName(((BG_TUInt32) vct.elementAt(8)).intValue());
						// Element 8 must be a BG_TUInt32 intent id, which TCMS_MatchId2MatchName
						// turns into the name written here, and element 9 must be a Boolean. A
						// wrong type throws into the catch below.
						iModel.setOption("RenderingIntent", rendIntName); // key = 8
						iRendIntCombo.Recall(); // update
						iRendIntCombo.update(); // update												
						
						// setting the black mapping
						Boolean whitePointSim = (Boolean) vct.elementAt(9);
						iModel.setOption("KMapping", whitePointSim); // key = 9
						iKMappingCombo.update(); // update

						// The manual fields are locked because their values now come from the
						// strategy.
						iSourceProcessFromFileCheckBox.setEnabled(false);
						iSource.setEnabled(false);
						iSourceProcessCombo.setEnabled(false);						
						iDestination.setEnabled(false);
						iDestinationProcessCombo.setEnabled(false);
						iRend.setEnabled(false);
						iRendIntCombo.setEnabled(false);
						iBlack.setEnabled(false);
						iKMappingCombo.setEnabled(false);
					}
				} catch (java.lang.Exception ex) {
					// On any failure both profiles are cleared, while rendering intent and black
					// mapping keep whatever was written before the failure.
					iModel.setOption("SourceProfile", "");
					iModel.setOption("DestinationProfile", "");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}




	/**
	 * Simulation counterpart; a missing strategy option counts as "none". For a real strategy it
	 * first limits the simulation profile list to proofer processes, then writes
	 * SourceProfileForSimulation, SimulationProfile, RenderingIntentForSimulation and
	 * KMappingForSimulation and refreshes the proofer strategy combo.
	 */
	public void setcolorstratOptionsForSimulation() {

		String csName;
		try {

			// Lookup of the color stratgy name, key = "ColorStrategyForSimulation"
			if (iModel.getOption("ColorStrategyForSimulation") == null) {
				csName = "none";
			} else {
				csName = iModel.getOption("ColorStrategyForSimulation").toString();
			}
			if (csName.toLowerCase().equals("preview") || csName.toLowerCase().equals("linear") || csName.toLowerCase().equals("none") || csName.toLowerCase().equals("") || SmartName.ContainsTemplates(csName)) {
				// if the simulation colour strategy is preview, linear, none, empty or contains templates,
				// the simulation profile options are reset
				setProfileOptionsForSimulation(); 
			} else {
				// in all other cases (real strategy), the strategy is checked in order to determine the source and output profile
				// associated with it			
				try {
					// lookup of the source and output profile
					Vector vct = iCMSProxy.GetOutputInfoForStrategy(csName);
					if (vct == null) {
						Msg.error(this, Loc.translate("frpproof.output.error.NoColorStratInfo"), new Object[0]);
					} else {
						// propose only proofer profiles in the simulation profile combo box
						Vector proofProcList = iDestinationProcessCombo4Sim.getAllProoferProcs();	
						iDestinationProcessCombo4Sim.setProcesses(proofProcList);
						iDestinationProcessCombo4Sim.setProcList(5);
						iDestinationProcessCombo4Sim.update();

						// setting the source and output simulation profile
						if (vct.elementAt(0) != null) {
							iModel.setOption("SourceProfileForSimulation", vct.elementAt(0).toString()); // key = 0
						} else {
							iModel.setOption("SourceProfileForSimulation", "");
						}
						if (vct.elementAt(4) != null) {
							iModel.setOption("SimulationProfile", vct.elementAt(4).toString()); // key = 4
						} else {
							iModel.setOption("SimulationProfile", "");
						}

						// refresh source process combo box
						iSourceProcessCombo4Sim.update();
						
						// refresh destination process combo box
						iDestinationProcessCombo4Sim.update();
						
						// refresh proof colour strategy combo box
						iCStratCombo4Proof.update();
						
						// refresh rendering intent combo box
						iRendIntCombo4Sim.Recall();
						iRendIntCombo4Sim.update();
						
						// setting the rendering intent name
						String rendIntName;
						rendIntName = iCMSProxy.TCMS_MatchId2MatchName(((BG_TUInt32) vct.elementAt(8)).intValue());
						// This writes the simulation rendering intent key, which the simulation
						// rendering intent combo reads.
						iModel.setOption(sRenderingIntentForSimulation, rendIntName); // key = 8
						iRendIntCombo4Sim.Recall(); // update
						iRendIntCombo4Sim.update(); // update												
						
						// setting the black mapping
						Boolean whitePointSim = (Boolean) vct.elementAt(9);
						iModel.setOption("KMappingForSimulation", whitePointSim); // key = 9
						iKMappingCombo4Sim.update(); // update
						
						iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
						iSource2.setEnabled(false);
						iSourceProcessCombo4Sim.setEnabled(false);
						iDestination2.setEnabled(false);
						iDestinationProcessCombo4Sim.setEnabled(false);
						iRend2.setEnabled(false);
						iRendIntCombo4Sim.setEnabled(false);
						iBlack4Sim.setEnabled(false);
						iKMappingCombo4Sim.setEnabled(false);
					}
				} catch (java.lang.Exception ex) {
					iModel.setOption("SourceProfile", "");
					iModel.setOption("DestinationProfile", "");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Proofer counterpart. Only the output profile (element 4), rendering intent (8) and black
	 * mapping (9) are used, written to DestinationProfileForProofer, RenderingIntentForProofer and
	 * KMappingForProofer; the proofer has no source profile.
	 */
	public void setcolorstratOptionsForProofer() {

		String csName;
		try {

			// Lookup of the color stratgy name, key = "ColorStrategyForProofer"
			if (iModel.getOption("ColorStrategyForProofer") == null) {
				csName = "none";
			} else {
				csName = iModel.getOption("ColorStrategyForProofer").toString();
			}
			if (csName.toLowerCase().equals("preview") || csName.toLowerCase().equals("linear") || csName.toLowerCase().equals("none") || csName.toLowerCase().equals("") || SmartName.ContainsTemplates(csName)) {
				// if the proof colour strategy is preview, linear, none, empty or contains templates,
				// the proofer profile options are reset
				setProfileOptionsForProofer();
			} else {
				// in all other cases (real strategy), the strategy is checked in order to determine the output profile
				// associated with it
				try {
					// lookup of the source and output profile
					Vector vct = iCMSProxy.GetOutputInfoForStrategy(csName);
					if (vct == null) {
						Msg.error(this, Loc.translate("frpproof.output.error.NoColorStratInfo"), new Object[0]);
					} else {
						// setting the destination profile
						if (vct.elementAt(4) != null) {
							iModel.setOption("DestinationProfileForProofer", vct.elementAt(4).toString()); // key = 4
						} else {
							iModel.setOption("DestinationProfileForProofer", "");
						}

						// refresh destination process combo box
						iDestinationProcessCombo4Proof.update();
						
						// refresh rendering intent combo box
						iRendIntCombo4Proof.Recall();
						iRendIntCombo4Proof.update();
					
						// setting the rendering intent name
						String rendIntName;
						rendIntName = iCMSProxy.TCMS_MatchId2MatchName(((BG_TUInt32) vct.elementAt(8)).intValue());
						iModel.setOption(sRenderingIntentForProofer, rendIntName); // key = 8
						iRendIntCombo4Proof.Recall(); // update
						iRendIntCombo4Proof.update(); // update												
					   
						// setting the black mapping
						Boolean whitePointSim = (Boolean) vct.elementAt(9);
						// Written to the proofer black mapping key, which the proofer combo reads.
						iModel.setOption(sKMappingForProofer, whitePointSim); // key = 9
						iKMappingCombo4Proof.update(); // update

						iDestination3.setEnabled(false);
						iDestinationProcessCombo4Proof.setEnabled(false);
						iRend3.setEnabled(false);
						iRendIntCombo4Proof.setEnabled(false);
						iBlack4Proof.setEnabled(false);
						iKMappingCombo4Proof.setEnabled(false);
					}
				} catch (java.lang.Exception ex) {
					iModel.setOption("SourceProfile","");
					iModel.setOption("DestinationProfile","");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}



	/**
	 * Gives the simulation profile combo only proofer processes and enables it with its caption.
	 * It declares Exception, and both callers catch failures.
	 */
	private void setProfilesForSimulation() throws Exception {
		// propose only proofer profiles
		Vector proofProcList = iDestinationProcessCombo4Sim.getAllProoferProcs();	
		iDestinationProcessCombo4Sim.setProcesses(proofProcList);
		iDestinationProcessCombo4Sim.setProcList(5);
		iDestinationProcessCombo4Sim.update();
		iDestination2.setEnabled(true);
		iDestinationProcessCombo4Sim.setEnabled(true);	
	}	

	/**
	 * Filters the proofer destination list by the configuration's ink count and locks it to the
	 * configuration's ProoferProfile when that is non-empty. It records the lock in
	 * iConfHasDestProf and passes the ink count to the proofer strategy combo.
	 */
	private void setProfilesForProofer() throws Exception {
		Integer nbr;

		Hashtable filteredConfig = null;		
		try {
			String selconf = iModel.getOption("Conf").toString(); 
			filteredConfig = iModel.getInfoForConfig(selconf);
			// A missing NRInks leaves nbr null, so nbr.intValue() below throws out of the method;
			// both callers catch it.
			nbr = (Integer) filteredConfig.get("NRInks");
		}
		catch(Exception e) {	
			// fall back to the default number of output inks
			nbr = iDefaultNumberOfOutputInks;
		}

		// Ink-count cases: 3 only calls setProcList(4) with no explicit list, 4 lists CMYK proofer
		// processes, more than 4 uses the filtered list below, and fewer than 3 takes every
		// proofer process.
		if (nbr.intValue() == 3) {
			iDestinationProcessCombo4Proof.setProcList(4);	
		} else if (nbr.intValue() == 4) {
			Vector proofProcList = iDestinationProcessCombo4Proof.getCMYKProcs("Proof");	
			iDestinationProcessCombo4Proof.setProcesses(proofProcList);
			iDestinationProcessCombo4Proof.setProcList(5);
		} else if (nbr.intValue() > 4) {
			Vector rgbProcs = iDestinationProcessCombo4Proof.getRGBProcs("Proof");
			Vector cmyProcs = iDestinationProcessCombo4Proof.getCMYProcs("Proof");
			Vector grayProcs = iDestinationProcessCombo4Proof.getGrayProcs("Proof");
			Vector cmykProcs = iDestinationProcessCombo4Proof.getCMYKProcs("Proof");
			Vector cmykogv5Procs = iDestinationProcessCombo.getCMYKOGVProcs("Proof",5);
			Vector cmykogv6Procs = iDestinationProcessCombo.getCMYKOGVProcs("Proof",6);
			Vector cmykogv7Procs = iDestinationProcessCombo.getCMYKOGVProcs("Proof",7);

			// propose only proofer profiles from which the RGB, CMY, Gray and CMYK ones are removed,
			// as well as the CMYKOGV ones made for another number of inks.
			Vector proofProcList = iDestinationProcessCombo4Proof.getAllProoferProcs();

			// Each filter removes the first occurrence of every listed process. Example with 6
			// inks: RGB, CMY, gray and CMYK processes are removed, then the 5- and 7-ink CMYKOGV
			// ones, leaving the 6-ink CMYKOGV and other proofer processes. Above 7 inks no CMYKOGV
			// list is removed.
			for (int i = 0; i < rgbProcs.size(); i++) {
				int index = proofProcList.indexOf(rgbProcs.elementAt(i));
				if (index >= 0) {
					proofProcList.removeElementAt(index);
				}
			}
			for (int i = 0; i < cmyProcs.size(); i++) {
				int index = proofProcList.indexOf(cmyProcs.elementAt(i));
				if (index >= 0) {
					proofProcList.removeElementAt(index);
				}
			}
			for (int i = 0; i < grayProcs.size(); i++) {
				int index = proofProcList.indexOf(grayProcs.elementAt(i));
				if (index >= 0) {
					proofProcList.removeElementAt(index);
				}
			}
			for (int i = 0; i < cmykProcs.size(); i++) {
				int index = proofProcList.indexOf(cmykProcs.elementAt(i));
				if (index >= 0) {
					proofProcList.removeElementAt(index);
				}
			}
			if (nbr.intValue() == 5) {
				for (int i = 0; i < cmykogv6Procs.size(); i++) {
					int index = proofProcList.indexOf(cmykogv6Procs.elementAt(i));
					if (index >= 0) {
						proofProcList.removeElementAt(index);
					}
				}
				for (int i = 0; i < cmykogv7Procs.size(); i++) {
					int index = proofProcList.indexOf(cmykogv7Procs.elementAt(i));
					if (index >= 0) {
						proofProcList.removeElementAt(index);
					}
				}
			} else if (nbr.intValue() == 6) {
				for (int i = 0; i < cmykogv5Procs.size(); i++) {
					int index = proofProcList.indexOf(cmykogv5Procs.elementAt(i));
					if (index >= 0) {
						proofProcList.removeElementAt(index);
					}
				}
				for (int i = 0; i < cmykogv7Procs.size(); i++) {
					int index = proofProcList.indexOf(cmykogv7Procs.elementAt(i));
					if (index >= 0) {
						proofProcList.removeElementAt(index);
					}
				}
			} else if (nbr.intValue() == 7) {
				for (int i = 0; i < cmykogv5Procs.size(); i++) {
					int index = proofProcList.indexOf(cmykogv5Procs.elementAt(i));
					if (index >= 0) {
						proofProcList.removeElementAt(index);
					}
				}
				for (int i = 0; i < cmykogv6Procs.size(); i++) {
					int index = proofProcList.indexOf(cmykogv6Procs.elementAt(i));
					if (index >= 0) {
						proofProcList.removeElementAt(index);
					}
				}
			}

			iDestinationProcessCombo4Proof.setProcesses(proofProcList);
			iDestinationProcessCombo4Proof.setProcList(5);
		}
		else {
			Vector proofProcList = iDestinationProcessCombo4Proof.getAllProoferProcs();	
			iDestinationProcessCombo4Proof.setProcesses(proofProcList);
			iDestinationProcessCombo4Proof.setProcList(5);
		}
		iDestinationProcessCombo4Proof.update();

		// Allow user to select profiles only in specific cases
		try {
			// A non-empty ProoferProfile is selected and locks the combo. Otherwise, in Use mode 2
			// with iAllEnabled true, a disabled combo is re-enabled. A missing configuration table
			// or ProoferProfile entry throws into the catch, which does the same as the empty
			// case.
			if (!filteredConfig.get("ProoferProfile").toString().equals("")) {
				iDestinationProcessCombo4Proof.setSelectedItem(filteredConfig.get("ProoferProfile").toString());	
				iDestination3.setEnabled(false);
				iDestinationProcessCombo4Proof.setEnabled(false);	
				iConfHasDestProf = true;
			}
			else {
				if (iDestinationProcessCombo4Proof.isEnabled() == false && 
						iModel.getOption("Use").toString().equals("2") &&
						iAllEnabled) {
					iDestination3.setEnabled(true);
					iDestinationProcessCombo4Proof.setEnabled(true);	
				}
				iConfHasDestProf = false;
			}
		} catch (Exception e3) {
			// no config info or no proofer profile available
			if (iDestinationProcessCombo4Proof.isEnabled() == false &&
					iModel.getOption("Use").toString().equals("2") &&
					iAllEnabled) {
				iDestination3.setEnabled(true);
				iDestinationProcessCombo4Proof.setEnabled(true);	
			}
			iConfHasDestProf = false;
		}
		// The proofer strategy combo then offers strategies for this ink count.
		iCStratCombo4Proof.setNumberOfOutputInks(nbr);
	}
	
	/**
	 * Builds the main destination list by ink count, in the same shape as setProfilesForProofer
	 * but with a separate path for NOCMS. It then applies the configuration profile lock, sets
	 * iConfHasDestProf and passes the ink count to the main strategy combo.
	 */
	private void setProfiles() throws Exception
	{

		Integer theNrInksInConf = new Integer(4);

		Integer nrInks;
		Hashtable info = null;
		try
		{
			Object oconf = iModel.getOption("Conf");
			info = iModel.getInfoForConfig(oconf.toString());
			nrInks = (Integer)info.get("NRInks");
		}
		catch(Exception ex)
		{
			// A missing NRInks leaves nrInks null, so intValue() below throws;
			// updateWithoutSimulation and ConfListener both catch it before the list is rebuilt.
			nrInks = iDefaultNumberOfOutputInks;  //use default number
		}

		int nr = nrInks.intValue();

		// Example: 4 inks under MULTICHANNEL lists the CMYK proofer processes, 3 inks outside
		// NOCMS only calls setProcList(4), and fewer than 3 takes every proofer process, or every
		// ICC process under NOCMS.
		if ( nr == 3 )
		{
			if(iCMSLicense.equals("NOCMS"))
			{
				Vector rgbProofProcs = iDestinationProcessCombo.get_ICC_CMYProcs("");
				iDestinationProcessCombo.setProcesses(rgbProofProcs);

				iDestinationProcessCombo.setProcList(5);
			}
			else
			{
				iDestinationProcessCombo.setProcList(4);
			}
		}
		else if ( nr == 4 )
		{
			Vector cmykProofProcs = new Vector();

			if(iCMSLicense.equals("NOCMS"))
			{
				cmykProofProcs = iDestinationProcessCombo.get_ICC_CMYKProcs("Proof");
			}
			else
			{
				cmykProofProcs = iDestinationProcessCombo.getCMYKProcs("Proof");
			}

			iDestinationProcessCombo.setProcesses(cmykProofProcs);

			iDestinationProcessCombo.setProcList(5);
		}
		else if ( nr > 4 )
		{
			Vector theProofProcesses = new Vector();

			if(iCMSLicense.equals("NOCMS"))
			{
				theProofProcesses = new Vector();
				// Under NOCMS, more than 4 inks leaves a single empty entry, so only "" can be
				// selected.
				theProofProcesses.insertElementAt("",0);
			}
			else
			{
				Vector rgbProofProcess = iDestinationProcessCombo.getRGBProcs("Proof");
				Vector cmyProofProcess = iDestinationProcessCombo.getCMYProcs("Proof");
				Vector grayProofProcess = iDestinationProcessCombo.getGrayProcs("Proof");
				Vector scsProofProcess = iDestinationProcessCombo.getCMYKProcs("Proof");

				Vector ocmykProofProcess = iDestinationProcessCombo.getCMYKOGVProcs("Proof",5);
				Vector ogcmykProofProcess = iDestinationProcessCombo.getCMYKOGVProcs("Proof",6);
				Vector ogvcmykProofProcess = iDestinationProcessCombo.getCMYKOGVProcs("Proof",7);

				theProofProcesses = iDestinationProcessCombo.getAllProoferProcs();

				for ( int i = 0; i < rgbProofProcess.size(); i++ )
				{
					int index = theProofProcesses.indexOf( rgbProofProcess.elementAt(i) );

					if ( index >= 0 )
					{
						theProofProcesses.removeElementAt(index);
					}
				}
				for ( int i = 0; i < cmyProofProcess.size(); i++ )
				{
					int index = theProofProcesses.indexOf( cmyProofProcess.elementAt(i) );

					if ( index >= 0 )
					{
						theProofProcesses.removeElementAt(index);
					}
				}
				for ( int i = 0; i < grayProofProcess.size(); i++ )
				{
					int index = theProofProcesses.indexOf( grayProofProcess.elementAt(i) );

					if ( index >= 0 )
					{
						theProofProcesses.removeElementAt(index);
					}
				}
				for ( int i = 0; i < scsProofProcess.size(); i++ )
				{
					int index = theProofProcesses.indexOf( scsProofProcess.elementAt(i) );

					if ( index >= 0 )
					{
						theProofProcesses.removeElementAt(index);
					}
				}

				if(nr == 5)
				{
					for ( int i = 0; i < ogcmykProofProcess.size(); i++ )
					{
						int index = theProofProcesses.indexOf( ogcmykProofProcess.elementAt(i) );

						if ( index >= 0 )
						{
							theProofProcesses.removeElementAt(index);
						}
					}
					for ( int i = 0; i < ogvcmykProofProcess.size(); i++ )
					{
						int index = theProofProcesses.indexOf( ogvcmykProofProcess.elementAt(i) );

						if ( index >= 0 )
						{
							theProofProcesses.removeElementAt(index);
						}
					}
				}
				else if(nr == 6)
				{
					for ( int i = 0; i < ocmykProofProcess.size(); i++ )
					{
						int index = theProofProcesses.indexOf( ocmykProofProcess.elementAt(i) );

						if ( index >= 0 )
						{
							theProofProcesses.removeElementAt(index);
						}
					}
					for ( int i = 0; i < ogvcmykProofProcess.size(); i++ )
					{
						int index = theProofProcesses.indexOf( ogvcmykProofProcess.elementAt(i) );

						if ( index >= 0 )
						{
							theProofProcesses.removeElementAt(index);
						}
					}
				}
				else if(nr == 7)
				{
					for ( int i = 0; i < ocmykProofProcess.size(); i++ )
					{
						int index = theProofProcesses.indexOf( ocmykProofProcess.elementAt(i) );

						if ( index >= 0 )
						{
							theProofProcesses.removeElementAt(index);
						}
					}
					for ( int i = 0; i < ogcmykProofProcess.size(); i++ )
					{
						int index = theProofProcesses.indexOf( ogcmykProofProcess.elementAt(i) );

						if ( index >= 0 )
						{
							theProofProcesses.removeElementAt(index);
						}
					}
				}
			}
			iDestinationProcessCombo.setProcesses(theProofProcesses);
			iDestinationProcessCombo.setProcList(5);
		}
		else
		{
			Vector v = new Vector();

			if(iCMSLicense.equals("NOCMS"))
			{
				v = iDestinationProcessCombo.get_ICC_AllProcs();
			}
			else
			{
				v = iDestinationProcessCombo.getAllProoferProcs();
			}

			iDestinationProcessCombo.setProcesses(v);
			iDestinationProcessCombo.setProcList(5);
		}

		iDestinationProcessCombo.update();

		try
		{
			// Same lock and flag rule as for the proofer, here for iDestination and the main
			// destination combo.
			if (!info.get("ProoferProfile").toString().equals(""))
			{
				iDestinationProcessCombo.setSelectedItem(info.get("ProoferProfile").toString());

				iDestination.setEnabled(false);
				iDestinationProcessCombo.setEnabled(false);
				iConfHasDestProf = true;
			}
			else
			{
				if ( !iDestinationProcessCombo.isEnabled() && iModel.getOption("Use").toString().equals("2"))
				{
					if ( iAllEnabled )
					{
						iDestination.setEnabled(true);
						iDestinationProcessCombo.setEnabled(true);
					}
				}
				iConfHasDestProf = false;
			}
		}
		catch(Exception ex)
		{
			if ( !iDestinationProcessCombo.isEnabled() && iModel.getOption("Use").toString().equals("2"))
			{
				if ( iAllEnabled )
				{
					iDestination.setEnabled(true);
					iDestinationProcessCombo.setEnabled(true);
				}
			}
			iConfHasDestProf = false;
		}

		iCStratCombo.setNumberOfOutputInks(nrInks);
	}

	/**
	 * Turns a flat list of value, label pairs into rows of [true, label, value], ordered cyan,
	 * magenta, yellow and black by label substring, then PMS or Pantone values, then the rest.
	 * Pairs with an empty label or value are dropped, and indexes already placed are skipped, so
	 * each pair appears at most once.
	 */
	private Vector PrepareOutputInks(Vector oi)
	{

		Vector inks = new Vector();

		Vector indexesInsertedInInks = new Vector();

		String value="";

		String label="";

		if ( oi == null || oi.size() == 0 )
		{
			return inks;
		}
		// An even length is assumed; with an odd length, reading the last label throws
		// ArrayIndexOutOfBoundsException. Example: [Y1, Yellow, K1, Black, C1, Light Cyan] becomes
		// [[true, Light Cyan, C1], [true, Yellow, Y1], [true, Black, K1]].
		for (int i = 0; i < oi.size(); i+=2)
		{

			value = oi.elementAt(i).toString();
			label = oi.elementAt(i+1).toString();
			if( label!=null && label.length()>0 && value!=null && value.length()>0)
			{
				if(label.toLowerCase().indexOf("cyan")>-1)
				{
					if(!indexesInsertedInInks.contains(i))
					{
						Vector subInk = new Vector(3);
						subInk.addElement(true);
						subInk.addElement(label);
						subInk.addElement(value);

						inks.addElement(subInk);
						indexesInsertedInInks.addElement(i);
					}
				}
			}
		}

		for (int i = 0; i < oi.size(); i+=2)
		{

			value = oi.elementAt(i).toString();
			label = oi.elementAt(i+1).toString();
			if( label!=null && label.length()>0 && value!=null && value.length()>0)
			{
				if(label.toLowerCase().indexOf("magenta")>-1)
				{
					if(!indexesInsertedInInks.contains(i))
					{
						Vector subInk = new Vector(3);
						subInk.addElement(true);
						subInk.addElement(label);
						subInk.addElement(value);

						inks.addElement(subInk);
						indexesInsertedInInks.addElement(i);
					}
				}
			}
		}

		for (int i = 0; i < oi.size(); i+=2)
		{

			value = oi.elementAt(i).toString();
			label = oi.elementAt(i+1).toString();
			if( label!=null && label.length()>0 && value!=null && value.length()>0)
			{
				if(label.toLowerCase().indexOf("yellow")>-1)
				{
					if(!indexesInsertedInInks.contains(i))
					{
						Vector subInk = new Vector(3);
						subInk.addElement(true);
						subInk.addElement(label);
						subInk.addElement(value);

						inks.addElement(subInk);
						indexesInsertedInInks.addElement(i);
					}
				}
			}
		}

		for (int i = 0; i < oi.size(); i+=2)
		{

			value = oi.elementAt(i).toString();
			label = oi.elementAt(i+1).toString();
			if( label!=null && label.length()>0 && value!=null && value.length()>0)
			{
				if(label.toLowerCase().indexOf("black")>-1)
				{
					if(!indexesInsertedInInks.contains(i))
					{
						Vector subInk = new Vector(3);
						subInk.addElement(true);
						subInk.addElement(label);
						subInk.addElement(value);

						inks.addElement(subInk);
						indexesInsertedInInks.addElement(i);
					}
				}
			}
		}

		for (int i = 0; i < oi.size(); i+=2)
		{

			value = oi.elementAt(i).toString();
			label = oi.elementAt(i+1).toString();
			if( label!=null && label.length()>0 && value!=null && value.length()>0)
			{
				String lowvalue=value.toLowerCase();
				// The fifth pass matches on the value rather than the label: values starting with
				// pms or pantone, in any case.
				if(lowvalue.startsWith("pms") || lowvalue.startsWith("pantone"))
				{
					if(!indexesInsertedInInks.contains(i))
					{
						Vector subInk = new Vector(3);
						subInk.addElement(true);
						subInk.addElement(label);
						subInk.addElement(value);

						inks.addElement(subInk);
						indexesInsertedInInks.addElement(i);
					}
				}
			}
		}

		// Whatever is left keeps its original order.
		for (int i = 0; i < oi.size(); i+=2)
		{

			value = oi.elementAt(i).toString();
			label = oi.elementAt(i+1).toString();
			if( label!=null && label.length()>0 && value!=null && value.length()>0)
			{
				if(!indexesInsertedInInks.contains(i))
				{
					Vector subInk = new Vector(3);
					subInk.addElement(true);
					subInk.addElement(label);
					subInk.addElement(value);

					inks.addElement(subInk);
					indexesInsertedInInks.addElement(i);
				}
			}
		}

		return inks;
	}

	/**
	 * listener for the MC button
	 */
	class ButtonListener implements ActionListener
	{

		/**
		 *  This method gets called when an action occurs
		 */
		public void actionPerformed(ActionEvent event)
		{

			// Only iMCButton4Sim does anything. When getProfileMC returns a profile, a non-empty
			// stored OutputInks4Sim list is shown with third argument 1. Otherwise the profile's
			// inks are fetched from the CMS server and, if there are more than eight entries,
			// shown after PrepareOutputInks with third argument 0.
			String profname="";

			Object o = event.getSource();

			if (iMCButton4Sim != null && o == iMCButton4Sim)
			{
				profname = getProfileMC();
				if (profname.length()>0)
				{
					try
					{
						int used=0;

						Vector oi = new Vector();
						if ( iModel.getOption("OutputInks4Sim") != null)
						{
							oi = (Vector)iModel.getOption("OutputInks4Sim");
							if ( oi.size() > 0 )
							{
								used = 1;
							}
						}

						if ( used > 0 )
						{
							iMCPanel.update(profname, oi, 1);
							iMCPanel.setVisible(true);
						}
						else
						{
							oi = iCMSProxy.GetOutputInksForProfile(profname);
							if (oi != null)
							{
								// This is the same more-than-eight threshold that getProfileMC
								// applies. Any exception, including a failed cast of
								// OutputInks4Sim, is swallowed and nothing is shown.
								if ( oi.size()>8 )
								{
									// sort them by ink...
									Vector v = PrepareOutputInks(oi);
									oi = v;
									iMCPanel.update(profname, oi,0);
									iMCPanel.setVisible(true);
								}
							}
						}
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}

	/**
	 * setup panels, depending on whether the simulation is to be used or not
	 */
	class UseSimulationListener implements PropertyChangeListener
	{
		/**
		 * Switches sub-panels when UseSimulation changes. Off shows the main panel, resets it and
		 * reapplies its mode. On shows the simulation panel only if it has been built, then resets
		 * both of its blocks and reapplies their modes; before InitForSimulation, only the main
		 * panel is hidden.
		 */
		public void propertyChange(PropertyChangeEvent event)
		{
			if ( ignoreEvent(event.getPropertyName()))
			{
				return;
			}

			if ( iModel.getOption("UseSimulation").toString().equals("false") )
			{
				iPanelWithoutSimulation.setVisible(true);
				if ( iSimulationInitialized )
				{
					iPanelWithSimulation.setVisible(false);
				}
				initColorManagement();
				setEnblingCorrect();
			}
			else
			{
				iPanelWithoutSimulation.setVisible(false);
				if ( iSimulationInitialized )
				{
					iPanelWithSimulation.setVisible(true);
					// Proofer colour management is switched on every time simulation is turned on,
					// whatever it was before.
					iModel.setOption("UseCMSForProofer", new Boolean(true));
					initColorManagementWithSimulation();
					setEnblingCorrectForSimulation();
					setEnblingCorrectForProofer();
				}
			}
		}
	}

	/**
	 * enables the simulation controls depending on whether color management
	 * (by strategy or by profiles) is used for the simulation
	 */
	class UseCMSForSimulationListener implements PropertyChangeListener
	{
		/**
		 * Applies UseCMSForSimulation. "false" clears ColorManagementForSimulation, resets the
		 * profiles and locks the group. "true" records Strategy or Profile from
		 * UseColorStrategyForSimulation, seeding that flag with true when it is missing, and
		 * enables the matching controls. Other values change nothing.
		 */
		public void propertyChange(PropertyChangeEvent event)
		{
			if ( ignoreEvent(event.getPropertyName()))
			{
				return;
			}

			String colMgtForSimulation = iModel.getOption("UseCMSForSimulation").toString();

			if ( colMgtForSimulation.equals("false") )
			{
				iModel.setOption("ColorManagementForSimulation","");
				iNbr1sim.setEnabled(false);
				iErrorUnregisteredCheckBox4sim.setEnabled(false);
				iUnregisteredInfo4sim.setEnabled(false);

				iCStratCheckBox4Sim.setEnabled(false);
				iCStratCombo4Sim.selecteDefaultStrategy();
				iCStratCombo4Sim.setEnabled(false);
				iCStratComboWithInfoPanel4Sim.setEnabled(false);
				setProfileOptionsForSimulation();
				iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
				iSource2.setEnabled(false);
				iSourceProcessCombo4Sim.setEnabled(false);
				iDestination2.setEnabled(false);
				iDestinationProcessCombo4Sim.setEnabled(false);
				iRend2.setEnabled(false);
				iRendIntCombo4Sim.setEnabled(false);
				iBlack4Sim.setEnabled(false);
				iKMappingCombo4Sim.setEnabled(false);
				iRendIntCombo4Sim.setSelectedIndex(0);

			}
			else if ( colMgtForSimulation.equals("true") )
			{
				iNbr1sim.setEnabled(true);
				iErrorUnregisteredCheckBox4sim.setEnabled(true);
				iUnregisteredInfo4sim.setEnabled(true);

				iCStratCheckBox4Sim.setEnabled(true);
				if(iModel.getOption("UseColorStrategyForSimulation")==null)
				{
					iModel.setOption("UseColorStrategyForSimulation",true);
				}

				String cstratSim = iModel.getOption("UseColorStrategyForSimulation").toString();

				if ( cstratSim.equals("true") )
				{
					setProfileOptionsForSimulation();
					iModel.setOption("ColorManagementForSimulation","Strategy");
					iCStratCombo4Sim.setEnabled(true);
					iCStratComboWithInfoPanel4Sim.setEnabled(true);

					iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
					iSource2.setEnabled(false);
					iSourceProcessCombo4Sim.setEnabled(false);
					iDestination2.setEnabled(false);
					iDestinationProcessCombo4Sim.setEnabled(false);
					iRend2.setEnabled(false);
					iRendIntCombo4Sim.setEnabled(false);
					iBlack4Sim.setEnabled(false);
					iKMappingCombo4Sim.setEnabled(false);
				}
				else if ( cstratSim.equals("false") )
				{
					iModel.setOption("ColorManagementForSimulation","Profile");
					iCStratCombo4Sim.setEnabled(false);
					iCStratComboWithInfoPanel4Sim.setEnabled(false);
					iCStratCombo4Sim.selecteDefaultStrategy();
					iSourceProcessFromFileCheckBox4Sim.setEnabled(true);
					iSource2.setEnabled(true);
					iSourceProcessCombo4Sim.setEnabled(true);

					iDestination2.setEnabled(true);
					iDestinationProcessCombo4Sim.setEnabled(true);
					// Profile mode: rendering intent and black mapping stay locked only when there
					// is neither a simulation profile nor a configuration profile.
					if ( iModel.getOption("SimulationProfile").toString().equals("")  && !iConfHasDestProf )
					{
						iRend2.setEnabled(false);
						iRendIntCombo4Sim.setEnabled(false);
						iBlack4Sim.setEnabled(false);
						iKMappingCombo4Sim.setEnabled(false);
					}
					else
					{
						iRend2.setEnabled(true);
						iRendIntCombo4Sim.setEnabled(true);
						if ( ! iIsWindowsPrinter.booleanValue() )
						{
							iBlack4Sim.setEnabled(true);
							iKMappingCombo4Sim.setEnabled(true);
						}
						else
						{
							iBlack4Sim.setEnabled(false);
							iKMappingCombo4Sim.setEnabled(false);
							iModel.setOption("KMappingForSimulation", new Boolean(false));
							iKMappingCombo4Sim.update();
						}
					}
				}
			}
		}
	}

    /**
     * Main-group switch for UseCMS. It writes both Use and the ColorManagement text ("",
     * "Strategy" or "Profile") and enables the matching controls; ProfileListener and
     * setEnblingCorrect read the Use value written here.
     */
    class UseCMSListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (ignoreEvent(evt.getPropertyName()))
                return;
            
            String useCms = iModel.getOption("UseCMS").toString();
            if(useCms.equals("false")){
                iModel.setOption("ColorManagement", "");
                // Use is written as an Integer, and its readers compare it through toString().
                iModel.setOption("Use", 0);
                iNbr1.setEnabled(false);
                iErrorUnregisteredCheckBox.setEnabled(false);
                iUnregisteredInfo.setEnabled(false);
                iCStratCheckBox.setEnabled(false);
                iCStratCombo.selecteDefaultStrategy();
                iCStratCombo.setEnabled(false);
                iCStratComboWithInfoPanel.setEnabled(false);
                setProfileOptions();
                iSourceProcessFromFileCheckBox.setEnabled(false);
                iSource.setEnabled(false);
                iSourceProcessCombo.setEnabled(false);
                iDestination.setEnabled(false);
                iDestinationProcessCombo.setEnabled(false);
                iRend.setEnabled(false);
                iRendIntCombo.setEnabled(false);
                iBlack.setEnabled(false);
                iKMappingCombo.setEnabled(false);
                iRendIntCombo.setSelectedIndex(0);
            }else if(useCms.equals("true")){
                iNbr1.setEnabled(true);
                iErrorUnregisteredCheckBox.setEnabled(true);
                iUnregisteredInfo.setEnabled(true);
                iCStratCheckBox.setEnabled(true);
                if (iModel.getOption("UseColorStrategy")==null){
                    iModel.setOption("UseColorStrategy", true);
                }
                String useColorStrategy = iModel.getOption("UseColorStrategy").toString();
                if (useColorStrategy.equals("true")){
                    setProfileOptions();
                    iModel.setOption("ColorManagement", "Strategy");
                    iModel.setOption("Use", 1);
                    iCStratCombo.setEnabled(true);
                    iCStratComboWithInfoPanel.setEnabled(true);
                    iSourceProcessFromFileCheckBox.setEnabled(false);
                    iSource.setEnabled(false);
                    iSourceProcessCombo.setEnabled(false);
                    iDestination.setEnabled(false);
                    iDestinationProcessCombo.setEnabled(false);
                    iRend.setEnabled(false);
                    iRendIntCombo.setEnabled(false);
                    iBlack.setEnabled(false);
                    iKMappingCombo.setEnabled(false);
                }else if (useColorStrategy.equals("false")){
                    iModel.setOption("ColorManagement", "Profile");
                    iModel.setOption("Use", 2);
                    iCStratCombo.setEnabled(false);
                    iCStratComboWithInfoPanel.setEnabled(false);
                    iCStratCombo.selecteDefaultStrategy();
                    iSourceProcessFromFileCheckBox.setEnabled(true);
                    iSource.setEnabled(true); 
                    iSourceProcessCombo.setEnabled(true);
                    if(iModel.getOption("DestinationProfile").toString().equals("") && !iConfHasDestProf){
                        iRend.setEnabled(false);
                        iRendIntCombo.setEnabled(false);
                        iBlack.setEnabled(false);
                        iKMappingCombo.setEnabled(false);
                    }else{
                        iRend.setEnabled(true);
                        iRendIntCombo.setEnabled(true);
                        if(!iIsWindowsPrinter){
                            iBlack.setEnabled(true);
                            iKMappingCombo.setEnabled(true);
                        }else{
                            iBlack.setEnabled(false);
                            iKMappingCombo.setEnabled(false);
                            iModel.setOption("KMapping", false);
                            iKMappingCombo.update();
                        }
                    }
                    try {
                        // In profile mode the configuration's ProoferProfile is selected in the
                        // destination combo. A TGC_EFripInfoException skips this, but other
                        // exceptions, such as a missing ProoferProfile entry, propagate out of the
                        // listener.
                        Hashtable info = iModel.getInfoForConfig(iModel.getOption("Conf").toString());
                        if(!info.get("ProoferProfile").toString().equals("")){            
                            iDestinationProcessCombo.setSelectedItem(info.get("ProoferProfile").toString());
                        }
                    } catch (TGC_EFripInfoException e) {
                    }
                    iDestination.setEnabled(!iConfHasDestProf);
                    iDestinationProcessCombo.setEnabled(!iConfHasDestProf);
                }
            }
        }
    }
    
    /**
     * Proofer counterpart of UseCMSListener. It writes only ColorManagementForProofer, no Use
     * value, and in profile mode it does not reselect the configuration profile.
     */
    class UseCMSForProoferListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (ignoreEvent(evt.getPropertyName()))
                return;
            
            String useCms = iModel.getOption("UseCMSForProofer").toString();
            if(useCms.equals("false")){
                iModel.setOption("ColorManagementForProofer", "");
                iNbr2sim.setEnabled(false);
                iCStratCheckBox4Proof.setEnabled(false);
                iCStratCombo4Proof.selecteDefaultStrategy();
                iCStratCombo4Proof.setEnabled(false);
                iCStratComboWithInfoPanel4Proof.setEnabled(false);
                setProfileOptionsForProofer();
                iDestination3.setEnabled(false);
                iDestinationProcessCombo4Proof.setEnabled(false);
                iRend3.setEnabled(false);
                iRendIntCombo4Proof.setEnabled(false);
                iBlack4Proof.setEnabled(false);
                iKMappingCombo4Proof.setEnabled(false);
                iRendIntCombo4Proof.setSelectedIndex(0);
            }else if(useCms.equals("true")){
                iNbr2sim.setEnabled(true);
                iCStratCheckBox4Proof.setEnabled(true);
                if (iModel.getOption("UseColorStrategyForProofer")==null){
                    iModel.setOption("UseColorStrategyForProofer", true);
                }
                String useColorStrategy = iModel.getOption("UseColorStrategyForProofer").toString();
                if (useColorStrategy.equals("true")){
                    setProfileOptionsForProofer();
                    iModel.setOption("ColorManagementForProofer", "Strategy");
                    iCStratCombo4Proof.setEnabled(true);
                    iCStratComboWithInfoPanel4Proof.setEnabled(true);
                    iDestination3.setEnabled(false);
                    iDestinationProcessCombo4Proof.setEnabled(false);
                    iRend3.setEnabled(false);
                    iRendIntCombo4Proof.setEnabled(false);
                    iBlack4Proof.setEnabled(false);
                    iKMappingCombo4Proof.setEnabled(false);
                }else if (useColorStrategy.equals("false")){
                    iModel.setOption("ColorManagementForProofer", "Profile");
                    iCStratCombo4Proof.setEnabled(false);
                    iCStratComboWithInfoPanel4Proof.setEnabled(false);
                    iCStratCombo4Proof.selecteDefaultStrategy();
                    if(iModel.getOption("DestinationProfileForProofer").toString().equals("") && !iConfHasDestProf){
                        iRend3.setEnabled(false);
                        iRendIntCombo4Proof.setEnabled(false);
                        iBlack4Proof.setEnabled(false);
                        iKMappingCombo4Proof.setEnabled(false);
                    }else{
                        iRendIntCombo4Proof.setEnabled(true);
                        iRend3.setEnabled(true);
                        if(!iIsWindowsPrinter){
                            iBlack4Proof.setEnabled(true);
                            iKMappingCombo4Proof.setEnabled(true);
                        }else{
                            iBlack4Proof.setEnabled(false);
                            iKMappingCombo4Proof.setEnabled(false);
                            iModel.setOption("KMappingForProofer", false);
                            iKMappingCombo4Proof.update();
                        }
                    }
                    iDestination3.setEnabled(!iConfHasDestProf);
                    iDestinationProcessCombo4Proof.setEnabled(!iConfHasDestProf);
                }
            }
        }
    }
    
    /**
     * Switches the simulation group between strategy and profile mode. It also writes
     * useSourceProfileFromFile, false for strategy and true for profiles, a key the main from-file
     * check box shares. It ends with a button refresh, because getProfileMC depends on the
     * strategy flag.
     */
    class UseColorStrategyForSimulationListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (ignoreEvent(evt.getPropertyName()))
                return;
            
            String useColorStrategy = iModel.getOption("UseColorStrategyForSimulation").toString();
            if (useColorStrategy.equals("true")){
                setProfileOptionsForSimulation();
                iModel.setOption("ColorManagementForSimulation", "Strategy");
                iCStratCombo4Sim.setEnabled(true);
                iCStratComboWithInfoPanel4Sim.setEnabled(true);
                Boolean uspff = false;
                iModel.setOption("useSourceProfileFromFile", uspff);
                iSourceProcessFromFileCheckBox4Sim.update();
                iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
                iSource2.setEnabled(false);
                iSourceProcessCombo4Sim.setEnabled(false);
                iDestination2.setEnabled(false);
                iDestinationProcessCombo4Sim.setEnabled(false);
                iRend2.setEnabled(false);
                iRendIntCombo4Sim.setEnabled(false);
                iBlack4Sim.setEnabled(false);
                iKMappingCombo4Sim.setEnabled(false); 
            }else if (useColorStrategy.equals("false")){
                iModel.setOption("ColorManagementForSimulation", "Profile");
                iCStratCombo4Sim.setEnabled(false);
                iCStratComboWithInfoPanel4Sim.setEnabled(false);
                iCStratCombo4Sim.selecteDefaultStrategy();
                Boolean uspff = true;
                iModel.setOption("useSourceProfileFromFile", uspff);
                iSourceProcessFromFileCheckBox4Sim.update();
                iSourceProcessFromFileCheckBox4Sim.setEnabled(true);
                iSourceProcessCombo4Sim.setEnabled(true);
                iSource2.setEnabled(true);
                iDestinationProcessCombo4Sim.setEnabled(true);
                iDestination2.setEnabled(true);
                if(iModel.getOption("SimulationProfile").toString().equals("") && !iConfHasDestProf){
                    iRend2.setEnabled(false);
                    iRendIntCombo4Sim.setEnabled(false);
                    iBlack4Sim.setEnabled(false);
                    iKMappingCombo4Sim.setEnabled(false);
                }else{
                    iRend2.setEnabled(true);
                    iRendIntCombo4Sim.setEnabled(true);
                    if(!iIsWindowsPrinter){
                        iBlack4Sim.setEnabled(true);
                        iKMappingCombo4Sim.setEnabled(true);
                    }else{
                        iBlack4Sim.setEnabled(false);
                        iKMappingCombo4Sim.setEnabled(false);
                        iModel.setOption("KMappingForSimulation", false);
                        iKMappingCombo4Sim.update();
                    }
                }             
            }
            setMCButtonEnabled();
        }
    }

    /**
     * Proofer strategy and profile switch; same branches as UseCMSForProoferListener when CMS is
     * on, without touching UseCMSForProofer.
     */
    class UseColorStrategyForProoferListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }

            String lUseColorStrategyForProofer =
                iModel.getOption("UseColorStrategyForProofer").toString();
            if (lUseColorStrategyForProofer.equals("true")) {
                setProfileOptionsForProofer();
                iModel.setOption("ColorManagementForProofer", "Strategy");
                iCStratCombo4Proof.setEnabled(true);
                iCStratComboWithInfoPanel4Proof.setEnabled(true);
                iDestination3.setEnabled(false);

                iDestinationProcessCombo4Proof.setEnabled(false);
                iRend3.setEnabled(false);
                iRendIntCombo4Proof.setEnabled(false);
                iBlack4Proof.setEnabled(false);
                iKMappingCombo4Proof.setEnabled(false);
            } else if (lUseColorStrategyForProofer.equals("false")) {
                iModel.setOption("ColorManagementForProofer", "Profile");
                iCStratCombo4Proof.setEnabled(false);
                iCStratComboWithInfoPanel4Proof.setEnabled(false);
                iCStratCombo4Proof.selecteDefaultStrategy();

                if (iModel.getOption("DestinationProfileForProofer").toString().equals("")
                    && (!iConfHasDestProf.booleanValue())) {
                    iRend3.setEnabled(false);
                    iRendIntCombo4Proof.setEnabled(false);
                    iBlack4Proof.setEnabled(false);
                    iKMappingCombo4Proof.setEnabled(false);
                } else {
                    iRendIntCombo4Proof.setEnabled(true);
                    iRend3.setEnabled(true);
                    if (iIsWindowsPrinter.booleanValue() == false) {
                        iBlack4Proof.setEnabled(true);
                        iKMappingCombo4Proof.setEnabled(true);
                    } else {
                        iBlack4Proof.setEnabled(false);
                        iKMappingCombo4Proof.setEnabled(false);
                        iModel.setOption("KMappingForProofer", Boolean.valueOf(false));
                        iKMappingCombo4Proof.update();
                    }
                }
                iDestination3.setEnabled(!iConfHasDestProf.booleanValue());
                iDestinationProcessCombo4Proof.setEnabled(!iConfHasDestProf.booleanValue());
            }
        }
    }

    /**
     * Main-group strategy and profile switch. Besides ColorManagement it writes Use as Integer 1
     * or 2 and sets useSourceProfileFromFile, false for strategy and true for profiles.
     */
    class UseColorStrategyListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }

            String lUseColorStrategy = iModel.getOption("UseColorStrategy").toString();
            if (lUseColorStrategy.equals("true")) {
                setProfileOptions();
                iModel.setOption("ColorManagement", "Strategy");
                iModel.setOption("Use", Integer.valueOf(1));
                iCStratCombo.setEnabled(true);
                iCStratComboWithInfoPanel.setEnabled(true);

                /* set ProfileFromFile */
                Boolean lUseSourceProfileFromFile = Boolean.valueOf(false);
                iModel.setOption("useSourceProfileFromFile", lUseSourceProfileFromFile);
                iSourceProcessFromFileCheckBox.update();
                iSourceProcessFromFileCheckBox.setEnabled(false);

                iSource.setEnabled(false);
                iSourceProcessCombo.setEnabled(false);
                iDestination.setEnabled(false);
                iDestinationProcessCombo.setEnabled(false);
                iRend.setEnabled(false);
                iRendIntCombo.setEnabled(false);
                iBlack.setEnabled(false);
                iKMappingCombo.setEnabled(false);
            } else if (lUseColorStrategy.equals("false")) {
                iModel.setOption("ColorManagement", "Profile");
                iModel.setOption("Use", Integer.valueOf(2));
                iCStratCombo.setEnabled(false);
                iCStratComboWithInfoPanel.setEnabled(false);
                iCStratCombo.selecteDefaultStrategy();

                Boolean lUseSourceProfileFromFile = Boolean.valueOf(true);
                iModel.setOption("useSourceProfileFromFile", lUseSourceProfileFromFile);
                iSourceProcessFromFileCheckBox.update();
                iSourceProcessFromFileCheckBox.setEnabled(true);

                iSourceProcessCombo.setEnabled(true);
                iSource.setEnabled(true);

                if (iModel.getOption("DestinationProfile").toString().equals("")
                    && (!iConfHasDestProf.booleanValue())) {
                    iRend.setEnabled(false);
                    iRendIntCombo.setEnabled(false);
                    iBlack.setEnabled(false);
                    iKMappingCombo.setEnabled(false);
                } else {
                    iRend.setEnabled(true);
                    iRendIntCombo.setEnabled(true);
                    if (iIsWindowsPrinter.booleanValue() == false) {
                        iBlack.setEnabled(true);
                        iKMappingCombo.setEnabled(true);
                    } else {
                        iBlack.setEnabled(false);
                        iKMappingCombo.setEnabled(false);
                        iModel.setOption("KMapping", Boolean.valueOf(false));
                        iKMappingCombo.update();
                    }
                }
                // set Profilefrom the config if any
                try {
                    // The configuration profile is reselected as in UseCMSListener; only
                    // TGC_EFripInfoException is caught.
                    String lConf = iModel.getOption("Conf").toString();
                    Hashtable lConfHashTable = iModel.getInfoForConfig(lConf);
                    if (!(lConfHashTable.get("ProoferProfile").toString().equals(""))) {
                        iDestinationProcessCombo.setSelectedItem(lConfHashTable.get("ProoferProfile")
                            .toString());
                    }
                } catch (TGC_EFripInfoException lmrtex) {
                    // do nothing
                }

                iDestination.setEnabled(!iConfHasDestProf.booleanValue());
                iDestinationProcessCombo.setEnabled(!iConfHasDestProf.booleanValue());
            }
        }
    }
	// End of variables declaration

	class CompositeListener implements PropertyChangeListener
	{
		/**
		 * Composite 1 enables the step icons, unregistered controls and strategy check boxes of
		 * every existing group, and any other value disables them; both paths end in a full
		 * update(). The option must be a BG_TUInt32, and ignoreEvent is not consulted.
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (((BG_TUInt32)iModel.getOption("Composite")).intValue() == 1)
			{
				iNbr1.setEnabled(true);
				iErrorUnregisteredCheckBox.setEnabled(true);
				iUnregisteredInfo.setEnabled(true);
				iCStratCheckBox.setEnabled(true);
				if (iSimulationInitialized)
				{
					iNbr1sim.setEnabled(true);
					iErrorUnregisteredCheckBox4sim.setEnabled(true);
					iUnregisteredInfo4sim.setEnabled(true);
					iCStratCheckBox4Sim.setEnabled(true);
					iNbr2sim.setEnabled(true);
					iCStratCheckBox4Proof.setEnabled(true);
				}
				update();
			}
			else
			{
				iNbr1.setEnabled(false);
				iErrorUnregisteredCheckBox.setEnabled(false);
				iUnregisteredInfo.setEnabled(false);
				iCStratCheckBox.setEnabled(false);
				if (iSimulationInitialized)
				{
					iNbr1sim.setEnabled(false);
					iErrorUnregisteredCheckBox4sim.setEnabled(false);
					iUnregisteredInfo4sim.setEnabled(false);
					iCStratCheckBox4Sim.setEnabled(false);
					iNbr2sim.setEnabled(false);
					iCStratCheckBox4Proof.setEnabled(false);
				}
				update();
			}
		}
	}

	/**
	 * Reacts to changes of the Mono option by enabling or disabling
	 * the colour management controls.
	 */
	class ExpGenPropertyChangeListener implements PropertyChangeListener
	{
		/**
		 * Mono "0" re-enables every existing group and reapplies its mode. Any other value
		 * disables them and resets their selections.
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (ignoreEvent(evt.getPropertyName()))
				return;

			if (evt.getPropertyName().equals("Mono"))
			{
				if (iModel.getOption("Mono").toString().equals("0"))
				{
					setEnabledAll(true);
					setEnblingCorrect();
					if (iSimulationInitialized)
					{
						setEnabledAllwithSimulation(true);
						setEnblingCorrectForSimulation();
						setEnblingCorrectForProofer();
					}
				}
				else
				{
					setEnabledAll(false);
					initColorManagement();
					if (iSimulationInitialized)
					{
						setEnabledAllwithSimulation(false);
						initColorManagementWithSimulation();
					}
				}
			}
		}
	}

	class ConfListener implements PropertyChangeListener
	{
		/**
		 * Handles Conf and ColorStrategy. For Conf, a greyscale driver disables everything;
		 * otherwise the main manual choices are reset, the strategy is set to "none",
		 * iIsWindowsPrinter is read from OutputType, and the profile lists and enabling are
		 * rebuilt for every existing group. For ColorStrategy, placeholder names clear the main
		 * source, destination and black mapping, and real names re-apply strategy options for
		 * every existing group.
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
			Hashtable info;
			
			if (ignoreEvent(evt.getPropertyName()))
				return;

			if (evt.getPropertyName().equals("Conf"))
			{
				try
				{
					info = iModel.getInfoForConfig(iModel.getOption("Conf").toString());
					// Driver Greyscale must be an Integer. If it is missing or has another type,
					// the exception ends the Conf handling silently and nothing is reset.
					if (((Integer) info.get("Driver Greyscale")).intValue() == 1)
					{
						setEnabledAll(false);
						if (iSimulationInitialized)
							setEnabledAllwithSimulation(false);
					}
					else
					{
						iModel.setOption("SourceProfile", "");
						iRendIntCombo.setSelectedIndex(0);
						iModel.setOption("KMapping", false);
						iKMappingCombo.update();
						iModel.setOption("ColorStrategy", "none");
						try{
							if(info.get("ProoferProfile").toString().equals("")) // no proofer profile: clear the destination profile
								iModel.setOption("DestinationProfile", "");
							// OutputType "windows printer", in any case, sets iIsWindowsPrinter,
							// which every black mapping decision reads; the main black mapping
							// controls are also disabled right away.
							if(info.get("OutputType") != null && info.get("OutputType").toString().toLowerCase().equals("windows printer"))
							{
	    	    				iBlack.setEnabled(false);
	    	    				iKMappingCombo.setEnabled(false);
	    	    				iIsWindowsPrinter = true;
							}
							else
								iIsWindowsPrinter = false;
						}catch(Exception e){}
						// Order matters: setProfiles sets iConfHasDestProf before
						// setEnblingCorrect reads it, and the proofer pair follows the same order.
						setProfiles();
						setEnblingCorrect();
						if (iSimulationInitialized)
						{
							setProfilesForSimulation();
							setProfilesForProofer();
							setEnblingCorrectForSimulation();
							setEnblingCorrectForProofer();
						}
					}
				}
				catch (Exception e)
				{}
			}
			else if (evt.getPropertyName().equals("ColorStrategy"))
			{
				String colorstrat = iModel.getOption("ColorStrategy").toString();
				// Placeholder names touch only the main group's combos and KMapping.
				if (colorstrat.toLowerCase().equals("preview") || colorstrat.toLowerCase().equals("linear") || colorstrat.toLowerCase().equals("none") ||
	                      colorstrat.toLowerCase().equals("") || SmartName.ContainsTemplates(colorstrat))
				{
					iDestinationProcessCombo.setSelectedItem("");
					iSourceProcessCombo.setSelectedItem("");
					iModel.setOption("KMapping", false);
					iSourceProcessCombo.update();
					iDestinationProcessCombo.update();
					iKMappingCombo.update();
					iRendIntCombo.Recall();
					iRendIntCombo.update();
				}
				else
				{
					// The simulation and proofer methods read their own strategy options, not
					// ColorStrategy, so this re-applies whatever those groups already hold.
					setcolorstratOptions();
					if (iSimulationInitialized)
					{
						setcolorstratOptionsForSimulation();
						setcolorstratOptionsForProofer();
					}
				}
			}
		}
	}
} // _TColorMgtSimPanel
