/*
 * Adapts a ticket's parameter table for the "batchbrix.prerip" task, following the same pattern as
 * the marks context but with twelve options. SetTicket takes the table from the ticket and
 * registers a default for each option the ticket lacks. GetParam and SetParam translate external
 * "PreRip_"-prefixed names to those internal keys before touching the table. GetKnownParams lists
 * the external names, and the translation table maps each of them to one registered option.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;

public class FRPGen_Prerip_TTicketContext implements AT_ITicketContext
{

	private AT_TTicket               iTicket      = null;

	private Hashtable<String, Object> iOptions    = null;
	
	private Hashtable<String, String> iOptionTrans = null;
	
	/**
	 * Runs only once iOptions is non-null. The order of calls does not matter, because each call
	 * only adds a key that is absent.
	 */
	private void registerOptions()
	{
		registerOption("SmoothBlend", new Boolean(false));
		registerOption("BlendToCT", new Boolean(false));
		registerOption("GroVersion", new BG_TUInt32( (long) 0x00000006));
	    registerOption("DisplayCT", new Float(0.0));
		registerOption("ToCT", new Boolean(false));
		registerOption("VignetteNoise", new BG_TUInt8( (short) 0x03));
		registerOption("Resolution", new Float(12.0));		
		registerOption("AntiAliasing", new BG_TUInt8( (short) 0x0));
		registerOption("PageSelection", new String("*"));
		registerOption("VignetteToCT", new Boolean(false));
		registerOption("CTResolutionChoice", new String("*"));
		registerOption("ConvertStrokes", new Boolean(false));
	}

	private void registerOption(String oname, Object oval)
	{
		if(oname == null) return;
		setDefaultOption(oname, oval);
	}

	/**
	 * Returns the existing value when the ticket already set the option; otherwise it stores the
	 * default and returns null from put. A null default is skipped.
	 */
	private Object setDefaultOption(String oname, Object oval)
	{
		if(oname == null || oval == null) return null;
		
		if(iOptions.containsKey(oname)) return iOptions.get(oname);

		return iOptions.put(oname, oval);
	}
	
	/**
	 * The translation table is built on the first call. A name without the prefix, such as
	 * "Resolution", passes through unchanged and still finds the same key.
	 */
	public String getOptionTranslation(String oName)
	{
		if(iOptionTrans == null) setOptionTranslations();
		if(iOptionTrans.containsKey(oName)) return iOptionTrans.get(oName);
		else return oName;			
	}	
	
	private void setOptionTranslations()
	{
		iOptionTrans = new Hashtable<String, String>();
		iOptionTrans.put("PreRip_SmoothBlend", "SmoothBlend");
		iOptionTrans.put("PreRip_BlendToCT", "BlendToCT");
		iOptionTrans.put("PreRip_GroVersion", "GroVersion");
		iOptionTrans.put("PreRip_DisplayCT", "DisplayCT");
		iOptionTrans.put("PreRip_ToCT", "ToCT");
		iOptionTrans.put("PreRip_VignetteNoise", "VignetteNoise");
		iOptionTrans.put("PreRip_Resolution", "Resolution");
		iOptionTrans.put("PreRip_AntiAliasing", "AntiAliasing");
		iOptionTrans.put("PreRip_PageSelection", "PageSelection");
		iOptionTrans.put("PreRip_VignetteToCT", "VignetteToCT");
		iOptionTrans.put("PreRip_CTResolutionChoice", "CTResolutionChoice");
		iOptionTrans.put("PreRip_ConvertStrokes", "ConvertStrokes");
	}

	public String TaskName()
	{
		return "batchbrix.prerip";
	}
	
	/**
	 * A null ticket only logs to standard output and leaves iOptions as it was. A null parameter
	 * table skips registration, so every GetParam then returns null.
	 */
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
	 * For example, ("PreRip_Resolution", 24.0f) is passed to ReplaceParam under "Resolution" and
	 * returns {Resolution=24.0}. paramval must be non-null, because Hashtable rejects null values.
	 */
	public Hashtable<String, Object> SetParam(String paramname, Object paramval)
	{
		paramname = this.getOptionTranslation(paramname);
		UTL_TTicketContext.ReplaceParam(iOptions, paramname, true, paramval);

		Hashtable<String, Object> ht = new Hashtable<String, Object>(1);
		ht.put(paramname, paramval);
		return ht;
	}
	
	public Object GetParam(String paramname)
	{
		paramname = this.getOptionTranslation(paramname);
		
	    if(iOptions == null) return null;
	    return iOptions.get(paramname);  	
	}
	
	/**
	 * A new array is built on each call, so changing it does not affect later calls.
	 */
	public String[] GetKnownParams()
	{
		String[] kp = 
		{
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
			"PreRip_ConvertStrokes"
		};
		return kp;
	}
}
