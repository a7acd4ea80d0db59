/*
 * Option model for the proof-to-device window that answers the panels' questions about the
 * selected proof workflow. It decides which color strategies, proofer profiles, measuring devices,
 * strips and Fogra references to offer, and whether inline or white-ink devices apply. Most
 * lookups read an option such as ProofWorkflow, MeasuringDevice or ColorStrategy and treat an
 * empty value, or one containing smart-name templates, as unresolved. For an unresolved value they
 * fall back to a broader or default list. Device, strip and reference lookups ask the 64-bit proof
 * server first and the 32-bit one second, so when both answer, the 32-bit result is the one kept.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer32;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer64;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServerBase;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflow;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflowManager;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel.PSD_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingAccessLogonServer;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is a TGF_AbstractModel for the Proof To Device execution window.
 * It contains additional methods related to proofer settings.
 */

public class PD_OptionsModel extends PSD_OptionsModel {
    /**
     * Asks the logon server for an unlimited-size license under the feature key "efi". If that
     * license is missing, it shows an error dialog and returns false, blocking output.
     */
    @Override
    protected boolean checkOutputLicense() {
        boolean lResult = true;
        ImagingAccessLogonServer accessLogonServer = new ImagingAccessLogonServer(Finder.getLogonServer());
        if (!accessLogonServer.hasUnlimitedSizeLicense("efi")) {
            Msg.error((Component) null, Loc.translate("ie.model.error.MissingLicProof"));
            lResult = false;
        }
        return lResult;
    }

    /**
     * The license test runs first, so a missing PantoneLive license is reported on its own even
     * when an ink is also missing. At most one error dialog is shown per call.
     */
    @Override
    protected boolean checkInkSelection() {
        boolean lResult = true;
        if (missingPantoneLiveLicense()) {
            Msg.error((Component) null, Loc.translate("ie.model.warning.PantoneLiveLicenseNotAvailable"));
            lResult = false;
        } else if (missingPantoneLiveInk()) {
            Msg.error((Component) null, Loc.translate("ie.model.warning.PantoneLiveInkNotAvailable"));
            lResult = false;
        }
        return lResult;
    }

    /**
     * Returns null both when the workflow is unknown and when CMSUtils judges its profile empty. A
     * caller therefore cannot tell these two cases apart.
     */
    public String getProfileFromProofWorkflow(String aProofWorkflowName) {
        String lPrflName = null;
        ProofWorkflow lWorkflow = iProofWorkflowManager.getProofWorkflow(aProofWorkflowName, true);
        if (lWorkflow != null) {
            String lName = lWorkflow.getProfile();
            if (!CMSUtils.isEmptyProfile(lName)) {
                lPrflName = lName;
            }
        }
        return lPrflName;
    }

    /**
     * Three cases apply once a workflow name is set. A workflow with a profile gets the strategies
     * for that destination profile. A templated name without a profile gets the full list for
     * sAllStrategies. Otherwise candidates are filtered by the inks and books the workflow
     * supports. An empty workflow name yields an empty vector. Any exception shows a warning
     * dialog and returns whatever was gathered before it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Vector<String> getColorStrategies() {
        Vector<String> lAllIndepStrategies = new Vector<>();
        String lProofWorkflow = (String) getOption("ProofWorkflow");
        if (!StringUtils.isEmpty(lProofWorkflow)) {
            try {
                String lPrflName = getProfileFromProofWorkflow(lProofWorkflow);
                if (CMSUtils.isEmptyProfile(lPrflName)) {
                    // A templated name is only resolved later, so no workflow ink data can be
                    // fetched here and no filtering is possible.
                    if (SmartName.ContainsTemplates(lProofWorkflow)) {
                        lAllIndepStrategies = iCms.getAllSupportedColorStrategies(sAllStrategies, false);
                    } else {
                        ProofWorkflow lWorkflow = iProofWorkflowManager.getProofWorkflow(lProofWorkflow, false);
                        if (lWorkflow != null) {
                            Hashtable<String, Vector<String>> lInks = lWorkflow.getSupportedInks();
                            Vector<String> lReqInks = lInks.get(ProofWorkflow.INKNAMES);
                            Vector<String> lReqBooks = lInks.get(ProofWorkflow.BOOKNAMES);
                            // The number of required inks, not their names, picks the candidate
                            // list. Each candidate is then kept only if isValidStrategy accepts it
                            // against the required inks and books.
                            Vector<String> lAllStrategies = iCms.getAllSupportedColorStrategies(lReqInks.size(), false);
                            for (String strat : lAllStrategies) {
                                if (iCms.isValidStrategy(strat, lReqInks, lReqBooks)) {
                                    lAllIndepStrategies.add(strat);
                                }
                            }
                        }
                    }
                } else {
                    lAllIndepStrategies = iCms.getColorStrategiesForDestinationProfile(lPrflName, false);
                }
            } catch (Exception e) {
                Msg.error((Component) null, Loc.translate("ie.model.warning.strategy"));
            }
        }
        return lAllIndepStrategies;
    }

    /**
     * Every workflow name is accepted as selectable in this window.
     */
    @Override
    protected boolean isSelectableWorkflow(String aWorkflow) {
        return true;
    }

    /**
     * Inks and books stay null when no concrete workflow is selected or the workflow is not found.
     * That null pair is passed on to the CMS lookup unchanged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Vector<String> getProoferProfiles() {
        Vector<String> lRequiredInks = null;
        Vector<String> lRequiredBooks = null;
        String lProofWorkflow = (String) getOption("ProofWorkflow");
        if (!StringUtils.isEmpty(lProofWorkflow) && !SmartName.ContainsTemplates(lProofWorkflow)) {
            ProofWorkflow lWorkflow = iProofWorkflowManager.getProofWorkflow(lProofWorkflow, false);
            if (lWorkflow != null) {
                Hashtable<String, Vector<String>> lInks = lWorkflow.getSupportedInks();
                lRequiredInks = lInks.get(ProofWorkflow.INKNAMES);
                lRequiredBooks = lInks.get(ProofWorkflow.BOOKNAMES);
            }
        }
        return iCms.getProoferProfiles(lRequiredInks, lRequiredBooks);
    }

    /**
     * The result holds device names as a Vector under sMeasuringDevices and localized names as a
     * String array under sLocalizedMeasuringDevices. When the workflow is empty, templated or not
     * found, the manager's full default table is returned instead.
     */
    public Hashtable<String, Object> getMeasuringDevices() {
        Hashtable<String, Object> lResult = new Hashtable<>();
        Vector<String> lMeasuringDevices;
        String[] lLocMeasuringDevices;
        String lProofWorkflowName = (String) getOption("ProofWorkflow");
        if (!StringUtils.isEmpty(lProofWorkflowName) && !SmartName.ContainsTemplates(lProofWorkflowName)) {
            // get the measuring devices for the correct proof workflow
            ProofWorkflow lProofWorkflow = null;
            ProofServer64 lProofServer64 = iProofWorkflowManager.getProofServer64(lProofWorkflowName);
            if (lProofServer64 != null) {
                // first see if the installed proofserver supports 64bit input devices
                lProofWorkflow = lProofServer64.getProofWorkflow(lProofWorkflowName, false);
                if (lProofWorkflow != null) {
                    // proofworkflow is supported
                    boolean lSupportInlineDevices = lProofWorkflow.supportsInlineDevices();
                    boolean lSupportOldInlineDevices = lProofWorkflow.supportsOldInlineDevices();
                    lMeasuringDevices = ProofServer64.getMeasuringDevices(lSupportInlineDevices, lSupportOldInlineDevices);
                    lLocMeasuringDevices = lProofServer64.getLocalizedMeasuringDevices(lSupportInlineDevices, lSupportOldInlineDevices);
                    lResult.put(ProofWorkflowManager.sMeasuringDevices, lMeasuringDevices);
                    lResult.put(ProofWorkflowManager.sLocalizedMeasuringDevices, lLocMeasuringDevices);
                }
            }
            // The 32-bit server is asked second and writes the same two keys, so when both servers
            // know the workflow, its lists are the ones returned.
            ProofServer32 lProofServer32 = iProofWorkflowManager.getProofServer32(lProofWorkflowName);
            if (lProofServer32 != null) {
                // now see if the installed proofserver supports 32bit input devices
                lProofWorkflow = lProofServer32.getProofWorkflow(lProofWorkflowName, false);
                if (lProofWorkflow != null) {
                    // proofworkflow is supported
                    boolean lSupportInlineDevices = lProofWorkflow.supportsInlineDevices();
                    boolean lSupportOldInlineDevices = lProofWorkflow.supportsOldInlineDevices();
                    lMeasuringDevices = ProofServer32.getMeasuringDevices(lSupportInlineDevices, lSupportOldInlineDevices);
                    lLocMeasuringDevices = lProofServer32.getLocalizedMeasuringDevices(lSupportInlineDevices, lSupportOldInlineDevices);
                    lResult.put(ProofWorkflowManager.sMeasuringDevices, lMeasuringDevices);
                    lResult.put(ProofWorkflowManager.sLocalizedMeasuringDevices, lLocMeasuringDevices);
                }
            }
            // This test sees only the last lookup. If the 32-bit server is installed but lacks the
            // workflow, control goes to the defaults even when the 64-bit server had supplied
            // lists.
            if (lProofWorkflow == null) {
                // use the default handling when the proof workflow is not found on an installed proofserver.
                lResult = iProofWorkflowManager.getAllMeasuringDevices();
            }
        } else {
            // use the default handling when no proof workflow is selected
            lResult = iProofWorkflowManager.getAllMeasuringDevices();
        }
        return lResult;
    }

    /**
     * Builds the strip table from the server or manager lists, narrowed to the selected measuring
     * device when that device is concrete. It then drops the sEskoEquinox strip unless the color
     * strategy needs the Equinox CMS. The result uses sStripTypes for names and
     * sLocalizedStripTypes for localized names.
     */
    public Hashtable<String, Object> getStrips() {
        Hashtable<String, Object> lResult = new Hashtable<>();
        String lProofWorkflowName = (String) getOption("ProofWorkflow");
        String aMeasuringDevice = (String) getOption("MeasuringDevice");
        if (!StringUtils.isEmpty(lProofWorkflowName) && !SmartName.ContainsTemplates(lProofWorkflowName)) {
            // get the strips for the correct proof workflow
            // first see if the installed proofserver supports 64bit strips
            ProofServer64 lProofServer64 = iProofWorkflowManager.getProofServer64(lProofWorkflowName);
            if (lProofServer64 != null) {
                Vector<String> lStrips;
                String[] lLocStrips;
                // A concrete device narrows the lists to that device. An empty or templated device
                // takes the server's whole strip table, which replaces the result map outright.
                if (!StringUtils.isEmpty(aMeasuringDevice) && !SmartName.ContainsTemplates(aMeasuringDevice)) {
                    lStrips = ProofServer64.getStrips(aMeasuringDevice);
                    lLocStrips = ProofServer64.getLocalizedStrips(aMeasuringDevice);
                    lResult.put(ProofWorkflowManager.sStripTypes, lStrips);
                    lResult.put(ProofWorkflowManager.sLocalizedStripTypes, lLocStrips);
                } else {
                    lResult = ProofServer64.getAllStrips();
                }
            }
            // now see if the installed proofserver supports 32bit strips
            ProofServer32 lProofServer32 = iProofWorkflowManager.getProofServer32(lProofWorkflowName);
            // Reached after the 64-bit branch, so 32-bit lists replace any 64-bit ones, either
            // through the same keys or by replacing the whole map.
            if (lProofServer32 != null) {
                Vector<String> lStrips;
                String[] lLocStrips;
                if (!StringUtils.isEmpty(aMeasuringDevice) && !SmartName.ContainsTemplates(aMeasuringDevice)) {
                    lStrips = ProofServer32.getStrips(aMeasuringDevice);
                    lLocStrips = ProofServer32.getLocalizedStrips(aMeasuringDevice);
                    lResult.put(ProofWorkflowManager.sStripTypes, lStrips);
                    lResult.put(ProofWorkflowManager.sLocalizedStripTypes, lLocStrips);
                } else {
                    lResult = ProofServer32.getAllStrips();
                }
            }
            // The manager's lists are used only when neither server type is installed for this
            // workflow, again narrowed by a concrete device when there is one.
            if (lProofServer32 == null && lProofServer64 == null) {
                // use the default handling when the referenced proofserver is not installed.
                if (!StringUtils.isEmpty(aMeasuringDevice) && !SmartName.ContainsTemplates(aMeasuringDevice))
                    lResult = iProofWorkflowManager.getAllStrips(aMeasuringDevice);
                else
                    lResult = iProofWorkflowManager.getAllStrips();
            }
        } else {
            // use the default handing when no proof workflow is selected
            if (!StringUtils.isEmpty(aMeasuringDevice) && !SmartName.ContainsTemplates(aMeasuringDevice))
                lResult = iProofWorkflowManager.getAllStrips(aMeasuringDevice);
            else
                lResult = iProofWorkflowManager.getAllStrips();
        }
        //now look if for the selected color list the EskoEquinox strips can be displayed.
        // Only when the Equinox CMS is needed, the EskoEquinox strips should be displayed
        if (!equinoxCMSIsUsed()) {
            // Requires both strip keys to be present in the result. The name and the localized
            // entry are removed at the same index to keep the two lists aligned: if sEskoEquinox
            // sits at index 2, element 2 is dropped from both the Vector and the array.
            @SuppressWarnings("unchecked")
            Vector<String> lStripTypes = (Vector<String>) lResult.get(ProofWorkflowManager.sStripTypes);
            int lIndex = lStripTypes.indexOf(ProofServerBase.sEskoEquinox);
            if (lIndex > -1) {
                String[] lLocStrips = (String[]) lResult.get(ProofWorkflowManager.sLocalizedStripTypes);
                lStripTypes.remove(lIndex);
                // ArrayUtils.remove returns a new, shorter array, so it has to be stored back
                // under its key. The Vector was already changed in place by remove.
                lLocStrips = (String[]) ArrayUtils.remove(lLocStrips, lIndex);
                lResult.put(ProofWorkflowManager.sStripTypes, lStripTypes);
                lResult.put(ProofWorkflowManager.sLocalizedStripTypes, lLocStrips);
            }
        }
        return lResult;
    }

    /**
     * Defaults to true, so the Equinox strip stays listed when the strategy is empty or templated,
     * has no concrete source profile, or a lookup throws. Only a custom strategy, or a source
     * profile the CMS does not report as Equinox, gives false.
     */
    private boolean equinoxCMSIsUsed() {
        boolean lResult = true;
        try {
            String lColorStrategy = (String) getOption("ColorStrategy");
            if (!StringUtils.isEmpty(lColorStrategy) && !SmartName.ContainsTemplates(lColorStrategy)) {
                if (CMSUtils.isCustomStrategy(lColorStrategy)) {
                    lResult = false;
                } else {
                    String lSourceProfile = iCms.getSourceProfileForStrategy(lColorStrategy);
                    if (!CMSUtils.isEmptyProfile(lSourceProfile) && !SmartName.ContainsTemplates(lSourceProfile)) {
                        lResult = iCms.isEquinoxProfile(lSourceProfile);
                    }
                }
            }
        } catch (Exception e) {
            lResult = true;
        }
        return lResult;
    }

    /**
     * References are looked up only when a strip type is set and ApplyCMS is either templated or
     * exactly "true". A templated strip type may resolve to any strip, so all Fogra references are
     * collected. A concrete Fogra strip gets only its own references, and any other strip gives an
     * empty list.
     */
    public Vector<String> getAdditionalReferences() {
        Vector<String> lResult = new Vector<>();
        Vector<String> lAdditionalReferences = null;
        String lStripType = (String) getOption("StripType");
        String lUseCMS = (String) getOption("ApplyCMS");
        if (!StringUtils.isEmpty(lStripType) && !StringUtils.isEmpty(lUseCMS) && (SmartName.ContainsTemplates(lUseCMS) || lUseCMS.equals("true"))) {
            // only look up the references when a Fogra strip may be selected and the CMS is applied
            if (SmartName.ContainsTemplates(lStripType)) {
                String lProofWorkflowName = (String) getOption("ProofWorkflow");
                if (!StringUtils.isEmpty(lProofWorkflowName) && !SmartName.ContainsTemplates(lProofWorkflowName)) {
                    // get the Fogra references for the correct proof workflow
                    // first see if the installed proofserver supports 64bit strips
                    ProofServer64 lProofServer64 = iProofWorkflowManager.getProofServer64(lProofWorkflowName);
                    if (lProofServer64 != null) {
                        lAdditionalReferences = lProofServer64.getAllFograReferences(lProofWorkflowName);
                    }
                    // now see if the installed proofserver supports 32bit strips
                    ProofServer32 lProofServer32 = iProofWorkflowManager.getProofServer32(lProofWorkflowName);
                    if (lProofServer32 != null) {
                        lAdditionalReferences = lProofServer32.getAllFograReferences(lProofWorkflowName);
                    }
                    if ((lProofServer32 == null) && (lProofServer64 == null)) {
                        // use the default handling when the referenced proofserver is not installed.
                        lAdditionalReferences = iProofWorkflowManager.getAllFograReferences();
                    }
                } else {
                    // use the default handing when no proof workflow is selected
                    lAdditionalReferences = iProofWorkflowManager.getAllFograReferences();
                }
            } else if (ProofServerBase.isFograStrip(lStripType)) {
                String lProofWorkflowName = (String) getOption("ProofWorkflow");
                if (!StringUtils.isEmpty(lProofWorkflowName) && !SmartName.ContainsTemplates(lProofWorkflowName)) {
                    // get the Fogra references for the correct proof workflow
                    // first see if the installed proofserver supports 64bit strips
                    ProofServer64 lProofServer64 = iProofWorkflowManager.getProofServer64(lProofWorkflowName);
                    if (lProofServer64 != null) {
                        lAdditionalReferences = lProofServer64.getFograReferences(lProofWorkflowName, lStripType);
                    }
                    // now see if the installed proofserver supports 32bit strips
                    ProofServer32 lProofServer32 = iProofWorkflowManager.getProofServer32(lProofWorkflowName);
                    if (lProofServer32 != null) {
                        lAdditionalReferences = lProofServer32.getFograReferences(lProofWorkflowName, lStripType);
                    }
                    if ((lProofServer32 == null) && (lProofServer64 == null)) {
                        // use the default handling when the referenced proofserver is not installed.
                        lAdditionalReferences = iProofWorkflowManager.getAllFograReferences(lStripType);
                    }
                } else {
                    // use the default handing when no proof workflow is selected
                    lAdditionalReferences = iProofWorkflowManager.getAllFograReferences(lStripType);
                }
            }
        }
        // A null or empty lookup result leaves the fresh vector empty. Callers therefore always
        // get their own Vector, never the one returned by a server or the manager.
        if (lAdditionalReferences != null && lAdditionalReferences.size() > 0) {
            for (String s: lAdditionalReferences) {
                lResult.add(s);
            }
        }
        return lResult;
    }

    /**
     * True only for a concrete device name that ProofServerBase knows as an inline device. Empty
     * or templated names give false.
     */
    public boolean inlineDeviceSelected() {
        boolean lResult = false;
        String aMeasuringDevice = (String) getOption("MeasuringDevice");
        if (!StringUtils.isEmpty(aMeasuringDevice) && !SmartName.ContainsTemplates(aMeasuringDevice)) {
            lResult = ProofServerBase.isKnownInlineDevice(aMeasuringDevice);
        }
        return lResult;
    }

    /**
     * Asks the CMS for the strategy's values only when the strategy is concrete and not custom.
     * Otherwise it returns four "0" strings.
     */
    public Vector<String> getWhiteColoringCMYKValuesFromCM() {
        Vector<String> lResult = new Vector<>();
        String aColorStrategy = (String) getOption("ColorStrategy");
        if (!StringUtils.isEmpty(aColorStrategy) && !SmartName.ContainsTemplates(aColorStrategy) && !CMSUtils.isCustomStrategy(aColorStrategy)) {
            lResult = iCms.getWhiteColoringValues(aColorStrategy);
        } else {
            lResult.add("0");
            lResult.add("0");
            lResult.add("0");
            lResult.add("0");
        }
        return lResult;
    }

    /**
     * Stops at the first workflow that reports white-ink support. With no workflows at all, the
     * result is false.
     */
    public boolean whiteColoringDevicesAvailable() {
        boolean lResult = false;
        for (String lWorkflow : iProofWorkflowManager.getUniqueProofWorkflowsNames()) {
            if (iProofWorkflowManager.getWorkflowWhiteInkSupportAvailable(lWorkflow)) {
                lResult = true;
                break;
            }
        }
        return lResult;
    }

    /**
     * Defaults to true when no concrete workflow is selected or the workflow is not found. Only a
     * found workflow can turn the answer to false.
     */
    public boolean selectedDeviceHasWhiteColoringSupport() {
        boolean lResult = true;
        String lSelectedProofWorkflow = (String) getOption("ProofWorkflow");
        if (!StringUtils.isEmpty(lSelectedProofWorkflow) && !SmartName.ContainsTemplates(lSelectedProofWorkflow)) {
            ProofWorkflow lProofWorkflow = iProofWorkflowManager.getProofWorkflow(lSelectedProofWorkflow, false);
            if (lProofWorkflow != null) {
                lResult = lProofWorkflow.getWhiteInkSupportAvailable();
            }
        }
        return lResult;
    }
}
