/*
 * Declares a helper that takes a ticket through setSWFTTicket, returns one from unsetSWFTTicket,
 * and fetches, updates and lists named resources. Every method may throw Exception.
 */
package com.ralletor.bg.core.server.ticket;

import java.util.Hashtable;
import java.util.Vector;

public interface AT_ISWFTPPHelper
{
    public void setSWFTTicket(AT_TTicket in_ticket) throws Exception; 

    public AT_TTicket unsetSWFTTicket() throws Exception; 

    public AT_TTicket FetchResource(String in_entry_name) throws Exception; 

    public void UpdateResource
    	(
    		String in_entry_name,
    		Hashtable in_ticket
    	) throws Exception;

    public Vector<String> ListRefResources() throws Exception;
}
