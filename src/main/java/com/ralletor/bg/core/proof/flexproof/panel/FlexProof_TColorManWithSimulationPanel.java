/*
 * Shows colour-management options from an FRPProof_IOptionsModel in one of two forms, chosen by
 * the UseSimulation option: a single setup, or a simulation step beside an output step. Each
 * widget is created for a model option name. Property-change listeners on those options recompute
 * which controls are enabled from a mode of 0 (no CMS), 1 (colour strategy) or 2 (profile).
 * Configuration info supplies the ink count, a fixed proofer profile and the Windows-printer case.
 * A chosen strategy is resolved through the CMS server into profiles, intent and black mapping.
 * Enable flags set by callers cap every recompute, and update() resyncs both layouts from the
 * model.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TRenderingIntentCombo;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TColorStrategyComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Color management panel that offers either a single color management setup
 * or a setup with a simulation step followed by the output (proofer) step.
 */
public class FlexProof_TColorManWithSimulationPanel extends BG_TGroup {

    ////////////////////////////////////////////////////////////////////////////
    // DATA MEMBERS
    ////////////////////////////////////////////////////////////////////////////

    /**
     *  The model that is connected to this ui component. 
     */
    protected FRPProof_IOptionsModel iModel;

    //TITLE COMPONENTS
    protected TGC_TComboBox iUseCombo;
    /**
     * Card-layout wrapper for iUseCombo; updateWithoutSimulation writes its label from the device
     * settings, from the job parameters, or clears it, depending on which source holds a
     * colour-management entry.
     */
    protected TGC_TLabelFieldCardLayout iUsePanel;

    /**
     * Created for the UseSimulation option; its value decides which of the two inner panels
     * update() and UseSimulationListener make visible.
     */
    protected TGC_TCheckBox iSimulationCheckBox;
    /**
     * Placed in row 0 of this group's own grid, above both inner panels, so it stays visible in
     * either mode.
     */
    protected TGC_TLabelFieldCardLayout iSimulationCheckBoxPanel;

    //WITHOUT SIMULATION COMPONENTS
    protected TGC_TCheckBox iCMSCheckBox;
    /**
     * Each TGC_TLabelFieldCardLayout wraps one control and is what the GridBag layouts place;
     * label updates and the panel-level enabling in updateWithoutSimulation go through these
     * wrappers rather than the bare controls.
     */
    protected TGC_TLabelFieldCardLayout iCMSCheckBoxPanel;
    protected TGC_TCheckBox iCStratCheckBox;
    protected TGC_TLabelFieldCardLayout iCStratCheckBoxPanel;
    /**
     * Built with only the model, unlike the per-step strategy combos, which get an option name;
     * setcolorstratOptions reads the single-step strategy from the ColorStrategy option.
     */
    protected TGC_TColorStrategyComboBox_SNenabled iCStratCombo;
    protected TGC_TLabelFieldCardLayout iCStratComboPanel;
    /**
     * Created for useSourceProfileFromFile, the same option name as
     * iSourceProcessFromFileCheckBox4Sim, so the single-step and simulation modes share one
     * source-from-file setting.
     */
    protected TGC_TCheckBox iSourceProcessFromFileCheckBox;
    protected TGC_TLabelFieldCardLayout iSourceProcessFromFilePanel;

    /**
     * Created for SourceProfile; its list is the merged, sorted list built in
     * updateWithoutSimulation, while the destination combo's list comes from setProfiles and
     * depends on the ink count.
     */
    protected TGC_TProcessComboBox iSourceProcessCombo;
    protected TGC_TLabelFieldCardLayout iSourceProcessPanel;

    /**
     * Created for DestinationProfile; ProfileListener reacts to that option to enable or lock
     * rendering intent and black mapping.
     */
    protected TGC_TProcessComboBox iDestinationProcessCombo;
    protected TGC_TLabelFieldCardLayout iDestinationProcessPanel;
    protected FRPProof_TRenderingIntentCombo iRendIntCombo;
    protected TGC_TLabelFieldCardLayout iRendIntPanel;
    protected TGC_TCheckBox iKMapping;
    protected TGC_TLabelFieldCardLayout iKMappingPanel;

    //SIMULATION COMPONENTS
    //PROOFER CMS
    protected TGC_TCheckBox iCMSCheckBox4Sim;
    /**
     * Simulation column: these controls are created for the ...ForSimulation option names and for
     * SimulationProfile, and are placed in grid columns 0 and 1 of iPanelWithSimulation.
     */
    protected TGC_TLabelFieldCardLayout iCMSCheckBoxPanel4Sim;
    protected TGC_TCheckBox iCStratCheckBox4Sim;
    protected TGC_TLabelFieldCardLayout iCStratCheckBoxPanel4Sim;
    protected TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Sim;
    protected TGC_TLabelFieldCardLayout iCStratComboPanel4Sim;
    protected TGC_TCheckBox iSourceProcessFromFileCheckBox4Sim;
    protected TGC_TLabelFieldCardLayout iSourceProcessFromFilePanel4Sim;
    /**
     * Created for SourceProfileForSimulation, the input of the simulation step; it shares the
     * merged source list with the simulation target combo.
     */
    protected TGC_TProcessComboBox iSourceProcessCombo4Sim;
    protected TGC_TLabelFieldCardLayout iSourceProcessPanel4Sim;

    /**
     * Created for SimulationProfile, the target of the simulation step; iSourceProcessCombo4Proof
     * is created for the same option name, so the output step's input shows this same value.
     */
    protected TGC_TProcessComboBox iDestinationProcessCombo4Sim;
    protected TGC_TLabelFieldCardLayout iDestinationProcessPanel4Sim;
    protected FRPProof_TRenderingIntentCombo iRendIntCombo4Sim;
    protected TGC_TLabelFieldCardLayout iRendIntPanel4Sim;
    protected TGC_TCheckBox iKMapping4Sim;
    protected TGC_TLabelFieldCardLayout iKMappingPanel4Sim;
    //PROOFER DEVICE
    protected TGC_TCheckBox iCMSCheckBox4Proof;
    /**
     * Output column, grid columns 3 and 4. The output CMS checkbox only displays UseCMSForProofer,
     * because layoutonPanelWithSimulation disables it. UseSimulationListener forces that option to
     * true whenever simulation is switched on.
     */
    protected TGC_TLabelFieldCardLayout iCMSCheckBoxPanel4Proof;
    protected TGC_TCheckBox iCStratCheckBox4Proof;
    protected TGC_TLabelFieldCardLayout iCStratCheckBoxPanel4Proof;
    protected TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Proof;
    protected TGC_TLabelFieldCardLayout iCStratComboPanel4Proof;

    /**
     * Created for SimulationProfile rather than a proofer-specific name, and
     * setEnabledAllwithSimulation disables it for both true and false input, so it only displays
     * the simulation target.
     */
    protected TGC_TProcessComboBox iSourceProcessCombo4Proof;
    protected TGC_TLabelFieldCardLayout iSourceProcessPanel4Proof;
    /**
     * Created for DestinationProfileForProofer; setProfilesForProofer fills its list according to
     * the configuration's ink count.
     */
    protected TGC_TProcessComboBox iDestinationProcessCombo4Proof;
    protected TGC_TLabelFieldCardLayout iDestinationProcessPanel4Proof;
    protected FRPProof_TRenderingIntentCombo iRendIntCombo4Proof;
    protected TGC_TLabelFieldCardLayout iRendIntPanel4Proof;
    protected TGC_TCheckBox iKMapping4Proof;
    protected TGC_TLabelFieldCardLayout iKMappingPanel4Proof;

    //OPTION NAMES
    private static final String sProoferProfile = "ProoferProfile";
    /**
     * Option names shared with the model; several are also passed to the combo constructors, so a
     * widget and the listener for its option refer to the same key.
     */
    private static final String sUseSimulation = "UseSimulation";
    private static final String sUseCMSForSimulation = "UseCMSForSimulation";
    private static final String sUseCMSForProofer = "UseCMSForProofer";
    private static final String sUseColorStrategyForSimulation = "UseColorStrategyForSimulation";
    private static final String sUseColorStrategyForProofer = "UseColorStrategyForProofer";
    private static final String sColorStrategyForSimulation = "ColorStrategyForSimulation";
    private static final String sColorStrategyForProofer = "ColorStrategyForProofer";
    private static final String sUseSourceProfileFromFile = "useSourceProfileFromFile";
    private static final String sSourceProfileForSimulation = "SourceProfileForSimulation";
    private static final String sSimulationProfile = "SimulationProfile";
    private static final String sDestinationProfileForProofer = "DestinationProfileForProofer";
    private static final String sRenderingIntentForSimulation = "RenderingIntentForSimulation";
    private static final String sRenderingIntentForProofer = "RenderingIntentForProofer";
    private static final String sKMappingForSimulation = "KMappingForSimulation";
    private static final String sKMappingForProofer = "KMappingForProofer";

    /**
     * Set by ConfListener from the configuration's OutputType; while true, each profile-mode path
     * disables and unchecks the black mapping checkbox of its step.
     */
    private Boolean iIsWindowsPrinter;
    /**
     * True when the configuration names a non-empty ProoferProfile. It locks the destination
     * combos and keeps rendering intent available even when the destination option is empty. One
     * flag serves all three steps, and each setProfiles method rewrites it from the same
     * configuration entry.
     */
    private Boolean iConfHasDestProf;

    /** iEnableXXXX : These attributes enable/disable dialog components separately from the "setEnabledAll()" functions.
     * They are set from outside and are checked in the "setEnblingCorrect()" functions.*/
    //WITHOUT SIMULATION
    private boolean iEnableUse;
    /**
     * Each flag is ANDed with the argument of setEnabledAll and passed to setEnabled in the
     * recompute methods, so false keeps a control disabled whatever the CMS mode; all start true
     * in the constructor.
     */
    private boolean iEnableUseColorStrat;
    private boolean iEnableColorStrat;
    private boolean iEnableSrc;
    private boolean iEnableDest;
    private boolean iEnableRend;
    private boolean iEnableBlackMap;

    //WITH SIMULATON
    private boolean iEnableUseForSimulation;
    /**
     * Simulation-step caps, used by setEnabledAllwithSimulation, setEnblingCorrectForSimulation
     * and the simulation listeners.
     */
    private boolean iEnableUseColorStratForSimulation;
    private boolean iEnableColorStratForSimulation;
    private boolean iEnableSrcForSimulation;
    private boolean iEnableDestForSimulation;
    private boolean iEnableRendForSimulation;
    private boolean iEnableBlackMapForSimulation;

    //WITH PROOFER OPTIONS
    private boolean iEnableUseForProofer;
    /**
     * Output-step caps, used by setEnabledAllwithSimulation, setEnblingCorrectForProofer and the
     * output listeners.
     */
    private boolean iEnableUseColorStratForProofer;
    private boolean iEnableColorStratForProofer;
    private boolean iEnableSrcForProofer;
    private boolean iEnableDestForProofer;
    private boolean iEnableRendForProofer;
    private boolean iEnableBlackMapForProofer;

    /**
     * Per event name, whether property change events are handled (true) or ignored (false).
     */
    private Hashtable iEvents;

    /** iAllEnabled : checked before re-enabling the destination profile combo boxes. */
    private boolean iAllEnabled;

    /** Number of output inks used when the configuration does not provide one. */
    private int iDefaultNumberOfOutputInks;
    /**
     * Display labels for the Use combo; the position of a label equals the stored Use value, so
     * index 0 is no CMS, 1 a colour strategy and 2 a profile.
     */
    private String[] iUses;

    //these are for switching between the panels
    private JPanel iPanelWithoutSimulation;
    /**
     * update() and UseSimulationListener show one of these two panels and hide the other; both
     * stay in the group's layout and are switched only with setVisible.
     */
    private JPanel iPanelWithSimulation;

    //layout constants
    private static int iLeftInsets = 5;
    /**
     * Insets in pixels for the grids: the big left value indents the field labels under the
     * checkboxes, and the big right value pads the separators on both sides.
     */
    private static int iLeftInsetsBig = 10;

    private static int iRightInsets = 5;
    private static int iRightInsetsBig = 10;
    private static int iTopInsets = 2;
    private static int iBottomInsets = 2;

    public static int AllStrategies = -1;

    ////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTION/DESTRUCTION
    ////////////////////////////////////////////////////////////////////////////
    /** 
     * <bg:method>
     *
     * Constructor of class FlexProof_TColorManWithSimulationPanel
     * 
     * @param inModel The model that is connected to this ui component.
     * 
     * </bg:method>
     */
    public FlexProof_TColorManWithSimulationPanel(FRPProof_IOptionsModel inModel) {
        // The title comes from a localisation key; the model is stored before any widget is built
        // because every widget and listener registration below needs it.
        super(Loc.translate("frpproof.output.cms.title"));
        iModel = inModel;

        // values of the Use combo box
        Vector useCBoxready = new Vector();
        // The Use combo's values are the autoboxed Integers 0, 1 and 2, paired by position with
        // the iUses labels and matching the mode numbers that setEnblingCorrect stores in Use.
        useCBoxready.addElement(0);
        useCBoxready.addElement(1);
        useCBoxready.addElement(2);
        iUses = new String[3];
        iUses[0] = "No CMS";
        iUses[1] = "Color Strategy";
        iUses[2] = "Profile";

        //WITHOUT SIMULATION
        iDefaultNumberOfOutputInks = 4;
        // The ink count of 4 above is the fallback used when the configuration cannot be read; the
        // enable flags all start true, so no control is capped until a caller uses the enable
        // methods.
        iEnableUse = true;
        iEnableUseColorStrat = true;
        iEnableColorStrat = true;
        iEnableSrc = true;
        iEnableDest = true;
        iEnableRend = true;
        iEnableBlackMap = true;

        //WITH SIMULATON
        iEnableUseForSimulation = true;
        iEnableUseColorStratForSimulation = true;
        iEnableColorStratForSimulation = true;
        iEnableSrcForSimulation = true;
        iEnableDestForSimulation = true;
        iEnableRendForSimulation = true;
        iEnableBlackMapForSimulation = true;

        //WITH PROOFER OPTIONS
        iEnableUseForProofer = true;
        iEnableUseColorStratForProofer = true;
        iEnableColorStratForProofer = true;
        iEnableSrcForProofer = true;
        iEnableDestForProofer = true;
        iEnableRendForProofer = true;
        iEnableBlackMapForProofer = true;

        iAllEnabled = true;

        //WITHOUT SIMULATION
        iUseCombo = new TGC_TComboBox(iModel, "Use", useCBoxready, iUses);
        iSimulationCheckBox = new TGC_TCheckBox(iModel, "Enable Simulation", "UseSimulation", false);
        // For each option the panel reacts to, events are switched on in the model and a listener
        // is registered; ignorePropertyChangeEvent can later mute a name without removing its
        // listener.
        iModel.setFireEvent("UseSimulation", true);
        iModel.addPropertyChangeListener("UseSimulation", new UseSimulationListener());
        iCMSCheckBox = new TGC_TCheckBox(iModel, "Enable Color Management", "UseCMS", false);
        iCStratCheckBox = new TGC_TCheckBox(iModel, Loc.translate("frpproof.output.caption.COLORSTRAT"), "UseColorStrategy", false);
        iCStratCombo = new TGC_TColorStrategyComboBox_SNenabled(iModel);
        iSourceProcessFromFileCheckBox = new TGC_TCheckBox(iModel, "Use the Document Profile as Source Profile if Available", "useSourceProfileFromFile", false);
        // Source and destination combos receive their option names here; the simulation and output
        // combos below follow the same pattern with their own names.
        iSourceProcessCombo = new TGC_TProcessComboBox(iModel, "SourceProfile", true);
        iDestinationProcessCombo = new TGC_TProcessComboBox(iModel, "DestinationProfile", true);
        iRendIntCombo = new FRPProof_TRenderingIntentCombo(iModel);
        iKMapping = new TGC_TCheckBox(iModel, Loc.translate("frpproof.output.caption.KMAPPING"), "KMapping", false);

        iModel.setFireEvent("UseCMS", true);
        iModel.addPropertyChangeListener("UseCMS", new UseCMSListener());
        iModel.setFireEvent("UseColorStrategy", true);
        iModel.addPropertyChangeListener("UseColorStrategy", new UseColorStrategyListener());

        //WITH SIMULATION
        //PROOFER CMS
        iCMSCheckBox4Sim = new TGC_TCheckBox(iModel, "Enable Color Management for Simulation", "UseCMSForSimulation", false);
        iCStratCheckBox4Sim = new TGC_TCheckBox(iModel, Loc.translate("frpproof.output.caption.COLORSTRAT"), "UseColorStrategyForSimulation", false);
        iCStratCombo4Sim = new TGC_TColorStrategyComboBox_SNenabled(sColorStrategyForSimulation, iModel);
        // Same option name as iSourceProcessFromFileCheckBox, so the checkbox reflects one shared
        // source-from-file setting in both modes.
        iSourceProcessFromFileCheckBox4Sim = new TGC_TCheckBox(iModel, "Use the Document Profile as Source Profile if Available", "useSourceProfileFromFile", false);
        iSourceProcessCombo4Sim = new TGC_TProcessComboBox(iModel, "SourceProfileForSimulation", true);
        iDestinationProcessCombo4Sim = new TGC_TProcessComboBox(iModel, sSimulationProfile, true);
        iRendIntCombo4Sim = new FRPProof_TRenderingIntentCombo(iModel, sRenderingIntentForSimulation);
        iKMapping4Sim = new TGC_TCheckBox(iModel, Loc.translate("frpproof.output.caption.KMAPPING"), "KMappingForSimulation", false);

        //PROOFER DEVICE
        iCMSCheckBox4Proof = new TGC_TCheckBox(iModel, "Enable Color Management for Output", "UseCMSForProofer", false);
        iCStratCheckBox4Proof = new TGC_TCheckBox(iModel, Loc.translate("frpproof.output.caption.COLORSTRAT"), "UseColorStrategyForProofer", false);
        iCStratCombo4Proof = new TGC_TColorStrategyComboBox_SNenabled(sColorStrategyForProofer, iModel);
        // The output source combo gets sSimulationProfile, the same name as
        // iDestinationProcessCombo4Sim, which ties the output step's input to the simulation
        // target.
        iSourceProcessCombo4Proof = new TGC_TProcessComboBox(iModel, sSimulationProfile, true);
        iDestinationProcessCombo4Proof = new TGC_TProcessComboBox(iModel, sDestinationProfileForProofer, true);
        iRendIntCombo4Proof = new FRPProof_TRenderingIntentCombo(iModel, sRenderingIntentForProofer);
        iKMapping4Proof = new TGC_TCheckBox(iModel, Loc.translate("frpproof.output.caption.KMAPPING"), "KMappingForProofer", false);

        iModel.setFireEvent("UseCMSForSimulation", true);
        iModel.addPropertyChangeListener("UseCMSForSimulation", new UseCMSForSimulationListener());
        iModel.setFireEvent("UseCMSForProofer", true);
        iModel.addPropertyChangeListener("UseCMSForProofer", new UseCMSForProoferListener());

        //listeners for  color management panel with simulation
        iModel.setFireEvent("UseColorStrategyForProofer", true);
        iModel.addPropertyChangeListener("UseColorStrategyForProofer", new UseColorStrategyForProoferListener());

        iModel.setFireEvent("UseColorStrategyForSimulation", true);
        iModel.addPropertyChangeListener("UseColorStrategyForSimulation", new UseColorStrategyForSimulationListener());

        // DestinationProfile changes drive the enabling of the single-step intent and black
        // mapping; the simulation and output profile listeners follow.
        iModel.addPropertyChangeListener("DestinationProfile", new ProfileListener());

        iModel.setFireEvent("SimulationProfile", true);
        iModel.addPropertyChangeListener("SimulationProfile", new ProfileForSimulationListener());

        iModel.setFireEvent("DestinationProfileForProofer", true);
        iModel.addPropertyChangeListener("DestinationProfileForProofer", new ProfileForProoferListener());

        // One ConfListener instance serves both Conf and ColorStrategy and branches on the
        // property name of each event.
        ConfListener iConfListener = new ConfListener();
        iModel.addPropertyChangeListener("Conf", iConfListener);
        iModel.setFireEvent("ColorStrategy", true);
        iModel.addPropertyChangeListener("ColorStrategy", iConfListener);

        // The Mono listener switches every CMS control between the colour and the monochrome
        // behaviour.
        ExpGenPropertyChangeListener iMonoListener = new ExpGenPropertyChangeListener();
        iModel.addPropertyChangeListener("Mono", iMonoListener);

        iModel.setFireEvent("ColorStrategyForSimulation", true);
        iModel.addPropertyChangeListener("ColorStrategyForSimulation", new ColorStrategyForSimulationListener());
        iModel.setFireEvent("ColorStrategyForProofer", true);
        iModel.addPropertyChangeListener("ColorStrategyForProofer", new ColorStrategyForProoferListener());

        // Both start false; ConfListener and the three setProfiles methods set them from the
        // configuration later.
        iIsWindowsPrinter = false;

        iConfHasDestProf = false;

        //set panels without simulation
        iUsePanel = new TGC_TLabelFieldCardLayout(iUseCombo);
        // Each control gets its own label/field wrapper here; the layout methods place these
        // wrappers, not the bare controls.
        iSimulationCheckBoxPanel = new TGC_TLabelFieldCardLayout(iSimulationCheckBox);
        iCMSCheckBoxPanel = new TGC_TLabelFieldCardLayout(iCMSCheckBox);
        iCStratCheckBoxPanel = new TGC_TLabelFieldCardLayout(iCStratCheckBox);
        iCStratComboPanel = new TGC_TLabelFieldCardLayout(iCStratCombo);
        iSourceProcessFromFilePanel = new TGC_TLabelFieldCardLayout(iSourceProcessFromFileCheckBox);
        iSourceProcessPanel = new TGC_TLabelFieldCardLayout(iSourceProcessCombo);
        iDestinationProcessPanel = new TGC_TLabelFieldCardLayout(iDestinationProcessCombo);
        iRendIntPanel = new TGC_TLabelFieldCardLayout(iRendIntCombo);
        iKMappingPanel = new TGC_TLabelFieldCardLayout(iKMapping);

        //set panels with simulation
        //PROOFER CMS
        iCMSCheckBoxPanel4Sim = new TGC_TLabelFieldCardLayout(iCMSCheckBox4Sim);
        iCStratCheckBoxPanel4Sim = new TGC_TLabelFieldCardLayout(iCStratCheckBox4Sim);
        iCStratComboPanel4Sim = new TGC_TLabelFieldCardLayout(iCStratCombo4Sim);
        iSourceProcessFromFilePanel4Sim = new TGC_TLabelFieldCardLayout(iSourceProcessFromFileCheckBox4Sim);
        iSourceProcessPanel4Sim = new TGC_TLabelFieldCardLayout(iSourceProcessCombo4Sim);
        iDestinationProcessPanel4Sim = new TGC_TLabelFieldCardLayout(iDestinationProcessCombo4Sim);
        iRendIntPanel4Sim = new TGC_TLabelFieldCardLayout(iRendIntCombo4Sim);
        iKMappingPanel4Sim = new TGC_TLabelFieldCardLayout(iKMapping4Sim);
        //PROOFER DEVICE
        iCMSCheckBoxPanel4Proof = new TGC_TLabelFieldCardLayout(iCMSCheckBox4Proof);
        iCStratCheckBoxPanel4Proof = new TGC_TLabelFieldCardLayout(iCStratCheckBox4Proof);
        iCStratComboPanel4Proof = new TGC_TLabelFieldCardLayout(iCStratCombo4Proof);
        iSourceProcessPanel4Proof = new TGC_TLabelFieldCardLayout(iSourceProcessCombo4Proof);
        iDestinationProcessPanel4Proof = new TGC_TLabelFieldCardLayout(iDestinationProcessCombo4Proof);
        iRendIntPanel4Proof = new TGC_TLabelFieldCardLayout(iRendIntCombo4Proof);
        iKMappingPanel4Proof = new TGC_TLabelFieldCardLayout(iKMapping4Proof);

        //initialize hashtable
        iEvents = new Hashtable();

        //layout this dialog (with simulation & without simulation)
        layoutonPanelWithSimulation();
        // Both inner panels must be built before layoutonPanel runs, because it adds
        // iPanelWithoutSimulation and iPanelWithSimulation to this group.
        layoutonPanelWithoutSimulation();

        //PANEL WITH BOTH
        layoutonPanel();

        TGFS_TDBG.Type(2, " FlexProof_TColorManPanel: Construction done.");

    }

    /**
     * Ignore the property change events with the given name.
     * @param inEventName the event name
     */
    public void ignorePropertyChangeEvent(String inEventName) {
        // Stores Boolean false under the name; ignoreEvent then returns true, and each listener
        // that checks it returns at once for events of that name.
        iEvents.put(inEventName, false);
    }

    /** Handle the property change events with the given name again. */
    public void usePropertyChangeEvent(String inEventName) {
        // Overwrites the entry with true instead of removing it, which ignoreEvent treats the same
        // as an absent entry.
        iEvents.put(inEventName, true);
    }

    /** Returns true if the property change events with the given name are ignored. */
    protected boolean ignoreEvent(String inEventName) {
        // An absent name or a stored true means the event is handled; only a stored false means
        // ignore. Example: after ignorePropertyChangeEvent("Conf") this returns true for Conf and
        // false for Mono.
        Boolean use = (Boolean) iEvents.get(inEventName);

        if (use == null)
            return false;

        if (use.booleanValue() == true)
            return false;
        else
            return true;
    }

    /**
     * Builds the single-step grid: CMS checkbox and separator across two columns, strategy
     * checkbox and combo, source-from-file, three right-aligned labels with source, destination
     * and intent fields, black mapping, then a bottom filler row and a filler column 2.
     */
    private void layoutonPanelWithoutSimulation() {
        //init panel
        iPanelWithoutSimulation = new JPanel();

        //set layout
        GridBagLayout layout = new GridBagLayout();
        iPanelWithoutSimulation.setLayout(layout);

        //create c as the layout constraint
        GridBagConstraints c = new GridBagConstraints();
        //Insets(int top, int left, int bottom, int right)
        Insets leftInsets = new Insets(iTopInsets, iLeftInsets, iBottomInsets, iRightInsets);
        Insets leftInsetsBig = new Insets(iTopInsets, iLeftInsetsBig, iBottomInsets, iRightInsets);
        Insets rightInsetsBig = new Insets(iTopInsets, iLeftInsetsBig, iBottomInsets, iRightInsetsBig);

        // One constraints object serves every cell, so any field not reset keeps its previous
        // value; gridwidth, anchor and insets are carried from row to row this way.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.gridwidth = 2;
        //anchor: NORTHWEST means the component will align to the top left
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        //fill: HORIZONTAL means that it  will use all space horizontally, but nothing vertically
        c.fill = GridBagConstraints.HORIZONTAL;

        //use method: set c as the layout constraint
        layout.setConstraints(iCMSCheckBoxPanel, c);
        iPanelWithoutSimulation.add(iCMSCheckBoxPanel);

        //separator
        JSeparator sep0 = new JSeparator();
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        // The separator gets weight 10, and that weight stays on the strategy and source-from-file
        // cells until the source label sets it back to 1.
        c.weightx = 10.0;
        c.insets = rightInsetsBig;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(sep0, c);
        iPanelWithoutSimulation.add(sep0);

        //set layout positions and properties
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iCStratCheckBoxPanel, c);
        iPanelWithoutSimulation.add(iCStratCheckBoxPanel);
        // Column 1 holds the fields; weight 10 against 1 for column 0 gives it most of the spare
        // width.
        c.gridx = 1;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iCStratComboPanel, c);
        iPanelWithoutSimulation.add(iCStratComboPanel);

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iSourceProcessFromFilePanel, c);
        iPanelWithoutSimulation.add(iSourceProcessFromFilePanel);

        // Labels use fill NONE and the bigger left inset, so they keep their natural size and sit
        // indented below the checkboxes.
        JLabel iSourceProcessLabel = new JLabel(Loc.translate("frpproof.output.caption.SOURCE_PROFILE"), SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsetsBig;
        c.fill = GridBagConstraints.NONE;
        layout.setConstraints(iSourceProcessLabel, c);
        iPanelWithoutSimulation.add(iSourceProcessLabel);
        c.gridx = 1;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iSourceProcessPanel, c);
        iPanelWithoutSimulation.add(iSourceProcessPanel);

        JLabel iDestinationProcessLabel = new JLabel(Loc.translate("frpproof.output.caption.DEST_PROFILE"), SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsetsBig;
        c.fill = GridBagConstraints.NONE;
        layout.setConstraints(iDestinationProcessLabel, c);
        iPanelWithoutSimulation.add(iDestinationProcessLabel);
        c.gridx = 1;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iDestinationProcessPanel, c);
        iPanelWithoutSimulation.add(iDestinationProcessPanel);

        // gridwidth is still 1 from the destination row, so this label takes only column 0.
        JLabel iRenderingIntentLabel = new JLabel(Loc.translate("frpproof.output.caption.RENDERING_INTENT"), SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy++;
        c.weightx = 1.0;
        c.insets = leftInsetsBig;
        c.fill = GridBagConstraints.NONE;
        layout.setConstraints(iRenderingIntentLabel, c);
        iPanelWithoutSimulation.add(iRenderingIntentLabel);
        c.gridx = 1;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iRendIntPanel, c);
        iPanelWithoutSimulation.add(iRendIntPanel);

        // The black mapping row inherits gridwidth 1, anchor NORTHWEST and leftInsets from the
        // cells above.
        c.gridx = 0;
        c.gridy++;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iKMappingPanel, c);
        iPanelWithoutSimulation.add(iKMappingPanel);

        // One more row for filling the vertical space to the bottom
        JLabel iFiller1 = new JLabel();
        // weighty 10 on this otherwise empty label takes all spare height, keeping the rows packed
        // at the top of the panel.
        c.gridy++;
        c.gridx = 0;
        c.weighty = 10.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.VERTICAL;
        layout.setConstraints(iFiller1, c);
        iPanelWithoutSimulation.add(iFiller1);

        // One more column for filling the horizontal space to the right
        JLabel iFiller2 = new JLabel();
        // Placed at row 0, column 2 with weight 10, it absorbs spare width to the right of the two
        // used columns.
        c.gridy = 0;
        c.gridx = 2;
        c.weightx = 10.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iFiller2, c);
        iPanelWithoutSimulation.add(iFiller2);
    }

    /**
     * Builds the two-step grid: columns 0 and 1 hold the simulation controls in the single-step
     * row order, column 2 is a spacer, columns 3 and 4 hold the output controls, column 5 a right
     * filler and row 8 a bottom filler.
     */
    private void layoutonPanelWithSimulation() {
        //init panel
        iPanelWithSimulation = new JPanel();

        //set layout
        GridBagLayout layout = new GridBagLayout();
        iPanelWithSimulation.setLayout(layout);

        //create c as the layout constraint
        GridBagConstraints c = new GridBagConstraints();
        //Insets(int top, int left, int bottom, int right)
        Insets leftInsets = new Insets(iTopInsets, iLeftInsets, iBottomInsets, iRightInsets);
        Insets leftInsetsBig = new Insets(iTopInsets, iLeftInsetsBig, iBottomInsets, iRightInsets);
        Insets rightInsetsBig = new Insets(iTopInsets, iLeftInsetsBig, iBottomInsets, iRightInsetsBig);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.gridwidth = 2;
        //anchor: NORTHWEST means the component will align to the top left
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        //fill: HORIZONTAL means that it  will use all space horizontally, but nothing vertically
        c.fill = GridBagConstraints.HORIZONTAL;

        //use method: set c as the layout constraint
        layout.setConstraints(iCMSCheckBoxPanel4Sim, c);
        iPanelWithSimulation.add(iCMSCheckBoxPanel4Sim);

        //separator
        JSeparator sep0 = new JSeparator();
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.weightx = 10.0;
        c.insets = rightInsetsBig;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(sep0, c);
        iPanelWithSimulation.add(sep0);

        //SIMULATION
        //set layout positions and properties
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iCStratCheckBoxPanel4Sim, c);
        iPanelWithSimulation.add(iCStratCheckBoxPanel4Sim);
        c.gridx = 1;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iCStratComboPanel4Sim, c);
        iPanelWithSimulation.add(iCStratComboPanel4Sim);

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iSourceProcessFromFilePanel4Sim, c);
        iPanelWithSimulation.add(iSourceProcessFromFilePanel4Sim);

        JLabel iSourceProcessLabel = new JLabel(Loc.translate("frpproof.output.caption.SOURCE_PROFILE"), SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsetsBig;
        c.fill = GridBagConstraints.NONE;
        layout.setConstraints(iSourceProcessLabel, c);
        iPanelWithSimulation.add(iSourceProcessLabel);
        c.gridx = 1;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iSourceProcessPanel4Sim, c);
        iPanelWithSimulation.add(iSourceProcessPanel4Sim);

        // The simulation step's destination combo is captioned as the simulation profile, the
        // colour space being simulated.
        JLabel iDestinationProcessLabel = new JLabel(Loc.translate("frpproof.output.caption.SIMULATION_PROFILE"), SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsetsBig;
        c.fill = GridBagConstraints.NONE;
        layout.setConstraints(iDestinationProcessLabel, c);
        iPanelWithSimulation.add(iDestinationProcessLabel);
        c.gridx = 1;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iDestinationProcessPanel4Sim, c);
        iPanelWithSimulation.add(iDestinationProcessPanel4Sim);

        JLabel iRenderingIntentLabel = new JLabel(Loc.translate("frpproof.output.caption.RENDERING_INTENT"), SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy++;
        c.weightx = 1.0;
        c.insets = leftInsetsBig;
        c.fill = GridBagConstraints.NONE;
        layout.setConstraints(iRenderingIntentLabel, c);
        iPanelWithSimulation.add(iRenderingIntentLabel);
        c.gridx = 1;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iRendIntPanel4Sim, c);
        iPanelWithSimulation.add(iRendIntPanel4Sim);

        c.gridx = 0;
        c.gridy++;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iKMappingPanel4Sim, c);
        iPanelWithSimulation.add(iKMappingPanel4Sim);

        // One more column for filling the horizontal space between the simulation and the output columns
        JLabel iFiller2 = new JLabel();
        // Row 0, column 2 with weight 10 separates the simulation column from the output column.
        c.gridy = 0;
        c.gridx = 2;
        c.weightx = 10.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iFiller2, c);
        iPanelWithSimulation.add(iFiller2);

        //COLUMN 3 - PROOFER CMS
        c.gridx = 3;
        // The output column starts again at row 0; the spacer above has just set gridy to 0, and
        // gridx 3 places these cells right of it.
        c.gridy = 0;
        c.weightx = 1.0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iCMSCheckBoxPanel4Proof, c);
        iPanelWithSimulation.add(iCMSCheckBoxPanel4Proof);
        iCMSCheckBox4Proof.setEnabled(false); // only shows the current state, not editable

        //separator
        JSeparator sep1 = new JSeparator();
        c.gridx = 3;
        c.gridy++;
        c.gridwidth = 2;
        c.weightx = 10.0;
        c.insets = rightInsetsBig;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(sep1, c);
        iPanelWithSimulation.add(sep1);

        //PROOFER DEVICE
        c.gridx = 3;
        c.gridy++;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iCStratCheckBoxPanel4Proof, c);
        iPanelWithSimulation.add(iCStratCheckBoxPanel4Proof);
        c.gridx = 4;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iCStratComboPanel4Proof, c);
        iPanelWithSimulation.add(iCStratComboPanel4Proof);

        c.gridy++; // skip one row to stay aligned with the simulation column
        // Row 4 of the output column, beside the source profile row of the simulation column,
        // shows the output step's input captioned as the simulation profile.
        JLabel iSourceProcessLabel4Proof = new JLabel(Loc.translate("frpproof.output.caption.SIMULATION_PROFILE"), SwingConstants.RIGHT);
        c.gridx = 3;
        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsetsBig;
        c.fill = GridBagConstraints.NONE;
        layout.setConstraints(iSourceProcessLabel4Proof, c);
        iPanelWithSimulation.add(iSourceProcessLabel4Proof);
        c.gridx = 4;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iSourceProcessPanel4Proof, c);
        iPanelWithSimulation.add(iSourceProcessPanel4Proof);

        JLabel iDestinationProcessLabel4Proof = new JLabel(Loc.translate("frpproof.output.caption.DEST_PROFILE"), SwingConstants.RIGHT);
        c.gridx = 3;
        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsetsBig;
        c.fill = GridBagConstraints.NONE;
        layout.setConstraints(iDestinationProcessLabel4Proof, c);
        iPanelWithSimulation.add(iDestinationProcessLabel4Proof);
        c.gridx = 4;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iDestinationProcessPanel4Proof, c);
        iPanelWithSimulation.add(iDestinationProcessPanel4Proof);

        JLabel iRenderingIntentLabel4Proof = new JLabel(Loc.translate("frpproof.output.caption.RENDERING_INTENT"), SwingConstants.RIGHT);
        c.gridx = 3;
        c.gridy++;
        c.weightx = 1.0;
        c.insets = leftInsetsBig;
        c.fill = GridBagConstraints.NONE;
        layout.setConstraints(iRenderingIntentLabel4Proof, c);
        iPanelWithSimulation.add(iRenderingIntentLabel4Proof);
        c.gridx = 4;
        c.weightx = 10.0;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iRendIntPanel4Proof, c);
        iPanelWithSimulation.add(iRendIntPanel4Proof);

        c.gridx = 3;
        c.gridy++;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iKMappingPanel4Proof, c);
        iPanelWithSimulation.add(iKMappingPanel4Proof);

        // One more row for filling the vertical space to the bottom
        JLabel iFiller1 = new JLabel();
        // Row 8 follows the last output row; gridx 0 puts the vertical filler under the simulation
        // column.
        c.gridy++;
        c.gridx = 0;
        c.weighty = 10.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.VERTICAL;
        layout.setConstraints(iFiller1, c);
        iPanelWithSimulation.add(iFiller1);

        // One more column for filling the horizontal space to the right
        JLabel iFiller3 = new JLabel();
        // The column 5 filler at row 0 takes spare width so both control columns stay at the left.
        c.gridy = 0;
        c.gridx = 5;
        c.weightx = 10.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iFiller3, c);
        iPanelWithSimulation.add(iFiller3);
    }

    /** Layout  this GUI-element. */
    protected void layoutonPanel() {
        // The group itself gets a three-row grid: the simulation checkbox, then both inner panels,
        // which are added with zero insets because their own cells carry the padding.
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        //create c as the layout constraint
        GridBagConstraints c = new GridBagConstraints();
        //Insets(int top, int left, int bottom, int right)
        Insets leftInsets = new Insets(iTopInsets, iLeftInsets, iBottomInsets, iRightInsets);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.gridwidth = 2;
        //anchor: NORTHWEST means the component will align to the top left
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        //fill: HORIZONTAL means that it  will use all space horizontally, but nothing vertically
        c.fill = GridBagConstraints.HORIZONTAL;

        //use method: set c as the layout constraint
        layout.setConstraints(iSimulationCheckBoxPanel, c);
        this.add(iSimulationCheckBoxPanel);

        c.gridx = 0;
        c.gridy++;
        c.weightx = 1.0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Both panels are added; only visibility, set later, decides which one the user sees.
        layout.setConstraints(iPanelWithoutSimulation, c);
        this.add(iPanelWithoutSimulation);

        c.gridx = 0;
        c.gridy++;
        c.weightx = 1.0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;

        layout.setConstraints(iPanelWithSimulation, c);
        this.add(iPanelWithSimulation);

    }

    /** 
     * <bg:method>
     *
     * Sets the default number of output inks for strategies. 
     * This has to be called if the strategy default is supposed to change.
     * <br><br>设置策略的默认输出颜色数。如果策略的默认值要进行更改，必须调用此方法
     * @param inNumberOfOutputInks The number of output inks for strategies.
     *  策略的输出颜色数值。
     * </bg:method>
     */
    public void setDefaultNumberOfOutputInksForStrategies(int inNumberOfOutputInks) {
        // Only stored here; it takes effect on the next updateWithoutSimulation or setProfiles
        // call that cannot read NRInks from the configuration.
        iDefaultNumberOfOutputInks = inNumberOfOutputInks;
    }

    /** 
     * Updates the components of the panel without simulation.
     */
    private void updateWithoutSimulation() {

        // Make the options Use, UseCMS and UseColorStrategy consistent with each other
        if (iModel.getOption("UseCMS") != null) {
            // UseCMS wins when present: false gives Use 0, otherwise UseColorStrategy false gives
            // 2 and anything else 1. Example: UseCMS true with UseColorStrategy null sets Use to 1
            // and stores UseColorStrategy true.
            if (iModel.getOption("UseCMS").toString().equals("false")) {
                // false : "No use"
                iModel.setOption("Use", 0);
            } else {
                if (iModel.getOption("UseColorStrategy") != null) {
                    if (iModel.getOption("UseColorStrategy").toString().equals("false")) {
                        // false : "Profile"
                        iModel.setOption("Use", 2);
                    } else {
                        // true : "Strategy"
                        iModel.setOption("Use", 1);
                    }
                } else {
                    // nothing known yet: use "color strategy"
                    iModel.setOption("Use", 1);
                    iModel.setOption("UseColorStrategy", true);
                }
            }
        } else {
            // Without UseCMS, a stored Use drives both flags: 0 sets UseCMS false, 2 sets UseCMS
            // true without strategy, 1 sets both true; any other Use string leaves the flags
            // unset.
            if (iModel.getOption("Use") != null) {
                if (iModel.getOption("Use").toString().equals("0")) {
                    iModel.setOption("UseCMS", false);
                    iModel.setOption("UseColorStrategy", true);
                } else if (iModel.getOption("Use").toString().toLowerCase().equals("2")) {
                    iModel.setOption("UseCMS", true);
                    iModel.setOption("UseColorStrategy", false);
                } else if (iModel.getOption("Use").toString().toLowerCase().equals("1")) {
                    iModel.setOption("UseCMS", true);
                    iModel.setOption("UseColorStrategy", true);
                }
            } else {
                if (iModel.getOption("Use") == null) {
                    // With neither UseCMS nor Use, the ColorManagement string decides, compared in
                    // lower case: empty means no CMS, profile means 2, colorstrategy means 1;
                    // other strings set nothing.
                    if (iModel.getOption("ColorManagement") != null) {
                        if (iModel.getOption("ColorManagement").toString().equals("")) {
                            iModel.setOption("Use", 0);
                            iModel.setOption("UseCMS", false);
                            iModel.setOption("UseColorStrategy", false);
                        } else if (iModel.getOption("ColorManagement").toString().toLowerCase().equals("profile")) {
                            iModel.setOption("Use", 2);
                            iModel.setOption("UseCMS", true);
                            iModel.setOption("UseColorStrategy", false);
                        } else if (iModel.getOption("ColorManagement").toString().toLowerCase().equals("colorstrategy")) {
                            iModel.setOption("Use", 1);
                            iModel.setOption("UseCMS", true);
                            iModel.setOption("UseColorStrategy", true);
                        }
                    } else {
                        // Nothing stored at all: the combo moves to its first entry, No CMS, and
                        // the flags default to CMS off with the strategy preselected.
                        iUseCombo.setSelectedIndex(0);
                        iModel.setOption("UseCMS", false);
                        iModel.setOption("UseColorStrategy", true);
                    }
                }
            }
        }

        // Widgets are refreshed only after the options agree with each other, so the combo and
        // checkboxes show the reconciled values.
        iUseCombo.update();

        iCMSCheckBox.update();
        iCStratCheckBox.update();
        iCStratCombo.update();

        // setProfiles refills the destination list by ink count; a failure is printed and the rest
        // of the refresh still runs.
        try {
            setProfiles();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Source list: all proofer profiles first, then each getAllProcs entry not already among
        // them, sorted case-insensitively. Example: proofer profiles {B, a} and all profiles {a,
        // C} give {B, a, C}, sorted to {a, B, C}.
        SortVector v = new SortVector(new StringCompareCaseInsensitive());

        Vector allProcsGerman = iSourceProcessCombo.getAllProcs();
        Vector allProoferProcs = iSourceProcessCombo.getAllProoferProcs();
        for (int i = 0; i < allProoferProcs.size(); i++) {
            v.addElement(allProoferProcs.elementAt(i));
        }
        for (int i = 0; i < allProcsGerman.size(); i++) {
            if (allProoferProcs.indexOf(allProcsGerman.elementAt(i)) == -1) {
                v.addElement(allProcsGerman.elementAt(i));
            }
        }
        v.Sort();

        if (iModel.getOption("useSourceProfileFromFile") == null) {
            // The source-from-file checkbox needs a value to show; a missing option defaults to
            // false.
            iModel.setOption("useSourceProfileFromFile", false);
        }
        iSourceProcessFromFileCheckBox.update();
        iSourceProcessCombo.setProcesses(v);
        iSourceProcessCombo.setProcList(5);
        iSourceProcessCombo.update();
        iDestinationProcessCombo.update();
        iRendIntCombo.Recall();
        iRendIntCombo.update();

        // KMapping may be stored as a BG_TUInt32: 1 becomes true and any other number false. A
        // Boolean makes the cast throw and null makes intValue throw; either way the option keeps
        // its value.
        try {
            if (((BG_TUInt32) (iModel.getOption("KMapping"))).intValue() == 1)
                iModel.setOption("KMapping", true);
            else
                iModel.setOption("KMapping", false);

        } catch (Exception e) {

        }
        iKMapping.update();

        // The strategy combo's ink count comes from the configuration's NRInks entry; any failure,
        // such as a missing Conf option, falls back to iDefaultNumberOfOutputInks.
        try {
            Hashtable infoOfConfig = iModel.getInfoForConfig(iModel.getOption("Conf").toString());
            Integer nrInks = (Integer) infoOfConfig.get("NRInks");
            iCStratCombo.setNumberOfOutputInks(nrInks);
        } catch (Exception e) {
            iCStratCombo.setNumberOfOutputInks(iDefaultNumberOfOutputInks);
        }

        // Everything is first enabled within its flag, then setEnblingCorrect disables what the
        // current mode does not use.
        setEnabledAll(true);
        setEnblingCorrect();

        Hashtable hashJobParams = iModel.getJobParameters();
        Hashtable dh_settings_hashtable = new Hashtable();
        // If the device settings cannot be read, the empty table stays, so only job parameters can
        // supply the labels below.
        try {
            dh_settings_hashtable = iModel.getDispatcherQueueSettings(); //read device settings file
        } catch (TGC_EFripInfoException e1) {
            e1.printStackTrace();
        }
        //////////////// LABELS: 1 = from the device settings, 2 = from the job, 0 = off ////////////////

        if (dh_settings_hashtable.containsKey("proof_cms_use")) {
            // Device settings take priority over job parameters for each label below: a wrapper
            // gets code 1 with the device value, code 2 with the job value, or 0 with an empty
            // string.
            String val = (String) dh_settings_hashtable.get("proof_cms_use");
            iUsePanel.update(1, val);
            // Device mode strings: Color Strategy and Profile both show the use-CMS caption,
            // Profile hides the strategy caption, and any other value shows the do-not-use
            // caption.
            if (val.equalsIgnoreCase("Color Strategy")) {
                iCMSCheckBoxPanel.update(1, "Use Color Management for Proofer");
                iCStratCheckBoxPanel.update(1, Loc.translate("frpproof.output.caption.COLORSTRAT"));
            } else if (val.equalsIgnoreCase("Profile")) {
                iCMSCheckBoxPanel.update(1, "Use Color Management for Proofer");
                iCStratCheckBoxPanel.update(0, "");
            } else {
                iCMSCheckBoxPanel.update(1, "Do Not Use Color Management for Proofer");
                iCStratCheckBoxPanel.update(1, Loc.translate("frpproof.output.caption.COLORSTRAT"));
            }
        } else if (hashJobParams.containsKey("ColorManagement")) {
            // Set fields with values from JobParams
            String val = (String) hashJobParams.get("ColorManagement");
            // Job parameters spell the strategy mode as Strategy; their Profile case also forces
            // UseColorStrategy to false and locks the strategy checkbox.
            iUsePanel.update(2, val);
            if (val.equalsIgnoreCase("Strategy")) {
                iCMSCheckBoxPanel.update(2, "Use Color Management for Proofer");
                iCStratCheckBoxPanel.update(2, Loc.translate("frpproof.output.caption.COLORSTRAT"));
            } else if (val.equalsIgnoreCase("Profile")) {
                iCMSCheckBoxPanel.update(2, "Use Color Management for Proofer");
                iCStratCheckBoxPanel.update(0, "");
                iModel.setOption("UseColorStrategy", false);
                iCStratCheckBox.setEnabled(false);
            } else {
                iCMSCheckBoxPanel.update(2, "Do Not Use Color Management for Proofer");
                iCStratCheckBoxPanel.update(2, Loc.translate("frpproof.output.caption.COLORSTRAT"));
            }
        } else {
            iUsePanel.update(0, "");
            iCMSCheckBoxPanel.update(0, "");
            iCStratCheckBoxPanel.update(0, "");
        }

        //document color profile usage
        iSourceProcessFromFilePanel.update(0, "");

        // Source, destination, intent and strategy labels follow the same device-then-job order,
        // using the device keys proof_cms_srcproc, proof_cms_dstproc, proof_cms_rendint and
        // proof_cms_strategy.
        if (dh_settings_hashtable.containsKey("proof_cms_srcproc")) {
            String val = (String) dh_settings_hashtable.get("proof_cms_srcproc");
            iSourceProcessPanel.update(1, val);
        } else if (hashJobParams.containsKey("SourceProfile")) {
            // Set fields with values from JobParams
            String val = (String) hashJobParams.get("SourceProfile");
            iSourceProcessPanel.update(2, val);
        } else {
            iSourceProcessPanel.update(0, "");
        }

        if (dh_settings_hashtable.containsKey("proof_cms_dstproc")) {
            String val = (String) dh_settings_hashtable.get("proof_cms_dstproc");
            iDestinationProcessPanel.update(1, val);
        } else if (hashJobParams.containsKey("DestinationProfile")) {
            // Set fields with values from JobParams
            String val = (String) hashJobParams.get("DestinationProfile");
            iDestinationProcessPanel.update(2, val);
        } else {
            iDestinationProcessPanel.update(0, "");
        }
        if (dh_settings_hashtable.containsKey("proof_cms_rendint")) {
            String val = (String) dh_settings_hashtable.get("proof_cms_rendint");
            iRendIntPanel.update(1, val);
        } else if (hashJobParams.containsKey("RenderingIntent")) {
            // Set fields with values from JobParams
            String val = (String) hashJobParams.get("RenderingIntent");
            iRendIntPanel.update(2, val);
        } else {
            iRendIntPanel.update(0, "");
        }

        // Black mapping from the device file accepts yes or no, ignoring case; any other value
        // leaves this wrapper's label as it was. From the job it is read as a Boolean.
        if (dh_settings_hashtable.containsKey("proof_cms_blckmap")) {
            String val = (String) dh_settings_hashtable.get("proof_cms_blckmap");
            if (val.equalsIgnoreCase("yes"))
                iKMappingPanel.update(1, "Black Mapping");
            else if (val.equalsIgnoreCase("no"))
                iKMappingPanel.update(1, "No Black Mapping");
        } else if (hashJobParams.containsKey("KMapping")) {
            // Set fields with values from JobParams  
            boolean bval = ((Boolean) hashJobParams.get("KMapping")).booleanValue();
            if (bval == true)
                iKMappingPanel.update(2, "Black Mapping");
            else
                iKMappingPanel.update(2, "No Black Mapping");
        } else {
            iKMappingPanel.update(0, "");
        }

        if (dh_settings_hashtable.containsKey("proof_cms_strategy")) {
            String val = (String) dh_settings_hashtable.get("proof_cms_strategy");
            iCStratComboPanel.update(1, val);
        } else if (hashJobParams.containsKey("ColorStrategy")) {
            // Set fields with values from JobParams
            String val = (String) hashJobParams.get("ColorStrategy");
            iCStratComboPanel.update(2, val);
        } else {
            iCStratComboPanel.update(0, "");
        }

        // Enabling is revisited only when the device file names an output type: the two greyscale
        // outputs disable everything, and any other output recomputes from the mode and Mono.
        if (dh_settings_hashtable.containsKey("proof_cms_output")) {
            String val = (String) dh_settings_hashtable.get("proof_cms_output");

            if (val.equalsIgnoreCase("Composite Greyscale") || val.equalsIgnoreCase("Separate Black & White")) {
                // greyscale output: no color management
                setEnabledAll(false);
            } else {

                // determine the selected CMS mode without correcting the options
                Integer iTemp;
                // The mode is derived as in the reconciliation above but without writing options;
                // without UseCMS the stored Use value is taken as an Integer.
                if (iModel.getOption("UseCMS") != null) {
                    if (iModel.getOption("UseCMS").toString().equals("false")) {
                        // false : "No use"
                        iTemp = 0;
                    } else {
                        if (iModel.getOption("UseColorStrategy") != null) {
                            if (iModel.getOption("UseColorStrategy").toString().equals("false")) {
                                // false : "Profile"
                                iTemp = 2;
                            } else {
                                // true : "Strategy"
                                iTemp = 1;
                            }
                        } else {
                            iTemp = 1;
                        }
                    }
                } else {
                    iTemp = (Integer) iModel.getOption("Use");
                }

                // Mode 1 leaves only the strategy wrappers enabled, mode 2 only the profile
                // wrappers; mode 0 changes no wrapper here.
                if (iTemp.compareTo(1) == 0) {
                    // use strategy checkbox
                    iCStratCheckBoxPanel.setEnabled(true);
                    iCStratComboPanel.setEnabled(true);
                    iSourceProcessPanel.setEnabled(false);
                    iDestinationProcessPanel.setEnabled(false);
                    iRendIntPanel.setEnabled(false);
                    iKMappingPanel.setEnabled(false);
                }
                if (iTemp.compareTo(2) == 0) {
                    // do not use strategy  checkbox
                    iCStratCheckBoxPanel.setEnabled(false);
                    iCStratComboPanel.setEnabled(false);
                    iSourceProcessPanel.setEnabled(true);
                    iDestinationProcessPanel.setEnabled(true);
                    iRendIntPanel.setEnabled(true);
                    iKMappingPanel.setEnabled(true);
                }
                // Mono 0 means a colour device and re-enables per mode; any other value disables
                // everything and resets the selections; a missing Mono throws and is handled like
                // colour.
                try {
                    if (iModel.getOption("Mono").toString().equals("0")) {
                        setEnabledAll(true);
                        setEnblingCorrect();
                    } else {
                        setEnabledAll(false);
                        initColorManagement();
                    }
                } catch (Exception e) {
                    setEnabledAll(true);
                    setEnblingCorrect();
                }
            }
        }

        try {

            // Input file types containing gr cap the strategy combo's allowed version; missing
            // inputs or any other failure are ignored.
            if (iModel.getInputs()[0].GetFileType().toLowerCase().contains("gr")) {
                iCStratCombo.setHighestAllowedVersion(76);
            }

        } catch (Throwable t) {
        }

    }

    /**
     * Fills in defaults for each simulation and output option, refreshes the widgets from the
     * model, switches every wrapper label off and recomputes enabling for both steps; unlike the
     * single-step refresh it reads no device settings or job parameters.
     */
    private void updateWithSimulation() {

        //////////////// OPTIONS FOR SIMULATION ////////////////
        if (iModel.getOption(sUseCMSForSimulation) == null) {
            // Simulation defaults: CMS off with the strategy preselected and set to none, empty
            // source, target and intent, and an empty black mapping value.
            iModel.setOption(sUseCMSForSimulation, false);
        }
        if (iModel.getOption(sUseColorStrategyForSimulation) == null) {
            iModel.setOption(sUseColorStrategyForSimulation, true);
        }
        if (iModel.getOption(sColorStrategyForSimulation) == null) {
            iModel.setOption(sColorStrategyForSimulation, "none");
        }
        if (iModel.getOption(sUseSourceProfileFromFile) == null) {
            iModel.setOption(sUseSourceProfileFromFile, false);
        }
        if (iModel.getOption(sSourceProfileForSimulation) == null) {
            iModel.setOption(sSourceProfileForSimulation, "");
        }
        if (iModel.getOption(sSimulationProfile) == null) {
            iModel.setOption(sSimulationProfile, "");
        }
        if (iModel.getOption(sRenderingIntentForSimulation) == null) {
            iModel.setOption(sRenderingIntentForSimulation, "");
        }
        if (iModel.getOption(sKMappingForSimulation) == null) {
            iModel.setOption(sKMappingForSimulation, "");
        }

        iCMSCheckBox4Sim.update();
        iCStratCheckBox4Sim.update();
        iCStratCombo4Sim.update();
        try {
            setProfilesForSimulation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same merge and case-insensitive sort as the single-step source list, taken from the
        // simulation source combo.
        SortVector v = new SortVector(new StringCompareCaseInsensitive());

        Vector allProcsGerman = iSourceProcessCombo4Sim.getAllProcs();
        Vector allProoferProcs = iSourceProcessCombo4Sim.getAllProoferProcs();
        for (int i = 0; i < allProoferProcs.size(); i++) {
            v.addElement(allProoferProcs.elementAt(i));
        }
        for (int i = 0; i < allProcsGerman.size(); i++) {
            if (allProoferProcs.indexOf(allProcsGerman.elementAt(i)) == -1) {
                v.addElement(allProcsGerman.elementAt(i));
            }
        }
        v.Sort();

        // convert an integer black mapping value to a boolean
        try {
            // The empty-string default set above is not null, so this guard acts only when the
            // option was cleared in between; a String value makes the cast throw and the option
            // keeps it.
            if (iModel.getOption(sKMappingForSimulation) == null) {
                iModel.setOption(sKMappingForSimulation, false);
            }
            if (((BG_TUInt32) (iModel.getOption(sKMappingForSimulation))).intValue() == 1)
                iModel.setOption(sKMappingForSimulation, true);
            else
                iModel.setOption(sKMappingForSimulation, false);
        } catch (Exception e) {
        }

        iSourceProcessFromFileCheckBox4Sim.update();
        // The simulation source and target combos receive the same merged list.
        iSourceProcessCombo4Sim.setProcesses(v);
        iSourceProcessCombo4Sim.setProcList(5);
        iSourceProcessCombo4Sim.update();
        iDestinationProcessCombo4Sim.setProcesses(v);
        iDestinationProcessCombo4Sim.setProcList(5);
        iDestinationProcessCombo4Sim.update();

        iRendIntCombo4Sim.Recall();
        iRendIntCombo4Sim.update();

        iKMapping4Sim.update();

        //color managemnt checkboxes, rendering intent
        iCMSCheckBoxPanel4Sim.update(0, "");
        // Every simulation wrapper gets label code 0, since these settings have no device or job
        // source.
        iCStratCheckBoxPanel4Sim.update(0, "");

        //document color profile usage
        iSourceProcessFromFilePanel4Sim.update(0, "");

        iSourceProcessPanel4Sim.update(0, "");
        iDestinationProcessPanel4Sim.update(0, "");
        iRendIntPanel4Sim.update(0, "");
        iKMappingPanel4Sim.update(0, "");

        iCStratComboPanel4Sim.update(0, "");

        // Enables within the flags, then narrows by the simulation mode; this call also enables
        // the output-column controls, which setEnblingCorrectForProofer narrows at the end.
        setEnabledAllwithSimulation(true);
        setEnblingCorrectForSimulation();

        //////////////// OPTIONS FOR PROOFER ////////////////
        if (iModel.getOption(sUseCMSForProofer) == null) {
            // Output defaults differ from simulation: CMS is on by default, with the strategy
            // preselected and set to none.
            iModel.setOption(sUseCMSForProofer, true);
        }
        if (iModel.getOption(sUseColorStrategyForProofer) == null) {
            iModel.setOption(sUseColorStrategyForProofer, true);
        }
        if (iModel.getOption(sColorStrategyForProofer) == null) {
            iModel.setOption(sColorStrategyForProofer, "none");
        }
        if (iModel.getOption(sDestinationProfileForProofer) == null) {
            iModel.setOption(sDestinationProfileForProofer, "");
        }
        if (iModel.getOption(sRenderingIntentForProofer) == null) {
            iModel.setOption(sRenderingIntentForProofer, "");
        }
        if (iModel.getOption(sKMappingForProofer) == null) {
            iModel.setOption(sKMappingForProofer, "");
        }

        iCMSCheckBox4Proof.update();
        iCStratCheckBox4Proof.update();
        iCStratCombo4Proof.update();
        try {
            setProfilesForProofer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The output source list is built from the output source combo's own lookups, with the
        // same merge and sort.
        SortVector vProofer = new SortVector(new StringCompareCaseInsensitive());

        Vector allProcsGerman4Proof = iSourceProcessCombo4Proof.getAllProcs();
        Vector allProoferProcs4Proof = iSourceProcessCombo4Proof.getAllProoferProcs();
        for (int i = 0; i < allProoferProcs4Proof.size(); i++) {
            vProofer.addElement(allProoferProcs4Proof.elementAt(i));
        }
        for (int i = 0; i < allProcsGerman4Proof.size(); i++) {
            if (allProoferProcs4Proof.indexOf(allProcsGerman4Proof.elementAt(i)) == -1) {
                vProofer.addElement(allProcsGerman4Proof.elementAt(i));
            }
        }
        vProofer.Sort();

        // convert an integer black mapping value to a boolean
        try {
            if (iModel.getOption(sKMappingForProofer) == null) {
                iModel.setOption(sKMappingForProofer, false);
            }
            if (((BG_TUInt32) (iModel.getOption(sKMappingForProofer))).intValue() == 1)
                iModel.setOption(sKMappingForProofer, true);
            else
                iModel.setOption(sKMappingForProofer, false);
        } catch (Exception e) {
        }

        iSourceProcessCombo4Proof.setProcesses(vProofer);
        iSourceProcessCombo4Proof.setProcList(5);
        iSourceProcessCombo4Proof.update();
        iDestinationProcessCombo4Proof.update();
        iRendIntCombo4Proof.Recall();
        iRendIntCombo4Proof.update();
        iKMapping4Proof.update();

        //color managemnt checkboxes, rendering intent
        iCMSCheckBoxPanel4Proof.update(0, "");
        iCStratCheckBoxPanel4Proof.update(0, "");

        iSourceProcessPanel4Proof.update(0, "");
        iDestinationProcessPanel4Proof.update(0, "");
        iRendIntPanel4Proof.update(0, "");
        iKMappingPanel4Proof.update(0, "");

        iCStratComboPanel4Proof.update(0, "");

        // Both strategy combos of the two-step panel get the same version cap for gr file types.
        try {

            if (iModel.getInputs()[0].GetFileType().toLowerCase().contains("gr")) {
                iCStratCombo4Sim.setHighestAllowedVersion(76);
                iCStratCombo4Proof.setHighestAllowedVersion(76);
            }

        } catch (Throwable t) {
        }

        // Runs last, so output enabling reflects the defaults and refreshed combos above.
        setEnblingCorrectForProofer();

    }

    /** 
     * <bg:method>
     *
     * Update all  ui components in this group which have updatable elements. 
     * The following values are updated:<br>
     * Color Management Profiles: All required Profiles, Source Profile, Destination Profile.<br>
     * <br>
     *
     * </bg:method>
     */
    public void update() {

        // A missing UseSimulation defaults to the single-step panel and is stored as false; only
        // the string false selects that panel, and any other value shows the two-step panel.
        if (iModel.getOption(sUseSimulation) == null) {
            iPanelWithoutSimulation.setVisible(true);
            iPanelWithSimulation.setVisible(false);
            iModel.setOption(sUseSimulation, false);
        } else if (iModel.getOption(sUseSimulation).toString().equals("false")) {
            iPanelWithoutSimulation.setVisible(true);
            iPanelWithSimulation.setVisible(false);
        } else {
            iPanelWithoutSimulation.setVisible(false);
            iPanelWithSimulation.setVisible(true);
        }
        iSimulationCheckBoxPanel.update(0, "");
        iSimulationCheckBox.update();

        // Both modes are refreshed each time, so the hidden panel is already in sync when
        // UseSimulationListener switches to it.
        updateWithoutSimulation();
        updateWithSimulation();

    }

    /** 
     * Resets the simulation options: the simulation profile is taken from the configuration if available.
     */
    public void setProfileOptionsForSimulation() {
        // The configuration's ProoferProfile becomes the simulation target only if that combo
        // lists it; otherwise, or if reading the configuration fails, the empty entry is chosen.
        // selectDestProfForSimulation also sets the output source combo.
        try {
            String proofProfile = (String) iModel.getInfoForConfig().get(sProoferProfile);
            if (existProfileForSimulation(proofProfile)) {
                selectDestProfForSimulation(proofProfile);
            } else { // proofProfile is Null or doesn't exist:
                // select "None" of destination profile
                selectDestProfForSimulation("");
            }
        } catch (Exception e) {
            selectDestProfForSimulation("");
        }
        // select "None" of input (source) profile
        iModel.setOption(sSourceProfileForSimulation, "");

        // Simulation black mapping is reset to off before the combos are refreshed from the model.
        iModel.setOption(sKMappingForSimulation, false);

        //refresh
        iSourceProcessCombo4Sim.update();
        iDestinationProcessCombo4Sim.update();
        iSourceProcessCombo4Proof.update();
        try {
            if (((BG_TUInt32) (iModel.getOption(sKMappingForSimulation))).intValue() == 1)
                iModel.setOption("KMapping4Simulation", true);
            else
                iModel.setOption("KMapping4Simulation", false);
        } catch (Exception e) {
        }
        iKMapping4Sim.update();

        // The simulation intent list is refreshed and its first entry selected.
        iRendIntCombo4Sim.Recall();
        iRendIntCombo4Sim.update();
        iRendIntCombo4Sim.setSelectedIndex(0);

        iCStratCombo4Sim.update();
        iCStratCheckBox4Sim.update();
        iCMSCheckBox4Sim.update();
    }

    /**
     * Output counterpart: picks the configuration's ProoferProfile as output destination when
     * listed, else the empty entry, then resets black mapping and selects the first rendering
     * intent. The output source is not changed, because it shows SimulationProfile.
     */
    public void setProfileOptionsForProofer() {
        try {
            String proofProfile = (String) iModel.getInfoForConfig().get(sProoferProfile);
            if (existProfileForProofer(proofProfile)) {
                selectDestProfForProofer(proofProfile);
            } else { // proofProfile is Null or doesn't exist:
                // select "None" of destination profile
                selectDestProfForProofer("");
            }
        } catch (Exception e) {
            selectDestProfForProofer("");
        }
        iModel.setOption(sKMappingForProofer, false);

        //refresh
        iSourceProcessCombo4Proof.update();
        iDestinationProcessCombo4Proof.update();
        try {
            if (((BG_TUInt32) (iModel.getOption(sKMappingForProofer))).intValue() == 1)
                iModel.setOption("KMapping4Proofer", true);
            else
                iModel.setOption("KMapping4Proofer", false);
        } catch (Exception e) {
        }
        iKMapping4Proof.update();
        iRendIntCombo4Proof.Recall();
        iRendIntCombo4Proof.update();
        iRendIntCombo4Proof.setSelectedIndex(0);
        iCStratCombo4Proof.update();
        iCStratCheckBox4Proof.update();
        iCMSCheckBox4Proof.update();
    }

    /**
     * Single-step counterpart: destination from the configuration's ProoferProfile if listed,
     * source cleared, black mapping off, first rendering intent, then each control refreshed from
     * the model.
     */
    public void setProfileOptions() {

        // destination profile
        try {
            String proofProfile = (String) iModel.getInfoForConfig().get(sProoferProfile);
            if (existProfile(proofProfile)) {
                selectDestProf(proofProfile);
            } else { // proofProfile is Null or doesn't exist:
                // select "None" of destination profile
                selectDestProf("");
            }
        } catch (Exception e) {
            selectDestProf("");
        }
        // select "None" of input (source) profile
        iModel.setOption("SourceProfile", "");

        iModel.setOption("KMapping", false);

        //refresh
        iSourceProcessCombo.update();
        iDestinationProcessCombo.update();
        try {
            if (((BG_TUInt32) (iModel.getOption("KMapping"))).intValue() == 1)
                iModel.setOption("KMapping", true);
            else
                iModel.setOption("KMapping", false);
        } catch (Exception e) {
        }
        iKMapping.update();

        iRendIntCombo.Recall();
        iRendIntCombo.update();
        iRendIntCombo.setSelectedIndex(0);
        iCStratCombo.update();
        iCStratCheckBox.update();
        iCMSCheckBox.update();
    }

    /** 
     * This verifies if the profile exists in the list of the simulation profile combo box.
     * @param inProf the profile name
     * @return true if the profile is in the list
     */
    public boolean existProfileForSimulation(String inProf) {
        // Membership uses Vector.lastIndexOf, so equals decides; a null list gives false. Example:
        // list {"", P1} and P1 gives index 1, so true; P2 gives -1, so false.
        Vector allDestProfs = iDestinationProcessCombo4Sim.getProcList();
        if (allDestProfs == null) {
            return false;
        }
        if (allDestProfs.lastIndexOf(inProf) < 0) {
            return false;
        }
        return true;
    }

    /**
     * Same membership check against the output destination combo's list.
     */
    public boolean existProfileForProofer(String inProf) {
        Vector allDestProfs = iDestinationProcessCombo4Proof.getProcList();
        if (allDestProfs == null) {
            return false;
        }
        if (allDestProfs.lastIndexOf(inProf) < 0) {
            return false;
        }
        return true;
    }

    /**
     * Same membership check against the single-step destination combo's list.
     */
    public boolean existProfile(String inProf) {
        Vector allDestProfs = iDestinationProcessCombo.getProcList();
        if (allDestProfs == null) {
            return false;
        }
        if (allDestProfs.lastIndexOf(inProf) < 0) {
            return false;
        }
        return true;
    }

    /**
     * Disabling acts at once; enabling only lifts the cap and reruns
     * setEnblingCorrectForSimulation, so the checkbox turns on only if the current mode allows it.
     */
    public void enableUseColorStratForSimulation(boolean inEnable) {
        iEnableUseColorStratForSimulation = inEnable;
        if (!inEnable) { // disable
            iCStratCheckBox4Sim.setEnabled(inEnable);
        } else // enable
            setEnblingCorrectForSimulation();
    }

    /**
     * Output version: disabling acts at once, enabling reruns setEnblingCorrectForProofer.
     */
    public void enableUseColorStratForProofer(boolean inEnable) {
        iEnableUseColorStratForProofer = inEnable;
        if (!inEnable) { // disable
            iCStratCheckBox4Proof.setEnabled(inEnable);
        } else // enable
            setEnblingCorrectForProofer();
    }

    /**
     * Single-step version: disabling acts at once, enabling reruns setEnblingCorrect, which also
     * rewrites Use.
     */
    public void enableUseColorStrat(boolean inEnable) {
        iEnableUseColorStrat = inEnable;
        if (!inEnable) { // disable
            iCStratCheckBox.setEnabled(inEnable);
        } else // enable
            setEnblingCorrect();
    }

    /**
     * Caps the simulation CMS checkbox; enabling reruns the simulation mode logic.
     */
    public void enableUseForSimulation(boolean inEnable) {
        iEnableUseForSimulation = inEnable;
        if (!inEnable) { // disable
            iCMSCheckBox4Sim.setEnabled(inEnable);
        } else // enable
            setEnblingCorrectForSimulation();
    }

    /**
     * Caps the output CMS checkbox; enabling reruns the output mode logic.
     */
    public void enableUseForProofer(boolean inEnable) {
        iEnableUseForProofer = inEnable;
        if (!inEnable) { // disable
            iCMSCheckBox4Proof.setEnabled(inEnable);
        } else // enable
            setEnblingCorrectForProofer();
    }

    /**
     * Caps the Use combo; setEnabledAll and setEnblingCorrect also apply iEnableUse to the CMS
     * checkbox.
     */
    public void enableUse(boolean inEnable) {
        iEnableUse = inEnable;
        if (!inEnable) { // disable
            iUseCombo.setEnabled(inEnable);
        } else // enable
            setEnblingCorrect();
    }

    public void selectScrProfForSimulation(String inScrProf) {
        iSourceProcessCombo4Sim.setSelectedItem(inScrProf);
    }

    public void selectScrProfForProofer(String inScrProf) {
    }

    public void selectScrProf(String inScrProf) {
        iSourceProcessCombo.setSelectedItem(inScrProf);
    }

    /**
     * Disabling takes effect now; enabling only stores the flag and shows on the next
     * setEnabledAllwithSimulation or mode recompute.
     */
    public void enableScrProfForSimulation(boolean inEnable) {
        if (!inEnable) { // disable
            iSourceProcessCombo4Sim.setEnabled(inEnable);
        }
        iEnableSrcForSimulation = inEnable;
    }

    public void enableScrProfForProofer(boolean inEnable) {
    }

    /**
     * Same deferred-enable rule: only disabling acts immediately.
     */
    public void enableScrProf(boolean inEnable) {
        if (!inEnable) { // disable
            iSourceProcessCombo.setEnabled(inEnable);
        }
        iEnableSrc = inEnable;
    }

    /**
     * Sets both the simulation target and the output source combo, keeping the two displays of
     * SimulationProfile in step.
     */
    public void selectDestProfForSimulation(String inDestProf) {
        iDestinationProcessCombo4Sim.setSelectedItem(inDestProf);
        iSourceProcessCombo4Proof.setSelectedItem(inDestProf);
    }

    public void selectDestProfForProofer(String inDestProf) {
        iDestinationProcessCombo4Proof.setSelectedItem(inDestProf);
    }

    public void selectDestProf(String inDestProf) {
        iDestinationProcessCombo.setSelectedItem(inDestProf);
    }

    /**
     * Deferred enable: the flag is read by the next simulation recompute.
     */
    public void enableDestProfForSimulation(boolean inEnable) {
        if (!inEnable) { // disable
            iDestinationProcessCombo4Sim.setEnabled(inEnable);
        }
        iEnableDestForSimulation = inEnable;
    }

    /**
     * Deferred enable for the output destination combo.
     */
    public void enableDestProfForProofer(boolean inEnable) {
        if (!inEnable) { // disable
            iDestinationProcessCombo4Proof.setEnabled(inEnable);
        }
        iEnableDestForProofer = inEnable;
    }

    /**
     * Deferred enable for the single-step destination combo.
     */
    public void enableDestProf(boolean inEnable) {
        if (!inEnable) { // disable
            iDestinationProcessCombo.setEnabled(inEnable);
        }
        iEnableDest = inEnable;
    }

    public void selectRendintForSimulation(String inRendint) {
        iRendIntCombo4Sim.setSelectedItem(inRendint);
    }

    public void selectRendintForProofer(String inRendint) {
        iRendIntCombo4Proof.setSelectedItem(inRendint);
    }

    public void selectRendint(String inRendint) {
        iRendIntCombo.setSelectedItem(inRendint);
    }

    /**
     * Deferred enable for the simulation rendering intent.
     */
    public void enableRendintForSimulation(boolean inEnable) {
        if (!inEnable) { // disable
            iRendIntCombo4Sim.setEnabled(inEnable);
        }
        iEnableRendForSimulation = inEnable;
    }

    public void enableRendintForProofer(boolean inEnable) {
        if (!inEnable) { // disable
            iRendIntCombo4Proof.setEnabled(inEnable);
        }
        iEnableRendForProofer = inEnable;
    }

    public void enableRendint(boolean inEnable) {
        if (!inEnable) { // disable
            iRendIntCombo.setEnabled(inEnable);
        }
        iEnableRend = inEnable;
    }

    /**
     * Only yes or no, ignoring case, change the checkbox; other strings are ignored, and null
     * throws.
     */
    public void selectBlackMapForSimulation(String inBlackMap) {
        if (inBlackMap.equalsIgnoreCase("yes"))
            iKMapping4Sim.setSelected(true);
        if (inBlackMap.equalsIgnoreCase("no"))
            iKMapping4Sim.setSelected(false);
    }

    public void selectBlackMapForProofer(String inBlackMap) {
        if (inBlackMap.equalsIgnoreCase("yes"))
            iKMapping4Proof.setSelected(true);
        if (inBlackMap.equalsIgnoreCase("no"))
            iKMapping4Proof.setSelected(false);
    }

    public void selectBlackMap(String inBlackMap) {
        if (inBlackMap.equalsIgnoreCase("yes"))
            iKMapping.setSelected(true);
        if (inBlackMap.equalsIgnoreCase("no"))
            iKMapping.setSelected(false);
    }

    /**
     * Deferred enable for simulation black mapping.
     */
    public void enableBlackMapForSimulation(boolean inEnable) {
        if (!inEnable) { // disable
            iKMapping4Sim.setEnabled(inEnable);
        }
        iEnableBlackMapForSimulation = inEnable;
    }

    public void enableBlackMapForProofer(boolean inEnable) {
        if (!inEnable) { // disable
            iKMapping4Proof.setEnabled(inEnable);
        }
        iEnableBlackMapForProofer = inEnable;
    }

    public void enableBlackMap(boolean inEnable) {
        if (!inEnable) { // disable
            iKMapping.setEnabled(inEnable);
        }
        iEnableBlackMap = inEnable;
    }

    public void selectStrategyForSimulation(String inStrategy) {
        iCStratCombo4Sim.setSelectedItem(inStrategy);
    }

    public void selectStrategyForProofer(String inStrategy) {
        iCStratCombo4Proof.setSelectedItem(inStrategy);
    }

    public void selectStrategy(String inStrategy) {
        iCStratCombo.setSelectedItem(inStrategy);
    }

    /**
     * Deferred enable for the simulation strategy combo.
     */
    public void enableStrategyForSimulation(boolean inEnable) {
        if (!inEnable) { // disable
            iCStratCombo4Sim.setEnabled(inEnable);
        }
        iEnableColorStratForSimulation = inEnable;
    }

    public void enableStrategyForProofer(boolean inEnable) {
        if (!inEnable) { // disable
            iCStratCombo4Proof.setEnabled(inEnable);
        }
        iEnableColorStratForProofer = inEnable;
    }

    public void enableStrategy(boolean inEnable) {
        if (!inEnable) { // disable
            iCStratCombo.setEnabled(inEnable);
        }
        iEnableColorStrat = inEnable;
    }

    /** 
     * <bg:method>
     *
     * Enables or disables all ui elements of the panel without simulation.
     * A component is only enabled if its own iEnableXXXX flag allows it.
     *
     * </bg:method>
     */
    public void setEnabledAll(boolean inEnable) {
        // dialog
        iUseCombo.setEnabled(inEnable && iEnableUse);
        // color management
        iCMSCheckBox.setEnabled(inEnable && iEnableUse);
        // Each control here is enabled only when both inEnable and its flag are true, and the CMS
        // checkbox uses iEnableUse like the Use combo. This is a coarse pass that
        // setEnblingCorrect narrows by mode.
        iCStratCheckBox.setEnabled(inEnable && iEnableUseColorStrat);
        iCStratCombo.setEnabled(inEnable && iEnableColorStrat);
        iSourceProcessFromFileCheckBox.setEnabled(inEnable && iEnableSrc);
        iSourceProcessCombo.setEnabled(inEnable && iEnableSrc);
        iDestinationProcessCombo.setEnabled(inEnable && iEnableDest);
        iRendIntCombo.setEnabled(inEnable && iEnableRend);
        iKMapping.setEnabled(inEnable && iEnableBlackMap);
    }

    /**
     * Two-step counterpart: simulation controls follow their flags, output controls theirs. The
     * output source combo is disabled either way, and the output CMS checkbox is left as it is.
     */
    public void setEnabledAllwithSimulation(boolean inEnable) {
        // simulation
        iCMSCheckBox4Sim.setEnabled(inEnable && iEnableUseForSimulation);
        iCStratCheckBox4Sim.setEnabled(inEnable && iEnableUseColorStratForSimulation);
        iCStratCombo4Sim.setEnabled(inEnable && iEnableColorStratForSimulation);
        iSourceProcessFromFileCheckBox4Sim.setEnabled(inEnable && iEnableSrcForSimulation);
        iSourceProcessCombo4Sim.setEnabled(inEnable && iEnableSrcForSimulation);
        iDestinationProcessCombo4Sim.setEnabled(inEnable && iEnableDestForSimulation);
        iRendIntCombo4Sim.setEnabled(inEnable && iEnableRendForSimulation);
        iKMapping4Sim.setEnabled(inEnable && iEnableBlackMapForSimulation);

        // proofer; the source profile always follows the simulation profile
        iCStratCheckBox4Proof.setEnabled(inEnable && iEnableUseColorStratForProofer);
        iCStratCombo4Proof.setEnabled(inEnable && iEnableColorStratForProofer);
        // Disabled for true and false input alike; it displays SimulationProfile.
        iSourceProcessCombo4Proof.setEnabled(false);
        iDestinationProcessCombo4Proof.setEnabled(inEnable && iEnableDestForProofer);
        iRendIntCombo4Proof.setEnabled(inEnable && iEnableRendForProofer);
        iKMapping4Proof.setEnabled(inEnable && iEnableBlackMapForProofer);

    }

    /** 
     * Resets the selections of the panel without simulation to their first entries.
     */
    protected void initColorManagement() {

        // Selects index 0 in each combo, which for the Use combo is No CMS, and disables the
        // strategy and black mapping checkboxes. An exception stops the remaining steps and prints
        // a message.
        try {
            iUseCombo.setSelectedIndex(0);
            iCStratCheckBox.setEnabled(false);
            iCStratCombo.setSelectedIndex(0);
            iSourceProcessCombo.setSelectedIndex(0);
            iDestinationProcessCombo.setSelectedIndex(0);
            iRendIntCombo.setSelectedIndex(0);
            iKMapping.setEnabled(false);
        } catch (Exception e) {
            System.out.println("Something was not OK during FlexProof_TColorManPanel::initColorManagement");
        }
    }

    /** Resets the selections of the panel with simulation to their first entries. */
    protected void initColorManagementWithSimulation() {

        // Two-step reset: first entries in the simulation and output combos, except the output
        // source combo, which displays the simulation target.
        try {
            iCStratCheckBox4Sim.setEnabled(false);
            iCStratCombo4Sim.setSelectedIndex(0);
            iSourceProcessCombo4Sim.setSelectedIndex(0);
            iDestinationProcessCombo4Sim.setSelectedIndex(0);
            iRendIntCombo4Sim.setSelectedIndex(0);
            iKMapping4Sim.setEnabled(false);
            iCStratCombo4Proof.setSelectedIndex(0);
            iDestinationProcessCombo4Proof.setSelectedIndex(0);
            iRendIntCombo4Proof.setSelectedIndex(0);
            iKMapping4Proof.setEnabled(false);
        } catch (Exception e) {
            System.out.println("Something was not OK during FlexProof_TColorManPanel::initColorManagementWithSimulation");
        }
    }

    //======================================================================================================
    /**
     * Determines the simulation CMS mode (0 = none, 1 = strategy, 2 = profile) and enables the components accordingly.
     */
    public void setEnblingCorrectForSimulation() {

        // The two checkboxes start from their flags; the mode decided below narrows the other
        // controls.
        iCMSCheckBox4Sim.setEnabled(iEnableUseForSimulation);
        iCStratCheckBox4Sim.setEnabled(iEnableUseColorStratForSimulation);

        // UseCMSForSimulation false gives mode 0, and true with the strategy flag false gives 2,
        // else 1. Without that option, colorManagementForSimulation decides: empty or unknown
        // gives 0, profile 2, strategy 1. Any exception gives 0.
        String checkedMapping = null;
        try {
            if (iModel.getOption(sUseCMSForSimulation) != null) {
                if (iModel.getOption(sUseCMSForSimulation).toString().equals("false")) {
                    // false : "No use"
                    checkedMapping = new String("0");
                } else {
                    if (iModel.getOption(sUseColorStrategyForSimulation) != null) {
                        if (iModel.getOption(sUseColorStrategyForSimulation).toString().equals("false")) {
                            // false : "Profile"
                            checkedMapping = new String("2");
                        } else {
                            // true : "Strategy"
                            checkedMapping = new String("1");
                        }
                    } else {
                        checkedMapping = new String("1");
                    }
                }
            } else {
                if (iModel.getOption("colorManagementForSimulation") != null) {
                    if (iModel.getOption("colorManagementForSimulation").toString().equals("")) {
                        checkedMapping = new String("0");
                    } else if (iModel.getOption("colorManagementForSimulation").toString().toLowerCase().equals("profile")) {
                        checkedMapping = new String("2");
                    } else if (iModel.getOption("colorManagementForSimulation").toString().toLowerCase().equals("strategy")) {
                        checkedMapping = new String("1");
                    } else {
                        checkedMapping = new String("0");
                    }
                } else {
                    checkedMapping = new String("0");
                }
            }
        } catch (Exception e) {
            checkedMapping = new String("0");
        }
        try {
            // Mode 0: profile fields reset to configuration defaults, strategy back to its default
            // entry, and every simulation field except the two checkboxes set above disabled.
            if (checkedMapping.equals("0")) { // if there is No Use (CMS)
                setProfileOptionsForSimulation();
                iCStratCheckBox4Sim.setEnabled(false);
                iCStratCombo4Sim.selecteDefaultStrategy();
                iCStratCombo4Sim.setEnabled(false);

                iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
                iSourceProcessCombo4Sim.setEnabled(false);

                iDestinationProcessCombo4Sim.setEnabled(false);
                iRendIntCombo4Sim.setEnabled(false);
                iKMapping4Sim.setEnabled(false);
            } else if (checkedMapping.equals("1")) { // if there is use strategy  checkbox
                setProfileOptionsForSimulation();
                iCStratCheckBox4Sim.setEnabled(iEnableUseColorStratForSimulation);
                iCStratCombo4Sim.setEnabled(iEnableColorStratForSimulation);
                setcolorstratOptionsForSimulation();

                iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
                iSourceProcessCombo4Sim.setEnabled(false);

                iDestinationProcessCombo4Sim.setEnabled(false);
                iRendIntCombo4Sim.setEnabled(false);
                iKMapping4Sim.setEnabled(false);

            } else if (checkedMapping.equals("2")) { // if there is do not use strategy  checkbox
                // Mode 2: the strategy combo is locked to its default, the source fields follow
                // their flag, and intent and black mapping need a target. Example: an empty
                // SimulationProfile with no fixed configuration profile disables both.
                iCStratCheckBox4Sim.setEnabled(iEnableUseColorStratForSimulation);
                iCStratCombo4Sim.setEnabled(false);
                iCStratCombo4Sim.selecteDefaultStrategy();

                iSourceProcessFromFileCheckBox4Sim.setEnabled(iEnableSrcForSimulation);
                iSourceProcessCombo4Sim.setEnabled(iEnableSrcForSimulation);

                // A null SimulationProfile makes toString throw here, and the outer catch skips
                // the rest of this branch.
                if (iModel.getOption(sSimulationProfile).toString().equals("") && !iConfHasDestProf) {
                    // no profile selected and none given by the configuration
                    iRendIntCombo4Sim.setEnabled(false);
                    iKMapping4Sim.setEnabled(false);
                } else { // destination profile is selected
                    iRendIntCombo4Sim.setEnabled(iEnableRendForSimulation);
                    if (!iIsWindowsPrinter) {
                        iKMapping4Sim.setEnabled(iEnableBlackMapForSimulation);
                    } else {
                        iKMapping4Sim.setEnabled(false);
                        iKMapping4Sim.setSelected(false);
                    }
                }
                // a profile given by the configuration cannot be changed
                iDestinationProcessCombo4Sim.setEnabled(!iConfHasDestProf && iEnableDestForSimulation);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Determines the proofer CMS mode (0 = none, 1 = strategy, 2 = profile) and enables the components accordingly.
     */
    public void setEnblingCorrectForProofer() {

        // Same mode logic for the output step, using UseCMSForProofer, UseColorStrategyForProofer
        // and the colorManagementForProofer fallback; there is no source-from-file control here,
        // and the CMS checkbox is not touched.
        iCStratCheckBox4Proof.setEnabled(iEnableUseColorStratForProofer);

        String checkedMapping = null;

        try {
            if (iModel.getOption(sUseCMSForProofer) != null) {
                if (iModel.getOption(sUseCMSForProofer).toString().equals("false")) {
                    // false : "No use"
                    checkedMapping = new String("0");
                } else {
                    if (iModel.getOption(sUseColorStrategyForProofer) != null) {
                        if (iModel.getOption(sUseColorStrategyForProofer).toString().equals("false")) {
                            // false : "Profile"
                            checkedMapping = new String("2");
                        } else {
                            // true : "Strategy"
                            checkedMapping = new String("1");
                        }
                    } else {
                        checkedMapping = new String("1");
                    }
                }
            } else {
                if (iModel.getOption("colorManagementForProofer") != null) {
                    if (iModel.getOption("colorManagementForProofer").toString().equals("")) {
                        checkedMapping = new String("0");
                    } else if (iModel.getOption("colorManagementForProofer").toString().toLowerCase().equals("profile")) {
                        checkedMapping = new String("2");
                    } else if (iModel.getOption("colorManagementForProofer").toString().toLowerCase().equals("strategy")) {
                        checkedMapping = new String("1");
                    } else {
                        checkedMapping = new String("0");
                    }
                } else {
                    checkedMapping = new String("0");
                }
            }
        } catch (Exception e) {
            checkedMapping = new String("0");
        }
        try {
            // Modes 0 and 1 match the simulation version; the output source combo is disabled in
            // those modes and left as it is in mode 2.
            if (checkedMapping.equals("0")) { // if there is No Use (CMS)
                setProfileOptionsForProofer();
                iCStratCheckBox4Proof.setEnabled(false);
                iCStratCombo4Proof.selecteDefaultStrategy();
                iCStratCombo4Proof.setEnabled(false);
                iSourceProcessCombo4Proof.setEnabled(false);
                iDestinationProcessCombo4Proof.setEnabled(false);
                iRendIntCombo4Proof.setEnabled(false);
                iKMapping4Proof.setEnabled(false);
            } else if (checkedMapping.equals("1")) { // if there is use strategy  checkbox
                setProfileOptionsForProofer();
                iCStratCheckBox4Proof.setEnabled(iEnableUseColorStratForProofer);
                iCStratCombo4Proof.setEnabled(iEnableColorStratForProofer);
                setcolorstratOptionsForProofer();

                iSourceProcessCombo4Proof.setEnabled(false);
                iDestinationProcessCombo4Proof.setEnabled(false);
                iRendIntCombo4Proof.setEnabled(false);
                iKMapping4Proof.setEnabled(false);

            } else if (checkedMapping.equals("2")) { // if there is do not use strategy  checkbox
                iCStratCheckBox4Proof.setEnabled(iEnableUseColorStratForProofer);
                iCStratCombo4Proof.setEnabled(false);
                iCStratCombo4Proof.selecteDefaultStrategy();

                // Intent and black mapping need DestinationProfileForProofer to be set or fixed by
                // the configuration; Windows printers get black mapping disabled and unchecked.
                if (iModel.getOption(sDestinationProfileForProofer).toString().equals("") && !iConfHasDestProf) {
                    // no profile selected and none given by the configuration
                    iRendIntCombo4Proof.setEnabled(false);
                    iKMapping4Proof.setEnabled(false);
                } else { // destination profile is selected
                    iRendIntCombo4Proof.setEnabled(iEnableRendForProofer);
                    if (!iIsWindowsPrinter) {
                        iKMapping4Proof.setEnabled(iEnableBlackMapForProofer);
                    } else {
                        iKMapping4Proof.setEnabled(false);
                        iKMapping4Proof.setSelected(false);
                    }
                }
                // a profile given by the configuration cannot be changed
                iDestinationProcessCombo4Proof.setEnabled(!iConfHasDestProf && iEnableDestForProofer);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Determines the CMS mode (0 = none, 1 = strategy, 2 = profile), stores it in the option "Use"
     * and enables the components accordingly.
     */
    public void setEnblingCorrect() { // this is for working without simulation

        // Single-step version that also writes the resolved mode back to Use, so Use, UseCMS and
        // UseColorStrategy agree after it runs.
        iCMSCheckBox.setEnabled(iEnableUse);
        iCStratCheckBox.setEnabled(iEnableUseColorStrat);

        String checkedMapping = null;
        try {
            if (iModel.getOption("UseCMS") != null) {
                if (iModel.getOption("UseCMS").toString().equals("false")) {
                    // false : "No use"
                    iModel.setOption("Use", 0);
                    checkedMapping = new String("0");
                } else {
                    if (iModel.getOption("UseColorStrategy") != null) {
                        if (iModel.getOption("UseColorStrategy").toString().equals("false")) {
                            // false : "Profile"
                            iModel.setOption("Use", 2);
                            checkedMapping = new String("2");
                        } else {
                            // true : "Strategy"
                            iModel.setOption("Use", 1);
                            checkedMapping = new String("1");
                        }
                    } else {
                        iModel.setOption("Use", 1);
                        checkedMapping = new String("1");
                    }
                }
            } else {
                // Without UseCMS, a stored Use is taken as a string, so Integer 2 gives "2"; a
                // value outside 0 to 2 matches no branch below and leaves enabling as it was. The
                // ColorManagement string, compared with strategy here, comes next.
                if (iModel.getOption("Use") != null) {
                    checkedMapping = iModel.getOption("Use").toString();
                } else if (iModel.getOption("ColorManagement") != null) {
                    if (iModel.getOption("ColorManagement").toString().equals("")) {
                        iModel.setOption("Use", 0);
                        checkedMapping = new String("0");
                    } else if (iModel.getOption("ColorManagement").toString().toLowerCase().equals("profile")) {
                        iModel.setOption("Use", 2);
                        checkedMapping = new String("2");
                    } else if (iModel.getOption("ColorManagement").toString().toLowerCase().equals("strategy")) {
                        iModel.setOption("Use", 1);
                        checkedMapping = new String("1");
                    } else {
                        checkedMapping = new String("0");
                        iModel.setOption("Use", 0);
                    }
                } else {
                    checkedMapping = new String("0");
                    iModel.setOption("Use", 0);
                }
            }
        } catch (Exception e) {
            // Any exception while reading the options falls back to no CMS and stores Use 0.
            checkedMapping = new String("0");
            iModel.setOption("Use", 0);
        }
        // Mode 0 resets the profile fields and disables every dependent control.
        if (checkedMapping.equals("0")) { // if there is No Use (CMS)
            setProfileOptions();
            iCStratCheckBox.setEnabled(false);
            iCStratCombo.selecteDefaultStrategy();
            iCStratCombo.setEnabled(false);
            iSourceProcessFromFileCheckBox.setEnabled(false);
            iSourceProcessCombo.setEnabled(false);
            iDestinationProcessCombo.setEnabled(false);
            iRendIntCombo.setEnabled(false);
            iKMapping.setEnabled(false);
        } else if (checkedMapping.equals("1")) { // if there is use strategy  checkbox
            setProfileOptions();
            iCStratCheckBox.setEnabled(iEnableUseColorStrat);
            iCStratCombo.setEnabled(iEnableColorStrat);
            setcolorstratOptions();

            iSourceProcessFromFileCheckBox.setEnabled(false);
            iSourceProcessCombo.setEnabled(false);
            iDestinationProcessCombo.setEnabled(false);
            iRendIntCombo.setEnabled(false);
            iKMapping.setEnabled(false);

        } else if (checkedMapping.equals("2")) { // if there is do not use strategy  checkbox
            iCStratCheckBox.setEnabled(iEnableUseColorStrat);
            iCStratCombo.setEnabled(false);
            iCStratCombo.selecteDefaultStrategy();

            iSourceProcessFromFileCheckBox.setEnabled(iEnableSrc);
            iSourceProcessCombo.setEnabled(iEnableSrc);

            // DestinationProfile must be set, or fixed by the configuration, before intent and
            // black mapping are enabled; a null option throws out of this method.
            if (iModel.getOption("DestinationProfile").toString().equals("") && !iConfHasDestProf) {
                // no profile selected and none given by the configuration
                iRendIntCombo.setEnabled(false);
                iKMapping.setEnabled(false);
            } else { // destination profile is selected
                iRendIntCombo.setEnabled(iEnableRend);
                if (!iIsWindowsPrinter) {
                    iKMapping.setEnabled(iEnableBlackMap);
                } else {
                    iKMapping.setEnabled(false);
                    iKMapping.setSelected(false);
                }
            }
            // a profile given by the configuration cannot be changed
            iDestinationProcessCombo.setEnabled(!iConfHasDestProf && iEnableDest);
        }

    }

    /** Takes the profiles, rendering intent and black mapping from the selected color strategy. */
    public void setcolorstratOptions() {

        // CMS server proxy that resolves a strategy name into its output settings.
        CMS_TProxy iCMSServer = Finder.getCMSServer();

        try {
            String checkedMapping = iModel.getOption("ColorStrategy").toString();

            // The names preview, linear, none and empty, in any case, and names holding SmartName
            // templates are not resolved; the profile fields return to configuration defaults
            // instead.
            if (!checkedMapping.toLowerCase().equals("preview") && !checkedMapping.toLowerCase().equals("linear") && !checkedMapping.toLowerCase().equals("none") && !checkedMapping.toLowerCase().equals("")
                    && (!SmartName.ContainsTemplates(checkedMapping))) {
                try {
                    // The result is read by position: 0 source profile, 4 destination profile, 8
                    // match id as BG_TUInt32, 9 black mapping as Boolean. A null result shows an
                    // error; a shorter vector or wrong type throws, and both profiles are cleared.
                    Vector vecProcess = iCMSServer.GetOutputInfoForStrategy(checkedMapping);
                    if (vecProcess == null) {
                        Msg.error(this, Loc.translate("frpproof.output.error.NoColorStratInfo"), new Object[] {});
                    } else {
                        if (vecProcess.elementAt(0) != null) {
                            iModel.setOption("SourceProfile", vecProcess.elementAt(0).toString());
                        } else {
                            iModel.setOption("SourceProfile", "");
                        }
                        if (vecProcess.elementAt(4) != null) {
                            iModel.setOption("DestinationProfile", vecProcess.elementAt(4).toString());
                        } else {
                            iModel.setOption("DestinationProfile", "");
                        }
                        iSourceProcessCombo.update();
                        iDestinationProcessCombo.update();

                        // The intent combo is refreshed after the profiles change and again after
                        // the strategy's intent is written.
                        iRendIntCombo.Recall();
                        iRendIntCombo.update();

                        // The numeric match id is turned into the intent name that the
                        // RenderingIntent option holds.
                        String Matchname = iCMSServer.TCMS_MatchId2MatchName(((BG_TUInt32) vecProcess.elementAt(8)).intValue());
                        iModel.setOption("RenderingIntent", Matchname);
                        iRendIntCombo.Recall();
                        iRendIntCombo.update();

                        Boolean gcrsetting = (Boolean) vecProcess.elementAt(9);
                        iModel.setOption("KMapping", gcrsetting);

                        iKMapping.update();

                        // Fields set by the strategy are locked so the user cannot change them
                        // away from it.
                        iSourceProcessFromFileCheckBox.setEnabled(false);
                        iSourceProcessCombo.setEnabled(false);
                        iDestinationProcessCombo.setEnabled(false);
                        iRendIntCombo.setEnabled(false);
                        iKMapping.setEnabled(false);
                    }
                } catch (Exception e) {
                    iModel.setOption("SourceProfile", "");
                    iModel.setOption("DestinationProfile", "");
                }
            } else {
                setProfileOptions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Simulation version: a missing strategy option counts as none; the source goes to
     * SourceProfileForSimulation and the destination to SimulationProfile.
     */
    public void setcolorstratOptionsForSimulation() {
        CMS_TProxy iCMSServer = Finder.getCMSServer();

        try {
            String checkedMapping;

            if (iModel.getOption(sColorStrategyForSimulation) == null) {
                checkedMapping = "none";
            } else {
                checkedMapping = iModel.getOption(sColorStrategyForSimulation).toString();
            }

            if (!checkedMapping.toLowerCase().equals("preview") && !checkedMapping.toLowerCase().equals("linear") && !checkedMapping.toLowerCase().equals("none") && !checkedMapping.toLowerCase().equals("")
                    && (!SmartName.ContainsTemplates(checkedMapping))) {
                try {
                    Vector vecProcess = iCMSServer.GetOutputInfoForStrategy(checkedMapping);
                    if (vecProcess == null) {
                        Msg.error(this, Loc.translate("frpproof.output.error.NoColorStratInfo"), new Object[] {});
                    } else {
                        // The target combo is refilled with every proofer profile before the
                        // strategy's destination is written and the combo refreshed.
                        Vector listCMYKProfileNames = iDestinationProcessCombo4Sim.getAllProoferProcs();
                        iDestinationProcessCombo4Sim.setProcesses(listCMYKProfileNames);
                        iDestinationProcessCombo4Sim.setProcList(5);
                        iDestinationProcessCombo4Sim.update();

                        if (vecProcess.elementAt(0) != null) {
                            iModel.setOption(sSourceProfileForSimulation, vecProcess.elementAt(0).toString());
                        } else {
                            iModel.setOption(sSourceProfileForSimulation, "");
                        }
                        if (vecProcess.elementAt(4) != null) {
                            iModel.setOption(sSimulationProfile, vecProcess.elementAt(4).toString());
                        } else {
                            iModel.setOption(sSimulationProfile, "");
                        }
                        //refresh panels
                        iSourceProcessCombo4Sim.update();

                        iDestinationProcessCombo4Sim.update();
                        // The output source combo shares SimulationProfile and is refreshed
                        // together with the simulation widgets.
                        iSourceProcessCombo4Proof.update();
                        iCStratCombo4Proof.update();
                        iRendIntCombo4Sim.Recall();
                        iRendIntCombo4Sim.update();

                        String Matchname = iCMSServer.TCMS_MatchId2MatchName(((BG_TUInt32) vecProcess.elementAt(8)).intValue());
                        iModel.setOption(sRenderingIntentForSimulation, Matchname);
                        iRendIntCombo4Sim.Recall();
                        iRendIntCombo4Sim.update();

                        Boolean Matchgcrsetting = (Boolean) vecProcess.elementAt(9);
                        iModel.setOption(sKMappingForSimulation, Matchgcrsetting);

                        iKMapping4Sim.update();
                        iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
                        iSourceProcessCombo4Sim.setEnabled(false);
                        iDestinationProcessCombo4Sim.setEnabled(false);
                        // The output source combo is locked together with the simulation fields.
                        iSourceProcessCombo4Proof.setEnabled(false);
                        iRendIntCombo4Sim.setEnabled(false);
                        iKMapping4Sim.setEnabled(false);
                    }
                } catch (Exception e) {
                    iModel.setOption("SourceProfile", "");
                    iModel.setOption("DestinationProfile", "");
                }
            } else {
                setProfileOptionsForSimulation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Output version: only element 4 is used as a profile, written to
     * DestinationProfileForProofer; the output source stays with SimulationProfile.
     */
    public void setcolorstratOptionsForProofer() {
        CMS_TProxy iCMSServer = Finder.getCMSServer();

        try {
            String checkedMapping;

            if (iModel.getOption(sColorStrategyForProofer) == null) {
                checkedMapping = "none";
            } else {
                checkedMapping = iModel.getOption(sColorStrategyForProofer).toString();
            }

            if (!checkedMapping.toLowerCase().equals("preview") && !checkedMapping.toLowerCase().equals("linear") && !checkedMapping.toLowerCase().equals("none") && !checkedMapping.toLowerCase().equals("")
                    && (!SmartName.ContainsTemplates(checkedMapping))) {
                try {
                    Vector vecProcess = iCMSServer.GetOutputInfoForStrategy(checkedMapping);
                    if (vecProcess == null) {
                        Msg.error(this, Loc.translate("frpproof.output.error.NoColorStratInfo"), new Object[] {});
                    } else {
                        if (vecProcess.elementAt(4) != null) {
                            iModel.setOption(sDestinationProfileForProofer, vecProcess.elementAt(4).toString());
                        } else {
                            iModel.setOption(sDestinationProfileForProofer, "");
                        }
                        //refresh panels

                        iDestinationProcessCombo4Proof.update();

                        iRendIntCombo4Proof.Recall();
                        iRendIntCombo4Proof.update();

                        String Matchname = iCMSServer.TCMS_MatchId2MatchName(((BG_TUInt32) vecProcess.elementAt(8)).intValue());
                        iModel.setOption(sRenderingIntentForProofer, Matchname);
                        iRendIntCombo4Proof.Recall();
                        iRendIntCombo4Proof.update();

                        Boolean Matchgcrsetting = (Boolean) vecProcess.elementAt(9);
                        iModel.setOption(sKMappingForProofer, Matchgcrsetting);

                        iKMapping4Proof.update();
                        iSourceProcessCombo4Proof.setEnabled(false);
                        iDestinationProcessCombo4Proof.setEnabled(false);
                        iRendIntCombo4Proof.setEnabled(false);
                        iKMapping4Proof.setEnabled(false);
                    }
                } catch (Exception e) {
                    iModel.setOption("SourceProfile", "");
                    iModel.setOption("DestinationProfile", "");
                }
            } else {
                // Non-strategy names reset the output destination, black mapping and rendering
                // intent.
                setProfileOptionsForProofer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 
     * <bg:method>
     *
     * Fills the simulation profile combo box with all proofer profiles and applies the profile given by the configuration.
     *
     * @throws Exception an exception occurs. 发生异常
     * </bg:method>
     */
    private void setProfilesForSimulation() throws Exception {
        Integer nrInks = Integer.valueOf(4);
        Hashtable infoOfConfig = null;
        try {
            infoOfConfig = iModel.getInfoForConfig(iModel.getOption("Conf").toString());
            nrInks = (Integer) infoOfConfig.get("NRInks");
        } catch (Exception e) {
            nrInks = Integer.valueOf(iDefaultNumberOfOutputInks);
        }

        // The simulation target list is every proofer profile, whatever the ink count.
        Vector listProfileNames = iDestinationProcessCombo4Sim.getAllProoferProcs();
        iDestinationProcessCombo4Sim.setProcesses(listProfileNames);
        iDestinationProcessCombo4Sim.setProcList(5);
        // refresh panel to see the new setting
        iDestinationProcessCombo4Sim.update();

        String proofProfile;
        try {
            // A non-empty ProoferProfile is selected and locked and sets iConfHasDestProf. An
            // empty one, or a failure such as a null infoOfConfig, clears the flag. The combo is
            // then re-enabled only when it is disabled, Use is 2 and iAllEnabled holds.
            proofProfile = infoOfConfig.get(sProoferProfile).toString();
            if (!proofProfile.equals("")) {
                // the profile is fixed by the configuration
                iDestinationProcessCombo4Sim.setSelectedItem(proofProfile);
                iDestinationProcessCombo4Sim.setEnabled(false);
                iConfHasDestProf = true;
            } else {
                if ((!iDestinationProcessCombo4Sim.isEnabled())
                        && (iModel.getOption("Use").toString().equals("2")) && iAllEnabled)
                    iDestinationProcessCombo4Sim.setEnabled(iEnableDestForSimulation);
                iConfHasDestProf = false;
            }
        } catch (Exception e) {
            if ((!iDestinationProcessCombo4Sim.isEnabled())
                    && (iModel.getOption("Use").toString().equals("2")) && iAllEnabled)
                iDestinationProcessCombo4Sim.setEnabled(iEnableDestForSimulation);
            iConfHasDestProf = false;
        }
    }

    /**
     * NRInks comes from the configuration, with iDefaultNumberOfOutputInks as fallback when Conf
     * or the configuration info cannot be read; a missing NRInks entry leaves nrInks null, and
     * intValue below then throws out of the method.
     */
    private void setProfilesForProofer() throws Exception {
        Integer nrInks = Integer.valueOf(4);
        Hashtable infoOfConfig = null;
        try {
            infoOfConfig = iModel.getInfoForConfig(iModel.getOption("Conf").toString());
            nrInks = (Integer) infoOfConfig.get("NRInks");
        } catch (Exception e) {
            nrInks = Integer.valueOf(iDefaultNumberOfOutputInks);
        }

        Vector listProfileNames = null;
        // Ink count picks the list: 4 gives CMYK proof profiles, 3 only sets a list mode, above 4
        // gives all proofer profiles minus RGB, CMY, gray and CMYK ones, and 0 to 2 or negative
        // give all proofer profiles.
        if (nrInks.intValue() == 4) {
            listProfileNames = iDestinationProcessCombo4Proof.getCMYKProcs("Proof");
            iDestinationProcessCombo4Proof.setProcesses(listProfileNames);
            iDestinationProcessCombo4Proof.setProcList(5);
        } else if (nrInks.intValue() == 3) {
            iDestinationProcessCombo4Proof.setProcList(4);
        } else if (nrInks.intValue() > 4) {
            // multicolor outputs: all proofer profiles except RGB, CMY, gray and CMYK ones
            Vector vRGB = iDestinationProcessCombo4Proof.getRGBProcs("Proof");
            Vector vCMY = iDestinationProcessCombo4Proof.getCMYProcs("Proof");
            Vector vGRAY = iDestinationProcessCombo4Proof.getGrayProcs("Proof");
            Vector vCMYK = iDestinationProcessCombo4Proof.getCMYKProcs("Proof");

            listProfileNames = iDestinationProcessCombo4Proof.getAllProoferProcs();
            // remove list for RGB 
            int ix;
            // Each loop removes the first occurrence of every listed profile. Example: 6 inks,
            // proofer profiles {A, B, C}, CMYK {A} and no others gives {B, C}.
            for (ix = 0; ix < vRGB.size(); ix++) {
                int removeIndex = listProfileNames.indexOf(vRGB.elementAt(ix));
                if (removeIndex >= 0) {
                    listProfileNames.removeElementAt(removeIndex);
                }
            }
            // remove list for CMY 
            for (ix = 0; ix < vCMY.size(); ix++) {
                int removeIndex = listProfileNames.indexOf(vCMY.elementAt(ix));
                if (removeIndex >= 0) {
                    listProfileNames.removeElementAt(removeIndex);
                }
            }
            // remove list for GRAY 
            for (ix = 0; ix < vGRAY.size(); ix++) {
                int removeIndex = listProfileNames.indexOf(vGRAY.elementAt(ix));
                if (removeIndex >= 0) {
                    listProfileNames.removeElementAt(removeIndex);
                }
            }
            // remove list for CMYK 
            for (ix = 0; ix < vCMYK.size(); ix++) {
                int removeIndex = listProfileNames.indexOf(vCMYK.elementAt(ix));
                if (removeIndex >= 0) {
                    listProfileNames.removeElementAt(removeIndex);
                }
            }
            iDestinationProcessCombo4Proof.setProcesses(listProfileNames);
            iDestinationProcessCombo4Proof.setProcList(5);
        } else {
            listProfileNames = iDestinationProcessCombo4Proof.getAllProoferProcs();
            iDestinationProcessCombo4Proof.setProcesses(listProfileNames);
            iDestinationProcessCombo4Proof.setProcList(5);
        }

        String proofProfile;
        // refresh panel to see the new setting
        iDestinationProcessCombo4Proof.update();
        // Same fixed-profile handling as the simulation version, also writing the shared
        // iConfHasDestProf.
        try {
            proofProfile = infoOfConfig.get(sProoferProfile).toString();
            if (!proofProfile.equals("")) {
                // the profile is fixed by the configuration
                iDestinationProcessCombo4Proof.setSelectedItem(proofProfile);
                iDestinationProcessCombo4Proof.setEnabled(false);
                iConfHasDestProf = true;
            } else {
                if ((!iDestinationProcessCombo4Proof.isEnabled())
                        && (iModel.getOption("Use").toString().equals("2")) && iAllEnabled)
                    iDestinationProcessCombo4Proof.setEnabled(iEnableDestForProofer);
                iConfHasDestProf = false;
            }
        } catch (Exception e) {
            if ((!iDestinationProcessCombo4Proof.isEnabled())
                    && (iModel.getOption("Use").toString().equals("2")) && iAllEnabled)
                iDestinationProcessCombo4Proof.setEnabled(iEnableDestForProofer);
            iConfHasDestProf = false;
        }
        // Reached only when the ink-count branch above did not throw; the output strategy combo
        // gets the same ink count.
        iCStratCombo4Proof.setNumberOfOutputInks(nrInks);
    }

    /** 
     * <bg:method>
     *
     * Sets profiles to the list of the destination combobox depending on number of ink. 根据颜色数量设置组合盒中的配置文件列表。
     *
     * @throws Exception an exception occurs. 发生异常
     * </bg:method>
     */
    private void setProfiles() throws Exception {
        // Single-step version of the ink-count filtering and fixed-profile handling. Example:
        // NRInks 4 makes the destination list the CMYK proof profiles; an unreadable configuration
        // uses the default count, 4 unless changed.
        Integer nrInks = Integer.valueOf(4);
        Hashtable infoOfConfig = null;
        try {
            infoOfConfig = iModel.getInfoForConfig(iModel.getOption("Conf").toString());
            nrInks = (Integer) infoOfConfig.get("NRInks");
        } catch (Exception e) {
            nrInks = Integer.valueOf(iDefaultNumberOfOutputInks);
        }

        Vector listProfileNames = null;
        if (nrInks.intValue() == 4) {
            listProfileNames = iDestinationProcessCombo.getCMYKProcs("Proof");
            iDestinationProcessCombo.setProcesses(listProfileNames);
            iDestinationProcessCombo.setProcList(5);
        } else if (nrInks.intValue() == 3) {
            iDestinationProcessCombo.setProcList(4);
        } else if (nrInks.intValue() > 4) {
            // multicolor outputs: all proofer profiles except RGB, CMY, gray and CMYK ones
            Vector vRGB = iDestinationProcessCombo.getRGBProcs("Proof");
            Vector vCMY = iDestinationProcessCombo.getCMYProcs("Proof");
            Vector vGRAY = iDestinationProcessCombo.getGrayProcs("Proof");
            Vector vCMYK = iDestinationProcessCombo.getCMYKProcs("Proof");

            listProfileNames = iDestinationProcessCombo.getAllProoferProcs();
            // remove list for RGB 
            int ix;
            for (ix = 0; ix < vRGB.size(); ix++) {
                int removeIndex = listProfileNames.indexOf(vRGB.elementAt(ix));
                if (removeIndex >= 0) {
                    listProfileNames.removeElementAt(removeIndex);
                }
            }
            // remove list for CMY 
            for (ix = 0; ix < vCMY.size(); ix++) {
                int removeIndex = listProfileNames.indexOf(vCMY.elementAt(ix));
                if (removeIndex >= 0) {
                    listProfileNames.removeElementAt(removeIndex);
                }
            }
            // remove list for GRAY 
            for (ix = 0; ix < vGRAY.size(); ix++) {
                int removeIndex = listProfileNames.indexOf(vGRAY.elementAt(ix));
                if (removeIndex >= 0) {
                    listProfileNames.removeElementAt(removeIndex);
                }
            }
            // remove list for CMYK 
            for (ix = 0; ix < vCMYK.size(); ix++) {
                int removeIndex = listProfileNames.indexOf(vCMYK.elementAt(ix));
                if (removeIndex >= 0) {
                    listProfileNames.removeElementAt(removeIndex);
                }
            }
            iDestinationProcessCombo.setProcesses(listProfileNames);
            iDestinationProcessCombo.setProcList(5);
        } else {
            listProfileNames = iDestinationProcessCombo.getAllProoferProcs();
            iDestinationProcessCombo.setProcesses(listProfileNames);
            iDestinationProcessCombo.setProcList(5);
        }

        String proofProfile;
        // refresh panel to see the new setting
        iDestinationProcessCombo.update();
        try {
            proofProfile = infoOfConfig.get(sProoferProfile).toString();
            if (!proofProfile.equals("")) {
                // the profile is fixed by the configuration
                iDestinationProcessCombo.setSelectedItem(proofProfile);
                iDestinationProcessCombo.setEnabled(false);
                iConfHasDestProf = true;
            } else {
                if ((!iDestinationProcessCombo.isEnabled())
                        && (iModel.getOption("Use").toString().equals("2")) && iAllEnabled)
                    iDestinationProcessCombo.setEnabled(iEnableDest);
                iConfHasDestProf = false;
            }
        } catch (Exception e) {
            if ((!iDestinationProcessCombo.isEnabled())
                    && (iModel.getOption("Use").toString().equals("2")) && iAllEnabled)
                iDestinationProcessCombo.setEnabled(iEnableDest);
            iConfHasDestProf = false;
        }
        // The strategy combo gets the same ink count as the destination list.
        iCStratCombo.setNumberOfOutputInks(nrInks);
    }

    //==================================== events    

    class UseSimulationListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            // Each listener below that starts with this check does nothing for a name muted by
            // ignorePropertyChangeEvent.
            if (ignoreEvent(e.getPropertyName()))
                return;

            String iTemp;

            // Only the string false counts as off: that resets and recomputes the single-step
            // panel. Anything else forces UseCMSForProofer to true, resets both steps' selections
            // and recomputes both.
            iTemp = iModel.getOption(sUseSimulation).toString();
            if (iTemp.equals("false")) {
                iPanelWithoutSimulation.setVisible(true);
                iPanelWithSimulation.setVisible(false);
                initColorManagement();
                setEnblingCorrect();
            } else {
                iPanelWithoutSimulation.setVisible(false);
                iPanelWithSimulation.setVisible(true);
                iModel.setOption(sUseCMSForProofer, true);
                initColorManagementWithSimulation();
                setEnblingCorrectForSimulation();
                setEnblingCorrectForProofer();
            }
        }
    }

    /**
     * Listens to the "Color Management for Simulation" Check Box and decides what to work with further.
     */
    class UseCMSForSimulationListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;

            String iTemp;
            // Unchecked clears ColorManagementForSimulation, resets the strategy, disables each
            // simulation field and selects the first intent. Checked defaults a missing strategy
            // flag to true, then applies strategy or profile mode. Values other than true and
            // false do nothing.
            iTemp = iModel.getOption(sUseCMSForSimulation).toString();
            if (iTemp.equals("false")) {
                iModel.setOption("ColorManagementForSimulation", "");
                iCStratCheckBox4Sim.setEnabled(false);
                iCStratCombo4Sim.selecteDefaultStrategy();
                iCStratCombo4Sim.setEnabled(false);
                setProfileOptionsForSimulation();
                iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
                iSourceProcessCombo4Sim.setEnabled(false);
                iDestinationProcessCombo4Sim.setEnabled(false);
                iRendIntCombo4Sim.setEnabled(false);
                iKMapping4Sim.setEnabled(false);
                iRendIntCombo4Sim.setSelectedIndex(0);
            } else if (iTemp.equals("true")) {
                iCStratCheckBox4Sim.setEnabled(iEnableUseColorStratForSimulation);
                if (iModel.getOption(sUseColorStrategyForSimulation) == null) {
                    iModel.setOption(sUseColorStrategyForSimulation, true);
                }
                String iUseCS = iModel.getOption(sUseColorStrategyForSimulation).toString();

                if (iUseCS.equals("true")) { // Color Strategy is ENABLED
                    setProfileOptionsForSimulation();
                    iModel.setOption("ColorManagementForSimulation", "Strategy");
                    iCStratCombo4Sim.setEnabled(iEnableColorStratForSimulation);
                    iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
                    iSourceProcessCombo4Sim.setEnabled(false);
                    iDestinationProcessCombo4Sim.setEnabled(false);
                    iRendIntCombo4Sim.setEnabled(false);
                    iKMapping4Sim.setEnabled(false);
                } else if (iUseCS.equals("false")) { // Color Strategy is DISABLED
                    iModel.setOption("ColorManagementForSimulation", "Profile");
                    iCStratCombo4Sim.setEnabled(false);
                    iCStratCombo4Sim.selecteDefaultStrategy();
                    iSourceProcessFromFileCheckBox4Sim.setEnabled(true);
                    iSourceProcessCombo4Sim.setEnabled(true);
                    // In profile mode intent and black mapping wait for a simulation profile,
                    // unless the configuration fixes one.
                    if (iModel.getOption(sSimulationProfile).toString().equals("") && !iConfHasDestProf) { // no profile selected and none given by the configuration
                        iRendIntCombo4Sim.setEnabled(false);
                        iKMapping4Sim.setEnabled(false);
                    } else {
                        // destination profile is selected
                        iRendIntCombo4Sim.setEnabled(true);
                        if (!iIsWindowsPrinter) {
                            iKMapping4Sim.setEnabled(iEnableBlackMapForSimulation);
                        } else {
                            iKMapping4Sim.setEnabled(false);
                            iKMapping4Sim.setSelected(false);
                        }
                    }
                    // The target combo is editable only when the configuration does not fix the
                    // profile and its flag allows it.
                    iDestinationProcessCombo4Sim.setEnabled(! iConfHasDestProf && iEnableDestForSimulation);
                }
            }
        }
    }

    /**
     * Listens to the "Color Management for Proofer" Check Box and decides what to work with further.
     */
    class UseCMSForProoferListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;
            String iTemp;
            // Output version of the CMS checkbox handling, writing ColorManagementForProofer and
            // keyed on DestinationProfileForProofer.
            iTemp = iModel.getOption(sUseCMSForProofer).toString();
            if (iTemp.equals("false")) {
                iModel.setOption("ColorManagementForProofer", "");
                iCStratCheckBox4Proof.setEnabled(false);
                iCStratCombo4Proof.selecteDefaultStrategy();
                iCStratCombo4Proof.setEnabled(false);
                setProfileOptionsForProofer();
                iSourceProcessCombo4Proof.setEnabled(false);
                iDestinationProcessCombo4Proof.setEnabled(false);
                iRendIntCombo4Proof.setEnabled(false);
                iKMapping4Proof.setEnabled(false);
                iRendIntCombo4Proof.setSelectedIndex(0);
            } else if (iTemp.equals("true")) {
                iCStratCheckBox4Proof.setEnabled(iEnableUseColorStratForProofer);
                if (iModel.getOption(sUseColorStrategyForProofer) == null) {
                    iModel.setOption(sUseColorStrategyForProofer, true);
                }
                String iUseCS = iModel.getOption(sUseColorStrategyForProofer).toString();

                if (iUseCS.equals("true")) { // Color Strategy is ENABLED
                    setProfileOptionsForProofer();
                    iModel.setOption("ColorManagementForProofer", "Strategy");
                    iCStratCombo4Proof.setEnabled(iEnableColorStratForProofer);
                    iSourceProcessCombo4Proof.setEnabled(false);
                    iDestinationProcessCombo4Proof.setEnabled(false);
                    iRendIntCombo4Proof.setEnabled(false);
                    iKMapping4Proof.setEnabled(false);
                } else if (iUseCS.equals("false")) { // Color Strategy is DISABLED
                    iModel.setOption("ColorManagementForProofer", "Profile");
                    iCStratCombo4Proof.setEnabled(false);
                    iCStratCombo4Proof.selecteDefaultStrategy();
                    if (iModel.getOption(sDestinationProfileForProofer).toString().equals("") && !iConfHasDestProf) { // no profile selected and none given by the configuration
                        iRendIntCombo4Proof.setEnabled(false);
                        iKMapping4Proof.setEnabled(false);
                    } else {
                        // destination profile is selected
                        iRendIntCombo4Proof.setEnabled(true);
                        if (!iIsWindowsPrinter) {
                            iKMapping4Proof.setEnabled(iEnableBlackMapForProofer);
                        } else {
                            iKMapping4Proof.setEnabled(false);
                            iKMapping4Proof.setSelected(false);
                        }
                    }
                    iDestinationProcessCombo4Proof.setEnabled(! iConfHasDestProf && iEnableDestForProofer);
                }
            }
        }
    }

    /**
     * Listens to the "Color Management" Check Box and decides what to work with further.
     */
    class UseCMSListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;
            String iTemp;

            // Single-step version: it also writes ColorManagement and Use 0, 1 or 2, so later
            // reconciliation agrees with the checkbox.
            iTemp = iModel.getOption("UseCMS").toString();
            if (iTemp.equals("false")) {
                iModel.setOption("ColorManagement", "");
                iModel.setOption("Use", 0);
                iCStratCheckBox.setEnabled(false);
                iCStratCombo.selecteDefaultStrategy();
                iCStratCombo.setEnabled(false);
                setProfileOptions();
                iSourceProcessFromFileCheckBox.setEnabled(false);
                iSourceProcessCombo.setEnabled(false);
                iDestinationProcessCombo.setEnabled(false);
                iRendIntCombo.setEnabled(false);
                iKMapping.setEnabled(false);
                iRendIntCombo.setSelectedIndex(0);
            } else if (iTemp.equals("true")) {
                iCStratCheckBox.setEnabled(iEnableUseColorStrat);
                if (iModel.getOption("UseColorStrategy") == null) {
                    iModel.setOption("UseColorStrategy", true);
                }
                String iUseCS = iModel.getOption("UseColorStrategy").toString();
                if (iUseCS.equals("true")) { // Color Strategy is ENABLED
                    setProfileOptions();
                    iModel.setOption("ColorManagement", "Strategy");
                    iModel.setOption("Use", 1);
                    iCStratCombo.setEnabled(iEnableColorStrat);
                    iSourceProcessFromFileCheckBox.setEnabled(false);
                    iSourceProcessCombo.setEnabled(false);
                    iDestinationProcessCombo.setEnabled(false);
                    iRendIntCombo.setEnabled(false);
                    iKMapping.setEnabled(false);
                } else if (iUseCS.equals("false")) { // Color Strategy is DISABLED
                    iModel.setOption("ColorManagement", "Profile");
                    iModel.setOption("Use", 2);
                    iCStratCombo.setEnabled(false);
                    iCStratCombo.selecteDefaultStrategy();

                    iSourceProcessFromFileCheckBox.setEnabled(iEnableSrc);
                    iSourceProcessCombo.setEnabled(iEnableSrc);
                    if (iModel.getOption("DestinationProfile").toString().equals("") && !iConfHasDestProf) { // no profile selected and none given by the configuration
                        iRendIntCombo.setEnabled(false);
                        iKMapping.setEnabled(false);
                    } else { // destination profile is selected
                        iRendIntCombo.setEnabled(iEnableRend);
                        if (!iIsWindowsPrinter) {
                            iKMapping.setEnabled(iEnableBlackMap);
                        } else {
                            iKMapping.setEnabled(false);
                            iKMapping.setSelected(false);
                        }
                    }
                    iDestinationProcessCombo.setEnabled(! iConfHasDestProf && iEnableDest);
                }
            }
        }
    }

    /**
     * Listens to the "Color Strategy for Simulation" Check Box.
     */
    class UseColorStrategyForSimulationListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;
            // Strategy mode clears useSourceProfileFromFile and profile mode sets it; that option
            // is shared with the single-step checkbox.
            String iUseCS = iModel.getOption(sUseColorStrategyForSimulation).toString();
            if (iUseCS.equals("true")) { // Color Strategy is ENABLED
                setProfileOptionsForSimulation();
                iModel.setOption("ColorManagementForSimulation", "Strategy");
                iCStratCombo4Sim.setEnabled(iEnableColorStratForSimulation);
                iModel.setOption(sUseSourceProfileFromFile, Boolean.FALSE);
                iSourceProcessFromFileCheckBox4Sim.update();
                iSourceProcessFromFileCheckBox4Sim.setEnabled(false);
                iSourceProcessCombo4Sim.setEnabled(false);
                iDestinationProcessCombo4Sim.setEnabled(false);
                iRendIntCombo4Sim.setEnabled(false);
                iKMapping4Sim.setEnabled(false);
            } else if (iUseCS.equals("false")) { // Color Strategy is DISABLED
                iModel.setOption("ColorManagementForSimulation", "Profile");
                iCStratCombo4Sim.setEnabled(false);
                iCStratCombo4Sim.selecteDefaultStrategy();
                iModel.setOption(sUseSourceProfileFromFile, Boolean.TRUE);
                iSourceProcessFromFileCheckBox4Sim.update();
                iSourceProcessFromFileCheckBox4Sim.setEnabled(iEnableSrcForSimulation);
                iSourceProcessCombo4Sim.setEnabled(iEnableSrcForSimulation);
                if (iModel.getOption(sSimulationProfile).toString().equals("") && !iConfHasDestProf) { // no profile selected and none given by the configuration
                    iRendIntCombo4Sim.setEnabled(false);
                    iKMapping4Sim.setEnabled(false);
                } else { // destination profile is selected
                    iRendIntCombo4Sim.setEnabled(iEnableRendForSimulation);
                    if (!iIsWindowsPrinter) {
                        iKMapping4Sim.setEnabled(iEnableBlackMapForSimulation);
                    } else {
                        iKMapping4Sim.setEnabled(false);
                        iKMapping4Sim.setSelected(false);
                    }
                }
                iDestinationProcessCombo4Sim.setEnabled(! iConfHasDestProf && iEnableDestForSimulation);
            }
        }
    }

    /**
     * Listens to the "Color Strategy for Proofer" Check Box.
     */
    class UseColorStrategyForProoferListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;
            // Output version, without a source-from-file setting.
            String iUseCS = iModel.getOption(sUseColorStrategyForProofer).toString();
            if (iUseCS.equals("true")) { // Color Strategy is ENABLED
                setProfileOptionsForProofer();
                iModel.setOption("ColorManagementForProofer", "Strategy");
                iCStratCombo4Proof.setEnabled(iEnableColorStratForProofer);
                iSourceProcessCombo4Proof.setEnabled(false);
                iDestinationProcessCombo4Proof.setEnabled(false);
                iRendIntCombo4Proof.setEnabled(false);
                iKMapping4Proof.setEnabled(false);
            } else if (iUseCS.equals("false")) { // Color Strategy is DISABLED
                iModel.setOption("ColorManagementForProofer", "Profile");
                iCStratCombo4Proof.setEnabled(false);
                iCStratCombo4Proof.selecteDefaultStrategy();
                if (iModel.getOption(sDestinationProfileForProofer).toString().equals("") && !iConfHasDestProf) { // no profile selected and none given by the configuration
                    iRendIntCombo4Proof.setEnabled(false);
                    iKMapping4Proof.setEnabled(false);
                } else { // destination profile is selected
                    iRendIntCombo4Proof.setEnabled(iEnableRendForProofer);
                    if (!iIsWindowsPrinter) {
                        iKMapping4Proof.setEnabled(iEnableBlackMapForProofer);
                    } else {
                        iKMapping4Proof.setEnabled(false);
                        iKMapping4Proof.setSelected(false);
                    }
                }
                iDestinationProcessCombo4Proof.setEnabled(! iConfHasDestProf && iEnableDestForProofer);
            }
        }
    }

    /**
     * Listens to the "Color Strategy" Check Box.
     */
    class UseColorStrategyListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;
            // Also writes Use 1 or 2 and ColorManagement, and flips useSourceProfileFromFile as
            // the simulation listener does.
            String iUseCS = iModel.getOption("UseColorStrategy").toString();
            if (iUseCS.equals("true")) { // Color Strategy is ENABLED
                setProfileOptions();
                iModel.setOption("ColorManagement", "Strategy");
                iModel.setOption("Use", 1);
                iCStratCombo.setEnabled(iEnableColorStrat);
                iModel.setOption(sUseSourceProfileFromFile, Boolean.FALSE);
                iSourceProcessFromFileCheckBox.update();
                iSourceProcessFromFileCheckBox.setEnabled(false);
                iSourceProcessCombo.setEnabled(false);
                iDestinationProcessCombo.setEnabled(false);
                iRendIntCombo.setEnabled(false);
                iKMapping.setEnabled(false);
            } else if (iUseCS.equals("false")) { // Color Strategy is DISABLED
                iModel.setOption("ColorManagement", "Profile");
                iModel.setOption("Use", 2);
                iCStratCombo.setEnabled(false);
                iCStratCombo.selecteDefaultStrategy();
                iModel.setOption(sUseSourceProfileFromFile, Boolean.TRUE);
                iSourceProcessFromFileCheckBox.update();
                iSourceProcessFromFileCheckBox.setEnabled(iEnableSrc);
                iSourceProcessCombo.setEnabled(iEnableSrc);
                if (iModel.getOption("DestinationProfile").toString().equals("") && !iConfHasDestProf) { // no profile selected and none given by the configuration
                    iRendIntCombo.setEnabled(false);
                    iKMapping.setEnabled(false);
                } else { // destination profile is selected
                    iRendIntCombo.setEnabled(iEnableRend);
                    if (!iIsWindowsPrinter) {
                        iKMapping.setEnabled(iEnableBlackMap);
                    } else {
                        iKMapping.setEnabled(false);
                        iKMapping.setSelected(false);
                    }
                }
                iDestinationProcessCombo.setEnabled(! iConfHasDestProf && iEnableDest);
            }
        }
    }

    /**
     * Listens to the "Color Strategy for Simulation" combobox.
     */
    class ColorStrategyForSimulationListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;
            // Applies the simulation strategy each time its option changes.
            setcolorstratOptionsForSimulation();
        }
    }

    /**
     * Listens to the "Color Strategy for Proofer" combobox.
     */
    class ColorStrategyForProoferListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;
            // Applies the output strategy each time its option changes.
            setcolorstratOptionsForProofer();
        }
    }

    /**
     * Listens to the simulation profile combobox and enables the dependent components.
     */
    class ProfileForSimulationListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;
            try {
                // The output source combo displays SimulationProfile and is refreshed first, then
                // the target list is rebuilt from all proofer profiles; failures here are ignored
                // so the enabling below still runs.
                iSourceProcessCombo4Proof.update();

                Vector listCMYKProfileNames = iDestinationProcessCombo4Sim.getAllProoferProcs();
                iDestinationProcessCombo4Sim.setProcesses(listCMYKProfileNames);
                iDestinationProcessCombo4Sim.setProcList(5);

                iDestinationProcessCombo4Sim.update();
                iCStratCombo4Proof.update();
            } catch (Exception ex) {
            }
            String proofProfile = iModel.getOption(sSimulationProfile).toString();
            iModel.getOption(sSourceProfileForSimulation).toString();

            iRendIntCombo4Sim.Recall();
            iRendIntCombo4Sim.update();
            String iTemp = new String("");
            try {
                // Profile mode is recognised only when UseCMSForSimulation is true and
                // UseColorStrategyForSimulation false; any exception leaves the mode empty.
                if (iModel.getOption(sUseCMSForSimulation).toString().equals("true")
                        && iModel.getOption(sUseColorStrategyForSimulation).toString().equals("false")) {
                    // profile mode
                    iTemp = new String("2");
                }
            } catch (Exception ec) {
                iTemp = new String("");
            }
            CMS_TProxy iCMSServer = Finder.getCMSServer();
            // Intent and black mapping need both a non-empty profile and profile mode; otherwise
            // black mapping is also unchecked. Example: profile P1 in strategy mode disables both.
            if (proofProfile.equals("") || (! iTemp.equals("2"))) {
                iRendIntCombo4Sim.setEnabled(false);
                iKMapping4Sim.setEnabled(false);
                iKMapping4Sim.setSelected(false);
            } else {
                iRendIntCombo4Sim.setEnabled(iEnableRendForSimulation);
                if (!iIsWindowsPrinter) {
                    iKMapping4Sim.setEnabled(iEnableBlackMapForSimulation);
                } else {
                    iKMapping4Sim.setEnabled(false);
                    iKMapping4Sim.setSelected(false);
                }
            }

            try {
                // IsICCProcess returning 1 turns black mapping off and unchecked; a failure of the
                // call leaves the state set above.
                if (iCMSServer.IsICCProcess(proofProfile).intValue() == 1) { // ICC Process
                    // no black mapping for ICC profiles
                    iKMapping4Sim.setEnabled(false);
                    iKMapping4Sim.setSelected(false);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Listens to the proofer destination profile combobox and enables the dependent components.
     */
    class ProfileForProoferListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;

            // Output version, keyed on DestinationProfileForProofer and the proofer flags and
            // option names.
            String proofProfile = iModel.getOption(sDestinationProfileForProofer).toString();
            iModel.getOption(sSimulationProfile).toString();

            iRendIntCombo4Proof.Recall();
            iRendIntCombo4Proof.update();
            String iTemp = new String("");
            try {
                if (iModel.getOption(sUseCMSForProofer).toString().equals("true")
                        && iModel.getOption(sUseColorStrategyForProofer).toString().equals("false")) {
                    // profile mode
                    iTemp = new String("2");
                }
            } catch (Exception ec) {
                iTemp = new String("");
            }
            CMS_TProxy iCMSServer = Finder.getCMSServer();
            if (proofProfile.equals("") || (! iTemp.equals("2"))) {
                iRendIntCombo4Proof.setEnabled(false);
                iKMapping4Proof.setEnabled(false);
                iKMapping4Proof.setSelected(false);
            } else {
                iRendIntCombo4Proof.setEnabled(iEnableRendForProofer);
                if (!iIsWindowsPrinter) {
                    iKMapping4Proof.setEnabled(iEnableBlackMapForProofer);
                } else {
                    iKMapping4Proof.setEnabled(false);
                    iKMapping4Proof.setSelected(false);
                }
            }
            try {
                if (iCMSServer.IsICCProcess(proofProfile).intValue() == 1) { // ICC Process
                    // no black mapping for ICC profiles
                    iKMapping4Proof.setEnabled(false);
                    iKMapping4Proof.setSelected(false);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Listens to the destination profile combobox and enables the dependent components.
     */
    class ProfileListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;
            // Single-step version; profile mode is read from the Use option, compared as the
            // string 2.
            String proofProfile = iModel.getOption("DestinationProfile").toString();
            iModel.getOption("SourceProfile").toString();

            iRendIntCombo.update();

            String iTemp;
            try {
                iTemp = iModel.getOption("Use").toString();
            } catch (Exception ec) {
                iTemp = new String("");
            }
            CMS_TProxy iCMSServer = Finder.getCMSServer();
            if (proofProfile.equals("") || (! iTemp.equals("2"))) {
                iRendIntCombo.setEnabled(false);
                iKMapping.setEnabled(false);
                iKMapping.setSelected(false);
            } else {
                iRendIntCombo.setEnabled(iEnableRend);
                if (!iIsWindowsPrinter) {
                    iKMapping.setEnabled(iEnableBlackMap);
                } else {
                    iKMapping.setEnabled(false);
                    iKMapping.setSelected(false);
                }
            }
            try {
                if (iCMSServer.IsICCProcess(proofProfile).intValue() == 1) { // ICC Process
                    // no black mapping for ICC profiles
                    iKMapping.setEnabled(false);
                    iKMapping.setSelected(false);
                }
            } catch (Exception ex) {
            }
        }
    }

    /** 
     * Listener for the Composite option.
     */
    class CompositeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            // Composite is read as a BG_TUInt32; a null or differently typed value makes this
            // handler throw.
            if (((BG_TUInt32) iModel.getOption("Composite")).intValue() == 1) {
                iSimulationCheckBox.setEnabled(true);
                iUseCombo.setEnabled(iEnableUse);
                iCMSCheckBox.setEnabled(iEnableUse);
                iCStratCheckBox.setEnabled(iEnableUseColorStrat);
                iCMSCheckBox4Sim.setEnabled(iEnableUseForSimulation);
                iCStratCheckBox4Sim.setEnabled(iEnableUseColorStratForSimulation);
                iCMSCheckBox4Proof.setEnabled(iEnableUseForProofer);
                iCStratCheckBox4Proof.setEnabled(iEnableUseColorStratForProofer);
                update();
            } else {
                iSimulationCheckBox.setEnabled(false);
            }

            iUseCombo.setEnabled(false);
            iCMSCheckBox.setEnabled(false);
            iCStratCheckBox.setEnabled(false);
            iCMSCheckBox4Sim.setEnabled(false);
            iCStratCheckBox4Sim.setEnabled(false);
            iCStratCheckBox4Proof.setEnabled(false);
            update();
        }
    }

    /**
     * Listens to the Mono property that signals a monochrome device.
     */
    class ExpGenPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;

            // Mono 0 means colour: the simulation checkbox and all controls return within their
            // flags and each step's mode is recomputed. Any other value disables everything and
            // resets the selections to first entries.
            if (e.getPropertyName().equals("Mono")) {
                if (iModel.getOption("Mono").toString().equals("0")) {
                    iSimulationCheckBox.setEnabled(true);
                    setEnabledAll(true);
                    setEnblingCorrect();
                    setEnabledAllwithSimulation(true);
                    setEnblingCorrectForSimulation();
                    setEnblingCorrectForProofer();
                } else {
                    iSimulationCheckBox.setEnabled(false);
                    setEnabledAll(false);
                    initColorManagement();
                    setEnabledAllwithSimulation(false);
                    initColorManagementWithSimulation();
                }
            }
        }
    }

    class ConfListener implements PropertyChangeListener {
        /**
         * This to be called when the iModel fires a Conf or ColorStrategy change.
         * @param e an event info container. 事件信息容器
         */
        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName()))
                return;

            // Conf branch: a Driver Greyscale of 1 disables both panels; a missing entry throws,
            // and the outer catch leaves the panel as it was.
            if (e.getPropertyName().equals("Conf")) {

                Hashtable infoOfConfig = null;
                try {
                    infoOfConfig = iModel.getInfoForConfig(iModel.getOption("Conf").toString());

                    Integer iGreyscale = (Integer) infoOfConfig.get("Driver Greyscale");
                    if (iGreyscale.intValue() == 1) { // Monochrome driver
                        setEnabledAll(false);
                        setEnabledAllwithSimulation(false);
                    } else {

                        // For a colour configuration the previous source, intent, black mapping
                        // and strategy are reset before the new profile lists load.
                        iModel.setOption("SourceProfile", "");
                        iRendIntCombo.setSelectedIndex(0);
                        iKMapping.setSelected(false);
                        iModel.setOption("ColorStrategy", "none");
                        try {
                            // An empty ProoferProfile clears DestinationProfile; a windows printer
                            // output type locks black mapping and sets iIsWindowsPrinter for later
                            // recomputes. Failures here are ignored.
                            if (infoOfConfig.get(sProoferProfile).toString().equals("")) {
                                iModel.setOption("DestinationProfile", "");
                            }
                            // no black mapping for windows printers
                            if (infoOfConfig.get("OutputType") != null
                                    && infoOfConfig.get("OutputType").toString().toLowerCase().equals("windows printer")) {
                                iKMapping.setEnabled(false);
                                iIsWindowsPrinter = true;
                            } else {
                                iIsWindowsPrinter = false;
                            }
                        } catch (Exception e1) {
                        }
                        // The profile lists and iConfHasDestProf must be set before the three mode
                        // recomputes, which read both.
                        setProfiles();
                        setProfilesForSimulation();
                        setProfilesForProofer();
                        setEnblingCorrect();
                        setEnblingCorrectForSimulation();
                        setEnblingCorrectForProofer();
                    }
                } catch (Exception e1) {
                }
            }
            // ColorStrategy branch: a real strategy is applied to all three steps, though the
            // simulation and output versions read their own strategy options; non-strategy names
            // clear the single-step profiles and black mapping and refresh those controls.
            if (e.getPropertyName().equals("ColorStrategy")) {
                String checkedMapping = iModel.getOption("ColorStrategy").toString();
                if (!checkedMapping.toLowerCase().equals("preview") && !checkedMapping.toLowerCase().equals("linear") && !checkedMapping.toLowerCase().equals("none") && !checkedMapping.toLowerCase().equals("")
                        && (!SmartName.ContainsTemplates(checkedMapping))) {
                    setcolorstratOptions();
                    setcolorstratOptionsForSimulation();
                    setcolorstratOptionsForProofer();
                } else {
                    // no real strategy: reset the profiles
                    selectDestProf("");
                    selectScrProf("");
                    iModel.setOption("KMapping", false);
                    //refresh
                    iSourceProcessCombo.update();
                    iDestinationProcessCombo.update();
                    iKMapping.update();
                    iRendIntCombo.update();
                }

            }
        }
    }

}
