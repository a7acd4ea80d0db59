package com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.locationselector.SL_ENoValidLocation;
import com.ralletor.bg.core.server.ui.locationselector.SL_TLocationSelector;

/**
 * This class is the base class for the default tab used in the SmartLocation
 * form. It displays a location selector panel
 */
public abstract class SL_TDefaultTab extends BG_TPageBox
{

	// Instance variables
	protected SL_TLocationSelector iSelectorPanel;


	/**
	 * Default constructor which does not set the URL
	 */
	public SL_TDefaultTab()
	{
		// Maintain local instance and form behaviour
		super();
		// getLocationSelector runs before the subclass's own fields are initialised, so it must
		// not depend on them.
		setOpaque( false );

		// Initialise the panel
		iSelectorPanel = getLocationSelector();

		// Set default border
		setBorder( BG_TBorderFactory.createDefaultTabBorder() );

		// Add the selector panel
		add( iSelectorPanel, "Horizontal" );
	}


	/**
	 * Method to retrieve the locationselector to use
	 * @return The location selector to use
	 */
	protected abstract SL_TLocationSelector getLocationSelector();


	/**
	 * Sets the default location in the selector panel
	 * @param pDefaultContainer The default container URL
	 * @param pDefaultPath The default path
	 */
	public void SetLocation( BG_TURL pDefaultContainer, String pDefaultPath )
	{
		// An invalid location is reported to the user instead of being thrown, so callers never
		// see SL_ENoValidLocation.
		try
		{
			// Set the location in the panel
			iSelectorPanel.SetLocation( pDefaultContainer, pDefaultPath );
		}
		catch ( SL_ENoValidLocation pENoLoc )
		{
			Msg.error( this, Loc.translate( "sl.dt.err.novaliddefloc",
					pDefaultContainer ), pENoLoc );
		}
	}


	/**
	 * Retrieves the currently selected container location
	 * @return The current container
	 */
	public BG_TURL GetContainerURL()
	{
		// Returns what the selector holds now, which may differ from the value passed to
		// SetLocation.
		return iSelectorPanel.GetContainerURL();
	}


	/**
	 * Retrieves the currently selected Path location
	 * @return The current Path
	 */
	public String GetPath()
	{
		return iSelectorPanel.GetPath();
	}

}
