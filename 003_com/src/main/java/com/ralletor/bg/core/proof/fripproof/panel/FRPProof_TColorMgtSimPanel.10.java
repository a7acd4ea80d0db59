package com.ralletor.bg.core.proof.fripproof.panel;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox_SNenabled;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Colour management panel. Its property-change listeners react to changes in the
// colour management options, enabling or disabling controls and reloading
// profiles and colour strategies.
public class FRPProof_TColorMgtSimPanel extends JPanel
{
	// Variables declaration
	private FRPProof_IOptionsModel 				iModel;
	private TGC_TCheckBox 						iCStratCheckBox;
	private TGC_TProcessComboBox_SNenabled	 	iSourceProcessCombo;
	private TGC_TProcessComboBox_SNenabled		iDestinationProcessCombo;
	private FRPProof_TRenderingIntentCombo		iRendIntCombo;
	private TGC_TComboBox 						iKMappingCombo;
	private TGC_TCheckBox 						iErrorUnregisteredCheckBox;
	private JLabel 							iUnregisteredInfo;
	private TGC_TCheckBox 						iCStratCheckBox4Sim;
	private TGC_TCheckBox 						iErrorUnregisteredCheckBox4sim;
	private JLabel 							iUnregisteredInfo4sim;
	private TGC_TCheckBox 						iCStratCheckBox4Proof;
	private TGC_TLabel 							iNbr1;
	private TGC_TLabel 							iNbr1sim;
	private TGC_TLabel 							iNbr2sim;
	private TGC_TLabel	 						iBlack;
	private Boolean							iIsWindowsPrinter;
	private boolean							iSimulationInitialized = false;
	// End of variables declaration

	class CompositeListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Only a Composite value of exactly 1 enables the controls; any other value disables
			// them. Unlike the other listeners, this one does not filter by property name.
			if (((BG_TUInt32)iModel.getOption("Composite")).intValue() == 1)
			{
				iNbr1.setEnabled(true);
				iErrorUnregisteredCheckBox.setEnabled(true);
				iUnregisteredInfo.setEnabled(true);
				iCStratCheckBox.setEnabled(true);
				// The simulation and proofer controls are touched only after simulation has been
				// initialised.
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
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (ignoreEvent(evt.getPropertyName()))
				return;

			if (evt.getPropertyName().equals("Mono"))
			{
				// Only the string "0" enables. Any other Mono value disables the controls and
				// resets colour management.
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
		public void propertyChange(PropertyChangeEvent evt)
		{
			Hashtable info;
			
			if (ignoreEvent(evt.getPropertyName()))
				return;

			if (evt.getPropertyName().equals("Conf"))
			{
				try
				{
					// A missing "Driver Greyscale" entry or a non-Integer value throws, and the
					// outer catch then leaves every option and control unchanged.
					info = iModel.getInfoForConfig(iModel.getOption("Conf").toString());
					// A greyscale driver only disables the controls. The colour options below are
					// not reset in that case.
					if (((Integer) info.get("Driver Greyscale")).intValue() == 1)
					{
						setEnabledAll(false);
						if (iSimulationInitialized)
							setEnabledAllwithSimulation(false);
					}
					else
					{
						// The source profile, rendering intent, K mapping and strategy are reset
						// before the profiles of the new configuration are loaded.
						iModel.setOption("SourceProfile", "");
						iRendIntCombo.setSelectedIndex(0);
						iModel.setOption("KMapping", false);
						iKMappingCombo.update();
						iModel.setOption("ColorStrategy", "none");
						// This inner catch lets setProfiles and the enabling below run even when
						// "ProoferProfile" is absent. iIsWindowsPrinter then keeps its previous
						// value.
						try{
							if(info.get("ProoferProfile").toString().equals("")) // no proofer profile: clear the destination profile
								iModel.setOption("DestinationProfile", "");
							// The output type is compared case-insensitively, so "Windows Printer"
							// also disables black handling and K mapping.
							if(info.get("OutputType") != null && info.get("OutputType").toString().toLowerCase().equals("windows printer"))
							{
	    	    				iBlack.setEnabled(false);
	    	    				iKMappingCombo.setEnabled(false);
	    	    				iIsWindowsPrinter = true;
							}
							else
								iIsWindowsPrinter = false;
						}catch(Exception e){}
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
				// These strategy names are compared case-insensitively. Such a strategy, or one
				// still holding smart-name templates, supplies no process settings, so source,
				// destination and K mapping are cleared instead of loaded.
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
}
