package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox_SNenabled;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Colour management simulation panel. Holds the license checks for destination
 * profiles and colour strategies, and the grid layouts that place the panel
 * components with and without simulation.
 */
public class FRPProof_TColorMgtSimPanel extends JPanel {

	private FRPProof_IOptionsModel iModel;

	private TGC_TLabelFieldCardLayout iCStratCheckBoxPanel, iCStratCheckBoxPanel4Sim, iCStratCheckBoxPanel4Proof;
	private BG_TInfoPane iCStratComboWithInfoPanel, iCStratComboWithInfoPanel4Sim;
	private TGC_TLabelFieldCardLayout iSourceProcessFromFilePanel, iSourceProcessFromFilePanel4Sim;
	private TGC_TLabelFieldCardLayout iSourceProcessPanel, iSourceProcessPanel4Sim;
	private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo;
	private TGC_TLabelFieldCardLayout iDestinationProcessPanel, iDestinationProcessPanel4Sim, iDestinationProcessPanel4Proof;
	private TGC_TLabelFieldCardLayout iRendIntPanel, iRendIntPanel4Sim, iRendIntPanel4Proof;
	private TGC_TLabelFieldCardLayout iKMappingPanel, iKMappingPanel4Proof;
	private TGC_TCheckBox iErrorUnregisteredCheckBox;
	private JLabel iUnregisteredInfo;
	private BG_TInfoPane iCStratComboWithInfoPanel4Proof;

	private JButton iMCButton4Sim;

	private TGC_TCheckBox iErrorUnregisteredCheckBox4sim;

	private JLabel iUnregisteredInfo4sim;

	private TGC_TLabelFieldCardLayout iKMappingPanel4Sim;

	private boolean iWarnedAboutProfile;

	private TGC_TLabel iSource, iDestination, iRend;
	private TGC_TLabel iSource2, iDestination2, iRend2;
	private TGC_TLabel iDestination3, iRend3;
	private TGC_TLabel iNbr1, iNbr1sim, iNbr2sim;
	private TGC_TLabel iBlack, iBlack4Sim, iBlack4Proof;

	/**
	 * Maps a class name to the Boolean mask read by ignoreEvent.
	 */
	private Hashtable iEvents;
	
	/**
	 * While false, layoutonPanel adds only the panel without simulation.
	 */
	private boolean iSimulationInitialized=false;

	private JPanel iPanelWithoutSimulation, iPanelWithSimulation;
	
	/**
	 * Recognized values are MULTICHANNEL, CMYK and NOCMS. A null value throws in both license
	 * checks.
	 */
	protected String iCMSLicense="MULTICHANNEL";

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

		// Only MULTICHANNEL, CMYK and NOCMS are recognized, and any other value rejects every
		// profile without a warning. Both recognized branches check the same combo list and differ
		// only in the warning text.
		if(iCMSLicense.equals("MULTICHANNEL") || iCMSLicense.equals("CMYK")){
			/**
			 * We have a valid license, validate if the current profile is available in the destination
			 * profile selection combo box
			 */
			Vector profiles = iDestinationProcessCombo.getProcList();
			for(int i=0; i < profiles.size(); i++){
				if(profiles.elementAt(i).equals(profile)){
					return true;
				}
			}
			// The flag is set before warning and is shared by both license branches, so only the
			// first rejected profile per panel is reported. Later rejections return false
			// silently.
			if(!iWarnedAboutProfile){
				iWarnedAboutProfile = true;
				// Any context other than "queue" gets the job parameter text. Context is read only
				// when the profile is missing from the list.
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
				// Any failure here, from a missing option to a value that is not an Integer, falls
				// back to 7 ink channels for MULTICHANNEL and 4 for CMYK. A null result does not
				// throw here, so it skips that fallback.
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
				// A null inkChannels or a null cmsServer fails inside this try, so those cases,
				// like any server error, end in false after the stack trace is printed.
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
	 * Returns true only when className maps to Boolean.FALSE, so unmapped names and TRUE are not
	 * ignored. A null className throws from Hashtable.get, and a non-Boolean value throws
	 * ClassCastException.
	 */
	private boolean ignoreEvent(String className){
		final Boolean mask = (Boolean)iEvents.get(className);
		if (mask == null) return false;
		if(mask.booleanValue()) return false;
		return true;
	}

	/**
	 * Builds iPanelWithoutSimulation with the title in row 0, source in rows 1 and 2, destination
	 * in row 3, rendering intent, black preservation and K mapping in row 4, and the unregistered
	 * option in row 5. Every placed component must already exist, since adding null throws.
	 */
	private void layoutonPanelWithoutSimulation() {

		/**
		 * PANEL WITHOUT SIMULATION
		 */
		iPanelWithoutSimulation = new JPanel();
		iPanelWithoutSimulation.setOpaque(false);
		GridBagLayout gridbag1 = new GridBagLayout();
		iPanelWithoutSimulation.setLayout(gridbag1);
		// One constraints object is reused for every component, and each setting carries over
		// until changed. For example, the rendering intent panel keeps gridwidth 1 from its label.
		GridBagConstraints c1 = new GridBagConstraints();
		c1.insets = new Insets(3,0,3,0);
		c1.fill = GridBagConstraints.NONE;
		c1.anchor = GridBagConstraints.NORTHWEST;
		c1.gridwidth = 1;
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
		c1.gridwidth = 4;
		gridbag1.setConstraints(iCStratComboWithInfoPanel, c1);
		iPanelWithoutSimulation.add(iCStratComboWithInfoPanel);

		/**
		 * Add Source settings
		 */
		c1.gridx = 1;
		c1.gridy = 1;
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
		gridbag1.setConstraints(iRendIntPanel, c1);
		iPanelWithoutSimulation.add(iRendIntPanel);

		/**
		 * Black preservation
		 */
		c1.gridx = 3;
		c1.gridy = 4;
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
		
		JLabel headerFiller = new JLabel();
		c1.gridx = 5;
		c1.gridy = 4;
		// With weightx 100 against 1, this column and the one at gridx 20 take almost all spare
		// width, so columns 1 to 4 keep their preferred widths.
		c1.weightx = 100;
		c1.weighty = 0;
		c1.fill = GridBagConstraints.HORIZONTAL;
		gridbag1.setConstraints(headerFiller, c1);
		iPanelWithoutSimulation.add(headerFiller);

		JPanel unRegisteredPanel = new JPanel();
		unRegisteredPanel.setOpaque(false);
		unRegisteredPanel.setLayout(new BoxLayout(unRegisteredPanel, BoxLayout.LINE_AXIS));
		/**
		 * Check box for allowing unregistered profiles
		 */
		unRegisteredPanel.add(iErrorUnregisteredCheckBox);
		// Puts a 15-pixel gap between the check box and its label.
		unRegisteredPanel.add(Box.createHorizontalStrut(15));
		/**
		 * Label to describe the check box
		 */
		unRegisteredPanel.add(iUnregisteredInfo);

		c1.gridx = 1;
		c1.gridy = 5;
		c1.weightx = 1;
		c1.weighty = 1;
		// Resets fill after the header filler so the unregistered row is not stretched. Its
		// weighty of 1 is small next to the 100 on the bottom filler.
		c1.fill = GridBagConstraints.NONE;
		c1.gridwidth = 5;
		gridbag1.setConstraints(unRegisteredPanel, c1);
		iPanelWithoutSimulation.add(unRegisteredPanel);

		JLabel fillerRight = new JLabel();
		c1.gridx = 0;
		// Row 10 with weighty 100 takes the spare height, keeping rows 0 to 5 at the top. Empty
		// rows 6 to 9 collapse to zero height. Gridwidth 5 still carries over from the row above.
		c1.gridy = 10;
		c1.insets = new Insets(0,0,0,0);
		c1.weightx = 0.0;
		c1.weighty = 100;
		c1.fill = GridBagConstraints.BOTH;
		gridbag1.setConstraints(fillerRight, c1);
		iPanelWithoutSimulation.add(fillerRight);

		JLabel fillerFront = new JLabel();
		// Column 20 takes spare width, and the empty columns in between collapse.
		c1.gridx = 20;
		c1.gridy = 0;
		c1.weightx = 100;
		c1.weighty = 0;
		c1.fill = GridBagConstraints.BOTH;
		gridbag1.setConstraints(fillerFront, c1);
		iPanelWithoutSimulation.add(fillerFront);
	}

	/**
	 * Builds iPanelWithSimulation with the simulation section in rows 0 to 5, a separator in row 6
	 * and the proof section in rows 7 to 9.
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
		// Spans 5 columns here against 4 without simulation, because row 4 of this panel puts
		// iMCButton4Sim in column 5.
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
		// Negative left insets pull the black preservation label 40 pixels, the K mapping panel
		// 110 and the button 100 into the space of the cells to their left.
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
		// weighty stays 0 in this panel until the bottom filler.
		c2.insets = new Insets(0,0,0,0);
		gridbag2.setConstraints(unRegisteredPanel4Sim, c2);
		iPanelWithSimulation.add(unRegisteredPanel4Sim);
		
		JSeparator sep = new JSeparator();
		c2.gridx = 1;
		c2.gridy = 6;
		c2.gridwidth = 5;
		c2.insets = new Insets(5,5,5,5);
		// Because c2 is not reset until the bottom filler, fill stays HORIZONTAL for every proof
		// component in rows 7 to 9. setConstraints keeps a copy, so each component holds the
		// values current when it was added.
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



		JLabel fillerRight2 = new JLabel();
		c2.gridx = 0;
		// Row 11 with weighty 100 pushes all rows up, and row 10 stays empty.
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
	 * removeAll comes first so repeated calls do not stack the panels. Both layout methods must
	 * have run before this, since the panel fields are added directly. The simulation panel is
	 * shown only once iSimulationInitialized is true.
	 */
	private void layoutonPanel(){
		removeAll();
		// A BoxLayout is bound to the container it is given, so one is created for this panel.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(iPanelWithoutSimulation);
		if(iSimulationInitialized){
			add(iPanelWithSimulation);
		}
	}
}
