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
import java.util.Vector;
import javax.swing.JPanel;

/**
 * Colour management options panel with three groups of controls: the main source and destination
 * group, a simulation group ("4Sim") and a proofer group ("4Proof"). The listeners below read
 * options from iModel and enable, disable or reset the controls to match them.
 */
public class FRPProof_TColorMgtSimPanel extends JPanel {

    private FRPProof_IOptionsModel iModel;
    private TGC_TColorStrategyComboBox_SNenabled iCStratCombo;
    private BG_TInfoPane iCStratComboWithInfoPanel;
    private TGC_TCheckBox iSourceProcessFromFileCheckBox;
    private TGC_TProcessComboBox_SNenabled iSourceProcessCombo;
    private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo;
    private FRPProof_TRenderingIntentCombo iRendIntCombo;
    private TGC_TComboBox iKMappingCombo;
    private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo4Sim;
    private FRPProof_TRenderingIntentCombo iRendIntCombo4Sim;
    private TGC_TComboBox iKMappingCombo4Sim;

    private TGC_TColorStrategyComboBox_SNenabled iCStratCombo4Proof;
    private BG_TInfoPane iCStratComboWithInfoPanel4Proof;
    private TGC_TProcessComboBox_SNenabled iDestinationProcessCombo4Proof;
    private FRPProof_TRenderingIntentCombo iRendIntCombo4Proof;
    private TGC_TComboBox iKMappingCombo4Proof;

    private TGC_TLabel iSource;
    private TGC_TLabel iDestination;
    private TGC_TLabel iRend;
    private TGC_TLabel iRend2;

    private TGC_TLabel iDestination3;
    private TGC_TLabel iRend3;

    private TGC_TLabel iBlack;
    private TGC_TLabel iBlack4Sim;
    private TGC_TLabel iBlack4Proof;
    /**
     * Both flags are unboxed by the listeners, so they must be set before any listener runs.
     */
    private Boolean iIsWindowsPrinter;
    private Boolean iConfHasDestProf;

    class UseColorStrategyForProoferListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            // Events whose property name ignoreEvent accepts leave the panel untouched. Every
            // listener here starts with this check.
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }

            String lUseColorStrategyForProofer =
                iModel.getOption("UseColorStrategyForProofer").toString();
            // The option is compared as text. A value other than "true" or "false" leaves every
            // control as it is.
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
                // Leaving strategy mode puts the strategy combo back on its default, so
                // re-enabling it later starts from the default.
                iCStratCombo4Proof.selecteDefaultStrategy();

                // Rendering intent and black mapping need a destination profile, either chosen
                // here or supplied by the configuration. Without one, they stay disabled.
                if (iModel.getOption("DestinationProfileForProofer").toString().equals("")
                    && (!iConfHasDestProf.booleanValue())) {
                    iRend3.setEnabled(false);
                    iRendIntCombo4Proof.setEnabled(false);
                    iBlack4Proof.setEnabled(false);
                    iKMappingCombo4Proof.setEnabled(false);
                } else {
                    iRendIntCombo4Proof.setEnabled(true);
                    iRend3.setEnabled(true);
                    // For a Windows printer, black mapping is never offered. The option is forced
                    // to false and then the combo is refreshed, so it shows the reset value rather
                    // than a stale choice.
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
                // When the configuration supplies the destination profile, the user cannot choose
                // another one.
                iDestination3.setEnabled(!iConfHasDestProf.booleanValue());
                iDestinationProcessCombo4Proof.setEnabled(!iConfHasDestProf.booleanValue());
            }
        }
    }

    class UseColorStrategyListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }

            String lUseColorStrategy = iModel.getOption("UseColorStrategy").toString();
            if (lUseColorStrategy.equals("true")) {
                setProfileOptions();
                iModel.setOption("ColorManagement", "Strategy");
                // The value 1 marks strategy mode and 2 marks profile mode; ProfileListener
                // enables the rendering intent and black mapping controls only when this option
                // reads "2".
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

                // Profile mode turns the source profile from file back on and unlocks the
                // checkbox.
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

    class ColorStrategyForSimulationListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }
            setcolorstratOptionsForSimulation();
            setMCButtonEnabled();
        }
    }

    /**
     * ColorStrategyForProoferListener is the propertychange listener that listen to the colorstrategy dropdown list
     */
    class ColorStrategyForProoferListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }
            setcolorstratOptionsForProofer();
        }
    }

    class ProfileForSimulationListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }
            try {
                // The destination list is rebuilt from all proofer processes before the combos are
                // refreshed. If any step throws, the remaining steps in this block are skipped,
                // including setMCButtonEnabled.
                Vector lListProofers = iDestinationProcessCombo4Sim.getAllProoferProcs();
                iDestinationProcessCombo4Sim.setProcesses(lListProofers);
                iDestinationProcessCombo4Sim.setProcList(5);
                iDestinationProcessCombo4Sim.update();
                iCStratCombo4Proof.update();
                setMCButtonEnabled();
            } catch (Exception exc) {

            }
            String lSimulatonProfile = iModel.getOption("SimulationProfile").toString();
            iRendIntCombo4Sim.Recall();
            iRendIntCombo4Sim.update();
            // The value "2" is set only when CMS is on for simulation and the colour strategy is
            // off, which matches the "Use" value for profile mode in the main group. If reading
            // either option throws, it stays empty and the controls below are disabled.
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

            // Rendering intent and black mapping for simulation are offered only when a simulation
            // profile is set in profile mode. Otherwise KMappingForSimulation is reset to false so
            // no stale choice is kept.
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

            // The output inks list is kept only while it belongs to the chosen simulation profile.
            // The names are compared without case, so "Press.icc" and "press.ICC" count as the
            // same and keep the list. Any other profile empties it. A missing or empty list is
            // left alone.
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

    class ProfileForProoferListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }
            String lProofingProfile = iModel.getOption("DestinationProfileForProofer").toString();
            iRendIntCombo4Proof.Recall();
            iRendIntCombo4Proof.update();
            // "2" here marks proofer profile mode: CMS on for the proofer and its colour strategy
            // off. An exception while reading the options counts as not being in profile mode.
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

            // Proofer controls follow the same rule as simulation: they need both a proofing
            // profile and profile mode, or else KMappingForProofer is reset to false.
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

    class ProfileListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (ignoreEvent(e.getPropertyName())) {
                return;
            }
            String lProfile = iModel.getOption("DestinationProfile").toString();
            iRendIntCombo.Recall();
            iRendIntCombo.update();

            // A missing or unreadable "Use" option becomes an empty string, which disables the
            // controls below just like strategy mode does.
            String Use_option = new String("");
            try {
                Use_option = iModel.getOption("Use").toString();
            } catch (Exception Exc) {
                Use_option = new String("");
            }

            // The main rendering intent and black mapping need both a destination profile and
            // "Use" equal to "2". Otherwise KMapping is reset to false.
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
}
