/*
 * Keeps the LinkEdge options in a ticket context object, which getOption and setOption read and
 * write. setOption fires a property change for a key only when that key is flagged in iFireEvent
 * and the global flag is on. update() loads the options table into the context. It then puts a
 * default into that table for each of a set of keys, and converts an existing value of another
 * type through setDefaultOption and convertOptionType.
 */
package com.ralletor.bg.pack.tools.linkedge.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class LinkEdge_TOptionsModel extends TGF_TAbstractOptionsModel
{
	private LinkEdge_TTicketContext iContext = null;
	/**
	 * Per-key switch that decides whether setOption announces a change. A key missing from it
	 * never fires.
	 */
	private Hashtable<String,Object> iFireEvent = null;
	private boolean iFireEventEnabled = true;


	public LinkEdge_TOptionsModel()
	{
		 // Failures are printed and swallowed, so construction returns even if iContext or
		 // iFireEvent is still null.
		 try
		 {
			  iContext = new LinkEdge_TTicketContext();

			  iFireEvent = new Hashtable<String,Object>(15);
			  setFireEvents();
		 }
		 catch(Exception e) {
        	System.out.println("LinkEdge: an error occurred while initialising");
			e.printStackTrace();
		 }
	}


	public void print()
	{
    	try
    	{
    		Hashtable options = getOptions();
    		System.out.println(options);
    	}
    	catch (Exception e)
    	{
    		// An exception from getOptions or from printing is reduced to this message, without a
    		// stack trace.
    		System.out.println("LinkEdge_TOptionsModel print() failed");
    	}
	}


	@Override
	public boolean OKToLaunch() throws Exception
	{
		return true;
	}


	@Override
	public void launch()
	{
	}


	@Override
	public void update()
	{
        try
        {
        	Hashtable options = getOptions();
            // A null table leaves the context and the defaults untouched.
            if (options == null) {
                System.out.println("LinkEdge_TOptionsModel: an error occurred while loading ticket");
            } else {
                iContext.SetParams(options);
                // Firing is switched off around the registrations and back on afterwards. If a
                // registration throws, the catch skips re-enabling it.
                setFireEventsEnabled(false);

                registerOption("PafMode", true);

                // The default also fixes the stored type. For example, a stored Integer 0 under
                // this key becomes a BG_TUInt32 of 0.
                registerOption("JPEGAntiAliasing", new BG_TUInt32(0L));
                registerOption("JPEGAntiAccountForMargins", true);
                registerOption("JPEGRenderVarnish", true);

                registerOption("XMP", true);
                registerOption("HideOpacityMaskInks", true);
                registerOption("XMLMetric", new BG_TUInt32(1L));

                setFireEventsEnabled(true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}


	@Override
	public Object getOption(String iOptionsKey)
	{
		// Returns null when the context was never created, for example after a failed constructor.
		if(iContext==null) return null;
        return(iContext.GetParam(iOptionsKey));
	}


	@Override
	public Object setOption(String iOptionsKey, Object iOptionsValue)
	{
		Object previousValue;
		boolean enabled;

		// A null key stores nothing, fires nothing and returns null.
		if(iOptionsKey==null) return(null);

		// Both the key flag and the global flag must be on. For a key absent from iFireEvent, such
		// as "IncludeFonts", no event is sent.
		Boolean b = (Boolean)iFireEvent.get(iOptionsKey);
        if(b == null) {
            enabled = false;
        } else {
            enabled = this.isFireEventsEnabled() && b;
        }

        previousValue = iContext.GetParam(iOptionsKey);

        // A null value is stored as the BG_TAnyNull marker, but the event still reports null as
        // the new value.
        if(iOptionsValue==null) iContext.SetParam(iOptionsKey,BG_TAnyNull.sInstance);
        else iContext.SetParam(iOptionsKey,iOptionsValue);

        if(enabled)
        {
        	firePropertyChange(iOptionsKey, previousValue, iOptionsValue);
        }

        return previousValue;
	}


    public void setFireEvents()
    {
        this.setFireEvent("JPEGResolution",true);
        this.setFireEvent("JPEGNumberOfRows",true);
        this.setFireEvent("JPEGNumberOfCols",true);
        this.setFireEvent("PafMode",true);
        this.setFireEvent("PAF",true);
        this.setFireEvent("UsePassWord",true);
        this.setFireEvent("XML",true);
        this.setFireEvent("XMP",true);
        this.setFireEvent("HideOpacityMaskInks",true);
        this.setFireEvent("JPEG",true);
        this.setFireEvent("JPEGLimitHeight",true);
        this.setFireEvent("JPEGLimitWidth",true);
        this.setFireEvent("JPEGLimitNumberOfRows",true);
        this.setFireEvent("JPEGLimitNumberOfCols",true);  
   }

    public void setFireEventsEnabled(boolean enabled)
    {
         iFireEventEnabled = enabled;
    }

    private boolean isFireEventsEnabled()
    {
         return iFireEventEnabled;
    }

    public void setFireEvent(String key, boolean on)
    {
        Boolean b = on?Boolean.TRUE:Boolean.FALSE;
        iFireEvent.put(key,b);
    }


    private void registerOption(String key, Object defaultValue)
    {
    	Hashtable options;

    	if(key==null) return;

    	options = this.getOptions();

    	if(options==null) return;
    	setDefaultOption(options, key, defaultValue);
    }


    /**
     * If the key holds an instance of the default's class, that value is kept and returned. If it
     * holds another type, the value is replaced by its conversion and the old value is returned.
     * If the key is absent, the default is inserted and null is returned, because Hashtable.put
     * returns null for a new key. A null key, default or table changes nothing.
     */
    private Object setDefaultOption(Hashtable<String,Object>options, String key, Object defaultValue)
    {
    	Object r;
    	Object field;
    	Class valueType;

    	if(key==null) return null;
        if(defaultValue==null) return null;
        if(options==null) return null;

        if(options.containsKey(key))
        {
    		field = options.get(key);
            valueType = defaultValue.getClass();
            if(!valueType.isInstance(field))
            	return(options.put(key, convertOptionType(field,valueType, key)));
        	else
                return(options.get(key));
        }
        else
        {
        	r = options.put(key, defaultValue);
            return(r);
        }
    }


	/**
	 * A Boolean becomes 1 or 0 and the BG_TAnyNull marker becomes 0 before the number conversions.
	 * For example, Boolean true with target BG_TUInt32 gives new BG_TUInt32(1), and Integer 0 with
	 * target Boolean gives false.
	 */
	private Object convertOptionType(Object option, Class<? extends Object> newType, String the_key)
	{
		Object newOption;
		Number n;

		// Boolean
		if (option instanceof Boolean)
  		{
  			newOption = ((Boolean)option) ? 1 : 0;
  		}
		else if(option.equals(BG_TAnyNull.sInstance))
  		{
  			newOption = 0;
  		}
		else
  		{
  			newOption = option;
  		}

		// String targets use the original value, not the mapped number, so Boolean true becomes
		// "true".
		if (newType == String.class)
		{
			newOption = new String(option.toString());
		}
		// Number
		else if (newOption instanceof Number)
		{
		   n = (Number)newOption;

        	if (newType == Integer.class) {
        		newOption = n.intValue();
        	} else if (newType == Short.class) {
        		newOption = n.shortValue();
        	} else if (newType == Byte.class) {
        		newOption = n.byteValue();
        	} else if (newType == Double.class) {
        		newOption = n.doubleValue();
        	} else if (newType == Float.class) {
        		newOption = n.floatValue();
        	} else if (newType == BG_TUInt32.class) {
        		newOption = new BG_TUInt32(n.longValue());
        	} else if (newType == BG_TUInt16.class) {
        		newOption = new BG_TUInt16(n.intValue());
        	} else if (newType == BG_TUInt8.class) {
        		newOption = new BG_TUInt8(n.intValue());
        	} else if (newType == Boolean.class) {
        		newOption = (n.intValue() != 0);
        	} else {
        		// When no conversion applies, the original value is returned unchanged after the
        		// message.
        		System.out.println("convertOptionType(): Unable to convert to " + newType.toString());
        		newOption = option;
        	}
		} else {
     		System.out.println("convertOptionType(): Unable to convert to " + newType.toString());
			newOption = option;
		}

		return newOption;
	}

}
