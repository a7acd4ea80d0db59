/*
 * Keeps the 3D export options in a Hashtable taken from the base options model and raises
 * property-change events for chosen keys. The constructor marks which keys fire. update() loads
 * the table and fills in missing defaults with firing switched off. After that,
 * setOption(String,Object) writes values and fires only for marked keys while firing is on, and
 * the panel listens for these events.
 */
package com.ralletor.bg.pack.lwbrix.d3.panel;

import static com.ralletor.bg.pack.lwbrix.d3.panel.ThreeDExport_IOptionNames.*;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class ThreeDExport_TOptionsModel extends TGF_TAbstractOptionsModel
{
	/**
	 * Options table; it stays null until update() loads it, and until then getOption returns null.
	 */
	public Hashtable iOptions = null;
    /**
     * Maps option names to Boolean flags; a name with no flag never fires.
     */
    public Hashtable iFireEvent=null;
    private boolean iFireEventEnabled=true;
    
	public ThreeDExport_TOptionsModel()
	{
        try {
            iFireEvent = new Hashtable(15);
            setFireEvents();
        }
        catch (Exception ex) {
            System.out.println("3D export: an error occurred while initialising");
            ex.printStackTrace();
        }

    }

	public void print()
	{
        try {
            Object obj=getOptions();
            System.out.println(obj);
        }
        catch (Exception ex) {
            System.out.println("ThreeDExport_TOptionsModel print() failed");	
        }
        return;
    }

	public boolean OKToLaunch() 
	{
		return true;
	}

	public void launch() 
	{
		return;
	}
	
    public void update()
    {
        try {
			iOptions = (Hashtable) getOptions();
			if (iOptions == null) {
				System.out
						.println("ThreeDExport_TOptionsModel: an error occurred while loading ticket");
				return;
			}

			// Firing is off while defaults are registered, so setOption calls in that window raise
			// no events; it is turned back on afterwards.
			setFireEventsEnabled(false);
			registerOptions();
			setFireEventsEnabled(true);
		}
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    public Object getOption(String pName)
    {
        if (iOptions == null)
            return null;
        return iOptions.get(pName);
    }

	/**
	 * Stores BG_TAnyNull.sInstance in place of null because Hashtable rejects null values, but the
	 * event still carries the raw val. Returns the previous value, which may be that marker, or
	 * null when m or key is null.
	 */
	public Object setOption(Hashtable m, String key, Object val,boolean FireEnabled)
	{
		if (m != null  && key != null) {
			System.out.println("Set option " + key + ": " + val);
			Object old=null;
			if (val == null)
				old = m.put(key, BG_TAnyNull.sInstance);
			else
				old = m.put(key, val);
			if (FireEnabled)
				firePropertyChange(key, old, val);
			return old;
		}
		return null;
	}

    public Object setOption(String pName,Object pVal)
    {

        // Example: setOption(sFormat, 0) fires while firing is on, but setOption(sNod, ...) never
        // fires because sNod has no flag.
        Boolean b = (Boolean)iFireEvent.get(pName);
        boolean fire;
        if (b==null)
            fire=false;
        else
            fire = isFireEventsEnabled() && b.booleanValue();
        return setOption(iOptions, pName, pVal, fire);
        
    }

    public Object removeOption(String pName)
    {

        if (pName == null)
            return null;
        if (iOptions != null)
            iOptions.remove(pName);
        // Returns null on every path, not the removed value.
        return null;
    }

	private void registerOptions()
	{
		registerOption(sFormat,new Integer(2));
		registerOption(sCamera,new Integer(1));
		registerOption(sTurn, new Double(45));
		registerOption(sNod, new Double(0));
		registerOption(sPerspective, new Double(45));
		registerOption(sTiffSize, new Double(900));
		registerOption(sTiffResolution, new Double(300));
		registerOption(sWidth, new Double(297));
		registerOption(sHeight, new Double(210));
		registerOption(sShowFooter,Boolean.valueOf(false));
		registerOption(sFooter,new String("Made with Acme Studio - Need help viewing this file? Please visit www.acme.example/3dpdf"));
		registerOption(sBckgrnd, new Integer(1));
	}
	
	public void registerOption(String pName,Object pVal)
	{
        if (pName == null)
            return;
		setDefaultOption(pName,pVal);
	}
	
	/**
	 * Fills only an absent key, so loaded values are kept and the existing value is returned. For
	 * a new key it returns put's result, which is null. Writes straight to the table and raises no
	 * event.
	 */
	public Object setDefaultOption(String pName,Object pVal)
	{
        if (pName == null || pVal == null || iOptions == null)
            return null;
        if (iOptions.containsKey(pName)) {
	        System.out.println("setDefault option - key already exists "+ pName + " " + iOptions.get(pName));
            return iOptions.get(pName);
		}
		System.out.println("setDefault option " +pName + " " + iOptions.get(pName));
        return iOptions.put(pName, pVal);
	}

    public void setFireEvents() {
        setFireEvent(sFormat,true);
        setFireEvent(sCamera,true);
        setFireEvent(sShowFooter,true);
        setFireEvent(sBckgrnd,true);
    }

    public void setFireEventsEnabled(boolean enabled) {
        iFireEventEnabled = enabled;
    }
    private boolean isFireEventsEnabled() {
        return iFireEventEnabled;
    }

    public void setFireEvent(String pName, boolean pFire) {
        Boolean b = (pFire ? Boolean.TRUE : Boolean.FALSE);
        iFireEvent.put(pName, b);
    }
}
