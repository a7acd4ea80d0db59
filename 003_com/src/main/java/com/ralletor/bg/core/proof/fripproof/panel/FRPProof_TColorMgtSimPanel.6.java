package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TColorStrategyComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox_SNenabled;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel that enables and fills the colour management, simulation and proofer option controls from
 * iModel. The "Use" option picks the mode: 0 is off, 1 is strategy-driven and 2 is manual
 * profiles.
 */
public class FRPProof_TColorMgtSimPanel extends JPanel{

	private FRPProof_IOptionsModel iModel;

	private TGC_TCheckBox iCStratCheckBox;
	private TGC_TColorStrategyComboBox_SNenabled iCStratCombo;
	private BG_TInfoPane iCStratComboWithInfoPanel;
	private TGC_TCheckBox iSourceProcessFromFileCheckBox;
	private TGC_TProcessComboBox_SNenabled iSourceProcessCombo;
	private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo;
	private FRPProof_TRenderingIntentCombo iRendIntCombo;
	private TGC_TComboBox iKMappingCombo;
	private TGC_TCheckBox iErrorUnregisteredCheckBox;
	private JLabel iUnregisteredInfo;

	private TGC_TCheckBox iSourceProcessFromFileCheckBox4Sim;
	private TGC_TProcessComboBox_SNenabled iSourceProcessCombo4Sim;
	private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo4Sim;
	private FRPProof_TRenderingIntentCombo iRendIntCombo4Sim;
	private TGC_TComboBox iKMappingCombo4Sim;

	private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Proof;
	private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo4Proof;
	private FRPProof_TRenderingIntentCombo iRendIntCombo4Proof;
	private TGC_TComboBox iKMappingCombo4Proof;

	private CMS_TProxy iCMSProxy;
	private TGC_TLabel iSource;
	private TGC_TLabel iDestination;
	private TGC_TLabel iRend;
	private TGC_TLabel iSource2;
	private TGC_TLabel iDestination2;
	private TGC_TLabel iRend2;
	private TGC_TLabel iDestination3;
	private TGC_TLabel iRend3;
	private TGC_TLabel iNbr1;
	private TGC_TLabel iBlack;
	private TGC_TLabel iBlack4Sim;
	private TGC_TLabel iBlack4Proof;
	private Boolean iIsWindowsPrinter;
	private Boolean iConfHasDestProf;
	private int iDefaultNumberOfOutputInks;
	private boolean iAllEnabled;
	
	
	/**
	 * Sets enabled states from "Use". Values other than "0", "1" and "2" leave only the four
	 * controls enabled just above. In mode 2 the destination state reads iConfHasDestProf, so
	 * setProfilesForProofer must run first for that flag to match the current configuration.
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
			// A missing option (null toString) or any lookup failure is treated as mode 0, with
			// everything disabled.
			result = new String("0");
		}

		// Mode 0 resets the profiles and returns the strategy combo to its default before
		// disabling every control.
		if (result.equals("0")) {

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

			// Mode 1 lets the strategy decide the profiles. setcolorstratOptions fills them, and
			// the manual profile controls stay disabled.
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
			// Mode 2 is manual. The strategy combo is forced back to its default and disabled,
			// while its check box stays enabled.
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
			
			// Rendering intent and black mapping only make sense once a destination exists, either
			// in the options or in the configuration.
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
				// Black mapping is not offered for a Windows printer. KMapping is forced to false
				// and the combo is refreshed from the model so the display matches.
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
			// A proofer profile in the configuration fixes the destination, so the user may not
			// change it.
			iDestination.setEnabled(!iConfHasDestProf);
			iDestinationProcessCombo.setEnabled(!iConfHasDestProf);
		}
	}

	/**
	 * Copies the profiles, rendering intent and black mapping of the selected strategy into the
	 * model, then locks those controls.
	 */
	public void setcolorstratOptions() {
		String key = "ColorStrategy";
		try {

			// Lookup of the color stratgy name, key = "ColorStrategy"
			String csName = iModel.getOption(key).toString();

			// Names are compared case-insensitively. Preview, linear, none, empty and template
			// names are not looked up, and the profile options are reset instead.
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
					if (vct == null) {
						Msg.error(this, Loc.translate("frpproof.output.error.NoColorStratInfo"), new Object[0]);
					} else {

						// GetOutputInfoForStrategy result layout: element 0 is the source profile,
						// 4 the destination, 8 the rendering intent id as BG_TUInt32, and 9 the
						// black mapping as Boolean. A shorter vector or another type at 8 or 9
						// throws, and the catch below blanks both profiles.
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
						// The Recall/update pair runs once after the profiles change and again
						// after RenderingIntent is written, so the combo is refreshed against the
						// model at both steps.
						iRendIntCombo.update();
						
						// setting the rendering intent name
						String rendIntName = iCMSProxy.TCMS_MatchId2MatchName(((BG_TUInt32) vct.elementAt(8)).intValue());
						iModel.setOption("RenderingIntent", rendIntName); // key = 8
						iRendIntCombo.Recall(); // update
						iRendIntCombo.update(); // update												
						
						// setting the black mapping
						Boolean whitePointSim = (Boolean) vct.elementAt(9);
						// A null element 9 is stored as null, because the cast does not reject it.
						iModel.setOption("KMapping", whitePointSim); // key = 9
						iKMappingCombo.update(); // update

						// The strategy now dictates every profile setting, so the manual controls
						// are disabled.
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
					// Any lookup or cast failure leaves the model with empty source and
					// destination profiles.
					iModel.setOption("SourceProfile", "");
					iModel.setOption("DestinationProfile", "");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}




	/**
	 * Same as setcolorstratOptions for the simulation strategy, writing the ...ForSimulation keys
	 * and the simulation controls.
	 */
	public void setcolorstratOptionsForSimulation() {

		String csName;
		try {

			// Lookup of the color stratgy name, key = "ColorStrategyForSimulation"
			if (iModel.getOption("ColorStrategyForSimulation") == null) {
				// An absent simulation strategy behaves like "none" and resets the simulation
				// profiles.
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
						// The list is narrowed to proofer processes before SimulationProfile is
						// written. update() is called again afterwards so the new value is matched
						// against the narrowed list.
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
						// This writes the same "RenderingIntent" key as setcolorstratOptions, so
						// whichever strategy method runs last decides its value.
						iModel.setOption("RenderingIntent", rendIntName); // key = 8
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
	 * Proofer variant. Only the destination, rendering intent and black mapping come from the
	 * strategy, and there is no source profile.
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
						iModel.setOption("RenderingIntent", rendIntName); // key = 8
						iRendIntCombo4Proof.Recall(); // update
						iRendIntCombo4Proof.update(); // update												
					   
						// setting the black mapping
						Boolean whitePointSim = (Boolean) vct.elementAt(9);
						// Same "KMapping" key as the main strategy, so the later call wins.
						iModel.setOption("KMapping", whitePointSim); // key = 9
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
	 * Restricts the simulation destination list to proofer processes and lets the user pick one.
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
	 * Builds the proofer destination list from the configuration's ink count. It also sets
	 * iConfHasDestProf, which setEnblingCorrect reads.
	 */
	private void setProfilesForProofer() throws Exception {
		Integer nbr;

		Hashtable filteredConfig = null;		
		try {
			String selconf = iModel.getOption("Conf").toString(); 
			filteredConfig = iModel.getInfoForConfig(selconf);
			nbr = (Integer) filteredConfig.get("NRInks");
		}
		catch(Exception e) {	
			// fall back to the default number of output inks
			nbr = iDefaultNumberOfOutputInks;
		}

		// 3 inks uses list mode 4 without replacing the processes. 4 inks uses CMYK proof
		// processes. More than 4 uses filtered proofer processes. Any other count, such as 0, 1 or
		// 2, offers all proofer processes.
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

			// indexOf with removeElementAt drops only the first equal entry, so a process listed
			// twice in proofProcList keeps one copy.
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
			// Keeps only the CMYKOGV processes for the configured ink count. For example, 6 inks
			// removes the 5- and 7-ink variants. With 8 or more inks no CMYKOGV process is
			// removed.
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
			// If the configuration lookup failed, filteredConfig is null and this throws, which is
			// handled the same way as having no proofer profile. A configured profile is selected
			// and locked.
			if (!filteredConfig.get("ProoferProfile").toString().equals("")) {
				iDestinationProcessCombo4Proof.setSelectedItem(filteredConfig.get("ProoferProfile").toString());	
				iDestination3.setEnabled(false);
				iDestinationProcessCombo4Proof.setEnabled(false);	
				iConfHasDestProf = true;
			}
			else {
				// The combo is re-enabled only when it is currently disabled, the mode is "2" and
				// iAllEnabled is set.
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
		// The proof strategy combo receives the same ink count used above, including the default
		// fallback.
		iCStratCombo4Proof.setNumberOfOutputInks(nbr);
	}
}
