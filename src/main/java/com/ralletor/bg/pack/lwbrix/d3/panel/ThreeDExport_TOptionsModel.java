package com.ralletor.bg.pack.lwbrix.d3.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/** The options model of the 3D export module. It keeps the module's options
 *  in a Hashtable and fires property change events for selected options.
 */

public class ThreeDExport_TOptionsModel extends TGF_TAbstractOptionsModel
{
	/** The options */
	public Hashtable	iOptions = null;
	
	/** Fire event for those units which are changed (properties) */
	public Hashtable	iFireEvent = null;
	
	/** Default constructor*/
	public ThreeDExport_TOptionsModel()
	{
		super();										
	
		this.setAllowPublicParameters(true);
		
		try
		{
			// Must exist before setFireEvents, which stores into it.
			iFireEvent = new Hashtable(15);
			setFireEvents();
		}
		catch (Exception ex)
		{
			System.out.println("3D export: an error occurred while initialising");
			ex.printStackTrace();
		}									
	}
	
	public void print()
	{
		try
		{
			// The loaded options are discarded; only a load failure is reported.
			getOptions();
		}
		catch (Exception ex)
		{
			System.out.println("ThreeDExport_TOptionsModel print() failed");
		}	
	
	}
		
	/** Checks if this job is correctly set up to be launched by the server.
	 *
	 *  @return OK to submit to the server
	 */
	public boolean OKToLaunch()
	{
		return true;
	}
	
	/** Returns an array of AT_TTicket to launch for a set of BG_TFileInfo,
	 *  grouped by the base class.
	 *  @return tickets of the launchable tickets to launch
	 */
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] theFileInfo,
		AT_TTicket theBaseTicket, TGFS_ITaskLaunchOptionsModel theTaskOptionsModel)
	{				
		return GroupedLaunching(theFileInfo, theBaseTicket, theTaskOptionsModel); 
	}
	
	
	/** Does nothing */
	public void launch()	{ }
	
	/**	Loads the options and registers the defaults */
	public void update()
	{
		try
		{
			// Replaces the table on every call. Defaults are added only for keys it lacks, so
			// stored values survive.
			iOptions = this.getOptions();
			
			if (iOptions == null)
			{
				// Returning here leaves no defaults registered, and getOption keeps returning
				// null.
				System.out.println("ThreeDExport_TOptionsModel: an error occurred while loading ticket");
				return;
			}
						
			// Start initialization
			setFireEventsEnabled(false);
			
			// Register options and add them to the list if not already available
			registerOptions();

			// End the initialization
			setFireEventsEnabled(true);
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/** Gets a hashtable key value
	 * @param theKey the key name
	 *
	 */
	public Object getOption(String theKey)
	{
		if (iOptions == null)
		{
			return null;
		}
		return iOptions.get(theKey);
	}	
	
	/** Sets a hashtable
	 * @param theHashtable the Hashtable object
	 * @param theKey the key name
	 * @param theValue the key value
	 * @return the previous Object
	 */
	public Object setOption(Hashtable theHashtable, String theKey,
		Object theValue, boolean theFireEvent)
	{
		Object aResult = null;
		
		if (theHashtable == null || theKey == null)
			return null;
		
		if (theValue == null)
		{
			// Hashtable rejects null values, so null is stored as the BG_TAnyNull marker;
			// getOption then returns the marker, not null.
			aResult = theHashtable.put(theKey, BG_TAnyNull.sInstance);
		}
		else
		{
			aResult = theHashtable.put(theKey, theValue);
		}
		
		// The event carries the caller's value, which may be null, while the table holds the
		// marker.
		if (theFireEvent)
			firePropertyChange(theKey, aResult, theValue);
		
		return aResult;
	}

	/**
	 * Sets a hashtable option with a provided string
	 * @param theKey the key name of the value
	 * @param theValue the value to set the key
	 * @return the previous object
	 */
	public Object setOption(String theKey, Object theValue)
	{
		// Tests if the option is to be fired
		Boolean aFireEvent = (Boolean)iFireEvent.get(theKey);
		
		// Real boolean value
		boolean aFire = (aFireEvent == null ? false : isFireEventsEnabled() && aFireEvent.booleanValue());
		
		// Nothing is kept until update has loaded a table. Only keys marked by setFireEvents fire,
		// and only while firing is enabled; other keys are stored silently.
		return setOption(iOptions, theKey, theValue, aFire);
	} 
	
	public Object removeOption(String theKey)
	{	
		if(theKey != null && iOptions != null) 
		{
			// Removal fires no event, and the return is always null whatever was stored.
			iOptions.remove(theKey);		
		}
		return null;
	}
	
	/** Register options to the model */
	private void registerOptions() 
	{
		registerOption(ThreeDExport_IOptionNames.sOutputToSingleFile, Boolean.valueOf(false));
		registerOption(ThreeDExport_IOptionNames.sSceneFilespec, new String(""));
		// 2 matches FORMAT_3D_PDF in the options panel.
		registerOption(ThreeDExport_IOptionNames.sFormat, Integer.valueOf(2));
		registerOption(ThreeDExport_IOptionNames.sCamera, Integer.valueOf(1));	// Camera from file
		registerOption(ThreeDExport_IOptionNames.sTurn, Double.valueOf(45));
		registerOption(ThreeDExport_IOptionNames.sNod, Double.valueOf(0));
		registerOption(ThreeDExport_IOptionNames.sPerspective, Double.valueOf(45));
		// Pixel height for TIFF output; the panel limits it to 1 to 100000.
		registerOption(ThreeDExport_IOptionNames.sTiffSize, Double.valueOf(900));
		// Writes the shared "Resolution" key, so this is also the default for sResolution.
		registerOption(ThreeDExport_IOptionNames.sTiffResolution, Double.valueOf(300));
		// The panel edits width and height in millimetres, so the default page is 297 by 210.
		registerOption(ThreeDExport_IOptionNames.sWidth, Double.valueOf(297));
		registerOption(ThreeDExport_IOptionNames.sHeight, Double.valueOf(210));
		registerOption(ThreeDExport_IOptionNames.sShowFooter, Boolean.valueOf(false));
		registerOption(ThreeDExport_IOptionNames.sFooter, new String("Made with Foldline Designer - Need help viewing this file? Please visit https://www.foldline.example/3d-viewers"));
		registerOption(ThreeDExport_IOptionNames.sBckgrnd, Integer.valueOf(1));	// White background is default
		registerOption(ThreeDExport_IOptionNames.sPrintableParts, Boolean.valueOf(false));
	}
	
	/** Register an option in the module option Hashtable without changing
	 *  it if it already exists
	 * @param theKey name of the option in the Hashtable
	 * @param theDefaultVal the default value
	 */
	public void registerOption(String theKey, Object theDefaultVal)
	{
		// A null key is ignored here; a null default is dropped by setDefaultOption.
		if(theKey == null)
			return;
		
		setDefaultOption(theKey, theDefaultVal);
	}
	
	/** Puts a default value into the internal iOptions Hashtable unless the
	 *  key is already present.
	 * @param theKey name of the option in the Hashtable
	 * @param theDefaultVal the default value
	 */
	public Object setDefaultOption(String theKey, Object theDefaultVal)
	{
		// Null arguments or no loaded table store nothing. Otherwise returns the existing value if
		// present, else null because the key was new.
		if (theKey == null || theDefaultVal == null || iOptions == null)
			return null;
		
		// Check if element already exist
		if (iOptions.containsKey(theKey))
			return iOptions.get(theKey);
		else
			return iOptions.put(theKey, theDefaultVal);
	}



	/** Create a list of properties which fire an event
	* This is done BEFORE setting the "Fire Event" option to TRUE in order NOT to fire the default values
	* at the beginning.
	*/
	public void setFireEvents()
	{	
		// These four are the only options that fire. The panel's handler reacts to Format, Camera
		// and ShowFooter; Background fires but is ignored there.
		setFireEvent(ThreeDExport_IOptionNames.sFormat, true);
		setFireEvent(ThreeDExport_IOptionNames.sCamera, true);
		setFireEvent(ThreeDExport_IOptionNames.sShowFooter, true);
		setFireEvent(ThreeDExport_IOptionNames.sBckgrnd, true);
		
	}
	
	/** Enables or disables firing events when options change
	 * @param theFireEvents Boolean to tell if NOW we fire the event
	 */
	public void setFireEventsEnabled(boolean theFireEvents)
	{
		iFireEventEnabled = theFireEvents;
	}
	
	private boolean isFireEventsEnabled()
	{
		return iFireEventEnabled;
	}
	
	/** Says if we fire an event for the property
	 *  @param theOptionName Name of the property
	 *  @param theFireEvent to fire or not for the event
	 */
	public void setFireEvent(String theOptionName, boolean theFireEvent)
	{
		Boolean aFireEvent = theFireEvent ? Boolean.TRUE : Boolean.FALSE;
		iFireEvent.put(theOptionName, aFireEvent);
	}
		
	/**
	 * Field initialisers run before the constructor body, so firing starts enabled.
	 */
	private boolean 		iFireEventEnabled = true;

}
