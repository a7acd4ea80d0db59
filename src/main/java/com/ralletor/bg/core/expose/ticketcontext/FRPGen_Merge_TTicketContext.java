/*
 * Gives read-only access to a ticket's parameters for the "merge" task. Names are looked up
 * exactly as given and no defaults are added. SetParam changes nothing and returns null, and
 * GetKnownParams is empty.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

public class FRPGen_Merge_TTicketContext implements AT_ITicketContext {

    /* The instance members */
    private AT_TTicket iTicket    = null;
    private Hashtable  iOptions   = null;

    /*
     * Constructs a FRPGen ticket context
     */
    public FRPGen_Merge_TTicketContext () {
    	/* Nothing yet */
    }

    /*
     * Return the name of the task that this context maps to
     */
    public String TaskName () {
    	return "merge";
    }

    /**
     * A null ticket prints a message and keeps any table loaded before.
     */
    public void SetTicket (AT_TTicket pTicket) {
	    this.iTicket = pTicket;
	    if (iTicket == null) {
	    System.out.println("An error occurred while loading ticket");
	        return;
	    }
	    iOptions = iTicket.Parameters();
    }

    public Hashtable SetParam (String pParam, Object pValue) {
	return null;
    }

    /**
     * Returns null until a ticket with a parameter table has been set.
     */
    public Object GetParam (String pParam) {
	if (null == iOptions) {
	    return null;
	}
	return iOptions.get(pParam);
    }

    public String[] GetKnownParams () {
    	return new String[]{};
    }


}
