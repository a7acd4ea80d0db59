package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow;

import com.ralletor.bg.core.lotus.EFIConnect.javaproxy64.EFIConnect64_TProxy;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Class to represent a server that can request proofs (connected to a 
 * proofing device). The main goal of this class is to construct a list of 
 * all the available proof workflows (@see ProofWorkflow) on the server.
 *
 */
public class ProofServer64 extends ProofServerBase
{
    // Data
    //
    private static Vector<MeasuringDevice> sMeasuringDevices = null;
    private HashMap<String, ProofWorkflow> iProofWorkflows = new HashMap<String, ProofWorkflow>();
    private String iProofServerHost = null; //could be an agent uri
    private String iAEServer = null;
    private EFIConnect64_TProxy iEFIProxy = null;
    // Strips known by the proof server, filled on the first workflow refresh
    Vector<Strip> iKnownProofServerStrips = null;
    
    /*
     * Strips supported by Esko by different measuring devices.
     * 
     * When new strips or measuring devices become supported, 
     * EXTEND this list. 
     * Build a new list with this approach if major changes are 
     * implemented (e.g. support for solids)
     */
    private void initializeDevicesAndStrips() {
        // These Strip objects are shared; several devices hold the same instance.
        Strip eskoStripOriginal = new Strip(sEskoStandard, sEskoStandardGUI);
    	Strip eskoStripSolids   = new Strip(sEskoSolid, sEskoSolidsGUI);
    	Strip eskoStripEquinox  = new Strip(sEskoEquinox, sEskoEquinoxGUI);
    	
        // Device order matters. generateStripsAndDevices gives a server strip to the first device
        // whose name appears in the file name, and getAllStrips takes localized names from the
        // first device listing a strip.
        sMeasuringDevices = new Vector<MeasuringDevice>();
        // i1 Pro 3
        MeasuringDevice i1Pro3 = new MeasuringDevice(sI1Pro3, "X-Rite i1Pro 3", false);
        i1Pro3.addStrip(eskoStripOriginal);
        i1Pro3.addStrip(eskoStripSolids);
        sMeasuringDevices.add(i1Pro3);
        // i1 Pro 2
        MeasuringDevice i1Pro2 = new MeasuringDevice(sI1Pro2, "X-Rite i1Pro 2", false);
        i1Pro2.addStrip(eskoStripOriginal);
        i1Pro2.addStrip(eskoStripSolids);
        sMeasuringDevices.add(i1Pro2);
        // i1 Pro
        MeasuringDevice i1Pro = new MeasuringDevice(sI1Pro, "X-Rite i1Pro", false);
        i1Pro.addStrip(eskoStripOriginal);
        i1Pro.addStrip(eskoStripSolids);
        sMeasuringDevices.add(i1Pro);
        // i1iO for i1Pro 3
        MeasuringDevice i1ioPro3 = new MeasuringDevice(sIOPro3, "X-Rite i1iO for i1Pro 3", false);
        i1ioPro3.addStrip(eskoStripOriginal);
        i1ioPro3.addStrip(eskoStripSolids);
        i1ioPro3.addStrip(eskoStripEquinox);
        sMeasuringDevices.add(i1ioPro3);
        // i1iO
        MeasuringDevice i1io = new MeasuringDevice(sIO, "X-Rite i1iO", false);
        i1io.addStrip(eskoStripOriginal);
        i1io.addStrip(eskoStripSolids);
        i1io.addStrip(eskoStripEquinox);
        sMeasuringDevices.add(i1io);
        // Inline devices
        // Epson SpectroProofer (X-Rite ILS30) SC-Px5x
        MeasuringDevice spectroProofer_ILS30 = new MeasuringDevice(sSpectroProofer_ILS30_Px5x, "Epson SpectroProofer (X-Rite ILS30) for SC-Px5x", true);
        spectroProofer_ILS30.addStrip(eskoStripOriginal);
        spectroProofer_ILS30.addStrip(eskoStripSolids);
        spectroProofer_ILS30.addStrip(eskoStripEquinox);
        sMeasuringDevices.add(spectroProofer_ILS30);
        // Epson SpectroProofer (X-Rite ILS30)
        spectroProofer_ILS30 = new MeasuringDevice(sSpectroProofer_ILS30, "Epson SpectroProofer (X-Rite ILS30)", true);
        spectroProofer_ILS30.addStrip(eskoStripOriginal);
        spectroProofer_ILS30.addStrip(eskoStripSolids);
        spectroProofer_ILS30.addStrip(eskoStripEquinox);
        sMeasuringDevices.add(spectroProofer_ILS30);
        // Epson SpectroProofer (X-Rite ILS20)
        MeasuringDevice spectroProofer = new MeasuringDevice(sSpectroProofer_ILS20, "Epson SpectroProofer (X-Rite ILS20)", true);
        spectroProofer.addStrip(eskoStripOriginal);
        spectroProofer.addStrip(eskoStripSolids);
        spectroProofer.addStrip(eskoStripEquinox);
        sMeasuringDevices.add(spectroProofer);
        // HP Designjet Zx100, Z9+, Z9 Pro
        MeasuringDevice hpZx100nonUV = new MeasuringDevice(sHPZx100NonUV, "HP Designjet Zx100, Z9+, Z9 Pro non-UV", true);
        // Devices created without strips here only gain strips from the server's characterization
        // files.
        sMeasuringDevices.add(hpZx100nonUV);
        MeasuringDevice hpZx100 = new MeasuringDevice(sHPZx100, "HP Designjet Zx100, Z9+, Z9 Pro", true);
        sMeasuringDevices.add(hpZx100);
        
        // Devices not supporting inline
        // i1iSis UV
        MeasuringDevice isisUV = new MeasuringDevice(sIsisUV, "X-Rite i1iSis UV", false);
        sMeasuringDevices.add(isisUV);
        // i1iSis
        MeasuringDevice isis = new MeasuringDevice(sIsis, "X-Rite i1iSis", false);
        sMeasuringDevices.add(isis);
        // SpectroScan
        MeasuringDevice spectroScan = new MeasuringDevice(sSpectroScan, "X-Rite SpectroScan", false);
        spectroScan.addStrip(eskoStripOriginal);
        spectroScan.addStrip(eskoStripSolids);
        sMeasuringDevices.add(spectroScan);
        // SpectroSwing
        MeasuringDevice spectroSwing = new MeasuringDevice(sSpectroSwing, "Barbieri Spectro Swing", false);
        sMeasuringDevices.add(spectroSwing);
        // SpectroLFP Basic
        MeasuringDevice spectroLFPBasic = new MeasuringDevice(sSpectroLFPBasic, "Barbieri Spectro LFP Basic", false);
        sMeasuringDevices.add(spectroLFPBasic);
    }
    
    /**
     * The proxy is created once and cached. iEFIProxy is reset to null only in the constructor,
     * when the AE server differs. On failure the original stack is printed and a generic exception
     * naming the AE server is thrown.
     */
    private EFIConnect64_TProxy updateProxy() throws Exception {
    	// Establish connection
        if(iEFIProxy == null){
        	try{
        		iEFIProxy = EFIConnect64_TProxy.getEFIConnectProxy(iAEServer);
        	} catch(Exception e){
        		e.printStackTrace();
        		throw new Exception ("Cannot get proxy to EFIConnect64 on AE " + iAEServer);
        	}
        }
        return iEFIProxy;
    }

    /*
     * Constructor for the server. Gets the Connect proxy and contacts
     * the proof server.
     * @Note: Supported version is also checked on this step.
     */
    public ProofServer64(String aProofServerHost, 
                         String aAEServer, 
                         String aExpectedVersion, 
                         String aExpectedVersion2, 
                         String aExpectedVersion3,
                         String aExpectedVersion4) throws Exception {
        
        // Initialize known strips supported by Esko
        if (sMeasuringDevices == null) {
            // sMeasuringDevices is static and filled only here. Every static lookup below iterates
            // it, so at least one instance must have been constructed before any of them is
            // called.
            initializeDevicesAndStrips();
        }
        
        // Set base parameters
        if(DEV_TAgentUtils.isForAgent(aProofServerHost)){
        	// For an agent URI only the device host is upper-cased; the agent name keeps its case.
        	// Plain hosts are upper-cased whole, so the same server given in different case yields
        	// the same key.
        	iProofServerHost = DEV_TAgentUtils.buildAgentUriString(DEV_TAgentUtils.getAgentNameFromUri(aProofServerHost),
        														   DEV_TAgentUtils.getDeviceHostFromUri(aProofServerHost).toUpperCase());
        } else {
        	iProofServerHost = aProofServerHost.toUpperCase();
        }
        if(iAEServer != aAEServer){
        	iAEServer = aAEServer;
        	iEFIProxy = null;
        }
        
        // Update the Connect proxy
        updateProxy();
        
        // Perform server initialization steps (includes validation that 
        // we are talking to a correct versioned Esko proofing server
        initializeProofServer(aExpectedVersion, aExpectedVersion2, aExpectedVersion3, aExpectedVersion4);
     }

    /**
     * Public method that gets a list of workflow names on the server (note that this 
     * method could throw an exception on failure to connect to the server).
     * @return
     * @throws Exception
     */
	public synchronized Vector<String> getWorkflowNames() throws Exception {
        // XF_Init returning 0 means the server could not be reached. Every server call here is
        // bracketed by XF_Init and XF_End on the same host.
        try {
        	// Contact server
        	if(iEFIProxy.XF_Init(iProofServerHost) == 0) {
	            throw new Exception("cannot contact proof server");
	        }
            
            return iEFIProxy.getXFWorkflowNames(iProofServerHost);
        } catch (Exception e) {
            /*CAN THROW:
             * 1. Cannot get a proxy to EFIConnect64
             * 2. Cannot contact server
             */
            throw e;
        } finally {
        	// XF_End runs even when XF_Init reported failure, so each call leaves the session
        	// closed.
        	iEFIProxy.XF_End(iProofServerHost);
        }
    }
    
    /**
     * We need to get the persistent name of the proof server (does not change) 
     * regardless of the current address.
     * @return Persistent server name. 
     */
    public String getProofServer() {
        // Returns the form normalized in the constructor: an upper-cased host, or an agent URI
        // with an upper-cased device host.
        return iProofServerHost;
    }
    
    /**
     * Public method that gets ALL the ink names registered with the proof server 
     * (note that this method could throw an exception on failure to connect 
     * to the server).
     * @return
     * @throws Exception
     */
	public synchronized Vector<String> getProofWorkflowBookNames(String aWorkflowName) throws Exception {
        try {
        	// Contact server
        	if(iEFIProxy.XF_Init(iProofServerHost) == 0) {
	            throw new Exception("cannot contact proof server");
	        }
            
            // The inks call returns a table; only its BOOKNAMES entry is returned, cast unchecked
            // to a string vector.
            return iEFIProxy.getXFWorkflowInks(iProofServerHost, aWorkflowName).get(ProofWorkflow.BOOKNAMES);
        } catch (Exception e) {
            /*CAN THROW:
             * 1. Cannot get a proxy to EFIConnect64
             * 2. Cannot contact server
             */
            throw e;
        } finally {
        	iEFIProxy.XF_End(iProofServerHost);
        }
    }
	
    /**
     * Get the workflow selector based on the given name.
     * <p>
     * The steps are pretty simple:
     * <ol>
     * <li>
     * Get the selector if it is in the workflow map - this is also temporary, 
     * since the workflow map should be retrieved and manually updated by the 
     * user at some point. Thus this should not be implemented like this.
     * </li>
     * <li>
     * If the selector is not in the map or a refresh is requested, the workflow 
     * is requested from the server (esally, Xfitter, etc.).
     * </li>
     * </ol>
     * @param aWfSelName
     * @param aRefresh
     * @return
     */
    /**
     * Asks the proof server whether the workflow can print white ink (1 means yes).
     */
    public synchronized boolean getWorkflowWhiteInkSupportAvailable(String aWorkflowName) throws Exception {
        try {
            if(iEFIProxy.XF_Init(iProofServerHost) == 0) {
                throw new Exception("cannot contact proof server");
            }
            return iEFIProxy.getWhiteInkSupportAvailable(iProofServerHost, aWorkflowName).intValue() == 1;
        } finally {
            iEFIProxy.XF_End(iProofServerHost);
        }
    }

    public ProofWorkflow getProofWorkflow(String aWfSelName, boolean aRefresh) {
        
        ProofWorkflow ws = null;
        try {
            // A cached entry is used unless aRefresh is set; on a miss or a refresh the server is
            // asked. Every exception, including a failed connection, is printed and turned into
            // null, so callers cannot tell a missing workflow from an unreachable server.
            if (iProofWorkflows.containsKey(aWfSelName)) {
                // Get from cache as temporary storage... of course a
                // wf map should be filled by the user in the end.
                ws = iProofWorkflows.get(aWfSelName);
            }// else: selectorstill null
            
            //null => not in the map or refresh requested?
            if((ws == null) || aRefresh) {
                // We have to update
                ws = refreshWorkflow(aWfSelName);
            }
            
            // Save possible updates and return 
            if (ws != null) {
                // Only a non-null result is stored. A null from the refresh leaves the map as
                // refreshWorkflow_internal left it.
                iProofWorkflows.put(aWfSelName, ws);
            }
        } catch (Exception e) {
        	e.printStackTrace();
            ws = null;
        }
        
        return ws;
    }
    
    /**
     * Retrieve the Fogra references from a given workflow name AND Fogra strip
     * @param aWfSelName
     * @param aStripName
     * @return
     */
    public Vector<String> getFograReferences(String aWfSelName, String aStripName) {
        // Vector to return
        Vector<String> fograRefs = null;
        // Reads the cache only, without contacting the server, so this is null until the workflow
        // has been loaded. It is also null when the strip is none of the three Fogra kinds.
        ProofWorkflow ws = iProofWorkflows.get(aWfSelName);
        if(ws != null){
            if(isFograV2Strip(aStripName)){
                fograRefs = ws.getFograV2ReferenceNames();
            } else if(isFograV3Strip(aStripName)){
                fograRefs = ws.getFograV3ReferenceNames();
            } else if(isFograMCStrip(aStripName)) {
                fograRefs = ws.getFograMCReferenceNames();
            }
        }
        return fograRefs;
    }

    /**
     * Merges the V2 lists of all cached workflows, dropping duplicates by equals. Order follows
     * HashMap iteration, which is unspecified. Never null; empty when nothing is cached.
     */
    public Vector<String> getAllFograV2References(){
        // Prepare array to store paths
        Vector<String> fograRefs = new Vector<String>();
        // Iterate over available selectors
        for(ProofWorkflow ps : iProofWorkflows.values()){
            Vector<String> psRefs = ps.getFograV2ReferenceNames();
            if(psRefs != null){
                // Fill references
                for(String ref : psRefs){
                    if(!fograRefs.contains(ref)){
                        fograRefs.add(ref);
                    }
                }
            }
            
        }
        return fograRefs;
    }
    
    /**
     * Same merge as getAllFograV2References, over the V3 lists.
     */
    public Vector<String> getAllFograV3References(){
        // Prepare array to store paths
        Vector<String> fograRefs = new Vector<String>();
        // Iterate over available selectors
        for(ProofWorkflow ps : iProofWorkflows.values()){
            Vector<String> psRefs = ps.getFograV3ReferenceNames();
            if(psRefs != null){
                // Fill references
                for(String ref : psRefs){
                    if(!fograRefs.contains(ref)){
                        fograRefs.add(ref);
                    }
                }
            }
            
        }
        return fograRefs;
    }
    
    /**
     * Same merge as getAllFograV2References, over the MC lists.
     */
    public Vector<String> getAllFograMCReferences(){
        // Prepare array to store paths
        Vector<String> fograRefs = new Vector<String>();
        // Iterate over available selectors
        for(ProofWorkflow ps : iProofWorkflows.values()){
            Vector<String> psRefs = ps.getFograMCReferenceNames();
            if(psRefs != null){
                // Fill references
                for(String ref : psRefs){
                    if(!fograRefs.contains(ref)){
                        fograRefs.add(ref);
                    }
                }
            }
            
        }
        return fograRefs;
    }
    
    /**
     * Starts from the first non-null list among V2, V3 and MC and appends the later kinds without
     * duplicates. Example: V2 null, V3 [a,b], MC [b,c] gives [a,b,c]. Null when the workflow is
     * not cached or has none of the three.
     */
    public Vector<String> getAllFograReferences(String aWfSelName){
        // Prepare array to store paths
        Vector<String> fograRefs = null;
        ProofWorkflow ws = iProofWorkflows.get(aWfSelName);
        if(ws != null){
            fograRefs = ws.getFograV2ReferenceNames();
            if(fograRefs != null){
	            Vector<String> refs = ws.getFograV3ReferenceNames();
	            if(refs != null){
	                for(String ref : refs){
	                    if(!fograRefs.contains(ref)){
	                        fograRefs.add(ref);
	                    }
	                }
	            }
            } else { 
            	// Try to get V3 references instead
            	fograRefs = ws.getFograV3ReferenceNames();
            }
            if(fograRefs != null){
	            Vector<String> refs = ws.getFograMCReferenceNames();
	            if(refs != null){
	                for(String ref : refs){
	                    if(!fograRefs.contains(ref)){
	                        fograRefs.add(ref);
	                    }
	                }
	            }
            } else {
            	// Neither V2 nor V3 references available, try MC instead
            	fograRefs = ws.getFograMCReferenceNames();
            }
        }
        return fograRefs;
    }
    
    /**
     * Per cached workflow, V2 then V3 then MC are merged without duplicates; never null.
     */
    public Vector<String> getAllFograReferences(){
        // Prepare array to store paths
        Vector<String> fograRefs = new Vector<String>();
        // Iterate over available selectors
        for(ProofWorkflow ps : iProofWorkflows.values()){
            Vector<String> psRefs = ps.getFograV2ReferenceNames();
            if(psRefs != null){
                for(String ref : psRefs){
                    if(!fograRefs.contains(ref)){
                        fograRefs.add(ref);
                    }
                }
            }
            
            psRefs = ps.getFograV3ReferenceNames();
            if(psRefs != null){
                for(String ref : psRefs){
                    if(!fograRefs.contains(ref)){
                        fograRefs.add(ref);
                    }
                }
            }
            
            psRefs = ps.getFograMCReferenceNames();
            if(psRefs != null){
                for(String ref : psRefs){
                    if(!fograRefs.contains(ref)){
                        fograRefs.add(ref);
                    }
                }
            }
        }
        return fograRefs;
    }
    
    /**
     * Get the requested Fogra reference by name.
     *
     * @param aName
     * @return
     */
    public BG_TURL getLocalReferenceFile(String aWfSelName, String aStripName, String aName){
        // May contact the server on a cache miss. File parts are compared ignoring case, and the
        // first match wins. Any failure, including a workflow that could not be loaded, gives
        // null. A strip of none of the Fogra kinds searches an empty list and also gives null.
        BG_TURL ref = null;
        ProofWorkflow ps;
        try{
        	ps = getProofWorkflow(aWfSelName, false);
	        Vector<BG_TURL> fogRefs = new Vector<BG_TURL>();
	        // check references
	        if(isFograStrip(aStripName)){
	            if(isFograV2Strip(aStripName)){
	                fogRefs = ps.getFograV2References();
	            } else if(isFograV3Strip(aStripName)){
	                fogRefs = ps.getFograV3References();
	            } else if(isFograMCStrip(aStripName)){
	                fogRefs = ps.getFograMCReferences();
	            }
	        }
	        
	        Iterator<BG_TURL> iter = fogRefs.iterator();
	        while (iter.hasNext()) {
	            BG_TURL loopRef = iter.next();
	            if(loopRef.FilePart().equalsIgnoreCase(aName)){
	                ref = loopRef;
	                break;
	            }
	        }
        } catch (Exception e){
        	ref = null;
        }
        return ref;
    }
    
    /*
     * Public static method to obtain the strips supported in 
     * AE for a given measuring device.
     * @param aDeviceName
     * @return
     */
    public static Vector<String> getStrips(String aDeviceName){
        // Device names are compared exactly and case-sensitively; an unknown device gives an empty
        // vector.
        Vector<String> result = new Vector<String>();
        for(MeasuringDevice md : sMeasuringDevices){
            if(md.getName().equals(aDeviceName)){
                result = md.getStrips();
                break;
            }
        }
        return result;
    }
    
    /*
     * Public static method to obtain the strips supported in 
     * AE for a given measuring device (in localized form).
     * @param aDeviceName
     * @return
     */
    public static String[] getLocalizedStrips(String aDeviceName){
        String[] result = new String[0];
        for(MeasuringDevice md : sMeasuringDevices){
            if(md.getName().equals(aDeviceName)){
                result = md.getLocalizedStrips();
                break;
            }
        }
        return result;
    }
    
    /*
     * Public static method to obtain all the strips supported in AE.
     * @return
     */
    public static Hashtable<String,Object> getAllStrips(){
        // getStrips and getLocalizedStrips both follow the device's strip order, so index i in one
        // pairs with index i in the other. Strips are deduplicated by non-localized name, and the
        // first device listing a name supplies its localized form.
        Vector<String> strips = new Vector<String>();
        Vector<String> localizedStripsVector = new Vector<String>();
        for(MeasuringDevice loopDevice : sMeasuringDevices){
            Vector<String> loopStrips = loopDevice.getStrips();
            String[] loopLocalizedStrips = loopDevice.getLocalizedStrips();
            for(int i=0; i < loopStrips.size(); ++i){
                String loopStrip = loopStrips.get(i);
                if(!strips.contains(loopStrip)){
                    strips.add(loopStrip);
                    localizedStripsVector.add(loopLocalizedStrips[i]);
                }
            }
        }
        
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        result.put(ProofWorkflowManager.sStripTypes, strips);
        result.put(ProofWorkflowManager.sLocalizedStripTypes, localizedStripsVector.toArray(new String[localizedStripsVector.size()]));
        return result;
    }
    
    /*
     * Public static method to obtain the measuring devices supported in AE.
     * @return Vector containing the names
     */
    public static Vector<String> getMeasuringDevices(){
    	return getMeasuringDevices(true, true);
    }
    public static Vector<String> getMeasuringDevices(boolean aIncludeInline, boolean aIncludeILS20){
        Vector<String> result = new Vector<String>();
        for(MeasuringDevice md : sMeasuringDevices){
            if(measuringDeviceSupported(md, aIncludeInline, aIncludeILS20)){
                result.add(md.getName());
            }
        }
        return result;
    }
    
    /*
     * Public method to obtain the measuring devices supported in AE.
     * @return Array containing the names (localized)
     */
    public String[] getLocalizedMeasuringDevices(){
    	return getLocalizedMeasuringDevices(true, true);
    }
    public String[] getLocalizedMeasuringDevices(boolean aIncludeInline, boolean aIncludeILS20){
        Vector<String> result = new Vector<String>();
        for(MeasuringDevice md : sMeasuringDevices){
            if(measuringDeviceSupported(md, aIncludeInline, aIncludeILS20)){
                result.add(md.getLocalizedName());
            }
        }
        return result.toArray(new String[result.size()]);
    }
    
    /*
     * Protected static method to evaluate if a measuring device is supported
     * following given criteria.
     * @param md
     * @param aIncludeInline
     * @param aIncludeILS20
     * @return
     */
    protected static boolean measuringDeviceSupported(MeasuringDevice md, boolean aIncludeInline, boolean aIncludeILS20){
    	// Non-inline devices always pass. Inline devices need aIncludeInline, and the
    	// sSpectroProofer_ILS20 device also needs aIncludeILS20. Example: (false, true) returns
    	// only non-inline devices.
    	boolean supported = false;
		if(md.isInlineDevice()){
            if(aIncludeInline){
            	if(aIncludeILS20){
            		supported = true;
            	} else {
            		if(!md.getName().equals(sSpectroProofer_ILS20)){
            			supported = true;
            		}
            	}
            }
        } else {
            supported = true;
        }
        return supported;
    }

    /*
     * Public static method to obtain the file of a given strip for 
     * a given measuring device supported in AE.
     * @param aDeviceName Device to which the strip belongs to
     * @return File containing the strip
     * @TODO: return BG_TURL instead?
     */
    public static String getLocalFile(String aDeviceName, String aStripName){
        // Null for an unknown device or strip, and also for built-in strips, which carry no local
        // path.
        String result = null;
        for(MeasuringDevice md : sMeasuringDevices){
            if(md.getName().equals(aDeviceName)){
                result = md.getLocalPath(aStripName);
                break;
            }
        }
        return result;
    }
    
    /*
     * Public static method to obtain the name of a given strip (non-localized)
     * and return it in its localized form.
     * @param aDeviceName Device to which the strip belongs to
     * @param aStripName Strip from which the GUI name is needed
     * @return Localized strip name
     */
    public static String getGUINameOfStrip(String aDeviceName, String aStripName){
        // Strip names are matched ignoring case, device names exactly. There is no break, so the
        // last matching strip over all devices with this name wins.
        String result = null;
        for(MeasuringDevice md : sMeasuringDevices){
            if(md.getName().equals(aDeviceName)){
                // Find index of the strip
                Vector<String> strips = md.getStrips();
                for(int i=0; i < strips.size(); ++i){
                    if(strips.get(i).equalsIgnoreCase(aStripName)){
                        result = md.getLocalizedStrips()[i];
                    }
                }
            }
        }
        return result;
    }
    
    /*
     * Public static method to get the inline state for 
     * the selected device.
     * @param deviceName
     * @return
     */
    public static boolean isInlineDevice(String aDeviceName){
    	boolean result = false;
        for(MeasuringDevice md : sMeasuringDevices){
            if(md.getName().equals(aDeviceName)){
                result = md.isInlineDevice();
                break;
            }
        }
        return result;
    }
    
    /*
     * Get a given strip ECH header. Uses the input provided for 
     * measuring device and strip name to generate the information
     * needed for the ECH block.
     */
    public static String getECHHeader(String aDeviceName, String aStripName){
        // Only inline devices get a header. Non-inline or unknown devices, unknown strips and
        // unlisted chart names give null. Chart names are matched with contains(), so the more
        // specific names are tested first, e.g. the US verifier chart before the plain one and the
        // 2-row control wedge before the generic one.
        String result = null;
        for(MeasuringDevice md : sMeasuringDevices){
            if(md.getName().equals(aDeviceName)){
                if(md.isInlineDevice()){
                    Hashtable<String, Integer> stripInfo = md.getPatchesInfo(aStripName);
                    if(stripInfo != null){
                        int cols = stripInfo.get(sStripPatchesColumns);
                        int totalPatches = stripInfo.get(sStripPatchesNumber);
                        int rows = stripInfo.get(sStripPatchesRows);
                        
                        // This is way C#-ish, but a switch/case does not
                        // work with a String variable :-S
                        if(aDeviceName.equals(ProofServer64.sSpectroProofer_ILS20)){
                            // For built-in strips, cols and rows are the replacement values from
                            // the 2-argument Strip constructor. Example: 24 columns and 3 rows
                            // give "ECH 1520 300 24 3 700 1500 4".
                            if(isEskoStrip(aStripName)){
                                // Esko chart, columns and rows from the strip info
                                result = "ECH 1520 300 " + cols + " " + rows + " 700 1500 4";
                            } else if(aStripName.contains("efi color verifier chart us")){
                                // EFI Color Verifier Chart US
                                result = "ECH 1520 300 16 2 700 1500 4";
                            } else if(aStripName.contains("efi color verifier chart")){
                                // EFI Color Verifier Chart
                                result = "ECH 1520 300 15 1 700 1500 4";
                            } else if(aStripName.contains("idealliance iso 12647-7 2009")){
                                // IDEAlliance ISO 12647-7 2009
                                result = "ECH 1520 1050 27 2 700 1500 4";
                            } else if(aStripName.contains("idealliance iso 12647-7 control wedge 2013")){
                                // IDEAlliance ISO 12647-7 Control Wedge 2013
                                result = "ECH 1520 300 28 3 700 1500 4";
                            } else if(aStripName.contains("ugra fogra-mediawedge v2.2")){
                                // Ugra Fogra-MediaWedge V2.2
                                result = "ECH 1520 800 23 2 700 1500 4";
                            } else if(aStripName.contains("ugra fogra-mediawedge v3.0")){
                                // Ugra Fogra-MediaWedge V3.0
                                result = "ECH 1520 800 24 3 700 1500 4";
                            } else if(aStripName.contains("3dapv3 cmyk wedge")){
                                // 3DAPv3 CMYK Wedge
                                result = "ECH 1520 300 " + cols + " " + rows + " 700 1500 4";
                            } else if(aStripName.contains("japan color")){
                                // Japan Color
                                result = "ECH 1520 1050 27 2 700 1500 4";
                            }
                            
                        } else if(aDeviceName.equals(ProofServer64.sSpectroProofer_ILS30)){
                            // Same shape as above with other fixed values; fixed-size charts
                            // ignore cols and rows. Example: the 2-row XE strip (72 patches, 2
                            // rows, 36 columns) gives "ECH 1520 990 36 2 700 1200 4".
                            if(isEskoStrip(aStripName)){
                                // Esko chart, columns and rows from the strip info
                                result = "ECH 1520 300 " + cols + " " + rows + " 700 1200 4";
                            } else if(aStripName.contains("fogra mediawedge v3.0 xe")){
                                // Fogra MediaWedge V3.0 XE
                                result = "ECH 1520 990 " + cols + " " + rows + " 700 1200 4";
                            } else if(aStripName.contains("idealliance iso 12647-7 control wedge 2013 (epson ils30ep 2rows)")){
                                // IDEAlliance ISO 12647-7 Control Wedge 2013 - 2 lines
                                result = "ECH 1520 1250 42 2 700 1200 4";
                            } else if(aStripName.contains("idealliance iso 12647-7 control wedge 2013")){
                                // IDEAlliance ISO 12647-7 Control Wedge 2013 - 3 lines
                                result = "ECH 1520 2030 28 3 700 1200 4";
                            } else if(aStripName.contains("japancolor 54controlstrip_epson_ils30ep_1line")){
                                // Japan Color - 1 line
                                result = "ECH 1520 1430 54 1 700 1200 4";
                            } else if(aStripName.contains("japancolor 54controlstrip_epson_ils30ep_2lines")){
                                // Japan Color - 2 lines
                                result = "ECH 1520 1450 27 2 700 1200 4";
                            }
                            
                        } else if(aDeviceName.equals(ProofServer64.sSpectroProofer_ILS30_Px5x)){
                            if(isEskoStrip(aStripName)){
                                // Esko chart, columns and rows from the strip info
                                result = "ECH 1520 300 " + cols + " " + rows + " 700 1500 4 47";
                            } else if(aStripName.contains("fogra mediawedge v3.0 xe")){
                                // Fogra MediaWedge V3.0 XE
                                result = "ECH 1520 990 " + cols + " " + rows + " 700 1500 4 47";
                            } else if(aStripName.contains("fogra mediawedge multicolor 7c xe v1")){
                                // Fogra MediaWedge Multicolor 7C XE V1
                                result = "ECH 1520 1000 26 4 700 1500 4 47";
                            } else if(aStripName.contains("idealliance iso 12647-7 control wedge 2013 (epson px5x ils30ep 2rows)")){
                                // IDEAlliance ISO 12647-7 Control Wedge 2013 - 2 lines
                                result = "ECH 1520 1250 42 2 700 1500 4 47";
                            } else if(aStripName.contains("idealliance iso 12647-7 control wedge 2013 (epson px5x ils30ep 3rows)")){
                                // IDEAlliance ISO 12647-7 Control Wedge 2013 - 3 lines
                                result = "ECH 1520 2030 28 3 700 1500 4 47";
                            } else if(aStripName.contains("japancolor 54controlstrip_epson_px5x_ils30ep_1line")){
                                // Japan Color - 1 line
                                result = "ECH 1520 1430 54 1 700 1500 4 47";
                            } else if(aStripName.contains("japancolor 54controlstrip_epson_px5x_ils30ep_2lines")){
                                // Japan Color - 2 lines
                                result = "ECH 1520 1450 27 2 700 1500 4 47";
                            }
                            
                        } else if(aDeviceName.equals(ProofServer64.sHPZx100) || aDeviceName.equals(ProofServer64.sHPZx100NonUV)){
                            // Non-built-in charts use the total patch count instead of rows.
                            // Example: 84 patches in 14 columns give "ECH 0 0 14 84".
                            if(isEskoStrip(aStripName)){
                                // Esko chart, columns and rows from the strip info
                                result = "ECH 1520 300 " + cols + " " + rows + " 700 1500 4";
                            } else {
                                // Any other chart: columns and total number of patches
                                result = "ECH 0 0 " + cols + " " + totalPatches;
                            }
                            
                        }
                    }
                }
                // Stops at the first device with this name, whether or not a header was built.
                break;
            }
        }
        return result;
    }
    
    /*
     * Public static method to obtain the patches information of a given strip for 
     * a given measuring device supported in AE.
     * @param aDeviceName AE name for the measuring device
     * @param aStripName AE name for the strip
     * @return Hashtable containing the available information in a per-key form (integer type): 
     *         ProofServerBase.sStripPatchesNumber --> iNumberOfPatches
     *         ProofServerBase.sStripPatchesColumns --> iNumberOfColumns
     *         ProofServerBase.sStripPatchesRows --> iNumberOfRows
     */
    public static Hashtable<String, Integer> getStripPatchesInfo(String aDeviceName, String aStripName){
        // An unknown device gives an empty table, but a known device with an unknown strip gives
        // null.
        Hashtable<String, Integer> result = new Hashtable<String, Integer>();
        for(MeasuringDevice md : sMeasuringDevices){
            if(md.getName().equals(aDeviceName)){
                result = md.getPatchesInfo(aStripName);
                break;
            }
        }
        return result;
    }
    
    //=================================================================================
    //           Private & protected internal methods of the class                    //
    //=================================================================================
    
    /**
     * Update/Initialize a given proof workflow (could fail if cannot contact 
     * the proof server), that is: get the workflow and its available options.
     * It is useful to call this method to refresh individual changes in a workflow
     * at a certain time (but no need to call it every time, since it could fail 
     * while e.g. editing a UIDesign).
     * @param aWorkflowName
     */
    public synchronized ProofWorkflow refreshWorkflow(String aWorkflowName) throws Exception {
        
        Vector<String> namesList = null;
        ProofWorkflow ws = null;
        
        try {
        	// Contact server
        	if(iEFIProxy.XF_Init(iProofServerHost) == 0) {
	            throw new Exception("cannot contact proof server for workflow refresh");
	        }
	        
	        /*----------------------------------------------------------- 
	         * Initialize and get the data from the selected workflow
	         * ---------------------------------------------------------
	         */
            ws = refreshWorkflow_internal(aWorkflowName);
            
            // If AE does not know any strip, get this information from server
            if(iKnownProofServerStrips == null){
                /* Get the list of available strips by Esko or whoever
                 * has provided any local characterization file. The strips
                 * will be automatically checked if they are known in the strip list 
                 * of AE. 
                 */
                namesList = iEFIProxy.getXFStrips(iProofServerHost, aWorkflowName);
                // The first entry of the strip list is dropped before the paths are processed. An
                // empty list makes remove(0) throw and the whole refresh fail.
                namesList.remove(0);
                
                generateStripsAndDevices(namesList);
            }
        } catch (Exception e) {
            /*CAN THROW:
             * 1. Cannot contact server
             * 2. Error when refreshing workflow 
             *  - And the workflow has been removed from the known ones
             */
            throw e;
        } finally {
        	// Disconnect (since the workflow has already been updated)
        	iEFIProxy.XF_End(iProofServerHost);
        }
        
        return ws;
    }
    
    /*
     * Public method that gets the workflow type 
     * (note that this method could throw an exception on failure to connect 
     * to the server).
     * @param aWorkflowName
     * @return
     * @throws Exception
     */
    public synchronized ProofWorkflow.WorkflowType getWorkflowType(String aWorkflowName) throws Exception {
        try {
        	// Contact server
        	if(iEFIProxy.XF_Init(iProofServerHost) == 0) {
	            throw new Exception("cannot contact proof server");
	        }
            
            int typeValue = iEFIProxy.getXFWorkflowType(iProofServerHost, aWorkflowName);
            // The server's integer is used as an index into WorkflowType.values(). The enum's
            // declaration order must match the server's type codes; a code outside that range
            // throws ArrayIndexOutOfBoundsException.
            return ProofWorkflow.WorkflowType.values()[typeValue];
        } catch (Exception e) {
            /*CAN THROW:
             * 1. Cannot get a proxy to EFIConnect64
             * 2. Cannot contact server
             */
            throw e;
        } finally {
        	iEFIProxy.XF_End(iProofServerHost);
        }
    }
    
    /**
     * Real internal refresh method. Used from refreshWorkflow; on failure the
     * workflow is removed from the known ones. Only normal workflows are
     * returned, other types give null.
     * 
     * @param aWorkflowName
     * @return
     * @throws Exception
     */
    private synchronized ProofWorkflow refreshWorkflow_internal(String aWorkflowName) throws Exception {
    	
        Hashtable<String, Vector<String>> namesList = null;
        Vector<String> tmpList = null;
        ProofWorkflow ws = null;
        Vector<BG_TURL> tmpUrlList = null;
        
        // Contact server
        try {
            /*
             * Remove selector at this place as it is not in the server anymore, we do
             * not really need it anymore for further requests.
             */
            if(iEFIProxy.getXFWorkflowID(iProofServerHost, aWorkflowName) < 0){                
                // A negative ID means the workflow is not on the server. The throw reaches the
                // catch below, which drops the name from the cache and rethrows.
                throw new Exception("cannot get workfow ID, removing from the list");
            }
            
            // Get workflow type
            int typeValue =  iEFIProxy.getXFWorkflowType(iProofServerHost, aWorkflowName);
            // Same mapping as in getWorkflowType.
            ProofWorkflow.WorkflowType wsType = ProofWorkflow.WorkflowType.values()[typeValue];
            // Create new selector for further use, and add it to the map
            ws = new ProofWorkflow(aWorkflowName, wsType, true);
            
            // Non-normal workflows return null before the map is touched, so an entry cached
            // earlier under this name stays in place.
            if(wsType != ProofWorkflow.WorkflowType.Normal){
                // Only normal workflows are supported
                return null;
            } else {
            	// Get media information (height and width)
            	Hashtable<String,Object> mediaSizes = iEFIProxy.getXFWorkflowMediaSet(iProofServerHost, aWorkflowName);
                // The casts assume Integer values; any other type throws ClassCastException and
                // fails the refresh.
                ws.setMediaSizes((Integer)mediaSizes.get("Width"), (Integer)mediaSizes.get("Height"));
                
                // -> Get the profile name (it is called 'recalibration' in legacy) 
                ws.setProfile(iEFIProxy.getXFWorkflowProfile(iProofServerHost, aWorkflowName));
                
                /*
                 * -> (server could return "<none>" which could be saved in 
                 *     workflow file and not really helpful) so only set it
                 *     if it is a real correct recalibration 
                 */
                String recal = iEFIProxy.getXFWorkflowRefinement(iProofServerHost, aWorkflowName);
                // setRecalibration is called only for a non-empty recalibration, as judged by
                // CMSUtils.
                if(!CMSUtils.isEmptyRecalibration(recal)){
                    ws.setRecalibration(recal);
                }
                
                // Get all ink names
                try{
	                // Ink lookup failures are swallowed, so a workflow can be cached without
	                // supported inks while every other field is filled.
	                namesList = iEFIProxy.getXFWorkflowInks(iProofServerHost, aWorkflowName);
	                ws.setSupportedInks(namesList);
                } catch(Exception e){
                	// Failure to get the supported inks is ignored.
                }
                
                // Get Copies, Reading, Mirror, Rotate, VScale, HScale.
                Vector<String> optionsList = iEFIProxy.getXFOptions(iProofServerHost, aWorkflowName);
                // The options vector is read by position: 1 copies, 4 reading, 6 mirror, 7 rotate,
                // 8 vertical scale, 9 horizontal scale, 10 scale-in-use flag, 11 fit-to-size flag.
                // It needs at least 12 entries; a shorter one throws, and the workflow is removed
                // from the cache. Reading and mirror are "true" only for the exact string "1".
                ws.setCopies(optionsList.get(1));
                if(optionsList.get(4).equals("1")){
                    ws.setReading("true");
                } else {
                    ws.setReading("false");
                }
                if(optionsList.get(6).equals("1")){
                    ws.setMirror("true");
                } else {
                    ws.setMirror("false");
                }
                // The long label for minimal media use is shortened to "minimal"; any other rotate
                // value passes through unchanged.
                if(optionsList.get(7).equalsIgnoreCase("minimal media consumption")){
                    ws.setRotate("minimal");
                } else {
                    ws.setRotate(optionsList.get(7));
                }
                
                // Find out which kind of scale we need
                if(optionsList.get(11).equals("1"))
	            {
                	// With fit to size the scale entries are not even parsed.
                	ws.setScaleType(ProofWorkflow.ScaleType.FitSize);
                	ws.setVScale(null);
                    ws.setHScale(null);
	            }
	            else
	            {
	                // The fit-to-size flag wins. Otherwise both scales 0 mean FitWidth. Otherwise,
	                // with the in-use flag set, 100/100 is Not and anything else is ByPercent,
	                // with the values kept; without the flag it is Not with no values. Example: 50
	                // and 75 with flag "1" give ByPercent 50/75, while 100 and 100 with flag "1"
	                // give Not but still store 100/100.
	                double vscaleValue = getScale(optionsList.get(8));
	                double hscaleValue = getScale(optionsList.get(9));
	                if((vscaleValue == 0 ) && (hscaleValue == 0))
	                {
	                	ws.setScaleType(ProofWorkflow.ScaleType.FitWidth);
	                    ws.setVScale(null);
	                    ws.setHScale(null);
	                }
	                else
	                {
	                    // Check for additional property to see if the scale is used
	                    if(optionsList.get(10).equals("1"))
	                    {
	                        if ((vscaleValue == 100) && (hscaleValue == 100))
	                        {
	                        	ws.setScaleType(ProofWorkflow.ScaleType.Not);
	                        }
	                        else
	                        {
	                        	ws.setScaleType(ProofWorkflow.ScaleType.ByPercent);
	                        }
	                        ws.setVScale(vscaleValue);
	                        ws.setHScale(hscaleValue);
	                    }
	                    else
	                    {
	                    	ws.setScaleType(ProofWorkflow.ScaleType.Not);
	                    	ws.setVScale(null);
		                    ws.setHScale(null);
	                    }
	                }
	            }
                
                // Get resolution
                Object attributesObj = iEFIProxy.getXFWorkflowAttributes(iProofServerHost, aWorkflowName).get("Resolution");
                // A missing Resolution key makes toString() throw and fails the refresh. A
                // non-numeric value throws NumberFormatException. Zero or negative values leave
                // the resolution unset.
                String resolution = attributesObj.toString();
                if(!StringUtils.isEmpty(resolution))
                {
                	Double res = Double.parseDouble(resolution);
                	if(res > 0)
                	{
	                	ws.setResolution(res);
	                }
                }   
                
                // Get margins
                try{
	                // Vector containing the strings
	                Vector<String> marginsVector = iEFIProxy.getXFWorkflowMargins(iProofServerHost, aWorkflowName);
	                // A null vector, fewer than six entries or any unparsable number all end in
	                // the same margin exception below. The refresh then fails and the workflow is
	                // dropped from the cache. Order is left, right, top, bottom, sleeve, break.
	                if(marginsVector == null || marginsVector.size() < 6)
	                {
	                	throw new Exception();
	                }
	                Double left   = Double.parseDouble(marginsVector.get(0));
	                Double right  = Double.parseDouble(marginsVector.get(1));
	                Double top    = Double.parseDouble(marginsVector.get(2));
	                Double bottom = Double.parseDouble(marginsVector.get(3));
	                Double sleeve = Double.parseDouble(marginsVector.get(4));
	                Double break1 = Double.parseDouble(marginsVector.get(5));
	                
	                ProofWorkflow.Margins margins = new ProofWorkflow.Margins(left, right, top, bottom, sleeve, break1);
	                ws.setMargins(margins);
                } catch(Exception e){
                	// The original cause is discarded; only this message reaches the caller.
                	throw new Exception("cannot get proof workflow margins");
                }
                
                // Get Fogra characterization files (if available)
                tmpList = iEFIProxy.getXFCharacterizationData(iProofServerHost, aWorkflowName, sFograV22);
                // The first entry of each characterization list is dropped before conversion. A
                // null or empty list leaves that kind of reference unset.
                if((tmpList != null) && tmpList.size() > 0){
                	tmpList.remove(0);
                    tmpUrlList = convertToFilePaths(tmpList);
                    ws.setFograV2References(tmpUrlList);
                }
                
                // -> Get the V3 references (if available)
                tmpList = iEFIProxy.getXFCharacterizationData(iProofServerHost, aWorkflowName, sFograV30);
                if((tmpList != null) && tmpList.size() > 0){
                	tmpList.remove(0);
                    tmpUrlList = convertToFilePaths(tmpList);
                    ws.setFograV3References(tmpUrlList);
                }
                
                // -> Get the Multicolor references (if available)
                tmpList = iEFIProxy.getXFCharacterizationData(iProofServerHost, aWorkflowName, sFograMC7);
                if((tmpList != null) && tmpList.size() > 0){
                	tmpList.remove(0);
                    tmpUrlList = convertToFilePaths(tmpList);
                    ws.setFograMCReferences(tmpUrlList);
                }
                
                // Get nesting auto selector properties
                if(iEFIProxy.getXFWorkflowNesting(iProofServerHost, aWorkflowName) == 1){
                	ws.setNestingWorkflow(true);
                } else {
                	ws.setNestingWorkflow(false);
                }
                
                // Get White support
                if(iEFIProxy.getWhiteInkSupportAvailable(iProofServerHost, aWorkflowName) == 1){
                	ws.setWhiteInkSupportAvailable(true);
                } else {
                	ws.setWhiteInkSupportAvailable(false);
                }
                
                // Get metallic support
                if(iEFIProxy.getMetallicInkSupportAvailable(iProofServerHost, aWorkflowName) == 1){
                	ws.setMetallicInkSupportAvailable(true);
                } else {
                	ws.setMetallicInkSupportAvailable(false);
                }
                
                // Get all related data about White & Clear & Metallic inks
                ws.setExtraWhiteEnabled(iEFIProxy.getWhite_InkUsed(iProofServerHost, aWorkflowName) == 1,
                						iEFIProxy.getWhite_Ink2Used(iProofServerHost, aWorkflowName) == 1);
                ws.setExtraClearEnabled(iEFIProxy.getClear_InkUsed(iProofServerHost, aWorkflowName) == 1,
		                				iEFIProxy.getClear_Ink2Used(iProofServerHost, aWorkflowName) == 1,
		                				iEFIProxy.getClear_Ink3Used(iProofServerHost, aWorkflowName) == 1
		                				);
                ws.setMetallicEnabled(iEFIProxy.getMetallic_InkUsed(iProofServerHost, aWorkflowName) == 1);
                
                // Get Device Information
                String prooferName = iEFIProxy.getXFWorkflowProoferName(iProofServerHost, aWorkflowName);
                // Device attributes are looked up by proofer name, not by workflow name.
                Hashtable<String, Object> xfDeviceAttributes = iEFIProxy.getXFOutputDeviceAttributes(iProofServerHost, prooferName);
                ws.setSupportForOldInlineDevices(deviceSupportsOldInlineDevices(xfDeviceAttributes));
                
                // Get proofer id
                ws.setProoferID(iEFIProxy.getXFWorkflowProoferID(iProofServerHost, aWorkflowName));
                
            } // End else -> workflow is normal
            
            // add to map
            iProofWorkflows.put(aWorkflowName, ws);
            
            return ws;
            
        } catch (Exception ex) {
            /*CAN THROW: Exception message will contain the explanation
             * 1. Cannot get the workflow ID
             * 2. Error retrieving data from server
             */
            //Remove from current known proof workflows
            iProofWorkflows.remove(aWorkflowName);
            
            //rethrow caught exception
            throw ex;
        }
    } // End refreshWorkflow method
    
    /**
     * Needed to check if we have a connection and the version is correct.
     * 
     * @param aExpectedVersion
     * @param aExpectedVersion2
     * @param aExpectedVersion3
     * @throws Exception
     */
    private void initializeProofServer(String aExpectedVersion, String aExpectedVersion2, String aExpectedVersion3, String aExpectedVersion4) throws Exception{

        // Check that we have a correct server
        if((!StringUtils.isEmpty(iProofServerHost)) && (iEFIProxy != null)){
        	// With an empty host or no proxy the check is skipped, and the constructor returns
        	// without contacting the server.
        	try{
        		// Contact server
            	if(iEFIProxy.XF_Init(iProofServerHost) == 0) {
    	            throw new Exception("cannot contact proof server");
    	        }
	            // The check passes if any of the three expected strings occurs in the reported
	            // version, ignoring case.
	            String version = iEFIProxy.getEskoVersion(iProofServerHost);
	            // Check version 
	            if(!(StringUtils.containsIgnoreCase(version, aExpectedVersion) || 
	               StringUtils.containsIgnoreCase(version, aExpectedVersion2) ||
	               StringUtils.containsIgnoreCase(version, aExpectedVersion3) ||
	               StringUtils.containsIgnoreCase(version, aExpectedVersion4))){
	                // A version naming the vendor is treated as the right product at the wrong
	                // version; anything else as a different kind of server.
	                if(StringUtils.containsIgnoreCase(version, "Esko")){
	                    throw new Exception("proof server has wrong version");
	                } else {
	                	throw new Exception("proof server is not an Esko Server");
	                }
	            }
                
	        } catch (Exception e) {
	            /*CAN THROW:
	             * 1. Cannot contact server
	             * 2. Version not matching
	             */
	            throw e;
	        } finally {
	        	// Disconnect
	        	iEFIProxy.XF_End(iProofServerHost);
	        }
        }
    }
    
    /*
     * Function to generate strips and devices based on the 
     * strips (paths) which are obtained from the ProofServer
     * @param aStripsPaths Vector of strings, containing the paths (uris) to the
     *        characterization files in ESKO format.
     */
    private void generateStripsAndDevices(Vector<String> aStripsPaths) throws BG_EHRSyntaxError, Exception{
        
        /*
         * Files with "esko" in the name are skipped. If the name does not
         * correspond to any known strip/device then ECH cannot be calculated
         * and the strip will be omitted.
         */
        
        /*
         * Put a list of strips containing all information needed for 
         * devices
         */
        iKnownProofServerStrips = new Vector<Strip>();
        // Entries are matched with contains(), and the first hit wins. A name that contains
        // another must therefore come before it: the US verifier chart before the plain verifier
        // chart, the two 3-line 2009 variants before the plain 2009 entry, and every control wedge
        // 2013 variant before the plain one. Arguments are patches, rows, columns, and each entry
        // keeps patches = rows × columns, e.g. 84 = 6 × 14 or 72 = 3 × 24.
        iKnownProofServerStrips.addElement(new Strip("efi color verifier chart us", "EFI Color Verifier Chart US", 32, 2, 16));
	    iKnownProofServerStrips.addElement(new Strip("efi color verifier chart", "EFI Color Verifier Chart", 15, 1, 15));
	    iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 2009 hp_zx100", "IDEAlliance ISO 12647-7 2009 (3 lines)", 54, 3, 18));
	    iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 2009 spectrolfp basic", "IDEAlliance ISO 12647-7 2009 (3 lines)", 54, 3, 18));
	    iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 2009", "IDEAlliance ISO 12647-7 2009 (2 lines)", 54, 2, 27));
        iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (hp zx100)", "IDEAlliance ISO 12647-7 Control Wedge 2013 (6 lines)", 84, 6, 14));
        iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (spectroswing)", "IDEAlliance ISO 12647-7 Control Wedge 2013 (4 lines)", 84, 4, 21));
        iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (epson ils30ep 2rows)", "IDEAlliance ISO 12647-7 Control Wedge 2013 (2 lines)", 84, 2, 42)); 
        iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (epson px5x ils30ep 2rows)", "IDEAlliance ISO 12647-7 Control Wedge 2013 (2 lines)", 84, 2, 42)); 
        iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (epson px5x ils30ep 3rows)", "IDEAlliance ISO 12647-7 Control Wedge 2013 (3 lines)", 84, 3, 28));
        iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 control wedge 2013", "IDEAlliance ISO 12647-7 Control Wedge 2013 (3 lines)", 84, 3, 28));
        iKnownProofServerStrips.addElement(new Strip("fogra mediawedge v3.0 xe 1z", "Fogra MediaWedge V3.0 XE 1Z", 72, 1, 72));
        iKnownProofServerStrips.addElement(new Strip("fogra mediawedge v3.0 xe 2z", "Fogra MediaWedge V3.0 XE 2Z", 72, 2, 36));
        iKnownProofServerStrips.addElement(new Strip("fogra mediawedge v3.0 xe 3z", "Fogra MediaWedge V3.0 XE 3Z", 72, 3, 24));
        iKnownProofServerStrips.addElement(new Strip("fogra mediawedge multicolor 7c xe v1", "Fogra MediaWedge Multicolor 7C XE V1", 104, 4, 26));
        iKnownProofServerStrips.addElement(new Strip("fogra mediawedge multicolor 7c v1", "Fogra MediaWedge Multicolor 7C V1", 104, 4, 26));
        iKnownProofServerStrips.addElement(new Strip("japan color", "Japan Color", 54, 2, 27));
        iKnownProofServerStrips.addElement(new Strip("japancolor 54controlstrip_epson_ils30ep_1line", "Japan Color 54 (1 line)", 54, 1, 54));
        iKnownProofServerStrips.addElement(new Strip("japancolor 54controlstrip_epson_ils30ep_2lines", "Japan Color 54 (2 lines)", 54, 2, 27));
        iKnownProofServerStrips.addElement(new Strip("japancolor 54controlstrip_epson_px5x_ils30ep_1line", "Japan Color 54 (1 line)", 54, 1, 54));
        iKnownProofServerStrips.addElement(new Strip("japancolor 54controlstrip_epson_px5x_ils30ep_2lines", "Japan Color 54 (2 lines)", 54, 2, 27));
        iKnownProofServerStrips.addElement(new Strip("ugra fogra-mediawedge v2.2", "Ugra Fogra-MediaWedge V2.2", 46, 2, 23));
        iKnownProofServerStrips.addElement(new Strip("ugra fogra-mediawedge v3.0", "Ugra Fogra-MediaWedge V3.0", 72, 3, 24));
        iKnownProofServerStrips.addElement(new Strip("3dapv3 cmyk wedge", "3DAPv3 CMYK Wedge", 15, 1, 15));
        
        Iterator<String> iter = aStripsPaths.iterator();
        String tmpName;
        BG_TURL url;
        Strip stripToAdd;
        while (iter.hasNext()) {
        	tmpName = iter.next();
        	// Get the file based on the path: UNC path or file uri
            if (tmpName.startsWith("\\\\")){
                url = BG_TURL.LocalToBG_TURL(tmpName); // => UNC path is used
            }else{
                url = BG_TURL.FromString2(tmpName); //=> file uri is sent
            }
            // Important: check with piece (in name) to be sure it is
            // like "rgb_printer_cmyk_i1iSis.dat"
            String piece = url.FilePart().toLowerCase();
            
            // Check if we are dealing with an esko chart
            if(!piece.contains("esko")){
                // Search for the device for the strip
                for(MeasuringDevice md : sMeasuringDevices){
                    // The first device whose name occurs in the file name receives the strip. When
                    // one device name is contained in another, the order of sMeasuringDevices
                    // decides the owner. A file name containing "hp_zx100" also goes to the
                    // sHPZx100 device when no earlier device in the list matched.
                    if(piece.contains(md.getName()) || (piece.contains("hp_zx100") && md.getName().equals(ProofServer64.sHPZx100))){
                        // Found the device related to the strip
                        for(Strip el : iKnownProofServerStrips){
                            if(piece.contains(el.getName())){
                                String stripName = el.getName();
                                // Common name for the 3 lines IDEAlliance 2009 strips
                                if(el.getLocalizedName().equals("IDEAlliance ISO 12647-7 2009 (3 lines)")){
                                    // Both 3-line 2009 variants get one common strip name. Since
                                    // their localized names are also equal, they compare equal,
                                    // and a device keeps only the first path found.
                                    stripName = "idealliance iso 12647-7 2009 (3 lines)";
                                }
                                stripToAdd = new Strip(stripName, el.getLocalizedName(), 
                                                       el.getNumberOfPatches(), el.getNumberOfRows(), el.getNumberOfColumns(),
                                                       tmpName);
                                // This adds to the static device list, so strips found through one
                                // server instance become visible to every instance and to all
                                // static lookups. addStrip ignores a strip equal by name and
                                // localized name, so finding it again does not duplicate it.
                                md.addStrip(stripToAdd);
                                break;
                            }
                        }
                        // Only the first matching device is considered. A file whose name matches
                        // no known strip is dropped without error.
                        break;
                    }
                }
            }
        }
    }
    
    /*
     * Device class
     */
    protected class MeasuringDevice
    {
    	/**
    	 * A measuring device with its strips in insertion order. That order is what getStrips and
    	 * getLocalizedStrips return and what index-based pairing relies on.
    	 */
    	private String iDeviceName;
    	private String iLocalizedDeviceName;
    	private boolean iInlineDevice;
    	private Vector<Strip> iStrips;
    	
    	public MeasuringDevice(String aDeviceName, String aLocalizedDeviceName, boolean aInlineDevice)
    	{
    		iDeviceName = aDeviceName;
    		iLocalizedDeviceName = aLocalizedDeviceName;
    		iInlineDevice = aInlineDevice;
    		iStrips = new Vector<Strip>();
    	}
    	
    	public void addStrip(Strip strip)
    	{
    		// Uses Strip.equals, i.e. name and localized name only. Path and counts are not
    		// compared, so the first strip added keeps its path.
    		if(!iStrips.contains(strip)){
	    		iStrips.add(strip);
	    	}
    	}
    	
    	public String getName()
    	{
    		return iDeviceName;
    	}
    	
    	public String getLocalizedName()
    	{
    		return iLocalizedDeviceName;
    	}
    	
    	public boolean isInlineDevice()
    	{
    		return iInlineDevice;
    	}
    	
    	public Vector<String> getStrips()
    	{
    		Vector<String> names = new Vector<String>();
    		for(Strip str : iStrips)
    		{
    			names.add(str.getName());
    		}
    		
    		return names;
    	}
    	
    	public String[] getLocalizedStrips()
    	{
    		Vector<String> localizedNames = new Vector<String>();
    		for(Strip str : iStrips)
    		{
    			localizedNames.add(str.getLocalizedName());
    		}
    		
    		return localizedNames.toArray(new String[localizedNames.size()]);
    	}
    	
    	/*
    	 * Get the local path of a given strip in a device
    	 * @param aStripName Strip of interest
    	 * @return String containing the path of the local resource
    	 */
    	public String getLocalPath(String aStripName)
    	{
    		String strPath = null;
    		for(Strip str : iStrips)
    		{
    			// Exact, case-sensitive match, unlike getGUINameOfStrip.
    			if(str.getName().equals(aStripName)){
    				strPath = str.getLocalPath();
    				break;
    			}
    		}
    		
    		return strPath;
    	}
    	
    	public Hashtable<String, Integer> getPatchesInfo(String aStripName){
    		// Null when the strip is unknown; otherwise all three keys are present.
    		Hashtable<String, Integer> info = null;
    		for(Strip str : iStrips){
    			if(str.getName().equals(aStripName)){
                    info = new Hashtable<String, Integer>();
                    info.put(ProofServerBase.sStripPatchesNumber, str.getNumberOfPatches());
                    info.put(ProofServerBase.sStripPatchesColumns, str.getNumberOfColumns());
                    info.put(ProofServerBase.sStripPatchesRows, str.getNumberOfRows());
    				break;
    			}
    		}
    		return info;
    	}
    }
    
    /*
     * Support class of MeasuringDevice
     */
    protected class Strip
    {
    	/**
    	 * Constructor arguments come in the order patches, rows, columns, which differs from the
    	 * field order.
    	 */
    	private String iStripName;
    	private String iLocalizedStripName;
    	private String iLocalPath;
        
        // Consolidated strip information
        private Integer iNumberOfPatches;
        private Integer iNumberOfColumns;
        private Integer iNumberOfRows;
        // --- finished ---
    	
        /*
         * Constructor without local path, using the replacement values
         * for the number of patches, rows and columns.
         */
    	public Strip(String aStripName, String aLocalizedStripName)
    	{
    		// Built-in strips carry the replacement counts from ProofServerBase and no local path.
    		this(aStripName, aLocalizedStripName, Integer.valueOf(ProofServerBase.sTotalPatchesReplacement), 
                               Integer.valueOf(ProofServerBase.sRowsReplacement), Integer.valueOf(ProofServerBase.sColumnsReplacement), null);
    	}
        
        public Strip(String aStripName, String aLocalizedStripName, int aNumberOfPatches, int aNumberOfRows, int aNumberOfColumns)
        {
            this(aStripName, aLocalizedStripName, Integer.valueOf(aNumberOfPatches), 
                       Integer.valueOf(aNumberOfRows), Integer.valueOf(aNumberOfColumns), null);
        }
        
        public Strip(String aStripName, String aLocalizedStripName, Integer aNumberOfPatches, Integer aNumberOfRows, Integer aNumberOfColumns, String aLocalPath)
        {
            iStripName = aStripName;
            iLocalizedStripName = aLocalizedStripName;
            iLocalPath = aLocalPath;
            
            // Consolidated info
            iNumberOfPatches = aNumberOfPatches;
            iNumberOfColumns = aNumberOfColumns;
            iNumberOfRows = aNumberOfRows;
            // --- finished ---
        }
        
        public String getName()
        {
            return iStripName;
        }
        
        public String getLocalizedName()
        {
            return iLocalizedStripName;
        }
        
        public String getLocalPath()
        {
        	return iLocalPath;
        }
        
        public Integer getNumberOfRows(){
            return iNumberOfRows;
        }
        
        public Integer getNumberOfColumns(){
            return iNumberOfColumns;
        }
        
        public Integer getNumberOfPatches(){
            return iNumberOfPatches;
        }
        
        @Override
        public boolean equals(Object obj){
            boolean result = false;
            if(obj instanceof Strip){
                Strip iStrip = (Strip)obj;
                // The same name under two different localized labels counts as two strips.
                if(iStripName.equals(iStrip.getName()) && 
                   iLocalizedStripName.equals(iStrip.getLocalizedName())){
                    result = true;
                }
            }
            return result;
        }
    }
}
