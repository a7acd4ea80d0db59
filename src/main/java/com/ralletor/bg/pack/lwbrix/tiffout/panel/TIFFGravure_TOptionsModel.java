package com.ralletor.bg.pack.lwbrix.tiffout.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/**
 * Export options model that keeps its settings in a Hashtable keyed by the names in
 * TIFFGravure_IOptionNames.
 */
public class TIFFGravure_TOptionsModel extends TGF_TAbstractOptionsModel
{

	// fields
	public Hashtable iOptions = null;
	/**
	 * Maps an option name to a Boolean. An option with no entry here never fires a property
	 * change.
	 */
	public Hashtable iFireEvent = null;
	private boolean iFireEventEnabled = true;

	// construction
	public TIFFGravure_TOptionsModel()
	{
		super();
		try
		{
			iFireEvent = new Hashtable(15);
			// iFireEvent must already exist at this point, because overrides fill it through
			// setFireEvent.
			setFireEvents();
		}
		catch (Exception exc)
		{
			System.out.println("TIFF Gravure export: an error occurred while initialising");
			exc.printStackTrace();
		}
	}

	/**
	 * debugging
	 */
	public void print()
	{
		try
		{
			Hashtable tmpH = getOptions();
			System.out.println(tmpH);
		}
		catch (Exception _ex)
		{
			System.out.println("TIFFGravure_TOptionsModel print() failed");
		}
	}

	// checks if the user has selected enough info to export
	public boolean OKToLaunch()
	{
		// clients could add checks here but we always return true
		return true;
	}

	// exports the file based on settings in this model
	public void launch()
	{
		// clients do the real export here but we don't have to
	}

	/**
	 * called by clients to initialize or reinitialize this model from a ticket
	 */
	public void update()
	{
		try
		{
			iOptions = getOptions();
			// A null result leaves iOptions null, so getOption returns null until a later update
			// succeeds.
			if (iOptions == null)
			{
				System.out.println("TIFFGravure_TOptionsModel: an error occurred while loading ticket");
			}
			else
			{
				// The flag is turned back on only on success. If registerOptions throws, setOption
				// stops firing events until it is re-enabled.
				setFireEventsEnabled(false);
				registerOptions();
				setFireEventsEnabled(true);
			}
		}
		catch (Exception _ex)
		{
			_ex.printStackTrace();
		}
	}

	// get the value of an option
	public Object getOption(String option_name)
	{
		if (iOptions == null)
			return null;
		return iOptions.get(option_name);
	}

	// set an option
	public Object setOption(Hashtable options, String option_name, Object new_value, boolean fire_event)
	{

		if (options == null || option_name == null)
			return null;

		Object old_value;
		// Hashtable rejects null values, so null is stored as BG_TAnyNull.sInstance, but listeners
		// still receive the raw null.
		if (new_value == null)
			old_value = options.put(option_name, BG_TAnyNull.sInstance);
		else
			old_value = options.put(option_name, new_value);
		if (fire_event)
			firePropertyChange(option_name, old_value, new_value);
		return old_value;
	}

	// set an option with the default notification behavior
	public Object setOption(String option_name, Object new_value)
	{

		boolean fire_event;
		// An event fires only when the option has a TRUE entry and firing is enabled globally.
		Boolean b = (Boolean) iFireEvent.get(option_name);
		if (b == null)
			fire_event = false;
		else
			fire_event = (isFireEventsEnabled() && b.booleanValue());

		// If iOptions is null, nothing is stored and the call returns null.
		return setOption(iOptions, option_name, new_value, fire_event);
	}

	public Object removeOption(String option_name)
	{
		if (option_name != null)
			if (iOptions != null)
				iOptions.remove(option_name);
		// Always returns null, even when an entry was removed.
		return null;
	}

	// general options - any model has this method to specify the options
        private void registerOptions()
            {
            // Values already loaded from the ticket win, because setDefaultOption leaves keys that
            // are present untouched.
            registerOption(TIFFGravure_IOptionNames.sMarkSet, new String(""));
            // 1 = uncompressed
            registerOption(TIFFGravure_IOptionNames.sComp, new Integer(1));
            registerOption(TIFFGravure_IOptionNames.sRes, new Double(300));

            registerOption(TIFFGravure_IOptionNames.sNoise, new Double(0));

            // 0 matches the "none" entry of the panel's anti-alias combo.
            registerOption(TIFFGravure_IOptionNames.sAntiA, new Integer(0));
            registerOption(TIFFGravure_IOptionNames.sAntiAMarks, new Boolean(true));
            registerOption(TIFFGravure_IOptionNames.sMargins, new Boolean(true));
            registerOption(TIFFGravure_IOptionNames.sFF, new Boolean(false));
            }
        public void registerOption(String iOption_name, Object iDefault_value)
            {
            if (iOption_name == null)
                return;

            setDefaultOption(iOption_name, iDefault_value);
            }

    public Object setDefaultOption(String iName, Object iVal)
        {
        // A null name or value stores nothing. A missing table also gives null.
        if (iName == null || iVal == null)
            return null;

        if (iOptions != null)
            {
            if (iOptions.containsKey(iName) == true)
                // if we get here, it means that an option with this 'option name' was already registered
                // exit this method without taking an action
                {
                // Returns the existing value, not the default, so callers can tell what is
                // actually in effect.
                return iOptions.get(iName);
                }

            // if we get here, it means that an option with this 'option name' does NOT exist in the table
            //
            // register the option + default value in the table
            return iOptions.put(iName, iVal);
            }

        return null;
        }

	public void setFireEvents()
	{
		// clients set a hash entry for each option
	}

	// yes clients can supress firing events...use with care
	public void setFireEventsEnabled(boolean enabled)
	{
		iFireEventEnabled = enabled;
	}

	private boolean isFireEventsEnabled()
	{
		return iFireEventEnabled;
	}

	public void setFireEvent(String s, boolean fire_event)
	{
		Boolean b;
		if (fire_event)
		{
			b = Boolean.TRUE;
		}
		else
		{
			b = Boolean.FALSE;
		}
		// A null name throws NullPointerException, since Hashtable rejects null keys.
		iFireEvent.put(s, b);
	}
}
