package com.ralletor.bg.core.epsout.panel;

import com.ralletor.bg.core.psout.panel.PSOut_TCompressionPanel;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

//
// This Class is reponsible for the Compression tab of the EPSOut Options
// Panel
//
class EPSOut_TCompressionPanel extends PSOut_TCompressionPanel
{
	EPSOut_TCompressionPanel( EPSOut_TOptionsModel aOptions )
		throws Exception
	{
		super( aOptions );

		// Listen only after super has set up iModel; the model fires "version" changes because its
		// setFireEvents marks that option.
		iModel.addPropertyChangeListener( new ModelListener() );
	}

	/*********************************************************************/
	/* This method is called, among others, if the version option changes	*/
	/* Adjusts the compression selectors                               	*/
	/*********************************************************************/
	protected void updateCompression()
	{
		Object obj = iModel.getOption( "version" );
		// When no version is set this falls back to 2, not the registered default of 3; a value
		// that is not a BG_TUInt32 makes the cast throw.
		int version = (obj!=null) ? ((BG_TUInt32)(obj)).intValue() : 2;
		updateCompression( version );
	}

	/*********************************************************************/
	/* Refreshes the compression selectors when the version changes     	*/
	/*********************************************************************/
	private class ModelListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent aEvent )
		{
			// Other options fired by the model are ignored here; only the version changes which
			// compressions apply.
			if( "version".equals( aEvent.getPropertyName() ) )
			{
				updateCompression();
			}
		}
	}
}
