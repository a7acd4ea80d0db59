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

/*
 * Panel with the colour management options for proofing; the simulation
 * controls are created on demand by InitForSimulation().
 */
public class FRPProof_TColorMgtSimPanel extends JPanel {

	// Updates the simulation colour strategy options when the strategy changes
	class ColorStrategyForSimulationListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// When ignoreEvent reports this property name, the handler returns before any update,
			// so neither the options nor the MC button change.
			if (FRPProof_TColorMgtSimPanel.this.ignoreEvent(event.getPropertyName()))
				return;
			FRPProof_TColorMgtSimPanel.this.setcolorstratOptionsForSimulation();
			// This runs after the simulation strategy options are refreshed. Only the simulation
			// listener updates the button.
			FRPProof_TColorMgtSimPanel.this.setMCButtonEnabled();
		}
	}

	// Updates the proofer colour strategy options when the strategy changes
	class ColorStrategyForProoferListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (FRPProof_TColorMgtSimPanel.this.ignoreEvent(event.getPropertyName()))
				return;
			// Unlike the simulation listener, this refreshes the options only and leaves the MC
			// button alone.
			FRPProof_TColorMgtSimPanel.this.setcolorstratOptionsForProofer();
		}
	}

	private static final long serialVersionUID = 1L;

	private FRPProof_IOptionsModel iModel;
	private TGC_TOptionSource iDispatcherIcon;
	
	private TGC_TCheckBox    iCStratCheckBox;
	private TGC_TLabelFieldCardLayout iCStratCheckBoxPanel;
	private TGC_TColorStrategyComboBox_SNenabled iCStratCombo;
	private TGC_TLabelFieldCardLayout iCStratComboPanel;
	private BG_TInfoPane             iCStratComboWithInfoPanel;
	private TGC_TCheckBox    iSourceProcessFromFileCheckBox;
	private TGC_TLabelFieldCardLayout iSourceProcessFromFilePanel;
	private TGC_TProcessComboBox_SNenabled     iSourceProcessCombo;
	private TGC_TLabelFieldCardLayout iSourceProcessPanel;
	private TGC_TProcessComboBox_SNenabled     iDestinationProcessCombo;
	private TGC_TLabelFieldCardLayout iDestinationProcessPanel;
	private FRPProof_TRenderingIntentCombo   iRendIntCombo;
	private TGC_TLabelFieldCardLayout iRendIntPanel;
	private TGC_TComboBox    iKMappingCombo;
	private TGC_TLabelFieldCardLayout iKMappingPanel;
	private JButton            iMCButton;
	private TGC_TCheckBox    iErrorUnregisteredCheckBox;
	private JLabel           iUnregisteredInfo;

	private TGC_TCheckBox    iCStratCheckBox4Sim;
	private TGC_TLabelFieldCardLayout iCStratCheckBoxPanel4Sim;
	private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Sim;
	private TGC_TLabelFieldCardLayout iCStratComboPanel4Sim;
	private BG_TInfoPane             iCStratComboWithInfoPanel4Sim;
	private TGC_TCheckBox    iSourceProcessFromFileCheckBox4Sim;
	private TGC_TLabelFieldCardLayout iSourceProcessFromFilePanel4Sim;
	private TGC_TProcessComboBox_SNenabled     iSourceProcessCombo4Sim;
	private TGC_TLabelFieldCardLayout iSourceProcessPanel4Sim;
	private TGC_TProcessComboBox_SNenabled     iDestinationProcessCombo4Sim;
	private TGC_TLabelFieldCardLayout iDestinationProcessPanel4Sim;
	private FRPProof_TRenderingIntentCombo   iRendIntCombo4Sim;
	private TGC_TLabelFieldCardLayout iRendIntPanel4Sim;
	private TGC_TComboBox    iKMappingCombo4Sim;
	private TGC_TLabelFieldCardLayout iKMappingPanel4Sim;
	private JButton            iMCButton4Sim;
	private TGC_TCheckBox    iErrorUnregisteredCheckBox4sim;
	private JLabel           iUnregisteredInfo4sim;

	private TGC_TCheckBox    iCStratCheckBox4Proof;
	private TGC_TLabelFieldCardLayout iCStratCheckBoxPanel4Proof;
	private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Proof;
	private TGC_TLabelFieldCardLayout iCStratComboPanel4Proof;
	private BG_TInfoPane             iCStratComboWithInfoPanel4Proof;
	private TGC_TProcessComboBox_SNenabled     iDestinationProcessCombo4Proof;
	private TGC_TLabelFieldCardLayout iDestinationProcessPanel4Proof;
	private FRPProof_TRenderingIntentCombo   iRendIntCombo4Proof;
	private TGC_TLabelFieldCardLayout iRendIntPanel4Proof;
	private TGC_TComboBox    iKMappingCombo4Proof;
	private TGC_TLabelFieldCardLayout iKMappingPanel4Proof;
	private JButton            iMCButton4Proof;
	private FRPPROOF_TOutputInksDialog            iMCPanel;

	private CMS_TProxy       iCMSProxy;
	
	private boolean          iWarnedAboutProfile;

	private TGC_TLabel iSource, iDestination, iRend, iSource2, iDestination2, iRend2, iDestination3, iRend3;
	private TGC_TLabel iNbr1, iNbr1sim, iNbr2sim; 
	private TGC_TLabel iBlack, iBlack4Sim, iBlack4Proof;
	
	/**
	 * These strings are model property names, and components and listeners must use them exactly,
	 * including case. sUseSourceProfileFromFile starts with a lower-case letter.
	 */
	private static final String sProoferProfile                = "ProoferProfile";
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
		
	private Boolean iIsWindowsPrinter;
	private Boolean iConfHasDestProf;
	private int               iDefaultNumberOfOutputInks;
	private Hashtable<Object, Boolean>         iEvents;
	
	protected String iCMSLicense = "MULTICHANNEL";
	
	public static int AllStrategies = -1;
	
	private boolean iAllEnabled;
	private boolean iSimulationInitialized = false;
	private JPanel iPanelWithoutSimulation;
	private JPanel iPanelWithSimulation;

	/**
	 * Creates the non-simulation controls, registers the model listeners they need, and lays them
	 * out. The simulation and proofer controls stay null until InitForSimulation runs.
	 */
	public FRPProof_TColorMgtSimPanel(FRPProof_IOptionsModel aModel) {
		super();

		// Set up localization
		Loc.addDatabase("FRPProof");

		iModel = aModel;
		// Starts at 4 output inks.
		iDefaultNumberOfOutputInks = 4;
		iCMSLicense = "MULTICHANNEL";
		
		// No profile warning has been given yet for this panel.
		iWarnedAboutProfile = false;
		iAllEnabled = true;
		
		/*
		 * Set up option components.
		 */

		Vector values = new Vector();
		// Values and display strings are paired by index: false shows as "No", true as "Yes".
		// Reordering one list without the other swaps the meaning.
		values.addElement(false);
		values.addElement(true);
		String[] dispValues = {"No", "Yes"};

		// Each property listened to here is first passed to setFireEvent(name, true).
		// "DestinationProfile" and "Mono" below get listeners without that call.
		iModel.setFireEvent(sUseSimulation, true);
		iModel.addPropertyChangeListener(sUseSimulation, new UseSimulationListener());
		
		iCStratCheckBox = new TGC_TCheckBox(iModel.getMergeModel(),Loc.translate("frpproof.output.caption.COLORSTRAT"),    // use color strategy?
											"UseColorStrategy",false);

		// Only this strategy combo gets iCMSLicense ("MULTICHANNEL"). The simulation and proofer
		// strategy combos are given "NO" instead.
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
		iMCButton.addActionListener(new ButtonListener());

		iErrorUnregisteredCheckBox = new TGC_TCheckBox(iModel.getMergeModel(), Loc.translate("frpproof.output.caption.ErrorUnregistered"), "ErrorUnregistered");
		// Both unregistered-error checkboxes use the "ErrorUnregistered" property, so the two
		// layouts show and change the same setting.
		iErrorUnregisteredCheckBox4sim = new TGC_TCheckBox(iModel.getMergeModel(), Loc.translate("frpproof.output.caption.ErrorUnregistered"), "ErrorUnregistered");

		String info = Loc.translate("frpproof.output.caption.UnregisteredInfo");
		iUnregisteredInfo = new JLabel(info, new BG_TImageIcon("get_info_small"), JLabel.LEFT);
		iUnregisteredInfo4sim = new JLabel(info, new BG_TImageIcon("get_info_small"), JLabel.LEFT);

		iModel.setFireEvent("UseCMS", true);
		iModel.addPropertyChangeListener("UseCMS", new UseCMSListener());

		iModel.setFireEvent("UseColorStrategy", true);
		iModel.addPropertyChangeListener("UseColorStrategy", new UseColorStrategyListener());
		
		iModel.addPropertyChangeListener("DestinationProfile", new ProfileListener());		

		// Color strategy update
		iModel.setFireEvent("ColorStrategy", true);
		ConfListener confListener = new ConfListener();
		// One ConfListener instance handles both "Conf" and "ColorStrategy" changes.
		iModel.addPropertyChangeListener("Conf", confListener);
		iModel.addPropertyChangeListener("ColorStrategy", confListener);
		
		ExpGenPropertyChangeListener expGenListener= new ExpGenPropertyChangeListener();
		iModel.addPropertyChangeListener("Mono", expGenListener);

		// Both flags start false and are boxed Boolean values.
		iIsWindowsPrinter = false;
		iConfHasDestProf = false;
		
		/*
		 * Set up layout components
		 */
		// without MC simulation
		iCStratCheckBoxPanel = new TGC_TLabelFieldCardLayout(iCStratCheckBox);
		iCStratComboPanel = new TGC_TLabelFieldCardLayout(iCStratCombo);
		iCStratComboWithInfoPanel = new BG_TInfoPane(iCStratComboPanel, Loc.translate("frpproof.output.info.COLORSTRAT"));
		iSourceProcessFromFilePanel = new TGC_TLabelFieldCardLayout(iSourceProcessFromFileCheckBox);
		iSourceProcessPanel = new TGC_TLabelFieldCardLayout(iSourceProcessCombo); // source color profile
		iDestinationProcessPanel = new TGC_TLabelFieldCardLayout(iDestinationProcessCombo); // destination color profile
		iRendIntPanel = new TGC_TLabelFieldCardLayout(iRendIntCombo); // rendering intent
		iKMappingPanel = new TGC_TLabelFieldCardLayout(iKMappingCombo); // k-mapping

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

		// The CMS proxy is looked up once per panel and kept for later use.
		iCMSProxy = Finder.getCMSServer();

		// the layout for the simulation section is done dynamically when we call InitForSimulation
		layoutonPanelWithoutSimulation();
		setSizesObjsWithoutSimulation();
	
		iSource.setLabelFor(iSourceProcessCombo);
		iDestination.setLabelFor(iDestinationProcessCombo);
		iRend.setLabelFor(iRendIntCombo);
		iBlack.setLabelFor(iKMappingCombo);

		layoutonPanel();

		setOpaque(false);
	}



	/**
	 * Creates the simulation and proofer controls, registers their model listeners, and adds the
	 * simulation layout to the panel.
	 */
	protected void InitForSimulation() {
		// Runs once per panel. A second call returns here, so it neither rebuilds the simulation
		// and proofer controls nor registers a second set of model listeners. The flag is set only
		// near the end, so if an earlier step throws, the next call starts over and adds every
		// listener again.
		if(iSimulationInitialized)
		return;
		
		// This is the same false/true and "No"/"Yes" pairing as in the constructor, here used by
		// the simulation and proofer K-mapping combos.
		Vector values = new Vector();
		values.addElement(false);
		values.addElement(true);
		String[] dispValues = {"No", "Yes"};		
		
		iCStratCheckBox4Sim = new TGC_TCheckBox(iModel.getMergeModel(),Loc.translate("frpproof.output.caption.COLORSTRAT"),    // use color strategy?
										sUseColorStrategyForSimulation,false);
		iCStratCheckBox4Sim.setDisplayName(Loc.translate("frpproof.output.displayName.startegyCheckBox4sim"));

		iCStratCombo4Sim = new TGC_TColorStrategyComboBox_SNenabled(sColorStrategyForSimulation, iModel.getMergeModel(), "NO", null);
		iCStratCombo4Sim.setDisplayName(Loc.translate("frpproof.output.displayName.startegyComboBox4sim"));

		// This is bound to the same model property, sUseSourceProfileFromFile, as the checkbox in
		// the non-simulation layout. Both checkboxes edit one value on the merge model.
		iSourceProcessFromFileCheckBox4Sim = new TGC_TCheckBox(iModel.getMergeModel(),Loc.translate("frpproof.output.caption.UseDocProfile"),           // use source color profile
										sUseSourceProfileFromFile,false);

		iSourceProcessCombo4Sim = new TGC_TProcessComboBox_SNenabled(sSourceProfileForSimulation, iModel.getMergeModel(), null, true);  // exclude system profiles from source color profiles dialog

		iDestinationProcessCombo4Sim = new TGC_TProcessComboBox_SNenabled(sSimulationProfile, iModel.getMergeModel(), null, true);              // exclude system profiles from destination color profiles dialog  
		
		// Each rendering-intent combo gets its own intent property and the profile property it
		// goes with: simulation intent with sSimulationProfile, proofer intent with
		// sDestinationProfileForProofer. The single-argument form above uses neither key.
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
	
		// The flag is set after all listeners and card panels exist but before labels and layout.
		// Everything below still runs on the first call only.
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
		// Sizes are set right after the simulation layout is built, before layoutonPanel places
		// the panels.
		setSizesObjsWithSimulation();

		layoutonPanel();
		
	} // InitForSimulation
	
	/**
	 * Sets iCMSLicense to "MULTICHANNEL", the same value the field and the constructor use. It
	 * returns nothing.
	 */
	protected void getCMSLicense() {
		iCMSLicense = "MULTICHANNEL";
	}
} // _TColorMgtSimPanel
