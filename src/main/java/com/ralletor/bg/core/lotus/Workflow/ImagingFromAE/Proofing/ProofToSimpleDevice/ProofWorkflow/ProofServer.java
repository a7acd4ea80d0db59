/*
 * Models one proof server host. The constructor opens a session through the proxy, checks the
 * server version and reads each workflow's settings into ProofWorkflow objects. It then builds a
 * fixed table of measuring devices and fills it with the strips the server reports for its first
 * loaded workflow. All later queries read only this cached state, the workflow vector and the
 * device vector; the proxy is not stored and is never called again. The static predicates classify
 * a strip by substring tests on its name, while device, strip and workflow lookups compare whole
 * names.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow;

import com.ralletor.bg.core.frip.utils.flexproofer.EFIConnect.javaproxy.EFIConnect_TProxy;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * A ProofServer is the representation of an EFI Fiery proof server.
 * 
 */
public class ProofServer {
    /**
     * Keys of the table built by MeasuringDevice.getPatchesInfo and read back by getECHHeader;
     * callers of getStripPatchesInfo must use the same keys.
     */
    public static String sStripPatchesNumber = "NumberOfPatches";
    public static String sStripPatchesRows = "NumberOfRows";
    public static String sStripPatchesColumns = "NumberOfColumns";
    
    /**
     * Distinct negative values stored as the patch total, rows and columns of the three predefined
     * strips, which have no layout of their own; getECHHeader copies them into the header as they
     * are, e.g. columns -3 and rows -2.
     */
    public static int sTotalPatchesReplacement = -1;
    public static int sRowsReplacement = -2;;
    public static int sColumnsReplacement = -3;
    
    
    /**
     * Filled by initializeProofServer in the order the server lists workflows; a workflow that
     * fails to load is left out.
     */
    private Vector<ProofWorkflow> iProofWorkflows = new Vector<ProofWorkflow>();
    /**
     * Upper-cased copy of the constructor's host, passed as the first argument of every proxy
     * call.
     */
    private String iProofServerHost;
    /**
     * Stays null until generateStripsAndDevices runs, which happens only when at least one
     * workflow loaded; every device query iterates it.
     */
    private Vector<MeasuringDevice> iMeasuringDevices = null;

    /**
     * Device names are matched by substring against lowercased strip file names in
     * generateStripsAndDevices, so their spelling must match those file names.
     */
    public static String sHPZx100 = "hp zx100";
    public static String sHPZx100NonUV = "hp zx100_nonuv";
    private static String sI1Pro = "i1pro";
    private static String sI1Pro2 = "i1pro2";
    private static String sIO = "io";
    private static String sIsis = "isis";
    private static String sIsisUV = "isisuv";
    private static String sSpectroScan = "spectroscan";
    public static String sSpectroProofer_ILS20 = "spectroproofer";
    public static String sSpectroProofer_ILS30 = "ils30";
    private static String sSpectroSwing = "spectroswing";
    private static String sSpectroLFPBasic = "spectrolfp basic";
    /**
     * Version strings sent to the proxy when asking for characterization data, and also the
     * substrings isFograV2Strip and isFograV3Strip look for.
     */
    private static String sFograV22 = "2.2";
    private static String sFograV30 = "3.0";

    /**
     * Internal names of the three predefined strips; each contains the first one, so the substring
     * test in isEskoStrip accepts all three.
     */
    public static String sEskoStandard = "esko";
    public static String sEskoSolid = "eskoSolid";
    public static String sEskoEquinox = "eskoEquinox";
    
    /**
     * Display names paired with the internal names above when the predefined strips are built.
     */
    public static String sEskoStandardGUI = "Esko Strip";
    public static String sEskoSolidsGUI = "Esko + Solid Colors Strip";
    public static String sEskoEquinoxGUI = "Esko Equinox Strip";

    /**
     * Throws when the host cannot be reached, the version check fails or the strip list cannot be
     * read. A null host fails at toUpperCase, while an empty host or a null proxy leaves the
     * object with no workflows and no device table.
     */
    public ProofServer(String proofServerHost, EFIConnect_TProxy eskoProxy, String eskoVersion) throws Exception {
        iProofServerHost = proofServerHost.toUpperCase();
        initializeProofServer(eskoProxy, eskoVersion);
    }

    public String getProofServer() {
        return iProofServerHost;
    }

    /**
     * Returns the live vector, so changes made by a caller affect later lookups.
     */
    public Vector<ProofWorkflow> getProofWorkflows() {
        return iProofWorkflows;
    }

    /**
     * Scans every workflow without stopping early, so with duplicate names the last match is
     * returned; null when none matches.
     */
    public ProofWorkflow getProofWorkflow(String aWorkflow) {
        ProofWorkflow result = null;
        for(ProofWorkflow proofWF : iProofWorkflows) {
            if (proofWF.getWorkflowName().equals(aWorkflow)) {
                result = proofWF;
            }
        }
        return result;
    }

    public Vector<String> getMeasuringDevices() {
        return getMeasuringDevices(true, true);
    }
    /**
     * Returns internal device names in table order, filtered by measuringDeviceSupported; the
     * no-argument overload keeps every device.
     */
    public Vector<String> getMeasuringDevices(boolean aWithInlineSupport, boolean aWithOldInlineSupport) {
        Vector<String> result = new Vector<String>();
        for(MeasuringDevice measuringDevice : iMeasuringDevices) {
            if (measuringDeviceSupported(measuringDevice, aWithInlineSupport, aWithOldInlineSupport)) {
                result.add(measuringDevice.getName());
            }
        }
        return result;
    }
    
    /**
     * Non-inline devices always pass. An inline device passes only when inline support is
     * requested, and the older inline device also needs old inline support; e.g. (true, false)
     * keeps every inline device but that one, and (false, anything) drops all inline devices.
     */
    private static boolean measuringDeviceSupported(MeasuringDevice measuringDevice, boolean aWithInlineSupport, boolean aWithOldInlineSupport) {
        boolean result = false;
        if (measuringDevice.isInlineDevice()) {
            if (aWithInlineSupport) {
                if (aWithOldInlineSupport) {
                    result = true;
                } else {
                    if (!measuringDevice.getName().equals(sSpectroProofer_ILS20)) {
                        result = true;
                    }
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    public String[] getLocalizedMeasuringDevices() {
        return getLocalizedMeasuringDevices(true, true);
    }
    /**
     * Same filter and order as getMeasuringDevices but returns display names, so index i of both
     * results names the same device.
     */
    public String[] getLocalizedMeasuringDevices(boolean aWithInlineSupport, boolean aWithOldInlineSupport) {
        Vector<String> result = new Vector<String>();
        for(MeasuringDevice measuringDevice : iMeasuringDevices) {
            if (measuringDeviceSupported(measuringDevice, aWithInlineSupport, aWithOldInlineSupport)) {
                result.add(measuringDevice.getLocalizedName());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Empty vector for an unknown device; otherwise the device's internal strip names, predefined
     * strips first because they are added before the server's strips.
     */
    public Vector<String> getStrips(String aDeviceName) {
        Vector<String> result = new Vector<String>();
        for(MeasuringDevice measuringDevice : iMeasuringDevices) {
            if (measuringDevice.getName().equals(aDeviceName)) {
                result = measuringDevice.getStrips();
                break;
            }
        }
        return result;
    }

    /**
     * Display names in the same order as getStrips; an empty array for an unknown device.
     */
    public String[] getLocalizedStrips(String aDeviceName) {
        String[] result = new String[]{};
        for(MeasuringDevice measuringDevice : iMeasuringDevices) {
            if (measuringDevice.getName().equals(aDeviceName)) {
                result = measuringDevice.getLocalizedStrips();
                break;
            }
        }
        return result;
    }

    /**
     * Merges the strips of all devices, keeping the first occurrence of each internal name. The
     * display name is taken at the same index because MeasuringDevice returns its two lists in
     * matching order, so the two results stay parallel; a strip shared by two devices appears
     * once, with the first device's display name.
     */
    public Hashtable<String, Object> getAllStrips() {
        Vector<String> strips = new Vector<String>();
        Vector<String> stripsLocalized = new Vector<String>();
        for(MeasuringDevice measuringDevice : iMeasuringDevices) {
            Vector<String> deviceStrips = measuringDevice.getStrips();
            String[] localizedDeviceStrips = measuringDevice.getLocalizedStrips();
            for (int i = 0; i < deviceStrips.size(); i++) {
                String word = deviceStrips.get(i);
                if (!strips.contains(word)) {
                    strips.add(word);
                    stripsLocalized.add(localizedDeviceStrips[i]);
                }
            }
        }
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        result.put(ProofWorkflowManager.sStripTypes, strips);
        result.put(ProofWorkflowManager.sLocalizedStripTypes, stripsLocalized.toArray(new String[stripsLocalized.size()]));
        return result;
    }

    /**
     * Returns the full strip path reported by the server, or null for an unknown device, an
     * unknown strip or a predefined strip, which has no path.
     */
    public String getLocalFile(String aDeviceName, String aStrip) {
        String result = null;
        for(MeasuringDevice measuringDevice : iMeasuringDevices) {
            if (measuringDevice.getName().equals(aDeviceName)) {
                result = measuringDevice.getLocalPath(aStrip);
                break;
            }
        }
        return result;
    }

    /**
     * Case-sensitive substring test, so every predefined name counts, as does any other name
     * containing the standard name.
     */
    public static boolean isEskoStrip(String aStrip) {
        boolean result = false;
        if (aStrip.contains(sEskoStandard)) {
            result = true;
        }
        return result;
    }

    /**
     * Each of the three exact checks accepts one predefined name only and, unlike the substring
     * test above, returns false for a null argument instead of throwing.
     */
    public static boolean isEskoStandardStrip(String aStrip) {
        boolean result = false;
        if (sEskoStandard.equals(aStrip)) {
            result = true;
        }
        return result;
    }
    
    public static boolean isEskoSolidStrip(String aStrip) {
        boolean result = false;
        if (sEskoSolid.equals(aStrip)) {
            result = true;
        }
        return result;
    }
    
    public static boolean isEskoEquinoxStrip(String aStrip) {
        boolean result = false;
        if (sEskoEquinox.equals(aStrip)) {
            result = true;
        }
        return result;
    }

    /**
     * A strip counts as tif when it is neither a vendor strip nor contains the lowercase word
     * tested here; e.g. "japan color" is tif, "fogra mediawedge v3.0 xe 1z" is not.
     */
    public static boolean isTifStrip(String aStrip) {
        return !isEskoStrip(aStrip) && !aStrip.contains("fogra");
    }

    /**
     * For a non-vendor name exactly one of isTifStrip and isFograStrip is true; for a vendor name
     * both are false.
     */
    public static boolean isFograStrip(String aStrip) {
        return !isEskoStrip(aStrip) && aStrip.contains("fogra");
    }

    /**
     * Plain substring tests on the version strings, with no check of the strip's kind; e.g. "fogra
     * mediawedge v3.0 xe 1z" matches only the V3 test.
     */
    public static boolean isFograV2Strip(String aStrip) {
        return aStrip.contains(sFograV22);
    }

    public static boolean isFograV3Strip(String aStrip) {
        return aStrip.contains(sFograV30);
    }

    /**
     * Maps an exact, case-sensitive device name to a fixed integer code; any name not listed gives
     * 0.
     */
    public int getDeviceNumber(String aDevice) {
        int result = 0;
        if (aDevice.equals(sIO)) {
            result = 25;
        } else if (aDevice.equals(sI1Pro)) {
            result = 11;
        } else if (aDevice.equals(sI1Pro2)) {
            result = 22;
        } else if (aDevice.equals(sIsisUV)) {
            result = 27;
        } else if (aDevice.equals(sIsis)) {
            result = 26;
        } else if (aDevice.equals(sSpectroScan)) {
            result = 5;
        } else if (aDevice.equals(sSpectroSwing)) {
            result = 31;
        } else if (aDevice.equals(sSpectroLFPBasic)) {
            result = 33;
        } else if (aDevice.equals(sHPZx100)) {
            result = 40;
        } else if (aDevice.equals(sHPZx100NonUV)) {
            result = 41;  
        } else if (aDevice.equals(sSpectroProofer_ILS20)) {
            result = 45;
        } else if (aDevice.equals(sSpectroProofer_ILS30)) {
            result = 47;
        }
        return result;
    }

    /**
     * False both for a non-inline device and for a name not in the table.
     */
    public boolean isInlineDevice(String aDevice) {
        boolean result = false;
        for(MeasuringDevice measuringDevice : iMeasuringDevices) {
            if (measuringDevice.getName().equals(aDevice)) {
                result = measuringDevice.isInlineDevice();
                break;
            }
        }
        return result;
    }

    /**
     * Decides from the four inline names alone, without the device table, so it also works when no
     * table was built; these are exactly the four devices generateStripsAndDevices creates as
     * inline.
     */
    public static boolean isKnownInlineDevice(String aDeviceName) {
        return sSpectroProofer_ILS20.equals(aDeviceName) || sSpectroProofer_ILS30.equals(aDeviceName) || sHPZx100.equals(aDeviceName) || sHPZx100NonUV.equals(aDeviceName);
    }

    /**
     * Builds a header only for inline devices: null for an unknown or non-inline device, for a
     * strip the device lacks, or when no branch below matches the strip name.
     */
    public String getECHHeader(String aDevice, String aStrip) {
        String result = null;
        for(MeasuringDevice measuringDevice : iMeasuringDevices) {
            if (measuringDevice.getName().equals(aDevice)) {
                if (measuringDevice.isInlineDevice()) {
                    Hashtable<String, Integer> stripInfo = measuringDevice.getPatchesInfo(aStrip);
                    if (stripInfo != null) {
                        // The three counts are unboxed here; getPatchesInfo always stores all
                        // three keys, and for a predefined strip they hold the negative
                        // placeholders.
                        int patchesColumns = stripInfo.get(sStripPatchesColumns);
                        int patchesPerStrip = stripInfo.get(sStripPatchesNumber);
                        int patchesRows = stripInfo.get(sStripPatchesRows);
                        // Branches test the strip name by substring in order, so a longer name
                        // must come before its prefix, e.g. the US verifier chart before the plain
                        // one.
                        if (aDevice.equals(sSpectroProofer_ILS20)) {
                            if (isEskoStrip(aStrip)) {
                                // Vendor strips take columns and rows from the stored counts; for
                                // a predefined strip this gives "ECH 1520 300 -3 -2 700 1500 4".
                                result = "ECH 1520 300 " + patchesColumns + " " + patchesRows + " 700 1500 4";
                            } else if (aStrip.contains("efi color verifier chart us")) {
                                result = "ECH 1520 300 16 2 700 1500 4";
                            } else if (aStrip.contains("efi color verifier chart")) {
                                result = "ECH 1520 300 15 1 700 1500 4";
                            } else if (aStrip.contains("idealliance iso 12647-7 2009")) {
                                result = "ECH 1520 1050 27 2 700 1500 4";
                            } else if (aStrip.contains("idealliance iso 12647-7 control wedge 2013")) {
                                result = "ECH 1520 300 28 3 700 1500 4";
                            } else if (aStrip.contains("ugra fogra-mediawedge v2.2")) {
                                result = "ECH 1520 800 23 2 700 1500 4";
                            } else if (aStrip.contains("ugra fogra-mediawedge v3.0")) {
                                result = "ECH 1520 800 24 3 700 1500 4";
                            } else if (aStrip.contains("3dapv3 cmyk wedge")) {
                                result = "ECH 1520 300 " + patchesColumns + " " + patchesRows + " 700 1500 4";
                            } else if (aStrip.contains("japan color")) {
                                result = "ECH 1520 1050 27 2 700 1500 4";
                            }
                        } else if (aDevice.equals(sSpectroProofer_ILS30)) {
                            if (isEskoStrip(aStrip)) {
                                result = "ECH 1520 300 " + patchesColumns + " " + patchesRows + " 700 1200 4";
                            } else if (aStrip.contains("fogra mediawedge v3.0 xe")) {
                                // Uses the stored counts, so the 1Z, 2Z and 3Z variants differ;
                                // e.g. 2Z gives "ECH 1520 990 36 2 700 1200 4".
                                result = "ECH 1520 990 " + patchesColumns + " " + patchesRows + " 700 1200 4";
                            } else if (aStrip.contains("idealliance iso 12647-7 control wedge 2013 (epson ils30ep 2rows)")) {
                                result = "ECH 1520 1250 42 2 700 1200 4";
                            } else if (aStrip.contains("idealliance iso 12647-7 control wedge 2013")) {
                                result = "ECH 1520 2030 28 3 700 1200 4";
                            } else if (aStrip.contains("japancolor 54controlstrip_epson_ils30ep_1line")) {
                                result = "ECH 1520 1430 54 1 700 1200 4";
                            } else if (aStrip.contains("japancolor 54controlstrip_epson_ils30ep_2lines")) {
                                result = "ECH 1520 1450 27 2 700 1200 4";
                            }
                        } else if (aDevice.equals(sHPZx100) || aDevice.equals(sHPZx100NonUV)) {
                            if (isEskoStrip(aStrip)) {
                                result = "ECH 1520 300 " + patchesColumns + " " + patchesRows + " 700 1500 4";
                            } else {
                                result = "ECH 0 0 " + patchesColumns + " " + patchesPerStrip;
                            }

                        }
                    }
                }
                // Stops at the first device with a matching name, whether or not a header was
                // built.
                break;
            }
        }
        return result;
    }

    /**
     * Returns 8 only for the older inline device and -1 for any other name.
     */
    public int getMinimalNumberOfPatches(String aDevice) {
        int result = -1;
        if (aDevice.equals(sSpectroProofer_ILS20)) {
            result = 8;
        }
        return result;
    }

    /**
     * True for exactly two names, both non-inline devices in the table.
     */
    public boolean deviceNeedsBorders(String aDevice) {
        return aDevice.equals(sI1Pro) || aDevice.equals(sI1Pro2);
    }

    /**
     * Returns an empty table for an unknown device but null when the device exists and lacks the
     * strip, so callers must handle both.
     */
    public Hashtable<String, Integer> getStripPatchesInfo(String aDevice, String aStrip) {
        Hashtable<String, Integer> result = new Hashtable<String, Integer>();
        for(MeasuringDevice measuringDevice : iMeasuringDevices) {
            if (measuringDevice.getName().equals(aDevice)) {
                result = measuringDevice.getPatchesInfo(aStrip);
                break;
            }
        }
        return result;
    }

    /**
     * Null when the workflow is unknown or the strip name holds neither version string; the choice
     * of list depends only on the strip name.
     */
    public Vector<String> getFograReferences(String aWorkflow, String aStrip) {
        Vector<String> result = null;
        for(ProofWorkflow proofWF : iProofWorkflows) {
            if (proofWF.getWorkflowName().equals(aWorkflow)) {
                if (isFograV2Strip(aStrip)) {
                    result = proofWF.getFograV2ReferenceNames();
                } else if (isFograV3Strip(aStrip)) {
                    result = proofWF.getFograV3ReferenceNames();
                }
                break;
            }
        }
        return result;
    }

    /**
     * Union of every workflow's V2 names in first-seen order; a workflow returning null is
     * skipped.
     */
    public Vector<String> getAllFograV2References() {
        Vector<String> result = new Vector<String>();
        for(ProofWorkflow proofWF : iProofWorkflows) {
            Vector<String> fogra2 = proofWF.getFograV2ReferenceNames();
            if (fogra2 != null) {
                for(String word : fogra2) {
                    if (!result.contains(word)) {
                        result.add(word);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same union for the V3 names.
     */
    public Vector<String> getAllFograV3References() {
        Vector<String> result = new Vector<String>();
        for(ProofWorkflow proofWF : iProofWorkflows) {
            Vector<String> fogra3 = proofWF.getFograV3ReferenceNames();
            if (fogra3 != null) {
                for(String word : fogra3) {
                    if (!result.contains(word)) {
                        result.add(word);
                    }
                }
            }
        }
        return result;
    }

    /**
     * For one workflow, starts from the vector returned for V2 and appends V3 names not yet in it,
     * or returns the V3 vector alone when V2 is null; null when the workflow is unknown or both
     * lists are null.
     */
    public Vector<String> getAllFograReferences(String aWorkflow) {
        Vector<String> result = null;
        for(ProofWorkflow proofWF : iProofWorkflows) {
            if (proofWF.getWorkflowName().equals(aWorkflow)) {
                result = proofWF.getFograV2ReferenceNames();
                if (result != null) {
                    Vector<String> fogra3 = proofWF.getFograV3ReferenceNames();
                    if (fogra3 != null) {
                        for(String word : fogra3) {
                            if (!result.contains(word)) {
                                result.add(word);
                            }
                        }
                    }
                } else {
                    result = proofWF.getFograV3ReferenceNames();
                }
                break;
            }
        }
        return result;
    }

    /**
     * Union over all workflows, each workflow's V2 names before its V3 names, with duplicates
     * dropped by a linear contains check.
     */
    public Vector<String> getAllFograReferences() {
        Vector<String> result = new Vector<String>();
        for(ProofWorkflow proofWF : iProofWorkflows) {
            Vector<String> fogra2 = proofWF.getFograV2ReferenceNames();
            if (fogra2 != null) {
                for(String word : fogra2) {
                    if (!result.contains(word)) {
                        result.add(word);
                    }
                }
            }
            Vector<String> fogra3 = proofWF.getFograV3ReferenceNames();
            if (fogra3 != null) {
                for(String word : fogra3) {
                    if (!result.contains(word)) {
                        result.add(word);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks for a reference whose file part equals the given name ignoring case, but only in the
     * version list the strip name selects; a strip of neither version leaves the list empty and
     * the result null.
     */
    public BG_TURL getLocalReferenceFile(String aWorkflow, String aStrip, String aFileName) {
        BG_TURL result = null;
        try {
            ProofWorkflow proofWorkflow = getProofWorkflow(aWorkflow);
            Vector<BG_TURL> references = new Vector<BG_TURL>();
            if (isFograStrip(aStrip)) {
                if (isFograV2Strip(aStrip)) {
                    references = proofWorkflow.getFograV2References();
                } else if (isFograV3Strip(aStrip)) {
                    references = proofWorkflow.getFograV3References();
                }
            }
            for(BG_TURL ref : references) {
                if (ref.FilePart().equalsIgnoreCase(aFileName)) {
                    result = ref;
                    break;
                }
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Compares strip names ignoring case and keeps scanning all devices, so when several match,
     * the last device's display name wins; indexing works because getStrips and getLocalizedStrips
     * list strips in the same order.
     */
    public String getGUINameOfStrip(String aDeviceName, String aStripName) {
        String result = null;
        for(MeasuringDevice measuringDevice : iMeasuringDevices) {
            if (measuringDevice.getName().equals(aDeviceName)) {
                Vector<String> strips = measuringDevice.getStrips();
                for (int i = 0; i < strips.size(); i++) {
                    if (strips.get(i).equalsIgnoreCase(aStripName)) {
                        result = measuringDevice.getLocalizedStrips()[i];
                    }
                }
            }
        }
        return result;
    }

    // this method will try to establish a connection with the selected proof server
    // if the server connection cannot be established, an exception is thrown
    @SuppressWarnings("unchecked")
    private void initializeProofServer(EFIConnect_TProxy eskoProxy, String aExpectedServerVersion) throws Exception {
        iProofWorkflows = new Vector<ProofWorkflow>();
        // An empty host or a null proxy skips every proxy call, including the final XF_End, and
        // leaves the object without workflows or devices.
        if (!StringUtils.isEmpty(iProofServerHost) && (eskoProxy != null)) {
            try {
                // A zero from XF_Init is treated as failure to reach the host.
                if (eskoProxy.XF_Init(iProofServerHost).intValue() == 0) {
                    throw new Exception("cannot contact proof server");
                }
                String eskoVersion = eskoProxy.getEskoVersion(iProofServerHost);
                // The reported version must contain the expected one, ignoring case; otherwise the
                // error says wrong version when the report still holds the vendor word tested
                // below, and says a different kind of server when it does not.
                if (!StringUtils.containsIgnoreCase(eskoVersion, aExpectedServerVersion)) {
                    if (StringUtils.containsIgnoreCase(eskoVersion, "Esko")) {
                        throw new Exception("proof server has wrong version");
                    } else {
                        throw new Exception("proof server is not an Esko Server");
                    }
                }
                Vector<String> xfWF_Tmp = eskoProxy.getXFWorkflowNames(iProofServerHost);
                // Each workflow loads inside its own try block, so a failing one is printed and
                // skipped while the rest still load.
                for(String aWorkflowName : xfWF_Tmp) {
                    try {
                        int typeId = eskoProxy.getXFWorkflowType(iProofServerHost, aWorkflowName);
                        // The proxy's type number indexes the enum's declaration order; a number
                        // outside that range throws and skips this workflow.
                        ProofWorkflow.WorkflowType type = ProofWorkflow.WorkflowType.values()[typeId];
                        ProofWorkflow proofWorkflow = new ProofWorkflow(aWorkflowName, type, false);
                        // Only Normal workflows get media, profile, options, margins, references
                        // and ink settings; other types are added with just their name and type.
                        if (type == ProofWorkflow.WorkflowType.Normal) {
                            Hashtable<String, Object> mediaSizes = eskoProxy.getXFWorkflowMediaSet(iProofServerHost, aWorkflowName);
                            proofWorkflow.setMediaSizes((Integer)mediaSizes.get("Width"), (Integer)mediaSizes.get("Height"));
                            proofWorkflow.setProfile(eskoProxy.getXFWorkflowProfile(iProofServerHost, aWorkflowName));

                            String recalibration = eskoProxy.getXFWorkflowRefinement(iProofServerHost, aWorkflowName);
                            // A recalibration value that CMSUtils counts as empty is not stored.
                            if (!CMSUtils.isEmptyRecalibration(recalibration)) {
                                proofWorkflow.setRecalibration(recalibration);
                            }

                            // ink information is not available on every server
                            try {
                                Hashtable<String, Vector<String>> inks = eskoProxy.getXFWorkflowInks(iProofServerHost, aWorkflowName);
                                proofWorkflow.setSupportedInks(inks);
                            } catch (Exception e) {
                                // do nothing
                            }

                            // Options are read by fixed position: 1 copies, 4 reading, 6 mirror, 7
                            // rotate, 8 and 9 vertical and horizontal scale, 10 and 11 scaling
                            // flags; a shorter vector throws and skips the workflow.
                            Vector<Object> tempOptions = eskoProxy.getXFOptions(iProofServerHost, aWorkflowName);
                            proofWorkflow.setCopies((String)tempOptions.get(1));
                            // Only an element equal to the string "1" turns a flag on; any other
                            // value, including a non-string, turns it off.
                            if (tempOptions.get(4).equals("1")) {
                                proofWorkflow.setReading("true");
                            } else {
                                proofWorkflow.setReading("false");
                            }
                            if (tempOptions.get(6).equals("1")) {
                                proofWorkflow.setMirror("true");
                            } else {
                                proofWorkflow.setMirror("false");
                            }
                            String rotate = (String)tempOptions.get(7);
                            // The long option text is stored as "minimal"; any other text is
                            // stored unchanged.
                            if (rotate.equalsIgnoreCase("minimal media consumption")) {
                                proofWorkflow.setRotate("minimal");
                            } else {
                                proofWorkflow.setRotate(rotate);
                            }

                            // Scale type is chosen in this order: flag 11 set gives FitSize;
                            // otherwise both scales zero give FitWidth; otherwise flag 10 set
                            // gives Not when both scales are 100 and ByPercent with the two values
                            // when not; flag 10 unset gives Not without values.
                            if (tempOptions.get(11).equals("1")) {
                                proofWorkflow.setScaleType(ProofWorkflow.ScaleType.FitSize);
                                proofWorkflow.setVScale(null);
                                proofWorkflow.setHScale(null);
                            } else {
                                // getScale divides the server's string by 100 and falls back to
                                // 100 for a non-string or unparsable value; e.g. "0" and "0" give
                                // 0 and 0 and so FitWidth.
                                double vScale = getScale(tempOptions.get(8));
                                double hScale = getScale(tempOptions.get(9));
                                if ((vScale == 0) && (hScale == 0)) {
                                    proofWorkflow.setScaleType(ProofWorkflow.ScaleType.FitWidth);
                                    proofWorkflow.setVScale(null);
                                    proofWorkflow.setHScale(null);
                                } else {
                                    if (tempOptions.get(10).equals("1")) {
                                        if ((vScale == 100) && (hScale == 100)) {
                                            proofWorkflow.setScaleType(ProofWorkflow.ScaleType.Not);
                                        } else {
                                            proofWorkflow.setScaleType(ProofWorkflow.ScaleType.ByPercent);
                                        }
                                        proofWorkflow.setVScale(vScale);
                                        proofWorkflow.setHScale(hScale);
                                    } else {
                                        proofWorkflow.setScaleType(ProofWorkflow.ScaleType.Not);
                                        proofWorkflow.setVScale(null);
                                        proofWorkflow.setHScale(null);
                                    }
                                    
                                }
                            }
                            Hashtable<String, Object> attributes = eskoProxy.getXFWorkflowAttributes(iProofServerHost, aWorkflowName);
                            // A missing Resolution attribute throws here and skips the workflow;
                            // an empty string or a value of zero or less leaves the resolution
                            // unset, and an unparsable one skips the workflow.
                            String resolutionStr = attributes.get("Resolution").toString();
                            if (!StringUtils.isEmpty(resolutionStr)) {
                                Double resolution = Double.parseDouble(resolutionStr);
                                if (resolution > 0) {
                                    proofWorkflow.setResolution(resolution);
                                }
                            }
                            try {
                                Vector<String> tmpMargins = eskoProxy.getXFWorkflowMargins(iProofServerHost, aWorkflowName);
                                // Six values are required; a null list, a short list or an
                                // unparsable value all end in the single margin error below, which
                                // the per-workflow catch prints before skipping the workflow.
                                if ((tmpMargins == null) || (tmpMargins.size() < 6)) {
                                    throw new Exception();
                                }
                                Double left = Double.parseDouble(tmpMargins.get(0));
                                Double right = Double.parseDouble(tmpMargins.get(1));
                                Double top = Double.parseDouble(tmpMargins.get(2));
                                Double bottom = Double.parseDouble(tmpMargins.get(3));
                                Double dloffset = Double.parseDouble(tmpMargins.get(4));
                                Double dsoffset = Double.parseDouble(tmpMargins.get(5));
                                // Values are passed in server order: left, right, top, bottom,
                                // then the two offsets from positions 4 and 5.
                                ProofWorkflow.Margins margins = new ProofWorkflow.Margins(left, right, top, bottom, dloffset, dsoffset);
                                proofWorkflow.setMargins(margins);
                            } catch (Exception e) {
                                throw new Exception("cannot get proof workflow margins");
                            }

                            // the first entry of the characterization data is skipped
                            Vector<String> characterisationFiles = eskoProxy.getXFCharacterizationData(iProofServerHost, aWorkflowName, sFograV22);
                            // The first entry of each list is dropped before the rest become URLs;
                            // a null or empty list leaves that version's references unset, and an
                            // entry that fails to parse skips the workflow.
                            if ((characterisationFiles != null) && (characterisationFiles.size() > 0)) {
                                characterisationFiles.remove(0);
                                proofWorkflow.setFograV2References(convertToFilePaths(characterisationFiles));
                            }

                            characterisationFiles = eskoProxy.getXFCharacterizationData(iProofServerHost, aWorkflowName, sFograV30);
                            if ((characterisationFiles != null) && (characterisationFiles.size() > 0)) {
                                characterisationFiles.remove(0);
                                proofWorkflow.setFograV3References(convertToFilePaths(characterisationFiles));
                            }

                            // Only a value of 1 means nesting is supported; any other number
                            // clears the flag.
                            int nestingSupport = eskoProxy.getXFWorkflowNesting(iProofServerHost, aWorkflowName);
                            if (nestingSupport == 1) {
                                proofWorkflow.setNestingWorkflow(true);
                            } else {
                                proofWorkflow.setNestingWorkflow(false);
                            }

                            // Same rule as nesting: only 1 marks white ink as available.
                            int whiteInkAvailable = eskoProxy.getWhiteInkSupportAvailable(iProofServerHost, aWorkflowName);
                            if (whiteInkAvailable == 1) {
                                proofWorkflow.setWhiteInkSupportAvailable(true);
                            } else {
                                proofWorkflow.setWhiteInkSupportAvailable(false);
                            }
                            // Each white and clear ink flag is on only when the proxy returns 1;
                            // the two white flags and the three clear flags are passed as groups.
                            boolean whiteInkEnabled = (eskoProxy.getWhite_InkUsed(iProofServerHost, aWorkflowName) == 1);
                            boolean white2InkEnabled = (eskoProxy.getWhite_Ink2Used(iProofServerHost, aWorkflowName) == 1);
                            proofWorkflow.setExtraWhiteEnabled(whiteInkEnabled, white2InkEnabled);
                            boolean clearInkEnabled = (eskoProxy.getClear_InkUsed(iProofServerHost, aWorkflowName) == 1);
                            boolean clear2InkEnabled = (eskoProxy.getClear_Ink2Used(iProofServerHost, aWorkflowName) == 1);
                            boolean clear3InkEnabled = (eskoProxy.getClear_Ink3Used(iProofServerHost, aWorkflowName) == 1);
                            proofWorkflow.setExtraClearEnabled(clearInkEnabled, clear2InkEnabled, clear3InkEnabled);

                            String printerName = eskoProxy.getXFWorkflowProoferName(iProofServerHost, aWorkflowName);
                            // The attributes of the workflow's output device decide whether the
                            // older inline device is supported.
                            Hashtable<String, Object> deviceAttributes = eskoProxy.getXFOutputDeviceAttributes(iProofServerHost, printerName);
                            proofWorkflow.setSupportForOldInlineDevices(deviceSupportsOldInlineDevices(deviceAttributes));
                        }
                        // Reached only when every call above succeeded for this workflow; an
                        // exception anywhere skips the add.
                        iProofWorkflows.add(proofWorkflow);
                    } catch (Exception e) {
                        System.out.println("Error while getting information about workflow \"" + aWorkflowName + "\"");
                        System.out.println(e);
                    }
                }
                
                // Strips come from the first loaded workflow only, with the first entry dropped;
                // an empty strip list throws here and fails construction, and with no workflow
                // loaded the device table is never built.
                if (iProofWorkflows.size() > 0) {
                    String workflow = iProofWorkflows.get(0).getWorkflowName();
                    Vector<String> strips = eskoProxy.getXFStrips(iProofServerHost, workflow);
                    strips.remove(0);

                    generateStripsAndDevices(strips);
                }
            } catch (Exception e) {
                // Rethrown unchanged; the finally block still ends the session.
                throw e;
            } finally {
                // Runs after a success or a failure once the host and proxy checks passed,
                // including when XF_Init returned zero.
                eskoProxy.XF_End(iProofServerHost);
            }
        }
    }

    /**
     * Defaults to true; false only when both attributes are present and the manufacturer and the
     * model prefix match the strings tested, ignoring case. Missing attributes keep true.
     */
    private static boolean deviceSupportsOldInlineDevices(Hashtable<String, Object> deviceAttributes) {
        boolean result = true;
        String manufacturerName = (String)deviceAttributes.get("Manufacturer");
        String modelName = (String)deviceAttributes.get("Model");
        if ((manufacturerName != null) && manufacturerName.equalsIgnoreCase("epson") && (modelName != null) && modelName.toLowerCase().startsWith("epson sc-")) {
            result = false;
        }
        return result;
    }
    
    /**
     * Converts each string with BG_TURL.FromString2, keeping order; a syntax error in any entry
     * aborts the whole conversion.
     */
    private static Vector<BG_TURL> convertToFilePaths(Vector<String> aStringVector) throws BG_EHRSyntaxError {
        Vector<BG_TURL> aFileVector = new Vector<BG_TURL>();
        for(String url : aStringVector) {
            aFileVector.add(BG_TURL.FromString2(url));
        }
        return aFileVector;
    }

    /**
     * Returns the string's value divided by 100, e.g. "5000" gives 50.0; a non-string or
     * unparsable value gives 100.
     */
    private static double getScale(Object aScale) {
        double result = 100;
        if (aScale instanceof String) {
            String scaleStr = (String)aScale;
            try {
                result = (Double.valueOf(scaleStr) / 100);
            } catch (Exception e) {
                // do nothing
            }
        }
        return result;
    }

    /**
     * Rebuilds the device table from scratch, then assigns each server strip to at most one device
     * and one definition, both chosen by the first substring match.
     */
    private void generateStripsAndDevices(Vector<String> aStrips) throws BG_EHRSyntaxError {
        // predefined strips
        Strip esko = new Strip(sEskoStandard, sEskoStandardGUI);
        Strip eskoSolid = new Strip(sEskoSolid, sEskoSolidsGUI);
        Strip eskoEquinox = new Strip(sEskoEquinox, sEskoEquinoxGUI);

        // create new measuring devices
        iMeasuringDevices = new Vector<MeasuringDevice>();
        // Device order matters: each server strip goes to the first device whose name it contains,
        // so wherever one device name extends another, as in the pairs ending in "2", "uv" and
        // "_nonuv", the longer name is listed first. The three predefined strip objects are shared
        // by several devices.
        MeasuringDevice mdDevice = new MeasuringDevice(sI1Pro2, "X-Rite i1Pro 2", false);
        mdDevice.addStrip(esko);
        mdDevice.addStrip(eskoSolid);
        iMeasuringDevices.add(mdDevice);

        mdDevice = new MeasuringDevice(sI1Pro, "X-Rite i1Pro", false);
        mdDevice.addStrip(esko);
        mdDevice.addStrip(eskoSolid);
        iMeasuringDevices.add(mdDevice);

        mdDevice = new MeasuringDevice(sIO, "X-Rite i1iO", false);
        mdDevice.addStrip(esko);
        mdDevice.addStrip(eskoSolid);
        mdDevice.addStrip(eskoEquinox);
        iMeasuringDevices.add(mdDevice);

        // The third argument marks inline devices; exactly four entries set it.
        mdDevice = new MeasuringDevice(sSpectroProofer_ILS30, "Epson SpectroProofer (X-Rite ILS30)", true);
        mdDevice.addStrip(esko);
        mdDevice.addStrip(eskoSolid);
        mdDevice.addStrip(eskoEquinox);
        iMeasuringDevices.add(mdDevice);

        mdDevice = new MeasuringDevice(sSpectroProofer_ILS20, "Epson SpectroProofer (X-Rite ILS20)", true);
        mdDevice.addStrip(esko);
        mdDevice.addStrip(eskoSolid);
        mdDevice.addStrip(eskoEquinox);
        iMeasuringDevices.add(mdDevice);

        // Devices added without strips here start empty and hold only strips taken from the server
        // list.
        mdDevice = new MeasuringDevice(sHPZx100NonUV, "HP Designjet Zx100 non UV", true);
        iMeasuringDevices.add(mdDevice);

        mdDevice = new MeasuringDevice(sHPZx100, "HP Designjet Zx100", true);
        iMeasuringDevices.add(mdDevice);

        mdDevice = new MeasuringDevice(sIsisUV, "X-Rite i1iSis UV", false);
        iMeasuringDevices.add(mdDevice);

        mdDevice = new MeasuringDevice(sIsis, "X-Rite i1iSis", false);
        iMeasuringDevices.add(mdDevice);

        mdDevice = new MeasuringDevice(sSpectroScan, "X-Rite SpectroScan", false);
        mdDevice.addStrip(esko);
        mdDevice.addStrip(eskoSolid);
        iMeasuringDevices.add(mdDevice);
        
        mdDevice = new MeasuringDevice(sSpectroSwing, "Barbieri Spectro Swing", false);
        iMeasuringDevices.add(mdDevice);
        
        mdDevice = new MeasuringDevice(sSpectroLFPBasic, "Barbieri Spectro LFP Basic", false);
        iMeasuringDevices.add(mdDevice);

        // definition of the known non esko strips
        Vector<Strip> stripDefinitions = new Vector<Strip>();
        // Definitions take name, display name, total patches, rows and columns, with total = rows
        // × columns, e.g. 32 = 2 × 16. Because a strip takes the first definition its name
        // contains, longer names come before their prefixes, e.g. the US chart before the plain
        // chart and the device-specific 2009 entries before the general one.
        stripDefinitions.addElement(new Strip("efi color verifier chart us", "EFI Color Verifier Chart US", 32, 2, 16));
        stripDefinitions.addElement(new Strip("efi color verifier chart", "EFI Color Verifier Chart", 15, 1, 15));
        stripDefinitions.addElement(new Strip("idealliance iso 12647-7 2009 hp_zx100", "IDEAlliance ISO 12647-7 2009 (3 lines)", 54, 3, 18));
        stripDefinitions.addElement(new Strip("idealliance iso 12647-7 2009 spectrolfp basic", "IDEAlliance ISO 12647-7 2009 (3 lines)", 54, 3, 18));
        stripDefinitions.addElement(new Strip("idealliance iso 12647-7 2009", "IDEAlliance ISO 12647-7 2009 (2 lines)", 54, 2, 27));
        stripDefinitions.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (hp zx100)", "IDEAlliance ISO 12647-7 Control Wedge 2013 (6 lines)", 84, 6, 14));
        stripDefinitions.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (spectroswing)", "IDEAlliance ISO 12647-7 Control Wedge 2013 (4 lines)", 84, 4, 21));
        stripDefinitions.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (epson ils30ep 2rows)", "IDEAlliance ISO 12647-7 Control Wedge 2013 (2 lines)", 84, 2, 42));
        stripDefinitions.addElement(new Strip("idealliance iso 12647-7 control wedge 2013", "IDEAlliance ISO 12647-7 Control Wedge 2013 (3 lines)", 84, 3, 28));
        stripDefinitions.addElement(new Strip("fogra mediawedge v3.0 xe 1z", "Fogra MediaWedge V3.0 XE 1Z", 72, 1, 72));
        stripDefinitions.addElement(new Strip("fogra mediawedge v3.0 xe 2z", "Fogra MediaWedge V3.0 XE 2Z", 72, 2, 36));
        stripDefinitions.addElement(new Strip("fogra mediawedge v3.0 xe 3z", "Fogra MediaWedge V3.0 XE 3Z", 72, 3, 24));
        // The spaced and unspaced names are different substrings, so the unspaced 54-patch entries
        // further down are not caught by this one.
        stripDefinitions.addElement(new Strip("japan color", "Japan Color", 54, 2, 27));
        stripDefinitions.addElement(new Strip("japancolor 54controlstrip_epson_ils30ep_1line", "Japan Color 54 (1 line)", 54, 1, 54));
        stripDefinitions.addElement(new Strip("japancolor 54controlstrip_epson_ils30ep_2lines", "Japan Color 54 (2 lines)", 54, 2, 27));
        stripDefinitions.addElement(new Strip("ugra fogra-mediawedge v2.2", "Ugra Fogra-MediaWedge V2.2", 46, 2, 23));
        stripDefinitions.addElement(new Strip("ugra fogra-mediawedge v3.0", "Ugra Fogra-MediaWedge V3.0", 72, 3, 24));
        stripDefinitions.addElement(new Strip("3dapv3 cmyk wedge", "3DAPv3 CMYK Wedge", 15, 1, 15));
        
        // put all strips into their devices
        for(String strip : aStrips) {
            // strips are fully qualified 
            BG_TURL turl = BG_TURL.FromString2(strip);
            // Only the lowercased file part is matched, so the path and the case of the file name
            // do not matter.
            String stripName = turl.FilePart().toLowerCase();
            // Server strips whose names hold the vendor word are skipped, so devices carry only
            // the predefined vendor strips.
            if (!stripName.contains("esko")) {
                for(MeasuringDevice mesDev : iMeasuringDevices) {
                    // A name with the underscore spelling also goes to the plain printer device,
                    // whose own name uses a space and would not match it.
                    if (stripName.contains(mesDev.getName()) || (stripName.contains("hp_zx100") && mesDev.getName().equals(sHPZx100))) {
                        for(Strip aStrip : stripDefinitions) {
                            if (stripName.contains(aStrip.getName())) {
                                String localName = aStrip.getName();
                                if (!aStrip.getLocalizedName().equals("IDEAlliance ISO 12647-7 2009 (3 lines)")) {
                                    mesDev.addStrip(new Strip(localName, aStrip.getLocalizedName(), aStrip.getNumberOfPatches(), aStrip.getNumberOfRows(), aStrip.getNumberOfColumns(), strip));
                                } else {
                                    localName = "idealliance iso 12647-7 2009 (3 lines)";
                                    mesDev.addStrip(new Strip(localName, aStrip.getLocalizedName(), aStrip.getNumberOfPatches(), aStrip.getNumberOfRows(), aStrip.getNumberOfColumns(), strip));
                                }
                                // Stops at the first matching definition; a name matching no
                                // definition adds nothing.
                                break;
                            }
                        }
                        // Stops at the first matching device, even when no definition matched.
                        break;
                    }
                }
            }
        }
    }

    /**
     * One strip: internal and display names, patch layout, and for server strips the full path;
     * predefined strips and definitions have no path.
     */
    private class Strip {
        private String iStripName;
        private String iLocalizedStripName;
        private String iLocalPath;
        private Integer iNumberOfPatches;
        private Integer iNumberOfColumns;
        private Integer iNumberOfRows;

        /**
         * Used for the predefined strips and fills the layout with the negative placeholders.
         */
        public Strip(String aName, String aLocalizedName) {
            this(aName, aLocalizedName, sTotalPatchesReplacement, sRowsReplacement, sColumnsReplacement, null);
        }

        /**
         * Used for the definitions, which serve as templates without a path.
         */
        public Strip(String aName, String aLocalizedName, int aNumberOfPatches, int aNumberOfRows, int aNumberOfColumns) {
            this(aName, aLocalizedName, aNumberOfPatches, aNumberOfRows, aNumberOfColumns, null);
        }

        public Strip(String aName, String aLocalizedName, Integer aNumberOfPatches, Integer aNumberOfRows, Integer aNumberOfColumns, String aPath) {
            iStripName = aName;
            iLocalizedStripName = aLocalizedName;
            iLocalPath = aPath;
            iNumberOfPatches = aNumberOfPatches;
            iNumberOfColumns = aNumberOfColumns;
            iNumberOfRows = aNumberOfRows;
        }

        public String getName() {
            return iStripName;
        }

        public String getLocalizedName() {
            return iLocalizedStripName;
        }
        
        public String getLocalPath() {
            return iLocalPath;
        }

        public Integer getNumberOfRows() {
            return iNumberOfRows;
        }

        public Integer getNumberOfColumns() {
            return iNumberOfColumns;
        }

        public Integer getNumberOfPatches() {
            return iNumberOfPatches;
        }

        /**
         * Equality uses only the two names and ignores layout and path, so addStrip treats a strip
         * with the same names as a duplicate even if it came from a different file.
         */
        public boolean equals(Object aObject) {
            boolean result = false;
            if (aObject instanceof Strip) {
                Strip another = (Strip)aObject;
                if (iStripName.equals(another.getName()) && iLocalizedStripName.equals(another.getLocalizedName())) {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * A named device with its strips in insertion order; its name and display-name lists are
     * parallel, and several outer methods index them together.
     */
    private class MeasuringDevice {
        private String iDeviceName;
        private String iLocalizedDeviceName;
        private boolean iInlindeDevice;
        private Vector<Strip> iStrips;

        public MeasuringDevice(String aName, String aLocalizedName, boolean aInineDevice) {
            iDeviceName = aName;
            iLocalizedDeviceName = aLocalizedName;
            iInlindeDevice = aInineDevice;
            iStrips = new Vector<Strip>();
        }

        /**
         * Skips strips that are equal by both names, so the first one added wins; e.g. a second
         * server file for the same definition on the same device is dropped together with its
         * path.
         */
        public void addStrip(Strip aStrip) {
            if (!iStrips.contains(aStrip)) {
                iStrips.add(aStrip);
            }
        }

        public String getName() {
            return iDeviceName;
        }

        public String getLocalizedName() {
            return iLocalizedDeviceName;
        }

        public boolean isInlineDevice() {
            return iInlindeDevice;
        }

        /**
         * Builds a new vector on each call.
         */
        public Vector<String> getStrips() {
            Vector<String> result = new Vector<String>();
            for(Strip aStrip : iStrips) {
                result.add(aStrip.getName());
            }
            return result;
        }

        public String[] getLocalizedStrips() {
            Vector<String> result = new Vector<String>();
            for(Strip aStrip : iStrips) {
                result.add(aStrip.getLocalizedName());
            }
            return result.toArray(new String[result.size()]);
        }

        /**
         * Exact name match; null when the strip is absent or has no path.
         */
        public String getLocalPath(String aStripName) {
            String result = null;
            for(Strip strip : iStrips) {
                if (strip.getName().equals(aStripName)) {
                    result = strip.getLocalPath();
                    break;
                }
            }
            return result;
        }

        /**
         * Null when the strip is absent; otherwise a new table holding all three keys, which
         * getECHHeader relies on when unboxing.
         */
        public Hashtable<String, Integer> getPatchesInfo(String aStripName) {
            Hashtable<String, Integer> result = null;
            for(Strip strip : iStrips) {
                if (strip.getName().equals(aStripName)) {
                    result = new Hashtable<String, Integer>();
                    result.put(ProofServer.sStripPatchesNumber, strip.getNumberOfPatches());
                    result.put(ProofServer.sStripPatchesColumns, strip.getNumberOfColumns());
                    result.put(ProofServer.sStripPatchesRows, strip.getNumberOfRows());
                    break;
                }
            }
            return result;
        }
    }
}
