/*
 * Supplies the parameter view of an Ftp ticket. SetTicket or SetParams takes the ticket's
 * parameter table, whose values are per-session Hashtables, and registerOptions picks the single
 * session table as iFTPOptions and fills in missing FTP keys with defaults. GetParam and SetParam
 * then read and replace keys in that session table only, and both return null until a setter has
 * found a table.
 */
package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;

public class FTP_TTicketContext
implements AT_ITicketContext
{
	private Hashtable iOptions = null;
	private Hashtable iFTPOptions = null;


	/**
	 * Works only on a parameter table with at most one entry: an empty table gets a new "ftp
	 * destination" session, and the single value becomes iFTPOptions. A table with two or more
	 * sessions returns early and leaves iFTPOptions as it was.
	 */
	private void registerOptions()
	{
		// validate param
		if ((iOptions == null) || (iOptions.size() > 1))
			return;

		// check to see if default needs to be allocated
		if (iOptions.isEmpty())
		{
			Hashtable tmp = new Hashtable();
			iOptions.put("ftp destination", tmp);
		}

		// get default session value
		iFTPOptions = (Hashtable)iOptions.elements().nextElement();

		// register the known ftp options now
		registerOption("HOST", "");
		// Each default is added only when its key is absent, so values already in the ticket are
		// kept. The TYPE default "I" is shown as binary by Ftp_TGeneralPanel, since only "A"
		// counts as ascii there.
		registerOption("DIR", "");
		registerOption("USERNAME", "");
		registerOption("PASSWORD", "");
		registerOption("DEL", "0");
		registerOption("MODE", "ACTIVE");
		registerOption("STORE", "SW");
		registerOption("TYPE", "I");
	}


	private void registerOption(String key, Object defaultValue)
	{
		if (key == null)
			return;

		setDefaultOption(key, defaultValue);
	}


	private Object setDefaultOption(String key, Object value)
	{
		if ((key == null) || (value == null) || (iOptions == null) ||
			(iFTPOptions == null))
			return null;

		// Returns the existing value when the key is present; otherwise it stores the default and
		// returns what put returns, which is null for a new key.
		return (iFTPOptions.containsKey(key)? 
				iFTPOptions.get(key) : iFTPOptions.put(key, value));
	}

	
	/*================================================================================
	  AT_ITicketContext Interface
	================================================================================*/
	public String TaskName()
	{
		return "Ftp";
	}


	public void SetTicket(AT_TTicket ticket)
	{
		iOptions = ticket.Parameters();
		if (iOptions == null)
			return;

		registerOptions();
	}


	public void SetParams(Hashtable params)
	{
		iOptions = params;
		if (iOptions == null)
			return;

		registerOptions();
	}


	public Hashtable SetParam(String paramName, Object paramValue)
	{
		if ((iOptions == null) || (iFTPOptions == null))
			return null;

		// On success the change is returned as a one-entry table; a false from ReplaceParam gives
		// null.
		boolean rc = UTL_TTicketContext.ReplaceParam(iFTPOptions, paramName, true, paramValue);
		if (rc == true)
		{
			Hashtable output = new Hashtable(1);
			output.put(paramName, paramValue);
			return output;
		}

		return null;
	}


	public Object GetParam(String paramName)
	{
		if ((iOptions == null) || (iFTPOptions == null))
			return null;

		return iFTPOptions.get(paramName);
	}


	public String[] GetKnownParams()
	{
		// Lists the same eight keys that registerOptions fills in, in a different order.
		String[] output = new String[8];
		output[0] = "HOST";
		output[1] = "DIR";
		output[2] = "USERNAME";
		output[3] = "PASSWORD";
		output[4] = "MODE";
		output[5] = "DEL";
		output[6] = "TYPE";
		output[7] = "STORE";
		return output;
	}
}
