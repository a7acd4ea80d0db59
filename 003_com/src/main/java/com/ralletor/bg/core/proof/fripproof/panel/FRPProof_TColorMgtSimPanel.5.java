package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TColorStrategyComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox_SNenabled;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Holds three sets of color management controls read from and written to iModel: one for jobs
 * without simulation, one for the simulation step (fields ending in 4Sim or 4sim), and one for the
 * proofer step (fields ending in 4Proof).
 */
public class FRPProof_TColorMgtSimPanel extends JPanel
{
  private FRPProof_IOptionsModel iModel;
  private TGC_TOptionSource iDispatcherIcon; 
  // dynamic fields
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
//COLOR MANAGEMENT components for simulation
  // dynamic fields
  private TGC_TCheckBox iCStratCheckBox4Sim;  
  private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Sim;
  private BG_TInfoPane iCStratComboWithInfoPanel4Sim;
  private TGC_TCheckBox iSourceProcessFromFileCheckBox4Sim; 
  private TGC_TProcessComboBox_SNenabled iSourceProcessCombo4Sim;
  private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo4Sim;
  private FRPProof_TRenderingIntentCombo iRendIntCombo4Sim; 
  private TGC_TComboBox iKMappingCombo4Sim;
  private JButton iMCButton4Sim;

  private TGC_TCheckBox iErrorUnregisteredCheckBox4sim;
  private JLabel iUnregisteredInfo4sim;
  
//COLOR MANAGEMENT components for proof
  // dynamic fields
  private TGC_TCheckBox iCStratCheckBox4Proof;  
  private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Proof;
  private BG_TInfoPane iCStratComboWithInfoPanel4Proof;
  private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo4Proof;
  private FRPProof_TRenderingIntentCombo iRendIntCombo4Proof; 
  private TGC_TComboBox iKMappingCombo4Proof;
  
  private CMS_TProxy iCMSProxy;
//////////
  private TGC_TLabel iSource;
  private TGC_TLabel iDestination; 
  private TGC_TLabel iRend;
  private TGC_TLabel iSource2;
  private TGC_TLabel iDestination2; 
  private TGC_TLabel iRend2;
  private TGC_TLabel iDestination3; 
  private TGC_TLabel iRend3;
  private TGC_TLabel iNbr1,iNbr1sim,iNbr2sim;
  private TGC_TLabel iBlack;
  private TGC_TLabel iBlack4Sim;
  private TGC_TLabel iBlack4Proof;
//////////    


  private Boolean iIsWindowsPrinter,iConfHasDestProf;
  private boolean iSimulationInitialized = false;
  private JPanel iPanelWithoutSimulation,iPanelWithSimulation;
  
  
  
  /**
   * Order matters here: templates are set up first, then panel visibility is chosen, then the
   * controls are refreshed, and the MC button is set last so that it sees the refreshed model.
   */
  public void update()
  {
    
    initTemplates();
    iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iModel.getTicketInfo().get("Name"));
    iErrorUnregisteredCheckBox.update();
    iErrorUnregisteredCheckBox4sim.update();
    // A missing UseSimulation option counts as no simulation. Any value other than exactly "false"
    // turns simulation on.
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
        // The simulation panel is only built the first time simulation is switched on. Every later
        // access to it is guarded by iSimulationInitialized.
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
    // The MC button belongs to the simulation controls, so nothing is done until those controls
    // have been built.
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
    // Returns a profile only when UseSimulation is exactly "true", unlike update(), which treats
    // any value other than "false" as on. Any failure in the CMS proxy calls yields "".
    String stgy=null, lReturn ="";
    if (iModel.getOption("UseSimulation")!=null)
    {
      if (iModel.getOption("UseSimulation").toString().equals("true"))
      {
        String strat = "";

        // With a strategy, the profile is taken from the strategy's output info. Otherwise the
        // SimulationProfile option is used directly.
        if (iModel.getOption("UseColorStrategyForSimulation").toString().equals("true")){
          stgy = iModel.getOption("ColorStrategyForSimulation").toString();
          if (stgy != null)
          {
            // Names are compared in lower case, so "None" and "Linear" are matched too. These
            // names skip template stripping but are still sent to the proxy.
            if (!stgy.toLowerCase().equals("preview") && 
                !stgy.toLowerCase().equals("linear") &&
                !stgy.toLowerCase().equals("none")&&
                !stgy.toLowerCase().equals(""))
            {
              if(SmartName.ContainsTemplates(stgy))
              {
             		// remove insert string
                int j = stgy.indexOf("<") ;
                // Cuts the name at the first "<"; for example, "MyStrat<job>" becomes "MyStrat". A
                // "<" at index 0 leaves the name unchanged.
                if (j > 0)
                  stgy = stgy.substring(0,j) ;
              }
            	
            }
            try
            {
              Vector pInfo = iCMSProxy.GetOutputInfoForStrategy(stgy);
              // Element 4 of the output info is read as the profile name. A vector with fewer than
              // five elements throws, and the exception is swallowed, so strat stays "".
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
           // The profile is kept only when IsICCProcess returns 0, the name is non-empty and the
           // profile has more than 8 output inks. With 9 inks the MC button is enabled; with 8 it
           // is not.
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
   * Clears the simulation source and destination profiles and K mapping in the model, then updates
   * the combos so they show the cleared values.
   */
  public void setProfileOptionsForSimulation(){
	String tmpProf="";

	 iDestinationProcessCombo4Sim.setSelectedItem(tmpProf);
 		 iModel.setOption("SourceProfileForSimulation",tmpProf);
 		 iModel.setOption("KMappingForSimulation",false);
	 iSourceProcessCombo4Sim.update();
	 iDestinationProcessCombo4Sim.update();

    
	 // Any failure, including a value that is not a BG_TUInt32, leaves KMapping4Simulation
	 // unchanged.
	 try{
		 BG_TUInt32 tmp=(BG_TUInt32)iModel.getOption("KMappingForSimulation");
		 iModel.setOption("KMapping4Simulation",(tmp.intValue()==1));
	   }catch(Exception pExc)
	   {
	   }
	 
	 
	 iKMappingCombo4Sim.update();

	 // Whatever Recall restores, the rendering intent always ends up on entry 0 after update.
	 iRendIntCombo4Sim.Recall();

   
	iRendIntCombo4Sim.update();
  
	iRendIntCombo4Sim.setSelectedIndex(0);
	iCStratCombo4Sim.update();
	iCStratCheckBox4Sim.update();
  }
  
  /**
   * Presets the proofer destination to the config's ProoferProfile when that name is in the
   * combo's process list. Otherwise, or on any error, the destination is set to "".
   */
  public void setProfileOptionsForProofer(){
	
	try{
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

	 // As with the simulation controls, the rendering intent always ends up on entry 0.
	 iRendIntCombo4Proof.Recall();

   
	iRendIntCombo4Proof.update();
  
	iRendIntCombo4Proof.setSelectedIndex(0);
	iCStratCombo4Proof.update();
	iCStratCheckBox4Proof.update();
  } 
  
  /**
   * Same preset as for the proofer, applied to the non-simulation controls. It also clears
   * SourceProfile.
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
		 // Converts KMapping in place from BG_TUInt32 to a boolean. On any failure the stored
		 // value is left as it is.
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
    // An exception is only printed, and the remaining steps are then skipped.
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
   * Derives a state from the model and enables the simulation controls to match. The four controls
   * above the state logic start enabled, and each state then sets every control explicitly.
   */
  public void setEnblingCorrectForSimulation(){

	  
	  iNbr1sim.setEnabled(true);
	   iErrorUnregisteredCheckBox4sim.setEnabled(true); 
	   iUnregisteredInfo4sim.setEnabled(true); 
	   iCStratCheckBox4Sim.setEnabled(true); 
	  
	  // "0": no color management, "1": color strategy, "2": profiles
	  String state;
	  try
	  {
	  	// UseCMSForSimulation takes precedence when present: "false" gives 0, and otherwise
	  	// UseColorStrategyForSimulation "false" gives 2. Any other value, or a missing option,
	  	// gives 1.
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
	  		// Fallback when UseCMSForSimulation is absent: "profile" gives 2 and "strategy" gives
	  		// 1, both case-insensitive. Empty, unknown or missing values give 0.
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
		  // Any failure while reading the options falls back to no color management.
		  state = new String("0");
	  } 

	
	// Any exception below stops the remaining enable changes without notice, so controls keep
	// whatever state they reached.
	try{
	   if (state.equals("0"))
	   {
		   // States 0 and 1 clear the profile choices in the model. State 2 keeps them.
		   setProfileOptionsForSimulation();

		   iNbr1sim.setEnabled(false);
		   iErrorUnregisteredCheckBox4sim.setEnabled(false); 
		   iUnregisteredInfo4sim.setEnabled(false); 
		   iCStratCheckBox4Sim.setEnabled(false); 
		   // The default strategy is selected before the combo is disabled, so the model does not
		   // keep a stale strategy.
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
		   setProfileOptionsForSimulation();


		   iNbr1sim.setEnabled(true);
		   iErrorUnregisteredCheckBox4sim.setEnabled(true); 
		   iUnregisteredInfo4sim.setEnabled(true); 
		   iCStratCheckBox4Sim.setEnabled(true); 
		   iCStratCombo4Sim.setEnabled(true);
		   iCStratComboWithInfoPanel4Sim.setEnabled(true);
		   // Strategy options are applied only after the strategy controls have been enabled.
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

	     
	     // Without a simulation profile, rendering intent and K mapping are offered only when the
	     // config has a destination profile.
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
	             // Windows printers never get K mapping. The model is forced to false and the
	             // combo is updated so that the disabled control shows the stored value.
	             iBlack4Sim.setEnabled(false);
	             iKMappingCombo4Sim.setEnabled(false);
	             // and put the correct value in the model!
	             iModel.setOption("KMappingForSimulation",false);
	             iKMappingCombo4Sim.update();
	           }
	         }
	       // In state 2 the simulation destination is always selectable, unlike the proofer
	       // destination.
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
   * Same state derivation and enabling as for simulation, using the Proofer option keys. The
   * proofer controls have no source profile fields.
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
			          
			   // States 0 and 1 reset the proofer destination to the config's profile, or to "" if
			   // that profile is not in the list.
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
		        
		     // A missing DestinationProfileForProofer option throws here, which leaves the
		     // remaining proofer controls unchanged.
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
		             // Windows printers never get K mapping. The model value is forced to false to
		             // match the disabled combo.
		             iBlack4Proof.setEnabled(false);
		             iKMappingCombo4Proof.setEnabled(false);
		             // and put the correct value in the model!
		             iModel.setOption("KMappingForProofer",false);
		             iKMappingCombo4Proof.update();
		           }
		         }
		         
		       // When the config supplies a destination profile, the destination label and combo
		       // stay disabled, and the user can choose a destination only when the config has
		       // none.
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

  
  
  
}
