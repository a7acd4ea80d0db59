package com.ralletor.bg.pack.lwbrix_addons.hifi.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class CMYKConvert_TOptionsModel extends TGF_TAbstractOptionsModel {

	public Hashtable iOptions = null;
	
	private boolean iFireEventsEnabled = false;
	
	/**
	 * Prints the current options to standard output.
	 */
	public void print()
	{
		try
		{
			Hashtable options = getOptions();
			System.out.println(options);
		}
		catch(Exception e)
		{
			System.out.println("CMYKConvert_TOptionsModel print() failed");
		}
	}
	
	public void launch()
	{
	}
	
	/**
	 * Loads the options and registers default values for every option that is missing.
	 * Property change events are suppressed while the defaults are registered.
	 */
	public void update()
    {        
        try{
        
        iOptions = getOptions();
        if (iOptions == null)
        {
        	System.out.println("CMYKConvert_TOptionsModel: an error occurred while loading ticket");
        	return;
        }
        
        iFireEventsEnabled = false;
        
        //Source Profile
        registerOption("UseSourceProfileFromFile",	new Boolean(false));
        registerOption("SourceProfile",		new String("crom_offs"));
        
        //Destination Profile
        registerOption("DestinationProfile",	new String("crom_offs"));
        
        //Render Intent
        registerOption("RenderIntent",	new Integer(-1));
        
        //Object to apply color conversion
        registerOption("ConvertObjects",	new BG_TUInt32(3L));
        
        //Convert Black
        registerOption("ConvertBlack",	new BG_TUInt32(2L));
        
        //Keep Registration color
        registerOption("KeepRegistrationColor",	new Boolean(true));
        
        //Use Link Profiles
        registerOption("UseLinkProfile", new Boolean(false));
        registerOption("ProcessLink", new String(""));
        
        //Flatten
        registerOption("Flatten",	new Boolean(false));
        
        // Reached only when every registration succeeds; an exception above leaves events disabled
        // until a later update completes.
        iFireEventsEnabled = true;
        }
        catch(Exception e) {e.printStackTrace();}
    }
	
	/**
     * Initialize the ticket with default values if the option is missing
     * @param key
     * @param value
     */
    private void registerOption(String key, Object value)
	{
		if((key == null) || (value == null) || iOptions == null)
			return;
		
		// Only missing keys get a default, so values already loaded from the options are never
		// overwritten.
		if(!iOptions.containsKey(key))
		{
			iOptions.put(key, value);
		}
	}
	
	public Object getOption(String iKey)
	{
		// Null here means either no options loaded yet or an absent key.
		if(iOptions == null)
			return null;

		return iOptions.get(iKey);
	}
	
	public Object setOption(String iKey, Object iValue)
	{
		// Without loaded options or a key nothing is stored, no event fires and null is returned.
		if (iOptions == null || iKey == null)
			return null;
		
		Object old = null;
		// Hashtable rejects null values, so a null is stored as BG_TAnyNull.sInstance, while
		// listeners still receive the original null as the new value.
		if (iValue == null)
			old = iOptions.put(iKey, BG_TAnyNull.sInstance);
		else
			old = iOptions.put(iKey, iValue);
		
		if(iFireEventsEnabled)
		{
			firePropertyChange(iKey, old, iValue);
		}
		
		return old;
	}
}
