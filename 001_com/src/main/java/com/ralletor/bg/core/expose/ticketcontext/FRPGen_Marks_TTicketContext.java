/*
 * Exposes a ticket's parameter table to callers of the "batchbrix.marks" task. SetTicket takes the
 * table from the ticket and adds a default for any registered option the ticket lacks. GetParam
 * and SetParam then read and write that same table. Callers may use prefixed names such as
 * "Marks_PageSelection", which are mapped to the table's own keys first, while any other name is
 * used as given. SetTicket has to run with a ticket that has a parameter table before GetParam can
 * return anything but null.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;

public class FRPGen_Marks_TTicketContext implements AT_ITicketContext {

    /* The instance members */
    private AT_TTicket iTicket    = null;
    /**
     * Table returned by the ticket's Parameters(); registered defaults and SetParam changes are
     * written into this same object.
     */
    private Hashtable  iOptions   = null;
    private Hashtable iOptionTrans = null;

    /**
     * Runs only from SetTicket, after iOptions is known to be non-null, so the lookups in
     * setDefaultOption have a table to work on.
     */
    private void registerOptions () {
        registerOption("PageSelection", new String("*"));

    }

    private void registerOption (String pParamName, Object pDefaultValue) {
    	if (null == pParamName) {
    	    return;
    	}
    	setDefaultOption(pParamName, pDefaultValue);
        }
    
    /**
     * An existing entry wins: if the ticket already holds "PageSelection" = "1-3", that value
     * stays and is returned. A null name or value stores nothing.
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
     * The mapping is built on first use. "Marks_GMF" becomes "GMF", while "GMF" or an unlisted
     * name comes back unchanged. A null name makes Hashtable throw NullPointerException.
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
	    iOptionTrans = new Hashtable ();
	    iOptionTrans.put("Marks_GMF","GMF");
	    iOptionTrans.put("Marks_PageSelection","PageSelection");
    }  
    
    /*
     * Constructs a FRPGen ticket context
     */
    public FRPGen_Marks_TTicketContext () {
    	/* Nothing yet */
    }

    /*
     * Return the name of the task that this context maps to
     */
    public String TaskName () {
    	return "batchbrix.marks";
    }
    
    /**
     * A null ticket only prints a message and keeps any table loaded before; a ticket without a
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
     * Returns a one-entry table keyed by the mapped name, so SetParam("Marks_GMF", v) yields
     * {"GMF"=v}.
     */
    public Hashtable SetParam (String pParam, Object pValue) {
	    pParam = getOptionTranslation (pParam);
	    UTL_TTicketContext.ReplaceParam(iOptions, pParam, true, pValue);
	    Hashtable changeTable = new Hashtable(1);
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
    
    public String[] GetKnownParams () {
        return new String [] {"Marks_GMF",
                              "Marks_PageSelection"
        					  };
	}


}
