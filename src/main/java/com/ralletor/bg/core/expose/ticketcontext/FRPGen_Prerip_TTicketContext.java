/*
 * Exposes a ticket's parameters under externally named keys for a pre-rip task. SetTicket installs
 * the ticket's parameter table and seeds thirteen defaults for keys not yet present. GetParam and
 * SetParam translate PreRip_-prefixed names to the internal keys before reading or replacing. The
 * translation map, the defaults and GetKnownParams cover the same thirteen names, so adding an
 * option means touching all three. SetTicket must be called before SetParam or GetParam can see
 * any values.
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

	private AT_TTicket iTicket = null;
	/**
	 * Null until SetTicket gets a ticket whose Parameters() is non-null. While it is null,
	 * GetParam returns null for every name.
	 */
	private Hashtable<String,Object> iOptions = null;
	private Hashtable<String,String> iOptionTrans = null;
	
	private void registerOptions()
	{
		// Defaults keep specific types: booleans and floats autobox to Boolean and Float, and some
		// integers are wrapped as BG_TUInt32 or BG_TUInt8. Code that casts a value should expect
		// these types unless the ticket already supplied its own.
		registerOption("SmoothBlend", false);
		registerOption("BlendToCT", false);
		registerOption("GroVersion", new BG_TUInt32(6L));
		registerOption("DisplayCT", 0.0f);
		registerOption("ToCT", false);
		registerOption("VignetteNoise", new BG_TUInt8(3));
		registerOption("Resolution", 12.0f);
		registerOption("AntiAliasing", new BG_TUInt8(0));
		registerOption("PageSelection", "*");
		registerOption("VignetteToCT", false);
		registerOption("CTResolutionChoice", "*");
		registerOption("ResolveTransparency", false);
		registerOption("ConvertStrokes", false);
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
		// A value already in the ticket is kept, and the default only fills in missing keys. A
		// null default is skipped entirely.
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
  	// The map is built once, lazily. An unknown name, such as the already internal "Resolution",
  	// comes back as is, so both "PreRip_Resolution" and "Resolution" reach the same key.
  	if (iOptionTrans == null) setOptionTranslations();
    if (iOptionTrans.containsKey(aOptionName)) 
    { 	
      return iOptionTrans.get(aOptionName);
    } else {
      return aOptionName;
    }
  }  

	private void setOptionTranslations()
	{
		iOptionTrans = new Hashtable<String,String>();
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
		iOptionTrans.put("PreRip_ResolveTransparency", "ResolveTransparency");
		iOptionTrans.put("PreRip_ConvertStrokes", "ConvertStrokes");
	}

	public String TaskName()
	{
		return "batchbrix.prerip";
	}

	public void SetTicket(AT_TTicket aTicket)
	{
		iTicket = aTicket;
		if (iTicket == null)
		{
       System.out.println("An error occurred while loading ticket");
		   return;
		}
		// Whatever table the ticket returns is used directly. registerOptions then adds its
		// defaults into that same table.
		iOptions = iTicket.Parameters();
		if (iOptions == null) return;
		registerOptions();
	}

	public Hashtable<String,Object> SetParam(String paramName, Object paramValue)
	{
		String parameterName = getOptionTranslation(paramName);
		// The meaning of the true flag and the replacement rules belong to ReplaceParam. The
		// returned table holds just the translated key and the given value, for example
		// PreRip_ToCT gives {ToCT=value}.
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
	 * Returns only the external prefixed names; each one maps to an internal key through
	 * setOptionTranslations.
	 */
	public String[] GetKnownParams()
	{
		String[] retValue = { 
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
                          "PreRip_ResolveTransparency",  
                          "PreRip_ConvertStrokes",  
                        };
		return retValue;
	}
}
