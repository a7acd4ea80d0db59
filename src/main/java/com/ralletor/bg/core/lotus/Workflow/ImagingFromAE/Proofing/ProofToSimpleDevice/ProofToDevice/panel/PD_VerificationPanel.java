/*
 * Builds and keeps current the verification section of the proof options: a check box that turns
 * verification on, combos for measuring device, measurement mode, strip type, reference, ΔE
 * formula and inline report, two more check boxes and a tolerances button, all bound to a shared
 * PD_OptionsModel. The constructor creates the widgets and the rules that lock them, and lays them
 * out. The first call to update() binds the template names and registers an inner listener. From
 * then on, option changes in the model run the update methods that rebuild choice lists, correct
 * values that are no longer valid and enable or disable widgets. Each choice list is kept in a
 * static value vector with an index-matched localized array, and the static getters read the same
 * lists to turn stored values into display names.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServerBase;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflowManager;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Panel where the verification options are present.
 */
public class PD_VerificationPanel
    extends JPanel
{
  //This GUI works with two levels of names.
  //First of all we have the list values of these combos. These are the values stored in the options model.
  //Second we have a localized name that is used for publishing in the GUI.
  //The two names must have an index match, i.e. given a specific value the corresponding localized name must be
  //at the same index in the localized array.
  
  private PD_OptionsModel iModel;
  /**
   * Guards the one-time work in update(): binding the template names and registering the listener.
   * Without it each update() call would add one more listener to the model.
   */
  private boolean iInitialized = false;
  
  //MeasuringDevice
  private static Vector<String> sCurrentMeasuringDevices;
  /**
   * Stays index-matched to sCurrentMeasuringDevices. Both start empty in initializeComponents and
   * are replaced together at the end of updateMeasuringDevices.
   */
  private static String[] sCurrentLocalizedMeasuringDevices;

  //MeasurementMode
  private static String[] sMeasurementModeValues = new String[] {"none", "m0", "m1", "m2"};
  /**
   * Filled in initializeComponents from sMeasurementModeValues, so index 0 is "none", the value
   * updateMeasurementMode writes when the option is empty.
   */
  private static Vector<String> sMeasurementModes;
  /**
   * Holds the translation of "ie.verification.value." plus each mode value, at the same index as
   * the value in sMeasurementModes.
   */
  private static String[] sLocalizedMeasurementModes;

  //StripType
  private static Vector<String> sCurrentStrips;
  /**
   * Paired with sCurrentStrips. The combo's choices are replaced from model data in
   * updateStripTypes, not taken from these initial empty holders.
   */
  private static String[] sCurrentLocalizedStrips;
  
  //Reference
  private static String sReferenceManual = "manual";
  /**
   * "manual" is offered by updateReferences only when the model reports no inline device selected.
   */
  private static String sReferenceAutomatic = "automatic";
  /**
   * This value and the next two are never stored as options. They only build localization keys for
   * the label of the single "automatic" entry, chosen by the ApplyCMS value.
   */
  private static String sReferenceAutomaticApplyCMS = "automaticSource";
  private static String sReferenceAutomaticNoCMS = "automaticDestination";
  private static String sReferenceAutomaticCMS_SN = "automaticSourceDestination";
  
  /**
   * Rebuilt on every updateReferences call, so its length changes with the inline-device state and
   * the number of additional references.
   */
  private static Vector<String> sCurrentReferences;
  /**
   * Index-matched to sCurrentReferences. Position 0 holds "manual"'s label when manual is offered,
   * otherwise the label of "automatic".
   */
  private static String[] sCurrentLocalizedReferences;

  //DeltaEFormula
  private static String[] sDeltaEFormulas = new String[] {"cie76", "cmc", "94", "2000"};
  /**
   * Fixed list built once from sDeltaEFormulas. Unlike the device, strip and reference lists, it
   * is never reloaded from the model.
   */
  private static Vector<String> sDeltaEs;
  private static String[] sLocalizedDeltaEs;

  //InlineReport
  private static String[] sInlineReportValues = new String[] {"never", "always", "pass"};
  /**
   * Values for the InlineReport option, in the order shown in the combo.
   */
  private static Vector<String> sInlineReports;
  /**
   * Translations of sInlineReportValues at matching indices, read by getGUINameOfInlineReport.
   */
  private static String[] sLocalizedInlineReports;
  
  /**
   * Starts as an empty T_TName handed to every combo. The first update() swaps in the model's
   * template names through setSNTemplate on each combo.
   */
  private T_TName iSNTemplate;
  /**
   * Shared by the three check boxes. It gets its T_TName only in the first update(), so the check
   * boxes have no template names before then.
   */
  private SN_TModel iSNModel;
  
  //UseVerification
  private TGC_TTemplateCheckBox iUseVerificationCheck;
  private TGC_TParameterContainer iUseVerificationContainer;
    
  //MeasuringDevice
  private TGC_TSmartCombo iMeasuringDeviceCombo;
  private TGC_TParameterContainer iMeasuringDeviceContainer;

  //MeasurementMode
  private TGC_TSmartCombo iMeasurementModeCombo;
  private TGC_TParameterContainer iMeasurementModeContainer;

  //StripType
  private TGC_TSmartCombo iStripTypeCombo;
  private TGC_TParameterContainer iStripTypeContainer;

  //ApplyCMS
  private TGC_TTemplateCheckBox iApplyCMSCheck;
  private TGC_TParameterContainer iApplyCMSContainer;

  //VerifyStrip
  private TGC_TTemplateCheckBox iVerifyStripCheck;
  private TGC_TParameterContainer iVerifyStripContainer;

  //Reference
  private TGC_TSmartCombo iReferenceCombo;
  private TGC_TParameterContainer iReferenceContainer;

  //DeltaEFormula
  private TGC_TSmartCombo iDeltaEFormulaCombo;
  private TGC_TParameterContainer iDeltaEFormulaContainer;

  //Tolerances
  private PD_EditTolerancesButton iTolerancesButton;
  private TGC_TParameterContainer iTolerancesContainer;

  //InlineReport
  private TGC_TSmartCombo iInlineReportCombo;
  private TGC_TParameterContainer iInlineReportContainer;

  /**
   * Holds every container paired with its locker. Each call to its update() checks the locker
   * conditions again against the current option values, so it must run after the methods that
   * change those values.
   */
  private TGC_TParameterManager iParameterManager;

  /**
   * Constructor of a <code>PD_VerificationPanel</code>
   * 
   * @param aModel the proof options model.
   */
  public PD_VerificationPanel(PD_OptionsModel aModel)
  {
    // The model must be stored before initializeComponents, because every widget and locker built
    // there reads and writes options through it.
    iModel = aModel;

    // Components must exist before buildOnPanel adds their containers to the panel.
    initializeComponents();
    buildOnPanel();
  }

  /**
   * Update the contents.
   */
  public void update()
  {
    // The template names come from the model here, not in the constructor, so the combos and check
    // boxes hold an empty T_TName until the first update.
    if (!iInitialized)
    {
      iSNTemplate = iModel.getTemplateNames();
      iSNModel.SetTName(iSNTemplate);
      
      iMeasuringDeviceCombo.setSNTemplate(iSNTemplate);
      iMeasurementModeCombo.setSNTemplate(iSNTemplate);
      iStripTypeCombo.setSNTemplate(iSNTemplate);
      iReferenceCombo.setSNTemplate(iSNTemplate);
      iDeltaEFormulaCombo.setSNTemplate(iSNTemplate);
      iInlineReportCombo.setSNTemplate(iSNTemplate);
      
      // The listener is registered only on this first pass. Option changes made before the first
      // update() reach no panel method.
      VerificationPanelListener tListener = new VerificationPanelListener();
      iModel.addOptionChangeListener(tListener);
      iInitialized = true;
    }

    // The order below matters. Strip types are refreshed before ApplyCMS, because two strip types
    // force ApplyCMS to "true". ApplyCMS and VerifyStrip are settled before references and inline
    // report read them, and the parameter manager runs last so the lockers see the final values.
    iUseVerificationCheck.update();
    updateMeasuringDevices();
    updateMeasurementMode();
    updateStripTypes(false);
    updateApplyCMS();
    updateVerify();
    updateReferences();
    updateInlineReport();
    iDeltaEFormulaCombo.update();
    iTolerancesButton.update();
    iParameterManager.update();
  }
  
  /**
   * Build the GUI.
   */
  private void initializeComponents()
  {
    // One group is shared by all containers, which the TGC_TParameterContainer constructor
    // receives along with each widget.
    TGC_TParameterGroup tGroup = new TGC_TParameterGroup(true);
    iParameterManager = new TGC_TParameterManager();
    iSNTemplate = new T_TName();
    iSNModel = new SN_TModel();    
    
    //UseVerification
    iUseVerificationCheck = new TGC_TTemplateCheckBox(iModel, "UseVerification", 
                                                      Loc.translate("ie.verification.label.useVerification"), iSNModel);
    // The check box carries its own label text, so the container label is empty and the flag
    // passed is false, unlike the labelled combo containers.
    iUseVerificationContainer = new TGC_TParameterContainer(tGroup, iUseVerificationCheck, "", false);
    
    //MeasuringDevice
    sCurrentMeasuringDevices = new Vector<>();
    sCurrentLocalizedMeasuringDevices = new String[0];
    iMeasuringDeviceCombo = new TGC_TSmartCombo(iModel, "MeasuringDevice", sCurrentMeasuringDevices, 
                                                sCurrentLocalizedMeasuringDevices, iSNTemplate);
    // Auto-complete is turned on only for the two combos whose choices come from the model: device
    // and strip type.
    iMeasuringDeviceCombo.setAutoCompleteAllowed(true);
    String tMeasuringDeviceLabel = Loc.translate("ie.verification.label.measuringDevice") + ":";
    iMeasuringDeviceContainer = new TGC_TParameterContainer(tGroup, iMeasuringDeviceCombo, tMeasuringDeviceLabel, true);
    iMeasuringDeviceContainer.getLabel().setLabelFor(iMeasuringDeviceCombo);
    
    //MeasurementMode
    sMeasurementModes = new Vector<>();
    // Each value gets its label from the key "ie.verification.value." plus the value, so index i
    // of both structures always refers to the same mode.
    sLocalizedMeasurementModes  = new String[sMeasurementModeValues.length];
    for (int i = 0; i < sMeasurementModeValues.length; i++) 
    {
      String tPossibleValue = sMeasurementModeValues[i];
      sMeasurementModes.add(tPossibleValue);
      sLocalizedMeasurementModes[i] = Loc.translate("ie.verification.value." + tPossibleValue);
    }
    iMeasurementModeCombo = new TGC_TSmartCombo(iModel, "MeasurementMode", sMeasurementModes, 
                                                sLocalizedMeasurementModes, iSNTemplate);
    String tMeasurementModeLabel = Loc.translate("ie.verification.label.measurementMode") + ":";
    iMeasurementModeContainer = new TGC_TParameterContainer(tGroup, iMeasurementModeCombo, tMeasurementModeLabel, true);
    iMeasurementModeContainer.getLabel().setLabelFor(iMeasurementModeCombo);

    //StripType
    sCurrentStrips = new Vector<>();
    sCurrentLocalizedStrips = new String[0];
    iStripTypeCombo = new TGC_TSmartCombo(iModel, "StripType", sCurrentStrips, sCurrentLocalizedStrips, iSNTemplate);
    iStripTypeCombo.setAutoCompleteAllowed(true);
    String tStripTypeLabel = Loc.translate("ie.verification.label.stripType") + ":";
    iStripTypeContainer = new TGC_TParameterContainer(tGroup, iStripTypeCombo, tStripTypeLabel, true);
    iStripTypeContainer.getLabel().setLabelFor(iStripTypeCombo);
     
    //ApplyCMS
    iApplyCMSCheck = new TGC_TTemplateCheckBox(iModel, "ApplyCMS",
                                               Loc.translate("ie.verification.label.applyCMS"), iSNModel);
    iApplyCMSContainer = new TGC_TParameterContainer(tGroup, iApplyCMSCheck, "", false);

    //VerifyStrip
    iVerifyStripCheck = new TGC_TTemplateCheckBox(iModel, "VerifyStrip",
                                                  Loc.translate("ie.verification.label.verifyStrip"), iSNModel);
    iVerifyStripContainer = new TGC_TParameterContainer(tGroup, iVerifyStripCheck, "", false);

    //Reference
    sCurrentReferences = new Vector<>();
    // Seeds the reference list with the single value "automatic", labelled with the
    // automaticSourceDestination text, the same label updateReferences picks when ApplyCMS is
    // neither "true" nor "false".
    sCurrentReferences.add(sReferenceAutomatic);
    sCurrentLocalizedReferences = new String[] {Loc.translate("ie.verification.value." + sReferenceAutomaticCMS_SN)};
    String tReferenceLabel = Loc.translate("ie.verification.label.reference") + ":";
    iReferenceCombo = new TGC_TSmartCombo(iModel, "Reference", sCurrentReferences, sCurrentLocalizedReferences, iSNTemplate);
    iReferenceContainer = new TGC_TParameterContainer(tGroup, iReferenceCombo, tReferenceLabel, true);
    iReferenceContainer.getLabel().setLabelFor(iReferenceCombo);

    //DeltaEFormula
    sDeltaEs = new Vector<>();
    sLocalizedDeltaEs  = new String[sDeltaEFormulas.length];
    for (int i = 0; i < sDeltaEFormulas.length; i++) 
    {
      String tPossibleValue = sDeltaEFormulas[i];
      sDeltaEs.add(tPossibleValue);
      sLocalizedDeltaEs[i] = Loc.translate("ie.verification.value." + tPossibleValue);
    }    
    String tDeltaELabel = "\u0394" + Loc.translate("ie.verification.label.deltaE") + ":";
    iDeltaEFormulaCombo = new TGC_TSmartCombo(iModel, "DeltaEFormula", sDeltaEs, sLocalizedDeltaEs, iSNTemplate);
    iDeltaEFormulaContainer = new TGC_TParameterContainer(tGroup, iDeltaEFormulaCombo, tDeltaELabel, true);
    iDeltaEFormulaContainer.getLabel().setLabelFor(iDeltaEFormulaCombo);

    //Tolerances
    String tToleranceLabel = Loc.translate("ie.verification.label.tolerances") + ":";
    // The button works directly on the model. It has no SN template and is refreshed through its
    // own update() call.
    iTolerancesButton = new PD_EditTolerancesButton(iModel);
    iTolerancesContainer = new TGC_TParameterContainer(tGroup, iTolerancesButton, tToleranceLabel, false);
    iTolerancesContainer.getLabel().setLabelFor(iTolerancesButton);

    //InlineReport
    sInlineReports = new Vector<>();
    sLocalizedInlineReports  = new String[sInlineReportValues.length];
    for (int i = 0; i < sInlineReportValues.length; i++) 
    {
      String tPossibleValue = sInlineReportValues[i];
      sInlineReports.add(tPossibleValue);
      sLocalizedInlineReports[i] = Loc.translate("ie.verification.value." + tPossibleValue);
    }
    String tInlineReportLabel = Loc.translate("ie.verification.label.inlineReport") + ":";
    iInlineReportCombo = new TGC_TSmartCombo(iModel, "InlineReport", sInlineReports, sLocalizedInlineReports, iSNTemplate);
    iInlineReportContainer = new TGC_TParameterContainer(tGroup, iInlineReportCombo, tInlineReportLabel, true);
    iInlineReportContainer.getLabel().setLabelFor(iInlineReportCombo);
    
    //Parameter locking  
    //MeasuringDevice, StripType
    TGC_TParameterLocker tUseVerificationLocker = new TGC_TParameterLocker(iModel, "UseVerification", "false");
    // Device and strip type depend only on the UseVerification condition. Measurement mode and
    // inline report are not registered here; their enabled state is set by hand in their update
    // methods.
    iParameterManager.addLocker(iMeasuringDeviceContainer, tUseVerificationLocker);
    iParameterManager.addLocker(iStripTypeContainer, tUseVerificationLocker);
    
    //ApplyCMS
    TGC_TParameterLocker tStripEquinoxLocker = new TGC_TParameterLocker(iModel, "StripType", ProofServerBase.sEskoEquinox);
    TGC_TParameterLocker tStripSolidLocker = new TGC_TParameterLocker(iModel, "StripType", ProofServerBase.sEskoSolid);
    // Matches when StripType equals either of the two ProofServerBase strip constants, joined with
    // OR.
    TGC_TCompoundLocker tStripTypeLocker = new TGC_TCompoundLocker(tStripSolidLocker, tStripEquinoxLocker, TGC_TCompoundLocker.Operator.OR);
    // ApplyCMS falls under this rule when verification is off or one of those two strip types is
    // chosen. updateApplyCMS also forces ApplyCMS to "true" for those strips.
    TGC_TCompoundLocker tDisableApplyCMSLocker = new TGC_TCompoundLocker(tUseVerificationLocker, tStripTypeLocker, 
                                                                         TGC_TCompoundLocker.Operator.OR);
    iParameterManager.addLocker(iApplyCMSContainer, tDisableApplyCMSLocker);
    
    //VerifyStrip
    TGC_TParameterLocker tSpectrophoto20Locker = new TGC_TParameterLocker(iModel, "MeasuringDevice", ProofServerBase.sSpectroProofer_ILS20);
    TGC_TParameterLocker tSpectrophoto30Locker = new TGC_TParameterLocker(iModel, "MeasuringDevice", ProofServerBase.sSpectroProofer_ILS30);
    TGC_TParameterLocker tSpectro30px5xLocker = new TGC_TParameterLocker(iModel, "MeasuringDevice", 
                                                                         ProofServerBase.sSpectroProofer_ILS30_Px5x);
    
    TGC_TParameterLocker tHPZx100 = new TGC_TParameterLocker(iModel, "MeasuringDevice", ProofServerBase.sHPZx100);
    TGC_TParameterLocker tHPZx100NonUV = new TGC_TParameterLocker(iModel, "MeasuringDevice", ProofServerBase.sHPZx100NonUV);
    
    // Three device constants go through the array constructor and two through the pair
    // constructor. The results are ORed into one device condition covering all five values.
    TGC_TCompoundLocker tSpectroLocker = new TGC_TCompoundLocker(TGC_TCompoundLocker.Operator.OR, new TGC_ILocker[] {tSpectrophoto20Locker, 
                                                                                                                     tSpectrophoto30Locker,
                                                                                                                     tSpectro30px5xLocker});
    TGC_TCompoundLocker tHPLocker = new TGC_TCompoundLocker(tHPZx100, tHPZx100NonUV, TGC_TCompoundLocker.Operator.OR);
    TGC_TCompoundLocker tMeasuringDeviceLocker = new TGC_TCompoundLocker(tSpectroLocker, tHPLocker, TGC_TCompoundLocker.Operator.OR);

    // VerifyStrip falls under this rule when verification is off or one of those five devices is
    // chosen.
    TGC_TCompoundLocker tDisableVerifyStripLocker = new TGC_TCompoundLocker(tUseVerificationLocker, tMeasuringDeviceLocker, 
                                                                            TGC_TCompoundLocker.Operator.OR);
    iParameterManager.addLocker(iVerifyStripContainer, tDisableVerifyStripLocker);
    
    //DeltaEFormula, Tolerance
    TGC_TParameterLocker tVerifyStripLocker = new TGC_TParameterLocker(iModel, "VerifyStrip", "false");
    // ΔE formula and tolerances share one rule: verification off, or VerifyStrip equal to "false".
    TGC_TCompoundLocker tDisableDeltaELocker = new TGC_TCompoundLocker(tUseVerificationLocker, tVerifyStripLocker, TGC_TCompoundLocker.Operator.OR);
    iParameterManager.addLocker(iDeltaEFormulaContainer, tDisableDeltaELocker);
    iParameterManager.addLocker(iTolerancesContainer, tDisableDeltaELocker);
    
    //Reference
    TGC_TCompoundLocker tDisableReferenceLocker = new TGC_TCompoundLocker(tDisableDeltaELocker, tStripTypeLocker,
                                                                          TGC_TCompoundLocker.Operator.OR);
    iParameterManager.addLocker(iReferenceContainer, tDisableReferenceLocker);
  }

  /**
   * Build the panel from its components.
   */
  private void buildOnPanel()
  {
    setOpaque(false);
    // Empty border of 10 pixels top and bottom and 20 left and right. PAGE_AXIS stacks the
    // containers vertically in the order they are added.
    setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        
    add(iUseVerificationContainer);
    // Separators set the master check box apart at the top and the inline report option at the
    // bottom.
    add(TGC_TParameterSeparator.createGradientSeparator());
    add(iMeasuringDeviceContainer);
    add(iMeasurementModeContainer);
    add(iStripTypeContainer);
    add(iApplyCMSContainer);
    add(iVerifyStripContainer);
    add(iReferenceContainer);
    add(iDeltaEFormulaContainer);
    add(iTolerancesContainer);
    add(TGC_TParameterSeparator.createGradientSeparator());
    add(iInlineReportContainer);
  }
  
  /**
   * Update the measuring devices that can be placed in the combo.
   */
  private void updateMeasuringDevices()
  {
    // The display name is taken from the old lists before they are replaced, so the warning can
    // still show the old localized label. For example, if the old lists are ["A"]/["Alpha"] and
    // the option is "A", the warning shows "Alpha".
    String tMeasuringDevice = (String)iModel.getOption("MeasuringDevice");
    String tDisplayedMeasuringDeviceName = tMeasuringDevice;
    int tIndex = sCurrentMeasuringDevices.indexOf(tMeasuringDevice);
    if (tIndex > -1)
    {
      tDisplayedMeasuringDeviceName = sCurrentLocalizedMeasuringDevices[tIndex];
    }
    
    Hashtable tTable = iModel.getMeasuringDevices();
    // The model returns a Hashtable holding the value Vector and its localized String[] under
    // ProofWorkflowManager keys. Both must have the same order and length for the combo's index
    // matching.
    Vector tMeasuringDevices = (Vector)tTable.get(ProofWorkflowManager.sMeasuringDevices);
    String[] tLocalizedDevices = (String[])tTable.get(ProofWorkflowManager.sLocalizedMeasuringDevices);
    // This is an identity test. When the model hands back the same Vector object as last time, the
    // combo choices are not reset and no warning appears.
    if (sCurrentMeasuringDevices != tMeasuringDevices)
    {
      if (tMeasuringDevices != null && tMeasuringDevices.size() > 0)
      {
        iMeasuringDeviceCombo.getCombo().SetChoices(tMeasuringDevices, tLocalizedDevices);
        // Values that contain template names are left unchecked, since they are not meant to match
        // a concrete list entry.
        if (!SmartName.ContainsTemplates(tMeasuringDevice))
        {
          if (!tMeasuringDevices.contains(tMeasuringDevice))
          {
            // The fallback runs only while verification is not "false". Example: option "X", new
            // list ["A","B"] with labels ["a","b"]: the warning shows the old label of "X" and
            // "a", then the option becomes "A".
            if (!((String)iModel.getOption("UseVerification")).equals("false"))
            {
              Msg.warning(iMeasuringDeviceCombo, Loc.translate("ie.verification.error.wrongMeasuringDevice"), 
                  new Object[] {tDisplayedMeasuringDeviceName, tLocalizedDevices[0]});
              iModel.setOption("MeasuringDevice", tMeasuringDevices.get(0));
            }
          }
        }
      }
      else if (!((String)iModel.getOption("UseVerification")).equals("false"))
      {
        Msg.warning(iMeasuringDeviceCombo, Loc.translate("ie.verification.error.noMeasuringDevice"), 
                    new Object[] {null, null});
      }
    }
    // Stored even when the new list is null or empty, so later lookups in
    // getGUINameOfMeasuringDevice and the next identity test use the latest lists.
    sCurrentMeasuringDevices = tMeasuringDevices;
    sCurrentLocalizedMeasuringDevices = tLocalizedDevices;
    
    iMeasuringDeviceCombo.update();
  }
  
  /**
   * Update the measurement mode option and its enabled state.
   */
  private void updateMeasurementMode()
  {
    String tMode = (String)iModel.getOption("MeasurementMode");
    // A null or empty mode becomes "none", index 0 of sMeasurementModes. Any other value is
    // written back unchanged.
    if (tMode == null || tMode.equals(""))
    {
      iModel.setOption("MeasurementMode", sMeasurementModes.get(0));
    }
    else
    {
      iModel.setOption("MeasurementMode", tMode);
    }
    
    //First we check the use verification option
    if (((String)iModel.getOption("UseVerification")).equals("false"))
    {
      iMeasurementModeCombo.setEnabled(false);
      iMeasurementModeContainer.setEnabled(false);
    }
    else
    {
      //Then we disable if the specified proof server is a 3.2 server
      String tProofWorkflow = (String)iModel.getOption("ProofWorkflow");
      boolean tIs32ProofServer = iModel.belongToProofServer32(tProofWorkflow);
      boolean tSet2Enabled = !tIs32ProofServer;
      iMeasurementModeCombo.setEnabled(tSet2Enabled);
      iMeasurementModeContainer.setEnabled(tSet2Enabled);
    }
    
    iMeasurementModeCombo.update();
  }
  
  /**
   * Update the ApplyCMS option and check if apply cms is allowed for the selected strip type.
   */
  private void updateApplyCMS()
  {
    // Apply CMS
    String tStripType = (String)iModel.getOption("StripType");
    // Either of the two special strip types forces ApplyCMS to "true". Any other strip type leaves
    // the current value as it is.
    if (ProofServerBase.isEskoEquinoxStrip(tStripType) || ProofServerBase.isEskoSolidStrip(tStripType))
    {
      iModel.setOption("ApplyCMS", "true");
    }
    iApplyCMSCheck.update();    
  }
  
  /**
   * Update the VerifyStrip option and check if verify is allowed for the selected measuring device.
   */
  private void updateVerify()
  {
    // an inline measuring device always verifies the strip
    if( iModel.inlineDeviceSelected() )
    {
      iModel.setOption("VerifyStrip", "true");
    }
    iVerifyStripCheck.update();
  }
  
  /**
   * Update the different strip types and check if the already selected strip type is still selectable
   * from the strip types list.
   * @param aChangedSourceProfile flag indicating that the method is called from source profile change.
   */
  private void updateStripTypes(boolean aChangedSourceProfile)
  {
    // Works like updateMeasuringDevices, with the same identity test and fallback to the first
    // entry. The flag only picks which warning text explains the change: the source-profile one or
    // the measuring-device one.
    String tStripType = (String)iModel.getOption("StripType");
    String tDisplayedStripName = tStripType;
    int tIndex = sCurrentStrips.indexOf(tStripType);
    if (tIndex > -1)
    {
      tDisplayedStripName = sCurrentLocalizedStrips[tIndex];
    }
    
    Hashtable tStrips = iModel.getStrips();
    Vector tStripTypes = (Vector)tStrips.get(ProofWorkflowManager.sStripTypes);
    String[] tLocalizedStripTypes = (String[])tStrips.get(ProofWorkflowManager.sLocalizedStripTypes);
    if (sCurrentStrips != tStripTypes)
    {
      // The returned Vector is read for its size without a null check, unlike the device list.
      if (tStripTypes.size() > 0)
      {
          iStripTypeCombo.getCombo().SetChoices(tStripTypes, tLocalizedStripTypes);
          if (!SmartName.ContainsTemplates(tStripType))
          {
            if (!tStripTypes.contains(tStripType))
            {
              if (!((String)iModel.getOption("UseVerification")).equals("false"))
              {
                if (aChangedSourceProfile)
                {
                  Msg.warning(iStripTypeCombo, Loc.translate("ie.verification.error.wrongStripTypeSourceProfile"), 
                        new Object[] {tDisplayedStripName, tLocalizedStripTypes[0]});
                }
                else
                {
                  Msg.warning(iStripTypeCombo, Loc.translate("ie.verification.error.wrongStripTypeMeasuringDevice"), 
                    new Object[] {tDisplayedStripName, tLocalizedStripTypes[0]});
                }
                // The fallback to the first strip type runs only while verification is on. With
                // verification off, a strip type that is no longer in the list is kept.
                iModel.setOption("StripType", tStripTypes.get(0));
              }
            }
          }
      }
      else
      {
        if (!((String)iModel.getOption("UseVerification")).equals("false"))
        {        
          Msg.warning(iStripTypeCombo, Loc.translate("ie.verification.error.noStripType"), 
            new Object[] {null, null});
        }
      }      
    }
    sCurrentStrips = tStripTypes;
    sCurrentLocalizedStrips = tLocalizedStripTypes;
    
    iStripTypeCombo.update();
  }

  /**
   * Update the reference combo.
   */
  private void updateReferences()
  {
    // The old display name is looked up before the lists are rebuilt, so a value that drops out
    // can still be named in the warning.
    String tReference = (String)iModel.getOption("Reference");
    String tReferenceDisplayedName = tReference;
    int tReferenceIndex = sCurrentReferences.indexOf(tReference);
    if (tReferenceIndex > -1)
    {
      tReferenceDisplayedName = sCurrentLocalizedReferences[tReferenceIndex];
    }
        
    //We must add automatic that applies CMS to strip hardcoded. This depends on the ApplyCMS option, if it is true then 
    // we must add automatic apply CMS, if false automatic no CMS and if it is Source dependent automatic source dependent.
    String tStripType = (String)iModel.getOption("StripType");
    // Forces "automatic" for the two special strip types. tReference was read earlier, so the
    // validity check below uses the value from before this change.
    if (ProofServerBase.isEskoEquinoxStrip(tStripType) || ProofServerBase.isEskoSolidStrip(tStripType))
    {
      iModel.setOption("Reference", sReferenceAutomatic);
    }
    
    //Then we get the possible additional references
    Vector tAdditionalReferences = iModel.getAdditionalReferences();
        
    Vector tReferences = new Vector<>();
    // The label array is sized for "automatic" plus the additional references, and grows by one
    // when "manual" is also offered. Example with two additional references and no inline device:
    // values [manual, automatic, r1, r2], labels [manual label, automatic label, r1, r2].
    String[] tReferenceNames = new String[tAdditionalReferences.size() + 1];
    int tIndex = 0;
    if (!iModel.inlineDeviceSelected())  //We can only apply manual if there is an offline measuring device selected. Otherwise only automatic
    {
      tReferenceNames = new String[tAdditionalReferences.size() + 2];
      tReferenceNames[tIndex++] = Loc.translate("ie.verification.value." + sReferenceManual);
      tReferences.add(sReferenceManual);
    }
    // "automatic" is always present. Its one label depends on ApplyCMS: "true" selects the
    // automaticSource key, "false" the automaticDestination key, and any other value, such as a
    // template name, the automaticSourceDestination key.
    tReferences.add(sReferenceAutomatic);
    String tApplyCMS = (String)iModel.getOption("ApplyCMS");
    if (tApplyCMS.equals("true"))
    {
      tReferenceNames[tIndex++] = Loc.translate("ie.verification.value." + sReferenceAutomaticApplyCMS);
    }
    else if (tApplyCMS.equals("false"))
    {
      tReferenceNames[tIndex++] = Loc.translate("ie.verification.value." + sReferenceAutomaticNoCMS);
    }
    else
    {
      tReferenceNames[tIndex++] = Loc.translate("ie.verification.value." + sReferenceAutomaticCMS_SN);
    }
    for (Iterator aIterator = tAdditionalReferences.iterator(); aIterator.hasNext();)
    {
      String tReferenceValue = (String)aIterator.next();
      tReferences.add(tReferenceValue);
      // Additional references are shown under their own value, not translated.
      tReferenceNames[tIndex++] = tReferenceValue;
    }
    
    iReferenceCombo.getCombo().SetChoices(tReferences, tReferenceNames);
      
    if (!SmartName.ContainsTemplates(tReference))
    {
      // A non-template value missing from the new list is replaced by the first entry. This
      // happens even with verification off; only the warning depends on UseVerification.
      if (!tReferences.contains(tReference))
      {
        if (!((String)iModel.getOption("UseVerification")).equals("false"))
        {
          Msg.warning(iStripTypeCombo, Loc.translate("ie.verification.error.wrongReferenceValue"), 
              new Object[] {tReferenceDisplayedName, tReferenceNames[0]});
        }
        iModel.setOption("Reference", tReferences.get(0));
      }
    }
    
    // The rebuilt lists replace the statics on every call, with no identity test as in the device
    // and strip methods.
    sCurrentReferences = tReferences;
    sCurrentLocalizedReferences = tReferenceNames;
    
    iReferenceCombo.update();
  }
  
  /**
   * Update the Inline Report option.
   */
  private void updateInlineReport()
  {
    // All three flags start true, so a missing or template-based option never disables the report
    // on its own. Only an explicit "false", ignoring case, clears a flag.
    boolean tInlineDevice = true;
    boolean tUseVerification = true;
    boolean tVerifyStrip = true;
    
    //Only enable this if the selected measuring device is a inline device
    String tMeasuringDevice = (String)iModel.getOption("MeasuringDevice");
    // inlineDeviceSelected is asked only for a concrete device name. A template device keeps the
    // report enabled.
    if (tMeasuringDevice != null && !SmartName.ContainsTemplates(tMeasuringDevice))
    {
      tInlineDevice = iModel.inlineDeviceSelected();
    }
    
    String tUseVerificationOption = (String)iModel.getOption("UseVerification");
    if (tUseVerificationOption != null && tUseVerificationOption.equalsIgnoreCase("false"))
    {
      tUseVerification = false;
    }
    
    String tVerifyStripOption = (String)iModel.getOption("VerifyStrip");
    if (tVerifyStripOption != null && tVerifyStripOption.equalsIgnoreCase("false"))
    {
      tVerifyStrip = false;
    }

    boolean tEnable = tInlineDevice && tUseVerification && tVerifyStrip;
    
    // No inline reporting if the printing device supports white coloring
    boolean tWhiteColorSupported = false;
    String tProofServer = (String)iModel.getOption("ProofWorkflow");
    if(tProofServer != null && !SmartName.ContainsTemplates(tProofServer) )
    {
      tWhiteColorSupported = iModel.selectedDeviceHasWhiteColoringSupport();
    }
    
    // Printing-device support for white overrides the other three checks: the option is set to
    // "never", index 0 of sInlineReportValues, and the container is disabled.
    if (tWhiteColorSupported)
    {
      iModel.setOption("InlineReport", sInlineReportValues[0]);
      tEnable = false;
    }
    // Only the container's enabled state is set here. The combo itself is not switched as it is in
    // updateMeasurementMode.
    iInlineReportContainer.setEnabled(tEnable);
 
    iInlineReportCombo.update();
  }
  
  /**
   * <code>TGF_IOptionChangeListener</code> of this panel.
   */
  private class VerificationPanelListener
    implements TGF_IOptionChangeListener
  {
    /**
     * An option has changed in the model, all necessary updates are performed.
     */
    public void optionChange(TGF_TOptionChangeEvent aOptionEvent)
    {
      // Options not named here do nothing. UseVerification and ProofWorkflow run the same
      // sequence: lists first, then lockers, then inline report, which reads the values the
      // earlier steps may have changed.
      String tOption = aOptionEvent.getOptionName();
      if (tOption.equals("UseVerification"))
      {
        updateMeasuringDevices();
        updateMeasurementMode();
        updateStripTypes(false);
        updateReferences();
        iParameterManager.update();
        updateInlineReport();
      }
      else if (tOption.equals("ProofWorkflow")) 
      {
        updateMeasuringDevices();
        updateMeasurementMode();
        updateStripTypes(false);
        updateReferences();
        iParameterManager.update();
        updateInlineReport();
      }
      else if (tOption.equals("MeasuringDevice"))
      {
        // A device change also reruns updateVerify, since an inline device forces VerifyStrip to
        // "true", before the lockers and inline report are evaluated.
        updateMeasurementMode();
        updateStripTypes(false);
        updateReferences();
        updateVerify();
        iParameterManager.update();
        updateInlineReport();
      }
      else if (tOption.equals("ColorStrategy") || tOption.equals("SourceProfile"))
      {
        // Only the strip list depends on these options. Passing true selects the source-profile
        // wording in any warning.
        updateStripTypes(true);
      }
      else if (tOption.equals("StripType"))
      {
        // ApplyCMS is settled before references, because the label of "automatic" is built from
        // it.
        updateApplyCMS();
        updateReferences();
        iParameterManager.update();
        updateInlineReport();
      }
      else if (tOption.equals("VerifyStrip"))
      {
        iParameterManager.update();
        updateInlineReport();
      }
      else if (tOption.equals("ApplyCMS"))
      {
        // Only the label of the "automatic" reference depends on ApplyCMS, so only the reference
        // list is rebuilt.
        updateReferences();
      }
    }    
  }
  
  /**
   * Getter for the localized keyword for the measuring devices.
   * 
   * @param aGUIMeasuringDeviceName the measuring device name.
   * 
   * @return the localized keyword
   */
  public static String getGUINameOfMeasuringDevice(String aGUIMeasuringDeviceName)
  {
    // Returns the input unchanged when no panel has filled the statics yet or the value is not in
    // the current list. These statics are shared by all panel instances, so the lists used are the
    // ones most recently stored.
    String tDisplayedName = aGUIMeasuringDeviceName;
    
    if (sCurrentMeasuringDevices != null && sCurrentLocalizedMeasuringDevices != null)
    {
      int tIndex = sCurrentMeasuringDevices.indexOf(aGUIMeasuringDeviceName);
      if (tIndex > -1)
      {
        tDisplayedName = sCurrentLocalizedMeasuringDevices[tIndex];
      }      
    }
    
    return tDisplayedName;
  }
  
  /**
   * Getter for the localized keyword for the measuring modes.
   * 
   * @param aGUIMeasurementModeName the measuring mode name.
   * 
   * @return the localized keyword
   */
  public static String getGUINameOfMeasurementMode(String aGUIMeasurementModeName)
  {
    // Example: "m1" is at index 2 of sMeasurementModes, so the translation of
    // "ie.verification.value.m1" is returned. An unknown mode comes back as given.
    String tDisplayedName = aGUIMeasurementModeName;
    
    if (sMeasurementModes != null && sLocalizedMeasurementModes != null)
    {
      int tIndex = sMeasurementModes.indexOf(aGUIMeasurementModeName);
      if (tIndex > -1)
      {
        tDisplayedName = sLocalizedMeasurementModes[tIndex];
      }      
    }
    
    return tDisplayedName;
  }
  
  /**
   * Getter for the localized keyword for the strips.
   * 
   * @param aGUIStripTypeName the strip name.
   * 
   * @return the localized keyword
   */
  public static String getGUINameOfStripType(String aGUIStripTypeName)
  {
    String tDisplayedName = aGUIStripTypeName;
    
    // Reads the strip list stored by the last updateStripTypes call, so the result follows the
    // model's most recent strip data.
    if (sCurrentStrips != null && sCurrentLocalizedStrips != null)
    {
      int tIndex = sCurrentStrips.indexOf(aGUIStripTypeName);
      if (tIndex > -1)
      {
        tDisplayedName = sCurrentLocalizedStrips[tIndex];
      }      
    }
    
    return tDisplayedName;
  }
  
  /**
   * Getter for the localized keyword for the reference types.
   * 
   * @param aGUIReferenceName the reference type.
   * 
   * @return the localized keyword
   */
  public static String getGUINameOfReference(String aGUIReferenceName)
  {
    String tDisplayedName = aGUIReferenceName;
    
    // Manual and automatic map to the labels built in the last updateReferences call, where the
    // automatic label reflects ApplyCMS at that time. Additional references map to themselves.
    if (sCurrentReferences != null && sCurrentLocalizedReferences != null)
    {
      int tIndex = sCurrentReferences.indexOf(aGUIReferenceName);
      if (tIndex > -1)
      {
        tDisplayedName = sCurrentLocalizedReferences[tIndex];
      }      
    }
    
    return tDisplayedName;
  }
  
  /**
   * Getter for the localized keyword for the delta E.
   * 
   * @param aGUIDeltaEName the deltaE keyword
   * 
   * @return the localized keyword of the deltaE name.
   */
  public static String getGUINameOfDeltaE(String aGUIDeltaEName)
  {
    String tDisplayedName = aGUIDeltaEName;
    
    // Example: "cmc" sits at index 1 of sDeltaEs, so sLocalizedDeltaEs[1] is returned.
    if (sDeltaEs != null && sLocalizedDeltaEs != null)
    {
      int tIndex = sDeltaEs.indexOf(aGUIDeltaEName);
      if (tIndex > -1)
      {
        tDisplayedName = sLocalizedDeltaEs[tIndex];
      }      
    }
    
    return tDisplayedName;
  }
  
  /**
   * Getter for the localized keyword for the reports.
   * 
   * @param aGUIReportName the reporttype.
   * 
   * @return the localized keyword
   */
  public static String getGUINameOfInlineReport(String aGUIReportName)
  {
    String tDisplayedName = aGUIReportName;
    
    // Values other than "never", "always" and "pass" are returned as given.
    if (sInlineReports != null && sLocalizedInlineReports != null)
    {
      int tIndex = sInlineReports.indexOf(aGUIReportName);
      if (tIndex > -1)
      {
        tDisplayedName = sLocalizedInlineReports[tIndex];
      }      
    }
    
    return tDisplayedName;
  }
  
}
