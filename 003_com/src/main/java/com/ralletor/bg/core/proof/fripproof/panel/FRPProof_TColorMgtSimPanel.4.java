package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TColorStrategyComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel with three groups of color management controls: one used without simulation, one for the
 * simulation step (the 4Sim fields) and one for the proofer (the 4Proof fields). iCMSLicense
 * starts as "MULTICHANNEL" and is handed to the strategy combo as its constraint.
 */
public class FRPProof_TColorMgtSimPanel extends JPanel {
    protected String iCMSLicense = "MULTICHANNEL";

   private FRPProof_IOptionsModel             iModel;
   private TGC_TOptionSource                  iDispatcherIcon;

   private TGC_TCheckBox                      iCStratCheckBox;
   private TGC_TLabelFieldCardLayout          iCStratCheckBoxPanel;
   private TGC_TColorStrategyComboBox_SNenabled
                                              iCStratCombo;
   private TGC_TLabelFieldCardLayout          iCStratComboPanel;
   private BG_TInfoPane                       iCStratComboWithInfoPanel;

   private TGC_TCheckBox                      iSourceProcessFromFileCheckBox;
   private TGC_TLabelFieldCardLayout          iSourceProcessFromFilePanel;
   private TGC_TProcessComboBox_SNenabled     iSourceProcessCombo;
   private TGC_TLabelFieldCardLayout          iSourceProcessPanel;
   private TGC_TProcessComboBox_SNenabled     iDestinationProcessCombo;
   private TGC_TLabelFieldCardLayout          iDestinationProcessPanel;
   private FRPProof_TRenderingIntentCombo     iRendIntCombo;
   private TGC_TLabelFieldCardLayout          iRendIntPanel;
   private TGC_TComboBox                      iKMappingCombo;
   private TGC_TLabelFieldCardLayout          iKMappingPanel;

   private TGC_TCheckBox                      iErrorUnregisteredCheckBox;
   private JLabel                             iUnregisteredInfo;

    private TGC_TCheckBox                      iCStratCheckBox4Sim;
    private TGC_TLabelFieldCardLayout          iCStratCheckBoxPanel4Sim;
    private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Sim;
    private TGC_TLabelFieldCardLayout          iCStratComboPanel4Sim;
    private TGC_TCheckBox                      iSourceProcessFromFileCheckBox4Sim;
    private TGC_TLabelFieldCardLayout          iSourceProcessFromFilePanel4Sim;
    private TGC_TProcessComboBox_SNenabled     iSourceProcessCombo4Sim;
    private TGC_TLabelFieldCardLayout          iSourceProcessPanel4Sim;
    private TGC_TProcessComboBox_SNenabled     iDestinationProcessCombo4Sim;
    private TGC_TLabelFieldCardLayout          iDestinationProcessPanel4Sim;
    private FRPProof_TRenderingIntentCombo     iRendIntCombo4Sim;
    private TGC_TLabelFieldCardLayout          iRendIntPanel4Sim;
    private TGC_TComboBox                      iKMappingCombo4Sim;
    private TGC_TLabelFieldCardLayout          iKMappingPanel4Sim;

    private TGC_TCheckBox                      iCStratCheckBox4Proof;
    private TGC_TLabelFieldCardLayout          iCStratCheckBoxPanel4Proof;
    private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Proof;
    private TGC_TLabelFieldCardLayout          iCStratComboPanel4Proof;
    private TGC_TProcessComboBox_SNenabled     iDestinationProcessCombo4Proof;
    private TGC_TLabelFieldCardLayout          iDestinationProcessPanel4Proof;
    private FRPProof_TRenderingIntentCombo     iRendIntCombo4Proof;
    private TGC_TLabelFieldCardLayout          iRendIntPanel4Proof;
    private TGC_TComboBox                      iKMappingCombo4Proof;
    private TGC_TLabelFieldCardLayout          iKMappingPanel4Proof;

    private FRPPROOF_TOutputInksDialog         iMCPanel;

   private TGC_TLabel                         iSource;
   private TGC_TLabel                         iDestination;
   private TGC_TLabel                         iRend;
   private TGC_TLabel                         iNbr1;
   private TGC_TLabel                         iBlack;

   private int                                iDefaultNumberOfOutputInks;

   /**
    * Refreshes the non-simulation controls from iModel. For each setting the shown source is
    * chosen in this order: dispatcher queue key (proof_cms_*), then job parameter, then ticket. A
    * destination or strategy that the license rejects falls back to the ticket, not to the job
    * parameter.
    */
   private void updateWithoutSimulation() {

      // Template names must be set before the combos below update.
      initTemplates();
      getCMSLicense();
      // Runs after getCMSLicense so that the combo receives the current license value.
      iCStratCombo.setConstraint( iCMSLicense );

      try
      {
         // Ink count comes from the "NRInks" entry of the configuration named by "Conf". Any
         // exception uses iDefaultNumberOfOutputInks.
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
         setProfiles();
      } catch (Exception e) 
      { 
         e.printStackTrace(); 
      }

      //-- Source procs --//
      SortVector sortVector = new SortVector( new StringCompareCaseInsensitive() );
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
         // indexOf matches with equals, so only elements equal to a proofer process are skipped.
         if( lAllProofProcessVector.indexOf( lAllProcessVector.elementAt( i ) ) == -1 )
         {
            sortVector.addElement( lAllProcessVector.elementAt( i ) );
         }
      }

      sortVector.Sort();

      // The default must be in place before the checkbox update reads the option.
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
         BG_TUInt32 bg_Tuint = (BG_TUInt32) iModel.getOption( "KMapping" );
         // The option arrives as a BG_TUInt32 and is stored back as a Boolean: 1 becomes true and
         // any other number false. Once it is a Boolean, a later call fails the cast, the
         // exception is swallowed and the stored value is kept.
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

      // Only the exact lower-case text "false" disables all controls. Any other value enables them
      // and then applies the finer enabling rules.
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
      // Starts empty so that the containsKey checks below still work when reading the queue
      // settings throws.
      Hashtable lQueueParameters = new Hashtable();

      try {

         lQueueParameters = iModel.getDispatcherQueueSettings();

      } catch( TGC_EFripInfoException e ) { e.printStackTrace(); }

      if( lQueueParameters.containsKey( "proof_cms_use" ) )
         iCStratCheckBoxPanel.update( iDispatcherIcon, Loc.translate( "frpproof.output.caption.COLORSTRAT" ) );
      else
      {
         if( lJobParameters.containsKey( "ColorManagement" ) )
         {
            String   lDescription = (String)lJobParameters.get( "ColorManagement" );

            // Compared case-insensitively. "Profile" forces UseColorStrategy off and greys out the
            // strategy controls. Any other value is shown the same way as "Strategy".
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

         // The second argument names where the profile came from: "queue" or "jobparameters".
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

      if( lQueueParameters.containsKey( "proof_cms_blckmap" ) )
      {
         String   lDescription = (String)lQueueParameters.get( "proof_cms_blckmap" );
         // Values other than yes or no leave the black mapping panel unchanged.
         if( lDescription.equalsIgnoreCase( "yes" ) )
            iKMappingPanel.update( iDispatcherIcon, "Black Mapping" );
         else if( lDescription.equalsIgnoreCase( "no" ) )
            iKMappingPanel.update( iDispatcherIcon, "No Black Mapping" );
      }
      else
      {
         if( lJobParameters.containsKey( "KMapping" ) )
         {
            // The job parameter must be a Boolean, otherwise the cast throws.
            if( ( (Boolean)lJobParameters.get( "KMapping" ) ).booleanValue() )
               iKMappingPanel.update( TGC_TOptionSource.JOBPARAMETER, "Black Mapping" );
            else
               iKMappingPanel.update( TGC_TOptionSource.JOBPARAMETER, "No Black Mapping" );
         }
         else
            iKMappingPanel.update( TGC_TOptionSource.TICKET, "" );
      }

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
         String   lOutputType = (String)lQueueParameters.get( "proof_cms_output" );
         // These two output types, compared case-insensitively, disable every control. This whole
         // block runs only when the queue defines proof_cms_output.
         if( !lOutputType.equalsIgnoreCase( "Composite Greyscale" ) &&
             !lOutputType.equalsIgnoreCase( "Separate Black & White" ) )
         {
            // "Use" must hold an Integer. 1 hands control to the color strategy and 2 to the
            // profiles, and each value disables the other group. Any other value changes nothing
            // here.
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
                       // "0" means a color proof, so the controls are re-enabled. Any other Mono
                       // value disables them and reinitializes color management. A missing or
                       // failing Mono option is treated as color.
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
         // An input file type that contains "gr", ignoring case, caps the strategy version at 76.
         // With no inputs or any other failure, no cap is set.
         if (iModel.getInputs()[0].GetFileType().toLowerCase().contains("gr"))
            iCStratCombo.setHighestAllowedVersion(76);
      } catch (Throwable t) {}

   }
   
   /**
    * Refreshes the simulation and proofer groups. Missing options get defaults before any combo
    * reads them. Unlike the non-simulation path, every explanation comes from the ticket and no
    * queue or job parameters are read.
    */
   private void updateWithSimulation() {

      initTemplates();

      //-- Color correctionfor simulation--//
     if(iModel.getOption("UseCMSForSimulation")== null) iModel.setOption("UseCMSForSimulation", false);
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

        BG_TUInt32 bg_Tuint = (BG_TUInt32) iModel.getOption( "KMappingForSimulation" );
        // A value that is not a BG_TUInt32, such as the "" or false defaults set above, makes the
        // cast throw, and the option is then left as it was.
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
      iSourceProcessFromFilePanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      iSourceProcessPanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      iDestinationProcessPanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      iRendIntPanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      iKMappingPanel4Sim.update( TGC_TOptionSource.TICKET, "" );
      iCStratComboPanel4Sim.update( TGC_TOptionSource.TICKET, "" );


      // Everything is enabled first, and then the rules for the simulation group narrow it down.
      setEnabledAllwithSimulation(true);
      setEnblingCorrectForSimulation();

      //-- Color correction for the proofer --//
      if(iModel.getOption("UseCMSForProofer")== null) iModel.setOption("UseCMSForProofer", true);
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
         // Same grayscale cap as the non-simulation path, applied to both the simulation and
         // proofer strategy combos.
         if (iModel.getInputs()[0].GetFileType().toLowerCase().contains("gr"))
         {
            iCStratCombo4Sim.setHighestAllowedVersion(76);
            iCStratCombo4Proof.setHighestAllowedVersion(76);
         }
      } catch (Throwable t) {}

     // A new dialog is built on every call, and iModel must also implement FRPProof_IUIitems or
     // the cast throws.
     iMCPanel = new FRPPROOF_TOutputInksDialog((FRPProof_IUIitems) iModel, iModel.getOption("Conf").toString());
     iMCPanel.addWindowListener(new WindowAdapter(){
        @Override
        public void windowClosing(WindowEvent evt)
        {
            // Closing only hides the dialog, so the same instance can be shown again until the
            // next update replaces it.
            iMCPanel.setVisible( false );
        }
     });

     setEnblingCorrectForProofer();

   }
   
   /**
    * Sets template names on whichever combos exist. A null combo is skipped, so this works when
    * only one mode's controls were built.
    */
   private void initTemplates() {

      T_TName lTName = ((TGF_TAbstractOptionsModel) iModel).getTemplateNames();

      if( iCStratCombo != null )
         iCStratCombo.setTemplate( lTName );

      if(iCStratCombo4Sim != null)
          iCStratCombo4Sim.setTemplate( lTName );

      if(iCStratCombo4Proof != null)
          iCStratCombo4Proof.setTemplate( lTName );


      //-- Procs --//
      T_TName lTName2 = new T_TName();
      // The process combos get a copy, so filling it from the config server leaves lTName
      // unchanged for the strategy combos.
      lTName2.ImportKeys(lTName);
      try {
         CFS_TProxy lProxy = ((TGF_TAbstractOptionsModel) iModel).GetProxyProvider().GetConfigServerProxy();
         // Fills the copy from the "TaskTemplateNames" entry under the lower-cased server tree
         // name. If this throws, the combos still get the copy with only the imported keys.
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
}
