package com.ralletor.bg.core.server.ticket;

import java.util.Hashtable;

/**
 * This interface defines a simple Info structure,
 * composed of an options list that sets job parameters,
 * or defines plug-in options.
 * No ticket like functionality here (like AT_TTicket).
 */
public interface AT_ITicketContext
{
	static final String sAsXML = "AsXML";

	public String TaskName();
	public String[] GetKnownParams();
	public void SetTicket(AT_TTicket in_ticket);
	/**
	 * This returns a Hashtable rather than void. Callers may use the result or ignore it.
	 */
	public Hashtable SetParam(String in_name,Object in_obj);
	public Object GetParam(String in_name);

}
