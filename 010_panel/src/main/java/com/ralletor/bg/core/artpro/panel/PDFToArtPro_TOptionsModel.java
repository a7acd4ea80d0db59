/*
 * Holds the PDF-to-ArtPro conversion options as a name-to-value Hashtable taken from the base
 * options model, and lets callers read, write and remove entries by name. update() must run first:
 * it loads iOptions through getOptions() and then registers defaults, and until then the accessors
 * return null. A default never overwrites a loaded value; it only converts that value to the
 * default's type through convertOptionType. Writes go through setOption, which fires a property
 * change only for names flagged true in iFireEvent while firing is enabled.
 */
package com.ralletor.bg.core.artpro.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

public class PDFToArtPro_TOptionsModel extends TGF_TAbstractOptionsModel
{
    
	/**
	 * Loaded option map; stays null until update() gets a non-null map from getOptions().
	 */
	public Hashtable iOptions = null;
	/**
	 * Per-option flags that decide whether setOption fires a change event; a name absent here
	 * never fires.
	 */
	public Hashtable iFireEvent = null;
	/**
	 * Global switch checked together with the per-option flag in setOption.
	 */
	private boolean	  iFireEventEnabled = true;
	
    static 
    {
		Loc.addDatabase("pdftoartpro");
	}
	
	/** Creates a new instance of PDFToArtPro_TOptionsModel */
	public PDFToArtPro_TOptionsModel() 
	{
		super();
		iFireEvent = new Hashtable();
		// setFireEvents is empty here, so a new model fires no change events until setFireEvent
		// flags a name.
		setFireEvents();
	}

	public Hashtable getTicketInfo()
	{
		return super.getTicketInfo();
	}
	
	public Object setDefaultOption( String name, Object value )
	{
	    
		if (name== null || value == null) return null;
		if (iOptions == null) 
		{ 
            return null;
		}
		
		// An existing value wins over the default but is converted to the default's class when the
		// types differ; a stored Integer 7 with default BG_TUInt32(0) becomes BG_TUInt32(7), and
		// the old Integer is returned.
		if (iOptions.containsKey(name))
		{
			Object o = iOptions.get(name);
			Class  c = (value == null)? BG_TAnyNull.class: value.getClass();
			
			if (c.isInstance(o)==false)
			{
				o = convertOptionType(o, c, name);
				return iOptions.put(name, o);
			}
			else
			{
				return iOptions.get(name);
			}
			
		}
		
		// Name not present yet: the default is stored and Hashtable.put returns null.
		return iOptions.put(name, value);
	}
	

    /**
     * Converts o to theClass and returns o unchanged when no rule matches. For numeric targets a
     * Boolean counts as 1 or 0 and the BG_TAnyNull placeholder as 0, so Boolean true to BG_TUInt16
     * gives BG_TUInt16(1), and Integer 0 to Boolean gives false.
     */
    public Object convertOptionType(Object o, Class theClass, String optionName)
    {
		Object replaceObj = null;
		Object numericObj = o;
		
		if (o instanceof Boolean)
			numericObj = new Integer(((Boolean)o).booleanValue()? 1: 0);
		else if (o.equals(BG_TAnyNull.sInstance))
			numericObj = new Integer(0);

        // String targets use the original object's text, not the numeric form, so Boolean true
        // becomes "true" rather than "1".
        if (theClass == String.class)
        {
			replaceObj = new String(o.toString()); 
			return replaceObj;
		}
		
		if (numericObj instanceof Number)
		{
			Number num = (Number)numericObj;
			if (theClass == Integer.class)
				replaceObj = new Integer(num.intValue());
			else if (theClass == Short.class)
				replaceObj = new Short(num.shortValue());
			else if (theClass == Byte.class)
				replaceObj = new Byte(num.byteValue());
			else if	(theClass == Double.class)
				replaceObj = new Double(num.doubleValue());
			else if	(theClass == Float.class)
				replaceObj = new Float(num.floatValue());
			else if	(theClass == BG_TUInt32.class)
				replaceObj = new BG_TUInt32(num.longValue());
			else if	(theClass == BG_TUInt16.class)
				replaceObj = new BG_TUInt16(num.intValue());
			else if	(theClass == BG_TUInt8.class)
				replaceObj = new BG_TUInt8(num.intValue());
			else if	(theClass == Boolean.class)
				replaceObj = new Boolean((num.intValue() != 0)? true: false);
		}
		
		if (replaceObj == null) 
			replaceObj = o;
		
		return replaceObj;
	}

	public void setFireEvent(String name, boolean fire)
	{
		Boolean b = fire? (Boolean.TRUE): (Boolean.FALSE);
		iFireEvent.put(name, b);
	}

    /**
     * A missing option, or any non-Vector value whose text is ILLEGAL, counts as nil.
     */
    public boolean isOptionNil(String optionName)
    {
        Object o = getOption(optionName);
        if (o == null)
            return true;
        
        if ((o instanceof Vector == false) && (o.toString().equals("ILLEGAL")))
            return true;
    
        return false;
    }
    
	public void print()
	{
		try
		{
			Hashtable options = getOptions();
			System.out.println(options);
		}
		catch (Exception x)
		{
			System.out.println("APDL: PDFToArtPro_TOptionsModel: print() failed");
		}
					
	}
 

    public void update()
    {
        try
        {
			// Replaces the map with what getOptions() returns and then applies defaults; if
			// getOptions() throws, iOptions keeps its previous value.
			iOptions = getOptions();
			if (iOptions == null)
			{
				System.out.println("PDFToArtPro_TOptionsModel : An error occurred while loading ticket");
			}
			else
			{
				registerOptions();
			}
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}
	
	private boolean isFireEventsEnabled() 
	{
		return iFireEventEnabled;
	}
	
	
	public void setFireEventsEnabled(boolean value) 
	{
		iFireEventEnabled = value;
	}
    
	public void setFireEvents() 
	{
	}
      
    public void launch() // launch the panel  
    { 
    	// do nothing
    }
             
    
	/**
	 * The options argument is not used; the default goes to iOptions through setDefaultOption.
	 */
	public void registerOption( Hashtable options, String name, Object obj )
	{
		if (name == null) return;
			
		setDefaultOption(name, obj);
	}

	
    public void registerOptions()
    {
        // Defaults are Version as BG_TUInt32 0 and Archive false; they also fix the types that
        // loaded values are converted to.
        registerOption(iOptions, "Version", new BG_TUInt32((long)0));
        registerOption(iOptions, "Archive", new Boolean(false));
    }

    public Object removeOption( String cmdString )
    {
		if (cmdString == null || iOptions == null) return null;
		// Returns null, not the removed value.
		iOptions.remove(cmdString);
		return null;
	}   

  
	
	public Object setOption(String cmdString, Object value)
	{
		Object returnval = null;

		// An event fires only when this name is flagged true and firing is enabled.
		Boolean b = (Boolean) iFireEvent.get(cmdString);
		boolean fireEvent = (b == null)? false: (isFireEventsEnabled() && b.booleanValue());		
				
		if (cmdString == null) 
		{
			return setOption(iOptions, cmdString, value, fireEvent);
		}
		if (iOptions != null)
		{
			returnval = setOption(iOptions, cmdString, value, fireEvent);
		}
		
		return returnval;
	}  
	
	
    public Object getOption(String cmdString)
    {
        if (iOptions == null) return null;
        return iOptions.get(cmdString);
    }

    
    /**
     * Hashtable cannot hold null values, so a null value is stored as the BG_TAnyNull placeholder,
     * while the event still reports the null as the new value. Returns the previous entry, or null
     * if there was none.
     */
    public Object setOption( Hashtable options, String name, Object value, boolean fireEventNeeded )
	{
		if (options== null || name == null) return null;

		Object old 
			=	(value == null)? 
					options.put(name, BG_TAnyNull.sInstance): 
					options.put(name, value);
		
        if (fireEventNeeded == true) // fire event only when needed !!!
            firePropertyChange( name,  old, value );
        
        return old;
	}
    
}
