/*
 * Supplies the option model behind the EPS output panels. It is built on the PostScript output
 * model under the name "EPS". It marks the EPS-specific options as firing change events and seeds
 * the PostScript option list with EPS defaults such as printer "eps". It also registers a separate
 * EPS option list with version and resolution defaults. update rebuilds the inherited options,
 * then registers the EPS and PDF options with event firing switched off. Marks options are read
 * and written through the ordinary option store.
 */
package com.ralletor.bg.core.epsout.panel;

import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Hashtable;

class EPSOut_TOptionsModel extends PSOut_TOptionsModel
	{

	public EPSOut_TOptionsModel()
		{
		// The "EPS" name is handed to the PostScript model; setFireEvents then runs after the
		// superclass is built, so the EPS option names are flagged in addition to whatever the
		// superclass flags.
		super( "EPS" );
		setFireEvents();
		}
		
     
	/**
	 * Indicates that customers are allowed to set default 
	 * values for this subproxy
	 */
   public boolean getAllowPublicParameters( )
	   {
	   	// Unconditionally true for every EPS model, whatever its option values.
	   	return true;
	   }
    /**
     * Also fires events for the EPS specific options.
     */
     public void setFireEvents()
     	{
         // Superclass flags come first and the five names below add to them; the output panel's
         // listener relies on "dcs2" and "previewresolution" firing events.
         super.setFireEvents();

         setFireEvent( "imageresolution", true );
         setFireEvent( "bitmapresolution", true );
         setFireEvent( "dcs2", true );
         setFireEvent( "version", true );
         setFireEvent( "previewresolution", true );
       	}

    /**
     * Overridden so that both PostScript and PDF options are
     * refreshed.
     *
     */
    public void update()
    	{
    	try
    		{
    		super.update() ;
       	// Events are off while the EPS and PDF lists are filled, so registering defaults does not
       	// reach listeners such as the output panel's clamping and enabling logic; they are
       	// switched back on at the end of the try block.
       	this.setFireEventsEnabled( false );
       	this.registerEPSOptions() ;
        registerPDFOptions();
        this.setFireEventsEnabled( true );

		 	}
		catch ( Exception e )
			{
			e.printStackTrace();
			}
		}

     //
     // Method overriding for inherit of dummy mark related methods
     //
     public void mergeOptions( Hashtable aMarksOtions )
     	{
     	// Does nothing, so marks options handed in are not merged into this model.
     	;
     	}
     public Object setMarksOption( String anOptionName, Object anOptionValue )
     	{
        // Marks options share the normal option store, so a marks option and a regular option with
        // the same name are the same entry.
        return setOption( anOptionName, anOptionValue );
     	}

     public Object getMarksOption( String anOptionName )
     	{
        return getOption( anOptionName );
     	}
    /**
     * Overridden so the "eps" printer option is automatically selected.
    */
    public void registerPSOptions()
    	{
    	// EPS defaults go into the PostScript list before the superclass registers its own
    	// PostScript options; "printer" is fixed to "eps" here.
    	registerOption( this.iPSOptionsList,"dcs2", new BG_TUInt32(0L));
    	registerOption( this.iPSOptionsList,"pagelist", BG_TAnyNull.sInstance );
    	registerOption( this.iPSOptionsList,"printer", "eps" );
    	registerOption( this.iPSOptionsList,"colorasgray",new Boolean(false));
    	registerOption( this.iPSOptionsList,"bitmapcomp",new BG_TUInt32(1L));
		registerOption( this.iPSOptionsList,"grayscalecomp",new BG_TUInt32(6L));
		registerOption( this.iPSOptionsList,"colorcomp",new BG_TUInt32(6L));
		registerOption( this.iPSOptionsList,"netserver",new BG_TUInt32(0L));
		registerOption( this.iPSOptionsList, "format",BG_TAnyNull.sInstance);
		registerOption( this.iPSOptionsList, "resolution",new Double(4000.0));


		super.registerPSOptions();
		
		
		// eps page should not have a subsamplebitmap option
		this.removeOption( "subsamplebitmaps" );
		this.removeOption( "subsamplecontones");
		
		// After the superclass registration, the two subsample options are removed from the model
		// and from the PostScript list; registerEPSOptions still registers both in the EPS list,
		// defaulting to false.
		this.unregisterOption( this.iPSOptionsList, "subsamplebitmaps" );
		this.unregisterOption( this.iPSOptionsList, "subsamplecontones" );
    	}
    
    
     /**
     * Registers the EPS options with "EPS appropriate" default values.
     *
     */ 
     public void registerEPSOptions()
     	{   	
     	// Each resolution is a Double paired with a separate unit option holding "ppi"; the
     	// preview default of 72 is the lowest value the output panel accepts.
     	registerOption( this.iEPSOptionsList, "version", new BG_TUInt32(3L));
     	registerOption( this.iEPSOptionsList, "bitmapresolution", new Double(1219.2 ) );
   	    registerOption( this.iEPSOptionsList, "bitmapresolutionunit", "ppi" );
   	    registerOption( this.iEPSOptionsList, "imageresolution", new Double( 609.6 ) );
   	    registerOption( this.iEPSOptionsList, "imageresolutionunit", "ppi" );
   	    registerOption( this.iEPSOptionsList, "previewresolution", new Double(72.0));
   	    registerOption( this.iEPSOptionsList, "previewresolutionunit", "ppi");
   	    registerOption( this.iEPSOptionsList, "subsamplebitmaps", new Boolean( false ) );
   	    registerOption( this.iEPSOptionsList, "subsamplecontones", new Boolean( false ) );
     	}
	}
