package com.ralletor.bg.pack.mark2k.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/**
 * Smart marks model. Only AllPages and UseBackGMF fire property change events, and only while
 * events are enabled.
 */
public class SmartMark_TOptionsModel extends TGF_TAbstractOptionsModel implements TGC_IMarksOptionsModel
{
    private Hashtable iOptions     = null;
    private Hashtable iFireEvent   = null;
    private boolean   iFireEventEnabled = true;

    public SmartMark_TOptionsModel()
    {

        try
        {
            // set up which options fire property change events
            this.iFireEvent = new Hashtable(15);
            // Must run after iFireEvent exists. It marks AllPages and UseBackGMF to fire.
            setFireEvents();
        }
        catch (Exception e)
        {
            System.out.println("Station: an error occurred while initialising");
            e.printStackTrace();
        }
    }


    /**
     * Get the url to the job folder if it exists
     */
    BG_TURL GetJobURL()
    {
        BG_TJFRef lFolder = GetJobFolder();
        if (lFolder == null)
            return null;
        return lFolder.GetUrl();
    }


    // to launch the Smart Marks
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
            iOptions = getOptions();
            if (iOptions == null)
            {
                System.out.println("SmartMark_TOptionsModel: an error occurred while loading ticket");
                return;
            }
            
            // Defaults are registered with events off. If registerOptions throws, events stay off
            // until a later update gets through.
            setFireEventsEnabled(false);
            registerOptions();
            setFireEventsEnabled(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    // Implement the TGC_IMarksOptionsModel interface for use with TGC_TMarksComboBox component
    // setMarksOption is an alias of setOption
    public Object setMarksOption(String option, Object value)
    {
        return setOption(option, value);
    }
    
    public Object getMarksOption(String option)
    {
        return getOption(option);
    }

    /**
     * Reads null until an update has found a table.
     */
    public Object getOption(String pOption)
    {
    	if (iOptions == null)
    		return null;
    	else
    		return iOptions.get(pOption);
    }
    
    private Object setOption(Hashtable pHashTable, String pOption, Object pValue, boolean pFireEvent)
    {
        if (pHashTable == null || pOption == null) // TBC : what if null is a valid parameter!
            return null;
        Object old;

        System.out.println("Set option " + pOption + ": " + pValue);

        // Hashtable rejects null values, so null is stored as BG_TAnyNull.sInstance. Listeners
        // still get the plain null as the new value.
        if (pValue == null)
        {
            // We could use a generic mechanism, like in BCS which detects that
            // a value associated to a key is not registered and then provides the default value automatically.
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
        // Options without an iFireEvent entry never fire. Marked options fire only while events
        // are enabled.
        Boolean lFire = (Boolean) iFireEvent.get(pOption);
        boolean lTrulyFire;
        if (lFire == null)
            lTrulyFire = false; /* null means do NOT fire */
        else
            lTrulyFire = isFireEventsEnabled() && lFire.booleanValue();
            
        return setOption(iOptions, pOption, pValue, lTrulyFire);
    }
    
    private void registerOptions()
    {
        // Defaults fill absent keys only, so values already in the ticket are kept.
        registerOption(SmartMark_IOptionNames.sMarkSet, new String(""));
        registerOption(SmartMark_IOptionNames.sMarkSetBack, new String(""));
        registerOption(SmartMark_IOptionNames.sReplaceMarkSet, Boolean.FALSE);
        registerOption(SmartMark_IOptionNames.sMarksBottom, Boolean.FALSE);
        registerOption(SmartMark_IOptionNames.sAllPages, Boolean.FALSE);
        
        // fit margins by default
        registerOption(SmartMark_IOptionNames.sFitMargins, Boolean.TRUE);
    }
    
    private void registerOption(String pOption, Object pDefaultValue)
    {
        if (pOption == null)
            return;
        // TBC: Add the registration in an array, so later
        // we can initialize the option array with only those registered options as keys.
        setDefaultOption(pOption,pDefaultValue);
    }
    
    /**
     * If the key exists, its stored value is returned unchanged, even BG_TAnyNull. Otherwise put
     * returns null. Null defaults are never stored.
     */
    private Object setDefaultOption(String pOption, Object pValue)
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
    
    /**
     * UseBackGMF fires but has no registered default, so it stays absent until it is set.
     */
    private void setFireEvents()
    {
        setFireEvent(SmartMark_IOptionNames.sAllPages, true);
        setFireEvent(SmartMark_IOptionNames.sSetForBack, true);
    }

    private void setFireEventsEnabled(boolean pFireEventEnabled)
    {
        this.iFireEventEnabled = pFireEventEnabled;
    }
    
    private boolean isFireEventsEnabled()
    {
        return iFireEventEnabled;
    }
    
    /**
     * Package-private, so other classes in this package can change which options fire.
     */
    void setFireEvent(String pOption, boolean pFire)
    {
        Boolean lFire = pFire? Boolean.TRUE : Boolean.FALSE;
        iFireEvent.put(pOption, lFire);
    }
    
    public T_TName getMarksTemplates()
    {
        return createTemplateNames("batchbrix.marks");
    }
}
