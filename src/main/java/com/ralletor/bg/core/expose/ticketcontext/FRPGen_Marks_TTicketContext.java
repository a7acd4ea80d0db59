/*
 * Adapts a ticket's parameter table for one task. SetTicket takes the table from the ticket and
 * seeds a PageSelection default of "*" when that key is absent. GetParam and SetParam then map
 * prefixed external names such as Marks_PageSelection to internal keys before they read or replace
 * entries. SetTicket has to run first, since the other accessors work on the table it installs.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;

public class FRPGen_Marks_TTicketContext implements AT_ITicketContext
{

	private AT_TTicket iTicket = null;
	/**
	 * Holds the table returned by the ticket's Parameters(), and defaults and SetParam writes go
	 * into it. It stays null until SetTicket gets a ticket with a non-null table.
	 */
	private Hashtable iOptions = null;
	private Hashtable iOptionTrans = null;
	
	private void registerOptions()
	{
		registerOption("PageSelection", new String("*"));
	}

	private void registerOption(String aKey, Object aDefaultValue)
	{
		String option = aKey;
		if (option == null) return;
		setDefaultOption(option, aDefaultValue);
	}

	private Object setDefaultOption(String name, Object defaultValue)
	{
		if ((name == null) || (defaultValue == null)) return null;
		// An existing value is left in place, so a value already in the ticket wins over the
		// default.
		if (iOptions.containsKey(name)) {
				// Key present - pass current
				return iOptions.get(name);
		} else {
				// Not present - store the default
				return iOptions.put(name, defaultValue);
		}
	}
	
  /**
   * Get translation between 'external' option name and associated one used
   * internally based on the information in the iOptionTrans hashtable.
   * 
   * @param aOptionName The external option name
   * 
   * @return The internal option name
   */
  public String getOptionTranslation(String aOptionName) 
  {	    
  	// The name map is built on the first lookup. Names not in it, including unprefixed ones like
  	// PageSelection, pass through unchanged.
  	if (iOptionTrans == null) setOptionTranslations();
    if (iOptionTrans.containsKey(aOptionName)) 
    { 	
      return (String)iOptionTrans.get(aOptionName);
    } else {
      return aOptionName;
    }
  }  

	private void setOptionTranslations()
	{
		iOptionTrans = new Hashtable();
		iOptionTrans.put("Marks_GMF", "GMF");
		iOptionTrans.put("Marks_PageSelection", "PageSelection");
	}

	public String TaskName()
	{
		return "batchbrix.marks";
	}

	public void SetTicket(AT_TTicket aTicket)
	{
		iTicket = aTicket;
		if (iTicket == null)
		{
       System.out.println("An error occurred while loading ticket");
		   return;
		}
		iOptions = iTicket.Parameters();
		if (iOptions == null) return;
		registerOptions();
	}

	public Hashtable SetParam(String paramName, Object paramValue)
	{
		String parameterName = getOptionTranslation(paramName);
		// The translated key is what gets written, so SetParam("Marks_GMF", v) writes under GMF,
		// and the returned one-entry table reports that internal key.
		UTL_TTicketContext.ReplaceParam(iOptions, parameterName, true, paramValue);
		Hashtable retValue = new Hashtable(1);
		retValue.put(parameterName, paramValue);
		return retValue;
	}
	public Object GetParam(String paramName)
	{
		String parameterName = getOptionTranslation(paramName);
		Object retValue = null;
		if (iOptions == null) return null;
		retValue = iOptions.get(parameterName);
		return retValue;
	}
	/**
	 * Lists the external, prefixed names, not the internal keys held in the table.
	 */
	public String[] GetKnownParams()
	{
		String[] retValue = { 
                          "Marks_GMF",  
                          "Marks_PageSelection",  
                        };
		return retValue;
	}
}
