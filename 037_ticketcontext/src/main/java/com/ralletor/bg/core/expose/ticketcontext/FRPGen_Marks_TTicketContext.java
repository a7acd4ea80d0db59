/*
 * Adapts a ticket's parameter table for the "batchbrix.marks" task. SetTicket takes the table from
 * the ticket and fills in a default for any option the ticket lacks. GetParam and SetParam first
 * map external names such as "Marks_GMF" to internal keys before reading or replacing entries. The
 * translation table is built lazily on first use, so it does not depend on SetTicket having run.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;

public class FRPGen_Marks_TTicketContext implements AT_ITicketContext
{

	private AT_TTicket               iTicket     = null;

	private Hashtable                         iOptions    = null;
	
	private Hashtable                         iOptionTrans = null;
	
	private void registerOptions()
	{
		registerOption("PageSelection", new String("*"));
	}

	private void registerOption(String oname, Object oval)
	{
		if(oname == null) return;
		setDefaultOption(oname, oval);
	}

	/**
	 * Fills only a gap: a value already present, such as a ticket-supplied PageSelection of "1-3",
	 * is returned unchanged; otherwise the default is stored and put returns null.
	 */
	private Object setDefaultOption(String oname, Object oval)
	{
		if(oname == null || oval == null) return null;
		
		if(iOptions.containsKey(oname)) return iOptions.get(oname);

		return iOptions.put(oname, oval);
	}
	
	/**
	 * Unlisted names pass through unchanged, so both "Marks_GMF" and "GMF" resolve to "GMF"; a
	 * null name throws, since Hashtable rejects null keys.
	 */
	public String getOptionTranslation(String oName)
	{
		if(iOptionTrans == null) setOptionTranslations();
		if(iOptionTrans.containsKey(oName)) return (String) iOptionTrans.get(oName);
		else return oName;			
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
	
	public void SetTicket(AT_TTicket ticket)
	{
	    iTicket = ticket;

	    if (iTicket == null)
	    {
	        System.out.println("An error occurred while loading ticket");
	        return;
	    }
	    
	    iOptions = iTicket.Parameters();
	    if (iOptions == null) return;
	    registerOptions();
	    
	}

	/**
	 * Returns a one-entry table keyed by the translated name, for example {PageSelection=2} for
	 * ("Marks_PageSelection", "2").
	 */
	public Hashtable SetParam(String paramname, Object paramval)
	{
		String pn = this.getOptionTranslation(paramname);
		UTL_TTicketContext.ReplaceParam(iOptions, pn, true, paramval);
		Hashtable ht = new Hashtable(1);
		ht.put(pn, paramval);
		return ht;
	}
	
	public Object GetParam(String paramname)
	{
		paramname = this.getOptionTranslation(paramname);
		
	    if(iOptions == null) return null;
	    return iOptions.get(paramname);  	
	}
	
	public String[] GetKnownParams()
	{
		String[] kp = 
		{
			"Marks_GMF",
			"Marks_PageSelection"
		};
		return kp;
	}
}
