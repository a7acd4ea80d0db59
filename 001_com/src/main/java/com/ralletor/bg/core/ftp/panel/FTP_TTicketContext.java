package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;

/**
 * Wraps the ticket parameters and keeps the FTP settings in a single nested table inside them.
 */
public class FTP_TTicketContext implements AT_ITicketContext
{
	private Hashtable iOptions = null;
	private Hashtable iFTPOptions = null;

	private void registerOptions()
	{
		// Only a parameter table with zero or one entry is taken over; with two or more entries,
		// the FTP table stays unset and every getter returns null.
		if ((iOptions == null) || (iOptions.size() > 1)) return;

		if (iOptions.isEmpty())
		{
			Hashtable options = new Hashtable();
			iOptions.put("ftp destination", options);
		}

		// The only entry, whether it already existed or was just added, becomes the FTP table.
		iFTPOptions = (Hashtable) iOptions.elements().nextElement();

		registerOption("HOST", "");
		registerOption("DIR", "");
		registerOption("USERNAME", "");
		registerOption("PASSWORD", "");
		registerOption("DEL", "0");
		registerOption("MODE", "ACTIVE");
		registerOption("STORE", "SW");
		registerOption("TYPE", "I");
	}

	private void registerOption(String apOptionKey, Object apDefaultValue)
	{
		if (apOptionKey == null) return;

		setDefaultOption(apOptionKey, apDefaultValue);
	}

	private Object setDefaultOption(String apOptionKey, Object apDefaultValue)
	{
		if ((apOptionKey != null) && (apDefaultValue != null) && (iOptions != null) && (iFTPOptions != null))
		{
			// An existing value is kept, so defaults never overwrite ticket settings; the return
			// is the current value, or null when the default was just added.
			if (iFTPOptions.containsKey(apOptionKey)) return (iFTPOptions.get(apOptionKey));
			return (iFTPOptions.put(apOptionKey, apDefaultValue));
		}

		return (null);
	}

	/**
	Specifies the Task name.<br>

	@return The Task name
	*/
	public String TaskName() {return("Ftp");}

	/**
	Set the Ticket params

	@param apTicket The Ticket
	*/
	public void SetTicket(AT_TTicket apTicket)
	{
		iOptions = apTicket.Parameters();
		if (iOptions == null) return;

		registerOptions();
	}

	/**
	Set the Ticket params

	@param apParams The Ticket params
	*/
	public void SetParams(Hashtable apParams)
	{
		iOptions = apParams;
		if (iOptions == null) return;

		registerOptions();
	}

	/**
	Adds a new parameter to the task

	@param apKey	The parameter name
	@param apValue	The parameter value

	@return A table holding the replaced parameter, or null
	*/
	public Hashtable SetParam(String apKey, Object apValue)
	{
		if ((iOptions != null) && (iFTPOptions != null))
		{
			if (UTL_TTicketContext.ReplaceParam(iFTPOptions, apKey, true, apValue))
			{
				Hashtable lTable = new Hashtable(1);
				lTable.put(apKey, apValue);
				return (lTable);
			}
		}

		return (null);
	}

	/**
	Returns a parameter value

	@param apKey	The parameter name

	@return The parameter value
	*/
	public Object GetParam(String apKey)
	{
		return ((iOptions != null) && (iFTPOptions != null) ? iFTPOptions.get(apKey) : null);
	}

	/**
	Return the Task known parameter keys<br>
	This list is used for the ticket preset option menu

	@return The parameter array
	*/
	public String[] GetKnownParams()
	{
		// A new array is built on each call; its order differs from the registration order.
		String[] params = {"HOST", "DIR", "USERNAME", "PASSWORD", "MODE", "DEL", "TYPE", "STORE"};
		return (params);
	}
}
