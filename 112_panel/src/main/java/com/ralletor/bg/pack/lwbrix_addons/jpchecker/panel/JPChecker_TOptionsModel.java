/*
 * Keeps the JPChecker options in a Hashtable taken from the base class through getOptions, fills
 * in defaults and converts a legacy key. Changes are reported as property-change events only for
 * keys flagged in iFireEvent. update() must run before the getters and setters can do anything,
 * because iOptions stays null until then. During update, events are switched off while defaults
 * are registered and the old key is migrated, so listeners see no changes from that work, and are
 * switched back on afterwards.
 */
package com.ralletor.bg.pack.lwbrix_addons.jpchecker.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class JPChecker_TOptionsModel extends TGF_TAbstractOptionsModel
{
    // Members
    // -------
    public Hashtable iOptions = null;
    public Hashtable iFireEvent = null;
    
    // Constructor
    // -----------
    public JPChecker_TOptionsModel() {
        try {
            // The flag table is created before setFireEvents writes into it, because setOption
            // later reads it for every key.
            iFireEvent = new Hashtable (3);
            setFireEvents ();
            
        }
        catch (Exception myEx) {
            System.out.println ("JPChecker: an error occurred while initialising");
            myEx.printStackTrace();
        }
    }
    
    // Print
    public void print () {
        try {
            Hashtable myOptions = getOptions ();
            System.out.println (myOptions);
        }
        catch (Exception theEx) {System.out.println ("JPChecker_TOptionsModel print() failed");}
    }

    // Launchbar standard event handlers
    // ---------------------------------
    public boolean OKToLaunch () { return true; }
    public void launch () {}
    
    // Update
    // ------
    public void update () {
        try {
            iOptions = getOptions ();
            if (iOptions == null) {
                System.out.println ("JPChecker_TOptionsModel: an error occurred while loading ticket");
                return;
            }
            // With firing disabled, setOption below stores values without notifying listeners even
            // for flagged keys.
            setFireEventsEnabled (false);
            registerOptions ();

            // Migrate the old single "Action" option to the per-category options
            if (iOptions.containsKey ("Action")) {
                // registerOptions has already put in a default BarCodeAction of 1, so the legacy
                // value overwrites it. For example, stored {Action=3} becomes BarCodeAction=3,
                // CheckBarCodes=true and CheckInks=false, while InkAction keeps its default of 1.
                setOption ("BarCodeAction", getOption ("Action"));
                removeOption ("Action");
                setOption ("CheckBarCodes", new Boolean (true));
                setOption ("CheckInks", new Boolean (false));
            }

            setFireEventsEnabled (true);
        }
        catch (Exception myEx) {myEx.printStackTrace ();}
    }

    // Getters/Setters forwarders to the options of the model
    // ------------------------------------------------------
    public Object getOption (String theKey) {
        // Returns null both before update() has loaded the options and when the key is absent.
        if (iOptions == null) return null;
        return (iOptions.get(theKey));
    }

    /**
     * Returns the previous value, or null when the key was new or when the table or key is null.
     */
    public Object setOption (Hashtable theOptions, String theKey, Object theValue, boolean theFireEvent) {
        if (theOptions == null || theKey == null) return null;
        Object myOldValue = null;
        // A null value is stored as the BG_TAnyNull placeholder because Hashtable rejects null
        // values, but the event still reports the raw null.
        if (theValue == null) myOldValue = theOptions.put (theKey, BG_TAnyNull.sInstance);
        else myOldValue = theOptions.put (theKey, theValue);
        if (theFireEvent) firePropertyChange (theKey, myOldValue, theValue);
        return myOldValue;
    }

    public Object setOption (String theKey, Object theValue) {
        boolean myFireEvent;
        // Keys with no flag never fire. Only CheckBarCodes and CheckInks are flagged by the
        // constructor, so action changes are stored silently.
        Boolean myFire = (Boolean) iFireEvent.get (theKey);
        if (myFire == null) myFireEvent = false;
        else myFireEvent = (isFireEventsEnabled() && myFire.booleanValue());
        return setOption (iOptions, theKey, theValue, myFireEvent);
    }

    public Object removeOption (String theKey) {
        if (theKey == null || iOptions == null) return null;
        // Always returns null, whether or not the key existed.
        iOptions.remove (theKey);
        return null;
    }

    private void registerOptions () {
        // Action codes are 1 to 3, and the panel maps them to auto correct, strict correct and
        // error.
        registerOption ("BarCodeAction", new Integer(1));
        registerOption ("CheckBarCodes", new Boolean (true));
        registerOption ("InkAction", new Integer(1));
        registerOption ("CheckInks", new Boolean (true));
    }
    
    public void registerOption (String theKey, Object theDefaultValue) {
        if (theKey == null) return;
        setDefaultOption (theKey, theDefaultValue);
    }
    
    public Object setDefaultOption (String theKey, Object theDefaultValue) {
        if (theKey == null || theDefaultValue == null || iOptions == null)
            return null;
        // An existing value is kept and returned, so registering only fills gaps. For a new key,
        // put returns null.
        if (iOptions.containsKey (theKey)) return iOptions.get (theKey);
        return iOptions.put (theKey, theDefaultValue);
    }

    // Event firing methods
    // --------------------
    private boolean iFireEventEnabled = true;

    // Fire events from this model
    public void setFireEvents () {
        setFireEvent ("CheckBarCodes", true);
        setFireEvent ("CheckInks", true);
    }
    
    // Public setter
    public void setFireEventsEnabled (boolean isEnabled) { iFireEventEnabled = isEnabled; }
    // Internal getter
    private boolean isFireEventsEnabled () { return iFireEventEnabled; }
    
    public void setFireEvent (String theEvent, boolean fire) {
        // Flags are stored as Boolean objects, so a missing entry reads as null and setOption
        // treats it as false.
        Boolean mFire = fire ? Boolean.TRUE : Boolean.FALSE;
        iFireEvent.put (theEvent, mFire);
    }
}
