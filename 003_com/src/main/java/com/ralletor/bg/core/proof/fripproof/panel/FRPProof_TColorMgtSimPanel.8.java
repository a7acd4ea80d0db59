package com.ralletor.bg.core.proof.fripproof.panel;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TColorStrategyComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox_SNenabled;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel with the color management settings for the output, the simulation and the proofer.
 * Its listeners enable or disable the related controls when the options change.
 */
public class FRPProof_TColorMgtSimPanel extends JPanel {
    /**
     * Options come back as objects and are compared through toString against "true" and "false".
     */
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
    private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Sim;
    private BG_TInfoPane iCStratComboWithInfoPanel4Sim;
    private TGC_TCheckBox iSourceProcessFromFileCheckBox4Sim;
    private TGC_TProcessComboBox_SNenabled iSourceProcessCombo4Sim;
    private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo4Sim;
    private FRPProof_TRenderingIntentCombo iRendIntCombo4Sim;
    private TGC_TComboBox iKMappingCombo4Sim;
    private TGC_TCheckBox iCStratCheckBox4Proof;
    private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Proof;
    private BG_TInfoPane iCStratComboWithInfoPanel4Proof;
    private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo4Proof;
    private FRPProof_TRenderingIntentCombo iRendIntCombo4Proof;
    private TGC_TComboBox iKMappingCombo4Proof;
    private TGC_TLabel iSource;
    private TGC_TLabel iDestination;
    private TGC_TLabel iRend;
    private TGC_TLabel iSource2;
    private TGC_TLabel iDestination2;
    private TGC_TLabel iRend2;
    private TGC_TLabel iDestination3;
    private TGC_TLabel iRend3;
    private TGC_TLabel iNbr1;
    private TGC_TLabel iNbr2sim;
    private TGC_TLabel iBlack;
    private TGC_TLabel iBlack4Sim;
    private TGC_TLabel iBlack4Proof;
    /**
     * When true, every black mapping combo stays disabled and its KMapping option is set to false.
     */
    private Boolean iIsWindowsPrinter;
    /**
     * When true, the destination combos stay disabled, and rendering intent and black mapping are
     * enabled even with no destination profile chosen.
     */
    private Boolean iConfHasDestProf;

    /**
     * Keeps the output controls and the ColorManagement and Use options in step with UseCMS and
     * UseColorStrategy.
     */
    class UseCMSListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (ignoreEvent(evt.getPropertyName()))
                return;
            
            // Only the exact texts "true" and "false" change anything. Any other value leaves the
            // controls and options as they are.
            String useCms = iModel.getOption("UseCMS").toString();
            if(useCms.equals("false")){
                iModel.setOption("ColorManagement", "");
                // "Use" mirrors ColorManagement as a number: 0 for none (""), 1 for "Strategy", 2
                // for "Profile".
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
                // Switching color management off resets the rendering intent to the first entry.
                iRendIntCombo.setSelectedIndex(0);
            }else if(useCms.equals("true")){
                iNbr1.setEnabled(true);
                iErrorUnregisteredCheckBox.setEnabled(true);
                iUnregisteredInfo.setEnabled(true);
                iCStratCheckBox.setEnabled(true);
                // A missing UseColorStrategy defaults to true, so the toString call below never
                // sees null and profiles start in strategy mode.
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
                    // Rendering intent and black mapping apply only when a destination profile is
                    // chosen or the configuration supplies one. Otherwise they stay disabled.
                    if(iModel.getOption("DestinationProfile").toString().equals("") && !iConfHasDestProf){
                        iRend.setEnabled(false);
                        iRendIntCombo.setEnabled(false);
                        iBlack.setEnabled(false);
                        iKMappingCombo.setEnabled(false);
                    }else{
                        iRend.setEnabled(true);
                        iRendIntCombo.setEnabled(true);
                        // On a Windows printer the black controls stay disabled and KMapping is
                        // forced to false. The option is written before update() so the combo then
                        // shows the stored false.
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
                    // The proofer profile from the configuration info is preselected as
                    // destination. An empty value leaves the current selection. When the lookup
                    // throws, the selection is also left as it is.
                    try {
                        Hashtable info = iModel.getInfoForConfig(iModel.getOption("Conf").toString());
                        if(!info.get("ProoferProfile").toString().equals("")){            
                            iDestinationProcessCombo.setSelectedItem(info.get("ProoferProfile").toString());
                        }
                    } catch (TGC_EFripInfoException e) {
                    }
                    // The destination can be picked by hand only when the configuration has no
                    // destination profile of its own.
                    iDestination.setEnabled(!iConfHasDestProf);
                    iDestinationProcessCombo.setEnabled(!iConfHasDestProf);
                }
            }
        }
    }
    
    /**
     * Proofer counterpart of UseCMSListener. It sets no "Use" option, has no source controls and
     * does not preselect a profile from the configuration.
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
                // Switching proofer color management off resets its rendering intent to the first
                // entry.
                iRendIntCombo4Proof.setSelectedIndex(0);
            }else if(useCms.equals("true")){
                iNbr2sim.setEnabled(true);
                iCStratCheckBox4Proof.setEnabled(true);
                // A missing UseColorStrategyForProofer defaults to true, as in the output
                // listener.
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
                    // The proofer rendering intent and black mapping need a proofer destination
                    // profile, or one from the configuration.
                    if(iModel.getOption("DestinationProfileForProofer").toString().equals("") && !iConfHasDestProf){
                        iRend3.setEnabled(false);
                        iRendIntCombo4Proof.setEnabled(false);
                        iBlack4Proof.setEnabled(false);
                        iKMappingCombo4Proof.setEnabled(false);
                    }else{
                        iRendIntCombo4Proof.setEnabled(true);
                        iRend3.setEnabled(true);
                        // On a Windows printer KMappingForProofer is forced to false before the
                        // combo refreshes.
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
     * Simulation settings have no on/off switch of their own. Only UseColorStrategyForSimulation
     * decides between strategy and profile mode.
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
                // In strategy mode the source profile is never taken from the file. The checkbox
                // is refreshed after the option is written so it shows the new value.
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
                // Profile mode turns on use of the source profile from the file, and the checkbox
                // is refreshed to match.
                iModel.setOption("useSourceProfileFromFile", uspff);
                iSourceProcessFromFileCheckBox4Sim.update();
                iSourceProcessFromFileCheckBox4Sim.setEnabled(true);
                iSourceProcessCombo4Sim.setEnabled(true);
                iSource2.setEnabled(true);
                iDestinationProcessCombo4Sim.setEnabled(true);
                iDestination2.setEnabled(true);
                // Here the simulation profile plays the role of the destination profile when
                // deciding whether intent and black mapping apply.
                if(iModel.getOption("SimulationProfile").toString().equals("") && !iConfHasDestProf){
                    iRend2.setEnabled(false);
                    iRendIntCombo4Sim.setEnabled(false);
                    iBlack4Sim.setEnabled(false);
                    iKMappingCombo4Sim.setEnabled(false);
                }else{
                    iRend2.setEnabled(true);
                    iRendIntCombo4Sim.setEnabled(true);
                    // On a Windows printer KMappingForSimulation is forced to false and its combo
                    // refreshed.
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
            // This runs for every event that is not ignored, even when the value is neither "true"
            // nor "false".
            setMCButtonEnabled();
        }
    }
}
