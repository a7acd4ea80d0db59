package com.ralletor.bg.pack.mark2k.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/**
 * Options panel model for the design wizard. It keeps its options in the table that getOptions()
 * returns, and only options marked through setFireEvent send property change events.
 */
public class DesignWizard_TOptionsModel extends TGF_TAbstractOptionsModel implements TGC_IMarksOptionsModel
{
    public Hashtable iOptions     = null;
    public Hashtable iFireEvent   = null;
    private boolean   iFireEventEnabled = true;

    public DesignWizard_TOptionsModel()
    {
        try
        {
            // set up which options fire property change events
            this.iFireEvent = new Hashtable(15);
            // setFireEvents marks nothing here, so no option fires until setFireEvent is called.
            setFireEvents();
        }
        catch (Exception e)
        {
            System.out.println("DesignWizard: an error occurred while initialising");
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
            System.out.println("DesignWizard_TOptionsModel print() failed");
        }
    }

    public boolean OKToLaunch()
    {
        return true;
    }
    
    public void launch()
    {
    }

    public void update()
    {
        try
        {
            // Every later read and write uses the table taken here, and each update takes it
            // again.
            iOptions = getOptions();
            if (iOptions == null)
            {
                System.out.println("DesignWizard_TOptionsModel: an error occurred while loading ticket");
                return;
            }
            
            // Events are switched off while defaults are registered. If registerOptions throws,
            // they stay off until a later update gets through.
            setFireEventsEnabled(false);
            registerOptions();
            setFireEventsEnabled(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    // Implement TGC_IMarksOptionsModel for use with TGC_TMarksComboBox component
    public Object setMarksOption(String option, Object value)
    {
        return setOption(option, value);
    }
    
    public Object getMarksOption(String option)
    {
        return getOption(option);
    }


    public Object getOption(String pOption)
    {
    	// Before the first successful update there is no table, so every option reads as null.
    	if (iOptions == null)
    		return null;
    	else
    		return iOptions.get(pOption);
    }
    
    public Object setOption(Hashtable pHashTable, String pOption, Object pValue, boolean pFireEvent)
    {
        // With no table or no key, nothing is stored, no event fires and null is returned.
        if (pHashTable == null || pOption == null) // TBC : what if null is a valid parameter!
            return null;
        Object old;
        
        // Hashtable rejects null values, so null is stored as BG_TAnyNull.sInstance. The event
        // still carries the plain null as the new value.
        if (pValue == null)
        {
            // We could use a generic mechanism, like in BCS which detects that
            // a value associated to a key is not registered and then provides the default value automatically.
            // But is that really necessary?
            old = pHashTable.put(pOption, BG_TAnyNull.sInstance);
        }
        else
            old = pHashTable.put(pOption, pValue);
        
        if (pFireEvent)
            firePropertyChange(pOption, old, pValue);
        
        return old;
    }
    
    public Object setOption(String pOption, Object pValue)
    {
        // An option with no entry in iFireEvent never fires. An option marked TRUE fires only
        // while events are enabled.
        Boolean lFire = (Boolean) iFireEvent.get(pOption);
        boolean lTrulyFire;
        if (lFire == null)
            lTrulyFire = false; /* null means do NOT fire */
        else
            lTrulyFire = isFireEventsEnabled() && lFire.booleanValue();
            
        return setOption(iOptions, pOption, pValue, lTrulyFire);
    }
    
    public Object removeOption(String pOption)
    {
        // This always returns null, whether or not the key was present.
        if (pOption != null && iOptions != null)
        {
            iOptions.remove(pOption);
        }
        // Think again, maybe we should return the value?
        return null;
    }
    
    // register all the options, keeping values already present
    private void registerOptions()
    {
        // The mark set defaults to an empty string. XML gets no entry, because setDefaultOption
        // ignores null defaults.
        registerOption(DesignWizard_IOptionNames.sMarkSet, new String(""));

        registerOption(DesignWizard_IOptionNames.sXML, null);
    }
    
    public void registerOption(String pOption, Object pDefaultValue)
    {
        if (pOption == null)
            return;
        // TBC: Add the registration in an array, so later
        // we can initialize the option array with only those registered options as keys.
        setDefaultOption(pOption,pDefaultValue);
    }
    
    /**
     * If the key exists, its stored value is returned and left as it is, even when that value is
     * BG_TAnyNull. Otherwise put returns null. A null default is never stored.
     */
    public Object setDefaultOption(String pOption, Object pValue)
    {
        /* We could ASSERT if pValue == null, but it's not that much a problem actually
        * null could be considered as valid value (="use default value") */
        if (pOption == null || pValue == null || iOptions == null)
            return null;
        
        if (iOptions.containsKey(pOption))
            // using !=null would work, but it takes also into account the case pValue != null
            // and the value stored is null, which only means the default is not registered.
            return iOptions.get(pOption);
        else
            return iOptions.put(pOption, pValue);
    }
    
    public void setFireEvents()
    {
        // no option fires property change events by default
    }

    public void setFireEventsEnabled(boolean pFireEventEnabled)
    {
        this.iFireEventEnabled = pFireEventEnabled;
    }
    
    private boolean isFireEventsEnabled()
    {
        return iFireEventEnabled;
    }
    
    /**
     * An option without an entry here never fires, whatever iFireEventEnabled says.
     */
    public void setFireEvent(String pOption, boolean pFire)
    {
        Boolean lFire = pFire? Boolean.TRUE : Boolean.FALSE;
        iFireEvent.put(pOption, lFire);
    }
    
    public T_TName getMarksTemplates()
    {
        return createTemplateNames("batchbrix.marks");
    }
}
