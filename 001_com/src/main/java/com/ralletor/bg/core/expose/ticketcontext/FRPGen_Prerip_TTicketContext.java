/*
 * Exposes a ticket's parameter table to callers of the "batchbrix.prerip" task. SetTicket takes
 * the table from the ticket and fills in a typed default for each of thirteen options the ticket
 * does not already set. GetParam and SetParam then work on that same table. Every name from
 * GetKnownParams carries a "PreRip_" prefix that is stripped through a fixed mapping before
 * lookup, and names outside the mapping are used as given. Until SetTicket has run with a ticket
 * whose Parameters() is non-null, GetParam returns null.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;

public class FRPGen_Prerip_TTicketContext implements AT_ITicketContext {

    /* The instance members */
    private AT_TTicket          iTicket      = null;
    /**
     * Table returned by the ticket's Parameters(); registered defaults and SetParam changes go
     * into this same object.
     */
    private Hashtable<String, Object>  iOptions     = null;
    /**
     * Built on the first name lookup and not changed afterwards.
     */
    private Hashtable<String,String> iOptionTrans = null;

    /**
     * The Java type of each default (Boolean, Float, BG_TUInt32, BG_TUInt8 or String) is what
     * GetParam hands back when the ticket left that option unset, so code that casts the value
     * depends on these types.
     */
    private void registerOptions () {
	registerOption("SmoothBlend", new Boolean(false));
	registerOption("BlendToCT", new Boolean(false));
	registerOption("GroVersion", new BG_TUInt32(6L));
	registerOption("DisplayCT", new Float(0.0));
	registerOption("ToCT", new Boolean(false));
	registerOption("VignetteNoise", new BG_TUInt8(3)) ;
	registerOption("Resolution", new Float(12.0));
	registerOption("AntiAliasing", new BG_TUInt8(0));
	registerOption("PageSelection", new String("*"));
	registerOption("VignetteToCT", new Boolean(false));
	registerOption("CTResolutionChoice", new String("*"));
    registerOption("ResolveTransparency", new Boolean(false));
    registerOption("ConvertStrokes", new Boolean(false));
    }

    private void registerOption (String pParamName, Object pDefaultValue) {
    	if (null == pParamName) {
    	    return;
    	}
		setDefaultOption(pParamName, pDefaultValue);
    }
    
    /**
     * Keeps a value the ticket already carries and returns it. Otherwise it stores the default,
     * and the result of put is null because the key was absent. A null name or value stores
     * nothing.
     */
    private Object setDefaultOption(String pParamName, Object pParamValue){
	if(null == pParamName || null == pParamValue){
	    return null;
	}
	if(iOptions.containsKey(pParamName)){ // do not overwrite
	    return iOptions.get(pParamName); 
	}
	return iOptions.put(pParamName, pParamValue);
    }

    
    /**
     * Example: "PreRip_Resolution" maps to "Resolution", whose default is 12.0f; "Resolution"
     * itself is not a key of the mapping and passes through unchanged. A null name makes Hashtable
     * throw NullPointerException.
     */
    public String getOptionTranslation (String pOptionName) {
    	if (null == iOptionTrans) {
    	    setOptionTranslations ();
    	}
    	if (iOptionTrans.containsKey(pOptionName)) {
    	    return (String)iOptionTrans.get(pOptionName);
    	}
    	return pOptionName;
    }

    private void setOptionTranslations () {
	    iOptionTrans = new Hashtable<String,String> ();
	    iOptionTrans.put("PreRip_SmoothBlend","SmoothBlend");    	
	    iOptionTrans.put("PreRip_BlendToCT","BlendToCT");
	    iOptionTrans.put("PreRip_GroVersion","GroVersion");
	    iOptionTrans.put("PreRip_DisplayCT","DisplayCT");
	    iOptionTrans.put("PreRip_ToCT","ToCT");
	    iOptionTrans.put("PreRip_VignetteNoise","VignetteNoise");
	    iOptionTrans.put("PreRip_Resolution","Resolution");
	    iOptionTrans.put("PreRip_AntiAliasing","AntiAliasing");
	    iOptionTrans.put("PreRip_PageSelection","PageSelection");
	    iOptionTrans.put("PreRip_VignetteToCT","VignetteToCT");
	    iOptionTrans.put("PreRip_CTResolutionChoice","CTResolutionChoice");
        iOptionTrans.put("PreRip_ResolveTransparency", "ResolveTransparency");
        iOptionTrans.put("PreRip_ConvertStrokes", "ConvertStrokes");
    }
    
    /*
     * Constructs a FRPGen ticket context
     */
    public FRPGen_Prerip_TTicketContext () {
    	/* Nothing yet */
    }

    /*
     * Return the name of the task that this context maps to
     */
    public String TaskName () {
    	return "batchbrix.prerip";
    }
    
        /**
         * A null ticket only prints a message and keeps any table loaded before; a ticket with no
         * parameter table gets no defaults.
         */
        public void SetTicket (AT_TTicket pTicket) {
	    this.iTicket = pTicket;
	    if (null == iTicket) {
	        System.out.println("An error occurred while loading ticket");
	        return;
	    }
	    iOptions = iTicket.Parameters();
	    if (null == iOptions) {
	        return;
	    }
	    registerOptions();
	}
    
    /**
     * The returned table holds just the mapped name and the new value, e.g. {"ToCT"=v} for
     * "PreRip_ToCT".
     */
    public Hashtable<String, Object> SetParam (String pParam, Object pValue) {
	    pParam = getOptionTranslation (pParam);
	    UTL_TTicketContext.ReplaceParam(iOptions, pParam, true, pValue);
	    Hashtable<String, Object> changeTable = new Hashtable<String, Object>(1);
	    changeTable.put(pParam, pValue);
	    return changeTable;
	}
    
    public Object GetParam (String pParam) {
	    pParam = getOptionTranslation (pParam);
	    if (null == iOptions) {
		return null;
	    }
	    return iOptions.get(pParam);
	}
    
    /**
     * Each entry here has a matching key in the translation table and a registered default behind
     * it.
     */
    public String[] GetKnownParams () {
	return new String[]{
	    "PreRip_SmoothBlend",
	    "PreRip_BlendToCT",
	    "PreRip_GroVersion",
	    "PreRip_DisplayCT",
	    "PreRip_ToCT",
	    "PreRip_VignetteNoise",
	    "PreRip_Resolution",
	    "PreRip_AntiAliasing",
	    "PreRip_PageSelection",
	    "PreRip_VignetteToCT",
	    "PreRip_CTResolutionChoice",
        "PreRip_ResolveTransparency",
        "PreRip_ConvertStrokes"
	};
    }


}
