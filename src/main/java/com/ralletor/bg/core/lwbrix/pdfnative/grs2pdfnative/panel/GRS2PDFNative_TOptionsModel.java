/*
 * Keeps the conversion options in a table taken from the superclass's getOptions() and fills in
 * defaults for any option the table lacks. update() must run first: until then iOptions is null,
 * so getOption returns null and registerOption does nothing. Writes go through setOption, which
 * fires a property change only for names marked true in iFireEvent while the global flag is on.
 */
package com.ralletor.bg.core.lwbrix.pdfnative.grs2pdfnative.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class GRS2PDFNative_TOptionsModel extends TGF_TAbstractOptionsModel
{
	/**
	 * Assigned by update(); stays null if getOptions() returns null.
	 */
	public Hashtable iOptions = null;
	/**
	 * Maps option name to Boolean; names absent here never fire events.
	 */
	public Hashtable iFireEvent = null;
	private boolean iFireEventEnabled = true;
	
	public GRS2PDFNative_TOptionsModel()
	{
		try{
			iFireEvent = new Hashtable(15);
			setFireEvents();			
		}catch(Exception e){
			System.out.println("GRS2PDFNative: an error occurred while initialising");
			e.printStackTrace();
		}
	}

	public void print(){
		try{
			// A non-Hashtable result throws ClassCastException, which is caught here.
			Hashtable hashtable = (Hashtable)getOptions();
			System.out.println(hashtable);
		}catch(Exception e){
			System.out.println("GRS2PDFNative_TOptionsModel print() failed");
		}
	}
	
	public void launch()
	{
	}
	
	public void update()
	{
		try{	
			System.out.println("--- model:update---");
			print();
			System.out.println("--- done");
			
			//Retrieve the option table from the ticket to be
			//able to add new options
			iOptions = (Hashtable) getOptions();
			
			if (iOptions == null)
			{
				System.out.println("GRS2PDFNative_TOptionsModel: an error occurred while loading ticket");
				return;
			}
	
			// If a registration throws, the re-enable below is skipped and the flag stays false.
			setFireEventsEnabled(false);
			registerOption("ScopeVersion", new String(""));
			registerOption("ReuseConversions", new BG_TUInt32(1L));
			registerOption("FailIfFontNotFound", new Boolean(true));
			registerOption("FailIfImageNotFound", new Boolean(true));
			registerOption("ExternalFilesToOutputDir", new BG_TUInt32(1L));
			registerOption("ExternalImagesToOutputDir", new BG_TUInt32(0L));
			registerOption("EmbedImages", new BG_TUInt32(0L));
			setFireEventsEnabled(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void registerOption(String aOptionName, Object aOptionValue)
	{
		if ((aOptionName == null) || (aOptionValue == null) || (iOptions == null))
		{
			return;
		}

		// Values already present win, so a stored EmbedImages of 1 is kept rather than reset to 0.
		if (!iOptions.containsKey(aOptionName))
		{
			iOptions.put(aOptionName, aOptionValue);
		}
	}
	
	public Object getOption(String aOptionName)
	{
		if (iOptions == null)
		{
			return null;
		}
		
		return iOptions.get(aOptionName);
	}
	
	public Object setOption(Hashtable aOptionTable, String aOptionName, Object aOptionValue, boolean aFireEvent)
	{
		Object oldValue = null;

		if ((aOptionTable == null) || (aOptionName == null))
		{
			return null;
		}

		// Hashtable rejects null values, so null is stored as BG_TAnyNull.sInstance, while the
		// event still reports the raw null as the new value.
		if (aOptionValue == null)
		{
			oldValue = aOptionTable.put(aOptionName, BG_TAnyNull.sInstance);
		}
		else
		{
			oldValue = aOptionTable.put(aOptionName, aOptionValue);
		}

		if (aFireEvent)
		{
			firePropertyChange(aOptionName, oldValue, aOptionValue);
		}
		return oldValue;
	}
	
	public Object setOption(String aOptionName, Object aOptionValue)
	{    	
		Boolean event = (Boolean) iFireEvent.get(aOptionName);      	
		// Both must hold: with the name marked TRUE but the flag false, no event fires.
		boolean fireEvent = ((event == null) ? false : (isFireEventsEnabled() && event.booleanValue()));
		return setOption(iOptions, aOptionName, aOptionValue,fireEvent);
	}

	
	public void setFireEvents()
	{
	}

	public void setFireEventsEnabled(boolean aFireEventsEnabled)
	{
		iFireEventEnabled = aFireEventsEnabled;
	}

	private boolean isFireEventsEnabled()
	{
		return iFireEventEnabled;
	}
	
	public void setFireEvent(String aOptionName,boolean aFireEvent)
	{
		Boolean fireEvent = (aFireEvent) ? Boolean.TRUE : Boolean.FALSE;
		iFireEvent.put(aOptionName, fireEvent);
	}
}
