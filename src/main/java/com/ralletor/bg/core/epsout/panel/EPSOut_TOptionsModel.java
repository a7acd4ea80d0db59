package com.ralletor.bg.core.epsout.panel;

import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Hashtable;

/**
 * This class represents the dynamic data
 * <br>
 * The responsibility of a model is:<br>
 * - to supply/store data for the model subclasses<br>
 *
 */
class EPSOut_TOptionsModel extends PSOut_TOptionsModel
{
	//***********************************************************************
	/**
	 * Creates the model for the EPS format
	 */
	//***********************************************************************
	public EPSOut_TOptionsModel()
	{
		super( "EPS" );
		// Marks the options the GUI tabs listen to, so the panels get property changes for them.
		setFireEvents();
	}

	/*****************************************************************/
	/* getAllowPublicParameters() */
	/* overrride to enable public parameters */
	/*****************************************************************/
	public boolean getAllowPublicParameters()
	{
		return( true );
	}

	/*****************************************************************/
	/* setFireEvents() */
	/* Set the fire event property on options that influence GUI */
	/*****************************************************************/
	public void setFireEvents()
	{
		super.setFireEvents();		
		setFireEvent( "imageresolution", true );
		setFireEvent( "bitmapresolution", true );
		setFireEvent( "dcs2", true );
		// The compression tab refreshes its selectors only on this event, so version must keep
		// firing.
		setFireEvent( "version", true );
		setFireEvent( "previewresolution", true );
	}

	/*****************************************************************/
	/* update() */
	/* Updates the model, then registers the EPS and PDF options */
	/*****************************************************************/
	public void update()
	{
		try
		{
			super.update();
			
			// Disable the firing events option at the source
			setFireEventsEnabled(false);

			registerEPSOptions();
			registerPDFOptions();

			setFireEventsEnabled(true);

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * EPS merges nothing; the given options are ignored and the model is left unchanged.
	 */
	public void mergeOptions( Hashtable aNewOptions )
	{
	}

	/**
	 * Marks options share the ordinary option store, so marks and other settings read and write
	 * the same values.
	 */
	public Object setMarksOption( String aOptionName, Object aValue )
	{
		return( setOption( aOptionName, aValue ) );
	}

	public Object getMarksOption( String option )
	{
		return( getOption( option ) );
	}

	//***********************************************************************
    public void registerPSOptions()
	//***********************************************************************
	{
        // The EPS defaults go into the PS list first, before the inherited PS options are
        // registered.
        registerOption( iPSOptionsList, "dcs2", new BG_TUInt32( 0L ) );
        registerOption( iPSOptionsList, "pagelist", BG_TAnyNull.sInstance );
        registerOption( iPSOptionsList, "printer", "eps" );
        registerOption( iPSOptionsList, "colorasgray", false );
        registerOption( iPSOptionsList, "bitmapcomp", new BG_TUInt32( 1L ) );
        registerOption( iPSOptionsList, "grayscalecomp", new BG_TUInt32( 6L ) );
        registerOption( iPSOptionsList, "colorcomp", new BG_TUInt32( 6L ) );
        registerOption( iPSOptionsList, "netserver", new BG_TUInt32( 0L ) );
        registerOption( iPSOptionsList, "format", BG_TAnyNull.sInstance );

        registerOption( iPSOptionsList, "resolution", 4000.0 );


		super.registerPSOptions();

        // Remove specific printer options which are not applicable
        removeOption( "subsamplebitmaps" );
        removeOption( "subsamplecontones" );
        
        // Drop them from the PS options list as well
        unregisterOption( iPSOptionsList, "subsamplebitmaps" );
        unregisterOption( iPSOptionsList, "subsamplecontones" );
	}

	//***********************************************************************
	/**
	 * Register all relevant EPS options with the server
	 */
	//***********************************************************************
    public void registerEPSOptions() 
	//***********************************************************************
	{
		// Default version is 3; the compression tab uses 2 only when no version is set at all.
		registerOption( iEPSOptionsList, "version", new BG_TUInt32( 3L ) );
		// The bitmap default is twice the image default: 1219.2 ppi is 48 per mm and 609.6 ppi is
		// 24 per mm.
		registerOption( iEPSOptionsList, "bitmapresolution", 1219.2 );
		registerOption( iEPSOptionsList, "bitmapresolutionunit", "ppi" );
		registerOption( iEPSOptionsList, "imageresolution", 609.6);
		registerOption( iEPSOptionsList, "imageresolutionunit", "ppi");
		registerOption( iEPSOptionsList, "previewresolution", 72.0 );
		registerOption( iEPSOptionsList, "previewresolutionunit", "ppi" );
        registerOption( iEPSOptionsList, "subsamplebitmaps", false );
        registerOption( iEPSOptionsList, "subsamplecontones", false );
	}
}
