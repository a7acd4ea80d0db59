/*
 * Holds the PDF output option set on top of the PostScript options model and supplies PDF defaults
 * for the workaround, GRO, PostScript, PDF and resolver option groups. The constructor passes
 * "PDFX" to the base and then registers which options fire change events; the controller and the
 * dot-gain panel listen for those events. update() runs the base update and then re-registers the
 * PDF group with events switched off. mergeOptions copies known keys from an outside table into
 * their groups and then calls update(). Four of the five register methods add their own entries
 * before calling the superclass version; registerWorkaroundOptions does not call it.
 */
package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the model storing all options needed to set / reflect the panels.
 */
public class PDFXOut_TOptionsModel extends PSOut_TOptionsModel 
{
	// intiliase loading databases
	static
	{ 
		// Both localization databases are loaded once, when the class initializes, before any
		// panel translates a key.
		Loc.addDatabase("pdfxout"); 
		Loc.addDatabase("apdlout"); 
	}
	
	public PDFXOut_TOptionsModel()
	{
	    super("PDFX");
		// Runs after the base constructor, so the PDF option names are added on top of what the
		// base set up.
		setFireEvents();
	}

	public boolean getAllowPublicParameters()
	{
		return true;
	}

	/**
	 * Register the options that fire change events.
	 */
	public void setFireEvents()
	{
	    // pdfversion and cmsconversiontype drive the dot-gain panel's checks, and outputtype
	    // drives the controller's ink tab swap; options missing from this list change silently.
	    setFireEvent("ctres", true);
	    setFireEvent("lpres", true);
	    setFireEvent("pdfversion", true);
	    setFireEvent("outputtype", true);
	    setFireEvent("cmsconversiontype", true);
	    setFireEvent("bitmapcomp", true);
	    setFireEvent("colorcomp", true);
	    setFireEvent("colorcompGUI", true);
	    setFireEvent("jpeg2000quality", true);
	    setFireEvent("txtcomp", true);

	    setFireEvent("fntincl", true);
	    setFireEvent("emulsionup", true);
	    setFireEvent("image", true);
	    setFireEvent("cropimages", true);
	    super.setFireEvents();
	}
	

	/**
	 * Register the option changes needed for an upgraded ticket.
	 * 
	 * No notification for ticket modification.
	 */
	protected void upgradeTicket()
	{
		// outputmode 2 => switch on color management with conversion type 0
		Object outputModeObj = getOption("outputmode");
		// Null and the BG null marker are both skipped before the value is cast to BG_TUInt32.
		if (!(BG_TAnyNull.sInstance).equals(outputModeObj) && outputModeObj != null)
		{

			// Only outputmode 2 changes anything: color management is switched on with conversion
			// type 0. Other values leave the options as they are.
			if((((BG_TUInt32)outputModeObj).intValue())==2)
			{
				setOption("UseColorManagement", Boolean.TRUE);
				setOption("cmsconverttype",  new BG_TUInt32(0));
			}
		}
		
	}
	
	/*
	 * Update the options and register the PDF options.
	 */
	public void update() {
		// Any exception is printed and swallowed, so callers of update() never see a failure.
		try{
				super.update();
				
				// Events are off while the PDF defaults are re-registered, so listeners do not
				// fire for each option one by one.
				setFireEventsEnabled(false);

				registerPDFOptions();
				// HideTechs is forced to false unless the inherited flag says the ticket supplied
				// it.
				if(!iIsHideTechsOptionFromTicket)
				{
					setOption( "HideTechs", Boolean.FALSE );
				}
					
				setFireEventsEnabled(true);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}
	/**
	 * Launch and remove the outputmode option.
	 */
	public void launch()
	{
		super.launch();
		// The removal follows the base launch, so the base still sees outputmode while it
		// launches.
		removeOption("outputmode");
	}	

	/**
	 * Set option on marks panel to be able to set on bg options
	 */  
	public Object setMarksOption(String key, Object value)
	{
		return setOption(key, value);
	}
	
	/**
	 * Set option on marks panel to be able to get from bg options
	 */  
	public Object getMarksOption(String key)
	{
		return getOption(key);
	}


	/*********************************************
	 * register options of pdf 
	 *********************************************/
	/********************/
	/* Workaround Panel */
	/********************/
	protected void registerWorkaroundOptions()
	{
		// Remove option allowtechnical
		unregisterOption( super.iWorkaroundOptionsList, "allowtechnical" );
		// allowtechnical is dropped from both the ordered list and the table of workaround
		// options; the controller later moves any value it still has to HideTechs.
		unregisterOption( super.iWorkaroundOptions    , "allowtechnical" );

		// Each template is a pair of type name and default, e.g. ["numeric", 0.02]. Every option
		// gets its own clone, so editing one option's vector does not touch another.
		Vector option_toggle_off          = new Vector(2);
		Vector option_toggle_on	    	  = new Vector(2);
		Vector option_numeric_002         = new Vector(2);
		Vector option_string              = new Vector(2);

		option_toggle_off.addElement("toggle");
		option_toggle_off.addElement(Boolean.FALSE);
		option_toggle_on.addElement("toggle");
		option_toggle_on.addElement(Boolean.TRUE);
		option_numeric_002.addElement("numeric");
		option_numeric_002.addElement(new Double(0.02));
		option_string.addElement("string");
		option_string.addElement(new String(""));
		
		registerOption(iWorkaroundOptionsList, "resolveblackoverprint"	,option_toggle_on.clone());
        registerOption(iWorkaroundOptionsList, "ignorevarnishes"	    ,option_toggle_off.clone());
        registerOption(iWorkaroundOptionsList, "limitfilenamesize"	    ,option_toggle_off.clone());
		registerOption(iWorkaroundOptionsList, "splitpages"		        ,option_toggle_off.clone());
		registerOption(iWorkaroundOptionsList, "resocurvedeviation"      ,option_numeric_002.clone());
        registerOption(iWorkaroundOptionsList, "usecvc"					,option_toggle_off.clone());
		registerOption(iWorkaroundOptionsList, "multi"	  			    ,option_toggle_off.clone());
		registerOption(iWorkaroundOptionsList, "pantonesuffix"			,option_string.clone());
		registerOption(iWorkaroundOptionsList, "includescreens"	    	,option_toggle_on.clone());
        registerOption(iWorkaroundOptionsList, "computeinkcoverage"      ,option_toggle_on.clone());
        
		// The xfileoptimise default follows getOption_xfileoptimise, while smartxfileoptimise is
		// always registered as on.
		if ( getOption_xfileoptimise() )
		{
			registerOption(iWorkaroundOptionsList, "xfileoptimise", option_toggle_on.clone());
		}
		else
		{
			registerOption(iWorkaroundOptionsList, "xfileoptimise", option_toggle_off.clone());
		}
		registerOption(iWorkaroundOptionsList, "smartxfileoptimise", option_toggle_on.clone());
	}


	/**
	 * GRO options.
	 */
	public void registerGROOptions()
	{
		registerOption(iGROOptionsList, "PsoutMode", new BG_TUInt32(1));
        registerOption(iGROOptionsList, "GroVersion", new BG_TUInt32(6));
		registerOption(iGROOptionsList, "BlendToCT", Boolean.FALSE);
		registerOption(iGROOptionsList, "SmoothBlend", new BG_TUInt32(0));
		registerOption(iGROOptionsList, "AntiAliasing", Boolean.FALSE);
		registerOption(iGROOptionsList, "GroupTransparancy", new BG_TUInt32(0));
		registerOption(iGROOptionsList, "VignetteToCT", Boolean.FALSE);
		registerOption(iGROOptionsList, "VignetteNoise", new Double(0));
		registerOption(iGROOptionsList, "ShowProgress", new BG_TUInt32(0));
		registerOption(iGROOptionsList, "BRIX_SHOW_PROGRESS", new BG_TUInt32(0));
		super.registerGROOptions();
	}


    /**
     * PS General options.
     */
    public void registerPSOptions()
    {
        // The BG null marker registers an option without a value, the same marker upgradeTicket
        // and the dot-gain panel test for.
        registerOption(iPSOptionsList, "pagelist", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "scale", new Double(1.0));
        registerOption(iPSOptionsList, "borders", Boolean.TRUE);
        
        registerOption(iPSOptionsList, "hex", new BG_TUInt32(2));
        registerOption(iPSOptionsList, "netserver", new BG_TUInt32(0));
        registerOption(iPSOptionsList, "opi", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "opiextension", ".ct");
        registerOption(iPSOptionsList, "format", BG_TAnyNull.sInstance);
        
        registerOption(iPSOptionsList, "bitmapcomp", new Integer(4));
        registerOption(iPSOptionsList, "grayscalecomp", new Integer(6));
        registerOption(iPSOptionsList, "colorcomp", new Integer(10));
        registerOption(iPSOptionsList, "colorcompGUI", new Integer(10));
        registerOption(iPSOptionsList, "jpeg2000quality", new Integer(6));
        registerOption(iPSOptionsList, "optimizelosslesscomp", Boolean.FALSE);
        
        registerOption(iPSOptionsList, "cpathlimit", new BG_TUInt32(2000));
        registerOption(iPSOptionsList, "gpathlimit", new BG_TUInt32(5000));
        
        registerOption(iPSOptionsList, "cachexfileoptimise", new BG_TUInt32(0));
        registerOption(iPSOptionsList, "directoryxfileoptimise", BG_TAnyNull.sInstance);

        registerOption(iPSOptionsList, "cmsconversiontype", new BG_TUInt32(0));

        registerOption(iPSOptionsList, "hidetraplayer", Boolean.FALSE);

        // Call after setting options of subclass
        super.registerPSOptions();

        // After the base registration, both subsample options are removed from the option values
        // and from the PS list; registerPDFOptions registers them in the PDF group with false
        // defaults instead.
        removeOption("subsamplebitmaps");
        removeOption("subsamplecontones");
        
        unregisterOption(iPSOptionsList, "subsamplebitmaps" );
        unregisterOption(iPSOptionsList, "subsamplecontones" );
    }




	/**
	 * PDF options.
	 */
	public void registerPDFOptions()
	{
		registerOption(iPDFOptionsList, "txtcomp", new Integer(2));
		registerOption(iPDFOptionsList, "fntincl", Boolean.TRUE);

		// Resolutions are Doubles in ppi; the lpres default is twice ctres (2 × 609.6 = 1219.2).
		registerOption(iPDFOptionsList, "lwres", new Double(609.6));
		registerOption(iPDFOptionsList, "lwresunit", "ppi");
		registerOption(iPDFOptionsList, "ctres", new Double(609.6));
		registerOption(iPDFOptionsList, "lpres", new Double(1219.2));
		registerOption(iPDFOptionsList, "maxbpp", new BG_TUInt32(8));
		registerOption(iPDFOptionsList, "pdfversion", new BG_TUInt32(13));
		// The composite default makes the controller show the inks tab at index 3 until outputtype
		// becomes "separate".
		registerOption(iPDFOptionsList, "outputtype", new String("composite"));
		registerOption(iPDFOptionsList, "forviewing", Boolean.FALSE);
		registerOption(iPDFOptionsList, "outputmode", new BG_TUInt32(0));
		registerOption(iPDFOptionsList, "subsamplebitmaps", Boolean.FALSE);
        registerOption(iPDFOptionsList, "subsamplecontones", Boolean.FALSE);

		registerOption(iPDFOptionsList, "cropimages", Boolean.TRUE);

        registerOption(iPDFOptionsList, "notes", Boolean.FALSE);

		// Call after setting options of subclass
		super.registerPDFOptions();
	}


	/**
	 * Resolver options.
	 */
	public void registerResolverOptions()
	{
        registerOption(iResolverOptionsList, "deletetranslucency", Boolean.TRUE);
		registerOption(iResolverOptionsList, "allowpaintmode", BG_TAnyNull.sInstance);
        // Call after setting options of subclass
		super.registerResolverOptions();
	}

	/**
	 * This method merges the options contained within hashtable in the intern var (hashtables)
	 * in case the hashtable argument has no entries => no update.
	 *
	 * @param pHashTable The hashtable to inbed
	 */

	public void mergeOptions(Hashtable pHashTable)
	{
		// A null or empty table returns at once, without calling update().
		if(pHashTable==null)
		{
			return;
		}
		else
		{
			if(pHashTable.isEmpty())
			{
				return;
			}
			else
			{
				Enumeration enumeration = pHashTable.keys();
				Object key;
				Object value;
				Hashtable hashtable;
				while(enumeration.hasMoreElements())
				{
					key = enumeration.nextElement();
					// getOptionClass picks the group table for the key. An unknown key ends the
					// whole merge here: keys already copied stay merged, and update() is skipped.
					hashtable = getOptionClass((String)key);
					if(hashtable == null)
					{
						return;
					}
					value = pHashTable.get(key);
					// Only keys already present in their group are overwritten; new keys are never
					// added.
					if(hashtable.containsKey(key) )
					{
						hashtable.put(key,value);
					}
				}
				// Runs once, after every key has been copied.
				update();
			}

		}
	}
}
