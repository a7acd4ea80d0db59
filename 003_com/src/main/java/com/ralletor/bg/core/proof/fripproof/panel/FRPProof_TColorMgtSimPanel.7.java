package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TColorStrategyComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox_SNenabled;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Colour management panel for the proof options. It holds one panel for use without simulation and
 * one for use with simulation, and keeps their controls' enabling in step with the options model.
 */
public class FRPProof_TColorMgtSimPanel extends JPanel
{

    //
    // private data members...
    private JPanel  iPanelWithoutSimulation;
    private JPanel  iPanelWithSimulation;
    /**
     * Guards every access to iPanelWithSimulation in the listeners.
     */
    private boolean iSimulationInitialized = false;

	private FRPProof_IOptionsModel          iModel;

	private TGC_TCheckBox                   iCStratCheckBox4Sim;
	private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Sim;
	private BG_TInfoPane                         iCStratComboWithInfoPanel4Sim;
	private TGC_TCheckBox                        iSourceProcessFromFileCheckBox4Sim;
	private TGC_TProcessComboBox_SNenabled       iSourceProcessCombo4Sim;
	private TGC_TProcessComboBox_SNenabled       iDestinationProcessCombo4Sim;
	private FRPProof_TRenderingIntentCombo       iRendIntCombo4Sim;
	private TGC_TComboBox                        iKMappingCombo4Sim;
	private JButton                              iMCButton4Sim;
	private TGC_TCheckBox                        iErrorUnregisteredCheckBox4sim;
	private JLabel                               iUnregisteredInfo4sim;
	
    private FRPPROOF_TOutputInksDialog iMCPanel;

	private CMS_TProxy                      iCMSProxy;

    /**
     * "NOCMS" switches setProfiles to the ICC-only process lists.
     */
    protected String                iCMSLicense = "MULTICHANNEL";

    private boolean iAllEnabled;

	private TGC_TColorStrategyComboBox_SNenabled iCStratCombo;
	private TGC_TLabel                      iDestination;
	private TGC_TProcessComboBox_SNenabled  iDestinationProcessCombo;

	// label names from the simulation panel...
	private TGC_TLabel                      iSource2;
	private TGC_TLabel                      iDestination2;
	private TGC_TLabel                      iRend2;
	private TGC_TLabel                      iNbr1sim;
	private TGC_TLabel                      iBlack4Sim;

	private int                             iDefaultNumberOfOutputInks;

	private Boolean                         iIsWindowsPrinter;

	/**
	 * Set by setProfiles and read by UseCMSForSimulationListener when it decides whether rendering
	 * controls are enabled.
	 */
	private Boolean                         iConfHasDestProf;
	
	/**
	 * Fills the destination process list according to the configuration's ink count and the CMS
	 * licence, then applies the configuration's fixed proofer profile, if there is one.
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
			// Any failure reading the configuration falls back to the default ink count.
			nrInks = iDefaultNumberOfOutputInks;  //use default number
		}

		int nr = nrInks.intValue();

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
				// This path leaves the process list as it was and only changes the list mode.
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
				// Without CMS there are no proofer processes for more than four inks, so the list
				// holds a single empty entry.
				theProofProcesses = new Vector();
				theProofProcesses.insertElementAt("",0);
			}
			else
			{
				Vector rgbProofProcess = iDestinationProcessCombo.getRGBProcs("Proof");
				Vector cmyProofProcess = iDestinationProcessCombo.getCMYProcs("Proof");
				Vector grayProofProcess = iDestinationProcessCombo.getGrayProcs("Proof");
				Vector scsProofProcess = iDestinationProcessCombo.getCMYKProcs("Proof");

				// Of the OGV lists only the one matching nr survives: the lists for the other
				// channel counts are removed below. When nr is above 7, nothing is removed, so all
				// three remain.
				Vector ocmykProofProcess = iDestinationProcessCombo.getCMYKOGVProcs("Proof",5);
				Vector ogcmykProofProcess = iDestinationProcessCombo.getCMYKOGVProcs("Proof",6);
				Vector ogvcmykProofProcess = iDestinationProcessCombo.getCMYKOGVProcs("Proof",7);

				theProofProcesses = iDestinationProcessCombo.getAllProoferProcs();

				// indexOf finds only the first match, so each pass removes one copy of each listed
				// process. A process listed twice in the full proofer list keeps one copy.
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

		// The list must be refreshed before the configured profile is selected from it.
		iDestinationProcessCombo.update();

		try
		{
			// A null info, from a failed config lookup, or a missing ProoferProfile key ends up in
			// the catch below and gets the same handling as an empty profile.
			if (!info.get("ProoferProfile").toString().equals(""))
			{
				// A profile fixed by the configuration locks the destination controls.
				// iConfHasDestProf records this for the simulation listener.
				iDestinationProcessCombo.setSelectedItem(info.get("ProoferProfile").toString());

				iDestination.setEnabled(false);
				iDestinationProcessCombo.setEnabled(false);
				iConfHasDestProf = true;
			}
			else
			{
				// Re-enables only controls that are currently disabled, and only when Use is "2"
				// and the panel as a whole is enabled.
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

		// The strategy combo always receives the ink count, the fallback value included.
		iCStratCombo.setNumberOfOutputInks(nrInks);
	}

	/**
	 * oi is a flat list of pairs: value at even index, label at odd index. An odd size throws on
	 * the missing label. The result groups pairs as cyan, magenta, yellow and black
	 * (case-insensitive label match), then values starting with pms or pantone, then the rest.
	 * Each entry is [true, label, value]. For example ["1","Black","2","Cyan"] gives
	 * [[true,"Cyan","2"],[true,"Black","1"]].
	 */
	private Vector PrepareOutputInks(Vector oi)
	{

		Vector inks = new Vector();

		// Holds the even indexes already taken, so a pair whose label matches several groups goes
		// into the first group only.
		Vector indexesInsertedInInks = new Vector();

		String value="";

		String label="";

		if ( oi == null || oi.size() == 0 )
		{
			return inks;
		}
		for (int i = 0; i < oi.size(); i+=2)
		{

			value = oi.elementAt(i).toString();
			label = oi.elementAt(i+1).toString();
			// Pairs with an empty value or an empty label are dropped from every group.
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

						// A non-empty OutputInks4Sim in the model is reused as is, with mode 1.
						// Otherwise the inks come from the profile and are regrouped.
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
								// More than 8 elements means more than four value/label pairs.
								// With four or fewer, the inks dialog is never shown.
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
		public void propertyChange(PropertyChangeEvent event)
		{
			if ( ignoreEvent(event.getPropertyName()))
			{
				return;
			}

			if ( iModel.getOption("UseSimulation").toString().equals("false") )
			{
				iPanelWithoutSimulation.setVisible(true);
				// The simulation panel exists only once iSimulationInitialized is set. Before
				// that, turning simulation on leaves both panels hidden.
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
					// UseCMSForProofer is forced to true before the simulation controls are
					// initialised.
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
		public void propertyChange(PropertyChangeEvent event)
		{
			if ( ignoreEvent(event.getPropertyName()))
			{
				return;
			}

			String colMgtForSimulation = iModel.getOption("UseCMSForSimulation").toString();

			// Turning CMS off clears the simulation mode, resets the strategy to its default and
			// the rendering intent to index 0, and disables every simulation control. Values other
			// than "true" and "false" change nothing.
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
				// Strategy mode is the default when the option has never been set.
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
					// Rendering intent and black mapping stay disabled until a simulation profile
					// is chosen or the configuration fixes the destination profile.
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
							// For a Windows printer, K mapping is switched off in the model and
							// the combo is refreshed to show it.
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

}
