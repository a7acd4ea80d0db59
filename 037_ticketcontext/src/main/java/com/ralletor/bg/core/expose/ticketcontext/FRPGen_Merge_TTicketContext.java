/*
 * Exposes a ticket's parameter table for the "merge" task with no name translation and no
 * defaults, so GetParam reads keys as given and returns null until SetTicket has supplied a
 * non-null table.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

public class FRPGen_Merge_TTicketContext implements AT_ITicketContext
{

	private AT_TTicket               iTicket     = null;

	private Hashtable                         iOptions    = null;

	public String TaskName()
	{
		return "merge";
	}
	
	public void SetTicket(AT_TTicket ticket)
	{
	    iTicket = ticket;

	    if (iTicket == null)
	    {
	        System.out.println("An error occurred while loading ticket");
	        return;
	    }
	    
	    iOptions = iTicket.Parameters();  
	}

	/**
	 * Changes nothing and returns null, so merge accepts no parameter writes.
	 */
	public Hashtable SetParam(String paramname, Object paramval)
	{
		return null;
	}
	
	public Object GetParam(String paramname)
	{
	    if(iOptions == null) return null;
	    return iOptions.get(paramname);  	
	}
	
	public String[] GetKnownParams()
	{
		String[] kp = 
		{
		};
		return kp;
	}
}
