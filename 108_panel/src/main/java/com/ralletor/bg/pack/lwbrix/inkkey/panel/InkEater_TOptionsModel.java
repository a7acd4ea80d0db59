/*
 * Holds the ink eater's option table, fills in default values and types for its keys, and lets
 * callers read and write entries, firing property-change events for selected keys. update() must
 * run first: it takes the table from getOptions(), adds any missing key with its default, and
 * converts any stored value whose class differs from its default's class. setOption() then writes
 * into that table and fires an event only when the key's flag in iFireEvent is TRUE and the global
 * switch is on. The constructor fills iFireEvent so that only the seven boolean switch keys raise
 * events.
 */
package com.ralletor.bg.pack.lwbrix.inkkey.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class InkEater_TOptionsModel extends TGF_TAbstractOptionsModel
{
    /**
     * Stays null until update() succeeds, so getOption returns null and setOption does nothing
     * before then.
     */
    public Hashtable iOptions = null;
    /**
     * Maps an option key to a Boolean saying whether writes to it fire events; keys absent here
     * never fire.
     */
    public Hashtable iFireEvent = null;
    
    /**
     * Global switch over all event firing in setOption, checked on top of the per-key flags.
     */
    private boolean iFireEventEnabled = true;

    public InkEater_TOptionsModel()
    {
        super();
        try
        {
            // The map must exist before setFireEvents runs, because setFireEvent writes into it.
            iFireEvent = new Hashtable(15);
            setFireEvents();
        }
        catch(Exception e)
        {  
            System.out.println("InkEater: an error occurred while initialising");
            e.printStackTrace();
        }
    }

    public void        print() 
    {
        try 
        {
            Hashtable options = getOptions();
            System.out.println(options);
        }
        catch ( java.lang.Exception ex)
        {
            System.out.println("InkEater_TOptionsModel print() failed");
        }
    }

    public boolean   OKToLaunch() throws java.lang.Exception
    {
        return true;
    }

    public void        launch() 
    {
        
    }
    
    public void        update()
    {
        try
        {
            // Keeps the table so that getOption and setOption work on it afterwards.
            iOptions = getOptions();
            
            if(iOptions == null)
            {
                System.out.println("InkEater_TOptionsModel: an error occurred while loading ticket");
                return;
            }
            
            // registerOption writes through setDefaultOption, which never fires, so this switch
            // only silences setOption calls made until it is turned back on below.
            setFireEventsEnabled(false);
            
            // Each default also fixes the expected type; a stored value of another class is
            // converted to it, and a key that is already present keeps its value.
            registerOption(InkEater_IOptionNames.sStatusWhenNoInkEaterObject, new BG_TUInt32(2));
            registerOption(InkEater_IOptionNames.sDoCreateInkEaterFromNamedObject, new Boolean(false));
            registerOption(InkEater_IOptionNames.sCreateInkEaterFromNamedObject, new String("Ink Eater"));
            
            registerOption(InkEater_IOptionNames.sStartFrom, new String("DieShape"));
            registerOption(InkEater_IOptionNames.sEndAt, new String("TrimBox"));
            registerOption(InkEater_IOptionNames.sKeepAway, new Double(5.0));
            registerOption(InkEater_IOptionNames.sExcludeSmartMarks, new Boolean(true));
            
            registerOption(InkEater_IOptionNames.sInkKeyScan, new BG_TUInt32(0));
            registerOption(InkEater_IOptionNames.sPosition, new BG_TUInt32(0));
            registerOption(InkEater_IOptionNames.sResolution, new BG_TUInt32(30));
            registerOption(InkEater_IOptionNames.sPreset, new BG_TUInt32(2));
            registerOption(InkEater_IOptionNames.sUseMinimumInkDensity, new Boolean(false));
            registerOption(InkEater_IOptionNames.sUseMinimumInkkeyValue, new Boolean(false));
            registerOption(InkEater_IOptionNames.sUseLimitTotalAreaCoverage, new Boolean(false));
            
            registerOption(InkEater_IOptionNames.sMinimumInkDensity, new Double(5.0));
            registerOption(InkEater_IOptionNames.sMinimumInkkeyValue, new Double(5.0));
            registerOption(InkEater_IOptionNames.sTotalAreaCoverage, new BG_TUInt32(270));
            
            registerOption(InkEater_IOptionNames.sCommonOnTop, new Boolean(true));
            
            registerOption(InkEater_IOptionNames.sExcludeVarnishInks, new Boolean(false));
            registerOption(InkEater_IOptionNames.sExcludeOpaqueInks, new Boolean(false));
            registerOption(InkEater_IOptionNames.sExcludeNonProcessInks, new Boolean(false));
            
            // InkSelection is never converted, so a stored value of any type stays as it is.
            registerOption(InkEater_IOptionNames.sInkSelection, new String("*"));
            
            setFireEventsEnabled(true);
        }
        catch ( java.lang.Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public Object getOption(String aKey)
    {
        return (iOptions == null) ? null : iOptions.get(aKey);
    }
    
    public Object setOption(String aKey, Object aValue)
    {
        // A key not in iFireEvent yields null here, so it never fires; "Resolution", for example,
        // is absent and is written silently.
        Boolean wFireBool = (Boolean)iFireEvent.get(aKey);
        boolean wFire = (wFireBool == null) ? false : isFireEventsEnabled() && wFireBool.booleanValue();
        
        if(aKey != null)
        {
            // Before update() has set iOptions, every write is dropped and null is returned.
            return (iOptions != null) ? setOption(iOptions,aKey,aValue,wFire) : null;
        }
        
        return setOption(iOptions,aKey,aValue,wFire);
        
    }
    
    public Object setOption(Hashtable aTickets, String aKey, Object aValue, boolean doFireEvents)
    {
        if((aTickets == null) || (aKey == null))
            return null;
        
        Object whOldValue;
        
        
        // Hashtable rejects null values, so null is stored as the BG_TAnyNull sentinel, while the
        // event still reports null as the new value.
        if(aValue == null)
        {
            whOldValue = aTickets.put(aKey, BG_TAnyNull.sInstance);
        }
        else
        {
            whOldValue = aTickets.put(aKey, aValue);
        }
        
        if(doFireEvents)
            firePropertyChange(aKey, whOldValue, aValue);
        
        // Returns the previous entry, or null if the key was new.
        return whOldValue;
    }
    
    public void setFireEvents()
    {
        setFireEvent(InkEater_IOptionNames.sDoCreateInkEaterFromNamedObject,true);
        setFireEvent(InkEater_IOptionNames.sUseMinimumInkDensity,true);
        setFireEvent(InkEater_IOptionNames.sUseMinimumInkkeyValue,true);
        setFireEvent(InkEater_IOptionNames.sUseLimitTotalAreaCoverage,true);
        
        setFireEvent(InkEater_IOptionNames.sExcludeVarnishInks,true);
        setFireEvent(InkEater_IOptionNames.sExcludeOpaqueInks,true);
        setFireEvent(InkEater_IOptionNames.sExcludeNonProcessInks,true);
    }
    
    public void setFireEventsEnabled(boolean aTruth)
    {
        iFireEventEnabled = aTruth;
    }
    
    private boolean isFireEventsEnabled()
    {
        return iFireEventEnabled;
    }
    
    public void setFireEvent(String aKey, boolean aTruth)
    {
        // Stores the shared Boolean constants, so setOption can read the flag with booleanValue().
        Boolean wBool = aTruth ? Boolean.TRUE : Boolean.FALSE; 
        
        iFireEvent.put(aKey,wBool);
    }
    
    private void registerOption(String aCreateDbKey,Object aDefaultValue)
    {
        // check input arguments -> prevent null pointer!
        if ( aCreateDbKey == null ) return;
        // collect all our options in a hash table
        Hashtable whOptions = getOptions();
        if ( whOptions == null ) return;
        
        // Returns without a change if the key is null or getOptions() yields no table.
        setDefaultOption( whOptions, aCreateDbKey, aDefaultValue);
    }
    
    private Object setDefaultOption(Hashtable aOptions, String aKey, Object aDefaultValue)
    {
        // check input arguments + prevent null pointer
        if(aKey == null || aDefaultValue == null)
            return null;
        if(aOptions == null)
            return null;
            
        if ( aOptions.containsKey( aKey ) )
        {
            Object whPreviousValue = aOptions.get( aKey );
            Class whType;
            if(aDefaultValue == null)
                whType = BG_TAnyNull.class;
            else
                whType = aDefaultValue.getClass(); 
            // Only a class mismatch triggers conversion; for example, a stored Boolean true under
            // Resolution, whose default is a BG_TUInt32, becomes 1 and is stored again as
            // BG_TUInt32.
            if ( !whType.isInstance( whPreviousValue ) )
            {
                if(!"InkSelection".equals(aKey))
                    return aOptions.put( aKey, convertOptionType(whPreviousValue, whType,aKey));
            }
            // Any present value that is not converted stays as it is, and that value is returned.
            return aOptions.get( aKey );
        }
        else
            return aOptions.put( aKey, aDefaultValue);
    }
    
    private Object convertOptionType(Object aOldValue, Class aNewType,String aOptionKey)
    {
        Object whHelpValue;
        // Booleans become 1 or 0 and the null sentinel becomes 0, so both can feed the numeric
        // branch; a String target uses the original value instead, so true becomes "true".
        if ( aOldValue instanceof Boolean ) whHelpValue = new Integer( ((((Boolean)aOldValue).booleanValue()) ? 1:0 ) );
        else if ( aOldValue.equals( BG_TAnyNull.sInstance ) )  whHelpValue = new Integer( 0 );
        else  whHelpValue = aOldValue;
        // convert to string
        if( aNewType == String.class ) return new String( aOldValue.toString() );
        // convert to simple Number types (not like range etc...)
        if ( whHelpValue instanceof Number )
        {
            Number whNumberValue = (Number) whHelpValue;
            // Picks the target class by identity and narrows through Number; for example, an
            // Integer 2 under a Boolean default becomes true because 2 is not 0.
            if ( aNewType == Integer.class ) return new Integer( whNumberValue.intValue() );
            else if ( aNewType == Short.class ) return new Short( whNumberValue.shortValue() );
            else if ( aNewType == Byte.class ) return new Byte( whNumberValue.byteValue() );
            else if ( aNewType == Double.class ) return new Double( whNumberValue.doubleValue() );
            else if ( aNewType == Float.class ) return new Float( whNumberValue.floatValue() );
            else if( aNewType == BG_TUInt32.class ) return new BG_TUInt32( whNumberValue.longValue());
            else if( aNewType == BG_TUInt16.class ) return new BG_TUInt16( whNumberValue.intValue());
            else if( aNewType == BG_TUInt8.class ) return new BG_TUInt8( whNumberValue.intValue());
            //convert to boolean
            else if ( aNewType == Boolean.class ) return new Boolean( whNumberValue.intValue() != 0 );
        }
        
        // Anything else is left as it was: the old value is returned and put back unchanged.
        System.out.println("convertOptionType(): Unable to convert to " + aNewType.toString());
        
        return aOldValue;
    }
}
