/*
 * Keeps the station step's option table and decides which option writes notify listeners. update()
 * pulls the table from getOptions(), then adds any missing defaults with event firing switched
 * off, so loading does not reach listeners. Every write goes through the private setOption, which
 * fires a property change only when the option has been flagged with setFireEvent and the global
 * switch is on. The constructor flags LoadCAD, and the panel flags further options. The marks
 * accessors are thin wrappers over the generic getOption and setOption.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class Station_TOptionsModel extends TGF_TAbstractOptionsModel implements TGC_IMarksOptionsModel
{
    /**
     * Option table taken from getOptions(). While it is null, reads return null and writes are
     * ignored.
     */
    private Hashtable<String, Object> iOptions = null;
    /**
     * Per-option flag saying whether a write should fire a property change. Options with no entry
     * here never fire.
     */
    private Hashtable<String, Boolean> iFireEvent = null;
    /**
     * Global switch, checked together with iFireEvent. update() turns it off while defaults are
     * registered.
     */
    private boolean iFireEventEnabled = true;

    public Station_TOptionsModel()
    {
        super();
        try
        {
			this.iFireEvent = new Hashtable<String, Boolean>(15);
			// Must come after the table is created, since setFireEvent writes into it.
			setFireEvents();
		}
        catch (Exception e)
        {
			System.out.println("Station: an error occurred while initialising");
			e.printStackTrace();
		}
	}

    public boolean OKToLaunch()
    {
        return true;
    }

    public void launch()
    {
        // Nothing
    }

    public void update()
    {
        try
        {
            // Get parameters
            this.iOptions = getOptions();
            if (this.iOptions == null)
            {
                System.out.println("Station_TOptionsModel: an error occurred while loading ticket");
                return;
            }

            // Disabled around registration so that default values and the URL-to-string
            // conversions are written without notifying listeners.
            setFireEventsEnabled(false);
            registerOptions();
			setFireEventsEnabled(true);
        }
        catch (Exception e)
        {
			e.printStackTrace();
		}
	}

    public Object setMarksOption(String aOptionName, Object aValue)
    {
        return setOption(aOptionName, aValue);
    }
    
    public Object getMarksOption(String aOptionName)
    {
        return getOption(aOptionName);
    }
    
    @Override
    public Object getOption(String aOptionName)
    {
        if (iOptions == null)
            return null;
        return iOptions.get(aOptionName);
    }
    
    public T_TName getMarksTemplates()
    {
        return createTemplateNames("batchbrix.marks");
    }

    @Override
    public Object setOption(String aOptionName, Object aValue)
    {
        Boolean fireEvent = this.iFireEvent.get(aOptionName);
        // Fires only when the option is flagged true and firing is globally on. For example,
        // writing LoadCAD during update() gives true && false, so no event is fired.
        boolean eventEnabled = (fireEvent == null) ? false :
				isFireEventsEnabled() && fireEvent.booleanValue();
		return setOption(this.iOptions, aOptionName, aValue, eventEnabled);
    }

    BG_TURL GetJobURL()
    {
        BG_TJFRef ref = GetJobFolder();
		return (ref == null) ? null : ref.GetUrl();
	}

    void setFireEvent(String aOptionName, boolean aValue)
    {
        Boolean b = (aValue) ? Boolean.TRUE : Boolean.FALSE;
		iFireEvent.put(aOptionName, b);
	}

    private Object setOption(Hashtable<String, Object> aOption, String aOptionName, Object aValue, boolean aFireEvent)
    {
        if (aOption == null || aOptionName == null)
            return null;

        System.out.println("Set option " + aOptionName + ": " + aValue);

        Object old;
        // A Hashtable cannot hold null, so the shared null marker is stored instead, while
        // listeners still receive the real null as the new value.
        if (aValue == null)
            old = aOption.put(aOptionName, BG_TAnyNull.sInstance);
        else
            old = aOption.put(aOptionName, aValue);
        if (aFireEvent)
            firePropertyChange(aOptionName, old, aValue);

        // Turning the station off also clears CreateVerso. That write goes through the public
        // setOption, so it obeys CreateVerso's own fire flag.
        if (aOptionName.equals("CreateStation") && !(((Boolean) aValue).booleanValue()))
            setOption("CreateVerso", Boolean.valueOf(false));

        return old;
    }

    private void registerOptions()
    {
        // Load setting or default

        registerOption("GMF", new String(""));
        
        // Options for station
        registerOption("CreateStation", false);
        registerOption("CreateDie", 0);
        registerOption("CreateMask", false);
        registerOption("Bleed", 5.0);
        registerOption("CreateVerso", false);
        registerOption("VersoFile", new String(""));
        registerOption("LoadCAD", false);
        registerOption("FlipCAD", false);
        registerOption("CADFile", new String(""));
        registerOption("TuneFile", new String("TRN"));
        registerOption("StyleFile", new String(""));
        registerOption("DieSep", new String(""));

        registerOption("ReplaceGMF", false);

        // Convert BG_TURLs to Strings
        Object fileName = getOption("CADFile");
        if (fileName instanceof BG_TURL)
            setOption("CADFile", ((BG_TURL) fileName).toString2());
        fileName = getOption("VersoFile");
        if (fileName instanceof BG_TURL)
            setOption("VersoFile", ((BG_TURL) fileName).toString2());
	}

    private void registerOption(String aOptionName, Object aDefaultValue)
    {
        if (aOptionName == null)
			return;
        setDefaultOption(aOptionName, aDefaultValue);
	}

    private Object setDefaultOption(String aOptionName, Object aDefaultValue)
    {
        if (aOptionName == null || aDefaultValue == null || this.iOptions == null)
			return null;
		// Existing values win. A default is inserted only when the key is absent, and a null
		// default is never inserted.
		if (this.iOptions.containsKey(aOptionName))
			return this.iOptions.get(aOptionName);
        else
            return this.iOptions.put(aOptionName, aDefaultValue);
	}

    private void setFireEvents()
    {
        setFireEvent("LoadCAD", true);
	}

    private void setFireEventsEnabled(boolean aValue)
    {
        this.iFireEventEnabled = aValue;
	}

    private boolean isFireEventsEnabled()
    {
        return this.iFireEventEnabled;
	}
}// Station_TOptionsModel
